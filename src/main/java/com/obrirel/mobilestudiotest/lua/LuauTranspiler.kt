/*
 * Rewrites Luau source into plain Lua by editing tokens rather than building a tree. lex splits
 * the source into tokens, and each token carries the whitespace and comments before it. Parser
 * walks those tokens with recursive descent and records each rewrite by setting a token's out,
 * prefix or suffix; it never inserts or removes tokens. transpile then joins every token's trivia,
 * prefix, out and suffix back into one string. If parsing fails, the whole input comes back
 * unchanged and lastFailure says where it stopped. Interpolated strings call back into transpile
 * for each embedded expression.
 */
package com.obrirel.mobilestudiotest.lua

/**
 * Luau source -> Lua source. A tolerant parser walks the token stream and
 * emits only text replacements, so comments/whitespace/line numbers are
 * preserved verbatim; a parse failure returns the source unchanged. Covers
 * `continue`, compound assignments incl. `//=`, `//`, `if ... then ... else`
 * expressions, backtick interpolated strings, single-expression generalized
 * iteration (`__iter`), type annotations (typed locals, typed/generic/variadic
 * function params/returns, export/generic type aliases, `::` casts) and
 * binary integer literals.
 *
 * Type syntax is parsed structurally: union/intersection, typeof(...),
 * generic instantiation, optionals, function types, table types (balanced
 * skip) and variadic `...T`. An unparseable type is a parse failure.
 */
object LuauTranspiler {
    /**
     * With [hoistTopLocals], `local` declarations directly in the top-level
     * chunk lose their `local` keyword (`x = v`, bare `local x` -> `x = nil`,
     * `local function f` -> `function f`). Default off.
     */
    fun transpile(
        src: String,
        hoistTopLocals: Boolean = false,
    ): String {
        // Both are declared outside the try so the catch can report how far lexing and parsing
        // got; they stay null if the failure happens before they are assigned.
        var toks: ArrayList<Tok>? = null
        var parserRef: Parser? = null
        return try {
            val t = lex(src)
            toks = t
            // The parser changes the out/prefix/suffix fields of the tokens in t in place and
            // returns nothing, so the rewritten text exists only in those tokens.
            val pr = Parser(t, hoistTopLocals).also { parserRef = it }
            pr.run()
            val sb = StringBuilder(src.length + 64)
            // Trivia is copied untouched, so comments and whitespace reappear exactly where they
            // were, with the rewritten token text placed between them.
            for (tk in t) {
                sb.append(tk.trivia).append(tk.prefix).append(tk.out).append(tk.suffix)
            }
            sb.toString()
        } catch (e: Exception) {
            // Parse and index errors fall back to returning the source
            // unchanged; anything else propagates.
            if (e is ParseError || e is IndexOutOfBoundsException) {
                val t = toks
                // p is the index of the token the parser was looking at when it threw, or 0 when
                // no parser was created.
                val pos = parserRef?.p ?: 0
                // line number and nearby tokens for diagnosis
                lastFailure =
                    if (t == null) {
                        null
                    } else {
                        val line = 1 + t.take(pos).sumOf { tk -> tk.trivia.count { it == '\n' } + tk.text.count {
                            it == '\n'
                        } }
                        // Indices pos-6 through pos+3, clamped to the list: six tokens before the
                        // failing one, the failing token, and three after it.
                        val win = t.subList((pos - 6).coerceAtLeast(0), (pos + 4).coerceAtMost(t.size))
                        "line $line near: ${win.joinToString(" ") { it.text }}"
                    }
                // The result is the original src, not a partial rewrite; edits already made to
                // tokens are thrown away along with the list. A successful call leaves any earlier
                // lastFailure value in place.
                src
            } else {
                throw e
            }
        }
    }

    /**
     * Where the most recent failed transpile bailed: "line N near: <tokens
     * around the position>". Set when a transpile falls back to the
     * unchanged source.
     */
    @Volatile
    var lastFailure: String? = null
    /**
     * These match on kind and text together, so a keyword never matches isName and a name never
     * matches isKw, even with the same spelling.
     */
    private fun Tok.isOp(op: String) = k == K.OP && text == op
    private fun Tok.isKw(kw: String) = k == K.KEYWORD && text == kw
    private fun Tok.isName(n: String) = k == K.NAME && text == n

    /**
     * continue, type, export and typeof are not in this set, so they lex as NAME. The parser
     * recognises them only by position, which keeps them usable as ordinary identifiers such as
     * type(x).
     */
    private val keywords =
        setOf(
            "and",
            "break",
            "do",
            "else",
            "elseif",
            "end",
            "false",
            "for",
            "function",
            "goto",
            "if",
            "in",
            "local",
            "nil",
            "not",
            "or",
            "repeat",
            "return",
            "then",
            "true",
            "until",
            "while",
        )

    /**
     * Entries are tried in order with startsWith, so a longer operator must come before its
     * prefixes: "..." before "..=" and "..", "//=" before "//", "::" before ":". A character that
     * matches nothing becomes a one-character OP token.
     */
    private val ops =
        listOf(
            "...",
            "..=",
            "//=",
            "..",
            "==",
            "~=",
            "<=",
            ">=",
            "//",
            "::",
            "->",
            "+=",
            "-=",
            "*=",
            "/=",
            "%=",
            "^=",
            "+",
            "-",
            "*",
            "/",
            "%",
            "^",
            "#",
            "&",
            "|",
            "~",
            "<",
            ">",
            "=",
            "(",
            ")",
            "{",
            "}",
            "[",
            "]",
            ";",
            ":",
            ",",
            ".",
            "?",
            "@",
            "!",
        )

    /**
     * EOF is a sentinel added once at the end of every list, so lookahead always has a token to
     * return.
     */
    private enum class K { NAME, KEYWORD, NUMBER, STRING, OP, EOF }

    /**
     * text stays as the source spelling and is used for matching and line counting; only out,
     * prefix and suffix are output edits.
     */
    private class Tok(
        val k: K,
        val text: String,
        /** Whitespace/comments preceding this token; preserved verbatim. */
        val trivia: String,
    ) {
        /** Replacement emitted instead of text (defaults to text). */
        var out: String = text
        /**
         * Text emitted just before and after out. Rewrites prepend to prefix and append to suffix,
         * so several wrappers on the same token nest correctly, with the innermost added first.
         */
        var prefix: String = ""
        var suffix: String = ""
    }

    /**
     * Carries no message; the failure position comes from the parser's index instead.
     */
    private class ParseError : Exception()

    /**
     * Scans the source once. Whitespace and comments build up in triv and are attached to the next
     * real token, and whatever trivia is left at the end goes onto the EOF token.
     */
    private fun lex(s: String): ArrayList<Tok> {
        val out = ArrayList<Tok>()
        var i = 0
        val n = s.length
        val triv = StringBuilder()
        while (true) {
            // Consumes trivia until a character that starts a token.
            while (i < n) {
                val c = s[i]
                when {
                    c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\u000C' -> {
                        triv.append(c)
                        i++
                    }
                    c == '-' && i + 1 < n && s[i + 1] == '-' -> {
                        // comment (long or line) -> trivia; level-0 long
                        // comments are re-leveled like long strings.
                        val lvl = longBracketLevel(n, s, i + 2)
                        val e =
                            if (lvl >= 0) {
                                skipLong(s, n, i + 2, lvl)
                            } else {
                                // A line comment stops before its newline, so the newline is then
                                // taken as ordinary whitespace trivia.
                                s.indexOf('\n', i).let { if (it < 0) n else it }
                            }
                        val cmt = s.substring(i, e)
                        // Only level-0 block comments are candidates for re-leveling; the "--" is
                        // passed so relevel keeps it at the front.
                        triv.append(if (lvl == 0) relevel(cmt, "--") else cmt)
                        i = e
                    }
                    else -> break
                }
            }
            // Only trivia can remain at this point, and it goes onto the EOF token.
            if (i >= n) break
            val tr = triv.toString()
            triv.setLength(0)
            val c = s[i]
            when {
                // isLetter and isLetterOrDigit accept any Unicode letter, not only ASCII.
                c.isLetter() || c == '_' -> {
                    var j = i
                    while (j < n && (s[j].isLetterOrDigit() || s[j] == '_')) j++
                    val w = s.substring(i, j)
                    out += Tok(if (w in keywords) K.KEYWORD else K.NAME, w, tr)
                    i = j
                }
                // A dot directly followed by a digit, as in .5, starts a number; any other dot is
                // an operator.
                c.isDigit() || (c == '.' && i + 1 < n && s[i + 1].isDigit()) -> {
                    var j = i
                    // hex/binary literals; underscores are removed and binary
                    // literals are emitted as decimal.
                    val isIntBase = c == '0' && j + 1 < n && (s[j + 1] == 'x' || s[j + 1] == 'X' || s[j + 1] == 'b' || s[j + 1] == 'B')
                    if (isIntBase) {
                        j += 2
                        // Hex and binary literals take every letter, digit and underscore after
                        // the base marker.
                        while (j < n && (s[j].isLetterOrDigit() || s[j] == '_')) j++
                    } else {
                        // Decimal literals take digits, dots and underscores, then an optional
                        // exponent with a sign; 1_000.5e-3 gives raw 1000.5e-3.
                        while (j < n && (s[j].isDigit() || s[j] == '.' || s[j] == '_')) j++
                        if (j < n && (s[j] == 'e' || s[j] == 'E')) {
                            j++
                            if (j < n && (s[j] == '+' || s[j] == '-')) j++
                            while (j < n && s[j].isDigit()) j++
                        }
                    }
                    val raw = s.substring(i, j).replace("_", "")
                    var prefixed: String? = null
                    if (raw.startsWith("0b") || raw.startsWith("0B")) {
                        // 0b1010 becomes "10" and 0b_1111 becomes "15" because underscores are
                        // stripped first. Digits that do not parse in base 2 produce "0".
                        prefixed = (raw.substring(2).toLongOrNull(2) ?: 0L).toString()
                    }
                    // text keeps the source spelling, so error windows show what the user wrote,
                    // while out holds the normalized number.
                    out += Tok(K.NUMBER, s.substring(i, j), tr).also { it.out = prefixed ?: raw }
                    i = j
                }
                c == '"' || c == '\'' -> {
                    var j = i + 1
                    // A backslash skips the next character, so an escaped quote does not end the
                    // string. An unescaped newline ends an unterminated literal, and that newline
                    // stays inside the token.
                    while (j < n && s[j] != c) {
                        if (s[j] == '\\') j++
                        // unterminated literal: stop at the line end
                        if (j < n && s[j] == '\n' && s[j - 1] != '\\') break
                        j++
                    }
                    // The +1 includes the closing quote; at end of input it is clamped to n.
                    val end = minOf(j + 1, n)
                    out += Tok(K.STRING, s.substring(i, end), tr)
                    i = end
                }
                // A '[' starts a long string only when it is followed by zero or more '=' and a
                // second '['; otherwise it is an index operator.
                c == '[' && longBracketLevel(n, s, i) >= 0 -> {
                    // long string [[…]] / [==[…]==]
                    val lvl = longBracketLevel(n, s, i)
                    val e = skipLong(s, n, i, lvl)
                    // a level-0 long string containing `[[` is re-leveled
                    val tok = Tok(K.STRING, s.substring(i, e), tr)
                    if (lvl == 0) tok.out = relevel(tok.text, "")
                    out += tok
                    i = e
                }
                c == '`' -> {
                    // interpolated returns the offset just past the closing backtick along with
                    // the Lua replacement; text keeps the original backtick form.
                    val (e, conv) = interpolated(s, i)
                    out += Tok(K.STRING, s.substring(i, e), tr).also { it.out = conv }
                    i = e
                }
                else -> {
                    // Longest match first, as the ordering of ops guarantees.
                    val op = ops.firstOrNull { s.startsWith(it, i) } ?: c.toString()
                    out += Tok(K.OP, op, tr)
                    i += op.length
                }
            }
        }
        /**
         * The final token carries the trailing trivia, so comments at the end of the file are
         * emitted too.
         */
        out += Tok(K.EOF, "", triv.toString())
        return out
    }

    /**
     * Returns the number of '=' between two '[': "[[" gives 0, "[==[" gives 2, and "[=x" or a
     * non-'[' start gives -1.
     */
    private fun longBracketLevel(n: Int, s: String, at: Int): Int {
        if (at >= n || s[at] != '[') return -1
        var j = at + 1
        var lvl = 0
        while (j < n && s[j] == '=') {
            lvl++
            j++
        }
        return if (j < n && s[j] == '[') lvl else -1
    }

    private fun skipLong(s: String, n: Int, at: Int, lvl: Int): Int {
        // at = '[', open = at + lvl + 2; search the closing ]==]
        val close = "]" + "=".repeat(lvl) + "]"
        // The search starts after the opening bracket; for "[==[" at offset 10 it starts at 14. An
        // unterminated literal runs to the end of input.
        val e = s.indexOf(close, at + lvl + 2)
        return if (e < 0) n else e + close.length
    }

    /**
     * Re-level a level-0 long-bracket literal (`[[…]]` or `--[[…]]`), at the
     * start of [text] after [prefix], when its body contains `[[`: the new
     * level is the lowest (>= 1) whose closer does not occur in the body.
     * Returns [text] unchanged otherwise.
     */
    private fun relevel(
        text: String,
        prefix: String,
    ): String {
        val body0 = text.removePrefix(prefix)
        // An unterminated literal that ran to the end of input usually fails this check and is
        // left as it is.
        if (!(body0.startsWith("[[") && body0.endsWith("]]"))) return text // only intervene on a closed literal
        val inner = body0.substring(2, body0.length - 2)
        if ("[[" !in inner) return text
        var lvl = 1
        // Raises the level until its closer is absent from the body; if the body also contains
        // "]=]", level 2 is chosen.
        while ("]" + "=".repeat(lvl) + "]" in inner) lvl++
        val eq = "=".repeat(lvl)
        // Example: "[[a [[b]] c]]" has body "a [[b]] c", which has no "]=]", so the result is
        // "[=[a [[b]] c]=]".
        return prefix + "[" + eq + "[" + inner + "]" + eq + "]"
    }

    /** Scan an interpolated string at [start], return the end offset and the
     * replacement Lua source (a (a .. b .. c) concatenation). */
    private fun interpolated(s: String, start: Int): Pair<Int, String> {
        // Each entry is one operand of the concatenation: a double-quoted literal chunk or a
        // tostring call.
        val parts = ArrayList<String>()
        val lit = StringBuilder()
        // Empty chunks are skipped, so "{a}{b}" produces no "" pieces between the calls.
        fun flush() {
            if (lit.isNotEmpty()) {
                parts += "\"$lit\""
                lit.setLength(0)
            }
        }
        var i = start + 1
        while (i < s.length && s[i] != '`') {
            val c = s[i]
            when {
                // \` \{ \} become the plain characters, a backslash-newline becomes the \n escape,
                // and any other escape is copied through as it is.
                c == '\\' && i + 1 < s.length -> {
                    when (val nx = s[i + 1]) {
                        '`', '{', '}' -> lit.append(nx)
                        '\n' -> lit.append("\\n")
                        else -> lit.append('\\').append(nx)
                    }
                    i += 2
                }
                c == '{' -> {
                    flush()
                    // find the matching } (nesting + quotes), transpile the
                    // expression recursively, wrap in tostring()
                    var depth = 1
                    var j = i + 1
                    // depth counts nested braces so table constructors inside an expression are
                    // allowed, and quoted strings are skipped so braces inside them do not count.
                    while (j < s.length && depth > 0) {
                        when (s[j]) {
                            '{' -> depth++
                            '}' -> depth--
                            '"', '\'' -> {
                                val q = s[j]
                                j++
                                while (j < s.length && s[j] != q) {
                                    if (s[j] == '\\') j++
                                    j++
                                }
                            }
                        }
                        // j is not advanced past the matching '}', so it ends on that brace and i
                        // = j + 1 resumes after it.
                        if (depth > 0) j++
                    }
                    val expr = s.substring(i + 1, minOf(j, s.length))
                    // The embedded expression gets the same Luau rewrites as the surrounding code,
                    // for example // or a nested if-expression.
                    val inner = transpileExpr(expr)
                    parts += "tostring($inner)"
                    i = j + 1
                }
                c == '"' -> {
                    // Literal pieces are written in double quotes, so a raw double quote must be
                    // escaped; single quotes need no escape.
                    lit.append("\\\"")
                    i++
                }
                // A raw newline inside the backticks becomes the \n escape, so each emitted
                // literal fits on one line.
                c == '\n' -> {
                    lit.append("\\n")
                    i++
                }
                else -> {
                    lit.append(c)
                    i++
                }
            }
        }
        flush()
        val end = minOf(i + 1, s.length)
        // Example: `Hi {name}!` becomes ("Hi " .. tostring(name) .. "!"). An empty string gives
        // (""). The outer parentheses make the whole concatenation act as a single operand.
        val joined = if (parts.isEmpty()) "\"\"" else parts.joinToString(" .. ")
        return end to "($joined)"
    }

    /** Transpile a single expression (for interpolation parts). */
    private fun transpileExpr(e: String): String {
        // The parser's block accepts `return exprlist` but not a bare expression, so the
        // expression is parsed as a return statement. Hoisting is off because there is no local
        // here.
        val r = transpile("return $e", false)
        // Removes the added "return " so only the translated expression remains.
        return if (r.startsWith("return ")) r.substring("return ".length) else e
    }

    /**
     * Tolerant parser that strips type-annotation syntax and rewrites
     * Luau-only constructs (`continue`, compound assignment, if-expressions,
     * `//`, generalized iteration) in place through each token's
     * out/prefix/suffix.
     */
    private class Parser(val t: MutableList<Tok>, val hoist: Boolean = false) {
        /**
         * p is the index of the next unread token; transpile reads it after a failure to locate
         * the error.
         */
        var p = 0
        var depth = 0 // current block nesting depth; the top-level chunk is 1
        /**
         * id makes the __continue label unique within one parse; usesContinue is set when a
         * continue in this loop's body is rewritten.
         */
        class LoopCtx(val id: Int) {
            var usesContinue = false
            var bodyDepth = 0
            var scopeStart = -1
        }

        /**
         * A stack of enclosing loops, innermost last.
         */
        val loops = ArrayList<LoopCtx?>() // null frame = function boundary
        var labelCounter = 0

        /**
         * Lookahead past the end is clamped to the last token, EOF, so peek never goes out of
         * range.
         */
        fun peek(o: Int = 0) = t[(p + o).coerceAtMost(t.size - 1)]

        /**
         * At EOF next returns EOF without advancing, so loops guarded by atEof cannot run past the
         * list.
         */
        fun next() = t[p].also { if (p < t.size - 1) p++ }

        fun atEof() = peek().k == K.EOF

        /**
         * Every expect* throws ParseError on a mismatch, which makes the whole transpile return
         * the source unchanged.
         */
        fun expectOp(op: String): Tok {
            if (!peek().isOp(op)) throw ParseError()
            return next()
        }

        fun expectKw(kw: String): Tok {
            if (!peek().isKw(kw)) throw ParseError()
            return next()
        }

        fun expectName(): Tok {
            if (peek().k != K.NAME) throw ParseError()
            return next()
        }

        /** Remove [from, to) from the output, preserving newlines for line mapping. */
        fun drop(
            from: Int,
            to: Int,
        ) {
            // Only out/prefix/suffix are cleared; trivia stays, so comments inside a removed
            // annotation still appear, and newlines inside removed token text are kept.
            for (i in from until to) {
                t[i].out = t[i].text.filter { it == '\n' }
                t[i].prefix = ""
                t[i].suffix = ""
            }
        }

        /**
         * The chunk must be fully consumed; a stray top-level `end` or `until` stops block early
         * and causes a failure here.
         */
        fun run() {
            block()
            if (!atEof()) throw ParseError()
        }

        /**
         * These tokens end a block without being consumed; the caller that opened the block
         * expects the right one.
         */
        fun blockEnd(): Boolean {
            val k = peek()
            return k.k == K.EOF || k.isKw("end") || k.isKw("else") || k.isKw("elseif") || k.isKw("until")
        }

        fun block() {
            depth++
            while (!blockEnd()) {
                if (peek().isKw("return")) {
                    next()
                    // A `return` followed directly by a block end or ';' has no values.
                    if (!blockEnd() && !peek().isOp(";")) exprList()
                    if (peek().isOp(";")) next()
                    // anything after a return is still parsed as statements
                } else {
                    statement()
                }
            }
            depth--
        }

        /** Parse a loop body up to [endKw]; adds the continue label when the body used `continue`. */
        fun loopBody(endKw: String): Tok {
            // The context is pushed before the body is parsed, so a continue anywhere in it,
            // outside nested functions, targets the innermost loop.
            val ctx = LoopCtx(++labelCounter)
            ctx.bodyDepth = depth + 1
            loops += ctx
            val bodyStart = p
            block()
            // Popped before the terminator is matched, so a continue in a repeat condition sees
            // the outer loop.
            loops.removeAt(loops.size - 1)
            val term = expectKw(endKw)
            if (ctx.usesContinue) {
                // Example: `while c do x() continue end` becomes `while c do do x() goto
                // __continue1 end ::__continue1:: end`. The inner do...end ends the scope of body
                // locals before the label, so the goto never jumps into a local's scope.
                if (endKw == "end") {
                    t[bodyStart].prefix = "do " + t[bodyStart].prefix
                    term.prefix = term.prefix + " end ::__continue${ctx.id}:: "
                } else {
                    // repeat…until: the label goes right before `until`; body-level locals declared
                    // after a continue are closed in do...end first so the goto never enters their scope.
                    if (ctx.scopeStart >= 0) {
                        t[ctx.scopeStart].prefix = "do " + t[ctx.scopeStart].prefix
                        term.prefix = " end ::__continue${ctx.id}:: "
                    } else {
                        term.prefix = "::__continue${ctx.id}:: "
                    }
                }
            }
            return term
        }

        fun statement() {
            val k = peek()
            when {
                k.isOp(";") -> next()
                k.isKw("if") -> {
                    next()
                    expr()
                    expectKw("then")
                    block()
                    while (peek().isKw("elseif")) {
                        next()
                        expr()
                        expectKw("then")
                        block()
                    }
                    if (peek().isKw("else")) {
                        next()
                        block()
                    }
                    expectKw("end")
                }
                k.isKw("while") -> {
                    next()
                    expr()
                    expectKw("do")
                    loopBody("end")
                }
                k.isKw("do") -> {
                    next()
                    block()
                    expectKw("end")
                }
                k.isKw("for") -> {
                    next()
                    // The loop variable may carry a `: T` annotation, which nameWithType drops.
                    nameWithType()
                    if (peek().isOp("=")) {
                        next()
                        exprList() // a, b [, step]
                    } else {
                        while (peek().isOp(",")) {
                            next()
                            nameWithType()
                        }
                        expectKw("in")
                        // first is the index of the first token of the iterated expression, which
                        // the wrapper below attaches to.
                        val first = p
                        expr() // first (or only) exp
                        if (!peek().isOp(",")) {
                            // single expression: generalized iteration,
                            // wrapped as `__iter(...)`
                            t[first].prefix = "__iter(" + t[first].prefix
                            t[p - 1].suffix += ")"
                        } else {
                            while (peek().isOp(",")) {
                                next()
                                expr()
                            }
                        }
                    }
                    expectKw("do")
                    loopBody("end")
                }
                k.isKw("repeat") -> {
                    next()
                    // loopBody consumes the body and `until`; the condition is parsed afterwards.
                    loopBody("until")
                    expr()
                }
                k.isKw("function") -> {
                    next()
                    // A dotted or method name path, as in a.b:c.
                    expectName()
                    while (peek().isOp(".") || peek().isOp(":")) {
                        next()
                        expectName()
                    }
                    funcBody()
                }
                k.isKw("local") -> {
                    // hoistTopLocals: a `local` directly in the top-level
                    // chunk has its keyword dropped, turning the declaration
                    // into a global assignment.
                    val lc = loops.lastOrNull()
                    if (lc != null && lc.usesContinue && lc.scopeStart < 0 && lc.bodyDepth == depth) lc.scopeStart = p
                    val name = next() // 'local'
                    // depth is 1 only for statements directly in the chunk; bodies of functions,
                    // do, if and loops are deeper and keep their `local`.
                    val hoistThis = hoist && depth == 1
                    if (hoistThis) name.out = "" // drop the `local`
                    if (peek().isKw("function")) {
                        next()
                        expectName()
                        funcBody()
                    } else {
                        localName()
                        while (peek().isOp(",")) {
                            next()
                            localName()
                        }
                        // With hoisting, `local a, b` becomes `a, b = nil`. The suffix goes on the
                        // last token read, so for `local x: number` it follows the dropped type
                        // and the output is `x = nil`.
                        if (peek().isOp("=")) {
                            next()
                            exprList()
                        } else if (hoistThis) {
                            // bare `local x` -> x = nil
                            t[p - 1].suffix += " = nil"
                        }
                    }
                }
                // break passes through unchanged.
                k.isKw("break") -> next()
                k.isKw("goto") -> {
                    next()
                    expectName()
                }
                k.isOp("::") -> { // label
                    next()
                    expectName()
                    expectOp("::")
                }
                // continue is a NAME, so it is treated as a statement only when isStatementWord
                // says it is not being used as a variable or a function, for example in
                // `continue()`.
                k.isName("continue") && isStatementWord() -> {
                    val tk = next()
                    // Outside any loop, or when the nearest frame is a function boundary, there is
                    // no target loop and the parse fails.
                    val ctx = loops.lastOrNull() ?: throw ParseError()
                    ctx.usesContinue = true
                    // The matching label is added by loopBody once the whole body has been parsed.
                    tk.out = "goto __continue${ctx.id}"
                }
                // Only `type Name =` or `type Name<` starts an alias, so `type(x)` and `type.x`
                // still parse as expressions.
                k.isName("type") && peek(1).k == K.NAME && (peek(2).isOp("=") || peek(2).isOp("<")) ->
                    typeDecl(p)
                k.isName("export") && peek(1).isName("type") ->
                    typeDecl(p)
                else -> exprStatement()
            }
        }

        /** An identifier in statement position is the Luau `continue` keyword
         * iff it is NOT used as a call/index/assignment target. */
        fun isStatementWord(): Boolean {
            // The word is an ordinary identifier when the next token is a call, an index, an
            // assignment, a list comma, or one of the two compound operators += and -=.
            val n = peek(1)
            return !n.isOp("(") && !n.isOp("=") && !n.isOp(".") && !n.isOp("[") &&
                !n.isOp(":") && !n.isOp(",") && n.k != K.STRING && !n.isOp("{") &&
                !n.isOp("+=") && !n.isOp("-=")
        }

        /**
         * Drops the whole declaration from start, including any `export`, the name, the generics
         * and the type; trivia survives through drop.
         */
        fun typeDecl(start: Int) {
            if (peek().isName("export")) next()
            next() // type
            expectName()
            if (peek().isOp("<")) skipAngle()
            expectOp("=")
            type()
            drop(start, p)
        }

        /**
         * A name with an optional `: T` annotation; the colon and the type are dropped together.
         */
        fun nameWithType() {
            expectName()
            if (peek().isOp(":")) {
                val s = p
                next()
                type()
                drop(s, p)
            }
        }

        fun localName() {
            expectName()
            // `local x <const>` and `<close>` attributes are removed along with their angle
            // brackets.
            if (peek().isOp("<")) { // attribute <const> / <close>
                val s = p
                skipAngle()
                drop(s, p)
            }
            if (peek().isOp(":")) {
                val s = p
                next()
                type()
                drop(s, p)
            }
        }

        fun funcBody() {
            // Generic parameters are dropped before the parameter list.
            if (peek().isOp("<")) { // generic params <T, U>
                val s = p
                skipAngle()
                drop(s, p)
            }
            expectOp("(")
            while (!peek().isOp(")")) {
                when {
                    // A variadic parameter may be annotated as `...: T`; the dots are kept and the
                    // annotation is dropped.
                    peek().isOp("...") -> {
                        next()
                        if (peek().isOp(":")) {
                            val s = p
                            next()
                            type()
                            drop(s, p)
                        }
                    }
                    else -> nameWithType()
                }
                // Stops at the first token that is not a comma; a trailing comma before ')' is
                // accepted because the loop re-checks ')'.
                if (!peek().isOp(",")) break
                next()
            }
            expectOp(")")
            if (peek().isOp(":")) {
                val s = p
                next()
                returnType()
                drop(s, p)
            }
            // The null frame hides enclosing loops, so a continue inside a nested function cannot
            // target a loop outside it.
            loops += null // a new function body resets the loop context
            block()
            loops.removeAt(loops.size - 1)
            expectKw("end")
        }

        /** Skip a balanced <…> (generic params / attributes / instantiation). */
        fun skipAngle() {
            expectOp("<")
            var depth = 1
            // At EOF the loop stops without throwing; the next expect call then reports the
            // failure.
            while (depth > 0 && !atEof()) {
                val k = next()
                when {
                    k.isOp("<") -> depth++
                    k.isOp(">") -> depth--
                    // A close written against `=`, as in `x: T<U>= v`, is split so the `=` stays.
                    k.isOp(">=") -> {
                        depth--
                        t[p - 1] = Tok(K.OP, ">", k.trivia)
                        t.add(p, Tok(K.OP, "=", ""))
                    }
                }
            }
        }

        /** Skip a balanced block opened by [open] and closed by [close]
         * (table/function types) — balance counted; contents not inspected. */
        fun skipBalanced(open: String, close: String) {
            // Only the given bracket pair is counted and everything else is skipped, so `{ f:
            // (number) -> () }` balances on braces alone.
            expectOp(open)
            var depth = 1
            while (depth > 0 && !atEof()) {
                val k = next()
                when {
                    k.isOp(open) -> depth++
                    k.isOp(close) -> depth--
                }
            }
        }

        /** Function return type: a parenthesized tuple (optionally a function
         * type, optionals and unions) or a plain [type]. */
        fun returnType() {
            // `(number, string)` is a tuple return, and `(number) -> string` is a function type.
            if (peek().isOp("(")) { // tuple return, or a function type
                skipBalanced("(", ")")
                if (peek().isOp("->")) {
                    next()
                    type()
                }
                // Optional markers and union or intersection parts may follow a parenthesized
                // return type.
                while (peek().isOp("?")) next()
                while (peek().isOp("|") || peek().isOp("&")) {
                    next()
                    simpleType()
                }
                return
            }
            type()
        }

        fun type() { // union / intersection
            // A leading separator is accepted, as in `type T = | "a" | "b"`.
            if (peek().isOp("|") || peek().isOp("&")) next() // leading separator
            simpleType()
            while (peek().isOp("|") || peek().isOp("&")) {
                next()
                simpleType()
            }
        }

        fun simpleType() {
            val k = peek()
            when {
                k.isOp("<") -> { // generic function type: <T>(x: T) -> T
                    skipAngle()
                    simpleType()
                }
                k.isOp("(") -> { // function type: (A, b: C) -> D
                    skipBalanced("(", ")")
                    if (peek().isOp("->")) {
                        next()
                        type()
                    }
                }
                k.isOp("{") -> skipBalanced("{", "}") // table type body
                k.isName("typeof") -> {
                    next()
                    skipBalanced("(", ")") // operand not inspected
                }
                k.isOp("...") -> { // variadic: ...T
                    next()
                    simpleType()
                }
                // String literals and nil/true/false are singleton types, such as "a" or true.
                k.k == K.NAME || k.isKw("nil") || k.isKw("true") || k.isKw("false") || k.k == K.STRING -> { // name / singleton / nil
                    next()
                    while (peek().isOp(".")) {
                        next()
                        expectName() // qualified name: A.B
                    }
                    if (peek().isOp("<")) skipAngle() // generic instantiation
                    // A type pack written as T... is accepted after a name.
                    if (peek().isOp("...")) next() // generic pack: T...
                }
                else -> throw ParseError()
            }
            // One or more '?' make a type optional, as in string??
            while (peek().isOp("?")) next() // optional suffix
        }

        /** Comma list; stops at anything else. */
        fun exprList() {
            while (true) {
                expr()
                if (!peek().isOp(",")) break
                next()
            }
        }

        /** `e1, e2, … = …`, a compound assignment, or a bare call. */
        fun exprStatement() {
            // s is the first token of the first target; it marks where the left-hand side starts
            // for compound assignment.
            val s = p
            suffixedExpr()
            val k = peek()
            if (!k.isOp("=") && !k.isOp(",")) {
                // compound assignment `lhs op= rhs` -> `lhs = lhs op (rhs)`
                val op = k.text
                // Matches +=, -=, *=, /=, %=, ^=, ..= and //=, while the comparisons ==, ~=, <=
                // and >= are excluded.
                if (k.k == K.OP && op.length >= 2 && op.endsWith("=") && op !in setOf("==", "~=", "<=", ">=")) {
                    next()
                    val base = op.dropLast(1)
                    // re-emit lhs (already-passed tokens), replace op, wrap rhs
                    val lhs = (s until p - 1).joinToString(" ") { t[it].prefix + t[it].out + t[it].suffix }
                    val rs = p
                    expr()
                    val last = t[p - 1]
                    // `a //= b` becomes `a = math.floor(a / (b))`.
                    if (base == "//") {
                        k.out = "= math.floor($lhs / ("
                        last.suffix += "))"
                    } else {
                        k.out = "= $lhs $base ("
                        last.suffix += ")"
                    }
                    // An empty right-hand side leaves p unchanged and fails the parse, even though
                    // the operator was already rewritten.
                    if (rs == p) throw ParseError()
                }
                // else: bare expression statement (call); trailing tokens are
                // checked by the block loop
                return
            }
            // Several assignment targets, as in `a, b = ...`.
            while (peek().isOp(",")) {
                next()
                suffixedExpr()
            }
            expectOp("=")
            exprList()
        }

        /**
         * Only names and parenthesized expressions start a suffixed expression; literals and
         * constructors are handled in simpleExpr.
         */
        fun primaryExpr() {
            val k = peek()
            if (k.k == K.NAME) {
                next()
            } else if (k.isOp("(")) {
                next()
                expr()
                expectOp(")")
            } else {
                throw ParseError()
            }
        }

        fun suffixedExpr() {
            primaryExpr()
            while (true) {
                val k = peek()
                when {
                    k.isOp(".") -> {
                        next()
                        // A keyword is allowed after a dot, as in t.end.
                        if (peek().k != K.NAME && peek().k != K.KEYWORD) throw ParseError()
                        next()
                    }
                    k.isOp("[") -> {
                        next()
                        expr()
                        expectOp("]")
                    }
                    k.isOp(":") -> {
                        next()
                        expectName()
                        callArgs()
                    }
                    // Call forms without parentheses, such as f"str" and f{...}, are handled
                    // together with ordinary calls.
                    k.isOp("(") || k.isOp("{") || k.k == K.STRING -> callArgs()
                    else -> return
                }
            }
        }

        fun callArgs() {
            val k = peek()
            when {
                k.k == K.STRING -> next()
                k.isOp("{") -> table()
                k.isOp("(") -> {
                    next()
                    if (!peek().isOp(")")) exprList()
                    expectOp(")")
                }
                else -> throw ParseError()
            }
        }

        fun table() {
            expectOp("{")
            while (!peek().isOp("}")) {
                when {
                    peek().isOp("[") -> {
                        next()
                        expr()
                        expectOp("]")
                        expectOp("=")
                        expr()
                    }
                    // Two-token lookahead separates `{a = 1}`, a named field, from `{a}`, a
                    // positional value.
                    peek().k == K.NAME && peek(1).isOp("=") -> {
                        next()
                        next()
                        expr()
                    }
                    else -> expr()
                }
                // Either ',' or ';' separates fields; a trailing separator works because the loop
                // re-checks '}'.
                if (peek().isOp(",") || peek().isOp(";")) next() else break
            }
            expectOp("}")
        }

        fun simpleExpr() {
            val k = peek()
            when {
                k.k == K.NUMBER || k.k == K.STRING || k.isKw("nil") || k.isKw("true") ||
                    k.isKw("false") || k.isOp("...") -> next()
                k.isOp("{") -> table()
                k.isKw("function") -> {
                    next()
                    funcBody()
                }
                k.isKw("if") -> ifExpr()
                else -> suffixedExpr()
            }
            // `::Type` cast — parsed to swallow the type syntax only
            if (peek().isOp("::")) {
                val s = p
                next()
                type()
                drop(s, p)
            }
        }

        fun ifExpr() {
            // Example: `if c then 1 else 2` becomes `(function() if c then return 1 else return 2
            // end end)()`.
            next().out = "(function() if" // if
            expr()
            expectKw("then").out = "then return"
            expr()
            while (peek().isKw("elseif")) {
                next()
                expr()
                expectKw("then").out = "then return"
                expr()
            }
            // The else branch is required, so an if-expression without one fails the parse.
            expectKw("else").out = "else return"
            expr()
            // Closes both the inner if and the wrapper function, then calls it, right after the
            // last token of the else value.
            t[p - 1].suffix += " end end)()"
        }

        /** Expression entry point: precedence climbing from the lowest level. */
        fun expr() = subExpr(0)

        /** Left/right binding priorities; unary operators bind at 12, so `^`
         * binds tighter and is right-associative. */
        private fun binPrio(k: Tok): Pair<Int, Int>? =
            when {
                // These follow the standard Lua priorities; an operator with no entry, such as &
                // or |, ends the expression.
                k.k == K.OP -> when (k.text) {
                    "+", "-" -> 10 to 10
                    "*", "/", "//", "%" -> 11 to 11
                    "^" -> 14 to 13
                    ".." -> 9 to 8
                    "<", "<=", ">", ">=", "~=", "==" -> 3 to 3
                    else -> null
                }
                k.k == K.KEYWORD -> when (k.text) {
                    "and" -> 2 to 2
                    "or" -> 1 to 1
                    else -> null
                }
                else -> null
            }

        /**
         * Precedence climbing. s marks the first token of this operand so a // rewrite can wrap
         * the entire left side.
         */
        fun subExpr(limit: Int) {
            val s = p
            // A leading - is unary here; binary minus is seen only in the loop below, after an
            // operand.
            if (peek().isKw("not") || peek().isOp("-") || peek().isOp("#")) {
                next()
                // With limit 12, `-x ^ 2` still binds ^ first because its left priority 14 is
                // above 12, which gives -(x ^ 2).
                subExpr(12)
            } else {
                simpleExpr()
            }
            while (true) {
                val op = peek()
                val pr = binPrio(op) ?: break
                // Only operators whose left priority is above limit bind here. In `a - b - c` the
                // inner call stops at the second '-' because 10 <= 10, which makes '-'
                // left-associative; ^ and .. use a lower right priority so they associate to the
                // right.
                if (pr.first <= limit) break
                next()
                subExpr(pr.second)
                // `a // b` becomes `math.floor(a / b)`. The prefix is prepended and the suffix
                // appended, so the wrappers nest correctly.
                if (op.isOp("//")) {
                    op.out = "/"
                    // t[s] is the first token of everything parsed so far at this level, so `a //
                    // b // c` becomes math.floor(math.floor(a / b) / c) and `a * b // c` becomes
                    // math.floor(a * b / c).
                    t[s].prefix = "math.floor(" + t[s].prefix
                    t[p - 1].suffix += ")"
                }
            }
        }
    }
}
