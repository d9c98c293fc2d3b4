/*
 * Exception whose message is shown to users when Api requests fail.
 */
package com.evleza.mobi

class ApiError(msg: String) : Exception(msg)
