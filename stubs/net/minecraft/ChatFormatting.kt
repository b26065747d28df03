// Stand-in for the host (Minecraft): the chat colours the mod names.
package net.minecraft

enum class ChatFormatting { RED, YELLOW, GREEN }
