package app.util

import android.net.Uri

import app.res.ArrayResources

import com.ralrerix.android.MstrApplication

import java.util.Locale
import java.util.regex.Pattern

object UrlWhitelist {

    /**
     * Set before the entries are read, so the resource is read at most once.
     */
    private var initialized = false
    private var allowAll = false
    /**
     * Accepts dotted names made of letters, digits and hyphens, with an optional "*." prefix for
     * wildcard entries.
     */
    private val pattern = Pattern.compile("(\\*\\.)?([0-9A-Za-z-]+\\.)*[0-9A-Za-z-]+")
    private val hosts = ArrayList<String>()

    private fun hostMatches(pattern: String, host: String): Boolean {
        // Labels are compared from the top-level domain down, so a leading "*" covers any subdomain
        val patternLabels = pattern.split(".").reversed()
        val hostLabels = host.split(".").reversed()
        if ((hostLabels.size < patternLabels.size)
            || (hostLabels.size > patternLabels.size && (patternLabels.last() != "*"))
        ) {
            return false
        }

        // Example: "*.example.com" against "a.b.example.com" compares com and example, then
        // reaches "*" and returns true; against "example.com" it already failed the size check.
        for (idx in patternLabels.indices) {
            if (patternLabels[idx] == "*") {
                return true
            }
            if (patternLabels[idx] != hostLabels[idx]) {
                return false
            }
        }
        return true
    }

    private fun loadWhitelist() {
        if (!initialized) {
            initialized = true

            val entries = readWhitelistEntries()

            for (entry in entries) {
                allowAll = entry == "*"

                if (allowAll) {
                    return
                }
                if (pattern.matcher(entry).matches()) {
                    hosts.add(entry.lowercase(Locale.getDefault()))
                }
            }
        }
    }

    fun readWhitelistEntries(): Array<String> {
        return MstrApplication.getInstance().getResources().getStringArray(ArrayResources.urlWhitelist)
    }

    fun checkUrl(url: String): String {
        if (isUrlAllowed(url)) {
            return url
        } else {
            return "file:///android_asset/html/notInWhiteListError.html"
        }
    }

    fun isHostAllowed(host: String?): Boolean {
        loadWhitelist()

        if (allowAll) {
            return true
        }

        val lowerCaseHost = host?.lowercase(Locale.getDefault()) ?: ""

        for (string in hosts) {
            if (hostMatches(string, lowerCaseHost)) {
                return true
            }
        }
        return false
    }

    fun isUrlAllowed(url: String): Boolean {
        if ((url.startsWith("javascript:")) || (url.startsWith("file://") ||
                    (url.lowercase(Locale.getDefault()) == "about:blank")
                    )
        ) {
            return true
        }

        return isHostAllowed(Uri.parse(url).host)
    }
}
