/*
 * Defines one reusable composable icon slot, stored as a top-level value so every caller passes
 * the same lambda instance.
 */
package mx.melrilor.campo.ui.mapa

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Sized at 20 dp, below the usual Material icon size; screen readers announce its Spanish
 * description.
 */
internal val prepararDiscursoIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.AutoAwesome,
            contentDescription = "Preparar discurso con IA",
            modifier = Modifier.size(20.dp),
        )
        
    }
