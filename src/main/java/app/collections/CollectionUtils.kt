package app.collections

/**
 * Copies the elements of the given collection into a new array.
 *
 * An empty collection yields a shared empty array.
 *
 * @return An [Array<Any?>] object.
 */
public fun toArray(collection: Collection<*>): Array<Any?> {
    // The reported size only sizes the first array; iteration may yield fewer or more elements,
    // and both cases are handled below.
    val size = collection.size
    if (size == 0) {
        return EMPTY_ARRAY
    }
    val iterator = collection.iterator()
    // A non-zero size with no elements yields the shared empty array.
    if (!iterator.hasNext()) {
        return EMPTY_ARRAY
    }
    var result = arrayOfNulls<Any?>(size)
    var i = 0
    while (true) {
        val count = i + 1
        result[i] = iterator.next()
        if (count < result.size) {
            if (!iterator.hasNext()) {
                // Fewer elements than the reported size: trim to the count actually read.
                return result.copyOf(count)
            }
            i = count
        } else {
            // The array grows ~50% each time (size*3/2).
            if (!iterator.hasNext()) {
                return result
            }
            // Parses as (count * 3 + 1) ushr 1; for 4 this gives 13 ushr 1 = 6. ushr keeps a sum
            // that overflows Int positive.
            var newSize = count * 3 + 1 ushr 1
            // Growth overflowed or stalled: jump to the cap, or throw once already at it.
            if (newSize <= count) {
                if (count >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                newSize = Int.MAX_VALUE - 2
            }
            result = result.copyOf(newSize)
            i = count
        }
    }
}

/**
 * Transforms given collection into the array of its elements.
 *
 * The operation is _shallow-copy_ one and the resulting array may be type-unsafe.
 * If [array] has room to spare, the element following the last copied one is set to null.
 *
 * @param array The array into which the elements of the collection are to be stored,
 * if it is big enough; otherwise, a new array of the same runtime type is allocated
 * for this purpose.
 * @return An array containing the elements of the collection.
 * @throws ArrayStoreException If the runtime type of [array] is not a supertype of the type of all collection's elements.
 */
public fun toArray(collection: Collection<*>, array: Array<Any?>): Array<Any?> {
    val size = collection.size
    if (size == 0) {
        // An empty collection still nulls the first slot of a non-empty caller array.
        if (array.isNotEmpty()) {
            array[0] = null
        }
        return array
    }

    val iterator = collection.iterator()
    if (!iterator.hasNext()) {
        if (array.isNotEmpty()) {
            array[0] = null
        }
        return array
    }

    // Reflection keeps the runtime element type of [array] when a larger array is needed.
    var result = if (size <= array.size) array else java.lang.reflect.Array.newInstance(array::class.java.componentType, size) as Array<Any?>
    var i = 0
    while (true) {
        result[i++] = iterator.next()
        if (i < result.size) {
            if (!iterator.hasNext()) {
                return if (result === array) {
                    // Only a caller-supplied array with spare room gets the null after the last
                    // element; new arrays are trimmed instead.
                    result.also { array[i] = null } // null terminator
                } else result.copyOf(i)
            }
        } else {
            // The array grows ~50% each time (size*3/2).
            if (!iterator.hasNext()) {
                return result
            }
            // Same growth rule and Int.MAX_VALUE - 2 cap as the single-argument overload.
            val newSize = (i * 3 + 1 ushr 1).let { if (it > i) it else if (i < Int.MAX_VALUE - 2) Int.MAX_VALUE - 2 else throw OutOfMemoryError() }
            result = result.copyOf(newSize)
        }
    }
}

private val EMPTY_ARRAY = emptyArray<Any?>()
