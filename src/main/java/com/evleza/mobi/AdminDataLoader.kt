/*
 * Invoking an instance suspends until AdminData.load() returns.
 */
package com.evleza.mobi

/** Reloads the admin data. */
class AdminDataLoader {
    suspend operator fun invoke() { AdminData.load() }
}
