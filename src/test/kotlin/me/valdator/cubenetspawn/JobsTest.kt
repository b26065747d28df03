/*
 * End-to-end tests of the spawn mod. Each test starts a fresh TestServer on its own temporary game
 * folder with the config text it names, then drives it with console lines such as "join Alice",
 * "portal Alice minecraft:overworld" or "Alice /rtp" through run. The checks read level blocks and
 * borders, player positions, the config file on disk and the last output line. assertClientBorder
 * compares a level's border with the center and size the player's connection last received, so it
 * shows which border packets reached the client. runUntil awaits commands that answer only after
 * some ticks.
 */
package me.valdator.cubenetspawn

import net.minecraft.core.BlockPos
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Blocks
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.util.UUID
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.hypot

class JobsTest {
    private val spawnDimension = ValdaTorSpawnMod.SPAWN_DIMENSION

    @Test
    fun `load writes the config with its defaults`() {
        // Touching Host builds the mod once on a folder that had no config, so the file there must
        // hold every default.
        val file = Host.gameDir.resolve("config/cubenetspawn.json")
        assertEquals(SpawnConfig(), com.google.gson.Gson().fromJson(Files.readString(file), SpawnConfig::class.java))
        // A config with a trailing comma is still on disk exactly as written after a server starts
        // on it, not replaced with defaults.
        val typo = "{\"borderSize\": 300.0,}"
        assertEquals(typo, Files.readString(TestServer(typo).configFile))
    }

    @Test
    fun `server start applies the detached spawn border and reads who has joined`() {
        val known = UUID.randomUUID()
        val seeded = UUID.randomUUID()
        // Before the start, the world records two past players: the mod's joined-players file,
        // which also has one line that is not a UUID, and a playerdata file for a second id.
        val t = TestServer("""{"spawnX": 10.5, "spawnZ": -3.5, "borderSize": 300}""") { world ->
            Files.writeString(world.resolve("valdator_joined_players.json"), "$known\nnot-a-uuid\n")
            Files.createFile(world.resolve("playerdata/$seeded.dat"))
        }
        val border = t.spawn.worldBorder
        // The server links the overworld border to every other level's border, so the spawn border
        // keeping center 10.5, -3.5 and size 300 after this resize shows the mod cut that link.
        t.run("/worldborder set 1000")
        assertEquals(1000.0, t.server.overworld().worldBorder.size)
        assertEquals(listOf(10.5, -3.5, 300.0, 1.0), listOf(border.centerX, border.centerZ, border.size, border.damagePerBlock))
        // Every line of the rewritten file must parse as a UUID, so the bad line was dropped and
        // the playerdata id was added.
        val tracked = Files.readAllLines(t.gameDir.resolve("world/valdator_joined_players.json")).map(UUID::fromString)
        assertEquals(setOf(known, seeded), tracked.toSet())
    }

    @Test
    fun `spawn dimension load lays the stone-brick pad`() {
        val t = TestServer()
        // In a 7 by 7 square at y 64, the inner 5 by 5 (|x| and |z| at most 2) must be stone
        // bricks and the outer ring air.
        for (x in -3..3) for (z in -3..3) {
            val expected = if (abs(x) <= 2 && abs(z) <= 2) Blocks.STONE_BRICKS else Blocks.AIR
            assertEquals(expected, t.spawn.getBlockState(BlockPos(x, 64, z)).block)
        }
    }

    @Test
    fun `first join goes to the spawn point, a known player stays where they are`() {
        val t = TestServer("""{"spawnX": 3.5, "spawnY": 70, "spawnZ": 4.5, "spawnYaw": 90}""")
        t.run("join Alice")
        val alice = t.player("Alice")
        assertEquals(spawnDimension, alice.level().dimension())
        assertEquals(listOf(3.5, 70.0, 4.5, 90.0), listOf(alice.x, alice.y, alice.z, alice.yRot.toDouble()))
        // After a move, leave and rejoin, the now known player stays at 1, 65, 1 and is not sent
        // to spawn again.
        t.run("move Alice 1 65 1", "leave Alice", "join Alice")
        assertEquals(listOf(1.0, 65.0, 1.0), listOf(alice.x, alice.y, alice.z))
        assertClientBorder(t.spawn.worldBorder, alice)
    }

    @Test
    fun `respawn without a respawn position goes to the spawn, with one gets its border`() {
        val t = TestServer()
        // Without the mod, dying with no respawn position would put the player in the overworld at
        // 0.5, 64, 0.5, so this assertion shows the mod sends them to the spawn dimension.
        t.run("join Alice", "portal Alice minecraft:overworld", "die Alice")
        val alice = t.player("Alice")
        assertEquals(spawnDimension, alice.level().dimension())
        // spawnpoint stores block 5, 65, 5 in the spawn dimension, and the respawn lands on the
        // block center, 5.5, 65, 5.5.
        t.run("move Alice 5 65 5", "spawnpoint Alice", "die Alice")
        assertEquals(listOf(5.5, 65.0, 5.5), listOf(alice.x, alice.y, alice.z))
        assertClientBorder(t.spawn.worldBorder, alice)
    }

    @Test
    fun `dimension change sends the new dimension's border, again a tick later`() {
        val t = TestServer()
        t.run("join Alice", "portal Alice minecraft:overworld")
        val alice = t.player("Alice")
        val overworldBorder = t.server.overworld().worldBorder
        assertClientBorder(overworldBorder, alice)
        overworldBorder.setSize(5000.0)
        t.server.tick()
        assertClientBorder(overworldBorder, alice)
        // The spawn border is resized to 150 only after the switch, and the extra ticks give any
        // later resend time to run; the client must end with 150, not the overworld's size.
        t.run("portal Alice valdator:spawn")
        t.server.tick()
        t.spawn.worldBorder.setSize(150.0)
        repeat(4) { t.server.tick() }
        assertClientBorder(t.spawn.worldBorder, alice)
    }

    @Test
    fun `spawn teleports any player, in any case`() {
        val t = TestServer()
        t.run("join Alice", "portal Alice minecraft:overworld", "Alice /SPAWN")
        assertEquals(spawnDimension, t.player("Alice").level().dimension())
        // The upper-case command still reaches the spawn command, and its reply goes to the
        // player's chat.
        assertEquals("[Alice] §aТелепортация на Спавн...", t.output.last())
    }

    @Test
    fun `rtp lands on grass in the overworld within the distances and reports it`() {
        val t = TestServer()
        t.run("join Alice")
        // runUntil ticks until a line containing the expected word appears and returns that line.
        val report = t.runUntil("Alice /rtp", "Координаты")
        val alice = t.player("Alice")
        // x and z use floor, so -3.2 gives -4; y is truncated, which matches floor for the
        // positive heights here.
        val feet = BlockPos(floor(alice.x).toInt(), alice.y.toInt(), floor(alice.z).toInt())
        assertEquals(Level.OVERWORLD, alice.level().dimension())
        assertEquals(Blocks.GRASS_BLOCK, t.server.overworld().getBlockState(BlockPos(feet.x, feet.y - 1, feet.z)).block)
        // The distance from 0, 0 must fall within the default 1000 to 8000, with 20 blocks of
        // slack on each side.
        assertTrue(hypot(alice.x, alice.z) in 980.0..8020.0)
        assertTrue(report.endsWith("[${feet.x}, ${feet.y}, ${feet.z}]"), report)
        assertClientBorder(t.server.overworld().worldBorder, alice)
    }

    @Test
    fun `spawn set moves the spawn point and the border center`() {
        val t = TestServer()
        t.run("op Alice", "join Alice", "join Bob", "portal Alice minecraft:overworld", "move Alice 100 70 -20")
        t.player("Alice").yRot = 45f
        t.run("Alice /spawn set")
        // Only the position and yaw change in the saved config; every other field stays at its
        // default.
        assertEquals(SpawnConfig(spawnX = 100.0, spawnY = 70.0, spawnZ = -20.0, spawnYaw = 45f), t.readConfig())
        assertEquals(listOf(100.0, -20.0), listOf(t.spawn.worldBorder.centerX, t.spawn.worldBorder.centerZ))
        // Bob, who stayed in the spawn dimension and ran nothing, must also receive the moved
        // center.
        assertClientBorder(t.spawn.worldBorder, t.player("Bob"))
    }

    @Test
    fun `spawn border get reports the live and the configured size`() {
        val t = TestServer()
        t.spawn.worldBorder.setSize(300.0)
        t.run("/spawn border get")
        // A live size of 300 gives radius 150, while the config still holds the default of 200.
        assertEquals("[Server] §aРазмер границы спавна: 300 блоков (радиус: 150, в конфиге: 200)", t.output.last())
    }

    @Test
    fun `spawn border set reloads the config, saves the size and applies it`() {
        val t = TestServer()
        t.run("op Alice", "join Alice")
        // The file is rewritten while the mod is running, so the set command must reload it first:
        // spawnX 7.5 survives in the saved file and becomes the border center.
        Files.writeString(t.configFile, """{"spawnX": 7.5}""")
        t.run("Alice /spawn border set 150")
        assertEquals(SpawnConfig(spawnX = 7.5, borderSize = 150.0), t.readConfig())
        assertEquals(listOf(7.5, 150.0), listOf(t.spawn.worldBorder.centerX, t.spawn.worldBorder.size))
        assertClientBorder(t.spawn.worldBorder, t.player("Alice"))
    }

    @Test
    fun `spawn rtp get reports the overworld border and the rtp settings`() {
        val t = TestServer()
        t.run("/spawn rtp get")
        // The default overworld size 59999968 has half of it, 29999984, as its radius.
        assertEquals(
            "[Server] §aБарьер Overworld: размер 59999968 (радиус: 29999984, центр: [0, 0])\n" +
                "§aДистанция RTP: от 1000 до 8000 блоков (кулдаун: 0с)",
            t.output.last()
        )
    }

    @Test
    fun `spawn rtp min, max and cooldown are saved and used by the next rtp`() {
        val t = TestServer()
        t.run("op Alice", "join Alice", "join Carol")
        t.run("Alice /spawn rtp min 2000", "Alice /spawn rtp max 3000", "Alice /spawn rtp cooldown 30")
        assertEquals(SpawnConfig(rtpMinDistance = 2000, rtpMaxDistance = 3000, rtpCooldownSeconds = 30), t.readConfig())
        t.runUntil("Carol /rtp", "Координаты")
        val carol = t.player("Carol")
        assertTrue(hypot(carol.x, carol.z) in 1980.0..3020.0)
        // A second /rtp right away is refused for 30 seconds, because Carol is not an op.
        t.run("Carol /rtp")
        assertEquals("[Carol] §cПодождите 30 сек. перед следующим использованием /rtp!", t.output.last())
    }
}
