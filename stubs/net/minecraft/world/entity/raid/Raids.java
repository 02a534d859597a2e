// Plain stand-in for Minecraft's net.minecraft.world.entity.raid.Raids: only what this project calls.
package net.minecraft.world.entity.raid;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

public class Raids extends SavedData {
    private final Map<Integer, Raid> raidMap = new HashMap<>();
    private final ServerLevel level;
    private int nextAvailableID;

    public Raids(ServerLevel level) { this.level = level; }
    public Raid createOrExtendRaid(ServerPlayer player, BlockPos pos) {
        // Only spectators are refused here, but Minecraft also refuses when raids are disabled or
        // no village is near.
        if (player.isSpectator()) return null;
        Raid raid = getNearbyRaid(pos, 9216);
        if (raid == null) { raid = new Raid(++nextAvailableID, level, pos); raidMap.put(raid.getId(), raid); }
        if (!raid.isStarted() || raid.getRaidOmenLevel() < raid.getMaxRaidOmenLevel()) raid.absorbRaidOmen(player);
        setDirty();
        return raid;
    }
    /** Ticks every raid; stopped raids leave. */
    public void tick() {
        for (Raid raid : java.util.List.copyOf(raidMap.values())) raid.tick();
        if (raidMap.values().removeIf(Raid::isStopped)) setDirty();
    }
    public Raid getNearbyRaid(BlockPos pos, int radiusSquared) {
        Raid best = null; double distance = radiusSquared;
        for (Raid raid : raidMap.values()) { double d = raid.getCenter().distSqr(pos); if (!raid.isStopped() && d < distance) { best = raid; distance = d; } }
        return best;
    }
    /**
     * Only the id counter is saved, but Minecraft also writes every raid.
     */
    @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) { tag.putInt("NextAvailableID", nextAvailableID); return tag; }
}
