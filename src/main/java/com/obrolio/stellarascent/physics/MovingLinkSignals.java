/*
 * Recomputes a listening Create link's received strength on the server while scene orbital gravity
 * is active. It compares world-space positions, so links carried on sub-levels are measured where
 * they actually are. The new strength is the strongest signal among live transmitters in the same
 * network within the configured link range.
 */
package com.obrolio.stellarascent.physics;

import com.simibubi.create.Create;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.LinkBehaviour;
import com.simibubi.create.infrastructure.config.AllConfigs;

import dev.ryanhcode.sable.Sable;

import java.util.Set;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Recomputes a Create redstone link receiver's strength from its network while orbital gravity is active. */
public final class MovingLinkSignals {

    public static void refresh(Level level, LinkBehaviour receiver) {
        // On the client, outside orbital gravity, or for a receiver that is not listening or not
        // alive, the strength is left untouched.
        if (level.isClientSide || !SceneOrbitalGravity.active(level)
            || !receiver.isListening() || !receiver.isAlive()) return;
        Set<IRedstoneLinkable> network = Create.REDSTONE_LINK_NETWORK_HANDLER.getNetworkOf(level, receiver);
        Vec3 here = position(level, receiver);
        double range = AllConfigs.server().logistics.linkRange.get();
        // Starting at zero means a network with no transmitter in range sets the received strength
        // to 0.
        int incoming = 0;
        for (IRedstoneLinkable other : network) {
            // Skips the receiver itself, every other listening link, and dead links, so only live
            // transmitters count.
            if (other == receiver || other.isListening() || !other.isAlive()) continue;
            // The squared distance is compared with the squared range, so a transmitter exactly at
            // the range is excluded.
            if (here.distanceToSqr(position(level, other)) >= range * range) continue;
            incoming = Math.max(incoming, other.getTransmittedStrength());
        }
        receiver.newPosition = true;
        receiver.setReceivedStrength(incoming);
    }

    private static Vec3 position(Level level, IRedstoneLinkable link) {
        // The block centre is projected out of any containing sub-level into world coordinates
        // before distances are taken.
        return Sable.HELPER.projectOutOfSubLevel(level, Vec3.atCenterOf(link.getLocation()));
    }

    private MovingLinkSignals() {}
}
