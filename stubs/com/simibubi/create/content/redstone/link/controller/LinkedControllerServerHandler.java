// Plain stand-in for the host mod com.simibubi.create.content.redstone.link.controller.LinkedControllerServerHandler: only what this project calls.
package com.simibubi.create.content.redstone.link.controller;

import com.simibubi.create.Create;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;
import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

/** The buttons held on players' linked controllers: each pressed frequency sends full strength until released or timed out. */
public class LinkedControllerServerHandler {
    public static final int TIMEOUT = 30;
    public static final Map<LevelAccessor, Map<UUID, Collection<ManualFrequencyEntry>>> receivedInputs = new WeakHashMap<>();

    /** One held button: a sender at the controller's position that stays alive while its timeout lasts. */
    public static class ManualFrequencyEntry implements IRedstoneLinkable {
        private final Couple<RedstoneLinkNetworkHandler.Frequency> key;
        private BlockPos pos;
        private int timeout = TIMEOUT;

        public ManualFrequencyEntry(BlockPos pos, Couple<RedstoneLinkNetworkHandler.Frequency> key) { this.pos = pos; this.key = key; }

        public void updatePosition(BlockPos pos) { this.pos = pos; timeout = TIMEOUT; }
        public void decrement() { timeout--; }
        @Override public int getTransmittedStrength() { return isAlive() ? 15 : 0; }
        @Override public void setReceivedStrength(int power) {}
        @Override public boolean isListening() { return false; }
        @Override public boolean isAlive() { return timeout > 0; }
        @Override public Couple<RedstoneLinkNetworkHandler.Frequency> getNetworkKey() { return key; }
        @Override public BlockPos getLocation() { return pos; }
    }

    /** Ages every held button by one tick; a button that times out leaves its network. */
    public static void tick(LevelAccessor level) {
        Map<UUID, Collection<ManualFrequencyEntry>> map = receivedInputs.get(level);
        if (map == null) return;
        for (Collection<ManualFrequencyEntry> entries : map.values())
            entries.removeIf(e -> { e.decrement(); if (e.isAlive()) return false; Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, e); return true; });
    }

    public static void receivePressed(LevelAccessor level, BlockPos pos, UUID player, List<Couple<RedstoneLinkNetworkHandler.Frequency>> frequencies, boolean pressed) {
        Collection<ManualFrequencyEntry> entries = receivedInputs.computeIfAbsent(level, l -> new HashMap<>()).computeIfAbsent(player, p -> new ArrayList<>());
        for (Couple<RedstoneLinkNetworkHandler.Frequency> key : frequencies) {
            ManualFrequencyEntry entry = entries.stream().filter(e -> e.getNetworkKey().equals(key)).findFirst().orElse(null);
            if (pressed) {
                if (entry == null) { entry = new ManualFrequencyEntry(pos, key); entries.add(entry); Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, entry); }
                else { entry.updatePosition(pos); Create.REDSTONE_LINK_NETWORK_HANDLER.updateNetworkOf(level, entry); }
            } else if (entry != null) {
                // The entry leaves its network at once, whereas Create's handler only zeroes the
                // timeout and lets the next tick remove the entry.
                entries.remove(entry);
                entry.timeout = 0;
                Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, entry);
            }
        }
    }
}
