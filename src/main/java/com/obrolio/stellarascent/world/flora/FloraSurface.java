/*
 * Bakes a genome's texture atlas as packed RGB ints. The atlas is 256 pixels wide and made of
 * 128-pixel square tiles, numbered left to right and then top to bottom. bake sizes the atlas and
 * calls pixel for every texel with its tile number and tile-local coordinates. pixel picks a base
 * colour per tile, then adds deterministic shading from the genome seed and pattern marks for
 * stem, leaf and petal tiles.
 */
package com.obrolio.stellarascent.world.flora;

import com.obrolio.stellarascent.world.huge.AlienSurface;

import net.minecraft.nbt.CompoundTag;

public final class FloraSurface {
    /**
     * Brightness factors chosen by hashed or patterned indices to break up flat colour.
     */
    private static final double[] SHADES = {0.88, 0.95, 1.00, 1.06};

    public static int[] bake(FloraGenome g) {
        // Height 256 gives tiles 0–3, 512 adds tiles 4–7, and 640 adds tiles 8 and 9. A botanical
        // genome without an animal still gets 640, and its tile 4 falls back to the stem colour.
        int height = !g.botanical().empty() ? 640 : g.animal().empty() ? 256 : 512;
        int[] pixels = new int[256 * height];
        AlienSurface.Material animal = g.animal().empty() ? null : AlienSurface.material(g.animal().dna(), "Head", 1);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < 256; x++)
                pixels[y * 256 + x] = pixel(g, animal, x / 128 + (y / 128) * 2, x % 128, y % 128);
        return pixels;
    }

    private static int pixel(FloraGenome g, AlienSurface.Material animal, int material, int x, int y) {
        if (material >= 8) {
            CompoundTag centre = g.botanical().organ("Centre");
            // Tile 8 uses the centre organ's Bloom colour and tile 9 its Accent colour.
            int base = centre.getInt(material == 8 ? "Bloom" : "Accent");
            return AlienSurface.shade(base, SHADES[Math.floorMod(x / 2 + y / 3, SHADES.length)]);
        }
        if (material == 6)
            return 0x17242A;
        if (material == 7)
            return 0xE5D7AD;
        if (material == 5)
            return 0xE7E3C9;
        if (material == 4)
            return animal == null ? g.stem() : AlienSurface.pixel(animal, x, y, false);
        int base = switch (material) {
            case 0 -> g.stem();
            case 1 -> g.foliage();
            case 2 -> g.bloom();
            default -> g.accent();
        };
        // Multiplication binds before the xor, so each 3×3 texel block hashes to one of the four
        // shades.
        long cell = FloraGenome.mix(g.seed() ^ ((long) (x / 3)) * 71237L ^ ((long) (y / 3)) * 9713L);
        int rgb = AlienSurface.shade(base, SHADES[(int) (cell & 3L)]);
        if (material == 0) {
            boolean woody = switch (g.form()) {
                case CANOPY, PALM, BAMBOO, BOTTLE_TREE, BAOBAB, MANGROVE, DRAGON_TREE, UMBRELLA_TREE, TREE_FERN, BUTTRESS_TREE, WEEPING_WILLOW, BANKSIA -> true;
                default -> false;
            };
            // Vertical grooves repeat every 7 texels on woody forms and every 11 on others, offset
            // per 8-row band by a seed hash; groove 0 darkens and groove 1 lightens.
            int groove = Math.floorMod(x + (int) (FloraGenome.mix(g.seed() ^ y / 8) & 3L), woody ? 7 : 11);
            if (groove == 0)
                rgb = AlienSurface.shade(rgb, woody ? 0.73 : 0.85);
            else if (groove == 1)
                rgb = AlienSurface.shade(rgb, 1.08);
            if (g.has(FloraGenome.Trait.CORK_BARK) && Math.floorMod(x / 2 + y / 5, 5) == 0)
                rgb = AlienSurface.mix(rgb, g.accent(), 0.5);
            if (g.has(FloraGenome.Trait.BANDED_STEMS) && y % 9 < 2)
                rgb = AlienSurface.mix(rgb, g.accent(), 0.68);
            if (woody && y % 13 == 0 && x % 9 < 3)
                rgb = AlienSurface.shade(rgb, 0.8);
            if (!woody && y % 12 == 0)
                rgb = AlienSurface.mix(rgb, g.foliage(), 0.22);
        } else if (material == 1) {
            int vein = Math.floorMod(x, 16);
            // Within each 16-wide strip the column gives the vein position; columns 7 and 8 form
            // the midrib, and rib rows slant away from it.
            int rib = Math.floorMod(y + (vein < 8 ? -vein : vein), 9);
            if (vein == 7 || vein == 8)
                rgb = AlienSurface.mix(rgb, g.stem(), 0.38);
            else if (rib == 0)
                rgb = AlienSurface.shade(rgb, 0.83);
            else if (rib == 1)
                rgb = AlienSurface.shade(rgb, 1.05);
            if (g.has(FloraGenome.Trait.WAXY_LEAVES) && (vein < 2 || vein > 13))
                rgb = AlienSurface.mix(rgb, g.accent(), 0.6);
            if (g.has(FloraGenome.Trait.VARIEGATED) && (vein < 3 || vein > 12 || Math.floorMod(y / 3 + x / 5, 9) == 0))
                rgb = AlienSurface.mix(rgb, 0xE8E2AE, 0.75);
        } else if (material == 2) {
            if (g.has(FloraGenome.Trait.SPECKLED_PETALS) && Math.floorMod(x / 2 * 7 + y / 2 * 11, 19) < 3)
                rgb = AlienSurface.mix(rgb, g.accent(), 0.85);
            if (g.has(FloraGenome.Trait.NECTAR_GUIDES) && Math.floorMod(x + y / 2, 8) < 2)
                rgb = AlienSurface.mix(rgb, g.accent(), 0.8);
            // centre is the distance from the middle of each 16-wide petal strip: values under 2
            // are tinted with the accent colour and values over 6 are darkened.
            int centre = Math.abs(x % 16 - 8);
            double motif = FloraPattern.sample(g.pattern(), x / 2, y / 2);
            if (centre < 2)
                rgb = AlienSurface.mix(rgb, g.accent(), 0.30);
            else if (centre > 6)
                rgb = AlienSurface.shade(rgb, 0.87);
            if (motif > 0.76 && x % 4 < 2 && y % 4 < 2)
                rgb = AlienSurface.mix(rgb, g.accent(), 0.52);
        } else if ((x / 2 + y / 2) % 7 == 0)
            rgb = AlienSurface.shade(rgb, 0.84);
        return rgb;
    }

    private FloraSurface() {
    }
}
