/*
 * Decides which mobs may exist on planets and adds ambient mobs near players. naturalSpawn handles
 * every PositionCheck for natural and chunk-generation spawns. It fails airless spots first. In
 * the huge world format it then applies layer-native fauna, alien-category and HugeEcology rules;
 * otherwise it resolves the planet and applies allowed at the current temperature. tick runs only
 * outside the huge format: once a second it picks one player, finds a cave or loaded surface spot
 * on their face, builds a mob and posts the same PositionCheck, so naturalSpawn also vets these
 * spawns. allowed and nativeAliensAllowed hold the shared policy.
 */
package com.obrolio.stellarascent.world;

import com.obrolio.stellarascent.physics.PlanetBodyFrame;
import com.obrolio.stellarascent.physics.PlanetMotion;
import com.obrolio.stellarascent.physics.PlanetSubLevels;
import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.StellarClimate;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseService;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.ecology.SpeciesRange;
import com.obrolio.stellarascent.world.ecology.WorldBiomes;
import com.obrolio.stellarascent.world.ecology.WorldFauna;
import com.obrolio.stellarascent.world.huge.FaunaRoster;
import com.obrolio.stellarascent.world.huge.HugeEcology;
import com.obrolio.stellarascent.world.huge.HugeWorldFormat;
import com.obrolio.stellarascent.world.huge.PlanetBiomes;
import com.obrolio.stellarascent.world.huge.ProceduralAlienEntity;
import com.obrolio.stellarascent.world.huge.ProceduralLife;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.EmbeddedPlotLevelAccessor;

import gravitychanger.api.GravityChangerAPI;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Planet life rules: vetoes natural spawns that don't fit a planet's environment and spawns ambient
 * mobs around players on planet bodies. */
@EventBusSubscriber(modid = "stellarascent")
public final class PlanetEcology {
    private PlanetEcology() {}

    /** Whether this mob category may spawn under this environment at the given temperature. */
    public static boolean allowed(PlanetEnvironment profile, MobCategory category, double temperature) {
        // Airless environments refuse every category before temperature is consulted.
        if (profile.airless()) return false;
        return switch (category) {
            case MONSTER -> profile.allowsHostiles(temperature);
            case CREATURE, WATER_CREATURE, WATER_AMBIENT, UNDERGROUND_WATER_CREATURE, AXOLOTLS, AMBIENT ->
                    profile.allowsAnimals(temperature);
            // Categories not listed above pass whenever there is air.
            default -> true;
        };
    }

    /** Whether native aliens of this category may live under this environment. */
    public static boolean nativeAliensAllowed(PlanetEnvironment profile, MobCategory category) {
        // Unlike allowed, temperature plays no part here; LIFELESS and NO_ANIMALS both shut out
        // every native alien.
        if (profile.airless() || profile.fauna() == PlanetEnvironment.Fauna.LIFELESS
                || profile.fauna() == PlanetEnvironment.Fauna.NO_ANIMALS) return false;
        return switch (category) {
            case MONSTER -> profile.fauna() != PlanetEnvironment.Fauna.PEACEFUL;
            case CREATURE, WATER_AMBIENT, WATER_CREATURE, AXOLOTLS, UNDERGROUND_WATER_CREATURE -> true;
            // AMBIENT lands here and is refused, although allowed accepts AMBIENT under the animal
            // rule.
            default -> false;
        };
    }

    /** Vetoes natural and chunk-generation spawns in airless places and where the planet's environment
     * or native fauna rules don't allow them. */
    @SubscribeEvent
    public static void naturalSpawn(MobSpawnEvent.PositionCheck event) {
        // Spawner, spawn-egg and command spawns pass untouched; tick's own spawns are posted as
        // NATURAL, so they are judged here.
        if (event.getSpawnType() != MobSpawnType.NATURAL && event.getSpawnType() != MobSpawnType.CHUNK_GENERATION) return;
        // The airless check runs in any dimension, before the overworld test below.
        if (PlanetLife.airless(event.getEntity().level(), event.getEntity().blockPosition())) {
            event.setResult(MobSpawnEvent.PositionCheck.Result.FAIL);
            return;
        }
        if (!(event.getEntity().level() instanceof ServerLevel level)
                || level.dimension() != Level.OVERWORLD || UniverseRegistry.catalog() == null) return;
        if (HugeWorldFormat.enabled(level)) {
            // A null habitat means no planet was found near the spawn; the checks below then leave
            // the spawn standing.
            var habitat = HugeEcology.near(level, event.getEntity().position());
            // Mobs not native to this planet's layer are refused, except the ender dragon and procedural aliens.
            if (habitat != null && habitat.planet() != 0
                    && !WorldFauna.nativeInLayer(level.registryAccess(), habitat.planet(),
                            habitat.end() ? PlanetBiomes.Layer.END : habitat.inner() ? PlanetBiomes.Layer.NETHER : PlanetBiomes.Layer.SURFACE,
                            event.getEntity().getType())
                    && event.getEntity().getType() != EntityType.ENDER_DRAGON
                    && !(event.getEntity() instanceof ProceduralAlienEntity)) {
                event.setResult(MobSpawnEvent.PositionCheck.Result.FAIL);
                return;
            }
            // Procedural aliens are judged by the native-life policy, using the category their traits imply.
            if (habitat != null && event.getEntity() instanceof ProceduralAlienEntity alien) {
                // Deep habitats skip the policy, so aliens there are admitted.
                if (!habitat.deep()) {
                    var env = PlanetEnvironment.of(UniverseRegistry.entry(habitat.planet()).spec());
                    // Aquatic wins over aggressive, so an aggressive aquatic alien is judged as
                    // WATER_AMBIENT.
                    MobCategory nativeCategory = alien.aquatic() ? MobCategory.WATER_AMBIENT
                            : alien.aggressive() ? MobCategory.MONSTER : MobCategory.CREATURE;
                    if (!nativeAliensAllowed(env, nativeCategory))
                        event.setResult(MobSpawnEvent.PositionCheck.Result.FAIL);
                }
                // Aliens never reach the HugeEcology temperature check below.
                return;
            }
            // The spawn stands if there is no habitat, the habitat is deep, or HugeEcology allows
            // the category at the planet's current temperature.
            if (habitat == null || habitat.deep() || HugeEcology.allowed(habitat.planet(),
                    event.getEntity().getType().getCategory(),
                    StellarClimate.temperature(UniverseSavedData.get(level), UniverseRegistry.entry(habitat.planet()))))
                return;
            event.setResult(MobSpawnEvent.PositionCheck.Result.FAIL);
            return;
        }
        BlockPos spawn = event.getEntity().blockPosition();
        int planet;
        // Positions outside a planet's block coordinates use the nearest planet, unless they are too high above it.
        if (PlanetBlockCoordinates.local(level, spawn) != null) {
            planet = PlanetBlockCoordinates.planetId(level, spawn);
        } else {
            // For example, a spawn 600 blocks above the nearest planet is left alone.
            if (PhysicalCube.altitude(spawn.getX(), spawn.getY(), spawn.getZ()) > 512.0)
                return;
            planet = PhysicalCube.nearestPlanet(spawn.getX(), spawn.getY(), spawn.getZ()).id();
        }
        // An unknown planet id leaves the spawn as it is.
        if (!UniverseRegistry.valid(planet)) return;
        UniverseRegistry.Entry entry = UniverseRegistry.entry(planet);
        PlanetSubLevels.body(level, planet);
        var env = PlanetEnvironment.of(entry.spec());
        if (!allowed(env, event.getEntity().getType().getCategory(),
                StellarClimate.temperature(UniverseSavedData.get(level), entry)))
            event.setResult(MobSpawnEvent.PositionCheck.Result.FAIL);
    }

    /**
     * Ambient spawner for the non-huge world format; each return below abandons this second's
     * attempt without retrying.
     */
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        ServerLevel level = event.getServer().overworld();
        // Game time drives both the once-per-20-ticks gate and the player rotation.
        long time = level.getGameTime();
        // The huge world format handles its spawns through the spawn event instead.
        if (HugeWorldFormat.enabled(level)) return;
        if (time % 20 != 0 || level.players().isEmpty() || UniverseRegistry.catalog() == null) return;
        // Skip while the server is already under load.
        if (event.getServer().getCurrentSmoothedTickTime() > 30.0F) return;
        if (!level.getGameRules().getBoolean(GameRules.RULE_DOMOBSPAWNING)) return;
        // One player per second, in rotation.
        List<ServerPlayer> players = level.players();
        // With three players at game time 2400, 2400/20 = 120 and 120 mod 3 = 0 picks the first
        // player; the next second picks the second.
        ServerPlayer player = players.get(Math.floorMod(time / 20, players.size()));
        if (UniverseTravel.transit(player)) return;
        // Spectators and players holding the surface-spawn flag get no spawns that second.
        if (player.isSpectator() || player.getPersistentData().getBoolean("StellarAscentSurfaceSpawnHold")) return;
        int planet = UniverseTravel.planet(player);
        UniverseRegistry.Entry entry = UniverseRegistry.entry(planet);
        ServerSubLevel body = PlanetSubLevels.body(level, planet);
        if (body == null || body.isRemoved()) return;
        var env = PlanetEnvironment.of(entry.spec());
        if (entry.spec().kind() == UniverseCatalog.Kind.STAR || env.fauna() == PlanetEnvironment.Fauna.LIFELESS) return;
        double temperature = StellarClimate.temperature(UniverseSavedData.get(level), entry);
        // On HOSTILE-fauna worlds every attempt is hostile; elsewhere it is a coin flip. Peaceful
        // difficulty drops a hostile attempt rather than turning it into a creature.
        boolean hostile = env.fauna() == PlanetEnvironment.Fauna.HOSTILE
                || level.random.nextBoolean();
        if (hostile && level.getDifficulty() == net.minecraft.world.Difficulty.PEACEFUL) return;
        MobCategory category = hostile ? MobCategory.MONSTER : MobCategory.CREATURE;
        if (!allowed(env, category, temperature)) return;
        // Pick a surface point 28 to 48 blocks from the player on the face they stand on.
        Vec3 localPlayer = PlanetMotion.worldToLocal(planet, player.position());
        PhysicalCube.Face face = PhysicalCube.faceLocal(localPlayer.x, localPlayer.y, localPlayer.z);
        // FaceOrientation is indexed by the face's ordinal, so both enums must list faces in the
        // same order.
        FaceOrientation launch = FaceOrientation.values()[face.ordinal()];
        double angle = level.random.nextDouble() * Math.PI * 2.0;
        double distance = 28 + level.random.nextInt(21);
        // The (int) cast truncates toward zero: 40.7 becomes 40 and -3.4 becomes -3.
        int faceX = (int) (launch.localX(localPlayer.x, localPlayer.y, localPlayer.z) + Math.cos(angle) * distance);
        int faceZ = (int) (launch.localZ(localPlayer.x, localPlayer.y, localPlayer.z) + Math.sin(angle) * distance);
        BlockPos floor = null;
        // Hostile attempts look for a cave spot first and fall back to the surface when none is
        // found.
        if (hostile) {
            floor = darkCave(body, player.position(), face, level);
        }
        // A cave spot later skips the physicsReady check and the sunlight rule.
        boolean requiresDarkness = floor != null;
        if (floor == null) floor = FaceTileStreamer.loadedSurface(body, planet, face, faceX, faceZ);
        if (floor == null) return;
        // floor is in body-local coordinates and is used to read blocks from the plot accessor;
        // plotFloor is the plot-space position used for collision shape, physics readiness and
        // biome.
        BlockPos plotFloor = PlanetBodyFrame.toPlot(body, floor);
        EmbeddedPlotLevelAccessor plot = body.getPlot().getEmbeddedLevelAccessor();
        BlockState support = plot.getBlockState(floor);
        // Support must be a full collision block with no fluid.
        if (!support.isCollisionShapeFullBlock(level, plotFloor) || !support.getFluidState().isEmpty()) return;
        if (!requiresDarkness && !FaceTileStreamer.physicsReady(level, plotFloor)) return;
        Direction inward = face.gravity().getOpposite();
        // The two blocks above the floor must sit in loaded plot chunks before their states are
        // trusted.
        for (int up = 1; up <= 2; up++) {
            BlockPos stand = PlanetBodyFrame.toPlot(body, floor.relative(inward, up));
            if (body.getPlot().getChunk(body.getPlot().toLocal(new net.minecraft.world.level.ChunkPos(stand))) == null)
                return;
        }
        if (!plot.getBlockState(floor.relative(inward)).isAir()
                || !plot.getBlockState(floor.relative(inward, 2)).isAir()) return;
        List<Mob> nearby = level.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(64.0));
        // Caps: 6 creatures, 24 monsters on HOSTILE worlds, 10 monsters elsewhere. With 10
        // monsters already within 64 blocks on a non-HOSTILE world, the attempt stops. More than
        // 39 mobs of any kind also stops it.
        int cap = !hostile ? 6 : env.fauna() == PlanetEnvironment.Fauna.HOSTILE ? 24 : 10;
        if (nearby.stream().filter(m -> m.getType().getCategory() == category).count() >= cap || nearby.size() >= 40) return;
        Vec3 localUp = PlanetMotion.rotateLocalToWorld(planet, Vec3.atLowerCornerOf(inward.getNormal()));
        Vec3 celestial = UniverseService.celestial(player, false).subtract(player.position()).normalize();
        // sun is the cosine between the face's up and the direction to the celestial body; above
        // 0.05 the body is roughly 3 degrees or more over the local horizon.
        double sun = celestial.dot(localUp);
        // Outside caves, hostiles only spawn in daylight on hostile worlds.
        if (hostile && !requiresDarkness && env.fauna() != PlanetEnvironment.Fauna.HOSTILE && sun > 0.05) return;
        Mob mob;
        var biome = level.getBiome(plotFloor);
        // Planet 0 never gets aliens; elsewhere one creature attempt in three tries for one.
        if (planet != 0 && category == MobCategory.CREATURE && level.random.nextInt(3) == 0) {
            // A third of passive spawns are regional alien species; otherwise fall back to any land species.
            List<SpeciesRange.Biome> biomes = WorldBiomes.palette(level.registryAccess(), planet);
            String biomeId = WorldBiomes.id(biome);
            var regional = FaunaRoster.choose(entry.spec().terrainSeed(), false, level.random.nextInt(), biomes, biomeId);
            // When choose returns null, a random non-aquatic regional species is used, given a
            // range of only the current biome.
            if (regional == null) {
                var passive = FaunaRoster.regional(entry.spec().terrainSeed(), biomes).stream()
                        .filter(seat -> !seat.species().aquatic()).toList();
                if (!passive.isEmpty()) {
                    var seat = passive.get(level.random.nextInt(passive.size()));
                    regional = new FaunaRoster.Regional(seat.species(), new SpeciesRange(List.of(biomeId), false));
                }
            }
            // With no regional species the whole attempt ends; it does not fall back to the
            // vanilla pool.
            var procedural = regional == null ? null
                    : (ProceduralAlienEntity) ((EntityType<?>) ModEntities.PROCEDURAL_ALIEN.get()).create(level);
            if (procedural == null) return;
            procedural.generateGenome(regional.species().genome());
            // The Ecology tag stores the species range together with the planet's name.
            procedural.getPersistentData().put("Ecology",
                    WorldBiomes.record(regional.range(), entry.spec().name()));
            mob = procedural;
        } else {
            // The pool is built by WorldFauna from the biome's own spawn list for this category.
            var pool = WorldFauna.pool(level.registryAccess(), planet, biome, category,
                    biome.value().getMobSettings().getMobs(category));
            var picked = pool.getRandom(level.random);
            if (picked.isEmpty()) return;
            var fresh = picked.get().type.create(level);
            // Entity types that do not produce a Mob end the attempt.
            if (!(fresh instanceof Mob placed)) return;
            mob = placed;
        }
        // The block centre is 0.5 from its face, so 0.52 puts the feet 0.02 past the floor
        // surface: floor (5,10,5) with inward +Y gives y 11.02.
        Vec3 plotCenter = Vec3.atCenterOf(floor).add(Vec3.atLowerCornerOf(inward.getNormal()).scale(0.52));
        Vec3 worldCenter = PlanetBodyFrame.toWorld(body, plotCenter);
        // The world-space up may be tilted by the planet's rotation, so gravity snaps to the
        // nearest axis direction.
        Direction gravity = Direction.getNearest(-localUp.x, -localUp.y, -localUp.z);
        GravityChangerAPI.setBaseGravityDirection(mob, gravity);
        GravityChangerAPI.setBaseGravityStrength(mob, UniverseRegistry.surfaceGravity(planet));
        // The gravity data is ticked once before the mob is positioned and its box tested.
        GravityChangerAPI.getGravityData(mob).commonTick();
        mob.moveTo(worldCenter.x, worldCenter.y, worldCenter.z,
                level.random.nextFloat() * 360.0F, 0.0F);
        // A blocked bounding box drops the mob before it is added.
        if (!level.noCollision(mob, mob.getBoundingBox())) return;
        // This spawn bypasses the vanilla spawner, so the position check is posted explicitly.
        MobSpawnEvent.PositionCheck allowed = new MobSpawnEvent.PositionCheck(mob, level,
                MobSpawnType.NATURAL, null);
        // naturalSpawn is subscribed to this event, so the planet rules apply here too, along with
        // any other listener.
        NeoForge.EVENT_BUS.post(allowed);
        if (allowed.getResult() == MobSpawnEvent.PositionCheck.Result.FAIL) return;
        EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(
                BlockPos.containing(worldCenter)), MobSpawnType.NATURAL, null);
        level.addFreshEntity(mob);
        // Procedural life is applied only after the mob has been added to the level.
        ProceduralLife.apply(mob, planet);
    }

    /** Looks for an unlit, enclosed standing spot near the player with solid footing; null if none is found. */
    private static BlockPos darkCave(ServerSubLevel plot, Vec3 playerWorld, PhysicalCube.Face face, ServerLevel level) {
        // Samples are drawn around the player's body-local position, using body-local axes
        // whatever face the player stands on.
        Vec3 localPlayer = PlanetBodyFrame.toLocal(plot, playerWorld);
        BlockPos sample = BlockPos.containing(localPlayer.x, localPlayer.y, localPlayer.z);
        EmbeddedPlotLevelAccessor blocks = plot.getPlot().getEmbeddedLevelAccessor();
        Direction inward = face.gravity().getOpposite();
        Direction down = face.gravity();
        // Up to 24 random tries; the first spot that passes every test wins.
        for (int attempt = 0; attempt < 24; attempt++) {
            // Offsets span -24..24 on x and z and -16..16 on y.
            BlockPos foot = sample.offset(level.random.nextInt(49) - 24, level.random.nextInt(33) - 16,
                    level.random.nextInt(49) - 24);
            BlockPos head = foot.relative(inward);
            BlockPos feetFloor = foot.relative(down);
            BlockPos plotFloor = PlanetBodyFrame.toPlot(plot, feetFloor);
            BlockPos plotFoot = PlanetBodyFrame.toPlot(plot, foot);
            BlockPos plotHead = PlanetBodyFrame.toPlot(plot, head);
            // Both the floor and the head chunk must be loaded in the plot.
            if (plot.getPlot().getChunk(plot.getPlot().toLocal(new net.minecraft.world.level.ChunkPos(plotFloor))) == null
                    || plot.getPlot().getChunk(plot.getPlot().toLocal(new net.minecraft.world.level.ChunkPos(plotHead))) == null) continue;
            // Foot and head blocks need empty collision shapes, and the foot must hold no fluid.
            if (!blocks.getBlockState(foot).getCollisionShape(level, plotFoot).isEmpty()
                    || !blocks.getBlockState(head).getCollisionShape(level, plotHead).isEmpty()
                    || !blocks.getFluidState(foot).isEmpty()) continue;
            var floor = blocks.getBlockState(feetFloor).getCollisionShape(level, plotFloor);
            // The floor's extent along the gravity axis must reach 0.875: with downward gravity a
            // full block (1.0) passes and a bottom slab (0.5) fails.
            if (floor.isEmpty() || floor.max(down.getAxis()) < 0.875) continue;
            // The spot counts as dark only when both block light and sky light are zero.
            if (blocks.getBrightness(net.minecraft.world.level.LightLayer.BLOCK, foot) > 0
                    || blocks.getBrightness(net.minecraft.world.level.LightLayer.SKY, foot) > 0) continue;
            return foot;
        }
        return null;
    }
}
