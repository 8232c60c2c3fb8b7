package ixsaza.launcher

import kotlinx.serialization.Serializable

/** Una entrada de las novedades. **/
@Serializable
data class NewsItem(
    val title: String,
    val date: String = "",
    val text: String = "",
    val url: String? = null,
    val image: String = "",  // Imagen (si se especificó)
    val update: String = ""
)
