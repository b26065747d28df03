// Stand-in for the host (NeoForge): the command events.
package net.neoforged.neoforge.event

import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.ParseResults
import net.minecraft.commands.CommandSourceStack
import net.neoforged.bus.api.Event
import net.neoforged.bus.api.ICancellableEvent

class RegisterCommandsEvent(val dispatcher: CommandDispatcher<CommandSourceStack>) : Event()

/**
 * Unlike NeoForge's, parseResults here cannot be replaced.
 */
class CommandEvent(val parseResults: ParseResults<CommandSourceStack>) : Event(), ICancellableEvent
