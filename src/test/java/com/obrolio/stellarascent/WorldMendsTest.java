package com.obrolio.stellarascent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obrolio.stellarascent.world.flora.FloraGenome;
import com.obrolio.stellarascent.world.genetics.DnaItem;
import com.obrolio.stellarascent.world.genetics.Genomes;
import com.obrolio.stellarascent.world.genetics.MicroscopeMenu;
import com.obrolio.stellarascent.world.genetics.MicroscopeStudy;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** The world classes mended from their callers: microscope study, projector grace, page edits. */
class WorldMendsTest {
    /** A plant sample with the given traits. */
    private static ItemStack sample(long seed, String... traits) {
        CompoundTag dna = Genomes.flora(FloraGenome.of(seed));
        ListTag list = new ListTag();
        for (String trait : traits) list.add(StringTag.valueOf(trait));
        dna.put("Traits", list);
        return DnaItem.sample(dna);
    }

    @Test
    void aSwappedSampleEndsTheStudy() {
        MicroscopeMenu menu = new MicroscopeMenu(0, new Inventory(null));
        menu.getSlot(0).set(sample(1L, "EDIBLE", "THORNS"));
        assertTrue(menu.clickMenuButton(null, 1));
        menu.broadcastChanges();
        assertEquals(1, menu.focusTicks());
        // The new sample has as many traits, so only the swap itself can end the study.
        ItemStack replacement = sample(2L, "LUMINOUS", "TOXIC_SAP");
        menu.getSlot(0).set(replacement);
        for (int tick = 0; tick < MicroscopeStudy.FOCUS_TICKS; tick++) menu.broadcastChanges();
        assertEquals(-1, menu.focused());
        assertTrue(MicroscopeStudy.known(replacement).isEmpty());
    }
}
