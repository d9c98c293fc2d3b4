/*
 * A key function that ignores its argument and always returns null.
 */
package com.evleza.mobi

internal val NullItemKey: (Any?) -> Any? = { null }
