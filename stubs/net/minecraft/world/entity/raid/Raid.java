// Plain stand-in for Minecraft's net.minecraft.world.entity.raid.Raid: only what this project calls.
package net.minecraft.world.entity.raid;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class Raid {
    private final int id;
    private final ServerLevel level;
    private BlockPos center;
    private boolean started, stopped;
    private int raidOmenLevel, groupsSpawned;
    private final Set<Raider> raiders = new HashSet<>();

    public Raid(int id, ServerLevel level, BlockPos center) { this.id = id; this.level = level; this.center = center; }
    public Raid(ServerLevel level, CompoundTag tag) {
        this.level = level; this.id = tag.getInt("Id");
        started = tag.getBoolean("Started"); stopped = tag.getBoolean("Stopped");
        raidOmenLevel = tag.getInt("BadOmenLevel"); groupsSpawned = tag.getInt("GroupsSpawned");
        center = new BlockPos(tag.getInt("CX"), tag.getInt("CY"), tag.getInt("CZ"));
    }
    public static ItemStack getLeaderBannerInstance(HolderGetter<?> patterns) { return new ItemStack(Items.WHITE_BANNER); }
    public int getId() { return id; }
    public BlockPos getCenter() { return center; }
    public boolean isStarted() { return started; }
    public boolean isStopped() { return stopped; }
    public int getRaidOmenLevel() { return raidOmenLevel; }
    public int getMaxRaidOmenLevel() { return 5; }
    public int getGroupsSpawned() { return groupsSpawned; }
    public int getTotalRaidersAlive() { return (int) raiders.stream().filter(Raider::isAlive).count(); }
    public boolean absorbRaidOmen(ServerPlayer player) {
        MobEffectInstance omen = player.getEffect(MobEffects.RAID_OMEN);
        if (omen == null) return false;
        raidOmenLevel = Math.min(getMaxRaidOmenLevel(), raidOmenLevel + omen.getAmplifier() + 1);
        player.removeEffect(MobEffects.RAID_OMEN);
        return true;
    }
    public CompoundTag save(CompoundTag tag) {
        tag.putInt("Id", id); tag.putBoolean("Started", started); tag.putBoolean("Stopped", stopped);
        tag.putInt("BadOmenLevel", raidOmenLevel); tag.putInt("GroupsSpawned", groupsSpawned);
        tag.putInt("CX", center.getX()); tag.putInt("CY", center.getY()); tag.putInt("CZ", center.getZ());
        return tag;
    }
}
