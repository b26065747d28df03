/*
 * Tests of the rules behind the mod: how loading corrects the rtp distances, how the rtp bounds
 * follow the overworld border, when the cooldown applies, where rtp may land and which commands
 * are refused. Each test runs on a fresh TestServer driven by console lines.
 */
package me.valdator.cubenetspawn

import com.google.gson.Gson
import com.google.gson.JsonParser
import net.minecraft.core.BlockPos
import net.minecraft.world.level.block.Blocks
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files

class RulesTest {
    @Test
    fun `load corrects the rtp distances and writes missing fields back`() {
        // Min 0 with max 500 comes back as the defaults, and the rewritten file holds all of
        // SpawnConfig's fields.
        val t = TestServer("""{"rtpMinDistance": 0, "rtpMaxDistance": 500}""")
        val written = JsonParser.parseString(Files.readString(t.configFile)).asJsonObject
        assertEquals(Gson().toJsonTree(SpawnConfig()).asJsonObject.keySet(), written.keySet())
        assertEquals(SpawnConfig(), t.readConfig())
        // With equal min and max, min 3000 is kept and max goes back to 8000.
        Files.writeString(t.configFile, """{"rtpMinDistance": 3000, "rtpMaxDistance": 3000}""")
        SpawnConfig.load()
        assertEquals(SpawnConfig(rtpMinDistance = 3000, rtpMaxDistance = 8000), t.readConfig())
    }

    @Test
    fun `rtp distances follow a huge and a small overworld border`() {
        val overworld = TestServer().server.overworld()
        assertEquals(1000.0 to 8000.0, ValdaTorSpawnMod.calculateRtpRadiusBounds(overworld))
        overworld.worldBorder.setSize(1000.0)
        // A 1000-block border has radius 500; the bounds become 475, which is 0.95 of 500, and
        // 118.75, a quarter of 475.
        assertEquals(118.75 to 475.0, ValdaTorSpawnMod.calculateRtpRadiusBounds(overworld))
    }

    @Test
    fun `rtp cooldown is off at zero and for ops, else the remaining seconds`() {
        val t = TestServer()
        t.run("op Dora", "join Dora", "join Erin")
        val (dora, erin) = listOf(t.player("Dora"), t.player("Erin"))
        // Both cooldowns start while the setting is 0, so none remains; after it is raised to 30
        // in memory, the op Dora has none left and Erin has 30 seconds.
        ValdaTorSpawnMod.setRtpCooldown(dora)
        ValdaTorSpawnMod.setRtpCooldown(erin)
        assertEquals(0L, ValdaTorSpawnMod.checkRtpCooldown(erin))
        SpawnConfig.instance.rtpCooldownSeconds = 30
        assertEquals(listOf(0L, 30L), listOf(ValdaTorSpawnMod.checkRtpCooldown(dora), ValdaTorSpawnMod.checkRtpCooldown(erin)))
    }

    @Test
    fun `rtp never lands in the sea or on lava, and gives up after six attempts`() {
        val t = TestServer()
        val overworld = t.server.overworld()
        // This border spans x from -80 to 20 and z from -50 to 50, and the landing must be at x of
        // 0 or more.
        overworld.worldBorder.setCenter(-30.0, 0.0)
        overworld.worldBorder.setSize(100.0)
        t.run("op Alice", "join Alice")
        t.runUntil("Alice /rtp", "Координаты")
        assertTrue(t.player("Alice").x >= 0)
        // Lava at y 63 over x 0 to 19 and z -50 to 49 leaves no accepted spot inside the border,
        // so rtp must report failure.
        for (x in 0..19) for (z in -50..49) overworld.setBlockAndUpdate(BlockPos(x, 63, z), Blocks.LAVA.defaultBlockState())
        t.runUntil("Alice /rtp", "Не удалось найти безопасное место!")
    }

    @Test
    fun `refusals of non-ops, of arguments out of range and of rtp from the console`() {
        val t = TestServer()
        // Non-ops cannot see these nodes, so each command gives an unknown-command line.
        t.run("join Bob", "Bob /spawn set", "Bob /spawn border get", "Bob /spawn rtp get")
        assertEquals(3, t.output.count { it.startsWith("[Bob] Unknown command: spawn ") })
        t.run("op Bob", "Bob /spawn border set 5", "Bob /spawn rtp cooldown -1", "Bob /spawn rtp min abc")
        assertEquals(
            listOf(
                "[Bob] Double must not be less than 10.0, found 5.0: spawn border set 5",
                "[Bob] Integer must not be less than 0, found -1: spawn rtp cooldown -1",
                "[Bob] Expected Integer, found 'abc': spawn rtp min abc"
            ),
            t.output.takeLast(3)
        )
        // None of the refused commands changed the saved config.
        assertEquals(SpawnConfig(), t.readConfig())
        t.run("/rtp")
        assertEquals("[Server] Только игроки могут использовать /rtp", t.output.last())
    }
}
