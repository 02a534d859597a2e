/*
 * Runs one Ender Dragon fight per planet face for End habitats and saves each arena's state (kill
 * flag, dragon UUID, podium height and version) in a level-wide SavedData store. `tick` handles
 * one habitat at a time. It finds or spawns the arena's dragon, binds it to a cached `Fight`,
 * keeps the podium built and updates who sees the boss bar. `finishTick` runs afterwards: it sends
 * queued fountain users into the core, hides the bars of fights untouched for 20 ticks, and ticks
 * dragons that nothing else ticked. On star habitats the arena is marked killed at once, with no
 * fight. `clear` drops all static state.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.world.portal.StellarGateways;

import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.end.EndDragonFight;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public final class EndArena {
    /**
     * Cached fights keyed by `key(habitat)`. Entries stay until `clear()`; a stale fight is only
     * skipped, through its `touched` time.
     */
    private static final Map<String, Fight> fights = new HashMap<>();
    /**
     * Players queued by `enterFountain` and drained by `finishTick`. `putIfAbsent` keeps the first
     * habitat queued in a tick.
     */
    private static final Map<UUID, HugeWorldRuntime.Habitat> exits = new HashMap<>();

    /** Saved dragon-fight records, one compound per arena key. */
    public static final class Store extends SavedData {
        /**
         * Each arena's compound is handed out by `arena()` as the same tag object, so callers edit
         * saved data in place and must call `setDirty` themselves.
         */
        final CompoundTag arenas;

        Store() { this(new CompoundTag()); }

        Store(CompoundTag tag) { arenas = tag; }

        /**
         * Loads the "Arenas" compound saved under the data name "stellar_end_fights".
         * `computeIfAbsent` returns the instance already held by the level's data storage, so
         * repeated calls share one store.
         */
        static Store get(ServerLevel level) {
            return level.getDataStorage().computeIfAbsent(
                    new SavedData.Factory<>(Store::new, (t, r) -> new Store(t.getCompound("Arenas")), null),
                    "stellar_end_fights");
        }

        /**
         * The first lookup of a key inserts an empty compound but does not mark the store dirty.
         */
        CompoundTag arena(String key) {
            if (!arenas.contains(key)) arenas.put(key, new CompoundTag());
            return arenas.getCompound(key);
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            // Writes the same compound that was loaded, so the arena tags passed out earlier are
            // what get saved.
            tag.put("Arenas", arenas);
            return tag;
        }
    }

    /**
     * True when the dragon's persistent data holds a "StellarArena" entry.
     */
    public static boolean managed(EnderDragon dragon) {
        return dragon.getPersistentData().contains("StellarArena");
    }

    /**
     * Joins planet and patch face with a colon, so every habitat on the same planet face shares
     * one fight and one saved record.
     */
    static String key(HugeWorldRuntime.Habitat habitat) {
        return habitat.planet() + ":" + habitat.frame().patch().face();
    }

    /**
     * False once the arena is killed. Otherwise true if no dragon UUID is recorded yet or the
     * given UUID is the recorded one.
     */
    static boolean restoreAllowed(ServerLevel level, HugeWorldRuntime.Habitat habitat, UUID dragon) {
        CompoundTag state = Store.get(level).arena(key(habitat));
        if (state.getBoolean("Killed")) return false;
        return !state.hasUUID("Dragon") || state.getUUID("Dragon").equals(dragon);
    }

    /** Whether this is an End habitat that is not on a star. */
    public static boolean nearby(HugeWorldRuntime.Habitat habitat) {
        return habitat.end() && !HugeEcology.star(habitat.planet());
    }

    /** Starts and steers the patch-local fight. */
    static void tick(ServerLevel source, HugeWorldRuntime.Habitat habitat) {
        // A star's End habitat never gets a fight. It is flagged killed, its podium is kept built,
        // and defeat is reported on each call.
        if (habitat.end() && HugeEcology.star(habitat.planet())) {
            CompoundTag state = Store.get(source).arena(key(habitat));
            state.putBoolean("Killed", true);
            repairPodium(source, habitat, state);
            CoreNetwork.defeated(source, habitat.planet(), habitat.frame().patch().face(), podiumY(source, habitat));
            return;
        }
        if (!nearby(habitat)) return;
        String key = key(habitat);
        Store store = Store.get(source);
        CompoundTag state = store.arena(key);
        // The fight is created once per key and keeps the arena compound. `h` is refreshed on each
        // call because the habitat object passed in may differ. `touched` marks the fight active
        // for 20 ticks in `finishTick` and `height`.
        Fight fight = fights.computeIfAbsent(key, ignored -> new Fight(source, habitat, state));
        fight.h = habitat;
        fight.touched = source.getGameTime();

        List<EnderDragon> visibleDragons = HugeEcology.residents(habitat).stream()
                .filter(entity -> entity instanceof EnderDragon).map(entity -> (EnderDragon) entity).toList();
        // Prefers the cached dragon while it is still in the world. Otherwise it takes the first
        // visible resident dragon whose UUID matches the recorded one, or any dragon if none is
        // recorded yet.
        EnderDragon dragon = fight.dragon != null && !fight.dragon.isRemoved() ? fight.dragon
                : visibleDragons.stream()
                        .filter(candidate -> !state.hasUUID("Dragon") || candidate.getUUID().equals(state.getUUID("Dragon")))
                        .findFirst().orElse(null);
        // Every other dragon in the habitat is released from the arena, so only one dragon belongs
        // to it.
        for (EnderDragon candidate : visibleDragons) {
            if (candidate != dragon) HugeEcology.forgetArenaDragon(source, candidate);
        }

        repairPodium(source, habitat, state);
        // A killed arena keeps reporting defeat and keeps its bar empty, and nothing below runs.
        if (state.getBoolean("Killed")) {
            CoreNetwork.defeated(source, habitat.planet(), habitat.frame().patch().face(), podiumY(source, habitat));
            fight.bar.removeAllPlayers();
            return;
        }
        if (dragon == null) {
            UUID remembered = state.hasUUID("Dragon") ? state.getUUID("Dragon") : null;
            // If the recorded dragon still exists in the ecology store but is not visible here, no
            // replacement is spawned. This prevents duplicates while that dragon is unloaded.
            if (remembered != null && HugeEcology.Store.get(source).creatures.containsKey(remembered)) return;
            // The spawn point is body position (0, 84, 0), 20 above this centre, converted to
            // scene coordinates.
            BlockPos centre = new BlockPos(0, 64, 0);
            dragon = EntityType.ENDER_DRAGON.create(source);
            if (dragon == null) return;
            Vector3d at = habitat.frame().bodyToScene(habitat.bodyPoint(centre.above(20)));
            dragon.moveTo(at.x, at.y, at.z, 0, 0);
            HugeEcology.attachArenaDragon(dragon, habitat);
            ((ArenaDragonIdentity) dragon).stellarAscent$arena(key);
            // If adding fails, the UUID is never recorded, so a later call tries the spawn again.
            if (!source.addFreshEntity(dragon)) return;
            dragon.getPhaseManager().setPhase(EnderDragonPhase.HOLDING_PATTERN);
        }

        fight.dragon = dragon;
        // The UUID is written and the store dirtied only when the bound dragon changes, not on
        // every tick.
        if (!state.hasUUID("Dragon") || !state.getUUID("Dragon").equals(dragon.getUUID())) {
            state.putUUID("Dragon", dragon.getUUID());
            store.setDirty();
        }
        ((ArenaDragonIdentity) dragon).stellarAscent$arena(key);
        // Routes the dragon's fight callbacks, such as `setDragonKilled` and the crystal count, to
        // this arena's `Fight`.
        dragon.setDragonFight(fight);
        ((EntityMovementExtension) dragon).sable$setTrackingSubLevel(null);

        BlockPos center = centre(habitat);
        // The fight origin is the podium centre in scene space. When it moves, for example after
        // the podium is relocated, the path is cleared and the current phase restarted so the
        // dragon steers around the new centre.
        if (!dragon.getFightOrigin().equals(center)) {
            dragon.setFightOrigin(center);
            ((DragonPath) dragon).stellarAscent$resetPath();
            dragon.getPhaseManager().getCurrentPhase().begin();
        }

        // Keep the chunks around the dragon loaded.
        if (source.getGameTime() % 10L == 0) {
            BlockPos pos = dragon.blockPosition();
            // Renewed every 10 game ticks: a radius-2 region ticket at the dragon's current chunk,
            // so the chunks follow the dragon as it flies.
            source.getChunkSource().addRegionTicket(TicketType.PORTAL, new ChunkPos(pos), 2, pos, true);
        }
        fight.updateDragon(dragon);
        // While health is at zero, the core preview is prepared every 20 game ticks.
        if (dragon.getHealth() <= 0 && source.getGameTime() % 20L == 0) {
            CoreNetwork.prepareCorePreview(source, habitat.planet());
        }

        // Viewers are the players whose current End habitat has this arena's key. The bar is taken
        // from everyone else and given to them. Iterating over a copy lets `removePlayer` change
        // the bar's player set safely.
        java.util.Set<ServerPlayer> viewers = new HashSet<>();
        for (ServerPlayer player : source.players()) {
            HugeWorldRuntime.Habitat current = HugeWorldRuntime.habitat(player);
            if (current != null && current.end() && key(current).equals(key)) viewers.add(player);
        }
        for (ServerPlayer player : List.copyOf(fight.bar.getPlayers())) {
            if (!viewers.contains(player)) fight.bar.removePlayer(player);
        }
        viewers.forEach(fight.bar::addPlayer);
    }

    /** Queues a core exit when a player reaches the podium's fountain. */
    public static boolean enterFountain(ServerPlayer player, BlockPos position) {
        HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(player);
        if (habitat == null || !habitat.end()) return false;
        BlockPos centre = habitat.plot(new BlockPos(0, podiumY(player.serverLevel(), habitat), 0));
        if (position.getY() != centre.getY() || position.distSqr(centre) > 16) return false;
        if (!player.isOnPortalCooldown()) exits.putIfAbsent(player.getUUID(), habitat);
        return true;
    }

    static void finishTick(ServerLevel source) {
        // Iterates over a copy because `enterCore` may move the player out of this level.
        for (ServerPlayer player : List.copyOf(source.players())) {
            HugeWorldRuntime.Habitat habitat = exits.remove(player.getUUID());
            if (habitat == null) continue;
            // Cooldown is set before entering the core so `enterFountain` does not queue the
            // player again straight away.
            player.setPortalCooldown();
            CoreNetwork.enterCore(player, habitat);
        }
        for (Fight fight : fights.values()) {
            // A fight not touched in the last 20 game ticks gets an empty bar, and its dragon is
            // not ticked.
            if (fight.touched < source.getGameTime() - 20L) {
                fight.bar.removeAllPlayers();
                continue;
            }
            // Tick the dragon ourselves if nothing else ticked it since the last round.
            EnderDragon dragon = fight.dragon;
            if (dragon != null && !dragon.isRemoved()) {
                // If `tickCount` has not moved since the previous `finishTick`, no other tick ran
                // the dragon, so it is ticked here unless the tick-rate manager has frozen it.
                // Recording the count afterwards sets up the next check.
                if (fight.lastDragonTick == dragon.tickCount && !source.tickRateManager().isEntityFrozen(dragon)) {
                    source.guardEntityTick(source::tickNonPassenger, dragon);
                }
                fight.lastDragonTick = dragon.tickCount;
            }
        }
        CoreNetwork.tick(source);
        StellarGateways.tick(source);
    }

    /**
     * Converts the podium's body position (0, podiumY, 0) into scene space, then takes the block
     * containing that point. The podium height is read through the scene body's level.
     */
    public static BlockPos centre(HugeWorldRuntime.Habitat habitat) {
        Vector3d scene = habitat.frame().bodyToScene(habitat.bodyPoint(
                new BlockPos(0, podiumY(habitat.scene().body().getLevel(), habitat), 0)));
        return net.minecraft.core.BlockPos.containing(scene.x, scene.y, scene.z);
    }

    /** Surface height of an active arena patch at the given column, or null outside any arena. */
    public static BlockPos height(Level level, BlockPos position) {
        if (!(level instanceof ServerLevel)) return null;
        for (Fight fight : fights.values()) {
            if (fight.level != level || fight.touched < level.getGameTime() - 20L) continue;
            BlockPos center = centre(fight.h);
            if (Math.abs(position.getX() - center.getX()) > 128
                    || Math.abs(position.getZ() - center.getZ()) > 128) continue;
            if (position.getX() == center.getX() && position.getZ() == center.getZ()) return center.above(4);

            HugeWorldRuntime.Habitat habitat = fight.h;
            BlockPos source = habitat.source(new Vec3(
                    position.getX() + 0.5D, center.getY(), position.getZ() + 0.5D));
            for (int y = 144; y >= 0; y--) {
                BlockPos plot = new BlockPos(source.getX(), y, source.getZ());
                if (habitat.loaded(plot) && !level.getBlockState(habitat.plot(plot)).isAir()) {
                    Vector3d scene = habitat.frame().bodyToScene(habitat.bodyPoint(plot.above()));
                    return new BlockPos(position.getX(), (int) Math.floor(scene.y), position.getZ());
                }
            }
            return new BlockPos(position.getX(), center.getY(), position.getZ());
        }
        return null;
    }

    private static void podium(ServerLevel source, HugeWorldRuntime.Habitat habitat, boolean open, boolean egg) {
        // Deferred through `prepareArrival`. Step one fills end stone under the disk, downward
        // from 2 below the podium, for at most 23 blocks, stopping at the first non-air block.
        habitat.scene().prepareArrival(() -> {
        BlockPos c = new BlockPos(0, podiumY(source, habitat), 0);
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                // Keeps columns with x²+z² ≤ 12: (3, 1) gives 10 and is filled, while (3, 2) gives
                // 13 and is skipped.
                if (x * x + z * z > 12) continue;
                for (int y = -2; y >= -24; y--) {
                    BlockPos plot = habitat.plot(c.offset(x, y, z));
                    if (!source.getBlockState(plot).isAir()) break;
                    source.setBlock(plot, Blocks.END_STONE.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
        // Step two rebuilds layers -1..3 within radius 3.5. It places a bedrock floor, and a
        // bedrock ring at layer 0 beyond radius 2.5 with portal or air inside. Layers 1..3 become
        // air, and the centre column is a bedrock pillar throughout. For example, (2, 2) has
        // radius 2.83 and becomes ring, while (2, 1) has radius 2.24 and becomes portal.
        for (int x = -4; x <= 4; x++) for (int z = -4; z <= 4; z++) for (int y = -1; y <= 3; y++) {
            double radius = Math.sqrt(x * x + z * z);
            if (radius > 3.5D) continue;
            BlockState state = Blocks.AIR.defaultBlockState();
            if (y == -1) state = Blocks.BEDROCK.defaultBlockState();
            else if (y == 0) {
                state = radius > 2.5D ? Blocks.BEDROCK.defaultBlockState()
                        : open ? Blocks.END_PORTAL.defaultBlockState() : Blocks.AIR.defaultBlockState();
            }
            if (x == 0 && z == 0) state = Blocks.BEDROCK.defaultBlockState();
            source.setBlock(habitat.plot(c.offset(x, y, z)), state, Block.UPDATE_ALL);
        }
        // Each torch sits beside the pillar facing away from it, so it hangs on the pillar's side.
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            source.setBlock(habitat.plot(c.above(2).relative(direction)),
                    Blocks.WALL_TORCH.defaultBlockState()
                            .setValue(WallTorchBlock.FACING, direction),
                    Block.UPDATE_ALL);
        }
        // The egg sits just on top of the pillar, whose bedrock runs from layer 0 to 3.
        if (egg) source.setBlock(habitat.plot(c.above(4)), Blocks.DRAGON_EGG.defaultBlockState(), Block.UPDATE_ALL);
        });
    }

    public static int podiumY(ServerLevel source, HugeWorldRuntime.Habitat habitat) {
        CompoundTag state = Store.get(source).arena(key(habitat));
        // Height 64 is used until the relocation step records "PodiumY".
        return state.contains("PodiumY") ? state.getInt("PodiumY") : 64;
    }

    /** Moves the podium onto the end stone surface once, then rebuilds it whenever it is damaged. */
    private static void repairPodium(ServerLevel source, HugeWorldRuntime.Habitat habitat, CompoundTag state) {
        // Runs only on game ticks that are multiples of 20.
        if (source.getGameTime() % 20L != 0L) return;
        // One-time relocation, guarded by "PodiumVersion" < 2. It finds the highest end stone
        // among columns with x²+z² ≤ 20, scanning y 144 down to 0. Any unloaded plot abandons the
        // attempt until a later call, and finding no end stone does the same.
        if (state.getInt("PodiumVersion") < 2) {
            int top = -1;
            for (int x = -4; x <= 4; x++) for (int z = -4; z <= 4; z++) {
                if (x * x + z * z > 20) continue;
                for (int y = 144; y >= 0; y--) {
                    BlockPos plot = new BlockPos(x, y, z);
                    if (!habitat.loaded(plot)) return;
                    if (source.getBlockState(habitat.plot(plot)).is(Blocks.END_STONE)) {
                        top = Math.max(top, y);
                        break;
                    }
                }
            }
            if (top < 0) return;
            int oldTop = podiumY(source, habitat);
            // An egg on the old podium is remembered so the rebuild restores it.
            if (source.getBlockState(habitat.plot(new BlockPos(0, oldTop + 4, 0))).is(Blocks.DRAGON_EGG)) {
                state.putBoolean("RepairEgg", true);
            }
            // When the height changes, old podium blocks (bedrock, portal, torch, egg) in layers
            // -1..4 at the old height are cleared.
            if (oldTop != top + 1) {
                habitat.scene().prepareArrival(() -> {
                    for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++) {
                        if (x * x + z * z > 12) continue;
                        for (int y = -1; y <= 4; y++) {
                            BlockPos plot = habitat.plot(new BlockPos(x, oldTop + y, z));
                            BlockState old = source.getBlockState(plot);
                            if (old.is(Blocks.BEDROCK) || old.is(Blocks.END_PORTAL) || old.is(Blocks.WALL_TORCH)
                                    || old.is(Blocks.DRAGON_EGG)) {
                                source.setBlock(plot, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                            }
                        }
                    }
                });
            }
            // For example, top end stone at 60 gives "PodiumY" 61, so the bedrock floor at layer
            // -1 replaces that end stone. Clearing "Podium" forces the rebuild below.
            state.putInt("PodiumY", top + 1);
            state.putBoolean("Podium", false);
            Store.get(source).setDirty();
            state.putInt("PodiumVersion", 2);
        }
        BlockPos c = new BlockPos(0, podiumY(source, habitat), 0);
        // Damage is checked only when both corners of the podium box are loaded.
        if (!habitat.loaded(c.offset(-4, -1, -4)) || !habitat.loaded(c.offset(4, 4, 4))) return;
        boolean intact = true;
        // Intact means all of the following: a bedrock floor under the x²+z² ≤ 12 disk; a bedrock
        // ring at layer 0 where x²+z² > 6, which is the same set of blocks as radius > 2.5; no end
        // stone in layers 0..3; and a bedrock pillar. Portal blocks and torches are not checked.
        for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++) {
            if (x * x + z * z > 12) continue;
            intact &= source.getBlockState(habitat.plot(c.offset(x, -1, z))).is(Blocks.BEDROCK);
            if (x * x + z * z > 6) intact &= source.getBlockState(habitat.plot(c.offset(x, 0, z))).is(Blocks.BEDROCK);
            for (int y = 0; y <= 3; y++) intact &= !source.getBlockState(habitat.plot(c.offset(x, y, z))).is(Blocks.END_STONE);
        }
        for (int y = 0; y <= 3; y++) {
            intact &= source.getBlockState(habitat.plot(c.above(y))).is(Blocks.BEDROCK);
        }
        // The podium is rebuilt if it was never built or is damaged. The portal opens only after a
        // kill, and the egg is placed only when "RepairEgg" was set; that flag is consumed here.
        if (!state.getBoolean("Podium") || !intact) {
            podium(source, habitat, state.getBoolean("Killed"), state.getBoolean("RepairEgg"));
            state.remove("RepairEgg");
            state.putBoolean("Podium", true);
            Store.get(source).setDirty();
        }
    }

    static void clear() {
        // Removes every bar's players before the fights are dropped, so no player keeps a bar that
        // will never update again.
        fights.values().forEach(fight -> fight.bar.removeAllPlayers());
        fights.clear();
        exits.clear();
        CoreNetwork.clear();
    }

    /**
     * Subclasses `EndDragonFight` so the dragon can report to this arena. It is built with the
     * default data and the level seed, and the vanilla `tick` is left empty.
     */
    private static final class Fight extends EndDragonFight {
        final ServerLevel level;
        HugeWorldRuntime.Habitat h;
        final CompoundTag state;
        EnderDragon dragon;
        long touched;
        /**
         * Starts at -1 so the first `finishTick` never matches a real `tickCount`, and so never
         * ticks the dragon twice.
         */
        int lastDragonTick = -1;
        final ServerBossEvent bar = new ServerBossEvent(Component.translatable("entity.minecraft.ender_dragon"),
                BossEvent.BossBarColor.PINK, BossEvent.BossBarOverlay.PROGRESS);

        Fight(ServerLevel source, HugeWorldRuntime.Habitat habitat, CompoundTag state) {
            super(source, source.getSeed(), EndDragonFight.Data.DEFAULT);
            this.level = source;
            this.h = habitat;
            this.state = state;
            this.bar.setPlayBossMusic(true);
        }

        /**
         * Updates apply only to the bound dragon. Progress is health over max health clamped to
         * 0..1, for example 100/200 gives 0.5.
         */
        public void updateDragon(EnderDragon candidate) {
            if (dragon != candidate) return;
            bar.setProgress(Math.clamp(candidate.getHealth() / candidate.getMaxHealth(), 0.0F, 1.0F));
            bar.setName(candidate.getDisplayName());
        }

        /**
         * Counts living end crystals in a box that reaches 144 blocks beyond the podium centre on
         * each axis.
         */
        public int getCrystalsAlive() {
            return (int) level.getEntitiesOfClass(EndCrystal.class,
                    new AABB(centre(h)).inflate(144.0)).stream().filter(crystal -> crystal.isAlive()).count();
        }

        public boolean hasPreviouslyKilledDragon() {
            return state.getBoolean("Killed");
        }

        @Override
        public void setDragonKilled(EnderDragon killed) {
            // Only the bound dragon's first death counts. It saves the kill, drops the dragon from
            // the ecology store, rebuilds the podium with an open portal and an egg, and reports
            // the defeat.
            if (killed != dragon || state.getBoolean("Killed")) return;
            state.putBoolean("Killed", true);
            Store.get(level).setDirty();
            bar.removeAllPlayers();
            HugeEcology.Store.get(level).remove(killed.getUUID());
            podium(level, h, true, true);
            CoreNetwork.defeated(level, h.planet(), h.frame().patch().face(), podiumY(level, h));
        }

        @Override
        public void tick() {
            // Arena fights are driven from EndArena.tick instead.
        }
    }

    /** Lets the arena clear a dragon's current flight path. */
    public interface DragonPath {
        void stellarAscent$resetPath();
    }

    private EndArena() {
    }
}
