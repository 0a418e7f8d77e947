/*
 * Drives MainActivity under Robolectric on a screen 411 by 2000 dp, installing fake packages
 * through Device and reading the screen back as text. The tests cover the device card and counts,
 * each filter, search combined with a filter, the four sort orders, selection surviving filters,
 * search and rescans, and the saved theme. Each test starts the activity through startMain, then
 * switches filters, searches or taps rows, and compares visible ids or row texts with fixed lists.
 */
package com.draterel

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import com.draterel.stubs.Device
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The main screen's jobs, through MainActivity as the app starts it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class MainActivityTest {

    /**
     * The theme test changes the process-wide default night mode, so it is reset after every test
     * to keep it from leaking into the next one.
     */
    @After
    fun resetTheme() = AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

    /** What each row on screen shows: name | id | impact | badges. */
    private fun MainActivity.rows() = rowViews().map { v ->
        listOf(R.id.name, R.id.pkg, R.id.impact, R.id.badges).joinToString(" | ") { v.findViewById<TextView>(it).text }
    }

    /**
     * Setting the text fires the activity's TextWatcher, which trims the text and redraws the
     * list.
     */
    private fun MainActivity.search(text: String) = findViewById<TextView>(R.id.searchInput).setText(text)

    @Test
    fun startShowsDeviceCardAndRows() {
        Device.install("com.samsung.android.game.gamehome")
        Device.install("com.sec.android.app.sbrowser", enabled = false)
        Device.install("com.samsung.android.app.notes", "Samsung Notes")
        val a = startMain()
        assertEquals("Samsung", a.text(R.id.deviceName))
        // Notes is not in the database, so only two of the three system apps count.
        assertEquals("3 system apps · 2 in the database", a.text(R.id.deviceCounts))
        // The browser was installed disabled.
        assertEquals("1 disabled", a.text(R.id.deviceDisabled))
        // The default Suggested filter would hide the disabled browser, so the test switches to
        // All to see all three.
        a.filter(Filter.ALL)
        assertEquals("3 apps shown", a.text(R.id.summary))
        // Notes falls back to its installed label and the Unrated badge. The browser's badge gains
        // Disabled.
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
        val a = startMain()
        // Under the default Suggested filter the second row is gamehome, so only it is selected.
        a.rowViews()[1].performClick()
        // Filters are visited in declaration order, and the chip is switched before each capture.
        val shown = Filter.values().associateWith { a.filter(it); a.ids() }
        // kgclient and systemui are protected for different reasons and so are missing from
        // Suggested. The disabled browser appears only under All and Disabled.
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
        // Tapping the only selected row deselects it, which empties the Selected list and shows
        // the empty view.
        a.rowViews()[0].performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.emptyApps).visibility)
    }

    @Test
    fun searchNarrowsTheFilterByNameOrIdIgnoringCase() {
        Device.install("com.samsung.android.game.gamehome")
        Device.install("com.sec.android.app.sbrowser")
        Device.install("com.facebook.services")
        Device.install("com.samsung.android.app.notes", "Notes")
        val a = startMain()
        // Notes matches by its id, even though its label is just "Notes". The browser is hidden by
        // the Suggested filter, not by the search.
        a.search("SAMSUNG")
        assertEquals(listOf("com.samsung.android.game.gamehome", "com.samsung.android.app.notes"), a.ids())
        // Changing the filter keeps the query, so the browser now appears as well.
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
        // Two apps share a label, so name-based sorts have a tie, and every expected order below
        // puts a before b.
        Device.install("com.example.b", "Same")
        Device.install("com.example.a", "Same")
        val a = startMain()
        a.filter(Filter.ALL)
        // Opens the sort dialog and picks each of the four orders in turn, recording the ids' last
        // segments.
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
        val a = startMain()
        val run = a.findViewById<TextView>(R.id.runButton)
        assertFalse(run.isEnabled)
        // One row is selected through its checkbox and the other by tapping the row.
        a.rowViews()[0].findViewById<View>(R.id.check).performClick()
        a.rowViews()[1].performClick()
        assertEquals("Review 2 selected", run.text.toString())
        assertTrue(run.isEnabled)
        // Neither the filter nor the search clears the selection.
        a.filter(Filter.HIGH_IMPACT)
        a.search("nothing")
        a.search("")
        shadowOf(a.packageManager).deletePackage("com.facebook.services")
        // The rescan drops the deleted package from the selection.
        a.scan()
        a.filter(Filter.SELECTED)
        assertEquals(listOf("com.samsung.android.game.gamehome"), a.ids())
        a.findViewById<View>(R.id.clearSelection).performClick()
        assertEquals("Review selection", run.text.toString())
        assertFalse(run.isEnabled)
    }

    @Test
    fun themeChoiceIsSavedAndApplied() {
        val a = startMain()
        a.action("Theme")
        pick(ThemeMode.DARK.ordinal)
        assertEquals(ThemeMode.DARK, ThemeMode.load(a))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }
}
