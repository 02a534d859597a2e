/*
 * Checks that the client camera stays fixed to the seat while riding a ship on a lunar approach,
 * then keeps its world-space gaze and stands upright after touchdown. It runs on each render pass
 * at the after-sky stage, and only for the primary view when the system property is set. While the
 * player rides inside a client sub-level, it records the first seat-relative orientation and
 * measures every later frame against it. It also keeps the latest forward gaze. Once other code
 * sets disembarking and surfaceReceived and the player stands on ground, it runs the touchdown
 * checks once and sets verified. Failures are stored in HugeRocketValidation.failure rather than
 * thrown out of the event.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.huge.HugeRocketValidation;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import gravitychanger.api.GravityChangerAPI;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class LunarHandoffViewValidation {
    /**
     * These flags are written from other code; disembarking ends seat sampling, and verified keeps
     * the touchdown check to a single pass.
     */
    public static volatile boolean disembarking;
    public static volatile boolean surfaceReceived;
    public static volatile boolean verified;
    /**
     * First seat-relative orientation seen; null until the first seated frame, after which every
     * frame is compared with it.
     */
    private static Quaterniond local;
    private static int samples;
    private static double worst;
    private static Vec3 gaze;

    @SubscribeEvent
    public static void render(RenderLevelStageEvent e) {
        if (!Boolean.getBoolean("stellarascent.hugeClientLunarDisembark")
                || e.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY
                || !StellarTelescope.primaryView()) return;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null) return;
        try {
            if (p.isPassenger() && !disembarking) {
                if (!(Sable.HELPER.getContaining(p.getVehicle()) instanceof ClientSubLevel ship)) {
                    return;
                }
                // Multiplying the conjugate of the ship's orientation by the camera rotation gives
                // the camera rotation in the ship frame, so turning the ship alone leaves q
                // unchanged.
                Quaterniond q = new Quaterniond(ship.renderPose(e.getPartialTick().getGameTimeDeltaPartialTick(false)).orientation())
                        .conjugate()
                        .mul(new Quaterniond(e.getCamera().rotation()));
                if (local == null) local = q;
                // The angle between unit quaternions is 2·acos(|dot|); abs treats q and -q as the
                // same rotation, and clamp keeps rounding above 1 out of acos. A dot of 0.9999
                // gives about 0.028 rad, just under the limit below.
                double angle = 2.0 * Math.acos(Math.clamp(Math.abs(local.dot(q)), 0.0, 1.0));
                worst = Math.max(worst, angle);
                samples++;
                // The first ten samples still feed worst but cannot fail the check.
                if (samples > 10 && angle > 0.03) {
                    throw new IllegalStateException(
                            "Seat-relative view changed without input across lunar approach: " + angle);
                }
                // The camera looks down -Z, so this is the world-space forward vector, kept from
                // the last seated frame.
                Vector3d v = new Quaterniond(e.getCamera().rotation()).transform(new Vector3d(0.0, 0.0, -1.0));
                gaze = new Vec3(v.x, v.y, v.z);
            }
            if (disembarking && surfaceReceived && !verified
                    && !p.isPassenger()
                    && !ClientSpacewalk.active(p)
                    && p.onGround()) {
                if (FreeFlightCamera.active(p) || GravityChangerAPI.getGravityStrength(p) <= 0.0) {
                    throw new IllegalStateException("Touchdown camera still uses zero-gravity attitude: "
                            + "strength=" + GravityChangerAPI.getGravityStrength(p)
                            + " transit=" + ClientUniverse.transit()
                            + " entering=" + ClientUniverse.entering()
                            + " local=" + ClientHugeWorld.local()
                            + " free=" + FreeFlightCamera.active(p));
                }
                Vector3d v = new Quaterniond(e.getCamera().rotation()).transform(new Vector3d(0.0, 0.0, -1.0));
                // For unit vectors, a distance of 0.03 is roughly a 0.03 rad turn; a null gaze
                // means no seated frame was ever sampled.
                if (gaze == null || new Vec3(v.x, v.y, v.z).distanceTo(gaze) > 0.03) {
                    throw new IllegalStateException("Lunar dismount changed the world-space gaze");
                }
                // Any vertical component in the camera's right vector means the view is rolled.
                Vector3f right = e.getCamera().rotation().transform(new Vector3f(1.0f, 0.0f, 0.0f));
                if (Math.abs(right.y) > 0.001) {
                    throw new IllegalStateException("Touchdown retained camera roll");
                }
                if (samples < 10) {
                    throw new IllegalStateException("Insufficient seated lunar approach frames");
                }
                verified = true;
                StellarAscent.LOGGER.info(
                        "NATIVE LUNAR CAMERA PASSED: {} actual seat frames, maximum relative view change={} rad, dismount gaze preserved and surface camera upright",
                        samples,
                        worst);
            }
        } catch (Throwable t) {
            // Any failure, including errors from the calls above, goes to the shared failure field
            // instead of escaping the render event; a later failure replaces an earlier one.
            HugeRocketValidation.failure = t;
        }
    }

    private LunarHandoffViewValidation() {}
}
