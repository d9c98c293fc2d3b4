/*
 * Adapts a per-item contentType lambda into the index-based form lazy lists expect.
 */
package com.evleza.mobi

internal class BuyItemContentType<T>(
    private val contentType: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = contentType(items[i])
}
