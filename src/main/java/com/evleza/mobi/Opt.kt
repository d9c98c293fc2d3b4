/*
 * Immutable value holder in which l defaults to v, s to null and none to false.
 */
package com.evleza.mobi

data class Opt(val v: String, val l: String = v, val s: String? = null, val none: Boolean = false)
