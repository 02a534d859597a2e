/*
 * Turns impact packets from the server into short, additive yaw, pitch and roll offsets on the
 * main camera. Both receive methods refresh the occupied-body context through context() and then
 * feed events into the single shared MOTION rumble: flare snapshots go through snapshot() and
 * single astral hits through live(). Each client tick refreshes that context and drops motion
 * while the view can't show it. The camera-angle hook samples MOTION and adds the result to the
 * event's angles. Every entry point except reset() does nothing while remote() reports a portal,
 * wireless-camera or remote-universe view.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.AstralImpactPacket;
import com.obrolio.stellarascent.network.ImpactPacket;
import com.obrolio.stellarascent.universe.ImpactTarget;
import com.obrolio.stellarascent.universe.UniverseRegistry;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/** Turns impact packets into cosmetic camera-angle rumble through the ordinary camera-angle event. */
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class ImpactShakeClient {
    /**
     * One rumble instance shared by both receive paths, the tick, the camera hook and reset. Its
     * context is refreshed before each snapshot or live call so events are judged against the
     * current body.
     */
    private static final ImpactRumble MOTION = new ImpactRumble();

    /** Place key for an occupied asteroid: its impact target together with the sub-level id. */
    private record AsteroidPlace(ImpactTarget target, UUID body) {}

    private ImpactShakeClient() {
    }

    /**
     * True while the frame shows somewhere other than the player's own place: a portal render, a
     * wireless camera scope or a remote universe view. The public hooks bail out then.
     */
    private static boolean remote() {
        return PortalViewClient.renderingPortal() != null
                || WirelessCameraClient.renderScope()
                || ClientUniverse.remote() != null;
    }

    /** Resolves the body the player currently occupies and hands it to the rumble as context. */
    private static ImpactTarget context() {
        Minecraft mc = Minecraft.getInstance();
        ImpactTarget here = ImpactTarget.UNKNOWN;
        Object world = null;
        // With no level, no player or an inactive universe, MOTION still receives an UNKNOWN
        // target and a null place, so the rumble's context is cleared too.
        if (mc.level != null && mc.player != null && ClientUniverse.active()) {
            ImpactTarget scene = ClientAsteroidScene.impactTarget();
            if (scene.known()) {
                UUID body = ClientAsteroidScene.bodyId();
                ClientSubLevelContainer fromWorld = SubLevelContainer.getContainer(mc.level);
                SubLevel resolved = fromWorld == null || body == null ? null : fromWorld.getSubLevel(body);
                // An asteroid only counts while its sub-level is present in the client level and
                // not removed. Otherwise the target stays UNKNOWN.
                if (resolved != null && !resolved.isRemoved()) {
                    here = scene;
                    // Pairs the target with the sub-level id, so a different asteroid sub-level
                    // with an equal target gives a different place value.
                    world = new AsteroidPlace(scene, body);
                }
            } else if (!ClientUniverse.transit()) {
                UniverseRegistry.Entry body = UniverseRegistry.entry(ClientUniverse.planet());
                // Needs a native frame and, when the huge world is enabled, only counts while that
                // world is local.
                if (ClientUniverse.hasNativeFrame()
                        && (!ClientHugeWorld.enabled() || ClientHugeWorld.local())) {
                    here = ImpactTarget.body(body.system(), body.body());
                    // For native bodies the place value is the target itself.
                    world = here;
                }
            }
        }
        MOTION.context(mc.level, world, here);
        return here;
    }

    /**
     * False while a screen is open, the game is paused, there is no player, or the camera follows
     * another entity.
     */
    private static boolean presentable() {
        Minecraft mc = Minecraft.getInstance();
        return mc.screen == null && !mc.isPaused() && mc.player != null
                && mc.getCameraEntity() == mc.player;
    }

    public static void receive(ImpactPacket packet) {
        if (remote()) {
            return;
        }
        ImpactTarget target = context();
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return;
        }
        ArrayList<ImpactRumble.Event> events = new ArrayList<>(packet.flares().size());
        Vec3 eye = mc.gameRenderer.getMainCamera().getPosition();
        // Converts scene units to blocks. For example, 1000 blocks per AU at scene scale 10 gives
        // 100 blocks per scene unit.
        double blocksPerScene = ClientUniverse.blocksPerAU() / ClientUniverse.sceneScale();
        for (ImpactPacket.Flare flare : packet.flares()) {
            // Flares that hit neither of the occupied body's targets keep an infinite distance but
            // are still sent, so the snapshot stays complete.
            double scene = Double.POSITIVE_INFINITY;
            if (target.known() && (target.equals(flare.targetA()) || target.equals(flare.targetB()))) {
                scene = ImpactAftermathClient.impactPosition(flare)
                        .distanceTo(ClientUniverse.renderObserver(eye, 1.0F)) * blocksPerScene;
            }
            // Keyed by flare id so the same flare in later packets maps to the same impulse. The
            // radius is also turned into blocks.
            events.add(new ImpactRumble.Event(ImpactRumble.Key.cosmic(flare.id()),
                    flare.born(), flare.targetA(), flare.targetB(), scene, flare.radius() * blocksPerScene,
                    flare.energy()));
        }
        // The whole list goes in as one snapshot with the packet's system, tick and time. The
        // validation expects a repeated identical snapshot not to queue another impulse.
        MOTION.snapshot(packet.system(), packet.tick(), packet.time(), events,
                StellarRenderClock.presentationTime(), presentable());
    }

    public static void receive(AstralImpactPacket packet, Vec3 renderPoint) {
        if (remote()) {
            return;
        }
        // Called only to refresh MOTION's context; the returned target is not needed here.
        context();
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return;
        }
        Vec3 point = packet.point();
        // The key combines the constant 1, the seed read as unsigned (seed -1 becomes 4294967295)
        // and the raw bits of each point coordinate. Equal seeds at different points therefore
        // give distinct keys.
        ImpactRumble.Key key = new ImpactRumble.Key(1, Integer.toUnsignedLong(packet.seed()),
                Double.doubleToRawLongBits(point.x),
                Double.doubleToRawLongBits(point.y),
                Double.doubleToRawLongBits(point.z));
        // Born at 0.0 with no second target. The distance is in world units from the render point
        // to the camera, the radius is the packet size, and the energy is the size cubed (size 2
        // gives 8).
        MOTION.live(new ImpactRumble.Event(key, 0.0, packet.target(), ImpactTarget.UNKNOWN,
                renderPoint.distanceTo(mc.gameRenderer.getMainCamera().getPosition()), packet.size(), Math.pow(packet.size(), 3.0)),
                StellarRenderClock.presentationTime(), presentable());
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        if (!remote()) {
            // Keeps the context current every tick even without packets, so a body change takes
            // effect before the next sample.
            context();
            if (!presentable()) {
                // Drops queued motion instead of holding it, so closing a menu doesn't replay old
                // shaking.
                MOTION.clearMotion();
            }
        }
    }

    /** Only the main camera's angle event receives the rumble. */
    @SubscribeEvent
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        // Cheapest exit first: with no active impulses, no camera or context work is done.
        if (MOTION.activeCount() == 0) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (remote() || event.getCamera() != mc.gameRenderer.getMainCamera()) {
            return;
        }
        context();
        // Takes the smaller of the damage-tilt and screen-effect settings (0.5 and 1.0 give 0.5).
        // The validation expects 0 to leave the angles untouched.
        double accessibility = Math.min(mc.options.damageTiltStrength().get(), mc.options.screenEffectScale().get());
        present(event, MOTION, StellarRenderClock.presentationTime(), accessibility, presentable());
    }

    /** Separated from the event hook so validation samples the same path the event uses. */
    static void present(ViewportEvent.ComputeCameraAngles event, ImpactRumble motion, double presentationTime,
                        double accessibility, boolean presentable) {
        // Unpresentable frames clear the motion as well as skipping output.
        if (!presentable) {
            motion.clearMotion();
            return;
        }
        apply(event, motion.sample(presentationTime, accessibility));
    }

    /** Cosmetic event output only. */
    static void apply(ViewportEvent.ComputeCameraAngles event, ImpactRumble.Angles angles) {
        // Adds to whatever angles earlier listeners set rather than replacing them. Each offset is
        // narrowed to float.
        event.setYaw(event.getYaw() + (float) angles.yaw());
        event.setPitch(event.getPitch() + (float) angles.pitch());
        event.setRoll(event.getRoll() + (float) angles.roll());
    }

    /**
     * Clears all rumble state through MOTION.reset().
     */
    public static void reset() {
        MOTION.reset();
    }
}
