/*
 * Adapts a per-item key function to an index lookup; an out-of-range index throws.
 */
package com.evleza.mobi

internal class ItemKeyOf<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
