/*
 * Runs queued sync work and keeps automatic sync on one of two paths chosen by the stored
 * interval: a continuously running WatchCalendarService for IMMEDIATELY, or a repeating wake-up
 * alarm that re-sends AUTO_SYNC plus a persisted JobScheduler job otherwise. Work arrives through
 * enqueueWork, and onHandleWork dispatches by action to SyncRunner or scheduleAutoSync. onCreate
 * must build pendingIntentAutoSync before its own scheduleAutoSync call, which cancels and re-arms
 * the alarm with it. The companion's serviceRunning flag is shared by every instance in the
 * process.
 */
package com.prilelia.synccal

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.core.app.JobIntentService
import androidx.core.app.NotificationCompat
import app.calendar.DelayedUpdater
import app.calendar.DimenIds
import app.calendar.ReminderInterval
import app.calendar.StringIds
import notification.NotificationChannels
import com.prilelia.synccal.log.LogHolder
import com.prilelia.synccal.log.SyncLoggerHolder

class SyncService : JobIntentService() {
	
	private val syncDelay = DelayedUpdater(5000)
	
	private lateinit var pendingIntentAutoSync: PendingIntent
	
	/**
	 * Interval applied by this instance's last scheduleAutoSync run; a new instance starts at
	 * null, so its first call always reschedules.
	 */
	private var lastInterval: ReminderInterval? = null
	
	override fun onHandleWork(intent: Intent) {
		Log.d("SyncCal", "onHandleWork ${intent.action}")
		when (intent.action) {
			"com.prilelia.synccal.AUTO_SYNC" -> SyncRunner.INSTANCE.runSync(applicationContext)
			"com.prilelia.synccal.UPDATE_PURCHASED" -> SyncRunner.INSTANCE.checkPurchases(applicationContext)
			"com.prilelia.synccal.CHECK_SYNC_METHOD" -> this.scheduleAutoSync(this)
		}
	}
	
	fun scheduleAutoSync(context: Context) {
		// The stored interval itself: loadInterval never gives IMMEDIATELY, the watching service's interval.
		var interval = storedInterval(context)
		
		if (lastInterval == null || lastInterval != interval) {
			val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
			
			
			// Leaving IMMEDIATELY stops the watching service before the alarm path below takes
			// over.
			if (serviceRunning && interval != ReminderInterval.IMMEDIATELY) {
				val stopServiceIntent = Intent(this, WatchCalendarService::class.java)
				this.stopService(stopServiceIntent)
			}
			
			if (!serviceRunning && interval == ReminderInterval.IMMEDIATELY) {
				try {
					Log.d("SyncCal", "startService")
					LogHolder.companion.obtainLogger(applicationContext).log(LogHolder.LogCategory.GENERAL, "startService")
					val startServiceIntent = Intent(this, WatchCalendarService::class.java)
					this.startService(startServiceIntent)
					serviceRunning = true
				} catch (e: IllegalStateException) {
					e.printStackTrace()
					Log.d("SyncCal", "IllegalStateException")
					LogHolder.companion.obtainLogger(applicationContext).log(LogHolder.LogCategory.GENERAL, "IllegalStateException")
					interval = ReminderInterval.EVERY15MIN
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						NotificationChannels.createChannels(context)
						val startingIntent = Intent(context, WatchCalendarService::class.java)
						startingIntent.putExtra(ToastService.getShowToastAction(), true)
						(getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(1,
								NotificationCompat.Builder(context, "mainchannel")
										.setContentTitle("SyncCal")
										.setContentText(getString(StringIds.notificationText))
										.setSmallIcon(DimenIds.iconNotification)
										.setAutoCancel(true)
										.setStyle(NotificationCompat.BigTextStyle().bigText(getString(StringIds.notificationDetails)))
										.setContentIntent(
												PendingIntent.getForegroundService(
														context,
														0,
														startingIntent,
														if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
															PendingIntent.FLAG_UPDATE_CURRENT + PendingIntent.FLAG_IMMUTABLE
														} else {
															PendingIntent.FLAG_UPDATE_CURRENT
														}
												)).build())
					}
				}
			}
			
			// Cancelling first means switching to IMMEDIATELY leaves no alarm behind.
			alarmManager.cancel(pendingIntentAutoSync)
			
			if (interval != ReminderInterval.IMMEDIATELY) {
				Log.d("SyncCal", "Start repeat")
				LogHolder.companion.obtainLogger(applicationContext).log(LogHolder.LogCategory.GENERAL, "Start repeat")
				scheduleJob(context)
				// First run one interval from now, then roughly every interval, waking the device
				// if asleep.
				alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
						SystemClock.elapsedRealtime() + interval.intervalMillis, interval.intervalMillis,
						pendingIntentAutoSync)
			}
			// Stores the interval actually applied, so after the fallback above this is EVERY15MIN
			// and a later call that reads IMMEDIATELY again sees a change and retries starting the
			// service.
			lastInterval = interval
		}
	}
	
	override fun onCreate() {
		super.onCreate()

		SyncTrigger.INSTANCE.start(this)

		SyncRunner.INSTANCE.checkPurchases(applicationContext)
		
		// Replaces the constructor's 5000 ms with the SYNC_DELAY preference, which also defaults
		// to 5000.
		syncDelay.setDelayMillis(this.getSharedPreferences("synccal", Context.MODE_PRIVATE).getLong("SYNC_DELAY", 5000))
		
		val autoSyncIntent =
				Intent(applicationContext, SyncService::class.java)
		autoSyncIntent.action = "com.prilelia.synccal.AUTO_SYNC"
		// The same intent, request code 0 and FLAG_UPDATE_CURRENT give every instance the same
		// PendingIntent, so cancel in scheduleAutoSync removes an alarm armed by an earlier
		// instance.
		this.pendingIntentAutoSync = PendingIntent.getService(applicationContext, 0, autoSyncIntent,
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					PendingIntent.FLAG_UPDATE_CURRENT + PendingIntent.FLAG_IMMUTABLE
				} else {
					PendingIntent.FLAG_UPDATE_CURRENT
				})
		
		scheduleAutoSync(this)
	}
	
	companion object {
		
		private var serviceRunning = false
		
		fun enqueueWork(context: Context, work: Intent) {
			JobIntentService.enqueueWork(context, SyncService::class.java, 1, work)
		}
		
		fun storedInterval(context: Context): ReminderInterval {
			val interval = context.getSharedPreferences("synccal", Context.MODE_PRIVATE)
					.getInt("AUTOSYNC_INTERVAL", MainActivity.defaultSyncInterval())
			// first throws NoSuchElementException if no ReminderInterval has the stored index.
			return ReminderInterval.values().first { it.index == interval }
		}
		
		fun loadInterval(context: Context): ReminderInterval {
			val selection = storedInterval(context)
			return if (selection == ReminderInterval.IMMEDIATELY) ReminderInterval.EVERY15MIN else selection
		}
		
		/**
		 * Schedules a one-shot job that runs no earlier than one interval from now and is kept
		 * across reboots; rescheduling with the same id replaces the pending job, and a result of
		 * zero or less is logged as an error.
		 */
		fun scheduleJob(context: Context) {
			val reminderInterval = SyncService.loadInterval(context)
			val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
			// Job id 3: ids 1 and 2 belong to the work of SyncService and JobSchedulerIntentService.
			val builder = JobInfo.Builder(
					3, ComponentName(context, JobSchedulerService::class.java))
			builder.setMinimumLatency(reminderInterval.intervalMillis)
			builder.setPersisted(true)
			val jobInfo = builder.build()
			Log.d("SyncCal", "JobSchedulerService schedule ${reminderInterval.intervalMillis}")
			LogHolder.companion.obtainLogger(context).log(LogHolder.LogCategory.GENERAL, "JobSchedulerService schedule ${reminderInterval.intervalMillis}")
			val resultCode = jobScheduler.schedule(jobInfo)
			if (resultCode <= 0) {
				SyncLoggerHolder.instance.getLogger().log(SyncLoggerHolder.SyncOperation.PREPARE, "JobScheduler error")
				LogHolder.companion.obtainLogger(context).log(LogHolder.LogCategory.GENERAL, "JobScheduler error")
			}
		}
		
	}
	
}
