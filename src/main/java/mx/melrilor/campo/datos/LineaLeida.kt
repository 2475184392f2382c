package mx.melrilor.campo.datos

/** Una línea de texto leída con su altura. */
data class LineaLeida(val texto: String, val alto: Int)
