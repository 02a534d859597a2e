/*
 * Draws the oxygenator's moving parts, or hands tank variants to OxygenTankVisuals. renderSafe
 * first rotates model space about the block centre with frame, so that the model's +Z points to
 * the block's back face. For an oxygenator, it then spins the standalone shaft and fan models
 * about that local Z axis by Create's kinetic angle and draws fill and activity indicators. models
 * must run during model registration so that getModel can return SHAFT and FAN.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.MountableDeviceBlock;
import com.obrolio.stellarascent.world.oxygen.GasMachine;
import com.obrolio.stellarascent.world.oxygen.OxygenContent;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.event.ModelEvent;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class OxygenatorRenderer extends KineticBlockEntityRenderer<GasMachine> {
    static final ModelResourceLocation SHAFT = ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("stellarascent", "block/oxygenator/shaft"));
    static final ModelResourceLocation FAN = ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("stellarascent", "block/oxygenator/fan"));

    public OxygenatorRenderer(BlockEntityRendererProvider.Context context) { super(context); }

    static void models(ModelEvent.RegisterAdditional event) { event.register(SHAFT); event.register(FAN); OxygenTankVisuals.models(event); }

    /**
     * Builds a rotation from three basis columns: front × up, up, and the negated front. Model +Z
     * therefore maps to the back face; for front NORTH (0,0,-1), column 2 is (0,0,1).
     */
    static Quaternionf frame(BlockState state) {
        Direction f = state.getValue(OxygenContent.GasBlock.FACING);
        Vector3f front = f.step(), up = MountableDeviceBlock.up(f, 0).step();
        return new Quaternionf().setFromNormalized(new Matrix3f().setColumn(0, new Vector3f(front).cross(up)).setColumn(1, up).setColumn(2, new Vector3f(front).negate()));
    }

    @Override protected void renderSafe(GasMachine be, float partial, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        // Stops when the block entity has no level, because the indicators need the level's game
        // time.
        if (be.getLevel() == null) return;
        pose.pushPose(); pose.translate(0.5, 0.5, 0.5); pose.mulPose(frame(be.getBlockState())); pose.translate(-0.5, -0.5, -0.5);
        if (be.oxygenator()) {
            Direction front = be.getBlockState().getValue(OxygenContent.GasBlock.FACING);
            // The kinetic angle is measured about the world axis. Multiplying it by the sign of
            // the back direction turns it into a rotation about the frame's local Z axis, which
            // points to the back.
            float angle = getAngleForBe(be, be.getBlockPos(), front.getAxis()) * front.getOpposite().getAxisDirection().getStep();
            pose.pushPose(); pose.translate(0.5, 0.5, 0.5); pose.mulPose(Axis.ZP.rotation(angle)); pose.translate(-0.5, -0.5, -0.5);
            Minecraft mc = Minecraft.getInstance();
            for (ModelResourceLocation model : List.of(SHAFT, FAN))
                mc.getBlockRenderer().getModelRenderer().renderModel(pose.last(), buffers.getBuffer(RenderType.solid()), be.getBlockState(), mc.getModelManager().getModel(model), 1, 1, 1, light, overlay);
            pose.popPose();
            pose.pushPose(); pose.translate(0.05, 0.0, 0.0625);
            // The fill fraction is stored air over 64,000, so 16,000 gives 0.25. The indicator is
            // active while the speed is non-zero, and it is green when collecting and blue
            // otherwise.
            EquipmentIndicators.draw(pose, buffers, be.getLevel().getGameTime() + partial, be.air.getFluidAmount() / 64_000f, be.getSpeed() != 0, be.collecting() ? 0xFF7AE3A8 : 0xFF74DFFF, light, overlay);
            pose.popPose();
        } else OxygenTankVisuals.draw(be, partial, pose, buffers, light, overlay);
        pose.popPose();
    }
}
