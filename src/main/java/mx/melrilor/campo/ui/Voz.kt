package mx.melrilor.campo.ui

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Lector en voz alta. Envuelve el `TextToSpeech` nativo de Android.
 * `hablando` es estado observable mientras se lee un texto.
 */
class Voz(context: Context) : TextToSpeech.OnInitListener {
    /**
     * Stays false until onInit reports SUCCESS and a Spanish voice. Calls made before then are
     * refused rather than queued.
     */
    private var lista = false
    private val tts = TextToSpeech(context.applicationContext, this)

    var hablando by mutableStateOf(false)
        private set

    override fun onInit(estado: Int) {
        // Language and listener are set only after a successful init; without a Spanish voice the
        // reader stays not ready.
        lista = estado == TextToSpeech.SUCCESS &&
            tts.setLanguage(mexico) >= TextToSpeech.LANG_AVAILABLE
        if (!lista) return
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String) { hablando = true }
            override fun onDone(utteranceId: String) { hablando = false }

            @Deprecated("Solo se usa en Android viejo")
            override fun onError(utteranceId: String) { hablando = false }
        })
    }

    /** Lee el texto; devuelve false si el lector de voz no está listo. */
    fun leer(texto: String): Boolean {
        if (!lista) return false
        // QUEUE_FLUSH cuts off any text still being read. Every call reuses the same utterance id.
        tts.speak(texto, TextToSpeech.QUEUE_FLUSH, null, "discurso")
        return true
    }

    fun callar() {
        // The listener has no onStop override, so a stopped utterance would otherwise leave
        // hablando true.
        tts.stop()
        hablando = false
    }

    fun apagar() = tts.shutdown()
}
