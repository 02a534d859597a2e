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

@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ProceduralAlienClient {

    /**
     * Layer registered under the mod namespace. The mesh behind it is empty, and each alien's real
     * geometry is built per DNA in asset().
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("stellarascent", "procedural_alien"), "main");

    /**
     * Weak keys, so an expression entry does not keep an unloaded entity alive.
     */
    private static final Map<ProceduralAlienEntity, AlienExpression> EXPRESSIONS = new WeakHashMap<>();
    private record Asset(Rig rig, ResourceLocation texture, ResourceLocation glow) {}
    /**
     * Access-ordered LinkedHashMap, so iteration starts at the least recently used DNA. asset()
     * relies on this to choose what to evict.
     */
    private static final Map<String, Asset> ASSETS =
            new LinkedHashMap<>(128, 0.75f, true);

    private record Joint(ModelPart upper, ModelPart lower, double phase, boolean arm) {}

    private record Tendril(List<ModelPart> parts, double phase) {}

    private record Rig(ModelPart root, List<Joint> joints, List<ModelPart> heads, List<ModelPart> jaws,
            List<ModelPart> wings, List<Tendril> chains, List<ModelPart> lids, List<ModelPart> ears,
            List<ModelPart> feelers, List<ModelPart> frills, List<ModelPart> pouches, List<ModelPart> parts,
            ModelPart torso, NativeHybridParts nativeParts, float modelScale) {}

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Only reserves a 256x256 texture space. That size must match the bake(256, 256) calls, or
        // UVs from box() land in the wrong place.
        event.registerLayerDefinition(LAYER, () -> LayerDefinition.create(new MeshDefinition(), 256, 256));
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.PROCEDURAL_ALIEN.get(), ctx -> new MobRenderer<ProceduralAlienEntity, AlienModel>(ctx, new AlienModel(), 0.5f) {
            // Insertion-ordered, not access-ordered. Once 128 disguises exist, the oldest created
            // is dropped even if it is still in use, and it is rebuilt on its next frame.
            private final Map<UUID, LivingEntity> mimics = new LinkedHashMap<>() {
                @Override protected boolean removeEldestEntry(Map.Entry<UUID, LivingEntity> eldest) {
                    return size() > 128;
                }
            };
            { addLayer(new RenderLayer<ProceduralAlienEntity, AlienModel>(this) {
                @Override
                public void render(PoseStack pose, MultiBufferSource buffer, int packedLight, ProceduralAlienEntity alien,
                                   float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                                   float netHeadYaw, float headPitch) {
                    // Glow draws when the DNA or the native parts are luminous. It never draws for
                    // invisible aliens, so the glow cannot betray them.
                    if ((alien.bioluminescent() || asset(alien).rig.nativeParts != null
                            && asset(alien).rig.nativeParts.luminous) && !alien.isInvisible()) {
                        try (var glowScope = NativeHybridParts.buffers(buffer, true, asset(alien).glow)) {
                            // 15728880 is full-bright packed light, so emissive parts ignore world
                            // lighting.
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
                // A positive mimic value swaps the whole render for a vanilla mob and skips the
                // alien model, the swell and the held item.
                if (alien.mimic() > 0) {
                    EntityType<?>[] mimicked = {EntityType.COW, EntityType.ZOMBIE, EntityType.ENDERMAN, EntityType.SPIDER, EntityType.CHICKEN};
                    // mimic() - 1 wrapped over 5 types. For example 1 gives cow, 5 gives chicken
                    // and 6 gives cow again. Zero and below never reach here.
                    EntityType<?> type = mimicked[Math.floorMod(alien.mimic() - 1, mimicked.length)];
                    LivingEntity disguise = mimics.get(alien.getUUID());
                    // The disguise is recreated when the mimic type changes. If create returns
                    // null, drawing falls through to the normal alien render.
                    if (disguise == null || disguise.getType() != type) { disguise = (LivingEntity) type.create(alien.level()); mimics.put(alien.getUUID(), disguise); }
                    if (disguise != null) {
                        // Advances the walk animation once per game tick, not once per frame,
                        // because tickCount is synced right after.
                        if (disguise.tickCount != alien.tickCount) disguise.walkAnimation.update(alien.walkAnimation.speed(), 1.0F);
                        disguise.setInvisible(alien.isInvisible());
                        disguise.tickCount = alien.tickCount;
                        disguise.yBodyRot = alien.yBodyRot; disguise.yBodyRotO = alien.yBodyRotO;
                        disguise.yHeadRot = alien.yHeadRot; disguise.yHeadRotO = alien.yHeadRotO;
                        disguise.setYRot(yaw); disguise.xRotO = alien.xRotO; disguise.setXRot(alien.getXRot());
                        // Copies the scale so the disguise matches the alien's size.
                        disguise.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.SCALE).setBaseValue(alien.getScale());
                        Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(disguise)
                                .render(disguise, yaw, partialTick, pose, buffer, packedLight);
                        return;
                    }
                }
                pose.pushPose();
                // Pulse only while swelling. Scale stays in 0.965..1.035, for example swell 1
                // gives about 1 + 0.985 * 0.035 = 1.034.
                if (alien.swell() > 0) {
                    float threat = 1.0F + (float) Math.sin(alien.swell() * 1.4) * 0.035F;
                    pose.scale(threat, threat, threat);
                }
                // The scope opens before super.render so the native parts draw into buffers bound
                // to this DNA's texture.
                try (var textureScope = NativeHybridParts.buffers(buffer, false, asset(alien).texture)) {
                    super.render(alien, yaw, partialTick, pose, buffer, packedLight);
                }
                if (!alien.getMainHandItem().isEmpty()) {
                    pose.pushPose();
                    // The item is drawn in a body-yaw frame. The 180 - yaw term undoes the entity
                    // yaw so the offset stays at the right side.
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

            @Override public ResourceLocation getTextureLocation(ProceduralAlienEntity alien) { return asset(alien).texture(); }
        });
    }

    private static Asset asset(ProceduralAlienEntity alien) {
        Asset cached = ASSETS.get(alien.dnaIdentity());
        if (cached != null) return cached;
        // At 128 entries the least recently used asset is evicted and both of its textures are
        // released before a new one is built. This keeps GPU textures bounded.
        if (ASSETS.size() >= 128) {
            var retiredKey = ASSETS.keySet().iterator().next();
            Asset retired = ASSETS.remove(retiredKey);
            Minecraft.getInstance().getTextureManager().release(retired.texture());
            Minecraft.getInstance().getTextureManager().release(retired.glow());
        }
        Rig built = build(alien);
        var textures = texture(alien, built.nativeParts);
        cached = new Asset(built, textures[0], textures[1]);
        // Keyed by DNA, so aliens with the same dnaIdentity share one rig and one texture pair.
        ASSETS.put(alien.dnaIdentity(), cached);
        return cached;
    }

    static void renderFar(ProceduralAlienEntity alien, PoseStack pose, float seconds) {
        // A fresh model with zero limb swing. Only time (seconds) drives the pose.
        AlienModel model = new AlienModel(); model.setupAnim(alien, 0, 0, seconds, 0, 0);
        var buffer = net.minecraft.client.Minecraft.getInstance().renderBuffers().bufferSource();
        try (var textureScope = NativeHybridParts.buffers(buffer, false, asset(alien).texture)) {
            model.renderToBuffer(pose, buffer.getBuffer(RenderType.entityCutoutNoCull(asset(alien).texture())), 15728880, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        }
    }

    static float[] portraitBounds(ProceduralAlienEntity alien) {
        float[] local = rawPortraitBounds(alien);
        // Scale is floored at 0.01 so a zero or negative scale cannot collapse the bounds.
        float scale = Math.max(0.01F, alien.getScale());
        for (int index = 0; index < local.length; index++) local[index] *= scale;
        // Fixed margin around width and height.
        if (local.length >= 2) {
            // The 12% margin applies to width and height only. The third value (vertical offset)
            // is scaled but gets no margin. For example a raw width of 1.0 at scale 2 gives 2.24.
            local[0] *= 1.12F;
            local[1] *= 1.12F;
        }
        return local;
    }

    private static float[] rawPortraitBounds(ProceduralAlienEntity alien) {
        Rig rig = asset(alien).rig();
        // Poses are reset first so bounds measure the rest pose, not whatever the last animated
        // frame left.
        rig.root.getAllParts().forEach(ModelPart::resetPose);
        if (rig.nativeParts != null) rig.nativeParts.reset();
        else rig.root.zScale = rig.root.yScale = rig.root.xScale = rig.modelScale;
        float[] extremes = {Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, 0};
        rig.root.visit(new PoseStack(), (pose, path, index, cube) -> {
            // Bits of corner choose min or max per axis (bit 0 for x, bit 1 for y, bit 2 for z),
            // covering all 8 box corners. The divide by 16 converts pixels to blocks.
            for (int corner = 0; corner < 8; ++corner) {
                Vector3f v = new Vector3f(
                        (corner % 2 == 0 ? cube.minX : cube.maxX) / 16.0F,
                        ((corner & 2) == 0 ? cube.minY : cube.maxY) / 16.0F,
                        ((corner & 4) == 0 ? cube.minZ : cube.maxZ) / 16.0F).mulPosition(pose.pose());
                extremes[0] = Math.min(extremes[0], v.y);
                extremes[1] = Math.max(extremes[1], v.y);
                // Width is based on the largest horizontal radius from the root axis, so it holds
                // for any yaw.
                extremes[2] = Math.max(extremes[2], (float) Math.hypot(v.x, v.z));
            }
        });

        // Returns {width, height, 1.501 - vertical centre}. Width and height are floored at 0.25
        // blocks.
        return new float[]{Math.max(0.25F, extremes[2] * 2.0F),
                Math.max(0.25F, extremes[1] - extremes[0]),
                1.501F - (extremes[0] + extremes[1]) * 0.5F};
    }

    private static PartDefinition bone(
            PartDefinition p, String n, float x, float y, float z) {
        // A cubeless pivot. addOrReplaceChild replaces a sibling of the same name, so callers pass
        // unique names from name().
        return p.addOrReplaceChild(n, CubeListBuilder.create(), PartPose.offset(x, y, z));
    }

    // Texture offsets on the atlas are chosen per material number.
    private static PartDefinition box(
            PartDefinition p, String n, int u, float x, float y, float z,
            float w, float h, float d) {
        // Material number to atlas offset (u, v). Unknown numbers fall back to (0, 0). The 0.5
        // texture scale passed to addBox halves the UV footprint of each face.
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


    private static final class Builder {
        private record Anchor(float x, float y, float z) {}

        /**
         * Prefix matches against path segments, so "limb3" or "tail_2" count as moving. Their
         * cubes are kept out of the attachment surface.
         */
        private static final java.util.List<String> MOVING_PARTS = java.util.List.of(
                "head", "eye", "jaw", "limb", "knee", "wing", "ear", "feeler", "whisker",
                "vertebra", "tail", "neck", "leg", "claw", "antenna", "stalkBase");

        final net.minecraft.client.model.geom.builders.MeshDefinition mesh = new net.minecraft.client.model.geom.builders.MeshDefinition();
        final AlienMorphology genes;
        final AlienVariation variant;
        final ProceduralAlienEntity entity;
        Builder(ProceduralAlienEntity alien) { entity = alien; genes = alien.morphology(); variant = alien.variation(); }
        final List<String[]> joints = new ArrayList<>();
        final List<String> heads = new ArrayList<>(), jaws = new ArrayList<>(), wings = new ArrayList<>();
        final List<String> lids = new ArrayList<>(), ears = new ArrayList<>(), feelers = new ArrayList<>(), frills = new ArrayList<>();
        final List<String> pouches = new ArrayList<>();
        final List<List<String>> chains = new ArrayList<>();
        PartDefinition cheekAnchor;
        int serial;
        final Map<PartDefinition, java.util.List<net.minecraft.world.phys.AABB>> surfaces = new IdentityHashMap<>();

        java.util.List<net.minecraft.world.phys.AABB> surface(PartDefinition torso) {
            // Cached per PartDefinition identity. Children added to the torso after the first call
            // are not in the cached surface.
            return surfaces.computeIfAbsent(torso, part -> {
                // Baked at the layer's texture size with a zeroed root pose, so the boxes are in
                // the torso's own space.
                ModelPart baked = part.bake(256, 256); baked.setInitialPose(PartPose.ZERO); baked.resetPose();
                java.util.ArrayList<net.minecraft.world.phys.AABB> boxes = new java.util.ArrayList<>();
                baked.visit(new PoseStack(), (stack, path, cubeIndex, cube) -> {
                    // Returning skips only this cube, so any cube under a moving part is ignored.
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

                    boxes.add(new net.minecraft.world.phys.AABB(bounds[0], bounds[1], bounds[2], bounds[3], bounds[4], bounds[5]));
                });
                return java.util.List.copyOf(boxes);
            });
        }

        Anchor anchor(PartDefinition torso, float x, float y, float z, boolean top) {
            Anchor best = new Anchor(x, y, z); double bestDistance = Double.POSITIVE_INFINITY, bestHeight = Double.POSITIVE_INFINITY;
            for (net.minecraft.world.phys.AABB box : surface(torso)) {
                // Clamps are inset 0.02 from each face. Math.max keeps the range from inverting
                // when a box is thinner than 0.04.
                float cx = (float) Math.clamp(x, box.minX + 0.02, Math.max(box.minX + 0.02, box.maxX - 0.02));
                float cz = (float) Math.clamp(z, box.minZ + 0.02, Math.max(box.minZ + 0.02, box.maxZ - 0.02));
                // With top set, the anchor sits 0.10 below the box's minY. In model space y grows
                // downward, so this is just inside the upper face.
                float cy = top ? (float) box.minY + 0.10F : (float) Math.clamp(y, box.minY + 0.02, Math.max(box.minY + 0.02, box.maxY - 0.02));
                // For top anchors the height difference is ignored, so only horizontal nearness
                // counts.
                double distance = (cx - x) * (cx - x) + (cz - z) * (cz - z) + (top ? 0.0F : (cy - y) * (cy - y));
                // Near ties (within 1e-5) go to the smaller y, which is the higher point on the
                // body.
                if (distance < bestDistance - 1.0E-5 || Math.abs(distance - bestDistance) < 1.0E-5 && cy < bestHeight) {
                    best = new Anchor(cx, cy, cz); bestDistance = distance; bestHeight = cy;
                }
            }
            // With no static surface boxes, the requested point is returned unchanged.
            return best;
        }

        /**
         * The serial suffix keeps every generated name unique within one Builder, so parts never
         * replace each other.
         */
        String name(String n) { return n + serial++; }
    }
}
