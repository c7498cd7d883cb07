package com.prilelia.synccal

import android.app.Application
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.CalendarContract
import androidx.startup.InitializationProvider
import org.robolectric.RuntimeEnvironment
import com.android.providers.calendar.CalendarProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The host's part, as a device plays it: its calendar provider, WorkManager's start, the user's taps on "allow". */
object TestHost {
	val app: Application get() = RuntimeEnvironment.getApplication()

	fun start() {
		Robolectric.setupContentProvider(CalendarProvider::class.java, CalendarContract.AUTHORITY)
		Robolectric.setupContentProvider(InitializationProvider::class.java, "com.prilelia.synccal.androidx-startup")
	}

	fun addCalendar(name: String, color: Int, accessLevel: Int = CalendarContract.Calendars.CAL_ACCESS_OWNER): String =
		app.contentResolver.insert(CalendarContract.Calendars.CONTENT_URI, ContentValues().apply {
			put(CalendarContract.Calendars.NAME, name)
			put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name)
			put(CalendarContract.Calendars.CALENDAR_COLOR, color)
			put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, accessLevel)
		})!!.lastPathSegment!!

	/** MainActivity as the launcher starts it; with grant, the user allows every permission it asks for. */
	fun launchMain(grant: Boolean = true): ActivityController<MainActivity> {
		val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
		val info = app.packageManager.queryIntentActivities(intent, 0).first().activityInfo
		intent.setClassName(info.packageName, info.name)
		val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
		val request = shadowOf(controller.get()).lastRequestedPermission
		if (grant) shadowOf(app).grantPermissions(*request.requestedPermissions)
		val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
		controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
			IntArray(request.requestedPermissions.size) { result })
		idle { true }
		return controller
	}

	/** Runs the main looper, and waits for other threads' work, until done() holds (at most 5 s). */
	fun idle(done: () -> Boolean) {
		val end = System.currentTimeMillis() + 5000
		do {
			Thread.sleep(20)
			shadowOf(Looper.getMainLooper()).idle()
		} while (!done() && System.currentTimeMillis() < end)
	}
}
