// Stand-in for the host (Minecraft): the server, its levels, tasks and ticks.
package net.minecraft.server

import net.minecraft.commands.Commands
import net.minecraft.core.registries.Registries
import net.minecraft.network.protocol.game.ClientboundInitializeBorderPacket
import net.minecraft.resources.ResourceKey
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.level.Level
import net.minecraft.world.level.border.BorderChangeListener
import net.minecraft.world.level.chunk.ChunkGenerator
import net.minecraft.world.level.storage.LevelResource
import net.neoforged.fml.loading.FMLPaths
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.level.LevelEvent
import net.neoforged.neoforge.event.server.ServerStartedEvent
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor

class TickTask(val tick: Int, private val runnable: Runnable) : Runnable by runnable

class MinecraftServer(val out: (String) -> Unit = ::println) : Executor {
    private val worldDir = FMLPaths.GAMEDIR.get().resolve("world")
    private val tasks = ConcurrentLinkedQueue<Runnable>()
    private val tickTasks = ArrayList<TickTask>()
    private val levels = LinkedHashMap<ResourceKey<Level>, ServerLevel>()
    val players = LinkedHashMap<String, ServerPlayer>()
    val ops = HashSet<String>()
    var tickCount = 0
        private set
    var running = true
    val commands = Commands()

    init {
        val overworld = ServerLevel(this, Level.OVERWORLD, ChunkGenerator(terrain = true))
        levels[Level.OVERWORLD] = overworld
        NeoForge.EVENT_BUS.post(LevelEvent.Load(overworld))
        for (key in dimensionsOnClasspath()) {
            val level = ServerLevel(this, key, ChunkGenerator(terrain = false))
            overworld.worldBorder.addListener(BorderChangeListener.DelegateBorderChangeListener(level.worldBorder))
            levels[key] = level
            NeoForge.EVENT_BUS.post(LevelEvent.Load(level))
        }
        NeoForge.EVENT_BUS.post(ServerStartedEvent(this))
    }

    /** Each data/<namespace>/dimension/<path>.json on the classpath defines a level. */
    private fun dimensionsOnClasspath() = javaClass.classLoader.getResources("data").toList().flatMap { url ->
        val data = Paths.get(url.toURI())
        Files.walk(data).use { files ->
            files.map { file -> data.relativize(file).map(Path::toString) }
                .filter { it.size >= 3 && it[1] == "dimension" && it.last().endsWith(".json") }
                .map { ResourceLocation(it[0], it.drop(2).joinToString("/").removeSuffix(".json")) }
                .toList()
        }
    }.map { ResourceKey.create(Registries.DIMENSION, it) }

    fun getLevel(key: ResourceKey<Level>) = levels[key]

    fun overworld() = levels.getValue(Level.OVERWORLD)

    fun getWorldPath(resource: LevelResource): Path = worldDir.resolve(resource.id).normalize()

    /** Queues a task for the server thread. */
    override fun execute(task: Runnable) {
        tasks.add(task)
    }

    /** Queues a task for the tick it names. */
    fun tell(task: TickTask) {
        tickTasks.add(task)
    }

    fun tick() {
        // Tasks told for a later tick wait until that tick, while Minecraft's server may run a
        // queued TickTask early whenever the tick has time to spare.
        tickCount++
        val due = tickTasks.filter { it.tick <= tickCount }
        tickTasks.removeAll(due)
        due.forEach(Runnable::run)
        while (true) (tasks.poll() ?: break).run()
    }

    /** What the server sends on login, respawn and dimension change: the overworld's border. */
    fun sendLevelInfo(player: ServerPlayer) = player.connection.send(ClientboundInitializeBorderPacket(overworld().worldBorder))
}
