package mx.melrilor.campo

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import mx.melrilor.campo.ui.AppCampo

/**
 * La única actividad. El aviso de un recordatorio la abre con el id del negocio en el extra
 * "negocio"; [AppCampo] lo abre en cuanto hay navegación.
 */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Al recrearse (girar la pantalla) el extra ya se usó.
        if (savedInstanceState == null) abrirNegocioDe(intent)
        setContent { AppCampo() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        abrirNegocioDe(intent)
    }

    private fun abrirNegocioDe(intent: Intent?) {
        intent?.getStringExtra("negocio")?.let { app.abrirNegocio.value = it }
    }
}
