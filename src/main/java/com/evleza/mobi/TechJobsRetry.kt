/*
 * Retry does the same reload as techJobsLoad, through TechData.load.
 */
package com.evleza.mobi

suspend fun techJobsRetry() {
    TechData.load()
}
