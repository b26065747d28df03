// Stand-in for the host (Minecraft): the blocks the mod and the plain terrain use.
package net.minecraft.world.level.block

class FluidState(val isEmpty: Boolean)

class BlockState(val block: Block) {
    val isAir get() = block === Blocks.AIR
    val fluidState get() = block.fluidState
    fun blocksMotion() = block.solid
    fun `is`(block: Block) = this.block === block
}

class Block(val name: String, val solid: Boolean, fluid: Boolean = false) {
    val fluidState = FluidState(!fluid)
    /**
     * Each block has a single state with no properties, unlike Minecraft, where water, fire or
     * cactus have several.
     */
    private val state = BlockState(this)
    fun defaultBlockState() = state
}

object Blocks {
    val AIR = Block("air", false)
    val STONE = Block("stone", true)
    val GRASS_BLOCK = Block("grass_block", true)
    val STONE_BRICKS = Block("stone_bricks", true)
    val BEDROCK = Block("bedrock", true)
    val MAGMA_BLOCK = Block("magma_block", true)
    val CACTUS = Block("cactus", true)
    val POWDER_SNOW = Block("powder_snow", false)
    val FIRE = Block("fire", false)
    val WATER = Block("water", false, fluid = true)
    val LAVA = Block("lava", false, fluid = true)
}
