/*
 * Lets the user choose a source and a target calendar, or a list of calendar pairs, pick which
 * event fields sync, preview a sync as a dry run, and switch on periodic automatic sync. Startup
 * runs onCreate, then requestStartupPermissions, then onRequestPermissionsResult, then
 * initializeViews, which loads calendars from the calendar provider and binds each control to the
 * "synccal" and "checkboxes" shared preferences. Pair lists are stored as two semicolon-joined id
 * strings whose positions match the rows in layoutCalendarPairs. Billing callbacks and a one-hour
 * trial stored as an end timestamp control the purchase and unlocked banners. Provider and sync
 * work runs on plain threads and posts UI updates through the main-looper handler.
 */
package com.prilelia.synccal

import android.Manifest
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.CalendarContract
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import app.billing.BillingUtil
import app.calendar.BillingActivity
import app.calendar.CalendarInfo
import app.calendar.CheckBoxPrefBinder
import app.calendar.DimenIds
import app.calendar.DrawableIds
import app.calendar.DryRunResult
import app.calendar.LayoutIds
import app.calendar.PrefKeys
import app.calendar.ReminderInterval
import app.calendar.StringIds
import app.databinding.ActivityMainBinding
import com.android.billingclient.api.Purchase
import com.prilelia.synccal.log.LogDisplayActivity
import com.prilelia.synccal.log.SyncLogger
import com.prilelia.synccal.log.SyncLoggerHolder
import com.google.android.material.appbar.MaterialToolbar
import java.text.MessageFormat
import java.util.HashSet
import util.AppInfo
import kotlin.math.max

class MainActivity : BillingActivity() {
    private lateinit var binding: ActivityMainBinding
    /**
     * Stays null until initializeViews assigns it, and addCalendarPairRow and initializeViews
     * dereference it with !!, so rows may only be built after that assignment.
     */
    private var calendarsById: Map<String, CalendarInfo>? = null
    /**
     * Holds the list from the last initializeViews run; showCalendarPicker reloads its own list
     * instead of reading this one.
     */
    private var calendars: List<CalendarInfo> = emptyList()
    /**
     * Bound to the main looper so the worker threads started by the sync button and enableAutoSync
     * can post dialogs, toasts and dismissals back to the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Uses only the in-app price entry keyed by PrefKeys.getAutoSyncKey(); the subscription map
     * and the two purchase flags are not read. The price fills the label and the buy button, and
     * that entry's purchased flag decides whether the banner is hidden.
     */
    override fun onPricesLoaded(pricesInApp: MutableMap<String, BillingUtil.ProductPrice>, purchased: Boolean, pricesSubscription: MutableMap<String, BillingUtil.ProductPrice>, purchasedSubs: Boolean) {
        SyncLoggerHolder.instance.logger.log(SyncLoggerHolder.SyncOperation.PREPARE, "Loaded available purchases: ${pricesInApp.size} ${pricesInApp.keys.joinToString(",")}")

        val autoSyncPrice = pricesInApp[PrefKeys.getAutoSyncKey()]
        binding.textPrice.text = MessageFormat.format(getString(StringIds.autoSyncPriceText), autoSyncPrice?.price)
        binding.buttonBuy.text = MessageFormat.format(getString(StringIds.buyButton), autoSyncPrice?.price)
        binding.buttonBuy.setOnClickListener {
            // The listener reacts only when isAutoSync is exactly true. It then tells SyncService
            // about the purchase through an action-only intent, with no extras, and hides the
            // purchase banner.
            launchPurchase(autoSyncPrice!!, object : BillingUtil.PurchaseListener {
                override fun onPurchased(isAutoSync: Boolean?, purchase: Purchase?) {
                    if (isAutoSync == true) {
                        val service = Intent(this@MainActivity, SyncService::class.java)
                        service.action = "com.prilelia.synccal.UPDATE_PURCHASED"
                        startService(service)
                        setBannerHidden(true)
                    }
                }
            })
        }
        setBannerHidden(autoSyncPrice?.purchased == true)
        // Runs after setBannerHidden so the trial button text and listener are refreshed each time
        // prices arrive.
        updateTrialText()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Logged before super.onCreate, so the version is recorded even if layout inflation fails
        // later.
        SyncLoggerHolder.instance.logger.log(SyncLoggerHolder.SyncOperation.PREPARE,
            "Version: ${AppInfo.getVersion(applicationContext)}")
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Lets content draw behind the system bars; the two inset listeners below then add the
        // needed padding by hand.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        val toolbar = findViewById<MaterialToolbar>(DrawableIds.toolbar)!!
        setSupportActionBar(toolbar)

        try {
            supportActionBar?.setTitle(getString(StringIds.appTitle))
            // Top padding comes from the status bar alone, while left and right padding come from
            // system bars plus display cutout; bottom padding is kept. The content insets add 16dp
            // beyond the side insets, e.g. at density 2.75 with a zero left inset the start inset
            // becomes 44 px.
            ViewCompat.setOnApplyWindowInsetsListener(toolbar) { insetToolbar, windowInsets ->
                val statusBarsTop = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars()).top
                val bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
                insetToolbar.setPadding(bars.left, statusBarsTop, bars.right, insetToolbar.paddingBottom)

                val padding = (16 * resources.displayMetrics.density).toInt()
                (insetToolbar as? MaterialToolbar)?.setContentInsetsAbsolute(
                    bars.left + padding,
                    bars.right + padding
                )

                // Returning the insets unconsumed lets the layoutContent listener receive them as
                // well.
                windowInsets
            }
            // Bottom and side padding include the IME inset, so the content is lifted above the
            // keyboard; top padding is left alone because the toolbar already pads for the status
            // bar.
            ViewCompat.setOnApplyWindowInsetsListener(binding.layoutContent) { insetContent, windowInsets ->
                val bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout() or WindowInsetsCompat.Type.ime())
                insetContent.setPadding(bars.left, insetContent.paddingTop, bars.right, bars.bottom)

                windowInsets
            }

            // setStatusBarContrastEnforced exists only from API 29, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    window.setStatusBarContrastEnforced(false)
                } catch (e: Exception) {
                    // Best effort; failures are ignored.
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val insetsController = WindowInsetsControllerCompat(window, window.decorView)
                // false asks for light status bar icons, which suits a dark status bar background.
                insetsController.setAppearanceLightStatusBars(false)
            }
        } catch (ex: Exception) {
            // Window styling is optional; failures are ignored.
        }

        binding.buttonFeedback.setOnClickListener {
            sendFeedbackEmail()
        }

        // Views are not built here; initializeViews runs only from the permission result, or
        // directly below API 23.
        requestStartupPermissions()
    }

    /**
     * Resets the label and click listener each call, then overrides the label with the remaining
     * whole minutes while a trial runs. Example: an end 25 minutes and 30 seconds ahead gives
     * 1,530,000 / 1000 / 60 = 25 after integer division.
     */
    private fun updateTrialText() {
        binding.buttonTrial.text = getString(StringIds.trialButton)
        binding.buttonTrial.setOnClickListener {
            startTrial()
        }
        val preferences = getSharedPreferences("synccal", 0)
        val trialEnd = preferences.getLong("CFG_TRIAL_END", 0L)
        if (trialEnd > System.currentTimeMillis() && System.currentTimeMillis() - 1000 * 60 * 60 < trialEnd) {
            binding.buttonTrial.text = MessageFormat.format(
                getString(StringIds.trialMinutesLeft),
                (trialEnd - System.currentTimeMillis()) / 1000 / 60
            )
        }
    }

    /**
     * Repeats the status bar styling from onCreate each time the activity returns to the
     * foreground.
     */
    override fun onResume() {
        super.onResume()
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    window.setStatusBarContrastEnforced(false)
                } catch (e: Exception) {
                    // Best effort; failures are ignored.
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val insetsController = WindowInsetsControllerCompat(window, window.decorView)
                insetsController.setAppearanceLightStatusBars(false)
            }
        } catch (ex: Exception) {
            // Window styling is optional; failures are ignored.
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Any denied entry opens a dialog whose retry button requests the permissions again. An empty
     * grantResults array counts zero denials, so initializeViews runs; loadCalendars then
     * re-requests if READ_CALENDAR is still missing. The request code is not checked.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.count { it != PackageManager.PERMISSION_GRANTED } > 0) {
            AlertDialog.Builder(this).setMessage(StringIds.permissionsDenied)
                .setNegativeButton(StringIds.cancel, null)
                .setPositiveButton(StringIds.retry) { _, _ ->
                    requestStartupPermissions()
                }
                .show()
        } else {
            initializeViews()
        }
    }

    /**
     * Requesting again leads to initializeViews once permissions are granted, so a new intent
     * rebuilds the whole screen.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        requestStartupPermissions()
    }

    /**
     * Builds one horizontal row of delete icon, source button, separator and target button. A
     * row's position in layoutCalendarPairs is the index into both SRC_CALENDAR_ARRAY and
     * DST_CALENDAR_ARRAY, so rows and lists must stay in the same order.
     */
    private fun addCalendarPairRow(sourceId: String, targetId: String) {
        val parent = binding.layoutCalendarPairs
        val layout = LinearLayout(this)
        val deleteImage = ImageView(this)
        deleteImage.setImageResource(DimenIds.iconDelete)
        layout.gravity = Gravity.CENTER

        deleteImage.setOnClickListener {
            // The index is computed at click time, not when the row is built, because deleting
            // earlier rows shifts positions.
            val index = parent.indexOfChild(it.parent as View)
            binding.layoutCalendarPairs.removeViewAt(index)
            val preferences = getSharedPreferences("synccal", 0)
            // The same index is removed from both lists to keep them aligned, e.g. "a;b;c" and
            // "x;y;z" with row 1 deleted become "a;c" and "x;z".
            val sourceCals = preferences.getString("SRC_CALENDAR_ARRAY", "")!!.split(";").toMutableList()
            val targetCals = preferences.getString("DST_CALENDAR_ARRAY", "")!!.split(";").toMutableList()
            preferences.edit()
                .putString("SRC_CALENDAR_ARRAY", sourceCals.apply { removeAt(index) }.joinToString(";"))
                .putString("DST_CALENDAR_ARRAY", targetCals.apply { removeAt(index) }.joinToString(";"))
                .apply()
        }
        layout.addView(deleteImage)

        val srcButton = Button(this)
        // An id with no matching calendar, such as the "0" placeholder from the add button, gives
        // a null label.
        srcButton.text = calendarsById!![sourceId]?.label
        srcButton.setOnClickListener {
            val index = parent.indexOfChild(it.parent as View)
            showCalendarPicker("SRC_CALENDAR_ARRAY", srcButton, index)
        }
        // Both calendar buttons get weight 1.0, so they split the width left over by the icon and
        // separator equally.
        srcButton.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f)
        layout.addView(srcButton)

        val textView = TextView(this)
        textView.text = textView.context.getString(StringIds.pairSeparator)
        layout.addView(textView)

        val dstButton = Button(this)
        dstButton.text = calendarsById!![targetId]?.label
        dstButton.setOnClickListener {
            val index = parent.indexOfChild(it.parent as View)
            showCalendarPicker("DST_CALENDAR_ARRAY", dstButton, index)
        }
        dstButton.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f)
        layout.addView(dstButton)

        parent.addView(layout)
    }

    /**
     * Returns true when at least one activity matches the intent under MATCH_DEFAULT_ONLY.
     */
    fun canHandleIntent(context: Context, intent: Intent): Boolean {
        val packageManager = context.packageManager
        val list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        return list.size > 0
    }

    /**
     * Sends a plain-text ACTION_SEND with a fixed recipient and subject, and shows a toast instead
     * when no app can handle it.
     */
    private fun sendFeedbackEmail() {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@app.example"))
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(StringIds.feedbackSubject))
        if (canHandleIntent(this, intent)) {
            startActivity(intent)
        } else {
            Toast.makeText(this, getString(StringIds.noEmailApp), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Stores now plus one hour (3,600,000 ms) as the trial end. Passing false keeps the purchase
     * banner visible, while the now-active trial makes the unlocked layout visible in
     * setBannerHidden.
     */
    private fun startTrial() {
        getSharedPreferences("synccal", 0).edit()
            .putLong("CFG_TRIAL_END", System.currentTimeMillis() + 1000 * 60 * 60)
            .apply()
        setBannerHidden(false)
        updateTrialText()
    }

    /**
     * On API 23 and above it asks for calendar read and write plus boot-completed, adding
     * notification permission on API 33 and above, under request code 102. Below API 23
     * permissions are granted at install time, so views are built at once.
     */
    private fun requestStartupPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permissions = mutableListOf(
                Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR,
                Manifest.permission.RECEIVE_BOOT_COMPLETED
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissions += Manifest.permission.POST_NOTIFICATIONS
            }
            requestPermissions(permissions.toTypedArray(), 102)
        } else {
            initializeViews()
        }
    }

    /**
     * Without READ_CALENDAR it re-requests permissions and returns an empty list. Otherwise it
     * reads every calendar, skips those with only free/busy access, and builds CalendarInfo from
     * columns 0 to 3, whose indexes follow the projection order.
     */
    private fun loadCalendars(): List<CalendarInfo> {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            requestStartupPermissions()
            return emptyList()
        }
        val resolver = contentResolver
        val projection = arrayOf(
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.NAME,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.CALENDAR_COLOR,
            CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
            CalendarContract.Calendars.CALENDAR_TIME_ZONE,
            CalendarContract.Calendars.SYNC_EVENTS,
            CalendarContract.Calendars.OWNER_ACCOUNT
        )
        val result = mutableListOf<CalendarInfo>()
        // A null cursor leaves the result empty rather than failing.
        val cursor = resolver.query(CalendarContract.Calendars.CONTENT_URI, projection, null, null, null)
        if (cursor != null) {
            while (cursor.moveToNext()) {
                val accessLevel = cursor.getInt(4)
                if (accessLevel == CalendarContract.Calendars.CAL_ACCESS_FREEBUSY) {
                    continue
                }
                val id = cursor.getString(0)
                val name = cursor.getString(1)
                val displayName = cursor.getString(2)
                val color = cursor.getInt(3)
                result.add(CalendarInfo(id, name, displayName, color))
            }
            cursor.close()
        }

        return result
    }

    /**
     * May run many times (permission results, new intents, toggling multi-calendar), so each run
     * reloads calendars, reassigns every listener and clears the pair rows before rebuilding them.
     */
    private fun initializeViews() {
        val loadedCalendars = loadCalendars()
        calendars = loadedCalendars
        calendarsById = loadedCalendars.associateBy { it.id }
        val preferences = getSharedPreferences("synccal", 0)

        // A missing preference reads as an empty string, which matches no calendar and leaves the
        // label null.
        binding.buttonSourceCalendar.text = calendarsById!![preferences.getString("SRC_CALENDAR", "")]?.label
        binding.buttonTargetCalendar.text = calendarsById!![preferences.getString("DST_CALENDAR", "")]?.label
        binding.buttonSourceCalendar.setOnClickListener {
            showCalendarPicker("SRC_CALENDAR", binding.buttonSourceCalendar)
        }
        binding.buttonTargetCalendar.setOnClickListener {
            showCalendarPicker("DST_CALENDAR", binding.buttonTargetCalendar)
        }

        val checkboxPreferences = getSharedPreferences("checkboxes", 0)
        binding.checkMultiCalendar.isChecked = checkboxPreferences.getBoolean("CHECK_MULTI_CAL", false)
        // Toggling saves the value and reruns initializeViews to switch layouts. The rerun sets
        // isChecked to the value it already has, and CompoundButton fires listeners only on a real
        // change, so it does not loop.
        binding.checkMultiCalendar.setOnCheckedChangeListener { _, isChecked ->
            val editor = checkboxPreferences.edit()
            editor.putBoolean("CHECK_MULTI_CAL", isChecked)
            editor.apply()
            initializeViews()
        }
        if (binding.checkMultiCalendar.isChecked) {
            binding.layoutSingleCalendar.visibility = View.GONE
            binding.layoutMultiCalendar.visibility = View.VISIBLE
            binding.layoutCalendarPairs.removeAllViews()
            val srcCals = preferences.getString("SRC_CALENDAR_ARRAY", "")!!.split(";")
            val dstCals = preferences.getString("DST_CALENDAR_ARRAY", "")!!.split(";")
            // dstCals is indexed with srcCals positions, so both stored lists must be the same
            // length. An empty stored string splits into a single empty element, giving one row
            // with blank buttons.
            for (i in srcCals.indices) {
                addCalendarPairRow(srcCals[i], dstCals[i])
            }
            // Appends a "0" placeholder to both lists and adds a matching row, keeping the lists
            // and the rows the same length.
            binding.buttonAddCalendarPair.setOnClickListener {
                val ed = preferences.edit()
                val srcCals = preferences.getString("SRC_CALENDAR_ARRAY", "")!!.split(";").toMutableList()
                val dstCals = preferences.getString("DST_CALENDAR_ARRAY", "")!!.split(";").toMutableList()
                ed.putString("SRC_CALENDAR_ARRAY", srcCals.apply { add("0") }.joinToString(";"))
                ed.putString("DST_CALENDAR_ARRAY", dstCals.apply { add("0") }.joinToString(";"))
                ed.apply()
                addCalendarPairRow("0", "0")
            }
        } else {
            binding.layoutSingleCalendar.visibility = View.VISIBLE
            binding.layoutMultiCalendar.visibility = View.GONE
        }

        // Only the reminders checkbox gets false as its last argument; the other three get true.
        CheckBoxPrefBinder(binding.checkSyncTitle, "CHECK_TITLE", this, true)
        CheckBoxPrefBinder(binding.checkSyncLocation, "CHECK_LOCATION", this, true)
        CheckBoxPrefBinder(binding.checkSyncDescription, "CHECK_DESCRIPTION", this, true)
        CheckBoxPrefBinder(binding.checkSyncReminders, "CHECK_REMINDERS", this, false)

        // Always validates the single-calendar pair, even in multi-calendar mode, and rejects
        // blank ids or a source equal to the target before any work starts.
        binding.buttonSync.setOnClickListener {
            val isMultiCalEnabled = getSharedPreferences("checkboxes", 0)
                .getBoolean("CHECK_MULTI_CAL", false)
            val sourceCal = preferences.getString("SRC_CALENDAR", "")
            val targetCal = preferences.getString("DST_CALENDAR", "")
            if (sourceCal == null || sourceCal.isBlank() || targetCal == null ||
                    targetCal.isBlank() || sourceCal == targetCal) {
                androidx.appcompat.app.AlertDialog.Builder(this).setTitle(StringIds.syncDialogTitle)
                    .setMessage(getString(StringIds.invalidCalendarSelection))
                    .setNegativeButton(StringIds.cancel, null).show()
                return@setOnClickListener
            }
            // The indeterminate progress dialog covers the event queries, which run on a worker
            // thread; the dismissal is posted back through the handler.
            val progressDialog = ProgressDialog.show(this, "", getString(StringIds.loadingEvents), true)
            val runnable = Runnable {
                try {
                    val sourceEvents = CalendarSyncer.queryEvents(sourceCal, contentResolver, true)
                    val targetEvents = CalendarSyncer.queryEvents(targetCal, contentResolver, false)

                    handler.post {
                        progressDialog.dismiss()

                        // The zeroed DryRunResult is passed to startSync with true as its second
                        // argument, and its counters are read afterwards for the summary. This
                        // call runs inside the posted block, on the main thread.
                        val dryRunResult = DryRunResult(0, 0, 0)
                        CalendarSyncer.startSync(this, true, dryRunResult)
                        if (isMultiCalEnabled) {
                            // The multi-calendar summary shows only the dry-run counters. The
                            // confirm button's count is recurrenceExceptions plus eventsDeleted,
                            // e.g. 2 exceptions and 3 deletions show 5. Confirming calls
                            // enableAutoSync.
                            androidx.appcompat.app.AlertDialog.Builder(this).setTitle(getString(StringIds.syncDialogTitle))
                                .setMessage(MessageFormat.format(getString(StringIds.dryRunSummaryMultiCalendar),
                                    dryRunResult.eventsAdded, dryRunResult.eventsDeleted,
                                    dryRunResult.recurrenceExceptions))
                                .setNegativeButton(getString(StringIds.cancel), null)
                                .setPositiveButton(MessageFormat.format(
                                        getString(StringIds.syncNowWithCount),
                                        dryRunResult.recurrenceExceptions + dryRunResult.eventsDeleted)
                                ) { _: DialogInterface, _: Int ->
                                    enableAutoSync()
                                }
                                .show()
                        } else {
                            // Besides the dry-run counters, this summary shows both calendar
                            // labels and the number of queried events in each calendar whose
                            // status is not "2".
                            androidx.appcompat.app.AlertDialog.Builder(this).setTitle(getString(StringIds.syncDialogTitle))
                                .setMessage(MessageFormat.format(getString(StringIds.dryRunSummary),
                                    binding.buttonTargetCalendar.text, binding.buttonSourceCalendar.text,
                                    targetEvents.filter { it.status != "2" }.size,
                                    sourceEvents.filter { it.status != "2" }.size, dryRunResult.eventsAdded,
                                    dryRunResult.eventsDeleted, dryRunResult.recurrenceExceptions))
                                .setNegativeButton(getString(StringIds.cancel), null)
                                .setPositiveButton(
                                    MessageFormat.format(
                                        getString(StringIds.syncNowWithCount),
                                        dryRunResult.recurrenceExceptions + dryRunResult.eventsDeleted
                                    )
                                ) { _: DialogInterface, _: Int -> enableAutoSync() }
                                .show()
                        }
                    }
                } catch (e: CalendarSyncer.MissingCursorException) {
                    // The progress dialog is dismissed and the failure toast shown on the main
                    // thread, because this catch block runs on the worker thread.
                    handler.post {
                        // Dismisses the dialog before the toast so the failure message is not
                        // hidden behind the progress spinner.
                        progressDialog.dismiss()
                        Toast.makeText(this, getString(StringIds.syncFailed), Toast.LENGTH_SHORT).show()
                    }
                }
            }
            Thread(runnable).start()
        }

        // Restores the saved state before the listener is attached; later changes save AUTOSYNC
        // and show or hide the auto-sync options.
        binding.checkAutoSync.isChecked = preferences.getBoolean("AUTOSYNC", false)
        binding.checkAutoSync.setOnCheckedChangeListener { buttonView, isChecked ->
            val editor = preferences.edit()
            editor.putBoolean("AUTOSYNC", isChecked)
            editor.apply()
            binding.layoutAutoSyncOptions.visibility = if (isChecked) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // The exemption button appears only on API 23 and above and only while the app is not yet
        // ignoring battery optimizations.
        if (!(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || powerManager.isIgnoringBatteryOptimizations(getPackageName()))) {
            binding.buttonBatteryOptimization.visibility = View.VISIBLE
            binding.buttonBatteryOptimization.setOnClickListener { view: View? ->
                val exemptIntent = Intent()
                // This is the system action for the battery optimization list, where the user can
                // exempt the app.
                exemptIntent.action = "android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"
                startActivity(exemptIntent)
            }
        } else {
            binding.buttonBatteryOptimization.visibility = View.GONE
        }
        // The battery saver settings action is used only from API 22; below that the button is
        // hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            binding.buttonBatterySaver.setOnClickListener { view: View ->
                val intent = Intent()
                intent.action = "android.settings.BATTERY_SAVER_SETTINGS"
                startActivity(intent)
            }
        } else {
            binding.buttonBatterySaver.visibility = View.GONE
        }
        // The first interval is not offered in the spinner, so positions are shifted by one.
        val intervals = enumValues<ReminderInterval>().copyOfRange(1, enumValues<ReminderInterval>().size)
        binding.spinnerSyncInterval.adapter = ArrayAdapter(this,
            android.R.layout.simple_spinner_dropdown_item, intervals.map { getString(it.titleRes) })
        // Finds the constant whose index equals the stored AUTOSYNC_INTERVAL and selects ordinal
        // minus one, clamped at 0. Example: ordinal 3 selects position 2, and ordinal 0 gives
        // max(0, -1) = 0. first throws if no constant matches the stored value.
        binding.spinnerSyncInterval.setSelection(
            max(0, enumValues<ReminderInterval>().first {
                it.index == preferences.getInt("AUTOSYNC_INTERVAL", DEFAULT_SYNC_INTERVAL) }.ordinal - 1))
        binding.spinnerSyncInterval.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {}

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val editor = preferences.edit()
                // Maps the spinner position back by adding one, then stores that constant's index,
                // not its ordinal; e.g. position 0 stores the index of the constant with ordinal
                // 1.
                editor.putInt("AUTOSYNC_INTERVAL", enumValues<ReminderInterval>()[position + 1].index)
                editor.apply()
                SyncService.enqueueWork(applicationContext, Intent("com.prilelia.synccal.CHECK_SYNC_METHOD"))
            }
        }
        SyncService.enqueueWork(applicationContext, Intent("com.prilelia.synccal.CHECK_SYNC_METHOD"))
    }

    /**
     * Clears the stored warnings so only those left by the coming run are shown, and saves
     * AUTOSYNC. Updating the checkbox fires its listener if the state changes, which saves the
     * flag again and shows the auto-sync options. The sync then runs on a new thread.
     */
    private fun enableAutoSync() {
        val preferences = getSharedPreferences("synccal", 0)
        val editor = preferences.edit()
        editor.putStringSet("warnings", HashSet())
        editor.putBoolean("AUTOSYNC", true).apply()
        binding.checkAutoSync.isChecked = getSharedPreferences("synccal", 0)
            .getBoolean("AUTOSYNC", false)
        Thread { runSyncInBackground() }.start()
    }

    /**
     * Reloads calendars each time it opens. With no index it writes the id to the single
     * preference; with an index it replaces that position in the semicolon list. Each pick turns
     * AUTOSYNC off and unchecks its box, so auto sync has to be enabled again after any calendar
     * change.
     */
    private fun showCalendarPicker(preferenceName: String, view: Button, index: Int? = null) {
        val listItems = loadCalendars()

        val spannableItems = listItems.map { calendar ->
            val colorLabel = calendar.displayName ?: calendar.name ?: ""
            SpannableStringBuilder(colorLabel).apply {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    setSpan(ForegroundColorSpan(calendar.color), 0, colorLabel.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        }

        androidx.appcompat.app.AlertDialog.Builder(this)
            .setItems(spannableItems.toTypedArray<CharSequence>())
            { _, which ->
                val selectedCalendar = listItems[which]
                val preferences = getSharedPreferences("synccal", 0)
                val editor = preferences.edit()
                if (index == null) {
                    editor.putString(preferenceName, selectedCalendar.id)
                } else {
                    val calendars = getSharedPreferences("synccal", 0)
                        .getString(preferenceName, "")!!
                        .split(";")
                        .toMutableList()
                    // index is the row position from addCalendarPairRow, which matches the list
                    // position while rows and lists stay aligned.
                    calendars[index] = selectedCalendar.id
                    editor.putString(preferenceName, calendars.joinToString(";"))
                }
                editor.putBoolean("AUTOSYNC", false)
                editor.apply()

                binding.checkAutoSync.isChecked = getSharedPreferences("synccal", 0)
                    .getBoolean("AUTOSYNC", false)
                // The button text comes from displayName falling back to name, while rows built in
                // initializeViews and addCalendarPairRow use CalendarInfo.label.
                view.text = selectedCalendar.displayName ?: selectedCalendar.name
            }.show()
    }


    /**
     * The purchase banner shows unless hidden is true; the unlocked layout shows when purchased or
     * while a trial runs. Example: not purchased with an active trial shows both layouts.
     */
    private fun setBannerHidden(hidden: Boolean) {
        binding.layoutPurchase.visibility = if (hidden) View.GONE else View.VISIBLE
        val preferences = getSharedPreferences("synccal", 0)
        val trialEnd = preferences.getLong("CFG_TRIAL_END", 0L)
        val isTrial = trialEnd > System.currentTimeMillis() &&
            System.currentTimeMillis() - 60_000 * 60 < trialEnd
        binding.layoutUnlocked.visibility = if (hidden || isTrial) View.VISIBLE else View.GONE
    }

    /**
     * Runs on the worker thread from enableAutoSync. After startSync returns, the toast and any
     * stored warnings are posted to the main thread, one warning per line; failures while showing
     * the dialog are only printed.
     */
    private fun runSyncInBackground() {
        CalendarSyncer.startSync(applicationContext, manual = true)
        handler.post {
            Toast.makeText(applicationContext, "Finished syncing", Toast.LENGTH_SHORT).show()
            val warnings = getSharedPreferences("synccal", 0)
                .getStringSet("warnings", HashSet())
            if (warnings!!.size > 0) {
                try {
                    androidx.appcompat.app.AlertDialog.Builder(this)
                        .setTitle(StringIds.syncDialogTitle)
                        .setMessage(warnings.joinToString("\n"))
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
                } catch (ex: Throwable) {
                    ex.printStackTrace()
                }
            }
        }
    }

    /**
     * The log viewer picks which log to show from the LogType ordinal passed in "type".
     */
    private fun openSyncLog() {
        val intent = Intent(this, LogDisplayActivity::class.java)
        intent.putExtra("title", "Log")
        intent.putExtra("type", SyncLogger.LogType.SYNC.ordinal)
        startActivity(intent)
    }

    private fun openBackgroundSyncLog() {
        val intent = Intent(this, LogDisplayActivity::class.java)
        intent.putExtra("title", "Log Background Sync")
        intent.putExtra("type", SyncLogger.LogType.BG_SYNC.ordinal)
        startActivity(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(LayoutIds.menuMain, menu)
        return true
    }

    /**
     * Each handled item still falls through to super, whose result is returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            DrawableIds.menuAbout -> {
                startActivity(Intent(this, AboutActivity::class.java));
            }
            DrawableIds.menuPrivacyPolicy -> {
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://app.example/privacypolicy.html")
                )
                startActivity(intent)
            }
            DrawableIds.menuLog -> openSyncLog()
            DrawableIds.menuBackgroundLog -> openBackgroundSyncLog()
            DrawableIds.menuFeedback -> sendFeedbackEmail()


        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        private val DEFAULT_SYNC_INTERVAL = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 5 else 0

        fun defaultSyncInterval(): Int = DEFAULT_SYNC_INTERVAL
    }
}
