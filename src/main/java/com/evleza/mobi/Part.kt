package com.evleza.mobi

import okhttp3.RequestBody

// Multipart form part
class Part(val field: String, val fileName: String, val body: RequestBody)
