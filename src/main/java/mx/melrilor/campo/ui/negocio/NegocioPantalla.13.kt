package mx.melrilor.campo.ui.negocio
