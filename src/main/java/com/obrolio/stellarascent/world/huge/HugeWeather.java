/*
 * Works out weather for huge-world habitats on the server and applies its effects. sample builds a
 * PlanetWeather state from the planet environment, stellar temperature, biome and celestial time,
 * then applies the initial clear window and any forced strong wind or acid rain. The tick handler
 * runs once per second: for each player in a habitat it may poison an exposed survival player
 * under acid clouds, then tries up to six random surface columns within 32 blocks for
 * precipitation, melting and lightning, under a shared 1.5 ms budget. rainingAt and rainExposed
 * serve outside callers with the same weather and exposure rules.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.PlanetWeather;
import com.obrolio.stellarascent.universe.StellarClimate;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.animal.horse.SkeletonHorse;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3d;

@EventBusSubscriber(modid = "stellarascent")
public final class HugeWeather {
    /**
     * Height is passed as source Y minus 64, so source Y 64 is height 0. Order matters: the base
     * sample, then initialClear, then forced wind and acid flags.
     */
    public static PlanetWeather.State sample(ServerLevel level, HugeWorldRuntime.Habitat habitat, BlockPos source) {
        PlanetEnvironment environment = PlanetEnvironment.of(UniverseRegistry.entry(habitat.planet()).spec());
        Vector3d body = habitat.bodyPoint(source);
        Biome biome = level.getBiome(habitat.plot(source)).value();
        UniverseSavedData data = UniverseSavedData.get(level);
        PlanetWeather.State base = PlanetWeather.sample(environment,
                StellarClimate.temperature(data, UniverseRegistry.entry(habitat.planet())),
                habitat.frame().patch().surface().halfExtent(), body.x, body.y, body.z, source.getY() - 64,
                biome.getBaseTemperature(), biome.hasPrecipitation(), data.celestialTick(level.getGameTime()));
        PlanetWeather.State clear = PlanetWeather.initialClear(base, level.getGameTime(), data.clearWeatherUntil());
        return PlanetWeather.forced(clear, data.strongWindUntil(habitat.planet()) > level.getGameTime(),
                data.acidRainUntil(habitat.planet()) > level.getGameTime());
    }

    /**
     * Inside the sub-level container, the block centre is taken relative to the scene body's
     * rotation point, turned into body and then face-local coordinates, and Y is shifted so a
     * local y equal to the surface half extent lands at Y 64. Other positions use habitat.source.
     */
    public static BlockPos source(ServerLevel level, HugeWorldRuntime.Habitat habitat, BlockPos pos) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container != null && container.inBounds(pos)) {
            Vector3d center = habitat.scene().body().logicalPose().rotationPoint();
            Vector3d body = habitat.frame().patch().toBody(new Vector3d(
                    pos.getX() + 0.5 - center.x(), pos.getY() - center.y(), pos.getZ() + 0.5 - center.z()));
            Vector3d local = habitat.frame().patch().face().fromBody(body);
            return BlockPos.containing(local.x, local.y - habitat.frame().patch().surface().halfExtent() + 64, local.z);
        }
        return habitat.source(Vec3.atCenterOf(pos));
    }

    public static boolean rainingAt(ServerLevel level, BlockPos pos) {
        HugeWorldRuntime.Habitat habitat = HugeEcology.atBlock(level, pos);
        if (habitat == null) return false;
        BlockPos source = source(level, habitat, pos);
        if (!habitat.loaded(source)) return false;
        PlanetWeather.State weather = sample(level, habitat, source);
        // Rain counts only when it is not snow, is above 0.12, falls below cloud height, and the
        // source position is exposed.
        return !weather.snow() && weather.rain() > .12 && source.getY() - 64 < weather.cloudHeight()
                && new HabitatSpawnView(level, habitat).exposed(source);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        ServerLevel level = event.getServer().overworld();
        // Runs only for a huge overworld with a loaded catalog, and only on game ticks divisible
        // by 20.
        if (!HugeWorldFormat.enabled(level) || UniverseRegistry.catalog() == null || level.getGameTime() % 20L != 0) return;
        // One 1,500,000 ns deadline is shared by all players; once it passes, later players still
        // get the acid check but no precipitation attempts.
        long deadline = System.nanoTime() + 1_500_000L;
        for (ServerPlayer player : level.players()) {
            HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(player);
            if (habitat == null) continue;
            BlockPos origin = habitat.source(player.position());
            // Acid applies only to non-creative, non-spectator players standing in a loaded,
            // non-deep habitat.
            if (!player.isCreative() && !player.isSpectator() && habitat.loaded(origin) && !habitat.deep()) {
                PlanetWeather.State weather = sample(level, habitat, origin);
                if (weather.acid() > .12 && origin.getY() - 64 < weather.cloudHeight()) applyAcid(player, weather, rainExposed(level, habitat, player.getEyePosition()));
            }
            for (int attempt = 0; attempt < 6 && System.nanoTime() < deadline; attempt++) {
                // nextInt(65) - 32 gives offsets from -32 to 32 inclusive; a column with no
                // surface still uses up one of the six attempts.
                BlockPos pos = surface(level, habitat, origin.offset(level.random.nextInt(65) - 32, 0, level.random.nextInt(65) - 32));
                if (pos == null) continue;
                PlanetWeather.State weather = sample(level, habitat, pos.above());
                if (!PlanetEnvironment.of(UniverseRegistry.entry(habitat.planet()).spec()).airless()
                        && new HabitatSpawnView(level, habitat).exposed(pos.above())) {
                    BlockPos plot = habitat.plot(pos);
                    applyPrecipitation(level, habitat, pos, weather);
                    // Thunder above 0.3 strikes with chance thunder * 3 out of 800; at thunder 1.0
                    // that is 3 in 800 per attempt.
                    if (weather.thunder() > .3 && !weather.snow() && level.random.nextInt(800) < weather.thunder() * 3) {
                        LightningBolt lightning = EntityType.LIGHTNING_BOLT.create(level);
                        // The strike point is the block above the surface, carried from body space
                        // into scene coordinates.
                        Vector3d at = habitat.frame().bodyToScene(habitat.bodyPoint(pos.above()));
                        // A trap needs mob spawning on and then succeeds with chance equal to
                        // effective difficulty as a percent; with a trap the lightning is only
                        // visual.
                        boolean trap = level.getGameRules().getBoolean(GameRules.RULE_DOMOBSPAWNING)
                                && level.random.nextDouble() < level.getCurrentDifficultyAt(plot).getEffectiveDifficulty() * .01;
                        if (trap) {
                            SkeletonHorse horse = EntityType.SKELETON_HORSE.create(level);
                            if (horse != null) { horse.setTrap(true); horse.setAge(0); horse.moveTo(at.x, at.y, at.z); level.addFreshEntity(horse); }
                        }
                        if (lightning != null) { lightning.moveTo(at.x, at.y, at.z); lightning.setVisualOnly(trap); level.addFreshEntity(lightning); }
                    }
                }
            }
        }
    }

    public static void applyAcid(ServerPlayer player, PlanetWeather.State weather, boolean exposed) {
        // Gives 60 ticks of level-one poison; the once-per-second tick renews it while exposure
        // lasts.
        if (exposed && weather.acid() > .12 && !weather.snow() && !player.isCreative() && !player.isSpectator())
            player.addEffect(new MobEffectInstance(MobEffects.POISON, 60, 0));
    }

    /**
     * Rejects deep habitats, then scans the source column upward from the eye's block to just
     * below Y 320, always at least one step, stopping at the loaded edge; any block with collision
     * means sheltered. A clear column still needs a 256-block ray along local up to hit nothing.
     */
    public static boolean rainExposed(ServerLevel level, HugeWorldRuntime.Habitat habitat, Vec3 eye) {
        if (habitat.deep()) return false;
        BlockPos source = habitat.source(eye);
        for (int y = 0; y < Math.max(1, 320 - source.getY()); y++) {
            BlockPos above = source.above(y);
            if (!habitat.loaded(above)) break;
            BlockPos pos = habitat.plot(above);
            if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) return false;
        }
        // Local up is the scene-space difference between a block and the one above it, normalised,
        // so it follows the habitat's orientation instead of world Y.
        Vector3d up = habitat.frame().bodyToScene(habitat.bodyPoint(source.above()))
                .sub(habitat.frame().bodyToScene(habitat.bodyPoint(source))).normalize();
        Vec3 end = eye.add(up.x * 256, up.y * 256, up.z * 256);
        return level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, (Entity) null)).getType() == HitResult.Type.MISS;
    }

    /**
     * Both the block and the one above must be loaded. The branches are tried in order: above 277
     * ice turns to water and snow layers are removed, otherwise snow adds a layer on survivable
     * air above, otherwise rain calls the block's own precipitation handler.
     */
    static void applyPrecipitation(ServerLevel level, HugeWorldRuntime.Habitat habitat, BlockPos pos, PlanetWeather.State weather) {
        if (!habitat.loaded(pos) || !habitat.loaded(pos.above())) return;
        BlockPos plot = habitat.plot(pos);
        BlockState state = level.getBlockState(plot);
        BlockPos above = habitat.plot(pos.above());
        if (weather.temperature() > 277 && state.is(Blocks.ICE)) level.setBlock(plot, Blocks.WATER.defaultBlockState(), 3);
        else if (weather.temperature() > 277 && state.is(Blocks.SNOW)) level.removeBlock(plot, false);
        else if (weather.snow() && weather.rain() > .12 && level.getBlockState(above).isAir() && Blocks.SNOW.defaultBlockState().canSurvive(level, above))
            level.setBlock(above, Blocks.SNOW.defaultBlockState(), 3);
        else if (weather.rain() > .12 && !weather.snow()) state.getBlock().handlePrecipitation(state, level, plot, Biome.Precipitation.RAIN);
    }

    /**
     * Scans downward from min(318, y + 48) to just above max(-63, y - 96), returning the first
     * loaded non-air position that holds fluid or has collision; for origin y 100 that is 148 down
     * to 5, exclusive. Null when nothing qualifies.
     */
    private static BlockPos surface(ServerLevel level, HugeWorldRuntime.Habitat habitat, BlockPos origin) {
        for (int y = Math.min(318, origin.getY() + 48); y > Math.max(-63, origin.getY() - 96); y--) {
            BlockPos candidate = new BlockPos(origin.getX(), y, origin.getZ());
            if (!habitat.loaded(candidate) || !habitat.loaded(candidate.above())) continue;
            BlockState state = level.getBlockState(habitat.plot(candidate));
            if (!state.isAir() && (!state.getFluidState().isEmpty() || !state.getCollisionShape(level, habitat.plot(candidate)).isEmpty())) return candidate;
        }
        return null;
    }

    private HugeWeather() {
    }
}
