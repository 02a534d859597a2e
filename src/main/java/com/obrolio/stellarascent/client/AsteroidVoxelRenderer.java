package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.AsteroidSurfaceReply;
import com.obrolio.stellarascent.network.AsteroidSurfaceRequest;
import com.obrolio.stellarascent.universe.AsteroidAppearance;
import com.obrolio.stellarascent.universe.AsteroidBlockSurface;
import com.obrolio.stellarascent.universe.AsteroidOrePalette;
import com.obrolio.stellarascent.universe.AsteroidTerrain;
import com.obrolio.stellarascent.universe.ImpactMaterial;
import com.obrolio.stellarascent.world.ModBlocks;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Block-true close views of asteroids. The first offer of a rock asks the server for its
 * surface (radius, shape, material and ores); the reply is turned into the exposed block faces of
 * the rock on a worker thread. Once built, offers are accepted and queued, and flush draws them
 * right away as textured block faces, shaded by the star light, so the sky renderer keeps its
 * back-to-front order.
 */
public final class AsteroidVoxelRenderer {
    /** The exposed faces of one rock and the block of each material index. */
    private record Surface(AsteroidBlockSurface.Mesh mesh, Block[] blocks) {}

    /**
     * One queued rock. Near picks the layer it is drawn in, and alpha is passed unchanged into
     * every vertex colour.
     */
    private record Draw(long seed, Surface surface, Matrix4f transform, Vec3 light, double illumination, double heat, int alpha, boolean near) {}

    /**
     * Material indices 1 to 9 map straight onto this table. Index 0 is air and is never copied
     * into a surface's block array.
     */
    private static final Block[] MATERIALS = {Blocks.AIR, Blocks.STONE, Blocks.DEEPSLATE_IRON_ORE, Blocks.DEEPSLATE_COPPER_ORE,
            Blocks.DEEPSLATE_GOLD_ORE, Blocks.DEEPSLATE_DIAMOND_ORE, Blocks.DEEPSLATE_REDSTONE_ORE, Blocks.DEEPSLATE_LAPIS_ORE,
            Blocks.DEEPSLATE_EMERALD_ORE, Blocks.PACKED_ICE};
    /**
     * One low-priority worker builds surfaces one at a time. It is a daemon thread, so it never
     * keeps the game process alive.
     */
    private static final ExecutorService BUILDER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Stellar asteroid block surfaces");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });
    /**
     * Written by the worker and read by the render path, so both maps are concurrent.
     */
    private static final Map<Long, Surface> SURFACES = new ConcurrentHashMap<>();
    /** Seed to the game tick of its last request; a request is repeated after 100 ticks. */
    private static final Map<Long, Long> REQUESTED = new ConcurrentHashMap<>();
    /**
     * When the cache is full it is emptied as a whole. The dropped rocks are asked for again on
     * their next offer.
     */
    private static final int MAX_SURFACES = 32;
    private static final List<Draw> draws = new ArrayList<>();
    private static ShaderInstance program;
    /** Rock draws completed since start, for the zoom check. */
    static long completedDraws;
    /** Completed draws per rock seed. */
    private static final Map<Long, Long> DRAWN = new ConcurrentHashMap<>();

    /** Block draws completed for one rock. */
    static long draws(long seed) { return DRAWN.getOrDefault(seed, 0L); }

    /** The block radius of a rock's built surface, or 0 while none is built. */
    static int radius(long seed) {
        Surface surface = SURFACES.get(seed);
        return surface == null ? 0 : surface.mesh().radius();
    }

    /** Forgets every surface, request and queued draw, e.g. on leaving a world. */
    static void reset() {
        SURFACES.clear();
        REQUESTED.clear();
        DRAWN.clear();
        draws.clear();
    }

    /** The block shader, once registered. */
    static void shader(ShaderInstance shader) { program = shader; }

    /**
     * Replies with a radius outside 2 to MAX_RADIUS, or without a material, are dropped here.
     * Their request entry stays, so the rock is asked for again once 100 ticks have passed.
     */
    public static void receive(AsteroidSurfaceReply reply) {
        if (reply.radius() < 2 || reply.radius() > AsteroidTerrain.MAX_RADIUS || reply.material() == null) return;
        // The ore names are read on the calling thread. Turning them into blocks waits for the
        // worker.
        List<String> ores = AsteroidOrePalette.read(reply.material());
        BUILDER.execute(() -> {
            try {
                AsteroidTerrain terrain = new AsteroidTerrain(reply.seed(), reply.radius(), ImpactMaterial.load(reply.material()),
                        reply.radius(), reply.shape(), ores.size());
                AsteroidBlockSurface.Mesh mesh = AsteroidBlockSurface.build(terrain);
                List<Block> resolved = AsteroidOrePalette.resolve(ores);
                // Block slots: 1 to 9 come from MATERIALS, 10 is antimatter ore, 11 is ancient
                // debris, and 12 to 31 are the ore palette in order. Slots past the palette fall
                // back to stone. With three ores, slot 14 is the third ore and slot 15 is stone.
                // Slot 0 stays null.
                Block[] blocks = new Block[32];
                for (int index = 1; index < blocks.length; index++) {
                    blocks[index] = index >= 12 ? (index - 12 < resolved.size() ? resolved.get(index - 12) : Blocks.STONE)
                            : index == 10 ? ModBlocks.ANTIMATTER_ORE.get() : index == 11 ? Blocks.ANCIENT_DEBRIS : MATERIALS[Math.min(index, 9)];
                }
                // This check and the put are not atomic, but only the single worker thread writes
                // here.
                if (SURFACES.size() >= MAX_SURFACES) SURFACES.clear();
                SURFACES.put(reply.seed(), new Surface(mesh, blocks));
            } catch (RuntimeException rejected) {
                // A reply the terrain rules refuse leaves the rock faceted.
                REQUESTED.remove(reply.seed());
            }
        });
    }

    /**
     * Queues a rock for block drawing when its surface is built and returns true; otherwise asks
     * the server for it (at most every 100 ticks per rock) and returns false. Without the block
     * shader it returns false too, so the rock stays faceted.
     */
    static boolean offer(int system, long id, long seed, Matrix4f transform, Vec3 light, double illumination, double heat,
            int alpha, boolean near) {
        // Without a built surface the rock is requested, and its faceted form is drawn instead.
        Surface surface = SURFACES.get(seed);
        if (surface == null) {
            var level = Minecraft.getInstance().level;
            // With no level loaded, the time reads 0.
            long now = level == null ? 0 : level.getGameTime();
            Long last = REQUESTED.get(seed);
            // A rock is asked for again only once more than 100 game ticks have passed since its
            // last request.
            if (last == null || now - last > 100) {
                REQUESTED.put(seed, now);
                net.neoforged.neoforge.network.PacketDistributor.sendToServer(new AsteroidSurfaceRequest(system, id, seed));
            }
            return false;
        }
        // Checked after the request, so surfaces are fetched even before the shader is registered.
        if (program == null) return false;
        // The transform is copied, so later changes to the caller's matrix do not move the queued
        // draw.
        draws.add(new Draw(seed, surface, new Matrix4f(transform), light, illumination, heat, alpha, near));
        return true;
    }

    /**
     * Draws every queued rock now with the block shader and empties the queue. A rock whose centre
     * lies behind the camera, or that was queued for the other layer (near: depth-tested; far:
     * not), is skipped. The caller's position-colour shader is set again afterwards.
     */
    static void flush(Matrix4f projection, boolean near) {
        // With nothing queued, the shader state is left as it was.
        if (draws.isEmpty()) return;
        RenderSystem.setShader(() -> program);
        RenderSystem.setShaderTexture(0, TextureAtlas.LOCATION_BLOCKS);
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.NEW_ENTITY);
        int quads = 0;
        for (Draw draw : draws) {
            Vector4f center = draw.transform().transform(new Vector4f(0, 0, 0, 1));
            Vector4f clip = new Matrix4f(projection).transform(new Vector4f(center));
            // A clip w of 0 or less puts the centre behind the camera. Draws skipped here are
            // still dropped when the queue is cleared, so each offer is drawn at most once.
            if (clip.w <= 0 || draw.near() != near) continue;
            AsteroidBlockSurface.Mesh mesh = draw.surface().mesh();
            // Block coordinates are divided by the radius, so the rock spans about ±1 in its
            // transform. At radius 8 one block is 0.125 units.
            float unit = 1.0f / mesh.radius();
            // Sprites are looked up once per material per draw, indexed like the block array.
            TextureAtlasSprite[] sprites = new TextureAtlasSprite[draw.surface().blocks().length];
            for (int packed : mesh.faces()) {
                int side = AsteroidBlockSurface.side(packed);
                int[] n = AsteroidBlockSurface.NORMALS[side];
                // A face turned away from the star keeps 0.045. A face facing it squarely at
                // illumination 1 gets 1.0.
                double lit = 0.045 + 0.955 * Math.max(0, n[0] * draw.light().x + n[1] * draw.light().y + n[2] * draw.light().z)
                        * draw.illumination();
                // The texture gives the material; the colour carries only the light and the heat glow.
                int color = AsteroidAppearance.color(0xFFFFFF, lit, draw.heat());
                int material = AsteroidBlockSurface.material(packed);
                if (sprites[material] == null) sprites[material] = Minecraft.getInstance().getBlockRenderer()
                        .getBlockModel(draw.surface().blocks()[material].defaultBlockState()).getParticleIcon();
                TextureAtlasSprite sprite = sprites[material];
                // Renormalised because the transform may scale.
                Vector3f normal = draw.transform().transformDirection(new Vector3f(n[0], n[1], n[2])).normalize();
                int x = AsteroidBlockSurface.x(packed), y = AsteroidBlockSurface.y(packed), z = AsteroidBlockSurface.z(packed);
                float[][] corners = corners(side);
                for (int i = 0; i < 4; i++) {
                    float[] corner = corners[i];
                    // Corners 0 and 1 take U0 and corners 2 and 3 take U1. Corners 0 and 3 take V0
                    // and corners 1 and 2 take V1.
                    buffer.addVertex(draw.transform(), (x + corner[0]) * unit, (y + corner[1]) * unit, (z + corner[2]) * unit)
                            .setColor(color >> 16 & 255, color >> 8 & 255, color & 255, draw.alpha())
                            .setUv(i < 2 ? sprite.getU0() : sprite.getU1(), i == 0 || i == 3 ? sprite.getV0() : sprite.getV1())
                            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT).setNormal(normal.x, normal.y, normal.z);
                }
                quads++;
            }
            // Counted once per rock actually drawn, not per face.
            completedDraws++;
            DRAWN.merge(draw.seed(), 1L, Long::sum);
        }
        draws.clear();
        // buildOrThrow is only used when there is at least one quad. An empty buffer is still
        // built, which ends it.
        if (quads > 0) BufferUploader.drawWithShader(buffer.buildOrThrow());
        else buffer.build();
        // Restores the caller's shader, whatever was drawn.
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
    }

    /** The four corners of a unit block face on the given side, counter-clockwise from outside. */
    private static float[][] corners(int side) {
        // Side order: 0 is +X, 1 is -X, 2 is +Y, 3 is -Y, 4 is +Z, and any other value is -Z.
        return switch (side) {
            case 0 -> new float[][]{{1, 0, 0}, {1, 1, 0}, {1, 1, 1}, {1, 0, 1}};
            case 1 -> new float[][]{{0, 0, 0}, {0, 0, 1}, {0, 1, 1}, {0, 1, 0}};
            case 2 -> new float[][]{{0, 1, 0}, {0, 1, 1}, {1, 1, 1}, {1, 1, 0}};
            case 3 -> new float[][]{{0, 0, 0}, {1, 0, 0}, {1, 0, 1}, {0, 0, 1}};
            case 4 -> new float[][]{{0, 0, 1}, {1, 0, 1}, {1, 1, 1}, {0, 1, 1}};
            default -> new float[][]{{0, 0, 0}, {0, 1, 0}, {1, 1, 0}, {1, 0, 0}};
        };
    }

    private AsteroidVoxelRenderer() {
    }
}
