package mx.melrilor.campo.ui.negocio

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

// Contenido de items() para las fotos aún no guardadas: cada elemento es un par
// (bytes, tipo) que se muestra como miniatura sin acción al tocarla.
class NegocioParesItem(
    private val items: List<Any?>,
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
    
           // Each element must be a Pair of ByteArray and String; other shapes throw
           // ClassCastException below.
           val foto = items[i] as Pair<*, *>
    
           composer.startReplaceGroup(561871715)
           sourceInformation(composer, "C*231@11834L2,231@11735L102:NegocioPantalla.kt#dy0j7t")
           val bs = foto.component1() as ByteArray
           val s = nombreTipo(foto.component2() as String) + " \u00b7 al guardar"
           sourceInformationMarkerStart(composer, -2060082020, "CC(remember):NegocioPantalla.kt#9igjgp")
           val it = composer.rememberedValue()
    
           // No input is checked, so the first stored handler is reused on every later pass.
           val function = if (it === Composer.Empty) {
              val function2 = NegocioSinAccion
              composer.updateRememberedValue(function2)
              function2
           } else {
              it as () -> Unit
           }
    
           sourceInformationMarkerEnd(composer)
           // true marks these unsaved photos as pending, as !subida does for stored ones.
           MiniFoto(bs, s, true, function, composer, 3456)
           composer.endReplaceGroup()
           if (isTraceInProgress()) {
              traceEventEnd()
           }
        } else {
           composer.skipToGroupEnd()
        }
    }
}
