/*
 * Runs a staged check of planetary natural-spawn rules from the server tick, only while the system
 * property stellarascent.hugeClientDaylightSpawn is true and the first overworld player has a
 * habitat. Static fields carry the stage, a tick counter, the two fixture positions and earlier
 * monster IDs between ticks, and every stage waits at least 80 ticks. Stage 0 builds an open plot
 * and a stone-walled cave and turns the planet so the player faces the sun; later stages check
 * daylight rejection, dark-cave acceptance, the player exclusion radius, night acceptance,
 * torchlight rejection and finally the live scheduler. The first thrown exception or failed
 * require is stored in failure, and once passed or failure is set no further work runs.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.CollisionPhysics;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/** Persistent-client gate for source-exposure natural spawns in planetary habitats. */
@EventBusSubscriber(modid = "stellarascent")
public final class DaylightSpawnValidation {

    /**
     * Volatile so threads other than the server thread see the outcome.
     */
    public static volatile boolean passed;
    public static volatile Throwable failure;
    /**
     * stage selects the step; ticks counts ticks since the step began, or since a habitat first
     * appeared, and is reset to 0 on each advance.
     */
    private static int stage;
    private static int ticks;
    private static BlockPos open;
    private static BlockPos cave;
    /**
     * Monsters already present when the scheduler is re-enabled, excluded from the stage 4 count.
     */
    private static final Set<UUID> priorMonsters = new HashSet<>();

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        if (!Boolean.getBoolean("stellarascent.hugeClientDaylightSpawn") || passed || failure != null) return;
        try {
            ServerLevel level = event.getServer().overworld();
            if (level.players().isEmpty()) return;
            ServerPlayer player = level.players().getFirst();
            HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(player);
            if (h == null) return;
            // Each advance resets ticks, giving every stage an 80-tick delay; ticks keeps counting
            // while stage 0 waits for sections, which bounds that wait at 600.
            if (++ticks < 80) return;
            require(h.planet() == 0 && !h.deep(), "new-player Aster surface");
            if (stage == 0) {
                if (Boolean.getBoolean("stellarascent.hugeClientDawn")) checkStartingMorning(level, h);
                // Natural spawning stays off until stage 3, so only this check's own attempts
                // produce monsters.
                level.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false, event.getServer());
                event.getServer().setDifficulty(Difficulty.NORMAL, true);
                player.setGameMode(GameType.CREATIVE);
                player.getAbilities().flying = true;
                player.onUpdateAbilities();
                BlockPos origin = h.source(player.position());
                // 13 blocks into the player's 16-block section, capped at 77: origin y 40 gives
                // 45, and y 70 gives 77.
                int y = Math.min(77, Math.floorDiv(origin.getY(), 16) * 16 + 13);
                open = new BlockPos(origin.getX() + 36, y, origin.getZ());
                cave = open.offset(-72, 0, 0);
                for (BlockPos site : new BlockPos[]{open, cave}) {
                    // Each site's 7×4×7 box must be resident before building; otherwise this tick
                    // returns and the next one retries.
                    for (BlockPos p : BlockPos.betweenClosed(site.offset(-3, -1, -3), site.offset(3, 2, 3)))
                        if (!h.loaded(p)) {
                            require(ticks < 600, "fixture sections resident at " + p);
                            return;
                        }
                }
                final int fixtureY = y;
                h.scene().prepareArrival(() -> {
                    for (BlockPos site : new BlockPos[]{open, cave})
                        for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++)
                            for (int room = -1; room < 320 - fixtureY; room++) {
                                BlockPos p = site.offset(x, room, z);
                                if (!h.loaded(p)) continue;
                                // The cave's ring of columns at |x| or |z| = 3 is stone at every
                                // height and room 2 is its roof, leaving a dark 5×2×5 pocket above
                                // the floor.
                                boolean shell = site == cave && (Math.abs(x) == 3 || Math.abs(z) == 3 || room == 2);
                                // Flag 2 sends the change to clients without neighbour updates.
                                level.setBlock(h.plot(p), (room == -1 || shell ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 2);
                            }
                });
                faceSun(player, true);
                stage = 1;
                ticks = 0;
            } else if (stage == 1) {
                HabitatSpawnView view = new HabitatSpawnView(level, h);
                require(view.day() && view.sky(open) == 15, "daylight open surface has sky 15: " + view.sky(open));
                rejectMonsters(level, h, open, "sunlit surface");
                // The zombie rules must still accept a TRIAL_SPAWNER spawn on the sunlit spot
                // where natural spawns were just rejected.
                require(SpawnPlacements.checkSpawnRules(EntityType.ZOMBIE, view.view(), MobSpawnType.TRIAL_SPAWNER, open,
                        level.random), "vanilla trial-spawner light exemption preserved");
                PageKey page = h.page(open.above(3));
                // The overhead page is snapshotted and removed so the column has unloaded blocks
                // above; finally reinstalls it even if a check inside fails.
                byte[] saved = h.scene().contains(page) ? h.scene().snapshot(page) : null;
                try {
                    if (saved != null) h.scene().remove(page);
                    require(!h.loaded(open.above(3)), "overhead page deliberately absent");
                    require(view.sky(open) == 15, "streaming gap retains daylight");
                    StellarAscent.LOGGER.info("DAYLIGHT SPAWN: missing overhead at {} sky={}", open.above(3), view.sky(open));
                    rejectMonsters(level, h, open, "unfinished daylight column");
                } finally {
                    if (saved != null) require(h.scene().install(page, saved), "restore overhead page");
                }
                require(view.sky(cave) == 0, "real cave stays dark");
                acceptMonsters(level, h, cave, "unlit cave in daytime");
                StellarAscent.LOGGER.info("DAYLIGHT SPAWN: daylight surface and dark cave checks passed");
                Vec3 previous = player.position();
                // The player stands 10 blocks east of the cave, so each of the 32 attempts must
                // return null; finally returns the player to the earlier position.
                Vector3d close = h.frame().bodyToScene(h.bodyPoint(cave.offset(10, 0, 0)));
                try {
                    player.setPos(close.x, close.y, close.z);
                    for (int i = 0; i < 32; i++) {
                        Mob spawned = HugeEcology.spawnCategory(level, player, h, MobCategory.MONSTER, cave);
                        if (spawned != null) {
                            spawned.discard();
                            throw new IllegalStateException("natural hostile spawned within player exclusion radius");
                        }
                    }
                } finally {
                    player.setPos(previous);
                }
                faceSun(player, false);
                stage = 2;
                ticks = 0;
            } else if (stage == 2) {
                require(!new HabitatSpawnView(level, h).day(), "night orientation");
                acceptMonsters(level, h, open, "open surface at night");
                Mob monster = null;
                // Up to 64 attempts, since a single attempt can fail at random; the player is back
                // at the earlier, distant position.
                for (int i = 0; i < 64 && monster == null; i++)
                    monster = HugeEcology.spawnCategory(level, player, h, MobCategory.MONSTER, cave);
                require(monster != null, "distant cave still publishes a natural hostile: residents="
                        + HugeEcology.residents(h).size() + " gates=" + HugeEcology.spawnDiagnostics);
                monster.discard();
                StellarAscent.LOGGER.info("DAYLIGHT SPAWN: night surface and natural cave publication passed");
                // Flag 3 also updates neighbours, so the torch at x+1 inside the pocket lights the
                // cave by the next stage.
                level.setBlock(h.plot(cave.east()), Blocks.TORCH.defaultBlockState(), 3);
                stage = 3;
                ticks = 0;
            } else if (stage == 3) {
                require(new HabitatSpawnView(level, h).view().getBrightness(LightLayer.BLOCK, cave) > 0,
                        "torch propagates into cave");
                rejectMonsters(level, h, cave, "torch-lit cave");
                for (Mob resident : HugeEcology.residents(h)) if (resident.getType().getCategory() == MobCategory.MONSTER)
                    priorMonsters.add(resident.getUUID());
                level.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(true, event.getServer());
                StellarAscent.LOGGER.info("DAYLIGHT SPAWN: automatic nighttime surface scheduler enabled");
                stage = 4;
                ticks = 0;
            } else if (stage == 4) {
                HabitatSpawnView view = new HabitatSpawnView(level, h);
                List<Mob> surface = HugeEcology.residents(h).stream().filter(m -> m.isAlive()
                        && m.getType().getCategory() == MobCategory.MONSTER
                        && !priorMonsters.contains(m.getUUID())
                        && view.exposed(h.source(m.position()))).toList();
                if (ticks % 100 == 0) StellarAscent.LOGGER.info(
                        "DAYLIGHT SPAWN: scheduler ticks={} surface={} residents={} gates={}",
                        ticks, surface.size(), HugeEcology.residents(h).size(), HugeEcology.spawnDiagnostics);
                if (surface.size() >= 3) {
                    // 576 is 24², so every counted monster must be more than 24 blocks from the
                    // player.
                    for (Mob mob : surface) require(player.distanceToSqr(mob) > 576.0,
                            "night surface spawn violated player exclusion");
                    passed = true;
                    StellarAscent.LOGGER.info("DAYLIGHT SPAWN PASSED: sunlit and unfinished columns rejected; unlit caves and night accepted; nearby players protected; torch-lit cave rejected; {} natural surface monsters in {} ticks", surface.size(), ticks);
                } else {
                    require(ticks < 600, "night surface scheduler too slow: new monsters=" + surface.size()
                            + " residents=" + HugeEcology.residents(h).size() + " gates=" + HugeEcology.spawnDiagnostics);
                }
            }
        } catch (Throwable e) {
            failure = e;
            StellarAscent.LOGGER.error("DAYLIGHT SPAWN FAILED", e);
        }
    }

    private static void checkStartingMorning(ServerLevel level, HugeWorldRuntime.Habitat h) {
        UniverseSavedData data = UniverseSavedData.get(level);
        require(data.catalog().revision() == 5, "fresh procedural layout for dawn fixture");
        UniverseRegistry.Entry entry = UniverseRegistry.entry(h.planet());
        long tick = level.getGameTime();
        // Unit vector from the planet to body 0 of its system at this tick.
        Vec3 sun = CollisionPhysics.position(data.bodyNow(entry.system(), 0, tick))
                .subtract(CollisionPhysics.position(data.bodyNow(entry.system(), entry.body(), tick))).normalize();
        Quaterniond q = HugePlanetDynamics.orientation(level, h.planet(), tick);
        Vector3d n = q.transform(new Vector3d(0, 1, 0));
        // n is the planet's rotated local up, so height is the sine of the sun's elevation: 0.05
        // to 0.5 is roughly 3° to 30° above the horizon.
        double height = n.dot(new Vector3d(sun.x, sun.y, sun.z));
        Vec3 w = HugePlanetDynamics.angularVelocity(level, h.planet());
        // ω × n is how up moves under the spin, so a positive dot with the sun means up is turning
        // toward it and the sun is rising.
        double rising = new Vector3d(w.x, w.y, w.z).cross(n).dot(new Vector3d(sun.x, sun.y, sun.z));
        require(height > 0.05 && height < 0.5 && rising > 0.0,
                "first spawn is early morning with rising sun: height=" + height + " rising=" + rising);
        CompoundTag tag = HugePlanetDynamics.get(level).save(new CompoundTag(), null);
        HugePlanetDynamics restored = HugePlanetDynamics.load(tag);
        require(tag.getBoolean("StartingDaySet"), "starting day initialized once");
        // |q·r| near 1 means the same rotation; the absolute value accepts -r, which stands for
        // the same rotation as r.
        require(Math.abs(q.dot(restored.orientationAt(h.planet(), data.celestialTick(tick))))
                > 0.999999999999, "morning spin survived save/reload");
        StellarAscent.LOGGER.info("STARTING MORNING PASSED: generated 3D orbit, sun height={}, rising={}, saved orientation retained", height, rising);
    }

    private static void rejectMonsters(ServerLevel level, HugeWorldRuntime.Habitat h, BlockPos pos, String context) {
        ServerLevelAccessor view = new HabitatSpawnView(level, h).view();
        // checkSpawnRules is given level.random, so each type gets 64 attempts and any acceptance
        // fails.
        for (EntityType<?> type : new EntityType[]{EntityType.ZOMBIE, EntityType.SKELETON, EntityType.CREEPER, EntityType.SPIDER})
            for (int i = 0; i < 64; i++) require(!SpawnPlacements.checkSpawnRules(type, view, MobSpawnType.NATURAL, pos,
                    level.random), context + " allowed " + type);
    }

    private static void acceptMonsters(ServerLevel level, HugeWorldRuntime.Habitat h, BlockPos pos, String context) {
        ServerLevelAccessor view = new HabitatSpawnView(level, h).view();
        for (EntityType<?> type : new EntityType[]{EntityType.ZOMBIE, EntityType.SKELETON, EntityType.CREEPER, EntityType.SPIDER}) {
            boolean allowed = false;
            // One acceptance in 64 attempts per type is enough.
            for (int i = 0; i < 64 && !allowed; i++) allowed = SpawnPlacements.checkSpawnRules(type, view, MobSpawnType.NATURAL,
                    pos, level.random);
            require(allowed, context + " blocked " + type);
        }
    }

    private static void faceSun(ServerPlayer player, boolean day) {
        HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(player);
        ServerLevel level = player.serverLevel();
        UniverseRegistry.Entry e = UniverseRegistry.entry(h.planet());
        UniverseSavedData data = UniverseSavedData.get(level);
        Vec3 sun = CollisionPhysics.position(data.body(e.system(), 0))
                .subtract(CollisionPhysics.position(data.body(e.system(), e.body()))).normalize().scale(day ? 1 : -1);
        // Patch up in body coordinates, then turned in place by the planet's current spin into the
        // frame of the sun vector.
        Vector3d normal = h.frame().patch().orientation().transform(new Vector3d(0, 1, 0));
        HugePlanetDynamics.orientation(level, h.planet(), level.getGameTime()).transform(normal);
        // throughPortal receives the rotation carrying current up onto the target direction; send
        // then passes the planet state to this player.
        HugePlanetDynamics.get(level).throughPortal(level, h.planet(), new Quaterniond().rotationTo(normal,
                new Vector3d(sun.x, sun.y, sun.z)));
        HugePlanetDynamics.get(level).send(player);
    }

    private static void require(boolean ok, String message) {
        // The exception is caught in tick and stored in failure.
        if (!ok) throw new IllegalStateException(message);
    }
}
