/*
 * Copies events from each source calendar to its paired target, or in a dry run only counts the
 * changes. startSync reads the pairs and options from shared preferences and runs one PairSync per
 * pair. PairSync reads both calendars with queryEvents, lets ListDiffer pair events with their
 * copies, and then adds, updates or deletes copies and their reminders. Warnings from all pairs
 * are stored unless the run is a dry run.
 */
package com.prilelia.synccal

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Reminders
import app.calendar.CalendarEvent
import app.calendar.DryRunResult
import app.calendar.Reminder
import com.prilelia.synccal.log.SyncLoggerHolder

/**
 * Copies the events of each source calendar into its target calendar through the Calendar provider.
 * A copy holds "<source calendar>:<source event id>" in _SYNC_ID, which ties it to its source event;
 * the target's events without such a tie are never touched.
 */
object CalendarSyncer {
	class MissingCursorException(uri: Uri) : Exception("The provider gave no cursor for $uri")

	/** The CalendarEvent constructor's fields, in its order. */
	private val EVENT_COLUMNS = arrayOf(Events._ID, Events.DTSTART, Events.DTEND, Events.TITLE, Events.EVENT_LOCATION,
		Events.DESCRIPTION, Events.RRULE, Events.RDATE, Events.EVENT_TIMEZONE, Events.EVENT_END_TIMEZONE, Events.DURATION,
		Events.ORIGINAL_ALL_DAY, Events.ORIGINAL_ID, Events.ORIGINAL_INSTANCE_TIME, Events.STATUS, Events.ALL_DAY,
		Events.EXRULE, Events.EXDATE, Events._SYNC_ID, Events.ORIGINAL_SYNC_ID)

	/** The calendar's events; for a target (source false) only the copies that syncs made. */
	fun queryEvents(calendarId: String, resolver: ContentResolver, source: Boolean): List<CalendarEvent> {
		/**
		 * Rows flagged DELETED are left out; for a target, any row with a _SYNC_ID is read, and
		 * PairSync then keeps only the rows with its own prefix.
		 */
		val selection = "${Events.CALENDAR_ID}=? AND ${Events.DELETED}=0" + if (source) "" else " AND ${Events._SYNC_ID} IS NOT NULL"
		val cursor = resolver.query(Events.CONTENT_URI, EVENT_COLUMNS, selection, arrayOf(calendarId), null)
			?: throw MissingCursorException(Events.CONTENT_URI)
		val events = ArrayList<CalendarEvent>()
		cursor.use {
			while (it.moveToNext()) {
				val v = Array(EVENT_COLUMNS.size) { i -> it.getString(i) }
				events += CalendarEvent(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11], v[12],
					v[13], v[14], v[15], v[16], v[17], v[18], v[19])
			}
		}
		return events
	}

	/**
	 * Syncs every calendar pair. With a dryRunResult nothing is written: the counts go into it. A
	 * background run (manual false) syncs only while auto-sync is on. Problems that do not stop the
	 * run are added to the "warnings" set.
	 */
	@Synchronized
	fun startSync(context: Context, manual: Boolean, dryRunResult: DryRunResult? = null) {
		val preferences = context.getSharedPreferences("synccal", 0)
		// A background run with auto-sync off returns before reading anything; a manual run
		// ignores the flag.
		if (!manual && !preferences.getBoolean("AUTOSYNC", false)) {
			return
		}
		val checkboxes = context.getSharedPreferences("checkboxes", 0)
		// Multi mode pairs the two ;-separated lists by index. For example, sources "1;2;3" with
		// targets "4;5" give 1 to 4, 2 to 5 and 3 to "", and run skips that last pair as unset.
		// Extra targets are ignored, and an empty stored string splits into one empty id.
		val pairs = if (checkboxes.getBoolean("CHECK_MULTI_CAL", false)) {
			val targets = preferences.getString("DST_CALENDAR_ARRAY", "")!!.split(";")
			preferences.getString("SRC_CALENDAR_ARRAY", "")!!.split(";").mapIndexed { i, source -> source to targets.getOrElse(i) { "" } }
		} else {
			listOf(preferences.getString("SRC_CALENDAR", "")!! to preferences.getString("DST_CALENDAR", "")!!)
		}
		// Copied because the set from getStringSet must not be modified; earlier warnings stay,
		// and a repeated warning is kept once.
		val warnings = HashSet(preferences.getStringSet("warnings", emptySet())!!)
		for ((source, target) in pairs) {
			try {
				PairSync(context.contentResolver, checkboxes, dryRunResult, warnings, source, target).run()
			} catch (e: MissingCursorException) {
				warnings += "Calendars $source \u2192 $target could not be read"
			}
		}
		if (dryRunResult == null) {
			preferences.edit().putStringSet("warnings", warnings).apply()
		}
	}

	/**
	 * Holds the state for one pair and is built afresh for each pair, so copyIds never carries ids
	 * from another pair; the checkbox options are read once here and hold for the whole pair.
	 */
	private class PairSync(
		val resolver: ContentResolver,
		checkboxes: SharedPreferences,
		val dryRunResult: DryRunResult?,
		val warnings: MutableSet<String>,
		val source: String,
		val target: String
	) {
		/**
		 * Prefix of every _SYNC_ID this pair writes: source 7 and event 42 give "7:42". The colon
		 * keeps source 7 from matching copies of source 70.
		 */
		val tie = "$source:"
		val copied = mapOf(
			Events.TITLE to checkboxes.getBoolean("CHECK_TITLE", true),
			Events.EVENT_LOCATION to checkboxes.getBoolean("CHECK_LOCATION", true),
			Events.DESCRIPTION to checkboxes.getBoolean("CHECK_DESCRIPTION", true))
		val copyReminders = checkboxes.getBoolean("CHECK_REMINDERS", false)
		/** source event id -> id of its copy */
		val copyIds = HashMap<String, String>()
		val logger = SyncLoggerHolder.instance.logger

		fun run() {
			// Checked before any event is read, so a calendar is never copied into itself; exists
			// throws MissingCursorException when the calendars query gives no cursor.
			if (source.isBlank() || target.isBlank() || source == target || !exists(source) || !exists(target)) {
				warnings += "Calendars $source \u2192 $target skipped: each must be set, exist and differ"
				return
			}
			logger.log(SyncLoggerHolder.SyncOperation.PREPARE, "Sync $source \u2192 $target")
			// original events come before their exceptions, so an exception's original has its copy first
			val events = queryEvents(source, resolver, true).sortedBy { it.origId != null }
			val copies = queryEvents(target, resolver, false).filter { it.syncId!!.startsWith(tie) }
			copies.forEach { copyIds[it.syncId!!.removePrefix(tie)] = it.eventId }
			// ListDiffer decides what is added, updated or removed; HelpersTest shows it matches
			// each copy at most once and reports removals after the rest.
			ListDiffer.diff(events, copies, object : ListDiffer.DiffCallback {
				override fun areItemsSame(sourceItem: Any, targetItem: Any) =
					(targetItem as CalendarEvent).syncId == tie + (sourceItem as CalendarEvent).eventId

				override fun onAdded(item: Any) = add(item as CalendarEvent)

				override fun onRemoved(item: Any) = remove(item as CalendarEvent)

				override fun onUpdated(sourceItem: Any, targetItem: Any) =
					update(sourceItem as CalendarEvent, targetItem as CalendarEvent)
			})
		}

		fun exists(calendarId: String): Boolean {
			val cursor = resolver.query(Calendars.CONTENT_URI, arrayOf(Calendars._ID), "${Calendars._ID}=?", arrayOf(calendarId), null)
				?: throw MissingCursorException(Calendars.CONTENT_URI)
			return cursor.use { it.count > 0 }
		}

		/**
		 * Pairs each column except _ID with the event's value, in EVENT_COLUMNS order; drop(1)
		 * leaves out _ID because the copy gets its own row id. Reordering either list puts values
		 * into the wrong columns.
		 */
		fun columns(event: CalendarEvent) = EVENT_COLUMNS.drop(1).zip(listOf(event.dtstart, event.dtend, event.title,
			event.location, event.description, event.rrule, event.rdate, event.eventTimeZone, event.eventEndTimeZone,
			event.duration, event.origAllday, event.origId, event.origInstanceTime, event.status, event.allday,
			event.exrule, event.exdate, event.syncId, event.origSyncId)).toMap()

		/** What the copy of event holds; a field that is not copied keeps the earlier copy's value. */
		fun copyColumns(event: CalendarEvent, previous: CalendarEvent?): Map<String, String?> {
			val values = columns(event).toMutableMap()
			// With title unchecked, a new copy (previous null) gets a null title, while an update
			// keeps the title the copy already has.
			copied.filterValues { !it }.keys.forEach { values[it] = previous?.let { copy -> columns(copy)[it] } }
			// Maps the original's source id to its copy's id; if the original has no copy yet,
			// ORIGINAL_ID is null.
			values[Events.ORIGINAL_ID] = event.origId?.let { copyIds[it] }
			values[Events._SYNC_ID] = tie + event.eventId
			values[Events.ORIGINAL_SYNC_ID] = event.origId?.let { tie + it }
			return values
		}

		fun contentValues(columns: Map<String, String?>) =
			ContentValues().apply { columns.forEach { (column, value) -> put(column, value) } }

		fun add(event: CalendarEvent) {
			// Recurrence exceptions are counted apart from plain additions; update returns during
			// a dry run and counts nothing.
			dryRunResult?.let { if (event.origId == null) it.eventsAdded++ else it.recurrenceExceptions++ }
			if (dryRunResult != null) return
			write("add", event) {
				val values = contentValues(copyColumns(event, null)).apply { put(Events.CALENDAR_ID, target) }
				val uri = resolver.insert(Events.CONTENT_URI, values) ?: throw IllegalStateException("refused")
				val copyId = ContentUris.parseId(uri).toString()
				// Recorded at once, so that exceptions of this event, which sort after it, find
				// this copy's id.
				copyIds[event.eventId] = copyId
				logger.log(SyncLoggerHolder.SyncOperation.ADD, "Added ${event.title} to $target")
				// Reminder queries can throw MissingCursorException, which is not a
				// RuntimeException, so write lets it through to startSync.
				syncReminders(event.eventId, copyId)
			}
		}

		fun remove(copy: CalendarEvent) {
			dryRunResult?.let { it.eventsDeleted++ }
			if (dryRunResult != null) return
			write("delete", copy) {
				resolver.delete(ContentUris.withAppendedId(Events.CONTENT_URI, copy.eventId.toLong()), null, null)
				logger.log(SyncLoggerHolder.SyncOperation.DELETE, "Deleted ${copy.title} from $target")
			}
		}

		fun update(event: CalendarEvent, copy: CalendarEvent) {
			if (dryRunResult != null) return
			write("update", event) {
				val wanted = copyColumns(event, copy)
				// Both maps hold strings, so an unchanged event causes no write; a changed DTSTART
				// alone is enough to make them differ.
				if (wanted != columns(copy)) {
					resolver.update(ContentUris.withAppendedId(Events.CONTENT_URI, copy.eventId.toLong()), contentValues(wanted), null, null)
					logger.log(SyncLoggerHolder.SyncOperation.UPDATE, "Updated ${event.title} in $target")
				}
				syncReminders(event.eventId, copy.eventId)
			}
		}

		/** A row the provider refuses becomes a warning, and the run goes on. */
		fun write(action: String, event: CalendarEvent, block: () -> Unit) {
			try {
				block()
			} catch (e: RuntimeException) {
				warnings += "Could not $action ${event.title} ($source \u2192 $target): ${e.message}"
			}
		}

		fun reminders(eventId: String): List<Reminder> {
			val cursor = resolver.query(Reminders.CONTENT_URI, arrayOf(Reminders._ID, Reminders.MINUTES, Reminders.METHOD),
				"${Reminders.EVENT_ID}=?", arrayOf(eventId), null) ?: throw MissingCursorException(Reminders.CONTENT_URI)
			val reminders = ArrayList<Reminder>()
			cursor.use {
				while (it.moveToNext()) reminders += Reminder(eventId, it.getInt(1), it.getInt(2), it.getLong(0))
			}
			return reminders
		}

		fun syncReminders(sourceId: String, copyId: String) {
			if (!copyReminders) return
			// Compared as sets of (minutes, method), so row ids and duplicates are ignored: two
			// 10-minute alerts of one method make one wanted entry.
			val wanted = reminders(sourceId).map { it.minutes to it.method }.toSet()
			val present = reminders(copyId)
			if (present.map { it.minutes to it.method }.toSet() == wanted) return
			// On any difference, every present reminder is deleted and the wanted set is inserted
			// again, instead of patching single rows.
			present.forEach { resolver.delete(ContentUris.withAppendedId(Reminders.CONTENT_URI, it.reminderId), null, null) }
			wanted.forEach { (minutes, method) ->
				resolver.insert(Reminders.CONTENT_URI, ContentValues().apply {
					put(Reminders.EVENT_ID, copyId)
					put(Reminders.MINUTES, minutes)
					put(Reminders.METHOD, method)
				})
			}
		}
	}
}
