/*
 * Runs two checks: on the client, that animated block sprites keep changing frames on the GPU, and
 * on the integrated server, that alien species drops filter out creative-only items. The client
 * calls tick repeatedly. The first eligible call caches eight sprites, sets
 * NativeAnimatedTextures.validationDisabled and queues loot on the server thread, which reports
 * back through the volatile checked and failure fields. Later calls render the sprites offscreen
 * and hash each one. Ticks 1–40 fill old, ticks from 41 fill live, and tick 105 judges both.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.ModEntities;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.genetics.Genomes;
import com.obrolio.stellarascent.world.huge.AlienTraits;
import com.obrolio.stellarascent.world.huge.SpeciesResources;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

import org.joml.Matrix4f;

/** Animated-texture fixture sampled offscreen, plus a server-side check of alien drop filtering. */
final class AnimatedSurfaceValidation {
    /**
     * Sprite names looked up under block/ in the default namespace; index i also picks the quad
     * column and the 32-pixel image column that is hashed for that sprite.
     */
    private static final String[] IDS = {
            "fire_0", "fire_1", "soul_fire_0", "soul_fire_1",
            "lava_still", "lava_flow", "water_still", "water_flow"
    };
    /**
     * One set of distinct frame hashes per sprite, collected on ticks 1–40 while
     * validationDisabled is true.
     */
    private static final List<Set<Integer>> old = new ArrayList<>();
    /**
     * One set of distinct frame hashes per sprite, collected on ticks 41–105 after
     * validationDisabled is cleared.
     */
    private static final List<Set<Integer>> live = new ArrayList<>();
    private static final TextureAtlasSprite[] SPRITES = new TextureAtlasSprite[IDS.length];
    private static int ticks;
    private static boolean started;
    /**
     * Written on the server thread and read on the client thread, so both flags are volatile.
     */
    private static volatile boolean checked;
    private static volatile Throwable failure;

    /**
     * Returns true once, at tick 105, if every check passes; throws on any failure and returns
     * false otherwise.
     */
    static boolean tick(Minecraft mc) throws Exception {
        // Rethrows an error from the server-side loot check on the client thread at the next call.
        if (failure != null) throw new IllegalStateException("Animated surface fixture", failure);
        // These early returns happen before ticks is incremented, so waiting for the world does
        // not use up the sample window.
        if (mc.player == null || !ClientHugeWorld.local() || ClientUniverse.entering()) return false;
        // Keeps the game running when the window loses focus, so sampling continues.
        mc.options.pauseOnLostFocus = false;
        if (!started) {
            started = true;
            for (var i = 0; i < IDS.length; i++) {
                old.add(new HashSet<>());
                live.add(new HashSet<>());
                SPRITES[i] = mc.getModelManager().getAtlas(TextureAtlas.LOCATION_BLOCKS)
                        .getSprite(ResourceLocation.withDefaultNamespace("block/" + IDS[i]));
            }
            NativeAnimatedTextures.validationDisabled = true;
            var player = mc.player.getUUID();
            // Only the UUID is captured; the ServerPlayer is looked up again on the server thread
            // before loot runs.
            mc.getSingleplayerServer().execute(() -> {
                try {
                    loot(mc.getSingleplayerServer().getPlayerList().getPlayer(player));
                    checked = true;
                } catch (Throwable t) {
                    failure = t;
                }
            });
            // The setup call does no sampling; tick 1 is the next call.
            return false;
        }
        ticks++;
        // Tick 41 clears the flag and is also the first sample added to live.
        if (ticks == 41) NativeAnimatedTextures.validationDisabled = false;
        if (ticks <= 40) sample(mc, old);
        else sample(mc, live);
        if (ticks == 105) {
            var sodium = ModList.get().isLoaded("sodium");
            for (var i = 0; i < IDS.length; i++) {
                // Each sprite needs at least 12 distinct hashes across the 65 live samples (ticks
                // 41–105).
                if (live.get(i).size() < 12) throw new IllegalStateException(
                        "Frozen native sprite " + IDS[i] + ": " + live.get(i).size());
                // With sodium loaded, the control window may show at most 4 distinct frames per
                // sprite.
                if (sodium && old.get(i).size() > 4) throw new IllegalStateException(
                        "Frozen control not isolated for " + IDS[i] + ": " + old.get(i).size());
            }
            // Read as !checked || (sodium && tracked < 8): the server check must have completed,
            // and with sodium at least 8 textures must be tracked.
            if (!checked || sodium && NativeAnimatedTextures.tracked() < 8) throw new IllegalStateException("Native checks incomplete");
            StellarAscent.LOGGER.info(
                    "ANIMATED SURFACES GPU PASSED: sodium={} old={} live={} tracked={}",
                    sodium,
                    old.stream().map(Set::size).toList(),
                    live.stream().map(Set::size).toList(),
                    NativeAnimatedTextures.tracked());
            return true;
        }
        return false;
    }

    private static void sample(Minecraft mc, List<Set<Integer>> counts) throws IOException {
        // 256x32 pixels gives eight 32x32 columns, one per sprite.
        var target = new com.mojang.blaze3d.pipeline.TextureTarget(256, 32, false, Minecraft.ON_OSX);
        try {
            target.setClearColor(0F, 0F, 0F, 0F);
            target.clear(Minecraft.ON_OSX);
            target.bindWrite(true);
            RenderSystem.disableDepthTest();
            RenderSystem.disableCull();
            RenderSystem.disableBlend();
            RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
            RenderSystem.setShaderTexture(0, TextureAtlas.LOCATION_BLOCKS);
            var tesselator = Tesselator.getInstance();
            var b = tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
            for (var i = 0; i < IDS.length; i++) {
                var sprite = SPRITES[i];
                // Clip-space width 2 split into eight quads of 0.25; for example, i = 3 spans
                // -0.25 to 0, which is pixels 96–127.
                var x = -1F + i * 0.25F;
                b.addVertex(x, -1F, 0).setUv(sprite.getU0(), sprite.getV1());
                b.addVertex(x + 0.25F, -1F, 0).setUv(sprite.getU1(), sprite.getV1());
                b.addVertex(x + 0.25F, 1F, 0).setUv(sprite.getU1(), sprite.getV0());
                b.addVertex(x, 1F, 0).setUv(sprite.getU0(), sprite.getV0());
            }
            try (var gpu = new VertexBuffer(VertexBuffer.Usage.DYNAMIC)) {
                gpu.bind();
                gpu.upload(b.buildOrThrow());
                // Identity matrices make the vertex positions act directly as clip coordinates.
                gpu.drawWithShader(new Matrix4f(), new Matrix4f(), GameRenderer.getPositionTexShader());
            }
            VertexBuffer.unbind();
            try (var image = Screenshot.takeScreenshot(target)) {
                // Hash each 32x32 sprite column so distinct animation frames are counted.
                for (var i = 0; i < IDS.length; i++) {
                    // Polynomial hash over 1024 pixels; two frames with the same hash count as one
                    // in the set.
                    var hash = 1;
                    for (var y = 0; y < 32; y++) for (var x = i * 32; x < (i + 1) * 32; x++)
                        hash = 31 * hash + image.getPixelRGBA(x, y);
                    counts.get(i).add(hash);
                }
                // At ticks 60 and 65, saves the captured image into the game directory.
                if (ticks == 60 || ticks == 65) image.writeToFile(mc.gameDirectory.toPath().resolve("animation040-" + ticks + ".png"));
            }
        } finally {
            // Runs even if drawing or saving throws, so the main render target and state are
            // restored.
            target.destroyBuffers();
            mc.getMainRenderTarget().bindWrite(true);
            RenderSystem.enableDepthTest();
            RenderSystem.enableCull();
            RenderSystem.depthMask(true);
        }
    }

    /**
     * Throws IllegalStateException at the first check that fails; each check expects an
     * allowedDrop item.
     */
    private static void loot(ServerPlayer p) {
        var level = p.serverLevel();
        var seed = 12345L;
        var saved = new CompoundTag();
        // Saved data maps the seed's unsigned decimal string to creative_energy, so load has to
        // replace that entry with an allowed item.
        saved.putString(Long.toUnsignedString(seed), "stellarascent:creative_energy");
        var resources = SpeciesResources.load(saved, level.registryAccess());
        require(SpeciesResources.allowedDrop(BuiltInRegistries.ITEM.getKey(
                resources.item(level, seed))), "old creative assignment repaired");
        // Checks the item chosen for each of seeds 0–1023.
        for (var candidate = 0; candidate < 1024; candidate++)
            require(SpeciesResources.allowedDrop(BuiltInRegistries.ITEM.getKey(
                    resources.item(level, candidate))), "safe modded recipe catalogue");

        var alien = ModEntities.PROCEDURAL_ALIEN.get().create(level);
        alien.generateGenome(seed);
        var dna = alien.extractDna();
        // The DNA is forced to the creative item with the SPECIES_RESOURCE trait, so applyDna must
        // swap in an allowed resource item.
        dna.putString("ResourceItem", "stellarascent:creative_energy");
        dna.put("Traits", Genomes.traits(
                Set.of(AlienTraits.Trait.SPECIES_RESOURCE)));
        alien.applyDna(dna);
        require(SpeciesResources.allowedDrop(BuiltInRegistries.ITEM.getKey(alien.resourceItem())),
                "inherited creative drop repaired");
        // One creative-energy drop and one diamond; after SpeciesResources.drops, exactly the
        // diamond must remain.
        var drops = new ArrayList<ItemEntity>();
        drops.add(new ItemEntity(level, 0, 0, 0,
                new ItemStack(ModItems.CREATIVE_ENERGY.get())));
        drops.add(new ItemEntity(level, 0, 0, 0,
                new ItemStack(Items.DIAMOND)));
        SpeciesResources.drops(new LivingDropsEvent(
                alien, alien.damageSources().generic(), drops, true));
        require(drops.size() == 1 && drops.getFirst().getItem().is(Items.DIAMOND),
                "creative equipment/loot blocked at final drop event");
        StellarAscent.LOGGER.info("ALIEN SURVIVAL DROPS PASSED: 1024 seeds, unsafe saved assignment, inherited DNA and final creative equipment drop filter");
    }

    /**
     * Throws with the message when the condition is false.
     */
    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }
}
