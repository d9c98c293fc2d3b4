/*
 * Refreshes job data by handing off entirely to TechData.load.
 */
package com.evleza.mobi

suspend fun techJobsLoad() {
    TechData.load()
}
