/*
 * Drives a scripted scenario split between the client tick and the integrated server's tick. It
 * lifts the player far above their habitat, builds a small iron hull with a bed beside them and
 * boards them. It then kills and respawns the player several times while checking corpses,
 * inventories and positions. The client side starts the run once, hands preparation to the server
 * thread, and respawns the player whenever the server raises the respawn flag. The server handler
 * walks a numbered stage machine in which each stage waits on its own conditions before acting;
 * any failed check is stored in failure and rethrown by the next client tick. After stage 10 the
 * ship and corpse UUIDs go into level saved data, so a later load of the same world resumes at
 * stage 20 and rechecks them.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.SpaceData;
import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.client.ClientHugeWorld;
import com.obrolio.stellarascent.client.ClientUniverse;
import com.mojang.datafixers.util.Either;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Runs an owned ship death, a sleep-bed acceptance, a high-speed flight of the
 * hull, a separate zero-g death and a restart/second-respawn cycle.
 */
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
@SuppressWarnings({"unchecked", "NullAway"})
public final class ShipRecoveryValidation {
    // failure, passed and respawn are volatile because the server thread writes them and the
    // client thread reads them in tick, which also clears respawn.
    private static volatile Throwable failure; private static volatile boolean passed, respawn;
    // started makes tick launch the run only once; playerId stays null until tick sets it, and
    // while it is null the server handler does nothing.
    private static boolean started; private static UUID playerId, corpseId, spaceCorpse;
    private static ServerSubLevel ship; private static BlockPos bed; private static Vec3 local;
    // ticks counts server ticks since the handler first ran, and entered records the tick a stage
    // began, so ticks - entered is the wait inside a stage; samples and distance accumulate during
    // stage 6 only.
    private static Vector3d start; private static int ticks, stage, entered, samples;
    private static double distance;

    private ShipRecoveryValidation() {
    }

    // Polled with the client game instance; it throws once any stage has failed, returns true once
    // passed is set, and otherwise returns false while the run is waiting to start or still in
    // progress.
    public static boolean tick(final Minecraft mc) {
        if (failure != null) throw new IllegalStateException("Ship recovery", failure);
        if (passed) return true;
        // The server sets respawn only after a death; the client performs the respawn itself and
        // clears the flag, so it happens once per death.
        if (respawn && mc.player != null && mc.player.isDeadOrDying()) {
            mc.player.respawn(); respawn = false;
        }
        // The run starts only when a player is in the world, no screen is open,
        // ClientHugeWorld.local() is true and no universe entry is underway.
        if (started || mc.player == null || mc.screen != null || !ClientHugeWorld.local() || ClientUniverse.entering()) return false;
        started = true; playerId = mc.player.getUUID();
        final IntegratedServer server = mc.getSingleplayerServer();
        // prepare must run on the server thread, so it is queued there; its exception is caught
        // into failure so the next client tick surfaces it.
        server.execute(() -> { try { prepare(server.getPlayerList().getPlayer(playerId)); }
            catch (final Throwable t) { failure = t; } }); return false;
    }

    // Chooses the starting stage. A saved ship UUID means this world already passed stages 1 to
    // 10, so the run resumes at 20. Otherwise the player is made creative and invulnerable and
    // sent to a portal arrival point 1e9 above the habitat patch's half extent, and stage 1 waits
    // for that arrival.
    private static void prepare(final ServerPlayer p) {
        final CompoundTag saved = State.get(p.serverLevel()).tag;
        if (saved.hasUUID("Ship")) {
            final var container = SubLevelContainer.getContainer(p.serverLevel());
            SubLevel s = container.getSubLevel(saved.getUUID("Ship"));
            // A ship that is not yet live is loaded from the holding chunk map; stage 20 keeps
            // polling until it appears.
            if (s == null) {
                final var h = container.getHoldingChunkMap().getHoldingSubLevel(saved.getUUID("Ship"));
                if (h != null) container.getHoldingChunkMap().loadHoldingSubLevel(h);
            }
            corpseId = saved.getUUID("Corpse"); stage = 20; return;
        }
        p.setGameMode(GameType.CREATIVE); p.setInvulnerable(true);
        // Space flight stays off before the player is sent far above the habitat.
        final SpaceData space = SpaceData.load(p); space.spaceFlyEnabled = false; space.save(p);
        final HugeWorldRuntime.Habitat home = HugeWorldRuntime.habitat(p);
        check(home != null, "No initial habitat");
        HugeWorldRuntime.portalArrival(p, home.planet(), new Vector3d(
            0, home.frame().patch().surface().halfExtent() + 1e9, 0), null);
        stage = 1;
    }

    // Allocates a sub-level posed 8 blocks east of and 4 above the player with identity rotation,
    // builds a closed cabin in its plot's centre chunk, and tags the sub-level with the player's
    // frame id under StellarHugeShipWindow.
    private static void make(final ServerPlayer p) {
        final ServerLevel l = p.serverLevel();
        ship = (ServerSubLevel) SubLevelContainer.getContainer(l).allocateNewSubLevel(new Pose3d(
            new Vector3d(p.getX() + 8, p.getY() + 4, p.getZ()), new Quaterniond(), new Vector3d(), new Vector3d(1)));
        final ChunkPos c = ship.getPlot().getCenterChunk();
        ship.getPlot().newEmptyChunk(c);
        // The bed sits at plot y 12, six blocks into the centre chunk on both x and z, so the
        // cabin's x and z spans of offsets 3 to 10 stay inside that chunk.
        bed = new BlockPos(c.getMinBlockX() + 6, 12, c.getMinBlockZ() + 6);
        // The hull rotates about the bed.
        ship.logicalPose().rotationPoint().set(bed.getX() + 0.5, bed.getY(), bed.getZ() + 0.5);
        // Fills a 7 by 8 by 6 box around the bed: cells on the boundary (x ±3, z -3 or 4, y -1 or
        // 4) become iron and the rest air, leaving a 5 by 6 by 4 hollow. z reaches 4 because the
        // bed's foot lies one block south; flag 2 sends each change to clients.
        for (int x = -3; x <= 3; x++) for (int z = -3; z <= 4; z++) for (int y = -1; y <= 4; y++) {
            final BlockPos bp = bed.offset(x, y, z);
            l.setBlock(bp, x == -3 || x == 3 || z == -3 || z == 4 || y == -1 || y == 4
                ? Blocks.IRON_BLOCK.defaultBlockState() : Blocks.AIR.defaultBlockState(), 2);
        }
        // The head faces north at bed, so the foot half goes one block south; both halves are
        // placed after the box so they replace its air.
        l.setBlock(bed, Blocks.WHITE_BED.defaultBlockState().setValue(BedBlock.FACING, Direction.NORTH)
            .setValue(BedBlock.PART, BedPart.HEAD), 2);
        l.setBlock(bed.south(), Blocks.WHITE_BED.defaultBlockState().setValue(BedBlock.FACING, Direction.NORTH), 2);
        ship.getPlot().updateBoundingBox();
        final CompoundTag tag = new CompoundTag();
        tag.putUUID("StellarHugeShipWindow", HugeWorldRuntime.frameId(p)); ship.setUserDataTag(tag);
        // local is the boarding anchor in plot coordinates, the centre of the cell east of the
        // bed's foot at bed level: bed corner plus (1.5, 0, 1.5).
        local = Vec3.atLowerCornerOf(bed).add(1.5, 0, 1.5); entered = ticks; stage = 2;
    }

    // Calls HugeWorldRuntime.leave before ShipPassengers boarding starts, with the anchor naming
    // this ship and the player's current dimension.
    private static void aboard(final ServerPlayer p) {
        HugeWorldRuntime.leave(p);
        // Board the player at the in-cabin anchor.
        ShipPassengers.begin(p, new ShipPassengerAnchor(ship.getUniqueId(),
            p.level().dimension().location().toString(), local, Vec3.ZERO, null, Direction.DOWN));
    }

    // Reads a corpse's stored items by reflection, calling getDeath and then getAllItems on the
    // result, and sums the counts of all diamond stacks; a missing method throws, and the server
    // handler records that as failure.
    private static int diamonds(final net.minecraft.world.entity.Entity e) throws Exception {
        final Object death = e.getClass().getMethod("getDeath").invoke(e);
        final List<ItemStack> all = (List<ItemStack>) death.getClass().getMethod("getAllItems").invoke(death);
        return all.stream().filter(s -> s.is(Items.DIAMOND)).mapToInt(ItemStack::getCount).sum();
    }

    // Collects every NativeCorpseBody in the level; callers then filter by where each body
    // resides.
    private static List<net.minecraft.world.entity.Entity> bodies(final ServerLevel l) {
        final ArrayList<net.minecraft.world.entity.Entity> out = new ArrayList<>();
        for (final net.minecraft.world.entity.Entity e : l.getAllEntities())
            if (e instanceof NativeCorpseBody) out.add(e);
        return out;
    }

    // Runs a command as the player at permission level 4; the dispatcher must return a positive
    // result or the run fails.
    private static void command(final ServerPlayer p, final String command) throws Exception {
        final int result = p.server.getCommands().getDispatcher().execute(command,
            p.createCommandSourceStack().withPermission(4));
        check(result > 0, "Command failed: " + command);
    }

    // Runs after each integrated-server tick, but only while the system property
    // stellarascent.hugeClientShipRecovery is true, playerId is set, and neither pass nor failure
    // has been reached. Each stage either returns early to wait or acts and advances stage.
    @SubscribeEvent
    public static void server(final ServerTickEvent.Post event) {
        if (!Boolean.getBoolean("stellarascent.hugeClientShipRecovery") || playerId == null
            || passed || failure != null) return;
        try {
            // ticks increments before the check, so the run fails on the 3000th counted tick,
            // about 150 seconds at 20 ticks per second, and the message names the stage it stuck
            // in.
            check(++ticks < 3000, "Ship recovery timed out at " + stage);
            final ServerPlayer p = event.getServer().getPlayerList().getPlayer(playerId);
            if (p == null) return;
            // Invulnerability is reapplied every tick, including after each respawn.
            final ServerLevel l = p.serverLevel(); p.setInvulnerable(true);
            if (ticks % 100 == 0) StellarAscent.LOGGER.info(
                "SHIP RECOVERY WAIT: stage={} ticks={} pending={} ship={} cabin={} pos={}",
                stage, ticks, ShipPassengers.restoring(p), ship == null ? null : ship.getUniqueId(),
                HugeSpacewalk.cabin(p), p.position());
            // Stage 1 waits until the player's portal window habitat has a remote patch and no
            // initial terrain is pending, then builds the ship.
            if (stage == 1) {
                final HugeWorldRuntime.Habitat h = HugeWorldRuntime.portalWindow(HugeWorldRuntime.frameId(p));
                if (h != null && h.frame().patch().remote() && !HugeWorldRuntime.initialTerrainPending(p))
                    make(p);
            } else if (stage == 2) {
                // Waits at least 50 ticks after make and for a valid rigid body before locking the
                // ship in place for boarding.
                if (ticks - entered < 50 || !RigidBodyHandle.of(ship).isValid()) return;
                final PhysicsStaffServerHandler staff = PhysicsStaffServerHandler.get(l);
                // toggleLock flips the lock state, so it is called only when the ship is unlocked.
                if (!staff.isLocked(ship)) staff.toggleLock(ship.getUniqueId());
                aboard(p); stage = 3; entered = ticks;
            } else if (stage == 3) {
                // Boarding counts as complete only once restoring has finished, terrain is loaded
                // and the player occupies this exact ship.
                if (ShipPassengers.restoring(p) || HugeWorldRuntime.initialTerrainPending(p)
                    || HugeShipPhysics.occupied(p) != ship) return;
                // Day time 18000 is night, which sleeping in a bed requires.
                l.setDayTime(18_000L);
                // startSleepInBed yields Right(Unit) on acceptance and Left with the problem
                // otherwise. The player is woken at once, since only the bed binding in persistent
                // data is being checked.
                final Either<Player.BedSleepingProblem, Unit> sleep = p.startSleepInBed(bed);
                check(sleep.right().isPresent(), "Ship bed refused sleep: " + sleep);
                p.stopSleepInBed(false, false);
                check(p.getPersistentData().getCompound("StellarAscentUniverseTravel").contains("ShipSpawn"),
                    "Accepted native bed lost its hull address");

                // With the bed accepted, unlock the hull and drive it at 1000 blocks/s.
                final PhysicsStaffServerHandler staff = PhysicsStaffServerHandler.get(l);
                if (staff.isLocked(ship)) staff.toggleLock(ship.getUniqueId());
                final RigidBodyHandle body = RigidBodyHandle.of(ship);
                // The linear change is the target minus the current velocity, and the angular
                // change is the current spin negated, so the body ends at 1000 along x with no
                // rotation.
                body.addLinearAndAngularVelocity(new Vector3d(1000, 0, 0)
                    .sub(body.getLinearVelocity(new Vector3d())), body.getAngularVelocity(new Vector3d()).negate());
                start = HugeWorldRuntime.navigationFrame(ship).sceneToAU(
                    new Vector3d(ship.logicalPose().position())); entered = ticks; stage = 4;
            } else if (stage == 4) {
                // After 30 ticks of flight the player becomes mortal: survival mode, keepInventory
                // off, and an inventory of exactly 42 diamonds in slot 0, which the corpse must
                // then hold.
                if (ticks - entered < 30) return;
                p.setGameMode(GameType.SURVIVAL);
                ((GameRules.BooleanValue) p.server.getGameRules().getRule(GameRules.RULE_KEEPINVENTORY))
                    .set(false, p.server);
                p.getInventory().clearContent(); p.getInventory().setItem(0,
                    new ItemStack(Items.DIAMOND, 42)); p.kill(); entered = ticks; stage = 5;
            } else if (stage == 5) {
                // Waits for a corpse that ShipCorpses reports as resident on a ship; more than one
                // such corpse means the death spawned duplicates.
                final List<net.minecraft.world.entity.Entity> on = bodies(l).stream()
                    .filter(ShipCorpses::resident).toList();
                if (on.isEmpty()) return;
                check(on.size() == 1, "Ship death duplicated body");
                final net.minecraft.world.entity.Entity body = on.getFirst(); corpseId = body.getUUID();
                check(diamonds(body) == 42, "Ship death lost inventory");
                check(ShipCorpses.ship(body) == ship, "Body not bound to death ship");
                // respawn makes the client tick respawn the dead player.
                respawn = true; entered = ticks; stage = 6;
            } else if (stage == 6) {
                // Every pass waits until the respawned player is alive and aboard this ship again
                // before sampling.
                if (!p.isAlive() || ShipPassengers.restoring(p) || HugeWorldRuntime.initialTerrainPending(p)
                    || HugeShipPhysics.occupied(p) != ship) return;
                final net.minecraft.world.entity.Entity body = l.getEntity(corpseId);
                check(body != null && !body.isRemoved(), "Moving ship lost corpse");
                check(diamonds(body) == 42, "Moving hull altered inventory");
                // Both positions are mapped into plot coordinates with the inverse pose so heights
                // compare with the bed's y; the player may sit up to 0.15 below it and the corpse
                // up to 0.3.
                final Vec3 foot = ship.logicalPose().transformPositionInverse(p.position());
                final Vec3 corpse = ship.logicalPose().transformPositionInverse(body.position());
                check(ShipCabin.inside(ship, foot) && foot.y >= bed.getY() - 0.15,
                    "Respawn phased through moving deck: " + foot);
                check(ShipCabin.inside(ship, corpse) && corpse.y >= bed.getY() - 0.3,
                    "Corpse phased through moving deck: " + corpse);
                check(ship.latestLinearVelocity.length() > 900,
                    "Ship lost its requested high speed: " + ship.latestLinearVelocity);
                // Each sample adds speed times 0.05 s, one tick at 20 ticks per second; because
                // every sample already exceeded 900, sixty samples sum past 2700.
                distance += ship.latestLinearVelocity.length() * 0.05;
                if (++samples < 60) return;
                check(distance > 2_000, "Ship did not actually travel at high speed: " + distance);
                // Teleport to the corpse by its UUID.
                command(p, "tp @s " + corpseId); entered = ticks; stage = 7;
            } else if (stage == 7) {
                // Waits 15 ticks after the teleport and for occupancy of this ship to settle, then
                // requires the player within 4 blocks of the corpse (squared distance below 16).
                if (ShipPassengers.restoring(p) || HugeShipPhysics.occupied(p) != ship || ticks - entered < 15) return;
                final net.minecraft.world.entity.Entity body = l.getEntity(corpseId);
                check(body != null && p.distanceToSqr(body) < 16,
                    "/tp to moving corpse missed hull");
                // Moves the player 20 blocks up from their current position.
                command(p, "tp @s ~ ~20 ~"); entered = ticks; stage = 8;
            } else if (stage == 8) {
                if (ticks - entered < 8) return;
                // The relative /tp must leave the player outside the cabin.
                final Vec3 foot = ship.logicalPose().transformPositionInverse(p.position());
                check(!ShipCabin.inside(ship, foot), "Numeric /tp snapped back into old cabin");
                // A second death, carrying 7 emeralds, must produce a separate corpse outside the
                // hull.
                p.getInventory().clearContent(); p.getInventory().setItem(0, new ItemStack(Items.EMERALD, 7));
                p.kill(); entered = ticks; stage = 9;
            } else if (stage == 9) {
                // The space corpse is one that ShipCorpses does not place on a ship but
                // NativeCorpses does place in a habitat; that habitat's patch must be remote, and
                // the body must have gravity off.
                final List<net.minecraft.world.entity.Entity> on = bodies(l).stream()
                    .filter(e -> !ShipCorpses.resident(e) && NativeCorpses.resident(e)).toList();
                if (on.isEmpty()) return;
                spaceCorpse = on.getFirst().getUUID();
                check(NativeCorpses.habitat(on.getFirst()).frame().patch().remote(),
                    "Space corpse inherited a surface frame");
                check(on.getFirst().isNoGravity(), "Space corpse still has arbitrary downward gravity");
                respawn = true; stage = 10; entered = ticks;
            } else if (stage == 10) {
                // After respawning aboard and waiting 25 ticks, the ship corpse must still exist,
                // and the space corpse must be loaded or held in NativeCorpses.Store.
                if (!p.isAlive() || ShipPassengers.restoring(p) || HugeShipPhysics.occupied(p) != ship || ticks - entered < 25) return;
                check(l.getEntity(corpseId) != null, "Space death removed earlier ship inventory");
                check(l.getEntity(spaceCorpse) != null
                    || NativeCorpses.Store.get(l).corpses.containsKey(spaceCorpse), "Space body vanished on respawn");
                StellarAscent.LOGGER.info("SHIP RECOVERY PASSED: actual moving-hull death and bed respawn, "
                    + "42 diamonds retained; {} blocks travelled at requested 1000 blocks/s; deck collision retained; "
                    + "/tp to corpse and out of cabin; separate zero-g death", distance);
                // Saving the ship and corpse UUIDs and marking the data dirty lets the next load
                // of this world resume at stage 20 through prepare.
                final State s = State.get(l); s.tag.putUUID("Ship", ship.getUniqueId());
                s.tag.putUUID("Corpse", corpseId); s.setDirty(); passed = true;
            } else if (stage == 20) {
                // Stage 20 polls until the saved ship is live as a ServerSubLevel and the corpse
                // entity has loaded. It then checks that the corpse kept its ship binding and its
                // 42 diamonds, lies inside the cabin, and that the bed binding survived.
                final CompoundTag saved = State.get(l).tag;
                final SubLevel s = SubLevelContainer.getContainer(l).getSubLevel(saved.getUUID("Ship"));
                if (!(s instanceof ServerSubLevel sub)) return; ship = sub;
                final net.minecraft.world.entity.Entity body = l.getEntity(corpseId);
                if (body == null) return;
                check(ShipCorpses.ship(body) == ship && diamonds(body) == 42,
                    "Ship inventory failed restart");
                check(ShipCabin.inside(ship, ship.logicalPose().transformPositionInverse(body.position())),
                    "Reloaded body fell outside hull");
                check(p.getPersistentData().getCompound("StellarAscentUniverseTravel").contains("ShipSpawn"),
                    "Restart lost ship bed binding");
                // A final death with an empty inventory tests that respawn still returns to the
                // saved ship bed.
                p.getInventory().clearContent(); p.kill(); respawn = true; stage = 21; entered = ticks;
            } else if (stage == 21) {
                // Stage 21 passes once the player respawns aboard this ship, the original corpse
                // still holds 42 diamonds, and the player's plot position is inside the cabin.
                if (!p.isAlive() || ShipPassengers.restoring(p) || HugeWorldRuntime.initialTerrainPending(p)
                    || HugeShipPhysics.occupied(p) != ship) return;
                check(l.getEntity(corpseId) != null && diamonds(l.getEntity(corpseId)) == 42,
                    "Restart/second respawn lost original inventory");
                check(ShipCabin.inside(ship, ship.logicalPose().transformPositionInverse(p.position())),
                    "Restart bed respawn missed moving hull");
                StellarAscent.LOGGER.info("SHIP RECOVERY REJOIN PASSED: original corpse UUID={} restored "
                    + "with 42 diamonds; actual second death returned to saved moving ship bed", corpseId);
                passed = true;
            }
        } catch (final Throwable t) {
            failure = t;
        }
    }

    // Throws with the message when the condition is false; the server handler's catch turns that
    // into failure.
    private static void check(final boolean ok, final String message) {
        if (!ok) throw new IllegalStateException(message);
    }

    // Level saved data holding one compound tag under the name owned_ship_recovery_validation; it
    // persists whatever keys stage 10 wrote.
    private static final class State extends SavedData {
        CompoundTag tag = new CompoundTag();
        static State get(final ServerLevel l) {
            return l.getDataStorage().computeIfAbsent(new Factory<>(State::new, State::load, null),
                "owned_ship_recovery_validation");
        }
        /**
         * Load and save both copy the tag, so the live tag and the one exchanged with storage are
         * distinct objects.
         */
        static State load(final CompoundTag t, final HolderLookup.Provider r) {
            final State s = new State(); s.tag = t.copy(); return s;
        }

        @Override
        public CompoundTag save(final CompoundTag t, final HolderLookup.Provider r) {
            return tag.copy();
        }
    }
}
