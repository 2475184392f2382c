/*
 * Tests reminder alarms end to end under Robolectric. A reminder is first stored in the app's
 * store and then scheduled through Alarmas. The test hands the scheduled PendingIntent's saved
 * intent straight to ReceptorRecordatorio, which plays the part of the system firing the alarm.
 * The shadow notification manager then shows what, if anything, was posted. Both tests use the
 * shared application instance and its store.
 */
package mx.melrilor.campo.datos

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import mx.melrilor.campo.CampoApp
import mx.melrilor.campo.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlarmasTest {
    private val app = ApplicationProvider.getApplicationContext<CampoApp>()
    /**
     * Shadows of the system services let the test read scheduled alarms and posted notifications
     * directly.
     */
    private val alarmas = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val avisos = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Test
    fun elRecordatorioSuenaASuHoraYSuAvisoAbreElNegocio() = runBlocking {
        val r = Recordatorio("r1", "n1", "Llevar el catálogo", System.currentTimeMillis() + 60_000)
        // The business is stored as well, because the notification title checked below is the
        // business name rather than the reminder text.
        app.almacen.cambiar {
            it.copy(negocios = listOf(Negocio(id = "n1", nombre = "Tacos Lupita", lat = 19.7, lng = -101.2)), recordatorios = listOf(r))
        }

        Alarmas.programar(app, r)
        val alarma = alarmas.peekNextScheduledAlarm()!!
        assertEquals(r.cuando, alarma.triggerAtMs)
        // Calling onReceive with the alarm's own intent fires it at once instead of waiting the 60
        // seconds.
        ReceptorRecordatorio().onReceive(app, shadowOf(alarma.operation).savedIntent)

        val aviso = avisos.allNotifications.single()
        assertEquals("Tacos Lupita", aviso.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Llevar el catálogo", aviso.extras.getString(Notification.EXTRA_TEXT))
        // Tapping the notification must open MainActivity with the business id in the "negocio"
        // extra.
        val abrir = shadowOf(aviso.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, abrir.component?.className)
        assertEquals("n1", abrir.getStringExtra("negocio"))

        Alarmas.cancelar(app, r.id)
        assertNull(alarmas.peekNextScheduledAlarm())
    }

    @Test
    fun unRecordatorioHechoNoAvisa() = runBlocking {
        val r = Recordatorio("r1", "n1", "Llamar", System.currentTimeMillis() + 60_000, hecho = true)
        app.almacen.cambiar { it.copy(recordatorios = listOf(r)) }

        Alarmas.programar(app, r)
        // An alarm is still scheduled for a reminder marked hecho, so the receiver is what must
        // post nothing.
        ReceptorRecordatorio().onReceive(app, shadowOf(alarmas.peekNextScheduledAlarm()!!.operation).savedIntent)

        assertTrue(avisos.allNotifications.isEmpty())
    }
}
