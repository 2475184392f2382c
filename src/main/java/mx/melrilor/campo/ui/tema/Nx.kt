package mx.melrilor.campo.ui.tema

import androidx.compose.ui.graphics.Color

/**
 * Paleta de la app Campo: tinta navy + azul eléctrico.
 * Toda la UI toma los colores de acá.
 */
object Nx {
    // — Tinta navy (capas) —
    val night = Color(0xFF030713)      // fondos planos
    /**
     * Layers from darkest to lightest; the theme maps navy through line to surfaceContainerLow
     * through Highest.
     */
    val navy = Color(0xFF071027)
    val panel = Color(0xFF0B1632)
    val panel2 = Color(0xFF101E42)
    val line = Color(0xFF1A2A52)
    val line2 = Color(0xFF28407A)

    // — Texto —
    val fg = Color(0xFFEAF0FF)
    val soft = Color(0xFFB7C3E4)
    val muted = Color(0xFF8392BC)

    // — Acento (azul eléctrico de marca) —
    val electric = Color(0xFF1E63F0)   // botón primario
    val ribbon = Color(0xFF2B7BF7)
    val sky = Color(0xFF3D8BFA)
    val cyan = Color(0xFF27D3FF)
    /**
     * Also the theme's inverse surface, with deepInk as the text on it.
     */
    val ice = Color(0xFFF2F6FF)        // texto sobre acento
    val deepInk = Color(0xFF0A1433)    // navy profundo

    // — Texto/iconos sobre botón de marca —
    val onBrand = Color(0xFF03102C)

    // — Semánticos —
    val ok = Color(0xFF34D399)
    val warn = Color(0xFFFBBF24)
    /**
     * Theme error color; text on it uses night.
     */
    val bad = Color(0xFFF87171)        // errores

    // — Color por producto —
    val productos = mapOf(
        "taxihub" to Color(0xFFF5B53D),
        "gymcore" to Color(0xFF8BE15A),
        "clinova" to Color(0xFF2DD4BF),
        "interceramic" to Color(0xFFF97316),
        "custom" to Color(0xFF38BDF8),
        "web" to Color(0xFF60A5FA),
        "admin_sys" to Color(0xFF34D399),
    )

    /**
     * Same keys as productos; a key added to only one map makes a lookup in the other return null.
     */
    val nombres = mapOf(
        "taxihub" to "TaxiHub",
        "gymcore" to "GymCore",
        "clinova" to "CLINOVA",
        "interceramic" to "Interceramic",
        "custom" to "NEXIUM Custom",
        "web" to "Páginas Web",
        "admin_sys" to "Sistemas Admin",
    )
}
