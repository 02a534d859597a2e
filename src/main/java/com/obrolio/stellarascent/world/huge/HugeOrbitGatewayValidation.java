/*
 * Runs a throwaway server-side check of a spacecraft in orbit, one tick() call per server tick. It
 * holds the ship at a fixed point 50,000 blocks out past the planet's cube surface and flies it
 * through a temporary dirt sub-level to test ray filtering and collision exclusion. It then
 * launches the ship upward through an orbital gateway, checks that the aperture coasts with the
 * ship and is drawn on the client, and checks that ship and rider reach the core at the expected
 * velocity. All progress sits in static fields and is scheduled by the ticks counter: tick()
 * returns false while running, true once passed, and throws IllegalStateException on a failed
 * check or after 1400 ticks. client() counts aligned aperture samples in volatile fields that
 * tick() later requires, and expectedExit() supplies the velocity the arrival check compares
 * against.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.client.StellarGatewayRenderer;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.portal.PortalDestination;
import com.obrolio.stellarascent.world.portal.StellarPortalBlock;
import com.obrolio.stellarascent.world.portal.StellarPortalBlockEntity;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public final class HugeOrbitGatewayValidation {
    /**
     * Number of tick() calls so far; every phase below keys off it, and nothing in this class
     * resets it or the other static fields.
     */
    private static int ticks;
    private static int opened;
    /**
     * Tick at which forward thrust began; 0 means the ship is still coasting, so tick() keeps
     * zeroing the engine input and client() keeps sampling.
     */
    private static int drive;
    /**
     * Hold point in planet body coordinates, set on tick 1 and converted back to scene coordinates
     * each time it is used.
     */
    private static Vector3d anchor;
    /**
     * Ship body-frame position at the moment it is launched toward the dirt; tick 84 measures
     * travel from here.
     */
    private static Vector3d start;
    private static ServerSubLevel foreign;
    private static BlockPos controller;
    /**
     * Gateway identity, null until tick 100; both tick() and client() skip all gateway checks
     * while it is null.
     */
    private static UUID gateway;
    /**
     * Copy of the gateway's Source tag; being non-null marks that the first-opening checks have
     * already run.
     */
    private static CompoundTag savedSource;
    /**
     * Written by client() and read by tick(), hence volatile.
     */
    private static volatile boolean clientVisible;
    /**
     * Distance between aperture centre and ship centre of mass when the gateway is first seen;
     * coasting drift is measured against it.
     */
    private static double openingGap;
    private static double maximumGapError;
    /**
     * Number of client frames where the aperture sat 80 to 180 blocks from the drawn hull; tick()
     * needs at least 10.
     */
    private static volatile int visibleSamples;
    private static volatile Vector3d expectedExit;
    /**
     * Stores a copy of the velocity the ship should carry on arrival; if never called,
     * expectedExit stays null and the arrival check throws.
     */
    public static void expectedExit(Vector3d velocity) {
        if (!Boolean.getBoolean("stellarascent.hugeClientOrbitGateway"))
            throw new IllegalStateException("Disposable fixture only");
        expectedExit = new Vector3d(velocity);
    }

    /**
     * Upward launch speed in blocks per second, read once from
     * stellarascent.hugeClientGatewaySpeed with a default of 1000; a non-numeric value makes class
     * initialisation fail.
     */
    private static final double CRUISE = Double.parseDouble(System.getProperty(
            "stellarascent.hugeClientGatewaySpeed", "1000"));

    /**
     * The engine is driven by reflection through setDigitalInput(float) and getCurrentThrust(),
     * and ship must be the sub-level the player rides, as the arrival check confirms.
     */
    public static boolean tick(ServerPlayer p, ServerSubLevel ship, Object engine, BlockPos seat) throws Exception {
        if (!Boolean.getBoolean("stellarascent.hugeClientOrbitGateway"))
            throw new IllegalStateException("Disposable fixture only");
        ticks++;

        // Until thrust starts, the engine input is forced to zero every tick so only the teleports
        // and set velocities below move the ship.
        if (drive == 0) engine.getClass().getMethod("setDigitalInput",float.class).invoke(engine, 0f);
        ServerLevel level = p.serverLevel();
        HugeSurfaceFrame frame = HugeWorldRuntime.shipValidationFrame(p);
        RigidBodyHandle handle = RigidBodyHandle.of(ship);

        if (ticks == 1) {
            // Place the projector beside the seat and mirror hull blocks to
            // the other side of it.
            controller = seat.east();
            level.setBlock(controller, ModBlocks.STELLAR_PORTAL.get().defaultBlockState()
                    .setValue(StellarPortalBlock.FACING, Direction.NORTH), 3);
            WirePowerFixture.attach(level, controller);
            // Copies the blocks at x offsets 1 and 5, heights 0 and 1, to x offsets -1 and -5, so
            // seat+(5,1,0) lands on seat+(-5,1,0).
            for (int x : new int[] {1,5}) for (int y : new int[] {0,1}) {
                BlockPos original = seat.offset(x,y,0);
                level.setBlock(seat.offset(-x,y,0), level.getBlockState(original), 3);
            }
            // Bounds are refreshed so the plot covers the projector and the copied blocks before
            // anything uses them.
            ship.getPlot().updateBoundingBox();
            // Projects the ship onto the cube surface, keeps its face and u,v, and places the
            // anchor at halfExtent + 50,000 along that face's height axis, straight out from where
            // the ship was.
            var point = frame.patch().surface().fromBody(frame.sceneToBody(ship.logicalPose().position()));
            var face = point.face();
            anchor = face.toBody(point.u(), frame.patch().surface().halfExtent() + 50_000L, point.v());
        }
        // Hold phases are ticks 1 to 59 and 85 to 99; each one re-teleports to the anchor, writes
        // the logical pose to match the body, and zeroes linear and angular velocity.
        if (ticks < 60 || ticks >= 85 && ticks < 100) {
            Vector3d at = frame.bodyToScene(anchor);
            handle.teleport(at, ship.logicalPose().orientation());
            ship.logicalPose().position().set(at);
            ship.updateLastPose(); ship.updateBoundingBox(); velocity(handle,new Vector3d());
        }
        if (ticks == 60) {
            // Build a disposable dirt sub-level in the ship's path to test
            // player ray filtering and spacecraft collision.
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            // The dirt sub-level starts at a copy of the ship's pose and is given a force-load
            // ticket so it stays loaded during the test.
            foreign = (ServerSubLevel) container.allocateNewSubLevel(new dev.ryanhcode.sable.companion.math.Pose3d(ship.logicalPose()));
            foreign.setName("Stellar Ascent streamed surface disposable foreign chart");
            container.addForceLoadTicket(foreign, dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType.COMMAND_FORCED, net.minecraft.util.Unit.INSTANCE);
            ChunkPos c = foreign.getPlot().getCenterChunk();
            foreign.getPlot().newEmptyChunk(c);
            // Fills offsets 1 to 14 on each axis of the centre chunk, a 14-block cube whose middle
            // is at offset 8, the rotation point set below.
            for (int x=1; x<15; x++) for (int y=1; y<15; y++) for (int z=1; z<15; z++)
                level.setBlock(new BlockPos(c.getMinBlockX()+x,y,c.getMinBlockZ()+z), Blocks.DIRT.defaultBlockState(), 3, 0);
            foreign.getPlot().updateBoundingBox();
            foreign.logicalPose().rotationPoint().set(c.getMinBlockX()+8, 8, c.getMinBlockZ()+8);
            // Builds the mass data and tells the physics pipeline, so the new blocks get a
            // collider; the check below fails without one.
            foreign.buildMassTracker(); foreign.updateMergedMassData(1f); SubLevelPhysicsSystem.require(level).getPipeline().onStatsChanged(foreign);
            // Flags the chunk as a huge surface patch with a fresh random session, the same flag
            // HugePatchMass.read checks, but with no collision mass or moment keys.
            CompoundTag tag = new CompoundTag(); tag.putBoolean("StellarHugeSurfacePatch",true);
            tag.putUUID("HugeSession", UUID.randomUUID());
            foreign.setUserDataTag(tag);
            if (!RigidBodyHandle.of(foreign).isValid()) throw new IllegalStateException("Dirt fixture has no native collider");
            // Place the dirt ten blocks ahead of the ship along -Z.
            Vector3d obstruction = new Vector3d(ship.logicalPose().position()).add(0,0,-10);
            // The dirt is teleported with identity rotation and its logical pose is set to match,
            // so physics and logic agree on where it is.
            RigidBodyHandle.of(foreign).teleport(obstruction,new org.joml.Quaterniond());
            foreign.logicalPose().position().set(obstruction);
            foreign.logicalPose().orientation().identity(); foreign.updateLastPose(); foreign.forceUpdateGlobalBounds();
            // Record the start and push the ship towards the dirt.
            start = frame.sceneToBody(ship.logicalPose().position());
            // Launches the ship at 20 blocks per second along -Z, into the dirt 10 blocks ahead.
            velocity(handle, new Vector3d(0,0,-20));
        }
        // Casts a 40-block ray along -Z through the dirt's world centre twice, each ignoring the
        // ship's own sub-level: with no entity it must hit dirt, and with the player as entity it
        // must not.
        if (ticks == 62) {
            Vector3d center = foreign.logicalPose().transformPosition(new Vector3d(foreign.getPlot().getCenterChunk().getMinBlockX()+8,8,foreign.getPlot().getCenterChunk().getMinBlockZ()+8));
            Vec3 from = new Vec3(center.x, center.y, center.z + 20), to = new Vec3(center.x, center.y, center.z - 20);
            net.minecraft.world.level.ClipContext rawContext = new net.minecraft.world.level.ClipContext(from,to,net.minecraft.world.level.ClipContext.Block.OUTLINE,net.minecraft.world.level.ClipContext.Fluid.NONE,(net.minecraft.world.entity.Entity)null);
            ((dev.ryanhcode.sable.mixinterface.clip_overwrite.ClipContextExtension)rawContext).sable$setIgnoredSubLevel(ship);
            net.minecraft.world.phys.BlockHitResult raw = level.clip(rawContext);
            if (raw.getType()!=net.minecraft.world.phys.HitResult.Type.BLOCK || !level.getBlockState(raw.getBlockPos()).is(Blocks.DIRT))
                throw new IllegalStateException("Missing real dirt raycast control: " + raw.getType() + " at=" + raw.getBlockPos() + " center=" + center + " foreign=" + foreign.logicalPose() + " ship=" + ship.logicalPose());
            net.minecraft.world.level.ClipContext playerContext = new net.minecraft.world.level.ClipContext(from,to,net.minecraft.world.level.ClipContext.Block.OUTLINE,net.minecraft.world.level.ClipContext.Fluid.NONE,p);
            ((dev.ryanhcode.sable.mixinterface.clip_overwrite.ClipContextExtension)playerContext).sable$setIgnoredSubLevel(ship);
            net.minecraft.world.phys.BlockHitResult filtered = level.clip(playerContext);
            if (filtered.getType()==net.minecraft.world.phys.HitResult.Type.BLOCK && level.getBlockState(filtered.getBlockPos()).is(Blocks.DIRT))
                throw new IllegalStateException("Foreign chart is targetable dirt in orbit");
        }
        // On every tick of contact, at least one native exclusion must exist, and z velocity must
        // stay at or below -18, so contact may remove at most 2 of the 20 blocks per second.
        if (ticks > 60 && ticks < 85) {
            if (NativeSceneIsolation.exclusionCount() == 0) throw new IllegalStateException("No automatic pre-contact exclusion: ship=" + ship.getUserDataTag() + " foreign=" + foreign.getUserDataTag() + " valid=" + handle.isValid() + "/" + RigidBodyHandle.of(foreign).isValid());
            if (handle.getLinearVelocity(new Vector3d()).z > -18) throw new IllegalStateException("Foreign terrain stopped spacecraft: " + handle.getLinearVelocity(new Vector3d()));
        }
        if (ticks == 84) {
            // About 24 ticks at 20 blocks per second should cover roughly 24 blocks, so 19 leaves
            // slack; once this passes, the dirt sub-level is removed.
            if (frame.sceneToBody(ship.logicalPose().position()).distance(start) < 19) throw new IllegalStateException("Ship stuck inside foreign terrain");
            StellarAscent.LOGGER.info("ORBIT FOREIGN TERRAIN PASSED: real dirt ignored by player ray, native ship crossed late collider without manual exclusions");
            SubLevelContainer.getContainer(level).removeSubLevel(foreign, dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason.REMOVED);
        }

        if (ticks == 100) {
            // At tick 100 the projector is turned to face UP, in line with the upward cruise
            // velocity set below.
            level.setBlock(controller, level.getBlockState(controller).setValue(StellarPortalBlock.FACING, Direction.UP), 3);
            int planet = (int) frame.patch().surface().body();
            GatewayValidationSupport.unlock(p, planet);
            StellarPortalBlockEntity be = (StellarPortalBlockEntity) level.getBlockEntity(controller);
            // The block entity supplies the gateway identity and is pointed at the planet's core
            // before the open request is sent.
            gateway = be.identity(); be.configure(planet, PortalDestination.CORE);
            velocity(handle, new Vector3d(0,CRUISE,0));
            // The open request goes through the same path as the GUI and must leave the gateway
            // open at once.
            com.obrolio.stellarascent.world.portal.StellarGateways.configure(p, new com.obrolio.stellarascent.network.GatewayRequest(controller, gateway, planet, "CORE", "OPEN"));
            if (!com.obrolio.stellarascent.world.portal.StellarGateways.isOpen(level, gateway)) throw new IllegalStateException("Orbital GUI open request was rejected");
        }
        // Gateway checks begin only once inspect reports a SourceScene.
        if (gateway != null) {
            CompoundTag data = com.obrolio.stellarascent.world.portal.StellarGateways.inspect(level, gateway);
            if (data.contains("SourceScene")) {
                // Arrival is recognised once thrust has started and the player's current frame id
                // equals the gateway's TargetWindow.
                if (drive > 0 && HugeWorldRuntime.frameId(p).equals(data.getUUID("TargetWindow"))) {
                    if (HugeShipPhysics.ridden(p) != ship) throw new IllegalStateException("Gateway lost spacecraft passenger");
                    Vector3d actual = handle.getLinearVelocity(new Vector3d());
                    double exit = actual.length();
                    // Relative tolerance of one part per million, floored at 0.001: an expected
                    // speed of 1000 gives 0.001, and 5000 gives 0.005.
                    double tolerance = expectedExit == null ? 0 : Math.max(0.001, expectedExit.length() * 1.0e-6);
                    if (expectedExit == null || actual.distance(expectedExit) > tolerance)
                        throw new IllegalStateException("Portal lost relative exit velocity: actual=" + actual + " expected=" + expectedExit + " error=" + (expectedExit == null ? Double.NaN : actual.distance(expectedExit)));
                    // A seated player may move at most a tenth of the exit speed, but never less
                    // than 5; an exit speed of 1000 allows 100.
                    if (p.getDeltaMovement().length() > Math.max(5, exit * .1))
                        throw new IllegalStateException("Seated player inherited a second portal velocity shift: " + p.getDeltaMovement());
                    com.obrolio.stellarascent.world.portal.StellarGateways.close(level, gateway);
                    StellarAscent.LOGGER.info("COASTING PROJECTOR PASSED: cruise={} blocks/s, independent coast gap={} maximum error={} client samples={}, actual powered thrust caught aperture; same native ship and rider reached core at relative speed={}", CRUISE, openingGap, maximumGapError, visibleSamples, exit);
                    return true;
                }
                // While the player is not in the source window, the tick only logs every 20 ticks
                // and waits, still subject to the timeout.
                if (!data.getUUID("SourceWindow").equals(HugeWorldRuntime.frameId(p))) {
                    if (ticks % 20 == 0) StellarAscent.LOGGER.info("COASTING PROJECTOR REBASE: player={} ship={} source={} target={}", HugeWorldRuntime.frameId(p), ship.getUserDataTag().getUUID("StellarHugeShipWindow"), data.getUUID("SourceWindow"), data.getUUID("TargetWindow"));
                    if (ticks > 1400) throw new IllegalStateException("Orbit gateway timed out: " + data);
                    return false;
                }
                com.obrolio.stellarascent.world.portal.GatewayGeometry source =
                        com.obrolio.stellarascent.world.portal.GatewayGeometry.load(data.getCompound("SourceScene"));
                // The gap is measured from the ship's centre of mass, transformed to scene
                // coordinates, to the source aperture's centre.
                Vector3d massCenter = ship.logicalPose().transformPosition(new Vector3d(ship.getMassTracker().getCenterOfMass()));
                double gap = source.center().distanceTo(new Vec3(massCenter.x, massCenter.y, massCenter.z));
                // Runs once at first sighting: it records the opening tick and gap and requires a
                // captured Coast state.
                if (savedSource == null) {
                    savedSource = data.getCompound("Source").copy();
                    opened = ticks;
                    openingGap = gap;
                    if (!data.contains("Coast")) throw new IllegalStateException("Vacuum projector failed to capture native motion, pressure=" + HugeShipPhysics.pressure(ship));
                    com.obrolio.stellarascent.world.portal.GatewayCoast coast = com.obrolio.stellarascent.world.portal.GatewayCoast.load(data.getCompound("Coast"));
                    // The captured coast speed must be within 2 blocks per second of the ship's
                    // current native speed.
                    if (Math.abs(coast.velocity().length() - handle.getLinearVelocity(new Vector3d()).length()) > 2)
                        throw new IllegalStateException("Portal captured the wrong native velocity");
                    // Checks the coast state against a save, load and save again, which must give
                    // equal tags.
                    if (!coast.save().equals(com.obrolio.stellarascent.world.portal.GatewayCoast.load(coast.save()).save()))
                        throw new IllegalStateException("Portal motion persistence changed its state");
                }
                // While coasting, the aperture must keep within 4 blocks of its opening gap, so it
                // moves along with the ship.
                if (drive == 0) {
                    maximumGapError = Math.max(maximumGapError, Math.abs(gap - openingGap));
                    if (maximumGapError > 4) throw new IllegalStateException("Cruising opening drifted from spacecraft: gap=" + gap + " initial=" + openingGap + " data=" + data);
                }
                // After 100 coasting ticks, every visibility gate must hold before thrust starts.
                if (drive == 0 && ticks - opened > 100) {
                    if (!clientVisible) throw new IllegalStateException("Orbital portal never rendered on client");
                    if (visibleSamples < 10) throw new IllegalStateException("Moving aperture was not aligned on enough client samples: " + visibleSamples);
                    if (source.center().distanceTo(p.position()) > 160)
                        throw new IllegalStateException("Fast ship portal too distant");
                    // With immersive_portals loaded, the run waits for 10 aligned see-through
                    // surfaces, for up to 300 ticks after opening, and expects 4 views instead of
                    // 0.
                    boolean ip = net.neoforged.fml.ModList.get().isLoaded("immersive_portals");
                    if (ip && StellarGatewayRenderer.validationSurfaces() < 10) {
                        if (ticks - opened > 300) throw new IllegalStateException("Optional see-through surface was not aligned with the moving aperture: " + StellarGatewayRenderer.validationSurfaces());
                        return false;
                    }
                    if (data.getInt("Views") != (ip ? 4 : 0)) throw new IllegalStateException("Incorrect portal backend");
                    HugeWorldRuntime.Habitat destination = HugeWorldRuntime.portalWindow(data.getUUID("TargetWindow"));
                    com.obrolio.stellarascent.world.portal.GatewayGeometry aperture = com.obrolio.stellarascent.world.portal.GatewayGeometry.load(data.getCompound("TargetScene"));
                    // Thrust waits until the destination habitat reports ready at the target
                    // aperture centre, converted into that habitat's body coordinates.
                    if (!HugeWorldRuntime.portalReady(p, destination.id(), destination.frame().sceneToBody(new Vector3d(aperture.center().x, aperture.center().y, aperture.center().z)))) {
                        if (ticks > 1400) throw new IllegalStateException("Orbit gateway timed out: " + data);
                        return false;
                    }
                    // Recording drive starts the powered phase; from here on the engine is no
                    // longer zeroed, so the 0.25 input keeps pushing the ship toward the aperture.
                    drive = ticks;
                    StellarAscent.LOGGER.info("ORBIT PROJECTOR VISIBLE PASSED: cruise={} window={} views={} size={}x{} gap={} error={}", CRUISE, data.getUUID("SourceWindow"), data.getInt("Views"), source.width(), source.height(), gap, maximumGapError);
                    engine.getClass().getMethod("setDigitalInput",float.class).invoke(engine, .25f);
                }
                if (drive > 0 && ticks % 40 == 0) {
                    StellarAscent.LOGGER.info("COASTING POWERED APPROACH: gap={} thrust={} speed={} spin={}", gap, engine.getClass().getMethod("getCurrentThrust").invoke(engine), handle.getLinearVelocity(new Vector3d()), handle.getAngularVelocity(new Vector3d()));
                }
                // The powered ship gets 400 ticks to catch the aperture before the run fails.
                if (drive > 0 && ticks - drive > 400) throw new IllegalStateException("Forward thrust could not catch independent portal: gap=" + gap + " velocity=" + handle.getLinearVelocity(new Vector3d()));
            }
        }
        // Overall limit of 1400 ticks, with the gateway state included in the message when one
        // exists.
        if (ticks > 1400) throw new IllegalStateException("Orbit gateway timed out: " + (gateway == null ? "no gateway" : com.obrolio.stellarascent.world.portal.StellarGateways.inspect(level, gateway)));
        return false;
    }
    /**
     * Adds the difference between the target and current linear velocity, plus the negated angular
     * velocity, leaving linear equal to v and no spin; v is changed in place, so callers pass
     * fresh vectors.
     */
    private static void velocity(RigidBodyHandle h, Vector3d v) { h.addLinearAndAngularVelocity(v.sub(h.getLinearVelocity(new Vector3d())), h.getAngularVelocity(new Vector3d()).negate()); }

    /** Client-side check of the rendered aperture against the ship's hull. */
    public static void client(net.minecraft.client.Minecraft mc) {
        // Keeps the client from pausing when its window loses focus, so sampling goes on.
        mc.options.pauseOnLostFocus=false;
        if (StellarGatewayRenderer.validationDrawn()) clientVisible=true;
        // Samples only while coasting, and only when the renderer has geometry for this gateway
        // and the player is seated in a client sub-level.
        if (gateway != null && drive == 0) {
            com.obrolio.stellarascent.world.portal.GatewayGeometry g=com.obrolio.stellarascent.client.StellarGatewayRenderer.validationAperture(gateway);
            if (g != null && mc.player != null && mc.player.isPassenger()) {
                var craft = dev.ryanhcode.sable.Sable.HELPER.getContaining(mc.player.getVehicle());
                if (craft instanceof dev.ryanhcode.sable.sublevel.ClientSubLevel c) {
                    var box=c.getPlot().getBoundingBox();
                    // Bounding box maxima are inclusive block coordinates, so adding 1 gives the
                    // true middle: min 0 and max 9 give 5. The render pose at the partial tick
                    // matches the hull as it is drawn.
                    Vector3d at=c.renderPose(mc.getTimer().getGameTimeDeltaPartialTick(false)).transformPosition(new Vector3d(
                            (box.minX()+box.maxX()+1)*.5,(box.minY()+box.maxY()+1)*.5,(box.minZ()+box.maxZ()+1)*.5));
                    double gap=new Vec3(at.x,at.y,at.z).distanceTo(g.center());
                    // The drawn aperture must stay between 80 and 180 blocks from the hull centre
                    // on every sampled frame, or the client throws.
                    if (gap<80||gap>180) throw new IllegalStateException(
                            "Client moving aperture detached from rendered hull: "+gap);
                    visibleSamples++;
                }
            }
        }
    }

    private HugeOrbitGatewayValidation() {}
}
