// Plain stand-in for Minecraft's net.minecraft.client.renderer.GameRenderer: only what this project calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import org.joml.Matrix4f;

/** Holds the main camera and light texture; picking asks the camera entity what it looks at. */
public class GameRenderer {
    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();

    public Camera getMainCamera() { return mainCamera; }
    public LightTexture lightTexture() { return lightTexture; }
    private float renderDistance() { return Minecraft.getInstance().options.getEffectiveRenderDistance() * 16.0F; }

    public Matrix4f getProjectionMatrix(double fov) {
        Minecraft minecraft = Minecraft.getInstance();
        float aspect = (float) minecraft.getWindow().getWidth() / minecraft.getWindow().getHeight();
        return new Matrix4f().perspective((float) Math.toRadians(fov), aspect, 0.05F, Math.max(renderDistance() * 4.0F, 32.0F));
    }

    public void pick(float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        Entity entity = minecraft.getCameraEntity();
        if (entity == null || minecraft.level == null || minecraft.player == null) return;
        minecraft.hitResult = entity.pick(minecraft.player.blockInteractionRange(), partialTick, false);
    }

    /** The host loads these from shader files; none are loaded here. */
    public static ShaderInstance getPositionColorShader() { return null; }
    public static ShaderInstance getPositionTexShader() { return null; }
    public static ShaderInstance getPositionTexColorShader() { return null; }
    /** Sways the view with the player's walk; the stand-in draws nothing. */
    private void bobView(PoseStack poseStack, float partialTick) {}
}
