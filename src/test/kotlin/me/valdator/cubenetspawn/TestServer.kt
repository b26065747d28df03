package me.valdator.cubenetspawn

import com.google.gson.Gson
import net.minecraft.server.Main
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.level.border.WorldBorder
import net.neoforged.fml.loading.FMLPaths
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import java.nio.file.Files
import java.nio.file.Path

/** The mod as the host loads it: constructed once, on a game folder of its own. */
object Host {
    val gameDir: Path = Files.createTempDirectory("cubenetspawn-host")

    init {
        FMLPaths.loadAbsolutePaths(gameDir)
        ValdaTorSpawnMod()
    }
}

/** A stand-in server started on a new game folder with the given config, driven by console lines. */
class TestServer(config: String = "{}", prepareWorld: (Path) -> Unit = {}) {
    val gameDir: Path = Files.createTempDirectory("cubenetspawn")
    val output = ArrayList<String>()
    val server: MinecraftServer
    val configFile: Path = gameDir.resolve("config/cubenetspawn.json")

    init {
        Host.gameDir
        Files.createDirectories(configFile.parent)
        Files.writeString(configFile, config)
        Files.createDirectories(gameDir.resolve("world/playerdata"))
        prepareWorld(gameDir.resolve("world"))
        FMLPaths.loadAbsolutePaths(gameDir)
        server = MinecraftServer { output.add(it) }
    }

    val spawn get() = server.getLevel(ValdaTorSpawnMod.SPAWN_DIMENSION)!!

    fun run(vararg lines: String) = lines.forEach { Main.handleConsoleInput(server, it) }

    fun player(name: String) = server.players.getValue(name)

    fun readConfig(): SpawnConfig = Gson().fromJson(Files.readString(configFile), SpawnConfig::class.java)

    /** Runs the line, then ticks until the server answers with a line that contains [expected]. */
    fun runUntil(line: String, expected: String): String {
        val from = output.size
        run(line)
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            output.drop(from).firstOrNull { expected in it }?.let { return it }
            assertTrue(System.currentTimeMillis() < end, "no answer with '$expected' to '$line': $output")
            server.tick()
            Thread.sleep(1)
        }
    }
}

fun assertClientBorder(border: WorldBorder, player: ServerPlayer) = assertEquals(
    listOf(border.centerX, border.centerZ, border.size),
    listOf(player.connection.borderCenterX, player.connection.borderCenterZ, player.connection.borderSize)
)
