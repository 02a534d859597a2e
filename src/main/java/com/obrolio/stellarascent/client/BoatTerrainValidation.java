/*
 * Tests, in one session, boat buoyancy and mob collision against water and floors that exist only
 * in a sub-level body. The client tick waits 60 ticks, then runs prepare on the server. Prepare
 * builds a walled pool with three boats and control probes, and clears a one-block floor where
 * mobs are dropped at high speed. The server handler logs progress every 20 ticks and checks mobs
 * every tick. It runs a yeti ice-break check at tick 40, checks boats and mounts the player at
 * 120, and at 240 checks boats, rider samples, mob ticking and resident moves, then saves. Errors
 * cross back to the client through the volatile failure field.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.mixin.BoatWaterAccess;
import com.obrolio.stellarascent.physics.BoatWaterFrame;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.NativeMobTerrain;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.entity.vehicle.ChestBoat;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Client-driven fixture checking boat buoyancy and mob collision against native sub-level terrain. */
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
final class BoatTerrainValidation {
    private static boolean started;
    private static int waitTicks;
    private static int serverTicks;
    private static int clientSamples;
    private static volatile Throwable failure;
    private static volatile boolean passed;
    private static ServerPlayer player;
    private static ServerSubLevel body;
    /**
     * In order: plain boat, chest boat, falling boat. The first is the one the player rides.
     */
    private static final List<Boat> boats = new ArrayList<>();
    private static final List<Mob> mobs = new ArrayList<>();
    /**
     * Position the player is teleported back to at tick 240.
     */
    private static Vec3 original;
    private static BlockPos center;
    /**
     * Body-local Y of the water surface. The top water layer sits at center+10, and a source block
     * fills 8/9 of its height. For a center Y of 70 this gives 80.889.
     */
    private static double water;

    /**
     * waitTicks only counts while the world is local and not entering. While the player rides,
     * every fifth player tick samples the boat. The server needs at least 8 samples by tick 240.
     */
    static boolean tick(Minecraft mc) {
        if (failure != null) throw new IllegalStateException("Boat/terrain fixture", failure);
        if (passed) return true;
        if (mc.player == null || mc.getSingleplayerServer() == null || !ClientHugeWorld.local()
                || ClientUniverse.entering()) return false;
        if (++waitTicks > 3600) throw new IllegalStateException("Boat/terrain fixture timed out");
        if (!started && waitTicks > 60) {
            started = true;
            UUID id = mc.player.getUUID();
            mc.getSingleplayerServer().execute(() -> {
                try { prepare(mc.getSingleplayerServer().getPlayerList().getPlayer(id)); }
                catch (Throwable t) { failure = t; }
            });
        }
        if (mc.player.getVehicle() instanceof Boat boat && mc.player.tickCount % 5 == 0) {
            check(BoatWaterFrame.find(boat) != null, "Client rider lost native terrain");
            check(((BoatWaterAccess) boat).stellarAscent$status() == Boat.Status.IN_WATER,
                    "Client rider cannot detect native water");
            clientSamples++;
        }
        return false;
    }

    private static void prepare(ServerPlayer p) {
        com.obrolio.stellarascent.world.huge.StructureSnapshotValidation.run(p.getServer());
        player = p;
        original = p.position();
        HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(p);
        check(h != null, "Missing real habitat");
        body = h.scene().body();
        // Pool origin, 3 blocks above the player in body-local coordinates.
        center = BlockPos.containing(body.logicalPose().transformPositionInverse(p.position()))
                .offset(0, 3, 0);
        ServerLevel level = p.serverLevel();
        // Builds a 21x21x16 box. The stone floor is at y 0 and stone walls where |x| or |z| is 10
        // rise to y 10. Water fills the inside up to y 10, with air above everywhere, including
        // over the walls.
        for (int x = -10; x <= 10; x++) for (int z = -10; z <= 10; z++) for (int y = 0; y <= 15; y++) {
            BlockPos at = center.offset(x, y, z);
            check(level.hasChunkAt(at), "Fixture pool left resident terrain");
            boolean wall = Math.abs(x) == 10 || Math.abs(z) == 10;
            level.setBlock(at, y == 0 || wall && y <= 10 ? Blocks.STONE.defaultBlockState()
                    : y <= 10 ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState(),
                    Block.UPDATE_CLIENTS);
        }
        water = center.getY() + 10 + 8 / 9.0;
        // Boats sit at local X offsets -5, 0 and +5. The first two start 0.2 below the surface;
        // the third starts 3 above it to fall in. Local positions are transformed into world
        // space.
        for (int i = 0; i < 3; i++) {
            Boat b = i == 1 ? new ChestBoat(EntityType.CHEST_BOAT, level)
                    : new Boat(EntityType.BOAT, level);
            b.setPos(body.logicalPose().transformPosition(new Vec3(
                    center.getX() + (i - 1) * 5 + 0.5,
                    water + (i == 2 ? 3.0 : -0.2), center.getZ() + 0.5)));
            // The level must report no fluid at the boat's world block position, so any water the
            // boat finds comes from the body.
            check(level.getFluidState(b.blockPosition()).isEmpty(), "Control scene unexpectedly contains water");
            check(level.addFreshEntity(b), "Boat insertion failed");
            boats.add(b);
        }
        // A boat placed at raw body-local coordinates must not be matched by BoatWaterFrame.find,
        // yet must still report IN_WATER. It is never added to the level.
        Boat local = new Boat(EntityType.BOAT, level);
        local.setPos(center.getX() + 0.5, water - 0.2, center.getZ() + 0.5);
        check(BoatWaterFrame.find(local) == null, "Native coordinates were transformed twice");
        check(((BoatWaterAccess) local).stellarAscent$status() == Boat.Status.IN_WATER,
                "Original local water path changed");
        local.discard();
        // Local X+10.5 and Y+11 place this probe on top of the x=10 wall, which rises to y 10, so
        // it must report ON_LAND.
        Boat dry = new Boat(EntityType.BOAT, level);
        dry.setPos(body.logicalPose().transformPosition(
                new Vec3(center.getX() + 10.5, center.getY() + 11, center.getZ() + 0.5)));
        check(((BoatWaterAccess) dry).stellarAscent$status() == Boat.Status.ON_LAND,
                "Dry stone was treated as water");
        dry.discard();

        // Second area, X -9..9 and Z 12..30: stone at y 0 with air at y 1..16, giving a floor one
        // block thick whose top is center+1.
        for (int x = -9; x <= 9; x++) for (int z = 12; z <= 30; z++) {
            level.setBlock(center.offset(x, 0, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
            for (int y = 1; y <= 16; y++) level.setBlock(center.offset(x, y, z),
                    Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        java.util.ArrayList<EntityType<?>> types = new java.util.ArrayList<>();
        types.add(EntityType.SHEEP);
        types.add(EntityType.IRON_GOLEM);
        // The yeti is added only if the registry contains that type; otherwise two mobs are
        // probed.
        net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.entrySet().stream()
                .filter(e -> e.getKey().location().getNamespace().equals("block_factorys_bosses")
                        && e.getKey().location().getPath().equals("yeti"))
                .findFirst().ifPresent(e -> types.add(e.getValue()));
        int n = 0;
        for (EntityType<?> type : types) {
            Mob mob = (Mob) type.create(level);
            check(mob != null, "Missing terrain probe mob");
            mob.setPersistenceRequired();
            mob.getPersistentData().putBoolean("StellarCommandSpawn", true);
            // Mobs are spaced 5 apart in X, start 8 blocks above the floor top and are pushed down
            // at 12 blocks per tick to test tunnelling.
            mob.setPos(body.logicalPose().transformPosition(new Vec3(
                    center.getX() - 5 + n++ * 5 + 0.5, center.getY() + 9, center.getZ() + 21.5)));
            mob.setDeltaMovement(0, -12, 0);
            check(level.addFreshEntity(mob), "Mob insertion failed");
            mobs.add(mob);
        }
        body.getPlot().updateBoundingBox();
        body.updateBoundingBox();
        body.forceUpdateGlobalBounds();
        StellarAscent.LOGGER.info(
                "BOAT TERRAIN FIXTURE: native water with empty parent grid; {} boats; actual mobs={}",
                boats.size(), mobs.stream().map(m -> net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(m.getType()).toString()).toList());
    }

    @SubscribeEvent
    public static void server(ServerTickEvent.Post event) {
        if (!Boolean.getBoolean("stellarascent.hugeClientBoats") || player == null
                || failure != null || passed) return;
        try {
            // Logs boat heights relative to the water surface and mob heights relative to center,
            // all in body-local Y.
            if (++serverTicks % 20 == 0) {
                StellarAscent.LOGGER.info(
                        "BOAT TERRAIN PROGRESS: tick={} heights={} mobHeights={}",
                        serverTicks,
                        boats.stream().map(b -> body.logicalPose()
                                .transformPositionInverse(b.position()).y - water).toList(),
                        mobs.stream().map(m -> body.logicalPose()
                                .transformPositionInverse(m.position()).y - center.getY()).toList());
            }
            // Places ice one block in +X from the yeti's local block and posts a BreakEvent. Some
            // handler must cancel the event and leave air. A 12-block self-move downward must then
            // end between 0.8 and 1.1 above center, on the floor.
            if (serverTicks == 40) {
                java.util.Optional<Mob> yeti = mobs.stream().filter(m -> net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(m.getType()).toString().equals("block_factorys_bosses:yeti")).findFirst();
                if (yeti.isPresent()) {
                    Mob mob = yeti.get();
                    BlockPos ice = BlockPos.containing(body.logicalPose().transformPositionInverse(mob.position())).offset(1, 0, 0);
                    net.minecraft.server.level.ServerLevel level = player.serverLevel();
                    level.setBlock(ice, Blocks.ICE.defaultBlockState(), Block.UPDATE_CLIENTS);
                    net.neoforged.neoforge.event.level.BlockEvent.BreakEvent broken = new net.neoforged.neoforge.event.level.BlockEvent.BreakEvent(level, ice, Blocks.ICE.defaultBlockState(), player);
                    net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(broken);
                    check(broken.isCanceled() && level.getBlockState(ice).isAir(), "Real Yeti ice break did not activate in native terrain");
                    check(!mob.noPhysics, "Released Yeti intentionally disabled collision");
                    mob.move(net.minecraft.world.entity.MoverType.SELF, new Vec3(0, -12, 0));
                    mob.setDeltaMovement(Vec3.ZERO);
                    double height = body.logicalPose().transformPositionInverse(mob.position()).y - center.getY();
                    check(height >= .8 && height < 1.1, "Released Yeti did not hit the one-block floor: " + height);
                    StellarAscent.LOGGER.info("YETI THAW PASSED: original ice-break event, active original boss, actual 12-block native movement stops at floor");
                } else StellarAscent.LOGGER.info("YETI THAW PASSED: optional mod absent; generic mob collision checks active");
            }
            // Runs every tick. The floor top is center+1, so 0.8 allows 0.2 of sinking before
            // counting as tunnelling.
            for (Mob mob : mobs) {
                check(!mob.isRemoved(), "Terrain probe mob disappeared");
                check(body.logicalPose().transformPositionInverse(mob.position()).y
                        >= center.getY() + 0.8,
                        "Mob tunneled through native one-block floor: " + mob.getType());
            }
            // The player is put in creative and mounted on the first boat, which starts the client
            // rider samples.
            if (serverTicks == 120) {
                checkBoats();
                player.setGameMode(GameType.CREATIVE);
                check(player.startRiding(boats.getFirst(), true),
                        "Could not mount buoyancy probe");
            }
            if (serverTicks == 240) {
                checkBoats();
                check(clientSamples >= 8, "Rider buoyancy did not execute on real client");
                // Each mob has lived about 240 ticks, so more than 180 shows it is still ticking.
                for (Mob mob : mobs) check(mob.tickCount > 180, "Mob AI stopped ticking: " + mob.getType() + " " + mob.tickCount);
                // A 500-block X move must be fully blocked, while a 0.01 downward step must pass
                // unchanged. The probe's motion is restored between the two calls.
                Mob probe = mobs.getFirst();
                Vec3 oldMotion = probe.getDeltaMovement();
                check(NativeMobTerrain.residentMove(probe, new Vec3(500, 0, 0)).equals(Vec3.ZERO),
                        "Mob crossed an unavailable terrain page");
                probe.setDeltaMovement(oldMotion);
                check(NativeMobTerrain.residentMove(probe, new Vec3(0, -.01, 0))
                        .equals(new Vec3(0, -.01, 0)),
                        "Resident terrain incorrectly became an invisible floor");
                player.stopRiding();
                player.teleportTo(original.x, original.y, original.z);
                StellarAscent.LOGGER.info("BOAT BUOYANCY PASSED: normal/chest/falling boats, native water and dry shore, {} local rider samples", clientSamples);
                StellarAscent.LOGGER.info("MOB TERRAIN PASSED: high-speed one-block floor, {} native vanilla/modded mobs continuing AI ticks", mobs.size());
                // Times the full save and logs it in milliseconds.
                long start = System.nanoTime();
                event.getServer().saveEverything(false, true, true);
                StellarAscent.LOGGER.info("WORLD SAVE PASSED: active native terrain, structures, boats and mobs; {} ms", (System.nanoTime() - start) / 1_000_000L);
                passed = true;
            }
        } catch (Throwable t) { failure = t; }
    }

    /**
     * Requires each boat's local Y to lie strictly between water-0.6 and water+0.25 and its status
     * to be IN_WATER. For a water height of 80.889 that range is 80.289 to 81.139.
     */
    private static void checkBoats() {
        for (Boat b : boats) {
            Vec3 p = body.logicalPose().transformPositionInverse(b.position());
            check(!b.isRemoved(), "Boat disappeared");
            check(p.y > water - .6 && p.y < water + .25,
                    "Boat did not float at surface: " + p + " water=" + water);
            check(((BoatWaterAccess) b).stellarAscent$status() == Boat.Status.IN_WATER,
                    "Boat is not floating in water");
        }
    }

    /**
     * The thrown exception is caught by each caller and stored in failure.
     */
    private static void check(boolean okay, String message) {
        if (!okay) throw new IllegalStateException(message);
    }

    private BoatTerrainValidation() {}
}
