@file:JvmName("d_2")

package c.c.b

private val a: Array<Any?> = arrayOf()

/**
 * Copies the collection into a new array. The size is only a hint, so the loop grows or trims the
 * array when iteration yields more or fewer elements. Empty input returns one shared empty array.
 */
fun a(collection: Collection<*>): Array<Any?> {
    val size = collection.size
    if (size == 0) return a
    val it = collection.iterator()
    if (!it.hasNext()) return a
    var result = arrayOfNulls<Any?>(size)
    var i = 0
    while (true) {
        result[i++] = it.next()
        if (i >= result.size) {
            if (!it.hasNext()) return result
            // grow array by ~1.5 times and continue filling
            // current capacity (result.size >= i) is full
            val newSize = i * 3 + 1 ushr 1 // 1.5 times
            // Example: i = 10 gives 31 ushr 1 = 15. If i * 3 + 1 overflows, newSize is not larger
            // than i, so capacity jumps to Int.MAX_VALUE - 2, or fails when already there.
            result = result.copyOf(if (newSize > i) newSize else {
                if (i < Int.MAX_VALUE - 2)
                    Int.MAX_VALUE - 2
                else
                    throw OutOfMemoryError()
            })
        } else {
            if (!it.hasNext()) return result.copyOf(i)
        }
    }
}

/**
 * Like the single-argument form, but fills the given array when it is large enough, otherwise a
 * new array of its component type. A null follows the last element when space remains.
 */
@Suppress("UNCHECKED_CAST")
fun a(collection: Collection<*>, array: Array<Any?>?): Array<Any?> {
    if (array == null) throw NullPointerException()
    val size = collection.size
    if (size == 0) {
        // An empty result is marked by nulling the first slot, as in
        // java.util.Collection.toArray(T[]).
        if (array.isNotEmpty()) array[0] = null
        return array
    }
    val it = collection.iterator()
    if (!it.hasNext()) {
        if (array.isNotEmpty()) array[0] = null
        return array
    }
    var result: Array<Any?> = if (size <= array.size) {
        array
    } else {
        java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
    }
    var i = 0
    while (true) {
        result[i++] = it.next()
        if (i >= result.size) {
            if (!it.hasNext()) return result
            // grow array by ~1.5 times and continue filling
            // current capacity (result.size >= i) is full
            val newSize = i * 3 + 1 ushr 1 // 1.5 times
            result = result.copyOf(if (newSize > i) newSize else {
                if (i < Int.MAX_VALUE - 2)
                    Int.MAX_VALUE - 2
                else
                    throw OutOfMemoryError()
            })
        } else {
            if (!it.hasNext()) {
                // result fits to collection
                if (result === array) {
                    // we did not allocate result, but used array
                    // add null at the end (if there is a place)
                    result[i] = null
                    return array
                }
                // Reached only when the array was allocated here. Trim it to the count actually
                // read.
                return result.copyOf(i)
            }
        }
    }
}
