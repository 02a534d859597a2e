/*
 * Runs an in-world self-check of the genetics features on a server level, throwing on the first
 * failed expectation and logging a pass message only if every check holds. It first runs the
 * outbreak check, then builds procedural aliens from fixed seeds to test DNA extraction, cloning,
 * baby growth, save/reload and hybrid expression. One block position is reused in turn for the
 * PCR, hybridiser, worktop and microscope, each setBlock replacing the previous machine, so its
 * block entity is fetched again each time. Planting, the extractor and egg hatching use nearby
 * positions, and all placed blocks are set back to air before the pass message.
 */
package com.obrolio.stellarascent.world.genetics;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.ModEntities;
import com.obrolio.stellarascent.world.flora.FloraBlockEntity;
import com.obrolio.stellarascent.world.flora.FloraGenome;
import com.obrolio.stellarascent.world.flora.FloraItems;
import com.obrolio.stellarascent.world.huge.AlienMorphology;
import com.obrolio.stellarascent.world.huge.AlienOutbreakValidation;
import com.obrolio.stellarascent.world.huge.AlienTraits;
import com.obrolio.stellarascent.world.huge.ProceduralAlienEntity;
import com.obrolio.stellarascent.world.huge.WirePowerFixture;
import com.mojang.authlib.GameProfile;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

public final class GeneticsValidation {
    public static void run(ServerLevel level) {
        AlienOutbreakValidation.run(level);

        // A fixed seed gives a repeatable genome; its DNA, held in dna, is the reference that
        // every later equality check compares against.
        var source = ModEntities.PROCEDURAL_ALIEN.get().create(level); source.generateGenome(143L);
        var dna = source.extractDna(); var clone = ModEntities.PROCEDURAL_ALIEN.get().create(level); clone.applyDna(dna);
        require(dna.equals(clone.extractDna()), "all adult genes and attributes clone exactly");

        // The adult scale is read before hatchBaby so the baby can be compared with it; an adult
        // scale of 2.0 must become 1.0, within 0.001.
        float adultScale = clone.getScale(); clone.hatchBaby();
        require(clone.isBaby() && Math.abs(clone.getScale() - adultScale * .5) < .001, "baby has smaller collision scale");
        // Shrinking to a baby must not alter the extracted DNA, because the egg and reload checks
        // below compare babies against the adult genome.
        require(dna.equals(clone.extractDna()), "baby extraction keeps adult DNA");
        CompoundTag saved = new CompoundTag(); clone.addAdditionalSaveData(saved);
        var reloaded = ModEntities.PROCEDURAL_ALIEN.get().create(level); reloaded.readAdditionalSaveData(saved);
        require(reloaded.isBaby() && dna.equals(reloaded.extractDna()), "baby and full genome survive reload");
        // Forcing the stored GrowthTicks to 1 and reading the tag back means a single baseTick is
        // expected to finish growth and restore the full adult scale.
        saved.putInt("GrowthTicks", 1); reloaded.readAdditionalSaveData(saved); reloaded.baseTick();
        require(!reloaded.isBaby() && Math.abs(reloaded.getScale() - adultScale) < .001, "baby grows into exact adult scale");

        var partner = ModEntities.PROCEDURAL_ALIEN.get().create(level); partner.generateGenome(923L);
        // The cross uses a third fixed seed; clone now carries the hybrid, so the checks below
        // confirm applyDna expresses stored traits and morphology instead of rerolling them.
        var hybrid = Genomes.hybrid(dna, partner.extractDna(), 902L); clone.applyDna(hybrid);
        require(clone.behaviour().traits().equals(Genomes.traits(hybrid, AlienTraits.Trait.class)), "hybrid traits are expressed, not regenerated");
        require(clone.morphology().equals(Genomes.record(hybrid.getCompound("Morphology"), AlienMorphology.class)), "hybrid organ model is expressed");

        BlockPos lab = new BlockPos(1024, 100, 1034);
        // Flag 3 on each setBlock here and below notifies neighbours and clients; the PCR's block
        // entity is then cast to LabMachine, whose slot 0 holds the template and slot 2 the copy.
        level.setBlock(lab, GeneticsContent.PCR.get().defaultBlockState(), 3);
        LabMachine pcr = (LabMachine) level.getBlockEntity(lab);
        pcr.storage.setItem(0, DnaItem.sample(dna));
        // The power checks run in order: no power, then an adjacent redstone block, then an
        // attached wire plus one unit of energy, and only the last may copy.
        require(!pcr.process(), "unpowered PCR does not copy");
        level.setBlock(lab.east(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        require(!pcr.process(), "redstone alone does not power PCR");
        WirePowerFixture.attach(level, lab); pcr.power.receiveEnergy(1, false);
        require(pcr.process(), "live-wire PCR copies");
        require(DnaItem.data(pcr.storage.getItem(2)).equals(dna) && pcr.storage.getItem(0).getCount() == 1, "copy identical; template retained");
        // Raising the output stack to 64 fills the slot, so a further copy must be refused.
        pcr.storage.getItem(2).setCount(64); require(!pcr.process(), "full output stops copying");
        // Output and template are both cleared, leaving the template as the only thing missing.
        pcr.storage.setItem(2, ItemStack.EMPTY); pcr.storage.setItem(0, ItemStack.EMPTY); require(!pcr.process(), "removed template stops copying");
        pcr.storage.setItem(0, DnaItem.sample(dna));
        // A fresh machine is loaded from the saved tag to prove the inventory round-trips with the
        // full DNA intact.
        var restored = new LabMachine(lab, pcr.getBlockState()); restored.loadWithComponents(pcr.saveWithoutMetadata(level.registryAccess()), level.registryAccess());
        require(DnaItem.data(restored.storage.getItem(0)).equals(dna), "machine inventory persists complete DNA");

        level.setBlock(lab, GeneticsContent.HYBRIDISER.get().defaultBlockState(), 3); var hybridiser = (LabMachine) level.getBlockEntity(lab);
        // Slots 0 and 1 are the two parents; a flora genome in slot 1 must carry its PlantGenome
        // tag into the cross.
        hybridiser.storage.setItem(0, DnaItem.sample(dna)); hybridiser.storage.setItem(1, DnaItem.sample(Genomes.flora(FloraGenome.of(1L))));
        require(hybridiser.process() && DnaItem.data(hybridiser.storage.getItem(2)).contains("PlantGenome"), "plant/mob cross retains botany");
        // The earlier output is cleared so that a leftover result cannot be the reason the next
        // attempt fails.
        hybridiser.storage.setItem(2, ItemStack.EMPTY); hybridiser.storage.setItem(0, DnaItem.sample(dna)); hybridiser.storage.setItem(1, DnaItem.sample(dna));
        require(!hybridiser.process(), "rejects identical samples");
        hybridiser.storage.setItem(1, DnaItem.sample(partner.extractDna()));
        require(hybridiser.process() && hybridiser.storage.getItem(0).isEmpty() && hybridiser.storage.getItem(1).isEmpty(), "hybrid consumes both inputs");

        level.setBlock(lab, GeneticsContent.WORKTOP.get().defaultBlockState(), 3); var worktop = (LabMachine) level.getBlockEntity(lab);
        // A vanilla egg in slot 1 acts as the carrier that the worktop turns into a DNA egg.
        worktop.storage.setItem(0, DnaItem.sample(dna)); worktop.storage.setItem(1, new ItemStack(Items.EGG));
        require(worktop.process() && worktop.storage.getItem(2).is(GeneticsContent.EGG.get()) && DnaItem.data(worktop.storage.getItem(2)).equals(dna), "worktop egg retains DNA");

        // The seed is stepped upward from 2 until the habitat is not AQUATIC, since the plant is
        // later placed on plain dirt.
        FloraGenome normalPlant = FloraGenome.of(1L, 2); for (int i = 2; normalPlant.habitat() == FloraGenome.Habitat.AQUATIC; i++) normalPlant = FloraGenome.of(i, 2);
        // Height is overwritten in the tag and the genome rebuilt from it, so plantTag and
        // normalPlant describe the same values.
        var plantTag = Genomes.flora(normalPlant); plantTag.putDouble("Height", 1.75); normalPlant = Genomes.flora(plantTag);
        for (Item carrier : List.of(Items.WHEAT_SEEDS, Items.MELON_SEEDS, Items.PUMPKIN_SEEDS, Items.BEETROOT_SEEDS, Items.TORCHFLOWER_SEEDS, Items.PITCHER_POD)) {
            // All three slots are reset on every pass so each carrier is tested on its own, with
            // an empty output.
            worktop.storage.setItem(0, DnaItem.sample(plantTag)); worktop.storage.setItem(1, new ItemStack(carrier)); worktop.storage.setItem(2, ItemStack.EMPTY);
            require(worktop.process() && DnaItem.data(worktop.storage.getItem(2)).equals(plantTag), "vanilla seed carrier");
        }
        BlockPos ground = lab.south(3); level.setBlock(ground, Blocks.DIRT.defaultBlockState(), 3);
        require(FloraItems.plant(level, ground.above(), Direction.UP, normalPlant, "Lab", 0), "plant custom seed genome");
        FloraBlockEntity flora = (FloraBlockEntity) level.getBlockEntity(ground.above()); require(normalPlant.equals(flora.genome()), "plant expresses custom values");
        var floraCopy = new FloraBlockEntity(ground.above(), flora.getBlockState()); floraCopy.loadWithComponents(flora.saveWithoutMetadata(level.registryAccess()), level.registryAccess());
        require(normalPlant.equals(floraCopy.genome()) && normalPlant.equals(FloraItems.genome(FloraItems.specimen(normalPlant))), "plant persists through reload and cutting");

        // A fake player with a fixed profile supplies the inventory and hand that the extractor
        // and egg use.
        FakePlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("ac2a6f19-8799-410e-b6e1-19838597f0a1"), "[Genetics Test]"));
        // The donor's health is taken before extraction so the damage can be measured afterwards.
        float hurt = source.getHealth(); ItemStack extractor = new ItemStack(GeneticsContent.EXTRACTOR.get()); player.setItemInHand(InteractionHand.MAIN_HAND, extractor);
        ((DnaExtractor) GeneticsContent.EXTRACTOR.get()).interactLivingEntity(extractor, player, source, InteractionHand.MAIN_HAND);
        require(player.getInventory().items.stream().anyMatch(stack -> stack.is(GeneticsContent.DNA.get()) && DnaItem.data(stack).equals(dna)), "extractor creates full sample");
        require(source.getHealth() < hurt, "DNA extraction damages the donor");

        level.setBlock(lab, GeneticsContent.MICROSCOPE.get().defaultBlockState(), 3); var scope = (LabMachine) level.getBlockEntity(lab);
        // The microscope must refuse to process yet still open its menu; 19 is just the window id
        // passed to createMenu.
        scope.storage.setItem(0, DnaItem.sample(dna)); require(!scope.process() && scope.createMenu(19, player.getInventory(), player) instanceof MicroscopeMenu, "microscope inspects without processing the genome");
        require(DnaItem.data(scope.storage.getItem(0)).equals(dna), "microscope preserves DNA");

        ItemStack eggSample = DnaItem.of(GeneticsContent.EGG.get(), dna); player.setItemInHand(InteractionHand.MAIN_HAND, eggSample);
        // The player stands two blocks east and one up, so the use targets the top face of the
        // stone block.
        BlockPos incubator = lab.south(8); level.setBlock(incubator, Blocks.STONE.defaultBlockState(), 3); player.setPos(incubator.getX() + 2, incubator.getY() + 1, incubator.getZ());
        var useContext = new UseOnContext(player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(incubator), Direction.UP, incubator, false));
        require(((DnaItem) GeneticsContent.EGG.get()).useOn(useContext).consumesAction(), "DNA egg item hatches");
        Vec3 hatchAt = Vec3.atBottomCenterOf(incubator.above());
        // If the incubator lies inside a sub-level, the hatch point is moved into world
        // coordinates by that plot's pose before searching.
        SubLevel incubatorPlot = Sable.HELPER.getContaining(level, incubator);
        if (incubatorPlot != null) hatchAt = incubatorPlot.logicalPose().transformPosition(hatchAt);
        // The search box reaches 8 blocks out from the hatch point on each axis.
        var babies = level.getEntitiesOfClass(ProceduralAlienEntity.class, new AABB(hatchAt, hatchAt).inflate(8));
        // Fall back to a scan of all entities for babies near the hatch point.
        if (babies.isEmpty()) {
            // The fallback keeps babies whose squared distance is under 64, that is, within 8
            // blocks.
            for (var candidate : level.getAllEntities())
                if (candidate instanceof ProceduralAlienEntity alien && alien.isBaby() && alien.position().distanceToSqr(hatchAt) < 64.0) babies.add(alien);
        }
        // The failure message lists the number of candidates, the point searched and their genes,
        // to help diagnose a missed hatch.
        require(babies.stream().anyMatch(alien -> alien.isBaby() && alien.extractDna().equals(dna)), "egg spawned actual baby with exact genes; found=" + babies.size() + " at=" + hatchAt + " genes=" + babies.stream().map(alien -> alien.extractDna().toString()).toList());
        babies.forEach(alien -> alien.discard());

        // Machine, redstone, incubator, plant and dirt positions are cleared so repeated runs
        // start from the same blocks.
        level.setBlock(incubator, Blocks.AIR.defaultBlockState(), 3); level.setBlock(lab, Blocks.AIR.defaultBlockState(), 3); level.setBlock(lab.east(), Blocks.AIR.defaultBlockState(), 3);
        level.setBlock(ground.above(), Blocks.AIR.defaultBlockState(), 3); level.setBlock(ground, Blocks.AIR.defaultBlockState(), 3);
        StellarAscent.LOGGER.info("GENETICS VALIDATION PASSED: complete mob clone, baby growth/save, hybrid expression, PCR power/full/removal, lab inventory, six seed carriers, custom plant save/harvest");
    }

    /**
     * Each failure names the broken expectation, prefixed with "Genetics: ", and stops the run.
     */
    private static void require(boolean value, String name) { if (!value) throw new IllegalStateException("Genetics: " + name); }
}
