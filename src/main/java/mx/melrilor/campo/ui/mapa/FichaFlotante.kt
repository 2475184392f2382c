/*
 * Draws a floating card for one business, positioned in screen pixels above a map point and joined
 * to it by a short fading vertical line. The card's measured size is kept in state so the
 * placement offset can centre it horizontally and put its bottom just above the point. An entrance
 * spring, keyed to the business id, fades and scales the card in. An endless transition makes it
 * bob. Taps on the card body go to alTocar, and taps on the round button go to alDiscurso.
 */
package mx.melrilor.campo.ui.mapa

import android.graphics.PointF
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import kotlin.math.roundToInt
import mx.melrilor.campo.datos.Negocio
import mx.melrilor.campo.datos.TipoNegocio
import mx.melrilor.campo.datos.producto
import mx.melrilor.campo.datos.tipo
import mx.melrilor.campo.ui.colorDeNegocio
import mx.melrilor.campo.ui.icono
import mx.melrilor.campo.ui.InsigniaTipo
import mx.melrilor.campo.ui.origenDeFoto
import mx.melrilor.campo.ui.tema.Nx

/** Forma compartida por el fondo, el borde y el recorte de la ficha. */
private val forma = RoundedCornerShape(16.dp)

/**
 * Ficha flotante que nace sobre un pin, en pantalla: fachada a sangre, sombra
 * bajo la tarjeta y un haz vertical que la ata a su coordenada.
 */
@Composable
fun FichaFlotante(
    n: Negocio,
    producto: String?,
    punto: PointF,
    alTocar: () -> Unit,
    alDiscurso: () -> Unit,
) {
    // Tamaño medido: necesario para anclar la base de la ficha sobre el pin.
    val tamano = remember { mutableStateOf(IntSize.Zero) }

    // Entrada con resorte: la ficha "cae" hasta su lugar.
    val aparecer = remember(n.id) { Animatable(0f) }
    // Because the Animatable and this effect are both keyed on n.id, showing a different business
    // starts a new animation from 0. A new punto for the same business only moves the card and
    // does not replay the entrance.
    LaunchedEffect(n.id) {
        // A damping ratio below 1 overshoots, so aparecer briefly passes 1 before it settles
        // there.
        aparecer.animateTo(1f, spring(dampingRatio = 0.55f, stiffness = 320f))
    }

    // Flotación eterna: la ficha vive, no está pegada al piso.
    val flotar = rememberInfiniteTransition(label = "flotar")
    // Goes from 0 to 1 in 1600 ms and back again in Reverse mode, so one full bob takes 3.2 s.
    val altura by flotar.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1600, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "altura",
    )

    // The accent colour comes from n.producto, not from the producto parameter. It tints the
    // border, the product line, the button and the beam.
    val color = colorDeNegocio(n.producto)
    // The tipo value picks the fallback icon, the badge and the subtitle text.
    val tipo = n.tipo

    // The outer column stacks the card above the beam. The offset moves the whole stack, so the
    // tip of the beam is the part that sits nearest the point.
    Column(
        modifier = Modifier
            .offset {
                // Worked example: punto (300, 500), measured size 240×200 px and density 2, so 10
                // dp is 20 px. That gives x = 300 − 120 = 180 and y = 500 − 200 − 20 = 280. Before
                // the first measurement the size is zero, so the stack starts at the point itself.
                // The offset is read at placement, so a new size only re-places the stack.
                IntOffset(
                    (punto.x - tamano.value.width / 2f).roundToInt(),
                    (punto.y - tamano.value.height - 10.dp.toPx()).roundToInt(),
                )
            }
            .onSizeChanged { tamano.value = it }
            .graphicsLayer {
                // Entrada: nace pequeña y transparente desde el pin y crece hasta su sitio.
                val nacer = aparecer.value
                alpha = nacer
                // Maps the spring's progress to scale: 0 gives 0.6 and 1 gives 1.0. Overshooting
                // values such as 1.1 give 1.04, which briefly enlarges the card.
                val escala = 0.6f + 0.4f * nacer
                scaleX = escala
                scaleY = escala
                // Scaling about the bottom centre keeps the base fixed over the point while the
                // card grows upward. The bobbing translationY works the same way: it moves only
                // the drawn layer, so the measured size and offset stay stable.
                transformOrigin = TransformOrigin(0.5f, 1f)
                // Flotación: sube y baja sobre su coordenada, como viva.
                translationY = -altura * 5.dp.toPx()
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The fixed 212 dp width makes the measured width, and so the horizontal centring, the
        // same for every business.
        Column(
            modifier = Modifier
                .width(212.dp)
                .graphicsLayer {
                    // Inclinación leve hacia atrás sobre la base y sombra bajo la ficha.
                    rotationX = 14f
                    // Ties the perspective distance to screen density for the 14° tilt.
                    cameraDistance = 14f * density
                    // Tilting about the bottom edge keeps the card's base attached to the top of
                    // the beam.
                    transformOrigin = TransformOrigin(0.5f, 1f)
                    shadowElevation = 16.dp.toPx()
                    shape = forma
                    // Clipping to the shared shape rounds the photo's corners, and the shadow
                    // follows the same outline.
                    clip = true
                }
                .background(Nx.panel, forma)
                .border(
                    1.5.dp,
                    Brush.verticalGradient(listOf(color, color.copy(alpha = 0.15f))),
                    forma,
                )
                .clickable(onClick = alTocar),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Fachada hero con gradiente para que el nombre pise siempre con contraste.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(108.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // When there is no portada, or no source can be derived from it, the tinted
                // gradient with the type icon is drawn instead.
                val foto = n.portada?.let { origenDeFoto(it) }
                if (foto != null) {
                    AsyncImage(
                        model = foto,
                        contentDescription = "Fachada de ${n.nombre}",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize(),
                    )
                } else {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(
                                Brush.linearGradient(
                                    listOf(color.copy(alpha = 0.35f), Nx.panel2),
                                ),
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Uses the same accent colour as the border, so the placeholder matches
                        // the card's outline.
                        Icon(
                            imageVector = tipo.icono,
                            contentDescription = null,
                            tint = color,
                            modifier = Modifier.size(46.dp),
                        )
                    }
                }
                // Cortina para legibilidad del título.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    Nx.night.copy(alpha = 0f),
                                    Nx.night.copy(alpha = 0.88f),
                                ),
                            ),
                        ),
                )
                // Box children are layered in order. Declaring the badge after the curtain keeps
                // it from being darkened.
                InsigniaTipo(
                    tipo = tipo,
                    productoId = n.producto,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(8.dp),
                    tam = 26.dp,
                )
                // Sits at the bottom, where the curtain reaches 0.88 opacity. Names longer than
                // two lines are cut with an ellipsis.
                Text(
                    text = n.nombre,
                    color = Nx.fg,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                )
            }
            // The tighter end padding leaves room for the 40 dp button on the right edge.
            Row(
                modifier = Modifier.padding(start = 10.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1 gives the text column all the width the button doesn't take, so long
                // text wraps or clips before it reaches the button.
                Column(modifier = Modifier.weight(1f)) {
                    // This uses the producto parameter, not n.producto, which only sets the
                    // color and badge. A null value shows the placeholder.
                    Text(
                        text = producto?.let { "Ofrécele $it" } ?: "Sin producto aún",
                        color = color,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    // The subtitle is a single line that shows the type.
                    Text(
                        text = if (tipo != TipoNegocio.OTRO) {
                            tipo.nombre
                        } else {
                            // For OTRO, the subtitle shows the business's giro and falls back to
                            // "Sin giro" when giro is null.
                            n.giro ?: "Sin giro"
                        },
                        color = Nx.muted,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                    )
                }
                // The button handles its own taps, so pressing it triggers alDiscurso and not the
                // card's alTocar. Its container and content use translucent and solid versions of
                // the accent colour.
                FilledTonalIconButton(
                    onClick = alDiscurso,
                    modifier = Modifier.size(40.dp),
                    colors = IconButtonDefaults.filledTonalIconButtonColors(
                        containerColor = color.copy(alpha = 0.2f),
                        contentColor = color,
                    ),
                    content = prepararDiscursoIcon,
                )
            }
        }
        // El haz: la ficha brota de su coordenada, no flota en un limbo anónimo.
        Box(
            modifier = Modifier
                .size(2.dp, 16.dp)
                .background(
                    Brush.verticalGradient(listOf(color, color.copy(alpha = 0f))),
                ),
        )
    }
}
