// Plain stand-in for the host mod dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer: only what this project calls.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.ClientLevelPlot;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import net.minecraft.client.multiplayer.ClientLevel;

import java.util.List;
import java.util.UUID;

public class ClientSubLevelContainer extends SubLevelContainer {
    private final Interpolation interpolation = new Interpolation();

    public ClientSubLevelContainer(ClientLevel level) { super(level, 8); }

    @Override public ClientLevel getLevel() { return (ClientLevel) super.getLevel(); }
    @SuppressWarnings("unchecked")
    @Override public List<ClientSubLevel> getAllSubLevels() { return (List<ClientSubLevel>) super.getAllSubLevels(); }
    @Override public ClientSubLevel getSubLevel(UUID id) { return (ClientSubLevel) super.getSubLevel(id); }

    public Interpolation getInterpolation() { return interpolation; }

    /** The server began tracking the sub-level for this client: it is made here at the same plot slot, with its name and pose. */
    public ClientSubLevel startTracking(SubLevel server) {
        ClientLevelPlot plot = new ClientLevelPlot(this, server.getPlot().getPlotX(), server.getPlot().getPlotZ());
        ClientSubLevel subLevel = new ClientSubLevel(getLevel(), server.getUniqueId(), server.logicalPose(), plot);
        subLevel.setName(server.getName());
        add(subLevel, plot);
        return subLevel;
    }

    /** A pose update: the sub-level moves to the server's pose, its last pose kept for interpolation. */
    public void updatePose(SubLevel server) {
        ClientSubLevel subLevel = getSubLevel(server.getUniqueId());
        if (subLevel == null) return;
        subLevel.updateLastPose();
        subLevel.logicalPose().set(server.logicalPose());
        subLevel.updateBoundingBox();
    }

    /** The server stopped tracking the sub-level for this client: it is removed here. */
    public void stopTracking(UUID id) {
        ClientSubLevel subLevel = getSubLevel(id);
        if (subLevel == null) return;
        removeSubLevel(subLevel, SubLevelRemovalReason.REMOVED);
        if (subLevel.getRenderData() instanceof VanillaChunkedSubLevelRenderData data) data.close();
    }

    /** The client's clock of received server ticks. */
    public static class Interpolation {
        public double mostRecentInterpolationTick;
        private double tickPointer;
        private boolean stopped = true;

        public boolean isStopped() { return stopped; }
        public double getTickPointer() { return tickPointer; }
        public void receiveInfo(int tickLengthMs, int gameTick, boolean stop) {
            mostRecentInterpolationTick = gameTick; tickPointer = gameTick; stopped = stop;
        }
    }
}
