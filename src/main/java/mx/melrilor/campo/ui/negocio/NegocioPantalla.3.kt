package mx.melrilor.campo.ui.negocio

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import mx.melrilor.campo.datos.Negocio
import mx.melrilor.campo.datos.Producto
import mx.melrilor.campo.datos.TipoNegocio
import mx.melrilor.campo.datos.formatoTelefono
import mx.melrilor.campo.ui.Abrir
import mx.melrilor.campo.ui.CampoViewModel
import mx.melrilor.campo.ui.ChipsProductos
import mx.melrilor.campo.ui.EstadoNegocio
import mx.melrilor.campo.ui.EstadoVisita
import mx.melrilor.campo.ui.Etiqueta
import mx.melrilor.campo.ui.Seccion
import mx.melrilor.campo.ui.colorDeNegocio
import mx.melrilor.campo.ui.hace
import mx.melrilor.campo.ui.icono
import mx.melrilor.campo.ui.nombresDeProductos
import mx.melrilor.campo.ui.telefonoWhatsApp
import mx.melrilor.campo.ui.ficha.encaje
import mx.melrilor.campo.ui.tema.Nx

// Los cuatro tipos de foto, en el orden de sus pastillas.
private val TIPOS_FOTO = listOf(
    "fachada" to "Fachada",
    "interior" to "Interior",
    "productos" to "Productos",
    "otra" to "Otra",
)

/**
 * Cuerpo desplazable de la pantalla del negocio: fotos, lo leído, acciones, datos, productos,
 * estado, apuntes, ubicación y visitas.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ContenidoNegocio(
    context: Context,
    estadoCamara: MutableState<*>,
    lanzadorCamara: ManagedActivityResultLauncher<*, *>,
    lanzadorGaleria: ManagedActivityResultLauncher<*, *>,
    vm: NegocioViewModel,
    negocio: Negocio?,
    campoVm: CampoViewModel,
    formulario: Formulario,
    productos: List<Producto>,
    tipoFoto: MutableState<String>,
    estadoGaleria: MutableState<*>,
    mostrarPerfil: MutableState<Boolean>,
    mostrarFicha: MutableState<Boolean>,
    mostrarDatos: MutableState<Boolean>,
    relleno: PaddingValues,
) {
    // The outer padding from relleno is applied before verticalScroll, so the scaffold's insets
    // stay fixed while the content scrolls inside them.
    Column(modifier = Modifier.padding(relleno).fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Fotos primero: de la fachada se leen el teléfono y el nombre del letrero.
        Seccion("Fotos")
        // Tipo de la próxima foto.
        Row(modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each chip's lambda is keyed by its own valor, so tapping it always selects that type
            // for the next photo.
            TIPOS_FOTO.forEach { (valor, etiqueta) ->
                FilterChip(selected = tipoFoto.value == valor,
                    onClick = remember(tipoFoto, valor) { { seleccionarTipoFoto(valor, tipoFoto) } },
                    label = { Text(etiqueta) })
            }
        }
        LazyRow(modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp))
        {
            // The LazyRow scope is passed so that fotosLista can add its items directly into this
            // row.
            fotosLista(vm, negocio, context, estadoCamara, lanzadorCamara, lanzadorGaleria, estadoGaleria, this)
        }
        // procesandoFotos is a count of photos being read. The bar stays visible until it returns
        // to zero.
        if (vm.procesandoFotos > 0) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), color = Nx.cyan)
        }
        // The hint shows only for an unsaved business with no photos waiting and none being read.
        // Once the first photo is taken, the hint goes away.
        if (negocio == null && vm.fotosEnEspera.isEmpty() && vm.procesandoFotos == 0) {
            Text("Toma la foto de la fachada: leo el teléfono y el nombre del letrero, sin internet.",
                modifier = Modifier.padding(top = 8.dp), color = Nx.muted, style = MaterialTheme.typography.bodySmall)
        }

        // Lo que alcanzó a leer el lector de la foto.
        val lada = campoVm.ladaActual
        // remember por formulario: las lambdas se recrean solo cuando cambia el formulario.
        val onTelefono = remember(formulario) { { v: String -> formulario.telefono = formatoTelefono(v) } }
        val onNombre = remember(formulario) { { v: String -> formulario.nombre = v } }
        val onGiro = remember(formulario) { { t: TipoNegocio -> formulario.giro = t.nombre } }
        val onLada = remember(campoVm, context, formulario) { { v: String -> alCambiarLada(campoVm, context, formulario, v) } }
        LoQueSeLeyo(vm,
                    lada,
                    onTelefono,
                    onNombre,
                    onGiro,
                    onLada)

        // Everything in this block needs the saved business's id or stored fields. A business
        // still being captured only shows photos, the read results and the form.
        if (negocio != null) {
            // Puntaje y verificación del negocio.
            ScoreYVerificacion(negocio)

            Row(modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                Button(onClick = remember { { mostrarPerfil.value = true } }, modifier = Modifier.weight(1f)) {
                    Icon(Icons.Filled.Badge, null, Modifier.size(18.dp))
                    Text("Ver perfil", modifier = Modifier.padding(start = 6.dp))
                }
                // Abre la hoja de la ficha.
                OutlinedButton(onClick = remember { { mostrarFicha.value = true } }, modifier = Modifier.weight(1f)) {
                    Icon(Icons.Filled.RecordVoiceOver, null, Modifier.size(18.dp))
                    Text("Ficha guardada", modifier = Modifier.padding(start = 6.dp))
                }
            }
            // Si hay ficha guardada, su resumen se ve sin abrirla.
            campoVm.fichaDe(negocio.id)?.let { guardada ->
                val (etqEnc, colorEnc) = encaje(guardada.ficha.encaje)
                val oferta = campoVm.config.productos.find { it.id == guardada.ficha.producto }?.nombre
                // Missing parts are dropped before joining: a product id not found in the
                // configuration, or a blank next step. With only some parts present, the separator
                // appears only between them.
                val resumen = listOfNotNull(oferta?.let { "Ofrécele $it" }, etqEnc,
                    guardada.ficha.siguientePaso.takeIf { it.isNotBlank() }).joinToString(" · ")
                Text(resumen, modifier = Modifier.padding(top = 6.dp).clickable(onClick = remember { { mostrarFicha.value = true } }),
                    color = colorEnc, style = MaterialTheme.typography.bodySmall,
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            // Acciones sobre el negocio.
            FlowRow(modifier = Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Con teléfono: llamar y WhatsApp.
                negocio.telefono?.let { tel ->
                    AssistChip(onClick = remember(context, tel) { { Abrir.llamar(context, tel) } }, label = { Text("Llamar") },
                        leadingIcon = { Icon(Icons.Filled.Call, null, Modifier.size(18.dp)) })
                    // The key includes negocio, so the message is rebuilt when the business being
                    // shown changes.
                    AssistChip(onClick = remember(campoVm, context, tel, negocio) { { abrirWhatsApp(campoVm, context, tel, negocio) } }, label = { Text("WhatsApp") },
                        leadingIcon = { Icon(Icons.Filled.Chat, null, Modifier.size(18.dp)) })
                }
                AssistChip(onClick = remember(context, negocio) { { abrirStreetView(context, negocio) } }, label = { Text("Street View") },
                        leadingIcon = { Icon(Icons.Filled.OpenInNew, null, Modifier.size(18.dp)) })
                // Membership is read on every recomposition, so the label and icon follow the
                // route as soon as alternarRuta changes it.
                val enRuta = negocio.id in campoVm.carrito
                AssistChip(onClick = remember(campoVm, negocio) { { alternarRuta(campoVm, negocio) } },
                    label = { Text(if (enRuta) "En la ruta" else "A la ruta") },
                    leadingIcon = { Icon(if (enRuta) Icons.Filled.CheckCircle else Icons.Filled.AddRoad, null, Modifier.size(18.dp)) })
                // Sin red, Google Maps no carga fotos ni Street View: solo se avisa.
                val sinSenal = remember(campoVm) {
                    {
                        // This only shows a notice while offline and blocks nothing itself. It is
                        // passed to the Maps and web card actions as a callback.
                        if (!campoVm.enLinea) campoVm.avisar("Sin señal, Google Maps no podrá cargar fotos ni Street View")
                    }
                }
                AssistChip(onClick = remember(sinSenal, context, negocio) { { abrirMapasConSenal(sinSenal, context, negocio) } },
                    label = { Text("Ver en Maps") }, leadingIcon = { Icon(Icons.Filled.Search, null, Modifier.size(18.dp)) })
                val onFichaWeb = remember(sinSenal, context, negocio) { { abrirFichaWeb(sinSenal, context, negocio) } }
                AssistChip(onClick = onFichaWeb,
                    label = { Text("Ficha web") }, leadingIcon = { Icon(Icons.Filled.Link, null, Modifier.size(18.dp)) })
            }
            // Estado en el hub: abrir su enlace o mostrar los datos.
            val enHub = campoVm.vaAlHub(negocio.id)
            // The trailing Unit makes the lambda return Unit whatever let yields. With no
            // enlaceHub, tapping does nothing.
            val onVerEnlace = remember(negocio, context) { { negocio.enlaceHub?.let { Abrir.web(context, it) }; Unit } }
            val onMostrarDatos = remember { { mostrarDatos.value = true; Unit } }
            EstadoHub(negocio,
                      enHub,
                      onVerEnlace,
                      onMostrarDatos)

        }

        // The data section is shown whether or not the business is saved. This is where a new
        // business is captured.
        Seccion("Datos")
        Campo(formulario.nombre, { formulario.nombre = it }, "Nombre del negocio *", primeraMayuscula = true)
        // Tipo de negocio: chips con icono y color, sin "Otro"; el campo de abajo admite uno libre
        // y sugiere giros de la configuración.
        val tipo = TipoNegocio.en(formulario.giro)
        Row(modifier = Modifier.horizontalScroll(rememberScrollState()).padding(bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // OTRO has no chip. Any type outside the list is written in the free field below, so
            // no chip is selected for it.
            for (t in TipoNegocio.entries.filter { it != TipoNegocio.OTRO }) {
                val sel = tipo == t
                // The current tipo is part of the key, so elegirGiro always receives the selection
                // that is on screen now and not one captured earlier.
                FilterChip(selected = sel, onClick = remember(formulario, tipo, t) { { elegirGiro(formulario, tipo, t) } },
                    label = { Text(t.nombre) },
                    leadingIcon = { Icon(t.icono, null, Modifier.size(18.dp), tint = colorDeNegocio(t.productoId)) })
            }
        }
        Campo(formulario.giro, { formulario.giro = it }, "Tipo de negocio (o escribe otro)", primeraMayuscula = true)
        // Suggestions appear only while the type field has text. A giro from the configuration is
        // suggested when it contains that text, ignoring case and surrounding spaces, but not when
        // it equals it exactly. At most eight are shown. For example, typing "farm" suggests
        // "Farmacia", while typing "Farmacia" suggests nothing.
        val sugeridos = campoVm.config.giros.filter { sug -> !formulario.giro.isBlank() && !sug.equals(formulario.giro.trim(), true) && sug.contains(formulario.giro.trim(), true) }.take(8)
        if (sugeridos.isNotEmpty()) {
            Row(modifier = Modifier.horizontalScroll(rememberScrollState()).padding(bottom = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                for (sug in sugeridos) SuggestionChip(onClick = remember(formulario, sug) { { formulario.giro = sug } }, label = { Text(sug) })
            }
        }
        // The WhatsApp button appears only while telefonoWhatsApp accepts the text typed so far.
        Campo(formulario.telefono, { formulario.telefono = it }, "Teléfono (10 dígitos)", KeyboardType.Phone, icono = {
            if (telefonoWhatsApp(formulario.telefono) != null) IconButton(onClick = remember(campoVm, context, formulario) { { abrirWhatsAppTelefono(campoVm, context, formulario) } }) { Icon(Icons.Filled.Chat, "Escribir por WhatsApp") }
        })
        // Más datos, plegados; se abren solos si ya traen algo capturado.
        var expandido by rememberSaveable { mutableStateOf(formulario.encargado.isNotBlank() || formulario.whatsapp.isNotBlank() || formulario.correo.isNotBlank() || formulario.sitioWeb.isNotBlank() || formulario.facebook.isNotBlank() || formulario.instagram.isNotBlank() || formulario.direccion.isNotBlank() || formulario.colonia.isNotBlank() || formulario.horarios.isNotBlank() || formulario.notas.isNotBlank()) }
        TextButton(onClick = { expandido = !expandido }) {
            Icon(if (expandido) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, null, Modifier.size(18.dp))
            Text(if (expandido) "Menos datos" else "Más datos (WhatsApp, redes, dirección y horarios)", modifier = Modifier.padding(start = 6.dp))
        }
        if (expandido) {
            Campo(formulario.encargado, { formulario.encargado = it }, "Encargado o dueño", primeraMayuscula = true)
            // This follows the same rule as the phone field but for the owner's number, so each
            // number opens its own chat.
            Campo(formulario.whatsapp, { formulario.whatsapp = it }, "WhatsApp (10 dígitos)", KeyboardType.Phone, icono = {
                if (telefonoWhatsApp(formulario.whatsapp) != null) IconButton(onClick = remember(campoVm, context, formulario) { { abrirWhatsAppEncargado(campoVm, context, formulario) } }) { Icon(Icons.Filled.Chat, "Escribir por WhatsApp") }
            })
            Campo(formulario.correo, { formulario.correo = it }, "Correo electrónico", KeyboardType.Email)
            Campo(formulario.sitioWeb, { formulario.sitioWeb = it }, "Sitio web", KeyboardType.Uri)
            Campo(formulario.facebook, { formulario.facebook = it }, "Facebook (usuario o enlace)")
            Campo(formulario.instagram, { formulario.instagram = it }, "Instagram (@usuario)")
            Campo(formulario.direccion, { formulario.direccion = it }, "Dirección o referencia", primeraMayuscula = true)
            Campo(formulario.colonia, { formulario.colonia = it }, "Colonia", primeraMayuscula = true)
            Campo(formulario.horarios, { formulario.horarios = it }, "Horarios de atención", primeraMayuscula = true)
            Campo(formulario.notas, { formulario.notas = it }, "Notas", minLineas = 3, primeraMayuscula = true)
        }
        // Datos del DENUE del negocio guardado.
        if (negocio != null) DelDenue(negocio)

        Seccion("Qué le vas a ofrecer")
        val alProducto = remember(formulario) { { id: String ->
            formulario.productos = if (id in formulario.productos) formulario.productos - id else formulario.productos + id
        } }
        ChipsProductos(productos,
                       formulario.productos,
                       alProducto)

        Seccion("Estado")
        androidx.compose.foundation.layout.FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (e in EstadoNegocio.entries) {
                val sel = formulario.estado == e.id
                FilterChip(selected = sel, onClick = remember(formulario, e) { { elegirEstado(formulario, e) } }, label = { Text(e.nombre) },
                    leadingIcon = { Box(modifier = Modifier.size(10.dp).background(e.color, RoundedCornerShape(50))) })
            }
        }

        // Notes, reminders and media are tied to negocio.id. Before saving, a notice explains why
        // they are missing.
        if (negocio != null) {
            ApuntesYRecordatorios(campoVm, negocio)
            MediosSeccion(campoVm, negocio)
        } else {
            Text("Guarda el negocio para agregarle apuntes, recordatorios, audio y video.",
                modifier = Modifier.padding(top = 16.dp), color = Nx.muted, style = MaterialTheme.typography.bodySmall)
        }

        Seccion("Ubicación")
        Ubicacion(vm, campoVm)

        if (negocio != null) {
            // Historial de visitas, con fecha relativa.
            val visitas = campoVm.visitasDe(negocio.id)
            Seccion("Visitas")
            // With an empty history, only this message is shown and the loop below adds nothing.
            if (visitas.isEmpty()) {
                Text("Aún no se ha visitado.", color = Nx.muted, style = MaterialTheme.typography.bodyMedium)
            }
            for (v in visitas) {
                val ev = EstadoVisita.de(v.estado)
                Column(modifier = Modifier.padding(vertical = 8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Etiqueta(ev.nombre, ev.color)
                        // A null author is dropped, leaving only the relative time without a
                        // trailing separator.
                        Text(listOfNotNull(hace(v.hechaEn), v.por).joinToString(" · "),
                            modifier = Modifier.padding(start = 8.dp), color = Nx.soft, style = MaterialTheme.typography.bodySmall)
                    }
                    // The product name is looked up in the current product list by id.
                    v.productoId?.let {
                        Text("Le ofreció " + nombresDeProductos(listOf(it), productos),
                            color = Nx.soft, style = MaterialTheme.typography.bodySmall)
                    }
                    v.resultado?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
                }
                HorizontalDivider(color = Nx.line)
            }
        }
        // Bottom space keeps the last visit clear of the screen edge when scrolled to the end.
        Spacer(Modifier.height(24.dp))
    }
}
