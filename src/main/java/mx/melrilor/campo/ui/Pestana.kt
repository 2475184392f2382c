/*
 * Groups a ruta string, a nombre string and an ImageVector icon, all read-only.
 */
package mx.melrilor.campo.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal class Pestana(val ruta: String, val nombre: String, val icono: ImageVector)
