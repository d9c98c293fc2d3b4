package com.evleza.mobi

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun shareDownloadedVideo(x: JSONObject, ctx: Context, id: String, caption: MutableState<String>) {
    val url = x.s("video")
    val bytes = Api.download(url)
    // The extension of the link's last path segment, past any query: none falls back to "mp4"; ".../clip.mov?v=2" gives "mov".
    val ext = Uri.parse(url).lastPathSegment.orEmpty().substringAfterLast('.', "mp4")
    val f = withContext(Dispatchers.IO) { saveShareBytes(ctx, id, ext, bytes) }
    copyText(ctx, caption.value)
    // "mov" maps to video/quicktime; other extensions become "video/<ext>".
    shareFile(ctx, f, if (ext == "mov") "video/quicktime" else "video/$ext", caption.value, true)
}
