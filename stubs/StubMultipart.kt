// Stands in for the shop's server (a test stand-in, not the real server): reads multipart/form-data bodies.
package stub

/** One part of a multipart/form-data body; fileName is null for a plain field. */
class Upload(val name: String, val fileName: String?, val data: ByteArray)

/** Splits [body] on the boundary given in [contentType]. */
fun parseMultipart(contentType: String, body: ByteArray): List<Upload> {
    val boundary = contentType.substringAfter("boundary=", "").substringBefore(';').trim('"', ' ')
    require(boundary.isNotEmpty()) { "No multipart boundary." }
    // ISO-8859-1 maps every byte to one char, so indexes in the text are indexes in the bytes.
    val text = String(body, Charsets.ISO_8859_1)
    val delim = "--$boundary"
    val out = mutableListOf<Upload>()
    var at = text.indexOf(delim)
    while (at >= 0) {
        val start = at + delim.length
        if (text.startsWith("--", start)) break
        val next = text.indexOf("\r\n$delim", start)
        if (next < 0) break
        val part = text.substring(start, next).removePrefix("\r\n")
        val split = part.indexOf("\r\n\r\n")
        if (split >= 0) {
            val disp = part.substring(0, split).lines().firstOrNull { it.lowercase().startsWith("content-disposition") } ?: ""
            val name = Regex("""[; ]name="([^"]*)"""").find(disp)?.groupValues?.get(1) ?: ""
            val file = Regex("""filename="([^"]*)"""").find(disp)?.groupValues?.get(1)
            out += Upload(name, file, part.substring(split + 4).toByteArray(Charsets.ISO_8859_1))
        }
        at = next + 2
    }
    return out
}
