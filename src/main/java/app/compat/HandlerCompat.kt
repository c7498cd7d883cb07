/*
 * Builds Handlers on a Looper, asynchronous when requested and the platform allows it, and wraps
 * one on the main looper as a coroutine dispatcher.
 */
package app.compat

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import kotlinx.coroutines.android.HandlerDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher

/**
 * Null when building the handler or its dispatcher throws, so callers must check before use.
 */
val MAIN_DISPATCHER: HandlerDispatcher? = runCatching {
    createHandler(Looper.getMainLooper(), async = true).asCoroutineDispatcher()
}.getOrNull()

// Choreographer
@Volatile
private var choreographer: Choreographer? = null

fun createHandler(looper: Looper, async: Boolean): Handler {
    if (async) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From Android P the static Handler.createAsync is called reflectively, so invoke gets
            // null as receiver.
            return Handler::class.java.getDeclaredMethod(
                "createAsync",
                Looper::class.java
            ).invoke(null, looper) as Handler
        }
        try {
            // Before P, passing true as the last constructor argument asks for an asynchronous
            // handler.
            val constructor = Handler::class.java.getDeclaredConstructor(
                Looper::class.java, Handler.Callback::class.java, Boolean::class.javaPrimitiveType
            )
            return constructor.newInstance(looper, null, true)
        } catch (_: NoSuchMethodException) {
            // Hidden constructor absent. Fall back to non-async constructor.
        }
    }
    // Reached when async is false or the hidden constructor is missing.
    return Handler(looper)
}
