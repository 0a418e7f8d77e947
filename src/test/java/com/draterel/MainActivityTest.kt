package com.draterel

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.draterel.stubs.Device
import com.google.android.material.chip.ChipGroup
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The main screen's jobs, through MainActivity as the app starts it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class MainActivityTest {

    @After
    fun resetTheme() = AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MainActivity.rowViews(): List<View> {
        val list = findViewById<RecyclerView>(R.id.list)
        list.measure(0, 0)
        list.layout(0, 0, 1000, 10000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** What each row on screen shows: name | id | impact | badges. */
    private fun MainActivity.rows() = rowViews().map { v ->
        listOf(R.id.name, R.id.pkg, R.id.impact, R.id.badges).joinToString(" | ") { v.findViewById<TextView>(it).text }
    }

    private fun MainActivity.ids() = rowViews().map { it.findViewById<TextView>(R.id.pkg).text.toString() }

    private fun MainActivity.filter(f: Filter) = findViewById<ChipGroup>(R.id.filters).check(f.ordinal + 1)

    private fun MainActivity.search(text: String) = findViewById<TextView>(R.id.searchInput).setText(text)

    /** Clicks a toolbar action by its title. */
    private fun MainActivity.action(title: String) {
        shadowOf(Looper.getMainLooper()).idle()
        val menu = findViewById<Toolbar>(R.id.toolbar).menu
        menu.performIdentifierAction((0 until menu.size()).map(menu::getItem).first { it.title == title }.itemId, 0)
    }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun pick(item: Int) = latestDialog().listView.let { it.performItemClick(it, item, item.toLong()) }

    @Test
    fun startShowsDeviceCardAndRows() {
        Device.install("com.samsung.android.game.gamehome")
        Device.install("com.sec.android.app.sbrowser", enabled = false)
        Device.install("com.samsung.android.app.notes", "Samsung Notes")
        val a = start()
        assertEquals("Samsung", a.text(R.id.deviceName))
        assertEquals("3 system apps · 2 in the database", a.text(R.id.deviceCounts))
        assertEquals("1 disabled", a.text(R.id.deviceDisabled))
        a.filter(Filter.ALL)
        assertEquals("3 apps shown", a.text(R.id.summary))
        assertEquals(listOf(
            "Game Launcher | com.samsung.android.game.gamehome | Worth removing | Recommended",
            "Samsung Internet | com.sec.android.app.sbrowser | Worth removing | Advanced · Disabled",
            "Samsung Notes | com.samsung.android.app.notes | Optional | Unrated",
        ), a.rows())
    }

    @Test
    fun filtersShowTheirRows() {
        Device.install("com.samsung.android.game.gamehome")
        Device.install("com.facebook.services")
        Device.install("com.sec.android.app.sbrowser", enabled = false)
        Device.install("com.samsung.android.kgclient")
        Device.install("com.samsung.android.app.notes", "Samsung Notes")
        Device.install("com.android.systemui", "System UI")
        val a = start()
        a.rowViews()[1].performClick()
        val shown = Filter.values().associateWith { a.filter(it); a.ids() }
        assertEquals(mapOf(
            Filter.SUGGESTED to listOf("com.facebook.services", "com.samsung.android.game.gamehome", "com.samsung.android.app.notes"),
            Filter.HIGH_IMPACT to listOf("com.facebook.services"),
            Filter.ALL to listOf("com.facebook.services", "com.samsung.android.game.gamehome", "com.sec.android.app.sbrowser",
                "com.samsung.android.kgclient", "com.samsung.android.app.notes", "com.android.systemui"),
            Filter.KEPT to listOf("com.samsung.android.kgclient", "com.android.systemui"),
            Filter.UNRATED to listOf("com.samsung.android.app.notes", "com.android.systemui"),
            Filter.DISABLED to listOf("com.sec.android.app.sbrowser"),
            Filter.SELECTED to listOf("com.samsung.android.game.gamehome"),
        ), shown)
        a.filter(Filter.KEPT)
        assertEquals(listOf(
            "Knox Guard | com.samsung.android.kgclient | Optional · Protected: rated Unsafe in the database | Unsafe",
            "System UI | com.android.systemui | Optional · Protected: on the never-touch list | Unrated",
        ), a.rows())
        assertEquals("2 apps shown", a.text(R.id.summary))
        a.filter(Filter.SELECTED)
        a.rowViews()[0].performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.emptyApps).visibility)
    }

    @Test
    fun searchNarrowsTheFilterByNameOrIdIgnoringCase() {
        Device.install("com.samsung.android.game.gamehome")
        Device.install("com.sec.android.app.sbrowser")
        Device.install("com.facebook.services")
        Device.install("com.samsung.android.app.notes", "Notes")
        val a = start()
        a.search("SAMSUNG")
        assertEquals(listOf("com.samsung.android.game.gamehome", "com.samsung.android.app.notes"), a.ids())
        a.filter(Filter.ALL)
        assertEquals(listOf("com.samsung.android.game.gamehome", "com.sec.android.app.sbrowser", "com.samsung.android.app.notes"), a.ids())
        a.search("")
        assertEquals(4, a.ids().size)
    }

    @Test
    fun sortOrdersBreakTiesById() {
        Device.install("com.samsung.android.game.gamehome")
        Device.install("com.facebook.services")
        Device.install("com.sec.android.app.sbrowser")
        Device.install("com.samsung.android.kgclient")
        Device.install("com.example.b", "Same")
        Device.install("com.example.a", "Same")
        val a = start()
        a.filter(Filter.ALL)
        val orders = (0 until 4).map { i ->
            a.findViewById<View>(R.id.sortApps).performClick()
            pick(i)
            a.ids().map { it.substringAfterLast('.') }
        }
        assertEquals(listOf(
            listOf("services", "gamehome", "sbrowser", "kgclient", "a", "b"),
            listOf("services", "gamehome", "sbrowser", "a", "b", "kgclient"),
            listOf("services", "gamehome", "kgclient", "a", "b", "sbrowser"),
            listOf("a", "b", "services", "gamehome", "kgclient", "sbrowser"),
        ), orders)
    }

    @Test
    fun selectionByCheckOrTapSurvivesFilterSearchAndRescan() {
        Device.install("com.samsung.android.game.gamehome")
        Device.install("com.facebook.services")
        val a = start()
        val run = a.findViewById<TextView>(R.id.runButton)
        assertFalse(run.isEnabled)
        a.rowViews()[0].findViewById<View>(R.id.check).performClick()
        a.rowViews()[1].performClick()
        assertEquals("Review 2 selected", run.text.toString())
        assertTrue(run.isEnabled)
        a.filter(Filter.HIGH_IMPACT)
        a.search("nothing")
        a.search("")
        shadowOf(a.packageManager).deletePackage("com.facebook.services")
        a.scan()
        a.filter(Filter.SELECTED)
        assertEquals(listOf("com.samsung.android.game.gamehome"), a.ids())
        a.findViewById<View>(R.id.clearSelection).performClick()
        assertEquals("Review selection", run.text.toString())
        assertFalse(run.isEnabled)
    }

    @Test
    fun themeChoiceIsSavedAndApplied() {
        val a = start()
        a.action("Theme")
        pick(ThemeMode.DARK.ordinal)
        assertEquals(ThemeMode.DARK, ThemeMode.load(a))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }
}
