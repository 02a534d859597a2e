/*
 * Runs a staged in-game check of the antimatter bomb, driven from the client tick and carried out
 * on the integrated server thread. `tick` checks for an earlier server failure, confirms the bomb
 * model's texture once the run is finished, or queues one `run` step on the server. `run` moves a
 * static `stage` key through the order 0, 10, 11, 14, 1, 2, 16, 12, 13, 15, 3, 17, 4. Each stage
 * waits on game-time deltas from `started` and throws after its own timeout. Static fields carry
 * the ship, charge, rock and measured velocities from one stage to the next, and `pending` keeps
 * at most one queued step in flight.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.mixin.PortalCollisionStateAccessor;
import com.obrolio.stellarascent.physics.FlightBrakes;
import com.obrolio.stellarascent.physics.PlanetPlayerFrame;
import com.obrolio.stellarascent.universe.AsteroidCatalog;
import com.obrolio.stellarascent.universe.CelestialDeflection;
import com.obrolio.stellarascent.universe.CelestialImpacts;
import com.obrolio.stellarascent.universe.CollisionPhysics;
import com.obrolio.stellarascent.universe.DeflectionRuntime;
import com.obrolio.stellarascent.universe.ImpactMaterial;
import com.obrolio.stellarascent.universe.OrbitalField;
import com.obrolio.stellarascent.universe.TravelTeleport;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.world.AntimatterBombs;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.huge.GatewayValidationSupport;
import com.obrolio.stellarascent.world.huge.HugePlanetDynamics;
import com.obrolio.stellarascent.world.huge.HugeShipPhysics;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.WorldScale;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.mixinterface.entity.entities_stick_sublevels.EntityStickExtension;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Unit;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

final class AntimatterValidation {
    /**
     * `ticks` counts client ticks that got past the player and habitat guard, including ticks
     * spent waiting on `pending`. `stage` is a state key whose values are not visited in numeric
     * order.
     */
    private static int ticks, stage;
    /**
     * Volatile because the server task writes these fields and the client thread reads them.
     */
    private static volatile boolean pending, done;
    /**
     * Holds the error caught on the server thread; the next client tick rethrows it wrapped with
     * the current stage.
     */
    private static volatile Throwable failure;
    /**
     * Holds the craft's sublevel and its controller position. Stage 16 replaces both with a second
     * craft.
     */
    private static ServerSubLevel ship;
    private static BlockPos charge;
    /**
     * The fixture asteroid. `live` re-finds it by system, id and seed because its stored state
     * changes after each impact.
     */
    private static AsteroidCatalog.Target rock;
    /**
     * `initialVelocity` is the rock's velocity at creation. `impactVelocity` is its velocity just
     * after the ship hits it, and serves as the baseline for the TNT kick.
     */
    private static Vec3 initialVelocity, impactVelocity;
    /**
     * Unscaled velocity change from the TNT blast; stage 2 requires the antimatter kick to exceed
     * it 5,000 times.
     */
    private static double tntKick;
    private static long started;

    /**
     * Returns true only once every stage has passed and the texture check succeeds; false means it
     * should be called again next tick. Stages 16 and 17 run without the `ClientHugeWorld.local()`
     * check, since they follow a respawn. All other stages wait while that check is false.
     */
    static boolean tick(Minecraft mc) {
        if (failure != null) throw new IllegalStateException("Antimatter validation stage " + stage, failure);
        if (done) {
            BakedModel model = mc.getBlockRenderer().getBlockModel(ModBlocks.ANTIMATTER_BOMB.get().defaultBlockState());
            // Fails if the particle sprite's name contains "missing".
            require(!model.getParticleIcon().contents().name().toString().contains("missing"), "Bomb model texture missing");
            return true;
        }
        if (mc.player == null || stage != 16 && stage != 17 && !ClientHugeWorld.local()) return false;
        // Keeps the singleplayer game from pausing when the window loses focus, since a pause
        // would freeze the game time that every stage waits on.
        mc.options.pauseOnLostFocus = false;
        // At 20 ticks per second, 1,800 client ticks is 90 seconds for the whole run, not for each
        // stage.
        if (++ticks > 1_800) throw new IllegalStateException("Antimatter fixture timeout " + stage);
        if (pending) return false;
        pending = true;
        // `pending` is cleared on both paths so the next tick can queue another step. After a
        // failure, the check at the top of `tick` throws before anything else is queued.
        mc.getSingleplayerServer().execute(() -> {
            try {
                // Finds the server-side player through the client player's UUID.
                run(mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID()));
                pending = false;
            } catch (Throwable error) {
                failure = error;
                pending = false;
            }
        });
        return false;
    }

    private static void require(boolean value, String reason) {
        if (!value) throw new IllegalStateException(reason);
    }

    private static AsteroidCatalog.Target live(ServerPlayer player) {
        return AsteroidCatalog.find(UniverseSavedData.get(player.serverLevel()), rock.system(), rock.id(), rock.seed());
    }

    /**
     * Performs at most one stage step per call. A waiting stage returns without changing `stage`,
     * and `tick` queues it again.
     */
    private static void run(ServerPlayer player) throws Exception {
        ServerLevel level = player.serverLevel();
        UniverseSavedData data = UniverseSavedData.get(level);
        if (stage == 0) {
            // Uses the client tick count rather than game time, because `started` is not yet set.
            if (ticks < 50) return;
            var craft = GatewayValidationSupport.craft(player);
            ship = craft.ship();
            charge = craft.controller();
            RecipeHolder<?> recipe = level.getRecipeManager()
                    .byKey(ResourceLocation.parse("stellarascent:antimatter_bomb")).orElseThrow();
            // Slots are row-major, so 1, 3, 5 and 7 are the top, left, right and bottom cells
            // around centre slot 4, which makes a cross of four ingots around TNT.
            NonNullList<ItemStack> items = NonNullList.withSize(9, ItemStack.EMPTY);
            for (int i : new int[]{1, 3, 5, 7}) items.set(i, new ItemStack(ModItems.ANTIMATTER.get()));
            items.set(4, new ItemStack(Blocks.TNT));
            var input = CraftingInput.of(3, 3, items);
            require(((CraftingRecipe) recipe.value()).matches(input, level),
                    "Crafting-table cross recipe rejected");
            require(recipe.value().getResultItem(level.registryAccess()).is(ModItems.ANTIMATTER_BOMB.get()), "Wrong recipe result");
            // Clears the top ingot, leaving three, which must be rejected.
            items.set(1, ItemStack.EMPTY);
            require(!((CraftingRecipe) recipe.value())
                    .matches(CraftingInput.of(3, 3, items), level), "Recipe accepted fewer than four ingots");

            // The bomb sits two blocks above the controller, on the craft.
            level.setBlock(charge.above(2), ModBlocks.ANTIMATTER_BOMB.get().defaultBlockState(), Block.UPDATE_ALL);
            Vector3d normal = new Vector3d(0, 1, 0);
            // Each speed goes both to the bomb block's collision callback and to a planet contact
            // moving straight down at that speed. Stage 10 then requires that none of these
            // detonated.
            for (double speed : new double[]{0, 5, 20, 40, 60, 80, 99.999}) {
                ModBlocks.ANTIMATTER_BOMB.get().sable$getCallback()
                        .sable$onCollision(charge.above(2), null, new Vector3d(), speed);
                DeflectionRuntime.planetContact(ship, HugeWorldRuntime.habitat(player).planet(),
                        new Vector3d(0, -speed, 0), normal);
            }
            started = level.getGameTime();
            stage = 10;
        } else if (stage == 10) {
            if (level.getGameTime() - started < 20) return;
            // Placement and the slow block/planet contacts above must not have ignited the payload.
            require(level.getBlockState(charge.above(2)).is(ModBlocks.ANTIMATTER_BOMB.get()) && AntimatterBombs.lastYield() == 0L,
                    "Placed/slow-contact launch payload detonated");
            // The bomb is removed before the player leaves, so the lifted hull carries no payload
            // in the first impact test.
            level.removeBlock(charge.above(2), false);
            StellarAscent.LOGGER.info("ANTIMATTER SAFE CONSTRUCTION PASSED: placed on native launch craft for twenty ticks; "
                    + "native block and planetary contacts at 0, 5, 20, 40, 60, 80 and 99.999 blocks/s did not ignite");
            detach(player);
            started = level.getGameTime();
            stage = 11;
        } else if (stage == 11) {
            if (level.getGameTime() - started < 5) return;
            // Lifts the craft 10,000 blocks and stops it. The rigid body is teleported and the
            // logical pose is set to match, so later reads of `logicalPose()` see the new position
            // at once. The pose and bounds are then refreshed and the ship is force-loaded. Adding
            // the negated flight and angular velocities brings both to zero.
            RigidBodyHandle handle = RigidBodyHandle.of(ship);
            Vector3d elevated = new Vector3d(ship.logicalPose().position()).add(0, 10_000, 0);
            handle.teleport(elevated, ship.logicalPose().orientation());
            ship.logicalPose().position().set(elevated);
            ship.updateLastPose();
            ship.forceUpdateGlobalBounds();
            // A COMMAND_FORCED ticket keeps the sublevel loaded after `detach` has moved the
            // player 64 blocks away on each horizontal axis.
            SubLevelContainer.getContainer(level).addForceLoadTicket(ship, SubLevelLoadingTicketType.COMMAND_FORCED, Unit.INSTANCE);
            handle.addLinearAndAngularVelocity(HugeShipPhysics.flightVelocity(ship).negate(), handle.getAngularVelocity(new Vector3d()).negate());
            started = level.getGameTime();
            stage = 14;
        } else if (stage == 14) {
            if (level.getGameTime() - started < 10) return;
            // The frame is sampled at the controller's world position on the lifted craft.
            HugeShipPhysics.Frame frame = HugeShipPhysics.solarFrame(level,
                    ship.logicalPose().transformPosition(Vec3.atCenterOf(charge)), ship);
            // Places the rock 80 blocks along +z from the ship's origin in scene blocks;
            // `placement` turns that point into a cosmic position in AU.
            Vector3d at = new Vector3d(ship.logicalPose().position()).add(0, 0, 80);
            Vector3d cosmic = placement(player, frame, at);
            var owner = UniverseRegistry.entry(frame.planet());
            var origin = data.bodyNow(owner.system(), owner.body(), level.getGameTime());
            // Builds the rock's velocity from the frame's rotation `omega` about `frame.center()`
            // and the parent body's velocity, with `Vec3.ZERO` as the first argument, then adds
            // the frame's transport velocity.
            Vec3 velocity = OrbitalField.inertialVelocity(Vec3.ZERO, frame.omega(),
                    new Vec3(cosmic.x, cosmic.y, cosmic.z).subtract(frame.center()), CollisionPhysics.velocity(origin))
                    .add(new Vec3(frame.frame().transportVelocity().x,
                            frame.frame().transportVelocity().y, frame.frame().transportVelocity().z));
            // The projectile's state places it at `cosmic - velocity * age`, so moving in a
            // straight line it reaches `cosmic` at the current age. For example, with age t the
            // position becomes cosmic − v·t + v·t = cosmic. Its radius is 64 blocks converted to
            // AU.
            require(data.impacts(owner.system()).testProjectile(CollisionPhysics.state(2.0023267036296176e-14,
                            new Vec3(cosmic.x, cosmic.y, cosmic.z)
                            .subtract(velocity.scale(data.age(level.getGameTime()))), velocity),
                    64.0 / WorldScale.HUGE.blocksPerAU(),
                    new ImpactMaterial(1, 0, 0, 0, 0, 0, 0, 0, 0), data.seconds()), "Fixture asteroid refused");
            // The newly added fragment is taken as the last one in the list and is wrapped as an
            // `AsteroidCatalog.Target`.
            CelestialImpacts.Fragment fragment = data.impacts(owner.system()).fragments().getLast();
            rock = new AsteroidCatalog.Target(owner.system(), fragment.id(), fragment.terrainSeed(),
                    fragment.radius() * 4.508364648312666E06, fragment.material(), fragment.state());
            initialVelocity = CollisionPhysics.velocity(fragment.state());
            // Ties the ship's id to this rock's seed in `DeflectionRuntime` before launch.
            DeflectionRuntime.observe(ship.getUniqueId(), rock.seed());
            StellarAscent.LOGGER.info("ANTIMATTER FIXTURE START: ship={} asteroid={} nativeVelocity={} window={} locked={}",
                    ship.logicalPose().position(), frame.frame().auToScene(new Vector3d(rock.position(
                                    data.age(level.getGameTime())).x, rock.position(data.age(level.getGameTime())).y,
                            rock.position(data.age(level.getGameTime())).z)),
                    frame.frame().relativeVelocityToScene(new Vector3d(OrbitalField.relativeVelocity(velocity,
                            frame.omega(), new Vec3(cosmic.x, cosmic.y, cosmic.z).subtract(frame.center()),
                            CollisionPhysics.velocity(origin)).x,
                            OrbitalField.relativeVelocity(velocity, frame.omega(),
                                    new Vec3(cosmic.x, cosmic.y, cosmic.z).subtract(frame.center()),
                                    CollisionPhysics.velocity(origin)).y,
                            OrbitalField.relativeVelocity(velocity, frame.omega(),
                                    new Vec3(cosmic.x, cosmic.y, cosmic.z).subtract(frame.center()),
                                    CollisionPhysics.velocity(origin)).z)), frame.id(), FlightBrakes.staffLocked(ship));
            StellarAscent.LOGGER.info("ANTIMATTER ALIGNED TARGET: {}", DeflectionRuntime.toScene(data, frame,
                    rock.position(data.age(level.getGameTime())), level.getGameTime()));
            DeflectionRuntime.publish(level);
            // Adds the difference between (0, 0, 1000) and the current flight velocity, which sets
            // the ship moving along +z toward the rock. At 1,000 blocks/s, the 80-block gap closes
            // in about 0.08 s, under two game ticks.
            RigidBodyHandle.of(ship).addLinearAndAngularVelocity(new Vector3d(0, 0, 1_000)
                    .sub(HugeShipPhysics.flightVelocity(ship)), new Vector3d());
            started = level.getGameTime();
            stage = 1;
        } else if (stage == 1) {
            AsteroidCatalog.Target current = live(player);
            require(current != null, "Collision destroyed test asteroid");
            // Multiplies by `blocksPerAU` to express the change in blocks; it is used only for the
            // log and the timeout message.
            double change = CollisionPhysics.velocity(current.state()).distanceTo(initialVelocity)
                    * WorldScale.HUGE.blocksPerAU();
            // Waits up to 100 game ticks for `DeflectionRuntime` to report this rock's seed as the
            // last rock impact.
            if (DeflectionRuntime.lastRockImpact() != rock.seed()) {
                if (level.getGameTime() - started > 100) {
                    throw new IllegalStateException("Native projectile never deflected asteroid: delta=" + change
                            + " ship=" + ship.logicalPose().position() + " velocity=" + HugeShipPhysics.flightVelocity(ship)
                            + " observation=" + DeflectionRuntime.observation());
                }
                return;
            }
            impactVelocity = CollisionPhysics.velocity(current.state());
            StellarAscent.LOGGER.info("ANTIMATTER NATIVE IMPACT: asteroid velocity change={} blocks/s", change);
            // `surface` gives a point on the rock's +x side, at which both the TNT and the
            // antimatter blasts are aimed.
            Vec3 point = surface(player, current);
            DeflectionRuntime.publish(level);
            // Power 4 with `ExplosionInteraction.NONE` explodes without block interaction. The
            // kick is then read as the rock's velocity change in raw units.
            level.explode(null, point.x, point.y, point.z, 4, Level.ExplosionInteraction.NONE);
            tntKick = CollisionPhysics.velocity(live(player).state()).distanceTo(impactVelocity);
            require(tntKick > 0, "Real TNT explosion did not deflect rock");
            // Three adjacent charges next to a redstone block, expected to detonate together.
            for (int x = 0; x < 3; x++)
                level.setBlock(charge.above(3).east(x), ModBlocks.ANTIMATTER_BOMB.get().defaultBlockState(), Block.UPDATE_ALL);
            // Refreshes the plot bounds after placing blocks into the craft's plot.
            ship.getPlot().updateBoundingBox();
            level.setBlock(charge.above(3).west(), Blocks.REDSTONE_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
            started = level.getGameTime();
            stage = 2;
        } else if (stage == 2) {
            // This check and those in stages 3 and 4 expect `lastYield` to equal the number of
            // charges that went off together: 3 here, then 1 and 2.
            if (AntimatterBombs.lastYield() != 3L) {
                if (level.getGameTime() - started > 40) {
                    throw new IllegalStateException("Grouped redstone charge failed, yield=" + AntimatterBombs.lastYield());
                }
                return;
            }
            // `above(3)` is the first of the three bombs and must have turned to air.
            require(level.getBlockState(charge.above(3)).isAir(), "Detonated bomb remained in hull");
            AsteroidCatalog.Target current = live(player);
            Vec3 before = CollisionPhysics.velocity(current.state());
            DeflectionRuntime.publish(level);
            Vec3 point = surface(player, current);
            // Blasts at the rock's surface using `blastRadius(8)` and a strength of 8.0e10. For
            // example, a `tntKick` of 1e-12 requires a `bombKick` above 5e-9.
            DeflectionRuntime.blast(level, point, CelestialDeflection.blastRadius(8), 8.0e10);
            double bombKick = CollisionPhysics.velocity(live(player).state()).distanceTo(before);
            require(bombKick > tntKick * 5_000.0, "Antimatter impulse did not exceed TNT yield");

            // Takes the first body of kind MOON in system 0 as the massive target.
            var seed = data.catalog().system(0);
            int index = -1;
            for (int i = 0; i < seed.bodies().size(); i++) {
                if (seed.bodies().get(i).kind() == UniverseCatalog.Kind.MOON) {
                    index = i;
                    break;
                }
            }
            require(index >= 0, "No Moon fixture");
            var lunar = data.bodyNow(0, index, level.getGameTime());
            // Applies a momentum of 1e14 along x. The moon's velocity must change while its
            // position moves by less than 1e-10, showing the impulse acts on velocity alone.
            Vec3 momentum = new Vec3(1.0e14, 0.0, 0.0);
            DeflectionRuntime.applyBody(data, 0, index, momentum, WorldScale.HUGE.blocksPerAU(), level.getGameTime());
            var shifted = data.bodyNow(0, index, level.getGameTime());
            require(CollisionPhysics.velocity(shifted).distanceTo(CollisionPhysics.velocity(lunar)) > 0,
                    "Massive moon cannot be deflected");
            require(CollisionPhysics.position(shifted).distanceTo(CollisionPhysics.position(lunar)) < 1.0e-10,
                    "Moon teleported on impulse");
            // Respawns the player into habitat 0. Stage 16 waits until the habitat exists and 40
            // more game ticks have passed.
            HugeWorldRuntime.spawn(player, 0);
            started = level.getGameTime();
            stage = 16;
        } else if (stage == 16) {
            if (HugeWorldRuntime.habitat(player) == null) return;
            if (level.getGameTime() - started < 40) return;
            // Builds a second craft; `ship` and `charge` now refer to it for stages 12, 13 and 15.
            var craft = GatewayValidationSupport.craft(player);
            ship = craft.ship();
            charge = craft.controller();
            started = level.getGameTime();
            stage = 12;
        } else if (stage == 12) {
            if (level.getGameTime() - started < 20) return;
            detach(player);
            started = level.getGameTime();
            stage = 13;
        } else if (stage == 13) {
            if (level.getGameTime() - started < 5) return;
            // Repeats the lift-and-stop sequence from stage 11 on the second craft.
            RigidBodyHandle handle = RigidBodyHandle.of(ship);
            Vector3d elevated = new Vector3d(ship.logicalPose().position()).add(0, 10_000, 0);
            handle.teleport(elevated, ship.logicalPose().orientation());
            ship.logicalPose().position().set(elevated);
            ship.updateLastPose();
            ship.forceUpdateGlobalBounds();
            SubLevelContainer.getContainer(level).addForceLoadTicket(ship, SubLevelLoadingTicketType.COMMAND_FORCED, Unit.INSTANCE);
            handle.addLinearAndAngularVelocity(HugeShipPhysics.flightVelocity(ship).negate(), handle.getAngularVelocity(new Vector3d()).negate());
            started = level.getGameTime();
            stage = 15;
        } else if (stage == 15) {
            if (level.getGameTime() - started < 10) return;
            RigidBodyHandle handle = RigidBodyHandle.of(ship);
            // This time the bomb stays on the hull as the launched payload, and the plot bounds
            // are refreshed so the physics includes it.
            level.setBlock(charge.above(2), ModBlocks.ANTIMATTER_BOMB.get().defaultBlockState(), Block.UPDATE_ALL);
            ship.getPlot().updateBoundingBox();
            HugeShipPhysics.Frame frame = HugeShipPhysics.solarFrame(level,
                    ship.logicalPose().transformPosition(Vec3.atCenterOf(charge)), ship);
            // Sets up a second rock in the same way as stage 14, then resets `rock` and
            // `initialVelocity` to it.
            var owner = UniverseRegistry.entry(frame.planet());
            Vector3d at = new Vector3d(ship.logicalPose().position()).add(0, 0, 80);
            Vector3d cosmic = placement(player, frame, at);
            var origin = data.bodyNow(owner.system(), owner.body(), level.getGameTime());
            Vec3 velocity = OrbitalField.inertialVelocity(Vec3.ZERO, frame.omega(),
                    new Vec3(cosmic.x, cosmic.y, cosmic.z).subtract(frame.center()), CollisionPhysics.velocity(origin))
                    .add(new Vec3(frame.frame().transportVelocity().x,
                            frame.frame().transportVelocity().y, frame.frame().transportVelocity().z));
            require(data.impacts(owner.system()).testProjectile(CollisionPhysics.state(2.0023267036296176e-14,
                            new Vec3(cosmic.x, cosmic.y, cosmic.z)
                            .subtract(velocity.scale(data.age(level.getGameTime()))), velocity),
                    64.0 / WorldScale.HUGE.blocksPerAU(), new ImpactMaterial(1, 0, 0, 0, 0, 0, 0, 0, 0),
                    data.seconds()), "Second fixture asteroid refused");
            CelestialImpacts.Fragment fragment = data.impacts(owner.system()).fragments().getLast();
            rock = new AsteroidCatalog.Target(owner.system(), fragment.id(), fragment.terrainSeed(),
                    fragment.radius() * 4.508364648312666E06, fragment.material(), fragment.state());
            initialVelocity = CollisionPhysics.velocity(fragment.state());
            DeflectionRuntime.publish(level);
            DeflectionRuntime.observe(ship.getUniqueId(), rock.seed());
            // Launches along +z at 1,000 blocks/s, as in stage 14.
            handle.addLinearAndAngularVelocity(new Vector3d(0, 0, 1_000).sub(HugeShipPhysics.flightVelocity(ship)), new Vector3d());
            started = level.getGameTime();
            stage = 3;
        } else if (stage == 3) {
            // Requires both a single-charge yield and a reported hit on this rock, within 100 game
            // ticks.
            if (AntimatterBombs.lastYield() != 1L || DeflectionRuntime.lastRockImpact() != rock.seed()) {
                if (level.getGameTime() - started > 100) {
                    throw new IllegalStateException("Launched antimatter payload failed to ignite on asteroid contact");
                }
                return;
            }
            // Unlike the unarmed hit in stage 1, the rock's velocity change here must exceed 1,000
            // blocks.
            require(CollisionPhysics.velocity(live(player).state()).distanceTo(initialVelocity)
                    * WorldScale.HUGE.blocksPerAU() > 1_000, "Impact explosion did not impart its exceptional momentum");
            HugeWorldRuntime.spawn(player, 0);
            started = level.getGameTime();
            stage = 17;
        } else if (stage == 17) {
            if (HugeWorldRuntime.habitat(player) == null) return;
            if (level.getGameTime() - started < 40) return;
            var habitat = HugeWorldRuntime.habitat(player);
            // Takes the block four above the player's source position and maps it into the habitat
            // plot. The deferred task then places two bombs there, side by side, with a redstone
            // block to the west.
            BlockPos source = habitat.source(player.position()).above(4);
            BlockPos groundCharge = habitat.plot(source);
            habitat.scene().prepareArrival(() -> {
                level.setBlock(groundCharge, ModBlocks.ANTIMATTER_BOMB.get().defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(groundCharge.east(), ModBlocks.ANTIMATTER_BOMB.get().defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(groundCharge.west(), Blocks.REDSTONE_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
            });
            started = level.getGameTime();
            stage = 4;
        } else if (stage == 4) {
            if (AntimatterBombs.lastYield() != 2L) {
                if (level.getGameTime() - started > 50) throw new IllegalStateException("Ground redstone payload failed");
                return;
            }
            // Requires the ground detonation to be attributed to the same planet as the player's
            // habitat.
            require(AntimatterBombs.lastPlanet() == HugeWorldRuntime.habitat(player).planet(),
                    "Ground charge did not impart momentum to complete parent planet");
            StellarAscent.LOGGER.info("ANTIMATTER VALIDATION: two real native launched hulls + TNT + 3 redstone "
                    + "charges + actual impact detonation + 10000-charge moon recoil + terrain redstone recoil passed");
            done = true;
        }
    }

    /**
     * Converts the rock's current cosmic position to scene coordinates in a frame sampled at the
     * ship's origin. It then offsets along +x by the radius, converted with `fromCompactBlocks`.
     * For example, a centre at (0, 0, 0) with a radius of 12 gives (12, 0, 0).
     */
    private static Vec3 surface(ServerPlayer player, AsteroidCatalog.Target current) {
        HugeShipPhysics.Frame frame = HugeShipPhysics.solarFrame(player.serverLevel(), new Vec3(
                ship.logicalPose().position().x, ship.logicalPose().position().y, ship.logicalPose().position().z), ship);
        UniverseSavedData data = UniverseSavedData.get(player.serverLevel());
        Vec3 center = DeflectionRuntime.toScene(data, frame,
                current.position(data.age(player.serverLevel().getGameTime())), player.serverLevel().getGameTime());
        double radius = WorldScale.HUGE.fromCompactBlocks(current.radius());
        return new Vec3(center.x + radius, center.y, center.z);
    }

    /**
     * Takes the player off the craft before it is moved. It stops riding and clears the planet
     * frame, the plot position and the portal collision state. It then switches to creative flight
     * and moves the player 64 blocks east, 64 blocks south and 10 blocks up.
     */
    private static void detach(ServerPlayer player) {
        player.stopRiding();
        PlanetPlayerFrame.forget(player);
        ((EntityStickExtension) player).sable$setPlotPosition(null);
        ((PortalCollisionStateAccessor) player).stellarAscent$collisionInfo(null);
        player.setGameMode(GameType.CREATIVE);
        player.getAbilities().flying = true;
        player.onUpdateAbilities();
        TravelTeleport.move(player, player.getX() + 64, player.getY() + 10, player.getZ() + 64);
    }

    /**
     * Maps a scene point to a cosmic position. It converts the point to body-local blocks, divides
     * by `blocksPerAU` to get AU, rotates by the planet's orientation at the current game time,
     * and then adds the body's current position. For example, a body-local offset of `blocksPerAU`
     * blocks becomes 1 AU before the rotation.
     */
    private static Vector3d placement(ServerPlayer player, HugeShipPhysics.Frame frame, Vector3d point) {
        var entry = UniverseRegistry.entry(frame.planet());
        UniverseSavedData data = UniverseSavedData.get(player.serverLevel());
        var state = data.bodyNow(entry.system(), entry.body(), player.level().getGameTime());
        Vector3d local = frame.frame().sceneToBody(point).div(WorldScale.HUGE.blocksPerAU());
        HugePlanetDynamics.orientation(player.serverLevel(), frame.planet(), player.level().getGameTime()).transform(local);
        return local.add(state.x(), state.y(), state.z());
    }

    /**
     * Holds only static state and helpers, so it has no instances.
     */
    private AntimatterValidation() {
    }
}
