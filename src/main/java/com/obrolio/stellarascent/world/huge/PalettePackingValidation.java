/*
 * Round-trips paletted sections through the vanilla container codec using a 100000-entry string
 * registry. Distinct value counts run from 1 to 4096, so the palette changes kind as the count
 * grows. The check throws on the first cell that differs and logs a pass line otherwise.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;
import com.mojang.serialization.Codec;

import net.minecraft.core.IdMapper;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.chunk.PalettedContainer;

final class PalettePackingValidation {
    static void run() {
        // The large registry pushes global-palette ids well beyond small bit widths.
        IdMapper<String> ids=new IdMapper<>(); for(int i=0;i<100_000;i++) ids.add("entry"+i);
        PalettedContainer.Strategy strategy=PalettedContainer.Strategy.SECTION_STATES;
        Codec<PalettedContainer<String>> codec=PalettedContainer.codecRW(ids, Codec.INT.xmap(ids::byId, ids::getId), strategy, ids.byId(0));
        for(int count:new int[]{1,2,16,256,4096}){
            PalettedContainer<String> palette=new PalettedContainer<>(ids,ids.byId(99_000),strategy);
            // i maps to x=i&15, z=(i>>4)&15 and y=i>>8, which covers every cell once. i%count
            // yields exactly count distinct values.
            for(int i=0;i<4096;i++) palette.set(i&15,i>>8,(i>>4)&15,ids.byId(99_000-(i%count)));
            Tag encoded=codec.encodeStart(NbtOps.INSTANCE,palette).getOrThrow(); PalettedContainer<String> decoded=codec.parse(NbtOps.INSTANCE,encoded).getOrThrow();
            // Reference comparison holds because both sides resolve strings through the same
            // registry.
            for(int i=0;i<4096;i++) if(palette.get(i&15,i>>8,(i>>4)&15)!=decoded.get(i&15,i>>8,(i>>4)&15)) throw new IllegalStateException("Palette round-trip changed cell "+i+" for count "+count);
        }
        StellarAscent.LOGGER.info("HUGE PALETTE PACKING PASSED: vanilla codec, 20480 cells, uniform/local/global palettes, 100000-entry registry");
    }
    private PalettePackingValidation(){}
}
