/*
 * Draws each business type's vector icon into a square bitmap filled with a single theme color.
 * Each bitmap is registered on a MapLibre style under a name built from the type's id, which
 * symbol layers can use as icon-image.
 */
package mx.melrilor.campo.ui.mapa

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.graphics.vector.VectorGroup
import androidx.compose.ui.graphics.vector.VectorPath
import mx.melrilor.campo.datos.TipoNegocio
import mx.melrilor.campo.ui.icono
import mx.melrilor.campo.ui.tema.Nx
import org.maplibre.android.maps.Style

/**
 * Registra en el estilo un icono por cada tipo de negocio.
 */
fun Style.ponerIconosDeTipos(context: Context) {
    val pantalla = context.resources.displayMetrics
    // Converts 24 dp to pixels, truncating, so a density of 2.75 gives 66.
    val lado = (LADO_ICONO * pantalla.density).toInt()
    TipoNegocio.entries.forEach { tipo ->
        val bitmap = tipo.icono.aBitmap(lado, Nx.night.toArgb())
        // addImage takes the bitmap density as its pixel ratio, so at 440 dpi a 66 px bitmap shows
        // at 24 dp.
        bitmap.density = pantalla.densityDpi
        addImage(tipo.imagen, bitmap)
    }
}

val TipoNegocio.imagen: String
    get() = "tipo-${id}"

// lado del icono, en dp
private const val LADO_ICONO = 24

private fun ImageVector.aBitmap(lado: Int, colorIcono: Int): Bitmap {
    val imagen = Bitmap.createBitmap(lado, lado, Bitmap.Config.ARGB_8888)
    val lienzo = Canvas(imagen)
    // Maps viewport units to pixels; a 24-unit viewport drawn at 66 px scales by 2.75.
    lienzo.scale(lado / viewportWidth, lado / viewportHeight)
    val pincel = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = colorIcono
        style = Paint.Style.FILL
    }
    // Walks the group tree depth-first in declaration order, so later paths paint over earlier
    // ones. Every path uses the same paint, ignoring the vector's own colors.
    fun dibujarGrupo(grupo: VectorGroup) {
        for (nodo in grupo) {
            when (nodo) {
                is VectorPath -> {
                    val ruta = PathParser()
                        .addPathNodes(nodo.pathData)
                        .toPath()
                        .asAndroidPath()
                    // Keeps the even-odd rule so holes cut by inner subpaths stay empty.
                    ruta.fillType =
                        if (nodo.pathFillType == PathFillType.EvenOdd) {
                            android.graphics.Path.FillType.EVEN_ODD
                        } else {
                            android.graphics.Path.FillType.WINDING
                        }
                    lienzo.drawPath(ruta, pincel)
                }

                is VectorGroup -> {
                    dibujarGrupo(nodo)
                }
            }
        }
    }
    dibujarGrupo(root)
    return imagen
}
