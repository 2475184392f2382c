package mx.melrilor.campo

import android.app.Application
import android.content.Context
import androidx.work.Configuration
import coil3.ImageLoader
import coil3.PlatformContext
import coil3.SingletonImageLoader
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import kotlinx.coroutines.flow.MutableStateFlow
import mx.melrilor.campo.datos.Almacen
import mx.melrilor.campo.datos.Api
import mx.melrilor.campo.datos.Repositorio
import mx.melrilor.campo.datos.Sesion
import mx.melrilor.campo.datos.Sincronizador
import org.maplibre.android.MapLibre

/**
 * La app: arma una sola vez la sesión, la API, el almacén, el sincronizador y el repositorio.
 * Coil baja las fotos del servidor con el cliente de [Api] (lleva el token).
 */
class CampoApp : Application(), Configuration.Provider, SingletonImageLoader.Factory {
    val sesion: Sesion by lazy { Sesion(this) }
    val api: Api by lazy { Api(BuildConfig.API_URL, sesion) }
    val almacen: Almacen by lazy { Almacen(this) }
    val sincronizador: Sincronizador by lazy { Sincronizador(this, api, almacen, sesion) }
    val repositorio: Repositorio by lazy { Repositorio(almacen) { sincronizador.pedir() } }

    /** Negocio que un aviso pidió abrir; la pantalla lo consume y lo vuelve null. */
    val abrirNegocio = MutableStateFlow<String?>(null)

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        MapLibre.getInstance(this)
    }

    override fun newImageLoader(context: PlatformContext): ImageLoader =
        ImageLoader.Builder(context)
            .components { add(OkHttpNetworkFetcherFactory(callFactory = { api.http })) }
            .build()
}

/** La [CampoApp] desde cualquier contexto. */
val Context.app: CampoApp get() = applicationContext as CampoApp
