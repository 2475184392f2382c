package mx.melrilor.campo.datos

/** Lista base de territorios conocidos por la app. */
val TERRITORIOS_BASE: List<Territorio> = listOf(
    Territorio("morelia", "Morelia, Michoacán", "Morelia", "Michoacán", "443", 19.7026, -101.1920, 13f, "morelia.pmtiles", true),
    Territorio("palenque", "Palenque, Chiapas", "Palenque", "Chiapas", "916", 17.5095, -91.9825, 14f, "palenque.pmtiles", false),
    Territorio("uruapan", "Uruapan, Michoacán", "Uruapan", "Michoacán", "452", 19.4208, -102.0628, 13f, "morelia.pmtiles", false),
    Territorio("zamora", "Zamora, Michoacán", "Zamora", "Michoacán", "351", 19.9855, -102.2839, 14f, "morelia.pmtiles", false),
    Territorio("patzcuaro", "Pátzcuaro, Michoacán", "Pátzcuaro", "Michoacán", "434", 19.5160, -101.6089, 14f, "morelia.pmtiles", false),
    Territorio("lazaro_cardenas", "Lázaro Cárdenas, Michoacán", "Lázaro Cárdenas", "Michoacán", "753", 17.9585, -102.1895, 13f, "morelia.pmtiles", false),
    Territorio("apatzingan", "Apatzingán, Michoacán", "Apatzingán", "Michoacán", "453", 19.0886, -102.3508, 14f, "morelia.pmtiles", false),
    Territorio("zitacuaro", "Zitácuaro, Michoacán", "Zitácuaro", "Michoacán", "715", 19.4361, -100.3572, 14f, "morelia.pmtiles", false),
    Territorio("la_piedad", "La Piedad, Michoacán", "La Piedad", "Michoacán", "352", 20.3422, -102.0225, 14f, "morelia.pmtiles", false),
    Territorio("tuxtla", "Tuxtla Gutiérrez, Chiapas", "Tuxtla Gutiérrez", "Chiapas", "961", 16.7516, -93.1167, 13f, "palenque.pmtiles", false),
    Territorio("tapachula", "Tapachula, Chiapas", "Tapachula", "Chiapas", "962", 14.9040, -92.2608, 13f, "palenque.pmtiles", false),
    Territorio("san_cristobal", "San Cristóbal de las Casas, Chiapas", "San Cristóbal de las Casas", "Chiapas", "967", 16.7370, -92.6376, 14f, "palenque.pmtiles", false),
)
