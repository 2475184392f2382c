/*
 * Tests the media and notes section of a business screen. Dictation, camera and permission
 * requests are answered through Robolectric's activity shadows, and results are checked in the
 * stored data and the sync queue. Most tests open business n1 with no account through entrar.
 * Video tests share grabarVideo, which checks the capture request, lets the test write the raw
 * file and answers OK. One test starts the server and signs in to check that a note missing on the
 * phone is downloaded before it plays.
 */
package mx.melrilor.campo.ui.negocio

import android.Manifest
import android.app.AlarmManager
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.speech.RecognizerIntent
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneId
import mx.melrilor.campo.MainActivity
import mx.melrilor.campo.datos.BorrarApunte
import mx.melrilor.campo.datos.BorrarFoto
import mx.melrilor.campo.datos.Foto
import mx.melrilor.campo.datos.GuardarApunte
import mx.melrilor.campo.datos.GuardarRecordatorio
import mx.melrilor.campo.datos.Recordatorio
import mx.melrilor.campo.datos.SubirFoto
import mx.melrilor.campo.servidor.conServidor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Apuntes, recordatorios, notas de voz y videos de un negocio. */
@RunWith(AndroidJUnit4::class)
class ApuntesYMediosTest {

    @get:Rule
    val regla = createAndroidComposeRule<MainActivity>()

    /**
     * A fresh shadow of the system AlarmManager on each access, used to see which alarms were
     * scheduled or cancelled.
     */
    private val alarmas get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    @Test
    fun apuntaTecleadoYDictadoYBorraConConfirmacion() = with(regla) {
        entrar(negocio())
        escribir("Nuevo apunte", "Tiene dos sucursales")
        // The dictation request must be the speech recognizer in es-MX; it is answered with one
        // result.
        tocarDescripcion("Dictar con la voz")
        val dictado = siguientePedido()
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, dictado.intent.action)
        assertEquals("es-MX", dictado.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        responder(dictado, Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("el dueño llega a las diez")))
        // The dictated phrase is appended after a space with its first letter capitalized.
        esperar("Tiene dos sucursales El dueño llega a las diez")
        tocar("Añadir apunte", substring = true)

        // Waits for the save before calling single, which fails if there is more than one note.
        esperarQue { guardado()!!.apuntes.isNotEmpty() }
        val apunte = guardado()!!.apuntes.single()
        assertEquals("Tiene dos sucursales El dueño llega a las diez", apunte.texto)
        // The new note is queued as a GuardarApunte with the same id, waiting to sync.
        assertTrue(datos.cola.any { it is GuardarApunte && it.apunte.id == apunte.id })

        tocarDescripcion("Borrar")
        esperar("¿Borrar este apunte?")
        // tocarUltimo hits the dialog's Borrar button, the last node with that text.
        tocarUltimo("Borrar")
        esperarQue { guardado()!!.apuntes.isEmpty() }
        // Deleting a note that never synced drops its GuardarApunte and queues a BorrarApunte
        // instead.
        assertTrue(datos.cola.none { it is GuardarApunte })
        assertTrue(datos.cola.any { it is BorrarApunte && it.apunteId == apunte.id })
    }

    @Test
    fun ponUnRecordatorioConAtajoLoTerminaYLoQuita() = with(regla) {
        entrar(negocio())
        tocar("Nuevo recordatorio", substring = true)
        // Opening the form asks only for POST_NOTIFICATIONS.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), permisoPedido().requestedPermissions.toList())
        escribir("Qué recordarte", "Llevar la demo")
        tocar("En 1 hora")
        tocar("Guardar")
        esperarQue { datos.recordatorios.isNotEmpty() }
        val r = datos.recordatorios.single()
        assertEquals("Llevar la demo", r.texto)
        // En 1 hora means about 3,600,000 ms ahead; the range allows 100 s either way for test
        // timing.
        assertTrue(r.cuando - System.currentTimeMillis() in 3_500_000..3_700_000)
        esperarQue { alarmas.scheduledAlarms.size == 1 }
        // The single scheduled alarm fires exactly at the reminder time.
        assertEquals(r.cuando, alarmas.peekNextScheduledAlarm()!!.triggerAtTime)
        esperar("Te aviso el", substring = true)

        // Marking the reminder done cancels its alarm.
        tocar("Listo")
        esperarQue { datos.recordatorios.single().hecho }
        assertTrue(alarmas.scheduledAlarms.isEmpty())
        esperar("· hecho", substring = true)

        tocarDescripcion("Quitar")
        esperarQue { datos.recordatorios.isEmpty() }
        // Removing the reminder leaves no GuardarRecordatorio in the queue.
        assertTrue(datos.cola.none { it is GuardarRecordatorio })
    }

    @Test
    fun ponUnRecordatorioConFechaYHoraElegidas() = with(regla) {
        // The permission is granted up front so the form opens without a request.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        entrar(negocio())
        tocar("Nuevo recordatorio", substring = true)
        tocar("Elegir fecha…")
        val fecha = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months are zero-based, so 2 is March, which matches month 3 in the expected
        // value below.
        fecha.updateDate(2031, 2, 14)
        fecha.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitForIdle()
        // The time picker opens after the date is confirmed.
        val hora = ShadowDialog.getLatestDialog() as TimePickerDialog
        hora.updateTime(17, 30)
        hora.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitForIdle()
        esperar("Suena el", substring = true)
        tocar("Guardar")
        esperarQue { datos.recordatorios.isNotEmpty() }
        // The expected instant is 14 March 2031, 17:30, in the America/Mexico_City zone.
        val esperado = LocalDateTime.of(2031, 3, 14, 17, 30).atZone(ZoneId.of("America/Mexico_City")).toInstant().toEpochMilli()
        assertEquals(esperado, datos.recordatorios.single().cuando)
        // No text was typed, so the default text is stored.
        assertEquals("Dar seguimiento", datos.recordatorios.single().texto)
    }

    @Test
    fun grabaUnaNotaDeVozYLaGuarda() = with(regla) {
        entrar(negocio())
        tocar("Audio")
        val permiso = permisoPedido()
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), permiso.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The grant is delivered by hand after the shadow permission is set, which starts the
        // recording.
        activity.onRequestPermissionsResult(permiso.requestCode, permiso.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        esperar("Grabando audio")
        // The recording lives in cache/medios with an audio_ prefix; 2048 bytes are written so the
        // saved size can be checked.
        val grabacion = File(app.cacheDir, "medios").listFiles()!!.single { it.name.startsWith("audio_") }
        grabacion.writeBytes(ByteArray(2048) { it.toByte() })
        // Advancing the Compose clock by 3 s moves the counter to 0:03 against the 5:00 limit.
        mainClock.advanceTimeBy(3_000)
        esperar("0:03 de 5:00")
        tocar("STOP")

        esperarQue { guardado()!!.fotos.isNotEmpty() }
        val nota = guardado()!!.fotos.single()
        assertEquals("audio", nota.tipo)
        // The saved note keeps the same 2048 bytes.
        assertEquals(2048L, File(nota.archivo!!).length())
        // Notes are stored in fotos with tipo audio and queued for upload with SubirFoto.
        assertTrue(datos.cola.any { it is SubirFoto && it.fotoId == nota.id })
        esperar("Audio")
        esperar("por subir", substring = true)
    }

    @Test
    fun cancelarLaNotaDeVozNoGuardaNada() = with(regla) {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        entrar(negocio())
        tocar("Audio")
        esperar("Grabando audio")
        tocarUltimo("Cancelar")
        // sinTexto checks the unmerged tree, so it waits until the recording sheet is gone.
        esperarQue { sinTexto("Grabando audio") }
        assertTrue(guardado()!!.fotos.isEmpty())
        // Cancelling also deletes the partial file; orEmpty covers listFiles returning null when
        // the folder is missing.
        assertTrue(File(app.cacheDir, "medios").listFiles().orEmpty().none { it.name.startsWith("audio_") })
    }

    /** Contesta a la cámara de video con [clip] (o con bytes que no son video). */
    private fun Regla.grabarVideo(clip: (File) -> Unit): File {
        tocar("Video")
        val pedido = siguientePedido()
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, pedido.intent.action)
        assertEquals(30, pedido.intent.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0))
        val uri = pedido.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        val crudo = File(File(app.cacheDir, "medios"), uri.lastPathSegment!!)
        clip(crudo)
        responder(pedido)
        return crudo
    }

    @Test
    fun grabaUnVideoLoComprimeYLoGuarda() = with(regla) {
        entrar(negocio())
        val crudo = grabarVideo { destino ->
            val ffmpeg = ProcessBuilder(
                "ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=duration=2:size=1280x720:rate=25",
                "-f", "lavfi", "-i", "sine=duration=2", "-c:v", "libx264", "-c:a", "aac", "-shortest", "-f", "mp4", destino.path,
            ).redirectErrorStream(true).start()
            assertEquals(0, ffmpeg.waitFor())
        }
        // Compression may take long, so the wait is 120 s.
        esperarQue(120_000) { guardado()!!.fotos.isNotEmpty() }
        val video = guardado()!!.fotos.single()
        assertEquals("video", video.tipo)
        assertTrue(File(video.archivo!!).length() > 0)
        assertTrue(datos.cola.any { it is SubirFoto && it.fotoId == video.id })
        // The raw capture is deleted once the compressed copy is saved.
        assertFalse(crudo.exists())
    }

    @Test
    fun unVideoQueNoSeComprimeLoAvisa() = with(regla) {
        entrar(negocio())
        // Plain text cannot be compressed: the user is warned, nothing is stored, and the raw file
        // is still removed.
        val crudo = grabarVideo { it.writeText("esto no es un video") }
        esperar("No se pudo preparar el video; intenta grabarlo otra vez", ms = 60_000)
        assertTrue(guardado()!!.fotos.isEmpty())
        assertFalse(crudo.exists())
    }

    @Test
    fun reproduceUnaNotaGuardadaYLaBorraConConfirmacion() = with(regla) {
        // A note already uploaded, with its file in the photos folder.
        val archivo = File(app.almacen.dirFotos, "a1.m4a").apply { writeBytes(ByteArray(64)) }
        entrar(negocio().copy(fotos = listOf(Foto("a1", "audio", "2025-01-10T10:00:00Z", archivo.path, subida = true))))
        tocarDescripcion("Reproducir")
        val ver = siguienteIntent()!!
        assertEquals(Intent.ACTION_VIEW, ver.action)
        assertEquals("audio/mp4", ver.type)
        // The player gets a content URI under the fotos path, with read permission granted.
        assertEquals("content://mx.melrilor.campo.fotos/fotos/a1.m4a", ver.data.toString())
        assertTrue(ver.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        tocarDescripcion("Borrar")
        esperar("¿Borrar este audio?")
        tocarUltimo("Borrar")
        esperarQue { guardado()!!.fotos.isEmpty() }
        // Deleting queues a BorrarFoto for a1.
        assertTrue(datos.cola.any { it is BorrarFoto && it.fotoId == "a1" })
    }

    @Test
    fun bajaDelServidorLaNotaQueNoEstaEnElTelefonoYLaReproduce() = with(regla) {
        // try/finally stops the server even when an assertion fails.
        val servidor = conServidor()
        try {
            val grabada = File(app.cacheDir, "nota.m4a").apply { writeBytes(ByteArray(512) { 7 }) }
            entrarConCuenta {
                app.repositorio.guardarNegocio(negocio())
                // entrarConCuenta waits until the queue is empty, so the note is uploaded before
                // the test goes on.
                app.repositorio.agregarMedio("n1", grabada, "audio")
            }
            val nota = guardado()!!.fotos.single()
            // Removing the local file forces Reproducir to fetch the note from the server.
            File(nota.archivo!!).delete()
            tocarDescripcion("Reproducir")
            // The download is asynchronous, so the test waits for the player launch.
            esperarQue { shadowOf(app).peekNextStartedActivity() != null }
            val ver = siguienteIntent()!!
            assertEquals("content://mx.melrilor.campo.fotos/medios/${nota.id}.m4a", ver.data.toString())
            assertEquals("audio/mp4", ver.type)
            // The downloaded copy goes to cache/medios under the note id, with all 512 bytes.
            assertEquals(512L, File(File(app.cacheDir, "medios"), "${nota.id}.m4a").length())
        } finally {
            servidor.parar()
        }
    }
}
