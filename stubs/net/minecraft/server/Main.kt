// Stand-in for the host's dedicated server start: loads the mods, makes the server, ticks it 20
// times a second and reads console lines, in which the players' part is played.
package net.minecraft.server

import net.minecraft.commands.CommandSourceStack
import net.minecraft.core.BlockPos
import net.minecraft.core.registries.Registries
import net.minecraft.resources.ResourceKey
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.fml.loading.FMLPaths
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.entity.player.PlayerEvent
import java.nio.file.Paths
import kotlin.concurrent.thread
import kotlin.math.floor

object Main {
    private const val USAGE = "Usage: join|leave|op|spawnpoint|die|where <name> | <name> /<command> | /<command>" +
        " | move <name> <x> <y> <z> | portal <name> <dimension> | block <dimension> <x> <y> <z> | stop"

    /** Arguments: the game folder, then the mod classes to load. */
    @JvmStatic
    fun main(args: Array<String>) {
        FMLPaths.loadAbsolutePaths(Paths.get(args.firstOrNull() ?: "run").toAbsolutePath())
        args.drop(1).forEach { Class.forName(it).getDeclaredConstructor().newInstance() }
        val server = MinecraftServer()
        println("Done: the server is running")
        thread(isDaemon = true, name = "Server console handler") {
            generateSequence(::readlnOrNull).forEach { line -> server.execute { handleConsoleInput(server, line) } }
            server.execute { server.running = false }
        }
        while (server.running) {
            server.tick()
            Thread.sleep(50)
        }
    }

    fun handleConsoleInput(server: MinecraftServer, line: String) {
        val words = line.trim().split(Regex("\\s+"))
        fun player(name: String) = requireNotNull(server.players[name]?.takeUnless { it.hasDisconnected() })
        fun level(id: String) = requireNotNull(server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(id))))
        try {
            when {
                words[0].startsWith("/") -> server.commands.performPrefixedCommand(CommandSourceStack(server, null), words.joinToString(" "))
                words.size > 1 && words[1].startsWith("/") ->
                    server.commands.performPrefixedCommand(CommandSourceStack(server, player(words[0])), words.drop(1).joinToString(" "))
                words.size == 2 && words[0] == "join" -> {
                    // A rejoining name gets back the same in-memory player with its position and
                    // level; Minecraft makes a new player and reads the saved player data.
                    val player = server.players.getOrPut(words[1]) { ServerPlayer(server, words[1], server.overworld()) }
                    player.disconnected = false
                    server.sendLevelInfo(player)
                    NeoForge.EVENT_BUS.post(PlayerEvent.PlayerLoggedInEvent(player))
                }
                // Leaving only sets a flag and keeps the player in the map, while Minecraft
                // removes a player who disconnects from the world.
                words.size == 2 && words[0] == "leave" -> player(words[1]).disconnected = true
                words.size == 2 && words[0] == "op" -> server.ops.add(words[1])
                words.size == 5 && words[0] == "move" -> player(words[1]).moveTo(words[2].toDouble(), words[3].toDouble(), words[4].toDouble())
                words.size == 3 && words[0] == "portal" -> player(words[1]).run {
                    teleportTo(level(words[2]), x, y, z, setOf(), yRot, xRot)
                }
                words.size == 2 && words[0] == "spawnpoint" -> player(words[1]).run {
                    respawnPosition = BlockPos(floor(x).toInt(), floor(y).toInt(), floor(z).toInt())
                    respawnDimension = level().dimension()
                }
                words.size == 2 && words[0] == "die" -> player(words[1]).run {
                    val pos = respawnPosition
                    if (pos == null) {
                        // With no respawn position the player goes to the fixed point 0.5, 64,
                        // 0.5, while Minecraft uses the level's spawn point.
                        serverLevel = server.overworld()
                        moveTo(0.5, 64.0, 0.5)
                    } else {
                        serverLevel = requireNotNull(server.getLevel(respawnDimension))
                        moveTo(pos.x + 0.5, pos.y.toDouble(), pos.z + 0.5)
                    }
                    server.sendLevelInfo(this)
                    NeoForge.EVENT_BUS.post(PlayerEvent.PlayerRespawnEvent(this))
                }
                words.size == 2 && words[0] == "where" -> player(words[1]).run {
                    server.out("${name.string}: ${level().dimension().location} %.2f %.2f %.2f, rotation %.1f %.1f, border center %.1f %.1f size %.1f"
                        .format(x, y, z, yRot, xRot, connection.borderCenterX, connection.borderCenterZ, connection.borderSize))
                }
                words.size == 5 && words[0] == "block" ->
                    server.out(level(words[1]).getBlockState(BlockPos(words[2].toInt(), words[3].toInt(), words[4].toInt())).block.name)
                words == listOf("stop") -> server.running = false
                else -> server.out(USAGE)
            }
        } catch (e: IllegalArgumentException) {
            server.out(USAGE)
        }
    }
}
