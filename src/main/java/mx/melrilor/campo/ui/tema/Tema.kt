package mx.melrilor.campo.ui.tema

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import mx.melrilor.campo.R

/** Fuente display Michroma. */
val Michroma = FontFamily(Font(R.font.michroma, FontWeight.Normal))

/** Manrope variable: cada peso fija también el eje wght vía FontVariation.Settings,
 * además de la propiedad FontWeight. */
private fun Manrope(peso: Int) = Font(
    R.font.manrope,
    FontWeight(peso),
    variationSettings = FontVariation.Settings(FontVariation.weight(peso)),
)

/**
 * Declares weights 400 to 700 only. The Bold (700) and SemiBold (600) styles below each match a
 * declared weight exactly; other weights resolve to the nearest declared font.
 */
val Manrope = FontFamily(
    Manrope(400), Manrope(500), Manrope(600), Manrope(700),
)

/** Esquema único de la app: oscuro, navy + azul eléctrico. */
private val colores = darkColorScheme(
    primary = Nx.electric,
    onPrimary = Nx.ice,
    primaryContainer = Nx.panel2,
    onPrimaryContainer = Nx.ice,
    secondary = Nx.cyan,
    onSecondary = Nx.onBrand,
    secondaryContainer = Nx.line,
    onSecondaryContainer = Nx.fg,
    tertiary = Nx.warn,
    outline = Nx.line2,
    onSurface = Nx.fg,
    error = Nx.bad,
    onError = Nx.night,
    background = Nx.night,
    onBackground = Nx.fg,
    surface = Nx.night,
    surfaceVariant = Nx.panel,
    onSurfaceVariant = Nx.soft,
    inverseSurface = Nx.ice,
    inverseOnSurface = Nx.deepInk,
    surfaceContainerLowest = Nx.night,
    surfaceContainerLow = Nx.navy,
    surfaceContainer = Nx.panel,
    surfaceContainerHigh = Nx.panel2,
    surfaceContainerHighest = Nx.line,
    outlineVariant = Nx.line,
)

// headlineSmall y titleLarge usan Michroma; títulos medianos/chicos, cuerpo y
// etiquetas pasan a Manrope. Los estilos display y los headlines grandes quedan
// con los valores por defecto de Material.
private val base = Typography()
/**
 * Michroma styles pin FontWeight.Normal because Michroma is declared only at that weight, so a
 * bolder weight would be synthesized. copy() keeps each base style's line height and tracking
 * unless set here.
 */
private val letras = Typography(
    headlineSmall = base.headlineSmall.copy(fontSize = 20.sp, fontWeight = FontWeight.Normal, fontFamily = Michroma),
    titleLarge = base.titleLarge.copy(fontWeight = FontWeight.Normal, fontSize = 17.sp, letterSpacing = 0.4.sp, fontFamily = Michroma),
    titleMedium = base.titleMedium.copy(fontWeight = FontWeight.Bold, fontFamily = Manrope),
    titleSmall = base.titleSmall.copy(fontWeight = FontWeight.Bold, fontFamily = Manrope),
    bodyLarge = base.bodyLarge.copy(fontFamily = Manrope),
    bodyMedium = base.bodyMedium.copy(fontFamily = Manrope),
    bodySmall = base.bodySmall.copy(fontFamily = Manrope),
    labelLarge = base.labelLarge.copy(fontWeight = FontWeight.Bold, fontFamily = Manrope),
    labelMedium = base.labelMedium.copy(fontWeight = FontWeight.SemiBold, fontFamily = Manrope),
    labelSmall = base.labelSmall.copy(fontWeight = FontWeight.SemiBold, fontFamily = Manrope),
)

/** Tema raíz de la app. */
@Composable
fun TemaCampo(contenido: @Composable () -> Unit) {
    // Always the dark scheme, with no light or dynamic-color branch, so the system dark-mode
    // setting never changes these colors.
    MaterialTheme(colorScheme = colores, typography = letras, content = contenido)
}
