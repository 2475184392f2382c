/*
 * Renders the sign-in form, keeps what the user types in composable state and sends it to the Api
 * from a coroutine when the Entrar button or the keyboard's Done action fires. Both triggers go
 * through the local entrar function, whose flag disables the button, swaps its label for a spinner
 * and is cleared when the call ends. Any ErrorApi message is shown below the password field. The
 * server URL comes from a Sesion flow, and a dialog writes changes back through Sesion, so the URL
 * label updates on its own.
 */
package mx.melrilor.campo.ui.entrar

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import mx.melrilor.campo.BuildConfig
import mx.melrilor.campo.R
import mx.melrilor.campo.datos.Api
import mx.melrilor.campo.datos.ErrorApi
import mx.melrilor.campo.datos.Sesion
import mx.melrilor.campo.ui.DialogoServidor
import mx.melrilor.campo.ui.tema.Nx

/** Pantalla de entrada: correo y contraseña del Hub, uso sin cuenta y cambio de servidor. */
@Composable
fun EntrarPantalla(api: Api, sesion: Sesion, correoInicial: String, usarSinCuenta: () -> Unit) {
    // Se precarga con el correo recibido.
    var correo by rememberSaveable { mutableStateOf(correoInicial) }
    // The email and password use rememberSaveable, so they survive activity recreation. The other
    // flags use remember and reset to their initial values after recreation.
    var password by rememberSaveable { mutableStateOf("") }
    var verPassword by remember { mutableStateOf(false) }
    // True while a sign-in call is running. It blocks repeat calls in entrar and disables the
    // button.
    var entrando by remember { mutableStateOf(false) }
    // Holds the last ErrorApi message. Null means nothing is shown.
    var error by remember { mutableStateOf<String?>(null) }
    var dialogo by remember { mutableStateOf(false) }
    // Collected with the lifecycle, so a URL saved or reset through the dialog shows up here
    // without extra wiring.
    val apiUrl by sesion.apiUrl.collectAsStateWithLifecycle()
    // This scope is cancelled when the screen leaves composition, which also cancels a sign-in
    // still in progress.
    val scope = rememberCoroutineScope()

    // Called by both the button and the password field's Done action. The button's enabled flag
    // does not stop the Done action, so this function checks the conditions again itself.
    fun entrar() {
        // An email of only spaces counts as blank and stops here. A password of only spaces is not
        // empty and goes through.
        if (entrando || correo.isBlank() || password.isEmpty()) return
        scope.launch {
            entrando = true
            // Clears the previous message at the start of each attempt, so an old error never
            // stays next to a new try.
            error = null
            try {
                // Leading and trailing spaces are trimmed from the email. The password is sent
                // exactly as typed. Only ErrorApi is caught here.
                api.entrar(correo.trim(), password)
            } catch (e: ErrorApi) {
                error = e.message
            } finally {
                // Runs on success, on error and on cancellation, so the button is always enabled
                // again afterwards.
                entrando = false
            }
        }
    }

    // systemBarsPadding and imePadding keep the form out from under the status bars and the
    // on-screen keyboard.
    Box(
        Modifier.fillMaxSize().background(Nx.night).systemBarsPadding().imePadding(),
        contentAlignment = Alignment.Center,
    ) {
        // Capped at 420dp wide and made scrollable, so the form stays readable on tablets and can
        // still scroll when the keyboard leaves little height.
        Column(
            Modifier
                .widthIn(max = 420.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Image(
                painter = painterResource(R.drawable.nx_isotipo),
                contentDescription = "Nexium Digital",
                modifier = Modifier.size(64.dp),
            )
            Text("NEXIUM Field", color = Nx.fg, style = MaterialTheme.typography.headlineSmall)
            Text(
                "Entra con tu correo y contraseña del Hub.",
                color = Nx.soft,
                style = MaterialTheme.typography.bodyMedium,
            )

            OutlinedTextField(
                value = correo,
                onValueChange = { correo = it },
                label = etiquetaCorreo,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = etiquetaContrasena,
                singleLine = true,
                visualTransformation = if (verPassword) VisualTransformation.None else PasswordVisualTransformation(),
                trailingIcon = {
                    IconButton(onClick = { verPassword = !verPassword }) {
                        // The icon shows the action a tap will take. While the password is visible
                        // it shows VisibilityOff.
                        Icon(
                            imageVector = if (verPassword) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                            contentDescription = if (verPassword) "Ocultar contraseña" else "Ver contraseña",
                        )
                    }
                },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { entrar() }),
                modifier = Modifier.fillMaxWidth(),
            )

            // Shown only while error is not null. Starting the next attempt clears it.
            if (error != null) {
                Text(error!!, color = Nx.bad, style = MaterialTheme.typography.bodyMedium)
            }

            // Uses the same conditions as the guard in entrar, so the button is never enabled for
            // input that entrar would reject.
            Button(
                onClick = { entrar() },
                enabled = !entrando && correo.isNotBlank() && password.isNotEmpty(),
                modifier = Modifier.fillMaxWidth().height(52.dp),
            ) {
                // The spinner takes the place of the label for the whole call, so the button keeps
                // its 52dp height.
                if (entrando) {
                    CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp, color = Nx.ice)
                } else {
                    Text("Entrar", fontSize = 16.sp)
                }
            }

            Text(
                "¿No tienes usuario? Pídelo a quien administra el Hub.",
                color = Nx.muted,
                style = MaterialTheme.typography.bodySmall,
            )

            HorizontalDivider(Modifier.padding(vertical = 8.dp), color = Nx.line)

            // This screen only calls usarSinCuenta and takes no other action itself.
            OutlinedButton(
                onClick = usarSinCuenta,
                modifier = Modifier.fillMaxWidth().height(48.dp),
                content = contenidoSinCuenta,
            )
            Text(
                "Todo se guarda en el teléfono: negocios, fotos, ubicaciones, visitas y rutas. Cuando " +
                    "Nexium esté en línea, entra con tu usuario y se sube solo.",
                color = Nx.muted,
                style = MaterialTheme.typography.bodySmall,
            )

            // Servidor actual y botón para cambiarlo.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the URL all the width the button leaves free. Long URLs are cut
                // to one line with an ellipsis, so the button stays visible.
                Text(
                    apiUrl,
                    style = MaterialTheme.typography.labelSmall,
                    color = Nx.muted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = { dialogo = true }, content = contenidoServidor)
            }
        }
    }

    // The dialog is drawn outside the Box and only while dialogo is true. Saving and restoring go
    // straight to Sesion, with BuildConfig.API_URL as the default, and the new value comes back
    // through apiUrl.
    if (dialogo) {
        DialogoServidor(
            urlActual = apiUrl,
            urlDefecto = BuildConfig.API_URL,
            alGuardar = sesion::cambiarApiUrl,
            alRestablecer = sesion::restablecerApiUrl,
            alCerrar = { dialogo = false },
        )
    }
}
