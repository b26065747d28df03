// Stand-in for the host (NeoForge's loader): the game folder and its config folder.
package net.neoforged.fml.loading

import java.nio.file.Path
import java.nio.file.Paths

enum class FMLPaths(private val relative: String) {
    GAMEDIR(""),
    CONFIGDIR("config");

    fun get(): Path = gameDir.resolve(relative)

    companion object {
        private var gameDir: Path = Paths.get("").toAbsolutePath()

        fun loadAbsolutePaths(root: Path) {
            gameDir = root
        }
    }
}
