// Plain stand-in for Minecraft's net.minecraft.world.entity.raid.Raid: only what this project calls.
package net.minecraft.world.entity.raid;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.levelgen.Heightmap;

public class Raid {
    private final int id;
    private final ServerLevel level;
    private BlockPos center;
    private boolean started, stopped;
    private int raidOmenLevel, groupsSpawned;
    private final Set<Raider> raiders = new HashSet<>();
    /** Where the next wave comes in, found once a wave is due. */
    private Optional<BlockPos> waveSpawnPos = Optional.empty();
    private final ServerBossEvent raidEvent = new ServerBossEvent(Component.literal("Raid"), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10);

    public Raid(int id, ServerLevel level, BlockPos center) { this.id = id; this.level = level; this.center = center; }
    public Raid(ServerLevel level, CompoundTag tag) {
        this.level = level; this.id = tag.getInt("Id");
        started = tag.getBoolean("Started"); stopped = tag.getBoolean("Stopped");
        raidOmenLevel = tag.getInt("BadOmenLevel"); groupsSpawned = tag.getInt("GroupsSpawned");
        center = new BlockPos(tag.getInt("CX"), tag.getInt("CY"), tag.getInt("CZ"));
    }
    /**
     * The patterns lookup is ignored and a plain white banner comes back, but Minecraft's leader
     * banner is the patterned ominous banner.
     */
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

    /** The waves of a raid on the level's difficulty: 3, 5 or 7; none on peaceful. */
    private int getNumGroups() {
        // No bonus wave is added for a raid omen level above 1, unlike Minecraft.
        return switch (level.getDifficulty()) { case EASY -> 3; case NORMAL -> 5; case HARD -> 7; default -> 0; };
    }

    /**
     * One server tick: a raid whose centre is not loaded stops; where entities tick, once a wave is
     * beaten the next one comes at its spawn point, until every wave has come and been beaten.
     */
    public void tick() {
        if (stopped) return;
        if (!level.hasChunkAt(center)) { stopped = true; raidEvent.removeAllPlayers(); return; }
        if (!level.isPositionEntityTicking(center)) return;
        started = true;
        raiders.removeIf(raider -> !raider.isAlive());
        if (!raiders.isEmpty()) return;
        if (groupsSpawned >= getNumGroups()) { stopped = true; raidEvent.removeAllPlayers(); return; }
        if (waveSpawnPos.isEmpty()) waveSpawnPos = Optional.ofNullable(findRandomSpawnPos(groupsSpawned == 0 ? 0 : 1, 20));
        if (waveSpawnPos.isEmpty()) return;
        BlockPos at = waveSpawnPos.get();
        // Each wave here is just two mobs plus one per wave already spawned, alternating pillager
        // and vindicator, but Minecraft picks each wave's raiders per type by wave and difficulty.
        for (int i = 0; i < 2 + groupsSpawned; i++) {
            Raider raider = (i % 2 == 0 ? EntityType.PILLAGER : EntityType.VINDICATOR).create(level);
            if (raider == null) continue;
            raider.moveTo(at.getX() + 0.5D, at.getY(), at.getZ() + 0.5D, 0.0F, 0.0F);
            if (level.addFreshEntity(raider)) raiders.add(raider);
        }
        groupsSpawned++;
        waveSpawnPos = Optional.empty();
    }

    /** A surface point in a ticking chunk on a ring around the centre, 64 blocks out in phase 0 and 32 later; null if no try finds one. */
    private BlockPos findRandomSpawnPos(int phase, int tries) {
        int radius = phase == 0 ? 64 : 32;
        for (int i = 0; i < tries; i++) {
            double angle = level.random.nextDouble() * 2.0D * Math.PI;
            int x = center.getX() + (int) Math.floor(Math.cos(angle) * radius), z = center.getZ() + (int) Math.floor(Math.sin(angle) * radius);
            BlockPos pos = level.getHeightmapPos(Heightmap.Types.WORLD_SURFACE, new BlockPos(x, 0, z));
            if (level.hasChunkAt(pos) && level.isPositionEntityTicking(pos)) return pos;
        }
        return null;
    }

    /**
     * Only these fields are kept, but Minecraft also saves the raid's status and its heroes of the
     * village.
     */
    public CompoundTag save(CompoundTag tag) {
        tag.putInt("Id", id); tag.putBoolean("Started", started); tag.putBoolean("Stopped", stopped);
        tag.putInt("BadOmenLevel", raidOmenLevel); tag.putInt("GroupsSpawned", groupsSpawned);
        tag.putInt("CX", center.getX()); tag.putInt("CY", center.getY()); tag.putInt("CZ", center.getZ());
        return tag;
    }
}
