package com.draterel

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.draterel.stubs.Device
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class MainActivityTest {

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** What each row on screen shows: name | id | impact | badges. */
    private fun MainActivity.rows(): List<String> {
        val list = findViewById<RecyclerView>(R.id.list)
        return (0 until list.childCount).map { i ->
            val v = list.getChildAt(i)
            listOf(R.id.name, R.id.pkg, R.id.impact, R.id.badges)
                .joinToString(" | ") { v.findViewById<TextView>(it).text }
        }
    }

    @Test
    fun startShowsDeviceCardAndRows() {
        Device.install("com.samsung.android.game.gamehome")
        Device.install("com.sec.android.app.sbrowser", enabled = false)
        Device.install("com.samsung.android.app.notes", "Samsung Notes")
        val a = start()
        assertEquals("Samsung", a.text(R.id.deviceName))
        assertEquals("3 system apps · 2 in the database", a.text(R.id.deviceCounts))
        assertEquals("1 disabled", a.text(R.id.deviceDisabled))
        assertEquals("3 apps shown", a.text(R.id.summary))
        assertEquals(listOf(
            "Game Launcher | com.samsung.android.game.gamehome | Worth removing | Recommended",
            "Samsung Internet | com.sec.android.app.sbrowser | Worth removing | Advanced · Disabled",
            "Samsung Notes | com.samsung.android.app.notes | Optional | Unrated",
        ), a.rows())
    }
}
