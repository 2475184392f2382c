package mx.melrilor.campo.ui.negocio

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import mx.melrilor.campo.datos.Foto
import mx.melrilor.campo.ui.origenDeFoto

// Contenido de items() para las fotos del negocio: miniatura con su tipo, marcada
// como pendiente si aún no se subió; al tocarla se abre en el visor.
class NegocioFotosItem(
    private val items: List<Any?>,
    private val fotoAbierta: MutableState<Foto?>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, i: Int, composer: Composer, i1: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var i2 = i1

        // Only fills the scope bits when the caller left them unset: 4 if changed, 2 if not.
        if (i1 and 6 == 0) {
           i2 = i2 or (if (composer.changed(scope)) 4 else 2)
        }
    
        // Same for the index: 32 if changed, 16 if not.
        if (i1 and 0x30 == 0) {
           i2 = i2 or (if (composer.changed(i)) 32 else 16)
        }
    
        // Skips only when i2 and 147 equals 146: values 2, 16 and 128 set and 1 clear.
        if (composer.shouldExecute((i2 and 147) != 146, i2 and 1)) {
           if (isTraceInProgress()) {
              traceEventStart(802480018, i2, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
           }
    
           // Elements must be Foto; anything else throws ClassCastException.
           val foto = items[i] as Foto
    
           composer.startReplaceGroup(535778725)
           sourceInformation(composer, "CN(foto)*234@11992L18,234@12082L22,234@11974L131:NegocioPantalla.kt#dy0j7t")
           val o = origenDeFoto(foto, composer, 0)
           val s = nombreTipo(foto.tipo)
           // Photos not yet uploaded are shown as pending.
           val z = !foto.subida
           sourceInformationMarkerStart(composer, 1541307185, "CC(remember):NegocioPantalla.kt#9igjgp")
           // A new handler is built whenever foto changes, so a reused slot never opens the
           // previous photo.
           val changed = composer.changed(foto)
           val it = composer.rememberedValue()
    
           val function = if (changed || it === Composer.Empty) {
              val function2 = NegocioAbrirFoto(foto, fotoAbierta)
              composer.updateRememberedValue(function2)
              function2
           } else {
              it as () -> Unit
           }
    
           sourceInformationMarkerEnd(composer)
           MiniFoto(o, s, z, function, composer, 0)
           composer.endReplaceGroup()
           if (isTraceInProgress()) {
              traceEventEnd()
           }
        } else {
           composer.skipToGroupEnd()
        }
    }
}
