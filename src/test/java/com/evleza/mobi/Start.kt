package com.evleza.mobi

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import java.net.ServerSocket
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): the stub server, then MainActivity against it under Robolectric, its host
 * here. Prints the texts of the Home screen and writes its screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Start {
    @Test fun home() {
        val activity = UiDriver.launch().get()
        UiDriver.waitFor { UiDriver.has("Checked devices in stock") }
        println("Stub server (stand-in for the shop's server) at ${UiDriver.stub.base}")
        println(UiDriver.texts().joinToString("\n"))
        val v = activity.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        File("target/start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start.png")
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            // UiDriver starts the stub server (stubs/) in this JVM on this free port.
            System.setProperty("evleza.base", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/")
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
