// Stand-in for the host (Minecraft): server levels, their chunks, and players.
package net.minecraft.server.level

import net.minecraft.core.BlockPos
import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.game.Connection
import net.minecraft.resources.ResourceKey
import net.minecraft.server.MinecraftServer
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.BlockState
import net.minecraft.world.level.border.WorldBorder
import net.minecraft.world.level.chunk.ChunkAccess
import net.minecraft.world.level.chunk.ChunkGenerator
import net.minecraft.world.level.chunk.ChunkPos
import net.minecraft.world.level.chunk.status.ChunkStatus
import net.minecraft.world.level.levelgen.RandomState
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.entity.player.PlayerEvent
import java.util.UUID
import java.util.concurrent.CompletableFuture

abstract class Entity

abstract class Player : Entity()

enum class RelativeMovement { X, Y, Z, Y_ROT, X_ROT }

class ChunkResult<T>(private val value: T?) {
    fun orElse(other: T?) = value ?: other
}

class ServerChunkCache(private val level: ServerLevel, val generator: ChunkGenerator) {
    private val randomState = RandomState()

    fun randomState() = randomState

    /**
     * Every call returns an already completed future holding a new chunk, whatever the status and
     * load flag; in Minecraft the future can still be pending while the chunk loads or generates.
     */
    fun getChunkFuture(x: Int, z: Int, status: ChunkStatus, load: Boolean): CompletableFuture<ChunkResult<ChunkAccess>> =
        CompletableFuture.completedFuture(ChunkResult(ChunkAccess(level, ChunkPos(x, z))))
}

class ServerLevel(val server: MinecraftServer, private val key: ResourceKey<Level>, generator: ChunkGenerator) : Level() {
    private val placed = HashMap<BlockPos, BlockState>()
    val worldBorder = WorldBorder()
    val chunkSource = ServerChunkCache(this, generator)
    val seaLevel = 63
    val minBuildHeight = -64
    val logicalHeight = 384

    override fun dimension() = key

    fun players() = server.players.values.filter { it.level() === this && !it.hasDisconnected() }

    fun getBlockState(pos: BlockPos) = placed[pos] ?: chunkSource.generator.getBlockState(pos.x, pos.y)

    fun setBlockAndUpdate(pos: BlockPos, state: BlockState) {
        placed[pos] = state
    }

    /**
     * Only quartX picks the biome and the y and z are ignored, whereas Minecraft asks the
     * generator's biome source at all three coordinates.
     */
    fun getUncachedNoiseBiome(quartX: Int, quartY: Int, quartZ: Int) = chunkSource.generator.getBiome(quartX)
}

class ServerPlayer(val server: MinecraftServer, playerName: String, var serverLevel: ServerLevel) : Player() {
    val name = Component.literal(playerName)
    val uuid: UUID = UUID.nameUUIDFromBytes("OfflinePlayer:$playerName".toByteArray())
    val stringUUID = uuid.toString()
    val connection = Connection()
    var x = 0.5
    var y = 64.0
    var z = 0.5
    var yRot = 0f
    var xRot = 0f
    var respawnPosition: BlockPos? = null
    var respawnDimension = Level.OVERWORLD
    var disconnected = false
    val isAlive get() = !disconnected

    fun hasDisconnected() = disconnected

    fun level(): Level = serverLevel

    /**
     * An op here always counts as level 4, whereas Minecraft takes the op's level from the
     * server's op settings.
     */
    fun hasPermissions(level: Int) = (if (name.string in server.ops) 4 else 0) >= level

    fun sendSystemMessage(message: Component) = server.out("[${name.string}] ${message.string}")

    fun moveTo(x: Double, y: Double, z: Double) {
        this.x = x
        this.y = y
        this.z = z
    }

    /** Into another level, the player is moved across and PlayerChangedDimensionEvent is posted. */
    fun teleportTo(level: ServerLevel, x: Double, y: Double, z: Double, relative: Set<RelativeMovement>, yaw: Float, pitch: Float): Boolean {
        val from = serverLevel
        // The relative set is ignored, so the coordinates are always absolute, and the teleport
        // always reports true.
        moveTo(x, y, z)
        yRot = yaw
        xRot = pitch
        if (level !== from) {
            serverLevel = level
            server.sendLevelInfo(this)
            NeoForge.EVENT_BUS.post(PlayerEvent.PlayerChangedDimensionEvent(this, from.dimension(), level.dimension()))
        }
        return true
    }
}
