/*
 * Runs, in a single call on the server, a scenario covering squid spawn eggs and rooted
 * animal–plant hybrids inside the player's habitat. It saves a small box of blocks and rebuilds it
 * as a water tank for the egg checks. It then rebuilds the box as dirt for the hybrid: it crosses
 * the given animal tag into plant DNA, turns that into a seed at a worktop, plants it, and tests
 * its stored genome and animal traits. Any failed check throws. The finally block discards spawned
 * mobs, gives back the held item and restores every saved block, whether or not the run passed.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.flora.FloraBlock;
import com.obrolio.stellarascent.world.flora.FloraBlockEntity;
import com.obrolio.stellarascent.world.flora.FloraGenome;
import com.obrolio.stellarascent.world.flora.FloraItems;
import com.obrolio.stellarascent.world.genetics.DnaItem;
import com.obrolio.stellarascent.world.genetics.GeneticsContent;
import com.obrolio.stellarascent.world.genetics.Genomes;
import com.obrolio.stellarascent.world.genetics.LabMachine;
import com.obrolio.stellarascent.world.genetics.PlantGenes;
import com.obrolio.stellarascent.world.genetics.RootedAnimalTraits;
import com.obrolio.stellarascent.world.huge.AlienTraits;
import com.obrolio.stellarascent.world.huge.HugeEcology;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Squid;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

final class RootedGeneticsValidation {
    /**
     * animal is the animal genome tag that is crossed with the sapling's genes; the habitat h must
     * not be null, because it is used right away.
     */
    static void run(ServerPlayer player, CompoundTag animal) {
        ServerLevel level = player.serverLevel(); HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(player);
        // pos is a plot position six above and eight east of the player's source point; the saved
        // box spans x and z from -2 to 2 and y from -1 to 4 around it, 150 blocks.
        BlockPos pos = h.plot(h.source(player.position()).above(6).east(8)); Map<BlockPos, BlockState> old = new HashMap<>();
        for (BlockPos p : BlockPos.betweenClosed(pos.offset(-2, -1, -2), pos.offset(2, 4, 2))) old.put(p.immutable(), level.getBlockState(p));
        ItemStack held = player.getMainHandItem().copy(); List<Mob> spawned = new ArrayList<>();
        try {
            // The layer at y-1 becomes stone, y through y+2 becomes water, and y+3 and y+4 become
            // air, giving a pool three blocks deep on a solid floor.
            for (BlockPos p : old.keySet()) level.setBlock(p, p.getY() == pos.getY() - 1 ? Blocks.STONE.defaultBlockState() : p.getY() < pos.getY() + 3 ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
            // 40 egg uses in total, each checked to add exactly one resident.
            for (Item item : List.of(Items.SQUID_SPAWN_EGG, Items.GLOW_SQUID_SPAWN_EGG)) for (int i = 0; i < 20; i++) {
                // Residents present before the use are recorded by UUID so the new one can be
                // picked out.
                Set<UUID> before = new HashSet<>(); HugeEcology.residents(h).forEach(e -> before.add(e.getUUID()));
                player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
                // Uses the egg on the top face of the stone below pos, as a player click would.
                UseOnContext use = new UseOnContext(player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos.below()), Direction.UP, pos.below(), false));
                check(item.useOn(use).consumesAction(), "Squid egg interaction failed");
                List<Mob> fresh = HugeEcology.residents(h).stream().filter(e -> !before.contains(e.getUUID())).toList();
                check(fresh.size() == 1, "Squid egg silently failed: " + item + " attempt " + i);
                Mob mob = fresh.getFirst(); spawned.add(mob); check(mob.getPersistentData().getBoolean("StellarEggSpawn") && mob.isPersistenceRequired(), "Egg spawn lost protection");
                // The expected spot is in scene coordinates built from the same source point, and
                // the mob must be within 10 blocks of it (squared distance below 100); pos itself
                // is a plot coordinate.
                Vector3d c = h.frame().bodyToScene(h.bodyPoint(h.source(player.position()).above(6).east(8)));
                check(mob.position().distanceToSqr(new Vec3(c.x, c.y, c.z)) < 100, "Squid spawned at hidden plot coordinates");
                // A fresh entity loaded from the mob's saved data must keep the flag; the mob is
                // discarded right after, so the next attempt sees only its own new resident.
                Entity reloaded = mob.getType().create(level); reloaded.load(mob.saveWithoutId(new CompoundTag())); check(reloaded.getPersistentData().getBoolean("StellarEggSpawn"), "Spawn egg intent lost on save"); mob.discard();
            }
            for (EntityType<? extends Squid> normal : List.of(EntityType.SQUID, EntityType.GLOW_SQUID)) {
                Vector3d c = h.frame().bodyToScene(h.bodyPoint(h.source(player.position()).above(6).east(8)));
                // A direct spawn with the spawn-egg reason at the scene point must not be
                // rejected.
                Squid mob = normal.spawn(level, BlockPos.containing(c.x, c.y, c.z), MobSpawnType.SPAWN_EGG); check(mob != null && !mob.isRemoved(), "Open-water egg spawn rejected"); spawned.add(mob);
            }
            // Rebuilds the box as a dirt floor with air above so a seed can be planted on it.
            for (BlockPos p : old.keySet()) level.setBlock(p, p.getY() == pos.getY() - 1 ? Blocks.DIRT.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
            CompoundTag plant = PlantGenes.extract(level, pos, Blocks.OAK_SAPLING.defaultBlockState()); CompoundTag dna = null;
            // Tries hybrid seeds 0 through 99 and keeps the first cross whose Kind is plant.
            for (int seed = 0; seed < 100; seed++) { CompoundTag candidate = Genomes.hybrid(animal, plant, seed); if (candidate.getString("Kind").equals("plant")) { dna = candidate; break; } }
            check(dna != null, "Cross never produced a plant"); CompoundTag rooted = dna.getCompound("AnimalGenome");
            // The traits are replaced with a fixed set so the glow, milk, venom and wool checks
            // below each have a trait to act on.
            rooted.put("Traits", Genomes.traits(EnumSet.of(AlienTraits.Trait.MILKABLE, AlienTraits.Trait.WOOLLY, AlienTraits.Trait.VENOM, AlienTraits.Trait.BIOLUMINESCENCE))); dna.put("AnimalGenome", rooted);
            FloraGenome genome = Genomes.flora(dna);
            level.setBlock(pos, GeneticsContent.WORKTOP.get().defaultBlockState(), 3); LabMachine lab = (LabMachine) level.getBlockEntity(pos);
            // Slot 0 gets the DNA sample and slot 1 gets wheat seeds; after finish, the output in
            // slot 2 must be the genetics seed.
            lab.storage.setItem(0, DnaItem.sample(dna)); lab.storage.setItem(1, new ItemStack(Items.WHEAT_SEEDS)); check(LabTimingValidation.finish(lab) && lab.storage.getItem(2).is(GeneticsContent.SEED.get()), "Rooted hybrid did not become a seed");
            // The worktop is removed so the seed can be planted at pos on the dirt beneath it.
            player.setItemInHand(InteractionHand.MAIN_HAND, lab.storage.getItem(2).copy()); level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            UseOnContext plantUse = new UseOnContext(player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos.below()), Direction.UP, pos.below(), false));
            check(GeneticsContent.SEED.get().useOn(plantUse).consumesAction(), "Rooted hybrid seed could not plant"); FloraBlockEntity planted = (FloraBlockEntity) level.getBlockEntity(pos);
            check(planted.genome().animal().equals(genome.animal()), "Planted hybrid lost animal genome");
            // Saves and loads into a separate block entity to check that the genome survives being
            // written and read back.
            CompoundTag restored = planted.saveWithoutMetadata(level.registryAccess()); FloraBlockEntity reloaded = new FloraBlockEntity(pos, planted.getBlockState()); reloaded.loadAdditional(restored, level.registryAccess());
            check(reloaded.genome().equals(planted.genome()), "Rooted animal tissues lost on block reload");
            ItemStack cutting = FloraItems.specimen(planted.genome()); check(FloraItems.genome(cutting).animal().equals(genome.animal()), "Harvested cutting lost animal tissues");
            check(planted.scan().getCompound("DnaGenome").getCompound("AnimalGenome").equals(rooted), "Plant scanner lost inherited traits");
            // Sets age 3 before advance; the LIT property must then be true.
            level.setBlock(pos, planted.getBlockState().setValue(FloraBlock.AGE, 3), 3); planted.advance(); check(level.getBlockState(pos).getValue(FloraBlock.LIT), "Animal glow did not illuminate rooted plant");
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BUCKET)); check(RootedAnimalTraits.use(planted, player, InteractionHand.MAIN_HAND, player.getMainHandItem()) && player.getMainHandItem().is(Items.MILK_BUCKET), "Rooted milk glands failed");
            // A second use right after milking must leave the empty bucket unchanged.
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BUCKET)); RootedAnimalTraits.use(planted, player, InteractionHand.MAIN_HAND, player.getMainHandItem()); check(player.getMainHandItem().is(Items.BUCKET), "Milk cooldown bypassed");
            Cow cow = EntityType.COW.create(level); RootedAnimalTraits.touch(planted.genome(), cow); check(cow.hasEffect(MobEffects.POISON), "Rooted venom did not affect contact");
            // The wool yield counts as working only if the white wool count goes up.
            int wool = player.getInventory().countItem(Items.WHITE_WOOL); RootedAnimalTraits.harvest(planted.genome(), player); check(player.getInventory().countItem(Items.WHITE_WOOL) > wool, "Rooted wool did not yield wool");
            StellarAscent.LOGGER.info("ROOTED HYBRID AND SQUID EGGS PASSED: 40 block egg uses, two scene egg spawns, save protection, actual rooted worktop/seed/plant/reload/cutting/scanner, glow, milk cooldown, venom, wool");
        } finally { spawned.forEach(Entity::discard); player.setItemInHand(InteractionHand.MAIN_HAND, held); old.forEach((p, s) -> level.setBlock(p, s, 3)); }
    }

    private static void check(boolean value, String message) { if (!value) throw new IllegalStateException(message); }

    private RootedGeneticsValidation() {
    }
}
