/*
 * Collects icon and text slot lambdas for composable parameters, each defined once at top level so
 * callers reuse the same instance on every recomposition rather than building a fresh lambda.
 * Plain () -> Unit slots fit parameters such as icon, leading icon, title or label. The RowScope
 * receivers match button content parameters, which place their children in a row. None reads state
 * or takes arguments, so they can be passed anywhere in any order. Icons with a null content
 * description are decorative and skipped by accessibility services, while the others announce
 * their Spanish phrase.
 */
package mx.melrilor.campo.ui.mapa

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Login
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.AddLocationAlt
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Directions
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.SatelliteAlt
import androidx.compose.material.icons.filled.ViewInAr
import androidx.compose.material.icons.filled.Whatsapp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Described, so screen readers read out the DENUE fetch action for this icon.
 */
internal val traerDenueIcon: @Composable () -> Unit = {
                    Icon(
                        imageVector = Icons.Default.CloudDownload,
                        contentDescription = "Traer negocios del DENUE",
                    )
                    
                }

/**
 * Vertical three-dot icon, described as more options for screen readers.
 */
internal val masOpcionesIcon: @Composable () -> Unit = {
                Icon(
                    imageVector = Icons.Default.MoreVert,
                    contentDescription = "Más opciones",
                )
                
            }

/**
 * Plain text slot with no styling of its own, so it takes its look from the component that hosts
 * it.
 */
internal val configurarServidorText: @Composable () -> Unit = {
                    Text("Configurar servidor (Local / VPS)")
                }

/**
 * The null description leaves this icon decorative, so only the accompanying text is read.
 */
internal val dnsIcon: @Composable () -> Unit = {
                    Icon(imageVector = Icons.Default.Dns, contentDescription = null)
                    
                }

internal val entrarConMiCuentaText: @Composable () -> Unit = {
                    Text("Entrar con mi cuenta")
                }

/**
 * AutoMirrored icons flip horizontally in right-to-left layouts.
 */
internal val loginIcon: @Composable () -> Unit = {
                    Icon(imageVector = Icons.AutoMirrored.Filled.Login, contentDescription = null)
                    
                }

/**
 * Mirrored like loginIcon and also decorative, with no description.
 */
internal val logoutIcon: @Composable () -> Unit = {
                    Icon(imageVector = Icons.AutoMirrored.Filled.Logout, contentDescription = null)
                    
                }

/**
 * Shrunk to 18 dp, and decorative because its description is null.
 */
internal val paletteIcon: @Composable () -> Unit = {
                    Icon(
                        imageVector = Icons.Default.Palette,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                    )
                    
                }

/**
 * Described for screen readers because it stands without text.
 */
internal val vistaSateliteIcon: @Composable () -> Unit = {
                Icon(
                    imageVector = Icons.Default.SatelliteAlt,
                    contentDescription = "Vista satélite",
                )
                
            }

internal val modo3dIcon: @Composable () -> Unit = {
                Icon(
                    imageVector = Icons.Default.ViewInAr,
                    contentDescription = "Modo 3D",
                )
                
            }

/**
 * Each of the icons with a description is announced as its given phrase instead of being skipped.
 */
internal val irADondeEstoyIcon: @Composable () -> Unit = {
                Icon(
                    imageVector = Icons.Default.MyLocation,
                    contentDescription = "Ir a donde estoy",
                )
                
            }

/**
 * Label text paired with addLocationIcon, which carries no description of its own.
 */
internal val agregarAquiText: @Composable () -> Unit = {
                    Text("Agregar aquí")
                }

internal val addLocationIcon: @Composable () -> Unit = {
                        Icon(
                            imageVector = Icons.Default.AddLocationAlt,
                            contentDescription = null,
                        )
                        
                    }

/**
 * The RowScope receiver lets this be passed directly as button content.
 */
internal val salirButtonText: @Composable RowScope.() -> Unit = {
                Text("Salir")
            }

/**
 * Same word as cancelarBuscarButtonText but a separate instance, so either can change its label
 * without affecting the other.
 */
internal val cancelarDialogButtonText: @Composable RowScope.() -> Unit = { Text("Cancelar") }

/**
 * Phrased as a question asking whether to leave the account.
 */
internal val salirDeCuentaText: @Composable () -> Unit = {
                Text("¿Salir de tu cuenta?")
            }

/**
 * Button content slot, like the other RowScope values.
 */
internal val verFichaButtonText: @Composable RowScope.() -> Unit = {
                    Text("Ver ficha")
                }

/**
 * Contact icons carry descriptions so each action is announced distinctly.
 */
internal val whatsappIcon: @Composable () -> Unit = {
                                Icon(
                                    imageVector = Icons.Default.Whatsapp,
                                    contentDescription = "Escribirle por WhatsApp",
                                )
                                
                            }

internal val llamarIcon: @Composable () -> Unit = {
                                    Icon(
                                        imageVector = Icons.Default.Phone,
                                        contentDescription = "Llamar",
                                    )
                                    
                                }

/**
 * Described for the same reason as the contact icons.
 */
internal val comoLlegarIcon: @Composable () -> Unit = {
                                Icon(
                                    imageVector = Icons.Default.Directions,
                                    contentDescription = "Cómo llegar",
                                )
                                
                            }

/**
 * Single-line form of a button content slot, behaving the same as the multi-line ones.
 */
internal val armarRutaButtonText: @Composable RowScope.() -> Unit = { Text("Armar ruta") }

internal val buscarButtonText: @Composable RowScope.() -> Unit = {
                    Text("Buscar")
                }

/**
 * Kept separate from cancelarDialogButtonText even though the text is identical.
 */
internal val cancelarBuscarButtonText: @Composable RowScope.() -> Unit = {
                    Text("Cancelar")
                }

internal val traerDelDenueText: @Composable () -> Unit = {
                        Text("Traer del DENUE")
                    }

/**
 * Short label naming what the user should search for.
 */
internal val queBuscarText: @Composable () -> Unit = {
            Text("Qué buscar")
        }

/**
 * Sample terms ending in an ellipsis, showing example queries rather than naming a field.
 */
internal val ejemplosBuscarText: @Composable () -> Unit = {
                Text("consultorio, abarrotes…")
            }
