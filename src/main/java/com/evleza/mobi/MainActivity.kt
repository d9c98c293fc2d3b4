/*
 * Starts the app by calling Api.init with this activity. It then sets Coil's global image loader
 * to one that uses Api.client with crossfade, and shows the App composable.
 */
package com.evleza.mobi

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import coil.Coil
import coil.ImageLoader

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Called before the loader builder reads Api.client.
        Api.init(this)

        // Coil reuses the app's OkHttpClient for image requests.
        val imageLoader = ImageLoader.Builder(this)
            .okHttpClient(Api.client)
            .crossfade(true)
            .build()
        Coil.setImageLoader(imageLoader)

        setContent { App() }
    }
}
