package com.draterel

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.ChipGroup
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** What the tests read off the main screen and do on it, as a person would. */
fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

/** The rows on screen, laid out again after each change. */
fun MainActivity.rowViews(): List<View> {
    val list = findViewById<RecyclerView>(R.id.list)
    list.measure(0, 0)
    list.layout(0, 0, 1000, 10000)
    return (0 until list.childCount).map { list.getChildAt(it) }
}

fun MainActivity.ids() = rowViews().map { it.findViewById<TextView>(R.id.pkg).text.toString() }

fun MainActivity.filter(f: Filter) = findViewById<ChipGroup>(R.id.filters).check(f.ordinal + 1)

fun MainActivity.selectAll() = rowViews().indices.forEach { rowViews()[it].performClick() }

/** Clicks a toolbar action by its title. */
fun MainActivity.action(title: String) {
    idle()
    val menu = findViewById<Toolbar>(R.id.toolbar).menu
    menu.performIdentifierAction((0 until menu.size()).map(menu::getItem).first { it.title == title }.itemId, 0)
}

fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

fun dialogText() = latestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

fun pick(item: Int) = latestDialog().listView.let { it.performItemClick(it, item, item.toLong()) }

fun press(button: Int) {
    latestDialog().getButton(button).performClick()
    idle()
}

/** Waits for a change that went off the main thread, and returns its results dialog's text. */
fun results(): String {
    while (MainActivity.changingPackages.get()) {
        Thread.sleep(10)
        idle()
    }
    return dialogText()
}
