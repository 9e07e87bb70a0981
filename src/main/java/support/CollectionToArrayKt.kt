package support

/**
 * Implementation of `toTypedArray()` method for collections.
 */

private val EMPTY_ARRAY: Array<Any?> = arrayOfNulls<Any>(0)

/**
 * Copies the elements into a new array. The iterator, not size, decides the length, so the result
 * stays correct if the collection changes while it is being read.
 */
fun Collection<*>.toArray(): Array<Any?> {
    if (size == 0)
        return EMPTY_ARRAY

    // size can be non-zero while the iterator yields nothing, so emptiness is checked again here.
    val then = iterator()
    if (!then.hasNext())
        return EMPTY_ARRAY
    var elementData = arrayOfNulls<Any?>(size)
    var index = 0
    while (true) {
        elementData[index++] = then.next()
        if (index >= elementData.size) {
            if (!then.hasNext())
                return elementData
            // Lets grow the array by 50% - heuristics
            var newCap = ((index * 3) + 1).ushr(1)
            if (newCap <= index) {
                if (index >= Integer.MAX_VALUE - 2)
                    throw OutOfMemoryError()
                newCap = Integer.MAX_VALUE - 2
            }
            elementData = elementData.copyOf(newCap)
        } else if (!then.hasNext()) { // Very rare case if collection has shrunk while we were iterating
            // Fewer elements than size were read, so the array is trimmed to the count actually
            // copied.
            return elementData.copyOf(index)
        }
    }
}

@Suppress("UNCHECKED_CAST")
fun <T> Collection<*>.toTypedArray(array: Array<T>): Array<T> {
    val size = this.size
    if (size == 0) {
        if (array.isNotEmpty())
            // A null right after the last element marks the end in the caller's array, as with
            // Java's toArray(T[]).
            array[0] = null as T
        return array
    }

    val then = iterator()
    if (!then.hasNext()) {
        if (array.isNotEmpty())
            array[0] = null as T
        return array
    }

    var elementData: Array<T>
    // The caller's array is reused when it is large enough. Otherwise a new array with the same
    // component type is created through reflection.
    elementData = if (size <= array.size) array else java.lang.reflect.Array.newInstance(
        array::class.java.componentType!!, size
    ) as Array<T>

    // In this moment array is already allocated, loop copying elements to the array
    var index = 0

    while (true) {
        elementData[index++] = then.next() as T
        if (index >= elementData.size) {
            if (!then.hasNext())
                return elementData
            // Lets grow the array by 50% - heuristics
            var newCap = ((index * 3) + 1).ushr(1)
            if (newCap <= index) {
                if (index >= Integer.MAX_VALUE - 2)
                    throw OutOfMemoryError()
                newCap = Integer.MAX_VALUE - 2
            }
            elementData = elementData.copyOf<T>(newCap) as Array<T>
        } else if (!then.hasNext()) {
            // Very rare case if collection has shrunk while we were iterating
            if (elementData === array) {
                // When the caller's array was reused, the slot after the last element is set to
                // null instead of copying.
                @Suppress("UNCHECKED_CAST")
                (array as Array<Any?>)[index] = null
                return array
            }
            return elementData.copyOf<T>(index) as Array<T>
        }
    }
}
