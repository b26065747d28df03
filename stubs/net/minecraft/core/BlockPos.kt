// Stand-in for the host (Minecraft): block positions and the directions the mod names.
package net.minecraft.core

import kotlin.math.abs

enum class Direction(val stepX: Int, val stepZ: Int) { EAST(1, 0), SOUTH(0, 1) }

data class BlockPos(val x: Int, val y: Int, val z: Int) {
    fun above(distance: Int = 1) = BlockPos(x, y + distance, z)

    companion object {
        /** Every position of the square of that radius around the center, in the plane of the two directions, nearest rings first. */
        fun spiralAround(center: BlockPos, radius: Int, first: Direction, second: Direction): Iterable<BlockPos> =
            (0..radius).flatMap { ring ->
                (-ring..ring).flatMap { a ->
                    (-ring..ring).filter { b -> maxOf(abs(a), abs(b)) == ring }.map { b ->
                        BlockPos(center.x + a * first.stepX + b * second.stepX, center.y, center.z + a * first.stepZ + b * second.stepZ)
                    }
                }
            }
    }
}
