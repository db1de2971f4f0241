/*
 * Turns a text formula into a reverse Polish token list once, then scores that list repeatedly
 * against a map of query values. compile substitutes params, has tokenise scan characters into
 * tokens and has toRpn reorder them by precedence with a shunting-yard pass; evaluate runs evalRpn
 * over a Double stack and drops non-finite results. Each stage reports failure by returning null,
 * and compile and evaluate also turn any thrown Throwable into null. The object keeps no mutable
 * state, so one CompiledFormula can be evaluated any number of times.
 */
package com.mirevik.common.core.segment

import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.platformLog

/**
 * RPN parser/evaluator for segment formula scoring.
 *
 * All arithmetic is plain `+`, `-`, `*`, `/` on `Double`.
 *
 * # Syntax grammar
 *
 * ```
 * expr      := term (('+' | '-') term)*
 * term      := factor (('*' | '/') factor)*
 * factor    := unary
 * unary     := '-' factor | primary
 * primary   := number
 *           | '$q' [1-9] digits?
 *           | '(' expr ')'
 * number    := digit+ ('.' digit+)?
 * digits    := [0-9]+
 * ```
 *
 * [compile] runs `tokenise -> toRpn` once and returns a [CompiledFormula]
 * holding the RPN token list. [evaluate] reads [CompiledFormula.rpn] and
 * folds the `$qN` values directly.
 */
object FormulaEvaluator {

    /**
     * RPN token list produced by [compile] and consumed by [evaluate].
     */
    class CompiledFormula internal constructor(internal val rpn: List<Token>)

    /**
     * Formula tokens; [CompiledFormula.rpn] holds them in reverse Polish order.
     */
    sealed class Token {
        data class Number(val value: Double) : Token()
        /**
         * The name keeps the 'q' but not the '$', so "$q12" becomes "q12", and that exact string
         * is the key looked up in qValues.
         */
        data class QueryRef(val name: String) : Token() // "q1", "q2", ...
        data class BinaryOp(val symbol: Char) : Token()
        /**
         * Parentheses exist only between tokenise and toRpn; toRpn never emits them, and evalRpn
         * returns null if one reaches it.
         */
        object LParen : Token()
        object RParen : Token()
        object UnaryMinus : Token()
    }

    /**
     * Substitute [params] into [f], tokenise it and convert it to RPN.
     *
     * Returns null on parse failure or exception.
     */
    internal fun compile(f: String, params: Map<String, String>): CompiledFormula? {
        // Only the formula length and param count are logged, not their contents.
        if (Util.shouldLog()) platformLog("MireVikSDK: Kmp: [SEG-PARSE] FormulaEvaluator.compile: entry len=${f.length} params=${params.size}")
        return try {
            // Substitution runs before tokenising, so substituted values must themselves fit the
            // grammar or tokenise rejects the whole formula.
            val substituted = ParamSubstitutor.applyParamSubstitution(f, params)
            val tokens = tokenise(substituted) ?: return null
            val rpn = toRpn(tokens) ?: return null
            CompiledFormula(rpn)
        } catch (e: Throwable) {
            platformLog("MireVikSDK: Kmp: [SEG-PARSE] FormulaEvaluator.compile: exception: $e")
            null
        }
    }

    /**
     * Evaluate a pre-compiled formula against [qValues]. Returns null on
     * math error (div-by-zero, missing $qN value, overflow).
     */
    internal fun evaluate(compiled: CompiledFormula, qValues: Map<String, Double>): Double? {
        return try {
            val result = evalRpn(compiled.rpn, qValues)
            // Non-finite results become null, e.g. "1/0" gives Infinity and "0/0" gives NaN, and
            // both return null.
            if (result != null && result.isFinite()) result else null
        } catch (e: Throwable) {
            platformLog("MireVikSDK: Kmp: FormulaEvaluator: evaluate: exception: $e")
            null
        }
    }

    // ========================================================================
    // Tokenise - hand-rolled, params already substituted.
    // ========================================================================

    private fun tokenise(formula: String): List<Token>? {
        val out = ArrayList<Token>()
        var i = 0
        val n = formula.length
        while (i < n) {
            val c = formula[i]
            when {
                c == ' ' -> i++
                c == '(' -> { out.add(Token.LParen); i++ }
                c == ')' -> { out.add(Token.RParen); i++ }
                c == '+' -> { out.add(Token.BinaryOp('+')); i++ }
                c == '-' -> {
                    // Disambiguate binary minus vs unary minus.
                    val prev = out.lastOrNull()
                    // Minus is unary at the start, after '(' , after a binary operator or after
                    // another unary minus; "2*-3" yields 2, *, UnaryMinus, 3, while after a
                    // number, query or ')' it is binary.
                    val isUnary = prev == null ||
                        prev is Token.LParen ||
                        prev is Token.BinaryOp ||
                        prev is Token.UnaryMinus
                    if (isUnary) {
                        out.add(Token.UnaryMinus)
                    } else {
                        out.add(Token.BinaryOp('-'))
                    }
                    i++
                }
                c == '*' -> { out.add(Token.BinaryOp('*')); i++ }
                c == '/' -> { out.add(Token.BinaryOp('/')); i++ }
                c == '$' -> {
                    // $qN, N starting with 1-9
                    if (i + 1 >= n || formula[i + 1] != 'q' || i + 2 >= n || formula[i + 2] !in '1'..'9') return null
                    // Indexing from 'q' rather than the first digit is what puts the 'q' into the
                    // QueryRef name.
                    val startDigits = i + 1 // skip '$'
                    var j = i + 2
                    // Zeros are allowed after the first digit, so "$q10" is one reference, not
                    // "$q1" followed by 0.
                    while (j < n && formula[j].isDigit()) j++
                    out.add(Token.QueryRef(formula.substring(startDigits, j)))
                    i = j
                }
                c.isDigit() -> {
                    val start = i
                    while (i < n && formula[i].isDigit()) i++
                    if (i < n && formula[i] == '.') {
                        // Literal decimal "N.M" - reject bare "N."
                        i++
                        if (i >= n || !formula[i].isDigit()) return null
                        while (i < n && formula[i].isDigit()) i++
                    }
                    val numStr = formula.substring(start, i)
                    val value = numStr.toDoubleOrNull() ?: return null
                    out.add(Token.Number(value))
                }
                else -> return null
            }
        }
        // A formula that is empty or only spaces yields no tokens and is rejected.
        if (out.isEmpty()) return null
        return out
    }

    // ========================================================================
    // Shunting-yard -> RPN.
    // ========================================================================

    private fun precedence(t: Token): Int = when (t) {
        is Token.UnaryMinus -> 3
        is Token.BinaryOp -> when (t.symbol) {
            '*', '/' -> 2
            '+', '-' -> 1
            else -> 0
        }

        else -> 0
    }

    /**
     * Only unary minus is right-associative, so a second unary minus stays stacked while
     * equal-precedence binary ops pop: "8-3-2" becomes 8 3 - 2 -, giving 3.
     */
    private fun isRightAssoc(t: Token): Boolean = t is Token.UnaryMinus

    /**
     * Operand counts are not checked here; "1 2" passes as RPN 1 2 and is rejected later by
     * evalRpn.
     */
    private fun toRpn(tokens: List<Token>): List<Token>? {
        val out = ArrayList<Token>()
        val stack = ArrayDeque<Token>()
        for (t in tokens) {
            when (t) {
                is Token.Number,
                is Token.QueryRef -> out.add(t)

                is Token.LParen -> stack.addLast(t)
                is Token.RParen -> {
                    var found = false
                    while (stack.isNotEmpty()) {
                        val top = stack.removeLast()
                        if (top is Token.LParen) {
                            found = true
                            break
                        }
                        out.add(top)
                    }
                    // A ')' with no matching '(' on the stack rejects the formula.
                    if (!found) return null
                }

                is Token.BinaryOp, is Token.UnaryMinus -> {
                    while (stack.isNotEmpty()) {
                        val top = stack.last()
                        if (top is Token.LParen) break
                        // With "-2*3", the stacked UnaryMinus scores 3-2=1 against '*' and is
                        // popped, giving 2 U 3 * = -6; with "2*-3", '*' scores 2-3=-1 against the
                        // incoming UnaryMinus and stays, giving 2 3 U * = -6.
                        val prec = precedence(top) - precedence(t)
                        if (isRightAssoc(t)) {
                            if (prec > 0) {
                                out.add(stack.removeLast()); continue
                            }
                        } else {
                            if (prec >= 0) {
                                out.add(stack.removeLast()); continue
                            }
                        }
                        break
                    }
                    stack.addLast(t)
                }
            }
        }
        while (stack.isNotEmpty()) {
            val top = stack.removeLast()
            // A '(' still on the stack at the end means it was never closed.
            if (top is Token.LParen) return null
            out.add(top)
        }
        // Input such as "()" leaves no output tokens and is rejected here.
        if (out.isEmpty()) return null
        return out
    }

    private fun evalRpn(rpn: List<Token>, qValues: Map<String, Double>): Double? {
        val stack = ArrayDeque<Double>()
        for (t in rpn) {
            when (t) {
                is Token.Number -> stack.addLast(t.value)
                is Token.QueryRef -> {
                    // A reference with no entry in qValues fails the whole evaluation rather than
                    // counting as zero.
                    val v = qValues[t.name] ?: return null
                    stack.addLast(v)
                }

                is Token.UnaryMinus -> {
                    if (stack.isEmpty()) return null
                    val v = stack.removeLast()
                    stack.addLast(-v)
                }

                is Token.BinaryOp -> {
                    if (stack.size < 2) return null
                    // The first pop is the right operand, so for "6 2 /" b is 2 and a is 6, giving
                    // 3 rather than 1/3.
                    val b = stack.removeLast()
                    val a = stack.removeLast()
                    val outv = when (t.symbol) {
                        '+' -> a + b
                        '-' -> a - b
                        '*' -> a * b
                        '/' -> a / b // Infinity/NaN filtered by caller
                        else -> return null
                    }
                    stack.addLast(outv)
                }

                is Token.LParen, is Token.RParen -> return null
            }
        }
        // Exactly one value must remain; leftover operands such as in "1 2" mean the formula was
        // malformed.
        if (stack.size != 1) return null
        return stack.removeLast()
    }
}
