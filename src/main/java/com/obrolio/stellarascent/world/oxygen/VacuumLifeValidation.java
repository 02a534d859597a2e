/*
 * Runs a one-shot, in-game check of cabin oxygen on a moving sub-level when either fixture system
 * property is set. The server tick handler waits for a suitable player and tick, then calls run
 * once and stores the outcome in passed or failure. run builds a sealed iron cube on a new
 * sub-level and fits a sensor and an oxygenator. It then checks, in an order where each step
 * relies on the state the one before left, breathing, crops, sensor redstone, pose changes,
 * depletion, resupply and a hull breach. It ends with atmosphere credit and debit checks against
 * the player's habitat.
 */
package com.obrolio.stellarascent.world.oxygen;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.OxygenSensorBlockEntity;
import com.obrolio.stellarascent.world.PlanetLife;
import com.mojang.authlib.GameProfile;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.fluids.FluidStack;

import org.joml.Quaterniond;

/** Self-cleaning life-support, room movement, depletion and resupply validation. */
@EventBusSubscriber(modid = "stellarascent")
public final class VacuumLifeValidation {

    /**
     * Both are volatile, so a thread other than the server thread sees the result once tick writes
     * it.
     */
    public static volatile boolean passed;
    public static volatile Throwable failure;

    /**
     * One-shot guard; once true, later ticks do nothing.
     */
    private static boolean started;

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        if (!enabled() || started) {
            return;
        }
        List<ServerPlayer> players = event.getServer().getPlayerList().getPlayers();
        // Waits until the first player has lived 100 ticks and overworld time is a multiple of 20,
        // which also meets run's own timing precondition.
        if (players.isEmpty() || players.getFirst().tickCount < 100
                || event.getServer().overworld().getGameTime() % 20L != 0L) {
            return;
        }
        // Set before run, so a throwing run is recorded once in failure and never retried.
        started = true;
        try {
            run(players.getFirst());
            passed = true;
        } catch (Throwable throwable) {
            failure = throwable;
        }
    }

    /**
     * Precondition: a fixture property is set and the level's game time is divisible by 20;
     * otherwise it throws before touching the world.
     */
    public static void run(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        if (!enabled() || level.getGameTime() % 20L != 0L) {
            throw new IllegalStateException("Vacuum fixture timing");
        }
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        // The x offset grows with game time, so repeated runs land apart; at game time 2000, x =
        // 8000 + 128000 = 136000. The nonzero rotation makes every plot-to-world check go through
        // a real transform, and scale stays 1.
        ServerSubLevel ship = (ServerSubLevel) container.allocateNewSubLevel(new Pose3d(
                new org.joml.Vector3d(8000L + level.getGameTime() * 64L, 250000.0, 8000.0),
                new Quaterniond().rotateXYZ(0.3, 1.1, 0.2), new org.joml.Vector3d(), new org.joml.Vector3d(1.0)));
        ChunkPos chunk = ship.getPlot().getCenterChunk();
        ship.getPlot().newEmptyChunk(chunk);
        BlockPos center = new BlockPos(chunk.getMinBlockX() + 7, 30, chunk.getMinBlockZ() + 7);
        // The pivot is the centre block's middle, so the later rotation turns the cabin about its
        // own centre.
        ship.logicalPose().rotationPoint().set(center.getX() + 0.5, center.getY() + 0.5, center.getZ() + 0.5);
        // Fills a 7×7×7 cube: any cell with a coordinate at ±3 becomes iron shell, leaving a 5×5×5
        // air interior.
        for (int x = -3; x <= 3; x++) {
            for (int y = -3; y <= 3; y++) {
                for (int z = -3; z <= 3; z++) {
                    level.setBlock(center.offset(x, y, z),
                            (Math.abs(x) == 3 || Math.abs(y) == 3 || Math.abs(z) == 3
                                    ? Blocks.IRON_BLOCK : Blocks.AIR).defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }
        // The sensor replaces an interior air cell one block east of centre.
        BlockPos sensorPos = center.east();
        level.setBlock(sensorPos, ModBlocks.OXYGEN_SENSOR.get().defaultBlockState(), 3);
        OxygenSensorBlockEntity sensor = (OxygenSensorBlockEntity) level.getBlockEntity(sensorPos);
        com.obrolio.stellarascent.world.huge.WirePowerFixture.attach(level, sensorPos);
        // The sensor gets wire power and one unit of energy before its first sample; with no
        // oxygen yet it must emit 0.
        sensor.power.receiveEnergy(1, false);
        sensor.sample();
        require(level.getSignal(sensorPos, Direction.UP) == 0, "sensor starts off in vacuum");
        // The vent replaces a block of the south shell wall, so one face opens onto the interior.
        BlockPos ventPos = center.south(3);
        level.setBlock(ventPos, OxygenContent.OXYGENATOR.get().defaultBlockState(), Block.UPDATE_CLIENTS);
        ship.getPlot().updateBoundingBox();
        GasMachine vent = (GasMachine) level.getBlockEntity(ventPos);
        // Maximum speed, 64,000 air and 128 supply calls give the room survey time to finish and
        // fill before it is checked.
        vent.setSpeed(256.0F);
        vent.air.setFluid(new FluidStack(OxygenContent.AIR.get(), 64_000));
        for (int i = 0; i < 128; i++) {
            CabinAir.supply(vent);
        }
        require(vent.room != null && vent.room.done && !vent.room.leaking, "sealed moving room surveyed");
        // inside is the cabin centre in world coordinates; the natural-air check proves the result
        // comes from the oxygenator, not ambient air.
        net.minecraft.world.phys.Vec3 inside = ship.logicalPose().transformPosition(Vec3.atCenterOf(center));
        require(!CabinAir.naturalAt(level, inside), "fixture in vacuum");
        require(CabinAir.oxygenated(level, inside), "real oxygenator supplied cabin");
        sensorSignal(level, sensorPos, sensor, 15, "pressurized cabin");

        // A fixed UUID makes the factory return the same fake identity on each call.
        FakePlayer fake = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("6d6d5962-4e0a-48dd-9978-2b4716f55637"), "[Vacuum Test]"));
        fake.setGameMode(GameType.SURVIVAL);
        fake.setPos(inside.subtract(0.0, fake.getEyeHeight(), 0.0));
        // A negative breath value stands for an occupant already short of air; recovery is shown
        // by the key being removed.
        fake.getPersistentData().putInt("StellarBreath", -19);
        ItemStack helmet = new ItemStack(OxygenContent.HELMET.get());
        SpaceHelmet.air(helmet, 100);
        fake.setItemSlot(EquipmentSlot.HEAD, helmet);
        fake.tickCount = 20;
        CabinAir.breathe(fake);
        // The helmet's 100 air must be untouched, so room air is used before helmet oxygen.
        require(!fake.getPersistentData().contains("StellarBreath")
                && SpaceHelmet.air(helmet) == 100, "player recovers and preserves helmet oxygen in room");
        // The helmet comes off so the later moved-room check relies on room air alone.
        fake.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        Cow cow = EntityType.COW.create(level);
        cow.setPos(inside.subtract(0.0, cow.getEyeHeight(), 0.0));
        cow.getPersistentData().putInt("StellarBreath", -19);
        float health = cow.getHealth();
        // 400 breaths with health unchanged show that a mob with no equipment is fully covered by
        // the room.
        for (int i = 0; i < 400; i++) {
            CabinAir.breathe(cow);
        }
        require(cow.getHealth() == health && !cow.getPersistentData().contains("StellarBreath"),
                "mob survives without equipment in room");

        // The wheat sits on the centre cell with farmland under it, so PlanetLife must map plot
        // coordinates into the scene to find the room.
        level.setBlock(center.below(), Blocks.FARMLAND.defaultBlockState(), 2);
        level.setBlock(center, Blocks.WHEAT.defaultBlockState(), 2);
        require(!PlanetLife.airless(level, center), "crop room uses plot-to-scene coordinates");
        require(!VacuumPlants.wither(level, center, level.getBlockState(center)), "oxygenated crop survives");
        // The bottom shell block under the centre becomes grass; only its top face touches the
        // interior.
        BlockPos floor = center.below(3);
        level.setBlock(floor, Blocks.GRASS_BLOCK.defaultBlockState(), 2);
        require(CabinAir.breathableBlock(level, floor), "living floor receives room air on exposed face");

        // Prove the moving room needs its complete sealed geometry rather than
        // a stale safe bubble keyed by the old world coordinates.
        ship.logicalPose().position().add(2000.0, 4000.0, -3000.0);
        // The pose is changed in place and then committed by updateLastPose and updateBoundingBox
        // before any lookup uses it.
        ship.logicalPose().orientation().rotateZ(0.7);
        ship.updateLastPose();
        ship.updateBoundingBox();
        net.minecraft.world.phys.Vec3 moved = ship.logicalPose().transformPosition(Vec3.atCenterOf(center));
        // The new centre must be oxygenated and the old world position must not, so room lookup
        // follows the pose.
        require(CabinAir.oxygenated(level, moved) && !CabinAir.oxygenated(level, inside), "room follows translation and rotation without stale safe bubble");
        fake.setPos(moved.subtract(0.0, fake.getEyeHeight(), 0.0));
        cow.setPos(moved.subtract(0.0, cow.getEyeHeight(), 0.0));
        CabinAir.breathe(fake);
        CabinAir.breathe(cow);
        require(!cow.getPersistentData().contains("StellarBreath")
                && !fake.getPersistentData().contains("StellarBreath"), "moved room protects both occupants");
        sensorSignal(level, sensorPos, sensor, 15, "translated and rotated cabin");
        // Emptying the stored gas simulates depletion; the sensor must drop to 0.
        vent.room.stored = 0;
        sensorSignal(level, sensorPos, sensor, 0, "depleted cabin");
        // The cow's breath is reset to the short-of-air value, so one breath in depleted air must
        // cost health.
        cow.getPersistentData().putInt("StellarBreath", -19);
        CabinAir.breathe(cow);
        require(cow.getHealth() < health, "mob loses health when cabin oxygen runs out");
        // The real player's helmet, absorption, position and game mode are saved and later
        // restored along with health and the breath key. Zeroing absorption and forcing survival
        // let the damage reach health.
        ItemStack oldHelmet = player.getItemBySlot(EquipmentSlot.HEAD);
        player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        float oldAbsorption = player.getAbsorptionAmount();
        player.setAbsorptionAmount(0.0F);
        net.minecraft.world.phys.Vec3 oldPosition = player.position();
        GameType oldMode = player.gameMode.getGameModeForPlayer();
        player.setGameMode(GameType.SURVIVAL);
        player.setPos(moved.subtract(0.0, player.getEyeHeight(), 0.0));
        // Isolate the suffocation check from ordinary entity invulnerability.
        player.invulnerableTime = 0;
        float playerHealth = player.getHealth();
        player.getPersistentData().putInt("StellarBreath", -19);
        CabinAir.breathe(player);
        // The message carries health, breath, safety and invulnerability so a failure shows why no
        // damage landed.
        require(player.getHealth() < playerHealth,
                "player loses health when oxygen runs out: health=" + player.getHealth()
                        + " previous=" + playerHealth + " breath="
                        + player.getPersistentData().getInt("StellarBreath")
                        + " safe=" + CabinAir.breathable(player)
                        + " invulnerable=" + player.isInvulnerableTo(player.damageSources().generic()));
        player.setGameMode(oldMode);
        player.setItemSlot(EquipmentSlot.HEAD, oldHelmet);
        player.setAbsorptionAmount(oldAbsorption);
        player.setPos(oldPosition);
        player.setHealth(playerHealth);
        player.getPersistentData().remove("StellarBreath");
        // With the room depleted, a random tick must turn the wheat into air and the grass floor
        // into dirt.
        level.getBlockState(center).randomTick(level, center, level.random);
        require(level.getBlockState(center).isAir(), "crop random tick withers in depressurized room");
        level.getBlockState(floor).randomTick(level, floor, level.random);
        require(level.getBlockState(floor).is(Blocks.DIRT), "living soil tick withers without drops");

        Zombie zombie = EntityType.ZOMBIE.create(level);
        // Twenty blocks east puts the zombie well outside the 7-block cube, in vacuum.
        zombie.setPos(moved.add(20.0, 0.0, 0.0));
        zombie.addEffect(new MobEffectInstance(MobEffects.WATER_BREATHING, 100));
        zombie.getPersistentData().putInt("StellarBreath", -19);
        float zh = zombie.getHealth();
        CabinAir.breathe(zombie);
        require(zombie.getHealth() < zh, "water breathing and undead air reset do not grant vacuum immunity");

        // Resupply repeats the first fill exactly; moved is recomputed from the pose before
        // checking.
        vent.setSpeed(256.0F);
        vent.air.setFluid(new FluidStack(OxygenContent.AIR.get(), 64_000));
        for (int i = 0; i < 128; i++) {
            CabinAir.supply(vent);
        }
        moved = ship.logicalPose().transformPosition(Vec3.atCenterOf(center));
        require(CabinAir.oxygenated(level, moved), "oxygen resumes after resupply: speed=" + vent.getSpeed()
                + " stored=" + vent.room.stored + " cells=" + vent.room.cells.size()
                + " leaking=" + vent.room.leaking + " removed=" + vent.isRemoved()
                + " local=" + ship.logicalPose().transformPositionInverse(moved)
                + " time=" + level.getGameTime());
        sensorSignal(level, sensorPos, sensor, 15, "resupplied cabin");

        // Opening the north wall breaches the hull. A fresh survey starts at the interior cell
        // beside the vent. The surveyor is finished between two supply calls, and decay is then
        // applied, before the room is expected to report leaking and lose its pressure.
        level.setBlock(center.north(3), Blocks.AIR.defaultBlockState(), 2);
        vent.survey = new CabinAir.Room(ventPos.north(), level.getGameTime());
        CabinAir.supply(vent);
        GardenRooms.get(level).finishSurveyForValidation(level);
        CabinAir.supply(vent);
        GardenRooms.get(level).decay(level);
        moved = ship.logicalPose().transformPosition(Vec3.atCenterOf(center));
        require(vent.room.leaking && !CabinAir.oxygenated(level, moved), "open hull cannot sustain breathable pressure");
        sensorSignal(level, sensorPos, sensor, 0, "hull breach");

        // Teardown releases the vent's room and removes the ship before the separate oxygenator
        // check runs.
        CabinAir.remove(vent);
        container.removeSubLevel(ship, dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason.REMOVED);
        OxygenatorValidation.run(level);
        // Surface exhaust must credit the body's atmosphere inventory exactly,
        // and ambient collection must debit the same inventory back.
        com.obrolio.stellarascent.world.huge.HugeWorldRuntime.Habitat airHabitat =
                com.obrolio.stellarascent.world.huge.HugeWorldRuntime.habitat(player);
        com.obrolio.stellarascent.universe.UniverseRegistry.Entry airEntry =
                com.obrolio.stellarascent.universe.UniverseRegistry.entry(airHabitat.planet());
        com.obrolio.stellarascent.universe.TerraformAtmospheres airLedger =
                com.obrolio.stellarascent.universe.TerraformAtmospheres.get(level);
        // The ledger is keyed by the planet's terrain seed and holds BigInteger totals; previous
        // is the baseline for an exact comparison.
        java.math.BigInteger previous = airLedger.released(airEntry.spec().terrainSeed());
        BlockPos storage = airHabitat.plot(airHabitat.source(player.position()));
        require(com.obrolio.stellarascent.universe.TerraformAtmospheres.release(
                level, player.position(), storage, 64_000L) == 64_000L,
                "surface exhaust did not credit its body");
        require(airLedger.released(airEntry.spec().terrainSeed())
                        .equals(previous.add(java.math.BigInteger.valueOf(64_000L))),
                "surface exhaust inventory was not exact");
        // Collecting the same 64,000 must return all of it and bring the ledger back to previous.
        require(com.obrolio.stellarascent.universe.TerraformAtmospheres.collect(
                level, player.position(), storage, 64_000) == 64_000
                && airLedger.released(airEntry.spec().terrainSeed()).equals(previous),
                "ambient collection failed to debit the same body inventory");
        StellarAscent.LOGGER.info("ATMOSPHERE SOURCE PASSED: actual surface scene and native storage coordinates, exact exhaust credit and conserved atmospheric recovery");
        StellarAscent.LOGGER.info("VACUUM LIFE PASSED: actual oxygenator, moving/rotating sealed room, player and mob protection, depleted air damage, crop/soil withering, resupply and hull breach; oxygen sensor redstone on all six sides");
    }

    /**
     * Samples once, then checks that the green-range reading agrees with the expected level. For
     * expected 15, density must reach breathableAt; for 0 it must fall below it.
     */
    private static void sensorSignal(ServerLevel level, BlockPos pos, OxygenSensorBlockEntity sensor,
                                     int expected, String condition) {
        sensor.sample();
        require((sensor.airDensity() >= sensor.breathableAt() ? 1 : 0) == (expected > 0 ? 1 : 0),
                "sensor percentage/green range disagrees with breathing: " + condition);
        // Every one of the six directions must give exactly the expected value as both weak and
        // direct signal.
        for (Direction d : Direction.values()) {
            require(level.getSignal(pos, d) == expected && level.getDirectSignal(pos, d) == expected,
                    "sensor " + condition + " " + d);
        }
        // The block above the sensor must see a neighbour signal exactly when expected is above 0.
        require(level.hasNeighborSignal(pos.above()) == expected > 0,
                "neighbor receives sensor signal: " + condition);
    }

    private static void require(boolean value, String message) {
        if (!value) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * Boolean.getBoolean is true only when the named system property equals "true", ignoring case.
     */
    private static boolean enabled() {
        return Boolean.getBoolean("stellarascent.hugeClientVacuumLife")
                || Boolean.getBoolean("stellarascent.hugeClientOxygenSensorArt");
    }

    private VacuumLifeValidation() {
    }
}
