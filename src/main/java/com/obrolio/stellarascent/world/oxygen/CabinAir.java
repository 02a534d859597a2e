/*
 * Decides whether a point has breathable air, and applies suffocation to players and mobs every
 * tick. Air comes from two sources. One is the place's natural atmosphere: vanilla dimension
 * rules, or, in the huge-world format, a density from the planet's spec, climate and height above
 * its surface patch. The other is cabin rooms held by GardenRooms, which gas machines fill through
 * supply() and draw from through collect(). breathable() checks enclosed room pressure first, then
 * garden oxygen, then natural air. breathe() adds helmet air on top and counts down a
 * StellarBreath tag before dealing damage. Machines are registered in VENTS while supplying, and
 * removed individually or all at once when the server stops.
 */
package com.obrolio.stellarascent.world.oxygen;

import com.obrolio.stellarascent.network.HugeFramePacket;
import com.obrolio.stellarascent.physics.SceneOrbitalGravity;
import com.obrolio.stellarascent.universe.AtmosphereModel;
import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.StellarClimate;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.world.huge.HugeEcology;
import com.obrolio.stellarascent.world.huge.HugeShipPhysics;
import com.obrolio.stellarascent.world.huge.HugeWorldFormat;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.PlanetEaterEntity;
import com.obrolio.stellarascent.world.huge.StellarSpaceWhaleEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

@EventBusSubscriber(modid = "stellarascent")
public final class CabinAir {
    /**
     * Compared by identity rather than equals. Filled by supply(), emptied by remove() and on
     * server stop.
     */
    private static final Set<GasMachine> VENTS =
            java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    /** One cabin interior. */
    static final class Room {
        UUID owner;
        final BlockPos anchor;
        final Set<BlockPos> cells = new HashSet<>();
        final ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        final Set<BlockPos> breaches = new java.util.LinkedHashSet<>();
        boolean leaking;
        boolean done;
        boolean surveying;
        boolean legacyImported;
        /**
         * Air held in the room; supply() and measure() treat 20 units per cell as full, so density
         * is stored / (cells * 20).
         */
        double stored;
        double exhaust;
        long checked;
        long active;
        long gardenUntil;

        Room(BlockPos at, long time) {
            // An immutable copy, so a mutable BlockPos passed in cannot later move the anchor that
            // measure() hands back to rooms.at.
            this.anchor = at.immutable();
            queue.add(at);
            cells.add(at);
            active = time;
            checked = time;
        }
    }

    public static void remove(GasMachine machine) {
        VENTS.remove(machine);
    }

    /** True only where breathable air belongs to the place itself, independent of cabin pressure. */
    public static boolean natural(Level level, net.minecraft.world.phys.Vec3 point, BlockEntity machine) {
        // Only the server side can have natural air; client levels always get false.
        if (!(level instanceof ServerLevel server)) return false;
        if (!HugeWorldFormat.enabled(server)) {
            // Outside the huge-world format, every dimension that is neither ultra-warm nor the
            // End counts as naturally breathable.
            return !level.dimensionType().ultraWarm() && level.dimension() != Level.END;
        }
        // In the huge-world format, the point must belong to a machine on a Sable server sub-level
        // with a camera frame; otherwise the result is false.
        if (machine == null) return false;
        SubLevel body = Sable.HELPER.getContaining(machine);
        if (!(body instanceof ServerSubLevel ship)) return false;
        HugeFramePacket packet = HugeWorldRuntime.cameraFrame(ship);
        if (packet == null) return false;
        // The habitat is matched by the camera packet's session id.
        var habitat = HugeWorldRuntime.retainedHabitats(server).stream()
                .filter(h -> h.id().equals(packet.session())).findFirst().orElse(null);
        if (habitat == null) return false;
        // The point goes from ship-local space to scene space, then through the habitat frame into
        // planet-body coordinates, then to a height above the patch surface.
        var scene = body.logicalPose().transformPosition(point);
        var address = habitat.frame().sceneToBody(new org.joml.Vector3d(scene.x, scene.y, scene.z));
        double height = packet.patch().surface().fromBody(address).height();
        return atmospheric(server, packet.planet(), height, packet.patch().surface().halfExtent());
    }

    static void supply(GasMachine machine) {
        VENTS.add(machine);
        if (!(machine.getLevel() instanceof ServerLevel level)) return;
        // The cell directly in front of the machine, along its FACING property, is the room's
        // entry point.
        BlockPos front = machine.getBlockPos().relative(
                machine.getBlockState().getValue(OxygenContent.GasBlock.FACING));
        GardenRooms rooms = GardenRooms.get(level);
        // Run a requested survey once.
        if (machine.survey != null) {
            rooms.forceSurvey(level, front);
            machine.survey = null;
        }
        // The machine keeps whatever room is found there, or null.
        Room cabin = rooms.at(level, front, machine.savedPressure);
        machine.room = cabin;
        // A fully scanned room is the source of truth, so the saved pressure is cleared.
        if (cabin == null || !cabin.done) return;
        machine.savedPressure = 0;
        // Only every 20th game tick, and only while the machine is dispersing.
        if (level.getGameTime() % 20L != 0 || !machine.dispersing()) return;

        double volume = cabin.cells.size() * 20.0;
        // A negative clockwise speed gives the rate; for example, speed -8 gives 32 units. A zero
        // or positive speed clamps to 1.
        int rate = Math.max(1, (int) (-machine.clockwiseSpeed() * 4.0f));
        // A leaking room always asks for the full rate; a sealed one asks only for the rounded-up
        // deficit. For example, 50 cells hold 1000, so with 990.5 stored it asks for 10.
        int needed = cabin.leaking ? rate : (int) Math.ceil(Math.max(0, volume - cabin.stored));
        int amount = machine.air.drain(Math.min(needed, rate), IFluidHandler.FluidAction.EXECUTE).getAmount();
        // Adds only what was actually drained, which is less than requested when the tank runs
        // short.
        rooms.add(level, front, amount);
        machine.setChanged();
        // Since this code runs only on multiples of 20 ticks, the hiss plays on every fourth run
        // while leaking.
        if (cabin.leaking && amount > 0 && level.getGameTime() % 80L == 0)
            level.playSound(null, machine.getBlockPos(), SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.2f, 0.65f);
    }

    /** Fills the machine's tank from natural air or from the room in front of it. */
    static int collect(GasMachine machine, int rate) {
        if (!machine.collecting() || rate <= 0) return 0;
        // The request is capped at the tank's free space; for example, capacity 1000 holding 990
        // with rate 32 asks for 10.
        int requested = Math.min(rate, machine.air.getCapacity() - machine.air.getFluidAmount());
        if (requested <= 0) return 0;
        Level level = machine.getLevel();
        net.minecraft.world.phys.Vec3 front = net.minecraft.world.phys.Vec3.atCenterOf(machine.getBlockPos().relative(
                machine.getBlockState().getValue(OxygenContent.GasBlock.FACING)));
        SubLevel body = Sable.HELPER.getContaining(machine);
        net.minecraft.world.phys.Vec3 scene = body == null ? front : body.logicalPose().transformPosition(front);
        // natural() receives the local front point and applies the sub-level transform itself.
        if (natural(level, front, machine)) {
            // In the huge-world format, the terraformed atmosphere decides how much can be drawn;
            // otherwise the whole request is granted.
            int amount = HugeWorldFormat.enabled((ServerLevel) level)
                    ? com.obrolio.stellarascent.universe.TerraformAtmospheres.collect(
                            (ServerLevel) level, scene, machine.getBlockPos(), requested)
                    : requested;
            return machine.air.fill(new FluidStack(OxygenContent.AIR.get(), amount),
                    IFluidHandler.FluidAction.EXECUTE);
        }
        // Without natural air, the room at the scene point supplies the air, and fill returns how
        // much the tank accepted.
        int gathered = GardenRooms.get((ServerLevel) level).collect((ServerLevel) level, scene, requested);
        return machine.air.fill(new FluidStack(OxygenContent.AIR.get(), gathered),
                IFluidHandler.FluidAction.EXECUTE);
    }

    /** Doors and trap doors seal only while closed. */
    static boolean sealsFace(BlockState state, Level level, BlockPos pos, Direction face) {
        if (state.getBlock() instanceof DoorBlock || state.getBlock() instanceof TrapDoorBlock)
            return !state.getValue(BlockStateProperties.OPEN);
        // Other blocks seal a face only when their collision shape covers that face fully; a
        // bottom slab seals its bottom face but not its top.
        return Block.isFaceFull(state.getCollisionShape(level, pos), face);
    }

    /** Whether the planet's air at that height is dense enough to collect. */
    private static boolean atmospheric(ServerLevel level, int planet, double height, double radius) {
        UniverseRegistry.Entry entry = UniverseRegistry.entry(planet);
        // Density 0.2 is the collection threshold, shared with naturalAt().
        return AtmosphereModel.density(PlanetEnvironment.of(entry.spec()), StellarClimate.gravity(entry.spec()),
                StellarClimate.temperature(UniverseSavedData.get(level), entry), height, radius) >= 0.2;
    }

    public static boolean oxygenated(Level level, net.minecraft.world.phys.Vec3 point) {
        return level instanceof ServerLevel server
                && GardenRooms.get(server).oxygenated(server, point, 0.5);
    }

    public static boolean plantAir(ServerLevel level, BlockPos pos) {
        net.minecraft.world.phys.Vec3 at = net.minecraft.world.phys.Vec3.atCenterOf(pos);
        SubLevel body = Sable.HELPER.getContaining(level, pos);
        var scene = body == null ? at : body.logicalPose().transformPosition(at);
        GardenRooms rooms = GardenRooms.get(level);
        // Plants need only 0.08, well below the 0.2 natural threshold and the 0.5 enclosed
        // threshold used for breathing.
        Room known = rooms.known(pos);
        // A finished, sealed cabin decides on its own.
        if (known != null && known.done && !known.leaking)
            return rooms.pressure(level, pos) >= 0.08;
        // Otherwise natural air or room pressure will do.
        return naturalDensityAt(level, scene) >= 0.08 || rooms.pressure(level, pos) >= 0.08;
    }

    /**
     * Natural air density at a point; 1.0 outside the overworld or without a catalog.
     */
    public static double naturalDensityAt(ServerLevel level, net.minecraft.world.phys.Vec3 point) {
        // Non-overworld dimensions, or a missing catalog, report full density 1.0.
        if (level.dimension() != Level.OVERWORLD || UniverseRegistry.catalog() == null) return 1.0;
        if (HugeWorldFormat.enabled(level)) {
            var habitat = HugeEcology.near(level, point);
            if (habitat != null) {
                var patch = habitat.frame().patch();
                org.joml.Vector3d at = habitat.frame().sceneToBody(new org.joml.Vector3d(
                                point.x, point.y, point.z));
                // Inner and end habitats always report full density; other habitats use the
                // planet's atmosphere at the point's height above the patch.
                if (habitat.inner() || habitat.end()) return 1.0;
                var entry = UniverseRegistry.entry(habitat.planet());
                return AtmosphereModel.density(PlanetEnvironment.of(entry.spec()),
                        StellarClimate.gravity(entry.spec()),
                        StellarClimate.temperature(UniverseSavedData.get(level), entry),
                        patch.surface().fromBody(at).height(), patch.surface().halfExtent());
            }
            // In the huge-world format, but away from any habitat, ship physics supplies the
            // pressure.
            return HugeShipPhysics.pressure(level, point);
        }
        // In the ordinary format, scene orbital gravity supplies a pressure when active; otherwise
        // the air is full.
        if (SceneOrbitalGravity.active(level))
            return SceneOrbitalGravity.pressure(level, point);
        return 1.0;
    }

    public static boolean naturalAt(ServerLevel level, net.minecraft.world.phys.Vec3 point) {
        return naturalDensityAt(level, point) >= 0.2;
    }

    /** A room first, otherwise exactly the density of the world itself. */
    public record Measurement(double density, double breathableAt, boolean enclosed) {
    }

    public static Measurement measure(ServerLevel level, BlockPos pos) {
        SubLevel body = Sable.HELPER.getContaining(level, pos);
        net.minecraft.world.phys.Vec3 center = net.minecraft.world.phys.Vec3.atCenterOf(pos);
        var scene = body == null ? center : body.logicalPose().transformPosition(center);
        GardenRooms rooms = GardenRooms.get(level);
        // Check every open neighbour; remember the first to survey and the best sealed room.
        BlockPos survey = null;
        Room best = null;
        for (Direction direction : Direction.values()) {
            BlockPos next = pos.relative(direction);
            // Skips unloaded neighbours and those whose face toward pos seals; the opposite
            // direction is the neighbour's face pointing back at pos.
            if (!level.hasChunkAt(next) || sealsFace(level.getBlockState(next), level, next,
                    direction.getOpposite())) continue;
            if (survey == null) survey = next;
            Room candidate = rooms.known(next);
            // Keeps the finished, unbreached room with the most air per cell; for example, 300
            // over 20 cells (15) beats 600 over 50 cells (12).
            if (candidate != null && candidate.done && !candidate.leaking
                    && (best == null || candidate.stored / candidate.cells.size()
                    > best.stored / best.cells.size())) best = candidate;
        }
        if (best != null) {
            // Re-fetch the room so its contents are current.
            best = rooms.at(level, best.anchor, 0.0);
            if (best != null && !best.cells.isEmpty() && !best.leaking)
                return new Measurement(best.stored / (best.cells.size() * 20), 0.5,
                        true);
        }
        // Otherwise start a survey of an open neighbour and report the natural air.
        if (survey != null) rooms.at(level, survey, 0.0);
        return new Measurement(naturalDensityAt(level, scene), 0.2, false);
    }

    /** Enclosed rooms need half pressure; otherwise garden oxygen or natural air. */
    public static boolean breathable(ServerLevel level, net.minecraft.world.phys.Vec3 point) {
        // A null result means the point is not inside an enclosed room, so garden oxygen or
        // natural air decides.
        Double enclosed = GardenRooms.get(level).enclosedPressure(level, point);
        return enclosed != null ? enclosed >= 0.5 : oxygenated(level, point) || naturalAt(level, point);
    }

    /** As above at the player's eyes, with no natural air while in transit. */
    static boolean breathable(ServerPlayer player) {
        Double enclosed = GardenRooms.get(player.serverLevel())
                .enclosedPressure(player.serverLevel(), player.getEyePosition());
        if (enclosed != null) return enclosed >= 0.5;
        if (oxygenated(player.level(), player.getEyePosition())) return true;
        // Transit blocks only natural air; enclosed pressure and garden oxygen still count.
        if (com.obrolio.stellarascent.universe.UniverseTravel.transit(player)) return false;
        return naturalAt(player.serverLevel(), player.getEyePosition());
    }

    /** Whether a block has air, or for a full block, whether an open neighbour is oxygenated. */
    public static boolean breathableBlock(ServerLevel level, BlockPos pos) {
        SubLevel body = Sable.HELPER.getContaining(level, pos);
        net.minecraft.world.phys.Vec3 center = net.minecraft.world.phys.Vec3.atCenterOf(pos);
        net.minecraft.world.phys.Vec3 scene = body == null ? center : body.logicalPose().transformPosition(center);
        if (breathable(level, scene)) return true;
        // A non-full block is judged only by its own center.
        if (!level.getBlockState(pos).isCollisionShapeFullBlock(level, pos)) return false;
        for (Direction direction : Direction.values()) {
            BlockPos next = pos.relative(direction);
            // Unlike sealsFace, doors get no special case here; a full block passes if any loaded,
            // open neighbour is oxygenated, and natural air is not checked.
            if (!level.hasChunkAt(next)
                    || Block.isFaceFull(level.getBlockState(next).getCollisionShape(level, next),
                    direction.getOpposite())) continue;
            net.minecraft.world.phys.Vec3 open = net.minecraft.world.phys.Vec3.atCenterOf(next);
            if (oxygenated(level, body == null ? open : body.logicalPose().transformPosition(open)))
                return true;
        }
        return false;
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        // Runs every server tick for each player.
        if (event.getEntity() instanceof ServerPlayer player) breathe(player);
    }

    @SubscribeEvent
    public static void mobTick(EntityTickEvent.Post event) {
        // Client-side mobs are skipped, so the ServerLevel casts in breathe() hold.
        if (event.getEntity() instanceof Mob mob && mob.level() instanceof ServerLevel) breathe(mob);
    }

    /** Drains a mob's air while it cannot breathe; space whales and planet eaters are exempt. */
    static void breathe(Mob mob) {
        // Dead mobs, space whales and planet eaters are skipped.
        if (!mob.isAlive() || mob instanceof StellarSpaceWhaleEntity || mob instanceof PlanetEaterEntity) return;
        CompoundTag tag = mob.getPersistentData();
        boolean breathable = breathable((ServerLevel) mob.level(), mob.getEyePosition());
        ItemStack helmet = mob.getItemBySlot(EquipmentSlot.HEAD);
        // A helmet with air counts as breathable and loses 1 air every 20 ticks of the mob's
        // tickCount, so 10 air lasts about 200 ticks.
        if (!breathable && helmet.getItem() instanceof SpaceHelmet) {
            if (SpaceHelmet.air(helmet) > 0) {
                breathable = true;
                if (mob.tickCount % 20 == 0) SpaceHelmet.air(helmet, SpaceHelmet.air(helmet) - 1);
            }
        }
        if (breathable) {
            // Air supply is reset to full only when a StellarBreath count was running; otherwise
            // the vanilla air supply is left alone.
            if (tag.contains("StellarBreath")) mob.setAirSupply(mob.getMaxAirSupply());
            tag.remove("StellarBreath");
            return;
        }
        int breath = tag.contains("StellarBreath") ? tag.getInt("StellarBreath") : mob.getMaxAirSupply();
        breath--;
        // The count starts at max air and drops one per tick. At -20 it resets to 0 and deals 2
        // damage: with max 300, the first hit comes after 320 ticks, then every 20 ticks.
        if (breath <= -20) {
            breath = 0;
            mob.hurt(mob.damageSources().generic(), 2.0f);
        }
        tag.putInt("StellarBreath", breath);
        mob.setAirSupply(breath);
    }

    /** Drains the player's air while not breathable; hurts and warns once it runs out. */
    static void breathe(ServerPlayer player) {
        // Creative, spectator and dead players are never drained.
        if (player.isCreative() || player.isSpectator() || !player.isAlive()) {
            return;
        }
        CompoundTag tag = player.getPersistentData();
        // Uses the player overload, which checks at eye position and applies the transit rule.
        boolean breathable = breathable(player);
        ItemStack helmet = player.getItemBySlot(EquipmentSlot.HEAD);
        if (!breathable && helmet.getItem() instanceof SpaceHelmet) {
            if (SpaceHelmet.air(helmet) > 0) {
                breathable = true;
                if (player.tickCount % 20 == 0) SpaceHelmet.air(helmet, SpaceHelmet.air(helmet) - 1);
            }
        }
        if (breathable) {
            if (tag.contains("StellarBreath")) {
                player.setAirSupply(player.getMaxAirSupply());
            }
            tag.remove("StellarBreath");
            return;
        }
        int breath = tag.contains("StellarBreath") ? tag.getInt("StellarBreath") : player.getMaxAirSupply();
        breath--;
        if (breath <= -20) {
            breath = 0;
            player.hurt(player.damageSources().generic(), 2.0f);
            // Each damage tick also plays a sound and shows "No oxygen" on the action bar.
            player.playSound(SoundEvents.ENDERMAN_STARE, 0.35f, 0.55f);
            player.displayClientMessage(Component.literal("No oxygen"), true);
        }
        tag.putInt("StellarBreath", breath);
        player.setAirSupply(breath);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Drops every registered machine, so no reference carries over to a later server in the
        // same process.
        VENTS.clear();
    }

    private CabinAir() {
    }
}
