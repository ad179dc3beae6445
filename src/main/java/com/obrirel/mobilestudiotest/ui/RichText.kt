/*
 * Turns a string with a few HTML-like tags into a styled CharSequence and caches results per
 * source string. parse checks a 200-entry access-ordered cache under a lock and calls build on a
 * miss. build scans tag by tag, appending decoded text between tags. It keeps a stack of open tags
 * so that each closing tag can span the text written since its opener.
 */
package com.obrirel.mobilestudiotest.ui

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import java.util.LinkedHashMap

/** Rich-text renderer for a small tag subset with an LRU cache of results:
 *  <b> <i> <u> <s> <font color="#xxxxxx"> <br>, with <uc>/<uppercase> accepted without styling. */
object RichText {
    /**
     * Matches any tag: group 1 is the slash of a closing tag, group 2 the name, and group 3 the
     * raw attributes.
     */
    private val tag = Regex("<\\s*(/?)\\s*([a-zA-Z]+)([^>]*)>")
    private val colorAttr = Regex("color\\s*=\\s*[\"']([^\"']+)[\"']")
    private val triple = Regex("rgb\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*\\)")
    /**
     * Access order plus removeEldestEntry evicts the least recently used entry as soon as a 201st
     * would be held.
     */
    private val cache = object : LinkedHashMap<String, CharSequence>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, CharSequence>?) = size > 200
    }

    /**
     * The lock also covers getOrPut's reordering of the access-ordered map, so build runs under it
     * too.
     */
    fun parse(src: String): CharSequence = synchronized(cache) { cache.getOrPut(src) { build(src) } }

    private fun build(src: String): CharSequence {
        val out = SpannableStringBuilder()
        // stack entries: tag name, start index, span to apply
        data class Open(val name: String, val start: Int, val span: Any?)
        val stack = ArrayList<Open>()
        var i = 0
        while (i < src.length) {
            val m = tag.find(src, i)
            // Text runs up to the next tag, or to the end when no tag is left.
            val end = m?.range?.first ?: src.length
            if (end > i) out.append(decode(src.substring(i, end)))
            if (m == null) break
            val closing = m.groupValues[1] == "/"
            val name = m.groupValues[2].lowercase()
            val attrs = m.groupValues[3]
            when {
                // Checked before closing, so <br>, </br> and <br/> each add one newline.
                name == "br" -> out.append('\n')
                closing -> {
                    // Matches the most recent opener of that name even if other tags are open
                    // inside it; a closing tag with no opener is dropped. Example: a<b>bc</b>
                    // pushes b at 1 and then bolds 1..3.
                    val idx = stack.indexOfLast { it.name == name }
                    if (idx >= 0) {
                        val o = stack.removeAt(idx)
                        if (o.span != null) out.setSpan(o.span, o.start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
                else -> {
                    // Unknown tags, uc/uppercase, and font without a parsable color push a null
                    // span, so their closers still match but add no style.
                    val span: Any? = when (name) {
                        "b" -> StyleSpan(Typeface.BOLD)
                        "i" -> StyleSpan(Typeface.ITALIC)
                        "u" -> UnderlineSpan()
                        "s" -> StrikethroughSpan()
                        "uc", "uppercase" -> null
                        "font" -> colorAttr.find(attrs)?.let { parseColor(it.groupValues[1]) }
                            ?.let { ForegroundColorSpan(it) }
                        else -> null
                    }
                    stack.add(Open(name, out.length, span))
                }
            }
            // Resume after the tag; the tag text itself never reaches the output.
            i = m.range.last + 1
        }
        // Tags left open style everything up to the end.
        for (o in stack) if (o.span != null)
            out.setSpan(o.span, o.start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return out
    }

    /**
     * &amp; is replaced last, so &amp;lt; becomes the literal &lt; rather than <.
     */
    private fun decode(s: String) = s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
        .replace("&apos;", "'").replace("&amp;", "&")

    /**
     * A hex value is ORed with opaque alpha; rgb() channels are clamped to 0..255, so rgb(300, 0,
     * 10) gives 0xFFFF000A.
     */
    private fun parseColor(v: String): Int? {
        val s = v.trim()
        return when {
            s.startsWith("#") -> s.removePrefix("#").toLongOrNull(16)?.let { (0xFF000000 or it).toInt() }
            else -> triple.find(s)?.destructured?.let { (r, g, b) ->
                (0xFF shl 24) or (r.toInt().coerceIn(0, 255) shl 16) or
                    (g.toInt().coerceIn(0, 255) shl 8) or b.toInt().coerceIn(0, 255)
            }
        }
    }
}
