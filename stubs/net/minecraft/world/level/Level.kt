// Stand-in for the host (Minecraft): a level, known by its dimension key.
package net.minecraft.world.level

import net.minecraft.core.registries.Registries
import net.minecraft.resources.ResourceKey
import net.minecraft.resources.ResourceLocation

abstract class Level {
    abstract fun dimension(): ResourceKey<Level>

    companion object {
        val OVERWORLD: ResourceKey<Level> =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("minecraft", "overworld"))
    }
}
