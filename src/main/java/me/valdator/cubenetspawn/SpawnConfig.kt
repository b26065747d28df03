/*
 * Holds the spawn point, border size and random-teleport settings, read through Gson from
 * cubenetspawn.json in the config directory into one shared instance. load replaces the instance
 * from the file when the file exists, corrects the teleport distances, and then writes the
 * instance back pretty-printed through save. Until load runs, the instance keeps the defaults.
 */
package me.valdator.cubenetspawn

import com.google.gson.Gson
import com.google.gson.GsonBuilder

import java.io.File
import java.io.FileReader
import java.io.FileWriter

import net.neoforged.fml.loading.FMLPaths

data class SpawnConfig(
    var spawnX: Double = 0.5,
    var spawnY: Double = 65.0,
    var spawnZ: Double = 0.5,
    var spawnYaw: Float = 0f,
    var spawnPitch: Float = 0f,
    var borderSize: Double = 200.0,
    var rtpMinDistance: Int = 1000,
    var rtpMaxDistance: Int = 8000,
    var rtpCooldownSeconds: Int = 0
) {
    companion object {
        private val GSON: Gson = GsonBuilder().setPrettyPrinting().create()
        /**
         * Only load replaces this object, while callers may change its fields and then call save
         * to keep them.
         */
        var instance: SpawnConfig = SpawnConfig()
            private set

        private fun getConfigFile(): File {
            return try {
                // If the loader's config path is unavailable, this falls back to a path relative
                // to the working directory.
                FMLPaths.CONFIGDIR.get().resolve("cubenetspawn.json").toFile()
            } catch (t: Throwable) {
                File("config/cubenetspawn.json")
            }
        }

        fun load() {
            val file = getConfigFile()
            if (file.exists()) {
                try {
                    // Gson returns null for an empty file, which yields a fresh default config.
                    FileReader(file).use { reader ->
                        instance = GSON.fromJson(reader, SpawnConfig::class.java) ?: SpawnConfig()
                    }
                } catch (t: Throwable) {
                    t.printStackTrace()
                    // Returning here skips the distance checks and the save, so the instance keeps
                    // whatever it held before.
                    return
                }
            }

            if (instance.rtpMinDistance <= 0) instance.rtpMinDistance = 1000
            // Example: min 0 and max 500 first becomes min 1000, and then max 500 is at most 1000,
            // so max is reset to 8000.
            if (instance.rtpMaxDistance <= instance.rtpMinDistance) instance.rtpMaxDistance = 8000

            // Rewrites the file, so corrected values and fields missing from it are written back. A
            // file that cannot be read is left as it is.
            save()
        }

        fun save() {
            try {
                val file = getConfigFile()
                file.parentFile?.mkdirs()
                FileWriter(file).use { writer ->
                    GSON.toJson(instance, writer)
                }
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }
}
