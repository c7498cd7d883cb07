/*
 * Checks how the app gates syncing on payment: the buy banner with its price, the one-hour trial,
 * and whether a background sync copies events into the target calendar while the trial runs, after
 * it ends, or after a purchase. Each test first calls TestHost.start(), which resets the app's
 * statics and the calendar provider. It then adds two calendars and writes the sync preferences.
 * The BillingClient these tests run against reports a purchase only after
 * BillingClient.completePurchaseForTest, so without that call every check sees the app unpaid.
 */
package com.prilelia.synccal

import android.content.ContentValues
import android.provider.CalendarContract.Events
import android.view.View
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class PurchaseTest {
	private lateinit var source: String
	private lateinit var target: String
	/**
	 * A getter rather than a stored value, so it always reads the Application of the running test;
	 * all these tests write the app's settings into this file.
	 */
	private val preferences get() = TestHost.app.getSharedPreferences("synccal", 0)

	@Before
	fun setUp() {
		TestHost.start()
		source = TestHost.addCalendar("Work", 0)
		target = TestHost.addCalendar("Family", 0)
		// commit() writes at once, so the values are in place before any activity or sync reads
		// them. AUTOSYNC is on, so only payment decides whether a background sync copies.
		preferences.edit().putString("SRC_CALENDAR", source).putString("DST_CALENDAR", target).putBoolean("AUTOSYNC", true).commit()
	}

	private fun addSourceEvent(title: String) = TestHost.app.contentResolver.insert(Events.CONTENT_URI, ContentValues().apply {
		put(Events.CALENDAR_ID, source)
		put(Events.TITLE, title)
		put(Events.DTSTART, 0L)
		put(Events.DTEND, 1L)
	})

	/**
	 * With false, queryEvents returns only the events the sync copied and not the target's own
	 * ones, as SyncTest's counts show.
	 */
	private fun copies() = CalendarSyncer.queryEvents(target, TestHost.app.contentResolver, false).map { it.title }

	/** The background sync as JobSchedulerIntentService runs it: the purchase check, then runSync on its thread. */
	private fun backgroundSync() {
		SyncRunner.INSTANCE.checkPurchases(TestHost.app)
		val worker = thread { SyncRunner.INSTANCE.runSync(TestHost.app) }
		// Polls every 5 ms until runSync has ended or sits in a timed wait. idle then pumps the
		// main looper until the worker is done, giving up after 5 s.
		while (worker.isAlive && worker.state != Thread.State.TIMED_WAITING) Thread.sleep(5)
		TestHost.idle { !worker.isAlive }
	}

	@Test
	fun theBannerShowsThePriceAndBuyingStaysUnpaidUntilATestCompletesThePurchase() {
		val activity = TestHost.launchMain().get()
		val price = activity.requireViewById<TextView>(R.id.text_price)
		TestHost.idle { price.text.contains("$1.99") }
		assertEquals("Buy for $1.99", activity.requireViewById<TextView>(R.id.button_buy).text.toString())
		activity.requireViewById<View>(R.id.button_buy).performClick()
		// The BillingClient here ends every purchase flow as cancelled, so after the click the
		// banner must still show and nothing may be unlocked.
		TestHost.idle { true }
		val banner = activity.requireViewById<View>(R.id.layout_purchase)
		assertEquals(View.VISIBLE, banner.visibility)
		assertEquals(View.GONE, activity.requireViewById<View>(R.id.layout_unlocked).visibility)

		// Calls the listener of the client the activity built, on this thread, so the banner and
		// the started service can be checked without idling.
		BillingClient.completePurchaseForTest("autosync")
		assertEquals(View.GONE, banner.visibility)
		assertEquals(View.VISIBLE, activity.requireViewById<View>(R.id.layout_unlocked).visibility)
		val service = shadowOf(activity).nextStartedService
		assertEquals(SyncService::class.java.name, service.component!!.className)
		assertEquals("com.prilelia.synccal.UPDATE_PURCHASED", service.action)

		// A second launch finds the purchase still in BillingClient's static list. Waiting for a
		// price text gives its purchase query time to finish before the banner is checked.
		val again = TestHost.launchMain().get()
		TestHost.idle { again.requireViewById<TextView>(R.id.text_price).text.isNotEmpty() }
		assertEquals(View.GONE, again.requireViewById<View>(R.id.layout_purchase).visibility)
	}

	@Test
	fun theTrialButtonStartsAnHourAndUnlocks() {
		val activity = TestHost.launchMain().get()
		val trial = activity.requireViewById<TextView>(R.id.button_trial)
		trial.performClick()
		val end = preferences.getLong("CFG_TRIAL_END", 0)
		// One hour is 3,600,000 ms; the 10 s of slack covers the time between the click and this
		// read.
		assertTrue(end - System.currentTimeMillis() in 3_590_000..3_600_000)
		assertTrue(trial.text.toString(), trial.text.matches(Regex("Trial: (59|60) minutes left")))
		assertEquals(View.VISIBLE, activity.requireViewById<View>(R.id.layout_unlocked).visibility)
	}

	@Test
	fun duringTheTrialABackgroundSyncRunsOncePerInterval() {
		preferences.edit().putLong("CFG_TRIAL_END", System.currentTimeMillis() + 60_000).commit()
		addSourceEvent("Standup")
		// lastSyncTime starts at 0, so this first run copies Standup. The second run falls in the
		// same interval and must not copy Review.
		SyncRunner.INSTANCE.runSync(TestHost.app)
		assertEquals(listOf("Standup"), copies())
		addSourceEvent("Review")
		SyncRunner.INSTANCE.runSync(TestHost.app)
		assertEquals(listOf("Standup"), copies())
	}

	@Test
	fun afterTheTrialABackgroundSyncWritesNothingUnpaid() {
		// The trial ended 1 ms ago and no purchase exists, so the sync must write nothing.
		preferences.edit().putLong("CFG_TRIAL_END", System.currentTimeMillis() - 1).commit()
		addSourceEvent("Standup")
		backgroundSync()
		assertEquals(emptyList<String>(), copies())
	}

	@Test
	fun afterTheTrialABackgroundSyncRunsWhenThePurchaseCheckSaysPurchased() {
		// TestHost.start() cleared lastClient, so this only stores the purchase. The purchase
		// check in backgroundSync can find it only through queryPurchasesAsync.
		BillingClient.completePurchaseForTest("autosync")
		addSourceEvent("Standup")
		backgroundSync()
		assertEquals(listOf("Standup"), copies())
	}
}
