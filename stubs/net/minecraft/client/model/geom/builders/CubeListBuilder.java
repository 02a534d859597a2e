// Plain stand-in for Minecraft's net.minecraft.client.model.geom.builders.CubeListBuilder: only what this project calls.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.client.model.geom.ModelPart;

/** The boxes of one part, each grown by its deformation. */
public class CubeListBuilder {
    private final List<ModelPart.Cube> cubes = new ArrayList<>();
    private int xTexOffs;
    private int yTexOffs;

    public static CubeListBuilder create() { return new CubeListBuilder(); }

    public CubeListBuilder texOffs(int x, int y) { xTexOffs = x; yTexOffs = y; return this; }
    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth) { return addBox(x, y, z, width, height, depth, CubeDeformation.NONE); }
    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth, CubeDeformation grow) { return addBox(x, y, z, width, height, depth, grow, 1.0F, 1.0F); }

    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth, CubeDeformation grow, float texScaleU, float texScaleV) {
        // Builds the cube at once with the bare texture scale; Minecraft builds it at bake time,
        // scaling by the layer's texture size.
        cubes.add(new ModelPart.Cube(xTexOffs, yTexOffs, x, y, z, width, height, depth, grow.growX, grow.growY, grow.growZ, false, texScaleU, texScaleV, EnumSet.allOf(Direction.class)));
        return this;
    }

    List<ModelPart.Cube> getCubes() { return List.copyOf(cubes); }
}
