/*
 * Bakes a 256×256 creature texture and a matching glow layer from genome NBT data. Five Materials
 * are built first, one per phenotype slot. The atlas quadrants take the first four, and fixed
 * rectangles override them with the fifth material, blends or flat swatches. pixel layers a
 * per-cell shade, a marking pattern and a surface grain, using the hash, blob, mix and shade
 * helpers. The same tag always yields the same images, because all variation comes from seeds
 * stored in it.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.universe.ProceduralUniverse;
import com.obrolio.stellarascent.world.genetics.Genomes;

import java.awt.Color;
import java.util.EnumSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;

public final class AlienSurface {
    public record Material(long seed, int base, int marking, int accent, int style, int skin, String family) {}
    public record Images(int[] color, int[] glow) {}

    private static final Set<String> FUR = Set.of("SHEEP", "CANINE", "FELINE", "BEAR", "PANDA", "RABBIT");
    private static final double[] SHADES = {0.88, 0.95, 1.0, 1.06};

    public static Images bake(CompoundTag dna) {
        // Both arrays are row-major (index y * 256 + x). colors holds bare RGB with no alpha; glow
        // holds opaque ARGB or 0.
        int[] colors = new int[256 * 256], glow = new int[colors.length];
        EnumSet<AlienTraits.Trait> traits = Genomes.traits(dna, AlienTraits.Trait.class);
        boolean luminous = traits.contains(AlienTraits.Trait.BIOLUMINESCENCE);
        Material[] recipes = new Material[5];
        String[] slots = {"Covering", "Head", "Body", "Appendages", "Limbs"};
        // Recipe index equals slot index and is passed as the region, so material's region checks
        // refer to these slot positions.
        for (int n = 0; n < 5; n++) {
            recipes[n] = material(dna, slots[n], n);
        }
        for (int y = 0; y < 256; y++) {
            for (int x = 0; x < 256; x++) {
                // Picks the quadrant. For example, x = 200, y = 50 gives 1 (Head), and x = 10, y =
                // 150 gives 2 (Body). Limbs (4) appears only through the rectangle override below.
                int region = (x >= 128 ? 1 : 0) + (y >= 128 ? 2 : 0);
                int u = x % 128, v = y % 128, index = y * 256 + x;
                Material recipe = recipes[region];
                int rgb = pixel(recipe, u, v, region == 2);
                // Emission is decided with the quadrant's material before any override. Inside the
                // limb rectangle, only the glow colour switches to the Limbs accent.
                boolean emit = luminous && x < 224 && emission(recipe, u, v);
                // Rectangle x 128–223, y 64–127 uses the Limbs material, without plating.
                if (x >= 128 && x < 224 && y >= 64 && y < 128) {
                    recipe = recipes[4];
                    rgb = pixel(recipe, u, v, false);
                }
                // Here the recipe is always Body, because y ≥ 128 and x < 128. The row band is
                // redrawn without plating and pulled 22% toward a fixed colour.
                if (x < 128 && y >= 192 && y < 224) {
                    rgb = mix(pixel(recipe, u, v, false), 0xD7CFAC, 0.22);
                }
                // The bottom 32 rows of the left half are a flat blend of the Appendages base and
                // accent (a fixed tint for BEE), with grid lines every 8 columns and every 7 rows.
                if (x < 128 && y >= 224) {
                    Material wing = recipes[3];
                    rgb = mix(wing.base, wing.family.equals("BEE") ? 0xC4D9D5 : wing.accent, 0.45);
                    if (x % 8 == 0 || y % 7 == 0) {
                        rgb = mix(rgb, wing.marking, 0.45);
                    }
                }
                // The strip from x = 224 onwards holds fixed colour swatches
                if (x >= 224) {
                    // Rows not matched by any branch (32–39, 64–71, 96–103, 120–127, 224–255) keep
                    // the quadrant pattern. Only rows 0–15 can glow, because emit is already false
                    // for x ≥ 224.
                    if (y < 16) {
                        rgb = recipes[1].accent;
                        if (x == 224 && y == 0) {
                            rgb = mix(rgb, 0xF2EFD5, 0.55);
                        }
                        emit = luminous;
                    } else if (y < 32) {
                        rgb = 0x15202A;
                    } else if (y >= 40 && y < 64) {
                        rgb = 0x573637;
                    } else if (y >= 104 && y < 120) {
                        rgb = 0xE8E3CF;
                    } else if (y >= 72 && y < 96) {
                        rgb = shade(0xE2D5AB, (x + y) % 5 == 0 ? 0.86 : 1.0);
                    } else if (y >= 128 && y < 160) {
                        // Uses the plant foliage colour when a PlantGenome exists, darkened on
                        // every sixth column.
                        rgb = shade(dna.contains("PlantGenome") ? dna.getCompound("PlantGenome").getInt("Foliage") : 0x668B52, x % 6 == 0 ? 0.72 : 1.0);
                    } else if (y >= 160 && y < 192) {
                        rgb = shade(0xD5BB5E, (x + y) % 6 < 2 ? 0.83 : 1.0);
                    } else if (y >= 192 && y < 224) {
                        rgb = shade(0x9C70AC, (x / 3 + y / 3) % 4 == 0 ? 0.82 : 1.0);
                    }
                }
                colors[index] = rgb;
                // Glow pixels blend 65% toward the accent of the final recipe, so override areas
                // glow in their own material's accent.
                glow[index] = emit ? 0xFF000000 | mix(rgb, recipe.accent, 0.65) : 0;
            }
        }
        return new Images(colors, glow);
    }

    public static Material material(CompoundTag dna, String slot, int region) {
        // A missing Phenotype or slot yields an empty tag in Minecraft's CompoundTag, so every
        // lookup below falls back to genome-wide values or defaults.
        CompoundTag donor = dna.getCompound("Phenotype").getCompound(slot);
        String family = donor.getString("Family");
        if (family.isEmpty()) {
            family = "ALIEN";
        }
        boolean alien = family.equals("ALIEN");
        long seed = donor.contains("Signature") ? donor.getLong("Signature") : dna.getLong("GenomeSeed");
        CompoundTag variation = donor.contains("Variation") ? donor.getCompound("Variation") : dna.getCompound("Variation");
        CompoundTag shape = donor.contains("Morphology") ? donor.getCompound("Morphology") : dna.getCompound("Morphology");
        // The donor's own colour fields are used only when it carries a Hue. Otherwise all pigment
        // values come from the genome root.
        CompoundTag pigment = donor.contains("Hue") ? donor : dna;
        float h = pigment.getFloat("Hue");
        // Example: a Saturation of 1.2 gives 0.84, which is clamped to 0.72. Without the key the
        // default is 0.5.
        float sat = Math.clamp(pigment.contains("Saturation") ? pigment.getFloat("Saturation") * 0.70F : 0.50F, 0.2F, 0.72F);
        float value = Math.clamp(pigment.contains("Value") ? pigment.getFloat("Value") * 0.90F : 0.75F, 0.4F, 0.9F);
        // Non-alien donors supply literal RGB ints, and their contrast and accent both read
        // "Accent". Alien colours are derived from HSV, and the Head hue is nudged by 0.025.
        int base = alien? hsv(h + (region == 1 ? 0.025F : 0F), sat, value) : donor.getInt("Color");
        int contrast = alien? hsv(pigment.contains("SecondaryHue") ? pigment.getFloat("SecondaryHue") : h + 0.10F, sat * 0.85F, value * 0.57F): donor.getInt("Accent");
        int accent = alien? hsv(pigment.contains("AccentHue") ? pigment.getFloat("AccentHue") : h + 0.42F, 0.58F, 0.88F): donor.getInt("Accent");
        // An absent Accent reads as 0, so the contrast falls back to the base at 55% brightness.
        if (!alien && contrast == 0) {
            contrast = shade(base, 0.55);
        }
        if (region == 1 && alien) {
            base = mix(base, 0xD6CEAE, 0.08);
        }
        // A plant genome replaces the Body (Stem) and Appendages (Foliage) colours outright,
        // including the family-derived ones.
        if (dna.contains("PlantGenome") && (region == 2 || region == 3)) {
            CompoundTag plant = dna.getCompound("PlantGenome");
            base = plant.getInt(region == 2 ? "Stem" : "Foliage");
            contrast = plant.getInt("Accent");
            accent = plant.getInt("Bloom");
        }
        return new Material(seed, base, contrast, accent, variation.getInt("marking"), shape.getInt("skin"), family);
    }

    /**
     * plate forces the plated grain; bake passes true only for the Body quadrant.
     */
    public static int pixel(Material m, int u, int v, boolean plate) {
        // Coordinates wrap to a 64×64 tile, so each 128-pixel quadrant repeats its pattern twice
        // per axis.
        int x = Math.floorMod(u, 64), y = Math.floorMod(v, 64);
        // The tile is split into 3×3 cells, and the low two bits of each cell's hash pick one of
        // the four SHADES brightness factors.
        long cell = hash(m.seed, x / 3, y / 3);
        int shade = (int) (cell & 3);
        int rgb = shade(m.base, SHADES[shade]);
        boolean mark = marking(m, x, y);
        if (mark) {
            rgb = mix(rgb, m.marking, 0.82);
        }
        // floorMod keeps negative skin values in 0–7. The branches take precedence in order:
        // plating, fur, scales, then flecks.
        int grain = Math.floorMod(m.skin, 8);
        if (grain == 1 || m.family.equals("TURTLE") || m.family.equals("SHULKER") || m.family.equals("ARMADILLO") || plate) {
            // Brick layout: rows 6 pixels tall, cells 8 wide, alternate rows shifted by 3. Cell
            // edges are pulled toward the marking colour, and the row below each top edge is
            // lightly highlighted.
            int offset = (y / 6 % 2) * 3;
            int sx = Math.floorMod(x + offset, 8), sy = y % 6;
            if (sx == 0 || sy == 0) {
                rgb = mix(rgb, m.marking, 0.35);
            } else if (sy == 1 && sx > 1 && sx < 7) {
                rgb = mix(rgb, 0xDED6B0, 0.13);
            }
        } else if (grain == 2 || FUR.contains(m.family)) {
            if (y % 5 == Math.floorMod(x / 2, 3) && Math.floorMod(x, 4) < 2) {
                rgb = shade(rgb, 0.88);
            }
            if (y % 5 == Math.floorMod(x / 2, 3) + 1 && x % 4 < 2) {
                rgb = shade(rgb, 1.06);
            }
        } else if (grain == 3 || m.family.equals("FISH") || m.family.equals("DOLPHIN")) {
            if (Math.floorMod(x + (y / 4 % 2) * 2, 5) == 0 && y % 4 == 0) {
                rgb = mix(rgb, m.marking, 0.30);
            }
        } else if (grain == 4 && x % 9 == 1 && y % 7 < 4) {
            rgb = mix(rgb, m.accent, 0.17);
        }
        // The last 5 rows of every 32-row band get a 10% marking tint.
        if (y % 32 >= 27) {
            rgb = mix(rgb, m.marking, 0.10);
        }
        return rgb;
    }

    /**
     * Family-specific patterns take priority. Otherwise style modulo 16 selects one of sixteen
     * procedural patterns. bake's emission check passes coordinates up to 127, not the 64-wrapped
     * ones.
     */
    public static boolean marking(Material m, int x, int y) {
        if (m.family.equals("BEE")) {
            return y % 12 >= 7;
        }
        if (m.family.equals("SKELETON") || m.family.equals("WITHER")) {
            return x % 11 <= 1;
        }
        if (m.family.equals("BOVINE") || m.family.equals("PANDA")) {
            return blob(m.seed, x / 2, y / 2, 6) > 0.52;
        }
        if (m.family.equals("FELINE")) {
            return ((x + (int) (Math.sin(y * 0.3) * 3)) % 11 < 2) || blob(m.seed, x, y, 7) > 0.86;
        }
        if (m.family.equals("SHEEP")) {
            return false;
        }
        if (m.family.equals("CREEPER")) {
            return blob(m.seed, x, y, 4) > 0.69;
        }
        return switch (Math.floorMod(m.style, 16)) {
            case 0 -> false;
            case 1 -> Math.floorMod(x + (int) (Math.sin(y * 0.2) * 3), 12) < 3;
            case 2 -> blob(m.seed, x, y, 7) > 0.66;
            case 3 -> Math.floorMod(y + Math.abs(x % 16 - 8), 14) < 3;
            case 4 -> hash(m.seed, x / 4, y / 4) % 13 == 0 && x % 4 < 2 && y % 4 < 2;
            case 5 -> {
                // Rings centred in each 12×12 cell: the squared distance must lie between 8 and
                // 17. For example, the offset (2.5, 2.5) gives 12.5, which is marked.
                double dx = x % 12 - 5.5;
                double dy = y % 12 - 5.5;
                double d = dx * dx + dy * dy;
                yield d > 8 && d < 17;
            }
            case 6 -> y % 14 < 3;
            case 7 -> blob(m.seed, x, y, 10) > 0.60;
            case 8 -> Math.floorMod(x + y / 3, 13) < 2;
            case 9 -> Math.floorMod(x - y, 15) < 2;
            case 10 -> (x % 8 == 0 || y % 7 == 0) && blob(m.seed, x, y, 9) > 0.35;
            case 11 -> y % 22 > 15;
            case 12 -> Math.floorMod(x + y + (x / 8 % 2) * 5, 17) < 3;
            case 13 -> Math.abs(Math.sin(x * 0.2) + Math.cos(y * 0.19)) < 0.35;
            case 14 -> x % 16 < 4 && y % 11 < 3;
            default -> blob(m.seed, x, y, 5) > 0.77;
        };
    }

    /**
     * Value noise on a grid of the given step. Corner values come from the low hash byte in 0–1
     * and are blended with smoothstep weights, so the result stays in [0, 1].
     */
    private static double blob(long seed, int x, int y, int step) {
        int u = Math.floorDiv(x, step), v = Math.floorDiv(y, step);
        double a = Math.floorMod(x, step) / (double) step, b = Math.floorMod(y, step) / (double) step;
        a = a * a * (3 - 2 * a);
        b = b * b * (3 - 2 * b);
        double p = (hash(seed, u, v) & 255) / 255.0, q = (hash(seed, u + 1, v) & 255) / 255.0;
        double r = (hash(seed, u, v + 1) & 255) / 255.0, s = (hash(seed, u + 1, v + 1) & 255) / 255.0;
        return (p * (1 - a) + q * a) * (1 - b) + (r * (1 - a) + s * a) * b;
    }

    private static boolean emission(Material m, int x, int y) {
        // Glows on short vertical dashes (2 of every 13 columns, shifted by the seed's low three
        // bits, over 3 of every 17 rows), or on marked pixels along every eleventh diagonal.
        return (Math.floorMod(x + (int) (m.seed & 7), 13) < 2 && Math.floorMod(y, 17) < 3) || (marking(m, x, y) && Math.floorMod(x + y, 11) == 0);
    }

    /**
     * Linear blend of each RGB channel, dropping alpha. For example, mix(0x000000, 0xFFFFFF, 0.5)
     * rounds 127.5 up, giving 0x808080.
     */
    public static int mix(int a, int b, double t) {
        int r = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            r |= Math.clamp((int) Math.round((a >> shift & 255) * (1 - t) + (b >> shift & 255) * t), 0, 255) << shift;
        }
        return r;
    }

    /**
     * Scales each channel and clamps it at 255. For example, 200 × 1.06 gives 212.
     */
    public static int shade(int a, double shade) {
        int r = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            r |= Math.clamp((int) Math.round((a >> shift & 255) * shade), 0, 255) << shift;
        }
        return r;
    }

    private static int hsv(float h, float s, float v) {
        // HSBtoRGB uses only the fractional part of the hue, so offsets such as h + 0.42 wrap past
        // 1. The mask strips the alpha byte.
        return Color.HSBtoRGB(h, s, v) & 0xFFFFFF;
    }

    private static long hash(long seed, int x, int y) {
        // x and y are multiplied by their constants before the XOR, so swapped coordinates hash
        // differently.
        return ProceduralUniverse.mix(seed ^ x * -7046029254386353131L ^ y * -4417276706812531889L);
    }

    private AlienSurface() {}
}
