package mx.melrilor.campo.datos

/** Un fallo del servicio con su código (0 si no hubo respuesta HTTP). */
class ErrorApi(mensaje: String, val codigo: Int) : Exception(mensaje) {
    /** Un fallo pasajero: código 0, 401, 408, 429 o cualquier 5xx.
     *
     *  Cualquier otro código se considera un error permanente. */
    val pasajero: Boolean
        get() = codigo == 0 || codigo == 401 || codigo == 408 || codigo == 429 || codigo >= 500
}
