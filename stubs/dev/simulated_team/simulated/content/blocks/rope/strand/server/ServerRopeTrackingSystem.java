// Plain stand-in for the host mod dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerRopeTrackingSystem: only what this project calls.
package dev.simulated_team.simulated.content.blocks.rope.strand.server;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Which players follow which rope of a level: each tick a rope goes to the players that newly need it. */
public class ServerRopeTrackingSystem {
    private final ServerLevel level;
    /** Per rope, the players that hold its data. */
    private final Map<UUID, Set<UUID>> tracking = new HashMap<>();

    public ServerRopeTrackingSystem(ServerLevel level) { this.level = level; }

    /** One tick: players that no longer need a rope are dropped from it, those that newly need it are sent it. */
    public void tick() {
        Set<UUID> live = new HashSet<>();
        for (ServerRopeStrand strand : ServerLevelRopeManager.getOrCreate(level).getAllStrands()) {
            live.add(strand.getUUID());
            List<ServerPlayer> needed = neededPlayers(strand);
            Set<UUID> held = tracking.computeIfAbsent(strand.getUUID(), id -> new HashSet<>());
            held.removeIf(player -> needed.stream().noneMatch(p -> p.getUUID().equals(player)));
            List<ServerPlayer> fresh = needed.stream().filter(p -> !held.contains(p.getUUID())).toList();
            if (!fresh.isEmpty()) sendTrackingData(strand, fresh);
        }
        tracking.keySet().retainAll(live);
    }

    /** The players that hold the rope's data. */
    public Set<UUID> getTrackingPlayers(UUID rope) { return tracking.getOrDefault(rope, Set.of()); }

    /** The players near the rope, while the block entity holding its start is loaded. */
    private List<ServerPlayer> neededPlayers(ServerRopeStrand strand) {
        RopeAttachment start = strand.getAttachment(RopeAttachmentPoint.START);
        if (start == null || level.getBlockEntity(start.blockAttachment()) == null) return List.of();
        return strand.getTrackingPlayers();
    }

    /** The rope's current points go to the players; the sending itself is network, so nothing here. */
    private void sendTrackingData(ServerRopeStrand strand, List<ServerPlayer> players) {
        strand.updatePose();
        for (ServerPlayer player : players) tracking.get(strand.getUUID()).add(player.getUUID());
    }
}
