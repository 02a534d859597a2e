/*
 * Drives a client-tick test that flies toward galactic black hole 0 and then checks that remote
 * construction stays in common freefall. Each client tick calls tick; world work is queued onto
 * the integrated server with execute, and results come back through volatile flags and a stored
 * failure that the client thread rethrows on its next tick. The steps run in order: server setup,
 * then aiming and jumps through shrinking standoff distances with screenshots, then at tick 470 a
 * blueprint paste, then server polling every 20 ticks. The polling spawns two ships of unequal
 * mass, records start positions, and requires every tracked ship and the player to hold still
 * while the cosmic position moves. tick returns true only after the client also reports a freefall
 * frame.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.GalacticPacket;
import com.obrolio.stellarascent.network.LibraryActionPacket;
import com.obrolio.stellarascent.universe.CollisionPhysics;
import com.obrolio.stellarascent.universe.GalacticModel;
import com.obrolio.stellarascent.universe.GalacticState;
import com.obrolio.stellarascent.universe.MeteorCatalog;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseService;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.library.ContraptionBlueprint;
import com.obrolio.stellarascent.world.library.ContraptionLibraryServer;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Client-side scenario that flies towards a black hole and checks remote construction in common freefall. */
final class BlackHoleFlightValidation {
    /**
     * Counts client ticks only after setup has set ready, and all phase timing is keyed to it.
     */
    private static int ticks;
    private static boolean started;
    /**
     * Written on the server thread and read on the client thread, hence volatile.
     */
    private static volatile boolean ready;
    /**
     * Holds the latest throwable caught inside a server task, so that the client thread can
     * rethrow it.
     */
    private static volatile Throwable failure;
    /**
     * Set at the end of the first successful poll, so makeMassPair runs only once.
     */
    private static volatile boolean pasted;
    private static volatile boolean freefallVerified;
    /**
     * Read and written only inside server tasks.
     */
    private static boolean releasedCreative;
    /**
     * Logical start positions of the tracked ships, keyed by ship id; the test passes only with
     * exactly three entries.
     */
    private static final java.util.Map<java.util.UUID, org.joml.Vector3d> starts = new java.util.HashMap<>();
    private static net.minecraft.world.phys.Vec3 playerStart;
    /**
     * Observer position in universe coordinates at capture; its distance is scaled by blocksPerAU
     * to measure the common fall.
     */
    private static net.minecraft.world.phys.Vec3 cosmicStart;
    /**
     * Game-time baseline for the freefall checks; it is moved back at capture so that later
     * elapsed times count from the capture point.
     */
    private static long freefallStart;
    static boolean tick(Minecraft mc) {
        // Surfaces a setup failure from the server thread as an exception on the client thread.
        if (failure != null) throw new IllegalStateException("Black hole fixture", failure);
        if (mc.player == null || !ClientUniverse.active()) return false;
        // Keeps the singleplayer game from pausing when the window loses focus, and hides the HUD
        // for screenshots.
        mc.options.pauseOnLostFocus = false;
        mc.options.hideGui = true;
        if (!started) {
            started = true;
            UUID id = mc.player.getUUID();
            mc.getSingleplayerServer().execute(() -> {
                try {
                    ServerPlayer p = mc.getSingleplayerServer().getPlayerList().getPlayer(id);
                    p.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
                    UniverseTravel.depart(p);
                    UniverseSavedData data = UniverseSavedData.get(p.serverLevel());
                    GalacticState.Hole hole = data.galactic().hole(0, data.seconds());
                    // Puts the player 12 horizon radii along +x from the hole, relative to system
                    // 0's centre; for example, a horizon of 2 gives an offset of 24.
                    Vec3 point = hole.position()
                            .subtract(CollisionPhysics.position(data.center(0)))
                            .add(hole.horizon() * 12, 0, 0);
                    UniverseTravel.storeAsteroidPosition(p, point, net.minecraft.world.phys.Vec3.ZERO);
                    // Times the long-range target query against the small event-horizon region.
                    long start = System.nanoTime();
                    int hits = 0;
                    // Runs the same query 100 times, over the span from the point to one horizon
                    // radius further along x.
                    for (int i = 0; i < 100; i++) hits += MeteorCatalog.nearby(data, 0, point, point.add(hole.horizon(), 0, 0)).size();
                    // Total nanoseconds divided by 1e8 equals the mean milliseconds per query over
                    // 100 runs; 50,000,000 ns gives 0.5 ms.
                    StellarAscent.LOGGER.info("BLACK HOLE QUERY: {} targets, {} ms per query",
                            hits, (System.nanoTime() - start) / 100_000_000.0);
                    UniverseService.send(p);
                    // Set last, so that client ticks wait until the whole setup has finished.
                    ready = true;
                } catch (Throwable t) {
                    failure = t;
                }
            });
            return false;
        }
        if (!ready) return false;
        // Past tick 470 the paste has been queued, so only verification runs from here on.
        if (++ticks > 470) {
            if (failure != null) throw new IllegalStateException("Remote construction", failure);
            // Polls the server every 20 client ticks: 480, 500, and so on.
            if (ticks % 20 == 0) {
                UUID id = mc.player.getUUID();
                mc.getSingleplayerServer().execute(() -> {
                    try {
                        ServerPlayer p = mc.getSingleplayerServer().getPlayerList().getPlayer(id);
                        java.util.List<dev.ryanhcode.sable.sublevel.ServerSubLevel> ships =
                                dev.ryanhcode.sable.api.sublevel.SubLevelContainer.getContainer(p.serverLevel()).getAllSubLevels();
                        // Does nothing until the pasted construction exists under the name given
                        // at tick 470.
                        if (ships.stream().anyMatch(ship -> "Black hole construction".equals(ship.getName()))) {
                            // The builder must be flying, or already released, and moving at no
                            // more than 1.0; anything else counts as the paste having launched
                            // them.
                            if ((releasedCreative || p.getAbilities().flying) && !(p.getDeltaMovement().length() > 1.0)) {
                                if (!pasted) {
                                    // Spawns the mass pair on the first sighting and starts the
                                    // freefall clock from that game time.
                                    makeMassPair(p);
                                    freefallStart = p.level().getGameTime();
                                }
                                // Capture the start state once the ships have been in freefall for 20 ticks.
                                if (p.level().getGameTime() - freefallStart == 20
                                        || (starts.isEmpty() && p.level().getGameTime() - freefallStart >= 20)) {
                                    for (var ship : ships) {
                                        if (ship.getName().startsWith("Freefall ")
                                                || "Black hole construction".equals(ship.getName())) {
                                            starts.put(ship.getUniqueId(), new org.joml.Vector3d(ship.logicalPose().position()));
                                        }
                                    }
                                    playerStart = p.position();
                                    cosmicStart = UniverseTravel.observer(p);
                                    // Count the acceptance interval from the captured start state.
                                    freefallStart = p.level().getGameTime() - 20;
                                }
                                if (!starts.isEmpty() && p.level().getGameTime() - freefallStart >= 240) {
                                    double minMass = Double.POSITIVE_INFINITY;
                                    double maxMass = 0;
                                    for (var ship : ships) {
                                        // Ignores ships that were not present at capture.
                                        if (!starts.containsKey(ship.getUniqueId())) continue;
                                        double mass = ship.getMassTracker().getMass();
                                        minMass = Math.min(minMass, mass);
                                        maxMass = Math.max(maxMass, mass);
                                        org.joml.Vector3d velocity = dev.ryanhcode.sable.api.physics.handle
                                                .RigidBodyHandle.of(ship).getLinearVelocity(new org.joml.Vector3d());
                                        double fall = ship.logicalPose().position().distance(starts.get(ship.getUniqueId()));
                                        // Each ship must stay within 2 of its start at a speed of
                                        // at most 1, so that the galactic fall is carried by the
                                        // shared frame and not by native motion.
                                        if (velocity.length() > 1 || fall > 2) {
                                            throw new IllegalStateException("Common gravity escaped into native motion: "
                                                    + ship.getName() + " " + velocity + " / " + fall);
                                        }
                                    }
                                    double fall = UniverseTravel.observer(p).distanceTo(cosmicStart)
                                            * com.obrolio.stellarascent.world.huge.WorldScale.HUGE.blocksPerAU();
                                    // Requires the construction plus both spawned ships, a
                                    // heavy-to-light mass ratio of at least 10, player drift of at
                                    // most 2, and at least 10,000 blocks of common fall.
                                    if (starts.size() != 3 || maxMass / minMass < 10
                                            || p.position().distanceTo(playerStart) > 2 || fall < 10_000) {
                                        throw new IllegalStateException("Freefall parity failed: count="
                                                + starts.size() + " massRatio=" + maxMass / minMass
                                                + " player=" + p.position().distanceTo(playerStart)
                                                + " travel=" + fall);
                                    }
                                    StellarAscent.LOGGER.info("BLACK HOLE FREEFALL PASSED: {} real native ships; mass ratio={}; common fall={} blocks; local player drift={} blocks",
                                            starts.size(), maxMass / minMass, fall, p.position().distanceTo(playerStart));
                                    freefallVerified = true;
                                }
                                // Turns creative flight off once, 120 elapsed ticks in (100 after
                                // capture), so that the player falls with the shared frame as
                                // well.
                                if (!releasedCreative && p.level().getGameTime() - freefallStart >= 120) {
                                    releasedCreative = true;
                                    p.getAbilities().flying = false;
                                    // Pushes the changed abilities to the client.
                                    p.onUpdateAbilities();
                                }
                                pasted = true;
                            } else throw new IllegalStateException("Pasting launched the creative builder: " + p.getDeltaMovement());
                        }
                    } catch (Throwable t) {
                        failure = t;
                    }
                });
            }
            // The final client-side check waits until the server has verified and tick 540 has
            // passed.
            if (pasted && freefallVerified && ticks > 540) {
                var frame = ClientHugeWorld.frame(1f);
                if (frame != null && frame.freefall()) {
                    if (mc.player.getDeltaMovement().length() > 1) throw new IllegalStateException("Client freefall acquired huge native movement");
                    StellarAscent.LOGGER.info("BLACK HOLE CONSTRUCTION PASSED: remote freefall keeps player and unequal-mass ships together");
                    return true;
                }
                // Reached when the frame is null or is not in freefall.
                throw new IllegalStateException("Client missing common freefall frame");
            }
            if (ticks > 1100) throw new IllegalStateException("Black hole construction timed out");
            return false;
        }
        // Aiming and jumping run only while the client is in transit and knows of at least one
        // hole.
        if (!ClientUniverse.transit() || ClientGalactic.holes().isEmpty()) return false;
        GalacticPacket.Hole hole = ClientGalactic.holes().stream().filter(h -> h.id() == 0)
                .findFirst().orElseThrow();
        Vec3 direction = ClientGalactic.position(hole).subtract(ClientUniverse.observer());
        Vec3 local = UniverseTravel.rotate(ClientUniverse.cosmicToScene(), direction);
        // Converts the scene-space direction into yaw and pitch; local (0,0,1) gives yaw 0, and
        // local (0,1,0) gives pitch -90, which looks straight up.
        float yaw = (float) Math.toDegrees(Math.atan2(-local.x, local.z));
        float pitch = (float) -Math.toDegrees(Math.atan2(local.y, Math.hypot(local.x, local.z)));
        if (FreeFlightCamera.active(mc.player)) FreeFlightCamera.aim(yaw, pitch);
        else { mc.player.setYRot(yaw); mc.player.setXRot(pitch); }
        if (ticks == 100) {
            net.minecraft.client.Screenshot.grab(mc.gameDirectory,
                    "dev259-black-hole-close.png", mc.getMainRenderTarget(), message -> {});
        }
        // Jumps at ticks 120, 180 … 420, six in all, with phase 0 to 5 selecting the matching
        // standoff.
        if (ticks >= 120 && ticks <= 420 && ticks % 60 == 0) {
            int phase = (ticks - 120) / 60;
            UUID id = mc.player.getUUID();
            mc.getSingleplayerServer().execute(() -> {
                ServerPlayer p = mc.getSingleplayerServer().getPlayerList().getPlayer(id);
                UniverseSavedData data = UniverseSavedData.get(p.serverLevel());
                GalacticState.Hole state = data.galactic().hole(0, data.seconds());
                double nucleusLy = BlackHoleVisibility.nucleusRadiusLY(state.mass());
                double nucleusAu = nucleusLy * GalacticModel.LY;
                // Standoffs shrink from twice the nucleus radius down to 30 horizon radii.
                double[] standoffs = {
                        nucleusAu * 2.0,
                        nucleusAu * 0.2,
                        nucleusAu * 0.002,
                        nucleusAu * 0.00002,
                        state.horizon() * 1_000.0,
                        state.horizon() * 30.0
                };
                // Positions are measured from the centre of the player's current system.
                Vec3 observer = CollisionPhysics.position(data.center(UniverseTravel.system(p)));
                UniverseTravel.storeAsteroidPosition(p,
                        state.position().subtract(observer).add(standoffs[phase], 0, 0), net.minecraft.world.phys.Vec3.ZERO);
                UniverseService.send(p);
            });
        }
        // Screenshots at ticks 160 … 460, each 40 ticks after the matching jump, so phase indexes
        // line up.
        if (ticks >= 160 && ticks <= 460 && (ticks - 160) % 60 == 0) {
            int phase = (ticks - 160) / 60;
            net.minecraft.client.Screenshot.grab(mc.gameDirectory,
                    "dev259-black-hole-approach-" + phase + ".png", mc.getMainRenderTarget(), message -> {});
            // direction is this tick's client-side vector, so the logged distance may lag the
            // server jump.
            StellarAscent.LOGGER.info("BLACK HOLE APPROACH STEP {}: distanceAU={} horizonRadii={}",
                    phase, direction.length(), direction.length() / GalacticModel.horizon(hole.mass()));
        }
        // Starts the construction step on the last approach tick.
        if (ticks == 470) {
            UUID id = mc.player.getUUID();
            mc.getSingleplayerServer().execute(() -> {
                try {
                    ServerPlayer p = mc.getSingleplayerServer().getPlayerList().getPlayer(id);
                    p.getAbilities().flying = true;
                    p.onUpdateAbilities();
                    UniverseTravel.approachBlackHole(p, 0);
                    p.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
                            new net.minecraft.world.item.ItemStack(ModItems.CONTRAPTION_LIBRARY.get()));
                    p.inventoryMenu.broadcastChanges();
                    // The path resolves against the process working directory.
                    byte[] source = java.nio.file.Files.readAllBytes(java.nio.file.Path.of("validation/large-contraption.nbt"));
                    var blueprint = ContraptionBlueprint.decode(source);
                    // Renames the blueprint so the poll can find the resulting ship by name.
                    blueprint.putString("Name", "Black hole construction");
                    byte[] bytes = ContraptionBlueprint.encode(blueprint);
                    UUID request = UUID.randomUUID();
                    // Sends the blueprint in 30,000-byte slices that share one request id and
                    // total length; 70,000 bytes goes out at offsets 0, 30,000 and 60,000, with a
                    // final slice of 10,000 bytes.
                    for (int offset = 0; offset < bytes.length; offset += 30_000) {
                        ContraptionLibraryServer.receive(p, new LibraryActionPacket(1,
                                request, new UUID(0, 0), "Black hole construction", 0, bytes.length, offset,
                                java.util.Arrays.copyOfRange(bytes, offset, Math.min(bytes.length, offset + 30_000))));
                    }
                } catch (Throwable t) {
                    failure = t;
                }
            });
        }
        return false;
    }

    /** Spawns two real native ships (wood and iron) beside the player; they differ
     * in mass by orders of magnitude, yet must share one galactic acceleration. */
    private static void makeMassPair(ServerPlayer p) {
        net.minecraft.server.level.ServerLevel level = p.serverLevel();
        var container = dev.ryanhcode.sable.api.sublevel.SubLevelContainer.getContainer(level);
        for (int i = 0; i < 2; i++) {
            // Places one ship 24 blocks to the left and one 24 to the right, both 12 above the
            // player.
            org.joml.Vector3d at = new org.joml.Vector3d(p.getX() + (i == 0 ? -24 : 24), p.getY() + 12, p.getZ());
            var ship = (dev.ryanhcode.sable.sublevel.ServerSubLevel) container.allocateNewSubLevel(
                    new dev.ryanhcode.sable.companion.math.Pose3d(at, new org.joml.Quaterniond(),
                            new org.joml.Vector3d(), new org.joml.Vector3d(1)));
            ship.setName("Freefall " + (i == 0 ? "wood" : "iron"));
            net.minecraft.nbt.CompoundTag data = new net.minecraft.nbt.CompoundTag();
            // Tags the ship with the player's huge-world frame id and the current planet as its
            // gravity owner.
            data.putUUID("StellarHugeShipWindow", com.obrolio.stellarascent.world.huge.HugeWorldRuntime.frameId(p));
            data.putInt("StellarAscentGravityOwner", UniverseTravel.planet(p));
            ship.setUserDataTag(data);
            // A forced loading ticket keeps the ship loaded while the test runs.
            container.addForceLoadTicket(ship, dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType.COMMAND_FORCED,
                    net.minecraft.util.Unit.INSTANCE);
            net.minecraft.world.level.ChunkPos chunk = ship.getPlot().getCenterChunk();
            ship.getPlot().newEmptyChunk(chunk);
            // Builds a 3x3x3 cube at plot-local height 4, inset 4 blocks from the centre chunk's
            // corner.
            net.minecraft.core.BlockPos base = new net.minecraft.core.BlockPos(
                    chunk.getMinBlockX() + 4, 4, chunk.getMinBlockZ() + 4);
            for (int x = 0; x < 3; x++) for (int y = 0; y < 3; y++) for (int z = 0; z < 3; z++) {
                level.setBlock(base.offset(x, y, z), (i == 0 ? net.minecraft.world.level.block.Blocks.OAK_PLANKS
                        : net.minecraft.world.level.block.Blocks.IRON_BLOCK).defaultBlockState(), 2, 0);
            }
            // Bounds and mass data are rebuilt only after the blocks exist, so the tracker sees
            // the full cube.
            ship.getPlot().updateBoundingBox();
            ship.buildMassTracker();
            ship.updateMergedMassData(1);
            // Moves the pose so the centre of mass lands on the target point instead of the plot
            // origin.
            org.joml.Vector3d centered = ship.logicalPose().transformPosition(new org.joml.Vector3d(ship.getMassTracker().getCenterOfMass()));
            ship.logicalPose().position().add(new org.joml.Vector3d(at).sub(centered));
            // Teleports the physics body to the corrected logical pose so the two agree.
            dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle.of(ship)
                    .teleport(ship.logicalPose().position(), ship.logicalPose().orientation());
            // Syncs the previous pose and bounds so the first physics step does not see a jump
            // from the old placement.
            ship.updateLastPose();
            ship.updateBoundingBox();
            ship.forceUpdateGlobalBounds();
        }
    }
}
