/*
 * Checks that Prehistoric.dna gives each family a valid genome with body plan 22 plus its index
 * and that family's aquatic and flying flags. It also checks that each family's genome is
 * reproducible from its seed and that all species names differ. It then seals a genome into a
 * frozen specimen placed at a fixed position. It confirms that the sealed genome is a copy of the
 * caller's tag and that it survives a save and load. Any failed check throws
 * IllegalStateException, and the block that was there before is put back.
 */
package com.obrolio.stellarascent.world.genetics;

import com.obrolio.stellarascent.StellarAscent;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

/**
 * In-game check of the prehistoric genomes and the frozen specimen block: every family builds a
 * valid, distinct prehistoric genome with its body traits, and a sealed specimen keeps its genome
 * through a save and reload of the block entity.
 */
public final class PrehistoricValidation {
    public static void run(ServerLevel level) {
        Set<String> species = new HashSet<>();
        for (int family = 0; family < Prehistoric.NAMES.length; family++) {
            // Each family gets a fixed seed, so the later rebuild with the same arguments must
            // equal this tag.
            CompoundTag dna = Prehistoric.dna(level, 55_000L + family, family);
            require(Prehistoric.genome(dna), "family " + family + " builds a prehistoric genome");
            // For example, family 3 must carry body plan 25.
            require(dna.getInt("BodyPlan") == 22 + family, "family " + family + " keeps its body plan");
            require(dna.getBoolean("Aquatic") == Prehistoric.aquatic(family)
                    && dna.getBoolean("Flying") == Prehistoric.flying(family), "family " + family + " body habitat");
            require(Prehistoric.dna(level, 55_000L + family, family).equals(dna), "family " + family + " is reproducible");
            species.add(dna.getString("Species"));
        }
        // Any shared Species string shrinks the set below the family count.
        require(species.size() == Prehistoric.NAMES.length, "families have distinct species");

        BlockPos at = new BlockPos(1040, 100, 1040);
        // The block found here is put back in finally, even when a check throws.
        var before = level.getBlockState(at);
        try {
            CompoundTag ancient = Prehistoric.dna(level, 91_357L);
            level.setBlock(at, GeneticsContent.FROZEN.get().defaultBlockState(), 3);
            require(level.getBlockEntity(at) instanceof FrozenSpecimen, "frozen block creates its specimen");
            FrozenSpecimen frozen = (FrozenSpecimen) level.getBlockEntity(at);
            frozen.initialize(ancient);
            // This edit must not reach the specimen, since initialize copied the tag.
            ancient.putString("Species", "edited after sealing");
            require(!frozen.dna().getString("Species").equals("edited after sealing"), "sealed genome is a copy");
            FrozenSpecimen reloaded = new FrozenSpecimen(at, frozen.getBlockState());
            // A fresh entity loaded from the saved tag stands in for a reload from disk.
            reloaded.loadWithComponents(frozen.saveWithoutMetadata(level.registryAccess()), level.registryAccess());
            require(reloaded.dna().equals(frozen.dna()) && Prehistoric.genome(reloaded.dna()), "specimen survives reload");
        } finally {
            level.setBlock(at, before.isAir() ? Blocks.AIR.defaultBlockState() : before, 3);
        }
        StellarAscent.LOGGER.info("PREHISTORIC PASSED: {} families build distinct reproducible genomes; frozen specimen keeps its DNA through reload",
                Prehistoric.NAMES.length);
    }

    private static void require(boolean value, String name) {
        if (!value) throw new IllegalStateException("Prehistoric: " + name);
    }

    private PrehistoricValidation() {
    }
}
