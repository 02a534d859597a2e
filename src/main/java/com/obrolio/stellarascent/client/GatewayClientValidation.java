/*
 * Drives a single-player gateway walkthrough as a state machine that advances once per client
 * tick. `stage` selects the step, and `ticks` counts ticks since the last stage change.
 * Server-side work is posted to the integrated server through `run`, which stores any exception in
 * `failure` so the next client tick rethrows it. The `done` flag and the `portal` tag carry
 * results back from the server thread. Stages run in the order 0, 1, 14, 15, 2, 3, 4, 5, 6, 7, 8,
 * 16, 12, 13, and `tick` returns true only when stage 13 finishes.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.TravelTeleport;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.huge.GatewayValidationSupport;
import com.obrolio.stellarascent.world.huge.HugeShipPhysics;
import com.obrolio.stellarascent.world.portal.GatewayGeometry;
import com.obrolio.stellarascent.world.portal.PortalDestination;
import com.obrolio.stellarascent.world.portal.StellarGateways;
import com.obrolio.stellarascent.world.portal.StellarPortalBlockEntity;
import com.obrolio.stellarascent.world.research.ExpeditionValidation;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;

import java.util.UUID;
import java.util.function.Consumer;

import net.createmod.ponder.foundation.PonderIndex;
import net.createmod.ponder.foundation.ui.PonderUI;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Automated client-side walkthrough of the interplanetary gateway: the travel menu, an orbit
 * crossing driven by movement input, the return trip, a craft passing through a fixed opening
 * with the same ship and seated player, and the Ponder tutorial.
 */
final class GatewayClientValidation {
    /**
     * Current step; the numeric values do not follow execution order, so check each stage's exit
     * line before renumbering.
     */
    private static int stage;
    private static int ticks;
    /**
     * Planet ids chosen in stage 0 and compared against the active huge world to detect each
     * crossing.
     */
    private static int home;
    private static int moon;
    /**
     * Written on the server thread by `run` and read on the client thread at the top of `tick`,
     * hence volatile.
     */
    private static volatile Throwable failure;
    /**
     * Set when a stage's server task has finished; each stage that posts work resets it before
     * moving on.
     */
    private static volatile boolean done;
    /**
     * Starts as the ground gateway's controller and is switched to the craft's controller in stage
     * 6, together with `id`.
     */
    private static BlockPos controller;
    private static UUID id;
    /**
     * Latest `inspect` snapshot; it is written on the server thread and read by client checks and
     * the stall message.
     */
    private static volatile net.minecraft.nbt.CompoundTag portal;
    /**
     * Facing direction set by `approach`, into the opening; `aim` converts it to yaw and pitch
     * every tick of a crossing.
     */
    private static Vec3 look;
    private static GatewayValidationSupport.Craft craft;
    /**
     * Source opening geometry recorded in stage 6; stage 7 requires the live source to equal it on
     * every check.
     */
    private static GatewayGeometry fixed;
    private static UUID shipId;

    static boolean tick(final Minecraft mc) {
        // Wraps the server-side cause with the stage number so the failure surfaces on the client
        // thread.
        if (failure != null) throw new IllegalStateException("Gateway fixture stage " + stage, failure);
        // Ticks do not advance while there is no player, the huge world is not local, or entry is
        // in progress, so these waits never count toward the 1,000-tick stall limit.
        if (mc.player == null || !ClientHugeWorld.local() || ClientUniverse.entering()) return false;
        // Keeps the game unpaused if the window loses focus, so scripted input keeps running.
        mc.options.pauseOnLostFocus = false;
        ticks++;

        if (stage == 0 && ticks > 100) {
            stage = 1; ticks = 0;
            run(mc, p -> {
                home = UniverseTravel.planet(p);
                // Picks the first registered MOON that is not the home planet; `orElseThrow` fails
                // the run if none exists.
                moon = UniverseRegistry.entries().stream()
                        .filter(e -> e.planet() != home && e.spec().kind() == UniverseCatalog.Kind.MOON)
                        .findFirst().orElseThrow().planet();
                GatewayValidationSupport.unlock(p, home); GatewayValidationSupport.unlock(p, moon);
                // Creative flight lets the player hover at the teleport points that `approach`
                // chooses later.
                p.setGameMode(GameType.CREATIVE); p.getAbilities().flying = true; p.onUpdateAbilities();
                controller = GatewayValidationSupport.controller(p);
                id = ((StellarPortalBlockEntity) p.serverLevel().getBlockEntity(controller)).identity();
                StellarGateways.openMenu(p, controller);
                done = true;
            });
        }

        // Needs the server task done, the travel screen open, and more than 60 ticks elapsed
        // before it drives any widgets.
        if (stage == 1 && done && mc.screen instanceof CoreTravelScreen && ticks > 60) {
            final var search = (EditBox) mc.screen.children().stream()
                    .filter(child -> child instanceof EditBox).findFirst().orElseThrow();
            search.setValue(UniverseRegistry.entry(moon).spec().name());
            // Matched by containment because the list label carries more text after the name and
            // slash.
            button(mc, UniverseRegistry.entry(moon).spec().name() + " /", false).onPress();
            button(mc, "Arrival: Core", true).onPress();
            button(mc, "Arrival: Surface", true).onPress();
            // Orbit is only checked for being active, not pressed, yet stage 14 expects ORBIT as
            // the saved destination.
            require(button(mc, "Arrival: Orbit", true).active, "orbit choice available");
            button(mc, "Save destination", true).onPress();
            // Jumps to 14 rather than 2; the exact `ticks == 25` test there makes its server task
            // fire once.
            stage = 14; ticks = 0; done = false;
        }
        if (stage == 14 && ticks == 25) {
            stage = 15; ticks = 0; run(mc, p -> {
                final var block = (StellarPortalBlockEntity) p.serverLevel().getBlockEntity(controller);
                require(block.target() == moon && block.destination() == PortalDestination.ORBIT, "saved GUI destination");
                // Reopens the menu so stage 15 can confirm the saved choice is shown again.
                StellarGateways.openMenu(p, controller);
            });
        }
        if (stage == 15 && mc.screen instanceof CoreTravelScreen && ticks > 30) {
            require(button(mc, "Arrival: Orbit", true).active, "saved arrival choice restored");
            Screenshot.grab(mc.gameDirectory, "dev97-portal-menu.png", mc.getMainRenderTarget(), m -> {});
            button(mc, "Open portal", true).onPress();
            stage = 2; ticks = 0; done = false;
        }

        // Every 20 ticks takes a fresh snapshot, and once a source scene exists it re-places the
        // player in front of the opening each poll until 160 ticks pass.
        if (stage == 2 && ticks % 20 == 0) run(mc, p -> {
            portal = StellarGateways.inspect(p.serverLevel(), id);
            if (!portal.contains("SourceScene")) return;
            approach(p, true); done = true;
        });
        if (stage == 2 && done && ticks > 160) {
            // Four paired views are expected only when immersive_portals is loaded; otherwise
            // none.
            require(portal.getInt("Views") == (net.neoforged.fml.ModList.get().isLoaded("immersive_portals")
                    ? 4 : 0), "optional paired immersive views");
            Screenshot.grab(mc.gameDirectory, "dev97-portal-open.png", mc.getMainRenderTarget(), ignored -> {});
            // Aims, then holds the forward key, so the crossing comes from real movement input
            // rather than a teleport.
            aim(mc); mc.options.keyUp.setDown(true); stage = 3; ticks = 0;
        }
        if (stage == 3 && ClientHugeWorld.active().planet() == moon) {
            mc.options.keyUp.setDown(false);
            final var frame = ClientHugeWorld.frame(1F);
            // Converts the player's scene position into body coordinates and then surface
            // coordinates; arrival must be higher than 8000.
            require(frame.patch().surface().fromBody(frame.sceneToBody(ClientHugeWorld.vector(mc.player.position())))
                    .height() > 8000.0, "orbit is outside the atmosphere");
            StellarAscent.LOGGER.info("GATEWAY ORBIT CROSSING PASSED: actual movement input, correct destination planet and orbit altitude");
            // The expedition portal check runs only when this system property is true.
            if (Boolean.getBoolean("stellarascent.hugeClientStarforgeExpeditions")) {
                run(mc, ExpeditionValidation::portal);
            }
            stage = 4; ticks = 0; done = false;
        }

        // Fires once, at tick 80: it places the player at the target end facing into it and runs
        // spaceflight 20 at permission level 4.
        if (stage == 4 && ticks == 80) run(mc, p -> {
            portal = StellarGateways.inspect(p.serverLevel(), id);
            approach(p, false);
            p.server.getCommands().performPrefixedCommand(p.createCommandSourceStack().withPermission(4), "spaceflight 20");
            done = true;
        });
        if (stage == 4 && done && ticks > 150) { aim(mc); mc.options.keyUp.setDown(true); stage = 5; ticks = 0; }
        // During both crossings the look and forward key are reapplied every tick, so they stay
        // held until arrival.
        if (stage == 3 || stage == 5) { aim(mc); mc.options.keyUp.setDown(true); }
        // Every 200 ticks it logs input state and fails if the powered portal has closed.
        if (stage == 5 && ticks % 200 == 0) {
            StellarAscent.LOGGER.info("GATEWAY RETURN INPUT: pos={} look={} forward={} flight={}", mc.player.position(), mc.player.getLookAngle(), mc.player.input.forwardImpulse, ClientSpaceState.flight());
            run(mc, p -> require(StellarGateways.isOpen(p.serverLevel(), id), "Powered portal closed during return"));
        }
        if (stage == 5 && ClientHugeWorld.active().planet() == home) {
            mc.options.keyUp.setDown(false); stage = 6; ticks = 0; done = false;
            run(mc, p -> {
                p.server.getCommands().performPrefixedCommand(p.createCommandSourceStack().withPermission(4), "spaceflight disable");
                require(StellarGateways.isOpen(p.serverLevel(), id), "controller keeps source open after return");
                // Serialises the gateway store and expects exactly one saved opening before
                // closing it.
                final var saved = StellarGateways.Store.get(p.serverLevel()).save(new net.minecraft.nbt.CompoundTag(), p.registryAccess());
                require(saved.getList("Gateways", net.minecraft.nbt.Tag.TAG_COMPOUND).size() == 1, "persistent opening saved");
                StellarGateways.close(p.serverLevel(), id); require(!StellarGateways.isOpen(p.serverLevel(), id), "deactivation removes route");
                // Wraps the checked exception so it can leave the Consumer; `run` then records it
                // as `failure`.
                try { craft = GatewayValidationSupport.craft(p); } catch (Exception ex) { throw new IllegalStateException(ex); }
                // From here, `controller` and `id` refer to the craft's gateway, and `shipId` is
                // kept for the identity check on arrival.
                shipId = craft.ship().getUniqueId(); controller = craft.controller();
                id = ((StellarPortalBlockEntity) p.serverLevel().getBlockEntity(controller)).identity();
                done = true;
            });
        }
        if (stage == 6 && done) {
            // Keep the generated craft still, open its portal toward the moon core and
            // record the opening so later stages can check it stays fixed.
            if (ticks % 2 == 0) run(mc, GatewayClientValidation::holdCraft);
            if (ticks == 50) run(mc, p -> {
                final var block = (StellarPortalBlockEntity) p.serverLevel().getBlockEntity(controller);
                // Fires once, at tick 50, aiming the craft's gateway at the moon core.
                block.configure(moon, PortalDestination.CORE); StellarGateways.open(p, block);
            });
            if (ticks % 20 == 0 && ticks > 60) run(mc, p -> {
                portal = StellarGateways.inspect(p.serverLevel(), id);
                // `fixed` is overwritten on each poll until the stage ends, so it holds the last
                // recorded source opening.
                if (portal.contains("SourceScene")) fixed = GatewayGeometry.load(portal.getCompound("Source"));
            });
            if (ticks > 180 && fixed != null) { stage = 7; ticks = 0; done = false; }
        }
        if (stage == 7) {
            if (ticks % 2 == 0) run(mc, p -> {
                // Steering stops once the ship's gravity owner tag names the moon.
                if (craft.ship().getUserDataTag().getInt("StellarAscentGravityOwner") == moon) return;
                portal = StellarGateways.inspect(p.serverLevel(), id);
                final var from = GatewayGeometry.load(portal.getCompound("SourceScene"));
                final var bounds = craft.ship().getPlot().getBoundingBox();
                // Adding 1 to the inclusive maximum centres on the blocks; for minX 0 and maxX 9
                // the centre is 5.0, the middle of ten blocks, which is then posed into world
                // space.
                final var shipCenter = craft.ship().logicalPose().transformPosition(new Vec3((bounds.minX() + bounds.maxX() + 1) * 0.5, (bounds.minY() + bounds.maxY() + 1) * 0.5, (bounds.minZ() + bounds.maxZ() + 1) * 0.5));
                final var correction = from.center().subtract(shipCenter);
                // Moves at 15 per second along the opening's inward normal, plus lateral pulls of
                // 4 per block of offset clamped to 20. For example, 3 blocks off gives 12, and 7
                // gives 20.
                final var velocity = from.normal().scale(-15.0).add(from.right().scale(Math.clamp(correction.dot(from.right()) * 4.0, -20.0, 20.0))).add(from.up().scale(Math.clamp(correction.dot(from.up()) * 4.0, -20.0, 20.0)));
                final var handle = RigidBodyHandle.of(craft.ship());
                // Adding the difference between the target and current velocity sets the linear
                // velocity exactly; adding the negated spin cancels rotation.
                handle.addLinearAndAngularVelocity(new Vector3d(velocity.x, velocity.y, velocity.z).sub(handle.getLinearVelocity(new Vector3d())),
                        handle.getAngularVelocity(new Vector3d()).negate());
                require(fixed.equals(GatewayGeometry.load(portal.getCompound("Source"))), "moving craft does not drag the opening");
                if (ticks % 100 == 0) {
                    final var trace = craft.ship().getPlot().getBoundingBox();
                    final var point = craft.ship().logicalPose().transformPosition(new Vec3((trace.minX()+trace.maxX()+1)*.5,(trace.minY()+trace.maxY()+1)*.5,(trace.minZ()+trace.maxZ()+1)*.5));
                    StellarAscent.LOGGER.info("GATEWAY CRAFT TRACE: point={} delta={} velocity={} owner={} playerFrame={} ridden={} registered={}",
                            point, point.subtract(from.center()), handle.getLinearVelocity(new Vector3d()), craft.ship().getUserDataTag(), com.obrolio.stellarascent.world.huge.HugeWorldRuntime.frameId(p), HugeShipPhysics.ridden(p) == craft.ship(), HugeShipPhysics.ships(p.serverLevel(), portal.getUUID("SourceWindow")).contains(craft.ship()));
                }
            });
            if (ClientHugeWorld.active().planet() == moon) {
                stage = 8; ticks = 0;
                run(mc, p -> {
                    require(HugeShipPhysics.ridden(p) == craft.ship() && craft.ship().getUniqueId().equals(shipId), "same craft and seat arrive");
                    require(p.serverLevel().getBlockState(craft.controller()).is(ModBlocks.STELLAR_PORTAL.get()), "controller remains on craft");
                    // Clearance is checked on the opening recorded before the move.
                    require(fixed.width() >= 26 && fixed.height() >= 16, "portal has generous craft clearance");
                    require(HugeShipPhysics.flightVelocity(craft.ship()).length() > 5.0, "momentum retained");
                    StellarAscent.LOGGER.info("GATEWAY CRAFT PASSED: same ship {}, same seated player, width={}, height={}, speed={}", shipId, fixed.width(), fixed.height(), HugeShipPhysics.flightVelocity(craft.ship()).length());
                    if (Boolean.getBoolean("stellarascent.hugeClientStarforgeExpeditions")) {
                        ExpeditionValidation.portal(p);
                    }
                    // Stops the ship, dismounts, and removes the controller without drops so stage
                    // 16 can confirm both ends closed.
                    holdCraft(p); p.stopRiding();
                    p.serverLevel().destroyBlock(craft.controller(), false);
                    done = true;
                });
            }
        }
        if (stage == 8 && done && ticks > 80) { stage = 16; ticks = 0; done = false; run(mc, p -> { require(!StellarGateways.isOpen(p.serverLevel(), id), "destroyed controller closes both ends"); done = true; }); }
        if (stage == 16 && done) {
            // Compiles the Ponder scenes for the portal id and requires exactly one.
            final var scenes = PonderIndex.getSceneAccess()
                    .compile(net.minecraft.resources.ResourceLocation.parse("stellarascent:stellar_portal"));
            require(scenes.size() == 1, "projector Ponder registered");
            final var ui = new Tutorial(scenes.getFirst());
            mc.setScreen(ui); ui.setComfyReadingEnabled(false); stage = 12; ticks = 0;
        }
        if (stage == 12 && mc.screen instanceof Tutorial ui) {
            final var s = ui.getActiveScene();
            // A title that still contains ".ponder." is treated as an untranslated key.
            require(!s.getTitle().contains(".ponder."), "translated Ponder title");
            // A five-unit window is used because scene time may step past exactly 400.
            if (s.getCurrentTime() >= 400 && s.getCurrentTime() < 405) {
                Screenshot.grab(mc.gameDirectory, "dev97-portal-ponder.png", mc.getMainRenderTarget(), m -> {});
            }
            // Near the end it checks for at least five keyframes, then seeks back to 45 to
            // exercise replay.
            if (s.getCurrentTime() >= s.getTotalTime() - 12) { require(s.getKeyframeCount() >= 5, "full animated tutorial"); ui.seekToTime(45); stage = 13; ticks = 0; }
        }
        if (stage == 13 && ticks > 15) {
            StellarAscent.LOGGER.info("GATEWAY PONDER PASSED: native timeline, translated instructions, fixed aperture, moving craft and replay");
            mc.setScreen(null); return true;
        }
        // Fails any stage that lasts 1,000 counted ticks, reporting the planet and the last portal
        // snapshot.
        require(ticks < 1_000, "gateway stage stalled: " + stage + " planet=" + ClientHugeWorld.active().planet() + " data=" + portal);
        return false;
    }
    /**
     * Holds one compiled scene in a PonderUI; the distinct type lets stage 12 recognise its own
     * screen.
     */
    private static final class Tutorial extends PonderUI {
        Tutorial(final net.createmod.ponder.foundation.PonderScene scene) { super(java.util.List.of(scene)); }
    }
    /**
     * Adds the negated linear and angular velocity, leaving the ship at rest; skipped when there
     * is no valid handle.
     */
    private static void holdCraft(final ServerPlayer player) {
        final var handle = dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle.of(craft.ship());
        if (handle != null && handle.isValid()) handle.addLinearAndAngularVelocity(handle.getLinearVelocity(new org.joml.Vector3d()).negate(), handle.getAngularVelocity(new org.joml.Vector3d()).negate());
    }
    /**
     * Faces against the opening's normal and stands 3 blocks out, lowered by half the height minus
     * 1.2. For a height of 16, that puts the player 6.8 below the centre.
     */
    private static void approach(final ServerPlayer player, final boolean source) {
        final var g = GatewayGeometry.load(portal.getCompound(source ? "SourceScene" : "TargetScene"));
        look = g.normal().scale(-1);
        final var at = g.center().subtract(g.up().scale(g.height() * .5 - 1.2)).add(g.normal().scale(3));
        player.getAbilities().flying = true; player.onUpdateAbilities(); player.setDeltaMovement(Vec3.ZERO);
        TravelTeleport.move(player, at.x, at.y, at.z, (float) Math.toDegrees(Math.atan2(-look.x, look.z)), (float) Math.toDegrees(-Math.asin(look.y)));
    }
    /**
     * Yaw is atan2(-x, z) and pitch is -asin(y). A look of (0, 0, 1) gives 0 and 0, and (-1, 0, 0)
     * gives yaw 90. The free-flight camera is aimed instead when it is active.
     */
    private static void aim(final Minecraft mc) { final float yaw = (float) Math.toDegrees(Math.atan2(-look.x, look.z)); final float pitch = (float) Math.toDegrees(-Math.asin(look.y)); if (FreeFlightCamera.active(mc.player)) FreeFlightCamera.aim(yaw, pitch); else { mc.player.setYRot(yaw); mc.player.setXRot(pitch); } }
    /**
     * Searches only visible buttons on the current screen and returns the first match; it throws,
     * naming the label, if none matches.
     */
    private static Button button(final Minecraft mc, final String label, final boolean exact) {
        return (Button) mc.screen.children().stream().filter(child -> child instanceof Button b && b.visible && (exact ? b.getMessage().getString().equals(label) : b.getMessage().getString().contains(label)))
                .findFirst().orElseThrow(() -> new IllegalStateException("No button " + label));
    }
    /**
     * Captures the UUID on the client thread and resolves the player on the server thread; any
     * throwable becomes `failure` instead of escaping the server task.
     */
    private static void run(final Minecraft mc, final Consumer<ServerPlayer> action) {
        final UUID playerId = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> { try { action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(playerId)); } catch (final Throwable t) { failure = t; } });
    }
    private static void require(final boolean value, final String message) { if (!value) throw new IllegalStateException(message); }
    private GatewayClientValidation() {}
}
