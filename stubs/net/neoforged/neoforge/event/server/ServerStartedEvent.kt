// Stand-in for the host (NeoForge): posted when the server has made its levels.
package net.neoforged.neoforge.event.server

import net.minecraft.server.MinecraftServer
import net.neoforged.bus.api.Event

class ServerStartedEvent(val server: MinecraftServer) : Event()
