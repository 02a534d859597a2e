// Plain stand-in for the host mod dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer: only what this project calls.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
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
