/*
 * Fills tiles of a flora atlas image with pixels taken from the textures of registered blocks that
 * the genome names as botanical sources. `wood` copies the log or leaves sprites of tree sources,
 * tinted and tiled to 128 pixels. The private `paint` builds a palette from a block's particle
 * sprite, scatters it over a tile in 2×2 cells chosen from the genome seed, and then overlays
 * trait patterns. The leaves tile comes from `wood` when its source is a tree and from `paint`
 * otherwise, so the two never both write tile 1.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.discovery.VanillaScans;
import com.obrolio.stellarascent.world.flora.FloraGenome;
import com.obrolio.stellarascent.world.huge.AlienSurface;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

final class BotanicalMaterials {
    /**
     * Writes the 128 pixel tiles of the 256 by 640 atlas: 0 wood, 1 leaves, 2 petals, 8 centre.
     * Does nothing if the genome has no botanical sources.
     */
    static void paint(NativeImage image, FloraGenome g) {
        if (g.botanical().empty()) return;
        wood(image, g);
        paint(image, g, "Petals", 2, false);
        paint(image, g, "Centre", 8, false);
        paint(image, g, "Leaves", 1, true);
    }

    /**
     * Leaves the tile untouched if the source id is missing or unregistered, or if fewer than
     * three sprite pixels survive the filter.
     */
    private static void paint(NativeImage image, FloraGenome g, String locus, int material, boolean leaf) {
        ResourceLocation id = ResourceLocation.tryParse(g.botanical().source(locus));
        if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) return;
        Block block = BuiltInRegistries.BLOCK.get(id);
        // Tree sources are skipped here because `wood` has already written their leaves tile.
        if (leaf && VanillaScans.tree(block.defaultBlockState())) return;

        NativeImage sprite = Minecraft.getInstance().getBlockRenderer().getBlockModelShaper()
                .getParticleIcon(block.defaultBlockState()).contents().byMipLevel[0];
        ArrayList<Integer> colors = new ArrayList<>();
        // Only the top-left square of the sprite is sampled.
        int side = Math.min(sprite.getWidth(), sprite.getHeight());
        for (int y = 0; y < side; y++) for (int x = 0; x < side; x++) {
            int c = sprite.getPixelRGBA(x, y);
            // Pixels with alpha below 200 are ignored.
            if ((c >>> 24) < 200) continue;
            // `NativeImage` pixels hold red in the low byte and blue in bits 16–23.
            int r = c & 255, green = (c >>> 8) & 255, b = (c >>> 16) & 255;
            // A pixel counts as foliage when green beats red by 15% and blue by 12%. For example,
            // r 100, g 120, b 100 passes, because 120 > 115 and 120 > 112.
            boolean foliage = green > r * 1.15 && green > b * 1.12;
            // Leaves keep only foliage pixels. Other loci keep only non-foliage pixels whose
            // brightest channel is at least 65.
            if ((leaf ? foliage : !foliage) && (leaf || Math.max(r, Math.max(green, b)) >= 65)) colors.add(c | 0xff000000);
        }
        if (colors.size() < 3) return;
        // Tiles are laid out two per row. Material 8 starts at (0, 512), petals (2) at (0, 128)
        // and leaves (1) at (128, 0).
        int ox = material % 2 * 128, oy = material / 2 * 128;
        for (int y = 0; y < 128; y++) for (int x = 0; x < 128; x++) {
            // Halving x and y makes each palette pick cover a 2×2 cell, and the same seed always
            // gives the same layout.
            int n = Math.floorMod(FloraGenome.mix(g.seed() ^ (x / 2) * 7349L ^ (y / 2) * 1987L), colors.size());
            int color = colors.get(n);
            // Non-leaf tiles get diagonal stripes where (x + y/2) mod 8 is 0 or 1. The channels
            // are swapped into RGB order for the mix with the accent colour and swapped back
            // afterwards.
            if (!leaf && g.has(FloraGenome.Trait.NECTAR_GUIDES) && Math.floorMod(x + y / 2, 8) < 2) {
                int rgb = AlienSurface.mix((color & 255) << 16 | (color & 0xff00) | ((color >>> 16) & 255), g.accent(), .8);
                color = 0xff000000 | (rgb & 255) << 16 | (rgb & 0xff00) | (rgb >>> 16);
            }
            // Variegated leaves get light bands in columns 0–2 and 13–15 of every 16 pixels, plus
            // scattered diagonal flecks.
            if (leaf && g.has(FloraGenome.Trait.VARIEGATED) && (x % 16 < 3 || x % 16 > 12 || Math.floorMod(y / 3 + x / 5, 9) == 0)) {
                int rgb = AlienSurface.mix((color & 255) << 16 | (color & 0xff00) | ((color >>> 16) & 255), 0xe8e2ae, .75);
                color = 0xff000000 | (rgb & 255) << 16 | (rgb & 0xff00) | (rgb >>> 16);
            }
            // Speckles apply only to the petals tile (material 2), where ((x/2)·7 + (y/2)·11) mod
            // 19 is below 3.
            if (material == 2 && g.has(FloraGenome.Trait.SPECKLED_PETALS) && Math.floorMod((x / 2) * 7 + (y / 2) * 11, 19) < 3) {
                int rgb = AlienSurface.mix((color & 255) << 16 | (color & 0xff00) | ((color >>> 16) & 255), g.accent(), .85);
                color = 0xff000000 | (rgb & 255) << 16 | (rgb & 0xff00) | (rgb >>> 16);
            }
            image.setPixelRGBA(ox + x, oy + y, color);
        }
    }

    private static void wood(NativeImage target, FloraGenome g) {
        for (String locus : List.of("Architecture", "Leaves")) {
            ResourceLocation id = ResourceLocation.tryParse(g.botanical().source(locus));
            if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) continue;
            Block parent = BuiltInRegistries.BLOCK.get(id);
            if (!VanillaScans.tree(parent.defaultBlockState())) continue;
            // The source name is turned into a log or leaves name: "oak_sapling" becomes "oak_log"
            // for Architecture and "oak_leaves" for Leaves. If no such block is registered, the
            // locus is skipped.
            String stem = id.getPath().replace("_sapling", "").replace("_propagule", "");
            ResourceLocation candidate = ResourceLocation.fromNamespaceAndPath(id.getNamespace(),
                    stem + (locus.equals("Leaves") ? "_leaves" : "_log"));
            if (!BuiltInRegistries.BLOCK.containsKey(candidate)) continue;
            BlockState state = BuiltInRegistries.BLOCK.get(candidate).defaultBlockState();
            Minecraft mc = Minecraft.getInstance();
            SpriteContents sprite = mc.getBlockRenderer().getBlockModelShaper().getParticleIcon(state).contents();
            NativeImage pixels = sprite.byMipLevel[0];
            int material = locus.equals("Leaves") ? 1 : 0;
            // Both wood tiles sit in the top row, the log at x 0 and the leaves at x 128.
            int ox = material * 128;
            // Only leaves are tinted, using the block colour at the player's position, or at the
            // origin when there is no player. A result of -1 means no tint, so white is used
            // instead.
            int tint = material == 0 ? 0xffffff : mc.getBlockColors().getColor(state, mc.level, mc.player == null ? BlockPos.ZERO : mc.player.blockPosition(), 0);
            if (tint == -1) tint = 0xffffff;
            for (int y = 0; y < 128; y++) for (int x = 0; x < 128; x++) {
                // The sprite is repeated with modulo so it fills the whole 128-pixel tile.
                int c = pixels.getPixelRGBA(x % sprite.width(), y % sprite.height());
                // Each channel is scaled by the matching tint channel over 255, so white leaves
                // the pixel unchanged.
                int r = (c & 255) * (tint >> 16 & 255) / 255, green = ((c >>> 8) & 255) * (tint >> 8 & 255) / 255, b = ((c >>> 16) & 255) * (tint & 255) / 255;
                if (material == 1 && g.has(FloraGenome.Trait.VARIEGATED) && (x % 16 < 3 || x % 16 > 12)) {
                    int rgb = AlienSurface.mix(r << 16 | green << 8 | b, 0xe8e2ae, .75);
                    r = rgb >> 16 & 255; green = rgb >> 8 & 255; b = rgb & 255;
                }
                // The source pixel's alpha is kept, and the channels are written back in
                // `NativeImage` order.
                target.setPixelRGBA(ox + x, y, (c & 0xff000000) | r | green << 8 | b << 16);
            }
        }
    }

    private BotanicalMaterials() {}
}
