/*
 * Presents a planet habitat to spawn-placement code as if it were an ordinary server level, by
 * wrapping a ServerLevel and a habitat in a dynamic ServerLevelAccessor proxy. invoke dispatches
 * on the called method's name. Positional reads take the first BlockPos argument and map it
 * through habitat.plot, falling back to barrier blocks, empty fluid or zero light where the
 * habitat is not loaded. Sea level, build height and dimension type are replaced according to the
 * habitat's deep, inner and end flags, and anything not matched is forwarded reflectively to the
 * real level. Light combines a sky value, taken from the star's direction in the patch's local
 * frame, with block light at the plotted position.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.universe.OrbitalGravity;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3d;

/** Lightweight spawn-placement view that presents a planet habitat as native space. */
public final class HabitatSpawnView implements InvocationHandler {
    private final ServerLevel level;
    private final HugeWorldRuntime.Habitat habitat;
    /**
     * Built once in the constructor and backed by this handler, so every call on it lands in
     * invoke.
     */
    private final ServerLevelAccessor view;

    public HabitatSpawnView(ServerLevel level, HugeWorldRuntime.Habitat habitat) {
        this.level = level;
        this.habitat = habitat;
        this.view = (ServerLevelAccessor) Proxy.newProxyInstance(
                ServerLevelAccessor.class.getClassLoader(), new Class<?>[]{ServerLevelAccessor.class}, this);
    }

    public ServerLevelAccessor view() {
        return view;
    }

    /**
     * Falls back to the level's own brightness when no habitat covers the position; otherwise
     * builds a throwaway view and measures at the habitat position found for the block centre.
     */
    public static int light(ServerLevel level, BlockPos scene) {
        HugeWorldRuntime.Habitat h = HugeEcology.atBlock(level, scene);
        return h == null ? level.getMaxLocalRawBrightness(scene)
                : new HabitatSpawnView(level, h).brightness(h.source(Vec3.atCenterOf(scene)));
    }

    /**
     * Returns the local up component of the unit direction from planet to star, so 1 means
     * overhead and 0 the horizon. The world-space direction is rotated into the body frame by the
     * conjugate of the planet's current orientation, then into the patch face's frame. Deep
     * habitats always report -1, which makes them permanently dark.
     */
    private double sunUp() {
        if (habitat.deep()) return -1.0;
        UniverseRegistry.Entry e = UniverseRegistry.entry(habitat.planet());
        UniverseSavedData data = UniverseSavedData.get(level);
        // Body index 0 of the system is used as the light source.
        OrbitalGravity.State star = data.bodyNow(e.system(), 0, level.getGameTime());
        OrbitalGravity.State planet = data.bodyNow(e.system(), e.body(), level.getGameTime());
        Vector3d sun = new Vector3d(star.x() - planet.x(), star.y() - planet.y(), star.z() - planet.z()).normalize();
        HugePlanetDynamics.orientation(level, habitat.planet(), level.getGameTime()).conjugate().transform(sun);
        return habitat.frame().patch().face().fromBody(sun).y;
    }

    public boolean day() {
        return sunUp() > 0.0;
    }

    public int sky(BlockPos p) {
        double up = sunUp();
        if (up <= 0.0 || !exposed(p)) return 0;
        // Sky light reaches 15 once the sun is 0.15 above the horizon and scales linearly below
        // that; for example up = 0.075 gives round(7.5) = 8.
        return (int) Math.round(15.0 * Math.clamp(up / 0.15, 0.0, 1.0));
    }

    /**
     * Scans upward from the block above p to scene height 320, taking at least one step; p at y =
     * 300 checks 20 positions. The first unloaded position counts as open sky, and any block with
     * light blocking of 15 ends the scan as covered.
     */
    public boolean exposed(BlockPos p) {
        if (habitat.deep()) return false;
        for (int y = 1; y <= Math.max(1, 320 - p.getY()); y++) {
            BlockPos above = p.above(y);
            if (!habitat.loaded(above)) return true;
            BlockPos at = habitat.plot(above);
            BlockState state = level.getBlockState(at);
            if (state.getLightBlock(level, at) >= 15) return false;
        }
        return true;
    }

    /**
     * Unloaded positions contribute only sky light.
     */
    private int brightness(BlockPos p) {
        return Math.max(sky(p), habitat.loaded(p) ? level.getBrightness(LightLayer.BLOCK, habitat.plot(p)) : 0);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        // Uses the first BlockPos argument. It stays null for methods without one, and only
        // hasChunkAt checks for that.
        BlockPos pos = null;
        if (args != null) for (Object arg : args) if (arg instanceof BlockPos p) {
            pos = p;
            break;
        }
        switch (name) {
            case "getLevel":
                return level;
            case "getMoonBrightness":
                return habitat.deep() ? 0.0F : PlanetMoonlight.brightness(level, habitat.planet());
            case "getPathfindingCostFromLightLevels", "getLightLevelDependentMagicValue":
                // Default interface methods run against the proxy, so the calls they make, such as
                // brightness lookups, come back through this handler rather than going to the real
                // level.
                return InvocationHandler.invokeDefault(proxy, method, args);
            case "containsAnyLiquid":
                // Every block cell overlapped by the box is checked, inclusive at both ends;
                // unloaded cells count as dry.
                AABB box = (AABB) args[0];
                for (BlockPos at : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                        BlockPos.containing(box.maxX, box.maxY, box.maxZ)))
                    if (habitat.loaded(at) && !level.getFluidState(habitat.plot(at)).isEmpty()) return true;
                return false;
            case "isUnobstructed":
                // Bounds come from an Entity or VoxelShape argument, and the last one found wins.
                // An empty shape is trivially unobstructed.
                AABB bounds = null;
                for (Object argument : args) {
                    if (argument instanceof Entity entity) bounds = entity.getBoundingBox();
                    if (argument instanceof VoxelShape shape) {
                        if (shape.isEmpty()) return true;
                        bounds = shape.bounds();
                    }
                }
                if (bounds == null) return true;
                Vec3 center = bounds.getCenter();
                BlockPos anchor = BlockPos.containing(center);
                // Builds a local basis at the anchor block from body-space differences to its
                // east, upper and south neighbours, so the box can be carried onto the curved
                // surface.
                Vector3d base = habitat.bodyPoint(anchor);
                Vector3d east = habitat.bodyPoint(anchor.east()).sub(base);
                Vector3d up = habitat.bodyPoint(anchor.above()).sub(base);
                Vector3d south = habitat.bodyPoint(anchor.south()).sub(base);
                double minX = Double.POSITIVE_INFINITY, minY = minX, minZ = minX;
                double maxX = Double.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
                // Bits 1, 2 and 4 of corner pick max over min on x, y and z; corner 5 is (maxX,
                // minY, maxZ). X and z offsets are measured from the anchor's block centre and y
                // from its floor, and the scene-space axis-aligned hull of all eight is kept.
                for (int corner = 0; corner < 8; corner++) {
                    Vector3d point = new Vector3d(base)
                            .fma(((corner & 1) == 0 ? bounds.minX : bounds.maxX) - anchor.getX() - 0.5, east)
                            .fma(((corner & 2) == 0 ? bounds.minY : bounds.maxY) - anchor.getY(), up)
                            .fma(((corner & 4) == 0 ? bounds.minZ : bounds.maxZ) - anchor.getZ() - 0.5, south);
                    point = habitat.frame().bodyToScene(point);
                    minX = Math.min(minX, point.x);
                    minY = Math.min(minY, point.y);
                    minZ = Math.min(minZ, point.z);
                    maxX = Math.max(maxX, point.x);
                    maxY = Math.max(maxY, point.y);
                    maxZ = Math.max(maxZ, point.z);
                }
                AABB translated = new AABB(minX, minY, minZ, maxX, maxY, maxZ);
                // Checks block collision in the real level first, then any habitat resident that
                // blocks building.
                if (!level.isUnobstructed(null, Shapes.create(translated))) return false;
                for (Mob mob : HugeEcology.residents(habitat))
                    if (mob.blocksBuilding && translated.intersects(mob.getBoundingBox())) return false;
                return true;
            case "dimensionType":
                // Inner habitats report the Nether dimension type and end habitats the End type;
                // all others keep the level's own.
                return habitat.inner() ? level.registryAccess().registryOrThrow(Registries.DIMENSION_TYPE)
                                .getHolderOrThrow(BuiltinDimensionTypes.NETHER).value()
                        : habitat.end() ? level.registryAccess().registryOrThrow(Registries.DIMENSION_TYPE)
                                .getHolderOrThrow(BuiltinDimensionTypes.END).value() : level.dimensionType();
            case "getSeaLevel":
                return habitat.deep() ? 32 : 63;
            case "getMinBuildHeight":
                return habitat.deep() ? 0 : -64;
            case "getHeight":
                // Only the no-argument getHeight is replaced; other overloads break out and are
                // forwarded to the level.
                if (args == null || args.length == 0) return habitat.deep() ? 256 : 384;
                break;
            case "getBlockState":
                // Unloaded positions read as barrier blocks, so placement checks see a solid block
                // instead of whatever lies at the unmapped position.
                return habitat.loaded(pos) ? level.getBlockState(habitat.plot(pos))
                        : Blocks.BARRIER.defaultBlockState();
            case "getFluidState":
                return habitat.loaded(pos) ? level.getFluidState(habitat.plot(pos))
                        : Fluids.EMPTY.defaultFluidState();
            case "getBiome":
                // Biome lookup plots the position without a loaded check.
                return level.getBiome(habitat.plot(pos));
            case "getRawBrightness", "getMaxLocalRawBrightness":
                return brightness(pos);
            case "getBrightness":
                if (args[0] instanceof LightLayer layer)
                    return layer == LightLayer.SKY ? sky(pos) : level.getBrightness(layer, habitat.plot(pos));
                break;
            case "canSeeSky", "canSeeSkyFromBelowWater":
                return exposed(pos);
            case "isEmptyBlock":
                return habitat.loaded(pos) && level.getBlockState(habitat.plot(pos)).isAir();
            case "hasChunkAt":
                return pos != null && habitat.loaded(pos);
            case "isWaterAt":
                return habitat.loaded(pos) && level.getFluidState(habitat.plot(pos)).is(FluidTags.WATER);
            case "getLightEmission":
                return habitat.loaded(pos) ? level.getBlockState(habitat.plot(pos)).getLightEmission(level, habitat.plot(pos)) : 0;
        }
        try {
            // Everything unmatched goes to the real level. The reflective wrapper is unwrapped so
            // callers see the original exception.
            return method.invoke(level, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
