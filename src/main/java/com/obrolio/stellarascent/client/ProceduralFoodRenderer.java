/*
 * Renders food items as textured cards with extruded pixel edges, building each sprite from a
 * seed, a fruit flag and a colour. The renderer reads these from the stack's custom data, has
 * FoodPattern produce a 48x48 pixel array, uploads it as a dynamic texture and caches both.
 * renderByItem then draws front and back faces from the texture and, outside the GUI, side walls
 * along every opaque pixel edge using the cached array. A single shared instance is created on
 * first request.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.discovery.FoodPattern;
import com.obrolio.stellarascent.world.flora.FloraItems;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

/** Renders generated food sprites as extruded pixel models, caching one texture per genome and colour. */
public final class ProceduralFoodRenderer extends BlockEntityWithoutLevelRenderer {
    /**
     * Cache key; stacks matching in all three fields share one texture.
     */
    private record Key(long seed, boolean fruit, int color) {
    }

    private record Asset(ResourceLocation texture, int[] pixels) {
    }

    /**
     * Access-ordered LinkedHashMap, so iteration starts at the least recently used entry, which
     * asset() evicts once more than 128 are held.
     */
    private final Map<Key, Asset> cache = new LinkedHashMap<>(32, 0.75F, true);

    private ProceduralFoodRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
    }

    private static ProceduralFoodRenderer instance;

    /**
     * The renderer is built lazily inside getCustomRenderer because its constructor needs the
     * Minecraft instance's block entity dispatcher and entity models.
     */
    public static void initialize(Consumer<IClientItemExtensions> out) {
        out.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (instance == null)
                    instance = new ProceduralFoodRenderer();
                return instance;
            }
        });
    }

    /**
     * Returns the cached texture and pixels for the stack, generating and registering them on a
     * cache miss.
     */
    private Asset asset(ItemStack stack) {
        CompoundTag data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        boolean fruit = stack.is(ModItems.FLORA_FRUIT.get());
        // A stack without a Genome tag reads as seed 0.
        long seed = data.getLong("Genome");
        // Colour priority: explicit FoodColor, then the fruit genome's bloom colour, then a fixed
        // default for non-fruit items.
        int color = data.contains("FoodColor") ? data.getInt("FoodColor") : fruit ? FloraItems.genome(stack).bloom() : 0xB45671;
        var key = new Key(seed, fruit, color);
        var cached = cache.get(key);
        if (cached != null)
            return cached;
        // FoodPattern must return at least 48 * 48 ARGB values, read row by row.
        int[] pixels = FoodPattern.pixels(seed, fruit, color);
        int size = 48;
        NativeImage image = new NativeImage(size, size, true);
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++) {
                int p = pixels[y * size + x];
                // ARGB to ABGR: swap the red and blue channels
                image.setPixelRGBA(x, y, (p & 0xFF00FF00) | ((p >> 16) & 0xFF) | ((p & 0xFF) << 16));
            }
        // The prefix and the hex seed and colour make one texture id per cache key.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("stellarascent",
                "generated/food/" + (fruit ? "fruit_" : "flesh_") + Long.toUnsignedString(seed, 16) + "_" + Integer.toHexString(color));
        Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(image));
        Asset asset = new Asset(id, pixels);
        cache.put(key, asset);
        // Releasing the evicted texture as well frees its GPU image, not just the map entry.
        if (cache.size() > 128) {
            Iterator<Map.Entry<Key, Asset>> oldest = cache.entrySet().iterator();
            var evicted = oldest.next();
            Minecraft.getInstance().getTextureManager().release(evicted.getValue().texture());
            oldest.remove();
        }
        return asset;
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        Asset asset = asset(stack);
        VertexConsumer consumer = buffers.getBuffer(RenderType.entityCutoutNoCull(asset.texture));
        var last = pose.last();
        float z = 0.5F, thickness = 0.045F;
        // Front face over the unit square; V runs 1 to 0 upward so the image's first row is at the
        // top.
        quad(consumer, last, 0, 0, z + thickness, 1, 0, z + thickness, 1, 1, z + thickness, 0, 1, z + thickness, 0, 1, 1, 0, light, overlay, 0, 0, 1);
        // Back face with U reversed so the sprite is not mirrored when seen from behind.
        quad(consumer, last, 1, 0, z - thickness, 0, 0, z - thickness, 0, 1, z - thickness, 1, 1, z - thickness, 1, 1, 0, 0, light, overlay, 0, 0, -1);
        // In GUI slots only the two faces are drawn; the edge walls are skipped.
        if (context == ItemDisplayContext.GUI) return;
        int size = 48;
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++) {
                // Only a pixel value of exactly 0 counts as empty; every other pixel gets walls.
                if (asset.pixels[y * size + x] == 0) continue;
                // Row 0 is the top of the card, so Y is flipped. Example: pixel x = 10, y = 0
                // spans 10/48 to 11/48 across and 47/48 to 1 up.
                float left = (float) x / size, right = (x + 1F) / size, bottom = 1F - (y + 1F) / size, top = 1F - (float) y / size;
                float u = (x + 0.5F) / size, v = (y + 0.5F) / size;
                // A wall is drawn only where the neighbour is empty or the pixel is on the border,
                // and each wall samples its own pixel's centre so it takes that colour.
                if (x == 0 || asset.pixels[y * size + x - 1] == 0) quad(consumer, last, left, bottom, z - thickness, left, bottom, z + thickness, left, top, z + thickness, left, top, z - thickness, u, v, u, v, light, overlay, -1, 0, 0);
                if (x == size - 1 || asset.pixels[y * size + x + 1] == 0) quad(consumer, last, right, bottom, z + thickness, right, bottom, z - thickness, right, top, z - thickness, right, top, z + thickness, u, v, u, v, light, overlay, 1, 0, 0);
                if (y == 0 || asset.pixels[(y - 1) * size + x] == 0) quad(consumer, last, left, top, z + thickness, right, top, z + thickness, right, top, z - thickness, left, top, z - thickness, u, v, u, v, light, overlay, 0, 1, 0);
                if (y == size - 1 || asset.pixels[(y + 1) * size + x] == 0) quad(consumer, last, left, bottom, z - thickness, right, bottom, z - thickness, right, bottom, z + thickness, left, bottom, z + thickness, u, v, u, v, light, overlay, 0, -1, 0);
            }
    }

    /**
     * Emits four vertices with corner UVs (u1,v1), (u2,v1), (u2,v2), (u1,v2) and one shared
     * normal; passing equal u and v values samples a single texel.
     */
    private static void quad(VertexConsumer consumer, com.mojang.blaze3d.vertex.PoseStack.Pose pose, float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3, float x4, float y4, float z4, float u1, float v1, float u2, float v2, int light, int overlay, float nx, float ny, float nz) {
        vertex(consumer, pose, x1, y1, z1, u1, v1, light, overlay, nx, ny, nz);
        vertex(consumer, pose, x2, y2, z2, u2, v1, light, overlay, nx, ny, nz);
        vertex(consumer, pose, x3, y3, z3, u2, v2, light, overlay, nx, ny, nz);
        vertex(consumer, pose, x4, y4, z4, u1, v2, light, overlay, nx, ny, nz);
    }

    private static void vertex(VertexConsumer consumer, com.mojang.blaze3d.vertex.PoseStack.Pose pose, float x, float y, float z, float u, float v, int light, int overlay, float nx, float ny, float nz) {
        // White vertex colour leaves texture colours unchanged; the normal goes through the pose
        // so lighting follows the item's rotation.
        consumer.addVertex(pose.pose(), x, y, z).setColor(0xFFFFFFFF).setUv(u, v).setOverlay(overlay).setLight(light).setNormal(pose, nx, ny, nz);
    }
}
