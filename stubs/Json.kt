// Stand-in support, for tests and the start command on this machine: the tiny JSON reader and
// writer the wallet-server stand-in (WalletApiStub) uses, so that it depends on the JDK and
// kotlin-stdlib only (no android-all org.json) and runs in any JVM.
package com.velsarel.wallet.stubs

import java.math.BigDecimal

/** JSON values as Kotlin values: Map<String, Any?>, List<Any?>, String, Long, Double, Boolean, null.
 *  write() leaves out map entries whose value is null. */
object Json {
    fun parse(text: String): Any? = Reader(text).run {
        val v = value(); space(); if (i != s.length) fail("trailing text"); v
    }

    fun write(v: Any?): String = StringBuilder().also { put(it, v) }.toString()

    private fun put(out: StringBuilder, v: Any?) {
        when (v) {
            null -> out.append("null")
            is String -> quote(out, v)
            is Boolean -> out.append(v)
            is Int, is Long, is Short, is Byte -> out.append(v)
            is Number -> v.toDouble().let { d ->
                require(d.isFinite()) { "JSON has no $d" }
                out.append(BigDecimal.valueOf(d).stripTrailingZeros().toPlainString())
            }
            // Keys with a null value are left out: Android's optString reads a JSON null as "null".
            is Map<*, *> -> {
                out.append('{')
                v.entries.filter { it.value != null }.forEachIndexed { n, (k, x) -> if (n > 0) out.append(','); quote(out, k.toString()); out.append(':'); put(out, x) }
                out.append('}')
            }
            is Iterable<*> -> { out.append('['); v.forEachIndexed { n, x -> if (n > 0) out.append(','); put(out, x) }; out.append(']') }
            is Array<*> -> put(out, v.asList())
            else -> quote(out, v.toString())
        }
    }

    private fun quote(out: StringBuilder, s: String) {
        out.append('"')
        for (c in s) when (c) {
            '"' -> out.append("\\\""); '\\' -> out.append("\\\\")
            '\n' -> out.append("\\n"); '\r' -> out.append("\\r"); '\t' -> out.append("\\t")
            else -> if (c < ' ') out.append("\\u%04x".format(c.code)) else out.append(c)
        }
        out.append('"')
    }

    private class Reader(val s: String) {
        var i = 0
        fun fail(why: String): Nothing = throw IllegalArgumentException("Bad JSON at $i: $why")
        fun space() { while (i < s.length && s[i].isWhitespace()) i++ }
        fun word(w: String, v: Any?): Any? { if (!s.startsWith(w, i)) fail("expected $w"); i += w.length; return v }

        fun value(): Any? {
            space()
            if (i >= s.length) fail("unexpected end")
            return when (s[i]) {
                '{' -> obj(); '[' -> arr(); '"' -> str()
                't' -> word("true", true); 'f' -> word("false", false); 'n' -> word("null", null)
                else -> num()
            }
        }

        fun obj(): Map<String, Any?> {
            val m = LinkedHashMap<String, Any?>(); i++; space()
            if (s.getOrNull(i) == '}') { i++; return m }
            while (true) {
                space(); if (s.getOrNull(i) != '"') fail("expected a key")
                val k = str(); space(); if (s.getOrNull(i) != ':') fail("expected :"); i++
                m[k] = value(); space()
                when (s.getOrNull(i)) { ',' -> i++; '}' -> { i++; return m }; else -> fail("expected , or }") }
            }
        }

        fun arr(): List<Any?> {
            val l = ArrayList<Any?>(); i++; space()
            if (s.getOrNull(i) == ']') { i++; return l }
            while (true) {
                l += value(); space()
                when (s.getOrNull(i)) { ',' -> i++; ']' -> { i++; return l }; else -> fail("expected , or ]") }
            }
        }

        fun str(): String {
            val b = StringBuilder(); i++
            while (true) {
                val c = s.getOrNull(i++) ?: fail("unterminated string")
                // An escape other than n, t, r, b, f or u gives the character itself, so \x reads
                // as x, while the JSON grammar allows only \" \\ \/ b f n r t u.
                when (c) {
                    '"' -> return b.toString()
                    '\\' -> when (val e = s.getOrNull(i++)) {
                        'n' -> b.append('\n'); 't' -> b.append('\t'); 'r' -> b.append('\r')
                        'b' -> b.append('\b'); 'f' -> b.append('\u000c')
                        'u' -> { b.append(s.substring(i, i + 4).toInt(16).toChar()); i += 4 }
                        null -> fail("unterminated string")
                        else -> b.append(e)
                    }
                    else -> b.append(c)
                }
            }
        }

        fun num(): Any {
            val start = i
            // Any run of digits and + - . e E is handed to Kotlin's parsing, so forms such as +5
            // or 007 that the JSON grammar rejects are accepted; whole numbers past Long come back
            // as Double.
            while (i < s.length && (s[i].isDigit() || s[i] in "+-.eE")) i++
            val t = s.substring(start, i)
            if (t.isEmpty()) fail("unexpected '${s[i]}'")
            return (if (t.any { it in ".eE" }) null else t.toLongOrNull()) ?: t.toDoubleOrNull() ?: fail("bad number $t")
        }
    }
}
