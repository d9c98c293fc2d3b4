/*
 * Refreshes the request list through the same full AdminData.load as the dashboard.
 */
package com.evleza.mobi

suspend fun refreshRequests() {
    AdminData.load()
}
