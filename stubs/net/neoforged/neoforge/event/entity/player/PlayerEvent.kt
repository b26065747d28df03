// Stand-in for the host (NeoForge): the player events.
package net.neoforged.neoforge.event.entity.player

import net.minecraft.resources.ResourceKey
import net.minecraft.server.level.Player
import net.minecraft.world.level.Level
import net.neoforged.bus.api.Event

abstract class PlayerEvent(val entity: Player) : Event() {
    class PlayerLoggedInEvent(player: Player) : PlayerEvent(player)

    /**
     * NeoForge's respawn event also tells whether the End was conquered.
     */
    class PlayerRespawnEvent(player: Player) : PlayerEvent(player)

    class PlayerChangedDimensionEvent(player: Player, val from: ResourceKey<Level>, val to: ResourceKey<Level>) : PlayerEvent(player)
}
