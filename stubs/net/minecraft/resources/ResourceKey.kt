// Stand-in for the host (Minecraft): namespaced ids and registry keys, equal by value.
package net.minecraft.resources

import net.minecraft.core.registries.Registry

data class ResourceLocation(val namespace: String, val path: String) {
    override fun toString() = "$namespace:$path"

    companion object {
        fun fromNamespaceAndPath(namespace: String, path: String) = ResourceLocation(namespace, path)
        /**
         * No characters are checked here, unlike Minecraft, which throws on an invalid id.
         */
        fun parse(id: String) = ResourceLocation(id.substringBefore(':', "minecraft"), id.substringAfter(':'))
    }
}

data class ResourceKey<T>(val registry: ResourceLocation, val location: ResourceLocation) {
    companion object {
        fun <T> create(registryKey: ResourceKey<out Registry<T>>, location: ResourceLocation) =
            ResourceKey<T>(registryKey.location, location)
    }
}
