/*
 * Runs a server-side spawn system: a separate spawn dimension with its own world border, /spawn
 * teleports, and a random teleport (/rtp) into the Overworld. On server start and on spawn-level
 * load, the code reloads SpawnConfig, unhooks the spawn border from the Overworld's delegate
 * listener, and applies center and size from the config. Border packets then go to clients on
 * join, respawn, dimension change and teleport. The player's dimension picks whether they get the
 * spawn border or the Overworld border. An RTP stamps a per-player cooldown, picks a coordinate
 * off the server thread, then loads and scans the chunk on the server thread, retrying up to six
 * times.
 */
package me.valdator.cubenetspawn

import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.arguments.DoubleArgumentType
import com.mojang.brigadier.arguments.IntegerArgumentType
import net.minecraft.ChatFormatting
import net.minecraft.commands.CommandSourceStack
import net.minecraft.commands.Commands
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.core.registries.Registries
import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.game.ClientboundInitializeBorderPacket
import net.minecraft.network.protocol.game.ClientboundSetBorderCenterPacket
import net.minecraft.network.protocol.game.ClientboundSetBorderSizePacket
import net.minecraft.resources.ResourceKey
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.MinecraftServer
import net.minecraft.server.TickTask
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.tags.BiomeTags
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.border.BorderChangeListener
import net.minecraft.world.level.border.WorldBorder
import net.minecraft.world.level.chunk.ChunkAccess
import net.minecraft.world.level.chunk.status.ChunkStatus
import net.minecraft.world.level.levelgen.Heightmap
import net.neoforged.bus.api.EventPriority
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.fml.common.Mod
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.CommandEvent
import net.neoforged.neoforge.event.RegisterCommandsEvent
import net.neoforged.neoforge.event.entity.player.PlayerEvent
import net.neoforged.neoforge.event.level.LevelEvent
import net.neoforged.neoforge.event.server.ServerStartedEvent
import java.util.Random
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap

/**
 * Static helpers live in the companion so that commands, queued tick tasks and chunk callbacks can
 * call them without the mod instance; the instance only carries event handlers.
 */
@Mod(ValdaTorSpawnMod.MODID)
class ValdaTorSpawnMod {
    companion object {
        const val MODID = "cubenetspawn"
        /**
         * Every handler compares dimensions against this key; if the server has no such dimension,
         * getLevel returns null and the spawn paths stop early.
         */
        val SPAWN_DIMENSION: ResourceKey<Level> = ResourceKey.create(
            Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("valdator", "spawn")
        )

        /**
         * Stamps are kept in memory only, so cooldowns reset when the server restarts. A search that
         * fails or is left removes its stamp.
         */
        private val rtpCooldowns = ConcurrentHashMap<UUID, Long>()

        /**
         * Проверка кулдауна на RTP.
         * Возвращает 0 если можно телепортировать, иначе количество оставшихся секунд кулдауна.
         * Администраторы (с правом OP 2+) игнорируют кулдаун RTP.
         */
        fun checkRtpCooldown(player: ServerPlayer): Long {
            // A configured value of zero or less turns the cooldown off for everyone.
            val cooldownSec = SpawnConfig.instance.rtpCooldownSeconds
            if (cooldownSec <= 0 || player.hasPermissions(2)) return 0L

            val now = System.currentTimeMillis()
            // A player with no stamp counts as last used at epoch 0, so the difference is enormous
            // and 0 is returned.
            val last = rtpCooldowns[player.uuid] ?: 0L
            // Integer division truncates: with a 60 s cooldown and a stamp 45.9 s old, diffSec is
            // 45 and 15 is returned.
            val diffSec = (now - last) / 1000L

            return if (diffSec < cooldownSec) {
                cooldownSec - diffSec
            } else {
                0L
            }
        }

        /**
         * Установка отметки времени использования RTP
         */
        fun setRtpCooldown(player: ServerPlayer) {
            // Overwrites any earlier stamp; it is called both when an RTP starts and when it
            // succeeds, so the cooldown runs from the later of the two.
            rtpCooldowns[player.uuid] = System.currentTimeMillis()
        }

        /**
         * Телепортация на спавн
         */
        fun teleportToSpawn(player: ServerPlayer) {
            val server = player.server ?: return
            // The level is looked up on every call rather than cached.
            val spawnLevel = server.getLevel(SPAWN_DIMENSION)
            if (spawnLevel == null) {
                player.sendSystemMessage(Component.literal("§cИзмерение спавна не найдено!").withStyle(ChatFormatting.RED))
                return
            }
            val cfg = SpawnConfig.instance
            // Position and rotation come from SpawnConfig as last loaded or saved; the empty set
            // makes every coordinate absolute rather than relative.
            player.teleportTo(
                spawnLevel,
                cfg.spawnX,
                cfg.spawnY,
                cfg.spawnZ,
                setOf(),
                cfg.spawnYaw,
                cfg.spawnPitch
            )
            // The spawn level is passed explicitly so the border branch is chosen by the
            // destination, not by whatever player.level() reports at this moment.
            syncPlayerBorder(player, spawnLevel)
        }

        /**
         * Удаляет делегирующий слушатель границы спавна из списка слушателей worldborder Overworld.
         */
        fun detachBorderDelegation(overworld: ServerLevel, spawnLevel: ServerLevel) {
            try {
                // The listener list is found by type, not by name: the first declared List field
                // of WorldBorder is taken, and if there is none the method returns without
                // changing anything.
                val field = WorldBorder::class.java.declaredFields.firstOrNull {
                    List::class.java.isAssignableFrom(it.type)
                } ?: return
                field.isAccessible = true
                // The cast is unchecked; if the field holds no MutableList at runtime, the safe
                // cast yields null and the method returns.
                @Suppress("UNCHECKED_CAST")
                val listeners = field.get(overworld.worldBorder) as? MutableList<BorderChangeListener> ?: return

                // Likewise, the first WorldBorder-typed field of the delegate listener is read as
                // the border it forwards to.
                val targetField = BorderChangeListener.DelegateBorderChangeListener::class.java.declaredFields.firstOrNull {
                    WorldBorder::class.java.isAssignableFrom(it.type)
                } ?: return
                targetField.isAccessible = true

                // Only delegates aimed at exactly this spawn border instance are removed, so later
                // Overworld border changes stop being copied onto it; a second run finds none and
                // removes nothing.
                val removed = listeners.removeIf { listener ->
                    listener is BorderChangeListener.DelegateBorderChangeListener && targetField.get(listener) === spawnLevel.worldBorder
                }
                if (removed) {
                    println("[ValdaTorSpawn] Successfully detached spawn worldborder from Overworld delegation!")
                }
            } catch (e: Exception) {
                // A reflection failure is only printed; the caller still applies the spawn border
                // afterwards.
                e.printStackTrace()
            }
        }

        /**
         * Обновляет и применяет параметры spawn worldborder
         */
        fun updateAndApplySpawnBorder(server: MinecraftServer, newSize: Double? = null) {
            // Reloading from disk first means manual edits to the config file take effect whenever
            // the border is reapplied, and a new size is written on top of the fresh values.
            SpawnConfig.load()
            // Null or non-positive sizes keep the configured size and skip the save.
            if (newSize != null && newSize > 0) {
                SpawnConfig.instance.borderSize = newSize
                SpawnConfig.save()
            }

            val overworld = server.getLevel(Level.OVERWORLD)
            // Without a spawn level nothing is applied, though a given size has already been
            // saved.
            val spawnLevel = server.getLevel(SPAWN_DIMENSION) ?: return

            if (overworld != null) {
                // The detach runs every time the border is applied, before the values below are
                // written, so Overworld border changes can no longer replace them.
                detachBorderDelegation(overworld, spawnLevel)
            }

            val cfg = SpawnConfig.instance
            // The border is centered on the configured spawn X and Z, so moving the spawn point
            // moves the border too.
            spawnLevel.worldBorder.setCenter(cfg.spawnX, cfg.spawnZ)
            spawnLevel.worldBorder.setSize(cfg.borderSize)
            // Damage per block outside the border is fixed at 1.0 here, not read from the config.
            spawnLevel.worldBorder.damagePerBlock = 1.0

            // Only players already in the spawn dimension get the change immediately; others
            // receive it through syncPlayerBorder when they arrive.
            broadcastSpawnBorder(spawnLevel)
            println("[ValdaTorSpawn] Spawn worldborder applied: size=${cfg.borderSize}, center=(${cfg.spawnX}, ${cfg.spawnZ})")
        }

        /**
         * Отправка параметров спавн-границы игроку
         */
        fun sendSpawnBorder(player: ServerPlayer, spawnLevel: ServerLevel) {
            // The initialize packet carries the whole border state; the center and size packets
            // follow in that order.
            player.connection.send(ClientboundInitializeBorderPacket(spawnLevel.worldBorder))
            player.connection.send(ClientboundSetBorderCenterPacket(spawnLevel.worldBorder))
            player.connection.send(ClientboundSetBorderSizePacket(spawnLevel.worldBorder))
        }

        /**
         * Отправка параметров границы Overworld игроку
         */
        fun sendOverworldBorder(player: ServerPlayer) {
            val server = player.server ?: return
            val overworld = server.overworld() ?: return
            // This serves every dimension other than spawn, so players in any other dimension are
            // also sent the Overworld border.
            player.connection.send(ClientboundInitializeBorderPacket(overworld.worldBorder))
            player.connection.send(ClientboundSetBorderCenterPacket(overworld.worldBorder))
            player.connection.send(ClientboundSetBorderSizePacket(overworld.worldBorder))
        }

        /**
         * Рассылка границы спавна всем игрокам в измерении спавна
         */
        fun broadcastSpawnBorder(spawnLevel: ServerLevel) {
            // The packets are built once and the same objects go to each player in the spawn
            // dimension; players elsewhere receive nothing.
            val initPkt = ClientboundInitializeBorderPacket(spawnLevel.worldBorder)
            val centerPkt = ClientboundSetBorderCenterPacket(spawnLevel.worldBorder)
            val sizePkt = ClientboundSetBorderSizePacket(spawnLevel.worldBorder)
            spawnLevel.players().forEach { p ->
                p.connection.send(initPkt)
                p.connection.send(centerPkt)
                p.connection.send(sizePkt)
            }
        }

        /**
         * Синхронизация границы с клиентом игрока.
         * Если targetLevel == null, используется текущее измерение игрока.
         */
        fun syncPlayerBorder(player: ServerPlayer, targetLevel: ServerLevel? = null) {
            // An explicit target level takes priority over player.level(); with neither a target
            // nor a server level, the call does nothing.
            val level = targetLevel ?: (player.level() as? ServerLevel) ?: return
            val server = player.server ?: return

            // The branch follows the chosen level's dimension, which may differ from the player's
            // current one.
            if (level.dimension() == SPAWN_DIMENSION) {
                // Отправляем немедленно
                sendSpawnBorder(player, level)
                // Дублируем через 1 и 5 тиков
                server.tell(TickTask(server.tickCount + 1) {
                    // Each delayed resend is skipped if the player has died or left the spawn
                    // dimension by then, so a player who moved on never gets the spawn border; it
                    // reuses the level captured when the task was queued.
                    if (player.isAlive && player.level().dimension() == SPAWN_DIMENSION) {
                        sendSpawnBorder(player, level)
                    }
                })
                // The same guard applies to the resend queued five ticks ahead, which re-applies
                // the spawn border in case the client received other border packets in between.
                server.tell(TickTask(server.tickCount + 5) {
                    if (player.isAlive && player.level().dimension() == SPAWN_DIMENSION) {
                        sendSpawnBorder(player, level)
                    }
                })
            } else {
                // Sent immediately, even when the target is a non-Overworld dimension.
                sendOverworldBorder(player)
                // Дублируем через 1 тик
                server.tell(TickTask(server.tickCount + 1) {
                    // The guard is the inverse of the spawn branch: the resend happens only while
                    // the player is still outside the spawn dimension.
                    if (player.isAlive && player.level().dimension() != SPAWN_DIMENSION) {
                        sendOverworldBorder(player)
                    }
                })
            }
        }

        /**
         * Вычисляет области радиусов для Random Teleport (RTP) с безопасными отступами.
         * Ограничивает RTP периметром мирового бордера с запасом от 16 до 64 блоков от стены.
         */
        fun calculateRtpRadiusBounds(overworld: ServerLevel): Pair<Double, Double> {
            // The bounds are built from the radius, size / 2. Example: an Overworld border of
            // 20000 gives radius 10000, margin 64 and 9936 available. With rtpMaxDistance 5000,
            // spawn border 200 and rtpMinDistance 1000, the result is (1000, 5000).
            val cfg = SpawnConfig.instance
            val border = overworld.worldBorder
            val borderSize = border.size
            val borderRadius = borderSize / 2.0

            // Запас от стены мира: минимум 16, не больше 64 блоков
            val borderMargin = minOf(64.0, borderRadius * 0.05).coerceAtLeast(16.0)
            // The margin is 5% of the radius clamped to 16..64; radius 320 gives exactly 16, and
            // anything above 1280 gives 64. The floor of 50 keeps the range non-empty on tiny
            // borders, where it can exceed the border radius; points outside the border are
            // filtered later by the search.
            val maxAvailableRadius = (borderRadius - borderMargin).coerceAtLeast(50.0)

            // Определяем максимальный радиус RTP
            val effectiveMaxR = if (borderRadius < 1_000_000) {
                // Below a radius of 1,000,000, a non-positive rtpMaxDistance means no configured
                // limit, and the whole available radius is used.
                if (cfg.rtpMaxDistance > 0) {
                    minOf(cfg.rtpMaxDistance.toDouble(), maxAvailableRadius)
                } else {
                    maxAvailableRadius
                }
            } else {
                // At or above that radius, the configured maximum is applied as is, capped only by
                // the available radius.
                minOf(cfg.rtpMaxDistance.toDouble(), maxAvailableRadius)
            }

            // Защищаем минимальный радиус RTP, чтобы не попасть рядом со спавном
            val spawnRadius = (cfg.borderSize / 2.0).coerceAtLeast(50.0)
            // The minimum stays at least 30 blocks beyond the spawn border's half-size (itself at
            // least 50); a spawn border of 200 gives 100 + 30 = 130.
            var effectiveMinR = maxOf(cfg.rtpMinDistance.toDouble(), spawnRadius + 30.0)

            // Если места для дистанций нет, не ставим меньше 20 блоков от центра
            if (effectiveMinR >= effectiveMaxR * 0.8) {
                // When the minimum reaches 80% of the maximum, it drops to a quarter of the
                // maximum, but not below 20. Example: an Overworld border of 1000 gives max 475; a
                // minimum of 1000 exceeds 380 and becomes 118.75.
                effectiveMinR = (effectiveMaxR * 0.25).coerceAtLeast(20.0)
            }

            // First is the minimum and second the maximum distance from the Overworld border
            // center.
            return Pair(effectiveMinR, effectiveMaxR)
        }

        /**
         * Выполнение случайного телепорта (RTP) в Overworld.
         * Избегает воды, кактусов и лавы.
         */
        fun executeOverworldRtp(player: ServerPlayer) {
            val server = player.server ?: return
            val overworld = server.getLevel(Level.OVERWORLD) ?: return

            // Проверка кулдауна
            val remaining = checkRtpCooldown(player)
            // A positive remainder refuses the request and leaves the existing stamp unchanged.
            if (remaining > 0L) {
                player.sendSystemMessage(Component.literal("§cПодождите $remaining сек. перед следующим использованием /rtp!").withStyle(ChatFormatting.RED))
                return
            }
            // Stamped before the search, so a repeated /rtp waits for it; a failed search clears it.
            setRtpCooldown(player)

            player.sendSystemMessage(Component.literal("§eПоиск безопасного места в диких землях (Overworld)...").withStyle(ChatFormatting.YELLOW))

            // Starts at attempt 1 of 6; each failed chunk load or fruitless chunk scan moves on to
            // the next attempt.
            findSafeRtpAsync(player, overworld, 1, 6)
        }

        /**
         * Attempts chain through fresh async rounds instead of a loop, so each attempt re-reads
         * the radius bounds and the border.
         */
        private fun findSafeRtpAsync(player: ServerPlayer, overworld: ServerLevel, attempt: Int, maxAttempts: Int) {
            // Once every attempt has failed, the stamp is dropped so the player may try again
            // immediately.
            if (attempt > maxAttempts) {
                rtpCooldowns.remove(player.uuid)
                player.sendSystemMessage(Component.literal("§cНе удалось найти безопасное место! Попробуйте ещё раз.").withStyle(ChatFormatting.RED))
                return
            }

            // Выполняем расчеты и случайный выбор координаты в фоновом пуле потоков
            val future = CompletableFuture.supplyAsync {
                // supplyAsync without an executor runs this block on the common ForkJoin pool, off
                // the server thread; it only produces a coordinate pair and loads no chunk.
                val (minR, maxR) = calculateRtpRadiusBounds(overworld)
                val border = overworld.worldBorder
                val centerX = border.centerX
                val centerZ = border.centerZ
                val seaLevel = overworld.seaLevel
                val gen = overworld.chunkSource.generator
                val randomState = overworld.chunkSource.randomState()
                // Each attempt uses a new unseeded Random, so targets are not reproducible.
                val random = Random()

                var targetX = 0
                var targetZ = 0
                var found = false

                // Сначала ищем подходящие координаты по шумовым биомам
                for (i in 0 until 60) {
                    // The angle and the distance are each drawn uniformly from their ranges, so
                    // points fall more densely per unit area near minR than near maxR.
                    val angle = random.nextDouble() * 2.0 * Math.PI
                    val dist = minR + random.nextDouble() * (maxR - minR)
                    
                    // toInt truncates toward zero.
                    val cx = (centerX + Math.cos(angle) * dist).toInt()
                    val cz = (centerZ + Math.sin(angle) * dist).toInt()

                    // At most 60 candidates are tried; one outside the Overworld border is skipped
                    // and still uses up its iteration.
                    if (!border.isWithinBounds(cx.toDouble(), cz.toDouble())) continue

                    // Проверяем, не является ли этот биом океаном или рекой
                    val biomeHolder = overworld.getUncachedNoiseBiome(cx shr 2, seaLevel shr 2, cz shr 2)
                    // The biome is sampled at quart resolution, with block coordinates and sea
                    // level shifted right by 2 (x 1000 becomes 250); ocean, deep-ocean and river
                    // biomes are rejected.
                    if (biomeHolder.`is`(BiomeTags.IS_OCEAN) ||
                        biomeHolder.`is`(BiomeTags.IS_DEEP_OCEAN) ||
                        biomeHolder.`is`(BiomeTags.IS_RIVER)
                    ) {
                        continue
                    }

                    // Быстро проверяем высоту поверхности
                    val oceanFloorY = gen.getBaseHeight(cx, cz, Heightmap.Types.OCEAN_FLOOR_WG, overworld, randomState)
                    // Both heights are generator estimates for ungenerated terrain. OCEAN_FLOOR_WG
                    // ignores water, while WORLD_SURFACE_WG counts it. So a surface no higher than
                    // the floor means no water lies on top.
                    val worldSurfaceY = gen.getBaseHeight(cx, cz, Heightmap.Types.WORLD_SURFACE_WG, overworld, randomState)

                    // Пол выше уровня моря или почти равен ему (защита от мелководья)
                    if (worldSurfaceY <= oceanFloorY &&
                        oceanFloorY <= overworld.logicalHeight - 20 &&
                        seaLevel - 2 <= oceanFloorY
                    ) {
                        // A candidate is accepted when it is dry, its floor is at least 20 blocks
                        // below the logical height, and the floor is no lower than sea level minus
                        // 2; with sea level 63, that means 61 or higher.
                        targetX = cx
                        targetZ = cz
                        found = true
                        break
                    }
                }

                if (!found) {
                    // Запасной путь: если ничего не нашли, возвращаем просто случайные координаты
                    val angle = random.nextDouble() * 2.0 * Math.PI
                    val dist = minR + random.nextDouble() * (maxR - minR)
                    // If all 60 candidates fail, an unchecked point in the same ring is used; the
                    // chunk scan still applies its own safety tests to it.
                    targetX = (centerX + Math.cos(angle) * dist).toInt()
                    targetZ = (centerZ + Math.sin(angle) * dist).toInt()
                }

                // The pair feeds the server-thread stage below.
                Pair(targetX, targetZ)
            }

            // Когда расчеты координат готовы, возвращаемся в серверный такт для работы с чанками
            future.thenAcceptAsync({ coords ->
                val targetX = coords.first
                // thenAcceptAsync with overworld.server as executor runs this stage on the server
                // thread, where the chunk request is made.
                val targetZ = coords.second
                // An arithmetic shift floors negative values: x -17 gives chunk -2, and the later
                // "and 15" gives local column 15.
                val chunkX = targetX shr 4
                val chunkZ = targetZ shr 4

                // Запрашиваем чанк в полной загрузке
                val chunkFuture = overworld.chunkSource.getChunkFuture(chunkX, chunkZ, ChunkStatus.FULL, true)
                // With load set to true, the chunk may be generated up to FULL; its callback is
                // likewise moved back onto the server thread.
                chunkFuture.thenAcceptAsync({ chunkResult ->
                    // Гарантируем, что игрок всё ещё на сервере и жив
                    if (!player.isAlive || player.hasDisconnected()) { rtpCooldowns.remove(player.uuid); return@thenAcceptAsync }

                    // An empty result means the chunk could not be provided, which counts as a
                    // failed attempt.
                    val chunk = chunkResult.orElse(null)
                    if (chunk == null) {
                        println("[ValdaTorSpawn] RTP attempt $attempt: chunk [$chunkX, $chunkZ] failed to load, retrying...")
                        // The next attempt draws a fresh random coordinate rather than retrying
                        // this chunk.
                        findSafeRtpAsync(player, overworld, attempt + 1, maxAttempts)
                        return@thenAcceptAsync
                    }

                    // Ищем точный блок для спавна в загруженном чанке
                    val safePos = searchSafePosInLoadedChunk(chunk, overworld, targetX, targetZ)
                    if (safePos != null) {
                        println("[ValdaTorSpawn] RTP attempt $attempt success: safe pos at $safePos")
                        
                        // Телепортируем игрока на координаты
                        player.teleportTo(
                            overworld,
                            safePos.x + 0.5,
                            safePos.y.toDouble(),
                            safePos.z + 0.5,
                            setOf(),
                            player.yRot,
                            player.xRot
                        )
                        
                        // Отправляем корректную границу Overworld
                        syncPlayerBorder(player, overworld)
                        
                        // Фиксация кулдауна
                        setRtpCooldown(player)
                        
                        // The message reports the feet block, while the teleport targets that
                        // block's center, +0.5 on X and Z.
                        player.sendSystemMessage(Component.literal("§aВы успешно телепортированы в дикие земли! Координаты: [${safePos.x}, ${safePos.y}, ${safePos.z}]").withStyle(ChatFormatting.GREEN))
                    } else {
                        println("[ValdaTorSpawn] RTP attempt $attempt: no safe spot in chunk [$chunkX, $chunkZ], retrying...")
                        // Attempts beyond the limit end in the failure branch at the top, which
                        // clears the cooldown.
                        findSafeRtpAsync(player, overworld, attempt + 1, maxAttempts)
                    }
                }, overworld.server)
            }, overworld.server)
        }

        /**
         * Ищет точку спавна спиралью от цели внутри загруженного чанка.
         */
        private fun searchSafePosInLoadedChunk(chunk: ChunkAccess, overworld: ServerLevel, targetX: Int, targetZ: Int): BlockPos? {
            // Only blocks of the given chunk are read; spiral positions in neighbouring chunks are
            // skipped rather than loaded.
            val chunkX = chunk.pos.x
            val chunkZ = chunk.pos.z
            // "and 15" yields the column inside the chunk, also for negative coordinates (x -17
            // gives 15).
            val localX = targetX and 15
            val localZ = targetZ and 15

            // The target column's top non-leaf motion-blocking height sets the spiral center's Y;
            // each candidate then reads its own column height.
            val startY = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, localX, localZ)
            val center = BlockPos(targetX, startY, targetZ)

            // Проверяем точки в радиусе 8 блоков от выбранной точки
            for (pos in BlockPos.spiralAround(center, 8, Direction.EAST, Direction.SOUTH)) {
                // Гарантируем, что найденная точка находится в рамках нашего чанка и бордера
                if ((pos.x shr 4) != chunkX || (pos.z shr 4) != chunkZ) continue
                // Positions are visited outward from the target, so the nearest column that passes
                // wins; each must also lie inside the Overworld border.
                if (!overworld.worldBorder.isWithinBounds(pos)) continue

                val groundY = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.x and 15, pos.z and 15)
                // Columns at the world's minimum build height or within 5 blocks of the logical
                // height are rejected.
                if (groundY <= overworld.minBuildHeight || groundY >= overworld.logicalHeight - 5) continue

                // groundY is treated as the standing block itself, with feet one block above it
                // and head two above.
                val groundPos = BlockPos(pos.x, groundY, pos.z)
                val feetPos = groundPos.above()
                val headPos = groundPos.above(2)

                // States come straight from the chunk, not through the level.
                val groundState = chunk.getBlockState(groundPos)
                val feetState = chunk.getBlockState(feetPos)
                val headState = chunk.getBlockState(headPos)

                // Исключаем опасные блоки, лаву, кактусы и жидкости
                val isSafe = groundState.blocksMotion() &&
                        !groundState.`is`(Blocks.BEDROCK) &&
                        !groundState.`is`(Blocks.LAVA) &&
                        !groundState.`is`(Blocks.MAGMA_BLOCK) &&
                        !groundState.`is`(Blocks.CACTUS) &&
                        !groundState.`is`(Blocks.POWDER_SNOW) &&
                        !groundState.`is`(Blocks.FIRE) &&
                        groundState.fluidState.isEmpty &&
                        feetState.fluidState.isEmpty &&
                        !feetState.blocksMotion() &&
                        headState.fluidState.isEmpty &&
                        !headState.blocksMotion()

                // The first column that passes every test returns its feet block.
                if (isSafe) {
                    return feetPos
                }
            }
            // Null makes the caller start a new attempt with a new random target.
            return null
        }
    }

    init {
        // The config is read once at construction; each later border application reloads it again.
        SpawnConfig.load()
        // Registers this instance so the @SubscribeEvent methods below receive NeoForge game-bus
        // events.
        NeoForge.EVENT_BUS.register(this)
    }

    @SubscribeEvent
    fun onServerStarted(event: ServerStartedEvent) {
        val server = event.server
        // Applies the border with the current config and no size override, then sets up
        // PlayerJoinTracker with this server.
        updateAndApplySpawnBorder(server)
        PlayerJoinTracker.init(server)
    }

    @SubscribeEvent
    fun onLevelLoad(event: LevelEvent.Load) {
        val level = event.level
        // Only the spawn dimension triggers work here, so the border can be applied both on this
        // load and again on server start.
        if (level is ServerLevel && level.dimension() == SPAWN_DIMENSION) {
            updateAndApplySpawnBorder(level.server)
            // The platform is fixed at Y 64 around block 0,0, independent of the configured spawn
            // point.
            ensureSpawnPlatform(level)
        }
    }

    private fun ensureSpawnPlatform(level: ServerLevel) {
        val platformY = 64
        val center = BlockPos(0, platformY, 0)
        // The platform is built only when the center block is air, so an existing or edited
        // platform is left alone; the 5×5 square spans -2..2 on X and Z.
        if (level.getBlockState(center).isAir) {
            for (x in -2..2) {
                for (z in -2..2) {
                    level.setBlockAndUpdate(BlockPos(x, platformY, z), Blocks.STONE_BRICKS.defaultBlockState())
                }
            }
        }
    }

    @SubscribeEvent
    fun onPlayerJoin(event: PlayerEvent.PlayerLoggedInEvent) {
        val player = event.entity
        if (player is ServerPlayer) {
            // A first join, as judged by PlayerJoinTracker, goes to spawn, which syncs the border
            // itself; any other join only gets the border for the player's current level.
            if (PlayerJoinTracker.isFirstJoin(player)) {
                teleportToSpawn(player)
            } else {
                syncPlayerBorder(player)
            }
        }
    }

    @SubscribeEvent
    fun onPlayerRespawn(event: PlayerEvent.PlayerRespawnEvent) {
        val player = event.entity
        if (player is ServerPlayer) {
            // Without a personal respawn point, the player goes to spawn; with one, the border is
            // matched to wherever the respawn placed them.
            if (player.respawnPosition == null) {
                teleportToSpawn(player)
            } else {
                syncPlayerBorder(player)
            }
        }
    }

    @SubscribeEvent
    fun onPlayerChangedDimension(event: PlayerEvent.PlayerChangedDimensionEvent) {
        val player = event.entity
        if (player is ServerPlayer) {
            // The destination level comes from the event; if it is null, syncPlayerBorder falls
            // back to the player's current level.
            val targetLevel = player.server?.getLevel(event.to)
            syncPlayerBorder(player, targetLevel)
        }
    }

    /**
     * HIGHEST priority lets this handler see and cancel the command before lower-priority
     * listeners.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    fun onCommand(event: CommandEvent) {
        // The input is trimmed and one leading slash removed, so " /Spawn " becomes "Spawn".
        val raw = event.parseResults.reader.string.trim().let {
            if (it.startsWith("/")) it.substring(1).trim() else it
        }
        val source = event.parseResults.context.source
        val player = source.entity
        // Non-player sources, such as the console, continue through normal dispatch.
        if (player !is ServerPlayer) return

        // Only the bare word matches, so "spawn set", "spawn border …" and the other subcommands
        // fall through to the Brigadier tree.
        if (raw.equals("spawn", ignoreCase = true)) {
            // Cancelling the event stops the parsed command from executing, so the registered
            // /spawn executor does not also run.
            event.isCanceled = true
            teleportToSpawn(player)
            player.sendSystemMessage(Component.literal("§aТелепортация на Спавн..."))
            return
        }

        // Bare "rtp" in any case, or any input starting with lowercase "rtp ", is handled here;
        // anything after the word is ignored.
        if (raw.equals("rtp", ignoreCase = true) || raw.startsWith("rtp ")) {
            event.isCanceled = true
            executeOverworldRtp(player)
            return
        }
    }

    @SubscribeEvent
    fun onRegisterCommands(event: RegisterCommandsEvent) {
        val dispatcher: CommandDispatcher<CommandSourceStack> = event.dispatcher

        // Регистрация /rtp
        dispatcher.register(
            Commands.literal("rtp")
                .executes { ctx ->
                    val player = ctx.source.entity
                    if (player is ServerPlayer) {
                        // Returns 1 for a player, and 0 with a failure message for any other
                        // source.
                        executeOverworldRtp(player)
                        1
                    } else {
                        ctx.source.sendFailure(Component.literal("Только игроки могут использовать /rtp"))
                        0
                    }
                }
        )

        // Регистрация /spawn
        dispatcher.register(
            Commands.literal("spawn")
                .executes { ctx ->
                    val player = ctx.source.entity
                    if (player is ServerPlayer) {
                        teleportToSpawn(player)
                        player.sendSystemMessage(Component.literal("§aТелепортация на Спавн..."))
                        1
                    } else 0
                }
                .then(
                    Commands.literal("set")
                        .requires { it.hasPermission(2) }
                        .executes { ctx ->
                            val player = ctx.source.entity
                            // Saves the caller's exact position and rotation as the spawn point;
                            // the spawn border is then recentered, while its size stays unchanged.
                            if (player is ServerPlayer) {
                                val cfg = SpawnConfig.instance
                                cfg.spawnX = player.x
                                cfg.spawnY = player.y
                                cfg.spawnZ = player.z
                                cfg.spawnYaw = player.yRot
                                cfg.spawnPitch = player.xRot
                                SpawnConfig.save()

                                val spawnLevel = player.server?.getLevel(SPAWN_DIMENSION)
                                if (spawnLevel != null) {
                                    spawnLevel.worldBorder.setCenter(cfg.spawnX, cfg.spawnZ)
                                    // Only players already in the spawn dimension get the
                                    // recentered border now.
                                    broadcastSpawnBorder(spawnLevel)
                                }

                                // Passing true also broadcasts the feedback to other operators.
                                ctx.source.sendSuccess({ Component.literal("§aТочка спавна установлена на текущую позицию!") }, true)
                                1
                            } else 0
                        }
                )
                .then(
                    Commands.literal("border")
                        .requires { it.hasPermission(2) }
                        .then(
                            Commands.literal("get")
                                .executes { ctx ->
                                    val cfg = SpawnConfig.instance
                                    val server = ctx.source.server
                                    val spawnLevel = server.getLevel(SPAWN_DIMENSION)
                                    // Uses the live border size when the spawn level exists, and
                                    // the configured size otherwise; the configured value is also
                                    // shown beside it.
                                    val currentSize = spawnLevel?.worldBorder?.size ?: cfg.borderSize

                                    ctx.source.sendSuccess({
                                        Component.literal("§aРазмер границы спавна: %.0f блоков (радиус: %.0f, в конфиге: %.0f)".format(
                                            currentSize, currentSize / 2.0, cfg.borderSize
                                        ))
                                    }, false)
                                    1
                                }
                        )
                        .then(
                            Commands.literal("set")
                                .then(
                                    Commands.argument("distance", DoubleArgumentType.doubleArg(10.0, 60_000_000.0))
                                        .executes { ctx ->
                                            val dist = DoubleArgumentType.getDouble(ctx, "distance")
                                            val server = ctx.source.server

                                            // The argument is limited to 10..60,000,000, so the
                                            // positive-size check always passes and the size is
                                            // both saved and applied.
                                            updateAndApplySpawnBorder(server, dist)

                                            ctx.source.sendSuccess({
                                                Component.literal("§aГраница спавна успешно сохранена и установлена: %.0f блоков (радиус от центра: %.0f)".format(
                                                    dist, dist / 2.0
                                                ))
                                            }, true)
                                            1
                                        }
                                )
                        )
                )
                .then(
                    Commands.literal("rtp")
                        .requires { it.hasPermission(2) }
                        .then(
                            Commands.literal("get")
                                .executes { ctx ->
                                    val cfg = SpawnConfig.instance
                                    val server = ctx.source.server
                                    val overworld = server.getLevel(Level.OVERWORLD)
                                    if (overworld != null) {
                                        val border = overworld.worldBorder
                                        // Shows the bounds as an RTP would compute them right now,
                                        // after margins and clamping, not the raw config values.
                                        val (minR, maxR) = calculateRtpRadiusBounds(overworld)
                                        ctx.source.sendSuccess({
                                            Component.literal(
                                                "§aБарьер Overworld: размер %.0f (радиус: %.0f, центр: [%.0f, %.0f])\n".format(
                                                    border.size, border.size / 2.0, border.centerX, border.centerZ
                                                ) + "§aДистанция RTP: от %.0f до %.0f блоков (кулдаун: %dс)".format(
                                                    minR, maxR, cfg.rtpCooldownSeconds
                                                )
                                            )
                                        }, false)
                                    } else {
                                        // Without an Overworld, only the raw configured values are
                                        // shown.
                                        ctx.source.sendSuccess({
                                            Component.literal("§aRTP: от ${cfg.rtpMinDistance} до ${cfg.rtpMaxDistance} блоков, кулдаун: ${cfg.rtpCooldownSeconds}с")
                                        }, false)
                                    }
                                    1
                                }
                        )
                        .then(
                            Commands.literal("min")
                                .then(
                                    Commands.argument("distance", IntegerArgumentType.integer(100, 10_000_000))
                                        .executes { ctx ->
                                            val d = IntegerArgumentType.getInteger(ctx, "distance")
                                            // Only stored and saved; calculateRtpRadiusBounds may
                                            // still raise or lower it on the next RTP.
                                            SpawnConfig.instance.rtpMinDistance = d
                                            SpawnConfig.save()
                                            ctx.source.sendSuccess({ Component.literal("§aМинимальная дистанция RTP установлена: $d блоков") }, true)
                                            1
                                        }
                                )
                        )
                        .then(
                            Commands.literal("max")
                                .then(
                                    Commands.argument("distance", IntegerArgumentType.integer(100, 10_000_000))
                                        .executes { ctx ->
                                            val d = IntegerArgumentType.getInteger(ctx, "distance")
                                            // Only stored and saved; the next RTP caps it by the
                                            // available border radius.
                                            SpawnConfig.instance.rtpMaxDistance = d
                                            SpawnConfig.save()
                                            ctx.source.sendSuccess({ Component.literal("§aМаксимальная дистанция RTP установлена: $d блоков") }, true)
                                            1
                                        }
                                )
                        )
                        .then(
                            Commands.literal("cooldown")
                                .then(
                                    Commands.argument("seconds", IntegerArgumentType.integer(0, 86400))
                                        .executes { ctx ->
                                            val s = IntegerArgumentType.getInteger(ctx, "seconds")
                                            // A value of 0 disables the cooldown, because
                                            // checkRtpCooldown returns 0 for non-positive values;
                                            // the upper limit of 86400 is one day.
                                            SpawnConfig.instance.rtpCooldownSeconds = s
                                            SpawnConfig.save()
                                            ctx.source.sendSuccess({ Component.literal("§aКулдаун RTP установлен: $s сек.") }, true)
                                            1
                                        }
                                )
                        )
                )
        )
    }
}
