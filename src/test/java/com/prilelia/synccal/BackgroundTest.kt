/*
 * Robolectric tests of the background paths: how SyncService schedules alarms and jobs from the
 * stored interval, which actions it and JobSchedulerIntentService act on, how WatchCalendarService
 * collapses provider changes into one job, and how boot and update restart scheduling. setUp
 * stores two new calendars as the single pair with auto-sync on and inserts one source event. Any
 * sync that runs therefore leaves exactly one copy, which copies() counts.
 */
package com.prilelia.synccal

import android.app.AlarmManager
import android.app.job.JobScheduler
import android.content.ContentValues
import android.content.Intent
import android.os.Looper
import android.provider.CalendarContract.Events
import androidx.core.app.JobIntentService
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import java.util.UUID
import androidx.work.WorkManager
import app.calendar.ReminderInterval
import com.prilelia.synccal.log.LogHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
	private lateinit var source: String
	private lateinit var target: String
	private val preferences get() = TestHost.app.getSharedPreferences("synccal", 0)
	private val jobs get() = TestHost.app.getSystemService(JobScheduler::class.java)!!

	@Before
	fun setUp() {
		TestHost.start()
		source = TestHost.addCalendar("Work", 0)
		target = TestHost.addCalendar("Family", 0)
		preferences.edit().putString("SRC_CALENDAR", source).putString("DST_CALENDAR", target).putBoolean("AUTOSYNC", true)
			.putLong("CFG_TRIAL_END", System.currentTimeMillis() + 60_000).commit()
		TestHost.app.contentResolver.insert(Events.CONTENT_URI, ContentValues().apply {
			put(Events.CALENDAR_ID, source)
			put(Events.TITLE, "Standup")
		})
	}

	/** The job scheduler's part: the service's work handed over. */
	private fun handWork(service: JobIntentService, action: String) =
		JobIntentService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java).apply { isAccessible = true }
			.invoke(service, Intent(action))

	/**
	 * queryEvents with source false counts only rows carrying a _SYNC_ID, which are copies.
	 */
	private fun copies() = CalendarSyncer.queryEvents(target, TestHost.app.contentResolver, false).size

	private fun backgroundLog() = LogHolder.companion.obtainLogger(TestHost.app)
		.getMessages { LogHolder.LogCategory.values()[it] }.map { (it as com.prilelia.synccal.log.SyncLogger.LogEntry).message }

	@Test
	fun checkSyncMethodSchedulesTheAlarmAndTheJobAtTheStoredInterval() {
		// Stored before the service is created, because create alone must schedule. 60 min gives
		// 60 × 60 × 1000 = 3,600,000 ms for both the repeating alarm and job 3's minimum latency.
		preferences.edit().putInt("AUTOSYNC_INTERVAL", ReminderInterval.EVERY60MIN.index).commit()
		val service = Robolectric.buildService(SyncService::class.java).create().get()
		val alarms = shadowOf(TestHost.app.getSystemService(AlarmManager::class.java))
		assertEquals(3_600_000L, alarms.peekNextScheduledAlarm()!!.intervalMs)
		assertEquals(3_600_000L, jobs.getPendingJob(3)!!.minLatencyMillis)
		assertEquals(JobSchedulerService::class.java.name, jobs.getPendingJob(3)!!.service.className)

		preferences.edit().putInt("AUTOSYNC_INTERVAL", ReminderInterval.EVERY12HOURS.index).commit()
		// onHandleWork is protected, so handWork calls it by reflection. This action reschedules
		// from the stored value, now 12 h = 43,200,000 ms, and a single remaining alarm shows the
		// old one was replaced.
		handWork(service, "com.prilelia.synccal.CHECK_SYNC_METHOD")
		assertEquals(1, alarms.scheduledAlarms.size)
		assertEquals(43_200_000L, alarms.peekNextScheduledAlarm()!!.intervalMs)
		val autoSync = shadowOf(alarms.peekNextScheduledAlarm()!!.operation).savedIntent
		assertEquals("com.prilelia.synccal.AUTO_SYNC", autoSync.action)
	}

	@Test
	fun syncServiceRunsTheSyncForAutoSyncAndIgnoresOtherActions() {
		val service = Robolectric.buildService(SyncService::class.java).create().get()
		// An unknown action must not sync, so no copy exists until AUTO_SYNC copies the one source
		// event.
		handWork(service, "com.prilelia.synccal.SOMETHING_ELSE")
		assertEquals(0, copies())
		handWork(service, "com.prilelia.synccal.AUTO_SYNC")
		assertEquals(1, copies())
		assertTrue(backgroundLog().contains("runSync running"))
	}

	@Test
	fun theImmediateIntervalStartsTheWatchingServiceInsteadOfAnAlarm() {
		preferences.edit().putInt("AUTOSYNC_INTERVAL", ReminderInterval.IMMEDIATELY.index).commit()
		// With the immediate interval, creating the service starts the watching service and sets
		// no alarm.
		Robolectric.buildService(SyncService::class.java).create()
		assertEquals(WatchCalendarService::class.java.name, shadowOf(TestHost.app).nextStartedService.component!!.className)
		assertNull(shadowOf(TestHost.app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm())
	}

	@Test
	fun theWatchingServiceShowsItsNotificationAndQueuesOneSyncAfterChangesSettle() {
		// onStartCommand with the toast extra must show the started toast and go to the foreground
		// on the low-importance syncchannel.
		val controller = Robolectric.buildService(WatchCalendarService::class.java,
			Intent().putExtra(WatchCalendarService.showToastExtra, true)).create().startCommand(0, 1)
		assertEquals(TestHost.app.getString(R.string.startedbgservicetoast), ShadowToast.getTextOfLatestToast())
		val notification = shadowOf(controller.get()).lastForegroundNotification
		assertEquals("syncchannel", notification.channelId)

		// Clears the jobs scheduled so far, so job 1 below can only come from the provider
		// changes.
		jobs.cancelAll()
		// Two inserts 10 s apart restart the quiet period, so no job exists yet; idling 6 s more
		// lets it fire. Both checks hold only if the quiet period is longer than 10 s and at most
		// 16 s.
		repeat(2) {
			TestHost.app.contentResolver.insert(Events.CONTENT_URI, ContentValues().apply { put(Events.CALENDAR_ID, target) })
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
		}
		assertNull(jobs.getPendingJob(1))
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
		assertEquals(SyncService::class.java.name, jobs.getPendingJob(1)!!.service.className)

		// Destroying the service must unregister its observer on the events URI.
		controller.destroy()
		assertTrue(shadowOf(TestHost.app.contentResolver).getContentObservers(Events.CONTENT_URI).isEmpty())
	}

	@Test
	fun theScheduledJobHandsTheSyncOnAndSchedulesItselfAgain() {
		val jobService = Robolectric.buildService(JobSchedulerService::class.java).create().get()
		// Returning false tells the scheduler the work ended on return; the job hands the sync to
		// job 2 and schedules itself again as job 3.
		assertEquals(false, jobService.onStartJob(null))
		assertEquals(JobSchedulerIntentService::class.java.name, jobs.getPendingJob(2)!!.service.className)
		assertEquals(JobSchedulerService::class.java.name, jobs.getPendingJob(3)!!.service.className)

		val intentService = Robolectric.buildService(JobSchedulerIntentService::class.java).create().get()
		handWork(intentService, "OTHER")
		assertEquals(0, copies())
		handWork(intentService, JobSchedulerIntentService.RUN_SYNC_ACTION)
		assertEquals(1, copies())
		assertTrue(backgroundLog().contains("JobSchedulerIntentService run sync"))
	}

	@Test
	fun bootAndUpdateEnqueueTheStartupWorkerWhichChecksTheSyncMethodTwoMinutesLater() {
		val workManager = WorkManager.getInstance(TestHost.app)
		fun startupWork() = workManager.getWorkInfosByTag(StartupSyncWorker::class.java.name).get()
		// TIME_SET enqueues nothing, while BOOT_COMPLETED and MY_PACKAGE_REPLACED each enqueue one
		// worker tagged with its class name, hence 2.
		BootReceiver().onReceive(TestHost.app, Intent("android.intent.action.TIME_SET"))
		assertEquals(0, startupWork().size)
		BootReceiver().onReceive(TestHost.app, Intent("android.intent.action.BOOT_COMPLETED"))
		BootReceiver().onReceive(TestHost.app, Intent("android.intent.action.MY_PACKAGE_REPLACED"))
		assertEquals(2, startupWork().size)
		fun scheduled() = jobs.allPendingJobs.filter { it.service.className.endsWith("SystemJobService") }
		// Waits until WorkManager has put the work into a SystemJobService job; the 110 to 120 s
		// window allows for time passed since enqueueing against a two-minute delay.
		TestHost.idle { scheduled().isNotEmpty() }
		assertTrue(scheduled().first().minLatencyMillis in 110_000L..120_000L)

		jobs.cancelAll()
		val impl = workManager as WorkManagerImpl
		// Hand-built parameters let doWork be called directly; both updater callbacks throw, so
		// the test fails if the worker uses them.
		val worker = StartupSyncWorker(TestHost.app, WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(),
			WorkerParameters.RuntimeExtras(), 1, 0, impl.configuration.executor, impl.workTaskExecutor,
			impl.configuration.workerFactory, { _, _, _ -> throw UnsupportedOperationException() },
			{ _, _, _ -> throw UnsupportedOperationException() }))
		assertEquals(ListenableWorker.Result.success(), worker.doWork())
		assertEquals(SyncService::class.java.name, jobs.getPendingJob(1)!!.service.className)
	}

	@Test
	fun theIntervalLookupMapsImmediatelyToFifteenMinutesAndRefusesUnknownIndexes() {
		preferences.edit().putInt("AUTOSYNC_INTERVAL", ReminderInterval.EVERY30MIN.index).commit()
		// EVERY30MIN maps to itself, IMMEDIATELY is reported as EVERY15MIN, and index 9, which
		// matches no interval, throws NoSuchElementException.
		assertEquals(ReminderInterval.EVERY30MIN, SyncService.loadInterval(TestHost.app))
		preferences.edit().putInt("AUTOSYNC_INTERVAL", ReminderInterval.IMMEDIATELY.index).commit()
		assertEquals(ReminderInterval.EVERY15MIN, SyncService.loadInterval(TestHost.app))
		preferences.edit().putInt("AUTOSYNC_INTERVAL", 9).commit()
		assertTrue(runCatching { SyncService.loadInterval(TestHost.app) }.exceptionOrNull() is NoSuchElementException)
	}
}
