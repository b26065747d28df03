// Stand-in for Mojang's brigadier, which no registry serves: a small command tree, parser and
// dispatcher with only the members that the mod and the stand-in server call.
package com.mojang.brigadier

import com.mojang.brigadier.arguments.ArgumentType
import java.util.function.Predicate

class CommandSyntaxException(message: String) : Exception(message)

fun interface Command<S> {
    fun run(context: CommandContext<S>): Int
}

class StringReader(val string: String)

class CommandContext<S>(val source: S, private val arguments: Map<String, Any>) {
    fun getArgument(name: String): Any =
        arguments[name] ?: throw IllegalArgumentException("No such argument '$name' exists on this command")
}

class ParseResults<S>(
    val reader: StringReader,
    val context: CommandContext<S>,
    internal val command: Command<S>?,
    internal val error: String?
)

/** A node of the command tree, built in place: its children, who may see it and what it runs. */
abstract class ArgumentBuilder<S, T : ArgumentBuilder<S, T>> {
    internal val children = ArrayList<ArgumentBuilder<S, *>>()
    internal var requirement: Predicate<S> = Predicate { true }
    internal var command: Command<S>? = null

    @Suppress("UNCHECKED_CAST")
    private fun self(): T = this as T

    fun then(argument: ArgumentBuilder<S, *>): T = self().also { children.add(argument) }
    fun requires(requirement: Predicate<S>): T = self().also { this.requirement = requirement }
    fun executes(command: Command<S>): T = self().also { this.command = command }
}

class LiteralArgumentBuilder<S>(val literal: String) : ArgumentBuilder<S, LiteralArgumentBuilder<S>>()

class RequiredArgumentBuilder<S, T : Comparable<T>>(val name: String, val type: ArgumentType<T>) :
    ArgumentBuilder<S, RequiredArgumentBuilder<S, T>>()

class CommandDispatcher<S> {
    private val root = LiteralArgumentBuilder<S>("")

    fun register(command: LiteralArgumentBuilder<S>) {
        root.then(command)
    }

    /** Walks the tree word by word; nodes whose requirement fails for the source are not seen. */
    fun parse(command: String, source: S): ParseResults<S> {
        val arguments = HashMap<String, Any>()
        var node: ArgumentBuilder<S, *> = root
        var error: String? = null
        for (word in command.split(' ').filter { it.isNotEmpty() }) {
            val visible = node.children.filter { it.requirement.test(source) }
            val next = visible.firstOrNull { it is LiteralArgumentBuilder && it.literal == word }
                ?: visible.firstOrNull { it is RequiredArgumentBuilder<S, *> }
            if (next == null) {
                error = "Unknown command: $command"
                break
            }
            if (next is RequiredArgumentBuilder<S, *>) {
                try {
                    arguments[next.name] = next.type.parse(word)
                } catch (e: CommandSyntaxException) {
                    error = "${e.message}: $command"
                    break
                }
            }
            node = next
        }
        if (error == null && node.command == null) error = "Unknown or incomplete command: $command"
        return ParseResults(StringReader(command), CommandContext(source, arguments), node.command, error)
    }

    fun execute(parse: ParseResults<S>): Int {
        parse.error?.let { throw CommandSyntaxException(it) }
        return parse.command!!.run(parse.context)
    }
}
