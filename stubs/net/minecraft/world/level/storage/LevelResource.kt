// Stand-in for the host (Minecraft): places inside the world folder.
package net.minecraft.world.level.storage

class LevelResource private constructor(val id: String) {
    companion object {
        val ROOT = LevelResource(".")
        val PLAYER_DATA_DIR = LevelResource("playerdata")
    }
}
