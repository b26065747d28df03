// Stand-in for brigadier's number argument types: each parses one word and enforces its bounds.
package com.mojang.brigadier.arguments

import com.mojang.brigadier.CommandContext
import com.mojang.brigadier.CommandSyntaxException

abstract class ArgumentType<T : Comparable<T>>(private val kind: String, private val minimum: T, private val maximum: T) {
    protected abstract fun read(word: String): T?

    fun parse(word: String): T {
        // For a word that is not a number this stub says "Expected Integer, found" followed by the
        // word, unlike brigadier, whose message is "Expected integer" or "Invalid integer".
        val value = read(word) ?: throw CommandSyntaxException("Expected $kind, found '$word'")
        if (value < minimum) throw CommandSyntaxException("$kind must not be less than $minimum, found $value")
        if (value > maximum) throw CommandSyntaxException("$kind must not be more than $maximum, found $value")
        return value
    }
}

class IntegerArgumentType private constructor(minimum: Int, maximum: Int) :
    ArgumentType<Int>("Integer", minimum, maximum) {
    override fun read(word: String) = word.toIntOrNull()

    companion object {
        fun integer(min: Int, max: Int) = IntegerArgumentType(min, max)
        fun getInteger(context: CommandContext<*>, name: String) = context.getArgument(name) as Int
    }
}

class DoubleArgumentType private constructor(minimum: Double, maximum: Double) :
    ArgumentType<Double>("Double", minimum, maximum) {
    override fun read(word: String) = word.toDoubleOrNull()?.takeIf { it.isFinite() }

    companion object {
        fun doubleArg(min: Double, max: Double) = DoubleArgumentType(min, max)
        fun getDouble(context: CommandContext<*>, name: String) = context.getArgument(name) as Double
    }
}
