// Stand-in for the host (Minecraft): chunks and the plain terrain a level generates.
package net.minecraft.world.level.chunk

import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.tags.BiomeTags
import net.minecraft.tags.Holder
import net.minecraft.world.level.block.BlockState
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.levelgen.Heightmap
import net.minecraft.world.level.levelgen.RandomState

data class ChunkPos(val x: Int, val z: Int)

/** The y of the top block that the heightmap type counts, below the level's floor when there is none. */
private fun top(level: ServerLevel, type: Heightmap.Types, stateAt: (Int) -> BlockState): Int =
    (level.minBuildHeight + level.logicalHeight - 1 downTo level.minBuildHeight).firstOrNull { type.isOpaque(stateAt(it)) }
        ?: (level.minBuildHeight - 1)

/** In the overworld, land where x >= 0 and sea where x < 0; every other level is empty air. */
class ChunkGenerator(private val terrain: Boolean) {
    private val plains = Holder(emptySet())
    private val ocean = Holder(setOf(BiomeTags.IS_OCEAN))

    fun getBlockState(x: Int, y: Int): BlockState = when {
        !terrain -> Blocks.AIR
        x >= 0 -> if (y < 63) Blocks.STONE else if (y == 63) Blocks.GRASS_BLOCK else Blocks.AIR
        y <= 40 -> Blocks.STONE
        y <= 62 -> Blocks.WATER
        else -> Blocks.AIR
    }.defaultBlockState()

    fun getBiome(quartX: Int) = if (terrain && quartX < 0) ocean else plains

    /** The first y above the generated terrain's top block of that type. */
    fun getBaseHeight(x: Int, z: Int, type: Heightmap.Types, level: ServerLevel, randomState: RandomState) =
        top(level, type) { y -> getBlockState(x, y) } + 1
}

class ChunkAccess(private val level: ServerLevel, val pos: ChunkPos) {
    fun getBlockState(pos: BlockPos) = level.getBlockState(pos)

    fun getHeight(type: Heightmap.Types, localX: Int, localZ: Int) =
        top(level, type) { y -> level.getBlockState(BlockPos(pos.x * 16 + localX, y, pos.z * 16 + localZ)) }
}
