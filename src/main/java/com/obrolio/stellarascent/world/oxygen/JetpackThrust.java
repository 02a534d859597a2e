/*
 * Server handler for one jetpack input packet. A toggle flips the pack and takes over flight when
 * it turns on. Otherwise the attitude is validated and rebroadcast to trackers at most every four
 * ticks. Thrust is then validated and, if all checks pass, spends air, allocates nozzles in body
 * space and applies the world-space force as an impulse. Tick stamps are kept in the player's
 * persistent data.
 */
package com.obrolio.stellarascent.world.oxygen;

import com.obrolio.stellarascent.SpaceData;
import com.obrolio.stellarascent.network.JetpackBurnPacket;
import com.obrolio.stellarascent.network.JetpackInputPacket;
import com.obrolio.stellarascent.network.JetpackPosePacket;
import com.obrolio.stellarascent.network.SpaceNetwork;
import com.obrolio.stellarascent.physics.SpacewalkMomentum;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.huge.HugeShipPhysics;
import com.obrolio.stellarascent.world.huge.HugeSpacewalk;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/** Server-side handling of jetpack input: toggling, pose broadcast and thrust. */
public final class JetpackThrust {
    public static void input(ServerPlayer player, JetpackInputPacket p) {
        if (p.toggle()) {
            SpaceJetpack.toggle(player);
            if (SpaceJetpack.active(player)) ownFlight(player);
            return;
        }
        Quaterniond q = new Quaterniond(p.attitude());
        // Quaternions whose squared length falls outside 0.5..1.5, or that are non-finite, are
        // dropped rather than normalised into an arbitrary rotation.
        if (!q.isFinite() || q.lengthSquared() < 0.5 || q.lengthSquared() > 1.5) return;
        q.normalize();
        long now = player.level().getGameTime();
        CompoundTag data = player.getPersistentData();
        // With a stamp of 100, the next pose goes out at tick 104.
        if (!data.contains("JetPoseTick") || now - data.getLong("JetPoseTick") >= 4L) {
            data.putLong("JetPoseTick", now);
            PacketDistributor.sendToPlayersTrackingEntity(player, new JetpackPosePacket(player.getUUID(), q, p.free()),
                new CustomPacketPayload[0]);
        }
        Vec3 thrust = p.thrust();
        Vec3 turn = p.turn();
        // A limit of 3.01 admits components up to 1, since (1,1,1) has a squared length of 3.
        // Near-zero input is ignored.
        if (!SpacewalkMomentum.finite(thrust) || !SpacewalkMomentum.finite(turn) || thrust.lengthSqr() > 3.01D
                || turn.lengthSqr() > 3.01D || thrust.lengthSqr() + turn.lengthSqr() < 1.0E-8D) return;
        // The pose broadcast above happens even when the pack is off.
        if (!SpaceJetpack.active(player)) return;
        // Outside a cabin, downward thrust is refused where the surroundings are pressurized.
        if (!HugeSpacewalk.cabin(player) && HugeShipPhysics.pressure(player.level(), player.position()) > 0.001 && thrust.y < -0.05) return;
        // Thrust is rotated into the body frame by the inverse attitude.
        Vector3d local = q.transformInverse(new Vector3d(thrust.x, thrust.y, thrust.z));
        // Each body-frame component may be at most 1.01.
        if (Math.max(Math.abs(local.x), Math.max(Math.abs(local.y), Math.abs(local.z))) > 1.01) return;
        // At most one burn per game tick.
        if (data.contains("JetLastBurn") && data.getLong("JetLastBurn") == now) return;
        // Other flight modes are cleared before the impulse.
        ownFlight(player);
        data.putLong("JetLastBurn", now);
        ItemStack pack = player.getItemBySlot(EquipmentSlot.CHEST);
        // One unit of air is spent per accepted burn.
        SpaceJetpack.air(pack, SpaceJetpack.air(pack) - 1);
        Vec3 command = new Vec3(local.x, local.y, local.z);
        // turn is passed as received, without rotation.
        JetpackNozzles.Burn burn = JetpackNozzles.allocate(command, turn);
        Vec3 force = burn.force();
        // The nozzle force is rotated back into world space.
        Vector3d applied = q.transform(new Vector3d(force.x, force.y, force.z));
        UniverseTravel.suitImpulse(player, new Vec3(applied.x, applied.y, applied.z).scale(0.40D));
        // Trackers get the body command and turn for display.
        PacketDistributor.sendToPlayersTrackingEntity(player, new JetpackBurnPacket(player.getUUID(), command, turn),
            new CustomPacketPayload[0]);
    }

    /**
     * Disables the saved space-fly setting and syncs it, then drops ability flight unless the
     * player is in transit.
     */
    private static void ownFlight(ServerPlayer player) {
        SpaceData settings = SpaceData.load(player);
        if (settings.spaceFlyEnabled) {
            settings.spaceFlyEnabled = false;
            settings.save(player);
            SpaceNetwork.syncFlight(player, false);
        }
        if (player.getAbilities().flying && !UniverseTravel.transit(player)) {
            player.getAbilities().flying = false;
            player.onUpdateAbilities();
        }
    }

    private JetpackThrust() {}
}
