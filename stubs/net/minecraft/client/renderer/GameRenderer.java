// Plain stand-in for Minecraft's net.minecraft.client.renderer.GameRenderer: only what this project calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Holds the main camera and light texture; picking asks the camera entity what it looks at. */
public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();

    public GameRenderer(Minecraft minecraft) { this.minecraft = minecraft; }

    public Camera getMainCamera() { return mainCamera; }
    public LightTexture lightTexture() { return lightTexture; }
    private float renderDistance() { return Minecraft.getInstance().options.getEffectiveRenderDistance() * 16.0F; }

    public Matrix4f getProjectionMatrix(double fov) {
        Minecraft minecraft = Minecraft.getInstance();
        float aspect = (float) minecraft.getWindow().getWidth() / minecraft.getWindow().getHeight();
        return new Matrix4f().perspective((float) Math.toRadians(fov), aspect, 0.05F, getDepthFar());
    }

    public float getDepthFar() { return Math.max(renderDistance() * 4.0F, 32.0F); }

    /**
     * One frame of the level: the lightmap, what the view looks at, the camera at the view entity,
     * the view sway, the level renderer and the held items. Nothing is drawn here.
     */
    public void renderLevel(DeltaTracker deltaTracker) {
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(true);
        lightTexture.updateLightTexture(partialTick);
        Entity view = minecraft.getCameraEntity();
        if (view == null || minecraft.level == null) return;
        pick(partialTick);
        mainCamera.setup(minecraft.level, view, !minecraft.options.getCameraType().isFirstPerson(), minecraft.options.getCameraType().isMirrored(), partialTick);
        PoseStack pose = new PoseStack();
        bobView(pose, partialTick);
        Matrix4f projection = getProjectionMatrix(minecraft.options.fov().get()).mul(pose.last().pose());
        Matrix4f modelView = new Matrix4f().rotation(mainCamera.rotation().conjugate(new Quaternionf()));
        minecraft.levelRenderer.prepareCullFrustum(mainCamera.getPosition(), modelView, projection);
        minecraft.levelRenderer.renderLevel(deltaTracker, true, mainCamera, this, lightTexture, modelView, projection);
        renderItemInHand(mainCamera, partialTick, modelView);
    }

    public void pick(float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        Entity entity = minecraft.getCameraEntity();
        if (entity == null || minecraft.level == null || minecraft.player == null) return;
        // Only blocks are hit; Minecraft also picks entities within the entity interaction range.
        minecraft.hitResult = entity.pick(minecraft.player.blockInteractionRange(), partialTick, false);
    }

    /** The host loads these from shader files; none are loaded here. */
    public static ShaderInstance getPositionColorShader() { return null; }
    public static ShaderInstance getPositionTexShader() { return null; }
    public static ShaderInstance getPositionTexColorShader() { return null; }
    /** Sways the view with the player's walk; the stand-in draws nothing. */
    private void bobView(PoseStack poseStack, float partialTick) {}
    /** Draws the held items in first person; the stand-in draws nothing. */
    private void renderItemInHand(Camera camera, float partialTick, Matrix4f modelView) {}
}
