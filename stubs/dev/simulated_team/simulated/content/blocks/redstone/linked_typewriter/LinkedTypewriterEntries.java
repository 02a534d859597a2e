// Plain stand-in for the host mod dev.simulated_team.simulated.content.blocks.redstone.linked_typewriter.LinkedTypewriterEntries: only what this project calls.
package dev.simulated_team.simulated.content.blocks.redstone.linked_typewriter;

import com.simibubi.create.Create;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;
import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A typewriter's keys, by GLFW key code, each bound to a frequency pair; a pressed key sends full strength. */
public class LinkedTypewriterEntries {
    /** One bound key: a sender at the typewriter that is on while the key is pressed. */
    public static class KeyboardEntry implements IRedstoneLinkable {
        private final Couple<RedstoneLinkNetworkHandler.Frequency> key;
        private final int glfwKeyCode;
        private final BlockPos pos;
        private boolean active;

        public KeyboardEntry(RedstoneLinkNetworkHandler.Frequency first, RedstoneLinkNetworkHandler.Frequency second, int glfwKeyCode, BlockPos pos) {
            this.key = Couple.create(first, second); this.glfwKeyCode = glfwKeyCode; this.pos = pos;
        }

        public int getGLFWKeyCode() { return glfwKeyCode; }
        public void setActive(boolean active) { this.active = active; }
        @Override public int getTransmittedStrength() { return active ? 15 : 0; }
        @Override public void setReceivedStrength(int power) {}
        @Override public boolean isListening() { return false; }
        @Override public boolean isAlive() { return true; }
        @Override public Couple<RedstoneLinkNetworkHandler.Frequency> getNetworkKey() { return key; }
        @Override public BlockPos getLocation() { return pos; }
    }

    private final Map<Integer, KeyboardEntry> entries = new LinkedHashMap<>();

    public KeyboardEntry getEntry(int key) { return entries.get(key); }
    public List<KeyboardEntry> getEntries() { return new ArrayList<>(entries.values()); }
    public void setKey(int key, KeyboardEntry entry) { entries.put(key, entry); }
    public void deactivateAll() { for (KeyboardEntry e : entries.values()) e.setActive(false); }
    /** Joins every key to its network and tells the networks the keys' strengths. */
    public void updateNetworks(Level level) {
        for (KeyboardEntry e : entries.values()) {
            Create.REDSTONE_LINK_NETWORK_HANDLER.getNetworkOf(level, e).add(e);
            Create.REDSTONE_LINK_NETWORK_HANDLER.updateNetworkOf(level, e);
        }
    }
}
