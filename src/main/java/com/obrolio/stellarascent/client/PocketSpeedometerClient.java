/*
 * Draws the pocket speedometer item as a thin 64x64 slab whose face shows the latest speed sent
 * from the server. receive stores the speed along with the player and level it belongs to. reading
 * hands that speed out only while the player and level still match and the item is carried. update
 * turns the reading into digit pixels on a dynamic texture, which renderByItem maps onto both
 * faces. One shared instance does the rendering and is reset on resource reload, so the face image
 * and texture are rebuilt on the next draw.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.PocketSpeedPacket;
import com.obrolio.stellarascent.world.ModItems;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class PocketSpeedometerClient extends BlockEntityWithoutLevelRenderer {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("stellarascent", "live/pocket_speedometer");
    private static final ResourceLocation BASE = ResourceLocation.fromNamespaceAndPath("stellarascent", "textures/block/equipment_display.png");

    /**
     * Single instance shared by the item extension and the reload listener, so a reload clears the
     * same texture state that rendering uses; whichever event runs first creates it.
     */
    private static PocketSpeedometerClient renderer;
    /**
     * Set together by receive; reading compares against them, so a speed meant for another player
     * or an earlier level yields NaN.
     */
    private static ClientLevel readingLevel;
    private static UUID reader;
    private static double speed;

    private DynamicTexture texture;
    private NativeImage base;
    private String shown;
    /**
     * Last sample passed to format, kept apart from shown because different speeds can format to
     * the same text.
     */
    private double lastSpeed = Double.NaN;

    private PocketSpeedometerClient() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
    }

    @SubscribeEvent
    public static void register(RegisterClientExtensionsEvent event) {
        event.registerItem(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) renderer = new PocketSpeedometerClient();
                return renderer;
            }
        }, ModItems.POCKET_SPEEDOMETER.get());
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        if (renderer == null) renderer = new PocketSpeedometerClient();
        event.registerReloadListener(renderer);
    }

    @Override
    public void onResourceManagerReload(ResourceManager resources) {
        super.onResourceManagerReload(resources);
        // Drops the registered texture and frees the face image; with shown set to null, the next
        // update reloads both from the current resources.
        Minecraft.getInstance().getTextureManager().release(TEXTURE);
        if (base != null) base.close();
        base = null; texture = null; shown = null;
    }

    public static void receive(PocketSpeedPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        // Packets for another player, or packets arriving with no player or level, are ignored and
        // leave the previous reading in place.
        if (mc.player == null || mc.level == null || !mc.player.getUUID().equals(packet.player())) return;
        reader = packet.player();
        readingLevel = mc.level;
        speed = packet.speed();
    }

    static double reading() {
        Minecraft mc = Minecraft.getInstance();
        // Returns NaN once the player changes, the level object is replaced, or no pocket
        // speedometer is left anywhere in the inventory.
        return mc.player != null && mc.level == readingLevel && mc.player.getUUID().equals(reader)
                && mc.player.getInventory().contains(stack -> stack.is(ModItems.POCKET_SPEEDOMETER.get()))
                ? speed : Double.NaN;
    }

    private void update() {
        double sample = reading();
        // Skips all work while the sample is unchanged; Double.compare treats NaN as equal to NaN,
        // which == would not, so a missing reading does not redraw every frame.
        if (shown != null && Double.compare(lastSpeed, sample) == 0) return;
        lastSpeed = sample;
        String value = PocketSpeedReadout.format(sample);
        if (texture == null) {
            // Loaded only when no texture exists, that is on the first draw or after a reload; a
            // missing or wrongly sized face throws from inside rendering.
            try (InputStream stream = Minecraft.getInstance().getResourceManager().open(BASE)) {
                base = NativeImage.read(stream);
                if (base.getWidth() != 64 || base.getHeight() != 64) throw new IllegalStateException("Pocket display must be 64x64");
            } catch (IOException ex) { throw new IllegalStateException("Missing pocket speedometer face", ex); }
            texture = new DynamicTexture(new NativeImage(64, 64, true));
            Minecraft.getInstance().getTextureManager().register(TEXTURE, texture);
        }
        // A new sample that formats to the text already shown needs no upload.
        if (value.equals(shown)) return;
        NativeImage image = texture.getPixels();
        // Starts from the plain face; the loop then overwrites only the 36x36 window from 14 to
        // 49, reading the LCD array row-major as y*64+x.
        image.copyFrom(base);
        int[] lcd = PocketSpeedReadout.pixels(value);
        for (int y = 14; y < 50; y++) for (int x = 14; x < 50; x++) {
            int c = lcd[y * 64 + x];
            // Zero pixels become an opaque dark background; for that colour the swap below turns
            // 0xFF031016 into 0xFF161003.
            if (c == 0) c = 0xFF031016;
            // swap the red and blue channels for NativeImage's pixel order
            image.setPixelRGBA(x, y, (c & 0xFF00FF00) | ((c >>> 16) & 0xFF) | ((c & 0xFF) << 16));
        }
        texture.upload();
        shown = value;
    }

    @Override public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        update();
        VertexConsumer v = buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
        PoseStack.Pose p = pose.last();
        // Front face sits at z 0.532 and back face at 0.468, a slab 0.064 thick centred on 0.5.
        face(v, p, 0.532f, false, light, overlay);
        face(v, p, 0.468f, true, light, overlay);
        // Inventory icons get only the two flat faces; in every other context the sides are built
        // pixel by pixel.
        if (context == ItemDisplayContext.GUI) return;
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) {
            // Only opaque face pixels get sides, and only on edges that touch the image border or
            // a transparent neighbour, so the slab follows the face outline.
            if ((base.getPixelRGBA(x, y) >>> 24) == 0) continue;
            // Image rows run downward but model y runs up, so row y spans 1-(y+1)/64 to 1-y/64;
            // pixel (0,0) covers x 0 to 1/64 and y 63/64 to 1. The UV is that pixel's centre, so
            // each side strip takes the colour of the pixel it borders.
            float a = x / 64f, b = (x + 1) / 64f, c = 1 - (y + 1f) / 64f, d = 1 - y / 64f;
            float u = (x + .5f) / 64f, t = (y + .5f) / 64f;
            if (x == 0 || (base.getPixelRGBA(x - 1, y) >>> 24) == 0) edge(v, p, a, c, a, d, u, t, light, overlay, -1, 0);
            if (x == 63 || (base.getPixelRGBA(x + 1, y) >>> 24) == 0) edge(v, p, b, d, b, c, u, t, light, overlay, 1, 0);
            if (y == 0 || (base.getPixelRGBA(x, y - 1) >>> 24) == 0) edge(v, p, a, d, b, d, u, t, light, overlay, 0, 1);
            if (y == 63 || (base.getPixelRGBA(x, y + 1) >>> 24) == 0) edge(v, p, b, c, a, c, u, t, light, overlay, 0, -1);
        }
    }

    private static void face(VertexConsumer v, PoseStack.Pose p, float z, boolean back, int light, int overlay) {
        // The back face swaps the x ends while keeping u, so its image is mirrored and reads the
        // same way round from behind; t is 1 at y 0 because image rows count from the top.
        float a = back ? 1f : 0f, b = 1f - a, n = back ? -1f : 1f;
        vertex(v, p, a, 0, z, 0, 1, light, overlay, 0, 0, n);
        vertex(v, p, b, 0, z, 1, 1, light, overlay, 0, 0, n);
        vertex(v, p, b, 1, z, 1, 0, light, overlay, 0, 0, n);
        vertex(v, p, a, 1, z, 0, 0, light, overlay, 0, 0, n);
    }

    /**
     * Side strip spanning the two face depths along the pixel edge from (a,b) to (c,d), sampled at
     * a single texel.
     */
    private static void edge(VertexConsumer v, PoseStack.Pose p, float a, float b, float c, float d, float u, float t, int light, int overlay, float nx, float ny) {
        vertex(v, p, a, b, .468f, u, t, light, overlay, nx, ny, 0);
        vertex(v, p, a, b, .532f, u, t, light, overlay, nx, ny, 0);
        vertex(v, p, c, d, .532f, u, t, light, overlay, nx, ny, 0);
        vertex(v, p, c, d, .468f, u, t, light, overlay, nx, ny, 0);
    }

    private static void vertex(VertexConsumer v, PoseStack.Pose p, float x, float y, float z, float u, float t, int light, int overlay, float nx, float ny, float nz) {
        // Colour -1 is opaque white, so texture colours pass through untinted.
        v.addVertex(p.pose(), x, y, z).setColor(-1).setUv(u, t).setOverlay(overlay).setLight(light).setNormal(p, nx, ny, nz);
    }
}
