// Stand-in for the host (Minecraft): heightmap types, each by the blocks it counts as a top.
package net.minecraft.world.level.levelgen

import net.minecraft.world.level.block.BlockState

object Heightmap {
    enum class Types(val isOpaque: (BlockState) -> Boolean) {
        WORLD_SURFACE_WG({ !it.isAir }),
        OCEAN_FLOOR_WG({ it.blocksMotion() }),
        MOTION_BLOCKING_NO_LEAVES({ it.blocksMotion() || !it.fluidState.isEmpty })
    }
}

class RandomState
