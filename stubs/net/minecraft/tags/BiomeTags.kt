// Stand-in for the host (Minecraft): biome tags, and a biome as a level holds it, by its tags.
package net.minecraft.tags

import net.minecraft.resources.ResourceLocation

data class TagKey(val location: ResourceLocation)

object BiomeTags {
    val IS_OCEAN = TagKey(ResourceLocation("minecraft", "is_ocean"))
    val IS_DEEP_OCEAN = TagKey(ResourceLocation("minecraft", "is_deep_ocean"))
    val IS_RIVER = TagKey(ResourceLocation("minecraft", "is_river"))
}

class Holder(private val tags: Set<TagKey>) {
    fun `is`(tag: TagKey) = tag in tags
}
