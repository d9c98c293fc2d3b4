/*
 * Key selector that ignores its argument and always returns null.
 */
package com.evleza.mobi

internal object HomeItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
