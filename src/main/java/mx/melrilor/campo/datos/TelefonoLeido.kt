package mx.melrilor.campo.datos

/** Un número de teléfono leído y si traía lada. */
data class TelefonoLeido(val numero: String, val conLada: Boolean = false)
