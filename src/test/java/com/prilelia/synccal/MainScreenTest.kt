/*
 * Robolectric tests of the main screen: permission handling, the calendar pickers, single and
 * multiple pairs, copy options, the auto-sync interval, the battery buttons, feedback mail and the
 * toolbar menu. Each test adds three calendars, two writable and one with only free/busy access.
 * It then checks both the views and the values left in shared preferences.
 */
package com.prilelia.synccal

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.CalendarContract
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import app.calendar.DrawableIds
import com.google.android.material.appbar.MaterialToolbar
import com.prilelia.synccal.log.LogDisplayActivity
import com.prilelia.synccal.log.SyncLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
	private lateinit var work: String
	private lateinit var family: String
	private val preferences get() = TestHost.app.getSharedPreferences("synccal", 0)

	@Before
	fun setUp() {
		TestHost.start()
		work = TestHost.addCalendar("Work", 0xFF1E88E5.toInt())
		family = TestHost.addCalendar("Family", 0xFF43A047.toInt())
		TestHost.addCalendar("Holidays", 0xFFE53935.toInt(), CalendarContract.Calendars.CAL_ACCESS_FREEBUSY)
	}

	/**
	 * The picker is the latest dialog shown, so this works only right after a picker button is
	 * clicked.
	 */
	private fun picker() = ShadowDialog.getLatestDialog() as AlertDialog

	private fun pick(button: Button, label: String) {
		button.performClick()
		val list = picker().listView
		// Finds the row by its visible text; first throws NoSuchElementException when no row has
		// that label, which fails the test.
		val index = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == label }
		// performItemClick fires the list's item click listener for that position even with a null
		// view.
		list.performItemClick(null, index, 0)
	}

	@Test
	fun grantedPermissionsListTheProvidersCalendarsInThePicker() {
		val activity = TestHost.launchMain().get()
		assertEquals(102, shadowOf(activity).lastRequestedPermission.requestCode)
		activity.requireViewById<Button>(R.id.button_source_calendar).performClick()
		val adapter = picker().listView.adapter
		// Holidays is missing because it has only free/busy access; the two writable calendars
		// appear in the order they were added.
		assertEquals(listOf("Work", "Family"), (0 until adapter.count).map { adapter.getItem(it).toString() })
		val label = adapter.getItem(0) as Spanned
		// Each label is a Spanned whose only ForegroundColorSpan carries the color the calendar
		// was added with.
		assertEquals(0xFF1E88E5.toInt(), label.getSpans(0, label.length, ForegroundColorSpan::class.java).single().foregroundColor)
	}

	@Test
	fun aDeniedPermissionShowsTheRetryDialogAndRetryAsksAgain() {
		val activity = TestHost.launchMain(grant = false).get()
		val dialog = ShadowAlertDialog.getLatestAlertDialog()
		assertEquals(activity.getString(R.string.permissions_denied), shadowOf(dialog).message)
		// Retry must ask for the permissions again; granting them then fills the picker with the
		// calendars.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
		TestHost.idle { true }
		TestHost.answerPermissions(activity, grant = true)
		assertEquals("Work", (activity.requireViewById<Button>(R.id.button_source_calendar).apply { performClick() }.let { picker() }).listView.adapter.getItem(0).toString())
	}

	@Test
	fun pickingSourceAndTargetStoresThemShowsThemAndTurnsAutoSyncOff() {
		// Set first so the test can show that picking calendars turns auto-sync off.
		preferences.edit().putBoolean("AUTOSYNC", true).commit()
		val activity = TestHost.launchMain().get()
		val source = activity.requireViewById<Button>(R.id.button_source_calendar)
		val target = activity.requireViewById<Button>(R.id.button_target_calendar)
		pick(source, "Work")
		pick(target, "Family")
		assertEquals(work, preferences.getString("SRC_CALENDAR", ""))
		assertEquals(family, preferences.getString("DST_CALENDAR", ""))
		assertEquals("Work", source.text.toString())
		assertEquals("Family", target.text.toString())
		assertFalse(preferences.getBoolean("AUTOSYNC", true))
	}

	@Test
	fun calendarPairsAreAddedPickedDeletedAndKeptAligned() {
		val controller = TestHost.launchMain()
		var activity: Activity = controller.get()
		// Multi mode hides the single-pair area and shows the pair list.
		activity.requireViewById<View>(R.id.check_multi_calendar).performClick()
		assertEquals(View.GONE, activity.requireViewById<View>(R.id.layout_single_calendar).visibility)
		assertEquals(View.VISIBLE, activity.requireViewById<View>(R.id.layout_multi_calendar).visibility)
		val add = activity.requireViewById<Button>(R.id.button_add_calendar_pair)
		add.performClick()
		add.performClick()
		val pairs = activity.requireViewById<LinearLayout>(R.id.layout_calendar_pairs)
		assertEquals(3, pairs.childCount)
		val row = pairs.getChildAt(2) as LinearLayout
		pick(row.getChildAt(1) as Button, "Family")
		pick(row.getChildAt(3) as Button, "Work")
		// The ;-separated lists hold one entry per row, index for index: row 2's picks fill entry
		// 2 of each list, and entries 0 and 1 keep what those rows had.
		assertEquals(";0;$family", preferences.getString("SRC_CALENDAR_ARRAY", ""))
		assertEquals(";0;$work", preferences.getString("DST_CALENDAR_ARRAY", ""))
		(pairs.getChildAt(1) as LinearLayout).getChildAt(0).performClick()
		// Clicking row 1's first child, its delete image, dropped entry 1 from both lists, so the
		// lists stay aligned.
		assertEquals(";$family", preferences.getString("SRC_CALENDAR_ARRAY", ""))
		assertEquals(";$work", preferences.getString("DST_CALENDAR_ARRAY", ""))

		// A new launch rebuilds the rows from the stored lists: two entries give two rows, and row
		// 1 shows Family.
		controller.pause().stop().destroy()
		activity = TestHost.launchMain().get()
		val rows = activity.requireViewById<LinearLayout>(R.id.layout_calendar_pairs)
		assertEquals(2, rows.childCount)
		assertEquals("Family", ((rows.getChildAt(1) as LinearLayout).getChildAt(1) as Button).text.toString())
		assertEquals(0x7f0700b0, shadowOf(((rows.getChildAt(1) as LinearLayout).getChildAt(0) as ImageView).drawable).createdFromResId)
	}

	@Test
	fun copyOptionsAreRemembered() {
		val activity = TestHost.launchMain().get()
		// Title flips from on to off and reminders from off to on, matching the defaults
		// CalendarSyncer reads for CHECK_TITLE and CHECK_REMINDERS.
		activity.requireViewById<View>(R.id.check_sync_title).performClick()
		activity.requireViewById<View>(R.id.check_sync_reminders).performClick()
		val checkboxes = TestHost.app.getSharedPreferences("checkboxes", 0)
		assertFalse(checkboxes.getBoolean("CHECK_TITLE", true))
		assertTrue(checkboxes.getBoolean("CHECK_REMINDERS", false))
		// A fresh launch restores the boxes from preferences, and the untouched location box keeps
		// its default checked state.
		val again = TestHost.launchMain().get()
		assertFalse(again.requireViewById<android.widget.CheckBox>(R.id.check_sync_title).isChecked)
		assertTrue(again.requireViewById<android.widget.CheckBox>(R.id.check_sync_location).isChecked)
		assertTrue(again.requireViewById<android.widget.CheckBox>(R.id.check_sync_reminders).isChecked)
	}

	@Test
	fun autoSyncCheckboxShowsItsOptionsAndTheSpinnerStoresTheInterval() {
		val activity = TestHost.launchMain().get()
		val options = activity.requireViewById<View>(R.id.layout_auto_sync_options)
		activity.requireViewById<View>(R.id.check_auto_sync).performClick()
		assertTrue(preferences.getBoolean("AUTOSYNC", false))
		assertEquals(View.VISIBLE, options.visibility)
		val spinner = activity.requireViewById<android.widget.Spinner>(R.id.spinner_sync_interval)
		// Five intervals are offered, and none of them is the immediate one.
		assertEquals(listOf("Every 5 minutes", "Every 15 minutes", "Every 30 minutes", "Every hour", "Every 12 hours"),
			(0 until spinner.adapter.count).map { spinner.adapter.getItem(it).toString() })
		val jobs = TestHost.app.getSystemService(android.app.job.JobScheduler::class.java)!!
		// Jobs are cleared so job 1 below can only come from the selection.
		jobs.cancelAll()
		val scheduler = shadowOf(jobs)
		// Selecting position 4, the 12-hour entry, stores 4 and schedules SyncService as job 1.
		spinner.onItemSelectedListener!!.onItemSelected(spinner, null, 4, 4)
		assertEquals(4, preferences.getInt("AUTOSYNC_INTERVAL", -1))
		assertEquals(SyncService::class.java.name, scheduler.getPendingJob(1).service.className)
		// A second click turns auto-sync off and hides the options again.
		activity.requireViewById<View>(R.id.check_auto_sync).performClick()
		assertEquals(View.GONE, options.visibility)
	}

	@Test
	fun batteryButtonsOpenTheirSettings() {
		val activity = TestHost.launchMain().get()
		val optimization = activity.requireViewById<View>(R.id.button_battery_optimization)
		assertEquals(View.VISIBLE, optimization.visibility)
		optimization.performClick()
		// The test checks only the intent action each button starts, not that a settings screen
		// resolves.
		assertEquals("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS", shadowOf(activity).nextStartedActivity.action)
		activity.requireViewById<View>(R.id.button_battery_saver).performClick()
		assertEquals("android.settings.BATTERY_SAVER_SETTINGS", shadowOf(activity).nextStartedActivity.action)
	}

	@Test
	fun feedbackStartsAMailOrSaysThereIsNoEmailApp() {
		val activity = TestHost.launchMain().get()
		activity.requireViewById<View>(R.id.button_feedback).performClick()
		// With no app for plain-text sends, feedback shows a toast instead of starting an
		// activity.
		assertEquals("No email app found", ShadowToast.getTextOfLatestToast())
		shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("text/plain"),
			ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "mail"; name = "Mail" } })
		// Once a mail app resolves, the feedback menu item starts the send intent.
		activity.onOptionsItemSelected(RoboMenuItem(DrawableIds.menuFeedback))
		val mail = shadowOf(activity).nextStartedActivity
		assertEquals(Intent.ACTION_SEND, mail.action)
		assertEquals("SyncCal feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT))
	}

	@Test
	fun menuOpensAboutPrivacyPolicyAndBothLogs() {
		val activity = TestHost.launchMain().get()
		val shadow = shadowOf(activity)
		// The about item must be visible in the toolbar's menu.
		assertTrue(activity.requireViewById<MaterialToolbar>(R.id.toolbar).menu.findItem(DrawableIds.menuAbout).isVisible)
		activity.onOptionsItemSelected(RoboMenuItem(DrawableIds.menuAbout))
		assertEquals(AboutActivity::class.java.name, shadow.nextStartedActivity.component!!.className)
		activity.onOptionsItemSelected(RoboMenuItem(DrawableIds.menuPrivacyPolicy))
		// The privacy item starts an intent whose data is a fixed web address.
		assertEquals("http://app.example/privacypolicy.html", shadow.nextStartedActivity.dataString)
		activity.onOptionsItemSelected(RoboMenuItem(DrawableIds.menuLog))
		val log = shadow.nextStartedActivity
		assertEquals(LogDisplayActivity::class.java.name, log.component!!.className)
		// Both log items open LogDisplayActivity, and the type extra is the LogType ordinal, SYNC
		// or BG_SYNC. Reordering LogType therefore changes what a log screen receives.
		assertEquals(SyncLogger.LogType.SYNC.ordinal, log.getIntExtra("type", -1))
		activity.onOptionsItemSelected(RoboMenuItem(DrawableIds.menuBackgroundLog))
		assertEquals(SyncLogger.LogType.BG_SYNC.ordinal, shadow.nextStartedActivity.getIntExtra("type", -1))
	}
}
