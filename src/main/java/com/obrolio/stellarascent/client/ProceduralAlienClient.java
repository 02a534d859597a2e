/*
 * Builds, caches, poses and draws the client-side models and skins of procedurally generated
 * aliens. The registered renderer asks asset() for a Rig and two dynamic textures keyed by the
 * alien's DNA identity. On a miss, build() picks a body-plan builder that adds parts to a
 * Builder's mesh and records the names of animated parts, and Builder.finish() bakes the mesh and
 * turns those names into parts. AlienModel.setupAnim then poses the cached Rig and renderToBuffer
 * draws it. Every alien with the same DNA shares one baked tree, so posing must come right before
 * each draw.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.ModEntities;
import com.obrolio.stellarascent.world.huge.AlienExpression;
import com.obrolio.stellarascent.world.huge.AlienMorphology;
import com.obrolio.stellarascent.world.huge.AlienVariation;
import com.obrolio.stellarascent.world.huge.ProceduralAlienEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import org.joml.Vector3f;
import com.obrolio.stellarascent.world.huge.AlienAnatomy;
import com.obrolio.stellarascent.world.genetics.VanillaGenes;
import com.obrolio.stellarascent.world.huge.AlienOrnaments;
import com.obrolio.stellarascent.world.huge.AlienTraits;
import com.obrolio.stellarascent.world.flora.FloraGenome;
import com.obrolio.stellarascent.world.genetics.Genomes;
import com.obrolio.stellarascent.world.genetics.HybridInheritance;
import java.util.HashMap;
import java.util.Set;
import net.minecraft.nbt.CompoundTag;
import com.obrolio.stellarascent.world.huge.AlienSurface;
import com.mojang.blaze3d.platform.NativeImage;
import java.awt.Color;
import net.minecraft.client.renderer.texture.DynamicTexture;
import com.obrolio.stellarascent.world.huge.AlienPersonality;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.EntityModel;

/**
 * Listens on the mod event bus on the client only and answers the two entity-renderer registration
 * events; everything else is static helpers and caches, and the private constructor keeps the
 * class from being instantiated. Rigs and textures live in ASSETS, keyed by DNA identity, so
 * aliens with equal identity share one ModelPart tree. Whatever pose setupAnim left in that tree
 * belongs to the last entity posed.
 */
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ProceduralAlienClient {

    /**
     * The layer is registered with an empty 256 by 256 mesh. AlienModel is constructed directly
     * rather than from a baked layer, so no alien geometry passes through this location; each
     * alien's parts come from build() through asset().
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("stellarascent", "procedural_alien"), "main");

    /**
     * Expression state per entity for AlienModel.setupAnim. WeakHashMap holds its keys weakly, so
     * an entry can be dropped once the entity object is no longer referenced elsewhere, and a
     * later setupAnim for a new entity object starts a fresh AlienExpression.
     */
    private static final Map<ProceduralAlienEntity, AlienExpression> EXPRESSIONS = new WeakHashMap<>();
    /**
     * One cache entry per DNA identity: the baked rig plus the ids of the colour and glow textures
     * that texture() registered. asset() releases both ids from the texture manager when it evicts
     * the entry.
     */
    private record Asset(Rig rig, ResourceLocation texture, ResourceLocation glow) {}
    /**
     * The third constructor argument true makes iteration follow access order: each get or put
     * moves the entry to the end, so the first key is the least recently used. asset() relies on
     * this to evict that key once 128 entries are held.
     */
    private static final Map<String, Asset> ASSETS =
            new LinkedHashMap<>(128, 0.75f, true);

    /**
     * A limb as its upper segment and the lower segment parented to it, plus a gait phase in
     * radians and whether it swings as an arm. limb() computes the phase from the limb index, and
     * setupAnim adds rotations to both parts every frame after the pose reset.
     */
    private record Joint(ModelPart upper, ModelPart lower, double phase, boolean arm) {}

    /**
     * A jointed chain, root segment first, each part the child of the one before, so rotations
     * added to every segment add up toward the tip. finish() gives each chain a phase of 0.8
     * radians times its position in the chain list, so neighbouring chains do not wave in step.
     */
    private record Tendril(List<ModelPart> parts, double phase) {}

    /**
     * Everything setupAnim needs, resolved from names to baked parts by Builder.finish: the root
     * to render, the animated groups, every part in the tree for the per-frame reset, the torso
     * used for breathing and pulsing, and the scale reapplied to the root each frame. When
     * nativeParts is present, build() leaves every list empty and animation and drawing are handed
     * to it.
     */
    private record Rig(ModelPart root, List<Joint> joints, List<ModelPart> heads, List<ModelPart> jaws,
            List<ModelPart> wings, List<Tendril> chains, List<ModelPart> lids, List<ModelPart> ears,
            List<ModelPart> feelers, List<ModelPart> frills, List<ModelPart> pouches, List<ModelPart> parts,
            ModelPart torso, NativeHybridParts nativeParts, float modelScale) {}

    /**
     * Supplies the empty mesh for LAYER. Texture size 256 matches the size Builder uses when
     * baking each alien's own mesh.
     */
    @SubscribeEvent
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(LAYER, () -> LayerDefinition.create(new MeshDefinition(), 256, 256));
    }

    /**
     * Registers a MobRenderer with shadow radius 0.5 for the procedural alien type. A single
     * AlienModel instance serves every alien this renderer draws, which works because setupAnim
     * reloads the rig for the entity being drawn before each draw.
     */
    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.PROCEDURAL_ALIEN.get(), ctx -> new MobRenderer<ProceduralAlienEntity, AlienModel>(ctx, new AlienModel(), 0.5f) {
            // Disguise entities keyed by alien UUID, in insertion order. removeEldestEntry runs
            // after each put and drops the oldest entry once the size passes 128, so at most 128
            // disguises are kept; an evicted alien simply gets a new disguise on its next mimic
            // frame.
            private final Map<UUID, LivingEntity> mimics = new LinkedHashMap<>() {
                @Override protected boolean removeEldestEntry(Map.Entry<UUID, LivingEntity> eldest) {
                    return size() > 128;
                }
            };
            { addLayer(new RenderLayer<ProceduralAlienEntity, AlienModel>(this) {
                // Glow pass. MobRenderer runs its layers after drawing the model, so
                // getParentModel() still holds the rig as setupAnim posed it for this alien, and
                // the same geometry is drawn again with the glow texture.
                @Override
                public void render(PoseStack pose, MultiBufferSource buffer, int packedLight, ProceduralAlienEntity alien,
                                   float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                                   float netHeadYaw, float headPitch) {
                    // && binds tighter than ||, so the test reads (bioluminescent, or native parts
                    // present and luminous) and not invisible. The null check on nativeParts comes
                    // first, so luminous is only read when native parts exist.
                    if ((alien.bioluminescent() || asset(alien).rig.nativeParts != null
                            && asset(alien).rig.nativeParts.luminous) && !alien.isInvisible()) {
                        // The scope returned by NativeHybridParts.buffers is opened for the glow
                        // texture, and try-with-resources closes it as soon as the draw returns,
                        // even when the draw throws.
                        try (var glowScope = NativeHybridParts.buffers(buffer, true, asset(alien).glow)) {
                            // RenderType.eyes with a fixed packed light is used instead of the
                            // incoming packedLight, so the glow does not dim with the surrounding
                            // light level; the all-ones colour leaves the texture untinted.
                            getParentModel().renderToBuffer(pose, buffer.getBuffer(RenderType.eyes(asset(alien).glow)),
                                    15728880, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
                        }
                    }
                }
            }); }

            @Override
            protected boolean shouldShowName(ProceduralAlienEntity alien) {
                return false;
            }

            @Override
            public void render(ProceduralAlienEntity alien, float yaw, float partialTick, PoseStack pose,
                               MultiBufferSource buffer, int packedLight) {
                // A positive mimic value replaces the alien with a vanilla mob drawn in its place;
                // zero or a negative value goes straight to the alien's own model.
                if (alien.mimic() > 0) {
                    EntityType<?>[] mimicked = {EntityType.COW, EntityType.ZOMBIE, EntityType.ENDERMAN, EntityType.SPIDER, EntityType.CHICKEN};
                    // floorMod wraps mimic - 1 into the five entries: mimic 1 gives COW, 5 gives
                    // CHICKEN and 6 wraps back to COW.
                    EntityType<?> type = mimicked[Math.floorMod(alien.mimic() - 1, mimicked.length)];
                    LivingEntity disguise = mimics.get(alien.getUUID());
                    // A disguise is created on first use and recreated when the mimicked type
                    // changes. type.create can return null, in which case the check below lets the
                    // code fall through to drawing the alien's own model.
                    if (disguise == null || disguise.getType() != type) { disguise = (LivingEntity) type.create(alien.level()); mimics.put(alien.getUUID(), disguise); }
                    if (disguise != null) {
                        // tickCount is copied from the alien just below, so this test is true once
                        // per game tick and the walk animation advances once per tick even though
                        // render runs every frame.
                        if (disguise.tickCount != alien.tickCount) disguise.walkAnimation.update(alien.walkAnimation.speed(), 1.0F);
                        disguise.setInvisible(alien.isInvisible());
                        disguise.tickCount = alien.tickCount;
                        // Both current and previous rotations are copied so the disguise's
                        // renderer interpolates with partialTick exactly as the alien's own would;
                        // copying only the current values would make the disguise snap between
                        // ticks.
                        disguise.yBodyRot = alien.yBodyRot; disguise.yBodyRotO = alien.yBodyRotO;
                        disguise.yHeadRot = alien.yHeadRot; disguise.yHeadRotO = alien.yHeadRotO;
                        disguise.setYRot(yaw); disguise.xRotO = alien.xRotO; disguise.setXRot(alien.getXRot());
                        // The alien's scale goes into the disguise's SCALE attribute, so the
                        // disguise is drawn at the alien's size.
                        disguise.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.SCALE).setBaseValue(alien.getScale());
                        // The vanilla renderer for the disguise's type draws it, and the return
                        // skips the alien model, the held item and the glow layer for this frame.
                        Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(disguise)
                                .render(disguise, yaw, partialTick, pose, buffer, packedLight);
                        return;
                    }
                }
                // The alien model and the held item share this pushed pose, so the threat swell
                // scales both, and the final popPose undoes it.
                pose.pushPose();
                if (alien.swell() > 0) {
                    // The pulse stays within 3.5 percent either way. Example: swell 1 gives 1 +
                    // sin(1.4) times 0.035, about 1.034.
                    float threat = 1.0F + (float) Math.sin(alien.swell() * 1.4) * 0.035F;
                    pose.scale(threat, threat, threat);
                }
                // The colour-texture scope wraps super.render, which calls setupAnim, draws the
                // model and then runs the glow layer.
                try (var textureScope = NativeHybridParts.buffers(buffer, false, asset(alien).texture)) {
                    super.render(alien, yaw, partialTick, pose, buffer, packedLight);
                }
                // The main-hand item is drawn here rather than by an item layer. The pose is
                // turned to face the body (180 - yaw), moved 0.42 to the side and 0.9 up, both
                // times the entity scale, then scaled so the item grows with the alien.
                if (!alien.getMainHandItem().isEmpty()) {
                    pose.pushPose();
                    pose.mulPose(Axis.YP.rotationDegrees(180.0F - yaw));
                    pose.translate(-0.42 * alien.getScale(), 0.9 * alien.getScale(), 0.0);
                    pose.scale(alien.getScale(), alien.getScale(), alien.getScale());
                    Minecraft.getInstance().getItemRenderer().renderStatic(alien.getMainHandItem(),
                            ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, packedLight, OverlayTexture.NO_OVERLAY,
                            pose, buffer, alien.level(), alien.getId());
                    pose.popPose();
                }
                pose.popPose();
            }

            // This lookup also builds the asset on first use, so it can be the call that creates
            // the rig and both textures.
            @Override public ResourceLocation getTextureLocation(ProceduralAlienEntity alien) { return asset(alien).texture(); }
        });
    }

    /**
     * Returns the rig and textures for the alien's DNA identity, building them on a miss. A hit
     * refreshes the entry's recency through the access-ordered map. On a miss at 128 entries, the
     * least recently used entry is removed and its two textures released before building, so the
     * cache holds at most 128 entries and their texture pairs.
     */
    private static Asset asset(ProceduralAlienEntity alien) {
        Asset cached = ASSETS.get(alien.dnaIdentity());
        if (cached != null) return cached;
        if (ASSETS.size() >= 128) {
            // With access ordering, the first key in iteration is the one used least recently.
            var retiredKey = ASSETS.keySet().iterator().next();
            Asset retired = ASSETS.remove(retiredKey);
            Minecraft.getInstance().getTextureManager().release(retired.texture());
            Minecraft.getInstance().getTextureManager().release(retired.glow());
        }
        // Geometry is built before the textures because texture() needs the native hybrid parts,
        // when there are any, to choose the larger sheet and paint onto it.
        Rig built = build(alien);
        var textures = texture(alien, built.nativeParts);
        cached = new Asset(built, textures[0], textures[1]);
        ASSETS.put(alien.dnaIdentity(), cached);
        return cached;
    }

    /**
     * A new AlienModel is posed at the given time with no limb swing and no head turn. It is drawn
     * into the game's main buffer source at a fixed light with the cut-out, no-cull render type.
     * The pose is set on the shared cached rig, so it only holds until the next setupAnim for the
     * same DNA, which is why posing and drawing sit together here.
     */
    static void renderFar(ProceduralAlienEntity alien, PoseStack pose, float seconds) {
        AlienModel model = new AlienModel(); model.setupAnim(alien, 0, 0, seconds, 0, 0);
        var buffer = net.minecraft.client.Minecraft.getInstance().renderBuffers().bufferSource();
        try (var textureScope = NativeHybridParts.buffers(buffer, false, asset(alien).texture)) {
            model.renderToBuffer(pose, buffer.getBuffer(RenderType.entityCutoutNoCull(asset(alien).texture())), 15728880, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        }
    }

    /**
     * Draws the organism at rest inside a one-block frozen specimen: the pose starts at the block
     * corner, the body is centred in the block, shrunk so its larger extent fills 0.8 blocks, and
     * tinted ice blue.
     */
    static void renderFrozen(ProceduralAlienEntity alien, PoseStack pose, MultiBufferSource buffers, int light) {
        float[] bounds = rawPortraitBounds(alien);
        // The larger of width and height is fitted to 0.8 blocks. Example: width 1.2 and height
        // 2.0 give fit 0.4, so the body is drawn 0.8 blocks tall and 0.48 wide.
        float fit = 0.8F / Math.max(bounds[0], bounds[1]);
        // Time 0 and no limb swing: the rest pose, so the specimen never moves.
        AlienModel model = new AlienModel(); model.setupAnim(alien, 0, 0, 0, 0, 0);
        pose.pushPose();
        pose.translate(0.5, 0.5, 0.5);
        pose.scale(fit, fit, fit);
        // bounds[2] is the body centre's height after the usual living-entity flip below, so
        // subtracting it puts the centre on the block centre.
        pose.translate(0.0, -bounds[2], 0.0);
        // The flip and the 1.501 downward shift repeat the offsets rawPortraitBounds assumes when
        // it computes bounds[2], so together with the shift above they bring the body's vertical
        // centre onto the block centre.
        pose.scale(-1.0F, -1.0F, 1.0F);
        pose.translate(0.0, -1.501, 0.0);
        // The colour-texture scope stays open only for this draw call.
        try (var textureScope = NativeHybridParts.buffers(buffers, false, asset(alien).texture)) {
            model.renderToBuffer(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(asset(alien).texture())), light,
                    OverlayTexture.NO_OVERLAY, 0xFFB8E4FF);
        }
        pose.popPose();
    }

    /**
     * Turns raw bounds into world size. Every entry, the centre offset included, is multiplied by
     * the entity scale, clamped to at least 0.01 so zero or negative scales still give positive
     * sizes. Then width and height get a 12 percent margin. Example: raw width 1.0 at scale 2
     * becomes 2.0, then 2.24.
     */
    static float[] portraitBounds(ProceduralAlienEntity alien) {
        float[] local = rawPortraitBounds(alien);
        float scale = Math.max(0.01F, alien.getScale());
        for (int index = 0; index < local.length; index++) local[index] *= scale;
        // Fixed margin around width and height.
        if (local.length >= 2) {
            local[0] *= 1.12F;
            local[1] *= 1.12F;
        }
        return local;
    }

    /**
     * Measures the rig in its rest pose. Parts are reset, then either the native parts are reset
     * or the root gets the rig's model scale, and each cube's eight corners are transformed into
     * blocks. The result is {width, height, centre}. Width is twice the largest horizontal
     * distance from the vertical axis, so it does not change as the body turns. Width and height
     * are at least 0.25.
     */
    private static float[] rawPortraitBounds(ProceduralAlienEntity alien) {
        Rig rig = asset(alien).rig();
        // The reset is needed first because the cached rig is shared and still holds whatever pose
        // the last setupAnim gave it.
        rig.root.getAllParts().forEach(ModelPart::resetPose);
        if (rig.nativeParts != null) rig.nativeParts.reset();
        else rig.root.zScale = rig.root.yScale = rig.root.xScale = rig.modelScale;
        float[] extremes = {Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, 0};
        rig.root.visit(new PoseStack(), (pose, path, index, cube) -> {
            // The corner index picks one of the eight corners by its bits: bit 0 chooses min or
            // max x, bit 1 y, bit 2 z. Dividing by 16 turns model units into blocks before the
            // part's pose matrix is applied.
            for (int corner = 0; corner < 8; ++corner) {
                Vector3f v = new Vector3f(
                        (corner % 2 == 0 ? cube.minX : cube.maxX) / 16.0F,
                        ((corner & 2) == 0 ? cube.minY : cube.maxY) / 16.0F,
                        ((corner & 4) == 0 ? cube.minZ : cube.maxZ) / 16.0F).mulPosition(pose.pose());
                extremes[0] = Math.min(extremes[0], v.y);
                extremes[1] = Math.max(extremes[1], v.y);
                extremes[2] = Math.max(extremes[2], (float) Math.hypot(v.x, v.z));
            }
        });

        // The third value is 1.501 minus the midpoint of the y range. Example: y from -0.5 to 1.5
        // with a radius of 0.4 gives width 0.8, height 2.0 and centre 1.001.
        return new float[]{Math.max(0.25F, extremes[2] * 2.0F),
                Math.max(0.25F, extremes[1] - extremes[0]),
                1.501F - (extremes[0] + extremes[1]) * 0.5F};
    }

    /**
     * Adds an empty pivot at the given offset with no cubes, for other boxes and bones to hang
     * from. addOrReplaceChild replaces an existing child of the same name under the same parent,
     * which is why parts that must coexist get index or serial suffixes throughout this file.
     */
    private static PartDefinition bone(
            PartDefinition p, String n, float x, float y, float z) {
        return p.addOrReplaceChild(n, CubeListBuilder.create(), PartPose.offset(x, y, z));
    }

    // Texture offsets on the atlas are chosen per material number.
    private static PartDefinition box(
            PartDefinition p, String n, int u, float x, float y, float z,
            float w, float h, float d) {
        // Adds a child named n at the parent's origin, holding one box with its corner at (x, y,
        // z) and size w by h by d, at texture scale 0.5 on both axes. The first switch gives the u
        // offset, the second the v offset. Example: material 3 maps to (64, 64), 7 to (112, 36),
        // 11 to (64, 32), and 0 or any unlisted number to (0, 0). A second call with the same n
        // under the same parent leaves only the later box.
        return p.addOrReplaceChild(n, CubeListBuilder.create().texOffs(
                switch (u) { case 1, 3, 11 -> 64; case 4, 5, 6, 7, 8, 12, 13, 14 -> 112; default -> 0; },
                switch (u) { case 2, 3 -> 64; case 4 -> 0; case 5 -> 8;
                        case 6 -> 20; case 7 -> 36;
                        case 8 -> 52; case 9 -> 96;
                        case 10 -> 112; case 11 -> 32;
                        case 12 -> 64; case 13 -> 80;
                        case 14 -> 96; default -> 0; })
        .addBox(x, y, z, w, h, d, CubeDeformation.NONE, 0.5f, 0.5f), PartPose.ZERO);
    }


    /**
     * Collects one alien's mesh plus the names of every part setupAnim will move. Names are kept
     * because PartDefinitions only become ModelParts when finish() bakes the mesh; the names are
     * then looked up in the baked tree. The serial counter makes generated names unique across the
     * whole mesh, so lookups by name find the intended part.
     */
    private static final class Builder {
        private record Anchor(float x, float y, float z) {}

        /**
         * Name prefixes of animated parts. surface() skips any cube whose path has a segment
         * starting with one of them, so anchors land on the static body and not on heads, limbs or
         * tails that move. Because matching is by prefix, "limb" also excludes "limb3" and
         * "headX".
         */
        private static final java.util.List<String> MOVING_PARTS = java.util.List.of(
                "head", "eye", "jaw", "limb", "knee", "wing", "ear", "feeler", "whisker",
                "vertebra", "tail", "neck", "leg", "claw", "antenna", "stalkBase");

        final net.minecraft.client.model.geom.builders.MeshDefinition mesh = new net.minecraft.client.model.geom.builders.MeshDefinition();
        final AlienMorphology genes;
        final AlienVariation variant;
        final ProceduralAlienEntity entity;
        /**
         * Morphology and variation are read once here and used by head, eye, wing, chain and
         * decorate.
         */
        Builder(ProceduralAlienEntity alien) { entity = alien; genes = alien.morphology(); variant = alien.variation(); }
        /**
         * Each entry holds the upper name, the lower name, the phase and the arm flag as strings;
         * finish() parses the last two back into the Joint record.
         */
        final List<String[]> joints = new ArrayList<>();
        final List<String> heads = new ArrayList<>(), jaws = new ArrayList<>(), wings = new ArrayList<>();
        final List<String> lids = new ArrayList<>(), ears = new ArrayList<>(), feelers = new ArrayList<>(), frills = new ArrayList<>();
        final List<String> pouches = new ArrayList<>();
        final List<List<String>> chains = new ArrayList<>();
        /**
         * The first head built by head(), or a head set directly by a plan builder, which
         * overwrites it. Trait organs that belong on the face attach here, falling back to the
         * torso when it is still null.
         */
        PartDefinition cheekAnchor;
        int serial;
        /**
         * Cached surface boxes per part definition, keyed by object identity, so two definitions
         * that compare equal still get separate entries.
         */
        final Map<PartDefinition, java.util.List<net.minecraft.world.phys.AABB>> surfaces = new IdentityHashMap<>();

        /**
         * Bakes the given part as it stands at the first call and returns the axis-aligned boxes
         * of its static cubes, in that part's own frame and in model units. The cache is never
         * refreshed, so boxes added to the part afterwards are not seen by later anchors.
         * traitFeatures calls this first, so trait parts and ornaments are placed against the bare
         * body rather than against each other.
         */
        java.util.List<net.minecraft.world.phys.AABB> surface(PartDefinition torso) {
            return surfaces.computeIfAbsent(torso, part -> {
                // The baked part's own offset is zeroed so the boxes come out relative to its
                // origin, the same frame as the offsets later passed to bone(torso, ...).
                ModelPart baked = part.bake(256, 256); baked.setInitialPose(PartPose.ZERO); baked.resetPose();
                java.util.ArrayList<net.minecraft.world.phys.AABB> boxes = new java.util.ArrayList<>();
                baked.visit(new PoseStack(), (stack, path, cubeIndex, cube) -> {
                    // Returning from the visitor skips only this cube; the visit continues with
                    // the next one.
                    for (String segment : path.split("/")) for (String moving : MOVING_PARTS) if (segment.startsWith(moving)) return;
                    float[] bounds = {Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY,
                            Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY};
                    for (int corner = 0; corner < 8; corner++) {
                        Vector3f point = new Vector3f(
                                (corner % 2 == 0 ? cube.minX : cube.maxX) / 16.0F,
                                ((corner & 2) == 0 ? cube.minY : cube.maxY) / 16.0F,
                                ((corner & 4) == 0 ? cube.minZ : cube.maxZ) / 16.0F)
                                .mulPosition(stack.pose()).mul(16.0F);
                        bounds[0] = Math.min(bounds[0], point.x); bounds[1] = Math.min(bounds[1], point.y); bounds[2] = Math.min(bounds[2], point.z);
                        bounds[3] = Math.max(bounds[3], point.x); bounds[4] = Math.max(bounds[4], point.y); bounds[5] = Math.max(bounds[5], point.z);
                    }

                    // A rotated cube becomes the axis-aligned box around its eight transformed
                    // corners.
                    boxes.add(new net.minecraft.world.phys.AABB(bounds[0], bounds[1], bounds[2], bounds[3], bounds[4], bounds[5]));
                });
                return java.util.List.copyOf(boxes);
            });
        }

        /**
         * Moves a requested point onto the nearest static surface box of the part. Each box clamps
         * the point inside itself with a 0.02 inset and keeps the closest result. Example: box x
         * -3..3, y -2..2, z -4..4 and request (5, 0, 0) clamp to (2.98, 0, 0) at squared distance
         * 4.08. With top set, y becomes the box top plus 0.10, since y grows downward, and only
         * horizontal distance counts.
         */
        Anchor anchor(PartDefinition torso, float x, float y, float z, boolean top) {
            Anchor best = new Anchor(x, y, z); double bestDistance = Double.POSITIVE_INFINITY, bestHeight = Double.POSITIVE_INFINITY;
            for (net.minecraft.world.phys.AABB box : surface(torso)) {
                // Math.max keeps the upper bound at or above the lower one for boxes thinner than
                // 0.04, where Math.clamp would otherwise throw because its minimum would exceed
                // its maximum.
                float cx = (float) Math.clamp(x, box.minX + 0.02, Math.max(box.minX + 0.02, box.maxX - 0.02));
                float cz = (float) Math.clamp(z, box.minZ + 0.02, Math.max(box.minZ + 0.02, box.maxZ - 0.02));
                float cy = top ? (float) box.minY + 0.10F : (float) Math.clamp(y, box.minY + 0.02, Math.max(box.minY + 0.02, box.maxY - 0.02));
                double distance = (cx - x) * (cx - x) + (cz - z) * (cz - z) + (top ? 0.0F : (cy - y) * (cy - y));
                // Distances within 1e-5 of the best count as ties, and a tie goes to the smaller
                // y, the higher of the two spots.
                if (distance < bestDistance - 1.0E-5 || Math.abs(distance - bestDistance) < 1.0E-5 && cy < bestHeight) {
                    best = new Anchor(cx, cy, cz); bestDistance = distance; bestHeight = cy;
                }
            }
            // With no surface boxes, the requested point comes back unchanged.
            return best;
        }

        /**
         * Appends the running serial, so consecutive calls give names such as head0, jaw1 and
         * ear2, and no two generated names repeat within a mesh.
         */
        String name(String n) { return n + serial++; }
        /**
         * Builds one head under a new bone and registers it, its jaw and its ears for animation.
         * The skull shape comes from genes.skull() and the mouth from genes.jaw() capped at 4,
         * whatever values were passed. Eyes, horns, antennae, whiskers, tusks and crests follow
         * the counts and the features record. Returns the head bone so callers can add parts to
         * it.
         */
        PartDefinition head(PartDefinition parent, float x, float y, float z, float scale,
                            int eyes, int horns, int mouth, boolean armoured, int shape,
                            int antennae, AlienAnatomy.Features features, int rearEyes) {
            String name = name("head");
            PartDefinition p = bone(parent, name, x, y, z);
            heads.add(name);
            if (cheekAnchor == null) cheekAnchor = p;
            // The facial variation grows the head: facial 0 gives 0.82 times the scale, facial 4
            // gives 1.0 times.
            scale *= 0.82F + variant.facial() * 0.045F;
            shape = genes.skull();
            mouth = Math.min(4, genes.jaw());
            // w and h are half-extents used by every head part below. Example at scale 1: shape 2
            // gives w 4.1 and h 2.9; shape 4 gives w 3.3 times 1.25, 4.125; shape 6 keeps w 3.3
            // and gives h 3.6 times 0.72, 2.592.
            float w = (shape == 1 ? 2.7F : shape == 2 ? 4.1F : 3.3F) * scale
                    * (shape == 4 ? 1.25F : shape == 5 ? 0.72F : 1.0F);
            float h = (shape == 2 ? 2.9F : shape == 3 ? 4.3F : 3.6F) * scale
                    * (shape == 6 ? 0.72F : shape == 7 ? 1.15F : 1.0F);
            box(p, "cranium", 1, -w, -h, -2.2F * scale, w * 2, h * 1.45F, 3.8F * scale);
            if (shape == 4) {
                for (int i = 0; i < 3; i++) box(p, "templeLobe" + i, 0, -w * (1.0F - i * 0.16F),
                        -h - 1.0F - i * 0.65F, 0.0F, w * 2.0F * (1.0F - i * 0.16F), 1.5F, 2.4F * scale);
            }
            if (shape == 6) {
                for (int side : new int[]{-1, 1}) box(p, "hammerLobe" + side, 0,
                        side < 0 ? -w - 2.0F : w - 1.0F, -h * 0.8F, -1.0F, 3.0F, h * 0.8F, 2.0F);
            }
            box(p, "crown", armoured ? 2 : 1, -w * 0.78F, -h - 0.65F * scale, -1.8F * scale, w * 1.56F, 1.5F * scale, 3.1F * scale);
            box(p, "occiput", 1, -w * 0.7F, -h * 0.72F, 1.2F * scale, w * 1.4F, h * 1.15F, (shape == 3 ? 3.2F : 1.5F) * scale);
            box(p, "cheekL", 1, -w - 0.2F, -h * 0.3F, -2.9F * scale, 1.2F * scale, h * 0.85F, 2.6F * scale);
            box(p, "cheekR", 1, w - 1.0F * scale, -h * 0.3F, -2.9F * scale, 1.2F * scale, h * 0.85F, 2.6F * scale);
            box(p, "brow", armoured ? 2 : 1, -w - 0.2F, -h - 0.2F, -3.0F * scale, w * 2 + 0.4F, 0.85F * scale, 1.0F * scale);
            int eyeIndex = 0;
            // Eye offsets from AlienAnatomy.frontEyes are scaled by the head's half-width, and
            // each eye's height is -h times 0.5 plus eye.y times h times 0.7.
            for (AlienAnatomy.Eye eye : AlienAnatomy.frontEyes(eyes)) {
                float ey = -h * 0.5F + eye.y() * h * 0.7F;
                // With genes.eyes() at 5, off-centre eyes move to the skull sides and turn a
                // quarter turn outward, while a centred eye stays on the face.
                if (genes.eyes() == 5 && eye.x() != 0.0F) {
                    eye(p, "eye" + eyeIndex++, Math.signum(eye.x()) * (w + 0.15F), ey, -1.1F * scale,
                            scale * (eyes > 6 ? 0.65F : 0.88F), -Math.signum(eye.x()) * (float) Math.PI / 2.0F);
                    continue;
                }
                eye(p, "eye" + eyeIndex++, eye.x() * w, ey, -2.8F * scale, scale * (eyes > 6 ? 0.68F : 0.9F), 0.0F);
            }
            // The first rear eye goes left and any later one right, both placed behind the skull
            // and turned half a turn to face backward. They sit deeper for shape 3, whose occiput
            // box is longer.
            for (int i = 0; i < rearEyes; i++) {
                eye(p, "rearEye" + i, (i == 0 ? -1 : 1) * w * 0.42F, -h * 0.3F,
                        (shape == 3 ? 4.48F : 2.78F) * scale, scale * 0.72F, (float) Math.PI);
            }
            PartDefinition muzzle = bone(p, "muzzle", 0.0F, h * 0.4F, -2.1F * scale);
            box(muzzle, "bridge", 1, -1.8F * scale, -1.0F * scale, -1.9F * scale, 3.6F * scale, 1.4F * scale, 2.6F * scale);
            for (int side : new int[]{-1, 1}) box(muzzle, "nostril" + side, 5,
                    side * 0.85F * scale - 0.22F, -0.55F * scale, -2.04F * scale, 0.44F * scale, 0.3F * scale, 0.24F * scale);
            // The jaw is registered so setupAnim opens it slightly and chews, and teeth and tongue
            // hang on it so they move with it.
            String jawName = name("jaw");
            PartDefinition jaw = bone(p, jawName, 0.0F, h * 0.47F, -1.0F * scale);
            jaws.add(jawName);
            box(jaw, "chin", 1, -1.8F * scale, 0.0F, -2.9F * scale, 3.6F * scale, 1.1F * scale, 3.2F * scale);
            box(jaw, "mouth", 6, -1.5F * scale, -0.35F * scale, -2.96F * scale, 3.0F * scale, 0.5F * scale, 0.35F * scale);
            // dentition 0 gives no teeth, 2 or 3 give two, 6 gives eight, and any other value
            // gives four.
            int toothCount = genes.dentition() == 0 ? 0
                    : genes.dentition() == 2 || genes.dentition() == 3 ? 2
                    : genes.dentition() == 6 ? 8 : 4;
            for (int i = 0; i < toothCount; i++) {
                // Teeth spread evenly from -1.3 to +1.3 times the scale; Math.max keeps the
                // divisor at least 1. Example: four teeth at scale 1 sit at -1.3, -0.43, 0.43 and
                // 1.3.
                float tx = (-1.3F + i * 2.6F / Math.max(1, toothCount - 1)) * scale;
                float len = (genes.dentition() == 3 ? 1.9F : genes.dentition() == 2 ? 1.3F : 0.65F) * scale;
                box(jaw, "tooth" + i, 7, tx - 0.16F * scale, -len, -2.95F * scale,
                        0.32F * scale, len + 0.15F, 0.42F * scale);
            }
            if (genes.tongue() > 0) {
                box(jaw, "tongue", 6, -0.25F * scale, -0.15F * scale, -5.0F * scale, 0.5F * scale, 0.22F * scale, 2.5F * scale);
                if (genes.tongue() == 2) for (int side : new int[]{-1, 1}) {
                    box(jaw, "fork" + side, 6, side < 0 ? -0.6F * scale : 0.15F * scale,
                            -0.15F * scale, -5.7F * scale, 0.42F * scale, 0.2F * scale, 1.0F * scale);
                }
            }
            // Jaw genes 5 and 6 get a three-tier beak on the muzzle, each tier narrower and
            // further forward.
            if (genes.jaw() == 5 || genes.jaw() == 6) for (int i = 0; i < 3; i++) {
                box(muzzle, "beak" + i, 7, -(1.5F - i * 0.4F) * scale, (-0.5F + i * 0.2F) * scale,
                        (-2.4F - i * 0.8F) * scale, (3.0F - i * 0.8F) * scale, (1.2F - i * 0.25F) * scale, 1.0F * scale);
            }
            if (genes.jaw() == 7) {
                box(muzzle, "broadBill", 1, -2.6F * scale, -0.5F * scale, -4.0F * scale,
                        5.2F * scale, 0.65F * scale, 2.8F * scale);
            }
            if (genes.muzzle() == 4) {
                box(muzzle, "noseHorn", 7, -0.35F, -2.0F * scale, -3.2F * scale, 0.7F, 1.8F * scale, 0.8F);
            }
            if (genes.ear() == 4) {
                for (int side : new int[]{-1, 1}) for (int j = 0; j < 4; j++) {
                    box(p, "templeFeather" + side + "_" + j, 3,
                            side < 0 ? -w - 2.5F : w, -h + j * 0.7F, 1.0F, 2.5F, 0.5F, 1.3F);
                }
            }
            // Mouth type 1 hangs a mandible bone on each side of the jaw, so the mandibles move
            // with it.
            if (mouth == 1) for (int side : new int[]{-1, 1}) {
                PartDefinition mandible = bone(jaw, "mandible" + side, side * 1.7F * scale, 0.0F, -2.2F * scale);
                box(mandible, "blade", 2, -0.35F * scale, -0.4F * scale, -2.4F * scale, 0.7F * scale, 0.8F * scale, 2.7F * scale);
                box(mandible, "hook", 7, side < 0 ? 0 : -0.75F * scale, -0.35F * scale, -2.65F * scale, 0.8F * scale, 0.7F * scale, 0.65F * scale);
            }
            if (mouth == 2 || mouth == 4) {
                box(muzzle, "snout", 1, -0.8F * scale, -0.8F * scale, -3.4F * scale, 1.6F * scale, 1.2F * scale, 2.0F * scale);
                box(muzzle, "opening", 6, -0.55F * scale, -0.6F * scale, -3.55F * scale, 1.1F * scale, 0.8F * scale, 0.2F * scale);
            }
            // Both ears are registered so setupAnim twitches them. genes.ear() modulo 4 picks the
            // shape: base and inner for 0, long lobe for 1, three fan blades for 2, a slit for 3.
            // Whiskers and tusks come per side in the same pass.
            for (int side : new int[]{-1, 1}) {
                String earName = name("ear");
                PartDefinition ear = bone(p, earName, side * w, -h * 0.3F, 1.1F * scale);
                ears.add(earName);
                // ear() value 4 also passes this test (4 modulo 4 is 0), so it gets the base ear
                // as well as the temple feathers above.
                if (genes.ear() % 4 == 0) {
                    box(ear, "base", 1, side < 0 ? -1.6F * scale : 0, -1.3F * scale, -0.5F * scale, 1.6F * scale, 3.1F * scale, 1.0F * scale);
                    box(ear, "inner", 3, side < 0 ? -1.4F * scale : 0.2F, -0.9F * scale, -0.65F * scale, 1.2F * scale, 2.4F * scale, 0.3F * scale);
                } else if (genes.ear() % 4 == 1) {
                    box(ear, "longLobe", 1, side < 0 ? -1.3F * scale : 0, -0.3F * scale, 0, 1.3F * scale, 4.2F * scale, 0.7F * scale);
                } else if (genes.ear() % 4 == 2) {
                    for (int j = 0; j < 3; j++) box(ear, "fan" + j, 3,
                            side < 0 ? -(2.2F - j * 0.4F) * scale : 0, (-1.8F + j * 0.9F) * scale, -0.2F * scale,
                            (2.2F - j * 0.4F) * scale, 0.65F * scale, 1.2F * scale);
                } else {
                    box(ear, "earSlit", 6, -0.12F, -1.1F, -0.15F, 0.24F, 1.8F, 0.3F);
                }
                // Two whisker bones per side hang on the muzzle, the second 0.65 times the scale
                // lower than the first.
                if (features.whiskers()) for (int j = 0; j < 2; j++) {
                    PartDefinition feeler = bone(muzzle, "whisker" + side + "_" + j,
                            side * 1.3F * scale, 0.2F * scale, -1.5F * scale);
                    box(feeler, "filament", 7, side < 0 ? -3.1F * scale : 0, j * 0.65F * scale,
                            -0.14F, 3.1F * scale, 0.24F, 0.28F);
                }
                if (features.tusks()) {
                    box(jaw, "tusk" + side, 7, side * 1.25F * scale - 0.22F, -2.0F * scale, -3.0F * scale,
                            0.44F * scale, 2.3F * scale, 0.6F * scale);
                }
            }
            for (int i = 0; i < horns; i++) {
                // Horns spread across the brow: one horn sits centred, more spread over 1.7 times
                // w. Example: three horns sit at -0.85w, 0 and +0.85w.
                float hx = horns == 1 ? 0.0F : (i / (float) (horns - 1) - 0.5F) * w * 1.7F;
                PartDefinition horn = bone(p, "horn" + i, hx, -h, 1.0F);
                box(horn, "base", 2, -0.55F, -1.4F, -0.6F, 1.1F, 1.5F, 1.2F);
                box(horn, "point", 7, -0.25F, -3.3F, 0.1F, 0.5F, 2.1F, 0.7F);
            }
            for (int i = 0; i < antennae; i++) {
                // A single antenna, or the third of three, is centred; otherwise even indices go
                // left and odd ones right.
                float side = antennae == 1 || i == 2 ? 0.0F : (i % 2 == 0 ? -1.0F : 1.0F);
                float ax = side * w * 0.58F;
                float az = (features.antennaStyle() == 2 ? 1.7F : -0.3F) * scale + (i == 2 ? 1.0F * scale : 0.0F);
                String antennaName = name("antenna");
                feelers.add(antennaName);
                // Antenna style 1 tilts the stalk back and other styles tilt it forward, while the
                // roll leans side antennae outward. Antennae are registered as feelers so
                // setupAnim sways them.
                PartDefinition stalk = p.addOrReplaceChild(antennaName, CubeListBuilder.create(),
                        PartPose.offsetAndRotation(ax, -h, az, features.antennaStyle() == 1 ? -0.45F : 0.22F, 0.0F, -side * 0.45F));
                float length = (features.antennaStyle() == 2 ? 1.7F : 3.6F) * scale;
                box(stalk, "stalk", 2, -0.15F, -length, -0.15F, 0.3F, length + 0.3F, 0.3F);
                if (features.antennaStyle() == 0) box(stalk, "bulb", 4, -0.35F, -length - 0.4F, -0.35F, 0.7F, 0.7F, 0.7F);
                if (features.antennaStyle() == 3) for (int j = 0; j < 3; j++)
                    box(stalk, "branch" + j, 1, -1.0F, -length + j * 0.6F, -0.1F, 2.0F, 0.2F, 0.2F);
            }
            // Crest 1 is a row of four fins shrinking toward the back, crest 2 three widening bars
            // across the crown, crest 3 one bony ridge.
            if (features.crest() == 1) for (int j = 0; j < 4; j++) {
                box(p, "crest" + j, 2, -0.38F, -h - (2.6F - j * 0.4F) * scale, (-0.8F + j * 0.85F) * scale,
                        0.76F, (3.0F - j * 0.4F) * scale, 0.9F * scale);
            }
            if (features.crest() == 2) for (int j = 0; j < 3; j++) {
                box(p, "crownFan" + j, 3, -w - 0.9F + j * 0.6F, -h - (j + 1) * 0.6F,
                        1.6F * scale, w * 2 + 1.8F - j * 1.2F, 0.6F, 0.5F);
            }
            if (features.crest() == 3) {
                box(p, "bonyCrest", 7, -w * 0.55F, -h - 1.1F, -1.9F * scale, w * 1.1F, 1.5F, 1.1F);
            }
            return p;
        }

        /**
         * Builds one eye on a socket bone turned by yaw about the vertical axis. Rim, iris and
         * pupil sit further forward (more negative z) in that order, so each front layer shows
         * over the one behind, and an eyelid is added last. genes.eyes() and genes.pupils() set
         * proportions and extras, while size scales everything.
         */
        void eye(PartDefinition parent, String name, float x, float y, float z, float size, float yaw) {
            PartDefinition socket = parent.addOrReplaceChild(name, CubeListBuilder.create(),
                    PartPose.offsetAndRotation(x, y, z, 0.0F, yaw, 0.0F));
            // eyes 1 gives a wide, flat eye (1.9 by 0.8), 2 a tall narrow one (1.0 by 1.6), and
            // any other value 1.5 by 1.2.
            float ew = genes.eyes() == 1 ? 1.9F : genes.eyes() == 2 ? 1.0F : 1.5F;
            float eh = genes.eyes() == 1 ? 0.8F : genes.eyes() == 2 ? 1.6F : 1.2F;
            if (genes.eyes() == 3) box(socket, "stalk", 0, -0.16F, -1.2F, -0.3F, 0.32F, 1.6F, 0.4F);
            box(socket, "rim", 2, -ew * 0.5F * size, -eh * 0.5F * size, -0.28F * size, ew * size, eh * size, 0.55F * size);
            box(socket, "iris", 4, -ew * 0.4F * size, -eh * 0.4F * size, -0.6F * size, ew * 0.8F * size, eh * 0.8F * size, 0.45F * size);
            float pw = genes.pupils() == 1 ? 0.8F : genes.pupils() == 2 ? 0.55F : 0.28F;
            float ph = genes.pupils() == 1 ? 0.2F : genes.pupils() == 2 ? 0.55F : 0.68F;
            // Compound eyes (eyes 4) get a three-by-two grid of facets in place of a pupil. Pupils
            // 4 draws no pupil at all, and pupils 3 adds a horizontal bar across the pupil.
            if (genes.eyes() == 4) for (int u = 0; u < 3; u++) for (int v = 0; v < 2; v++)
                box(socket, "facet" + u + v, 5, (-0.55F + u * 0.4F) * size, (-0.35F + v * 0.45F) * size,
                        -0.85F * size, 0.22F * size, 0.22F * size, 0.2F * size);
            else if (genes.pupils() != 4) box(socket, "pupil", 5, -pw * 0.5F * size, -ph * 0.5F * size, -0.84F * size, pw * size, ph * size, 0.3F * size);
            if (genes.pupils() == 3) box(socket, "crossPupil", 5, -0.4F * size, -0.1F * size, -0.86F * size, 0.8F * size, 0.2F * size, 0.2F * size);
            if (genes.eyes() == 6) for (int i = 0; i < 3; i++) box(socket, "lash" + i, 2, (-0.6F + i * 0.5F) * size, -eh * 0.65F * size, -0.7F * size, 0.12F * size, 0.45F * size, 0.2F * size);
            eyelid(socket, ew * size, eh * size, -1.01F * size);
        }

        /**
         * The lid's pivot sits at the eye's top edge and its box hangs down 1.1 times the eye
         * height. setupAnim sets the lid's y scale to the blink amount, so a small value collapses
         * the lid toward the top edge and leaves the eye open, while values near 1 cover it.
         */
        void eyelid(PartDefinition socket, float width, float height, float z) {
            String id = name("lid");
            PartDefinition lid = bone(socket, id, 0, -height * 0.55F, z);
            box(lid, "skin", 1, -width * .55F, 0, -.03F, width * 1.1F, height * 1.1F, .13F);
            lids.add(id);
        }
        /**
         * A fixed-size eye for plan-specific heads. A compound eye is just a faceted white plate,
         * while a simple one gets an iris and a pupil in front. The lid is added either way and is
         * animated like the others.
         */
        void simpleEye(PartDefinition head, int side, float width, float height, float depth, boolean compound) {
            PartDefinition eye = bone(head, name("eye"), side * width, -height, depth);
            box(eye, "white", compound ? 5 : 8, -0.9F, -0.8F, -0.05F, 1.8F, 1.6F, 0.22F);
            if (!compound) {
                box(eye, "iris", 4, -0.48F, -0.6F, -0.25F, 0.96F, 1.25F, 0.22F);
                box(eye, "pupil", 5, -0.23F, -0.45F, -0.45F, 0.46F, 0.95F, 0.12F);
            }
            eyelid(eye, 1.8F, 1.6F, -0.64F);
        }
        /**
         * A two-box ear whose inner box sits slightly in front of the outer one. It is registered
         * in ears, so it twitches like head-built ears.
         */
        void ear(PartDefinition head, int side, float x, float y, float z, float w, float h, float d) {
            String id = name("ear");
            PartDefinition ear = bone(head, id, x, y, z);
            box(ear, "outer", 1, -w / 2, -h, -d / 2, w, h, d);
            box(ear, "inner", 3, -w * .29F, -h * .85F, -d * .55F, w * .58F, h * .65F, .18F);
            ears.add(id);
        }
        /**
         * Adds one two-segment limb to the given parent, anchored onto its surface, and registers
         * it as a Joint. The Limbs donor family picks the foot type, body plans 62 and 64 bend or
         * splay the joints, and traits add claws or webbing. index sets the gait phase, so callers
         * pass left and right of a pair as consecutive indices.
         */
        void limb(PartDefinition torso, float x, float y, float z, float upperLength, float lowerLength,
                  float width, int side, boolean arm, int index) {
            // The donor family is read from the Phenotype module Limbs; a family name that matches
            // no enum constant gives ALIEN, and the alien's own hand gene is used.
            VanillaGenes.Family donor = family(entity.labGenome().getCompound("Phenotype"), "Limbs");
            int hands = switch (donor) {
                case BIRD, PARROT, DRAGON -> 1;
                case SPIDER, SILVERFISH, BEE -> 5;
                case ALIEN -> genes.hands();
                case TURTLE, FROG, AXOLOTL -> 4;
                case BOVINE, PIG, SHEEP, HORSE, CAMEL, GOAT, HOGLIN, SNIFFER, STRIDER -> 3;
                default -> 0;
            };
            // Digits come from the gene for ALIEN donors; bee and spider donors get two, and
            // everything else three.
            int digits = donor == VanillaGenes.Family.ALIEN ? genes.digits()
                    : donor == VanillaGenes.Family.BEE || donor == VanillaGenes.Family.SPIDER ? 2 : 3;
            // The requested hip point is moved onto the nearest static body box, so legs start at
            // the body's surface even when the given x lies outside it.
            Anchor socket = anchor(torso, x, y, z, false);
            String n = name("limb");
            String k = name("knee");
            // For body plan 64, limbs from index 2 up start bent: the upper segment pitches 0.9
            // radians and the lower -1.6, folding the hind legs.
            float joint = entity.bodyPlan() == 64 && index >= 2 ? 0.9F : 0.0F;
            // Plan 62 rolls the upper segment outward by 0.8 radians per side and the lower back
            // by 0.85, giving splayed, spider-like legs.
            PartDefinition upper = torso.addOrReplaceChild(n, CubeListBuilder.create(),
                    PartPose.offsetAndRotation(socket.x, socket.y, socket.z, joint, 0F,
                            entity.bodyPlan() == 62 ? side * -0.8F : 0F));
            box(upper, "muscle", 11, -width / 2F, 0F, -width / 2F, width, upperLength, width);
            box(upper, "joint", 2, -width * 0.6F, -width * 0.3F, -width * 0.6F,
                    width * 1.2F, width * 0.85F, width * 1.2F);
            // The lower segment's pivot sits at the end of the upper one, so rotating the upper
            // carries the lower with it.
            PartDefinition lower = upper.addOrReplaceChild(k, CubeListBuilder.create(),
                    PartPose.offsetAndRotation(0F, upperLength, 0F, entity.bodyPlan() == 64 && index >= 2 ? -1.6F : 0F, 0F,
                            entity.bodyPlan() == 62 ? side * 0.85F : 0F));
            box(lower, "shin", 11, -width * 0.38F, 0F, -width * 0.38F, width * 0.76F, lowerLength, width * 0.76F);
            box(lower, "guard", 11, -width * 0.42F, lowerLength * 0.18F, -width * 0.56F,
                    width * 0.84F, lowerLength * 0.55F, width * 0.28F);
            // The foot bone is named end. finish() looks for /end in cube paths to find feet when
            // it grounds the rig.
            PartDefinition foot = bone(lower, "end", 0F, lowerLength, 0F);
            box(foot, arm ? "palm" : "foot", 11, -width * 0.62F, -0.65F, -width * 0.9F,
                    width * 1.24F, 1F, width * 1.7F);
            if (entity.behaviour().has(AlienTraits.Trait.HOOKED_CLAWS)) {
                for (int claw = 0; claw < 3; claw++) {
                    float xx = (claw - 1) * width * 0.42F;
                    box(foot, "hookBase" + claw, 7, xx - width * 0.12F, -0.2F, -width * 1.6F,
                            width * 0.24F, 0.4F, width * 1.2F);
                    box(foot, "hookTip" + claw, 7, xx - width * 0.12F, -0.2F, -width * 2.3F,
                            width * 0.24F, 0.85F, width * 0.25F);
                }
            }
            if (entity.behaviour().has(AlienTraits.Trait.PALMATE_FEET)) {
                box(foot, "toeMembrane", 3, -width * 1.1F, -0.2F, -width * 2.1F,
                        width * 2.2F, 0.25F, width * 2.0F);
                for (int toe = 0; toe < 4; toe++) {
                    box(foot, "webRay" + toe, 1, ((toe - 1.5F) * width * 0.55F) - 0.08F, -0.28F,
                            -width * 2.15F, 0.16F, 0.25F, width * 2.0F);
                }
            }
            // The hands code picks the foot: 2 pincers, 3 hoof, 4 web; any other value gets
            // digits, with claws for 1 (whose digits also use the claw material) and 5.
            if (hands == 2) {
                for (int side2 : new int[]{-1, 1}) {
                    box(foot, "pincer" + side2, 2, side2 * width * 0.5F - width * 0.2F, -0.4F,
                            -width * 1.8F, width * 0.4F, 0.8F, width * 1.2F);
                    box(foot, "pincerHook" + side2, 7, side2 < 0 ? -width * 0.5F : 0F, -0.35F,
                            -width * 1.9F, width * 0.5F, 0.7F, width * 0.25F);
                }
            } else if (hands == 3) {
                box(foot, "hoof", 2, -width * 0.68F, -0.4F, -width * 1.4F, width * 1.36F, 0.9F, width * 1.6F);
            } else if (hands == 4) {
                box(foot, "web", 3, -width * 0.8F, -0.2F, -width * 1.9F, width * 1.6F, 0.25F, width * 1.5F);
            } else {
                for (int i = 0; i < digits; i++) {
                    // Digits spread from -0.55 to +0.55 times the width. Example: three digits sit
                    // at -0.55, 0 and +0.55 times the width.
                    float dx = (-0.55F + i * 1.1F / (digits - 1)) * width;
                    int material = hands == 1 ? 7 : 0;
                    box(foot, "digit" + i, material, dx - width * 0.1F, -0.35F, -width * 1.6F,
                            width * 0.2F, 0.6F, width * 0.85F);
                    if (hands == 1 || hands == 5) {
                        box(foot, "claw" + i, 7, dx - width * 0.07F, -0.18F, -width * 2.0F,
                                width * 0.14F, 0.3F, width * 0.5F);
                    }
                }
            }
            if (genes.limbShape() == 1) {
                box(lower, "elbowFin", 3, side < 0 ? -width * 1.5F : width * 0.3F, 0F, 0F,
                        width * 1.2F, lowerLength * 0.7F, 0.3F);
            }
            if (genes.limbShape() == 2) {
                box(upper, "armourRidge", 2, -width * 0.7F, upperLength * 0.15F, -width * 0.7F,
                        width * 1.4F, upperLength * 0.45F, width * 0.4F);
            }
            if (genes.limbShape() == 3) {
                box(lower, "heelSpur", 7, -0.3F, lowerLength * 0.7F, width * 0.3F, 0.6F, 1F, 1.6F);
            }
            // phase = index modulo 2 times pi plus index halved times 0.6. Example: index 0 gives
            // 0, index 1 gives pi, index 2 gives 0.6 and index 3 gives pi + 0.6, so left and right
            // of a pair swing opposite and each pair lags the one before by 0.6 radians.
            joints.add(new String[]{n, k,
                    Double.toString(index % 2 * Math.PI + index / 2 * 0.6), Boolean.toString(arm)});
        }

        /**
         * Adds one wing bone registered for flapping. The arm box uses the given length, and the
         * panels then use that length times the limb-length variation. The wing gene picks the
         * panel count, the span taper and extras.
         */
        void wing(PartDefinition parent, int side, float x, float y, float z, float length) {
            String n = name("wing");
            PartDefinition p = bone(parent, n, x, y, z);
            wings.add(n);
            box(p, "arm", 3, side < 0 ? -length : 0F, -0.55F, 0F, length, 1.1F, 1.3F);
            length *= variant.limbLength();
            int kind = genes.wings();
            // Wing kind 1 gets eight panels, every other kind four; each finger sits at the outer
            // edge of its panel.
            for (int i = 0; i < (kind == 1 ? 8 : 4); i++) {
                int panels = kind == 1 ? 8 : 4;
                float at = (i + 1) * length / panels;
                // Kind 2 keeps a constant span of 5; otherwise span starts at 8 and shrinks per
                // panel by 0.65 for kind 1 or 1.6 for others. Example: kind 0, panel 3 gives 8 -
                // 4.8 = 3.2.
                float span = kind == 2 ? 5F : 8F - i * (kind == 1 ? 0.65F : 1.6F);
                box(p, "finger" + i, kind == 1 ? 0 : 2, side < 0 ? -at - 0.2F : at, -0.25F,
                        -i * 0.25F, 0.4F, 0.5F, span);
                box(p, "membrane" + i, 10, side < 0 ? -at : at - length / panels, 0F, 0.5F,
                        length / panels, 0.18F, span - 0.7F);
                if (kind == 1 || kind == 4) {
                    box(p, "featherTip" + i, 1, side < 0 ? -at + 0.1F : at - length / panels + 0.1F,
                            0.08F, span - 0.5F, Math.max(0.3F, length / panels - 0.2F), 0.2F, 2.3F);
                }
                if (kind == 3) {
                    box(p, "ribbon" + i, 3, side < 0 ? -at : at, -0.1F, span - 0.2F, 0.35F, 0.25F, 4 + i);
                }
            }
        }

        /**
         * Builds a chain of count segments, each the child of the previous, and registers their
         * names as one Tendril. The first segment sits at (x, y, z), and later ones step down in y
         * when downward or back in z otherwise. Horizontal chains get ridges and a tail-tip
         * ornament. Returns the last segment so callers can hang a tip on it.
         */
        PartDefinition chain(PartDefinition parent, float x, float y, float z, int count,
                             float width, float step, boolean downward) {
            List<String> names = new ArrayList<>();
            PartDefinition p = parent;
            for (int i = 0; i < count; i++) {
                String n = name("vertebra");
                PartDefinition previous = p;
                p = bone(p, n, i == 0 ? x : 0F, i == 0 ? y : downward ? step : 0F,
                        i == 0 ? z : downward ? 0F : step);
                // For body plans 42 and 61, each horizontal segment is re-added under the same
                // name with a pitch, which replaces the plain bone just created. The offsets add
                // up into a curl: plan 61 uses 0.25 for the first two segments and 0.5 after, plan
                // 42 uses 0.3 and 0.43.
                if ((entity.bodyPlan() == 42 || entity.bodyPlan() == 61) && !downward) {
                    p = previous.addOrReplaceChild(n, CubeListBuilder.create(), PartPose.offsetAndRotation(
                            i == 0 ? x : 0F, i == 0 ? y : 0F, i == 0 ? z : step,
                            entity.bodyPlan() == 61 ? i < 2 ? 0.25F : 0.5F : i < 2 ? 0.3F : 0.43F, 0F, 0F
                    ));
                }
                names.add(n);
                // Segments taper toward the tip. Example: count 4 with width 1.2 gives half-widths
                // 1.2, 0.975, 0.75 and 0.525.
                float w = width * (1F - i * 0.75F / count);
                if (downward) {
                    box(p, "flesh", 11, -w, -step * 0.2F, -w, w * 2F, step * 1.25F, w * 2F);
                } else {
                    box(p, "flesh", 3, -w, -w, -step * 0.2F, w * 2F, w * 2F, step * 1.25F);
                }
                if (!downward && i % 2 == 0) {
                    box(p, "ridge", 2, -w * 0.7F, -w - 1F, -0.3F, w * 1.4F, 1.4F, step * 0.65F);
                }
            }
            // Only horizontal chains get a tip shape from genes.tail(): club, twin flukes, five
            // plumes, venom bulb with stinger, spade or a row of suckers; any other value adds
            // nothing.
            if (!downward) {
                switch (genes.tail()) {
                    case 1 -> box(p, "tailClub", 2, -width, -width, 0F, width * 2F, width * 2F, step * 1.2F);
                    case 2 -> {
                        for (int side : new int[]{-1, 1}) {
                            box(p, "fluke" + side, 3, side < 0 ? -width * 3F : 0F, -0.22F, 0F,
                                    width * 3F, 0.44F, step * 1.5F);
                        }
                    }
                    case 3 -> {
                        for (int j = 0; j < 5; j++) {
                            box(p, "plume" + j, 1, -width * 2F + j * width * 0.8F, -0.2F, 0F,
                                    width * 0.7F, 0.3F, step * (2F - Math.abs(j - 2) * 0.3F));
                        }
                    }
                    case 4 -> {
                        box(p, "venomBulb", 2, -width * 0.55F, -width * 0.55F, 0F,
                                width * 1.1F, width * 1.1F, step);
                        box(p, "stinger", 7, -0.2F, -width * 1.6F, step * 0.4F, 0.4F, width * 1.5F, 0.6F);
                    }
                    case 5 -> box(p, "tailSpade", 3, -width * 1.7F, -0.3F, 0F,
                            width * 3.4F, 0.6F, step * 1.5F);
                    case 6 -> {
                        for (int j = 0; j < 4; j++) {
                            box(p, "sucker" + j, 1, -0.32F, width * 0.4F, j * 0.5F, 0.64F, 0.3F, 0.4F);
                        }
                    }
                    default -> {
                    }
                }
            }
            // The chain's order in this list becomes its Tendril phase in finish().
            chains.add(names);
            return p;
        }

        /**
         * Adds trait parts and botany first, then ornaments chosen by the variation's ornament
         * kind. Kinds below 4 add nothing more. Kinds from 4 up place n copies along the back from
         * -0.8 to +0.8 of depth, anchored to the body's surface.
         */
        void decorate(PartDefinition torso, float w, float h, float d) {
            traitFeatures(torso, w, h, d);
            botany(torso, w, h, d);
            int kind = variant.ornament();
            // The crest value gives between 2 and 6 ornaments, for example crest 7 gives 2 + 2 =
            // 4.
            int n = 2 + variant.crest() % 5;
            if (kind < 4) {
                return;
            }
            for (int i = 0; i < n; i++) {
                // Ornaments spread evenly along z. Example: depth 5 with n 4 gives z at -4, about
                // -1.33, about 1.33 and 4.
                float z = -d * 0.8F + i * d * 1.6F / Math.max(1, n - 1);
                if (kind == 4 || kind == 5) {
                    Anchor at = anchor(torso, 0F, -h, z, true);
                    box(torso, "dermalPlate" + i, 2, at.x - w * 0.65F, at.y - 0.4F, at.z,
                            w * 1.3F, 0.7F, d * 1.2F / n);
                } else if (kind == 6 || kind == 7) {
                    for (int side : new int[]{-1, 1}) {
                        Anchor at = anchor(torso, side * w * 0.65F, -h, z, true);
                        box(torso, "quill" + i + "_" + side, 7, at.x - 0.18F, at.y - 1F - i * 0.2F, at.z,
                                0.36F, 1.3F + i * 0.2F, 0.4F);
                    }
                } else if (kind == 8 || kind == 9) {
                    for (int side : new int[]{-1, 1}) {
                        Anchor at = anchor(torso, side * w * 0.8F, -h * 0.7F, z, false);
                        PartDefinition p = torso.addOrReplaceChild("petal" + i + "_" + side,
                                CubeListBuilder.create(), PartPose.offsetAndRotation(at.x, at.y, at.z,
                                        0F, 0F, side * 0.55F));
                        box(p, "leaf", 3, -0.8F, -2.4F, 0F, 1.6F, 2.7F, 0.35F);
                        box(p, "vein", 1, -0.12F, -2.4F, -0.1F, 0.24F, 2.7F, 0.25F);
                    }
                } else if (kind == 10) {
                    Anchor at = anchor(torso, 0F, -h, z, true);
                    box(torso, "sailRay" + i, 3, at.x - 0.16F,
                            at.y - 2F - (float) Math.sin(i * Math.PI / n) * 3F,
                            at.z, 0.32F, 3F + (float) Math.sin(i * Math.PI / n) * 3F, d * 1.2F / n);
                } else if (kind == 11) {
                    for (int side : new int[]{-1, 1}) {
                        Anchor at = anchor(torso, side * w, -h * 0.15F, z, false);
                        box(torso, "flankNodule" + i + "_" + side, 1, at.x - 0.4F, at.y, at.z,
                                0.8F, 0.85F, 0.85F);
                    }
                } else if (kind == 12) {
                    for (int side : new int[]{-1, 1}) {
                        Anchor at = anchor(torso, side * w, 0F, z, false);
                        box(torso, "sensoryFringe" + i + "_" + side, 0,
                                at.x + (side < 0 ? -1.7F : -0.1F), at.y, at.z, 1.8F, 0.24F, 0.3F);
                    }
                } else if (kind == 13) {
                    Anchor at = anchor(torso, 0F, -h, z, true);
                    box(torso, "dorsalScale" + i, 1, at.x - w * 0.7F, at.y - 0.2F, at.z, w * 1.4F,
                            0.4F, d / n);
                } else if (kind == 14) {
                    for (int side : new int[]{-1, 1}) {
                        Anchor at = anchor(torso, side * w * 0.6F, h * 0.25F, z, false);
                        box(torso, "ventralSac" + i + "_" + side, 1, at.x - 0.5F, at.y - 0.1F, at.z,
                                1F, 1.25F, 1F);
                    }
                } else if (kind == 15 && i == 0) {
                    for (int side : new int[]{-1, 1}) {
                        Anchor at = anchor(torso, side * w, -h * 0.8F, -d, false);
                        // Kind 15 hangs two downward chains near the front flanks, placed only on
                        // the first pass of the loop, with 3 to 5 segments depending on the crest.
                        chain(torso, at.x, at.y, at.z, 3 + variant.crest() % 3, 0.35F, 0.8F, true);
                    }
                }
            }
        }

        /**
         * Adds one organ per trait that AlienOrnaments supports, on the head anchor or the torso,
         * built from that trait's cube list. Vent sacs, vibrissae, paddle tail and petal crest are
         * registered so setupAnim swells, sways or spreads them.
         */
        void wildsTraits(PartDefinition torso, float w, float h, float d) {
            for (AlienTraits.Trait trait : entity.behaviour().traits()) {
                if (!AlienOrnaments.supports(trait)) {
                    continue;
                }
                PartDefinition parent = AlienOrnaments.head(trait) && cheekAnchor != null
                        ? cheekAnchor : torso;
                boolean muzzle = trait == AlienTraits.Trait.VIBRISSAE
                        || trait == AlienTraits.Trait.VENT_SACS;
                // Targets far outside the body pull the anchor to an edge: vibrissae and vent sacs
                // aim at z -100, the front-most surface at mid height; a paddle tail aims at z
                // +100, the rear. Other traits snap to the top face above the centre.
                Anchor at = anchor(parent, 0F, muzzle ? 0F : -100F,
                        trait == AlienTraits.Trait.PADDLE_TAIL ? 100F : muzzle ? -100F : 0F,
                        !muzzle && trait != AlienTraits.Trait.PADDLE_TAIL);
                String id = name("wildsOrgan");
                PartDefinition organ = bone(parent, id, at.x, at.y, at.z);
                for (var c : AlienOrnaments.cubes(trait)) {
                    box(organ, name("organCube"), c.material(), c.x(), c.y(), c.z(), c.w(), c.h(), c.d());
                }
                if (trait == AlienTraits.Trait.VENT_SACS) {
                    pouches.add(id);
                } else if (trait == AlienTraits.Trait.VIBRISSAE || trait == AlienTraits.Trait.PADDLE_TAIL) {
                    feelers.add(id);
                } else if (trait == AlienTraits.Trait.PETAL_CREST) {
                    frills.add(id);
                }
            }
        }
        /**
         * Adds surface-anchored parts for the entity's behaviour traits: first the Wilds organs,
         * then armour plating, then at most three other traits in the set's iteration order. Each
         * trait case that adds parts raises count, and once count reaches 3 the loop stops.
         */
        void traitFeatures(PartDefinition torso, float w, float h, float d) {
            // The surface is cached here, before any trait part is added, so all later anchors see
            // the bare body.
            surface(torso);
            wildsTraits(torso, w, h, d);
            Set<AlienTraits.Trait> traits = entity.behaviour().traits();
            int count = 0;
            if (traits.contains(AlienTraits.Trait.ARMOUR_PLATING))
                for (int i = 0; i < 3; i++) {
                    var a = anchor(torso, 0, -h, -d * 0.7F + i * d * 0.6F, true);
                    ProceduralAlienClient.box(torso, "traitShell" + i, 2, a.x - w * 0.85F, a.y - 1.15F,
                            a.z, w * 1.7F, 1.35F, d * 0.5F);
                }
            for (AlienTraits.Trait t : traits) {
                // Body plan 65 skips display frills unless the genome carries foreign anatomy.
                if (entity.bodyPlan() == 65 && t == AlienTraits.Trait.DISPLAY_FRILL
                        && !VanillaGenes.foreignAnatomy(entity.labGenome())) continue;
                // This check runs after the plan-65 skip, so a skipped display frill does not use
                // up one of the three slots.
                if (count >= 3) break;
                switch (t) {
                    case LURE_FILAMENT -> {
                        var parent = cheekAnchor != null ? cheekAnchor : torso;
                        var a = anchor(parent, 0, -h, 0, true);
                        String id = name("feeler");
                        var f = ProceduralAlienClient.bone(parent, id, a.x, a.y, a.z); feelers.add(id);
                        ProceduralAlienClient.box(f, "stem", 2, -.18F, -4, -.18F, .36F, 4.2F, .36F);
                        ProceduralAlienClient.box(f, "arch", 2, -.18F, -4.1F, -3, .36F, .36F, 3.2F);
                        ProceduralAlienClient.box(f, "drop", 2, -.18F, -4, -3.1F, .36F, 1.6F, .36F);
                        ProceduralAlienClient.box(f, "bulb", 8, -.65F, -2.8F, -3.6F, 1.3F, 1.3F, 1.3F);
                        count++;
                    }
                    case FAN_TAIL -> {
                        // Aiming 100 times the depth behind the body pulls the anchor to the
                        // rear-most surface point at mid height.
                        var base = anchor(torso, 0, 0, d * 100, false);
                        String id = name("feeler");
                        var base2 = ProceduralAlienClient.bone(torso, id, base.x, base.y, base.z);
                        feelers.add(id);
                        for (int i = 0; i < 9; i++) {
                            // Nine rays fan out from -0.88 to +0.88 radians in steps of 0.22, each
                            // pitched back 0.35.
                            float a = (i - 4) * .22F;
                            var r = base2.addOrReplaceChild("ray" + i, CubeListBuilder.create(),
                                    PartPose.offsetAndRotation(0, 0, 0, -.35F, 0, a));
                            ProceduralAlienClient.box(r, "plume", 3, -.4F, -4.5F, 0, .8F, 4.7F, .4F);
                            ProceduralAlienClient.box(r, "rib", 2, -.1F, -4.5F, -.1F, .2F, 4.7F, .3F);
                        }
                        count++;
                    }
                    case FIN_FRINGE -> {
                        for (int side : new int[]{-1, 1}) {
                            var a = anchor(torso, side * w, 0, 0, false);
                            String id = name("wing");
                            var fin = ProceduralAlienClient.bone(torso, id, a.x, a.y, a.z); wings.add(id);
                            for (int i = 0; i < 7; i++) {
                                // Fringe lengths follow a half sine: index 3 reaches 1 + 2 = 3,
                                // the ends about 1.77. Fins are registered as wings, so setupAnim
                                // flaps them.
                                float length = 1 + (float) Math.sin((i + 1) * Math.PI / 8) * 2;
                                ProceduralAlienClient.box(fin, "fringe" + i, 3, side < 0 ? -length : 0, -.1F, -2 + i * .65F, length, .3F, .85F);
                                ProceduralAlienClient.box(fin, "ray" + i, 2, side < 0 ? -length : 0, -.2F, -2 + i * .65F, length, .25F, .18F);
                            }
                        }
                        count++;
                    }
                    case EYE_STALKS -> {
                        var parent = cheekAnchor != null ? cheekAnchor : torso;
                        for (int side : new int[]{-1, 1}) {
                            var a = anchor(parent, side * 1.1F, -3, 0, true);
                            String id = name("feeler");
                            var s = ProceduralAlienClient.bone(parent, id, a.x, a.y, a.z); feelers.add(id);
                            ProceduralAlienClient.box(s, "stalk", 2, -.22F, -2.6F, -.22F, .44F, 2.8F, .44F);
                            simpleEye(s, 0, 0, 2.6F, -.2F, false);
                        }
                        count++;
                    }
                    case DORSAL_SAIL -> {
                        for (int i = 0; i < 9; i++) {
                            var p = anchor(torso, 0, -h, -d * .8F + i * d * .18F, true);
                            // Nine sail sections rise 1.7 plus up to 4.2 along a sine, the tallest
                            // near the middle at about 5.9.
                            float sail = 1.7F + (float) Math.sin((i + 1) * Math.PI / 10) * 4.2F;
                            ProceduralAlienClient.box(torso, "sailMembrane" + i, 3, p.x - .2F, p.y - sail, p.z, .4F, sail + .2F, d * .22F);
                            ProceduralAlienClient.box(torso, "sailSpine" + i, 2, p.x - .28F, p.y - sail - .2F, p.z, .56F, sail + .4F, .3F);
                        }
                        count++;
                    }
                    case CHEEK_POUCHES -> {
                        var parent = cheekAnchor != null ? cheekAnchor : torso;
                        for (int side : new int[]{-1, 1}) {
                            var a = anchor(parent, side * 3, 0, -1.5F, false);
                            String id = name("pouch");
                            var pouch = ProceduralAlienClient.bone(parent, id, a.x, a.y, a.z);
                            ProceduralAlienClient.box(pouch, "cheek", 1, side < 0 ? -1.4F : 0, -.9F, -1, 1.4F, 1.8F, 2);
                            pouches.add(id);
                        }
                        count++;
                    }
                    case DISPLAY_FRILL -> {
                        for (int side : new int[]{-1, 1}) {
                            var a = anchor(torso, side * w * .6F, -h, -d * .8F, true);
                            String id = name("displayFrill");
                            frills.add(id);
                            var f = ProceduralAlienClient.bone(torso, id, a.x, a.y, a.z);
                            for (int i = 0; i < 5; i++)
                                ProceduralAlienClient.box(f, "fan" + i, 3, side < 0 ? -1 - i * .5F : 0, -i * .35F, -.1F, 1 + i * .5F, 1.6F, .35F);
                        }
                        count++;
                    }
                    case FEATHERED -> {
                        for (int i = 0; i < 5; i++) for (int side : new int[]{-1, 1}) {
                            var a = anchor(torso, side * w * .65F, -h, -d * .7F + i * d * .3F, true);
                            var f = torso.addOrReplaceChild("mantle" + i + side, CubeListBuilder.create(),
                                    PartPose.offsetAndRotation(a.x, a.y, a.z, .15F, 0, side * .25F));
                            ProceduralAlienClient.box(f, "plume", 3, side < 0 ? -1.6F : 0, -.2F, 0, 1.6F, .4F, 2.4F);
                        }
                        count++;
                    }
                    case FRINGED_GILLS -> {
                        for (int side : new int[]{-1, 1}) {
                            var a = anchor(torso, side * w, -h, -d * .8F, false);
                            String id = name("feeler");
                            feelers.add(id);
                            var g = ProceduralAlienClient.bone(torso, id, a.x, a.y, a.z);
                            ProceduralAlienClient.box(g, "stem", 3, side < 0 ? -2.5F : 0, -.2F, 0, 2.5F, .4F, .4F);
                            for (int i = 0; i < 5; i++)
                                ProceduralAlienClient.box(g, "filament" + i, 3, side * (.5F + i * .4F) - .12F, -1 - i * .12F, -.1F, .25F, 2 + i * .24F, .35F);
                        }
                        count++;
                    }
                    case VENOM -> {
                        for (int side : new int[]{-1, 1}) {
                            var a = anchor(torso, side * w * .65F, -h * .5F, -d, false);
                            ProceduralAlienClient.box(torso, "venomGland" + side, 14, a.x - .65F, a.y - .7F, a.z - .65F, 1.3F, 1.6F, 1);
                            ProceduralAlienClient.box(torso, "venomFang" + side, 7, a.x - .17F, a.y + .1F, a.z - .75F, .34F, 1.1F, .4F);
                        }
                        count++;
                    }
                    case SPORE_DEFENCE, MEDIC -> {
                        for (int side : new int[]{-1, 1}) {
                            var a = anchor(torso, side * w * .6F, -h, d * .35F, true);
                            var s = ProceduralAlienClient.bone(torso, "symbiont" + side, a.x, a.y, a.z);
                            ProceduralAlienClient.box(s, "stem", 2, -.24F, -2, 0, .48F, 2.1F, .48F);
                            ProceduralAlienClient.box(s, "cap", 3, -1, -2.6F, -.6F, 2, .7F, 1.7F);
                        }
                        count++;
                    }
                    case PHOTOSYNTHESIS -> {
                        for (int side : new int[]{-1, 1}) {
                            var a = anchor(torso, side * w * .5F, -h, 0, true);
                            var s = ProceduralAlienClient.bone(torso, "leafShoot" + side, a.x, a.y, a.z);
                            ProceduralAlienClient.box(s, "stem", 12, -.18F, -2.3F, -.18F, .36F, 2.4F, .36F);
                            for (int i = 0; i < 3; i++)
                                ProceduralAlienClient.box(s, "blade" + i, 12, -1.8F, -1.1F - i * .7F, -.5F + i * .2F, 3.6F - i * .55F, .35F, 1.2F);
                        }
                        count++;
                    }
                    case THORNS -> {
                        for (int side : new int[]{-1, 1}) for (int i = 0; i < 3; i++) {
                            var a = anchor(torso, side * w * .8F, -h, -d * .6F + i * d * .55F, true);
                            ProceduralAlienClient.box(torso, "traitSpine" + side + i, 7, a.x - .2F, a.y - 1.5F, a.z, .4F, 1.8F, .6F);
                        }
                        count++;
                    }
                    case AMPHIBIOUS -> {
                        for (int side : new int[]{-1, 1}) for (int i = 0; i < 3; i++) {
                            var a = anchor(torso, side * w, -h * .35F + i * .7F, -d * .5F, false);
                            ProceduralAlienClient.box(torso, "airSacGill" + side + i, 3, a.x + (side < 0 ? -.7F : -.1F), a.y, a.z, .8F, .3F, 2.2F);
                        }
                        count++;
                    }
                    case ELECTRIC, ECHOLOCATION -> {
                        for (int side : new int[]{-1, 1}) {
                            var a = anchor(torso, side * w * .8F, -h, -d * .65F, true);
                            String id = name("feeler");
                            feelers.add(id);
                            var f = ProceduralAlienClient.bone(torso, id, a.x, a.y, a.z);
                            ProceduralAlienClient.box(f, "stalk", 2, -.17F, -2.8F, -.17F, .34F, 2.9F, .34F);
                            ProceduralAlienClient.box(f, "tip", t == AlienTraits.Trait.ELECTRIC ? 13 : 4, -.35F, -3.1F, -.35F, .7F, .6F, .7F);
                        }
                        count++;
                    }
                    case WOOLLY -> {
                        // Three coat slabs along the back.
                        for (int i = 0; i < 3; i++) {
                            float z = -d * .7F + i * d * .6F;
                            var a = anchor(torso, 0, -h, z, true);
                            ProceduralAlienClient.box(torso, "coat" + i, 9, a.x - w - .65F, a.y - .7F, a.z,
                                    w * 2 + 1.3F, Math.max(1.8F, h * .75F), d * .55F);
                            // Tufts hanging off each flank.
                            for (int side : new int[]{-1, 1}) {
                                var s = anchor(torso, side * w, -h * .45F, z, false);
                                ProceduralAlienClient.box(torso, "fleece" + side + i, 9, s.x - .5F, s.y, s.z,
                                        1.0F, 2.2F, d * .4F);
                            }
                        }
                        count++;
                    }
                }
            }
        }

        /**
         * Only when the genome carries a PlantGenome compound: two stems with leaves grow from the
         * back, and an edible plant also gets a fruit on each.
         */
        void botany(PartDefinition torso, float w, float h, float d) {
            if (!entity.labGenome().contains("PlantGenome")) return;
            FloraGenome plant = Genomes.flora(entity.labGenome().getCompound("PlantGenome"));
            for (int side : new int[]{-1, 1}) {
                var a = anchor(torso, side * w * .55F, -h, 0, true);
                var b = ProceduralAlienClient.bone(torso, "livingBranch" + side, a.x, a.y, a.z);
                ProceduralAlienClient.box(b, "stem", 2, -.3F, -3.8F, -.3F, .6F, 3.9F, .6F);
                ProceduralAlienClient.box(b, "leaf", 3, side < 0 ? -3 : 0, -3.8F, -1.2F, 3, .35F, 2.5F);
                if (plant.has(FloraGenome.Trait.EDIBLE)) ProceduralAlienClient.box(b, "fruit", 1, -.7F, -3.5F, -1, 1.4F, 1.4F, 1.4F);
            }
        }

        /**
         * Bakes the mesh and turns every registered name into its baked part. Ground-going rigs
         * are shifted so their feet rest at y 24. Rigs with foreign anatomy are wrapped and scaled
         * to their inherited height. Returns the Rig that setupAnim and renderToBuffer use.
         */
        Rig finish() {
            ModelPart root = LayerDefinition.create(mesh, 256, 256).bakeRoot();
            Map<String, ModelPart> all = new HashMap<>();
            collect(root, all);
            List<Joint> js = new ArrayList<>();
            // Phase and arm flag go back from the strings stored by limb().
            for (String[] a : joints) js.add(new Joint(all.get(a[0]), all.get(a[1]), Double.parseDouble(a[2]), Boolean.parseBoolean(a[3])));
            List<Tendril> cs = new ArrayList<>();
            for (int i = 0; i < chains.size(); i++) cs.add(new Tendril(chains.get(i).stream().map(all::get).toList(), i * .8));
            // Ground the standing rig: find the lowest world-space corner of the foot cubes
            // (of every cube when there are no legs) and offset the root so it rests at y=24.
            if (!entity.flying() && !entity.aquatic()) {
                float[] bottom = {Float.NEGATIVE_INFINITY};
                // Any leg joint means only foot cubes are measured; with arms only, or no limbs at
                // all, every cube counts.
                boolean feet = js.stream().anyMatch(j -> !j.arm());
                root.visit(new PoseStack(), (pose, path, index, cube) -> {
                    // Cubes whose path does not go through a bone named end are skipped, so only
                    // feet decide the ground line when legs exist.
                    if (feet && !path.contains("/end")) return;
                    for (int c = 0; c < 8; c++) {
                        Vector3f point = new Vector3f(
                                (c % 2 == 0 ? cube.minX : cube.maxX) / 16F,
                                ((c & 2) == 0 ? cube.minY : cube.maxY) / 16F,
                                ((c & 4) == 0 ? cube.minZ : cube.maxZ) / 16F
                        ).mulPosition(pose.pose());
                        // y grows downward in model space, so the largest y is the lowest point.
                        bottom[0] = Math.max(bottom[0], point.y);
                    }
                });
                if (Float.isFinite(bottom[0])) {
                    // Example: a lowest point at 1.2 blocks (19.2 units) gives an offset of 24 -
                    // 19.2 = 4.8 units, putting the feet at 24.
                    root.setInitialPose(PartPose.offset(0, 24 - bottom[0] * 16, 0));
                    root.resetPose();
                }
            }
            // Prefer the torso bone, then the ancient torso, else the root itself.
            ModelPart torso = root.hasChild("torso") ? root.getChild("torso")
                    : root.hasChild("ancientTorso") ? root.getChild("ancientTorso") : root;
            NativeHybridParts nativeParts = null;
            float modelScale = 1.0F;
            if (VanillaGenes.foreignAnatomy(entity.labGenome())) {
                // Measure the full height of the rendered tree and scale it to the genome's
                // adult height relative to the entity's adult scale.
                float[] extent = {Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY};
                root.visit(new PoseStack(), (pose, path, index, cube) -> {
                    for (int c = 0; c < 8; c++) {
                        Vector3f point = new Vector3f(
                                (c % 2 == 0 ? cube.minX : cube.maxX) / 16F,
                                ((c & 2) == 0 ? cube.minY : cube.maxY) / 16F,
                                ((c & 4) == 0 ? cube.minZ : cube.maxZ) / 16F
                        ).mulPosition(pose.pose());
                        extent[0] = Math.min(extent[0], point.y);
                        extent[1] = Math.max(extent[1], point.y);
                    }
                });
                if (extent[1] > extent[0]) {
                    // Scale is the adult height over the entity's adult scale over the measured
                    // height. Example: adult height 1.8, adult scale 1.2 and a measured 1.0 block
                    // give 1.5.
                    modelScale = HybridInheritance
                            .adultHeight(entity.labGenome()) / entity.adultScale()
                            / (extent[1] - extent[0]);
                    // Wrap the skeleton and anchor the wrapper so the model scales from its
                    // bottom at y=24 while every part keeps its own pose.
                    root = new ModelPart(List.of(), Map.of("skeleton", root));
                    // A child point p ends up at the offset plus p times the scale, so an offset
                    // of 24 times (1 - scale) keeps y 24 in place. Example: scale 1.5 gives -12,
                    // and -12 + 24 times 1.5 = 24, so the grounded feet stay put.
                    root.setInitialPose(PartPose.offset(0, 24F * (1.0F - modelScale), 0));
                    root.resetPose();
                    root.xScale = root.yScale = root.zScale = modelScale;
                }
            }
            // Taken after wrapping, so the per-frame reset also covers the wrapper.
            List<ModelPart> parts = root.getAllParts().toList();
            return new Rig(root, js, heads.stream().map(all::get).toList(), jaws.stream().map(all::get).toList(),
                    wings.stream().map(all::get).toList(), cs, lids.stream().map(all::get).toList(),
                    ears.stream().map(all::get).toList(), feelers.stream().map(all::get).toList(),
                    frills.stream().map(all::get).toList(), pouches.stream().map(all::get).toList(), parts, torso,
                    nativeParts, modelScale);
        }

        /**
         * Looks up every name held in the joint, group and chain lists.
         */
        private void collect(ModelPart p, Map<String, ModelPart> map) {
            for (String[] a : joints) { find(p, a[0], map); find(p, a[1], map); }
            for (List<String> names : List.of(heads, jaws, wings, lids, ears, feelers, frills, pouches))
                for (String n : names) find(p, n, map);
            for (List<String> names : chains) for (String n : names) find(p, n, map);
        }
        /**
         * Searches the baked tree for the first part that has a child of this name and stores that
         * child; names already found, or not found at all, are not searched again. Because
         * generated names are unique, the first match is the part that was added.
         */
        private void find(ModelPart root, String name, Map<String, ModelPart> map) {
            if (map.containsKey(name)) return;
            root.getAllParts().filter(part -> part.hasChild(name)).findFirst()
                    .ifPresent(part -> map.put(name, part.getChild(name)));
        }
    }
    /** The donor family of one phenotype module; a missing or unknown family reads as ALIEN. */
    private static VanillaGenes.Family family(CompoundTag phenotype, String module) {
        // A missing module gives an empty name, which matches no constant and falls through to
        // ALIEN.
        String name = phenotype.getCompound(module).getString("Family");
        for (VanillaGenes.Family family : VanillaGenes.Family.values()) if (family.name().equals(name)) return family;
        return VanillaGenes.Family.ALIEN;
    }
    /**
     * Builds a rig from inherited vanilla modules. The Body family sets torso size, height and
     * shape; the Head, Limbs, Appendages and Covering families each add their parts. Plant genomes
     * and traits come last, then finish(). Alien-family modules read their own counts and plan
     * from the phenotype compound.
     */
    private static Rig hybrid(ProceduralAlienEntity e, Builder b) {
        CompoundTag phenotype = VanillaGenes.phenotype(e.labGenome());
        VanillaGenes.Family body = family(phenotype, "Body");
        VanillaGenes.Family head = family(phenotype, "Head");
        VanillaGenes.Family limbs = family(phenotype, "Limbs");
        VanillaGenes.Family appendages = family(phenotype, "Appendages");
        VanillaGenes.Family cover = family(phenotype, "Covering");
        int alienPlan = phenotype.getCompound("Body").getInt("Plan");
        // A quadruped body comes from the family, or, for ALIEN bodies, from alien plans 1, 14, 18
        // and 20.
        boolean quad = VanillaGenes.quadruped(body) || body == VanillaGenes.Family.ALIEN
                && (alienPlan == 1 || alienPlan == 14 || alienPlan == 18 || alienPlan == 20);
        boolean fish = body == VanillaGenes.Family.FISH || body == VanillaGenes.Family.DOLPHIN;
        // Defaults give a long, low quadruped torso or a tall, narrow upright one; the switch and
        // the alien-plan block below can replace all four values.
        float width = quad ? 4F : 3.5F, height = quad ? 3.5F : 6F, depth = quad ? 6F : 2.8F, y = quad ? 12F : 9F;
        switch (body) {
            case HORSE, CAMEL -> { width = 3.7F; height = 4.7F; depth = 7F; y = 10F; }
            case HOGLIN, SNIFFER -> { width = 5.5F; height = 4F; depth = 8F; y = 13F; }
            case TURTLE, ARMADILLO -> { width = 5F; height = 2.8F; depth = 6F; y = 17F; }
            case AXOLOTL, FISH, DOLPHIN -> { width = 3F; height = 2.5F; depth = 7F; y = 17F; }
            case BIRD, PARROT -> { width = 2.8F; height = 3.2F; depth = 3.6F; y = 16F; }
            case SPIDER, SILVERFISH, BEE -> { width = 4F; height = 2.5F; depth = 6F; y = 17F; }
            case SLIME, MAGMA, GHAST, SHULKER, PUFFERFISH -> { width = 6F; height = 6F; depth = 6F; y = 16F; }
            case SQUID, GUARDIAN -> { width = 4.5F; height = 5F; depth = 4.5F; y = 12F; }
            case IRON_GOLEM, WARDEN -> { width = 5F; height = 7F; depth = 3.4F; y = 8F; }
            case BAT, ALLAY, VEX -> { width = 2F; height = 3F; depth = 1.8F; y = 15F; }
            case RABBIT -> { width = 2.6F; height = 2.6F; depth = 3.8F; y = 16F; }
            case FELINE -> { width = 2.8F; height = 2.7F; depth = 5F; y = 14F; }
            case CANINE -> { width = 3.3F; height = 3F; depth = 5.7F; y = 13F; }
            default -> {}
        }
        if (body == VanillaGenes.Family.ALIEN) {
            if (alienPlan == 2 || alienPlan == 10 || alienPlan == 11 || alienPlan == 15 || alienPlan == 16
                    || alienPlan == 17 || alienPlan == 19) {
                width = 4.5F;
                height = 2.8F;
                depth = 6F;
                y = 17F;
            } else if (alienPlan == 3 || alienPlan == 13) {
                width = 3F;
                height = 2F;
                depth = 9F;
                y = 20F;
            } else if (alienPlan == 5 || alienPlan == 7 || alienPlan == 12) {
                width = 3F;
                height = 3F;
                depth = 7F;
                y = 16F;
            }
        }
        // y is the torso's height from the top of the model, so larger values sit lower.
        PartDefinition torso = bone(b.mesh.getRoot(), "torso", 0, y, 0);
        if (body == VanillaGenes.Family.SLIME || body == VanillaGenes.Family.MAGMA || body == VanillaGenes.Family.GHAST
                || body == VanillaGenes.Family.SHULKER) {
            box(torso, "inheritedBody", 0, -width, -height, -depth, width * 2, height * 2, depth * 2);
            if (body == VanillaGenes.Family.SHULKER)
                box(torso, "shellLip", 2, -width - 0.3F, -1, -depth - 0.3F, width * 2 + 0.6F, 1, depth * 2 + 0.6F);
            if (body == VanillaGenes.Family.MAGMA)
                for (int i = 0; i < 4; i++)
                    box(torso, "lavaBand" + i, 3, -width - 0.02F, -height + 1 + i * height * 0.45F, -depth - 0.02F,
                            width * 2 + 0.04F, 0.5F, depth * 2 + 0.04F);
        } else if (quad || fish) {
            box(torso, "ribcage", 0, -width * 0.88F, -height, -depth * 0.82F, width * 1.76F, height * 1.75F,
                    depth * 1.64F);
            box(torso, "shoulders", 0, -width, -height * 0.8F, -depth, width * 2, height * 1.6F, depth * 0.5F);
            box(torso, "haunches", 0, -width * 0.92F, -height * 0.65F, depth * 0.48F, width * 1.84F, height * 1.5F,
                    depth * 0.52F);
            box(torso, "belly", 9, -width * 0.65F, height * 0.3F, -depth * 0.7F, width * 1.3F, height * 0.6F,
                    depth * 1.4F);
        } else if (body == VanillaGenes.Family.BEE || body == VanillaGenes.Family.SPIDER
                || body == VanillaGenes.Family.SILVERFISH) {
            box(torso, "thorax", 0, -width * 0.8F, -height, -depth, width * 1.6F, height * 2, depth * 0.75F);
            box(torso, "abdomen", 0, -width, -height * 0.8F, -depth * 0.1F, width * 2, height * 1.8F, depth * 1.1F);
            box(torso, "join", 9, -width * 0.5F, -height * 0.5F, -depth * 0.35F, width, height, depth * 0.6F);
        } else {
            box(torso, "shoulders", 0, -width, -height, -depth, width * 2, height * 0.55F, depth * 2);
            box(torso, "chest", 0, -width * 0.86F, -height * 0.62F, -depth * 0.94F, width * 1.72F, height * 1.1F,
                    depth * 1.88F);
            box(torso, "waist", 0, -width * 0.65F, height * 0.2F, -depth * 0.72F, width * 1.3F, height * 0.75F,
                    depth * 1.44F);
            box(torso, "breast", 9, -width * 0.58F, -height * 0.65F, -depth - 0.08F, width * 1.16F, height * 0.95F,
                    0.35F);
        }
        if (body == VanillaGenes.Family.SKELETON || body == VanillaGenes.Family.WITHER) {
            box(torso, "spine", 1, -0.6F, -height, -depth - 0.3F, 1.2F, height * 2, 1);
            for (int rib = 0; rib < 4; rib++)
                box(torso, "rib" + rib, 1, -width - 1, -height + rib * 2, -depth - 0.6F, width * 2 + 2, 0.7F, 1.1F);
        }
        if (body == VanillaGenes.Family.CAMEL)
            box(torso, "hump", 1, -2F, -height - 2.5F, -1F, 4F, 3F, 5F);
        if (body == VanillaGenes.Family.SNOW_GOLEM)
            box(torso, "snowBase", 0, -5F, height - 1, -4F, 10F, 6F, 8F);
        if (body == VanillaGenes.Family.BREEZE || body == VanillaGenes.Family.BLAZE)
            for (int i = 0; i < 6; i++) {
                double angle = i * Math.PI / 3;
                box(torso, "orbitRod" + i, 2, (float) Math.cos(angle) * 6 - 0.4F, -4, (float) Math.sin(angle) * 6 - 0.4F,
                        0.8F, 8, 0.8F);
            }
        // An ALIEN head uses the full procedural head with counts from the phenotype (at least one
        // eye); any other family gets an inherited head in front for quadrupeds and fish.
        if (head == VanillaGenes.Family.ALIEN)
            b.head(torso, 0, -height - 1, quad ? -depth - 1 : 0, 0.9F,
                    Math.max(1, phenotype.getCompound("Head").getInt("Count")),
                    phenotype.getCompound("Head").getInt("Horns"), phenotype.getCompound("Head").getInt("Mouth"),
                    e.armoured(), 0, phenotype.getCompound("Head").getInt("Antennas"), e.anatomy(), 0);
        else
            inheritedHead(b, torso, head, quad ? -depth - 2 : fish ? -depth : 0, -height - 2);
        // ALIEN limbs read their count, capped at 12; other families take VanillaGenes.limbs.
        int count = limbs == VanillaGenes.Family.ALIEN
                ? Math.min(12, phenotype.getCompound("Limbs").getInt("Count"))
                : VanillaGenes.limbs(limbs);
        if (limbs == VanillaGenes.Family.SQUID)
            for (int i = 0; i < 8; i++) {
                double angle = i * Math.PI / 4;
                b.chain(torso, (float) Math.cos(angle) * width, height, (float) Math.sin(angle) * depth, 4, 0.65F, 2,
                    true);
            }
        else
            for (int i = 0; i < count; i++) {
                int side = i % 2 == 0 ? -1 : 1;
                // Legs pair off front to back. Example: count 6 gives (7 / 2) - 1 = 2 gaps, so
                // pairs sit at -0.65, 0 and +0.65 of depth; two or fewer legs sit at z 0.
                float zf = count <= 2 ? 0 : -depth * 0.65F + (i / 2) * (depth * 1.3F / Math.max(1, (count + 1) / 2 - 1));
                // Each segment gets half the gap between the hip and y 24, at least 2. Example: y
                // 12 with height 3.5 gives 4.25 per segment, reaching 24.
                float length = Math.max(2F, (24F - y - height) / 2F);
                b.limb(torso, side * (width - 0.5F), height, zf, length, length,
                        limbs == VanillaGenes.Family.SKELETON ? 0.65F : 1.05F, side, false, i);
            }
        // Upright families also get a pair of arms, indices 0 and 1, so they swing opposite.
        switch (limbs) {
            case IRON_GOLEM, WARDEN, ALLAY, VEX, HUMANOID, VILLAGER, PIGLIN, SKELETON, SNOW_GOLEM -> {
                for (int side : new int[] { -1, 1 })
                    b.limb(torso, side * (width + 0.6F), -height * 0.65F, -depth * 0.2F, 3.2F, 3.1F,
                            limbs == VanillaGenes.Family.SKELETON ? 0.65F : 1.2F, side, true, side < 0 ? 0 : 1);
            }
            default -> {}
        }
        // The appendage family adds a tail, fins with a tail, wings, nine hanging ghast-like
        // chains, two extra skeleton heads, or for ALIEN wings and a tail by count.
        switch (appendages) {
            case BOVINE, PIG, HORSE, CAMEL, GOAT, HOGLIN, SNIFFER, RABBIT, FELINE, CANINE ->
                b.chain(torso, 0, 0, depth, 3, 0.55F, 1.7F, false);
            case FISH, DOLPHIN, AXOLOTL, GUARDIAN, PUFFERFISH -> {
                for (int side : new int[] { -1, 1 })
                    box(torso, "fin" + side, 3, side < 0 ? -width - 4 : width, 0, -2, 4, 0.4F, 5);
                b.chain(torso, 0, 0, depth, 3, 1.8F, 2, false);
            }
            case BIRD, PARROT, DRAGON, BEE, BAT, ALLAY, VEX -> {
                for (int side : new int[] { -1, 1 })
                    b.wing(torso, side, side * width, -height * 0.3F, 0,
                            appendages == VanillaGenes.Family.DRAGON ? 19F : 10F);
            }
            case GHAST -> {
                for (int i = 0; i < 9; i++)
                    b.chain(torso, (i % 3 - 1) * 3, height, (i / 3 - 1) * 3, 3, 0.8F, 2, true);
            }
            case WITHER -> {
                for (int side : new int[] { -1, 1 })
                    inheritedHead(b, torso, VanillaGenes.Family.SKELETON, 0, -height + 2, side * (width + 4));
            }
            case ALIEN -> {
                if (phenotype.getCompound("Appendages").getInt("Count") > 0)
                    for (int side : new int[] { -1, 1 })
                        b.wing(torso, side, side * width, -height * 0.3F, 0, 11F);
                if (phenotype.getCompound("Appendages").getInt("Tail") > 0)
                    b.chain(torso, 0, 0, depth, 4, 0.8F, 1.8F, false);
            }
            default -> {}
        }
        if (cover == VanillaGenes.Family.SHEEP)
            for (int i = 0; i < 6; i++)
                box(torso, "woolTuft" + i, 0, -width - 0.6F, -height - 0.8F, (i - 3) * depth / 3, width * 2 + 1.2F,
                        2, depth / 2);
        if (cover == VanillaGenes.Family.TURTLE || cover == VanillaGenes.Family.ARMADILLO
                || cover == VanillaGenes.Family.SHULKER)
            for (int i = 0; i < 4; i++)
                box(torso, "shellPlate" + i, 2, -width - 0.5F, -height - 1, (i - 2) * depth / 2, width * 2 + 1, 1.5F,
                        depth * 0.6F);
        if (cover == VanillaGenes.Family.PUFFERFISH || cover == VanillaGenes.Family.GUARDIAN)
            for (int i = 0; i < 6; i++)
                for (int side : new int[] { -1, 1 })
                    box(torso, "spike" + i + side, 7, side * width - 0.3F, -height - 2, (i - 3) * depth / 3, 0.6F, 3,
                            0.6F);
        // Tree forms clad the torso in bark with branches and canopy; other forms get six stalks
        // around the top edge, with petals for flowers and fungi.
        if (e.labGenome().contains("PlantGenome")) {
            FloraGenome plant = Genomes.flora(e.labGenome().getCompound("PlantGenome"));
            boolean tree = plant.form() == FloraGenome.Form.CANOPY || plant.form() == FloraGenome.Form.BAOBAB
                    || plant.form() == FloraGenome.Form.BOTTLE_TREE;
            if (tree) {
                box(torso, "bark", 2, -width - 0.3F, -height, -depth - 0.3F, width * 2 + 0.6F, height * 2,
                        depth * 2 + 0.6F);
                for (int side : new int[] { -1, 1 }) {
                    box(torso, "branch" + side, 2, side < 0 ? -width - 5 : width, -height - 4, 0, 5, 1.3F, 1.3F);
                    box(torso, "canopy" + side, 3, side * width - 4, -height - 8, -3, 8, 4, 7);
                }
            } else
                for (int i = 0; i < 6; i++) {
                    double angle = i * Math.PI / 3;
                    PartDefinition stalk = bone(torso, "plantStalk" + i, (float) Math.cos(angle) * width, -height,
                            (float) Math.sin(angle) * depth);
                    box(stalk, "stem", 2, -0.3F, -5, 0, 0.6F, 5, 0.6F);
                    box(stalk, "leaf", 3, -2, -4, -1, 4, 0.35F, 3);
                    if (plant.form() == FloraGenome.Form.FLOWER || plant.form() == FloraGenome.Form.FUNGUS)
                        for (int j = 0; j < 4; j++)
                            box(stalk, "petal" + j, 1, j % 2 == 0 ? -3F : 0, -5 - j / 2 * 0.2F, j < 2 ? -2F : 0, 3, 0.6F, 2);
                }
        }
        // Traits come last so they anchor against the torso surface cached at this point; the
        // cache is filled here because nothing above has asked for it.
        b.traitFeatures(torso, width, height, depth);
        return b.finish();
    }

    private static void inheritedHead(Builder b, PartDefinition parent, VanillaGenes.Family family, float z, float y) {
        inheritedHead(b, parent, family, z, y, 0);
    }
    /**
     * Builds a simple head for a vanilla family: sizes by family, then muzzle, horns or ears,
     * gills or antennae, eyes and a jaw. The head and the jaw are registered, so they turn and
     * chew like procedural heads.
     */
    private static void inheritedHead(Builder b, PartDefinition parent, VanillaGenes.Family family,
            float z, float y, float x) {
        String name = b.name("head");
        PartDefinition head = bone(parent, name, x, y, z);
        b.heads.add(name);
        float w = 3.5F;
        float h = 3.5F;
        switch (family) {
            case HORSE, CAMEL -> { w = 2.5F; h = 3.6F; }
            case HOGLIN, SNIFFER -> { w = 4.5F; h = 3.3F; }
            case SHEEP, GOAT, CANINE -> { w = 2.7F; h = 3.2F; }
            case AXOLOTL, FISH, DOLPHIN -> { w = 2.7F; h = 2.3F; }
            case BIRD, PARROT, RABBIT, FELINE -> { w = 2.6F; h = 2.7F; }
            case SPIDER, SILVERFISH -> { w = 3.0F; h = 2.2F; }
            case BEE, BAT, ALLAY, VEX -> { w = 2.5F; h = 2.5F; }
            default -> {}
        }
        if (family == VanillaGenes.Family.DRAGON) { w = 4.0F; h = 3.0F; }
        box(head, "skull", 1, -w, -h, -3.0F, w * 2.0F, h * 1.8F, 5.5F);
        box(head, "cheeks", 1, -w * 0.85F, -h * 0.25F, -3.35F, w * 1.7F, h * 0.85F, 4.6F);
        box(head, "brow", 1, -w, -h - 0.2F, -3.2F, w * 2.0F, 0.65F, 1.4F);

        switch (family) {
            case BOVINE, PIG, SHEEP, GOAT, SNIFFER, FELINE, CANINE, BEAR, PANDA ->
                    box(head, "muzzle", 1, -2.6F, 0.0F, -5.0F, 5.2F, 2.8F, 3.0F);
            case HORSE, CAMEL, HOGLIN, DRAGON ->
                    box(head, "longMuzzle", 1, -2.4F, -1.0F, -8.0F, 4.8F, 3.5F, 6.0F);
            case BIRD, PARROT -> box(head, "beak", 2, -1.0F, -0.5F, -6.0F, 2.0F, 1.7F, 3.0F);
            case IRON_GOLEM, WARDEN, VILLAGER ->
                    box(head, "nose", 2, -0.9F, -0.5F, -5.0F, 1.8F, 3.0F, 2.0F);
            case PIGLIN -> {
                for (int side : new int[] {-1, 1}) {
                    box(head, "tusk" + side, 7, side * 2 - 0.35F, -1.0F, -5.0F, 0.7F, 3.0F, 0.7F);
                }
            }
            default -> {}
        }
        switch (family) {
            case BOVINE, GOAT, DRAGON -> {
                for (int side : new int[] {-1, 1}) {
                    box(head, "horn" + side, 7, side * 2.7F - 0.4F, -h - 3.0F, 0.0F, 0.8F, 3.5F, 1.0F);
                }
            }
            case PIG, SHEEP, FELINE, CANINE, PIGLIN, BEAR, PANDA -> {
                for (int side : new int[] {-1, 1}) {
                    b.ear(head, side, side * w * 0.8F, -h, 0.0F,
                            1.6F, family == VanillaGenes.Family.FELINE ? 2.3F : 1.7F, 1.0F);
                }
            }
            case HORSE, CAMEL, RABBIT -> {
                for (int side : new int[] {-1, 1}) {
                    b.ear(head, side, side * w * 0.65F, -h, -0.5F,
                            1.25F, family == VanillaGenes.Family.RABBIT ? 5.0F : 3.7F, 1.1F);
                }
            }
            case AXOLOTL, WARDEN -> {
                for (int side : new int[] {-1, 1}) {
                    for (int i = 0; i < 3; i++) {
                        box(head, "gill" + side + i, 3, side < 0 ? -w - 3.0F : w,
                                -h + i * 2.0F, 0.0F, 3.0F, 0.7F, 0.7F);
                    }
                }
            }
            case BEE -> {
                for (int side : new int[] {-1, 1}) {
                    box(head, "antenna" + side, 2, side * 2 - 0.2F,
                            -h - 3.0F, -2.0F, 0.4F, 3.3F, 0.4F);
                }
            }
            default -> {}
        }
        // Guardian heads get one centred eye; others get two. Bee, spider and creeper eyes are
        // compound.
        boolean one = family == VanillaGenes.Family.GUARDIAN;
        for (int side : one ? new int[] {0} : new int[] {-1, 1}) {
            b.simpleEye(head, side, w * 0.6F, h * 0.45F, -3.35F,
                    family == VanillaGenes.Family.BEE || family == VanillaGenes.Family.SPIDER
                            || family == VanillaGenes.Family.CREEPER);
        }
        String jawName = b.name("jaw");
        PartDefinition jaw = bone(head, jawName, 0.0F, h * 0.45F, -1.0F);
        b.jaws.add(jawName);
        box(jaw, "chin", 1, -w * 0.5F, -0.2F, -2.4F, w, 1.0F, 2.0F);
        box(jaw, "mouth", 6, -w * 0.4F, -0.25F, -2.55F, w * 0.8F, 0.35F, 0.3F);
    }

    /**
     * Chooses the builder. Foreign-anatomy genomes first try native hybrid parts, falling back to
     * hybrid() when none come back. Otherwise the body plan decides, checked from the highest
     * range down: 70 and up Wilds, 62 Grove, 54 Tidal, 46 Frontier, 38 Expanded, 22 Prehistoric, 7
     * Novel, and below 7 the classic builder in this method.
     */
    private static Rig build(ProceduralAlienEntity e) {
        Builder b = new Builder(e);
        if (VanillaGenes.foreignAnatomy(e.labGenome())) {
            NativeHybridParts nativeParts = NativeHybridParts.build(e);
            if (nativeParts != null) {
                // A native rig has empty animation lists and the root as its torso; setupAnim and
                // renderToBuffer hand everything to nativeParts.
                return new Rig(nativeParts.root, List.of(),
                        List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), List.of(),
                        List.of(), List.of(), nativeParts.root.getAllParts().toList(), nativeParts.root, nativeParts,
                        1.0F);
            }
            return hybrid(e, b);
        }
        if (e.bodyPlan() >= 70) return wilds(e, b);
        if (e.bodyPlan() >= 62) return grove(e, b);
        if (e.bodyPlan() >= 54) return tidal(e, b);
        if (e.bodyPlan() >= 46) return frontier(e, b);
        if (e.bodyPlan() >= 38) return expanded(e, b);
        if (e.bodyPlan() >= 22) return prehistoric(e, b);
        if (e.bodyPlan() >= 7) return novel(e, b);
        PartDefinition root = b.mesh.getRoot();
        int plan = e.bodyPlan();
        AlienAnatomy.Features features = e.anatomy();
        // Body proportions are clamped, then width and depth take the variation's multipliers.
        float w = Math.clamp(e.bodyWidth(), 0.62F, 1.60F) * b.variant.width();
        float h = Math.clamp(e.bodyHeight(), 0.70F, 1.50F);
        float d = Math.clamp(e.bodyDepth(), 0.68F, 1.70F) * b.variant.depth();
        boolean biped = plan == 0 || plan == 6 || plan == 4;
        // Bipeds sit higher with more limb variation: limbs 3 gives 8.0, limbs 5 gives 6.4. Other
        // plans: 1 at 12, 2 at 16, 3 at 20, everything else at 10.
        float torsoY = biped ? 8.0F - (b.variant.limbs() - 3) * 0.8F
                : (plan == 1 ? 12.0F : (plan == 2 ? 16.0F : (plan == 3 ? 20.0F : 10.0F)));
        PartDefinition torso = bone(root, "torso", 0.0F, torsoY, 0.0F);
        float width = (biped ? 3.6F : (plan == 2 ? 5.0F : 3.8F)) * w;
        float th = (biped ? 5 : (plan == 3 ? 2 : 3)) * h;
        float depth = (biped ? 2.2F : (plan == 1 ? 7.0F : (plan == 3 ? 3.0F : 4.0F))) * d;
        if (biped) {
            box(torso, "shoulders", 0, -width, -th, -depth * 0.8F, width * 2.0F, th * 0.45F, depth * 1.6F);
            box(torso, "ribs", 0, -width * 0.88F, -th * 0.60F, -depth, width * 1.76F, th * 0.80F, depth * 2.0F);
            box(torso, "waist", 0, -width * 0.59F, th * 0.05F, -depth * 0.68F, width * 1.18F, th * 0.65F, depth * 1.36F);
            box(torso, "pelvis", 1, -width * 0.79F, th * 0.55F, -depth * 0.75F, width * 1.58F, th * 0.40F, depth * 1.5F);
            for (int side : new int[] {-1, 1}) {
                box(torso, "pectoral" + side, e.armoured() ? 2 : 1,
                        side < 0 ? -width * 0.82F : 0.18F, -th * 0.70F, -depth - 0.20F,
                        width * 0.78F, th * 0.56F, 0.55F);
            }
            for (int i = 0; i < 3; i++) {
                box(torso, "abdomen" + i, 1, -width * 0.38F, -th * 0.05F + i * th * 0.19F,
                        -depth * 0.75F, width * 0.76F, th * 0.14F, 0.50F);
            }
        } else {
            box(torso, "ribcage", 0, -width * 0.82F, -th, -depth * 0.70F, width * 1.64F, th * 1.70F, depth * 1.4F);
            box(torso, "shoulder", 0, -width, -th * 0.80F, -depth, width * 2.0F, th * 1.6F, depth * 0.5F);
            box(torso, "haunch", 0, -width * 0.94F, -th * 0.65F, depth * 0.55F, width * 1.88F, th * 1.55F, depth * 0.5F);
            box(torso, "sternum", 1, -width * 0.62F, -th * 0.50F, -depth - 0.30F, width * 1.24F, th * 1.1F, 0.8F);
            if (e.armoured()) {
                for (int i = 0; i < 4; i++) {
                    box(torso, "plate" + i, 2, -width * 0.70F, -th - 0.5F, -depth * 0.75F + i * depth * 0.43F,
                            width * 1.4F, 1.0F, depth * 0.35F);
                }
            }
        }
        if (e.morphology().torso() == 1) {
            for (int side : new int[] {-1, 1}) {
                box(torso, "thoraxLobe" + side, 0, side < 0 ? -width - 1.0F : width * 0.7F,
                        -th * 0.5F, -depth * 0.65F, width * 0.3F + 1.0F, th * 0.95F, depth * 1.3F);
            }
        }
        if (e.morphology().torso() == 2) {
            box(torso, "keel", 2, -0.5F, -th * 0.8F, -depth - 0.7F, 1.0F, th * 1.6F, 1.2F);
        }
        if (e.morphology().torso() == 3) {
            for (int i = 0; i < 4; i++) {
                box(torso, "dorsalKnuckle" + i, 2, -1.0F, -th + i * th * 0.45F,
                        depth * 0.80F, 2.0F, th * 0.35F, 1.60F);
            }
        }
        if (e.morphology().torso() == 4) {
            for (int side : new int[] {-1, 1}) {
                box(torso, "flankFin" + side, 3, side < 0 ? -width - 2.0F : width * 0.8F,
                        0.0F, 0.0F, width * 0.2F + 2.0F, th, 0.28F);
            }
        }
        if (e.morphology().ornament() == 1) {
            box(torso, "bellyPouch", 1, -width * 0.5F, th * 0.2F, -depth - 0.8F,
                    width, th * 0.5F, 1.2F);
        }

        // Plan 6 has three heads; each other plan has one.
        int heads = plan == 6 ? 3 : 1;
        // Eyes are shared out: two rear eyes and then one chest eye, each only if enough remain.
        // Example: seven eyes and three heads give rear 2 (7 at least 5), chest 1 (5 at least 5)
        // and four facial eyes.
        int rear = features.rearEyes() && e.eyeCount() >= heads + 2 ? 2 : 0;
        int chest = features.chestEye() && (e.eyeCount() - rear) >= heads + 2 ? 1 : 0;
        int facial = e.eyeCount() - rear - chest;
        for (int i = 0; i < heads; i++) {
            float hx = heads == 1 ? 0.0F : (i - 1) * 5.0F;
            float hy = -th - 2.0F * b.variant.neckLength();
            float hz = biped ? -1.0F : -depth - 1.0F;
            PartDefinition neck = bone(torso, "neck" + i, hx, hy + 1.0F, hz + 1.0F);
            box(neck, "muscle", 0, -1.4F, -1.8F, -1.5F, 2.8F, 2.5F + 2.0F * b.variant.neckLength(), 3.0F);
            int shape = plan == 2 ? 2 : plan == 4 ? 1 : Math.floorMod(e.genomeSeed() >>> 12, 4);
            // Facial eyes, horns and antennae are split across heads with the remainder going to
            // the first heads, so four eyes over three heads give 2, 1 and 1. Rear eyes go only to
            // the middle head.
            b.head(torso, hx, hy, hz, heads > 1 ? 0.74F : 0.92F,
                    facial / heads + (i < facial % heads ? 1 : 0),
                    Math.min(5, e.hornCount() / heads + (i < e.hornCount() % heads ? 1 : 0)),
                    e.mouthType(), e.armoured(), shape,
                    Math.min(3, e.antennaCount() / heads + (i < e.antennaCount() % heads ? 1 : 0)),
                    features, i == heads / 2 ? rear : 0);
        }
        if (chest > 0) {
            b.eye(torso, "sternalEye", 0.0F, -th * 0.4F, -depth - 0.65F, 0.85F, 0.0F);
        }
        if (features.gills()) {
            for (int side : new int[] {-1, 1}) {
                for (int i = 0; i < 3; i++) {
                    box(torso, "gill" + side + "_" + i, 6,
                            side < 0 ? -width - 0.08F : width - 0.12F,
                            -th * 0.5F + i * 0.7F, -depth * 0.4F, 0.2F, 0.35F, depth * 0.7F);
                }
            }
        }
        if (features.shoulderSpines()) {
            for (int side : new int[] {-1, 1}) {
                for (int i = 0; i < 2; i++) {
                    box(torso, "shoulderSpine" + side + "_" + i, 7, side * width - 0.3F,
                            -th - 1.5F - i * 0.8F, -depth * 0.5F + i * 1.7F, 0.6F,
                            2.0F + i * 0.8F, 0.75F);
                }
            }
        }
        if (features.neckFrill()) {
            for (int side : new int[] {-1, 1}) {
                for (int i = 0; i < 3; i++) {
                    box(torso, "ruff" + side + "_" + i, 3,
                            side < 0 ? -width - 1.5F : width * 0.35F,
                            -th - 1.5F + i * 0.6F, -0.2F, width * 0.7F + 1.5F, 0.48F, 1.0F);
                }
            }
        }
        if (features.throatSac()) {
            box(torso, "throatSac", 1, -1.35F, -th - 1.7F, -depth - 1.5F, 2.7F, 2.5F, 2.0F);
        }
        if (features.dorsalSail()) {
            for (int i = 0; i < 4; i++) {
                box(torso, "backSail" + i, 3, -0.22F, -th + i * th * 0.48F,
                        depth * 0.90F, 0.44F, th * 0.55F,
                        1.0F + (float) Math.sin(i * Math.PI / 4.0) * 2.8F);
            }
        }
        if (features.tailFan() && e.tailCount() > 0) {
            for (int i = 0; i < 3; i++) {
                box(torso, "tailBaseFan" + i, 3, -2.0F + i * 0.6F, th * 0.6F,
                        depth + 1.0F + i, 4.0F - i * 1.2F, 0.35F, 1.2F);
            }
        }
        if (biped) {
            float hip = th * 0.80F;
            // Legs are sized to reach y 23. Example: torsoY 8 with th 5 puts the hip at 4, and two
            // segments of 5.5 end at 23.
            float length = (23.0F - torsoY - hip) * 0.5F;
            for (int side : new int[] {-1, 1}) {
                b.limb(torso, side * width * 0.63F, hip, 0.0F, length, length, 2.2F * w, side, false, side < 0 ? 0 : 1);
            }
            // Arms come in pairs from the limbs beyond two legs, with at least one pair; each pair
            // sits 3 units lower than the one before.
            int pairs = Math.max(1, (e.limbCount() - 2) / 2);
            for (int i = 0; i < pairs; i++) {
                for (int side : new int[] {-1, 1}) {
                    b.limb(torso, side * (width + 0.4F), -th + 2.0F + i * 3.0F, 0.0F,
                            4.1F, 3.8F, 1.6F * w, side, true, i * 2 + (side < 0 ? 0 : 1));
                }
            }
        } else if (plan == 1 || plan == 2) {
            // Legs round down to an even number, at least four. Example: seven limbs give six legs
            // in three pairs.
            int legs = Math.max(4, e.limbCount() - e.limbCount() % 2);
            int pairs = legs / 2;
            float leg = (23.0F - torsoY - th * 0.4F) / 2.0F;
            for (int i = 0; i < pairs; i++) {
                for (int side : new int[] {-1, 1}) {
                    // Pairs spread front to back over ±0.8 of depth. Example: three pairs sit at
                    // -0.8, 0 and +0.8 of depth.
                    float z = (i / Math.max(1.0F, pairs - 1) - 0.5F) * depth * 1.6F;
                    b.limb(torso, side * width, th * 0.4F, z, leg, leg,
                            plan == 1 ? 1.7F : 1.1F, side, false, i * 2 + (side < 0 ? 0 : 1));
                }
            }
        } else if (plan == 5) {
            for (int i = 0; i < e.limbCount(); i++) {
                // Plan 5 hangs one downward chain per limb, evenly spaced around the torso's edge.
                double a = Math.PI * 2.0 * i / e.limbCount();
                b.chain(torso, (float) Math.cos(a) * width, th, (float) Math.sin(a) * depth,
                        5, 0.95F, 1.9F, true);
            }
        }
        if (plan == 3) {
            // Plan 3 has a single body chain of 8 to 24 segments; other plans get one chain per
            // tail, spread 1.3 apart and each one segment longer than the last.
            b.chain(torso, 0.0F, 0.0F, depth, Math.clamp(e.segmentCount(), 8, 24), 2.4F, 3.3F, false);
        } else {
            for (int i = 0; i < e.tailCount(); i++) {
                b.chain(torso, (i - (e.tailCount() - 1) * 0.5F) * 1.3F, th * 0.6F, depth,
                        4 + i, 1.2F, 2.5F, false);
            }
        }
        // Wing count rounds up to pairs, so three wings make two pairs, each further back and 2
        // units longer.
        for (int i = 0; i < ((e.wingCount() + 1) / 2); i++) {
            for (int side : new int[] {-1, 1}) {
                b.wing(torso, side, side * width, -th * 0.5F, i * 2.0F, 9 + i * 2.0F);
            }
        }
        for (int i = 0; i < e.finCount(); i++) {
            int fin = e.morphology().fins();
            float reach = fin == 1 ? 5.0F : (fin == 2 ? 1.8F : 3.8F);
            box(torso, "fin" + i, 3, -0.22F, -th - reach,
                    (i - (e.finCount() - 1) * 0.5F) * 2.0F, 0.44F, reach + 1.0F,
                    fin == 3 ? 4.0F : 2.4F);
            if (fin == 4) {
                for (int ray = 0; ray < 3; ray++) {
                    box(torso, "finRay" + i + "_" + ray, 7, -0.3F,
                            -th - reach + ray * 0.5F,
                            (i - (e.finCount() - 1) * 0.5F) * 2.0F + ray * 0.8F,
                            0.6F, reach + 1.0F - ray * 0.5F, 0.3F);
                }
            }
        }
        // Ornaments and traits last, so they anchor to the finished torso.
        b.decorate(torso, width, th, depth);
        return b.finish();
    }

    /**
     * Builds a compact head for Wilds plans, registers it and makes it the cheek anchor, replacing
     * any earlier one. Insect plans 75, 76 and 83 get a pincer jaw plus two palp chains; plan 79 a
     * tube snout; others a lip. Plans 78 and 83 carry their eyes on stalks.
     */
    private static PartDefinition wildsHead(Builder b, PartDefinition parent, int plan,
            float x, float y, float z) {
        String id = b.name("wildsHead");
        PartDefinition head = bone(parent, id, x, y, z);
        b.heads.add(id);
        b.cheekAnchor = head;
        boolean insect = plan == 75 || plan == 76 || plan == 83;
        box(head, "collar", 0, -1.0F, -1.0F, 0.0F, 2.0F, 2.0F, 1.3F);
        box(head, "shield", insect ? 2 : 0, -2.0F, -1.5F, -2.1F, 4.0F, 2.5F, 2.6F);
        if (plan == 79) {
            box(head, "snout", 0, -0.6F, -0.5F, -5.5F, 1.2F, 1.2F, 3.8F);
            box(head, "mouth", 6, -0.48F, -0.32F, -5.65F, 0.96F, 0.85F, 0.20F);
        } else if (insect) {
            String jawId = b.name("jaw");
            PartDefinition jaw = bone(head, jawId, 0.0F, 0.7F, -1.6F);
            b.jaws.add(jawId);
            box(jaw, "bridge", 2, -1.7F, -0.25F, -0.3F, 3.4F, 0.5F, 0.6F);
            for (int side : new int[] {-1, 1}) {
                box(jaw, "pincer" + side, 7, side * 1.5F - 0.25F, -0.2F, -2.3F, 0.5F, 0.5F, 2.5F);
                box(jaw, "hook" + side, 7, side < 0 ? -1.6F : 0.7F, -0.2F, -2.4F, 0.9F, 0.5F, 0.55F);
                b.chain(head, side * 1.4F, -1.3F, -1.2F, 3, 0.13F, 0.8F, true);
            }
            if (plan == 83) box(head, "rostrum", 2, -0.25F, -1.1F, -5.0F, 0.5F, 0.5F, 3.2F);
        } else {
            box(head, "lip", 1, -1.7F, 0.1F, -2.5F, 3.4F, 0.7F, 0.8F);
            box(head, "gape", 6, -1.5F, 0.4F, -2.6F, 3.0F, 0.25F, 0.2F);
        }
        for (int side : new int[] {-1, 1}) {
            if (plan == 78 || plan == 83) {
                // Eyes sit on stalks above the head
                PartDefinition stalk = bone(head, "eyeStalk" + side, side * 1.45F, -1.2F, -1.0F);
                box(stalk, "pedicle", 2, -0.18F, -1.5F, -0.18F, 0.36F, 1.7F, 0.36F);
                b.simpleEye(stalk, 0, 0.0F, 1.5F, -0.2F, false);
            } else {
                b.simpleEye(head, side, 1.6F, 0.4F, -2.2F, false);
            }
        }
        return head;
    }
    /**
     * Builds a Wilds creature rig; the body plan picks the proportions and the parts attached to the torso.
     */
    private static Rig wilds(ProceduralAlienEntity e, Builder b) {
        // Plans 70-73, 76, 84 and 85 share a three-section trunk on four or six legs; 74, 75 and
        // 77 are winged; 78, 79 and 83 are plated crawlers; 80 is a rayed disc, 81 a bell; any
        // other plan is a tube crowned with fronds. w, h and d are reassigned per group and passed
        // to traitFeatures.
        int p = e.bodyPlan();
        AlienAnatomy.Features f = new AlienAnatomy.Features(0,0,0,false,false,false,false,false,false,false,false,false,false,3);
        var torso = bone(b.mesh.getRoot(), "torso", 0, 14, 0);
        float w = 3.0F, h = 2.5F, d = 5.0F;
        if (p == 70 || p == 71 || p == 72 || p == 73 || p == 76 || p == 84 || p == 85) {
            w = p == 73 ? 4.0F : p == 76 ? 4.2F : p == 85 ? 2.0F : 3.0F;
            h = p == 73 ? 3.3F : p == 72 ? 1.6F : 2.6F;
            d = p == 85 ? 7.0F : p == 72 ? 6.0F : 4.8F;
            for (int i = 0; i < 3; i++) { // three trunk sections, the middle one widest
                float ww = w * (i == 1 ? 1.0F : 0.88F);
                box(torso, "trunk" + i, 0, -ww, -h, -d + i * d * 0.66F, ww * 2.0F, h * 2.0F, d * 0.72F);
            }
            var neck = bone(torso, "neck", 0, -h * 0.6F, -d + 0.6F);
            float lift = p == 71 ? 5.0F : 1.0F;
            box(neck, "neckBridge", 0, -1.2F, -lift, -1.8F, 2.4F, lift + 1.4F, 3.0F);
            var head = p == 76 ? wildsHead(b, neck, p, 0, -lift, -1.6F)
                : b.head(neck, 0, -lift, -1.6F, p == 73 ? 0.95F : p == 72 ? 0.65F : 0.8F, 2,0,0,false,0,0,f,0);
            for (int side : new int[]{-1, 1}) for (int i = 0; i < (p == 76 ? 3 : 2); i++) {
                float z = p == 76 ? -3 + i * 3 : i == 0 ? -d * 0.65F : d * 0.65F;
                float len = p == 71 ? 6.0F : p == 72 ? 2.2F : p == 85 ? 2.6F : 4.0F;
                // Right limbs get the even index and left ones the odd index, so sides still
                // alternate in phase.
                b.limb(torso, side * (w - 0.2F), h * 0.45F, z, len * 0.55F, len * 0.55F, p == 73 ? 1.25F : 0.8F,
                    side, false, i + (side > 0 ? 0 : 1));
            }
            if (p == 70) { // snout chain and moss tufts along the back
                var nose = b.chain(head, 0, 0.5F, -2.5F, 4, 0.55F, 0.75F, true);
                box(nose, "nosePad", 9, -0.65F, -0.35F, -0.5F, 1.3F, 0.7F, 0.8F);
                for (int i = 0; i < 4; i++) box(torso, "mossTuft" + i, 3, -1.0F, -h - 0.6F, -3.0F + i * 1.8F, 2.0F, 0.8F, 1.6F);
            }
            if (p == 71) { // ears and a chest ruff
                for (int side : new int[]{-1, 1}) b.ear(head, side, side * 1.8F, -2.0F, 0, 1.1F, 2.4F, 0.6F);
                box(torso, "chestRuff", 9, -2.4F, -h + 0.4F, -d - 0.35F, 4.8F, h * 1.7F, 0.6F);
            }
            if (p == 72) { // long tail chain
                b.chain(torso, 0, 0.2F, d - 0.2F, 9, 0.65F, 1.3F, false);
            }
            if (p == 73) for (int side : new int[]{-1, 1}) { // tusks
                box(head, "tuskRoot" + side, 7, side * 1.6F - 0.25F, 0.5F, -3, 0.5F, 1.5F, 0.6F);
                box(head, "tuskTip" + side, 7, side * 1.6F - 0.25F, -0.3F, -3.2F, 0.5F, 1, 0.4F);
            }
            if (p == 76) for (int side : new int[]{-1, 1}) { // elytra and a shovel head
                box(torso, "elytron" + side, 2, side < 0 ? -w : 0, -h - 0.8F, -d, w - 0.1F, 1.4F, d * 2);
                box(head, "shovel" + side, 2, side < 0 ? -3 : 0, 0.4F, -4, 3, 0.7F, 2.3F);
            }
            if (p == 84) for (int side : new int[]{-1, 1}) { // horns curled from coil segments
                var horn = bone(head, "curledHorn" + side, side * 1.7F, -1.3F, 0.2F);
                for (int i = 0; i < 8; i++) {
                    double angle = i * Math.PI / 5;
                    box(horn, "coil" + i, 7, (float) side * (float) Math.cos(angle) * 1.4F - 0.4F,
                        (float) Math.sin(angle) * 1.4F - 0.4F, i * 0.15F, 0.9F, 0.9F, 0.8F);
                }
            }
            if (p == 85) { // tail chain and a face mask
                b.chain(torso, 0, 0.3F, d - 0.2F, 5, 0.6F, 1.1F, false);
                box(head, "mask", 9, -1.7F, -1.8F, -2.5F, 3.4F, 0.6F, 0.3F);
            }
        } else if (p == 74 || p == 75 || p == 77) {   // winged plans
            w = p == 74 ? 4.5F : 2.0F; d = p == 74 ? 3.5F : 3.0F; h = p == 75 ? 3.5F : 2.5F;
            box(torso, "body", 0, -w, -h, -d, w * 2, h * 2, d * 2);
            box(torso, "breast", 9, -w * 0.7F, -h * 0.65F, -d - 0.15F, w * 1.4F, h * 1.3F, 0.5F);
            var head = p == 75 ? wildsHead(b, torso, p, 0, -h - 1, -d * 0.65F)
                : b.head(torso, 0, -h - 1, -d * 0.65F, 0.7F, 2,0,0,false,0,0,f,0);
            for (int side : new int[]{-1, 1}) {
                b.wing(torso, side, side * w * 0.8F, -h * 0.4F, 0, p == 77 ? 8.0F : 6.0F);
                if (p == 74) b.wing(torso, side, side * w * 0.7F, 0.7F, 2.3F, 4.0F); // second pair of wings
                b.limb(torso, side * 1.4F, h - 0.5F, 1.2F, 2.0F, 2.0F, 0.55F, side, false, side > 0 ? 0 : 1);
                if (p == 75) for (int i = 0; i < 2; i++) // extra arms
                    b.limb(torso, side * 1.6F, -h + 1.0F + i * 2, -2 + i, 2.5F, 3.0F, 0.45F, side, true, i + (side > 0 ? 0 : 1));
                if (p == 77) b.ear(head, side, side * 1.5F, -2, 0, 1.8F, 4.5F, 0.6F); // large ears
            }
            if (p == 75) for (int i = 0; i < 3; i++) // petal abdomen segments
                box(torso, "petalAbdomen" + i, 3, -2.0F + i * 0.3F, -1 + i * 0.4F, d - 1 + i, 4.0F - i * 0.6F, 2.0F, 1.7F);
        } else if (p == 78 || p == 79 || p == 83) {
            w = p == 78 ? 3.2F : p == 79 ? 1.3F : 2.0F; h = p == 78 ? 1.7F : 2.0F; d = p == 79 ? 6.0F : 5.0F;
            for (int i = 0; i < 5; i++) { // body plates, widest in the middle
                float ww = w * (0.65F + (float)Math.sin((i + 0.5) * Math.PI / 5) * 0.35F);
                box(torso, "bodyPlate" + i, p == 83 ? 2 : 0, -ww, -h, -d + i * d * 0.4F, ww * 2, h * 2, d * 0.45F);
                if (p == 83) box(torso, "ridge" + i, 3, -ww * 0.5F, -h - 0.3F, -d + i * d * 0.4F, ww, 0.4F, 1);
            }
            var head = wildsHead(b, torso, p, 0, -0.4F, -d);
            for (int side : new int[]{-1, 1}) {
                if (p == 78) { b.wing(torso, side, side * w, 1, -2, 3); b.wing(torso, side, side * w * 0.8F, 0.8F, 2, 2); }
                if (p == 79) for (int i = 0; i < 5; i++) { // leaf-like feelers along the sides
                    String id = b.name("feeler");
                    var lobe = bone(torso, id, side * w, -h, -d + i * 2.5F); b.feelers.add(id);
                    box(lobe, "stalk", 2, -0.2F, -2, 0, 0.4F, 2.2F, 0.4F); box(lobe, "blade", 3, side < 0 ? -2.1F : 0, -3, -0.3F, 2.2F, 1.5F, 0.6F);
                }
                if (p == 83) {
                    for (int i = 0; i < 5; i++) b.limb(torso, side * w, 0.7F, -3.8F + i * 1.7F, 1.4F, 1.8F, 0.3F, side, false, i + (side > 0 ? 0 : 1));
                    b.chain(head, side * 0.7F, -0.6F, -2.2F, 5, 0.15F, 1.1F, true);
                }
            }
            b.chain(torso, 0, 0, d - 0.3F, p == 79 ? 8 : 5, p == 79 ? 0.45F : 0.8F, 1.1F, false);
        } else if (p == 80) { // central disc with ten jointed rays
            w = 2.0F; h = 0.6F; d = 2.0F;
            box(torso, "centralDisc", 0, -2.0F, -0.6F, -2.0F, 4.0F, 1.2F, 4.0F);
            box(torso, "discCrown", 3, -1.2F, -0.9F, -1.2F, 2.4F, 0.4F, 2.4F);
            // Ten arms, each turned 36 degrees (pi / 5) from the last at its base, form
            // five-segment rays registered as chains so they wave.
            for (int arm = 0; arm < 10; arm++) {
                ArrayList<String> chain = new ArrayList<>();
                b.chains.add(chain);
                PartDefinition parent = torso;
                for (int i = 0; i < 5; i++) {
                    String id = b.name("vertebra");
                    parent = parent.addOrReplaceChild(id, CubeListBuilder.create(),
                        PartPose.offsetAndRotation(0, 0, i == 0 ? 0 : 1.6F, 0, i == 0 ? arm * 3.1415927F / 5.0F : 0, 0));
                    chain.add(id);
                    box(parent, "ray", 2, -0.3F, -0.3F, 0, 0.6F, 0.6F, 2.0F);
                    for (int side : new int[]{-1, 1}) box(parent, "pinnule" + side, 3, side < 0 ? -1.6F : 0, -0.15F, 0.6F, 1.6F, 0.3F, 0.45F);
                }
            }
        } else if (p == 81) { // stacked bell with side combs and two trailing chains
            w = 3.0F; h = 4.0F; d = 3.0F;
            for (int i = 0; i < 7; i++) {
                float ww = 0.9F + (float)Math.sin((i + 0.5) * Math.PI / 7) * 2.2F;
                box(torso, "bell" + i, 1, -ww, -4 + i, -ww, ww * 2, 1.2F, ww * 2);
                for (int side : new int[]{-1, 1}) box(torso, "comb" + side + i, 3, side * ww - 0.15F, -4 + i, -0.7F, 0.3F, 1.2F, 1.4F);
            }
            for (int side : new int[]{-1, 1}) b.chain(torso, side * 1.4F, 3, 0, 9, 0.18F, 0.9F, true);
        } else { // tube stalk topped by a crown of fronds
            w = 1.8F; h = 4.0F; d = 1.8F;
            for (int i = 0; i < 5; i++) {
                box(torso, "tube" + i, 2, -1.8F, -i * 1.4F, -1.8F, 3.6F, 1.6F, 3.6F);
                box(torso, "tubeLip" + i, 9, -2.0F, -i * 1.4F - 0.2F, -2.0F, 4.0F, 0.3F, 4.0F);
            }
            for (int ray = 0; ray < 12; ray++) {
                String id = b.name("feeler");
                // Twelve fronds are spaced 30 degrees apart and tipped outward 0.65 radians; they
                // are registered as feelers so they sway.
                PartDefinition crown = torso.addOrReplaceChild(id, CubeListBuilder.create(),
                    PartPose.offsetAndRotation(0, -6, 0, -0.65F, ray * 3.1415927F / 6.0F, 0));
                b.feelers.add(id);
                box(crown, "rib", 2, -0.18F, -3, 0, 0.36F, 3.2F, 0.36F);
                for (int i = 0; i < 4; i++) box(crown, "frond" + i, 3, -0.9F, -3.0F - i * 0.6F, i * 0.65F, 1.8F, 0.6F, 1.1F);
            }
        }
        // The group's own half-sizes shape where trait parts land.
        b.traitFeatures(torso, w, h, d);
        return b.finish();
    }
    // Builds the model hierarchy for the grove body plans (62-68, anything else falls to the last branch).
    private static Rig grove(ProceduralAlienEntity entity, Builder builder) {
        // Plans 62-68 get dedicated bodies; any other plan reaching here, such as 69, builds the
        // sea-slug body in the final branch.
        int plan = entity.bodyPlan();
        AlienAnatomy.Features features = new AlienAnatomy.Features(2, 0, 0, false, false,
                false, false, false, false, false, false, false, false, 3);
        // Plan 68 sits at 13, plan 69 lowest at 22, all others at 18.
        float baseY = plan == 68 ? 13 : plan == 69 ? 22 : 18;
        PartDefinition torso = bone(builder.mesh.getRoot(), "torso", 0, baseY, 0);
        if (plan == 62) { // spider-like body with eight legs
            box(torso, "thorax", 0, -2.6f, -1.8f, -3, 5.2f, 3.6f, 4);
            box(torso, "abdomen", 0, -3.2f, -2.4f, 0.2f, 6.4f, 4.8f, 6);
            box(torso, "waist", 1, -1.3f, -1.2f, -0.2f, 2.6f, 2.4f, 1.4f);
            PartDefinition head = bone(torso, "spiderHead", 0, -0.4f, -2.8f);
            builder.cheekAnchor = head;
            builder.heads.add("spiderHead");
            box(head, "face", 1, -2.6f, -1.8f, -1.8f, 5.2f, 3.6f, 2.3f);
            for (int side : new int[]{-1, 1}) {
                builder.simpleEye(head, side, 0.95f, 0.1f, -1.85f, false);
                for (int eye = 0; eye < 2; eye++) {
                    box(head, "smallEye" + side + eye, 5, side * (1.9f + eye * 0.45f) - 0.24f,
                            -1.3f + eye * 0.7f, -1.9f, 0.48f, 0.48f, 0.3f);
                }
                for (int leg = 0; leg < 4; leg++) {
                    builder.limb(torso, side * 2.2f, 0, -2 + leg * 1.8f, 2.7f, 3.6f, 0.45f, side, false,
                            leg * 2 + (side > 0 ? 1 : 0));
                }
                for (int fang = 0; fang < 5; fang++) {
                    box(torso, "tuft" + side + fang, 9, side < 0 ? -3.5f : 3.0f, -1.4f,
                            fang + 0.4f, 0.5f, 1.6f, 0.6f);
                }
            }
        } else if (plan == 63) { // winged insect: segmented abdomen and two pairs of broad wings
            box(torso, "thorax", 0, -1.6f, -1.7f, -2.5f, 3.2f, 3.4f, 4);
            for (int segment = 0; segment < 5; segment++) {
                float width = 1.5f - segment * 0.2f;
                box(torso, "abdomen" + segment, 0, -width, -1.2f, 1 + segment * 1.1f,
                        width * 2, 2.4f, 1.35f);
                box(torso, "ring" + segment, 3, -width - 0.05f, -1.3f, 1 + segment * 1.1f,
                        width * 2 + 0.1f, 0.3f, 0.4f);
            }
            builder.head(torso, 0, -0.6f, -2.6f, 0.55f, 2, 0, 2, false, 2, 2, features, 0);
            for (int side : new int[]{-1, 1}) {
                for (int wing = 0; wing < 2; wing++) {
                    String partId = builder.name("wing");
                    PartDefinition anchor = torso.addOrReplaceChild(partId, CubeListBuilder.create(),
                            PartPose.offsetAndRotation(side * 1.4f, -1, -1 + wing * 2.3f, 0,
                                    side * (wing == 0 ? -0.2f : 0.25f), 0));
                    builder.wings.add(partId);
                    for (int row = 0; row < 7; row++) {
                        float span = (wing == 0 ? 8.0f : 5.7f) - Math.abs(row - 3) * 0.65f;
                        box(anchor, "membrane" + row, 10, side < 0 ? -span : 0, 0, -1 + row * 0.75f,
                                span, 0.22f, 0.95f);
                        box(anchor, "rib" + row, 3, side < 0 ? -span : 0, -0.1f, -1 + row * 0.75f,
                                span, 0.25f, 0.15f);
                    }
                }
            }
            for (int leg = 0; leg < 3; leg++) {
                for (int side : new int[]{-1, 1}) {
                    builder.limb(torso, side * 1.5f, 0.7f, -1.5f + leg * 1.5f, 1.6f, 2, 0.3f,
                            side, false, leg * 2 + (side > 0 ? 1 : 0));
                }
            }
        } else if (plan == 64) { // frog-like squat body with raised eye mounds
            box(torso, "body", 0, -2.6f, -1.4f, -3, 5.2f, 2.8f, 6);
            box(torso, "belly", 9, -2.1f, 0.6f, -2.4f, 4.2f, 1, 4.8f);
            PartDefinition head = bone(torso, "frogHead", 0, -0.3f, -2.7f);
            builder.cheekAnchor = head;
            builder.heads.add("frogHead");
            box(head, "skull", 1, -3, -1.3f, -2, 6, 2.6f, 2.4f);
            box(head, "mouth", 6, -2.4f, 0.5f, -2.05f, 4.8f, 0.22f, 0.2f);
            for (int side : new int[]{-1, 1}) {
                box(head, "eyeMound" + side, 0, side * 1.8f - 0.8f, -2.1f, -1.6f, 1.6f, 1.5f, 1.6f);
                builder.simpleEye(head, side, 1.8f, 1.3f, -1.65f, false);
                builder.limb(torso, side * 2.3f, 0.6f, -2, 1.2f, 1.7f, 0.5f, side, false, side > 0 ? 1 : 0);
                builder.limb(torso, side * 2.2f, 0.3f, 2, 2.2f, 2.4f, 1.1f, side, false, side > 0 ? 3 : 2);
            }
        } else if (plan == 65) { // gecko-like: long trunk, display frills, tail and flank spots
            box(torso, "trunk", 0, -2, -1.4f, -4.5f, 4, 2.8f, 9);
            PartDefinition head = bone(torso, "geckoHead", 0, -0.3f, -4);
            builder.cheekAnchor = head;
            builder.heads.add("geckoHead");
            box(head, "face", 1, -2.3f, -1.3f, -2.4f, 4.6f, 2.6f, 3);
            for (int side : new int[]{-1, 1}) {
                String partId = builder.name("displayFrill");
                PartDefinition frill = bone(head, partId, side * 1.4f, -0.2f, 0.1f);
                builder.frills.add(partId);
                for (int band = 0; band < 7; band++) {
                    float reach = 0.5f + (float) Math.sin((band + 0.5) * Math.PI / 7) * 2.5f;
                    box(frill, "fan" + band, 3, side < 0 ? -reach : 0, -2.7f + band * 0.75f, 0,
                            reach, 0.9f, 0.35f);
                    box(frill, "ray" + band, 2, side < 0 ? -reach : 0, -2.65f + band * 0.75f, -0.1f,
                            reach, 0.18f, 0.25f);
                }
            }
            for (int side : new int[]{-1, 1}) {
                builder.simpleEye(head, side, 1.4f, 0.5f, -2.45f, false);
                for (int pair = 0; pair < 2; pair++) {
                    builder.limb(torso, side * 1.8f, 0.3f, -3 + pair * 6, 1.9f, 2.3f, 0.55f,
                            side, false, pair * 2 + (side > 0 ? 1 : 0));
                }
            }
            builder.chain(torso, 0, 0, 4.3f, 10, 1.1f, 1.3f, false);
            for (int side : new int[]{-1, 1}) {
                for (int stripe = 0; stripe < 6; stripe++) {
                    box(torso, "flankSpot" + side + stripe, 3, side < 0 ? -2.05f : 1.85f, -0.5f,
                            -3.5f + stripe * 1.3f, 0.2f, 0.65f, 0.65f);
                }
            }
        } else if (plan == 66) { // tube-snouted head on a long chain of sail-finned vertebrae
            box(torso, "collar", 0, -0.85f, -1.4f, -7, 1.7f, 2.8f, 3);
            PartDefinition head = bone(torso, "pipeHead", 0, -0.4f, -7);
            builder.cheekAnchor = head;
            builder.heads.add("pipeHead");
            box(head, "cheek", 1, -1, -1.2f, -1, 2, 2.4f, 1.8f);
            box(head, "snout", 1, -0.4f, -0.4f, -5, 0.8f, 0.8f, 4.3f);
            box(head, "opening", 6, -0.3f, -0.3f, -5.1f, 0.6f, 0.6f, 0.15f);
            for (int side : new int[]{-1, 1}) {
                builder.simpleEye(head, side, 0.65f, 0.3f, -1.05f, false);
            }
            List<String> segments = new ArrayList<>();
            builder.chains.add(segments);
            PartDefinition parent = torso;
            for (int segment = 0; segment < 13; segment++) {
                String id = builder.name("vertebra");
                parent = bone(parent, id, 0, 0, segment == 0 ? -4.3f : 1.4f);
                segments.add(id);
                float radius = 0.75f - segment * 0.035f;
                box(parent, "trunk", 0, -radius, -radius, 0, radius * 2, radius * 2, 1.7f);
                box(parent, "ring", 2, -radius - 0.05f, -radius - 0.05f, 0.6f,
                        radius * 2 + 0.1f, radius * 2 + 0.1f, 0.3f);
                if (segment < 7) {
                    float fin = (float) Math.sin((segment + 1) * Math.PI / 8) * 3;
                    box(parent, "sail", 3, -0.15f, -radius - fin, 0, 0.3f, fin + 0.2f, 1.7f);
                }
            }
        } else if (plan == 67) { // angler-like: round body, wide toothed mouth with a hinged jaw
            for (int segment = 0; segment < 5; segment++) {
                float width = 4.3f - Math.abs(segment - 2) * 0.8f;
                box(torso, "body" + segment, 0, -width, -2.6f, -2 + segment * 1.6f, width * 2,
                        5.2f, 1.9f);
            }
            PartDefinition head = bone(torso, "anglerHead", 0, 0, -2);
            builder.cheekAnchor = head;
            builder.heads.add("anglerHead");
            box(head, "skull", 1, -3.2f, -2.6f, -1.7f, 6.4f, 2.1f, 2.3f);
            box(head, "mouth", 6, -2.9f, -0.6f, -1.75f, 5.8f, 3.2f, 0.4f);
            String jawId = builder.name("jaw");
            PartDefinition jaw = bone(head, jawId, 0, 2.3f, 0);
            builder.jaws.add(jawId);
            box(jaw, "chin", 1, -3, -0.4f, -1.7f, 6, 0.8f, 2);
            for (int side : new int[]{-1, 1}) {
                builder.simpleEye(head, side, 2.4f, 1.5f, -1.8f, false);
                for (int tooth = 0; tooth < 4; tooth++) {
                    box(head, "tooth" + side + tooth, 7, side * (0.5f + tooth * 0.55f) - 0.12f,
                            -0.6f, -1.85f, 0.24f, 1.5f, 0.3f);
                }
                builder.wing(torso, side, side * 3, 0, 1, 4);
            }
            builder.chain(torso, 0, 0.3f, 5.5f, 4, 0.9f, 1.3f, false);
        } else if (plan == 68) { // hare-like: long ears, long hind legs and a tufted tail
            box(torso, "body", 0, -2.5f, -2.5f, -2.5f, 5, 6, 5);
            box(torso, "belly", 9, -1.7f, -1.8f, -2.7f, 3.4f, 4.4f, 0.4f);
            PartDefinition head = builder.head(torso, 0, -3, -2, 0.65f, 2, 0, 0, false, 3, 0, features, 0);
            for (int side : new int[]{-1, 1}) {
                builder.ear(head, side, side * 1.6f, -2.3f, 0.5f, 1.2f, 4.7f, 0.65f);
                builder.limb(torso, side * 2.0f, 2.0f, 1.2f, 4.0f, 5.0f, 0.9f, side, false, side > 0 ? 1 : 0);
                builder.limb(torso, side * 2.1f, -1.5f, -1.8f, 1.5f, 1.8f, 0.45f, side, true, side > 0 ? 3 : 2);
            }
            PartDefinition tipSegment = builder.chain(torso, 0, 1.5f, 2.3f, 11, 0.28f, 1.6f, false);
            box(tipSegment, "tailTuft", 9, -1.1f, -0.8f, 0, 2.2f, 1.6f, 2.5f);
        } else { // sea-slug-like: ruffled mantle over a long foot, with ribbed rhinophores
            for (int segment = 0; segment < 9; segment++) {
                float width = 2.4f - Math.abs(segment - 4) * 0.3f;
                box(torso, "foot" + segment, 1, -width, 0.1f, -5 + segment * 1.2f,
                        width * 2, 0.7f, 1.5f);
                box(torso, "mantle" + segment, 0, -width * 0.8f, -1.1f, -5 + segment * 1.2f,
                        width * 1.6f, 1.4f, 1.5f);
                for (int side : new int[]{-1, 1}) {
                    String id = builder.name("feeler");
                    PartDefinition feeler = bone(torso, id, side * width * 0.7f, -0.6f, -4.5f + segment * 1.2f);
                    builder.feelers.add(id);
                    box(feeler, "ruffle", 3, side < 0 ? -1.2f : 0, -0.4f, 0, 1.2f, 0.55f, 1.5f);
                }
            }
            for (int side : new int[]{-1, 1}) {
                String id = builder.name("feeler");
                PartDefinition rhinophore = bone(torso, id, side * 0.8f, -1, -4);
                builder.feelers.add(id);
                box(rhinophore, "rhinophore", 2, -0.25f, -2.5f, -0.25f, 0.5f, 2.7f, 0.5f);
                for (int lamella = 0; lamella < 4; lamella++) {
                    box(rhinophore, "rib" + lamella, 3, -0.4f, -2.3f + lamella * 0.55f, -0.4f,
                            0.8f, 0.2f, 0.8f);
                }
            }
        }
        // Trait placement uses fixed half-sizes, wider for plan 67, taller for 68 and deeper for
        // 66.
        builder.traitFeatures(torso, plan == 67 ? 4 : 2.5F, plan == 68 ? 3 : 1.5F, plan == 66 ? 6 : 4);
        return builder.finish();
    }
	/**
	 * Builds plans 54-60 as cuttlefish, starfish, horseshoe crab, eel, winged insect, a large
	 * furred quadruped and a newt; any other plan, such as 61, builds the chameleon-like body in
	 * the final branch. Its tail chain is horizontal, so chain() curls it for plan 61.
	 */
	private static Rig tidal(ProceduralAlienEntity entity, Builder b) {
		var plan = entity.bodyPlan();
		var features = new AlienAnatomy.Features(2, 0, 0, false, false,
				false, false, false, false, false, false, false, false, 3);
		// Body height: plan 59 at 12, 60 at 20, 55 lowest at 22, others at 17.
		float central = plan == 59 ? 12.0F :
				plan == 60 ? 20.0F :
				plan == 55 ? 22.0F : 17.0F;
		var root = bone(b.mesh.getRoot(), "torso", 0, central, 0);
		if (plan == 54) {
			for (int i = 0; i < 5; i++) {
				float w = 3.5F - Math.abs(i - 2) * 0.45F;
				box(root, "mantle" + i, 0, -w, -1.6F, -1.0F + i * 1.6F, w * 2.0F, 3.2F, 1.9F);
			}
			var head = bone(root, "cuttleHead", 0, 0, -2);
			b.cheekAnchor = head;
			b.heads.add("cuttleHead");
			box(root, "neckBridge", 0, -1.0F, -0.8F, -2.3F, 2.0F, 1.6F, 1.7F);
			box(head, "collar", 1, -2.7F, -1.2F, -2.0F, 5.4F, 2.4F, 3.0F);
			for (int side : new int[]{ -1, 1 }) {
				b.simpleEye(head, side, 1.9F, 0.2F, -2.05F, false);
			}
			for (int i = 0; i < 8; i++) {
				float x = (i - 3.5F) * 0.5F;
				// Eight arms hang from the head, their lengths cycling 5, 6, 7 segments.
				b.chain(head, x, 0.3F, -2.0F, 5 + i % 3, 0.23F, 0.9F, true);
			}
			for (int i = 0; i < 3; i++) {
				box(root, "mantleMark" + i, 3, -1.3F, -1.72F, 1.0F + i * 1.7F, 2.6F, 0.2F, 0.7F);
			}
		} else if (plan == 55) {
			box(root, "disc", 0, -2.8F, -0.7F, -2.8F, 5.6F, 1.4F, 5.6F);
			box(root, "discMark", 3, -1.2F, -0.85F, -1.2F, 2.4F, 0.3F, 2.4F);
			for (int arm = 0; arm < 5; arm++) {
				var names = new ArrayList<String>();
				b.chains.add(names);
				var parent = root;
				for (int i = 0; i < 5; i++) {
					var segment = b.name("vertebra");
					// Arms are turned 72 degrees (2 pi / 5) apart at their first segment; later
					// segments step 2.2 outward along the arm.
					parent = parent.addOrReplaceChild(segment, CubeListBuilder.create(),
							PartPose.offsetAndRotation(0, 0, i == 0 ? 0 : 2.2F, 0,
									i == 0 ? arm * 3.1415927F * 2.0F / 5.0F : 0, 0));
					names.add(segment);
					float w = 2.1F - i * 0.36F;
					box(parent, "arm", 0, -w, -0.55F, 0, w * 2.0F, 1.1F, 2.7F);
					box(parent, "ridge", 3, -w * 0.5F, -0.72F, 0.4F, w, 0.3F, 1.8F);
					for (int side : new int[]{ -1, 1 }) {
						box(parent, "tubeFoot" + side, 7, side * w * 0.6F - 0.15F,
								0.45F, 0.9F, 0.3F, 0.55F, 0.6F);
					}
					if (i == 4) {
						// Turned half a turn, the tip eye faces outward along the arm, and its lid
						// blinks like the others.
						var eye = parent.addOrReplaceChild("tipEye", CubeListBuilder.create(),
								PartPose.offsetAndRotation(0, -0.5F, 2.5F, 0, 3.1415927F, 0));
						box(eye, "white", 8, -0.3F, -0.2F, -0.1F, 0.6F, 0.4F, 0.25F);
						box(eye, "pupil", 5, -0.1F, -0.14F, -0.22F, 0.2F, 0.28F, 0.15F);
						b.eyelid(eye, 0.6F, 0.4F, -0.25F);
					}
				}
			}
		} else if (plan == 56) {
			for (int i = 0; i < 5; i++) {
				float w = 6.5F - i * 0.8F;
				box(root, "helm" + i, 2, -w, -1.3F - i * 0.55F,
						-5.0F + i * 0.35F, w * 2.0F, 0.8F, 10.0F - i * 0.8F);
			}
			box(root, "abdomen", 2, -3.7F, -0.9F, 3.8F, 7.4F, 1.8F, 4.5F);
			for (int i = 0; i < 5; i++) {
				for (int side : new int[]{ -1, 1 }) {
					b.limb(root, side * 3, 0, -2.0F + i * 1.6F, 1.4F, 1.7F, 0.35F,
							side, false, i * 2 + (side > 0 ? 1 : 0));
					box(root, "rimSpine" + i + side, 7, side < 0 ? -5.4F : 4.7F,
							-0.7F, i * 1.1F, 0.7F, 0.4F, 1.2F);
				}
			}
			b.chain(root, 0, 0, 7.6F, 9, 0.3F, 1.3F, false);
		} else if (plan == 57) {
			box(root, "headBase", 0, -1.35F, -1.3F, -8.0F, 2.7F, 2.6F, 3.0F);
			var head = bone(root, "eelHead", 0, 0, -8);
			b.cheekAnchor = head;
			b.heads.add("eelHead");
			box(head, "snout", 1, -1.1F, -1.0F, -1.5F, 2.2F, 2.0F, 2.0F);
			for (int side : new int[]{ -1, 1 }) {
				b.simpleEye(head, side, 0.85F, 0.15F, -1.55F, false);
			}
			var names = new ArrayList<String>();
			b.chains.add(names);
			var parent = root;
			for (int i = 0; i < 15; i++) {
				var segment = b.name("vertebra");
				parent = bone(parent, segment, 0, 0, i == 0 ? -5.3F : 1.55F);
				names.add(segment);
				float w = 1.2F - i * 0.057F;
				box(parent, "body", 0, -w, -w, 0, w * 2.0F, w * 2.0F, 1.85F);
				box(parent, "finRibbon", 3, -0.16F, -w - 1.0F, 0, 0.32F, 1.2F, 1.85F);
			}
		} else if (plan == 58) {
			box(root, "thorax", 0, -1.2F, -1.8F, -2.0F, 2.4F, 3.6F, 4.0F);
			b.head(root, 0, -0.8F, -2.0F, 0.43F, 2, 0, 2, false, 2, 2, features, 0);
			b.chain(root, 0, 0, 1.8F, 6, 0.7F, 1.3F, false);
			for (int pair = 0; pair < 2; pair++) {
				for (int side : new int[]{ -1, 1 }) {
					var wingName = b.name("wing");
					var wing = root.addOrReplaceChild(wingName, CubeListBuilder.create(),
							PartPose.offsetAndRotation(side, -1.0F, pair == 0 ? -1.0F : 1.5F,
									0, side * (pair == 0 ? -0.2F : 0.35F), 0));
					b.wings.add(wingName);
					for (int i = 0; i < 7; i++) {
						float span = (pair == 0 ? 7.5F : 6.0F) - Math.abs(i - 3) * 0.7F;
						box(wing, "membrane" + i, 10, side < 0 ? -span : 0,
								0, -2.0F + i * 0.85F, span, 0.2F, 1.05F);
						box(wing, "vein" + i, 3, side < 0 ? -span : 0, -0.12F,
								-2.0F + i * 0.85F, span, 0.24F, 0.18F);
						for (int rib = 1; rib < 4; rib++) {
							box(wing, "crossVein" + i + "_" + rib, 3,
									side * span * rib / 4.0F - 0.08F, -0.12F,
									-2.0F + i * 0.85F, 0.16F, 0.24F, 1.05F);
						}
					}
				}
			}
			for (int i = 0; i < 3; i++) {
				for (int side : new int[]{ -1, 1 }) {
					b.limb(root, side, 0.8F, -1.0F + i * 1.2F, 1.3F, 1.7F, 0.25F,
							side, false, i * 2 + (side > 0 ? 1 : 0));
				}
			}
		} else if (plan == 59) {
			box(root, "barrel", 0, -3.5F, -3.0F, -4.5F, 7.0F, 7.0F, 9.0F);
			for (int i = 0; i < 4; i++) {
				box(root, "shag" + i, 9, -3.8F, -3.4F, -4.0F + i * 2.3F, 7.6F, 2.0F, 2.7F);
			}
			var head = b.head(root, 0, -1.4F, -4.5F, 0.7F, 2, 0, 0, false, 1, 0,
					features, 0);
			for (int side : new int[]{ -1, 1 }) {
				box(head, "eyeMask" + side, 6, side * 1.05F - 0.7F, -1.6F, -2.05F, 1.4F, 0.8F, 0.3F);
				box(head, "cheekFur" + side, 9, side * 1.65F - 0.3F, -1.0F, -1.9F, 0.6F, 0.9F, 0.45F);
			}
			for (int side : new int[]{ -1, 1 }) {
				b.limb(root, side * 2.8F, -1.0F, -3.0F, 6.0F, 7.0F, 0.8F,
						side, false, side > 0 ? 1 : 0);
				b.limb(root, side * 2.5F, 3.7F, 3.0F, 3.0F, 5.0F, 0.95F,
						side, false, side > 0 ? 3 : 2);
			}
			b.chain(root, 0, 1.0F, 4.3F, 2, 0.6F, 0.9F, false);
		} else if (plan == 60) {
			box(root, "trunk", 0, -2.0F, -1.0F, -4.0F, 4.0F, 2.0F, 8.0F);
			var head = bone(root, "newtHead", 0, 0, -4);
			b.cheekAnchor = head;
			b.heads.add("newtHead");
			box(head, "face", 1, -2.5F, -1.1F, -2.5F, 5.0F, 2.2F, 3.0F);
			for (int side : new int[]{ -1, 1 }) {
				b.simpleEye(head, side, 1.65F, 0.5F, -2.55F, false);
				for (int i = 0; i < 2; i++) {
					b.limb(root, side * 1.8F, 0.7F, -2.5F + i * 5.0F, 1.1F,
							1.5F, 0.6F, side, false, i * 2 + (side > 0 ? 1 : 0));
				}
			}
			var names = new ArrayList<String>();
			b.chains.add(names);
			var parent = root;
			for (int i = 0; i < 9; i++) {
				var segment = b.name("vertebra");
				parent = bone(parent, segment, 0, 0, i == 0 ? 3.7F : 1.3F);
				names.add(segment);
				float w = 0.9F - i * 0.075F;
				box(parent, "tail", 0, -w, -w, 0, w * 2.0F, w * 2.0F, 1.6F);
				box(parent, "tailSail", 3, -0.2F, -w - 1.5F, 0, 0.4F, 3.0F + w * 2.0F, 1.6F);
			}
		} else {
			box(root, "body", 0, -2.6F, -3.0F, -4.0F, 5.2F, 5.0F, 8.0F);
			for (int i = 0; i < 7; i++) {
				box(root, "dorsalTooth" + i, 7, -0.25F, -3.8F, -3.5F + i,
						0.5F, 1.1F, 0.6F);
			}
			var head = bone(root, "chameleonHead", 0, -0.8F, -3.7F);
			b.cheekAnchor = head;
			b.heads.add("chameleonHead");
			box(head, "skull", 1, -2.0F, -2.0F, -2.5F, 4.0F, 3.5F, 3.0F);
			for (int i = 0; i < 4; i++) {
				box(head, "casque" + i, 2, -1.7F + i * 0.25F,
						-2.6F - i * 0.6F, -0.5F, 3.4F - i * 0.5F, 0.9F, 1.7F);
			}
			for (int side : new int[]{ -1, 1 }) {
				b.simpleEye(head, side, 1.55F, 0.6F, -2.55F, false);
				for (int i = 0; i < 2; i++) {
					b.limb(root, side * 2.3F, 0.0F, -2.5F + i * 5.0F, 3.0F,
							4.0F, 0.65F, side, false, i * 2 + (side > 0 ? 1 : 0));
				}
			}
			b.chain(root, 0, 0, 3.7F, 12, 0.55F, 1.1F, false);
		}
		b.traitFeatures(root, 3.0F, 2.0F, 4.0F);
		return b.finish();
	}
    /**
     * Builds plans 46-52 as hammerhead shark, lobster, jellyfish, ray, scaled lizard, heavy
     * quadruped and long-necked bird; any other plan, such as 53, gets a mole-like body with a
     * ring of nose rays. Its front limbs are arms, which setupAnim makes paddle with time.
     */
    private static Rig frontier(ProceduralAlienEntity entity, Builder builder) {
        int plan = entity.bodyPlan();
        AlienAnatomy.Features features = new AlienAnatomy.Features(2, 0, 0, false, false, false, false, false, false, false, false, false, false, 3);
        // Plan 52 sits at 9, 53 at 19, 48 at 10, others at 16.
        PartDefinition torso = bone(builder.mesh.getRoot(), "torso", 0.0F, plan == 52 ? 9.0F : plan == 53 ? 19.0F : plan == 48 ? 10.0F : 16.0F, 0.0F);
        if (plan == 46) {
            box(torso, "spindle", 0, -2.3F, -2.0F, -5.0F, 4.6F, 4.0F, 10.0F);
            box(torso, "back", 1, -1.8F, -2.6F, -3.0F, 3.6F, 1.0F, 6.0F);
            String head = builder.name("head");
            PartDefinition root = bone(torso, head, 0.0F, 0.0F, -4.8F);
            builder.heads.add(head);
            box(root, "cephalofoil", 0, -6.5F, -1.3F, -3.0F, 13.0F, 2.6F, 3.6F);
            box(root, "snout", 1, -1.4F, -0.8F, -3.8F, 2.8F, 1.5F, 2.0F);
            for (int side : new int[]{-1, 1}) {
                builder.simpleEye(root, side, 5.6F, 0.0F, -3.05F, false);
                for (int i = 0; i < 3; i++) {
                    box(torso, "gill" + side + i, 6, side * 2.25F, -0.5F, -3.0F + i * 0.7F, 0.2F, 1.5F, 0.22F);
                }
                String wing = builder.name("wing");
                PartDefinition fin = bone(torso, wing, side * 2, 0.0F, -2.0F);
                builder.wings.add(wing);
                for (int i = 0; i < 5; i++) {
                    box(fin, "fin" + i, 3, side < 0 ? -4.0F + i * 0.65F : 0.0F, i * 0.12F, i * 0.8F, 4.0F - i * 0.65F, 0.3F, 1.1F);
                }
            }
            box(torso, "dorsal", 3, -0.25F, -5.0F, -0.5F, 0.5F, 3.0F, 3.0F);
            PartDefinition tail = builder.chain(torso, 0.0F, 0.0F, 4.5F, 5, 0.8F, 1.4F, false);
            box(tail, "caudal", 3, -0.3F, -3.0F, 0.0F, 0.6F, 6.0F, 2.0F);
        } else if (plan == 47) {
            box(torso, "carapace", 2, -3.0F, -2.5F, -4.0F, 6.0F, 4.5F, 7.0F);
            for (int i = 0; i < 5; i++) {
                box(torso, "abdomen" + i, 2, -2.5F + i * 0.3F, -1.8F + i * 0.15F, 2.5F + i * 1.25F,
                        5.0F - i * 0.6F, 3.0F - i * 0.3F, 1.6F);
            }
            box(torso, "tailFan", 3, -3.0F, -0.6F, 8.0F, 6.0F, 0.6F, 2.8F);
            for (int side : new int[]{-1, 1}) {
                for (int i = 0; i < 4; i++) {
                    builder.limb(torso, side * 2.7F, 1.0F, -2.0F + i * 1.5F, 2.3F, 2.6F, 0.4F, side, false, i * 2 + (side > 0 ? 1 : 0));
                }
                String feeler = builder.name("feeler");
                PartDefinition arm = bone(torso, feeler, side * 2, -0.5F, -3.6F);
                builder.feelers.add(feeler);
                box(arm, "reach", 2, side < 0 ? -2.0F : 0.0F, -0.6F, -4.0F, 2.0F, 1.2F, 4.5F);
                // The pincer's moving finger is registered as a jaw, so the opening motion
                // setupAnim gives jaws works the claw.
                PartDefinition claw = bone(arm, "pincer", side, -0.1F, -4.0F);
                box(claw, "palm", 2, -1.4F, -1.0F, -2.0F, 2.8F, 2.0F, 2.4F);
                box(claw, "fixedFinger", 2, -1.4F, -0.8F, -4.3F, 0.85F, 1.6F, 2.6F);
                String jaw = builder.name("jaw");
                PartDefinition moving = bone(claw, jaw, 1.1F, 0.0F, -1.5F);
                builder.jaws.add(jaw);
                box(moving, "movingFinger", 2, -0.4F, -0.8F, -2.7F, 0.8F, 1.6F, 2.8F);
                builder.simpleEye(torso, side, 1.9F, 1.5F, -4.05F, false);
                builder.chain(torso, side, -1.0F, -4.0F, 6, 0.13F, 0.85F, true);
            }
        } else if (plan == 48) {
            for (int i = 0; i < 5; i++) {
                float radius = 5.0F - i * 0.7F;
                box(torso, "bell" + i, i == 0 ? 3 : 0, -radius, -1.0F - i * 0.9F, -radius, radius * 2.0F, 1.1F, radius * 2.0F);
            }
            for (int i = 0; i < 8; i++) {
                double angle = i * Math.PI / 4.0;
                float x = (float) Math.sin(angle) * 4.2F;
                float z = (float) Math.cos(angle) * 4.2F;
                box(torso, "rim" + i, 3, x - 0.45F, -1.3F, z - 0.45F, 0.9F, 1.8F, 0.9F);
                // Eight hanging chains around the rim, 45 degrees apart, act as tentacles.
                builder.chain(torso, x, -0.2F, z, 8, 0.18F, 1.5F, true);
            }
            for (int side : new int[]{-1, 1}) {
                PartDefinition oral = builder.chain(torso, side * 0.8F, 0.0F, 0.0F, 5, 0.6F, 1.3F, true);
                box(oral, "ruffle", 3, -0.8F, 0.0F, -0.8F, 1.6F, 1.4F, 1.6F);
            }
        } else if (plan == 49) {
            box(torso, "disc", 0, -3.0F, -1.2F, -4.0F, 6.0F, 2.4F, 8.0F);
            box(torso, "rostrum", 1, -1.2F, -0.7F, -6.5F, 2.4F, 1.4F, 3.0F);
            for (int side : new int[]{-1, 1}) {
                String wing = builder.name("wing");
                PartDefinition fin = bone(torso, wing, side * 2.8F, -0.2F, -3.5F);
                builder.wings.add(wing);
                for (int i = 0; i < 7; i++) {
                    float span = 5.8F * (float) Math.sin((i + 0.7) * Math.PI / 8.0);
                    box(fin, "membrane" + i, 10, side < 0 ? -span : 0.0F, i % 2 * 0.1F, i * 1.1F, span, 0.4F, 1.35F);
                    box(fin, "ray" + i, 3, side < 0 ? -span : 0.0F, -0.12F, i * 1.1F, span, 0.25F, 0.2F);
                }
                builder.simpleEye(torso, side, 1.4F, 0.4F, -4.05F, false);
            }
            builder.chain(torso, 0.0F, 0.0F, 3.8F, 12, 0.24F, 1.45F, false);
        } else if (plan == 50) {
            box(torso, "body", 0, -2.5F, -3.0F, -4.0F, 5.0F, 5.0F, 8.0F);
            for (int rowIndex = 0; rowIndex < 5; rowIndex++) {
                for (int side : new int[]{-1, 1}) {
                    // Each scale row is tilted outward on its own side of the spine.
                    PartDefinition row = torso.addOrReplaceChild(
                            "scale" + rowIndex + side,
                            CubeListBuilder.create(),
                            PartPose.offsetAndRotation(
                                    side * 1.1F, -2.8F, -3.5F + rowIndex * 1.6F,
                                    0.15F, 0.0F, side * 0.35F
                            )
                    );
                    box(row, "scute", 2, -1.4F, -0.6F, -0.8F, 2.8F, 1.0F, 2.2F);
                }
            }

            builder.head(torso, 0.0F, -1.0F, -4.0F, 0.55F, 2, 0, 0, true, 1, 0, features, 0);
            for (int pair = 0; pair < 2; pair++) {
                for (int side : new int[]{-1, 1}) {
                    builder.limb(torso, side * 2, 1.0F, -2 + pair * 4, 2.3F, 2.7F,
                            0.8F, side, false, pair * 2 + (side > 0 ? 1 : 0)
                    );
                }
            }
            builder.chain(torso, 0.0F, 0.0F, 3.6F, 8, 0.9F, 1.3F, false);
        } else if (plan == 51) {
            box(torso, "barrel", 0, -3.5F, -3.5F, -5.5F, 7.0F, 6.0F, 11.0F);
            box(torso, "sternum", 9, -2.5F, 1.0F, -4.0F, 5.0F, 1.8F, 8.0F);
            for (int pair = 0; pair < 2; pair++) {
                for (int side : new int[]{-1, 1}) {
                    builder.limb(torso, side * 2.8F, 1.7F, -3.7F + pair * 7.5F, 3.0F, 3.3F, 1.15F, side, false, pair * 2 + (side > 0 ? 1 : 0));
                }
            }
            PartDefinition neck = bone(torso, "neck", 0.0F, -1.0F, -5.0F);
            box(neck, "neckBase", 0, -1.8F, -4.5F, -2.0F, 3.6F, 5.3F, 3.4F);
            builder.head(neck, 0.0F, -4.0F, -0.7F, 0.75F, 2, 0, 0, false, 1, 0, features, 0);
            builder.chain(torso, 0.0F, 0.0F, 5.0F, 6, 0.7F, 1.5F, false);
        } else if (plan == 52) {
            box(torso, "breast", 0, -2.5F, -3.0F, -3.5F, 5.0F, 6.0F, 7.0F);
            box(torso, "rump", 1, -2.0F, -2.0F, 2.0F, 4.0F, 4.0F, 2.8F);
            PartDefinition neck = bone(torso, "neck", 0.0F, -2.0F, -2.5F);
            box(neck, "neckBase", 0, -0.85F, -7.0F, -0.9F, 1.7F, 7.5F, 1.8F);
            PartDefinition head = builder.head(neck, 0.0F, -7.0F, -0.3F, 0.5F, 2, 0, 3, false, 4, 0, features, 0);
            box(head, "beak", 7, -0.75F, 0.0F, -4.0F, 1.5F, 0.7F, 2.2F);
            for (int side : new int[]{-1, 1}) {
                // 1 + side gives index 0 for left and 2 for right, both even, so both legs share
                // phase 0 unless the plan's gait override changes it.
                builder.limb(torso, side * 1.5F, 2.0F, 1.0F, 5.5F, 6.5F, 0.7F, side, false, 1 + side);
                String wing = builder.name("wing");
                PartDefinition wingPart = bone(torso, wing, side * 2.3F, -1.0F, 0.0F);
                builder.wings.add(wing);
                for (int i = 0; i < 4; i++) {
                    box(wingPart, "feather" + i, 3, side < 0 ? -1.5F : 0.0F, i * 0.45F, i * 0.65F, 1.5F, 0.6F, 2.3F);
                }
            }
            builder.chain(torso, 0.0F, -1.0F, 4.0F, 3, 0.6F, 1.3F, false);
        } else {
            box(torso, "body", 0, -2.8F, -2.0F, -4.0F, 5.6F, 4.0F, 8.0F);
            box(torso, "velvetBack", 1, -2.0F, -2.6F, -2.5F, 4.0F, 1.2F, 5.0F);
            String head = builder.name("head");
            PartDefinition root = bone(torso, head, 0.0F, 0.0F, -3.8F);
            builder.heads.add(head);
            builder.cheekAnchor = root;
            box(root, "snout", 1, -1.6F, -1.2F, -3.0F, 3.2F, 2.4F, 3.5F);
            box(root, "nose", 3, -0.65F, -0.5F, -3.6F, 1.3F, 1.0F, 1.0F);
            for (int i = 0; i < 12; i++) {
                double angle = i * Math.PI / 6.0;
                PartDefinition wisp = root.addOrReplaceChild("noseRay" + i, CubeListBuilder.create(),
                        PartPose.offsetAndRotation((float) Math.sin(angle) * 0.4F, (float) Math.cos(angle) * 0.4F,
                                -3.4F, 0.0F, 0.0F, (float) -angle));
                box(wisp, "sensor", 3, -0.18F, 0.0F, -0.15F, 0.36F, 1.4F, 0.35F);
            }
            for (int side : new int[]{-1, 1}) {
                builder.simpleEye(root, side, 1.1F, 0.3F, -3.05F, false);
                for (int i = 0; i < 2; i++) {
                    builder.limb(torso, side * 2.4F, 1.0F, -2 + i * 4, 1.2F, 1.5F, i == 0 ? 1.4F : 0.7F, side, i == 0, i * 2 + (side > 0 ? 1 : 0));
                }
            }
            builder.chain(torso, 0.0F, 0.5F, 3.6F, 6, 0.25F, 1.1F, false);
        }
        builder.traitFeatures(torso, 3.0F, 3.0F, 5.0F);
        return builder.finish();
    }

    /**
     * Prehistoric templates, one per Prehistoric.NAMES entry: body plan 22 + family. Each family is
     * a fixed silhouette; size comes from the entity's body scale and colours from its genome.
     */
    private static Rig prehistoric(ProceduralAlienEntity e, Builder b) {
        // The family index is clamped to 0-15, so plans beyond 37 can't reach here and anything
        // out of range uses the nearest template.
        int family = Math.clamp(e.bodyPlan() - 22, 0, 15);
        // Tusks for the mammoth and the sabre-tooth, a neck frill for the ceratopsian, a dorsal
        // sail for the stegosaur and a tail fan for the swimmers.
        AlienAnatomy.Features features = new AlienAnatomy.Features(0, 0, family == 3 ? 2 : 0, false, false, false,
                family == 0 || family == 4, family == 1 || family == 9 || family == 11, family == 8, false,
                family == 6, false, family == 9 || family == 11, family == 0 ? 2 : 0);
        // Swimmers sit lowest at 17, family 13 at 21, the bipeds 5 and 15 highest at 6, 3 and 12
        // at 14, others at 10.
        boolean swimmer = family == 1 || family == 9 || family == 10 || family == 11;
        float torsoY = swimmer ? 17.0F : family == 13 ? 21.0F : family == 5 || family == 15 ? 6.0F
                : family == 3 || family == 12 ? 14.0F : 10.0F;
        PartDefinition torso = bone(b.mesh.getRoot(), "torso", 0.0F, torsoY, 0.0F);
        switch (family) {
            case 0 -> { // Tundra mammoth: domed back, trunk and curved tusks.
                box(torso, "body", 0, -5.0F, -6.0F, -7.0F, 10.0F, 9.0F, 14.0F);
                box(torso, "hump", 1, -4.0F, -8.0F, -6.0F, 8.0F, 3.0F, 6.0F);
                PartDefinition head = b.head(torso, 0.0F, -5.0F, -7.0F, 1.0F, 2, 0, 0, false, 1, 0, features, 0);
                b.chain(head, 0.0F, 1.0F, -3.0F, 6, 0.9F, 1.3F, true);
                for (int side : new int[]{-1, 1}) {
                    b.ear(head, side, side * 3.0F, -2.0F, -1.0F, 3.0F, 4.0F, 0.6F);
                    box(head, "tusk" + side, 3, side * 2.0F - 0.4F, 1.0F, -5.0F, 0.8F, 0.8F, 4.0F);
                }
                quadruped(b, torso, 3.6F, 2.0F, -4.5F, 5.0F, 4.5F, 4.5F, 1.6F);
                b.chain(torso, 0.0F, -4.0F, 7.0F, 3, 0.4F, 1.0F, true);
            }
            case 1 -> { // Reef mosasaur: long scaled body, four paddles and a sculling tail.
                box(torso, "body", 0, -2.5F, -2.5F, -6.0F, 5.0F, 5.0F, 12.0F);
                b.head(torso, 0.0F, -1.0F, -6.0F, 0.8F, 2, 0, 2, false, 2, 0, features, 0);
                flippers(b, torso, 2.5F, 1.0F, -3.5F, 4.5F, 4.0F);
                b.chain(torso, 0.0F, 0.0F, 6.0F, 8, 1.6F, 1.6F, false);
            }
            case 2 -> { // Towering sauropod: a long neck raised forward and a longer tail.
                box(torso, "body", 0, -4.5F, -5.0F, -6.0F, 9.0F, 8.0F, 12.0F);
                PartDefinition neck = torso;
                List<String> chain = new ArrayList<>();
                b.chains.add(chain);
                for (int i = 0; i < 8; i++) {
                    String segment = b.name("neck");
                    neck = bone(neck, segment, 0.0F, i == 0 ? -4.0F : -1.4F, i == 0 ? -6.0F : -0.9F);
                    chain.add(segment);
                    box(neck, "ring", 0, -1.2F + i * 0.06F, -1.6F, -1.2F, 2.4F - i * 0.12F, 1.8F, 2.4F);
                }
                b.head(neck, 0.0F, -1.6F, -0.8F, 0.55F, 2, 0, 0, false, 1, 0, features, 0);
                quadruped(b, torso, 3.4F, 2.0F, -4.0F, 4.0F, 6.0F, 5.5F, 1.5F);
                b.chain(torso, 0.0F, -2.0F, 6.0F, 10, 1.1F, 1.5F, false);
            }
            case 3 -> { // Crested pterosaur: a light body slung between broad membrane wings.
                box(torso, "body", 0, -1.5F, -1.5F, -3.0F, 3.0F, 3.0F, 5.0F);
                PartDefinition head = b.head(torso, 0.0F, -1.0F, -3.0F, 0.6F, 2, 0, 2, false, 2, 0, features, 0);
                box(head, "crest", 3, -0.2F, -4.0F, 0.0F, 0.4F, 3.0F, 4.0F);
                box(head, "beak", 2, -0.5F, -0.5F, -6.0F, 1.0F, 1.0F, 5.0F);
                for (int side : new int[]{-1, 1}) {
                    b.wing(torso, side, side * 1.5F, -1.0F, -1.5F, 12.0F);
                    b.limb(torso, side * 1.0F, 1.5F, 1.5F, 2.0F, 2.0F, 0.4F, side, false, side + 1);
                }
            }
            case 4 -> { // Sabre-toothed prowler: a big cat with dagger canines.
                box(torso, "body", 0, -2.5F, -3.0F, -5.0F, 5.0F, 5.0F, 10.0F);
                PartDefinition head = b.head(torso, 0.0F, -2.0F, -5.0F, 0.75F, 2, 0, 1, false, 0, 0, features, 0);
                for (int side : new int[]{-1, 1}) {
                    box(head, "sabre" + side, 3, side * 1.0F - 0.2F, 0.5F, -3.5F, 0.4F, 3.0F, 0.5F);
                    b.ear(head, side, side * 1.6F, -2.0F, -0.5F, 1.0F, 1.2F, 0.4F);
                }
                quadruped(b, torso, 2.0F, 1.5F, -3.5F, 3.5F, 3.5F, 3.5F, 1.0F);
                b.chain(torso, 0.0F, -2.0F, 5.0F, 6, 0.5F, 1.2F, false);
            }
            case 5 -> { // Crown tyrannosaur: huge head, small forearms, balancing tail.
                box(torso, "body", 0, -3.5F, -4.0F, -5.0F, 7.0F, 7.0F, 10.0F);
                PartDefinition neck = bone(torso, "thickNeck", 0.0F, -3.0F, -5.0F);
                box(neck, "neck", 0, -2.0F, -3.0F, -2.0F, 4.0F, 4.0F, 3.0F);
                PartDefinition head = b.head(neck, 0.0F, -3.0F, -2.0F, 1.1F, 2, 0, 2, false, 2, 0, features, 0);
                for (int i = 0; i < 5; i++) box(head, "crown" + i, 3, -2.0F + i, -4.0F, -1.0F, 0.6F, 1.0F, 0.6F);
                for (int side : new int[]{-1, 1}) {
                    b.limb(torso, side * 3.0F, 2.0F, 1.0F, 6.0F, 6.0F, 1.6F, side, false, side + 1);
                    b.limb(torso, side * 3.2F, -1.0F, -4.0F, 1.2F, 1.0F, 0.4F, side, true, side + 1);
                }
                b.chain(torso, 0.0F, -2.0F, 5.0F, 9, 1.4F, 1.6F, false);
            }
            case 6 -> { // Crystal stegosaur: a double row of crystal plates and a spiked tail.
                box(torso, "body", 0, -3.5F, -4.0F, -6.0F, 7.0F, 6.0F, 12.0F);
                for (int i = 0; i < 6; i++)
                    for (int side : new int[]{-1, 1})
                        box(torso, "plate" + i + "_" + side, 4, side * 0.8F - 0.25F, -8.0F + Math.abs(i - 2.5F) * 0.8F,
                                -5.0F + i * 2.0F, 0.5F, 4.0F - Math.abs(i - 2.5F) * 0.8F, 1.6F);
                b.head(torso, 0.0F, 0.0F, -6.0F, 0.5F, 2, 0, 0, false, 1, 0, features, 0);
                quadruped(b, torso, 2.8F, 2.0F, -4.0F, 4.0F, 3.0F, 4.0F, 1.3F);
                PartDefinition tail = b.chain(torso, 0.0F, -2.0F, 6.0F, 6, 1.0F, 1.5F, false);
                for (int side : new int[]{-1, 1}) box(tail, "thagomizer" + side, 4, side < 0 ? -3.0F : 0.5F, -0.3F, 0.0F, 2.5F, 0.5F, 0.5F);
            }
            case 7 -> { // Club-tailed ankylosaur: a low armoured shell and a bony club.
                box(torso, "body", 0, -4.5F, -3.0F, -6.0F, 9.0F, 5.0F, 12.0F);
                for (int i = 0; i < 4; i++) box(torso, "osteoderm" + i, 2, -4.8F, -3.6F, -5.5F + i * 3.0F, 9.6F, 0.8F, 2.2F);
                b.head(torso, 0.0F, 0.0F, -6.0F, 0.6F, 2, 2, 0, true, 0, 0, features, 0);
                quadruped(b, torso, 3.5F, 1.5F, -4.0F, 4.0F, 2.0F, 2.5F, 1.4F);
                PartDefinition tail = b.chain(torso, 0.0F, -1.0F, 6.0F, 6, 0.9F, 1.5F, false);
                box(tail, "club", 2, -1.6F, -1.0F, 0.0F, 3.2F, 2.0F, 2.0F);
            }
            case 8 -> { // Frilled ceratopsian: a wide frill with three horns.
                box(torso, "body", 0, -4.0F, -4.0F, -6.0F, 8.0F, 7.0F, 12.0F);
                PartDefinition head = b.head(torso, 0.0F, -2.0F, -6.0F, 0.8F, 2, 3, 0, false, 0, 0, features, 0);
                box(head, "frill", 2, -4.0F, -6.0F, 0.0F, 8.0F, 6.0F, 0.6F);
                box(head, "noseHorn", 3, -0.3F, -2.0F, -5.0F, 0.6F, 2.0F, 0.6F);
                quadruped(b, torso, 3.0F, 2.0F, -4.0F, 4.0F, 3.5F, 3.5F, 1.4F);
                b.chain(torso, 0.0F, -2.0F, 6.0F, 4, 0.8F, 1.3F, false);
            }
            case 9 -> { // Needle ichthyosaur: a streamlined swimmer with a needle snout and dorsal fin.
                box(torso, "body", 0, -2.0F, -2.5F, -4.0F, 4.0F, 5.0F, 9.0F);
                box(torso, "dorsalFin", 4, -0.3F, -5.0F, -1.0F, 0.6F, 2.5F, 3.0F);
                PartDefinition head = b.head(torso, 0.0F, -1.0F, -4.0F, 0.6F, 2, 0, 2, false, 2, 0, features, 0);
                box(head, "needle", 3, -0.25F, 0.0F, -8.0F, 0.5F, 0.5F, 6.0F);
                flippers(b, torso, 2.0F, 1.0F, -2.5F, 3.0F, 3.0F);
                b.chain(torso, 0.0F, 0.0F, 5.0F, 5, 1.2F, 1.4F, false);
            }
            case 10 -> { // Long-necked plesiosaur: a broad body, four paddles and a long neck.
                box(torso, "body", 0, -3.5F, -2.5F, -5.0F, 7.0F, 5.0F, 10.0F);
                PartDefinition neck = torso;
                List<String> chain = new ArrayList<>();
                b.chains.add(chain);
                for (int i = 0; i < 9; i++) {
                    String segment = b.name("neck");
                    neck = bone(neck, segment, 0.0F, i == 0 ? -1.0F : -0.4F, i == 0 ? -5.0F : -1.5F);
                    chain.add(segment);
                    box(neck, "ring", 0, -0.9F, -0.9F, -1.5F, 1.8F, 1.8F, 1.6F);
                }
                b.head(neck, 0.0F, 0.0F, -1.5F, 0.5F, 2, 0, 2, false, 2, 0, features, 0);
                flippers(b, torso, 3.5F, 1.0F, -3.0F, 4.0F, 5.0F);
                b.chain(torso, 0.0F, 0.0F, 5.0F, 4, 0.8F, 1.2F, false);
            }
            case 11 -> { // Armoured dunkleosteus: bony head plates with shearing jaws.
                box(torso, "body", 0, -2.5F, -3.0F, -3.0F, 5.0F, 6.0F, 8.0F);
                PartDefinition head = b.head(torso, 0.0F, -0.5F, -3.0F, 1.0F, 2, 0, 2, true, 0, 0, features, 0);
                for (int side : new int[]{-1, 1}) box(head, "plate" + side, 2, side < 0 ? -3.0F : 2.4F, -3.0F, -4.0F, 0.6F, 5.0F, 5.0F);
                for (int side : new int[]{-1, 1}) {
                    String fin = b.name("wing");
                    PartDefinition pectoral = bone(torso, fin, side * 2.5F, 1.5F, -1.0F);
                    b.wings.add(fin);
                    box(pectoral, "fin", 10, side < 0 ? -3.0F : 0.0F, 0.0F, 0.0F, 3.0F, 0.3F, 2.0F);
                }
                b.chain(torso, 0.0F, 0.0F, 5.0F, 6, 1.3F, 1.4F, false);
            }
            case 12 -> { // Giant meganeura: four long wings, six legs and a long abdomen.
                box(torso, "thorax", 0, -1.2F, -1.2F, -2.0F, 2.4F, 2.4F, 3.0F);
                b.head(torso, 0.0F, 0.0F, -2.0F, 0.45F, 2, 0, 1, false, 1, 0, features, 0);
                for (int side : new int[]{-1, 1}) {
                    for (int pair = 0; pair < 2; pair++) {
                        String wing = b.name("wing");
                        PartDefinition membrane = bone(torso, wing, side * 1.2F, -1.2F, pair == 0 ? -1.5F : 0.2F);
                        b.wings.add(wing);
                        box(membrane, "panel", 10, side < 0 ? -11.0F : 0.0F, 0.0F, -0.9F, 11.0F, 0.15F, 1.8F);
                        box(membrane, "vein", 3, side < 0 ? -11.0F : 0.0F, -0.1F, -0.2F, 11.0F, 0.2F, 0.2F);
                    }
                    for (int pair = 0; pair < 3; pair++)
                        b.limb(torso, side * 1.0F, 1.2F, -1.5F + pair, 1.5F, 1.8F, 0.25F, side, false, pair * 2 + (side > 0 ? 1 : 0));
                }
                b.chain(torso, 0.0F, 0.0F, 1.0F, 10, 0.55F, 1.2F, false);
            }
            case 13 -> { // Shield trilobite: three lobes of segmented shell over many small legs.
                box(torso, "cephalon", 2, -4.0F, -1.5F, -6.0F, 8.0F, 2.0F, 4.0F);
                for (int i = 0; i < 6; i++) {
                    box(torso, "axial" + i, 2, -1.2F, -2.0F, -2.0F + i * 1.3F, 2.4F, 2.2F, 1.2F);
                    for (int side : new int[]{-1, 1}) {
                        box(torso, "pleura" + i + "_" + side, 0, side < 0 ? -3.8F + i * 0.2F : 1.2F, -1.3F, -2.0F + i * 1.3F,
                                2.6F - i * 0.2F, 1.2F, 1.2F);
                        b.limb(torso, side * 2.0F, 0.5F, -1.5F + i * 1.3F, 0.8F, 0.8F, 0.2F, side, false, i * 2 + (side > 0 ? 1 : 0));
                    }
                }
                box(torso, "pygidium", 2, -2.5F, -1.3F, 5.8F, 5.0F, 1.2F, 2.0F);
                PartDefinition head = b.head(torso, 0.0F, -1.0F, -5.0F, 0.4F, 2, 0, 0, true, 0, 0, features, 0);
                for (int side : new int[]{-1, 1}) b.chain(head, side * 1.5F, 0.0F, -1.0F, 4, 0.15F, 1.0F, false);
            }
            case 14 -> { // Great ground sloth: heavy haunches, long forelimbs with hooked claws.
                box(torso, "body", 0, -4.0F, -6.0F, -4.0F, 8.0F, 10.0F, 8.0F);
                PartDefinition head = b.head(torso, 0.0F, -6.0F, -3.0F, 0.7F, 2, 0, 0, false, 0, 0, features, 0);
                for (int side : new int[]{-1, 1}) {
                    b.ear(head, side, side * 1.5F, -1.5F, 0.0F, 0.8F, 0.8F, 0.3F);
                    b.limb(torso, side * 3.0F, 4.0F, 1.0F, 4.0F, 4.0F, 1.8F, side, false, side + 1);
                    b.limb(torso, side * 4.0F, -4.0F, -2.0F, 5.0F, 5.0F, 1.2F, side, true, side + 1);
                }
                b.chain(torso, 0.0F, 2.0F, 4.0F, 3, 1.2F, 1.2F, true);
            }
            default -> { // Hook-beaked terror bird: a tall runner with a huge hooked beak.
                box(torso, "body", 0, -2.0F, -3.0F, -3.0F, 4.0F, 5.0F, 6.0F);
                PartDefinition neck = bone(torso, "birdNeck", 0.0F, -2.5F, -3.0F);
                box(neck, "neck", 0, -0.8F, -5.0F, -0.8F, 1.6F, 5.0F, 1.6F);
                PartDefinition head = b.head(neck, 0.0F, -5.0F, -0.5F, 0.7F, 2, 0, 0, false, 1, 0, features, 0);
                box(head, "beak", 2, -0.8F, -1.0F, -5.0F, 1.6F, 2.4F, 4.0F);
                box(head, "hook", 2, -0.6F, 1.2F, -5.0F, 1.2F, 1.2F, 0.8F);
                for (int side : new int[]{-1, 1}) {
                    b.limb(torso, side * 1.5F, 2.0F, 0.5F, 5.0F, 5.0F, 0.7F, side, false, side + 1);
                    b.wing(torso, side, side * 2.0F, -2.0F, -1.0F, 3.0F);
                }
                b.chain(torso, 0.0F, -2.0F, 3.0F, 3, 0.8F, 1.0F, false);
            }
        }
        b.traitFeatures(torso, 3.0F, 3.0F, 5.0F);
        return b.finish();
    }

    /** Four legs at the torso's corners; forelegs at front, hind legs at back. */
    private static void quadruped(Builder b, PartDefinition torso, float x, float y, float front, float back,
                                  float upper, float lower, float width) {
        // Forelegs take indices 0 and 1, hind legs 2 and 3, so each pair swings opposite and the
        // hind pair lags 0.6 radians.
        for (int side : new int[]{-1, 1}) {
            b.limb(torso, side * x, y, front, upper, lower, width, side, false, side > 0 ? 1 : 0);
            b.limb(torso, side * x, y, back, upper, lower, width, side, false, side > 0 ? 3 : 2);
        }
    }

    /** Four paddles for marine reptiles, registered as wings so they stroke. */
    private static void flippers(Builder b, PartDefinition torso, float x, float y, float front, float back, float span) {
        // One paddle per side at the front and back z; each is registered as a wing, so setupAnim
        // strokes it.
        for (int side : new int[]{-1, 1})
            for (float z : new float[]{front, back}) {
                String fin = b.name("wing");
                PartDefinition paddle = bone(torso, fin, side * x, y, z);
                b.wings.add(fin);
                box(paddle, "paddle", 10, side < 0 ? -span : 0.0F, 0.0F, -0.8F, span, 0.4F, 1.8F);
            }
    }

    /**
     * Builds plans 38-44 as beetle, caterpillar, moth or butterfly, seahorse, nautilus and hopper;
     * any other plan, such as 45, gets a long-legged grazer, for which setupAnim slows the gait.
     */
    private static Rig expanded(ProceduralAlienEntity entity, Builder builder) {
        int plan = entity.bodyPlan();
        AlienAnatomy.Features features = new AlienAnatomy.Features(2, plan == 40 ? 3 : 0, 0, false, false, plan == 44, false, plan == 42, false, false, false, false, false, 3);
        // Plan 45 sits at 8, 39 lowest at 21, others at 15.
        PartDefinition torso = bone(builder.mesh.getRoot(), "torso", 0.0F, plan == 45 ? 8.0F : plan == 39 ? 21.0F : 15.0F, 0.0F);

        if (plan == 38) {
            box(torso, "thorax", 0, -3.0F, -2.0F, -4.0F, 6.0F, 4.0F, 5.0F);
            box(torso, "abdomen", 0, -4.0F, -1.0F, 0.0F, 8.0F, 3.0F, 7.0F);
            for (int side : new int[]{-1, 1}) {
                PartDefinition elytron = bone(torso, "elytron" + side, side * 0.2F, -2.0F, 0.0F);
                box(elytron, "shell", 2, side < 0 ? -4.0F : 0.0F, -1.0F, 0.0F, 4.0F, 2.0F, 7.0F);
                for (int i = 0; i < 4; i++) {
                    box(elytron, "rib" + i, 3, side < 0 ? -4.0F : 0.0F, -1.15F, i * 1.6F, 4.0F, 0.25F, 0.35F);
                }
            }
            for (int pair = 0; pair < 3; pair++) {
                for (int side : new int[]{-1, 1}) {
                    builder.limb(torso, side * 2.6F, 0.0F, -2 + pair * 3, 2.2F, 3.0F, 0.55F, side, false, pair * 2 + (side > 0 ? 1 : 0));
                }
            }
            builder.head(torso, 0.0F, -1.0F, -4.0F, 0.65F, 2, 0, 1, true, 2, 2, features, 0);
        } else if (plan == 39) {
            PartDefinition parent = torso;
            List<String> chain = new ArrayList<>();
            builder.chains.add(chain);
            // Each caterpillar segment is a chain link with its own pair of legs. Indices climb
            // along the body, so phases ripple from front to back.
            for (int i = 0; i < 9; i++) {
                String segment = builder.name("vertebra");
                parent = bone(parent, segment, 0.0F, 0.0F, i == 0 ? -7.0F : 1.8F);
                chain.add(segment);
                box(parent, "softRing", 0, -2.0F, -1.0F, 0.0F, 4.0F, 2.4F, 2.0F);
                for (int side : new int[]{-1, 1}) {
                    builder.limb(parent, side * 1.7F, 1.0F, 0.8F, 0.7F, 0.7F, 0.4F, side, false, i * 2 + (side > 0 ? 1 : 0));
                }
            }
            builder.head(torso, 0.0F, 0.0F, -7.0F, 0.55F, 2, 0, 2, false, 1, 2, features, 0);
        } else if (plan == 40 || plan == 41) {
            boolean moth = plan == 40;
            box(torso, "thorax", 0, -1.5F, -2.0F, -3.0F, 3.0F, 4.0F, 5.0F);
            builder.chain(torso, 0.0F, 0.0F, 2.0F, 5, 1.2F, 1.4F, false);
            builder.head(torso, 0.0F, -1.0F, -3.0F, 0.5F, 2, 0, 2, false, 1, 2, features, 0);
            for (int side : new int[]{-1, 1}) {
                for (int pair = 0; pair < 2; pair++) {
                    String wing = builder.name("wing");
                    PartDefinition membrane = bone(torso, wing, side * 1.2F, -1.0F, pair == 0 ? -1.0F : 2.0F);
                    builder.wings.add(wing);
                    for (int tier = 0; tier < 5; tier++) {
                        float span = (moth ? 9.0F : 12.0F) - tier * 0.9F;
                        float z = -4.0F + tier * 1.5F;
                        box(membrane, "panel" + tier, 10, side < 0 ? -span : 0.0F, 0.0F, z, span, 0.35F, 2.0F);
                        box(membrane, "vein" + tier, 3, side < 0 ? -span : 0.0F, -0.12F, z, span, 0.3F, 0.3F);
                    }
                    box(membrane, "eyespot", 4, side * (moth ? 6.0F : 8.0F) - 1.0F, -0.25F, -0.4F, 2.0F, 0.2F, 2.0F);
                    if (!moth) {
                        box(membrane, "streamer", 3, side < 0 ? -8.4F : 7.4F, 0.0F, 3.5F, 1.0F, 0.3F, 7.0F);
                    }
                }
            }
            for (int side : new int[]{-1, 1}) {
                builder.limb(torso, side, 1.0F, 0.0F, 1.6F, 1.4F, 0.3F, side, false, 1 + side);
            }
        } else if (plan == 42) {
            box(torso, "chest", 0, -2.0F, -5.0F, -1.0F, 4.0F, 7.0F, 4.0F);
            box(torso, "keel", 2, -1.0F, -4.0F, -2.0F, 2.0F, 6.0F, 1.5F);
            PartDefinition neck = bone(torso, "reefNeck", 0.0F, -5.0F, 0.0F);
            box(neck, "neck", 0, -1.0F, -3.0F, -1.0F, 2.0F, 4.0F, 2.0F);
            builder.head(neck, 0.0F, -3.0F, -1.0F, 0.5F, 2, 0, 2, false, 1, 0, features, 0);
            // The tail is horizontal, so chain() curls it for plan 42.
            PartDefinition tail = builder.chain(torso, 0.0F, 2.0F, 1.0F, 9, 0.65F, 1.1F, false);
            box(tail, "grippingTip", 3, -0.3F, -0.3F, 0.0F, 0.6F, 0.6F, 1.0F);
            for (int side : new int[]{-1, 1}) {
                String wing = builder.name("wing");
                PartDefinition fin = bone(torso, wing, side * 1.8F, -2.0F, 1.0F);
                builder.wings.add(wing);
                for (int i = 0; i < 5; i++) {
                    box(fin, "ray" + i, 3, side < 0 ? -3.0F : 0.0F, -i * 0.3F, i * 0.6F, 3.0F, 0.2F, 0.5F);
                }
            }
        } else if (plan == 43) {
            box(torso, "mantle", 0, -2.0F, -1.0F, -4.0F, 4.0F, 3.0F, 6.0F);
            for (int i = 0; i < 18; i++) {
                double angle = i * 0.43;
                double radius = 4.0 - i * 0.16;
                // Eighteen chambers follow a shrinking spiral: angle 0.43 radians apart, radius
                // from 4 down by 0.16 each, each turned back by its angle.
                PartDefinition chamber = torso.addOrReplaceChild("chamber" + i, CubeListBuilder.create(),
                        PartPose.offsetAndRotation(0.0F, -3.0F + (float) Math.sin(angle) * (float) radius,
                                1.0F + (float) Math.cos(angle) * (float) radius, (float) -angle, 0.0F, 0.0F));
                box(chamber, "shell", 2, -2.4F, -0.8F, -0.8F, 4.8F, 1.7F, 1.7F);
                box(chamber, "seam", 3, -2.45F, -0.85F, -0.8F, 4.9F, 0.25F, 1.75F);
            }
            PartDefinition head = bone(torso, "nautilusFace", 0.0F, 0.0F, -4.0F);
            box(head, "hood", 2, -2.0F, -2.0F, -1.0F, 4.0F, 3.0F, 2.0F);
            for (int side : new int[]{-1, 1}) {
                builder.simpleEye(head, side, 2.1F, 0.4F, -1.0F, false);
            }
            for (int i = 0; i < 10; i++) {
                double angle = i * Math.PI / 5.0;
                builder.chain(head, (float) Math.cos(angle) * 1.4F, (float) Math.sin(angle) * 1.4F, -1.0F, 5, 0.3F, 1.1F, true);
            }
        } else if (plan == 44) {
            box(torso, "haunch", 0, -3.0F, -2.0F, -2.0F, 6.0F, 5.0F, 5.0F);
            box(torso, "chest", 0, -2.0F, -4.0F, -3.0F, 4.0F, 4.0F, 4.0F);
            PartDefinition head = builder.head(torso, 0.0F, -4.0F, -3.0F, 0.7F, 2, 0, 0, false, 1, 0, features, 0);
            for (int side : new int[]{-1, 1}) {
                builder.ear(head, side, side * 1.7F, -2.0F, 0.0F, 1.2F, 5.0F, 0.7F);
            }
            for (int side : new int[]{-1, 1}) {
                builder.limb(torso, side * 2, 1.0F, 1.0F, 3.0F, 4.0F, 1.2F, side, false, side + 1);
                // The front pair is registered as arms; plan 44's gait override moves every joint
                // in step, a hop.
                builder.limb(torso, side * 1.8F, -2.0F, -2.0F, 1.5F, 1.5F, 0.5F, side, true, side + 1);
            }
            builder.chain(torso, 0.0F, 1.0F, 3.0F, 7, 0.45F, 1.8F, false);
        } else {
            box(torso, "ribcage", 0, -3.0F, -2.0F, -6.0F, 6.0F, 4.0F, 11.0F);
            box(torso, "belly", 9, -2.0F, 1.0F, -4.0F, 4.0F, 1.0F, 7.0F);
            for (int pair = 0; pair < 2; pair++) {
                for (int side : new int[]{-1, 1}) {
                    builder.limb(torso, side * 2.5F, 1.0F, -4 + pair * 7, 6.0F, 6.0F, 0.7F, side, false, pair * 2 + (side > 0 ? 1 : 0));
                }
            }
            PartDefinition neck = bone(torso, "grazerNeck", 0.0F, -2.0F, -5.0F);
            box(neck, "neck", 0, -1.2F, -6.0F, -1.2F, 2.4F, 7.0F, 2.4F);
            builder.head(neck, 0.0F, -6.0F, -0.5F, 0.6F, 2, 0, 0, false, 1, 0, features, 0);
            builder.chain(torso, 0.0F, 0.0F, 5.0F, 4, 0.7F, 1.4F, false);
        }
        builder.traitFeatures(torso, 3.0F, 3.0F, 5.0F);
        return builder.finish();
    }
    // Builds the body for the entity's plan; plans from 14 up use the terrestrial layout.
    private static Rig novel(ProceduralAlienEntity e, Builder b) {
        // Plans 7 and 12 are fish and ray, 8 a long-necked bird, 9 a dragon, 10 and 11 shelled
        // crawlers, 13 a shelled slug; plans 14 and up go to terrestrial. The body is sized by
        // clamped width and height, then decorate or traits follow by plan.
        int plan = e.bodyPlan();
        AlienMorphology m = e.morphology();
        AlienAnatomy.Features f = e.anatomy();
        float width = Math.clamp(e.bodyWidth(), .65F, 1.5F) * b.variant.width();
        float height = Math.clamp(e.bodyHeight(), .7F, 1.4F);
        var root = b.mesh.getRoot();
        var torso = bone(root, "torso", 0, plan == 9 ? 12 : plan == 8 ? 13 : 18, 0);

        if (plan >= 14) terrestrial(e, b, torso, width, height);
        else if (plan == 7 || plan == 12) {
            boolean ray = plan == 12;
            // Rays are wide and flat; torso genes 1 and 2 narrow or widen the body, 3 and 4
            // flatten or deepen it, and change the section length.
            float w = (ray ? 5.2F : 2.7F) * width * (m.torso() == 2 ? 1.35F : m.torso() == 1 ? .7F : 1), h = (ray ? 1.2F : 2.5F) * height * (m.torso() == 3 ? .6F : m.torso() == 4 ? 1.5F : 1), len = ray ? 2 : m.torso() == 1 ? 2.9F : m.torso() == 2 ? 1.4F : 2;
            for (int i = 0; i < 7; i++) {
                // Seven sections follow a sine, widest at index 3, from z -3 len stepping by len.
                float n = (float) Math.sin((i + 1) * Math.PI / 8F), z = -3 * len + i * len;
                box(torso, "swimSection" + i, 0, -w * n, -h * n, z, w * 2 * n, h * 2 * n, len + .1F); box(torso, "belly" + i, 1, -w * n * .75F, h * n * .5F, z, w * 1.5F * n, h * n * .5F + .1F, len + .1F);
            }
            for (int s : new int[]{-1, 1}) {
                b.eye(torso, "fishEye" + s, s * w * .7F, -h * .45F, -2.3F * len, .62F, -s * .65F);
                for (int g = 0; g < 3; g++) box(torso, "gill" + s + "_" + g, 6, s < 0 ? -w - .02F : w - .12F, -h * .4F, -2 + g * .6F, .16F, h * .8F, .2F);
                String fin = b.name("wing"); var f1 = bone(torso, fin, s * w * .8F, 0, -1); b.wings.add(fin);
                for (int i = 0; i < (ray ? 5 : 2); i++) { float l = (ray ? 8 : 3) - i * (ray ? 1.25F : 1); box(f1, "rayFin" + i, 3, s < 0 ? -l : 0, -.15F, i * 1.3F, l, .3F, 1.4F); }
            }
            // An odd eye count adds one median eye above the snout.
            if ((e.eyeCount() & 1) != 0) b.eye(torso, "medianEye", 0, -h * .8F, -2.5F * len, .55F, 0);
            box(torso, "fishMouth", 6, -.8F, -.25F, -3 * len - .25F, 1.6F, .5F, .4F);
            if (!ray && m.ornament() == 7) { box(torso, "lureStalk", 2, -.12F, -h - 4, -len * 2, .24F, 4, .3F); box(torso, "lureBridge", 2, -.12F, -h - 4, -len * 3, .24F, .3F, len); box(torso, "lure", 4, -.4F, -h - 4, -len * 3, .8F, .8F, .8F); }
            if (!ray) for (int i = 0; i < 3; i++) box(torso, "dorsal" + i, 3, -.15F, -h - 2 + i * .4F, -2 + i * 1.4F, .3F, 2.5F - i * .4F, 1.6F);
            var tail = b.chain(torso, 0, 0, 4 * len, ray ? 8 : 4, ray ? .7F : 1.1F, 2, false);
            if (!ray) for (int s : new int[]{-1, 1}) box(tail, "caudal" + s, 3, -.2F, s < 0 ? -3 : 0, 1, .4F, 3, 3);
        } else if (plan == 8) {
            for (int i = 0; i < 4; i++) { float w = (3.2F - i * .5F) * width; box(torso, "breast" + i, i == 0 ? 1 : 0, -w, -3 + i * .9F, -3 + i * 1.7F, w * 2, 5 - i * .6F, 2.6F); }
            var neck = bone(torso, "longNeck", 0, -3, -2);
            float length = 2 + m.neck();
            box(neck, "neck", 0, -1.2F, -length, -1.2F, 2.4F, length + 1, 2.4F);
            var head = b.head(neck, 0, -length, -1, .63F, e.eyeCount(), 0, 0, false, 1, 0, f, 0);
            for (int i = 0; i < 4; i++) box(head, "bill" + i, 7, -1 + i * .22F, .5F + i * .1F, -4 - i * .65F, 2 - i * .44F, .85F - i * .17F, .9F);
            for (int s : new int[]{-1, 1}) {
                b.limb(torso, s * 1.6F, 2, 1, 3.8F, 3.2F, .75F, s, false, s < 0 ? 0 : 1);
                for (int i = 0; i < e.wingCount() / 2; i++) b.wing(torso, s, s * 2.8F, -2, i * 2, 9 + i * 2);
            }
            b.chain(torso, 0, 0, 4, 4, 1.2F, 2, false);
            for (int i = 0; i < 5; i++) box(torso, "tailFeather" + i, 1, -2 + i * .8F, -.2F, 6, .65F, .28F, 6 - Math.abs(i - 2));
        } else if (plan == 9) {
            for (int i = 0; i < 5; i++) {
                float w = (4.1F - Math.abs(i - 2) * .65F) * width;
                box(torso, "dragonRib" + i, 0, -w, -3 * height, -6 + i * 2.8F, w * 2, 6 * height, 3); box(torso, "scute" + i, 1, -w * .7F, 2 * height, -6 + i * 2.8F, w * 1.4F, 1.2F, 2.5F);
            }
            var neck = bone(torso, "dragonNeck", 0, -1, -6);
            box(neck, "neckBase", 0, -1.8F, -4, -3, 3.6F, 5, 4); box(neck, "neckArch", 0, -1.5F, -6, -5, 3, 3.5F, 4);
            b.head(neck, 0, -6, -6, .9F, e.eyeCount(), e.hornCount(), 3, true, 1, 0, f, 0);
            int pairs = e.limbCount() / 2;
            // Leg pairs spread over 9 units front to back; a single pair sits at -4.
            for (int i = 0; i < pairs; i++) for (int s : new int[]{-1, 1}) b.limb(torso, s * 3.3F * width, 1, -4 + i * 9F / Math.max(1, pairs - 1), 5, 5, 1.8F, s, false, i * 2 + (s < 0 ? 0 : 1));
            for (int i = 0; i < e.wingCount() / 2; i++) for (int s : new int[]{-1, 1}) b.wing(torso, s, s * 3.6F, -2, -2 + i * 3, 13 - i);
            for (int i = 0; i < e.tailCount(); i++) b.chain(torso, (i - (e.tailCount() - 1) * .5F) * 1.4F, 0, 8, 8 + i, 2, 2.8F, false);
            for (int i = 0; i < 5; i++) box(torso, "spinalHorn" + i, 7, -.35F, -5, -4 + i * 2.5F, .7F, 2.4F, 1);
        } else if (plan == 10 || plan == 11) {
            boolean crab = plan == 11;
            float w = (crab ? 5.5F : 3) * width;
            for (int i = 0; i < (crab ? 3 : 5); i++) {
                float taper = crab ? 1 - i * .15F : (float) Math.sin((i + 1) * Math.PI / 6);
                box(torso, "shell" + i, 2, -w * taper, -3 + i * .2F, -4 + i * 2, w * 2 * taper, 4.5F - i * .2F, 2.2F);
            }
            if (crab) {
                for (int s : new int[]{-1, 1}) {
                    box(torso, "eyestalk" + s, 0, s * 2.3F - .2F, -5, -4, .4F, 3, .5F); b.eye(torso, "stalkEye" + s, s * 2.3F, -5.3F, -4, .7F, 0);
                    var claw = bone(torso, "claw" + s, s * w, -.5F, -3); box(claw, "arm", 0, s < 0 ? -3 : 0, -.5F, -1, 3, 1, 1);
                    for (int d = 0; d < 2; d++) box(claw, "pincer" + d, 2, s < 0 ? -5 : -.3F, -.7F, -4 + d * 2, 5, 1.4F, 1.2F);
                }
            } else b.head(torso, 0, -1, -5, .68F, e.eyeCount(), e.hornCount(), 1, true, 2, e.antennaCount(), f, 0);
            int pairs = e.limbCount() / 2;
            for (int i = 0; i < pairs; i++) for (int s : new int[]{-1, 1}) {
                // The hip spacing divides by pairs - 1, clamped with Math.max(1, pairs - 1) as in
                // plan 9, so a single pair sits at the front.
                var hip = torso.addOrReplaceChild("splayedHip" + s + "_" + i, CubeListBuilder.create(), PartPose.offsetAndRotation(s * w, .8F, -3 + i * 7F / Math.max(1, pairs - 1), 0, 0, -s * .8F));
                b.limb(hip, 0, 0, 0, 3.8F, 3, .7F, s, false, i * 2 + (s < 0 ? 0 : 1));
            }
            for (int i = 0; i < e.wingCount() / 2; i++) for (int s : new int[]{-1, 1}) b.wing(torso, s, s * 2, -2, i * 2, 8);
        } else {
            // Segment count is 6 plus lineage modulo 7, each spacing times depth long and centred
            // on z 0; start and end are the first and last segment edges.
            AlienVariation v = b.variant; int segs = 6 + v.lineage() % 7; float spacing = 1.25F * v.depth(), start = -segs * spacing * .5F, end = start + segs * spacing;
            for (int i = 0; i < segs; i++) {
                // The body follows a sine, widest mid-length; lineages divisible by 3 use power
                // 0.45, which flattens the curve and keeps the body broad near the ends.
                float shape = (float) Math.pow(Math.sin((i + 1) * Math.PI / (segs + 1)), v.lineage() % 3 == 0 ? .45 : 1);
                float x = 3.4F * width * shape;
                box(torso, "footMantle" + i, 1, -x, 2, start + i * spacing, x * 2, 1.1F + v.mantle() * .09F, spacing + .2F);
                box(torso, "slugBody" + i, 0, -x * .8F, -1, start + i * spacing, x * 1.6F, 3.4F, spacing + .2F);
                if (v.mantle() % 4 == 1) for (int s : new int[]{-1, 1}) box(torso, "mantleFrill" + i + "_" + s, 3, s < 0 ? -x - 1.4F : x - .2F, 1.6F, start + i * spacing, 1.6F, .3F, spacing * .75F);
                if (v.mantle() % 4 == 2) for (int s : new int[]{-1, 1}) {
                    var g = torso.addOrReplaceChild("cerata" + i + "_" + s, CubeListBuilder.create(), PartPose.offsetAndRotation(s * x * .8F, -.5F, start + i * spacing, 0, 0, s * .35F)); box(g, "flesh", 1, -.35F, -(2 + i % 3), -.35F, .7F, 2 + i % 3, .7F); box(g, "tip", 2, -.2F, -(2 + i % 3) - .5F, -.2F, .4F, .6F, .4F);
                }
            }
            float stalk = 2.2F + v.stalk() * .65F;
            for (int i = 0; i < e.eyeCount(); i++) {
                // Eye stalks spread 1 + facial times 0.18 apart and lean outward in proportion to
                // their offset from the centre.
                float x = (i - (e.eyeCount() - 1) * .5F) * (1 + v.facial() * .18F), lean = (i - (e.eyeCount() - 1) * .5F) * .16F;
                var s = torso.addOrReplaceChild("stalkBase" + i, CubeListBuilder.create(), PartPose.offsetAndRotation(x, -.6F, start + .7F, -v.stalk() * .035F, 0, lean));
                box(s, "stalk", 0, -.22F, -stalk, 0, .44F, stalk, .5F); b.eye(s, "slugEye" + i, 0, -stalk - .15F, 0, .48F + v.facial() * .035F, 0);
                if (v.stalk() > 4) box(s, "cuff", 2, -.36F, -stalk * .6F, -.12F, .72F, .5F, .7F);
            }
            box(torso, "radula", 6, -.6F - v.facial() * .07F, .2F, start - .2F, 1.2F + v.facial() * .14F, .55F, .35F);
            if (m.dentition() % 3 == 1) for (int s : new int[]{-1, 1}) box(torso, "radulaTooth" + s, 7, s * .55F - .15F, 0, start - .5F, .3F, .4F, .65F);
            if (m.tongue() > 0) { String name = b.name("jaw"); var t = bone(torso, name, 0, .55F, start - .2F); b.jaws.add(name); box(t, "tongue", 6, -.3F, 0, -1.8F, .6F, .2F, 1.8F); }
            shell(b, torso, width, height);
        }
        // Plan 19 gets traits and botany but no ornaments; 21 and 13 decorate with fixed sizes;
        // fish and ray reuse their body scaling; all others use the standard torso size.
        if (plan == 19) { b.traitFeatures(torso, .85F, 7, .3F); b.botany(torso, .85F, 7, .3F); }
        else if (plan == 21) b.decorate(torso, 1.8F * width, 7, 1.6F);
        else if (plan == 13) b.decorate(torso, 2 * width, 1, 1.8F);
        else if (plan != 7 && plan != 12) b.decorate(torso, 3.6F * width, 2.8F * height, 4 * b.variant.depth());
        else b.decorate(torso, (plan == 12 ? 3.2F : 1.6F) * width, (plan == 12 ? 1.2F : 2.5F) * height * (m.torso() == 3 ? .6F : m.torso() == 4 ? 1.5F : 1), 1.6F);
        return b.finish();
    }
    /** Ground-dwelling body plans: centipede, arachnids, tortoise and armoured forms, frog, mantis and rooted trunk. */
    private static void terrestrial(ProceduralAlienEntity e, Builder b, PartDefinition p, float w, float s) {
        // Plans 14-21 not built here fall through to a rooted trunk. Each branch adds its parts to
        // the torso and returns; decorate is done by novel().
        int plan = e.bodyPlan();
        AlienAnatomy.Features x = e.anatomy();
        if (plan == 17) { // Centipede: a repeated body chain, each somite carrying true side legs.
            // Each segment is a separate bone placed 2 units apart from z -n, not a chain, so
            // segments do not sway.
            int n = e.segmentCount();
            for (int i = 0; i < n; i++) {
                PartDefinition seg = bone(p, "centipedeSegment" + i, 0, 0, -n + i * 2);
                box(seg, "plate", 2, -2.6F * w, -1.6F, 0, 5.2F * w, 2.8F, 2.1F);
                for (int side : new int[]{-1, 1}) b.limb(seg, side * 2.4F * w, 0, 1, 2.8F, 3.2F, .45F, side, false, i * 2 + (side < 0 ? 0 : 1));
            }
            b.head(p, 0, -1, -n - 1, .6F, e.eyeCount(), 0, 1, true, 2, e.antennaCount(), x, 0);
            return;
        }
        if (plan == 15 || plan == 16) { // Spider and scorpion share the true four-pair arachnid leg plan.
            boolean scorpion = plan == 16;
            box(p, "thorax", 2, -2.5F * w, -2, -4, 5 * w, 3.8F, 5);
            box(p, "abdomen", scorpion ? 2 : 0, -3.7F * w, -3, 1, 7.4F * w, 5, 6);
            for (int i = 0; i < 4; i++) for (int side : new int[]{-1, 1}) {
                // Four hips per side splay outward 0.85 radians and fan front to back, then each
                // leg hangs from its hip.
                PartDefinition h = p.addOrReplaceChild("spiderHip" + side + "_" + i, CubeListBuilder.create(), PartPose.offsetAndRotation(side * 2.4F * w, 0, -3 + i * 1.7F, 0, (i - 1.5F) * side * .25F, -side * .85F));
                b.limb(h, 0, 0, 0, 4.5F, 4.4F, .48F, side, false, i * 2 + (side < 0 ? 0 : 1));
            }
            b.head(p, 0, -1, -4, .55F, e.eyeCount(), 0, 1, true, 2, 0, x, 0);
            if (scorpion) {
                PartDefinition tail = p; ArrayList<String> names = new ArrayList<>(); b.chains.add(names);
                for (int i = 0; i < 6; i++) { String n = b.name("tail"); tail = tail.addOrReplaceChild(n, CubeListBuilder.create(), PartPose.offsetAndRotation(0, i == 0 ? -1 : -1.6F, i == 0 ? 6 : i < 3 ? 1.4F : -1.3F, 0, 0, 0)); names.add(n); box(tail, "armour", 2, -.75F, -1.1F, -.8F, 1.5F, 2.2F, 1.6F); }
                box(tail, "sting", 7, -.25F, 0, -2, .5F, 2.3F, .6F);
                for (int side : new int[]{-1, 1}) { PartDefinition c = bone(p, "scorpionClaw" + side, side * 4, 0, -5); box(c, "palm", 2, -1.4F, -1, -3, 2.8F, 2, 4); for (int i = 0; i < 2; i++) box(c, "finger" + i, 7, -1.4F + i * 2, -.6F, -5, .8F, 1.2F, 2.4F); }
            }
            return;
        }
        if (plan == 14 || plan == 20) { // Tortoise carapace tiers, or alternating armour bands, over a low body.
            boolean tortoise = plan == 14;
            box(p, "lowBody", 0, -4 * w, -1, -5, 8 * w, 3, 10);
            for (int i = 0; i < 5; i++) {
                float ww = (4.7F - i * .65F) * w;
                if (tortoise) box(p, "carapaceTier" + i, 2, -ww, -2 - i * .8F, -5 + i * .65F, ww * 2, 1.1F, 10 - i * 1.3F);
                else box(p, "armourBand" + i, i % 2 == 0 ? 2 : 1, -4.3F * w, -3.6F, -5 + i * 2, 8.6F * w, 4.2F, 1.8F);
            }
            for (int i = 0; i < 2; i++) for (int side : new int[]{-1, 1}) b.limb(p, side * 3.3F * w, 1, -3 + i * 6, 2, 3, 1.1F, side, false, i * 2 + (side < 0 ? 0 : 1));
            b.head(p, 0, 0, -6, .65F, e.eyeCount(), 0, tortoise ? 0 : 3, false, 1, 0, x, 0);
            b.chain(p, 0, 1, 5, tortoise ? 2 : 6, .75F, 1.4F, false);
            return;
        }
        if (plan == 18) { box(p, "frogBody", 0, -3.6F * w, -2, -3, 7.2F * w, 4, 7); box(p, "throatPouch", 1, -3 * w, -1, -4, 6 * w, 3.2F, 3); for (int side : new int[]{-1, 1}) { b.eye(p, "frogEye" + side, side * 2.7F * w, -3.1F, -3, .95F, 0); box(p, "haunch" + side, 0, side < 0 ? -5.8F * w : 3.3F * w, 0, 1, 2.5F * w, 3, 4); b.limb(p, side * 4.5F * w, 2, 3, 1.5F, 2.4F, .9F, side, false, side < 0 ? 0 : 1); b.limb(p, side * 2.8F * w, 1, -2, 2.2F, 2.7F, .6F, side, false, side < 0 ? 2 : 3); } box(p, "wideMouth", 6, -2.8F * w, .2F, -4.1F, 5.6F * w, .35F, .2F); return; }
        if (plan == 19) {
            box(p, "mantisAbdomen", 2, -2 * w, -1, 0, 4 * w, 2.6F, 8);
            box(p, "uprightThorax", 0, -1, -7, -2, 2, 8, 2.5F);
            b.head(p, 0, -7, -2, .7F, e.eyeCount(), 0, 1, true, 2, e.antennaCount(), x, 0);
            for (int side : new int[]{-1, 1}) { for (int i = 0; i < 2; i++) b.limb(p, side * 1.5F, 1, 1 + i * 4, 2.7F, 3.3F, .5F, side, false, i * 2 + (side < 0 ? 0 : 1)); PartDefinition arm = bone(p, "raptorialArm" + side, side * 1.3F, -5, -2); box(arm, "forearm", 0, side < 0 ? -3 : 0, -.4F, -3, 3, .8F, 3.5F); box(arm, "foldedSickle", 2, side < 0 ? -3.2F : 2.4F, -3, -4, .8F, 3.4F, 1); for (int i = 0; i < 4; i++) box(arm, "tooth" + i, 7, side < 0 ? -2.5F : 1.8F, -2.7F + i * .65F, -4, .8F, .25F, .6F); }
            return;
        }
        // Any other plan: a rooted trunk with radial roots, a crown of fronds and eyes on the trunk.
        box(p, "rootTrunk", 0, -2 * w, -7, -2, 4 * w, 9, 4);
        // Roots spread evenly around the vertical axis, one per limb, with alternating sides for
        // their gait phases.
        for (int i = 0; i < e.limbCount(); i++) { float a = i * (float) Math.PI * 2 / e.limbCount(); PartDefinition r = p.addOrReplaceChild("rootHip" + i, CubeListBuilder.create(), PartPose.offsetAndRotation(0, 1, 0, 0, a, 0)); b.limb(r, 0, 0, 1, 2, 3.2F, .7F, i % 2 == 0 ? -1 : 1, false, i); }
        for (int i = 0; i < 7; i++) { float a = i * (float) Math.PI * 2 / 7; PartDefinition f = p.addOrReplaceChild("crownFrond" + i, CubeListBuilder.create(), PartPose.offsetAndRotation(0, -7, 0, .3F, a, 0)); box(f, "leaf", 1, -1, -.3F, 0, 2, .6F, 6 + i % 3); box(f, "midrib", 2, -.15F, -.4F, 0, .3F, .8F, 6 + i % 3); }
        for (int i = 0; i < e.eyeCount(); i++) b.eye(p, "trunkEye" + i, i - (e.eyeCount() - 1) * .5F, -4, -2.1F, .45F, 0);
    }

    private static void shell(Builder b, PartDefinition p, float w, float s) {
        // Shell type 0 adds nothing, and type 8 adds nothing for even lineages.
        AlienVariation v = b.variant; int type = v.shell(); if (type == 0 || type == 8 && v.lineage() % 2 == 0) return;
        // Radius grows with bulk and body width: bulk 5 at width 1 gives 4.0.
        PartDefinition r = bone(p, "shellRoot", 0, -1, 1.0F); float R = (3.2F + v.bulk() * .16F) * w;
        if (type == 1 || type == 6 || type == 8) { // spiral of whorls that narrow toward the apex
            int segments = 16 + v.shellRibs() * 2;
            for (int i = 0; i < segments; i++) {
                // t goes from 0 to 1 over the whorls; radius shrinks to 22 percent of R while the
                // angle winds through 3.7 pi, or 5 pi for type 8.
                float t = (float) i / (segments - 1); float radius = R * (1 - t * .78F), angle = t * (float) Math.PI * (type == 8 ? 5F : 3.7F);
                // Each whorl sits on a circle centred at y -R, z 0, turned by its angle, narrowing
                // toward the apex.
                float y = -R + radius * (float) Math.sin(angle), z = radius * (float) Math.cos(angle); float width = (type == 8 ? .75F : 1.3F) * (1 - t * .55F);
                PartDefinition seg = r.addOrReplaceChild("whorl" + i, CubeListBuilder.create(), PartPose.offsetAndRotation(0, y, z, angle, 0, 0));
                box(seg, "growth", 2, -width, -radius * .2F, -.7F, width * 2, Math.max(.7F, radius * .4F), 1.4F);
                if (type == 6 && i % 3 == 0) box(seg, "spine", 7, -.22F, -radius * .2F - 1.5F, -.18F, .44F, 1.6F, .36F);
                if (i % 2 == 0) box(seg, "rib", 1, -width - .12F, -radius * .2F - .1F, -.2F, width * 2 + .24F, Math.max(.9F, radius * .4F + .2F), .35F);
            }
        } else if (type == 2) {
            int tiers = 4 + v.shellRibs(); float rise = 1 + v.neck() * .12F;
            // Spire tiers stack up by rise each, shrinking and turning 0.38 radians per tier.
            for (int i = 0; i < tiers; i++) { float rr=R*(1-i/(tiers+.4F)), a=i*.38F; PartDefinition tt=r.addOrReplaceChild("spire"+i,CubeListBuilder.create(),PartPose.offsetAndRotation(0,-i*rise,0,0,a,0)); box(tt,"whorl",2,-rr,-rise,-rr,rr*2,rise*1.4F,rr*2); box(tt,"lip",1,-rr-.12F,-rise*.2F,-rr-.12F,rr*2+.24F,.22F,rr*2+.24F);}
        } else if (type == 3 || type == 5) { for(int i=0;i<5;i++){float rr=R*(1-i*.16F);box(r,"dome"+i,2,-rr,-1-i*.65F,-rr*.8F,rr*2,.85F,rr*1.6F);} if(type==5)for(int i=0;i<5;i++)for(int side:new int[]{-1,1})box(r,"scute"+side+"_"+i,1,side<0?-R:R*.6F,-1-i*.2F,-R*.8F+i*R*.35F,R*.4F,.6F,R*.25F); }
        else if (type == 4) for (int side : new int[]{-1, 1}) { PartDefinition valve=r.addOrReplaceChild("valve"+side,CubeListBuilder.create(),PartPose.offsetAndRotation(0,-2,0,0,0,side*.4F)); for(int i=0;i<5;i++)box(valve,"rib"+i,2,side<0?-R:0,-i*.6F,-R*.8F+i*.12F,R,.8F,R*1.6F-i*.24F); }
        else for (int i = 0; i < 3; i++) { float rr=R*(.8F-i*.14F); box(r,"chamber"+i,2,-rr,-2-i*1.4F,-1+i*.8F,rr*2,2.4F,3.4F); }
    }

    /**
     * Bakes the DNA's colour and glow images and registers each as a dynamic texture under an id
     * derived from the DNA identity. Native hybrid rigs get 512-pixel sheets with the baked
     * 256-pixel art in the top-left and paint() adding their own regions. Returns the ids as
     * {colour, glow}.
     */
    private static ResourceLocation[] texture(ProceduralAlienEntity e, NativeHybridParts nativeHybrid) {
        AlienSurface.Images art = AlienSurface.bake(e.extractDna()); ResourceLocation[] ids = new ResourceLocation[2];
        for (int layer = 0; layer < 2; layer++) {
            NativeImage image = new NativeImage(nativeHybrid == null ? 256 : 512, nativeHybrid == null ? 256 : 512, true); int[] px = layer == 0 ? art.color() : art.glow();
            // Colour pixels are forced opaque while glow keeps its own alpha, and red and blue
            // trade places. Example: 0xFF336699 becomes 0xFF996633.
            for (int y = 0; y < 256; y++) for (int x = 0; x < 256; x++) { int v = px[y * 256 + x]; int a = layer == 0 ? 0xff000000 : v & 0xff000000; image.setPixelRGBA(x, y, a | (v & 255) << 16 | (v & 65280) | (v >>> 16 & 255)); }
            if (nativeHybrid != null) nativeHybrid.paint(image, layer == 1);
            // Filtering is off so pixels stay sharp; asset() later releases these ids.
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("stellarascent", "generated/alien_v9_" + e.dnaIdentity() + (layer == 0 ? "" : "_glow")); DynamicTexture t = new DynamicTexture(image); t.setFilter(false, false); Minecraft.getInstance().getTextureManager().register(id, t); ids[layer] = id;
        } return ids;
    }

    /**
     * Scales each of red, green and blue by f and drops alpha. Example: 0x80FF40 at 0.5 gives
     * 0x407F20.
     */
    private static int shade(int c, float f) { return ((int) ((c >> 16 & 255) * f)) << 16 | ((int) ((c >> 8 & 255) * f)) << 8 | (int) ((c & 255) * f); }

    /**
     * Converts hue, saturation and brightness to RGB through java.awt.Color with alpha stripped.
     */
    private static int hsv(float h, float s, float v) { return Color.HSBtoRGB(h, s, v) & 0xffffff; }
    /**
     * Model bound to the shared cached rig: setupAnim fetches the rig for the entity and poses it,
     * and renderToBuffer draws whichever rig was posed last.
     */
    private static final class AlienModel extends EntityModel<ProceduralAlienEntity> {
        private Rig rig;

        @Override
        public void setupAnim(ProceduralAlienEntity e, float limb, float amount, float age, float yaw, float pitch) {
            rig = asset(e).rig();
            for (ModelPart part : rig.parts) part.resetPose();
            rig.root.xScale = rig.root.yScale = rig.root.zScale = rig.modelScale;
            long individual = e.getUUID().getLeastSignificantBits();
            AlienPersonality personality = e.personality();
            boolean resting = e.activity() == 10;
            AlienExpression expression = EXPRESSIONS.computeIfAbsent(e, ignored -> new AlienExpression());
            expression.update(age, e.activity());
            if (rig.nativeParts != null) {
                rig.nativeParts.animate(e, limb, amount, age, yaw, pitch, expression);
                return;
            }
            float rest = expression.rest();
            float sniff = expression.sniff();
            float preen = expression.preen();
            float alert = expression.alert();
            // The lid closes at least as far as 94 percent of rest; blind aliens keep it at 0.97,
            // almost shut.
            double blink = Math.max(personality.blink(age, individual, false), rest * 0.94);
            if (e.hearing().blind()) blink = 0.97;
            for (ModelPart lid : rig.lids) lid.yScale = (float) Math.max(0.001, blink);
            float breath = (float) personality.breath(age, individual);
            rig.torso.yScale = 1f + breath * 0.006f;
            // Plan 54 pulses 3.5 percent on its own time, replacing breath.
            if (e.bodyPlan() == 54) rig.torso.yScale = 1f + (float) Math.sin(age * 0.13) * 0.035f;
            if (e.bodyPlan() == 48) {
                // Plan 48 pulses with each UUID modulo 13 shifting its phase, stretching y by 6.5
                // percent while xz shrinks 4.5.
                float pulse = (float) Math.sin(age * 0.15 + (individual % 13));
                rig.torso.yScale = 1f + pulse * 0.065f;
                rig.torso.xScale = rig.torso.zScale = 1f - pulse * 0.045f;
            }
            // Still on the ground with no target, the torso tips forward 0.22 radians and sinks
            // 0.8.
            if (e.behaviour().has(AlienTraits.Trait.DEFENSIVE_CURL) && e.onGround()
                && e.getDeltaMovement().lengthSqr() < 0.002 && e.getTarget() == null) {
                rig.torso.xRot += 0.22f;
                rig.torso.y += 0.8f;
            }
            int frillIndex = 0;
            for (ModelPart frill : rig.frills) {
                float side = frillIndex++ % 2 == 0 ? -1f : 1f;
                // Frills spread out with alertness: fully alert 0.7 radians, fully resting -0.1.
                frill.zRot += side * (0.15f + alert * 0.55f - rest * 0.25f);
            }
            int earIndex = 0;
            for (ModelPart ear : rig.ears) {
                float side = earIndex++ % 2 == 0 ? -1f : 1f;
                ear.zRot += side * (-alert * 0.16f + rest * 0.22f + 0.035f * (float) Math.sin(age * 0.055 + earIndex) * (1f - rest));
            }
            for (ModelPart pouch : rig.pouches) pouch.xScale = 1f + sniff * 0.18f + (float) Math.sin(age * 0.09) * 0.035f;
            int antenna = 0;
            // Each feeler's sway is offset by one radian from the last, and sniffing tips them
            // forward 0.2.
            for (ModelPart feeler : rig.feelers) feeler.xRot += (float) Math.sin(age * 0.045 + antenna++) * 0.07f + sniff * 0.2f;
            for (ModelPart head : rig.heads) {
                // Head yaw is clamped to 42 degrees and pitch to 25, set rather than added.
                head.yRot = (float) Math.toRadians(Math.clamp(yaw, -42f, 42f));
                head.xRot = (float) Math.toRadians(Math.clamp(pitch, -25f, 25f));
            }
            for (ModelPart head : rig.heads) {
                head.zRot += (float) Math.sin(age * 0.045) * 0.12f * sniff + (float) Math.sin(age * 0.07) * 0.18f * preen;
                head.xRot += (0.16f + (float) Math.sin(age * 0.30) * 0.035f) * sniff + rest * 0.24f + preen * 0.3f - alert * 0.06f;
            }
            // Jaws stay slightly open and chew, the motion fading out as rest grows.
            for (ModelPart jaw : rig.jaws) jaw.xRot += 0.015f + (0.010f + (float) Math.sin(age * 0.075) * 0.020f) * (1f - rest);
            for (Joint joint : rig.joints) {
                // Activity 3 swings legs on age at 0.24 radians per tick regardless of movement;
                // otherwise by limb swing.
                float rhythm = e.activity() == 3 ? age * 0.24f : limb * (e.morphology().gait() == 1 ? 0.9f : 0.66f);
                float strength = e.activity() == 3 ? 0.65f : Math.min(0.8f, amount);
                // Gait 2 folds phase mod pi so both legs of a pair swing together; gait 3 halves
                // it for a quarter-cycle offset.
                double phase = e.morphology().gait() == 2 ? joint.phase % Math.PI
                    : e.morphology().gait() == 3 ? joint.phase * 0.5 : joint.phase;
                float gait = (float) Math.sin(rhythm + phase) * strength * 0.7f;
                // Plan-specific gait overrides.
                if (e.bodyPlan() == 62)
                    gait = (float) Math.sin(limb * 1.1 + joint.phase) * strength * 0.4f;
                if (e.bodyPlan() == 64 || e.bodyPlan() == 68)
                    gait = (float) Math.sin(limb * 0.9) * strength * 0.85f;
                if (e.bodyPlan() == 44)
                    gait = (float) Math.sin(limb * 0.9) * strength * 0.95f;
                if (e.bodyPlan() == 59)
                    gait = (float) Math.sin(limb * 0.30 + joint.phase) * strength * 0.32f;
                if (e.bodyPlan() == 60)
                    gait = (float) Math.sin(limb * 0.85 + joint.phase) * strength * 0.5f;
                if (e.bodyPlan() == 52)
                    gait = (float) Math.sin(limb * 0.7 + joint.phase) * strength * 0.9f;
                if (e.bodyPlan() == 53 && joint.arm)
                    gait = (float) Math.sin(age * 0.22 + joint.phase) * (0.1f + strength) * 0.5f;
                if (e.bodyPlan() == 45)
                    gait = (float) Math.sin(limb * 0.45 + joint.phase) * strength * 0.38f;
                joint.upper.xRot += gait * (joint.arm ? -0.65f : 1f);
                // The lower segment bends back only on the negative half of the swing: gait -0.3
                // gives 0.255 plus 0.05.
                joint.lower.xRot += Math.max(0f, -gait) * 0.85f + (joint.arm ? -0.15f : 0.05f);
                if (joint.arm) {
                    joint.upper.xRot -= preen * 0.7f;
                    // Preening arms with phase below 1.0, such as index 0 and 2, roll one way and
                    // the rest the other.
                    joint.upper.zRot += (joint.phase < 1.0 ? -1f : 1f) * preen * 0.22f;
                    joint.lower.xRot -= preen * 0.55f;
                } else {
                    joint.lower.xRot += rest * 0.12f;
                }
            }
            int i = 0;
            for (ModelPart wing : rig.wings) {
                // Wings flap around 0.18 radians, with plan-specific speed and amplitude 0.48 when
                // flying, 0.13 otherwise; rest damps it by 85 percent.
                wing.zRot = (i++ % 2 == 0 ? -1f : 1f) * (0.18f + rest * 0.25f + (float) Math.sin(age * (e.bodyPlan() == 10 ? 0.8 : e.bodyPlan() == 40 ? 0.32 : e.bodyPlan() == 41 ? 0.22 : e.bodyPlan() == 42 ? 0.7 : e.bodyPlan() == 49 ? 0.2 : e.bodyPlan() == 46 ? 0.12 : e.bodyPlan() == 58 ? 0.44 : e.bodyPlan() == 63 ? 0.68 : 0.14)) * (e.flying() ? 0.48f : 0.13f) * (1f - rest * 0.85f));
            }
            for (Tendril chain : rig.chains) for (int n = 0; n < chain.parts.size(); n++) {
                ModelPart p = chain.parts.get(n);
                // Each segment lags 0.55 radians, so waves travel from root to tip and grow there
                // since rotations add up.
                p.yRot += (float) Math.sin(age * 0.07 - n * 0.55 + chain.phase) * (e.activity() == 2 ? 0.36f : 0.10f - rest * 0.075f - alert * 0.06f);
                p.xRot += (float) Math.cos(age * 0.05 - n * 0.3 + chain.phase) * 0.08f;
            }
        }

        @Override
        public void renderToBuffer(PoseStack p, VertexConsumer v, int light, int overlay, int color) {
            // Before any setupAnim the rig is null and nothing is drawn.
            if (rig != null && rig.nativeParts != null) rig.nativeParts.render(p, v, light, overlay, color);
            else if (rig != null) rig.root.render(p, v, light, overlay, color);
        }
    }
    /**
     * Private so the class is used only through its static members.
     */
    private ProceduralAlienClient() {}
}
