// Plain stand-in for the host mod dev.simulated_team.simulated.content.blocks.rope.strand.client.ClientRopeStrand: only what this project calls.
package dev.simulated_team.simulated.content.blocks.rope.strand.client;

import net.minecraft.world.phys.Vec3;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

/** A rope as the client draws it: its points and its two end positions. */
public class ClientRopeStrand {
    public Vec3 startAttachment, endAttachment;
    private final ObjectArrayList<ClientRopePoint> points = new ObjectArrayList<>();

    public ObjectArrayList<ClientRopePoint> getPoints() { return points; }
}
