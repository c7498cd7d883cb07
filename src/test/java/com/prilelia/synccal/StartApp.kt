/*
 * Launches the app as the launcher would, with two coloured calendars, then lays the main window
 * out at 1080 by 1920. It prints every visible text and saves a PNG of the screen.
 */
package com.prilelia.synccal

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README): the app as Android starts it, on Robolectric, with two calendars on the device.
 * Prints the main screen's visible texts and writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
	@Test
	fun start() {
		TestHost.start()
		TestHost.addCalendar("Work", 0xFF1E88E5.toInt())
		TestHost.addCalendar("Family", 0xFF43A047.toInt())
		val activity = TestHost.launchMain().get()
		TestHost.idle { activity.findViewById<TextView>(app.calendar.DrawableIds.toolbar) != null }
		val root = activity.window.decorView
		// Exact specs force the 1080 by 1920 size that the bitmap below is drawn at.
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
		root.layout(0, 0, 1080, 1920)
		printTexts(root)
		val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
		root.draw(Canvas(bitmap))
		// The target folder must already exist, or FileOutputStream fails to open the file.
		File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
		println("Screenshot: target/main-screen.png")
	}

	private fun printTexts(view: View) {
		// A view that is not VISIBLE is skipped along with its whole subtree, so only what is on
		// screen gets printed.
		if (view.visibility != View.VISIBLE) return
		if (view is TextView && view.text.isNotEmpty()) println("[${view.javaClass.simpleName}] ${view.text}")
		if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
	}
}
