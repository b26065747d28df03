// Stand-in for the host (Minecraft): the registry of dimensions.
package net.minecraft.core.registries

import net.minecraft.resources.ResourceKey
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.level.Level

interface Registry<T>

object Registries {
    val DIMENSION = ResourceKey<Registry<Level>>(ResourceLocation("minecraft", "root"), ResourceLocation("minecraft", "dimension"))
}
