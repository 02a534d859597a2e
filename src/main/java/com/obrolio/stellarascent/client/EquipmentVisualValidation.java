/*
 * Runs a client-side asset check that throws IllegalStateException on the first failure and
 * otherwise logs a pass count. The glass pipe check runs first. Then every state of fourteen named
 * blocks must resolve to a non-missing model with at least one quad and no quad on the missingno
 * sprite. The same test is applied to the pressure pump cog model. Next, a tank item must change
 * model once a filled block entity is saved into it. Finally, seven named items must resolve to
 * non-missing models. Both methods dereference the client level and player, so they need a loaded
 * world.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.oxygen.GasMachine;
import com.obrolio.stellarascent.world.oxygen.GasPipeBlock;
import com.obrolio.stellarascent.world.oxygen.OxygenContent;
import com.simibubi.create.content.fluids.FluidTransportBehaviour;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;

final class EquipmentVisualValidation {
    static void check() {
        Minecraft mc = Minecraft.getInstance();
        int blocks = 0;
        checkGlassPipeAttachments(mc);
        for (String name : new String[]{"solar_panel", "oxygen_sensor", "gas_pipe",
                "pressure_pump", "gas_pump", "oxygenator", "gas_tank",
                "creative_gas_tank", "space_speedometer", "pcr_machine",
                "hybridiser", "lab_worktop", "thawing_block", "microscope"}) {
            Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath(
                    "stellarascent", name));
            // The counter logged at the end counts block states, not blocks, so a block with many
            // states adds many.
            for (BlockState state : block.getStateDefinition().getPossibleStates()) {
                BakedModel model = mc.getBlockRenderer().getBlockModel(state);
                if (model == mc.getModelManager().getMissingModel()) {
                    throw new IllegalStateException("Missing equipment model: " + state);
                }
                // A fixed seed makes models with random variants return the same quads on every
                // run.
                RandomSource random = RandomSource.create(0);
                int quads = 0;
                ArrayList<Direction> sides = new ArrayList<>();
                // The null side collects quads with no cull face, and the six directions collect
                // culled faces. Together they cover every quad list a model exposes.
                sides.add(null);
                sides.addAll(List.of(Direction.values()));
                for (Direction side : sides) {
                    for (BakedQuad quad : model.getQuads(state, side, random)) {
                        quads++;
                        if (quad.getSprite().contents().name().getPath().equals("missingno")) {
                            throw new IllegalStateException("Missing equipment material: " + state);
                        }
                    }
                }
                // A model that exists but yields no quads across all seven lists is treated as a
                // failure.
                if (quads == 0) throw new IllegalStateException("Empty equipment model: " + state);
                blocks++;
            }
        }
        // The pressure pump's rotating cog is a separate baked model; check it with the same strictness.
        BakedModel pressureCog = PressurePumpRenderer.COG.get();
        if (pressureCog == mc.getModelManager().getMissingModel()) {
            throw new IllegalStateException("Missing placed pressure pump rotating model");
        }
        int pressureCogQuads = 0;
        ArrayList<Direction> cogSides = new ArrayList<>();
        cogSides.add(null);
        cogSides.addAll(List.of(Direction.values()));
        for (Direction side : cogSides) {
            // The cog is not tied to a block state, so its quads are requested with a null state.
            for (BakedQuad quad : pressureCog.getQuads(null, side, RandomSource.create(0))) {
                pressureCogQuads++;
                if (quad.getSprite().contents().name().getPath().equals("missingno")) {
                    throw new IllegalStateException("Missing pump cog texture");
                }
            }
        }
        if (pressureCogQuads == 0) throw new IllegalStateException("Empty pump cog");

        // A filled tank saved to its item must resolve to a different item model than an empty one.
        GasMachine picked = new GasMachine(BlockPos.ZERO,
                OxygenContent.TANK.get().defaultBlockState());
        picked.setLevel(mc.level);
        ItemStack pickup = new ItemStack(OxygenContent.TANK.get());
        // The model is taken while the stack has no block-entity data. After 64,000 air is saved
        // into the stack, the lookup must return a different model object, compared by identity.
        BakedModel before = mc.getItemRenderer().getModel(pickup, mc.level, mc.player, 0);
        picked.air.setFluid(new FluidStack(OxygenContent.AIR.get(), 64_000));
        picked.saveToItem(pickup, mc.level.registryAccess());
        BakedModel after = mc.getItemRenderer().getModel(pickup, mc.level, mc.player, 0);
        if (before == after) {
            throw new IllegalStateException("Picked-up tank lost its visible fill indicator");
        }
        for (String name : new String[]{"space_helmet", "space_jetpack",
                "creative_space_jetpack", "dna_extractor", "dna_sample",
                "dna_egg", "dna_seed"}) {
            ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(
                    ResourceLocation.fromNamespaceAndPath("stellarascent", name)));
            // Missing models are detected by identity against the model manager's missing model.
            if (mc.getItemRenderer().getModel(stack, mc.level, mc.player, 0)
                    == mc.getModelManager().getMissingModel()) {
                throw new IllegalStateException("Missing item model " + name);
            }
        }
        StellarAscent.LOGGER.info(
                "EQUIPMENT VISUAL VALIDATION PASSED: {} block states have geometry and resolved textures",
                blocks);
    }

    /**
     * Places a gas pipe eight blocks above the player in the client level and checks the rim
     * attachments along the pipe's own axis. Glass pipes must render without connectors, and solid
     * pipes must render with them. The window value cycles false, true, false on each axis, so the
     * last pass checks that turning glass back to solid brings the connectors back. The original
     * block at that position is written back in the finally block.
     */
    private static void checkGlassPipeAttachments(Minecraft mc) {
        GasPipeBlock block = OxygenContent.PIPE.get();
        BlockPos pos = mc.player.blockPosition().above(8);
        BlockState restore = mc.level.getBlockState(pos);
        try {
            for (Direction.Axis axis : Direction.Axis.values()) {
                BlockState solid = block.getAxisState(axis);
                for (boolean glass : new boolean[]{false, true, false}) {
                    BlockState state = solid.setValue(GasPipeBlock.WINDOW, glass);
                    mc.level.setBlock(pos, state, Block.UPDATE_ALL);
                    GasPipeBlock.Entity pipe =
                            (GasPipeBlock.Entity) mc.level.getBlockEntity(pos);
                    // The block entity is initialised before its transport behaviour is queried
                    // for attachments.
                    pipe.initialize();
                    FluidTransportBehaviour transport =
                            pipe.getBehaviour(FluidTransportBehaviour.TYPE);
                    for (Direction side : Direction.values()) {
                        // Only the two sides lying on the pipe's axis are checked. Sides across
                        // the axis are skipped.
                        if (side.getAxis() != axis) continue;
                        FluidTransportBehaviour.AttachmentTypes shape =
                                transport.getRenderedRimAttachment(mc.level, pos, state, side);
                        // A shape equal to its connector-less form means no connector is drawn,
                        // which is required for glass and forbidden for solid pipe.
                        if (glass && shape != shape.withoutConnector()) {
                            throw new IllegalStateException(
                                    "Glass gas pipe has overlapping connector: " + axis + " " + side);
                        }
                        if (!glass && shape == shape.withoutConnector()) {
                            throw new IllegalStateException(
                                    "Solid gas pipe lost connector: " + axis + " " + side);
                        }
                    }
                }
            }
        } finally {
            mc.level.setBlock(pos, restore, Block.UPDATE_ALL);
        }
        StellarAscent.LOGGER.info("GLASS GAS PIPE VALIDATION PASSED: "
                + "sleeves removed only for glass across all axes and conversion back to metal");
    }
}
