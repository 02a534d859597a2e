/*
 * Gives the local player neutral, six-direction flight inside the huge world's low-gravity seam
 * layers. corridor decides whether the player is in a seam at all. active narrows that to when
 * both seam gravity and the player's gravity are under CONTROL_GRAVITY. When active, travel
 * replaces normal movement with a step from NeutralCorridorMovement and reports velocity to the
 * server. Each client tick, carry also makes the player track the huge body's sub-level while in a
 * corridor.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.SeamMotionPacket;
import com.obrolio.stellarascent.physics.NeutralCorridorMovement;
import com.obrolio.stellarascent.universe.FreeAttitude;
import com.obrolio.stellarascent.world.huge.InteriorLayers;

import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;

import gravitychanger.api.GravityChangerAPI;
import gravitychanger.util.RotationUtil;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3d;

/** Client neutral flight through low-gravity seam corridors. */
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class SeamFlight {
    /**
     * Threshold below which both seam gravity and player gravity must fall for neutral flight.
     */
    public static final double CONTROL_GRAVITY = 0.25;

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void carry(ClientTickEvent.Post event) {
        LocalPlayer p = Minecraft.getInstance().player;
        if (p != null && corridor(p) && ClientHugeWorld.body() != null) {
            ((EntityMovementExtension) p).sable$setTrackingSubLevel(ClientHugeWorld.body());
        }
    }

    public static boolean corridor(Player p) {
        // Only the local player counts; riding, sleeping or spacewalking players are excluded, and
        // so is any world that is not a local huge world.
        if (p != Minecraft.getInstance().player || !ClientHugeWorld.local() || p.isPassenger()
                || p.isSleeping() || ClientSpacewalk.active(p)) {
            return false;
        }
        double h = ClientHugeWorld.altitude(p.position(), 1F);
        // Any seam gravity below full strength (1.0) at the player's altitude counts as inside a
        // corridor.
        return InteriorLayers.seamGravity(h) < 1.0;
    }

    /** Neutral flight applies once both seam and player gravity fall below the control threshold. */
    public static boolean active(Player p) {
        if (!corridor(p)) {
            return false;
        }
        double h = ClientHugeWorld.altitude(p.position(), 1F);
        return InteriorLayers.seamGravity(h) < CONTROL_GRAVITY
                && GravityChangerAPI.getGravityStrength(p) < CONTROL_GRAVITY;
    }

    /**
     * Returns true after moving the player itself; false leaves the player untouched.
     */
    public static boolean travel(Player p, Vec3 input) {
        // Creative flight control, or creative mode with space flight enabled, takes precedence.
        if (!active(p) || CreativeFlightControl.active(p) || p.isCreative()
                && ClientSpaceState.flight().enabled()) {
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        // Jump gives +1 and sneak -1, so holding both cancels out; both read as 0 while a screen
        // is open.
        double vertical = mc.screen == null
                ? (mc.options.keyJump.isDown() ? 1 : 0) - (mc.options.keyShift.isDown() ? 1 : 0) : 0.0;
        Vector3d direction = FreeAttitude.movement(input.x, vertical, input.z);
        // The input becomes a body-relative direction, is rotated by the body pose, and is then
        // mapped into the player's gravity frame before the step.
        SpaceEquipmentClient.bodyPose(p).transform(direction);
        Vec3 old = p.getDeltaMovement();
        Vec3 world = new Vec3(direction.x, direction.y, direction.z);
        Vec3 local = RotationUtil.vecWorldToPlayer(world, GravityChangerAPI.getGravityDirection(p));
        Vec3 motion = NeutralCorridorMovement.step(old, local);
        p.setDeltaMovement(motion);
        p.move(MoverType.SELF, motion);
        // Fall distance is reset each step, so flying builds up no fall distance.
        p.fallDistance = 0f;
        // Velocity is sent every second tick, tagged with the active huge-world session.
        if (p.tickCount % 2 == 0) {
            PacketDistributor.sendToServer(new SeamMotionPacket(
                    ClientHugeWorld.active().session(), p.getDeltaMovement()));
        }
        return true;
    }

    private SeamFlight() {
    }
}
