// Plain stand-in for the host mod nx.pingwheel.common.core.PingData: only what this project calls.
package nx.pingwheel.common.core;

import net.minecraft.world.phys.Vec3;

import java.util.UUID;

/** A ping: where, on which entity (or none), by whom, its sequence number and dimension. */
public class PingData {
    protected Vec3 pos;
    protected final UUID entity, author;
    protected final int sequence, dimension;

    public PingData(Vec3 pos, UUID entity, UUID author, int sequence, int dimension) {
        this.pos = pos; this.entity = entity; this.author = author; this.sequence = sequence; this.dimension = dimension;
    }
}
