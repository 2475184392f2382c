package mx.melrilor.campo.datos

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import mx.melrilor.campo.app

/**
 * Recibe la alarma de un recordatorio y muestra el aviso si sigue pendiente.
 */
class ReceptorRecordatorio : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // An alarm without the "recordatorio" extra is ignored.
        val id = intent.getStringExtra("recordatorio") ?: return
        val datos = context.app.almacen.datos.value
        val recordatorio = datos.recordatorios.firstOrNull {
            it.id == id && !it.hecho
        } ?: return // ya se borró o ya se hizo: no toca
        // A missing business does not stop the notice; it is still shown, with a null name.
        val negocio = datos.negocios.firstOrNull { it.id == recordatorio.negocioId }

        Alarmas.avisar(context, recordatorio, negocio?.nombre)
    }
}
