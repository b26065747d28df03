// Stand-in for the host (Minecraft): a chat message, plain text.
package net.minecraft.network.chat

import net.minecraft.ChatFormatting

class Component private constructor(val string: String) {
    fun withStyle(format: ChatFormatting) = this

    companion object {
        fun literal(text: String) = Component(text)
    }
}
