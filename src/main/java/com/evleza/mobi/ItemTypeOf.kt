/*
 * Adapts a per-item type function to an index lookup; the type may be null.
 */
package com.evleza.mobi

internal class ItemTypeOf<T>(private val type: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = type(items[index])
}
