/*
 * Lists the three app modes: customer, admin and tech.
 */
package com.evleza.mobi

enum class Mode {
    CUSTOMER,
    ADMIN,
    TECH
}
