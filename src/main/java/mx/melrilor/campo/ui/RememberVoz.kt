package mx.melrilor.campo.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/** Recuerda un lector de voz y lo apaga al salir de la composición. */
@Composable
fun rememberVoz(): Voz {
    val context = LocalContext.current
    val voz = remember { Voz(context) }
    // Keyed on the remembered instance, so the engine is shut down once, when this leaves
    // composition.
    DisposableEffect(voz) {
        onDispose { voz.apagar() }
    }
    return voz
}
