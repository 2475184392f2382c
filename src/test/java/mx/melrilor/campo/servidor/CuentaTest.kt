/*
 * Checks session handling in the app's API client against the test server, with no UI: a good
 * login stores token and email, a wrong password raises ErrorApi with the server's text and code
 * 401, logout clears only the token, and a 401 on a later call drops the session.
 */
package mx.melrilor.campo.servidor

import java.io.File
import kotlinx.coroutines.runBlocking
import mx.melrilor.campo.datos.ErrorApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Entrar, salir y la sesión que el servidor deja de reconocer. */
@RunWith(RobolectricTestRunner::class)
class CuentaTest : ConServidor() {

    @Test
    fun conLaContrasenaCorrectaGuardaElTokenYElCorreo() {
        // entrar returns the new session. Its user name and token must match what the app stored.
        val nueva = entrar()
        assertEquals(NOMBRE, nueva.usuario.nombre)
        assertEquals(nueva.token, app.sesion.token.value)
        assertEquals(CORREO, app.sesion.ultimoCorreo)
    }

    @Test
    fun conOtraContrasenaMuestraElMensajeDelServidorYNoGuardaNada() {
        // runBlocking inside the lambda lets the suspend call's exception reach assertThrows.
        val e = assertThrows(ErrorApi::class.java) { runBlocking { app.api.entrar(CORREO, "otra") } }
        assertEquals("Correo o contraseña incorrectos", e.message)
        assertEquals(401, e.codigo)
        assertNull(app.sesion.token.value)
    }

    @Test
    fun salirBorraElTokenPeroConservaElCorreo() {
        entrar()
        runBlocking { app.api.salir() }
        assertNull(app.sesion.token.value)
        assertEquals(CORREO, app.sesion.ultimoCorreo)
    }

    @Test
    fun unTokenQueElServidorYaNoReconoceCierraLaSesion() {
        entrar()
        // Otro servidor (o el mismo, reiniciado) no conoce el token.
        servidor.parar()
        // The new instance may listen at another url, so cambiarApiUrl is needed before
        // sincronizar. The 401 that sincronizar gets must then clear the stored token.
        servidor = Servidor(File("stubs/servidor/datos")).arrancar(0)
        app.sesion.cambiarApiUrl(url)
        val e = assertThrows(ErrorApi::class.java) { runBlocking { app.api.sincronizar() } }
        assertEquals(401, e.codigo)
        assertNull(app.sesion.token.value)
    }
}
