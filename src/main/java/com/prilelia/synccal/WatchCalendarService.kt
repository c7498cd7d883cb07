/*
 * Keeps a service running that watches the device calendar's events and queues an automatic sync
 * job when they change. onStartCommand may show a toast, posts an ongoing notification and enters
 * the foreground on Android O and later, then registers the observer. onDestroy unregisters that
 * observer and leaves the foreground. Each change passes through one shared debouncer before
 * SyncService is given work.
 */
package com.prilelia.synccal

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.database.ContentObserver
import android.os.Binder
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Handler
import android.os.IBinder
import android.provider.CalendarContract
import android.util.Log
import android.widget.Toast

import androidx.core.app.JobIntentService
import androidx.core.app.NotificationCompat

import notification.NotificationChannels
import util.Debouncer

class WatchCalendarService : ToastService() {
    private val binder = CalendarBinder()

    private val debouncer = Debouncer(15000)

    // Calendar changes are debounced before an automatic sync is queued.
    private var calendarObserver: ContentObserver = object : ContentObserver(Handler()) {
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            debouncer.debounce({
                val intent = Intent("com.prilelia.synccal.AUTO_SYNC")
                // JobIntentService expects the same job id (here 1) every time work is enqueued
                // for the same service class.
                JobIntentService.enqueueWork(applicationContext, SyncService::class.java, 1, intent)
            }, { })
        }
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    override fun onDestroy() {
        // Pairs with the registration in onStartCommand, so the observer no longer calls back into
        // a destroyed service.
        contentResolver.unregisterContentObserver(calendarObserver)

        if (SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true)
        }

        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d("SyncCal", "WatchCalendarService onStartCommand")
        // The intent is null when the system restarts this sticky service, so no toast is shown
        // then.
        if (intent != null && intent.getBooleanExtra(showToastExtra, false)) {
            Toast.makeText(this, getString(R.string.startedbgservicetoast), Toast.LENGTH_SHORT).show()
        }

        if (SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannels.createChannels(this)

            val builder: NotificationCompat.Builder = NotificationCompat.Builder(this, "syncchannel")
                    .setContentTitle("SyncCal")
                    .setContentText(getString(R.string.watchingcalendars))
                    .setSmallIcon(R.drawable.icon_notification)
                    .setOngoing(true)
                    .setAutoCancel(false)

            val notificationIntent = Intent(this, MainActivity::class.java)
            // FLAG_IMMUTABLE is only combined on M and later; older versions get
            // FLAG_UPDATE_CURRENT alone.
            val contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, if (SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT)
            builder.setContentIntent(contentIntent)


            // A foreground service's notification id must be nonzero.
            startForeground(1, builder.build())

        }

        // Passing true also reports changes to URIs under the events URI, such as single event
        // rows.
        contentResolver.registerContentObserver(CalendarContract.Events.CONTENT_URI, true, calendarObserver)

        //We want this service to continue running until it is explicitly stopped, so return sticky.
        return START_STICKY
    }

    inner class CalendarBinder : Binder() {

    }

    companion object {
        val showToastExtra = "showToast"
    }

}
