/*
 * Turns a per-item key lambda into a lookup by list index.
 */
package com.evleza.mobi

internal class BuyItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
