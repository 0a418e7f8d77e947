/*
 * The one screen: loads the database, detects the brand, fills the device card and lists the
 * phone's system apps as rows rated against the database.
 */
package com.draterel

import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.atomic.AtomicBoolean

class MainActivity : AppCompatActivity() {

    /** One listed system app: its database entry, or an unrated one made from its label. */
    data class Row(val id: String, val entry: Db.Pkg, val priority: Priority = Priority.of(entry))

    companion object {
        /** Set while a run or a restore changes packages, so that no second one starts. */
        val changingPackages = AtomicBoolean(false)
    }

    lateinit var backup: Backup
    val main = Handler(Looper.getMainLooper())

    private var db: Db? = null
    private var brand = Brand.UNKNOWN
    private var rows: List<Row> = emptyList()
    private var disabled: Set<String> = emptySet()
    private val adapter = RowAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(R.id.toolbar))
        backup = Backup(this)
        findViewById<RecyclerView>(R.id.list).adapter = adapter

        db = try {
            Db.load(this).also { require(!Guard.guardUnusable(it)) { "The never-touch list is too short. Refusing to continue." } }
        } catch (e: Exception) {
            refuse(e.message ?: e.toString())
            return
        }
        brand = Brand.detect(this, packageManager.getInstalledApplications(0).map { it.packageName })
        findViewById<TextView>(R.id.deviceName).text = brand.displayName
        findViewById<TextView>(R.id.deviceSub).text =
            listOf(brand.osName, Build.MODEL).filter { it.isNotEmpty() }.joinToString(" · ") + "\n" + brand.notes
        scan()
        refresh()
    }

    /** The database can't be trusted: say why, and leave nothing that could run. */
    private fun refuse(reason: String) {
        findViewById<View>(R.id.header).visibility = View.GONE
        findViewById<View>(R.id.runButton).isEnabled = false
        findViewById<TextView>(R.id.emptyApps).apply {
            text = "Refusing to run: $reason"
            visibility = View.VISIBLE
        }
    }

    /** Updates what may be run. */
    fun refresh() {
        findViewById<View>(R.id.runButton).isEnabled = false
    }

    /** Reads the package manager again and lists its system apps. */
    fun scan() {
        val db = db ?: return
        val system = packageManager.getInstalledApplications(0)
            .filter { it.flags and ApplicationInfo.FLAG_SYSTEM != 0 }
        disabled = system.filter { !it.enabled }.map { it.packageName }.toSet()
        rows = system.map { app ->
            Row(app.packageName, db.packages[app.packageName] ?: unrated(app.packageName, app.loadLabel(packageManager).toString()))
        }.sortedWith(ThenByIdComparator(compareBy(RowPriorityKey, RowNameKey)))
        findViewById<TextView>(R.id.deviceCounts).text =
            "${rows.size} system apps · ${rows.count { it.id in db.packages }} in the database"
        findViewById<TextView>(R.id.deviceDisabled).text = "${disabled.size} disabled"
        show()
    }

    /** A package that the database doesn't know. */
    private fun unrated(id: String, label: String) = Db.Pkg(
        id, "", "system_apps", "Unrated", label,
        "Not in the database.", "Unknown: the database has no entry for it.",
    )

    private fun show() {
        adapter.shown = rows
        adapter.notifyDataSetChanged()
        findViewById<TextView>(R.id.summary).text =
            resources.getQuantityString(R.plurals.apps_shown, rows.size, rows.size)
        findViewById<View>(R.id.emptyApps).visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
    }

    private inner class RowAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var shown: List<Row> = emptyList()

        override fun getItemCount() = shown.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.row_package, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val row = shown[position]
            val v = holder.itemView
            v.findViewById<TextView>(R.id.name).text = row.entry.name
            v.findViewById<TextView>(R.id.pkg).text = row.id
            v.findViewById<TextView>(R.id.impact).text = row.priority.label
            v.findViewById<TextView>(R.id.badges).text =
                listOfNotNull(row.entry.safety, "Disabled".takeIf { row.id in disabled }).joinToString(" · ")
            v.findViewById<ImageView>(R.id.packageIcon).setImageDrawable(
                try { packageManager.getApplicationIcon(row.id) } catch (e: Exception) { null })
            v.findViewById<CheckBox>(R.id.check).isChecked = false
        }
    }
}
