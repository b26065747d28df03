// Stand-in for the host (NeoForge): the level events.
package net.neoforged.neoforge.event.level

import net.minecraft.world.level.Level
import net.neoforged.bus.api.Event

abstract class LevelEvent(val level: Level) : Event() {
    class Load(level: Level) : LevelEvent(level)
}
