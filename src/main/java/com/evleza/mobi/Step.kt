/*
 * Describes one step; visibility and options are lambdas, re-evaluated on every call.
 */
package com.evleza.mobi

class Step(
    val key: String,
    val title: String,
    val hint: String?,
    val type: String,
    val show: () -> Boolean = { true },
    val ph: String = "",
    val min: Int = 2,
    val opts: () -> List<Opt>
)
