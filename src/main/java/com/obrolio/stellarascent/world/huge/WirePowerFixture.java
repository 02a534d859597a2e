/*
 * Test-only electrical fixture used when the "stellarascent.hugeClientValidation" system property
 * is true. attach places a solar panel four blocks east of a device and a connector block above
 * each. It wires the two connectors with a copper wire through reflection on the connector mod's
 * classes, records the supply and fills the panel's energy. On every server tick the recorded
 * panels are refilled while their chunks are loaded, and the record set is cleared when the server
 * stops.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.SolarPanelBlockEntity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "stellarascent")
public final class WirePowerFixture {
    public record Supply(ServerLevel level, BlockPos deviceConnector, BlockPos sourceConnector, BlockPos source) {
    }

    /**
     * Static supplies shared by attach and the tick handler; entries leave when their server
     * differs from the ticking one or the server stops.
     */
    private static final Set<Supply> SOURCES = new HashSet<>();

    public static Supply attach(ServerLevel level, BlockPos device) {
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation")) {
            throw new IllegalStateException("Disposable client wiring fixture only");
        }
        Block connector = BuiltInRegistries.BLOCK.get(
                ResourceLocation.parse("create_new_age:electrical_connector"));
        // The block registry falls back to air for an unknown id, so air means the connector block
        // is not registered.
        if (connector == Blocks.AIR) throw new IllegalStateException("Native electrical connector missing");
        BlockPos a = device.above();
        BlockPos solar = device.east(4);
        BlockPos b = solar.above();
        level.setBlock(solar, ModBlocks.SOLAR_PANEL.get().defaultBlockState(), 3);
        // Both connectors face up.
        for (BlockPos p : List.of(a, b)) {
            level.setBlock(p, connector.defaultBlockState().setValue(
                    BlockStateProperties.FACING, Direction.UP), 3);
        }
        connect(level, a, b);
        Supply supply = new Supply(level, a, b, solar);
        SOURCES.add(supply);
        ((SolarPanelBlockEntity) level.getBlockEntity(solar)).energy.restore(200);
        return supply;
    }

    /**
     * Finds the COPPER wire constant by name and the connector methods by reflection. Each
     * connector without a network is ticked once before the connect call. Reflective failures
     * become IllegalStateException, but a missing COPPER constant throws NoSuchElementException
     * from orElseThrow.
     */
    public static void connect(ServerLevel level, BlockPos a, BlockPos b) {
        try {
            Class<?> type = Class.forName("org.antarcticgardens.cna.content.electricity.connector.AbstractElectricalConnector");
            Class<?> wire = Class.forName("org.antarcticgardens.cna.content.electricity.wire.WireType");
            Object copper = Arrays.stream(wire.getEnumConstants())
                    .filter(e -> e.toString().equals("COPPER"))
                    .findFirst().orElseThrow();
            BlockEntity first = level.getBlockEntity(a);
            BlockEntity second = level.getBlockEntity(b);
            if (type.getMethod("getNetwork").invoke(first) == null) initialize(first);
            if (type.getMethod("getNetwork").invoke(second) == null) initialize(second);
            type.getMethod("connect", type, wire).invoke(first, second, copper);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Native copper wire", e);
        }
    }

    /**
     * Runs a single call of the block's own ticker, if it has one, outside normal ticking.
     */
    private static void initialize(BlockEntity be) {
        Level level = be.getLevel();
        BlockState state = be.getBlockState();
        BlockEntityTicker ticker = ((EntityBlock) state.getBlock())
                .getTicker(level, state, be.getType());
        if (ticker != null) ticker.tick(level, be.getBlockPos(), state, be);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation")) return;
        // Drops supplies left from another server instance, so stale levels are not touched.
        SOURCES.removeIf(s -> s.level.getServer() != event.getServer());
        for (Supply s : SOURCES) {
            // hasChunkAt keeps the refill from touching panels in unloaded chunks.
            if (s.level.hasChunkAt(s.source)
                    && s.level.getBlockEntity(s.source) instanceof SolarPanelBlockEntity panel) {
                panel.energy.restore(200);
            }
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        SOURCES.clear();
    }

    private WirePowerFixture() {
    }
}
