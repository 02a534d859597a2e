/*
 * Draws a worn helmet or jetpack chest piece from hand-built boxes. Callers set the chainable
 * tint, wearer and creative values before each renderToBuffer call, and those values persist
 * between renders. renderToBuffer picks the head or body part and applies its transform. It then
 * emits each box through box, which samples one cell of a 4x4 material atlas. The chest variant
 * also draws the iron-textured body and arms and the jetpack effects for the current wearer.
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
import net.minecraft.util.FastColor;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

public final class EquipmentArmorModel extends HumanoidModel<LivingEntity> {
    /**
     * Corner indices per face, in the order -z, +z, -x, +x, -y, +y. Corners 0 to 3 sit at z0 and 4
     * to 7 at z1.
     */
    private static final int[][] FACES = {{1, 0, 3, 2}, {4, 5, 6, 7}, {0, 4, 7, 3}, {5, 1, 2, 6}, {0, 1, 5, 4}, {7, 6, 2, 3}};
    /**
     * Unit normals matching FACES row for row.
     */
    private static final float[][] NORMALS = {{0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}, {0, -1, 0}, {0, 1, 0}};
    private final boolean helmet;
    private boolean creative;
    /**
     * -1 is opaque white, so multiplying by it leaves the color unchanged until tint is called.
     */
    private int dye = -1;
    private LivingEntity wearer;

    public EquipmentArmorModel tint(int color) {
        dye = color;
        return this;
    }

    public EquipmentArmorModel wearer(LivingEntity value) {
        wearer = value;
        return this;
    }

    public EquipmentArmorModel creative(boolean value) {
        creative = value;
        return this;
    }

    private static ModelPart root() {
        // Every humanoid cube is inflated by one unit on a 64x32 texture layout.
        return LayerDefinition.create(HumanoidModel.createMesh(new CubeDeformation(1), 0), 64, 32).bakeRoot();
    }

    public EquipmentArmorModel(boolean helmet) {
        super(root());
        this.helmet = helmet;
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer consumer, int light, int overlay, int color) {
        ModelPart part = helmet ? head : body;
        if (!part.visible) return;
        // Only shell parts take the dye; trim parts keep the incoming color.
        int shellColor = FastColor.ARGB32.multiply(color, dye);
        pose.pushPose();
        part.translateAndRotate(pose);
        if (helmet) {
            if (creative) {
                // 0xF000F0 is full-bright packed light, so these creative-only marks glow whatever
                // the world light.
                box(pose, consumer, -3, -9.1F, -4.9F, 3, -7.6F, -4.8F, 7, 0xF000F0, overlay, color);
                box(pose, consumer, -5.6F, -6, -1.5F, -5.5F, -2, 2, 7, 0xF000F0, overlay, color);
                box(pose, consumer, 5.5F, -6, -1.5F, 5.6F, -2, 2, 7, 0xF000F0, overlay, color);
            }
            // Half-extent of the shell, 0.8 past the 4-unit head. The top, rim, side walls and
            // back wall use it, while the front stays open for the visor.
            float e = 4.8F;
            box(pose, consumer, -e, -9, -e, e, -7.7F, e, 1, light, overlay, shellColor);
            box(pose, consumer, -e, -0.8F, -e, e, .6F, e, 1, light, overlay, shellColor);
            // 3 + 3 * 3 evaluates to atlas cell 12.
            box(pose, consumer, -e, -7.70F, -e, -4, -0.8F, e, 3 + 3 * 3, light, overlay, shellColor);
            box(pose, consumer, 4, -7.70F, -e, e, -0.8F, e, 3 + 3 * 3, light, overlay, shellColor);
            box(pose, consumer, -4, -7.70F, 4, 4, -0.8F, e, 1, light, overlay, shellColor);
            box(pose, consumer, -5.5F, -6, -1.5F, -e, -2, 2, 2, light, overlay, color);
            box(pose, consumer, e, -6, -1.5F, 5.5F, -2, 2, 2, light, overlay, color);
            box(pose, consumer, -4.0F, -7.7F, -4.85F, 4.0F, -7.4F, -4.8F, 5, 0xF000F0, overlay, color);
            // The visor glass needs a translucent render type, so it takes its own buffer from the
            // global buffer source instead of the passed consumer.
            VertexConsumer eye = Minecraft.getInstance().renderBuffers().bufferSource().getBuffer(RenderType.entityTranslucent(ResourceLocation.fromNamespaceAndPath("stellarascent", "textures/block/equipment_materials.png")));
            box(pose, eye, -4, -7.4F, -4.83F, 4, -0.8F, -4.81F, 5, light, overlay, 0x1840CFFF);
        } else {
            for (float[] box : JetpackMesh.SURFACES) {
                // Index 8 holds the atlas cell; a negative value makes the cell depend on creative
                // mode.
                int part_ = (int) box[8];
                if (part_ < 0) {
                    part_ = creative ? 7 : 5;
                }
                int mat = part_;
                // Entries 6 and 7 become the single face to draw: axis times two, plus one for the
                // positive side. For example, 1 and 1 give 3, the +y face. Cells 1 and 12 are
                // dyed.
                box(pose, consumer, box[0], box[1], box[2], box[3], box[4], box[5], mat, light, overlay, mat == 1 || mat == 12 ? shellColor : color, (int) box[6] * 2 + ((int) box[7] > 0 ? 1 : 0));
            }
            JetpackEffects.render(wearer, pose);
        }
        pose.popPose();
        // The pose is popped first because ModelPart.render applies the body transform itself.
        // Inside the pushed pose it would be applied twice.
        if (!helmet) {
            MultiBufferSource.BufferSource bufferSource = Minecraft.getInstance().renderBuffers().bufferSource();
            RenderType renderType = RenderType.armorCutoutNoCull(ResourceLocation.withDefaultNamespace("textures/models/armor/iron_layer_1.png"));
            // Foil follows the wearer's chest item and is off when there is no wearer.
            VertexConsumer iron = ItemRenderer.getArmorFoilBuffer(bufferSource, renderType, wearer != null && wearer.getItemBySlot(EquipmentSlot.CHEST).hasFoil());
            body.render(pose, iron, light, overlay, shellColor);
            SealedArmorModel.arms(this, pose, bufferSource, light, overlay, shellColor, wearer != null && wearer.getItemBySlot(EquipmentSlot.CHEST).hasFoil());
        }
    }

    static void box(PoseStack pose, VertexConsumer consumer, float x0, float y0, float z0, float x1, float y1, float z1, int cell, int light, int overlay, int color) {
        box(pose, consumer, x0, y0, z0, x1, y1, z1, cell, light, overlay, color, -1);
    }

    // Draws an axis-aligned box sampled from one cell of the 4x4 material atlas; a non-negative "only" limits it to one face.
    static void box(PoseStack pose, VertexConsumer consumer, float x0, float y0, float z0, float x1, float y1, float z1, int cell, int light, int overlay, int color, int only) {
        // UV center of the cell: column is cell % 4, row is cell / 4. Cell 7 gives 0.875, 0.375.
        float u0 = (cell % 4 + 0.5F) / 4, w0 = (cell / 4 + 0.5F) / 4;
        for (int f = 0; f < 6; f++) {
            // Maps the loop index to the code that only uses: -x 0, +x 1, -y 2, +y 3, -z 4, +z 5.
            int axisFace = f < 2 ? 4 + f : f - 2;
            if (only >= 0 && axisFace != only) continue;
            float width = f < 2 ? x1 - x0 : f < 4 ? z1 - z0 : x1 - x0, height = f < 4 ? y1 - y0 : z1 - z0;
            // A face 9.6 wide samples u at center ±0.075, inside the 0.25-wide cell.
            float du = width / 128, dv = height / 128;
            for (int i = 0; i < 4; i++) {
                int c = FACES[f][i];
                float x = c == 1 || c == 2 || c == 5 || c == 6 ? x1 : x0;
                float y = c == 2 || c == 3 || c == 6 || c == 7 ? y1 : y0;
                float z = c >= 4 ? z1 : z0;
                // Coordinates are divided by 16 to turn pixel units into the block units the pose
                // matrix works in.
                consumer.addVertex(pose.last().pose(), x / 16, y / 16, z / 16).setColor(color).setUv(u0 + (i == 0 || i == 3 ? du : -du), w0 + (i < 2 ? -dv : dv)).setOverlay(overlay).setLight(light).setNormal(pose.last(), NORMALS[f][0], NORMALS[f][1], NORMALS[f][2]);
            }
        }
    }
}
