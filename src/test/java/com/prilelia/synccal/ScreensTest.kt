/*
 * Exercises the screens opened from the main menu: the about screen, the foreground and background
 * log screens with their send and clear actions, and the loggers and DAO beneath the logs.
 * fromMenu drives MainActivity's options menu and hands back the intent it started. Each test
 * replays that intent with Robolectric.buildActivity, so the screen sees the same extras the menu
 * put in. The log test first runs one foreground and one background sync during a trial, so both
 * logs hold entries.
 */
package com.prilelia.synccal

import android.content.ContentValues
import android.content.Intent
import android.provider.CalendarContract.Events
import android.view.Window
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import app.calendar.DrawableIds
import com.prilelia.synccal.log.LogDisplayActivity
import com.prilelia.synccal.log.LogHolder
import com.prilelia.synccal.log.SyncLogger
import com.prilelia.synccal.log.model.LogDbEntry
import dao.GenericDAO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
	@Before
	fun setUp() = TestHost.start()

	/**
	 * Returns the activity intent started by the menu item; the caller must build the screen from
	 * it.
	 */
	private fun fromMenu(item: Int): Intent {
		val main = TestHost.launchMain().get()
		main.onOptionsItemSelected(RoboMenuItem(item))
		return shadowOf(main).nextStartedActivity
	}

	@Test
	fun aboutShowsTheAppsNameAndVersionWithUpAndTheLibraries() {
		val about = Robolectric.buildActivity(AboutActivity::class.java, fromMenu(DrawableIds.menuAbout)).setup().get()
		val bar = about.supportActionBar!!
		assertEquals("SyncCal 1.3.2 (120)", bar.title)
		// The up arrow must be on. Selecting home must be handled and must lead back to
		// MainActivity.
		assertTrue(bar.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
		assertTrue(about.requireViewById<TextView>(R.id.about_text).text.startsWith("SyncCal uses several libraries:"))
		assertTrue(about.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, RoboMenuItem(android.R.id.home)))
		assertEquals(MainActivity::class.java.name, about.supportParentActivityIntent!!.component!!.className)
	}

	@Test
	fun bothLogScreensListTheirEntriesSendThemAndClearThem() {
		val preferences = TestHost.app.getSharedPreferences("synccal", 0)
		val source = TestHost.addCalendar("Work", 0)
		preferences.edit().putString("SRC_CALENDAR", source).putString("DST_CALENDAR", TestHost.addCalendar("Family", 0))
			.putBoolean("AUTOSYNC", true).putLong("CFG_TRIAL_END", System.currentTimeMillis() + 60_000).commit()
		TestHost.app.contentResolver.insert(Events.CONTENT_URI, ContentValues().apply {
			put(Events.CALENDAR_ID, source)
			put(Events.TITLE, "Standup")
		})
		CalendarSyncer.startSync(TestHost.app, true)
		SyncRunner.INSTANCE.runSync(TestHost.app)

		// Each pair is a menu item and a text its log must hold: the foreground log shows the copy
		// of Standup, and the background log shows the run of runSync.
		for ((item, expected) in listOf(DrawableIds.menuLog to "ADD: Added Standup to", DrawableIds.menuBackgroundLog to "GENERAL: runSync running")) {
			val log = Robolectric.buildActivity(LogDisplayActivity::class.java, fromMenu(item)).setup().get()
			val rows = (0 until log.adapter.count).map { log.adapter.getItem(it).toString() }
			assertTrue(rows.toString(), rows.any { it.contains(expected) })
			log.onOptionsItemSelected(RoboMenuItem(DrawableIds.sendLog))
			// Send starts a chooser, and the mail itself is the intent in its EXTRA_INTENT. It has
			// exactly one recipient, and its text is headed by the app name and version.
			val mail = shadowOf(log).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
			assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
			val text = mail.getStringExtra(Intent.EXTRA_TEXT)!!
			assertTrue(text.startsWith("SyncCal 1.3.2\n") && text.contains(expected) && text.contains("Version: 1.3.2"))
			log.onOptionsItemSelected(RoboMenuItem(DrawableIds.clearLog))
			assertEquals(0, log.adapter.count)
		}
		// Clearing must also remove the stored rows, not just the list, so no entry with category
		// 2 may remain.
		assertEquals(0, GenericDAO.getInstance(TestHost.app).query(LogDbEntry::class.java, "category=?", "2").size)
	}

	@Test
	fun loggersKeepOnlyTheirNewestEntries() {
		fun messages(logger: SyncLogger) = logger.getMessages { LogHolder.LogCategory.values()[it] }
			.map { (it as SyncLogger.LogEntry).message }
		// Capped at 3 and stored in the database, so of m1 to m5 the newest three stay. A new
		// logger on the same store sees them, and m6 pushes out m3.
		val stored = SyncLogger(3, true, SyncLogger.LogType.BG_SYNC, false, TestHost.app)
		(1..5).forEach { stored.log(LogHolder.LogCategory.GENERAL, "m$it") }
		assertEquals(listOf("m3", "m4", "m5"), messages(stored))
		val reopened = SyncLogger(3, true, SyncLogger.LogType.BG_SYNC, false, TestHost.app)
		reopened.log(LogHolder.LogCategory.GENERAL, "m6")
		assertEquals(listOf("m4", "m5", "m6"), messages(reopened))

		// Without storage or a context, the logger keeps its entries in memory only; they are
		// still capped, here at two.
		val memory = SyncLogger(2, false, SyncLogger.LogType.SYNC, false, null)
		(1..3).forEach { memory.log(LogHolder.LogCategory.GENERAL, "m$it") }
		assertEquals(listOf("m2", "m3"), messages(memory))
	}

	@Test
	fun theDaoSavesQueriesUpdatesAndDeletesRows() {
		val dao = GenericDAO.getInstance(TestHost.app)
		val entry = LogDbEntry().apply { category = 7; messageType = 0; creationDate = Date(1234); message = "first" }
		// The first save inserts the row and sets pk. The second save, with pk set, must update
		// that row rather than add one, so the query finds a single row.
		dao.save(entry)
		assertTrue(entry.pk > 0)
		entry.message = "second"
		dao.save(entry)
		val row = dao.query(LogDbEntry::class.java, "category=?", "7").single() as LogDbEntry
		// The Date must come back to the millisecond, 1234 ms.
		assertEquals(listOf(entry.pk, 7, Date(1234), "second"), listOf(row.pk, row.category, row.creationDate, row.message))
		dao.deleteWhereWithVarargs("pk=?", LogDbEntry::class.java, entry.pk.toString())
		assertEquals(0, dao.query(LogDbEntry::class.java, "category=?", "7").size)
	}
}
