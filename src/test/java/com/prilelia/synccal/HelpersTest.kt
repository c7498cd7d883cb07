/*
 * Unit tests of small helpers: the collection-to-array copy, the ISO 8601 duration parser,
 * ListDiffer's matching order, and which looper handlers and the main dispatcher use.
 */
package com.prilelia.synccal

import android.os.Looper
import app.calendar.DurationParser
import app.collections.toArray
import app.compat.MAIN_DISPATCHER
import app.compat.createHandler
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.coroutines.EmptyCoroutineContext

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
	/** A collection whose size() is not what its iterator yields. */
	private class Lying(private val reported: Int, private val items: List<String>) : AbstractCollection<String>() {
		override val size get() = reported
		override fun iterator() = items.iterator()
	}

	@Test
	fun toArrayCopiesWhateverTheIteratorYields() {
		// Empty input gives the very same array object both times.
		assertSame(toArray(emptyList<Any>()), toArray(emptyList<Any>()))
		// The copy follows the iterator, not size(): 3 reported with 1 item gives one element, and
		// 2 reported with 5 items gives all 5.
		assertArrayEquals(arrayOf("a"), toArray(Lying(3, listOf("a"))))
		assertArrayEquals(arrayOf("a", "b", "c", "d", "e"), toArray(Lying(2, listOf("a", "b", "c", "d", "e"))))

		val roomy = arrayOf<Any?>("x", "x", "x", "x")
		// A large enough array is filled in place and returned; the slot after the last element
		// becomes null, and later slots keep their values.
		assertSame(roomy, toArray(listOf("a", "b"), roomy))
		assertArrayEquals(arrayOf("a", "b", null, "x"), roomy)
		val small = arrayOf<String?>() as Array<Any?>
		// An array that is too small yields a new one with the same runtime component type, String
		// here.
		val grown = toArray(listOf("a", "b"), small)
		assertEquals(Array<String>::class.java, grown.javaClass)
		assertArrayEquals(arrayOf("a", "b"), grown)
		assertNull(toArray(emptyList<Any>(), arrayOf<Any?>("x"))[0])
	}

	@Test
	fun durationParserCountsDaysWeeksAndTimeInMinutes() {
		// 15 days × 1440 + 5 h × 60 = 21,900 minutes; the 20 s are dropped.
		assertEquals(21_900, DurationParser("P15DT5H0M20S").totalMinutes)
		// A week is 10,080 minutes and 90 s adds 1, so seconds are truncated to whole minutes.
		assertEquals(10_080 + 1, DurationParser("P1WT90S").totalMinutes)
		assertEquals(0, DurationParser("P5").totalMinutes)
		assertTrue(runCatching { DurationParser("") }.exceptionOrNull() is StringIndexOutOfBoundsException)
		assertTrue(runCatching { DurationParser("PXD") }.exceptionOrNull() is NumberFormatException)
	}

	@Test
	fun listDifferMatchesEachTargetOnceAndReportsRemovalsLast() {
		val calls = mutableListOf<String>()
		val targets = listOf("a1", "b1", "a2")
		ListDiffer.diff(listOf("a", "c", "a", "a"), targets, object : ListDiffer.DiffCallback {
			override fun areItemsSame(sourceItem: Any, targetItem: Any) = (targetItem as String).startsWith(sourceItem as String)
			override fun onAdded(item: Any) { calls += "add $item" }
			override fun onRemoved(item: Any) { calls += "remove $item" }
			override fun onUpdated(sourceItem: Any, targetItem: Any) { calls += "update $sourceItem $targetItem" }
		})
		// The first a updates a1, c has no match and is added, the second a takes a2 because a1 is
		// used, the last a finds nothing and is added, and the unmatched b1 is removed last.
		assertEquals(listOf("update a a1", "add c", "update a a2", "add a", "remove b1"), calls)
		assertEquals(listOf("a1", "b1", "a2"), targets)
	}

	@Test
	fun handlersAndTheMainDispatcherRunOnTheirLooper() {
		val main = Looper.getMainLooper()
		assertSame(main, createHandler(main, async = true).looper)
		assertSame(main, createHandler(main, async = false).looper)
		var ranOn: Looper? = null
		MAIN_DISPATCHER!!.dispatch(EmptyCoroutineContext, Runnable { ranOn = Looper.myLooper() })
		shadowOf(main).idle()
		assertSame(main, ranOn)
	}
}
