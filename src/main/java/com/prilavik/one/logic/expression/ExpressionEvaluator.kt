/*
 * evaluate resolves bindings, splits the text into operator and value tokens, and runs a
 * recursive-descent Parser whose levels bind from loosest to tightest: ||, &&, !, a single
 * comparison, then a value or parenthesized group. Each level returns an Operand holding "true",
 * "false", a plain value or null for unknown, and logical operators pass unknown on as null.
 * Syntax errors are raised as IllegalArgumentException and turned into null by evaluate.
 */
package com.prilavik.one.logic.expression

import com.prilavik.one.util.Logger
import com.prilavik.one.viewmodel.ViewModel

/**
 * Evaluates a control's condition, e.g. "{IsApproved}", "!{IsDone}",
 * "{Status} == 'Open' && {Amount} > 100". Bindings ({Field}) are first replaced through the view
 * model; then the text is read as: || and && (also "or"/"and"), ! (also "not"), parentheses,
 * comparisons == != < > <= >= between values (numbers compare as numbers, other values as text,
 * equality ignoring case), and values: 'quoted' or "quoted" text, numbers, true/false, bare words.
 * The result is null when the text is not a boolean expression.
 */
class ExpressionEvaluator(private val expression: String?) {

    fun evaluate(viewModel: ViewModel?): Boolean? {
        // A null expression, or one the view model resolves to null, gives null before any
        // parsing.
        val text = (if (viewModel != null) viewModel.resolveBindings(expression) else expression) ?: return null
        return try {
            val parser = Parser(tokenize(text))
            val result = parser.parseOr()
            // Tokens left after a full parse make the result null, e.g. "true false" stops after
            // "true".
            if (parser.hasMore()) null else result.asBoolean()
        } catch (e: IllegalArgumentException) {
            Logger.debug("Could not evaluate condition \"$expression\" ($text): ${e.message}", tag = "ExpressionEvaluator")
            null
        }
    }

    private sealed class Token {
        data class Op(val op: String) : Token()
        data class Value(val text: String, val quoted: Boolean) : Token()
    }

    /** A value: quoted text stays text; other text may read as a boolean or a number. */
    private class Operand(val text: String?, val quoted: Boolean) {
        /**
         * Quoted text is never a boolean, so "'true'" alone evaluates to null.
         */
        fun asBoolean(): Boolean? = when {
            text == null -> null
            quoted -> null
            text.equals("true", ignoreCase = true) -> true
            text.equals("false", ignoreCase = true) -> false
            else -> null
        }

        fun asNumber(): Double? = if (quoted) null else text?.toDoubleOrNull()
    }

    private fun tokenize(text: String): List<Token> {
        val tokens = mutableListOf<Token>()
        var i = 0
        while (i < text.length) {
            val c = text[i]
            when {
                c.isWhitespace() -> i++
                c == '\'' || c == '"' -> {
                    val end = text.indexOf(c, i + 1)
                    if (end < 0) throw IllegalArgumentException("unclosed quote")
                    tokens.add(Token.Value(text.substring(i + 1, end), true))
                    i = end + 1
                }
                // Two-character operators are matched before single ones so that "<=" is not split
                // into "<" and "=".
                text.startsWith("&&", i) || text.startsWith("||", i) || text.startsWith("==", i) ||
                    text.startsWith("!=", i) || text.startsWith("<=", i) || text.startsWith(">=", i) -> {
                    tokens.add(Token.Op(text.substring(i, i + 2)))
                    i += 2
                }
                c == '!' || c == '<' || c == '>' || c == '(' || c == ')' || c == '=' -> {
                    // A lone "=" is read as "==", so "{Status} = 'Open'" still compares.
                    tokens.add(Token.Op(if (c == '=') "==" else c.toString()))
                    i++
                }
                else -> {
                    var end = i
                    // A word ends at whitespace, a quote or an operator character; a lone "&" or
                    // "|" leaves it empty and raises an error.
                    while (end < text.length && !text[end].isWhitespace() && text[end] !in "!<>=()&|'\"") end++
                    if (end == i) throw IllegalArgumentException("unexpected '$c'")
                    val word = text.substring(i, end)
                    // Keywords match ignoring case, so "AND" and "Not" work as operators.
                    tokens.add(when (word.toLowerCase()) {
                        "and" -> Token.Op("&&")
                        "or" -> Token.Op("||")
                        "not" -> Token.Op("!")
                        else -> Token.Value(word, false)
                    })
                    i = end
                }
            }
        }
        return tokens
    }

    private class Parser(private val tokens: List<Token>) {
        private var pos = 0

        fun hasMore() = pos < tokens.size

        private fun peekOp(vararg ops: String): String? =
            (tokens.getOrNull(pos) as? Token.Op)?.op?.takeIf { it in ops }

        fun parseOr(): Operand {
            var left = parseAnd()
            while (peekOp("||") != null) {
                pos++
                val right = parseAnd()
                // Both sides are always parsed and evaluated; the loop makes "a || b || c" group
                // from the left.
                left = logical(left, right) { a, b -> a || b }
            }
            return left
        }

        private fun parseAnd(): Operand {
            var left = parseNot()
            while (peekOp("&&") != null) {
                pos++
                val right = parseNot()
                left = logical(left, right) { a, b -> a && b }
            }
            return left
        }

        private fun logical(left: Operand, right: Operand, op: (Boolean, Boolean) -> Boolean): Operand {
            val a = left.asBoolean()
            val b = right.asBoolean()
            // If either side is not a boolean the result is unknown, e.g. "true || 5" gives null.
            return Operand(if (a != null && b != null) op(a, b).toString() else null, false)
        }

        private fun parseNot(): Operand {
            if (peekOp("!") != null) {
                pos++
                val value = parseNot().asBoolean()
                // Negating an unknown stays unknown; "!!true" recurses twice and gives true.
                return Operand(value?.not()?.toString(), false)
            }
            return parseComparison()
        }

        private fun parseComparison(): Operand {
            val left = parsePrimary()
            // Only one comparison is read here, so "1 < 2 < 3" leaves "< 3" unparsed and evaluate
            // returns null.
            val op = peekOp("==", "!=", "<", ">", "<=", ">=") ?: return left
            pos++
            val right = parsePrimary()
            val leftNumber = left.asNumber()
            val rightNumber = right.asNumber()
            // Numbers compare by value, so "10 > 9" is true, while quoted "'10' > '9'" compares
            // text and is false; a missing text counts as empty.
            val order = if (leftNumber != null && rightNumber != null) leftNumber.compareTo(rightNumber)
            else (left.text ?: "").compareTo(right.text ?: "", ignoreCase = true)
            val result = when (op) {
                "==" -> order == 0
                "!=" -> order != 0
                "<" -> order < 0
                ">" -> order > 0
                "<=" -> order <= 0
                else -> order >= 0
            }
            // The unquoted result text lets the comparison feed into &&, || and !.
            return Operand(result.toString(), false)
        }

        private fun parsePrimary(): Operand {
            // A binding that resolved to nothing leaves an empty operand, e.g. " == 'Open'".
            val token = tokens.getOrNull(pos) ?: return Operand("", true)
            // An operator where a value belongs is not consumed; for "== 'Open'" the left side is
            // empty text, which compares unequal to "Open", giving false.
            if (token is Token.Op && token.op != "(") return Operand("", true)
            pos++
            return when (token) {
                is Token.Value -> Operand(token.text, token.quoted)
                is Token.Op -> if (token.op == "(") {
                    val inner = parseOr()
                    // A parenthesized group is parsed as a whole or-expression and must be closed,
                    // else an error is raised.
                    if (peekOp(")") == null) throw IllegalArgumentException("missing )")
                    pos++
                    inner
                } else Operand("", true)
            }
        }
    }
}
