/*
 * Posts to the main looper, so every action runs on the main thread whichever thread calls
 * debounce.
 */
package util

import android.os.Handler
import android.os.Looper

/**
 * Runs an action once calls have been quiet for delayMillis; an action that a newer call replaces
 * is dropped, and its onDropped runs instead.
 */
class Debouncer(private val delayMillis: Long) {
	private val handler = Handler(Looper.getMainLooper())
	private var pending: Runnable? = null
	private var pendingDropped: (() -> Unit)? = null

	@Synchronized
	fun debounce(action: () -> Unit, onDropped: () -> Unit) {
		pending?.let {
			handler.removeCallbacks(it)
			// onDropped runs at once on the calling thread, not on the main thread.
			pendingDropped?.invoke()
		}
		val runnable = Runnable {
			// Once pending is cleared, a later call drops nothing.
			synchronized(this) { pending = null }
			action()
		}
		pending = runnable
		pendingDropped = onDropped
		handler.postDelayed(runnable, delayMillis)
	}
}
