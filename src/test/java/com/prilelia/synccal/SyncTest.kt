/*
 * Drives CalendarSyncer both through the main screen and directly, with a Work source calendar and
 * a Family target calendar in the provider TestHost sets up. The tests cover the dry-run dialog
 * and Sync now, and the refusal of identical calendars. They also cover a provider that returns no
 * cursor, adding, updating and deleting copies, recurring events with exceptions, the copy
 * options, several calendar pairs, and background runs gated by AUTOSYNC. Settings go into the
 * "synccal" and "checkboxes" preference files through commit() before the sync reads them. A
 * DryRunResult passed to startSync gets counts and leaves the target untouched.
 */
package com.prilelia.synccal

import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.net.Uri
import android.provider.CalendarContract
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Reminders
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.calendar.DryRunResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SyncTest {
	private lateinit var source: String
	private lateinit var target: String
	private val resolver get() = TestHost.app.contentResolver
	private val preferences get() = TestHost.app.getSharedPreferences("synccal", 0)
	private val checkboxes get() = TestHost.app.getSharedPreferences("checkboxes", 0)

	@Before
	fun setUp() {
		TestHost.start()
		source = TestHost.addCalendar("Work", 0xFF1E88E5.toInt())
		target = TestHost.addCalendar("Family", 0xFF43A047.toInt())
		// AUTOSYNC is left unset, so a background run does nothing until a test turns it on.
		preferences.edit().putString("SRC_CALENDAR", source).putString("DST_CALENDAR", target).commit()
	}

	/**
	 * Every event runs from 1 h to 2 h after the epoch in UTC. Pairs in more overwrite these
	 * columns, and a null value clears one. Returns the new event's id.
	 */
	private fun addEvent(calendar: String, title: String, vararg more: Pair<String, Any?>): String =
		resolver.insert(Events.CONTENT_URI, ContentValues().apply {
			put(Events.CALENDAR_ID, calendar)
			put(Events.TITLE, title)
			put(Events.DTSTART, 3_600_000L)
			put(Events.DTEND, 7_200_000L)
			put(Events.EVENT_TIMEZONE, "UTC")
			more.forEach { (column, value) -> put(column, value?.toString()) }
		})!!.lastPathSegment!!

	/**
	 * With true, queryEvents also lists the target's own events; sorting keeps the checks free of
	 * provider order.
	 */
	private fun titles(calendar: String) = CalendarSyncer.queryEvents(calendar, resolver, true).map { it.title }.sortedBy { it }

	private fun sync(dryRun: DryRunResult? = null) = CalendarSyncer.startSync(TestHost.app, true, dryRun)

	private fun dialogText() = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()

	@Test
	fun syncButtonShowsTheDryRunThenSyncNowCopiesTheEvents() {
		addEvent(source, "Standup")
		addEvent(source, "Review")
		val activity = TestHost.launchMain().get()
		activity.requireViewById<TextView>(R.id.button_sync).performClick()
		TestHost.idle { ShadowDialog.getLatestDialog() is AlertDialog }
		// The dialog only shows counts, so the target must stay empty until Sync now is pressed.
		assertTrue(dialogText(), dialogText().contains("To add: 2\nTo delete: 0"))
		assertEquals(emptyList<String>(), titles(target))
		(ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
		TestHost.idle { ShadowToast.getTextOfLatestToast() == "Finished syncing" }
		assertEquals(listOf("Review", "Standup"), titles(target))
		// A confirmed manual sync must also switch AUTOSYNC on.
		assertTrue(preferences.getBoolean("AUTOSYNC", false))
	}

	@Test
	fun syncButtonRefusesIdenticalCalendarsAndReportsAProviderWithoutCursor() {
		val activity = TestHost.launchMain().get()
		// Source and target are now the same calendar, so the app must refuse with a dialog before
		// syncing.
		preferences.edit().putString("DST_CALENDAR", source).commit()
		activity.requireViewById<TextView>(R.id.button_sync).performClick()
		assertEquals(activity.getString(R.string.invalid_calendar_selection), dialogText())

		preferences.edit().putString("DST_CALENDAR", target).commit()
		// From here on, every query to the calendar authority returns null. The app must then show
		// sync_failed as a toast and leave no dialog showing.
		ShadowContentResolver.registerProviderInternal(CalendarContract.AUTHORITY, object : ContentProvider() {
			override fun onCreate() = true
			override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
			override fun getType(uri: Uri) = null
			override fun insert(uri: Uri, values: ContentValues?) = null
			override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
			override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
		})
		activity.requireViewById<TextView>(R.id.button_sync).performClick()
		TestHost.idle { ShadowToast.getTextOfLatestToast() != null }
		assertEquals(activity.getString(R.string.sync_failed), ShadowToast.getTextOfLatestToast())
		assertFalse(ShadowDialog.getLatestDialog().isShowing)
	}

	@Test
	fun syncAddsUpdatesAndDeletesCopiesAndLeavesTheTargetsOwnEvents() {
		val standup = addEvent(source, "Standup")
		val review = addEvent(source, "Review")
		addEvent(target, "Dentist")
		sync()
		assertEquals(listOf("Dentist", "Review", "Standup"), titles(target))

		// Trace: Standup is renamed to Daily, Review is deleted and Retro is added. The dry run
		// must report 1, 1 and 0 and change nothing. The real sync then yields Daily, Dentist and
		// Retro, and Dentist, the target's own event, survives.
		resolver.update(Uri.withAppendedPath(Events.CONTENT_URI, standup), ContentValues().apply { put(Events.TITLE, "Daily") }, null, null)
		resolver.delete(Uri.withAppendedPath(Events.CONTENT_URI, review), null, null)
		addEvent(source, "Retro")
		val dryRun = DryRunResult(0, 0, 0)
		sync(dryRun)
		assertEquals(DryRunResult(1, 1, 0), dryRun)
		assertEquals(listOf("Dentist", "Review", "Standup"), titles(target))
		sync()
		assertEquals(listOf("Daily", "Dentist", "Retro"), titles(target))
		// With false only the two copies count, so Dentist is never treated as a copy.
		assertEquals(2, CalendarSyncer.queryEvents(target, resolver, false).size)
	}

	@Test
	fun recurringEventsKeepTheirRuleAndTheirExceptionsTieToTheCopy() {
		// Five daily instances of one hour each. DTEND is cleared because a recurring event is
		// timed by DURATION instead.
		val daily = addEvent(source, "Gym", Events.RRULE to "FREQ=DAILY;COUNT=5", Events.DURATION to "PT1H", Events.DTEND to null)
		// 90,000,000 ms is 3,600,000 ms plus one day, which is the start of the second instance.
		// This cancelled exception points at that instance through ORIGINAL_ID.
		addEvent(source, "Gym", Events.ORIGINAL_ID to daily, Events.ORIGINAL_INSTANCE_TIME to 90_000_000L,
			Events.STATUS to Events.STATUS_CANCELED)
		val dryRun = DryRunResult(0, 0, 0)
		sync(dryRun)
		// Both the series and its exception are counted, giving DryRunResult(1, 0, 1).
		assertEquals(DryRunResult(1, 0, 1), dryRun)
		sync()
		val copies = CalendarSyncer.queryEvents(target, resolver, false)
		val original = copies.single { it.origId == null }
		val exception = copies.single { it.origId != null }
		assertEquals("FREQ=DAILY;COUNT=5", original.rrule)
		assertNull(original.dtend)
		// The exception's copy must point at the copied series, by its id and its sync id, and not
		// at the source's series.
		assertEquals(original.eventId, exception.origId)
		assertEquals(original.syncId, exception.origSyncId)
		// 2 is Events.STATUS_CANCELED, which the copy keeps.
		assertEquals("2", exception.status)
		sync()
		// A third sync must leave every copy exactly as it was.
		assertEquals(copies, CalendarSyncer.queryEvents(target, resolver, false))
	}

	@Test
	fun copyOptionsDecideTheFieldsAndReminders() {
		// Title copying is off and reminders are on, so the copy keeps the location, has no title
		// and gets the reminder.
		checkboxes.edit().putBoolean("CHECK_TITLE", false).putBoolean("CHECK_REMINDERS", true).commit()
		val event = addEvent(source, "Secret", Events.EVENT_LOCATION to "Office")
		val reminder = resolver.insert(Reminders.CONTENT_URI, ContentValues().apply {
			put(Reminders.EVENT_ID, event)
			put(Reminders.MINUTES, 10)
			put(Reminders.METHOD, Reminders.METHOD_ALERT)
		})!!
		sync()
		val copy = CalendarSyncer.queryEvents(target, resolver, false).single()
		assertNull(copy.title)
		assertEquals("Office", copy.location)
		fun copyReminders() = resolver.query(Reminders.CONTENT_URI, arrayOf(Reminders.MINUTES), "event_id=?", arrayOf(copy.eventId), null)!!
			.use { c -> generateSequence { if (c.moveToNext()) c.getInt(0) else null }.toList() }
		assertEquals(listOf(10), copyReminders())
		// A changed reminder must reach the copy on the next sync, replacing the old minutes.
		resolver.update(reminder, ContentValues().apply { put(Reminders.MINUTES, 30) }, null, null)
		sync()
		assertEquals(listOf(30), copyReminders())
	}

	@Test
	fun everyPairIsSyncedAndBadPairsBecomeWarnings() {
		val holidays = TestHost.addCalendar("Holidays", 0)
		checkboxes.edit().putBoolean("CHECK_MULTI_CAL", true).commit()
		// The lists are split on ';' and paired by position: Work to Family, Holidays to Family, 0
		// to Family, and Work to Work. The last two pairs are bad, so two warnings are stored
		// while the good pairs still sync.
		preferences.edit().putString("SRC_CALENDAR_ARRAY", "$source;$holidays;0;$source")
			.putString("DST_CALENDAR_ARRAY", "$target;$target;$target;$source").commit()
		addEvent(source, "Standup")
		addEvent(holidays, "New Year")
		sync()
		assertEquals(listOf("New Year", "Standup"), titles(target))
		assertEquals(2, preferences.getStringSet("warnings", null)!!.size)
	}

	@Test
	fun aBackgroundRunSyncsOnlyWhileAutoSyncIsOn() {
		addEvent(source, "Standup")
		// A background run with AUTOSYNC unset copies nothing; the same call copies once AUTOSYNC
		// is on.
		CalendarSyncer.startSync(TestHost.app, false)
		assertEquals(emptyList<String>(), titles(target))
		preferences.edit().putBoolean("AUTOSYNC", true).commit()
		CalendarSyncer.startSync(TestHost.app, false)
		assertEquals(listOf("Standup"), titles(target))
	}
}
