package com.evleza.mobi

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stub.StubServer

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
        println(UiDriver.texts().joinToString("\n"))
        val v = activity.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        File("target/start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start.png")
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            val stub = StubServer().start()
            System.setProperty("evleza.base", stub.base)
            println("Stub server (stand-in for the shop's server) at ${stub.base}")
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { println(it.trace) }
            stub.stop()
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
