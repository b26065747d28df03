// Stand-in for the host (Minecraft): a level's world border and its listeners.
package net.minecraft.world.level.border

import net.minecraft.core.BlockPos

/**
 * Minecraft's listener also has lerp, warning and damage calls.
 */
interface BorderChangeListener {
    fun onBorderSizeSet(border: WorldBorder, size: Double)
    fun onBorderCenterSet(border: WorldBorder, x: Double, z: Double)

    /** Passes each change of the border it listens to on to its target border. */
    class DelegateBorderChangeListener(private val worldBorder: WorldBorder) : BorderChangeListener {
        override fun onBorderSizeSet(border: WorldBorder, size: Double) = worldBorder.setSize(size)
        override fun onBorderCenterSet(border: WorldBorder, x: Double, z: Double) = worldBorder.setCenter(x, z)
    }
}

class WorldBorder {
    private val listeners: MutableList<BorderChangeListener> = ArrayList()
    private var diameter = 59999968.0
    var centerX = 0.0
        private set
    var centerZ = 0.0
        private set
    val size get() = diameter
    var damagePerBlock = 0.2

    fun addListener(listener: BorderChangeListener) {
        listeners.add(listener)
    }

    fun setCenter(x: Double, z: Double) {
        centerX = x
        centerZ = z
        listeners.forEach { it.onBorderCenterSet(this, x, z) }
    }

    fun setSize(size: Double) {
        diameter = size
        listeners.forEach { it.onBorderSizeSet(this, size) }
    }

    /**
     * Unlike Minecraft, these bounds are not clamped to the maximum world size.
     */
    fun isWithinBounds(x: Double, z: Double) =
        x >= centerX - size / 2 && x < centerX + size / 2 && z >= centerZ - size / 2 && z < centerZ + size / 2

    fun isWithinBounds(pos: BlockPos) = isWithinBounds(pos.x.toDouble(), pos.z.toDouble())
}
