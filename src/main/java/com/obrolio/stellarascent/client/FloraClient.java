/*
 * Builds, caches and draws procedural plant models on the client: asset turns a FloraGenome into a
 * baked ModelPart tree, a generated texture and optional native parts, keyed by a Recipe in an
 * access-ordered cache capped at 128 entries. render places a placed plant in its block, while
 * graft and portrait draw the same cached asset into other poses. draw is shared by all three and
 * animates jaws, flowers and leaves by writing rotations and scales onto the cached ModelParts
 * before rendering. Those parts are shared by every plant with the same recipe, so each draw
 * rewrites them from stored rest poses. A resource reload releases every cached texture and
 * empties the cache.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.discovery.DiscoveryData;
import com.obrolio.stellarascent.world.flora.FloraBlock;
import com.obrolio.stellarascent.world.flora.FloraBlockEntity;
import com.obrolio.stellarascent.world.flora.FloraGenome;
import com.obrolio.stellarascent.world.flora.FloraMesh;
import com.obrolio.stellarascent.world.flora.FloraSurface;
import com.obrolio.stellarascent.world.flora.FloraVoice;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Renderer and bounded client cache for procedural plants. */
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class FloraClient implements BlockEntityRenderer<FloraBlockEntity> {
    /**
     * One baked plant: flowers, jaws and leaves are handles into model, and rest and leafRest keep
     * their baked rotations, one row per entry in matching order. bounds holds width, height and
     * centre height in blocks.
     */
    private record Asset(
            ModelPart model,
            ResourceLocation texture,
            ModelPart[] flowers,
            float[] bounds,
            float[][] rest,
            ModelPart[] jaws,
            ModelPart[] leaves,
            float[][] leafRest,
            NativeBotanicalParts nativeParts
    ) {}
    /**
     * Cache key built from the genome's seed, generation and three hash codes. Genomes that agree
     * on all five values share one asset and one texture.
     */
    private record Recipe(long seed, int version, int inheritance, int botany, int phenotype) {}

    /**
     * Smoothed closure level for one block entity, eased toward a target at rate 0.30 per tick of
     * elapsed time.
     */
    private static final class Closure {
        double time;
        float value;

        Closure(double time, float value) {
            this.time = time;
            this.value = value;
        }

        /**
         * The elapsed time is clamped to 0 to 5 ticks, so a long pause moves at most about 78% of
         * the way. Example: value 0, target 1 and one tick elapsed give 1 - e^-0.3, about 0.26.
         */
        float update(double now, float target) {
            value += (target - value) * (float)(1.0 - Math.exp(-Math.clamp(now - time, 0.0, 5.0) * 0.30));
            time = now;
            return value;
        }
    }

    /**
     * Weak keys let an entry go away once its block entity is no longer referenced elsewhere.
     */
    private static final Map<FloraBlockEntity, Closure> CLOSURES = new WeakHashMap<>();

    /**
     * The access-order flag makes iteration start at the least recently used recipe, which is the
     * entry asset evicts.
     */
    private static final Map<Recipe, Asset> CACHE =
            new LinkedHashMap<>(64, 0.75f, true);

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(ModBlocks.FLORA_ENTITY.get(), context -> new FloraClient());
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        // Every cached texture is registered with the texture manager, so each is released, and
        // its native parts closed, before the cache is cleared. The next draw then rebuilds the
        // asset.
        event.registerReloadListener((ResourceManagerReloadListener)manager -> {
            for (Asset asset : CACHE.values()) {
                Minecraft.getInstance().getTextureManager().release(asset.texture);
                if (asset.nativeParts != null) asset.nativeParts.close();
            }
            CACHE.clear();
        });
    }

    /**
     * Builds and caches the full asset if needed, just to reach its native parts.
     */
    static NativeBotanicalParts nativeParts(FloraGenome genome) {
        return asset(genome).nativeParts;
    }

    /**
     * Returns the cached asset or builds one, registering its texture and possibly evicting the
     * least recently used entry.
     */
    private static Asset asset(FloraGenome genome) {
        Recipe key = new Recipe(genome.seed(), genome.generation(), genome.animal().hashCode(),
                genome.botanical().hashCode(), genome.hashCode());
        Asset existing = CACHE.get(key);
        if (existing != null) return existing;
        NativeBotanicalParts nativeParts = NativeBotanicalParts.build(genome);
        // When the native parts replace the base mesh, only the supplementary parts are baked into
        // the ModelPart tree.
        FloraMesh.Assembly assembly = nativeParts != null && nativeParts.replacesBase
                ? FloraMesh.supplements(genome) : FloraMesh.assemble(genome);
        List<FloraMesh.Part> parts = assembly.parts();
        MeshDefinition mesh = new MeshDefinition();
        int[] parents = new int[parts.size()];
        boolean trap = genome.form() == FloraGenome.Form.FLYTRAP;
        // Jaw hinge height in model pixels. Example: height 1.0 gives 16 × 0.55 = 8.8.
        float hinge = (float)(genome.height() * 16 * 0.55);
        PartDefinition jawLeft = trap ? mesh.getRoot().addOrReplaceChild("jawLeft", CubeListBuilder.create(),
                PartPose.offset(0, hinge, 0)) : null;
        PartDefinition jawRight = trap ? mesh.getRoot().addOrReplaceChild("jawRight", CubeListBuilder.create(),
                PartPose.offset(0, hinge, 0)) : null;
        HashMap<Integer, PartDefinition> organParents = new HashMap<>();
        HashMap<Integer, FloraMesh.Bone> organPivots = new HashMap<>();
        var bloomNames = new ArrayList<String>();
        var leafNames = new ArrayList<String>();
        // Flytraps skip organ grouping, so their parts hang only from the root or a jaw. For other
        // forms each bone becomes an "organ" child at its pivot and claims the part indices from
        // first up to end.
        if (!trap) {
            for (int i = 0; i < assembly.bones().size(); i++) {
                FloraMesh.Bone bone = assembly.bones().get(i);
                String name = "organ" + i;
                PartDefinition organ = mesh.getRoot().addOrReplaceChild(name, CubeListBuilder.create(),
                        PartPose.offset(bone.x(), bone.y(), bone.z()));
                (bone.flower() ? bloomNames : leafNames).add(name);
                for (int p = bone.first(); p < bone.end(); p++) {
                    organParents.put(p, organ);
                    organPivots.put(p, bone);
                }
            }
        }
        for (int i = 0; i < parts.size(); i++) {
            FloraMesh.Part part = parts.get(i);
            float[] rotation = FloraMesh.modelRotation(part, genome.generation());
            // Only on flytraps, parts more than half a pixel above the hinge go to jaw 1 (left, x
            // < 0) or jaw 2 (right). Everything else gets 0, the root.
            int jaw = trap && part.y() > hinge + 0.5 ? part.x() < 0 ? 1 : 2 : 0;
            parents[i] = jaw;
            PartDefinition parent = organParents.containsKey(i) ? organParents.get(i)
                    : jaw == 1 ? jawLeft : jaw == 2 ? jawRight : mesh.getRoot();
            FloraMesh.Bone pivot = organPivots.get(i);
            float ox = pivot == null ? 0 : pivot.x();
            // Child offsets are made relative to the parent's origin: the bone pivot for organ
            // parts, the hinge height for jaw parts, and zero for root parts.
            float oy = pivot == null ? jaw == 0 ? 0 : hinge : pivot.y();
            float oz = pivot == null ? 0 : pivot.z();
            // Each material picks a 128-pixel tile, two per row: material 0 at (0,0), 1 at
            // (128,0), 2 at (0,128), 3 at (128,128).
            parent.addOrReplaceChild("p" + i, CubeListBuilder.create().texOffs((part.material() % 2) * 128, (part.material() / 2) * 128)
                            .addBox(-part.w() / 2f, -part.h() / 2f, -part.d() / 2f, part.w(), part.h(), part.d()),
                    PartPose.offsetAndRotation(part.x() - ox, part.y() - oy, part.z() - oz,
                            rotation[0], rotation[1], rotation[2]));
        }
        // Texture height in pixels. It is 16 for an empty plant, 640 when botanical data is
        // present, 512 when only animal data is present, otherwise 256.
        int height = parts.isEmpty() ? 16 : !genome.botanical().empty() ? 640
                : genome.animal().empty() ? 256 : 512;
        NativeImage image = new NativeImage(256, height, true);
        int[] pixels = parts.isEmpty() ? new int[256 * 16] : FloraSurface.bake(genome);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < 256; x++) {
                int p = pixels[(y * 256) + x];
                // Keeps the middle byte and swaps the low byte with the bits from 16 up, forcing
                // alpha opaque. Example: 0x112233 becomes 0xFF332211.
                image.setPixelRGBA(x, y, 0xFF000000 | ((p & 255) << 16) | (p & 65280) | (p >>> 16));
            }
        }
        if (!parts.isEmpty()) BotanicalMaterials.paint(image, genome);
        // The path encodes the same five values as the Recipe key, so equal recipes map to the
        // same texture location.
        ResourceLocation texture = ResourceLocation.fromNamespaceAndPath("stellarascent",
                "generated/flora_surface2_v" + genome.generation() + "_" + Long.toUnsignedString(genome.seed(), 16)
                        + "_" + Integer.toUnsignedString(genome.animal().hashCode(), 16)
                        + "_" + Integer.toUnsignedString(genome.botanical().hashCode(), 16)
                        + "_" + Integer.toUnsignedString(genome.hashCode(), 16));
        DynamicTexture baked = new DynamicTexture(image);
        // Turns off blur and mipmap filtering so the pixel art stays sharp.
        baked.setFilter(false, false);
        Minecraft.getInstance().getTextureManager().register(texture, baked);
        ModelPart model = LayerDefinition.create(mesh, 256, height).bakeRoot();
        var flowers = new ArrayList<ModelPart>();
        for (String name : bloomNames) flowers.add(model.getChild(name));
        // Flowers are the bloom organs plus any loose part of material 2. A loose part is looked
        // up under its jaw when it has one.
        for (int i = 0; i < parts.size(); i++)
            if (!organParents.containsKey(i) && parts.get(i).material() == 2)
                flowers.add((parents[i] == 0 ? model : model.getChild(parents[i] == 1 ? "jawLeft" : "jawRight"))
                        .getChild("p" + i));
        ModelPart[] flowerArray = flowers.toArray(ModelPart[]::new);
        // Baked rotations are copied out because draw overwrites the live ModelPart rotations on
        // every frame.
        float[][] rest = new float[flowerArray.length][3];
        for (int i = 0; i < rest.length; i++) rest[i] = new float[]{
                flowerArray[i].xRot, flowerArray[i].yRot, flowerArray[i].zRot};
        ModelPart[] leaves = leafNames.stream().map(model::getChild).toArray(ModelPart[]::new);
        float[][] leafRest = new float[leaves.length][3];
        for (int i = 0; i < leaves.length; i++)
            leafRest[i] = new float[]{leaves[i].xRot, leaves[i].yRot, leaves[i].zRot};
        Asset asset = new Asset(model, texture, flowerArray, mergeBounds(bounds(parts, genome.generation()), nativeParts), rest,
                trap ? new ModelPart[]{model.getChild("jawLeft"), model.getChild("jawRight")} : new ModelPart[0],
                leaves, leafRest, nativeParts);
        CACHE.put(key, asset);
        // Above 128 entries the least recently used recipe is dropped, and its texture and native
        // parts are freed.
        if (CACHE.size() > 128) {
            var oldest = CACHE.entrySet().iterator();
            Map.Entry<Recipe, Asset> evicted = oldest.next();
            Minecraft.getInstance().getTextureManager().release(evicted.getValue().texture());
            if (evicted.getValue().nativeParts != null) evicted.getValue().nativeParts.close();
            oldest.remove();
        }
        return asset;
    }

    /**
     * Combines the vertical extents of both shapes and keeps the wider width. Example: base
     * [1,2,1] spans 0 to 2 and native [0.5,1,2.5] spans 2 to 3, giving [1,3,1.5]. A base height of
     * 0 means an empty mesh, so native bounds are used alone.
     */
    private static float[] mergeBounds(float[] base, NativeBotanicalParts parts) {
        if (parts == null) return base;
        float[] native_ = parts.bounds();
        if (base[1] == 0) return native_;
        float min = Math.min(base[2] - base[1] / 2f, native_[2] - native_[1] / 2f);
        float max = Math.max(base[2] + base[1] / 2f, native_[2] + native_[1] / 2f);
        return new float[]{Math.max(base[0], native_[0]), max - min, (max + min) / 2f};
    }

    /**
     * Rotates all eight corners of each box the same way the model does. It tracks the lowest and
     * highest y and the widest horizontal radius, then converts pixels to blocks. Example: an
     * unrotated 4×16×4 box centred at y 8 gives width 0.5 (the floor), height 1 and centre 0.5.
     */
    private static float[] bounds(List<FloraMesh.Part> parts, int generation) {
        if (parts.isEmpty()) return new float[]{0, 0, 0};
        float min = Float.POSITIVE_INFINITY, max = Float.NEGATIVE_INFINITY, radius = 0;
        for (FloraMesh.Part p : parts) {
            float[] r = FloraMesh.modelRotation(p, generation);
            Quaternionf q = new Quaternionf().rotationZYX(r[2], r[1], r[0]);
            for (int x : new int[]{-1, 1}) for (int y : new int[]{-1, 1}) for (int z : new int[]{-1, 1}) {
                Vector3f c = new Vector3f(x * p.w() / 2f, y * p.h() / 2f, z * p.d() / 2f)
                        .rotate(q).add(p.x(), p.y(), p.z());
                min = Math.min(min, c.y); max = Math.max(max, c.y); radius = Math.max(radius, (float)Math.hypot(c.x, c.z));
            }
        }
        return new float[]{Math.max(0.5f, radius * 2 / 16f), Math.max(0.5f, (max - min) / 16f), (min + max) / 32f};
    }

    /**
     * Defaults to a 20 degree pitch.
     */
    public static float[] portraitBounds(FloraGenome genome) {
        return portraitBounds(genome, 20f);
    }

    public static float[] portraitBounds(FloraGenome genome, float pitch) {
        // Cloned so the cached bounds are never changed by the projection below.
        float[] bounds = asset(genome).bounds.clone();
        double rotation = Math.toRadians(pitch);
        // Projected on-screen height once tilted. Example: bounds [1,2,…] at 20 degrees give 2 ×
        // 0.940 + 1 × 0.342 ≈ 2.22.
        bounds[1] = (float)(bounds[1] * Math.abs(Math.cos(rotation)) + bounds[0] * Math.abs(Math.sin(rotation)));
        return bounds;
    }

    @Override
    public void render(FloraBlockEntity blockEntity, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        FloraGenome genome = blockEntity.genome();
        BlockState state = blockEntity.getBlockState();
        pose.pushPose();
        // Rotates about the block centre to follow FACING, then drops to the block base so the
        // model grows out of the attached face.
        pose.translate(0.5, 0.5, 0.5);
        pose.mulPose(state.getValue(FloraBlock.FACING).getRotation());
        pose.translate(0, -0.5, 0);
        // Age sets the size: age 0 draws at 0.28, and each age step adds 0.24.
        float scale = 0.28f + state.getValue(FloraBlock.AGE) * 0.24f;
        pose.scale(scale, scale, scale);
        // The seed offset shifts the sway phase so neighbouring plants don't sway in step.
        double time = blockEntity.getLevel().getGameTime() + partialTick + (genome.seed() & 4095);
        pose.mulPose(Axis.ZP.rotation((float)Math.sin(time * 0.035) * 0.018f));
        float reaction = blockEntity.animation(partialTick);
        FloraVoice.Action action = blockEntity.animation();
        // Each reacting action adds its own whole-body motion: a sideways tilt, a forward nod, or
        // a squash that widens and shortens for spores.
        if (action == FloraVoice.Action.RECOIL || action == FloraVoice.Action.HARVEST)
            pose.mulPose(Axis.ZP.rotation(reaction * 0.19f));
        else if (action == FloraVoice.Action.STATIC) pose.mulPose(Axis.XP.rotation(reaction * 0.06f));
        else if (action == FloraVoice.Action.SPORES)
            pose.scale(1f + reaction * 0.07f, 1f - reaction * 0.05f, 1f + reaction * 0.07f);
        // 0 when OPEN, 1 when closed. From generation 3 the value eases toward this target through
        // the per-entity Closure instead of switching at once.
        float closure = Boolean.TRUE.equals(state.getValue(FloraBlock.OPEN)) ? 0f : 1f;
        if (genome.generation() >= 3) {
            double now = blockEntity.getLevel().getGameTime() + partialTick;
            float target = closure;
            closure = CLOSURES.computeIfAbsent(blockEntity, ignored -> new Closure(now, target)).update(now, target);
        }
        // A snap slams shut over the first 0.12 of animation age, ramping closure linearly from 0
        // to 1.
        if (action == FloraVoice.Action.SNAP && blockEntity.animationAge(partialTick) < 0.12)
            closure = (float)Math.clamp(blockEntity.animationAge(partialTick) / 0.12, 0, 1);
        draw(genome, pose, buffers, light, overlay, Boolean.TRUE.equals(state.getValue(FloraBlock.OPEN)),
                action, reaction, closure, blockEntity.getBlockPos());
        // While the discovery check passes, the plant is drawn a second time with the eyes render
        // type at full brightness in a teal tint, making it glow.
        if (DiscoveryClient.holding() && DiscoveryClient.known(DiscoveryData
                .plant(genome.seed(), genome.generation()))) {
            Asset asset = asset(genome);
            asset.model.render(pose, buffers.getBuffer(RenderType.eyes(asset.texture)), 15728880, overlay, 0xFF60C8B8);
            if (asset.nativeParts != null)
                asset.nativeParts.render(genome, pose, buffers, 15728880, overlay, closure, time, blockEntity.getBlockPos(), 0x60C8B8);
        }
        pose.popPose();
    }

    /**
     * Draws the plant fully open and at rest at the origin, with no reaction or closure.
     */
    static void graft(FloraGenome genome, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        draw(genome, pose, buffers, light, overlay, true, FloraVoice.Action.RUSTLE, 0f, 0f, BlockPos.ZERO);
    }

    /**
     * Poses the shared cached parts for this call, then renders. Callers must pass closure in 0 to
     * 1 and reaction as the action's current strength.
     */
    private static void draw(FloraGenome genome, PoseStack pose, MultiBufferSource buffers, int light,
                             int overlay, boolean open, FloraVoice.Action action,
                             float reaction, float closure, BlockPos pos) {
        Asset asset = asset(genome);
        // The two jaws rotate in opposite directions, up to 0.95 radians when fully closed.
        for (int j = 0; j < asset.jaws.length; j++)
            asset.jaws[j].zRot = (j == 0 ? -1 : 1) * closure * 0.95f;
        for (int i = 0; i < asset.flowers.length; i++) {
            ModelPart part = asset.flowers[i];
            // From generation 3, a fully closed flower shrinks to 0.45, the same as the fixed
            // closed width for older generations.
            float openness = genome.generation() >= 3 ? 1f - closure * 0.55f
                    : open ? 1f : 0.45f;
            if (action == FloraVoice.Action.SNAP)
                openness = asset.jaws.length > 0 ? 1f : 1f - 0.78f * reaction;
            else if (action == FloraVoice.Action.BLOOM) openness += reaction * 0.18f;
            part.xScale = part.zScale = openness;
            // The petal tilt follows the part's direction from the stem axis, so flowers around
            // the stem open outward radially.
            float twist = (float)Math.atan2(part.z, part.x);
            float petalMove = reaction * (action == FloraVoice.Action.SNAP ? (asset.jaws.length > 0 ? 0f : 0.75f)
                    : action == FloraVoice.Action.BLOOM ? -0.20f : 0.08f);
            part.xRot = asset.rest[i][0] + petalMove * (float)Math.sin(twist);
            part.yRot = asset.rest[i][1];
            part.zRot = asset.rest[i][2] - petalMove * (float)Math.cos(twist);
        }
        // Without a client level, for example in a menu, the leaf sway time is frozen at 0.
        double time = Minecraft.getInstance().level == null ? 0
                : Minecraft.getInstance().level.getGameTime()
                + Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        for (int i = 0; i < asset.leaves.length; i++) {
            ModelPart leaf = asset.leaves[i];
            float twist = (float)Math.atan2(leaf.z, leaf.x);
            // Only touch-folding plants fold their leaves with closure, up to 0.90 radians.
            float fold = genome.has(FloraGenome.Trait.TOUCH_FOLD)
                    ? closure * 0.90f : 0f;
            // Sway is faster in water, and each leaf is phase-shifted by its index and the seed.
            float wind = (float)Math.sin(time * (genome.habitat() == FloraGenome.Habitat.AQUATIC
                            ? 0.045 : 0.028) + i * 0.8 + (genome.seed() & 31)) * 0.035f;
            float bend = wind + fold;
            leaf.xRot = asset.leafRest[i][0] + bend * (float)Math.cos(twist);
            leaf.zRot = asset.leafRest[i][2] - bend * (float)Math.sin(twist);
        }
        asset.model.render(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(asset.texture)), light, overlay);
        if (asset.nativeParts != null)
            asset.nativeParts.render(genome, pose, buffers, light, overlay, closure, time, pos, -1);
    }

    @Override
    public AABB getRenderBoundingBox(FloraBlockEntity blockEntity) {
        // Expands the cull box by the plant's height and spread, to at least 3 blocks each way, so
        // large or scaled plants aren't culled while partly in view.
        return new AABB(blockEntity.getBlockPos())
                .inflate(Math.max(3.0, blockEntity.genome().height() * 1.25 + blockEntity.genome().spread()));
    }

    @Override
    public int getViewDistance() {
        return 96;
    }

    public static void portrait(GuiGraphics graphics, FloraGenome genome, float x, float y,
                                float scale, float yaw, float pitch) {
        // Flushes pending GUI draws first so they land beneath the plant.
        graphics.flush();
        PoseStack pose = graphics.pose();
        pose.pushPose();
        pose.translate(x, y, 180);
        // Negative y scale flips the model's downward y axis into screen space. The later
        // translate by the centre height keeps the plant centred on (x, y).
        pose.scale(scale, -scale, scale);
        pose.mulPose(Axis.XP.rotationDegrees(pitch));
        pose.mulPose(Axis.YP.rotationDegrees(yaw));
        pose.translate(0, -asset(genome).bounds[2], 0);
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        draw(genome, pose, buffers, 15728880, OverlayTexture.NO_OVERLAY, true,
                FloraVoice.Action.RUSTLE, 0f, 0f, Minecraft.getInstance().player == null
                        ? BlockPos.ZERO : Minecraft.getInstance().player.blockPosition());
        // Ends the batch right away so the plant is drawn before the GUI continues.
        buffers.endBatch();
        pose.popPose();
    }
}
