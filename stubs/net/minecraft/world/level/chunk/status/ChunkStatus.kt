// Stand-in for the host (Minecraft): the chunk status the mod asks for.
package net.minecraft.world.level.chunk.status

enum class ChunkStatus { FULL }
