package mx.melrilor.campo.servidor

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import mx.melrilor.campo.CampoApp
import mx.melrilor.campo.datos.Negocio
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Base de las pruebas que hablan con el servidor de campo: lo arranca en un puerto libre y apunta la app a él. */
abstract class ConServidor {
    protected lateinit var servidor: Servidor
    protected lateinit var app: CampoApp
    protected val url: String get() = "http://127.0.0.1:${servidor.puerto}"

    @Before
    fun arrancarServidor() {
        servidor = conServidor()
        app = ApplicationProvider.getApplicationContext()
    }

    @After
    fun pararServidor() {
        servidor.parar()
    }

    protected fun entrar() = runBlocking { app.api.entrar(CORREO, CLAVE) }

    /** Una dirección donde nadie escucha: para la app es como estar sin red. */
    protected fun sinRed() = app.sesion.cambiarApiUrl("http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")

    protected fun negocio(nombre: String) =
        Negocio(id = app.repositorio.nuevoIdDeNegocio(), nombre = nombre, lat = 19.7031, lng = -101.1940, telefono = "4431234567")

    /** Espera a que se cumpla [condicion], dejando correr el hilo principal (Robolectric lo tiene en pausa). */
    protected fun esperar(segundos: Int = 15, condicion: () -> Boolean) {
        val limite = System.currentTimeMillis() + segundos * 1000L
        while (!condicion()) {
            check(System.currentTimeMillis() < limite) { "No se cumplió a tiempo" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    companion object {
        const val CORREO = "ana@campo.example"
        const val CLAVE = "campo123"
        const val NOMBRE = "Ana Ruiz Méndez"
    }
}

/** Arranca el servidor de campo en un puerto libre y apunta la app a él. */
fun conServidor(): Servidor = Servidor(File("stubs/servidor/datos")).arrancar(0).also {
    ApplicationProvider.getApplicationContext<CampoApp>().sesion.cambiarApiUrl("http://127.0.0.1:${it.puerto}")
}

/** Da o quita internet a la red activa (la de Robolectric no lo trae) y lo anuncia. */
fun red(hay: Boolean) {
    val cm = ApplicationProvider.getApplicationContext<CampoApp>().getSystemService(ConnectivityManager::class.java)!!
    val activa = cm.activeNetwork!!
    val capacidades = ShadowNetworkCapabilities.newInstance()
    if (hay) shadowOf(capacidades).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(activa, capacidades)
    shadowOf(cm).networkCallbacks.forEach { if (hay) it.onAvailable(activa) else it.onLost(activa) }
}
