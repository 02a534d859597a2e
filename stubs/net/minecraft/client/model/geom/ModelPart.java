// Plain stand-in for Minecraft's net.minecraft.client.model.geom.ModelPart: only what this project calls.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.core.Direction;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.stream.Stream;
import org.joml.Quaternionf;

/** A posed part with its boxes and named children; rendering writes each box's faces through the pose. */
public final class ModelPart {
    public float x, y, z;
    public float xRot, yRot, zRot;
    public float xScale = 1.0F, yScale = 1.0F, zScale = 1.0F;
    public boolean visible = true;
    public boolean skipDraw;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) { this.cubes = cubes; this.children = children; }

    public PartPose storePose() { return PartPose.offsetAndRotation(x, y, z, xRot, yRot, zRot); }
    public void setInitialPose(PartPose pose) { initialPose = pose; }
    public void resetPose() { loadPose(initialPose); }
    public void loadPose(PartPose pose) { x = pose.x; y = pose.y; z = pose.z; xRot = pose.xRot; yRot = pose.yRot; zRot = pose.zRot; xScale = yScale = zScale = 1.0F; }
    public void setPos(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }
    public boolean hasChild(String name) { return children.containsKey(name); }
    public ModelPart getChild(String name) { ModelPart part = children.get(name); if (part == null) throw new NoSuchElementException("Can't find part " + name); return part; }
    public boolean isEmpty() { return cubes.isEmpty(); }
    public Stream<ModelPart> getAllParts() { return Stream.concat(Stream.of(this), children.values().stream().flatMap(ModelPart::getAllParts)); }

    public void translateAndRotate(PoseStack pose) {
        pose.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) pose.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        if (xScale != 1.0F || yScale != 1.0F || zScale != 1.0F) pose.scale(xScale, yScale, zScale);
    }

    public void render(PoseStack pose, VertexConsumer consumer, int light, int overlay) { render(pose, consumer, light, overlay, -1); }

    public void render(PoseStack pose, VertexConsumer consumer, int light, int overlay, int color) {
        if (!visible || cubes.isEmpty() && children.isEmpty()) return;
        pose.pushPose();
        translateAndRotate(pose);
        if (!skipDraw) for (Cube cube : cubes) cube.compile(pose.last(), consumer, light, overlay, color);
        for (ModelPart child : children.values()) child.render(pose, consumer, light, overlay, color);
        pose.popPose();
    }

    public void visit(PoseStack pose, Visitor visitor) { visit(pose, visitor, ""); }

    private void visit(PoseStack pose, Visitor visitor, String path) {
        if (cubes.isEmpty() && children.isEmpty()) return;
        pose.pushPose();
        translateAndRotate(pose);
        for (int i = 0; i < cubes.size(); i++) visitor.visit(pose.last(), path, i, cubes.get(i));
        String prefix = path + "/";
        children.forEach((name, child) -> child.visit(pose, visitor, prefix + name));
        pose.popPose();
    }

    @FunctionalInterface
    public interface Visitor {
        void visit(PoseStack.Pose pose, String path, int index, Cube cube);
    }

    /** An axis-aligned box in sixteenths of a block. */
    public static class Cube {
        private static final int[][] FACES = {{0, 4, 5, 1}, {2, 3, 7, 6}, {0, 2, 6, 4}, {1, 5, 7, 3}, {0, 1, 3, 2}, {4, 6, 7, 5}};
        private static final float[][] NORMALS = {{0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}};
        public final float minX, minY, minZ, maxX, maxY, maxZ;

        /**
         * Texture offsets, mirror, texture size and visible faces are ignored here, and compile
         * writes every face with UV 0,0; Minecraft's cube maps each face onto its part of the
         * texture and skips faces that are not visible.
         */
        public Cube(int texU, int texV, float x, float y, float z, float width, float height, float depth, float growX, float growY, float growZ, boolean mirror, float textureWidth, float textureHeight, Set<Direction> visibleFaces) {
            minX = x - growX; minY = y - growY; minZ = z - growZ;
            maxX = x + width + growX; maxY = y + height + growY; maxZ = z + depth + growZ;
        }

        public void compile(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay, int color) {
            float[][] corners = new float[8][];
            for (int i = 0; i < 8; i++) corners[i] = new float[]{(i & 4) == 0 ? minX : maxX, (i & 2) == 0 ? minY : maxY, (i & 1) == 0 ? minZ : maxZ};
            for (int f = 0; f < 6; f++) for (int k : FACES[f]) {
                float[] c = corners[k];
                consumer.addVertex(pose, c[0] / 16.0F, c[1] / 16.0F, c[2] / 16.0F).setColor(color).setUv(0.0F, 0.0F).setOverlay(overlay).setLight(light).setNormal(pose, NORMALS[f][0], NORMALS[f][1], NORMALS[f][2]);
            }
        }
    }
}
