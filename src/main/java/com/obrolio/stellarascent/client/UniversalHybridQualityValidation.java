/*
 * Builds a catalogue of hybrid genomes on the server from registered mod donors, then shows them
 * on the client in a two-page gallery screen and saves a screenshot of each page. prepare must run
 * first. It extracts donor genes, crosses them, and checks that hatched babies keep the inherited
 * height and phenotype. It also adds an unknown-family variant, a wolf cross and a plant graft,
 * then publishes the list through the volatile genomes field. tick is then called repeatedly: it
 * verifies donor meshes and skin sizes, opens the Gallery, and switches pages and captures images
 * at fixed tick counts, returning true when finished. Every failed check throws
 * IllegalStateException.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.ModEntities;
import com.obrolio.stellarascent.world.genetics.Genomes;
import com.obrolio.stellarascent.world.genetics.PlantGenes;
import com.obrolio.stellarascent.world.genetics.VanillaGenes;
import com.obrolio.stellarascent.world.huge.ProceduralAlienEntity;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Block;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Uses real third-party donors and renders two full-resolution GPU galleries. */
final class UniversalHybridQualityValidation {
    /**
     * Empty until prepare finishes, and tick treats an empty list as an error. Volatile, so the
     * list prepare assigns is visible to tick even if they run on different threads.
     */
    private static volatile List<CompoundTag> genomes = List.of();
    /**
     * Counts tick calls and drives the page switches, screenshots and completion.
     */
    private static int ticks;
    /**
     * Created on the first tick after the donor checks pass; null means those checks have not run
     * yet.
     */
    private static Gallery gallery;

    /**
     * Falls back to the starbuncle when the infernal dragon is not registered. prepare, the
     * Parents label and tick's expected skin size all call this, so they agree on the donor.
     */
    private static String dragon() {
        return BuiltInRegistries.ENTITY_TYPE.containsKey(ResourceLocation.parse("block_factorys_bosses:infernal_dragon"))
            ? "block_factorys_bosses:infernal_dragon" : "ars_nouveau:starbuncle";
    }

    static void prepare(ServerPlayer player) {
        LinkedHashMap<String, CompoundTag> donors = new LinkedHashMap<>();
        // Every donor id must be registered and must create a Mob; create may return null, which
        // the instanceof check also rejects.
        for (String id : List.of(dragon(), "ars_nouveau:wilden_hunter", "minecraft:wolf")) {
            ResourceLocation key = ResourceLocation.parse(id);
            check(BuiltInRegistries.ENTITY_TYPE.containsKey(key), "Missing real regression donor " + id);
            Entity donor = BuiltInRegistries.ENTITY_TYPE.get(key).create(player.level());
            try {
                check(donor instanceof Mob, "Regression donor is not a Mob");
                donors.put(id, VanillaGenes.extract((Mob) donor));
            } finally {
                // Runs even when the check or extraction throws, so the temporary donor entity is
                // always discarded.
                if (donor != null) donor.discard();
            }
        }
        ArrayList<CompoundTag> out = new ArrayList<>();
        CompoundTag dragon = donors.get(dragon());
        CompoundTag hunter = donors.get("ars_nouveau:wilden_hunter");
        // Seeds 6100 to 6105 give six reproducible dragon-by-hunter crosses, each hatched and
        // compared against its source DNA.
        for (int seed = 0; seed < 6; seed++) {
            CompoundTag dna = Genomes.hybrid(dragon, hunter, 6100 + seed);
            dna.putString("Parents", (dragon().startsWith("block_factorys_bosses:") ? "Dragon" : "Starbuncle")
                + " / Wilden Hunter #" + seed);
            Mob baby = VanillaGenes.hatch(player.level(), dna);
            check(baby instanceof ProceduralAlienEntity, "Modded hybrid is not expressible");
            try {
                CompoundTag copy = ((ProceduralAlienEntity) baby).extractDna();
                // Growth should reveal stature, not infer or change it.
                check(Math.abs(copy.getFloat("AdultHeight") - dna.getFloat("AdultHeight")) < .001,
                    "Baby shrank its inherited adult height");
                check(copy.getCompound("Phenotype").equals(dna.getCompound("Phenotype")),
                    "Baby lost native organ sources");
            }
            finally {
                // Discarded in finally so a failed check does not leave the baby behind.
                baby.discard();
            }
            out.add(dna);
        }

        // A real unknown mod namespace is a valid family label, not data to discard.
        CompoundTag alienFamily = out.get(0).copy();
        for (String slot : VanillaGenes.MODULES) {
            alienFamily.getCompound("Phenotype").getCompound(slot).putString("Family", "ALIEN");
        }
        check(VanillaGenes.foreignAnatomy(alienFamily), "Unknown mod anatomy discarded its native sources");
        out.add(alienFamily);
        // Eighth genome: a hunter-by-wolf cross with seed 6130.
        out.add(Genomes.hybrid(hunter, donors.get("minecraft:wolf"), 6130));

        ResourceLocation flower = ResourceLocation.parse("ars_nouveau:sourceberry_bush");
        // Uses the vanilla poppy when the modded bush is not registered.
        if (!BuiltInRegistries.BLOCK.containsKey(flower)) flower = ResourceLocation.parse("minecraft:poppy");
        CompoundTag plant = PlantGenes.extract(player.level(), player.blockPosition(),
            BuiltInRegistries.BLOCK.get(flower).defaultBlockState());
        // Ninth genome: the first cross again, with the plant's genes stored under PlantGenome.
        CompoundTag botanical = out.get(0).copy();
        botanical.put("PlantGenome", plant);
        botanical.putString("Parents", "Dragon / Hunter / native plant");
        out.add(botanical);
        // Assigned last as an immutable copy, so tick sees either the empty list or all nine
        // genomes: six crosses, the alien-family copy, the wolf cross and the botanical graft.
        genomes = List.copyOf(out);
        StellarAscent.LOGGER.info("UNIVERSAL HYBRID SERVER PASSED: actual registered {} / Wilden Hunter donors, six crosses, baby/adult stature, exact organ provenance, unknown families and native botanical graft", dragon());
    }

    static boolean tick(Minecraft mc) throws Exception {
        if (genomes.isEmpty()) throw new IllegalStateException("Missing hybrid quality catalogue");
        // Donor meshes and textures are checked only once, before the gallery opens.
        if (gallery == null) {
            for (String id : List.of(dragon(), "ars_nouveau:wilden_hunter")) {
                DonorModelGeometry.Mesh mesh = DonorModelGeometry.read(ResourceLocation.parse(id), new CompoundTag(), mc.level);
                // The mesh must come from the GeckoLib baked skeleton adapter and have more than
                // eight pieces; anything else is treated as an approximation.
                check(mesh.adapter().equals("GeckoLib baked skeleton") && mesh.pieces().size() > 8,
                    "Gecko donor used an approximation: " + id + " " + mesh.adapter());
                try (InputStream skin = mc.getResourceManager().open(mesh.texture());
                     NativeImage image = NativeImage.read(skin)) {
                    // Expected skin sizes are 1024x512 for the dragon, 32x32 for the starbuncle
                    // and 64x64 for the hunter; height equals width except for the dragon.
                    int width = id.equals("block_factorys_bosses:infernal_dragon") ? 1024 : id.equals("ars_nouveau:starbuncle") ? 32 : 64;
                    int height = id.equals("block_factorys_bosses:infernal_dragon") ? 512 : width;
                    check(image.getWidth() == width && image.getHeight() == height, "Original donor skin dimensions changed");
                    StellarAscent.LOGGER.info("UNIVERSAL NATIVE DONOR PASSED: {} cubes={} skin={} originalResolution={}x{} adapter={}",
                        id, mesh.pieces().size(), mesh.texture(), image.getWidth(), image.getHeight(), mesh.adapter());
                }
            }
            gallery = new Gallery(genomes);
            mc.setScreen(gallery);
        }
        // Schedule: at tick 30 page 0 is set, at 48 page 0 is saved, at 65 page 1 is set, at 85
        // page 1 is saved, and at 90 the screen closes. The pre-increment runs on every call, so
        // the second comparison sees the updated count.
        if (++ticks == 30 || ticks == 65) {
            gallery.page = ticks == 30 ? 0 : 1;
            return false;
        }
        if (ticks == 48 || ticks == 85) {
            try (NativeImage image = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
                image.writeToFile(mc.gameDirectory.toPath()
                    .resolve("universal-hybrid-quality-" + (ticks == 48 ? 0 : 1) + ".png"));
            }
        }
        // Returns false until tick 90, so the caller keeps calling.
        if (ticks < 90) return false;
        mc.setScreen(null);
        StellarAscent.LOGGER.info("UNIVERSAL HYBRID VISUAL PASSED: {} real modded hybrids, native meshes and full-resolution textures, unknown-family stature, botanical graft, two rendered GPU galleries", genomes.size());
        return true;
    }

    /**
     * Hatches each genome into a client-side replica at construction and rejects it if its native
     * mesh or portrait bounds are invalid. render then draws a 3x2 grid of the six entities
     * selected by page, so with nine genomes page 1 shows three.
     */
    private static final class Gallery extends Screen {
        private final List<ProceduralAlienEntity> entities = new ArrayList<>();
        int page;

        Gallery(List<CompoundTag> dna) {
            super(Component.literal("Native modded hybrid quality"));
            for (CompoundTag sample : dna) {
                ProceduralAlienEntity e = ModEntities.PROCEDURAL_ALIEN.get().create(Minecraft.getInstance().level);
                e.applyDna(sample);
                e.hatchReplica();
                NativeHybridParts nativeParts = NativeHybridParts.build(e);
                UniversalHybridQualityValidation.check(nativeParts != null, "Native mesh unavailable for " + sample.getString("Parents"));
                nativeParts.validateConnections(e);
                // render uses bounds[0] and bounds[1] as the portrait's width and height and
                // bounds[2] as its vertical centring offset.
                float[] bounds = ProceduralAlienClient.portraitBounds(e);
                // Adult species scale can be genuinely large. The invariant is a finite, clipped silhouette.
                UniversalHybridQualityValidation.check(Float.isFinite(bounds[0])
                    && Float.isFinite(bounds[1]) && bounds[0] > .1f && bounds[1] > .1f,
                    "Invalid rendered hybrid bounds");
                entities.add(e);
            }
        }

        /**
         * Keeps the game running while the gallery is open, so game time, used below for
         * animation, keeps advancing.
         */
        @Override public boolean isPauseScreen() { return false; }

        @Override
        public void render(GuiGraphics g, int x, int y, float partial) {
            g.fill(0, 0, width, height, 0xFF14222D);
            // Cell size: one third of the screen width by half its height.
            float w = width / 3f;
            float h = height / 2f;
            for (int cell = 0; cell < 6; cell++) {
                int index = page * 6 + cell;
                if (index >= entities.size()) break;
                ProceduralAlienEntity e = entities.get(index);
                float[] b = ProceduralAlienClient.portraitBounds(e);
                // Column is cell % 3 and row is cell / 3; cell 4, for example, is centred at
                // (1.5w, 1.5h).
                float cx = (cell % 3 + .5f) * w;
                float cy = (cell / 3 + .5f) * h;
                // Fixes every rotation at 180 so each portrait is drawn in the same pose on every
                // frame.
                e.yHeadRotO = 180; e.yHeadRot = 180; e.yBodyRotO = 180; e.yBodyRot = 180; e.setYRot(180);
                // Takes game time modulo 100000 so the value fits an int while the animation still
                // advances.
                e.tickCount = (int) (Minecraft.getInstance().level.getGameTime() % 100_000);
                // Fits the bounds into the cell with 20 px of horizontal and 30 px of vertical
                // margin; for w=200, h=150 and bounds 4 by 2, scale = min(45, 60) = 45.
                float scale = Math.min((w - 20) / b[0], (h - 30) / b[1]);
                Quaternionf rotation = new Quaternionf().rotateZ((float) Math.PI).rotateY(.65f);
                // Rotates the vertical bounds offset into the view rotation and negates it so the
                // body is centred on the cell.
                Vector3f offset = new Vector3f(0, b[2], 0).rotate(rotation).negate();
                // Clips drawing to the cell so a very large body cannot cover its neighbours.
                g.enableScissor((int) (cx - w / 2), (int) (cy - h / 2), (int) (cx + w / 2), (int) (cy + h / 2));
                InventoryScreen.renderEntityInInventory(g, cx, cy, scale, offset, rotation, null, e);
                g.disableScissor();
                // Trims the Parents label to the cell width minus 8 px and draws it 10 px above
                // the cell's bottom edge.
                g.drawCenteredString(font, font.plainSubstrByWidth(e.labGenome().getString("Parents"), (int) w - 8),
                    (int) cx, (int) (cy + h / 2 - 10), 0xFFDCEBD8);
            }
        }
    }

    private static void check(boolean okay, String message) {
        if (!okay) throw new IllegalStateException(message);
    }

    private UniversalHybridQualityValidation() {}
}
