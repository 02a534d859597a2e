// Plain stand-in for the host mod nx.pingwheel.common.render.WorldRenderContext: only what this project calls.
package nx.pingwheel.common.render;

import net.minecraft.client.Camera;
import org.joml.Matrix4f;

/** What a world render pass gives pings: the camera, the projection and the part of a tick. */
public class WorldRenderContext {
    public final Camera camera;
    public final Matrix4f projectionMatrix;
    public final float tickDelta;

    public WorldRenderContext(Camera camera, Matrix4f projectionMatrix, float tickDelta) { this.camera = camera; this.projectionMatrix = projectionMatrix; this.tickDelta = tickDelta; }
}
