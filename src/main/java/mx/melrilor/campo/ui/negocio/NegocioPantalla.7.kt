package mx.melrilor.campo.ui.negocio

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import mx.melrilor.campo.ui.tema.Nx

/**
 * lineas must be at least 1, since it becomes maxLines. Only a value of 1 makes the field
 * single-line; a larger value lets the field wrap up to that many lines.
 */
@Composable
private fun Campo(
  valor: String,
  alCambiar: (String) -> Unit,
  etiqueta: String,
  teclado: KeyboardType = KeyboardType.Text,
  lineas: Int = 1,
  capitalizar: Boolean = false,
  final: (@Composable () -> Unit)? = null,
) = OutlinedTextField(
  value = valor,
  onValueChange = alCambiar,
  label = { Text(etiqueta) },
  modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
  trailingIcon = final,
  keyboardOptions =
    KeyboardOptions(
      capitalization = if (capitalizar) KeyboardCapitalization.Sentences else KeyboardCapitalization.None,
      keyboardType = teclado,
    ),
  singleLine = lineas == 1,
  maxLines = lineas,
)

/**
 * Same 104 dp size and 12 dp corners as MiniFoto. The padding comes after clickable, so the whole
 * tile responds to taps.
 */
@Composable
private fun BotonFoto(
  texto: String,
  icono: androidx.compose.ui.graphics.vector.ImageVector,
  alTocar: () -> Unit,
) = Column(
  modifier = Modifier
    .size(104.dp)
    .clip(RoundedCornerShape(12.dp))
    .background(Nx.panel2)
    .clickable(onClick = alTocar)
    .padding(8.dp),
  verticalArrangement = Arrangement.Center,
  horizontalAlignment = Alignment.CenterHorizontally,
) {
  // The icon has no description because the text below names the action.
  Icon(icono, null, Modifier.size(32.dp), tint = Nx.cyan)
  Text(texto, Modifier.padding(top = 6.dp), style = MaterialTheme.typography.labelMedium)
}

/** Miniatura de imagen con una etiqueta; marca las que faltan por subir. */
@Composable
internal fun MiniFoto(
  modelo: Any?,
  etiqueta: String,
  pendiente: Boolean,
  alTocar: () -> Unit,
) = Box(
  modifier = Modifier
    .size(104.dp)
    .clip(RoundedCornerShape(12.dp))
    .background(Nx.panel2)
    .clickable(onClick = alTocar),
) {
  // With a null modelo only the plain panel background shows.
  if (modelo != null) {
    AsyncImage(
      model = modelo,
      contentDescription = etiqueta,
      modifier = Modifier.fillMaxSize(),
      contentScale = ContentScale.Crop,
    )
  }
  // Drawn after the image so it overlays the bottom edge. The translucent background keeps it
  // readable over any photo. It still shows when modelo is null.
  Text(
    etiqueta,
    Modifier
      .align(Alignment.BottomStart)
      .fillMaxWidth()
      .background(Nx.night.copy(alpha = 0.7f))
      .padding(horizontal = 6.dp, vertical = 3.dp),
    maxLines = 1,
    style = MaterialTheme.typography.labelSmall,
  )
  // Declared last so the upload mark sits above both the image and the label.
  if (pendiente) {
    Icon(
      Icons.Default.CloudUpload,
      contentDescription = "Por subir",
      modifier = Modifier.align(Alignment.TopEnd).padding(4.dp).size(18.dp),
      tint = Nx.warn,
    )
  }
}
