// Stand-in for the host (NeoForge): its game event bus, a real bus from net.neoforged:bus.
package net.neoforged.neoforge.common

import net.neoforged.bus.api.BusBuilder
import net.neoforged.bus.api.IEventBus

object NeoForge {
    @JvmField
    val EVENT_BUS: IEventBus = BusBuilder.builder().build()
}
