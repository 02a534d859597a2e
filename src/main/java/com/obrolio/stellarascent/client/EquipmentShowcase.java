/*
 * Paints a full-screen showcase into the given GuiGraphics. Mode 2 shows the local player in three
 * columns wearing the mod's helmet and jetpacks. Every other mode shows a row of five blocks, each
 * with a block entity built in memory. In mode 2 the player's real head and chest items are
 * swapped out only for the duration of the draw and put back in a finally block. The block row
 * draws the block model and then the block-entity renderer into the shared buffer source, flushing
 * each block before its pose is popped.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.SpaceSpeedometerBlockEntity;
import com.obrolio.stellarascent.world.oxygen.GasMachine;
import com.obrolio.stellarascent.world.oxygen.OxygenContent;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;

final class EquipmentShowcase {
    static void draw(GuiGraphics g, int w, int h, int mode) {
        Minecraft mc = Minecraft.getInstance();
        g.fill(0, 0, w, h, 0xFF142332);
        // Only mode 1 gets the pressure title. Mode 0 or any value other than 1 and 2 shows the
        // equipment title above the same block row.
        g.drawCenteredString(mc.font,
                mode == 1 ? "PRESSURE / EMPTY - HALF - FULL - COMPRESSOR - VELOCITY"
                        : "SPACE EQUIPMENT / SIX-AXIS MANOEUVRING UNIT",
                w / 2, 12, 0xFF8FEFFF);
        if (mode == 2) {
            LocalPlayer p = mc.player;
            // The real items are kept here so the finally block can put them back even if
            // rendering an entity throws. Without this, the showcase items would stay on the
            // player.
            ItemStack head = p.getItemBySlot(EquipmentSlot.HEAD);
            ItemStack chest = p.getItemBySlot(EquipmentSlot.CHEST);
            try {
                p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(OxygenContent.HELMET.get()));
                for (int i = 0; i < 3; i++) {
                    p.setItemSlot(EquipmentSlot.CHEST, new ItemStack(i == 2
                            ? OxygenContent.CREATIVE_JETPACK.get()
                            : OxygenContent.JETPACK.get()));
                    // A fresh helmet is built on each pass so the first column stays undyed. The
                    // second and third columns each set a different dye on both the helmet and the
                    // jetpack.
                    ItemStack showcaseHelmet = new ItemStack(OxygenContent.HELMET.get());
                    if (i > 0) {
                        DyedItemColor tint = new DyedItemColor(i == 1 ? 0xBF4030 : 0x3388CC, true);
                        showcaseHelmet.set(DataComponents.DYED_COLOR, tint);
                        // The dye goes onto the jetpack stack that was just placed in the chest
                        // slot, not onto the player's saved item.
                        p.getItemBySlot(EquipmentSlot.CHEST).set(DataComponents.DYED_COLOR, tint);
                    }
                    p.setItemSlot(EquipmentSlot.HEAD, showcaseHelmet);
                    // Column centres sit at w*(i+0.5)/3, so a width of 300 gives 50, 150 and 250.
                    // The Z half-turn turns the model upright for the GUI. The first column is
                    // turned a further half-turn about Y, and the third is turned 0.65 rad and
                    // tilted -0.3 rad about X.
                    InventoryScreen.renderEntityInInventory(g, w * (i + .5f) / 3f, h - 38,
                            h * .32f, new Vector3f(),
                            new Quaternionf().rotateZ((float) Math.PI).rotateY(
                                    i == 0 ? (float) Math.PI : i == 2 ? .65f : 0f)
                                    .rotateX(i == 2 ? -.3f : 0f), null, p);
                    g.drawCenteredString(mc.font,
                            i == 0 ? "CLEAR VISOR" : i == 1 ? "AIR / 24 NOZZLES" : "CREATIVE / UNLIMITED",
                            (int) (w * (i + .5) / 3.0), h - 18, 0xFFEEEEEE);
                }
            } finally {
                // Restores whatever the player wore before, including empty stacks.
                p.setItemSlot(EquipmentSlot.HEAD, head);
                p.setItemSlot(EquipmentSlot.CHEST, chest);
            }
        } else {
            // Columns 0 to 2 are tanks, column 3 is the oxygenator and column 4 is the
            // speedometer.
            for (int i = 0; i < 5; i++) {
                BlockState state = (i == 4 ? ModBlocks.SPACE_SPEEDOMETER.get()
                        : i == 3 ? OxygenContent.OXYGENATOR.get()
                        : OxygenContent.TANK.get()).defaultBlockState();
                // The oxygenator also gets a GasMachine entity, so it receives the same air fill
                // as the last tank.
                BlockEntity be = i == 4 ? new SpaceSpeedometerBlockEntity(BlockPos.ZERO, state)
                        : new GasMachine(BlockPos.ZERO, state);
                be.setLevel(mc.level);
                // The air amount is 0, 32,000 and 64,000 for the three tank columns. The
                // oxygenator column falls through to 64,000.
                if (be instanceof GasMachine tank) tank.air.setFluid(new FluidStack(
                        OxygenContent.AIR.get(), i == 0 ? 0 : i == 1 ? 32_000 : 64_000));
                if (be instanceof SpaceSpeedometerBlockEntity speed) {
                    // The readings are fed in through loadAdditional under the keys Total, X, Y
                    // and Z, as if loaded from saved data.
                    CompoundTag meter = new CompoundTag();
                    meter.putDouble("Total", 12_345.67);
                    meter.putDouble("X", 12_345.0);
                    meter.putDouble("Y", 128.0);
                    meter.putDouble("Z", 8.5);
                    speed.loadAdditional(meter, mc.level.registryAccess());
                }
                g.pose().pushPose();
                // Each block is centred at w*(i+0.5)/5 across and 62% down the screen, pushed
                // forward 100 units in Z.
                g.pose().translate(w * (i + .5) / 5.0, h * .62, 100);
                float scale = w / 6f;
                // Y is negated because GUI coordinates grow downward while block models grow
                // upward.
                g.pose().scale(scale, -scale, scale);
                g.pose().mulPose(Axis.XP.rotationDegrees(18));
                g.pose().mulPose(Axis.YP.rotationDegrees(155));
                // Applied after the rotations, this shifts the unit block so its centre sits on
                // the pivot, so it turns about its own middle.
                g.pose().translate(-.5, -.5, -.5);
                MultiBufferSource.BufferSource buffers =
                        mc.renderBuffers().bufferSource();
                mc.getBlockRenderer().renderSingleBlock(state, g.pose(), buffers,
                        LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
                mc.getBlockEntityRenderDispatcher().renderItem(be, g.pose(), buffers,
                        LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
                // Ends the batch while this block's pose is still pushed, so the next block starts
                // from an empty buffer.
                buffers.endBatch();
                g.pose().popPose();
            }
        }
        g.flush();
    }
}
