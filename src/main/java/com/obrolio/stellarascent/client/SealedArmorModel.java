/*
 * Draws the sealed chestplate as a humanoid armor model whose body renders normally and whose arms
 * are stacked sleeve boxes. renderToBuffer renders the body into the consumer it is given. It then
 * draws both sleeves through the game's shared buffer source, because each sleeve picks its own
 * render type and foil buffer. SealedArmorHands also calls the static arm helper for the
 * first-person arm.
 */
package com.obrolio.stellarascent.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/** Outer sealed chestplate layer with its own arm sleeves. */
final class SealedArmorModel extends HumanoidModel<LivingEntity> {
    /**
     * Passed to each sleeve as its glint flag, so it must be set before renderToBuffer runs.
     */
    boolean foil;

    SealedArmorModel() {
        // Vanilla humanoid mesh inflated by one unit on a 64x32 texture; here only the body and
        // the arm transforms are used.
        super(LayerDefinition.create(HumanoidModel.createMesh(new CubeDeformation(1), 0), 64, 32)
                .bakeRoot());
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer consumer, int light, int overlay, int color) {
        body.render(pose, consumer, light, overlay, color);
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        arms(this, pose, buffers, light, overlay, color, foil);
    }

    static void arms(HumanoidModel<?> model, PoseStack pose, MultiBufferSource buffers,
            int light, int overlay, int color, boolean foil) {
        arm(model.rightArm, false, pose, buffers, light, overlay, color, foil);
        arm(model.leftArm, true, pose, buffers, light, overlay, color, foil);
    }

    static void arm(ModelPart arm, boolean left, PoseStack pose, MultiBufferSource buffers,
            int light, int overlay, int color, boolean foil) {
        if (!arm.visible) {
            return;
        }
        // Sleeves use the mod's equipment texture with a cutout, no-cull armor type;
        // getArmorFoilBuffer adds the glint layer when foil is set.
        RenderType type = RenderType.armorCutoutNoCull(ResourceLocation.fromNamespaceAndPath(
                "stellarascent", "textures/block/equipment_materials.png"));
        VertexConsumer v = ItemRenderer.getArmorFoilBuffer(buffers, type, foil);
        // Centres the sleeve on the arm cube: +1 for the left arm, -1 for the right.
        float x = left ? 1F : -1F;
        // The arm's pivot and rotation are pushed and popped around the boxes, so the caller's
        // pose is unchanged afterwards.
        pose.pushPose();
        arm.translateAndRotate(pose);
        // The boxes stack down the arm from y -2.7 to 10.7 in arm space, and the widest band
        // (±2.8) sits between 7.5 and 8.5.
        EquipmentArmorModel.box(pose, v, x - 2.7F, -2.7F, -2.7F, x + 2.7F, 4F, 2.7F, 1, light, overlay, color);
        EquipmentArmorModel.box(pose, v, x - 2.55F, 4F, -2.55F, x + 2.55F, 7.5F, 2.55F, 12, light, overlay, color);
        EquipmentArmorModel.box(pose, v, x - 2.8F, 7.5F, -2.8F, x + 2.8F, 8.5F, 2.8F, 2, light, overlay, color);
        EquipmentArmorModel.box(pose, v, x - 2.6F, 8.5F, -2.6F, x + 2.6F, 10.7F, 2.6F, 1, light, overlay, color);
        pose.popPose();
    }

}
