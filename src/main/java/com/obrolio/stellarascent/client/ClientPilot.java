/*
 * Predicts creative space flight on the client and reconciles it with the server. Each client tick
 * while active, tick() sends the look direction with a new sequence number and predicts the same
 * step locally. receive() takes the server's pilot state: it carries or resets the prediction
 * across system changes, then accepts the server position for that sequence. carry() moves the
 * prediction by the server drift over the render-clock time since the last carry. observerAt
 * blends the prediction into a render position.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.PilotStatePacket;
import com.obrolio.stellarascent.network.SpaceFlightInputPacket;
import com.obrolio.stellarascent.physics.ContinuousObserver;
import com.obrolio.stellarascent.physics.PilotPrediction;
import com.obrolio.stellarascent.universe.UniverseTravel;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-side prediction of creative space flight: sends the flight input every tick,
 * predicts the resulting motion and reconciles it with the server's pilot state.
 */
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class ClientPilot {
    private static final PilotPrediction prediction = new PilotPrediction();
    private static final ContinuousObserver presentation = new ContinuousObserver();
    /**
     * Incremented before each send and never reset, so each input's number is unique and server
     * replies can be matched to predictions.
     */
    private static long sequence;
    private static int system = -1;
    /**
     * Server-reported drift velocity, applied per render-clock second since carriedTime.
     */
    private static Vec3 drift = Vec3.ZERO;
    private static double carriedTime;

    public static boolean active() {
        final var minecraft = Minecraft.getInstance();
        // Prediction runs only for an unmounted creative player in transit, outside the asteroid
        // scene and with space flight enabled.
        return minecraft.player != null && !minecraft.player.isPassenger()
                && minecraft.player.isCreative() && ClientUniverse.transit()
                && !ClientAsteroidScene.active() && ClientSpaceState.flight().enabled();
    }

    public static Vec3 look() {
        if (ClientSpaceState.buildFlight()) return ClientBuildFlight.direction();
        final var minecraft = Minecraft.getInstance();
        return FreeFlightCamera.active(minecraft.player)
                ? FreeFlightCamera.direction()
                : minecraft.player.getLookAngle().normalize();
    }

    public static boolean forward() {
        // In build flight, forward means the build direction is non-zero, that is, its squared
        // length exceeds 1e-12.
        if (ClientSpaceState.buildFlight()) return ClientBuildFlight.direction().lengthSqr() > 1.0e-12;
        final var minecraft = Minecraft.getInstance();
        return minecraft.screen == null && minecraft.options.keyUp.isDown();
    }

    private static Vec3 velocity() {
        // Rotates the scene-space look into the cosmic frame with the conjugate of cosmicToScene
        // and divides the fly speed by blocksPerAU.
        return forward()
                ? UniverseTravel.rotate(ClientUniverse.cosmicToScene().conjugate(), look())
                .scale(ClientSpaceState.spaceFlySpeed() / ClientUniverse.blocksPerAU())
                : Vec3.ZERO;
    }

    private static void carry() {
        final var now = StellarRenderClock.seconds();
        // Moves the prediction by drift times the render-clock time elapsed, and records that time
        // as carried.
        if (prediction.ready()) prediction.transport(drift.scale(now - carriedTime), now - carriedTime);
        carriedTime = now;
    }

    public static void receive(final PilotStatePacket packet) {
        if (!active() || packet.system() != ClientUniverse.system()) return;
        if (system != packet.system()) {
            // If the client was in the packet's previous system, the prediction is shifted by the
            // frame offset rather than dropped.
            if (system == packet.previousSystem() && prediction.ready()) {
                prediction.carry(packet.frameShift());
                presentation.carry(packet.frameShift());
            }
            else {
                prediction.reset();
                presentation.reset();
            }
            system = packet.system();
        }
        // Time since the last carry is applied at the old drift before the new drift replaces it.
        carry();
        drift = packet.drift();
        // Extrapolates the server position from its tick time (tick/20) to carriedTime: tick 200
        // is 10 s, so at carriedTime 10.3 it adds drift × 0.3.
        prediction.accept(packet.sequence(), packet.position()
                .add(drift.scale(carriedTime - packet.tick() / 20.0)));
    }

    public static Vec3 observer() {
        return observerAt(Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false));
    }

    /**
     * Returns null when inactive or not yet ready, so callers must handle a missing observer.
     */
    static Vec3 observerAt(final double alpha) {
        return active() && prediction.ready()
                ? presentation.sample(prediction.renderTransport(velocity(), alpha,
                drift.scale(StellarRenderClock.seconds() - carriedTime),
                StellarRenderClock.seconds() - carriedTime), StellarRenderClock.presentationTime())
                : null;
    }

    @SubscribeEvent
    public static void tick(final ClientTickEvent.Pre event) {
        final var minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null) {
            reset();
            return;
        }
        // While paused the last prediction is kept and no input is sent.
        if (minecraft.isPaused()) return;
        // Leaving flight drops the prediction and system, but keeps sequence and drift.
        if (!active()) {
            prediction.reset();
            presentation.reset();
            system = -1;
            return;
        }
        carry();
        final var look = look();
        final boolean forward = forward();
        final var predictedSequence = ++sequence;
        PacketDistributor.sendToServer(new SpaceFlightInputPacket(
                forward, look.x, look.y, look.z, predictedSequence));
        // Velocity times 0.05 is one tick's movement at 20 ticks per second.
        prediction.predict(predictedSequence, velocity().scale(0.05));
    }

    public static void reset() {
        prediction.reset();
        presentation.reset();
        system = -1;
        drift = Vec3.ZERO;
        carriedTime = 0.0;
    }

    private ClientPilot() {
    }
}
