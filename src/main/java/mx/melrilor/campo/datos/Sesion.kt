package mx.melrilor.campo.datos

import android.content.Context
import androidx.core.content.edit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import mx.melrilor.campo.BuildConfig

class Sesion(context: Context) {
    private val prefs = context.getSharedPreferences("sesion", Context.MODE_PRIVATE)

    private val _token = MutableStateFlow(prefs.getString("token", null))
    val token: StateFlow<String?> = _token

    private val _sinCuenta = MutableStateFlow(prefs.getBoolean("sin_cuenta", false))
    val sinCuenta: StateFlow<Boolean> = _sinCuenta

    /**
     * A missing or blank stored URL falls back to the default, so apiUrl never holds an empty
     * value.
     */
    private val _apiUrl = MutableStateFlow(prefs.getString("api_url", null).orEmpty().ifBlank {
        BuildConfig.API_URL
    })
    val apiUrl: StateFlow<String> = _apiUrl

    /**
     * Returns an empty string when no email has been saved yet.
     */
    val ultimoCorreo: String get() = prefs.getString("correo", "") ?: ""

    // Territorio activo: por defecto, "morelia".
    val territorioId: String get() =
        prefs.getString("territorio_id", null)?.takeIf { it.isNotBlank() } ?: "morelia"

    fun guardarTerritorio(id: String) {
        prefs.edit { putString("territorio_id", id) }
    }

    // Permite apuntar a otro servidor; una URL vacía vuelve al predeterminado.
    fun cambiarApiUrl(url: String) {
        val limpia = url.trim().trimEnd('/').ifBlank { BuildConfig.API_URL }
        prefs.edit { putString("api_url", limpia) }
        _apiUrl.value = limpia
    }

    fun restablecerApiUrl() {
        prefs.edit { remove("api_url") }
        _apiUrl.value = BuildConfig.API_URL
    }

    /**
     * Signing in also clears the no-account choice, both in storage and in the flow.
     */
    fun guardar(sesion: SesionNueva) {
        prefs.edit {
            putString("token", sesion.token)
            putString("correo", sesion.usuario.correo)
            putBoolean("sin_cuenta", false)
        }
        _token.value = sesion.token
        _sinCuenta.value = false
    }

    /**
     * The saved email stays, so ultimoCorreo still returns it after sign-out.
     */
    fun cerrar() {
        prefs.edit { remove("token") }
        _token.value = null
        // "sin_cuenta" se conserva.
    }

    // El usuario eligió usar la app sin cuenta (se guarda en las preferencias).
    fun usarSinCuenta() {
        prefs.edit { putBoolean("sin_cuenta", true) }
        _sinCuenta.value = true
    }

    // Quiere volver a poder entrar con cuenta.
    fun pedirCuenta() {
        prefs.edit { putBoolean("sin_cuenta", false) }
        _sinCuenta.value = false
    }
}
