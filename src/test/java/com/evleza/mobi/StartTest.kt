package com.evleza.mobi

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /** MainActivity composes App; with no server the boot fails, and "Try again" boots once it is back. */
    @Test fun failedBootShowsCouldntLoadAndTryAgainBoots() {
        UiDriver.stubDown()
        UiDriver.launch()
        UiDriver.waitFor { UiDriver.texts().any { it.startsWith("Couldn't load: ") } }
        assertTrue(UiDriver.has("Try again"))
        UiDriver.stub
        UiDriver.click("Try again")
        UiDriver.waitFor { UiDriver.has("Checked devices in stock") }
    }
}
