/*
 * Keeps OkHttp cookies in an in-memory list and mirrors the persistent ones into the private
 * SharedPreferences file "cookies", as a string set under "all". The constructor reloads that set.
 * saveFromResponse replaces each incoming cookie by name, domain and path, then persists.
 * loadForRequest drops expired entries, then returns those matching the URL.
 */
package com.evleza.mobi

import android.content.Context
import android.content.SharedPreferences
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class PrefsCookieJar(ctx: Context) : CookieJar {
    private val prefs = ctx.getSharedPreferences("cookies", Context.MODE_PRIVATE)
    private val cookies = mutableListOf<Cookie>()
    init { prefs.getStringSet("all", emptySet())!!.forEach { parse(it)?.let { c -> cookies.add(c) } } }
    private fun key(c: Cookie) = "${c.name}|${c.domain}|${c.path}"
    /**
     * Tab-joined in the field order parse reads back: name, value, domain, path, expiry, secure,
     * httpOnly, hostOnly.
     */
    private fun ser(c: Cookie) = listOf(c.name, c.value, c.domain, c.path, c.expiresAt.toString(), c.secure.toString(), c.httpOnly.toString(), c.hostOnly.toString()).joinToString("\t")
    /**
     * Any bad entry, such as too few fields or a non-numeric expiry, yields null, so init skips
     * it.
     */
    private fun parse(s: String): Cookie? = try {
        val p = s.split("\t")
        val b = Cookie.Builder().name(p[0]).value(p[1]).path(p[3]).expiresAt(p[4].toLong())
        if (p[7].toBoolean()) b.hostOnlyDomain(p[2]) else b.domain(p[2])
        if (p[5].toBoolean()) b.secure(); if (p[6].toBoolean()) b.httpOnly()
        b.build()
    } catch (e: Exception) { null }
    @Synchronized override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val now = System.currentTimeMillis()
        // A cookie already expired only deletes its stored match, which lets a server clear a
        // cookie.
        for (c in cookies) { this.cookies.removeAll { key(it) == key(c) }; if (c.expiresAt > now) this.cookies.add(c) }
        persist()
    }
    @Synchronized override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        cookies.removeAll { it.expiresAt < now }
        return cookies.filter { it.matches(url) }
    }
    private fun persist() {
        prefs.edit().putStringSet("all", cookies.filter { it.persistent }.map { ser(it) }.toSet()).apply()
    }
}
