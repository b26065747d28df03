// Stand-in for the host (Minecraft): command sources and the server's commands.
package net.minecraft.commands

import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.CommandSyntaxException
import com.mojang.brigadier.LiteralArgumentBuilder
import com.mojang.brigadier.RequiredArgumentBuilder
import com.mojang.brigadier.arguments.ArgumentType
import com.mojang.brigadier.arguments.DoubleArgumentType
import net.minecraft.network.chat.Component
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.Entity
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.CommandEvent
import net.neoforged.neoforge.event.RegisterCommandsEvent
import java.util.function.Supplier

/** Who runs a command: a player, or the console (entity null, permission level 4). */
class CommandSourceStack(val server: MinecraftServer, val entity: Entity?) {
    private val player = entity as? ServerPlayer

    fun hasPermission(level: Int) = player?.hasPermissions(level) ?: (level <= 4)

    /**
     * broadcast is ignored here, while in Minecraft true also relays the message to online
     * operators.
     */
    fun sendSuccess(message: Supplier<Component>, broadcast: Boolean) = sendSystemMessage(message.get())

    fun sendFailure(message: Component) = sendSystemMessage(message)

    private fun sendSystemMessage(message: Component) {
        if (player != null) player.sendSystemMessage(message) else server.out("[Server] ${message.string}")
    }
}

class Commands {
    val dispatcher = CommandDispatcher<CommandSourceStack>()

    init {
        dispatcher.register(
            literal("worldborder").requires { it.hasPermission(2) }.then(
                literal("set").then(
                    argument("distance", DoubleArgumentType.doubleArg(1.0, 59999968.0)).executes { ctx ->
                        val size = DoubleArgumentType.getDouble(ctx, "distance")
                        ctx.source.server.overworld().worldBorder.setSize(size)
                        ctx.source.sendSuccess({ Component.literal("Set the world border to %.1f block(s) wide".format(size)) }, true)
                        1
                    }
                )
            )
        )
        NeoForge.EVENT_BUS.post(RegisterCommandsEvent(dispatcher))
    }

    /** Parses the command, posts CommandEvent, and runs it unless the event was canceled. */
    fun performPrefixedCommand(source: CommandSourceStack, command: String) {
        val parse = dispatcher.parse(command.removePrefix("/"), source)
        if (NeoForge.EVENT_BUS.post(CommandEvent(parse)).isCanceled) return
        // Only syntax errors are caught here, so any other exception from a command reaches the
        // caller; Minecraft catches it and reports a failed command to the source.
        try {
            dispatcher.execute(parse)
        } catch (e: CommandSyntaxException) {
            source.sendFailure(Component.literal(e.message!!))
        }
    }

    companion object {
        fun literal(name: String) = LiteralArgumentBuilder<CommandSourceStack>(name)

        fun <T : Comparable<T>> argument(name: String, type: ArgumentType<T>) = RequiredArgumentBuilder<CommandSourceStack, T>(name, type)
    }
}
