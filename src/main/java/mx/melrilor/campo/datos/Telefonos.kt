package mx.melrilor.campo.datos

/**
 * Detección de números de teléfono en texto libre, tolerante a letras que se
 * confunden con dígitos (O y o por 0, I y l por 1, S por 5, B por 8).
 *
 * Busca **candidatos** (una cadena con dígitos, quizá confundidos, separados por
 * espacios, puntos, paréntesis o guiones), los corrige, junta grupos vecinos y
 * arma un número de 10 válido; de los largos probados solo sirve el de la
 * cuenta exacta.
 */

/** Lada de Morelia. */
const val LADA_MORELIA = "443"

/** Lada de Palenque, Chiapas. */
const val LADA_PALENQUE = "916"

/** Candidato: empieza con dígito (o +, o un paréntesis). */
private val CANDIDATO = Regex("[+(]?[0-9OoIlSB][0-9OoIlSB()\\-. ]{5,}[0-9OoIlSB]")

/** Letras que se confunden con dígitos y el dígito que representan. */
private val CONFUNDIDAS = mapOf('O' to '0', 'o' to '0', 'I' to '1', 'l' to '1', 'S' to '5', 'B' to '8')

private val PEDAZO = Regex("[0-9OoIlSB]+")

/** Largos de dígitos que se prueban, de larga a corta; solo es válido el de la cuenta exacta. */
private val LARGOS = listOf(13, 12, 10, 7)

/**
 * Prefijos de números fijos del IFT, por lada. Un número de una de estas ladas
 * que no empiece con ninguno de sus prefijos se toma como celular.
 */
private val PREFIJOS_FIJOS_IFT = mapOf(
    "443" to listOf(
        "44329","44330","44331","44332","44333","44334","44335","44368","44369",
    ),
    "452" to listOf("45250", "45251", "45252"),
    "351" to listOf("35151", "35152", "35153", "35156"),
    "753" to listOf("75353", "75354"),
    "434" to listOf("43434", "43454"),
    "352" to listOf("35252", "35269"),
    "453" to listOf("45353"),
    "715" to listOf("71515"),
    "916" to listOf("91634"),
    "961" to listOf("96112", "96160", "96161", "96168", "96169"),
    "962" to listOf("96262", "96264"),
    "967" to listOf("96763", "96767"),
)

/**
 * Números de 10 dígitos presentes en el texto, sin duplicar, sin los que no son
 * válidos; en orden de aparición.
 */
fun telefonosEnTexto(texto: String, lada: String = LADA_PALENQUE): List<TelefonoLeido> {
    // Insertion order keeps the order of appearance. With putIfAbsent, the first reading of a
    // repeated number wins.
    val hallados = LinkedHashMap<String, TelefonoLeido>()
    for (cand in CANDIDATO.findAll(texto)) {
        // Recortar desde el primer dígito (o paréntesis o +); sin ninguno queda vacío.
        val cruda = cand.value
        // A candidate may begin with a confused letter. That letter is cut off here.
        val desde = cruda.indexOfFirst { it.isDigit() || it == '(' || it == '+' }
        val s = if (desde < 0) "" else cruda.substring(desde)
        // Letter-only groups such as "SOS" are dropped. Only groups with a real digit count.
        var gr = PEDAZO.findAll(s).map { it.value }.filter { it.any(Char::isDigit) }.toList()
        var digitos = gr.sumOf { p -> p.count(Char::isDigit) }
        if (digitos < 6) continue // poco para ser un número: un precio, una cantidad
        // Confundidas MÁXIMO 2 en todo el candidato; con más, casi seguro no es un teléfono.
        val confundidas = gr.sumOf { p -> p.count { it in CONFUNDIDAS } }
        if (confundidas > 2) continue
        gr = gr.map { p -> p.map { CONFUNDIDAS[it] ?: it }.joinToString("") }
        for (t in numerosEn(gr, lada)) hallados.putIfAbsent(t.numero, t)
    }
    return hallados.values.toList()
}

/** Números de 10 dígitos armados a partir de los grupos consecutivos. */
private fun numerosEn(gr: List<String>, lada: String): List<TelefonoLeido> {
    val lista = mutableListOf<TelefonoLeido>()
    var i = 0
    while (i < gr.size) {
        var hecho: Pair<Int, TelefonoLeido>? = null
        val deSiete = juntar(gr, i, 7)
        // A 7-digit local group followed by one that starts with the area code is completed on its
        // own. Without this check, the length loop would join it with the next number's digits.
        if (deSiete != null && local(deSiete.second) && gr.getOrNull(deSiete.first + 1)?.startsWith(lada) == true) {
            hecho = deSiete.first to TelefonoLeido(lada + deSiete.second, conLada = true)
        } else {
            // Tried from longest to shortest, so a 13-digit form with a prefix wins over the 10
            // digits it contains.
            for (largo in LARGOS) {
                val j = juntar(gr, i, largo) ?: continue
                val t = deLargo(j.second, lada) ?: continue
                hecho = j.first to t
                break
            }
        }
        val h = hecho
        if (h != null && valido(h.second.numero)) {
            lista.add(h.second)
            // On success, it skips the groups it used so they are not reused for another number.
            i = h.first + 1
        } else i++
    }
    return lista
}

/** Junta grupos consecutivos desde [desde] hasta sumar exactamente [largo] dígitos. */
private fun juntar(gr: List<String>, desde: Int, largo: Int): Pair<Int, String>? {
    val sb = StringBuilder()
    var j = desde
    while (j < gr.size) {
        sb.append(gr[j])
        // Groups are joined whole and never split. If the total passes the length, that length
        // fails for this start.
        if (sb.length == largo) return j to sb.toString()
        if (sb.length > largo) return null
        j++
    }
    return null
}

/** 13 dígitos con 521 / 044 / 045 y 12 con 52 / 01 pierden ese marcador; 10 van
 *  tal cual; 7 locales se completan con la lada y salen como SUGERENCIA. */
private fun deLargo(d: String, lada: String) = when {
    // For example, "5214431234567" becomes "4431234567".
    d.length == 13 && (d.startsWith("521") || d.startsWith("044") || d.startsWith("045")) ->
        TelefonoLeido(d.drop(3))
    d.length == 12 && (d.startsWith("52") || d.startsWith("01")) ->
        TelefonoLeido(d.drop(2))
    d.length == 10 -> TelefonoLeido(d)
    d.length == 7 && local(d) -> TelefonoLeido(lada + d, conLada = true)
    else -> null
}

private fun local(d: String) = d[0] in '2'..'9'
/**
 * It also requires more than two distinct digits, so "5555555555" and "4444000000" are rejected.
 */
private fun valido(n: String) = n.length == 10 && local(n) && n.toSet().size > 2

/** "443 123 4567" para mostrarlo. */
fun formatoTelefono(diez: String) =
    if (diez.length == 10) "${diez.take(3)} ${diez.substring(3, 6)} ${diez.substring(6)}" else diez

/**
 * Marcado a mano en whatsapp (con al menos 10 dígitos), o algún teléfono que no
 * empiece con un prefijo fijo del catálogo IFT de su lada; en ladas fuera del
 * catálogo, el que tenga 1, 2 o 4 como cuarto dígito.
 */
val Negocio.tieneWhatsapp: Boolean
    get() {
        val marcado = !whatsapp.isNullOrBlank() && whatsapp.count { it.isDigit() } >= 10
        if (marcado) return true
        // A null phone gives false. Seven-digit numbers are completed with the Morelia area code.
        for (t in telefonosEnTexto(telefono ?: return false, LADA_MORELIA)) {
            val n = t.numero
            // With a catalogued area code, "4433012345" matches "44330" and counts as a landline,
            // while "4431234567" counts as mobile. Area codes outside the catalogue use the fourth
            // digit instead.
            val movil = PREFIJOS_FIJOS_IFT[n.take(3)]?.let { prefijos -> prefijos.none { n.startsWith(it) } }
                ?: (n.getOrNull(3) in listOf('1', '2', '4'))
            if (movil) return true
        }
        return false
    }
