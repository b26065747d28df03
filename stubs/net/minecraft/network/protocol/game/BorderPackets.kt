// Stand-in for the host (Minecraft): the border packets, and a player's connection, which keeps
// the border its client was last sent.
package net.minecraft.network.protocol.game

import net.minecraft.world.level.border.WorldBorder

/** Takes the border's center and size when it is made. */
abstract class Packet(border: WorldBorder) {
    protected val centerX = border.centerX
    protected val centerZ = border.centerZ
    protected val size = border.size
    abstract fun handle(client: Connection)
}

class ClientboundInitializeBorderPacket(border: WorldBorder) : Packet(border) {
    override fun handle(client: Connection) {
        client.borderCenterX = centerX
        client.borderCenterZ = centerZ
        client.borderSize = size
    }
}

class ClientboundSetBorderCenterPacket(border: WorldBorder) : Packet(border) {
    override fun handle(client: Connection) {
        client.borderCenterX = centerX
        client.borderCenterZ = centerZ
    }
}

class ClientboundSetBorderSizePacket(border: WorldBorder) : Packet(border) {
    override fun handle(client: Connection) {
        client.borderSize = size
    }
}

class Connection {
    var borderCenterX = 0.0
    var borderCenterZ = 0.0
    var borderSize = 0.0

    fun send(packet: Packet) = packet.handle(this)
}
