/*
 * The one screen: loads the database, detects the brand, fills the device card and lists the
 * phone's system apps as rows rated against the database, filtered, searched, sorted and selected.
 * The selection is reviewed and run through Shizuku off the main thread, with each change recorded
 * in the backup. Toolbar actions, menu items made in code, restore what is still off, share the
 * backup, import a preset to run and export the selection as one.
 */
package com.draterel

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import rikka.shizuku.Shizuku

/**
 * Keeps the screen's state in fields and redraws from them. scan rebuilds rows, disabled and
 * blocked from the package manager. show filters rows into the adapter, and refresh redraws the
 * Shizuku card and the run button. Handlers that change the selection call show and then refresh,
 * while filter and search changes call only show, because the run button depends only on the
 * selection.
 */
class MainActivity : AppCompatActivity() {

    /** One listed system app: its database entry, or an unrated one made from its label. */
    data class Row(val id: String, val entry: Db.Pkg, val priority: Priority = Priority.of(entry))

    /**
     * The flag lives on the companion, so every MainActivity instance shares it. run and the
     * restore dialog claim it with compareAndSet, so a tap while it is set does nothing. run
     * clears it in the block it posts back to the main thread.
     */
    companion object {
        /** Set while a run or a restore changes packages, so that no second one starts. */
        val changingPackages = AtomicBoolean(false)
    }

    /**
     * Assigned in onCreate before the database loads, so menu actions such as Export backup still
     * find it after a refusal.
     */
    lateinit var backup: Backup
    /**
     * run's worker thread reports through this handler, so scan and the results dialog run on the
     * main looper.
     */
    val main = Handler(Looper.getMainLooper())

    /**
     * Stays null when loading or the guard check fails. confirmPreset, run and scan then return at
     * once, and refresh keeps the run button disabled.
     */
    private var db: Db? = null
    private var brand = Brand.UNKNOWN
    private var rows: List<Row> = emptyList()
    /**
     * Ids of listed system apps whose enabled flag was false at the last scan.
     */
    private var disabled: Set<String> = emptySet()
    /**
     * Package id mapped to the guard's reason for refusing it, computed in scan with the live
     * state at that moment.
     */
    private var blocked: Map<String, String> = emptyMap()
    /**
     * Insertion order is kept, so an exported preset lists packages in the order they were picked.
     * Entries that are no longer listed are dropped on each scan.
     */
    private val selected = LinkedHashSet<String>()
    private var filter = Filter.SUGGESTED
    /**
     * Trimmed search text. Because contains("") is true, an empty query matches every row.
     */
    private var query = ""
    /**
     * Dialog item i picks sorts[i] and the first entry is the default. rows is re-sorted on each
     * pick and on each scan.
     */
    private val sorts = listOf(
        "Impact" to ThenByIdComparator(compareBy(RowPriorityKey, RowNameKey)),
        "Database rating" to ThenByIdComparator(compareBy(RowRankKey, RowNameKey)),
        "Name" to ThenByIdComparator(RowNameComparator()),
        "Package id" to RowIdComparator(),
    )
    private var sort: Comparator<Row> = sorts[0].second
    private val adapter = RowAdapter()
    /**
     * These listeners are kept as fields so that onDestroy can remove the same instances. Each one
     * only redraws the Shizuku card and the run button.
     */
    private val onBinderReceived = Shizuku.OnBinderReceivedListener { refresh() }
    private val onBinderDead = Shizuku.OnBinderDeadListener { refresh() }
    private val onPermissionResult = Shizuku.OnRequestPermissionResultListener { _, _ -> refresh() }
    /**
     * Registered as a field initializer because the Activity Result API needs registration before
     * the activity starts. A cancelled picker returns a null uri, which is ignored.
     */
    private val openPreset = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(::importPreset)
    }
    /**
     * Each action's list index serves as its menu item id and its order. onOptionsItemSelected
     * looks actions up by that index, and only index 0 gets the restore icon, so reordering
     * changes both.
     */
    private val actions = listOf<Pair<String, () -> Unit>>(
        "Restore apps" to ::restoreApps,
        "Export backup" to { share(backup.exportText(), "text/plain") },
        "Import preset" to { openPreset.launch(arrayOf("application/json")) },
        "Export preset" to ::exportPreset,
        "Theme" to ::chooseTheme,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(R.id.toolbar))
        backup = Backup(this)
        findViewById<RecyclerView>(R.id.list).adapter = adapter

        // require throws its message as an IllegalArgumentException. The same catch handles it, so
        // a short never-touch list and a failed load both end in refuse with their message shown.
        db = try {
            Db.load(this).also { require(!Guard.guardUnusable(it)) { "The never-touch list is too short. Refusing to continue." } }
        } catch (e: Exception) {
            refuse(e.message ?: e.toString())
            // Returning here skips the listeners and the first scan. The list stays empty, and
            // show never overwrites the refusal text in the empty view.
            return
        }
        // Brand detection gets every installed package name, not only the system ones.
        brand = Brand.detect(this, packageManager.getInstalledApplications(0).map { it.packageName })
        findViewById<TextView>(R.id.deviceName).text = brand.displayName
        // Empty parts are dropped before joining, so an empty osName gives only the model,
        // followed by the brand notes on the next line.
        findViewById<TextView>(R.id.deviceSub).text =
            listOf(brand.osName, Build.MODEL).filter { it.isNotEmpty() }.joinToString(" · ") + "\n" + brand.notes

        val chips = findViewById<ChipGroup>(R.id.filters)
        // Chip ids start at 1, so a negative id (ChipGroup's none-checked value) stays distinct.
        // For example, the filter with ordinal 2 gets chip id 3 and maps back through values()[3 -
        // 1].
        for (f in Filter.values()) chips.addView(Chip(this).apply { id = f.ordinal + 1; text = f.label; isCheckable = true })
        chips.check(filter.ordinal + 1)
        // When no chip is checked the id is negative, and the previous filter stays in effect.
        chips.setOnCheckedChangeListener { _, id -> if (id > 0) { filter = Filter.values()[id - 1]; show() } }
        findViewById<EditText>(R.id.searchInput).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) { query = s.toString().trim(); show() }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
        findViewById<View>(R.id.sortApps).setOnClickListener {
            MaterialAlertDialogBuilder(this).setTitle(R.string.sort)
                .setItems(sorts.map { it.first }.toTypedArray()) { _, i ->
                    sort = sorts[i].second
                    // Re-sorting at once keeps rows in the chosen order, and scan keeps using it
                    // after that.
                    rows = rows.sortedWith(sort)
                    show()
                }.show()
        }
        findViewById<View>(R.id.clearSelection).setOnClickListener { selected.clear(); show(); refresh() }
        findViewById<View>(R.id.runButton).setOnClickListener { review() }
        // The button is visible only in the NEEDS_PERMISSION state, but the state is checked again
        // at click time in case it has changed.
        findViewById<View>(R.id.shizukuAction).setOnClickListener {
            if (ShizukuOps.state() == ShizukuOps.State.NEEDS_PERMISSION) ShizukuPermissionRequest()
        }
        scan()
        Shizuku.addBinderReceivedListenerSticky(onBinderReceived)
        Shizuku.addBinderDeadListener(onBinderDead)
        Shizuku.addRequestPermissionResultListener(onPermissionResult)
    }

    override fun onDestroy() {
        Shizuku.removeBinderReceivedListener(onBinderReceived)
        Shizuku.removeBinderDeadListener(onBinderDead)
        Shizuku.removeRequestPermissionResultListener(onPermissionResult)
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        actions.forEachIndexed { i, (title, _) -> menu.add(Menu.NONE, i, i, title) }
        // This assumes actions is not empty, since getItem(0) would fail on an empty menu.
        menu.getItem(0).setIcon(R.drawable.ic_restore).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        return true
    }

    /**
     * Ids that are not indexes into actions fall through to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        actions.getOrNull(item.itemId)?.let { it.second(); true } ?: super.onOptionsItemSelected(item)

    private fun say(title: String, message: String) {
        MaterialAlertDialogBuilder(this).setTitle(title).setMessage(message).setPositiveButton("OK", null).show()
    }

    /** Offers what the backup record still has off, all checked, and restores the chosen. */
    private fun restoreApps() {
        // Ids that the backup shows as changed by this app and still off. The dialog lists them in
        // this order.
        val off = backup.stillOff()
        if (off.isEmpty()) return say("Restore apps", "Nothing that this app switched off is still off.")
        // This array matches off index for index. Every item starts checked, and the dialog's
        // callback keeps it up to date.
        val checked = BooleanArray(off.size) { true }
        MaterialAlertDialogBuilder(this).setTitle("Restore apps")
            .setMultiChoiceItems(off.toTypedArray(), checked) { _, i, on -> checked[i] = on }
            .setPositiveButton("Restore") { _, _ ->
                if (changingPackages.compareAndSet(false, true)) {
                    // Drawn before the thread starts, so the progress bar shows and the run button
                    // disables while the restore runs.
                    refresh()
                    // Only the ids still checked are passed on. If every one is unchecked, the
                    // runner gets an empty list.
                    Thread(RestoreRunner(this, off.filterIndexed { i, _ -> checked[i] })).start()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun share(file: File, type: String) {
        // The authority has to equal the one the FileProvider is declared with, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(this, "$packageName.files", file)
        // The read grant lets the chosen app open the content uri. The chooser is titled with the
        // file name.
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType(type)
            .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), file.name))
    }

    /**
     * The selection is exported in the order it was picked, tagged with the brand key, and named
     * after the brand's display name.
     */
    private fun exportPreset() = share(Preset.writeForShare(this, Preset.build(
        "${brand.displayName} selection", selected.toList(),
        "Exported from ${getString(R.string.app_name)} on ${Build.MODEL}.", brand.key)), "application/json")

    private fun importPreset(uri: Uri) {
        val text = contentResolver.openInputStream(uri)!!.bufferedReader().use { it.readText() }
        when (val outcome = Preset.parse(text)) {
            is Preset.Outcome.Refused -> say("Preset refused", outcome.why)
            is Preset.Outcome.Ok -> confirmPreset(outcome.preset)
        }
    }

    /** Shows what the preset would do here, and runs it on what is ready when confirmed. */
    private fun confirmPreset(preset: Preset.Data) {
        val db = db ?: return
        val installed = packageManager.getInstalledApplications(0).map { it.packageName }.toSet()
        // The resolve step sorts the preset's ids into ready, ready but not in the database,
        // refused, not installed and already off. It uses the live launcher and keyboard along
        // with the last scan's disabled set.
        val r = Preset.resolve(preset, db, liveState(), installed, disabled)
        // Only the mode "remove" uninstalls. Every other mode disables.
        val uninstall = preset.mode == "remove"
        val verb = if (uninstall) "Uninstall" else "Disable"
        // Unknown ids reuse their listed row when one exists, which keeps the app's label.
        // Otherwise the id also serves as the label.
        val ready = r.ready.map { Row(it.id, it) } +
            r.readyUnknown.map { id -> rows.firstOrNull { it.id == id } ?: Row(id, unrated(id, id)) }
        // Every section is always printed, even when empty, for example "Refused (0)". Items go on
        // indented lines below their titles.
        val sections = listOf(
            verb to r.ready.map { "${it.name} (${it.id})" },
            "$verb, not in the database" to r.readyUnknown,
            "Refused" to r.refused.map { (id, why) -> "$id: $why" },
            "Not installed" to r.notInstalled,
            "Already off" to r.alreadyOff,
        )
        // The positive button runs ready rows in the preset's own mode, which differs from review,
        // where the user picks the mode.
        MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_CYM_Dialog)
            .setTitle("Preset: ${preset.name}")
            .setMessage(sections.joinToString("\n\n") { (title, ids) ->
                "$title (${ids.size})" + ids.joinToString("") { "\n  $it" }
            })
            .setPositiveButton("$verb ${ready.size}") { _, _ -> run(ready, uninstall) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun chooseTheme() {
        val modes = ThemeMode.values()
        MaterialAlertDialogBuilder(this).setTitle("Theme")
            .setSingleChoiceItems(modes.map { it.label }.toTypedArray(), ThemeMode.load(this).ordinal) { d, i ->
                d.dismiss()
                // The choice is saved before it is applied, so later loads return it.
                ThemeMode.save(this, modes[i])
                ThemeMode.apply(modes[i])
            }.show()
    }

    /** The current home launcher and keyboard, which the guard never lets go. */
    private fun liveState() = Guard.LiveState(
        packageManager.resolveActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
            PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.packageName,
        Settings.Secure.getString(contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)?.substringBefore('/'),
    )

    /** The database can't be trusted: say why, and leave nothing that could run. */
    private fun refuse(reason: String) {
        // Hiding the header and disabling run leaves the screen with no path that starts a change.
        findViewById<View>(R.id.header).visibility = View.GONE
        findViewById<View>(R.id.runButton).isEnabled = false
        findViewById<TextView>(R.id.emptyApps).apply {
            text = "Refusing to run: $reason"
            visibility = View.VISIBLE
        }
    }

    /** Updates the Shizuku card and what may be run. */
    fun refresh() {
        val state = ShizukuOps.state()
        findViewById<TextView>(R.id.shizukuStatus).text = when (state) {
            ShizukuOps.State.NOT_INSTALLED -> "Shizuku is not installed. Install it to change apps."
            ShizukuOps.State.NOT_RUNNING -> "Shizuku is installed but not running. Start it in the Shizuku app."
            ShizukuOps.State.NEEDS_PERMISSION -> "Shizuku is running. Allow this app to use it."
            ShizukuOps.State.READY -> "Connected to Shizuku."
        }
        findViewById<View>(R.id.shizukuAction).visibility =
            if (state == ShizukuOps.State.NEEDS_PERMISSION) View.VISIBLE else View.GONE
        // changing is read once, so the progress bar and the button always agree.
        val changing = changingPackages.get()
        findViewById<View>(R.id.progress).visibility = if (changing) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.runButton).apply {
            text = if (selected.isEmpty()) getString(R.string.review_selection_label)
                else getString(R.string.review_selection, selected.size)
            // The button needs a loaded database, a non-empty selection and no change in progress.
            isEnabled = db != null && selected.isNotEmpty() && !changing
        }
    }

    private fun review() {
        // chosen follows rows, the current sort, rather than the filter or search. Selected rows
        // hidden from view are still included.
        val chosen = rows.filter { it.id in selected }
        MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_CYM_Dialog)
            .setTitle(getString(R.string.review_selection, chosen.size))
            .setMessage(chosen.groupBy { it.entry.category }.entries.joinToString("\n\n", transform = PreviewGroupFormatter))
            .setPositiveButton("Disable") { _, _ -> run(chosen, uninstall = false) }
            .setNeutralButton("Uninstall") { _, _ -> run(chosen, uninstall = true) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Disables or uninstalls the rows off the main thread, after Shizuku's health check, skipping
     * what the guard refuses, recording each change in the backup, then reports on main.
     */
    private fun run(chosen: List<Row>, uninstall: Boolean) {
        val db = db ?: return
        // Claiming the flag here, on the main thread, means a second tap during a run returns
        // without starting anything.
        if (!changingPackages.compareAndSet(false, true)) return
        refresh()
        // The live launcher, the keyboard and the brand are captured on the main thread before the
        // worker starts. The worker checks every row against these values, even if they change
        // during the run.
        val live = liveState()
        val brand = brand
        Thread {
            var done = 0
            var started = false
            val failures = mutableListOf<String>()
            // A failed health check skips the whole loop, so nothing changes and the backup is not
            // touched.
            if (!ShizukuOps.healthCheck()) {
                failures += "Shizuku did not pass its health check, so nothing was changed."
            } else for (row in chosen) {
                // The guard is checked again for each row at run time, because preset rows bypass
                // the blocked map.
                val reason = Guard.blockReason(row.id, db, live)
                if (reason != null) {
                    failures += "${DetailNameFormatter(row)}: $reason"
                    continue
                }
                // The snapshot and session start once, just before the first change the guard
                // allows. A run where every row is refused writes nothing to the backup.
                if (!started) {
                    backup.captureSnapshot(brand)
                    backup.startSession()
                    started = true
                }
                val reply = if (uninstall) ShizukuOps.uninstall(row.id) else ShizukuOps.disable(row.id)
                // A disable counts only when the reply is ok and the package then reads as
                // disabled. An uninstall counts on an ok reply alone.
                if (reply.ok && (uninstall || ShizukuOps.isDisabled(row.id))) {
                    if (uninstall) backup.recordUninstalled(row.id) else backup.recordDisabled(row.id)
                    done++
                } else {
                    // Shizuku's raw output goes to explainFailure, which turns it into the line
                    // shown under the results.
                    failures += "${row.id}: ${ShizukuOps.explainFailure(reply.output)}"
                }
            }
            // The flag is cleared even when the activity is gone, so later runs can start. The
            // rescan and the dialog are skipped on a finishing activity.
            main.post {
                // For example, 2 of 3 disabled with one refused gives "Disabled 2 of 3 app(s)."
                // followed by the refusal line, because chosen.size counts refused rows too.
                changingPackages.set(false)
                if (!isDestroyed && !isFinishing) {
                    scan()
                    MaterialAlertDialogBuilder(this)
                        .setTitle("Results")
                        .setMessage((listOf("${if (uninstall) "Uninstalled" else "Disabled"} $done of ${chosen.size} app(s).") + failures).joinToString("\n"))
                        .setPositiveButton("OK", null)
                        .show()
                }
            }
        }.start()
    }

    /** Reads the package manager again: whether Shizuku's manager is there, and the system apps. */
    fun scan() {
        val db = db ?: return
        val apps = packageManager.getInstalledApplications(0)
        // Whether Shizuku is installed is taken from the installed package list, not asked of
        // Shizuku itself.
        ShizukuOps.setManagerInstalled(apps.any { it.packageName == "moe.shizuku.privileged.api" })
        // Only apps with the system flag are listed. Disabled ones are kept so the Disabled filter
        // can show them.
        val system = apps.filter { it.flags and ApplicationInfo.FLAG_SYSTEM != 0 }
        disabled = system.filter { !it.enabled }.map { it.packageName }.toSet()
        // Packages missing from the database get an unrated entry named after their loaded label.
        rows = system.map { app ->
            Row(app.packageName, db.packages[app.packageName] ?: unrated(app.packageName, app.loadLabel(packageManager).toString()))
        }.sortedWith(sort)
        val live = liveState()
        // A package gets an entry here only when the guard returns a reason for it.
        blocked = rows.mapNotNull { row -> Guard.blockReason(row.id, db, live)?.let { row.id to it } }.toMap()
        // Selected ids whose package has disappeared are dropped, so the run button's count never
        // includes them.
        selected.retainAll(rows.map { it.id }.toSet())
        // For example, three system apps of which two are database keys reads "3 system apps · 2
        // in the database".
        findViewById<TextView>(R.id.deviceCounts).text =
            "${rows.size} system apps · ${rows.count { it.id in db.packages }} in the database"
        findViewById<TextView>(R.id.deviceDisabled).text = "${disabled.size} disabled"
        show()
        refresh()
    }

    /** A package that the database doesn't know. */
    private fun unrated(id: String, label: String) = Db.Pkg(
        id, "", "system_apps", "Unrated", label,
        "Not in the database.", "Unknown: the database has no entry for it.",
    )

    private fun inFilter(row: Row): Boolean = when (filter) {
        // Suggested means rated Recommended or on the brand's common target list, and also neither
        // protected nor already disabled.
        Filter.SUGGESTED -> (row.entry.safety == "Recommended" || row.id in brand.commonTargets) &&
            row.id !in blocked && row.id !in disabled
        Filter.HIGH_IMPACT -> row.priority == Priority.HIGH
        Filter.ALL -> true
        Filter.KEPT -> row.id in blocked
        // This tests membership in the database rather than the entry's rating, so made-up unrated
        // entries are counted.
        Filter.UNRATED -> db?.packages?.containsKey(row.id) != true
        Filter.DISABLED -> row.id in disabled
        Filter.SELECTED -> row.id in selected
    }

    private fun show() {
        // The filter and the case-insensitive match on name or id must both pass.
        val shown = rows.filter {
            inFilter(it) && (it.entry.name.contains(query, true) || it.id.contains(query, true))
        }
        adapter.shown = shown
        // The whole list is rebound, so each row's checkbox and badges redraw from the current
        // state.
        adapter.notifyDataSetChanged()
        findViewById<TextView>(R.id.summary).text =
            resources.getQuantityString(R.plurals.apps_shown, shown.size, shown.size)
        findViewById<TextView>(R.id.emptyApps).apply {
            // The text is reset because refuse writes its reason into this same view.
            text = "No apps here."
            visibility = if (shown.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    private fun toggle(id: String) {
        // remove returns false when the id was absent, in which case the id is added at the end of
        // the insertion order.
        if (!selected.remove(id)) selected.add(id)
        show()
        refresh()
    }

    private inner class RowAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var shown: List<Row> = emptyList()

        override fun getItemCount() = shown.size

        /**
         * The holder keeps no view references, so onBindViewHolder looks up its views on every
         * bind.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.row_package, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val row = shown[position]
            val v = holder.itemView
            v.findViewById<TextView>(R.id.name).text = row.entry.name
            v.findViewById<TextView>(R.id.pkg).text = row.id
            // For example, a protected row reads "Optional · Protected: rated Unsafe in the
            // database".
            v.findViewById<TextView>(R.id.impact).text =
                listOfNotNull(row.priority.label, blocked[row.id]?.let { "Protected: $it" }).joinToString(" · ")
            // For example, a disabled row rated Advanced reads "Advanced · Disabled".
            v.findViewById<TextView>(R.id.badges).text =
                listOfNotNull(row.entry.safety, "Disabled".takeIf { row.id in disabled }).joinToString(" · ")
            // A package the manager cannot resolve gets no icon instead of throwing.
            v.findViewById<ImageView>(R.id.packageIcon).setImageDrawable(
                try { packageManager.getApplicationIcon(row.id) } catch (e: Exception) { null })
            // The checkbox's own toggle is replaced when show rebinds the row from selected, so
            // the two never drift apart.
            v.findViewById<CheckBox>(R.id.check).apply {
                isChecked = row.id in selected
                setOnClickListener { toggle(row.id) }
            }
            // A tap anywhere on the row toggles the selection too, the same as the checkbox.
            v.setOnClickListener { toggle(row.id) }
        }
    }
}
