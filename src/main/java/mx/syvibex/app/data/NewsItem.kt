/*
 * Immutable news entry whose fields, including image, URL and published, are Strings.
 */
package mx.syvibex.app.data

data class NewsItem(
    val id: String,
    val headline: String,
    val description: String,
    val image: String,
    val url: String,
    val published: String,
    val source: String
)
