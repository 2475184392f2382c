/*
 * Draws a business's type as a round badge: a Material icon chosen per TipoNegocio, tinted and
 * outlined in Nx.night, on a fill picked from the business's product id. colorDeNegocio chooses
 * the fill and falls back to Nx.soft when there is no product. InsigniaTipo draws the badge at any
 * size. FotoConTipo draws a smaller badge over the bottom-right corner of the business photo.
 */
package mx.melrilor.campo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apartment
import androidx.compose.material.icons.filled.Architecture
import androidx.compose.material.icons.filled.CarRepair
import androidx.compose.material.icons.filled.Construction
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.FitnessCenter
import androidx.compose.material.icons.filled.Handyman
import androidx.compose.material.icons.filled.Hotel
import androidx.compose.material.icons.filled.LocalGroceryStore
import androidx.compose.material.icons.filled.LocalHospital
import androidx.compose.material.icons.filled.LocalPharmacy
import androidx.compose.material.icons.filled.LocalTaxi
import androidx.compose.material.icons.filled.MedicalServices
import androidx.compose.material.icons.filled.Pets
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Science
import androidx.compose.material.icons.filled.SentimentSatisfiedAlt
import androidx.compose.material.icons.filled.Store
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import mx.melrilor.campo.datos.Negocio
import mx.melrilor.campo.datos.TipoNegocio
import mx.melrilor.campo.datos.producto
import mx.melrilor.campo.datos.tipo
import mx.melrilor.campo.ui.tema.Nx

/** Iconos para cada tipo de negocio. */
val TipoNegocio.icono: ImageVector
    get() = when (this) {
        // The `when` has no else branch, so it must cover every TipoNegocio value. Adding a new
        // type will not compile until it gets an icon here.
        TipoNegocio.ESTETICA      -> Icons.Filled.ContentCut
        TipoNegocio.DENTAL        -> Icons.Filled.SentimentSatisfiedAlt
        TipoNegocio.LABORATORIO   -> Icons.Filled.Science
        TipoNegocio.VETERINARIA   -> Icons.Filled.Pets
        TipoNegocio.FARMACIA      -> Icons.Filled.LocalPharmacy
        TipoNegocio.CLINICA       -> Icons.Filled.LocalHospital
        TipoNegocio.CONSULTORIO   -> Icons.Filled.MedicalServices
        TipoNegocio.GIMNASIO      -> Icons.Filled.FitnessCenter
        TipoNegocio.ARQUITECTO    -> Icons.Filled.Architecture
        TipoNegocio.CONSTRUCTORA  -> Icons.Filled.Construction
        TipoNegocio.INMOBILIARIA  -> Icons.Filled.Apartment
        TipoNegocio.MATERIALES    -> Icons.Filled.Handyman
        TipoNegocio.TAXIS         -> Icons.Filled.LocalTaxi
        TipoNegocio.RESTAURANTE   -> Icons.Filled.Restaurant
        TipoNegocio.ABARROTES     -> Icons.Filled.LocalGroceryStore
        TipoNegocio.HOTEL         -> Icons.Filled.Hotel
        TipoNegocio.TALLER        -> Icons.Filled.CarRepair
        TipoNegocio.ESCUELA       -> Icons.Filled.School
        TipoNegocio.TIENDA        -> Icons.Filled.Store
        TipoNegocio.OTRO          -> Icons.Filled.Storefront
    }

/** Color de fondo del bicho según el producto; sin producto, el tono suave. */
fun colorDeNegocio(productoId: String?): Color =
    productoId?.let { colorDeProducto(it) } ?: Nx.soft

/** Bicho con el icono del tipo sobre el color de la app. */
@Composable
fun InsigniaTipo(
    tipo: TipoNegocio,
    productoId: String?,
    modifier: Modifier = Modifier,
    tam: Dp = 22.dp,
) {
    // Modifier order matters here. The caller's modifier comes first, so its align and offset
    // place the whole badge. Then size fixes the square, the background fills it as a circle, and
    // the 2dp border is drawn over that circle's edge.
    Box(
        modifier = modifier
            .size(tam)
            .background(colorDeNegocio(productoId), CircleShape)
            .border(2.dp, Nx.night, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The inner padding scales with the badge, so the icon keeps the same share of the circle
        // at any size. At the default 22dp, each side gets 3.52dp, which leaves about 14.96dp for
        // the icon.
        Icon(
            tipo.icono,
            contentDescription = tipo.nombre,
            tint = Nx.night,
            modifier = Modifier.padding(tam * 0.16f),
        )
    }
}

/** Foto del negocio con su bicho de tipo encima. */
@Composable
fun FotoConTipo(negocio: Negocio, modifier: Modifier = Modifier, tam: Dp = 56.dp) {
    // The box's own alignment only places the photo at the top-left. The badge overrides it with
    // its own BottomEnd alignment.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        FotoNegocio(negocio.portada, tam = tam)
        // The badge is 42% of the photo size, so the default 56dp gives 23.52dp with about 3.76dp
        // of inner padding. The 4dp offset moves it right and down after layout without changing
        // the box's measured size, so it sticks out past the corner.
        InsigniaTipo(
            tipo = negocio.tipo,
            productoId = negocio.producto,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .offset(4.dp, 4.dp),
            tam = tam * 0.42f,
        )
    }
}
