/*
 * Drives an in-game check of celestial portal transfers from the client tick loop. After enough
 * counted client ticks, tick queues verify and then automatic on the integrated server thread.
 * verify edits terrain, moves bodies through portal geometry and asserts each result; automatic
 * registers a server tick listener that sets ready after a three-phase moon crossing. Server
 * exceptions are stored in failure and rethrown on the next client tick. Once ready is set, tick
 * checks the edited block on the client and counts cyan pixels in a screenshot, returning true on
 * success.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.AsteroidCatalog;
import com.obrolio.stellarascent.universe.CelestialPortalGeometry;
import com.obrolio.stellarascent.universe.CollisionPhysics;
import com.obrolio.stellarascent.universe.GalacticState;
import com.obrolio.stellarascent.universe.OrbitalGravity;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.huge.HugeBody;
import com.obrolio.stellarascent.world.huge.HugePlanetDynamics;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.WorldScale;
import com.obrolio.stellarascent.world.portal.CelestialPortals;
import com.obrolio.stellarascent.world.portal.ImmersivePortalAccess;
import com.mojang.blaze3d.platform.NativeImage;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Quaterniond;
import org.joml.Vector3d;

final class CelestialPortalValidation {
    /**
     * ticks counts only client ticks that pass the guard in tick. It resets to 0 when stage goes
     * from 0 to 1, so the 240-tick wait is measured from scheduling the server work, not from when
     * ready becomes true.
     */
    private static int ticks, stage;
    /**
     * These three are written on the server thread and read on the client thread, hence volatile;
     * marker is set by verify and read by the client block check.
     */
    private static volatile boolean ready;
    private static volatile Throwable failure;
    private static volatile BlockPos marker;

    static boolean tick(Minecraft mc) {
        // Wrapping and rethrowing here surfaces a server-thread failure on the client thread,
        // where it stops the check instead of being lost.
        if (failure != null) throw new IllegalStateException("Celestial portal fixture", failure);
        // Returns early without counting while there is no player, the local world is not a huge
        // world, or a universe entry is in progress.
        if (mc.player == null || !ClientHugeWorld.local() || ClientUniverse.entering()) return false;
        // Losing focus would otherwise open the pause screen and halt the integrated server, so
        // the automatic listener would never advance.
        mc.options.pauseOnLostFocus = false;
        ticks++;
        if (stage == 0 && ticks > 100) {
            stage = 1; ticks = 0;
            // The server-side player is found by the client player's UUID; any Throwable,
            // including a failed require, is captured into failure.
            mc.getSingleplayerServer().execute(() -> { try {
                ServerPlayer p = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
                // automatic only runs if verify completed without throwing.
                verify(p); automatic(p);
            } catch (Throwable t) { failure = t; } });
        }
        // ready is set only by the automatic listener after its moon check passes.
        if (stage == 1 && ready && ticks > 240) {
            require(mc.level.getBlockState(marker).is(Blocks.DIAMOND_BLOCK),
                "client retains edited terrain after whole-body transfer");
            try (NativeImage picture = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
                picture.writeToFile(mc.gameDirectory.toPath().resolve("screenshots/dev77-planet-after-portal.png"));
                // count diamond-coloured (cyan) pixels in the central region of the frame
                int cyan = 0;
                // Scans the middle third horizontally and from one third to four fifths
                // vertically; on a 1920x1080 frame that is x 640..1279 and y 360..863.
                for (int x = picture.getWidth() / 3; x < 2 * picture.getWidth() / 3; x++) for (int y = picture.getHeight() / 3; y < 4 * picture.getHeight() / 5; y++) {
                    // Channels are unpacked with red in the low byte, green next, blue third. For
                    // 0xFFE0C040: r=64, g=192, b=224; both g and b exceed 140, r is below
                    // 192*0.72=138.24, and |g-b|=32 is under 55, so the pixel counts.
                    int color = picture.getPixelRGBA(x, y); int r = color & 255, g = color >>> 8 & 255, b = color >>> 16 & 255;
                    if (g > 140 && b > 140 && r < g * 0.72 && Math.abs(g - b) < 55) cyan++;
                }
                require(cyan > 100, "diamond marker must be visible in the rendered frame; cyan pixels=" + cyan);
            } catch (IOException ex) { throw new IllegalStateException(ex); }
            StellarAscent.LOGGER.info("CELESTIAL PORTAL CLIENT PASSED: diamond marker pixels visible after whole-planet portal transfer and delayed ship watchdog ticks");
            return true;
        }
        return false;
    }

    /**
     * Runs the server checks in sequence; the first failed require throws and leaves later steps
     * unrun and earlier changes in place.
     */
    private static void verify(ServerPlayer p) throws Exception {
        p.setGameMode(GameType.CREATIVE); ServerLevel level = p.serverLevel(); HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(p);
        UniverseSavedData data = UniverseSavedData.get(level);
        // base is five blocks above the habitat source of the player's position; marker is its
        // plot-mapped position, which the client later expects to hold diamond.
        BlockPos base = h.source(p.position()).above(5); marker = h.plot(base);
        UUID uuid = h.scene().body().getUniqueId();
        // Lays a 5x5 stone pad one block below base; flag 3 notifies neighbours and sends the
        // change to clients.
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) level.setBlock(h.plot(base.offset(x, -1, z)), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(marker, Blocks.DIAMOND_BLOCK.defaultBlockState(), 3);
        // The view point is one block up and three blocks toward -z from base; pitch 25 looks down
        // toward the marker, and flying keeps the player in place.
        Vector3d view = h.frame().bodyToScene(h.bodyPoint(base.offset(0, 1, -3)));
        p.connection.teleport(view.x, view.y, view.z, 0, 25); p.getAbilities().flying = true; p.onUpdateAbilities();
        // The aperture is eight times the terrain radius, so the portal is far larger than the
        // planet it moves.
        double width = HugeBody.terrain(UniverseRegistry.entry(h.planet()).spec(), WorldScale.HUGE).radius() * 8.0;
        Vec3 origin = p.position().add(0, 20, 20);
        Entity portal = ImmersivePortalAccess.create(level, origin, origin.add(width * 2, 0, 0), new Vec3(1, 0, 0), new Vec3(0, 1, 0), width, width);
        ImmersivePortalAccess.rotation(portal, new Quaterniond().rotationY(0.4));
        CelestialPortalGeometry gate = CelestialPortals.geometry(p, portal);
        // Position, velocity, orientation and angular velocity are all captured before transfer so
        // each can be compared with its gate-mapped value afterwards.
        long tick = level.getGameTime(); UniverseRegistry.Entry e = UniverseRegistry.entry(h.planet()); OrbitalGravity.State before = data.bodyNow(e.system(), e.body(), tick);
        Quaterniond spin = HugePlanetDynamics.orientation(level, e.planet(), tick); Vec3 angular = HugePlanetDynamics.angularVelocity(level, e.planet());
        CelestialPortals.transfer(level, e.planet(), gate, gate.project(CollisionPhysics.position(before)));
        OrbitalGravity.State after = data.bodyNow(e.system(), e.body(), tick);
        require(CollisionPhysics.position(after).distanceTo(gate.point(CollisionPhysics.position(before))) < 1e-12, "whole planet translated through real portal transform");
        require(CollisionPhysics.velocity(after).distanceTo(gate.rotate(CollisionPhysics.velocity(before))) < 1e-12, "orbital momentum rotated");
        // q and -q are the same rotation, so the absolute dot product is compared with a value
        // just below 1.
        require(Math.abs(HugePlanetDynamics.orientation(level, e.planet(), tick).dot(gate.rotation().mul(spin))) > 0.9999999999, "spin orientation rotated");
        require(HugePlanetDynamics.angularVelocity(level, e.planet()).distanceTo(gate.rotate(angular)) < 1e-12, "angular velocity rotated");
        // An unchanged UUID shows the same terrain body object still represents the planet after
        // the move.
        require(after.mass() == before.mass() && h.scene().body().getUniqueId().equals(uuid) && level.getBlockState(marker).is(Blocks.DIAMOND_BLOCK),
            "mass, native plot and edited blocks preserved");

        // the spacecraft portal bridge is looked up reflectively and must refuse to move the terrain body
        Class<?> bridge = Class.forName("qouteall.imm_ptl.core.compat.sable_integration.IPSableBridge");
        // Calls the static method with the terrain body, the same level as source and destination,
        // a target 100 blocks along x and identity rotation; success means a null result and the
        // body not removed.
        Object result = bridge.getMethod("moveThroughPortal", ServerSubLevel.class, ServerLevel.class, ServerLevel.class, Vec3.class, Quaterniond.class)
            .invoke(null, h.scene().body(), level, level, p.position().add(100, 0, 0), new Quaterniond());
        require(result == null && !h.scene().body().isRemoved(), "spacecraft portal bridge cannot tear a terrain patch off the planet");

        for (UniverseCatalog.Kind kind : List.of(UniverseCatalog.Kind.MOON, UniverseCatalog.Kind.STAR)) {
            // Takes the first registry entry of each kind in the planet's system; orElseThrow
            // fails the check if the system has none.
            UniverseRegistry.Entry target = UniverseRegistry.inSystem(e.system()).stream().filter(b -> b.spec().kind() == kind).findFirst().orElseThrow();
            OrbitalGravity.State old = data.bodyNow(target.system(), target.body(), tick); Vec3 center = CollisionPhysics.position(old);
            CelestialPortalGeometry big = new CelestialPortalGeometry(center, center.add(0.01, 0.02, 0.03), new Vec3(1, 0, 0), new Vec3(0, 1, 0), 10, 10, new Quaterniond().rotationZ(0.2));
            CelestialPortals.transfer(level, target.planet(), big, center);
            require(CollisionPhysics.position(data.bodyNow(target.system(), target.body(), tick)).distanceTo(big.destination()) < 1e-12,
                "same portal path supports " + kind);
            // Restores the pre-transfer state and undoes the gate's spin change with the conjugate
            // rotation, so later steps start from the original orbit.
            data.setBodyNow(target.system(), target.body(), old, tick); HugePlanetDynamics.get(level).throughPortal(level, target.planet(), big.rotation().conjugate());
        }

        // Uses the first asteroid target whose id is negative, then looks it up again by system,
        // id and seed after the transfer.
        AsteroidCatalog.Target rock = AsteroidCatalog.targets(data, e.system()).stream().filter(r -> r.id() < 0).findFirst().orElseThrow();
        Vec3 rockPos = rock.position(data.age(tick));
        CelestialPortalGeometry rockGate = new CelestialPortalGeometry(rockPos, rockPos.add(0.01, 0, 0), new Vec3(1,0,0), new Vec3(0,1,0), 1, 1, new Quaterniond());
        CelestialPortals.transferRock(level, rock, rockGate);
        AsteroidCatalog.Target movedRock = AsteroidCatalog.find(data, rock.system(), rock.id(), rock.seed());
        require(movedRock != null && movedRock.seed() == rock.seed()
            && movedRock.position(data.age(tick)).distanceTo(rockGate.destination()) < 1e-12,
            "landable asteroid keeps mining identity after promotion and transfer");

        // time combines data.seconds() with the world age; holePos is hole 0's position relative
        // to the system centre, and the gate's destination is offset by (100, 200, 300) with an
        // aperture of four horizons.
        double time = data.seconds() + data.age(tick); GalacticState.Hole hole = data.galactic().hole(0, time);
        OrbitalGravity.State galaxyCenter = data.center(e.system());
        Vec3 holePos = hole.position().subtract(CollisionPhysics.position(galaxyCenter));
        CelestialPortalGeometry holeGate = new CelestialPortalGeometry(holePos, holePos.add(100, 200, 300), new Vec3(1,0,0), new Vec3(0,1,0), hole.horizon() * 4, hole.horizon() * 4, new Quaterniond());
        CelestialPortals.transferBlackHole(level, e.system(), 0, holeGate);
        // The absolute hole position must move by exactly the gate offset, within a looser 1e-5
        // tolerance.
        require(data.galactic().hole(0, time).position().distanceTo(hole.position().add(100, 200, 300)) < 1e-5,
            "black hole portal transfer");
        require(data.center(e.system()).equals(galaxyCenter), "black hole leaves stellar coordinate frame in place");
        // Puts hole 0 back at its captured position and velocity.
        data.galactic().relocateHole(0, hole.position(), hole.velocity(), time);

        boolean rejected = false;
        // A 1e-12 aperture must raise IllegalArgumentException, and the planet state must still
        // equal after, showing a rejected transfer changes nothing.
        try { CelestialPortals.transfer(level, e.planet(), new CelestialPortalGeometry(gate.origin(), gate.destination(), gate.right(), gate.up(), 1e-12, 1e-12, gate.rotation()), gate.origin()); }
        catch (IllegalArgumentException ex) { rejected = true; }
        require(rejected && data.bodyNow(e.system(), e.body(), tick).equals(after), "undersized portal rejects atomically");
        portal.discard(); h.scene().flushPackets(128);
        StellarAscent.LOGGER.info("CELESTIAL PORTAL SERVER PASSED: real IP transform, planet/moon/star/asteroid/black hole, mass/linear/angular momentum, native terrain identity, partial-window protection and undersized aperture rejection");
    }

    private static void require(boolean value, String message) { if (!value) throw new IllegalStateException(message); }

    private static void automatic(ServerPlayer p) {
        ServerLevel level = p.serverLevel(); UniverseSavedData data = UniverseSavedData.get(level);
        UniverseRegistry.Entry target = UniverseRegistry.inSystem(UniverseTravel.system(p)).stream().filter(e -> e.spec().kind() == UniverseCatalog.Kind.MOON).findFirst().orElseThrow();
        OrbitalGravity.State original = data.bodyNow(target.system(), target.body(), level.getGameTime());
        Entity portal = ImmersivePortalAccess.create(level, p.position().add(0, 20, 20), p.position().add(2_000_000, 20, 20), new Vec3(1, 0, 0), new Vec3(0, 1, 0), 800_000, 800_000);
        CelestialPortals.reset();
        // Single-element arrays let the lambda keep mutable phase and expected state and refer to
        // itself when unregistering.
        int[] phase = {0}; Vec3[] expected = new Vec3[1]; Consumer<net.neoforged.neoforge.event.tick.ServerTickEvent.Post>[] listener = new Consumer[1];
        // tick 1: place the moon just in front of the portal and arm it; tick 2: move it just behind; tick 3: check it was transported
        listener[0] = event -> { try {
            long tick = level.getGameTime(); CelestialPortalGeometry g = CelestialPortals.geometry(p, portal);
            // phase trace: call one sees 0 and runs this branch; call two sees 1, leaves phase at
            // 2 and takes the next branch; call three leaves phase at 3 and falls through to the
            // check.
            if (phase[0]++ == 0) {
                data.setBodyNow(target.system(), target.body(), CollisionPhysics.state(original.mass(), g.origin().add(g.normal().scale(0.0005)), Vec3.ZERO), tick);
                // Arming and ticking once while the moon sits 0.0005 in front of the portal
                // records its starting side.
                CelestialPortals.arm(p, portal); CelestialPortals.tick(portal); return;
            }
            if (phase[0] == 2) {
                // No transfer is called here, so the phase-three check passes only if the portal's
                // own ticking detects the crossing and moves the moon to expected.
                Vec3 behind = g.origin().subtract(g.normal().scale(0.0005)); expected[0] = g.point(behind);
                data.setBodyNow(target.system(), target.body(), CollisionPhysics.state(original.mass(), behind, Vec3.ZERO), tick);
                return;
            }
            Vec3 actual = CollisionPhysics.position(data.bodyNow(target.system(), target.body(), tick));
            require(actual.distanceTo(expected[0]) < 1e-6, "armed real portal automatically transports a fast crossing moon");
            // Restores the moon, removes the portal and unregisters the listener so it runs no
            // further.
            data.setBodyNow(target.system(), target.body(), original, tick); portal.discard(); NeoForge.EVENT_BUS.unregister(listener[0]);
            ready = true; StellarAscent.LOGGER.info("CELESTIAL PORTAL AUTO PASSED: actual portal tick detects swept moon crossing without send command");
        } catch (Throwable t) { failure = t; portal.discard(); NeoForge.EVENT_BUS.unregister(listener[0]); } };
        // The listener runs on the server thread after each server tick, starting with the next
        // one.
        NeoForge.EVENT_BUS.addListener(listener[0]);
    }
}
