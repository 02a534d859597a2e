// Plain stand-in for the host mod net.createmod.catnip.render.SuperByteBuffer: only what this project calls.
package net.createmod.catnip.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Matrix4f;

/** A model ready to draw with its own transform, colour and light; drawing does nothing here. */
public class SuperByteBuffer {
    private final BakedModel model;
    private final BlockState state;
    private final Matrix4f transform = new Matrix4f();
    private int color = 0xFFFFFFFF;
    private int light;

    public SuperByteBuffer(BakedModel model, BlockState state) { this.model = model; this.state = state; }

    public SuperByteBuffer translate(double x, double y, double z) { transform.translate((float) x, (float) y, (float) z); return this; }
    public SuperByteBuffer scale(float s) { transform.scale(s); return this; }
    public SuperByteBuffer scale(float x, float y, float z) { transform.scale(x, y, z); return this; }
    public SuperByteBuffer rotateCentered(float radians, org.joml.Vector3fc axis) {
        transform.translate(0.5f, 0.5f, 0.5f).rotate(radians, axis.x(), axis.y(), axis.z()).translate(-0.5f, -0.5f, -0.5f); return this;
    }
    public SuperByteBuffer color(int rgb) { this.color = 0xFF000000 | rgb; return this; }
    public SuperByteBuffer light(int light) { this.light = light; return this; }
    /**
     * Unlike Catnip's SuperByteBuffer, which writes its model's vertices into the consumer with
     * the pose, transform, colour and light applied, this stub ignores both arguments and writes
     * nothing.
     */
    public void renderInto(PoseStack pose, VertexConsumer consumer) {}
}
