/*
 * Runs a two-thread fixture for native huge-world terrain. The client side calls client(Minecraft)
 * repeatedly, and the server side handles ServerTickEvent.Post; the two share static fields, and
 * any throwable is parked in failure and rethrown by the next client call. After a short client
 * delay, prepare runs once on the integrated server thread. It builds a walled water pool around
 * the player's habitat source, runs the leaf and exertion checks, spawns aquatic mobs and two
 * squids, and drops three items from sky height. The server handler then samples those entities
 * for 240 ticks, lets the drops land, requests a client terrain handoff and checks that the drops
 * followed it. When that last check succeeds it saves and sets passed, which the client returns as
 * true.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.client.ClientHugeWorld;
import com.obrolio.stellarascent.client.ClientUniverse;
import com.obrolio.stellarascent.world.NativePlayerExertion;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Squid;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3d;

/**
 * Aquatic terrain fixture. It builds a walled pool inside native terrain and
 * checks that aquatic mobs spawn only in water, that a saved natural squid loses
 * no-gravity and falls back into the pool while a command squid keeps it, that
 * leaves survive a missing trunk page, that chart offsets cost no exertion, and
 * that sky item drops survive a client terrain handoff.
 */
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class AquaticTerrainValidation {

    /**
     * Written on the server thread and read on the client thread, so it is volatile; once set, the
     * server handler stops and client() throws it.
     */
    private static volatile Throwable failure;
    private static volatile boolean passed;
    /**
     * Touched only by client(), so prepare is scheduled exactly once.
     */
    private static boolean started;
    private static ServerPlayer player;
    private static BlockPos center;
    /**
     * Server ticks since prepare set player; it also counts ticks with no habitat, and the whole
     * run must finish before 1500.
     */
    private static int ticks;
    /**
     * Counts only client() calls made while the huge world is local and not entering; 2400 such
     * calls is the timeout.
     */
    private static int wait;
    /**
     * One count per swimmer per tick in water: four swimmers over 240 ticks give at most 960, and
     * more than 200 are required.
     */
    private static int wetSamples;
    private static int drySamples;
    /**
     * Bumped once per rendered squid in water on every client() call, then read by the server
     * handler at tick 240.
     */
    private static int clientWet;
    private static final List<Mob> swimmers = new ArrayList<>();
    private static Squid legacy;
    private static Squid command;
    private static final List<ItemEntity> drops = new ArrayList<>();
    /**
     * Habitat id used to detect the handoff; it is reset just before the handoff request, so only
     * a later id change counts.
     */
    private static UUID initialFrame;
    /**
     * Server tick at which the id change was first seen; 0 means it has not been seen yet.
     */
    private static int changedAt;
    private static NativePlayerExertion.Start exertionStart;
    /**
     * Set when at least one sky drop starts on a page that is not ready; tick 240 requires this.
     */
    private static boolean missingDropPage;
    private static boolean handoffRequested;
    /**
     * Concurrent map because the client thread writes the latest position of each item UUID while
     * the server thread reads them.
     */
    private static final Map<UUID, Vec3> clientDrops = new ConcurrentHashMap<>();

    /**
     * Returns false while the fixture runs and true once passed; it throws if either thread failed
     * or the wait counter passes 2400.
     */
    public static boolean client(Minecraft mc) {
        if (failure != null) throw new IllegalStateException("Aquatic terrain fixture", failure);
        if (passed) return true;
        if (mc.player == null || mc.getSingleplayerServer() == null || !ClientHugeWorld.local()
                || ClientUniverse.entering()) return false;
        // A rejected world state returns earlier, so only eligible calls move toward the timeout.
        if (++wait > 2_400) throw new IllegalStateException("Aquatic fixture timed out");
        if (!started && wait > 40) {
            started = true;
            // The UUID is taken on the client and resolved to the server's ServerPlayer inside the
            // server task, so prepare gets the server-side entity.
            UUID id = mc.player.getUUID();
            mc.getSingleplayerServer().execute(() -> {
                try { prepare(mc.getSingleplayerServer().getPlayerList().getPlayer(id)); }
                catch (Throwable t) { failure = t; }
            });
        }
        // Sampled on every call: clientWet shows the client sees native water, and clientDrops
        // supplies the positions compared after the handoff.
        if (mc.level != null) for (Entity e : mc.level.entitiesForRendering()) {
            if (e instanceof Squid && e.isInWater()) clientWet++;
            if (e instanceof ItemEntity item) clientDrops.put(item.getUUID(), item.position());
        }
        return false;
    }

    /**
     * Order matters: center must be set before validateLeaves, which places its fixture relative
     * to center. The entity checks need the pool already filled.
     */
    private static void prepare(ServerPlayer p) throws Exception {
        player = p;
        HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(p);
        check(h != null, "No native habitat");
        p.setGameMode(GameType.SURVIVAL);
        // Stone floor at y=50 and stone walls up to y=61 hold water; air above.
        BlockPos s = h.source(p.position());
        // y=56 sits mid-water, because the water spans y 51 to 61.
        center = new BlockPos(s.getX(), 56, s.getZ());
        var level = p.serverLevel();
        for (int x = -10; x <= 10; x++) {
            for (int z = -10; z <= 10; z++) {
                for (int y = 50; y <= 73; y++) {
                    BlockPos at = new BlockPos(center.getX() + x, y, center.getZ() + z);
                    check(h.loaded(at), "Pool page not resident: " + at);
                    // Example: (x=10, y=55) is wall stone, (x=3, y=55) is water, and (x=10, y=62)
                    // is air. Layers 62 to 73 are air across the whole 21×21 footprint.
                    boolean wall = Math.abs(x) == 10 || Math.abs(z) == 10;
                    var state = y == 50 || (wall && y <= 61) ? Blocks.STONE.defaultBlockState()
                            : y <= 61 ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState();
                    // Positions are built in source coordinates and written through h.plot, which
                    // maps them into the level's plot.
                    level.setBlock(h.plot(at), state, Block.UPDATE_CLIENTS);
                }
            }
        }
        // The leaf cube spans y 64 to 76, above the water's top at 61, so clearing it leaves the
        // pool intact.
        validateLeaves(p, h);
        check(HugeEcology.waterSite(level, h, center), "Real source water site not detected");
        // A squid spawn above the water surface must be rejected.
        check(HugeEcology.spawn(level, p, h, EntityType.SQUID, center.above(12)) == null,
            "Squid spawn was accepted in air");
        // i gives x offsets -6, -2, 2 and 6, so all four mobs start in water inside the ±10 walls.
        int i = 0;
        for (EntityType<? extends WaterAnimal> type : List.of(
                EntityType.SQUID, EntityType.COD, EntityType.SALMON, EntityType.DOLPHIN)) {
            Mob mob = HugeEcology.spawn(level, p, h, type, center.offset(-6 + i++ * 4, 0, 0));
            check(mob != null, "Natural aquatic spawn failed: " + type + " gates=" + HugeEcology.spawnDiagnostics);
            check(!mob.isNoGravity(), "Aquatic spawn disabled gravity: " + type);
            swimmers.add(mob);
        }
        // A saved natural squid must lose no-gravity on join and is then lifted
        // into the air; a command-spawned squid keeps its explicit no-gravity.
        legacy = (Squid) EntityType.SQUID.create(level);
        legacy.getPersistentData().putBoolean("StellarHugeLife", true);
        legacy.setNoGravity(true);
        Vector3d at = h.frame().bodyToScene(h.bodyPoint(center));
        legacy.setPos(at.x, at.y, at.z);
        legacy.setPersistenceRequired();
        check(level.addFreshEntity(legacy), "Legacy squid join failed");
        check(!legacy.isNoGravity(), "Saved natural squid was not migrated");
        // After the migration it is moved to source y=67, in the air above the pool, so the server
        // phase can watch it fall.
        at = h.frame().bodyToScene(h.bodyPoint(center.above(11)));
        legacy.setPos(at.x, at.y, at.z);
        command = (Squid) EntityType.SQUID.create(level);
        command.setNoGravity(true);
        command.getPersistentData().putBoolean("StellarCommandSpawn", true);
        // Placed 4 scene units along x at the same height; it must still be at source y 66 or
        // higher at tick 240.
        command.setPos(at.x + 4, at.y, at.z);
        check(level.addFreshEntity(command), "Command squid join failed");
        check(command.isNoGravity(), "Explicit no-gravity command changed");
        // Probes heights 120, 152, 184, 216, 248 and 280, and stops at the first one not loaded or
        // at 280. Example: if 120 and 152 are loaded and 184 is not, drops start at y=184.
        int sky = 120;
        while (sky < 280 && h.loaded(new BlockPos(center.getX(), sky, center.getZ()))) sky += 32;
        for (Item item : List.of(Items.OAK_SAPLING, Items.STICK, Items.SALMON)) {
            // drops.size() is 0, 1 and 2 in turn, giving x offsets -2, 0 and +2.
            BlockPos sourceDrop = new BlockPos(center.getX() + drops.size() * 2 - 2, sky, center.getZ());
            at = h.frame().bodyToScene(h.bodyPoint(sourceDrop));
            ItemEntity drop = new ItemEntity(level, at.x, at.y, at.z, new ItemStack(item));
            drop.setDeltaMovement(Vec3.ZERO);
            // Zero motion and the maximum pickup delay keep each item where it was placed and stop
            // it from being collected during the run.
            drop.setPickUpDelay(Short.MAX_VALUE);
            check(level.addFreshEntity(drop), "Loose drop join failed");
            NativeTerrainItems.capture(drop);
            check(drop.getPersistentData().contains("StellarTerrainItem"),
                "Natural drop has no planet address");
            // |= keeps the flag true once any drop starts on a page that is not ready.
            missingDropPage |= !NativeTerrainItems.ready(h, drop, drop.position());
            drops.add(drop);
        }
        initialFrame = h.id();
        validateExertion(p);
        // Refreshes the plot bounds, then the body bounds, then the global bounds after the block
        // edits above.
        ServerSubLevel body = h.scene().body();
        body.getPlot().updateBoundingBox();
        body.updateBoundingBox();
        body.forceUpdateGlobalBounds();
        StellarAscent.LOGGER.info("AQUATIC START: registered squid/cod/salmon/dolphin spawns; underwater pool; legacy squid in air; explicit command control");
    }

    @SubscribeEvent
    public static void server(ServerTickEvent.Post event) {
        // Does nothing unless the JVM system property stellarascent.hugeClientAquatic is true and
        // prepare has set player. It also stops once the run has failed or passed.
        if (!Boolean.getBoolean("stellarascent.hugeClientAquatic")
                || player == null || failure != null || passed) return;
        try {
            ticks++;
            HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(player);
            if (h == null) return;
            check(ticks < 1_500, "Aquatic/item handoff timed out");
            // Phase one covers ticks 1 to 240 of sampling. It ends with the pass or fail checks at
            // exactly tick 240 and returns before the handoff logic.
            if (ticks <= 240) {
                for (Mob m : swimmers) {
                    check(!m.isRemoved(), "Aquatic animal disappeared: " + m.getType());
                    if (m.isInWater()) wetSamples++;
                    check(!m.isNoGravity(), "Swimmer regained no-gravity");
                }
                BlockPos s = h.source(legacy.position());
                // Source y of 64 or more counts as airborne, because water ends at 61 and the
                // legacy squid starts at 67.
                if (s.getY() > 63) {
                    drySamples++;
                    check(!legacy.isInWater(), "Airborne squid thinks invisible terrain water surrounds it");
                }
                if (ticks % 40 == 0) StellarAscent.LOGGER.info(
                        "AQUATIC PROGRESS: ticks={} wet={} legacyY={} water={} unloaded={} gravity={} clientWet={}",
                        ticks, wetSamples, s.getY(), legacy.isInWater(), legacy.touchingUnloadedChunk(),
                        legacy.isNoGravity(), clientWet);
                if (ticks == 240) {
                    check(wetSamples > 200, "Native water was not recognized by aquatic AI");
                    // The squid must have been seen airborne at least once and must now be at y 62
                    // or lower and in water.
                    check(drySamples > 0 && s.getY() <= 62 && legacy.isInWater(),
                            "Airborne legacy squid did not fall back into water");
                    check(command.isNoGravity() && h.source(command.position()).getY() >= 66,
                            "Explicit no-gravity command was not preserved");
                    check(clientWet > 0, "Client did not recognize native water");
                    StellarAscent.LOGGER.info("AQUATIC TERRAIN PASSED: {} wet server samples, {} client wet samples; air spawn rejected; legacy airborne squid returned to water; explicit no-gravity preserved", wetSamples, clientWet);
                    // Runs after the pass log, so a run can log the terrain pass and still fail
                    // here.
                    check(missingDropPage, "Sky drop fixture did not exercise a missing page");
                }
                return;
            }
            if (!handoffRequested) {
                // Wait until every sky drop has come down to terrain height,
                // then request the client terrain handoff.
                if (drops.stream().anyMatch(drop -> h.source(drop.position()).getY() > 64)) return;
                initialFrame = h.id();
                // The exertion start is captured at this moment, so the check at the id change
                // measures only movement since the handoff request.
                exertionStart = NativePlayerExertion.capture(player);
                check(exertionStart != null, "No exertion frame before handoff");
                player.setGameMode(GameType.CREATIVE);
                player.getAbilities().flying = true;
                player.onUpdateAbilities();
                HugeWorldRuntime.validationClientHandoff(player);
                handoffRequested = true;
                return;
            }
            // The first tick with a new habitat id records changedAt. The player's relative
            // movement, with a 4000-unit scene offset passed in, must then be exactly zero.
            if (!h.id().equals(initialFrame) && changedAt == 0) {
                changedAt = ticks;
                check(NativePlayerExertion.relative(player, exertionStart,
                        new Vec3(4_000, 0, 0)).equals(Vec3.ZERO),
                        "Chart handoff counted as exertion");
            }
            // Waits 60 ticks after the change. Example: a change seen at tick 400 is checked at
            // tick 460.
            if (changedAt <= 0 || ticks - changedAt < 60) return;
            for (ItemEntity drop : drops) {
                check(!drop.isRemoved(), "Natural item disappeared on handoff");
                // Each drop's StellarItemFrameWindow UUID must name the new habitat id.
                check(drop.getPersistentData().getUUID("StellarItemFrameWindow").equals(h.id()),
                        "Natural drop left in retired chart");
                check(h.source(drop.position()).getY() <= 64,
                        "Natural drop stranded above terrain after handoff");
                // The cast requires the ItemEntity to implement NativeItemLoading; a
                // ClassCastException would be caught below as a failure.
                check(!((NativeItemLoading) drop).stellarAscent$terrainLoading(),
                        "Drop never resumed after handoff");
                Vec3 visible = clientDrops.get(drop.getUUID());
                // The client's last seen position must exist and lie within 1 block of the server
                // position.
                check(visible != null && visible.distanceTo(drop.position()) < 1.0,
                        "Client drop left behind by terrain handoff: "
                                + drop.getItem() + " server=" + drop.position()
                                + " client=" + visible);
            }
            StellarAscent.LOGGER.info("NATURAL DROPS PASSED: sapling/stick/fish fell from unrequested sky pages and survived real client-acknowledged terrain handoff; initiallyMissing={}", missingDropPage);
            StellarAscent.LOGGER.info("EXERTION HANDOFF PASSED: chart relocation contributes zero movement exhaustion");
            event.getServer().saveEverything(false, true, true);
            passed = true;
        } catch (Throwable t) {
            failure = t;
        }
    }

    /**
     * Captures the exertion start, moves the player one local block and checks the relative motion
     * and food exhaustion. It then returns the player and checks for zero motion. The finally
     * block restores position, game mode, sprint, ground state and exhaustion, whether or not a
     * check fails.
     */
    private static void validateExertion(ServerPlayer p) {
        // A real one-block local move must cost vanilla sprint exhaustion, while
        // an artificial scene offset must cost nothing.
        NativePlayerExertion.Start start = NativePlayerExertion.capture(p);
        check(start != null, "Player has no native exertion frame");
        Vec3 at = p.position();
        SubLevel body = Sable.HELPER.getTrackingSubLevel(p);
        GameType mode = p.gameMode.getGameModeForPlayer();
        boolean sprint = p.isSprinting();
        boolean ground = p.onGround();
        float exhaustion = p.getFoodData().getExhaustionLevel();
        try {
            p.setGameMode(GameType.SURVIVAL);
            p.setSprinting(true);
            p.setOnGround(true);
            // Step one block along local x through the tracked sub-level's pose.
            p.setPos(body.logicalPose().transformPosition(start.local().add(1, 0, 0)));
            Vec3 moved = NativePlayerExertion.relative(p, start, new Vec3(4_000, 0, 0));
            check(Math.abs(moved.x - 1) < 1.0E-5 && Math.abs(moved.y) + Math.abs(moved.z) < 1.0E-5,
                    "Exertion included scene offset");
            p.checkMovementStatistics(moved.x, moved.y, moved.z);
            // Sprinting on the ground adds 0.1 exhaustion per metre in vanilla, so a 1-metre move
            // must add exactly 0.1.
            check(Math.abs(p.getFoodData().getExhaustionLevel() - exhaustion - 0.1F) < 1.0E-5,
                    "Vanilla sprint exhaustion changed");
            p.setPos(at);
            // Back at the start position, the relative motion must be below 1e-5 in length, with
            // 1e-10 compared against the squared length.
            Vec3 idle = NativePlayerExertion.relative(p, start, new Vec3(4_000, 0, 0));
            check(idle.lengthSqr() < 1.0E-10, "Scene offset counted while standing still");
            StellarAscent.LOGGER.info("EXERTION PASSED: actual native-local metre costs vanilla 0.1 sprint exhaustion; artificial 4000m scene offset costs zero while idle");
        } finally {
            p.setPos(at);
            p.setGameMode(mode);
            p.setSprinting(sprint);
            p.setOnGround(ground);
            p.getFoodData().setExhaustion(exhaustion);
        }
    }

    /**
     * Example: center x=37 gives s.x=32, and center z=-5 gives floorDiv(-5,16)·16+8 = -8. The log
     * at x=31 then sits across a 16-block boundary from the leaf.
     */
    private static void validateLeaves(ServerPlayer p, HugeWorldRuntime.Habitat h) throws Exception {
        // Leaves next to a trunk whose page is missing must neither detach nor
        // decay; once the page is restored, a real cut must still decay them.
        var level = p.serverLevel();
        BlockPos s = new BlockPos(Math.floorDiv(center.getX(), 16) * 16, 70,
                Math.floorDiv(center.getZ(), 16) * 16 + 8);
        // Clears a 13×13×13 cube first, so no other log within six blocks can support the leaf
        // after the cut.
        for (BlockPos at : BlockPos.betweenClosed(s.offset(-6, -6, -6), s.offset(6, 6, 6))) {
            check(h.loaded(at), "Leaf fixture neighbourhood not resident: " + at);
            level.setBlock(h.plot(at), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        BlockPos leaf = h.plot(s);
        BlockPos log = h.plot(s.west());
        // DISTANCE 1 means the leaf touches a log.
        BlockState live = Blocks.OAK_LEAVES.defaultBlockState().setValue(LeavesBlock.DISTANCE, 1);
        level.setBlock(log, Blocks.OAK_LOG.defaultBlockState(), Block.UPDATE_CLIENTS);
        level.setBlock(leaf, live, Block.UPDATE_CLIENTS);
        check(NativeLeafSupport.ready(level, leaf), "Complete tree support not ready");
        PageKey page = h.page(s.west());
        // The log's page bytes are saved before removal, and the finally block reinstalls them
        // even if a check throws.
        byte[] snapshot = h.scene().snapshot(page);
        try {
            h.scene().remove(page);
            check(!NativeLeafSupport.ready(level, leaf), "Missing trunk page considered air support");
            live.tick(level, leaf, level.random);
            check(level.getBlockState(leaf).getValue(LeavesBlock.DISTANCE) == 1,
                    "Missing page detached a connected leaf");
            // DISTANCE 7 is the largest value. The default state is not persistent, so in vanilla
            // a random tick at 7 would remove the leaf.
            BlockState decaying = live.setValue(LeavesBlock.DISTANCE, 7);
            level.setBlock(leaf, decaying, Block.UPDATE_CLIENTS);
            decaying.randomTick(level, leaf, level.random);
            check(level.getBlockState(leaf).is(Blocks.OAK_LEAVES), "Missing page caused false leaf drops");
        } finally {
            check(h.scene().install(page, snapshot), "Trunk page restoration failed");
        }
        check(NativeLeafSupport.ready(level, leaf), "Restored support still blocked leaf ticks");
        level.setBlock(leaf, live, Block.UPDATE_CLIENTS);
        live.tick(level, leaf, level.random);
        check(level.getBlockState(leaf).getValue(LeavesBlock.DISTANCE) == 1, "Resident trunk lost support");
        // With the only log gone, the tick recomputes distance to 7, and the following random tick
        // must turn the leaf into air.
        level.setBlock(log, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        live.tick(level, leaf, level.random);
        BlockState cut = level.getBlockState(leaf);
        check(cut.getValue(LeavesBlock.DISTANCE) == 7, "Real cut trunk did not detach leaves");
        cut.randomTick(level, leaf, level.random);
        check(level.getBlockState(leaf).isAir(), "Normal leaf decay disabled");
        StellarAscent.LOGGER.info("NATIVE LEAVES PASSED: missing neighbouring trunk page cannot detach/decay leaves; restored support works; genuinely cut tree still decays");
    }

    private static void check(boolean okay, String message) {
        if (!okay) throw new IllegalStateException(message);
    }

    private AquaticTerrainValidation() {
    }
}
