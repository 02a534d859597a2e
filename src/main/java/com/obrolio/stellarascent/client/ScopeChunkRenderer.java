package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.ScopeChunkReply;
import com.obrolio.stellarascent.network.ScopeChunkRequest;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeBody;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;
import com.obrolio.stellarascent.world.huge.NativePagePalettes;
import com.obrolio.stellarascent.world.huge.WorldScale;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.InflaterInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;

/**
 * Full-detail block columns seen through a telescope or spyglass. While the player magnifies, the
 * 16 x 16 columns around the optical target (on the local world) or around the focus on the
 * nearest body are requested from the server (two at a time); each reply's sections are reduced to the top block of every cell, which is drawn
 * as a block with its own model and textures, in the local surface frame or, for the body shown
 * through the telescope, in that body's view. The terrain shader masks the columns it holds (see
 * mask), so the two never overlap.
 */
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class ScopeChunkRenderer {
    /**
     * One 16 x 16 column: tile indices are floor(coordinate / 16) on the given face of the planet.
     */
    private record Key(int planet, CubeSurface.Face face, long u, long v) {}

    /** Top block of each cell of a column: height above the surface radius, block and tint colour. */
    private record Column(int[] heights, BlockState[] blocks, int[] tints, int cells) {}

    private static final int MAX_COLUMNS = 64, IN_FLIGHT = 2, RADIUS = 1;
    /**
     * Access order, so the least recently put or fetched column is evicted once more than 64 are
     * held; containsKey and iteration do not count as access.
     */
    private static final Map<Key, Column> columns = new LinkedHashMap<>(16, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<Key, Column> eldest) { return size() > MAX_COLUMNS; }
    };
    /**
     * Keys awaiting a reply; each is removed when its reply arrives, whatever the reply holds.
     */
    private static final Set<Key> requested = new HashSet<>();
    private static ShaderInstance program;
    private static int replies, empty, drawn, maskHits;
    /** The column the magnified view aims at on the focused body, or null. */
    private static Key focus;
    /** The body nearest the view, as focus last saw it: planet, surface radius, eye and rotation. */
    private static int shown = -1;
    private static long shownHalf;
    private static Vector3d shownEye;
    private static Quaterniond shownRotation;

    /** The block shader, once registered. */
    static void shader(ShaderInstance shader) { program = shader; }

    /** True once a non-empty column of this planet has arrived. */
    static boolean ready(int planet) {
        return columns.keySet().stream().anyMatch(key -> key.planet() == planet);
    }

    static String status() {
        return "columns=" + columns.size() + " requested=" + requested.size() + " replies=" + replies
                + " empty=" + empty + " drawnBlocks=" + drawn + " shader=" + (program != null);
    }

    static void reset() {
        columns.clear();
        requested.clear();
        replies = empty = drawn = maskHits = 0;
        focus = null;
        shown = -1;
        shownEye = null;
    }

    /**
     * Called each frame with the body nearest the view: while magnifying, the column where the
     * view ray (eye and forward in the body's frame, in blocks) enters the body's terrain cube
     * becomes the focus that tick requests around. The body rotation is not needed, as eye and
     * forward already are in the body frame.
     */
    static void focus(RenderLevelStageEvent event, UniverseRegistry.Entry entry, Vector3d eye, Quaterniond rotation, Vector3d forward) {
        CubeSurface surface = HugeBody.terrain(entry.spec(), WorldScale.HUGE).surface(entry.planet());
        shown = entry.planet();
        // Recorded before the magnifying check, so the shown body's columns keep drawing after
        // magnification ends.
        shownHalf = surface.halfExtent();
        shownEye = eye == null ? null : new Vector3d(eye);
        shownRotation = new Quaterniond(rotation);
        if (!StellarTelescope.magnifying() || eye == null || forward == null || forward.lengthSquared() < 1.0e-12) { focus = null; return; }
        double half = surface.halfExtent();
        Vector3d direction = new Vector3d(forward).normalize();
        // Slab test against the cube of the surface radius.
        double enter = Double.NEGATIVE_INFINITY, exit = Double.POSITIVE_INFINITY;
        double[] from = {eye.x, eye.y, eye.z}, along = {direction.x, direction.y, direction.z};
        for (int axis = 0; axis < 3; axis++) {
            // A ray parallel to this slab misses if the eye lies outside it; otherwise the axis
            // sets no limit.
            if (Math.abs(along[axis]) < 1.0e-12) {
                if (Math.abs(from[axis]) > half) { focus = null; return; }
                continue;
            }
            // Ray distances to both planes, e.g. half 100, eye x 150, direction x -1: a = 250, b =
            // 50, so the entry is at 50 and the exit at 250.
            double a = (-half - from[axis]) / along[axis], b = (half - from[axis]) / along[axis];
            enter = Math.max(enter, Math.min(a, b));
            exit = Math.min(exit, Math.max(a, b));
        }
        // Miss when the slab intervals do not overlap or the whole cube lies behind the eye.
        if (enter > exit || exit < 0) { focus = null; return; }
        // With the eye inside the cube (enter below 0) the eye point itself is used.
        Vector3d hit = new Vector3d(direction).mul(Math.max(0, enter)).add(eye);
        CubeSurface.Point point = surface.fromBody(hit);
        // floor keeps negative coordinates in their tile: u = -1 gives tile -1, not 0.
        focus = new Key(entry.planet(), point.face(), (long) Math.floor(point.u() / 16.0), (long) Math.floor(point.v() / 16.0));
    }

    /** True once detail columns have been drawn and the terrain mask has stood back for one. */
    static boolean validateCombinedWhenDrawn() {
        return drawn > 0 && maskHits > 0;
    }

    static void validate(int planet) {
        if (!ready(planet)) throw new IllegalStateException("No optical detail columns for planet " + planet + ": " + status());
        if (drawn <= 0) throw new IllegalStateException("Optical detail columns were never drawn: " + status());
    }

    /** Every held column must be masked out of the coarse terrain at its own tile. */
    static void validateMask() {
        if (maskHits <= 0) throw new IllegalStateException("Terrain mask never stood back for detail columns: " + status());
    }

    /** Ice detail blocks are drawn with the ice model's own texture, which keeps part of its opacity. */
    static void validateIce() {
        for (var block : new net.minecraft.world.level.block.Block[]{net.minecraft.world.level.block.Blocks.ICE,
                net.minecraft.world.level.block.Blocks.FROSTED_ICE}) {
            var image = Minecraft.getInstance().getBlockRenderer().getBlockModel(block.defaultBlockState()).getParticleIcon().contents().byMipLevel[0];
            // >>> 24 takes the alpha byte of the base mip level's centre pixel.
            int alpha = image.getPixelRGBA(image.getWidth() / 2, image.getHeight() / 2) >>> 24;
            if (alpha <= 0 || alpha >= 255) throw new IllegalStateException("Ice detail opacity lost: " + alpha);
        }
    }

    public static void receive(ScopeChunkReply reply) {
        Key key = new Key(reply.planet(), reply.face(), reply.u(), reply.v());
        // Removed first, so the in-flight slot frees even when the reply is empty or fails to
        // decode.
        requested.remove(key);
        replies++;
        var level = Minecraft.getInstance().level;
        // The key is not stored and no longer requested, so tick may ask for it again.
        if (reply.data().length == 0 || level == null) { empty++; return; }
        try (DataInputStream in = new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(reply.data())))) {
            // NBT read capped at 16 << 20 = 16,777,216 bytes.
            CompoundTag tag = NbtIo.read(in, NbtAccounter.create(16L << 20));
            NativePagePalettes palettes = new NativePagePalettes(level.registryAccess());
            int[] heights = new int[256], tints = new int[256];
            BlockState[] tops = new BlockState[256];
            java.util.Arrays.fill(heights, Integer.MIN_VALUE);
            int cells = 0;
            for (Tag raw : tag.getList("Sections", Tag.TAG_COMPOUND)) {
                CompoundTag section = (CompoundTag) raw;
                CompoundTag page = new CompoundTag();
                page.put("Section", section.getCompound("Section"));
                LevelChunkSection blocks = palettes.decode(page);
                // Section index H gives base height H * 16, e.g. H = -2 covers -32 to -17.
                int base = section.getInt("H") * 16;
                // y runs top down, and break stops at the first non-air block, so only each
                // section's top block per cell is compared; the highest section wins whatever the
                // list order.
                for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) for (int y = 15; y >= 0; y--) {
                    BlockState state = blocks.getBlockState(x, y, z);
                    if (state.isAir()) continue;
                    // x 3, z 5 gives cell 53; render reads back x = cell / 16 and z = cell % 16.
                    int cell = x * 16 + z;
                    if (base + y > heights[cell]) {
                        // A cell is counted only the first time it gets a block.
                        if (heights[cell] == Integer.MIN_VALUE) cells++;
                        heights[cell] = base + y;
                        tops[cell] = state;
                        // Tint is taken without a level or position, for tint index 0.
                        tints[cell] = Minecraft.getInstance().getBlockColors().getColor(state, null, null, 0);
                    }
                    break;
                }
            }
            // A reply whose sections are all air is counted as empty and not stored.
            if (cells == 0) empty++;
            else columns.put(key, new Column(heights, tops, tints, cells));
        } catch (Exception failure) {
            // Any decode failure is counted as an empty reply and nothing is stored.
            empty++;
        }
    }

    /**
     * Tells the terrain shader whether the 16 x 16 tile at (u, v) of a face holds a detailed
     * column (ScopeInfo.w is 1), so the coarse surface can stand back there.
     */
    static void mask(ShaderInstance shader, long body, CubeSurface.Face face, double u, double v) {
        long tileU = (long) Math.floor(u / 16.0), tileV = (long) Math.floor(v / 16.0);
        // containsKey leaves the column's eviction order untouched.
        boolean held = columns.containsKey(new Key((int) body, face, tileU, tileV));
        if (held) maskHits++;
        // Position inside the tile, tile size 16, and the held flag, e.g. u = -3.5 gives tile -1
        // and 12.5 within it.
        shader.safeGetUniform("ScopeInfo").set((float) (u - tileU * 16.0), (float) (v - tileV * 16.0), 16.0F, held ? 1.0F : 0.0F);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        // At most two requests are outstanding at a time.
        if (!StellarTelescope.magnifying() || requested.size() >= IN_FLIGHT) return;
        // On the local world the horizon's optical hit is exact; elsewhere the focus ray is used.
        var packet = ClientHugeWorld.active();
        Key center = focus;
        // On the local world the horizon's optical target overrides the focus.
        Vector3d target = packet != null && ClientHugeWorld.local() ? SurfaceTerrainHorizon.opticalTarget() : null;
        if (target != null) {
            CubeSurface.Point point = packet.patch().surface().fromBody(target);
            center = new Key(packet.planet(), point.face(), (long) Math.floor(point.u() / 16.0), (long) Math.floor(point.v() / 16.0));
        }
        if (center == null) return;
        // Walks the 3 x 3 tiles around the centre, du outer and dv inner, until two requests are
        // pending.
        for (long du = -RADIUS; du <= RADIUS && requested.size() < IN_FLIGHT; du++)
            for (long dv = -RADIUS; dv <= RADIUS && requested.size() < IN_FLIGHT; dv++) {
                Key key = new Key(center.planet(), center.face(), center.u() + du, center.v() + dv);
                // Skips columns already held, and keys already pending (add returns false).
                if (columns.containsKey(key) || !requested.add(key)) continue;
                PacketDistributor.sendToServer(new ScopeChunkRequest(key.planet(), key.face(), key.u(), key.v()));
            }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || program == null || columns.isEmpty()) return;
        var packet = ClientHugeWorld.active();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Without a local frame, local is -1.
        HugeSurfaceFrame frame = packet != null && ClientHugeWorld.local() ? ClientHugeWorld.frame(partial) : null;
        int local = frame == null ? -1 : packet.planet();
        Minecraft mc = Minecraft.getInstance();
        Vec3 camera = event.getCamera().getPosition();
        Matrix4f view = new Matrix4f(StellarTelescope.view(event));
        // The shown body's columns are pulled in to the render distance and shrunk alike, so they
        // keep their apparent size in front of the far plane.
        double reach = mc.options.getEffectiveRenderDistance() * 16.0;
        RenderSystem.setShader(() -> program);
        RenderSystem.setShaderTexture(0, TextureAtlas.LOCATION_BLOCKS);
        RenderSystem.enableDepthTest();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        try {
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK);
            PoseStack pose = new PoseStack();
            int blocks = 0;
            for (var entry : columns.entrySet()) {
                Key key = entry.getKey();
                Column column = entry.getValue();
                boolean near = key.planet() == local;
                // Columns of any other body stay cached but are not drawn.
                if (!near && (key.planet() != shown || shownEye == null)) continue;
                long half = near ? packet.patch().surface().halfExtent() : shownHalf;
                for (int cell = 0; cell < 256; cell++) {
                    if (column.heights()[cell] == Integer.MIN_VALUE) continue;
                    // The block's lower corner on the face; its x, y and z run along the face's u, height and v.
                    Vector3d corner = key.face().toBody(key.u() * 16 + cell / 16, half + column.heights()[cell], key.v() * 16 + cell % 16);
                    pose.pushPose();
                    if (near) {
                        Vector3d scene = frame.bodyToScene(corner);
                        pose.last().pose().set(event.getModelViewMatrix());
                        pose.translate(scene.x - camera.x, scene.y - camera.y, scene.z - camera.z);
                        pose.mulPose(new Quaternionf(frame.bodyToSceneRotation().mul(key.face().orientation(), new Quaterniond())));
                    } else {
                        // Offset from the shown eye, rotated into view space; corner is a fresh
                        // vector, so sub may change it.
                        Vector3d offset = shownRotation.transform(corner.sub(shownEye), new Vector3d());
                        // E.g. reach 192 and distance 960 give scale 0.2: the block moves to 192
                        // blocks and shrinks fivefold, keeping its angular size; nearer blocks
                        // keep scale 1.
                        double scale = Math.min(1.0, reach / offset.length());
                        pose.last().pose().set(view);
                        pose.translate(offset.x * scale, offset.y * scale, offset.z * scale);
                        pose.scale((float) scale, (float) scale, (float) scale);
                        pose.mulPose(new Quaternionf(new Quaterniond(shownRotation).mul(key.face().orientation())));
                    }
                    BlockState state = column.blocks()[cell];
                    int tint = column.tints()[cell];
                    // Tint is unpacked from 0xRRGGBB; blocks are lit full bright with no overlay.
                    mc.getBlockRenderer().getModelRenderer().renderModel(pose.last(), buffer, state, mc.getBlockRenderer().getBlockModel(state),
                            (tint >> 16 & 255) / 255f, (tint >> 8 & 255) / 255f, (tint & 255) / 255f, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
                    pose.popPose();
                    blocks++;
                }
            }
            // drawn holds the count from the latest frame only.
            drawn = blocks;
            // An empty buffer is still built to end it, as buildOrThrow would throw.
            if (blocks > 0) BufferUploader.drawWithShader(buffer.buildOrThrow());
            else buffer.build();
        } finally {
            // Cull and blend are restored even if drawing throws; the depth test is left enabled.
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
        }
    }

    private ScopeChunkRenderer() {
    }
}
