// Plain stand-in for the host mod com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler: only what this project calls.
package com.simibubi.create.content.redstone.link;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** The link networks of each level, by frequency pair; a network's strength is its strongest sender in range. */
public class RedstoneLinkNetworkHandler {
    /**
     * Fixed at 256 here; Create reads the link range from its server config.
     */
    public static final int RANGE = 256;
    public final AtomicInteger globalPowerVersion = new AtomicInteger();
    private final Map<LevelAccessor, Map<Couple<Frequency>, Set<IRedstoneLinkable>>> connections = new WeakHashMap<>();

    /** A frequency: the item of a stack (its count does not matter). */
    public static class Frequency {
        public static final Frequency EMPTY = new Frequency(ItemStack.EMPTY);
        private final ItemStack stack;
        private final Item item;

        private Frequency(ItemStack stack) { this.stack = stack; this.item = stack.getItem(); }

        public static Frequency of(ItemStack stack) { return stack.isEmpty() ? EMPTY : new Frequency(stack.copyWithCount(1)); }
        public ItemStack getStack() { return stack; }

        @Override public boolean equals(Object o) { return o instanceof Frequency f && Objects.equals(f.item, item); }
        @Override public int hashCode() { return Objects.hashCode(item); }
    }

    public Set<IRedstoneLinkable> getNetworkOf(LevelAccessor level, IRedstoneLinkable member) {
        return connections.computeIfAbsent(level, l -> new HashMap<>()).computeIfAbsent(member.getNetworkKey(), k -> new LinkedHashSet<>());
    }
    public void addToNetwork(LevelAccessor level, IRedstoneLinkable member) { getNetworkOf(level, member).add(member); updateNetworkOf(level, member); }
    public void removeFromNetwork(LevelAccessor level, IRedstoneLinkable member) {
        Set<IRedstoneLinkable> network = getNetworkOf(level, member);
        network.remove(member);
        // Unlike Create, which drops a network once it is empty, this stub keeps the empty set in
        // the map.
        if (!network.isEmpty()) updateNetworkOf(level, network.iterator().next());
        if (member.isListening()) member.setReceivedStrength(0);
    }
    /** Gives each listening member the strongest strength sent by an alive member in range. */
    public void updateNetworkOf(LevelAccessor level, IRedstoneLinkable route) {
        Set<IRedstoneLinkable> network = getNetworkOf(level, route);
        network.removeIf(link -> !link.isAlive());
        globalPowerVersion.incrementAndGet();
        for (IRedstoneLinkable listener : network) {
            if (!listener.isListening()) continue;
            int power = 0;
            for (IRedstoneLinkable sender : network) if (sender != listener && withinRange(sender, listener)) power = Math.max(power, sender.getTransmittedStrength());
            listener.setReceivedStrength(power);
        }
    }
    public static boolean withinRange(IRedstoneLinkable a, IRedstoneLinkable b) {
        BlockPos p = a.getLocation(), q = b.getLocation();
        return p == null || q == null || p.distSqr(q) < (double) RANGE * RANGE;
    }
    /** A level that unloads takes its networks with it. */
    public void onUnloadWorld(LevelAccessor level) { connections.remove(level); }
}
