/*
 * Prepares each Robolectric test as if a fresh process had started on a device. It clears the
 * statics of the app, BillingClient, WorkManager and androidx startup, then registers the calendar
 * provider and the startup provider. Tests call start() first, then addCalendar, then launchMain.
 * launchMain resolves the launcher activity, builds MainActivity and answers its permission
 * request. idle pumps the main looper between steps, so work posted from other threads reaches the
 * main thread before the assertions run.
 */
package com.prilelia.synccal

import android.app.Activity
import android.app.Application
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.CalendarContract
import androidx.core.app.JobIntentService
import app.billing.BillingUtil
import com.android.billingclient.api.BillingClient
import com.prilelia.synccal.log.LogHolder
import com.prilelia.synccal.log.SyncLoggerHolder
import dao.GenericDAO
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import org.robolectric.RuntimeEnvironment
import com.android.providers.calendar.CalendarProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The host's part, as a device plays it: its calendar provider, WorkManager's start, the user's taps on "allow". */
object TestHost {
	/**
	 * Read on every use, because Robolectric gives each test its own Application.
	 */
	val app: Application get() = RuntimeEnvironment.getApplication()

	/** A new process for each test: the host's registrations, and the statics that a process would start without. */
	fun start() {
		(field(JobIntentService::class.java, "sClassWorkEnqueuer").get(null) as MutableMap<*, *>).clear()
		// Robolectric can keep classes loaded between tests, so each singleton and cached client
		// is set to null, as in a process that has just started.
		for ((owner, name) in listOf(BillingUtil::class.java to "instance", GenericDAO::class.java to "instance",
				LogHolder::class.java to "logger", SyncRunner::class.java to "purchased", BillingClient::class.java to "lastClient",
				WorkManagerImpl::class.java to "sDelegatedInstance", WorkManagerImpl::class.java to "sDefaultInstance",
				AppInitializer::class.java to "sInstance"))
			field(owner, name).set(null, null)
		// Resets the flags to false and lastSyncTime to 0, so the first sync of a test is not held
		// back by an earlier test's run.
		for ((owner, name) in listOf(SyncRunner::class.java to "checkStarted", SyncRunner::class.java to "purchaseChecked",
				SyncService::class.java to "serviceRunning"))
			field(owner, name).setBoolean(null, false)
		field(SyncRunner::class.java, "lastSyncTime").setLong(null, 0)
		SyncRunner.getRunAfterPurchaseCheckList().clear()
		(field(BillingClient::class.java, "purchases").get(null) as MutableList<*>).clear()
		SyncLoggerHolder.instance.logger.clear()
		// A new provider per test replaces any provider an earlier test registered for this
		// authority, such as SyncTest's provider that returns no cursors.
		Robolectric.setupContentProvider(CalendarProvider::class.java, CalendarContract.AUTHORITY)
		// Registering androidx startup under the app's authority lets WorkManager initialise the
		// way the manifest would start it.
		Robolectric.setupContentProvider(InitializationProvider::class.java, "com.prilelia.synccal.androidx-startup")
	}

	/**
	 * Returns the new calendar's id as a string. By default the calendar is owned, so it can be
	 * written to.
	 */
	fun addCalendar(name: String, color: Int, accessLevel: Int = CalendarContract.Calendars.CAL_ACCESS_OWNER): String =
		app.contentResolver.insert(CalendarContract.Calendars.CONTENT_URI, ContentValues().apply {
			put(CalendarContract.Calendars.NAME, name)
			put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name)
			put(CalendarContract.Calendars.CALENDAR_COLOR, color)
			put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, accessLevel)
		})!!.lastPathSegment!!

	/**
	 * getDeclaredField finds only fields declared on that exact class, and throws
	 * NoSuchFieldException if a name no longer matches.
	 */
	private fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }

	/** MainActivity as the launcher starts it; with grant, the user allows every permission it asks for. */
	fun launchMain(grant: Boolean = true): ActivityController<MainActivity> {
		val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
		// first() throws if the manifest has no launcher activity for this package.
		val info = app.packageManager.queryIntentActivities(intent, 0).first().activityInfo
		intent.setClassName(info.packageName, info.name)
		val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
		// setup() has already run, so the activity's permission request is pending and gets
		// answered here.
		answerPermissions(controller.get(), grant)
		return controller
	}

	/** The system's permission screen answers the activity's last request: all allowed, or all denied. */
	fun answerPermissions(activity: Activity, grant: Boolean) {
		// Requires that the activity asked for permissions; every permission asked for is answered
		// the same way.
		val permissions = shadowOf(activity).lastRequestedPermission.requestedPermissions
		if (grant) shadowOf(app).grantPermissions(*permissions)
		val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
		// The answer arrives as the activity result of the request. It carries the extras under
		// which the platform's permission screen returns the names and results.
		shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent()
			.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
			.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(permissions.size) { result }))
		idle { true }
	}

	/** Runs the main looper, and waits for other threads' work, until done() holds (at most 5 s). */
	fun idle(done: () -> Boolean) {
		// Sleeps 20 ms before each looper pass so other threads can post their work. The loop runs
		// at least once, and after 5000 ms it simply returns, leaving the caller's assertion to
		// fail.
		val end = System.currentTimeMillis() + 5000
		do {
			Thread.sleep(20)
			shadowOf(Looper.getMainLooper()).idle()
		} while (!done() && System.currentTimeMillis() < end)
	}
}
