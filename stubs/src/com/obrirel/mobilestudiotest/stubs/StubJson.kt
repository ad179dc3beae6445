/*
 * Part of the stand-in for the platform's web API (for tests and the start command): the little JSON it needs, in
 * plain Kotlin so the stand-in runs on the JDK alone. parse reads the catalogue and request bodies into maps (keys in
 * file order), lists, strings, Long or Double numbers, booleans and null; write turns the same kinds back into text.
 */
package com.obrirel.mobilestudiotest.stubs

object StubJson {
    fun parse(text: String): Any? {
        val p = Parser(text)
        val v = p.value()
        p.ws()
        if (p.i != text.length) p.fail("trailing text")
        return v
    }

    fun write(v: Any?): String = StringBuilder().also { put(it, v) }.toString()

    private fun put(sb: StringBuilder, v: Any?) {
        when (v) {
            null -> sb.append("null")
            is String -> str(sb, v)
            is Boolean, is Int, is Long -> sb.append(v)
            is Number -> sb.append(v.toDouble())
            is Map<*, *> -> {
                sb.append('{')
                v.entries.forEachIndexed { n, (k, x) -> if (n > 0) sb.append(','); str(sb, k.toString()); sb.append(':'); put(sb, x) }
                sb.append('}')
            }
            is Iterable<*> -> {
                sb.append('[')
                v.forEachIndexed { n, x -> if (n > 0) sb.append(','); put(sb, x) }
                sb.append(']')
            }
            else -> str(sb, v.toString())
        }
    }

    private fun str(sb: StringBuilder, s: String) {
        sb.append('"')
        for (c in s) when {
            c == '"' -> sb.append("\\\"")
            c == '\\' -> sb.append("\\\\")
            c == '\n' -> sb.append("\\n")
            c < ' ' -> sb.append(String.format("\\u%04x", c.code))
            else -> sb.append(c)
        }
        sb.append('"')
    }

    private class Parser(val s: String) {
        var i = 0

        fun fail(why: String): Nothing = throw IllegalArgumentException("JSON: $why at $i")

        fun ws() { while (i < s.length && s[i].isWhitespace()) i++ }

        fun value(): Any? {
            ws()
            if (i >= s.length) fail("unexpected end")
            return when (s[i]) {
                '{' -> obj()
                '[' -> arr()
                '"' -> string()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> number()
            }
        }

        fun obj(): Map<String, Any?> {
            i++
            val m = LinkedHashMap<String, Any?>()
            ws()
            if (s.getOrNull(i) == '}') { i++; return m }
            while (true) {
                ws()
                if (s.getOrNull(i) != '"') fail("expected a key")
                val k = string()
                ws()
                if (s.getOrNull(i++) != ':') fail("expected ':'")
                // A key that appears twice keeps the place of its first appearance but takes the
                // value of its last, because a LinkedHashMap keeps its insertion order when a key
                // is assigned again.
                m[k] = value()
                ws()
                when (s.getOrNull(i++)) { ',' -> continue; '}' -> return m; else -> fail("expected ',' or '}'") }
            }
        }

        fun arr(): List<Any?> {
            i++
            val l = ArrayList<Any?>()
            ws()
            if (s.getOrNull(i) == ']') { i++; return l }
            while (true) {
                l.add(value())
                ws()
                when (s.getOrNull(i++)) { ',' -> continue; ']' -> return l; else -> fail("expected ',' or ']'") }
            }
        }

        fun word(w: String, v: Any?): Any? {
            if (!s.startsWith(w, i)) fail("unknown word")
            i += w.length
            return v
        }

        fun number(): Any {
            val start = i
            while (i < s.length && (s[i].isDigit() || s[i] in "+-.eE")) i++
            val t = s.substring(start, i)
            // A number with no '.', 'e' or 'E' that fits in a Long comes back as a Long. Anything
            // else comes back as a Double: "12" gives 12L, while "12.0", "1e3" and a 20-digit
            // integer give Doubles.
            return t.toLongOrNull() ?: t.toDoubleOrNull() ?: fail("bad number '$t'")
        }

        fun string(): String {
            i++ // opening quote
            val sb = StringBuilder()
            while (true) {
                if (i >= s.length) fail("unterminated string")
                when (val c = s[i++]) {
                    '"' -> return sb.toString()
                    '\\' -> when (val e = s[i++]) {
                        'n' -> sb.append('\n'); 't' -> sb.append('\t'); 'r' -> sb.append('\r')
                        'b' -> sb.append('\b'); 'f' -> sb.append('\u000c')
                        'u' -> { sb.append(s.substring(i, i + 4).toInt(16).toChar()); i += 4 }
                        else -> sb.append(e)
                    }
                    else -> sb.append(c)
                }
            }
        }
    }
}
