/*
 * Builds a list of posed cubes for a mob type by hatching a temporary specimen from its type id
 * and appearance tag, forcing it into adult form, and reading geometry from the specimen's client
 * renderer. It first tries a reflective GeckoLib route: geo model, baked bones and an optional
 * idle, walk or fly pose from DonorRestPose. The bones are walked recursively through one
 * PoseStack. If that throws or yields nothing, it walks the ModelPart trees of a
 * LivingEntityRenderer model with poses reset, then restores them; otherwise it falls back to
 * RendererMeshCapture. Once hatched, the specimen is discarded in a finally block whichever route
 * is taken.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.genetics.VanillaGenes;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Reads the entity-renderer geometry of a donor mob. */
final class DonorModelGeometry {
    /**
     * Caps the pieces either walker may emit. Exceeding it in the GeckoLib walker is caught and
     * leads to the vanilla route, but exceeding it in the ModelPart visitor propagates out of
     * read.
     */
    private static final int MAX_CUBES = 8_192;
    /**
     * Deepest bone nesting the GeckoLib walker accepts; depths 0 through 96 pass and 97 throws.
     */
    private static final int MAX_DEPTH = 96;

    /**
     * Path is slash-joined from the root, e.g. "/root" plus the visitor's path, or "/body/head"
     * for GeckoLib bones; pose is the model-space matrix for the cube.
     */
    record Piece(String path, ModelPart.Cube cube, Matrix4f pose) {}

    /**
     * Adapter is a label naming which capture route produced the mesh.
     */
    record Mesh(ResourceLocation texture, List<Piece> pieces, String adapter) {}
    /**
     * Per-class cache of public zero-argument methods by name, used by call when it has no
     * arguments. When getMethods lists a name twice, putIfAbsent keeps the first one seen.
     * trySetAccessible lets invoke succeed on methods declared in non-public classes.
     */
    private static final ClassValue<Map<String, Method>> GETTERS = new ClassValue<>() {
        @Override
        protected Map<String, Method> computeValue(Class<?> type) {
            final var out = new HashMap<String, Method>();
            for (final var method : type.getMethods()) {
                if (method.getParameterCount() == 0) {
                    method.trySetAccessible();
                    out.putIfAbsent(method.getName(), method);
                }
            }
            return Map.copyOf(out);
        }
    };

    /**
     * Needs a running client, since the renderer and resource manager come from
     * Minecraft.getInstance(). Throws IllegalArgumentException when the genes cannot hatch the id,
     * before any cleanup is needed.
     */
    static Mesh read(ResourceLocation id, CompoundTag appearance, Level level) {
        // The hatch input carries the type id under VanillaType and a copy of the appearance, so
        // the caller's tag is not touched.
        final var dna = new CompoundTag();
        dna.putString("VanillaType", id.toString());
        dna.put("VanillaAppearance", appearance.copy());
        final var specimen = VanillaGenes.hatch(level, dna);
        if (specimen == null) {
            throw new IllegalArgumentException("Missing native donor " + id);
        }
        try {
            // Capture the adult pose.
            if (specimen instanceof AgeableMob baby) {
                // Age 0 makes an ageable mob adult; Zombie is not an AgeableMob, so its baby flag
                // is cleared separately.
                baby.setAge(0);
            }
            if (specimen instanceof Zombie zombie) {
                zombie.setBaby(false);
            }
            // Try the GeckoLib geometry and bind pose from the renderer first.
            @SuppressWarnings("unchecked")
            final var renderer = (EntityRenderer<? super Mob>) Minecraft.getInstance()
                    .getEntityRenderDispatcher().getRenderer(specimen);
            // Taken once up front so every route below returns the same texture.
            final var texture = renderer.getTextureLocation(specimen);
            try {
                // A renderer without getGeoModel throws NoSuchMethodException here, which the
                // catch below turns into the vanilla route.
                final var model = call(renderer, "getGeoModel");
                Object resource;
                // Prefers the two-argument overload taking the specimen and renderer, and falls
                // back to the one-argument form when no method of that arity accepts them.
                try {
                    resource = call(model, "getModelResource", specimen, renderer);
                } catch (final ReflectiveOperationException noContext) {
                    resource = call(model, "getModelResource", specimen);
                }
                final var baked = call(model, "getBakedModel", resource);
                // An idle (or walk/fly) animation, when present, supplies the
                // standing pose on top of the rest transforms.
                var restPose = Map.<String, DonorRestPose.Bone>of();
                try {
                    final var animation = (ResourceLocation) call(model, "getAnimationResource", specimen);
                    try (var stream = Minecraft.getInstance().getResourceManager().open(animation)) {
                        // Reads at most 4 MiB plus one byte; getting all 4,194,305 bytes means the
                        // file is over the limit, so restPose stays empty.
                        final var bytes = stream.readNBytes(4 * 1024 * 1024 + 1);
                        if (bytes.length <= 4 * 1024 * 1024) {
                            restPose = DonorRestPose.read(new String(bytes, StandardCharsets.UTF_8));
                        }
                    }
                } catch (ReflectiveOperationException | IOException | RuntimeException optional) {
                    // The rest transforms are still the mandatory bind
                    // pose; animation channels are an optional correction.
                }
                final var out = new ArrayList<Piece>();
                final var stack = new PoseStack();
                // Bind-pose preparation: lift and flip into model space.
                stack.translate(0.0D, 1.5D, 0.0D);
                stack.scale(1.0F, -1.0F, -1.0F);
                for (final var bone : (Iterable<?>) call(baked, "topLevelBones")) {
                    gecko(bone, stack, "", out, 0, restPose);
                }
                // An empty skeleton falls through to the vanilla walker instead of returning an
                // empty mesh.
                if (!out.isEmpty()) {
                    return new Mesh(texture, List.copyOf(out),
                            "GeckoLib baked skeleton");
                }
            } catch (final ReflectiveOperationException | RuntimeException geckoAbsent) {
                // Vanilla mobs otherwise resolve to a LivingEntityRenderer and
                // enter the ModelPart skeleton walker below.
            }
            if (renderer instanceof LivingEntityRenderer<?, ?> living) {
                final var model = living.getModel();
                // Hierarchical models expose one root; others hold their parts
                // in fields, possibly as several independent roots. Keep every one.
                final var roots = new LinkedHashMap<String, ModelPart>();
                if (model instanceof HierarchicalModel<?> hierarchical) {
                    roots.put("root", hierarchical.root());
                } else {
                    // Walks from the concrete class up to Object, so a subclass field wins over a
                    // same-named superclass field through putIfAbsent.
                    for (Class<?> type = model.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
                        for (final var field : type.getDeclaredFields()) {
                            if (Modifier.isStatic(field.getModifiers())
                                    || !ModelPart.class.isAssignableFrom(field.getType())) {
                                continue;
                            }
                            try {
                                // setAccessible can throw InaccessibleObjectException, a
                                // RuntimeException, which the catch below absorbs.
                                field.setAccessible(true);
                                if (field.get(model) instanceof ModelPart part) {
                                    roots.putIfAbsent(field.getName(), part);
                                }
                            } catch (final ReflectiveOperationException | RuntimeException optional) {
                                // Inaccessible fields are not part of the skeleton.
                            }
                        }
                    }
                }
                // Keep only outermost roots. Checking against the original set
                // prevents a child reference from removing itself and erasing a
                // genuine parent/child relationship.
                final var roleCandidates = new LinkedHashMap<>(roots);
                // Drops any root that is a descendant of another candidate. For fields body and
                // head where head is a child of body, head is removed and body stays. The identity
                // test stops a part from matching itself in its own getAllParts.
                roots.entrySet().removeIf(entry -> roleCandidates.entrySet().stream().anyMatch(candidate ->
                        candidate.getValue() != entry.getValue() && candidate.getValue().getAllParts().anyMatch(part -> part == entry.getValue())));
                // Identity set, so a part reachable from several roots is snapshotted and reset
                // once; each root contributes at most 16,384 parts.
                final var allParts = Collections.<ModelPart>newSetFromMap(new IdentityHashMap<>());
                for (final var root : roots.values()) {
                    root.getAllParts().limit(MAX_CUBES * 2L).forEach(allParts::add);
                }
                // Snapshots pose and scale of every collected part so the live model can be put
                // back exactly in the finally block.
                final var saved = new ArrayList<PartState>();
                for (final var part : allParts) {
                    saved.add(new PartState(part, part.storePose(), part.xScale, part.yScale, part.zScale));
                }
                final var out = new ArrayList<Piece>();
                try {
                    // Returns every part to its initial pose, discarding whatever pose the last
                    // rendered frame left behind.
                    allParts.forEach(ModelPart::resetPose);
                    for (final var named : roots.entrySet()) {
                        // Each root starts from a fresh PoseStack, so its pieces are relative to
                        // identity and not to other roots.
                        named.getValue().visit(new PoseStack(), (visitPose, path, index, cube) -> {
                            // Checked before adding, so exactly MAX_CUBES pieces is allowed; the
                            // throw still runs the pose restore and the specimen discard.
                            if (out.size() >= MAX_CUBES) {
                                throw new IllegalArgumentException("Oversized donor skeleton");
                            }
                            // The matrix is copied so later changes to the visitor's pose cannot
                            // alter stored pieces.
                            out.add(new Piece("/" + named.getKey() + path, cube, new Matrix4f(visitPose.pose())));
                        });
                    }
                } finally {
                    // Restores pose and scales so the shared renderer model draws as it did before
                    // capture.
                    for (final var state : saved) {
                        state.part().loadPose(state.pose());
                        state.part().xScale = state.x();
                        state.part().yScale = state.y();
                        state.part().zScale = state.z();
                    }
                }
                if (!out.isEmpty()) {
                    return new Mesh(texture, List.copyOf(out), "LivingEntity ModelPart skeleton");
                }
            }
            // Reached when neither skeleton route produced pieces or the renderer is not a
            // LivingEntityRenderer.
            return RendererMeshCapture.entity(specimen, renderer, texture);
        } finally {
            // Removes the temporary specimen whether capture succeeded or threw.
            specimen.discard();
        }
    }

    /**
     * Snapshot of one part's pose and x, y, z scale for restoration.
     */
    private record PartState(ModelPart part, PartPose pose, float x, float y, float z) {}

    /**
     * With no arguments it uses the GETTERS cache. Otherwise it scans public methods for the same
     * name and arity and invokes the first whose parameter types accept every non-null argument; a
     * null argument matches any type. Failures surface as ReflectiveOperationException.
     */
    static Object call(Object object, String name, Object... args) throws ReflectiveOperationException {
        if (args.length == 0) {
            final var method = GETTERS.get(object.getClass()).get(name);
            if (method == null) {
                throw new NoSuchMethodException(name);
            }
            // invoke wraps exceptions from the target in InvocationTargetException, a
            // ReflectiveOperationException, so callers treat them like a missing method.
            return method.invoke(object);
        }
        for (final var m : object.getClass().getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) {
                continue;
            }
            final var types = m.getParameterTypes();
            var compatible = true;
            for (var i = 0; i < args.length; i++) {
                if (args[i] != null && !types[i].isInstance(args[i])) {
                    compatible = false;
                    break;
                }
            }
            if (compatible) {
                m.setAccessible(true);
                return m.invoke(object, args);
            }
        }
        throw new NoSuchMethodException(object.getClass().getName() + "." + name);
    }

    /**
     * A non-Number result throws ClassCastException, which the GeckoLib catch handles as a
     * RuntimeException.
     */
    private static float number(Object object, String method) throws ReflectiveOperationException {
        return ((Number) call(object, method)).floatValue();
    }

    /**
     * Emits one Piece for each GeckoLib cube that has quads, building the bone transform on the
     * shared stack. The transform is snapshot offset, animation position, then rotation and scale
     * about the pivot. It then recurses into child bones. The push is popped in finally, so the
     * stack stays balanced even when a reflective call throws midway.
     */
    @SuppressWarnings("unchecked")
    private static void gecko(Object bone, PoseStack stack, String parentPath, List<Piece> out, int depth, Map<String, DonorRestPose.Bone> restPose) throws ReflectiveOperationException {
        // Uses > here, while the per-cube check uses >=; either way the throw abandons the
        // GeckoLib route.
        if (depth > MAX_DEPTH || out.size() > MAX_CUBES) {
            throw new IllegalArgumentException("Oversized optional donor skeleton");
        }
        final var name = (String) call(bone, "getName");
        final var path = parentPath + "/" + name;
        // Channels are matched by bone name alone, so bones sharing a name share one animation
        // channel.
        final var active = restPose.get(name);
        final var animationPosition = active == null ? null : active.position();
        final var animationRotation = active == null ? null : active.rotation();
        final var animationScale = active == null ? null : active.scale();
        // A zero animated scale hides this bone and its children; do not
        // repair it into visible geometry.
        if (animationScale != null && (Math.abs(animationScale[0]) < 1e-05
                || Math.abs(animationScale[1]) < 1e-05
                || Math.abs(animationScale[2]) < 1e-05)) {
            // Returns before pushPose, so nothing needs popping; the whole subtree is skipped.
            return;
        }
        final var initial = call(bone, "getInitialSnapshot");
        // Pivots are in pixels and become blocks by dividing by 16, e.g. 8 px → 0.5.
        final var px = number(bone, "getPivotX") / 16.0F;
        final var py = number(bone, "getPivotY") / 16.0F;
        final var pz = number(bone, "getPivotZ") / 16.0F;
        stack.pushPose();
        try {
            // X is negated here, as is the animation position, to match the flipped model space
            // set up in read.
            stack.translate(-number(initial, "getOffsetX") / 16.0F, number(initial, "getOffsetY") / 16.0F, number(initial, "getOffsetZ") / 16.0F);
            // Translation animations are applied before this bone's own pivot.
            if (animationPosition != null) {
                stack.translate(-animationPosition[0] / 16.0F, animationPosition[1] / 16.0F, animationPosition[2] / 16.0F);
            }
            stack.translate(px, py, pz);
            // Snapshot rotations are radians, while animation angles are degrees converted here. Z
            // is added, but Y and X are subtracted, e.g. an animated X of 90 lowers the X angle by
            // about 1.571.
            stack.mulPose(new Quaternionf().rotationZYX(
                    number(initial, "getRotZ") + (animationRotation == null ? 0.0F : (float) Math.toRadians(animationRotation[2])),
                    number(initial, "getRotY") - (animationRotation == null ? 0.0F : (float) Math.toRadians(animationRotation[1])),
                    number(initial, "getRotX") - (animationRotation == null ? 0.0F : (float) Math.toRadians(animationRotation[0]))));
            stack.scale(number(initial, "getScaleX") * (animationScale == null ? 1.0F : animationScale[0]),
                    number(initial, "getScaleY") * (animationScale == null ? 1.0F : animationScale[1]),
                    number(initial, "getScaleZ") * (animationScale == null ? 1.0F : animationScale[2]));
            // Undoing the pivot translation makes rotation and scale act about the pivot, not the
            // origin.
            stack.translate(-px, -py, -pz);
            // The bone pivot mapped through the finished bone matrix, in pixels; every cube of
            // this bone is stored relative to it.
            final var boneAnchor = new Vector3f(px, py, pz)
                    .mulPosition(stack.last().pose())
                    .mul(16.0F);
            // A never-render bone emits no cubes of its own, but its children are still visited
            // below.
            if (!Boolean.TRUE.equals(call(bone, "shouldNeverRender"))) {
                for (final var cube : (Iterable<?>) call(bone, "getCubes")) {
                    if (out.size() >= MAX_CUBES) {
                        throw new IllegalArgumentException("Oversized optional donor skeleton");
                    }
                    final var pivot = (Vec3) call(cube, "pivot");
                    final var rotation = (Vec3) call(cube, "rotation");
                    stack.pushPose();
                    try {
                        // Rotates the cube about its own pivot; these rotation values are used as
                        // radians directly.
                        stack.translate(pivot.x / 16.0D, pivot.y / 16.0D, pivot.z / 16.0D);
                        stack.mulPose(new Quaternionf().rotationZYX((float) rotation.z, (float) rotation.y, (float) rotation.x));
                        stack.translate(-pivot.x / 16.0D, -pivot.y / 16.0D, -pivot.z / 16.0D);
                        final var vertices = new ArrayList<float[]>();
                        // Null quad slots are skipped; vertices keep the quad order, 4 per quad.
                        for (final var quad : (Object[]) call(cube, "quads")) {
                            if (quad == null) {
                                continue;
                            }
                            // The normal is copied so the bone's own vector is not mutated by the
                            // transform.
                            final var normal = new Vector3f((Vector3f) call(quad, "normal"));
                            stack.last().normal().transform(normal).normalize();
                            for (final var vertex : (Object[]) call(quad, "vertices")) {
                                // Vertex layout is x, y, z in pixels, then u, v, then the normal:
                                // 8 floats.
                                final var p = new Vector3f((Vector3f) call(vertex, "position")).mulPosition(stack.last().pose()).mul(16.0F);
                                vertices.add(new float[] {p.x, p.y, p.z, number(vertex, "texU"), number(vertex, "texV"), normal.x, normal.y, normal.z});
                            }
                        }
                        if (!vertices.isEmpty()) {
                            // Store vertices relative to the bone anchor and keep
                            // only the anchor translation as the piece pose.
                            final var anchor = new Vector3f(boneAnchor);
                            // Example: anchor (0, 24, 0) and vertex (4, 30, 0) give stored (4, 6,
                            // 0) and a pose translation of (0, 1.5, 0).
                            for (final var vertex : vertices) {
                                vertex[0] -= anchor.x;
                                vertex[1] -= anchor.y;
                                vertex[2] -= anchor.z;
                            }
                            out.add(new Piece(path, new MeshCube(vertices),
                                    new Matrix4f().translation(anchor.x / 16.0F, anchor.y / 16.0F, anchor.z / 16.0F)));
                        }
                    } finally {
                        stack.popPose();
                    }
                }
            }
            // Children reuse the stack still holding this bone's transform, which is popped in
            // finally.
            for (final var child : (Iterable<?>) call(bone, "getChildBones")) {
                gecko(child, stack, path, out, depth + 1, restPose);
            }
        } finally {
            stack.popPose();
        }
    }

    /** A cube built from captured quads instead of a box. */
    static final class MeshCube extends ModelPart.Cube {
        /**
         * 8 floats per vertex in pixel units relative to the anchor; consecutive groups of 4 are
         * quads.
         */
        private final float[][] vertices;

        MeshCube(List<float[]> vertices) {
            this(vertices.toArray(float[][]::new), bounds(vertices));
        }

        private MeshCube(float[][] vertices, float[] b) {
            // The superclass gets the bounding box as min corner and size; drawing comes from the
            // compile override, not from a box.
            super(0, 0, b[0], b[1], b[2], b[3] - b[0], b[4] - b[1], b[5] - b[2], 0.0F, 0.0F, 0.0F, false, 1.0F, 1.0F, Set.of());
            // Rejects a partial quad, e.g. 6 vertices.
            if (vertices.length % 4 != 0) {
                throw new IllegalArgumentException("Donor mesh must contain complete quads");
            }
            this.vertices = vertices;
        }

        private static float[] bounds(List<float[]> vertices) {
            // GeckoLib only builds a MeshCube after its own non-empty check, so this guards other
            // callers.
            if (vertices.isEmpty()) {
                throw new IllegalArgumentException("Empty donor mesh");
            }
            final var b = new float[] {Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY,
                    Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY,
                    Float.NEGATIVE_INFINITY};
            // All 8 floats are checked, so a NaN in UV or normal also rejects the mesh.
            for (final var v : vertices) {
                for (var i = 0; i < 8; i++) {
                    if (!Float.isFinite(v[i])) {
                        throw new IllegalArgumentException("Nonfinite donor geometry");
                    }
                }
            }
            // b holds minX, minY, minZ, maxX, maxY, maxZ.
            for (final var v : vertices) {
                for (var i = 0; i < 3; i++) {
                    b[i] = Math.min(b[i], v[i]);
                    b[i + 3] = Math.max(b[i + 3], v[i]);
                }
            }
            return b;
        }

        /**
         * Emits stored vertices in order, converting positions back to blocks by dividing by 16.
         * Each position and normal passes through the supplied pose, and the stored UV is reused,
         * so the consumer receives whole quads.
         */
        @Override
        public void compile(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay, int color) {
            final var point = new Vector3f();
            final var normal = new Vector3f();
            for (final var v : vertices) {
                pose.pose().transformPosition(v[0] / 16.0F, v[1] / 16.0F, v[2] / 16.0F, point);
                pose.transformNormal(v[5], v[6], v[7], normal);
                consumer.addVertex(point.x, point.y, point.z, color, v[3], v[4],
                        overlay, light, normal.x, normal.y, normal.z);
            }
        }
    }

    private DonorModelGeometry() {}
}
