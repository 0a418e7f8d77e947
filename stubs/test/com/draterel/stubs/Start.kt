/*
 * The start: does the host's part under Robolectric and no more. It installs the packages of
 * stubs/device_packages.txt, starts the Shizuku stand-in, launches MainActivity, writes target/start.png and prints what the
 * device card and the list show. It is not a test; the README runs it by name.
 */
package com.draterel.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.draterel.MainActivity
import com.draterel.R
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class Start {
    @Test
    fun start() {
        Device.installFrom(File("stubs/device_packages.txt"))
        ShizukuServer.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        fun text(root: android.view.View, id: Int) = root.findViewById<TextView>(id).text
        println("Device card: ${text(screen, R.id.deviceName)} | ${text(screen, R.id.deviceSub)} | " +
            "${text(screen, R.id.deviceCounts)} | ${text(screen, R.id.deviceDisabled)}")
        println("Shizuku: ${text(screen, R.id.shizukuStatus)}")
        println("List: ${text(screen, R.id.summary)}")
        val list = activity.findViewById<RecyclerView>(R.id.list)
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            println("  ${text(row, R.id.name)} (${text(row, R.id.pkg)}) - ${text(row, R.id.impact)} - ${text(row, R.id.badges)}")
        }
        println("Screen: target/start.png")
    }
}
