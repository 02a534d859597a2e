/*
 * Splits Create redstone link networks by ship. A link inside a server sub-level whose user data
 * carries the StellarControlScope UUID shares a network only with links that have the same UUID
 * and the same frequency key in the same level. Networks are made lazily per level, and unload
 * drops all of a level's networks.
 */
package com.obrolio.stellarascent.physics;

import com.simibubi.create.content.redstone.link.IRedstoneLinkable;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

/** Per-ship Create link channels. Without a scope tag, network returns null. */
public final class ContraptionControlChannels {
    public static final String TAG = "StellarControlScope";
    private record Channel(UUID scope, Object frequency) {}
    /**
     * The weak keys let an otherwise unreferenced level be collected. Each set keeps links in
     * insertion order. No synchronization is used.
     */
    private static final Map<Level, Map<Channel, Set<IRedstoneLinkable>>> networks = new WeakHashMap<>();

    public static UUID scope(Level level, BlockPos at) {
        SubLevel body = Sable.HELPER.getContaining(level, at);
        // Positions outside any sub-level, or inside a sub-level that is not a server one, get no
        // scope.
        if (!(body instanceof ServerSubLevel server)) {
            return null;
        }
        CompoundTag data = server.getUserDataTag();
        return data != null && data.hasUUID(TAG) ? data.getUUID(TAG) : null;
    }

    public static Set<IRedstoneLinkable> network(Level level, IRedstoneLinkable link) {
        // The scope is looked up again on every call from the link's current location, so a link
        // that now sits on another ship gets that ship's channel.
        UUID id = scope(level, link.getLocation());
        if (id == null) {
            return null;
        }
        // Channel equality combines the UUID and the frequency key, so the same frequency on two
        // ships gives two separate sets.
        return networks.computeIfAbsent(level, k -> new HashMap<>())
                .computeIfAbsent(new Channel(id, link.getNetworkKey()), k -> new LinkedHashSet<>());
    }

    public static void unload(Level level) {
        networks.remove(level);
    }

    private ContraptionControlChannels() {}
}
