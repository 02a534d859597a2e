/*
 * Runs a self-checking server-side fixture for the oxygen systems at fixed world coordinates. run
 * builds a sealed iron room with an oxygenator and asserts room surveying, hatch and moving
 * sub-level sealing, item charging, jetpack fuel and breathing. It then lays out two pump-to-tank
 * lines and stores their parts in static fields. flow is called repeatedly after that: it drives
 * those pumps and pipes by hand, and on its hundredth call it asserts that air arrived and removes
 * the lines. Each failed check throws IllegalStateException with a message naming the property.
 */
package com.obrolio.stellarascent.world.oxygen;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.JetpackInputPacket;
import com.obrolio.stellarascent.world.huge.CompositeRoomSeal;
import com.mojang.authlib.GameProfile;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllDataComponents;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.fluids.FluidTransportBehaviour;
import com.simibubi.create.content.fluids.pump.PumpBlock;
import com.simibubi.create.content.fluids.pump.PumpBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.joml.Quaterniond;

/**
 * All state is static and shared between run and flow, so run has to finish before flow does any
 * work.
 */
public final class OxygenValidation {
    /**
     * While this is null, flow returns false at once. run sets it near its end, and flow clears it
     * after passing, so later flow calls do nothing.
     */
    private static GasPumpBlock.Entity pump;
    /**
     * receiver is the tank at the end of the gas-pump line; pipeReceiver is the tank at the end of
     * the Create pump and gas-pipe line.
     */
    private static GasMachine receiver, pipeReceiver;
    /**
     * The Create mechanical pump on the mixed line; flow finds the two pipes after it by their
     * offset from this block.
     */
    private static PumpBlockEntity mechanical;
    /**
     * Counts flow calls made while the fixture exists; the checks fire when it reaches 100.
     */
    private static int flowTicks;

    /**
     * Returns true only on the call that passes the transport checks and removes the fixture;
     * every other call returns false.
     */
    public static boolean flow(ServerLevel level) {
        if (pump == null) return false;
        // Speed is forced to 64 on every call, but onSpeedChanged fires only when the old speed
        // differed, so the pump reacts once to the change rather than on each call.
        var old = pump.getSpeed();
        pump.setSpeed(64);
        if (old != 64) pump.onSpeedChanged(old);
        pump.tick();
        var mechanicalOld = mechanical.getSpeed();
        mechanical.setSpeed(64);
        if (mechanicalOld != 64) mechanical.onSpeedChanged(mechanicalOld);
        mechanical.tick();
        // For i = 2..3 this reaches east(1) and east(2) of the mechanical pump, which are
        // mixed.east(2) and mixed.east(3), the two gas pipes; ticking them here moves fluid
        // through the pipe network.
        for (int i = 2; i <= 3; i++)
            ((SmartBlockEntity) level.getBlockEntity(mechanical.getBlockPos().east(i - 1))).tick();
        // The pre-increment makes the first call count 1, so calls 1 to 99 return false and the
        // checks run on the 100th.
        if (++flowTicks < 100) return false;
        // Chunk (64, 64) covers x and z 1024 to 1039. With load set to false, getChunk returns
        // null for an unloaded chunk, so this asserts that the forced chunk is still loaded.
        require(level.getChunk(64, 64, ChunkStatus.FULL, false) != null, "gas fixture chunk remains loaded");

        // The pump state, phase, source capability and per-side connections are logged for
        // diagnosis before the asserts; interfaces is guarded because it can be null.
        var behaviour = pump.getBehaviour(FluidTransportBehaviour.TYPE);
        StellarAscent.LOGGER.info("GAS DIAG speed={} state={} phase={} sourceCap={}", pump.getSpeed(), pump.getBlockState(), behaviour.phase,
                level.getCapability(net.neoforged.neoforge.capabilities.Capabilities.FluidHandler.BLOCK, pump.getBlockPos().west(), net.minecraft.core.Direction.EAST));
        if (behaviour.interfaces != null)
            behaviour.interfaces.forEach((d, c) -> StellarAscent.LOGGER.info("GAS SIDE {} pressure={} flow={} network={} fluid={}", d,
                    c.getPressure(), c.hasFlow(), c.hasNetwork(), c.getProvidedFluid()));

        // Air has to reach both tanks, which proves both routes: gas pump to tank, and Create pump
        // through gas pipes to tank.
        require(receiver.air.getFluidAmount() > 0, "gas pump moves air between tanks");
        require(pipeReceiver.air.getFluidAmount() > 0, "ordinary Create pump and gas pipes transport air");
        // Water is offered on the west side, where the creative tank feeds the pump.
        require(!behaviour.canPullFluidFrom(new FluidStack(net.minecraft.world.level.material.Fluids.WATER, 1000), pump.getBlockState(),
                net.minecraft.core.Direction.WEST),
                "gas pump rejects water");
        StellarAscent.LOGGER.info("GAS FLOW PASSED: {} units through Create pump transport", receiver.air.getFluidAmount());
        // Clears the 5 by 5 area at y 450, x 1032 to 1036 and z 1024 to 1028. It covers the
        // gas-pump row at z 1024 (x 1032 to 1034) and the mixed row at z 1028 (x 1032 to 1036).
        for (int z = 0; z <= 4; z++) for (int x = 0; x <= 4; x++)
            level.setBlock(new BlockPos(1032 + x, 450, 1024 + z), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
        level.setChunkForced(64, 64, false);
        pump = null;
        return true;
    }

    /**
     * Throws unless one of two system properties is set. When hugeClientHatches is set it returns
     * after the hatch checks, leaves pump null and never builds the flow lines.
     */
    public static void run(ServerLevel level) {
        ItemStack creativePack = new ItemStack(OxygenContent.CREATIVE_JETPACK.get());
        // Writing 0 and then reading 6000 checks that setting the creative pack's air does not
        // drain it.
        SpaceJetpack.air(creativePack, 0);
        if (SpaceJetpack.air(creativePack) != 6000)
            throw new IllegalStateException("Creative jetpack lost its infinite supply");
        // This stops the method before any block is written unless the JVM was started with one of
        // these flags, since it overwrites blocks at fixed coordinates.
        if (!Boolean.getBoolean("stellarascent.hugeClientRejoinPerformance") && !Boolean.getBoolean("stellarascent.hugeClientHatches"))
            throw new IllegalStateException("Disposable fixture only");
        // p is the room centre; 1024 >> 4 = 64, which gives the forced chunk (64, 64).
        BlockPos p = new BlockPos(1024, 450, 1024);
        level.setChunkForced(64, 64, true);
        // Any position with a coordinate of ±2 becomes iron, and the rest is air: a 3 by 3 by 3
        // interior of 27 cells, which is the count checked below.
        for (int x = -2; x <= 2; x++)
            for (int y = -2; y <= 2; y++)
                for (int z = -2; z <= 2; z++)
                    level.setBlock(p.offset(x, y, z), (Math.abs(x) == 2 || Math.abs(y) == 2 || Math.abs(z) == 2)
                            ? net.minecraft.world.level.block.Blocks.IRON_BLOCK.defaultBlockState()
                            : net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
        // The vent replaces the middle of the south wall. Surveys start from ventPos.north() = p +
        // (0, 0, 1), the interior cell next to it.
        BlockPos ventPos = p.offset(0, 0, 2);
        level.setBlock(ventPos, OxygenContent.OXYGENATOR.get().defaultBlockState(), 3);
        GasMachine ventTest = (GasMachine) level.getBlockEntity(ventPos);
        // fill with EXECUTE returns the amount it accepted, so 0 means the water was refused.
        require(ventTest.air.fill(new FluidStack(net.minecraft.world.level.material.Fluids.WATER, 1000),
                IFluidHandler.FluidAction.EXECUTE) == 0, "tank rejects liquids");
        ventTest.air.fill(new FluidStack(OxygenContent.AIR.get(), 8_000), IFluidHandler.FluidAction.EXECUTE);
        ventTest.setSpeed(64);
        // 128 supply calls give the first survey time to finish.
        for (int i = 0; i < 128; i++) CabinAir.supply(ventTest);
        require(ventTest.room != null && ventTest.room.done && !ventTest.room.leaking && ventTest.room.cells.size() == 27,
                "sealed room volume");
        require(ventTest.room.stored >= 270, "sealed room receives air");

        // Every state of four door and trapdoor blocks is tested against all six faces. sealsFace
        // must be true exactly when OPEN is false, whatever the facing, half or hinge.
        for (var hatch : new net.minecraft.world.level.block.Block[] { Blocks.OAK_DOOR, net.minecraft.world.level.block.Blocks.IRON_DOOR,
                net.minecraft.world.level.block.Blocks.OAK_TRAPDOOR, net.minecraft.world.level.block.Blocks.IRON_TRAPDOOR })
            for (var state : hatch.getStateDefinition().getPossibleStates()) for (var face : net.minecraft.core.Direction.values()) {
                boolean closed = !state.getValue(BlockStateProperties.OPEN);
                require(CabinAir.sealsFace(state, level, p, face) == closed, "hatch sealing: " + state + " " + face);
            }
        // The hatch replaces the middle of the north wall, opposite the vent.
        BlockPos hatchPos = p.offset(0, 0, -2);
        // The sequence closed, open, closed checks that a room can go from sealed to leaking and
        // back to sealed.
        for (boolean open : new boolean[] { false, true, false }) {
            level.setBlock(hatchPos, net.minecraft.world.level.block.Blocks.IRON_TRAPDOOR.defaultBlockState()
                    .setValue(BlockStateProperties.OPEN, open), 2);
            // Assigning a fresh Room to survey restarts the scan. The flag 2 placements send
            // changes to clients without neighbour updates.
            ventTest.survey = new CabinAir.Room(ventPos.north(), level.getGameTime());
            for (int i = 0; i < 256; i++) CabinAir.supply(ventTest);
            require(ventTest.room.done && ventTest.room.leaking == open, "hatch open/close room survey: " + open);
        }
        // This leaves a one-block hole in the north wall, which the sub-level block below must
        // plug.
        level.setBlock(hatchPos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 2);

        // Allocates a sub-level whose pose starts at the hatch position with no rotation.
        var container = SubLevelContainer.getContainer(level);
        var sub = (ServerSubLevel) container.allocateNewSubLevel(new Pose3d(new org.joml.Vector3d(hatchPos.getX(),
                hatchPos.getY(), hatchPos.getZ()), new Quaterniond(), new org.joml.Vector3d(), new org.joml.Vector3d(1)));
        var chunk = sub.getPlot().getCenterChunk();
        sub.getPlot().newEmptyChunk(chunk);
        // One iron block is placed at local y 10 near the middle of the plot's centre chunk.
        // Making it the rotation point means the pose position puts that block where it is set.
        var hull = new net.minecraft.core.BlockPos(chunk.getMinBlockX() + 8, 10, chunk.getMinBlockZ() + 8);
        sub.logicalPose().rotationPoint().set(hull.getX(), hull.getY(), hull.getZ());
        level.setBlock(hull, net.minecraft.world.level.block.Blocks.IRON_BLOCK.defaultBlockState(), 2);
        sub.getPlot().updateBoundingBox();
        double[] offsets = { 0, .25, 0 };
        for (double offset : offsets) {
            // Offset 0 centres the block in the hole. Offset 0.25 shifts it a quarter block along
            // x, so it no longer fills the hole.
            sub.logicalPose().position().set(hatchPos.getX() + offset + .5, hatchPos.getY() + .5, hatchPos.getZ() + .5);
            ventTest.survey = new CabinAir.Room(ventPos.north(), level.getGameTime());
            // This runs up to 2048 supply steps. The check below expects supply to set survey to
            // null once done, with the result left in room.
            for (int i = 0; i < 2048 && !ventTest.survey.done; i++) { CabinAir.supply(ventTest); if (ventTest.survey == null) break; }
            StellarAscent.LOGGER.info("PATCH DIAGNOSTIC: slide={} bounds={} transformed={} blocked={} survey={} done={} leaking={} cells={}",
                    offset, sub.getPlot().getBoundingBox(), sub.logicalPose().transformPosition(net.minecraft.world.phys.Vec3.atLowerCornerOf(hull)),
                    new CompositeRoomSeal(level, null).blocked(hatchPos.south(), net.minecraft.core.Direction.NORTH), ventTest.survey != null,
                    ventTest.room.done, ventTest.room.leaking, ventTest.room.cells.size());
            // The room must leak only at the 0.25 offset, so it seals at the first 0, opens when
            // slid, and reseals when moved back.
            require(ventTest.survey == null && ventTest.room.done && ventTest.room.leaking == (offset != 0),
                    "separate moving patch seals/reopens/reseals: " + offset);
        }
        // Removes the moving block, fills the hole with iron and refills the vent, so the later
        // breathing check inside the room sees a sealed and supplied room.
        level.setBlock(hull, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 2);
        StellarAscent.LOGGER.info("COMPOSITE SEAL PASSED: separate native block closed, slid open, and reclosed the oxygenated room");
        level.setBlock(hatchPos, net.minecraft.world.level.block.Blocks.IRON_BLOCK.defaultBlockState(), 2);
        ventTest.air.fill(new FluidStack(OxygenContent.AIR.get(), 8_000), IFluidHandler.FluidAction.EXECUTE);
        for (int i = 0; i < 4; i++) CabinAir.supply(ventTest);
        // Hatch-only mode: clears the cube, unforces the chunk and stops here.
        if (Boolean.getBoolean("stellarascent.hugeClientHatches")) {
            for (int x = -2; x <= 2; x++)
                for (int y = -2; y <= 2; y++)
                    for (int z = -2; z <= 2; z++)
                        level.setBlock(p.offset(x, y, z),
                                net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 2);
            level.setChunkForced(64, 64, false);
            StellarAscent.LOGGER.info("HATCH VALIDATION PASSED: all door/trapdoor states and sealed/open/resealed oxygenator room");
            return;
        }

        // Saves the vent into an item and loads a new GasMachine from that item's block entity
        // data; the air amount must survive the round trip.
        ItemStack item = new ItemStack(OxygenContent.OXYGENATOR.get());
        ventTest.saveToItem(item, level.registryAccess());
        GasMachine copy = new GasMachine(ventPos, ventTest.getBlockState());
        copy.loadWithComponents(item.get(net.minecraft.core.component.DataComponents.BLOCK_ENTITY_DATA).copyTag(),
                level.registryAccess());
        require(copy.air.getFluidAmount() == ventTest.air.getFluidAmount(), "pickup air persistence");

        ItemStack helmet = new ItemStack(OxygenContent.HELMET.get());
        require(SpaceHelmet.air(helmet) == 0 && !helmet.isDamageableItem(), "empty, indestructible crafted helmet");
        // Charging slots 0, 1 and 2 hold the helmet, the Create backtank and the jetpack; one vent
        // tick must add air to all three.
        ventTest.charging.setItem(0, helmet);
        ItemStack backtank = AllItems.COPPER_BACKTANK.asStack();
        ventTest.charging.setItem(1, backtank);
        ItemStack jetpack = new ItemStack(OxygenContent.JETPACK.get());
        require(SpaceJetpack.air(jetpack) == 0 && !jetpack.isDamageableItem(), "empty indestructible jetpack");
        ventTest.charging.setItem(2, jetpack);
        ventTest.tick();
        require(SpaceJetpack.air(jetpack) > 0, "jetpack uses pressurized air");
        require(SpaceHelmet.air(helmet) > 0, "helmet charging");
        require(backtank.getOrDefault(AllDataComponents.BACKTANK_AIR, 0) > 0, "Create backtank charging");

        // The fake player wears the gear and is moved in and out of the room for the jetpack and
        // breathing checks.
        FakePlayer observer = FakePlayerFactory.get(level, new GameProfile(
                java.util.UUID.fromString("7aa98f69-d3ac-4adf-9a57-c34970a19894"), "[Air Test]"));
        observer.setItemSlot(EquipmentSlot.CHEST, jetpack);
        require(!SpaceJetpack.active(observer), "jetpack starts disabled");
        SpaceJetpack.toggle(observer);
        require(SpaceJetpack.active(observer), "jetpack toggle enables fueled thrust");
        int fuel = SpaceJetpack.air(jetpack);
        // One thrust input burns exactly one unit; sending the same input again must not burn a
        // second one.
        JetpackThrust.input(observer, new JetpackInputPacket(false, new Vec3(1, 0, 0)));
        require(SpaceJetpack.air(jetpack) == fuel - 1, "thrust consumes fuel");
        JetpackThrust.input(observer, new JetpackInputPacket(false, new Vec3(1, 0, 0)));
        require(SpaceJetpack.air(jetpack) == fuel - 1, "duplicate input cannot double burn");
        // Once air is 0, active must be false even though the pack was toggled on.
        SpaceJetpack.air(jetpack, 0);
        require(!SpaceJetpack.active(observer), "empty pack cannot thrust");
        observer.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        // The room centre must be breathable, and a point 100 blocks east must not be.
        observer.setPos(p.getX() + .5, p.getY(), p.getZ() + .5);
        require(CabinAir.breathable(observer), "pressurized cabin is breathable");
        observer.setPos(p.getX() + 100, p.getY(), p.getZ());
        require(!CabinAir.breathable(observer), "unpressurized space is not breathable");
        ItemStack equippedHelmet = helmet.copy();
        SpaceHelmet.air(equippedHelmet, 2);
        observer.setItemSlot(EquipmentSlot.HEAD, equippedHelmet);
        // 40 breathe calls with rising tickCount must use up a helmet holding 2 units.
        for (int i = 1; i <= 40; i++) {
            observer.tickCount = i;
            CabinAir.breathe(observer);
        }
        require(SpaceHelmet.air(equippedHelmet) == 0, "helmet consumes oxygen with time");
        // The player is outside with an empty helmet, so after two breathe calls StellarBreath
        // must be exactly 2 below max even with water breathing active.
        observer.addEffect(new MobEffectInstance(MobEffects.WATER_BREATHING, 100));
        CabinAir.breathe(observer);
        CabinAir.breathe(observer);
        require(observer.getPersistentData().getInt("StellarBreath") == observer.getMaxAirSupply() - 2,
                "water-breathing effect cannot supply oxygen");
        observer.removeAllEffects();
        observer.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);

        BlockState pumpState = OxygenContent.PUMP.get().defaultBlockState();
        require(PumpBlock.isPump(pumpState), "Create recognizes gas pump");
        // This opens the same north-wall spot as hatchPos; a new survey must then report the room
        // as leaking.
        level.setBlock(p.offset(0, 0, -2), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
        ventTest.survey = new CabinAir.Room(ventPos.north(), level.getGameTime());
        for (int i = 0; i < 256; i++) CabinAir.supply(ventTest);
        require(ventTest.room.leaking, "open hull detected");

        // Clears the whole test cube before building the transport lines.
        for (int x = -2; x <= 2; x++) for (int y = -2; y <= 2; y++) for (int z = -2; z <= 2; z++)
            level.setBlock(p.offset(x, y, z), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
        // m = (1032, 450, 1024): creative tank, then an east-facing gas pump, then a tank, in a
        // row along +x.
        BlockPos m = p.offset(8, 0, 0);
        level.setBlock(m, OxygenContent.CREATIVE_TANK.get().defaultBlockState(), 3);
        ((GasMachine) level.getBlockEntity(m)).air.setFluid(
                new FluidStack(OxygenContent.AIR.get(), 64_000));
        level.setBlock(m.east(), OxygenContent.PUMP.get().defaultBlockState()
                .setValue(BlockStateProperties.FACING, net.minecraft.core.Direction.EAST), 3);
        level.setBlock(m.east(2), OxygenContent.TANK.get().defaultBlockState(), 3);
        // These are stored for flow, which drives the pump and checks the receiver.
        pump = (GasPumpBlock.Entity) level.getBlockEntity(m.east());
        receiver = (GasMachine) level.getBlockEntity(m.east(2));

        // mixed = (1032, 450, 1028): creative tank, Create pump, two gas pipes at east(2) and
        // east(3) connected east and west, then a tank at east(4).
        BlockPos mixed = m.south(4);
        level.setBlock(mixed, OxygenContent.CREATIVE_TANK.get().defaultBlockState(), 3);
        ((GasMachine) level.getBlockEntity(mixed)).air.setFluid(new FluidStack(OxygenContent.AIR.get(), 64_000));
        level.setBlock(mixed.east(), AllBlocks.MECHANICAL_PUMP.getDefaultState()
                .setValue(BlockStateProperties.FACING, net.minecraft.core.Direction.EAST), 3);
        for (int i = 2; i <= 3; i++) level.setBlock(mixed.east(i), OxygenContent.PIPE.get().defaultBlockState()
                .setValue(net.minecraft.world.level.block.PipeBlock.EAST, true)
                .setValue(net.minecraft.world.level.block.PipeBlock.WEST, true), 3);
        level.setBlock(mixed.east(4), OxygenContent.TANK.get().defaultBlockState(), 3);
        // The fake player wrenches the pipe at east(3) by clicking its north face at the block's
        // north edge; the pipe must switch to WINDOW and keep its gas-pipe block entity.
        BlockPos windowPos = mixed.east(3);
        BlockState windowBefore = level.getBlockState(windowPos);
        net.neoforged.neoforge.common.util.FakePlayer wrenchUser = observer;
        net.minecraft.world.item.context.UseOnContext context = new net.minecraft.world.item.context.UseOnContext(wrenchUser,
                net.minecraft.world.InteractionHand.MAIN_HAND, new net.minecraft.world.phys.BlockHitResult(
                        windowPos.getCenter().add(0, 0, -.5), net.minecraft.core.Direction.NORTH, windowPos, false));
        OxygenContent.PIPE.get().onWrenched(windowBefore, context);
        require(level.getBlockState(windowPos).getValue(GasPipeBlock.WINDOW), "wrench exposes gas-pipe window: before="
                + windowBefore + " after=" + level.getBlockState(windowPos) + " context=" + context.getClickedPos());
        require(level.getBlockEntity(windowPos) instanceof GasPipeBlock.Entity,
                "window preserves air-only transport");
        // This is the other pipe, at east(2); it is checked separately for refusing water.
        var gasWindow = (GasPipeBlock.Entity) level.getBlockEntity(mixed.east(2));
        require(!gasWindow.getBehaviour(FluidTransportBehaviour.TYPE).canPullFluidFrom(
                new FluidStack(net.minecraft.world.level.material.Fluids.WATER, 1000), gasWindow.getBlockState(),
                net.minecraft.core.Direction.WEST), "gas pipe rejects water");
        mechanical = (PumpBlockEntity) level.getBlockEntity(mixed.east());
        pipeReceiver = (GasMachine) level.getBlockEntity(mixed.east(4));
        StellarAscent.LOGGER.info("OXYGEN VALIDATION PASSED: sealed volume, hull leak, persistent air, helmet, backtank and gas-pump registration");
    }

    /**
     * Used for every assertion in both methods.
     */
    private static void require(boolean ok, String message) { if (!ok) throw new IllegalStateException(message); }
}
