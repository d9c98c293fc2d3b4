package com.evleza.mobi

import java.io.IOException
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /** MainActivity composes App; with no server reachable the boot fails, and "Try again" boots once it is. */
    @Test fun failedBootShowsCouldntLoadAndTryAgainBoots() {
        lateinit var real: okhttp3.OkHttpClient
        UiDriver.launch { real = Api.client; Api.client = real.newBuilder().addInterceptor { throw IOException("unreachable") }.build() }
        UiDriver.waitFor { UiDriver.texts().any { it.startsWith("Couldn't load: ") } }
        assertTrue(UiDriver.has("Try again"))
        Api.client = real
        UiDriver.click("Try again")
        UiDriver.waitFor { UiDriver.has("Checked devices in stock") }
    }
}
