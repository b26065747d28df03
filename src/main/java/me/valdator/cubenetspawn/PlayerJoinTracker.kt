/*
 * Decides whether a player is joining for the first time by keeping a set of known UUIDs in memory
 * and writing it to a file in the world root. init builds the set from that file and from the
 * names of .dat files in the player-data directory, then saves it. isFirstJoin runs init lazily,
 * checks the set and then the player's own .dat file, and records each UUID it sees. Both public
 * methods are synchronized on the object, which guards the set and the flag.
 */
package me.valdator.cubenetspawn

import java.io.File
import java.util.HashSet
import java.util.UUID

import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.level.storage.LevelResource

object PlayerJoinTracker {
    private val joinedPlayers = HashSet<UUID>()
    private var initialized = false
    private var trackerFile: File? = null

    @Synchronized
    fun init(server: MinecraftServer) {
        val rootDir = server.getWorldPath(LevelResource.ROOT).toFile()
        trackerFile = File(rootDir, "valdator_joined_players.json")
        // Clearing first makes a repeated init rebuild the set from disk instead of merging into
        // what is already in memory.
        joinedPlayers.clear()

        // 1. Read from dedicated tracker file (one UUID per line)
        val file = trackerFile
        if (file != null && file.exists()) {
            try {
                file.readLines()
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .forEach { line ->
                        try {
                            // A line that does not parse is skipped on its own, so one bad entry
                            // does not discard the rest.
                            joinedPlayers.add(UUID.fromString(line))
                        } catch (t: Throwable) {
                        }
                    }
            } catch (t: Throwable) {
            }
        }

        // 2. Read existing player data files from playerdata directory
        val playerDir = server.getWorldPath(LevelResource.PLAYER_DATA_DIR).toFile()
        if (playerDir.exists() && playerDir.isDirectory) {
            val files = playerDir.listFiles { _, name -> name.endsWith(".dat") }
            files?.forEach { f ->
                val uuidStr = f.name.removeSuffix(".dat")
                try {
                    // For example, a file named abc.dat fails to parse and is ignored, while a
                    // file named after a valid UUID marks that player as already joined.
                    joinedPlayers.add(UUID.fromString(uuidStr))
                } catch (t: Throwable) {
                }
            }
        }

        // Save initial state immediately
        save()
        initialized = true

        println("[ValdaTorSpawn] Initialized PlayerJoinTracker with ${joinedPlayers.size} known player(s).")
    }

    @Synchronized
    fun isFirstJoin(player: ServerPlayer): Boolean {
        val server = player.server
        // If the server is null and init never ran, the set stays empty and the file check below
        // is skipped, so the player is reported as new.
        if (!initialized && server != null) {
            init(server)
        }

        val uuid = player.uuid
        if (joinedPlayers.contains(uuid)) {
            return false
        }

        // Double check the Minecraft UUID player data file
        if (server != null) {
            val playerFile = server.getWorldPath(LevelResource.PLAYER_DATA_DIR)
                .resolve("${player.stringUUID}.dat").toFile()
            // A .dat file created after init still marks the player as returning, and saving it
            // lets later checks answer from the set.
            if (playerFile.exists()) {
                joinedPlayers.add(uuid)
                save()
                return false
            }
        }

        // It's a new player! Add to set and save
        joinedPlayers.add(uuid)
        save()

        println("[ValdaTorSpawn] New player detected: ${player.name.string} ($uuid). Teleporting to spawn.")
        return true
    }

    private fun save() {
        try {
            // Before init sets the file, this returns without writing, and any write error is
            // swallowed.
            val file = trackerFile ?: return
            file.parentFile?.mkdirs()
            file.writeText(joinedPlayers.joinToString("\n") { it.toString() })
        } catch (t: Throwable) {
        }
    }
}
