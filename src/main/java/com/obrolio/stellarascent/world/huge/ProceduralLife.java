/*
 * Gives mobs per-planet trait profiles, and runs the large whales and planet-eating worms plus
 * command-spawned procedural aliens. profile derives a cached Profile from each planet's
 * environment seed. joined and apply write traits into a freshly spawned mob's persistent data,
 * and tick enforces them every server tick for habitat residents and spawns worldbreaker ravagers.
 * syncCreatures, called from tick, restores stored creatures, creates the natives of each nearby
 * system once, drops dead or foreign ones, and streams snapshots to every player, reframing whale
 * positions for each viewer. Static maps hold profiles, last positions, live creatures, handled
 * systems and viewers; the last three are cleared when the server stops.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.network.StellarCreaturePacket;
import com.obrolio.stellarascent.universe.OrbitalGravity;
import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.ProceduralUniverse;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.ModEntities;
import com.obrolio.stellarascent.world.PlanetBlockCoordinates;
import com.obrolio.stellarascent.world.genetics.Genomes;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SplittableRandom;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3d;

/**
 * All handlers are static and share the maps below. Only profile is synchronized, because even a
 * cache hit reorders the access-ordered cache map.
 */
@EventBusSubscriber(modid = "stellarascent")
public final class ProceduralLife {
    /**
     * Per-planet traits. The booleans switch single behaviours, the two doubles are scale
     * attribute values where 1.0 means the mob is left alone, and epithet prefixes abomination
     * names.
     */
    public record Profile(boolean headless, boolean friendlyWardens, boolean noTeleportEndermen,
                          boolean flyingUndead, double silverfishScale, double skeletonScale,
                          boolean abominations, boolean tameAny, boolean tradeAny, boolean rideAny,
                          boolean spaceWhales, boolean worldBreaker, String epithet) {
        /**
         * Returns the shared VANILLA instance. apply detects it by identity, so an equal-looking
         * profile built elsewhere is not skipped the same way.
         */
        static Profile vanilla() { return VANILLA; }
    }
    private static final Profile VANILLA = new Profile(false, false, false, false, 1.0, 1.0,
            false, false, false, false, false, false, "Vanilla fauna");
    /**
     * Access-ordered LRU: each get or computeIfAbsent moves the planet to the end, and an insert
     * that grows the map past 256 entries evicts the least recently used profile, which create
     * rebuilds identically on the next request.
     */
    private static final Map<Integer, Profile> CACHE = new LinkedHashMap<>(128, .75f, true) {
        protected boolean removeEldestEntry(Map.Entry<Integer, Profile> e) { return size() > 256; }
    };
    /**
     * Keys in the mob's persistent data. RIDE enables shift-riding in interact, OWNER records a
     * keeper, and BREAKER and EATER make tick destroy blocks around the mob.
     */
    private static final String TRAIT = "StellarLifeTrait", OWNER = "StellarLifeOwner", RIDE = "StellarLifeRideable",
            BREAKER = "StellarLifeWorldBreaker", EATER = "StellarLifePlanetEater";
    /**
     * Last seen position of each habitat resident, refreshed every tick. Access-ordered and capped
     * at 1024, so the stalest UUID is evicted first, and a teleport-barred mob that lost its entry
     * is re-recorded without a snap-back.
     */
    private static final Map<UUID, Vec3> LAST_POSITION = new LinkedHashMap<>(512, .75f, true) {
        protected boolean removeEldestEntry(Map.Entry<UUID, Vec3> e) { return size() > 1024; }
    };
    /**
     * Live whales and worms by UUID, in insertion order. joined and materializeNatives add to it,
     * the store's restore fills it, syncCreatures prunes it, and stopped clears it.
     */
    private static final Map<UUID, Mob> SPECTACLE_CREATURES = new LinkedHashMap<>();
    /**
     * Systems whose natives were already considered in this server run; add returning false makes
     * materializeNatives skip the system.
     */
    private static final Set<Integer> NATIVE_SYSTEMS = new HashSet<>();

    /** Players that have already received the roster of absent natives. */
    private static final Set<UUID> NATIVE_VIEWERS = new HashSet<>();


    public static synchronized Profile profile(int planet) {
        // computeIfAbsent calls create only for planets not in the cache; a result is a function
        // of the planet's registry entry alone.
        return CACHE.computeIfAbsent(planet, ProceduralLife::create);
    }
    private static Profile create(int planet) {
        UniverseRegistry.Entry entry = UniverseRegistry.entry(planet);
        // The planet named Aster always keeps vanilla fauna.
        if (entry.spec().name().equals("Aster")) return Profile.vanilla();
        PlanetEnvironment env = PlanetEnvironment.of(entry.spec());
        // This airless profile has all traits off but is a separate instance with its own epithet,
        // so apply does not skip it by identity; it is inert only because every flag is false and
        // both scales are 1.0.
        if (env.airless()) return new Profile(false, false, false, false, 1.0, 1.0,
                false, false, false, false, false, false, "Lifeless vacuum");
        // Draws come in a fixed order from a stream seeded by the environment seed, so a planet
        // always gets the same profile; inserting or reordering a draw changes the profile of
        // every planet.
        SplittableRandom r = new SplittableRandom(ProceduralUniverse.mix(env.seed() ^ 0x4c4946455f534545L));
        // Independent rolls out of 100: 18 headless, 9 friendly wardens, 15 teleport-barred
        // endermen, 22 flying undead.
        boolean headless = r.nextInt(100) < 18, friendly = r.nextInt(100) < 9,
                noTeleport = r.nextInt(100) < 15, flight = r.nextInt(100) < 22;
        // 12% of planets get silverfish scaled between 4 and 20, and 8% get skeletons scaled
        // between 0.1 and 0.45; the rest keep exactly 1.0, which apply treats as no change.
        double silverfish = r.nextInt(100) < 12 ? r.nextDouble(4.0, 20.0) : 1.0,
                skeleton = r.nextInt(100) < 8 ? r.nextDouble(.1, .45) : 1.0;
        // Whales roll 12 in 1000 (1.2%) and worldbreakers 2 in 100000 (0.002%), the two rarest
        // traits.
        boolean abomination = r.nextInt(100) < 7, tame = r.nextInt(100) < 11, trade = r.nextInt(100) < 12,
                ride = r.nextInt(100) < 16, whales = r.nextInt(1000) < 12, breaker = r.nextInt(100000) < 2;
        // The epithet is the last draw, one of seven names picked uniformly.
        String[] names = {"Glass-boned", "Chorus-blooded", "Storm-eyed", "Many-limbed", "Quiet", "Ember-skinned", "Mirror-minded"};
        return new Profile(headless, friendly, noTeleport, flight, silverfish, skeleton, abomination, tame, trade,
                ride, whales, breaker, names[r.nextInt(names.length)]);
    }

    public static void apply(Mob mob, int planet) {
        // Procedural aliens carry their own genome and never get planet traits; vanilla planets
        // are skipped on the next check.
        if (mob instanceof ProceduralAlienEntity) return;
        Profile p = profile(planet);
        if (p == VANILLA) return;
        if (p.headless()) mob.getPersistentData().putBoolean("StellarLifeTraitHeadless", true);
        if (p.friendlyWardens() && mob instanceof Warden) mob.getPersistentData().putBoolean("StellarLifeTraitFriendly", true);
        if (p.noTeleportEndermen() && mob instanceof EnderMan) mob.getPersistentData().putBoolean("StellarLifeTraitNoTeleport", true);
        // An exact comparison with 1D works because a scale that was not rolled is the literal
        // 1.0.
        if (p.silverfishScale() != 1D && mob.getType() == EntityType.SILVERFISH) setScale(mob, p.silverfishScale());
        if (p.skeletonScale() != 1D && mob instanceof Skeleton) setScale(mob, p.skeletonScale());
        // Abominations need both the planet flag and a per-mob roll: on average one mob in 12,
        // drawn from the mob's own random.
        if (p.abominations() && mob.getRandom().nextInt(12) == 0) {
            mob.getPersistentData().putBoolean("StellarLifeTraitAbomination", true);
            mob.setCustomName(Component.literal(p.epithet() + " abomination"));
        }
        // Every mob of a ride planet becomes shift-rideable through interact, wherever it wanders
        // later.
        if (p.rideAny()) mob.getPersistentData().putBoolean(RIDE, true);
        // Headless mobs lose whatever they wear on the head slot.
        if (p.headless()) mob.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        // Zombies and skeletons that carry the flying trait lose it here and fall under gravity
        // again.
        restoreVanillaFlight(mob);
    }

    @SubscribeEvent public static void joined(EntityJoinLevelEvent event) {
        // Client-side levels are ignored.
        if (!(event.getLevel() instanceof ServerLevel)) return;

        // Whales and worms are tracked even when loaded from disk, because the loadedFromDisk
        // check comes after this branch; they are also recorded in the level's store.
        if (event.getEntity() instanceof StellarSpaceWhaleEntity || event.getEntity() instanceof PlanetEaterEntity) {
            SPECTACLE_CREATURES.put(event.getEntity().getUUID(), (Mob) event.getEntity());
            StellarLifeStore.get((ServerLevel) event.getLevel()).remember((Mob) event.getEntity());
            return;
        }
        // Other mobs get traits only when freshly spawned, outside huge-world levels and once the
        // catalog is loaded; a mob reloaded from disk keeps whatever traits its persistent data
        // already holds.
        if (event.loadedFromDisk() || !(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof Mob mob) || HugeWorldFormat.enabled(level)
                || UniverseRegistry.catalog() == null) return;
        // The planet is looked up from the block position, and an id that UniverseRegistry.valid
        // rejects leaves the mob untouched.
        int planet = PlanetBlockCoordinates.planetId(level, mob.blockPosition());
        if (UniverseRegistry.valid(planet)) apply(mob, planet);
    }

    private static void setScale(Mob mob, double value) {
        AttributeInstance attribute = mob.getAttribute(Attributes.SCALE);
        // Values are clamped to 0.05..20, so 25 becomes 20; a mob without a scale attribute is
        // left alone.
        if (attribute != null) attribute.setBaseValue(Math.clamp(value, 0.05, 20.0));
    }

    public static Mob spawnSpaceWhale(ServerPlayer player) {
        StellarSpaceWhaleEntity whale = ModEntities.STELLAR_WHALE.get().create(player.serverLevel());
        // Returns null when the entity type cannot create the whale.
        if (whale == null) return null;
        // The orbit is set from the player first; moveTo then puts the whale 8 blocks above the
        // player, level and unrotated.
        whale.orbit(player);
        whale.moveTo(player.getX(), player.getY() + 8.0, player.getZ(), 0f, 0f);
        whale.setCustomName(Component.literal("Stellar whale"));
        whale.setCustomNameVisible(false);
        // A rejected add yields null rather than an entity that is not in the level.
        if (!player.serverLevel().addFreshEntity(whale)) return null;
        return whale;
    }

    public static Mob spawnPlanetEater(ServerPlayer player) {
        PlanetEaterEntity worm = ModEntities.PLANET_EATER.get().create(player.serverLevel());
        if (worm == null) return null;
        // The worm starts at the player's feet, facing the player's yaw.
        worm.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), 0f);
        worm.setCustomName(Component.literal("Planet eater"));
        worm.setCustomNameVisible(false);
        // Anchor to the habitat surface under the player before the worm is added to the level.
        HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(player);
        if (habitat != null) worm.anchor(habitat, player.position(), player.getYRot());
        if (!player.serverLevel().addFreshEntity(worm)) return null;
        return worm;
    }

    public static Mob spawnRandomAlien(ServerPlayer player) {
        return spawnRandomAlien(player, -1);
    }

    public static Mob spawnRandomAlien(ServerPlayer player, int wantedPlan) {
        return spawnRandomAlien(player, wantedPlan, false);
    }

    /** @param speaker give the alien the speaker trait, make it friendly and name it as talking */
    public static Mob spawnRandomAlien(ServerPlayer player, int wantedPlan, boolean speaker) {
        ProceduralAlienEntity alien = ModEntities.PROCEDURAL_ALIEN.get().create(player.serverLevel());
        if (alien == null) return null;
        // The seed mixes game time, both halves of the player's UUID, a draw from the level random
        // and the alien's UUID, so repeated commands give different genomes.
        long seed = player.serverLevel().getGameTime()
                ^ player.getUUID().getLeastSignificantBits()
                ^ player.getUUID().getMostSignificantBits()
                ^ player.serverLevel().random.nextLong()
                ^ alien.getUUID().getLeastSignificantBits();
        // Plans 38 to 85 are steered into their sub-range through a dedicated seed.
        if (wantedPlan >= 70 && wantedPlan < 86) {
            // For example, plan 75 becomes wildsSeed(seed, 5); a plan below 38, or -1 for any
            // plan, keeps the raw seed.
            seed = AlienMorphology.wildsSeed(seed, wantedPlan - 70);
        } else if (wantedPlan >= 62 && wantedPlan < 70) {
            seed = AlienMorphology.groveSeed(seed, wantedPlan - 62);
        } else if (wantedPlan >= 54 && wantedPlan < 62) {
            seed = AlienMorphology.tidalSeed(seed, wantedPlan - 54);
        } else if (wantedPlan >= 46 && wantedPlan < 54) {
            seed = AlienMorphology.frontierSeed(seed, wantedPlan - 46);
        } else if (wantedPlan >= 38 && wantedPlan < 46) {
            seed = AlienMorphology.expandedSeed(seed, wantedPlan - 38);
        }
        alien.generateGenome(seed);
        // A negative wantedPlan accepts whatever plan the genome gives. If 1024 steps find no
        // match, the alien keeps the last genome tried, whose plan differs from the request; seed
        // then holds the value passed to that last call, which the chat message reports.
        if (wantedPlan >= 0) {
            // Step the seed until the body plan matches, at most 1024 times.
            for (int i = 0; alien.bodyPlan() != wantedPlan && i < 1024; i++) {
                alien.generateGenome(seed = seed + 1);
            }
        }
        if (speaker) {
            // Decodes the trait set from the extracted DNA, adds SPEAKER, writes it back with
            // Friendly set and Aggressive cleared, then reapplies the DNA to the alien.
            CompoundTag dna = alien.extractDna();
            EnumSet<AlienTraits.Trait> traits = Genomes.traits(dna, AlienTraits.Trait.class);
            traits.add(AlienTraits.Trait.SPEAKER);
            dna.put("Traits", Genomes.traits(traits));
            dna.putBoolean("Friendly", true);
            dna.putBoolean("Aggressive", false);
            alien.applyDna(dna);
        }
        alien.getPersistentData().putBoolean("StellarCommandSpawn", true);
        Vec3 look = player.getLookAngle().normalize();
        // Prefer a site in the nearby habitat; otherwise place it in front of the player.
        HugeWorldRuntime.Habitat habitat = HugeEcology.near(player.serverLevel(), player.position());
        boolean placed = false;
        if (habitat != null) {
            BlockPos source = habitat.source(player.position());
            // Aquatic aliens search water columns; others look for ground within 3 blocks when
            // they are speakers, so they land close to the player, or within 24 otherwise.
            BlockPos at = alien.aquatic()
                    ? aquaticSite(player.serverLevel(), habitat, source)
                    : HugeSpecialSpawns.ground(player.serverLevel(), habitat, source, speaker ? 3 : 24);
            if (at != null) {
                // The site is in habitat block coordinates; it goes to the body frame, then to the
                // scene frame, and is lifted 0.05 for swimmers, 4.0 for fliers and 1.01 for
                // walkers.
                Vector3d world = habitat.bodyPoint(at);
                Vector3d scene = habitat.frame().bodyToScene(world);
                alien.moveTo(scene.x, scene.y + (alien.aquatic() ? 0.05 : (alien.flying() ? 4.0 : 1.01)), scene.z,
                        player.getYRot(), 0f);
                placed = player.serverLevel().addFreshEntity(alien);
            }
        }
        // Reached when there is no habitat, no site, or the add was refused. The alien goes 4
        // times the horizontal part of the look vector ahead and 1 block up, so a player looking
        // straight up gets it almost directly overhead; addWithUUID is tried if addFreshEntity
        // fails.
        if (!placed) {
            alien.moveTo(player.getX() + look.x * 4, player.getY() + 1, player.getZ() + look.z * 4, player.getYRot(), 0f);
            placed = player.serverLevel().addFreshEntity(alien) || player.serverLevel().addWithUUID(alien);
        }
        if (!placed) return null;
        // Persistence is set only after a successful placement, so a null return leaves nothing
        // behind.
        alien.setPersistenceRequired();
        if (speaker) {
            alien.setCustomName(Component.literal(alien.getSpeciesName() + " (talking)"));
            alien.setCustomNameVisible(true);
        }
        player.sendSystemMessage(Component.literal("Generated " + alien.getSpeciesName()
                + " | genome=" + Long.toUnsignedString(seed, 16) + " | ").append(alien.traitChat()));
        return alien;
    }

    /**
     * A water site near the origin: rings of up to 24 blocks, each column
     * scanned from 12 above down to 48 below the origin.
     */
    public static BlockPos aquaticSite(ServerLevel level, HugeWorldRuntime.Habitat h, BlockPos origin) {
        final int horizontalRadius = 24;
        final int verticalRadius = 48;
        // Seven rings at radius 0, 4, ..., 24. The centre is one column and each other ring has
        // eight columns 45 degrees apart, so at most 49 columns of 61 blocks (from +12 down to
        // -48) are tested. The int casts truncate toward zero: at radius 4 the 45-degree column
        // sits at (+2, +2). The first water site found wins, so nearer rings and higher blocks
        // come first.
        for (int radius = 0; radius <= horizontalRadius; radius += 4)
            for (int step = 0; step < (radius == 0 ? 1 : 8); step++) {
            double angle = step * Math.PI / 4.0;
            int x = origin.getX() + (int) (Math.cos(angle) * radius);
            int z = origin.getZ() + (int) (Math.sin(angle) * radius);
            for (int y = origin.getY() + 12; y >= origin.getY() - verticalRadius; y--) {
                BlockPos candidate = new BlockPos(x, y, z);
                if (HugeEcology.waterSite(level, h, candidate)) return candidate;
            }
        }
        // Null when no tested column holds a water site.
        return null;
    }

    /**
     * Turns a scene-space offset from the player into a cosmic position. The offset is rotated by
     * the player's scene-to-cosmic rotation, multiplied by flightSceneScale divided by
     * blocksPerAU, and added to the observer point. The result, the player's planet and the
     * player's UUID go into the mob's persistent data.
     */
    private static void anchorCosmic(ServerLevel level, ServerPlayer player, Mob mob, Vec3 sceneOffset) {
        Vec3 observer = UniverseTravel.observer(player);
        Vec3 rotated = UniverseTravel.rotate(UniverseTravel.sceneToCosmic(player), sceneOffset);
        Vec3 scale = rotated.scale(UniverseTravel.flightSceneScale(player) / UniverseTravel.blocksPerAU(player));
        CompoundTag tag = mob.getPersistentData();
        tag.putDouble("StellarCosmicX", observer.x + scale.x);
        tag.putDouble("StellarCosmicY", observer.y + scale.y);
        tag.putDouble("StellarCosmicZ", observer.z + scale.z);
        tag.putInt("StellarHomePlanet", UniverseTravel.planet(player));
        tag.putUUID("StellarHomePlayer", player.getUUID());
    }

    @SubscribeEvent public static void interact(PlayerInteractEvent.EntityInteract event) {
        // Procedural aliens and non-mob targets are skipped.
        if (!(event.getTarget() instanceof Mob mob) || mob instanceof ProceduralAlienEntity) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Riding needs only the RIDE flag, so any flagged mob can be mounted wherever it stands.
        // Cancelling stops the normal interaction, and force true mounts even mobs that would
        // otherwise refuse the rider.
        if (mob.getPersistentData().getBoolean(RIDE) && player.isShiftKeyDown() && !player.isPassenger()) {
            event.setCanceled(true);
            player.startRiding(mob, true);
            return;
        }
        // Taming and trading follow the profile of the habitat the mob is near now; outside every
        // habitat planetOf gives -1 and nothing happens.
        int planet = planetOf(mob);
        if (planet < 0) return;
        Profile p = profile(planet);
        // Taming takes precedence over trading because shift is checked first. The keeper's UUID
        // overwrites any earlier owner, and the mob is made persistent so it does not despawn.
        if (p.tameAny() && player.isShiftKeyDown()) {
            mob.getPersistentData().putUUID(OWNER, player.getUUID());
            mob.setPersistenceRequired();
            event.setCanceled(true);
            player.sendSystemMessage(Component.literal("This lifeform accepts you as its keeper."));
        } else if (p.tradeAny() && event.getHand() == InteractionHand.MAIN_HAND && !player.isShiftKeyDown()
                && player.getMainHandItem().is(Items.EMERALD)) {
            // One emerald buys one amethyst shard. The main-hand check keeps the off-hand event
            // from trading a second time, and placeItemBackInInventory drops the shard when the
            // inventory is full.
            player.getMainHandItem().shrink(1);
            player.getInventory().placeItemBackInInventory(new ItemStack(Items.AMETHYST_SHARD));
            event.setCanceled(true);
            player.sendSystemMessage(Component.literal("The alien creature trades an amethyst shard."));
        }
    }

    @SubscribeEvent public static void tick(ServerTickEvent.Post event) {
        // Only the overworld is processed, and nothing happens until the universe catalog exists.
        ServerLevel level = event.getServer().overworld();
        if (UniverseRegistry.catalog() == null) return;
        // Creature sync runs even when the huge-world format is off; the per-resident pass below
        // needs the format on.
        syncCreatures(level);
        if (!HugeWorldFormat.enabled(level)) return;
        for (HugeWorldRuntime.Habitat habitat : HugeWorldRuntime.habitats(level))
            for (Mob mob : HugeEcology.residents(habitat)) {
            CompoundTag tag = mob.getPersistentData();
            // Friendly mobs drop their target and their revenge target every tick, so anger never
            // outlasts a tick.
            if (tag.getBoolean("StellarLifeTraitFriendly")) { mob.setTarget(null); mob.setLastHurtByMob(null); }
            restoreVanillaFlight(mob);
            // A teleport-barred mob that moved more than 8 blocks since the previous tick (squared
            // distance over 64) is moved back. For example, a jump from (0,64,0) to (10,64,0)
            // gives 100 and is reverted; a 7-block step gives 49 and is kept.
            if (tag.getBoolean("StellarLifeTraitNoTeleport")) {
                mob.getPersistentData().putBoolean("NoTeleport", true);
                Vec3 previous = LAST_POSITION.get(mob.getUUID());
                if (previous != null && mob.position().distanceToSqr(previous) > 64) mob.moveTo(previous.x, previous.y, previous.z, mob.getYRot(), mob.getXRot());
                LAST_POSITION.put(mob.getUUID(), mob.position());
            } else {
                LAST_POSITION.put(mob.getUUID(), mob.position());
            }
            // Worldbreakers other than planet eaters break up to 2 blocks every 40 ticks, each
            // picked at an offset of -2..2, -1..1, -2..2 (a 5×3×5 box) from the mob's habitat
            // source position.
            if (tag.getBoolean(BREAKER) && !(mob instanceof PlanetEaterEntity) && level.getGameTime() % 40 == 0) {
                BlockPos source = habitat.source(mob.position());
                for (int i = 0; i < 2; i++) {
                    BlockPos at = source.offset(level.random.nextInt(5) - 2, level.random.nextInt(3) - 1, level.random.nextInt(5) - 2);
                    // Only loaded habitat positions are touched. plot converts to the level
                    // position, air is skipped, a negative destroy speed marks unbreakable blocks
                    // such as bedrock, and destroyBlock with false drops nothing.
                    if (habitat.loaded(at)) {
                        BlockPos plot = habitat.plot(at);
                        BlockState state = level.getBlockState(plot);
                        if (!state.isAir() && state.getDestroySpeed(level, plot) >= 0) level.destroyBlock(plot, false);
                    }
                }
            }
            // Eater-tagged mobs act faster and wider: up to 4 blocks every 10 ticks, at offsets
            // -3..3, -2..2, -3..3 (a 7×5×7 box).
            if (tag.getBoolean(EATER) && !(mob instanceof PlanetEaterEntity) && level.getGameTime() % 10 == 0) {
                BlockPos source = habitat.source(mob.position());
                for (int i = 0; i < 4; i++) {
                    BlockPos at = source.offset(level.random.nextInt(7) - 3, level.random.nextInt(5) - 2, level.random.nextInt(7) - 3);
                    if (habitat.loaded(at)) {
                        BlockPos plot = habitat.plot(at);
                        BlockState state = level.getBlockState(plot);
                        if (!state.isAir() && state.getDestroySpeed(level, plot) >= 0) level.destroyBlock(plot, false);
                    }
                }
            }
        }
        // Every 1200 ticks, each player inside a habitat whose profile has worldBreaker has a 1 in
        // 16 chance, outside peaceful difficulty, of a worldbreaker ravager appearing on ground
        // within 72 blocks; a failed site search skips only that player.
        if (level.getGameTime() % 1200 == 0) for (ServerPlayer player : level.players()) {
            HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(player);
            if (habitat != null && level.random.nextInt(16) == 0 && profile(habitat.planet()).worldBreaker()
                    && level.getDifficulty() != Difficulty.PEACEFUL) {
                BlockPos at = HugeSpecialSpawns.ground(level, habitat, habitat.source(player.position()), 72);
                if (at == null) continue;
                Mob breaker = HugeEcology.eventSpawn(level, habitat, EntityType.RAVAGER, at);
                if (breaker instanceof Ravager ravager) {
                    // The BREAKER flag makes the resident pass above break blocks around the
                    // ravager. Its scale base value of 2.4 is set directly rather than through
                    // setScale.
                    ravager.getPersistentData().putBoolean(BREAKER, true);
                    ravager.setCustomName(Component.literal("Worldbreaker"));
                    ravager.setCustomNameVisible(true);
                    AttributeInstance scale = ravager.getAttribute(Attributes.SCALE);
                    if (scale != null) scale.setBaseValue(2.4);
                    player.sendSystemMessage(Component.literal("The ground trembles: a worldbreaker has emerged."));
                }
            }
        }
    }

    /**
     * Null for a UUID that is not tracked.
     */
    public static Mob creature(UUID id) { return SPECTACLE_CREATURES.get(id); }
    /**
     * A copy: later changes to the map are not reflected in the returned list.
     */
    public static List<Mob> creatures() { return List.copyOf(SPECTACLE_CREATURES.values()); }

    /**
     * Creates the native whales and worms of every system near a player, once
     * per system, and sends each new viewer the natives that are absent.
     */
    private static void materializeNatives(ServerLevel level, StellarLifeStore store) {
        // Does nothing outside huge-world levels.
        if (!HugeWorldFormat.enabled(level)) return;
        UniverseSavedData save = UniverseSavedData.get(level);
        Set<Integer> systems = new HashSet<>();
        for (ServerPlayer player : level.players()) {

            // add returns true only for the first sighting since login or server start, so the
            // roster goes out once per session. Each absent native gets the same packet shape that
            // syncCreatures sends for a dropped creature.
            if (NATIVE_VIEWERS.add(player.getUUID())) {
                // First time this player is seen: report every absent native.
                for (UUID absent : store.absentNatives()) {
                    PacketDistributor.sendToPlayer(player, new StellarCreaturePacket(
                            absent, true, true, 0, level.getGameTime(), Vec3.ZERO,
                            Vec3.ZERO, 1, List.of()));
                }
            }

            // The home system is collected every tick; neighbours from save.nearby, which uses the
            // observer position, only every 20 ticks.
            int home = UniverseTravel.system(player);
            systems.add(home);
            if (level.getGameTime() % 20 == 0) {

                Vec3 observer = UniverseTravel.observer(player);
                for (int near : save.nearby(home, observer.x, observer.y, observer.z))
                    systems.add(near);
            }
        }
        for (int system : systems) {
            // A system is handled at most once per server run, since NATIVE_SYSTEMS is cleared
            // only in stopped.
            if (!NATIVE_SYSTEMS.add(system)) continue;
            for (UniverseRegistry.Entry entry : UniverseRegistry.inSystem(system)) {
                // Only eligible planets and moons host natives. && binds tighter than ||, so this
                // reads as (neither planet nor moon) or not eligible.
                if (entry.spec().kind() != UniverseCatalog.Kind.PLANET
                        && entry.spec().kind() != UniverseCatalog.Kind.MOON
                        || !NativeMegafauna.eligible(entry.spec())) continue;
                // The recipe depends only on the terrain seed; half is the body's half-extent at
                // huge scale and sizes both the orbit and the worm coordinates.
                NativeMegafauna recipe = NativeMegafauna.of(entry.spec().terrainSeed());
                double half = HugeBody.terrain(entry.spec(), WorldScale.HUGE).halfExtent();
                // The whale is tried first, then the worm, each only if the recipe includes it.
                for (boolean whale : new boolean[]{true, false}) {
                    if (!(whale ? recipe.whale() : recipe.worm())) continue;
                    // The UUID comes from the universe seed, planet and kind, so the same native
                    // always gets the same id. It is skipped when the store's firstNative returns
                    // false or the id is already tracked.
                    UUID id = NativeMegafauna.identity(UniverseSavedData.get(level).seed(), entry.planet(), whale);
                    if (!store.firstNative(id) || SPECTACLE_CREATURES.containsKey(id)) continue;
                    Mob mob = whale ? ModEntities.STELLAR_WHALE.get().create(level)
                            : ModEntities.PLANET_EATER.get().create(level);
                    if (mob == null) continue;
                    // The mob gets the fixed UUID and is then only registered in the map and the
                    // store; this method does not add it to the level.
                    mob.setUUID(id);
                    CompoundTag tag = mob.getPersistentData();
                    tag.putBoolean("NaturallySpawned", true);
                    tag.putInt("StellarHomePlanet", entry.planet());
                    if (whale) {
                        // Orbit basis: the recipe's axis and a tangent to it.
                        Vector3d axis = new Vector3d(recipe.orbitX(), recipe.orbitY(), recipe.orbitZ());
                        // An axis with squared length below 1e-9 falls back to +Y, so normalize
                        // gets a usable vector; the tangent from CreatureOrbit completes the orbit
                        // basis.
                        if (axis.lengthSquared() < 1.0e-9) axis.set(0.0, 1.0, 0.0);
                        axis.normalize();
                        Vector3d reference = CreatureOrbit.tangent(axis);
                        tag.putLong("OrbitEpoch", 0L);
                        tag.putDouble("OrbitAX", axis.x); tag.putDouble("OrbitAY", axis.y);
                        tag.putDouble("OrbitAZ", axis.z);
                        tag.putDouble("OrbitBX", reference.x); tag.putDouble("OrbitBY", reference.y);
                        tag.putDouble("OrbitBZ", reference.z);
                        // The orbit length is the half-extent, and the ring radius comes from
                        // ringRadius with the half-extent for both arguments.
                        tag.putDouble("OrbitLength", half);
                        tag.putDouble("OrbitRadius", CreatureOrbit.ringRadius(half, half));
                        tag.putBoolean("OrbitV2", true);
                    } else {
                        tag.putInt("WormFace", recipe.face());
                        // The recipe's u and v are multiplied by half: u of 0.5 on a body with
                        // half-extent 1000 gives WormU 500. Ground and altitude start at 0, and
                        // half is stored truncated to a long.
                        tag.putDouble("WormU", recipe.u() * half);
                        tag.putDouble("WormV", recipe.v() * half);
                        tag.putDouble("WormGround", 0.0);
                        tag.putDouble("WormAltitude", 0.0);
                        tag.putDouble("WormHeading", recipe.heading());
                        tag.putLong("WormHalf", (long) half);
                        tag.putLong("WormEpoch", recipe.wormEpoch());
                        tag.putBoolean("WormV2", true);
                        tag.putBoolean("WormV3", true);
                    }
                    // Registration comes last, after all tags are written, so the store records
                    // the complete tag.
                    SPECTACLE_CREATURES.put(id, mob);
                    store.remember(mob);
                }
            }
        }
    }

    private static void syncCreatures(ServerLevel level) {
        long time = level.getGameTime();
        StellarLifeStore store = StellarLifeStore.get(level);
        // Restoring first puts stored creatures in the map before natives are checked against it.
        store.restore(level, SPECTACLE_CREATURES);
        // Natives are created before the pass so they are synced in the same tick.
        materializeNatives(level, store);
        // Worms seen in this pass, gathered for the excavation budget at the end.
        ArrayList<PlanetEaterEntity> wormLegs = new ArrayList<>();
        Iterator<Map.Entry<UUID, Mob>> iterator = SPECTACLE_CREATURES.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Mob> entry = iterator.next();
            Mob mob = entry.getValue();
            // A creature unloaded with its chunk is kept, not dropped.
            boolean remembered = mob != null && mob.getRemovalReason()
                    == Entity.RemovalReason.UNLOADED_TO_CHUNK;
            // A creature is dropped when its entry is null, when it was removed or died for any
            // reason other than a chunk unload, or when it belongs to another level. Every player
            // gets a removal packet and the store forgets it. Since tick passes the overworld,
            // creatures in other levels are dropped here.
            if (mob == null || !remembered && (mob.isRemoved() || !mob.isAlive()) || mob.level() != level) {
                for (ServerPlayer player : level.players())
                    PacketDistributor.sendToPlayer(player, new StellarCreaturePacket(entry.getKey(), true, true, 0, time,
                            Vec3.ZERO, Vec3.ZERO, 1, List.of()));
                store.remove(entry.getKey());
                iterator.remove();
                continue;
            }
            // Save the creature every 100 ticks.
            if (time % 100 == 0) store.remember(mob);
            // Advance the worm before its snapshot is taken.
            if (mob instanceof PlanetEaterEntity worm) {
                worm.advance(level);
                wormLegs.add(worm);
            }
            // Snapshots go out every 4 ticks for worms and every 20 for whales, while worms still
            // advance every tick.
            if (time % (mob instanceof StellarSpaceWhaleEntity ? 20 : 4) != 0) continue;
            StellarCreaturePacket payload = mob instanceof StellarSpaceWhaleEntity whale
                    ? whale.snapshot() : ((PlanetEaterEntity) mob).snapshot();
            for (ServerPlayer player : level.players()) {
                StellarCreaturePacket delivered = payload;
                // Whale packets are rebuilt for each viewer; worm packets go out unchanged.
                if (payload.whale()) {
                    // Express the host body's position and velocity relative to the viewer's system.
                    UniverseSavedData save = UniverseSavedData.get(level);
                    UniverseRegistry.Entry host = UniverseRegistry.entry(payload.planet());
                    int viewerSystem = UniverseTravel.system(player);
                    OrbitalGravity.State body = save.bodyNow(host.system(), host.body(), time);
                    OrbitalGravity.State source = save.center(host.system());
                    OrbitalGravity.State observer = save.center(viewerSystem);
                    // Velocity is the host centre's velocity relative to the viewer's centre, plus
                    // the body's own velocity. Position is the centre offset plus the body
                    // position plus that relative velocity times lag from save.age. A viewer in
                    // the host system has source equal to observer, so both reduce to the body
                    // state.
                    double lag = save.age(time);
                    net.minecraft.world.phys.Vec3 velocity = new net.minecraft.world.phys.Vec3(
                            source.vx() - observer.vx() + body.vx(),
                            source.vy() - observer.vy() + body.vy(),
                            source.vz() - observer.vz() + body.vz());
                    net.minecraft.world.phys.Vec3 at = new net.minecraft.world.phys.Vec3(
                            source.x() - observer.x() + body.x() + (source.vx() - observer.vx()) * lag,
                            source.y() - observer.y() + body.y() + (source.vy() - observer.vy()) * lag,
                            source.z() - observer.z() + body.z() + (source.vz() - observer.vz()) * lag);
                    // The rebuilt packet keeps id, planet, tick, position, direction and radius,
                    // sets the first flag false, and replaces the spine with four vectors: the
                    // first spine point, the host position, its velocity, and one holding the
                    // viewer's system and the tick in x and y.
                    delivered = new StellarCreaturePacket(payload.id(), false, true, payload.planet(), payload.tick(),
                            payload.position(), payload.direction(), payload.radius(),
                            List.of(payload.spine().getFirst(), at, velocity,
                                    new net.minecraft.world.phys.Vec3(viewerSystem, time, 0)));
                }
                PacketDistributor.sendToPlayer(player, delivered);
            }
        }
        // Excavate round-robin from a tick-dependent start, within a 3 ms budget.
        long deadline = System.nanoTime() + 3_000_000L;
        // With 3 worms at tick 10 the order is 1, 2, 0, and at tick 11 it is 2, 0, 1, so a worm
        // cut off by the budget goes earlier on a later tick.
        for (int i = 0; i < wormLegs.size() && System.nanoTime() < deadline; i++)
            wormLegs.get((int) ((time + i) % wormLegs.size())).excavate();
    }

    @SubscribeEvent public static void stopped(ServerStoppedEvent event) {
        // Clearing these lets the next server run rebuild creatures, native systems and viewer
        // rosters from its own store; the profile cache and last positions are kept.
        SPECTACLE_CREATURES.clear();
        NATIVE_SYSTEMS.clear();
        NATIVE_VIEWERS.clear();
    }

    /** Forgets the viewer so the roster is sent again when the player returns. */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        NATIVE_VIEWERS.remove(event.getEntity().getUUID());
    }

    private static int planetOf(Mob mob) {
        // -1 for client-side mobs and for mobs with no habitat nearby.
        if (!(mob.level() instanceof ServerLevel level)) return -1;
        HugeWorldRuntime.Habitat habitat = HugeEcology.near(level, mob.position());
        return habitat == null ? -1 : habitat.planet();
    }

    private static void restoreVanillaFlight(Mob mob) {
        CompoundTag tag = mob.getPersistentData();
        // Only zombies and skeletons carrying the flying trait change: the tag is removed and
        // gravity is restored.
        if ((mob instanceof Zombie || mob instanceof Skeleton) && tag.getBoolean("StellarLifeTraitFlying")) {
            tag.remove("StellarLifeTraitFlying");
            mob.setNoGravity(false);
        }
    }
    /**
     * No instances; all members are static.
     */
    private ProceduralLife() {}
}
