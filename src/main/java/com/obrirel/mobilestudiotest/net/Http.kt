/*
 * Wraps HttpURLConnection in a stateless singleton. call opens one connection per hop and follows
 * up to six redirects by hand, writing any request body. It reads the response fully into memory,
 * decoding gzip and capping the size. request, get and json build on call, each narrowing the
 * result: a status/bytes pair with a JSON body, bytes or an HttpException worded by describe, and
 * then a parsed object. Auth headers are filtered through isRoblox and authHeaders. routed sends
 * platform requests to the stand-in named by Settings.webBase, when one is set.
 */
package com.obrirel.mobilestudiotest.net

import com.obrirel.mobilestudiotest.core.Settings
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream
import kotlin.text.Charsets
import org.json.JSONObject

/**
 * Small HTTP client. The auth headers (`cookie`, `x-api-key`, `x-csrf-token`) are only sent to
 * https Roblox hosts and are removed once a redirect leaves Roblox.
 */
object Http {
    private const val UA = "MobileStudio/1.0 (Android)"

    /**
     * Only https URLs qualify; "roblox.com" and its subdomains pass, but "notroblox.com" fails
     * because the suffix check includes the dot, and a malformed URL yields false.
     */
    private fun isRoblox(url: String): Boolean =
        try {
            val host = URL(url).let { if (it.protocol.equals("https", true)) it.host else null }
            host != null && (host.equals("roblox.com", true) || host.endsWith(".roblox.com", true))
        } catch (_: Exception) {
            false
        }

    /**
     * Where a request for [url] goes: with Settings.webBase set, a platform host's URL (and the image and download
     * URLs the platform hands back) becomes <base>/<host><path>?<query>; anything else goes as it is. The auth-header
     * rule in call keeps looking at the original URL.
     */
    private fun routed(url: String): String {
        val base = Settings.webBase.trimEnd('/')
        val u = URL(url)
        return if (base.isEmpty() || !WebPermissions.isRobloxHost(u.host)) url else "$base/${u.host}${u.file}"
    }

    /**
     * Kept lowercase; callers' keys are lowercased before comparison, so "Cookie" is matched as
     * well.
     */
    private val authHeaders = setOf("cookie", "x-api-key", "x-csrf-token")

    class Response(
        val code: Int,
        val body: ByteArray,
        val headers: Map<String, List<String>>,
    ) {
        // A 3xx can appear here when the redirect limit in call is reached.
        val ok get() = code in 200..299

        // Case-insensitive lookup that returns only the first value of a repeated header.
        fun header(name: String): String? =
            headers.entries.firstOrNull { it.key.equals(name, true) }?.value?.firstOrNull()

        val text: String get() = String(body, Charsets.UTF_8)
    }

    /** Request returning the raw body bytes + response headers. The body is GZIP-decoded when the
     *  server answers with Content-Encoding: gzip. Does not throw on non-2xx. */
    fun call(
        url: String,
        method: String = "GET",
        headers: Map<String, String> = emptyMap(),
        body: ByteArray? = null,
        contentType: String? = null,
        maxBytes: Int = 64 * 1024 * 1024,
    ): Response {
        // u, m and b are reassigned when a redirect is followed.
        var u = url
        var m = method
        var b = body
        // Strip credentials unless the host is Roblox; redirects below can only remove them,
        // never add them back.
        var h = if (isRoblox(u)) headers
        else headers.filterKeys { it.lowercase() !in authHeaders }
        var redirects = 0
        while (true) {
            // Redirects are handled manually so that the auth headers can be re-checked on every
            // hop.
            val conn = (URL(routed(u)).openConnection() as HttpURLConnection).apply {
                useCaches = false
                instanceFollowRedirects = false
                connectTimeout = 15_000
                // Uploads get a longer read timeout because the server may take longer to answer
                // after a large body.
                readTimeout = if (b != null) 120_000 else 30_000
                requestMethod = m
                setRequestProperty("User-Agent", UA)
                setRequestProperty("Accept-Encoding", "gzip")
                // Applied after the defaults, so a caller's header of the same name replaces
                // User-Agent or Accept-Encoding.
                h.forEach { (k, v) -> setRequestProperty(k, v) }
            }
            if (b != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", contentType ?: "application/json")
                // stream the body instead of buffering it in memory
                conn.setFixedLengthStreamingMode(b.size)
                conn.outputStream.use { it.write(b!!) }
            } else if (m == "POST") {
                conn.doOutput = true
                conn.setFixedLengthStreamingMode(0)
                conn.outputStream.close()
            }
            val code = conn.responseCode
            // The seventh consecutive 3xx is not followed and is returned as the response.
            if (code in 300..399 && redirects < 6) {
                val loc = conn.getHeaderField("Location") ?: throw HttpException(code, "Redirect without location")
                conn.disconnect()
                u = URL(URL(u), loc).toString()
                if (!isRoblox(u)) h = h.filterKeys { it.lowercase() !in authHeaders }
                // Only 303 switches to GET and drops the body; other 3xx codes resend the same
                // method and body.
                if (code == 303) { m = "GET"; b = null }
                redirects++
                continue
            }
            // An error stream can be absent, which yields an empty body below.
            val raw = if (code >= 400) conn.errorStream else conn.inputStream
            val respHeaders: Map<String, List<String>> = conn.headerFields ?: emptyMap()
            if (raw == null) {
                conn.disconnect()
                return Response(code, ByteArray(0), respHeaders)
            }
            val stream = if ("gzip".equals(conn.contentEncoding, true)) GZIPInputStream(raw) else raw
            val out = ByteArrayOutputStream()
            stream.use { s ->
                val buf = ByteArray(16 * 1024)
                var read = s.read(buf)
                while (read >= 0) {
                    out.write(buf, 0, read)
                    // The check runs on decoded bytes after each chunk, so a body of exactly
                    // maxBytes is accepted.
                    if (out.size() > maxBytes) throw IOException("Response too large")
                    read = s.read(buf)
                }
            }
            conn.disconnect()
            return Response(code, out.toByteArray(), respHeaders)
        }
    }

    /** Returns (status, body bytes). Does not throw on non-2xx: callers inspect the status. */
    fun request(
        url: String,
        method: String = "GET",
        headers: Map<String, String> = emptyMap(),
        body: String? = null,
        maxBytes: Int = 64 * 1024 * 1024,
    ): Pair<Int, ByteArray> {
        val r = call(url, method, headers, body?.toByteArray(Charsets.UTF_8),
            if (body != null) "application/json" else null, maxBytes)
        return r.code to r.body
    }

    /** GET that throws [HttpException] on non-2xx. */
    fun get(url: String, headers: Map<String, String> = emptyMap(), maxBytes: Int = 64 * 1024 * 1024): ByteArray {
        val (code, bytes) = request(url, headers = headers, maxBytes = maxBytes)
        if (code !in 200..299) throw HttpException(code, describe(code, bytes))
        return bytes
    }

    /** A short, user-facing reason for a failed response: the status name plus the API's own
     *  message. An HTML body is never included. */
    fun describe(code: Int, body: ByteArray): String {
        val raw = String(body, Charsets.UTF_8).trim()
        val label = when (code) {
            400 -> "bad request"
            401 -> "not signed in / not authorized"
            403 -> "permission denied"
            404 -> "not found"
            409 -> "conflict"
            413 -> "file too large"
            429 -> "too many requests, try again in a minute"
            in 500..599 -> "Roblox server error"
            else -> ""
        }
        // Prefers "message", then errors[0].message, then "error"; {"errors":[{"message":"Token
        // Validation Failed"}]} with 403 gives "HTTP 403 (permission denied): Token Validation
        // Failed".
        val detail = when {
            raw.startsWith("<") -> ""   // HTML error page: never show this to the user
            raw.startsWith("{") -> try {
                val j = JSONObject(raw)
                j.optString("message").ifEmpty {
                    j.optJSONArray("errors")?.optJSONObject(0)?.optString("message") ?: ""
                }.ifEmpty { j.optString("error") }
            } catch (_: Exception) { raw.take(160) }
            else -> raw.take(160)
        }
        return "HTTP $code" + (if (label.isNotEmpty()) " ($label)" else "") +
            (if (detail.isNotEmpty()) ": $detail" else "")
    }

    /**
     * Fails with HttpException on non-2xx, and fails in the JSONObject constructor if the body is
     * not a JSON object.
     */
    fun json(url: String, headers: Map<String, String> = emptyMap()): JSONObject =
        JSONObject(String(get(url, headers), Charsets.UTF_8))
}
