/*
 * Drives a client-tick state machine that first waits 100 ticks, then queues prepare() on the
 * integrated server thread. prepare() builds a platform, asserts alien ecology behaviours directly
 * on the server, and plants three flora fixtures. The client then waits until all three plants are
 * resident and near the player for 30 consecutive ticks. After that it touches one plant every 90
 * ticks through the server, aims the camera at it, and confirms the expected animation, taking a
 * screenshot each time. Failures on the server thread are kept in a volatile field and rethrown by
 * the next client tick.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.ModEntities;
import com.obrolio.stellarascent.world.flora.FloraBlock;
import com.obrolio.stellarascent.world.flora.FloraBlockEntity;
import com.obrolio.stellarascent.world.flora.FloraGeneration;
import com.obrolio.stellarascent.world.flora.FloraGenome;
import com.obrolio.stellarascent.world.flora.FloraVoice;
import com.obrolio.stellarascent.world.huge.AlienTraits;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.ProceduralAlienEntity;
import com.obrolio.stellarascent.world.huge.RareEcologyValidation;

import java.util.function.Predicate;
import java.util.stream.IntStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/** Runs the ecology fixture on the integrated server and verifies the resulting plant animations and sounds on the client. */
public final class EcologyClientValidation {
    /**
     * Set by server() when queued work throws; tick() wraps and rethrows it on the client thread.
     */
    private static volatile Throwable failure;
    /**
     * Published by prepare() as its last step, so the client sees the group only after the whole
     * fixture is in place.
     */
    private static volatile FloraBlockEntity[] plants;
    /**
     * stage is 0 while waiting, 1 while checking readiness and 2 while interacting. ticks restarts
     * at 0 on entering stage 2. heard is the sound-stream baseline, ready counts consecutive good
     * ticks, and animated has bit i set once plant i is verified.
     */
    private static int ticks, stage, heard, ready, animated;
    private static volatile Vec3 target;

    public static boolean tick(Minecraft mc) {
        if (failure != null) throw new IllegalStateException("Ecology validation", failure);
        // Ticks are not counted while outside a local huge world or while entering one.
        if (mc.player == null || mc.level == null || !ClientHugeWorld.local() || ClientUniverse.entering()) return false;
        mc.options.pauseOnLostFocus = false;
        mc.options.showSubtitles().set(true);
        ticks++;
        // Stage 1 is entered once, so prepare() is queued a single time.
        if (stage == 0 && ticks > 100) {
            stage = 1;
            server(mc, () -> prepare(player(mc)));
        }
        if (stage == 1 && plants != null) {
            // A plant counts as resident when the client block entity at its position has the same
            // seed and generation and sits within 16 blocks of the player (squared distance under
            // 256).
            boolean resident = true;
            for (FloraBlockEntity plant : plants)
                resident &= mc.level.getBlockEntity(plant.getBlockPos()) instanceof FloraBlockEntity be
                        && be.genome().seed() == plant.genome().seed() && be.genome().generation() == plant.genome().generation()
                        && be.scenePosition().distanceToSqr(mc.player.position()) < 256;
            // Every 100 ticks, client and server diagnostics are logged for each plant.
            if (ticks % 100 == 0) for (FloraBlockEntity plant : plants) {
                var be = mc.level.getBlockEntity(plant.getBlockPos());
                StellarAscent.LOGGER.info("BOTANICAL READINESS: player={}, root={}, expected={}/{}, client={} state={}",
                        mc.player.position(), plant.getBlockPos(), plant.genome().seed(), plant.genome().generation(),
                        be instanceof FloraBlockEntity f ? f.genome().seed() + "/" + f.genome().generation()
                                + " at " + f.scenePosition() : be, mc.level.getBlockState(plant.getBlockPos()));
            }
            if (ticks % 100 == 0) server(mc, () -> {
                for (FloraBlockEntity plant : plants) {
                    var l = player(mc).serverLevel();
                    var pos = plant.getBlockPos();
                    StellarAscent.LOGGER.info("BOTANICAL SERVER: root={}, state={}, below={}, be={}, removed={}",
                            pos, l.getBlockState(pos), l.getBlockState(pos.below()), l.getBlockEntity(pos), plant.isRemoved());
                }
            });
            // Any non-resident tick resets the counter, so stage 2 needs 30 consecutive good
            // ticks.
            ready = resident ? ready + 1 : 0;
            if (ready >= 30) {
                stage = 2;
                ticks = 0;
                // The current stream count becomes the baseline, so only sounds made during stage
                // 2 are counted.
                heard = FloraSounds.streamed();
            }
        }
        if (stage == 2) {
            // ticks 0–89 select plant 0, 90–179 plant 1, and 180 onward plant 2 (for example,
            // 200/90 = 2).
            int index = Math.min(2, ticks / 90);
            // Touches fire at ticks 1, 91 and 181, once for each plant, before the pass check at
            // tick 261.
            if (ticks % 90 == 1) {
                target = plants[index].scenePosition().add(0, 0.35, 0);
                server(mc, () -> {
                    var p = player(mc);
                    // The cow is never added to the level; it only serves as the contacting
                    // entity, placed at the plant.
                    var dummy = EntityType.COW.create(p.level());
                    dummy.moveTo(plants[index].scenePosition());
                    plants[index].touch(dummy);
                });
            }
            if (target != null) {
                // Yaw is atan2(-dx, dz) and pitch is the negated elevation. For a target offset
                // (0, 1, 1), this gives yaw 0 and pitch -45°, which looks upward.
                var d = target.subtract(mc.player.getEyePosition());
                mc.player.setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
                mc.player.setXRot((float) -Math.toDegrees(Math.atan2(d.y, d.horizontalDistance())));
            }
            // Expected actions are SNAP, SPORES and STATIC for plants 0, 1 and 2. An animation
            // counts when its age at partial tick 0.5 lies between 0.15 and 0.5 with a
            // non-negligible value. The bit check limits this to one screenshot per plant.
            if ((animated & 1 << index) == 0 && mc.level.getBlockEntity(plants[index].getBlockPos()) instanceof FloraBlockEntity be
                    && be.animation() == new FloraVoice.Action[]{FloraVoice.Action.SNAP, FloraVoice.Action.SPORES, FloraVoice.Action.STATIC}[index]
                    && be.animationAge(0.5f) > 0.15 && be.animationAge(0.5f) < 0.5 && Math.abs(be.animation(0.5f)) > 0.01) {
                animated |= 1 << index;
                Screenshot.grab(mc.gameDirectory, "dev63-plant-verified-" + index + ".png", mc.getMainRenderTarget(), m -> {});
            }
            // Tick 40 comes 39 ticks after plant 0 was touched, so its OPEN state must already be
            // false.
            if (ticks == 40) require(mc.level.getBlockEntity(plants[0].getBlockPos()) instanceof FloraBlockEntity be
                    && !be.getBlockState().getValue(FloraBlock.OPEN), "snapping jaws stay closed through recovery");
            // At tick 261, at least three new streams must have started and the mask must equal 7
            // (binary 111, all three plants).
            if (ticks > 260) {
                require(FloraSounds.streamed() - heard >= 3, "three live native botanical sound streams");
                require(animated == 7, "each server contact animates its resident rendered plant");
                StellarAscent.LOGGER.info("ECOLOGY CLIENT PASSED: milking/cooldown/persistence, gaze gates, fish/alien/vanilla prey, plant browsing and pollination, dry suffocation and air-sac exception, Aster natural flora exclusion; {} native botanical streams", FloraSounds.streamed() - heard);
                return true;
            }
        }
        // The limit applies to the current ticks count, which restarts when stage 2 begins.
        if (ticks > 800) throw new IllegalStateException("Ecology validation timeout");
        return false;
    }

    /**
     * Reuses one unspawned entity and regenerates its genome from seed 0 upward. A given predicate
     * therefore always yields the same genotype, and the search gives up after 200,000 seeds.
     */
    private static ProceduralAlienEntity find(ServerLevel l, Predicate<ProceduralAlienEntity> test) {
        var a = ModEntities.PROCEDURAL_ALIEN.get().create(l);
        for (long seed = 0; seed < 200_000; seed++) {
            a.generateGenome(seed);
            if (test.test(a)) {
                a.getAttribute(Attributes.SCALE).setBaseValue(1);
                a.setNoAi(true);
                a.setNoGravity(true);
                return a;
            }
        }
        throw new IllegalStateException("Missing test genotype");
    }

    private static void prepare(ServerPlayer p) {
        var l = p.serverLevel();
        var h = HugeWorldRuntime.habitat(p);
        require(h != null, "resident terrain");
        // All fixture offsets below are relative to a point 4 blocks above the habitat's source
        // for the player.
        var source = h.source(p.position()).above(4);
        l.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false, l.getServer());
        // Clears a 15×15×8 volume with a dirt floor at y = -1. Every position must be loaded
        // before it is written.
        for (int x = -7; x <= 7; x++)
            for (int z = -5; z <= 9; z++)
                for (int y = -1; y < 7; y++) {
                    var at = source.offset(x, y, z);
                    require(h.loaded(at), "fixture platform resident");
                    l.setBlock(h.plot(at), (y == -1 ? Blocks.DIRT : Blocks.AIR).defaultBlockState(), 2);
                }
        // Clear weather for 6000 ticks with no rain or thunder.
        l.setWeatherParameters(6000, 0, false, false);
        // The player is placed one block up and one block back in z from the source, converted
        // from body to scene coordinates.
        var view = h.frame().bodyToScene(h.bodyPoint(source.offset(0, 1, -1)));
        p.connection.teleport(view.x, view.y, view.z, 0, 0);
        p.setDeltaMovement(Vec3.ZERO);
        // Survival mode, but flying and invulnerable, so the fixture player neither falls nor
        // takes damage.
        p.setGameMode(GameType.SURVIVAL);
        p.getAbilities().mayfly = true;
        p.getAbilities().flying = true;
        p.setInvulnerable(true);
        p.onUpdateAbilities();
        RareEcologyValidation.run(p);

        var base = p.position().add(0, 0, 5);
        var milk = find(l, a -> a.behaviour().has(AlienTraits.Trait.MILKABLE));
        milk.moveTo(base);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BUCKET));
        milk.interact(p, InteractionHand.MAIN_HAND);
        require(p.getMainHandItem().is(Items.MILK_BUCKET), "actual survival milk bucket");
        // A second bucket used straight after milking must stay empty. The save/load round trip
        // must keep the replenish time in the future.
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BUCKET));
        milk.interact(p, InteractionHand.MAIN_HAND);
        require(p.getMainHandItem().is(Items.BUCKET), "milk cooldown");
        var restored = ModEntities.PROCEDURAL_ALIEN.get().create(l);
        restored.load(milk.saveWithoutId(new CompoundTag()));
        require(restored.getPersistentData().getLong("AlienMilkAt") > l.getGameTime(), "saved milk replenishment");

        for (AlienTraits.Trait trait : new AlienTraits.Trait[]{AlienTraits.Trait.WATCHED_MOVER, AlienTraits.Trait.UNWATCHED_MOVER}) {
            var a = find(l, e -> e.behaviour().has(trait));
            a.moveTo(base);
            // Makes tickCount + id a multiple of 4; for example, id 10 gives 2, and 2 + 10 = 12.
            a.tickCount = Math.floorMod(-a.getId(), 4);
            p.lookAt(EntityAnchorArgument.Anchor.EYES, a.getEyePosition());
            a.ecology().beforeMovement();
            require(a.watchLocked() == (trait == AlienTraits.Trait.UNWATCHED_MOVER), "watched condition");
            // Turning 180° away flips which trait locks, so each mover is checked both watched and
            // unwatched.
            p.setYRot(p.getYRot() + 180);
            a.ecology().beforeMovement();
            require(a.watchLocked() == (trait == AlienTraits.Trait.WATCHED_MOVER), "unwatched condition");
            // With the lock forced on, travel must move the entity less than 0.01 even with speed
            // and velocity set.
            a.watchLocked(true);
            a.setSpeed(0.3f);
            a.setDeltaMovement(0.3, 0, 0);
            var before = a.position();
            a.travel(new Vec3(0, 0, 1));
            require(a.position().distanceTo(before) < 0.01, "gaze lock prevents actual travel");
        }

        var hunter = find(l, a -> a.behaviour().has(AlienTraits.Trait.FISH_HUNTER) && !a.behaviour().has(AlienTraits.Trait.OMNIPREDATOR));
        hunter.moveTo(base);
        var fish = EntityType.COD.create(l);
        fish.moveTo(base.add(2, 0, 0));
        fish.setNoAi(true);
        fish.setNoGravity(true);
        fish.getPersistentData().putBoolean("StellarCommandSpawn", true);
        require(l.addFreshEntity(fish), "fish fixture spawned");
        hunter.ecology().social();
        require(hunter.getTarget() == fish, "fish hunter selects actual fish");
        var cow = EntityType.COW.create(l);
        require(!hunter.ecology().prey(cow), "fish hunter excludes cows");
        var all = find(l, a -> a.behaviour().has(AlienTraits.Trait.OMNIPREDATOR));
        require(all.ecology().prey(cow) && all.ecology().prey(hunter), "indiscriminate hunter includes wildlife and aliens");
        // Setting a keeper UUID must stop the omnipredator from targeting a cow it otherwise
        // hunts.
        all.getPersistentData().putUUID("AlienKeeper", p.getUUID());
        require(!all.ecology().prey(cow), "bonded hunting suppressed");
        fish.discard();
        var docile = find(l, a -> a.docile() && a.behaviour().has(AlienTraits.Trait.OMNIPREDATOR));
        require(!docile.ecology().prey(p) && docile.ecology().prey(cow), "docile hunters preserve player protection");

        var aquatic = find(l, a -> a.aquatic() && !a.behaviour().has(AlienTraits.Trait.AMPHIBIOUS));
        aquatic.moveTo(base);
        // Both aquatic tests start from the same air level, so the only difference between them is
        // the amphibious trait.
        aquatic.setAirSupply(-19);
        var health = aquatic.getHealth();
        aquatic.baseTick();
        require(aquatic.getHealth() < health, "aquatic alien suffocates on land");
        var amphibian = find(l, a -> a.aquatic() && a.behaviour().has(AlienTraits.Trait.AMPHIBIOUS));
        amphibian.moveTo(base);
        amphibian.setAirSupply(-19);
        health = amphibian.getHealth();
        amphibian.baseTick();
        require(amphibian.getHealth() == health, "air sacs protect on land");
        // A 3×3×4 water column at the source lets the aquatic alien refill its air in one base
        // tick, placed one block above the source point. The column is cleared back to air
        // afterwards.
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) for (int y = 0; y < 4; y++)
            l.setBlock(h.plot(source.offset(x, y, z)), Blocks.WATER.defaultBlockState(), 2);
        var water = h.frame().bodyToScene(h.bodyPoint(source));
        aquatic.moveTo(water.x, water.y + 1.0, water.z, 0, 0);
        aquatic.setAirSupply(10);
        aquatic.baseTick();
        require(aquatic.getAirSupply() == aquatic.getMaxAirSupply(), "native planet water restores gills");
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) for (int y = 0; y < 4; y++)
            l.setBlock(h.plot(source.offset(x, y, z)), Blocks.AIR.defaultBlockState(), 2);
        require(!FloraGeneration.naturalAllowed(h.planet()), "Aster excludes natural alien vegetation");

        // Finds three genotypes at generation 2: a carnivorous flytrap; a spore plant without
        // carnivory or electricity; and an electric plant without carnivory. They are planted at
        // age 3, three blocks apart along x and three blocks forward in z.
        var group = new FloraBlockEntity[3];
        for (int i = 0; i < 3; i++) {
            long seed = 0;
            FloraGenome g;
            do {
                if (seed > 100000) throw new IllegalStateException("No botanical fixture genotype");
                g = FloraGenome.of(seed++, 2);
            } while (i == 0 ? !g.has(FloraGenome.Trait.CARNIVORE) || g.form() != FloraGenome.Form.FLYTRAP
                    : i == 1 ? !g.has(FloraGenome.Trait.SPORES) || g.has(FloraGenome.Trait.CARNIVORE) || g.has(FloraGenome.Trait.ELECTRIC)
                    : !g.has(FloraGenome.Trait.ELECTRIC) || g.has(FloraGenome.Trait.CARNIVORE));
            var pos = h.plot(source.offset((i - 1) * 3, 0, 3));
            l.setBlock(pos, ModBlocks.FLORA.get().defaultBlockState().setValue(FloraBlock.AGE, 3), 3);
            var plant = (FloraBlockEntity) l.getBlockEntity(pos);
            plant.initialize(g, "Cultivated test");
            group[i] = plant;
        }
        // The middle plant is browsed first, by a browser with 8 health missing, and must lose
        // age. It must then regain age from a pollinator. Both tick counts are aligned to a
        // multiple of 100 with the entity id.
        var plant = group[1];
        var browser = find(l, a -> a.behaviour().has(AlienTraits.Trait.FLORA_BROWSER));
        browser.moveTo(plant.scenePosition());
        browser.setHealth(browser.getMaxHealth() - 8);
        browser.tickCount = Math.floorMod(-browser.getId(), 100);
        browser.ecology().social();
        require(plant.getBlockState().getValue(FloraBlock.AGE) < 3, "herbivore consumes real plant growth");
        var pollinator = find(l, a -> a.behaviour().has(AlienTraits.Trait.POLLINATOR));
        pollinator.moveTo(plant.scenePosition());
        pollinator.tickCount = Math.floorMod(-pollinator.getId(), 100);
        int age = plant.getBlockState().getValue(FloraBlock.AGE);
        pollinator.ecology().social();
        require(plant.getBlockState().getValue(FloraBlock.AGE) > age, "pollinator advances growth");
        // Every plant is reset to full age and open, so the client-side touch checks start from
        // the same state.
        for (var be : group) l.setBlock(be.getBlockPos(), be.getBlockState().setValue(FloraBlock.AGE, 3)
                .setValue(FloraBlock.OPEN, true), 3);
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        h.scene().collisionProofs(IntStream.range(0, 3).mapToObj(i -> h.page(source.offset((i - 1) * 3, 0, 3))).toList());
        h.scene().flushPackets(128);
        // Assigned last, after the scene is flushed, so the stage-1 checks in tick() begin only
        // once setup is complete.
        plants = group;
    }

    private static ServerPlayer player(Minecraft mc) {
        // Looks up the server-side player matching the client player's UUID on the integrated
        // server.
        return mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
    }

    private static void server(Minecraft mc, Runnable work) {
        // The work runs on the server thread. Any Throwable, including require failures, is stored
        // rather than propagated there.
        mc.getSingleplayerServer().execute(() -> {
            try {
                work.run();
            } catch (Throwable e) {
                failure = e;
            }
        });
    }

    private static void require(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }

    private EcologyClientValidation() {
    }
}
