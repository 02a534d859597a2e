/*
 * Runs an in-game check of alien locomotion on each server tick, once started is set and the
 * stellarascent.hugeClientCreatures property is true. On the first tick with a player in a habitat
 * whose area is loaded, it builds a water tank and a stone pad, spawns a fish, a bird and a
 * hopper, and checks that the fish survives a save round trip. After 280 counted ticks it checks
 * their movement and sets passed; any error is stored in failure, and either outcome ends the
 * checks.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.ModEntities;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "stellarascent")
public final class AlienBehaviourValidation {
    /**
     * These are volatile, so any other thread polling them sees the server thread's writes.
     */
    public static volatile boolean started, passed;
    public static volatile Throwable failure;
    private static int ticks;
    private static ProceduralAlienEntity fish, bird, hopper;
    private static Vec3 fishStart, birdStart;
    private static boolean jumped;

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        if (!Boolean.getBoolean("stellarascent.hugeClientCreatures") || !started || passed || failure != null) return;
        try {
            var overworld = event.getServer().overworld();
            if (overworld.players().isEmpty()) return;
            var player = overworld.players().getFirst();
            var habitat = HugeWorldRuntime.habitat(player);
            if (habitat == null) return;
            // fish doubles as the setup marker: all fixture building happens on the tick where it
            // is still null.
            if (fish == null) {
                var center = habitat.source(player.position()).offset(20, 3, 20);
                // Any unloaded block in the 13x8x13 box returns before anything is placed, so
                // setup retries on a later tick.
                for (var pos : BlockPos.betweenClosed(center.offset(-6, -3, -6), center.offset(6, 4, 6)))
                    if (!habitat.loaded(pos)) return;
                // Glass tank filled with water for the fish fixture.
                for (var pos : BlockPos.betweenClosed(center.offset(-6, -3, -6), center.offset(6, 4, 6))) {
                    // Side walls sit 6 from the centre on x or z and the floor sits 3 below,
                    // leaving water from 2 below to 3 above the centre under one top layer of air.
                    boolean wall = Math.abs(pos.getX()-center.getX()) == 6 || Math.abs(pos.getZ()-center.getZ()) == 6
                            || pos.getY() == center.getY() - 3;
                    var state = wall ? Blocks.GLASS : pos.getY() < center.getY()+4 ? Blocks.WATER : Blocks.AIR;
                    overworld.setBlock(habitat.plot(pos), state.defaultBlockState(), 2, 0);
                }
                // The fish uses plan 7, the bird plan 8, and the hopper plan 0 with habit 4.
                // Positions are worked out in habitat coordinates, which plot turns into level
                // blocks and frame().bodyToScene into entity coordinates.
                fish = mob(overworld, 7, -1);
                bird = mob(overworld, 8, -1);
                hopper = mob(overworld, 0, 4);
                var fishPos = habitat.frame().bodyToScene(habitat.bodyPoint(center));
                fish.moveTo(fishPos.x, fishPos.y, fishPos.z, 0, 0);
                bird.moveTo(player.getX()+12, player.getY()+12, player.getZ()+12, 0, 0);
                var plotGround = center.offset(10,-2,0);
                for (var pos : BlockPos.betweenClosed(plotGround.offset(-4,0,-4), plotGround.offset(4,4,4)))
                    if (habitat.loaded(pos)) overworld.setBlock(habitat.plot(pos),
                            pos.getY()==plotGround.getY()?Blocks.STONE.defaultBlockState():Blocks.AIR.defaultBlockState(), 2, 0);
                var sceneHopper = habitat.frame().bodyToScene(habitat.bodyPoint(plotGround.above()));
                // The small lift starts the hopper just above the stone pad laid out above.
                hopper.moveTo(sceneHopper.x, sceneHopper.y + 0.01, sceneHopper.z, 0, 0);
                for (var entity : List.of(fish, bird, hopper)) {
                    if (!overworld.addFreshEntity(entity)) throw new IllegalStateException("Alien AI fixture spawn rejected");
                }
                fishStart = fish.position();
                birdStart = bird.position();
                var save = new CompoundTag();
                // Copying the fish's save data into a fresh entity checks that its organs, the
                // aquatic flag and body plan 7 survive a reload.
                fish.addAdditionalSaveData(save);
                var loaded = ModEntities.PROCEDURAL_ALIEN.get().create(overworld);
                loaded.readAdditionalSaveData(save);
                if (!loaded.morphology().equals(fish.morphology()) || !loaded.aquatic() || loaded.bodyPlan()!=7)
                    throw new IllegalStateException("Alien genome reload changed organs or habitat");
            }
            ticks++;
            // A jump counts once the hopper is in activity 5 with upward speed above 0.1 on any
            // tick.
            if (hopper.activity() == 5 && hopper.getDeltaMovement().y > 0.1) jumped = true;
            if (ticks < 280) return;
            if (!fish.isAlive() || !HugeEcology.waterSite(overworld, habitat, habitat.source(fish.position())))
                throw new IllegalStateException("Generated fish left water: "+habitat.source(fish.position()));
            // The minimum displacement is 0.3 for the fish and 0.5 for the bird, measured from
            // where each was added.
            if (fish.position().distanceTo(fishStart) < 0.3 || bird.position().distanceTo(birdStart) < 0.5
                    || !jumped) throw new IllegalStateException("Procedural locomotion inactive: fish="+
                    fish.position().distanceTo(fishStart)+" bird="+bird.position().distanceTo(birdStart)+" jumped="+jumped);
            passed = true;
            StellarAscent.LOGGER.info("ALIEN BEHAVIOUR PASSED: submerged swimming {} blocks, flight {} blocks, real ground jumps, persistent organs",
                    fish.position().distanceTo(fishStart), bird.position().distanceTo(birdStart));
            fish.discard(); bird.discard(); hopper.discard();
        } catch (Throwable error) {
            // Storing the error trips the guard at the top, so no further ticks run the check.
            failure = error;
            StellarAscent.LOGGER.error("ALIEN BEHAVIOUR FAILED", error);
        }
    }

    private static ProceduralAlienEntity mob(ServerLevel level, int plan, int habit) {
        var mob = ModEntities.PROCEDURAL_ALIEN.get().create(level);
        long seed = 0;
        // Seeds are tried from 1 upward until the genome has the wanted body plan and, when habit
        // is 0 or more, that habit without burrowing; a habit of -1 skips the habit test.
        do mob.generateGenome(++seed);
        while (mob.bodyPlan() != plan || habit >= 0 && (mob.morphology().habit() != habit || mob.burrowing()));
        mob.getPersistentData().putBoolean("StellarCommandSpawn", true);
        mob.getAttribute(Attributes.SCALE).setBaseValue(0.8);
        mob.setCustomNameVisible(false);
        return mob;
    }

    private AlienBehaviourValidation() {}
}
