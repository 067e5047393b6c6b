/*
 * Parses one JSON text into org.json values by recursive descent: objects and arrays come back as
 * JSONObject and JSONArray, strings as String, true and false as Boolean, null as JSONObject.NULL,
 * and numbers as Long, Double or, when out of double range, their source text. parseValue creates
 * a Parser that holds the input and a single cursor, pos. Each reader starts with pos on its first
 * character and leaves pos just past what it consumed. readValue dispatches on the next
 * non-whitespace character, and readObject and readArray call back into it with depth + 1. Every
 * failure surfaces as ParseException carrying the index where it was detected.
 */
package com.norvetro.nrlcaroutemap.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * Strict JSON value parser. Values are built from freshly constructed
 * [JSONObject] and [JSONArray] instances filled via `put`; `org.json` is
 * never asked to parse text itself.
 */
internal object StrictJson {

    /**
     * Thrown on malformed, truncated, or non-JSON input, on trailing content
     * past the first value, and on nesting deeper than [MAX_DEPTH].
     */
    class ParseException(message: String) : Exception(message)

    /**
     * The top value is read at depth 0, and each object member or array element is read one level
     * deeper. So 101 nested empty arrays parse, because the innermost never reads an element, but
     * a 102nd level reaches readValue(101) and throws.
     */
    private const val MAX_DEPTH = 100

    /**
     * Leading and trailing whitespace are allowed. Empty or whitespace-only input fails in
     * readValue with "unexpected end of input", and anything left after the value fails here, e.g.
     * "1 2" fails at index 2.
     */
    fun parseValue(text: String): Any? {
        val p = Parser(text)
        val v = p.readValue(0)
        p.skipWs()
        if (!p.atEnd()) {
            throw ParseException("unexpected trailing characters at index ${p.pos}")
        }
        return v
    }

    private class Parser(val s: String) {
        var pos = 0

        fun atEnd() = pos >= s.length

        fun skipWs() {
            // Only the four JSON whitespace characters are skipped, so a form feed or non-breaking
            // space is left in place and later rejected as an unexpected character.
            while (!atEnd() && (s[pos] == ' ' || s[pos] == '\t' || s[pos] == '\n' || s[pos] == '\r')) {
                pos++
            }
        }

        fun readValue(depth: Int): Any? {
            // The depth check runs before any input is consumed, so a value that is too deep
            // throws before it is read.
            if (depth > MAX_DEPTH) {
                throw ParseException("too deeply nested at index $pos")
            }
            skipWs()
            if (atEnd()) {
                throw ParseException("unexpected end of input")
            }
            // Only the first character is inspected, so inputs such as "+1", ".5" or "True" fall
            // to the else branch.
            return when (s[pos]) {
                '{' -> readObject(depth)
                '[' -> readArray(depth)
                '"' -> readString()
                't' -> readLiteral("true", true)
                'f' -> readLiteral("false", false)
                'n' -> readLiteral("null", JSONObject.NULL)
                '-', in '0'..'9' -> readNumber()
                else -> throw ParseException("unexpected character '${s[pos]}' at index $pos")
            }
        }

        private fun readLiteral(word: String, value: Any): Any {
            // Only the prefix is matched, so "trueX" yields true with pos on 'X'. The caller then
            // rejects the 'X' as trailing input or as a bad separator.
            if (!s.startsWith(word, pos)) {
                throw ParseException("unexpected token at index $pos")
            }
            pos += word.length
            return value
        }

        private fun readObject(depth: Int): JSONObject {
            pos++ // {
            val obj = JSONObject()
            skipWs()
            // An empty object returns here because the loop below demands a key before anything
            // else.
            if (!atEnd() && s[pos] == '}') {
                pos++
                return obj
            }
            while (true) {
                skipWs()
                if (atEnd() || s[pos] != '"') {
                    throw ParseException("expected string key at index $pos")
                }
                val key = readString()
                skipWs()
                if (atEnd() || s[pos] != ':') {
                    throw ParseException("expected ':' at index $pos")
                }
                pos++
                val value = readValue(depth + 1) ?: JSONObject.NULL
                // JSONObject.put replaces an existing mapping, so with duplicate keys the last
                // value wins, e.g. {"a":1,"a":2} maps a to 2.
                obj.put(key, value)
                skipWs()
                if (atEnd()) {
                    throw ParseException("unterminated object")
                }
                when (s[pos]) {
                    ',' -> {
                        pos++
                        skipWs()
                        // Any other character after the comma loops back to the key check, so
                        // {"a":1,2} fails with "expected string key".
                        if (!atEnd() && s[pos] == '}') {
                            throw ParseException("trailing comma in object at index $pos")
                        }
                    }
                    '}' -> {
                        pos++
                        return obj
                    }
                    else -> throw ParseException("expected ',' or '}' at index $pos")
                }
            }
        }

        private fun readArray(depth: Int): JSONArray {
            pos++ // [
            val arr = JSONArray()
            skipWs()
            if (!atEnd() && s[pos] == ']') {
                pos++
                return arr
            }
            while (true) {
                // A missing element such as [1,,2] is caught inside readValue, which rejects the
                // second ',' as an unexpected character.
                arr.put(readValue(depth + 1) ?: JSONObject.NULL)
                skipWs()
                if (atEnd()) {
                    throw ParseException("unterminated array")
                }
                when (s[pos]) {
                    ',' -> {
                        pos++
                        skipWs()
                        // This catches [1,]. The empty-array case was already handled before the
                        // loop, so ']' after a comma always means a trailing comma.
                        if (!atEnd() && s[pos] == ']') {
                            throw ParseException("trailing comma in array at index $pos")
                        }
                    }
                    ']' -> {
                        pos++
                        return arr
                    }
                    else -> throw ParseException("expected ',' or ']' at index $pos")
                }
            }
        }

        /**
         * The caller has already checked that pos is on the opening quote; escapes are decoded
         * into out as they are met.
         */
        private fun readString(): String {
            pos++ // opening quote
            val out = StringBuilder()
            while (true) {
                if (atEnd()) {
                    throw ParseException("unterminated string")
                }
                val c = s[pos++]
                when {
                    c == '"' -> return out.toString()
                    c == '\\' -> {
                        if (atEnd()) {
                            throw ParseException("unterminated escape")
                        }
                        when (val e = s[pos++]) {
                            '"', '\\', '/' -> out.append(e)
                            'b' -> out.append('\b')
                            'f' -> out.append('\u000C')
                            'n' -> out.append('\n')
                            'r' -> out.append('\r')
                            't' -> out.append('\t')
                            'u' -> {
                                if (pos + 4 > s.length) {
                                    throw ParseException("bad unicode escape at index ${pos - 2}")
                                }
                                val hex = s.substring(pos, pos + 4)
                                if (!isHex4(hex)) {
                                    throw ParseException("bad unicode escape at index ${pos - 2}")
                                }
                                val unit = hex.toInt(16)
                                pos += 4
                                val ch = unit.toChar()
                                // A high surrogate followed directly by a low-surrogate escape is
                                // merged into one code point, e.g. 0xD83D and 0xDE00 give (0x3D
                                // shl 10) + 0x200 + 0x10000 = 0x1F600, and both escapes are
                                // consumed.
                                if (ch.isHighSurrogate() && pos + 6 <= s.length && s[pos] == '\\' && s[pos + 1] == 'u') {
                                    val hex2 = s.substring(pos + 2, pos + 6)
                                    if (isHex4(hex2)) {
                                        val unit2 = hex2.toInt(16)
                                        val ch2 = unit2.toChar()
                                        if (ch2.isLowSurrogate()) {
                                            out.append(Character.toChars(Character.toCodePoint(ch, ch2)))
                                            pos += 6
                                            continue
                                        }
                                    }
                                }
                                // A lone surrogate is kept as a single char rather than rejected.
                                // If the next escape was not a low surrogate, pos was not advanced
                                // past it, so the next iteration reads it normally.
                                out.append(ch)
                            }
                            else -> throw ParseException("bad escape '\\$e' at index ${pos - 2}")
                        }
                    }
                    // Raw characters below U+0020 must be escaped; everything from U+0020 up,
                    // including DEL and non-ASCII, is copied as-is.
                    c.code < 0x20 -> throw ParseException(
                        "unescaped control character U+%04X at index ${pos - 1}".format(c.code),
                    )
                    else -> out.append(c)
                }
            }
        }

        /**
         * Follows the JSON number grammar: optional minus, integer part without leading zeros,
         * optional fraction and optional exponent, each needing at least one digit.
         */
        private fun readNumber(): Any {
            val start = pos
            if (!atEnd() && s[pos] == '-') {
                pos++
            }
            if (atEnd()) {
                throw ParseException("bad number at index $start")
            }
            when {
                s[pos] == '0' -> {
                    pos++
                    if (!atEnd() && s[pos] in '0'..'9') {
                        // "0" and "0.5" pass, but "01" and "-01" fail here.
                        throw ParseException("leading zero at index $start")
                    }
                }
                s[pos] in '1'..'9' -> {
                    while (!atEnd() && s[pos] in '0'..'9') {
                        pos++
                    }
                }
                else -> throw ParseException("bad number at index $start")
            }
            var isDouble = false
            if (!atEnd() && s[pos] == '.') {
                isDouble = true
                pos++
                if (atEnd() || s[pos] !in '0'..'9') {
                    throw ParseException("bad fraction at index $start")
                }
                while (!atEnd() && s[pos] in '0'..'9') {
                    pos++
                }
            }
            if (!atEnd() && (s[pos] == 'e' || s[pos] == 'E')) {
                isDouble = true
                pos++
                if (!atEnd() && (s[pos] == '+' || s[pos] == '-')) {
                    pos++
                }
                if (atEnd() || s[pos] !in '0'..'9') {
                    throw ParseException("bad exponent at index $start")
                }
                while (!atEnd() && s[pos] in '0'..'9') {
                    pos++
                }
            }
            val raw = s.substring(start, pos)
            if (!isDouble) {
                // Numbers with no fraction or exponent become Long when they fit; "-0" becomes 0L.
                // 9223372036854775808 overflows, so it falls through and becomes the Double
                // 9.223372036854776E18.
                val l = raw.toLongOrNull()
                if (l != null) {
                    return l
                }
            }
            val d = raw.toDoubleOrNull() ?: throw ParseException("bad number at index $start")
            // A magnitude beyond double range, such as "1e400", parses to Infinity, so the raw
            // text is returned as a String instead of a Double.
            return if (d.isInfinite() || d.isNaN()) raw else d
        }

        /**
         * Requires exactly four hex digits in either case, so "00e9" and "00E9" both pass.
         */
        private fun isHex4(h: String): Boolean = h.length == 4 && h.all {
            it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F'
        }
    }
}
