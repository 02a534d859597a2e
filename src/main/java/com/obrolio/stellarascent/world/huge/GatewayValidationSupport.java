package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.party.PartyData;
import com.obrolio.stellarascent.world.portal.StellarPortalBlock;
import com.obrolio.stellarascent.world.research.ResearchService;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.content.blocks.physics_assembler.PhysicsAssemblerBlock;
import dev.simulated_team.simulated.util.SimAssemblyHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

/** Shared setup for the gateway fixtures: research and core unlocks, a ground projector, a projector craft. */
public final class GatewayValidationSupport {
    /** A freshly assembled ship and the projector block standing in its plot. */
    public record Craft(ServerSubLevel ship, BlockPos controller) {}

    /**
     * Unlocks every research node for the player's team and activates the planet's core both for
     * the world and for the player, as a finished core expedition would.
     */
    public static void unlock(ServerPlayer player, int planet) {
        // Research is unlocked first, so the sync at the end reports it together with the core.
        ResearchService.progress(player).unlockAll();
        ServerLevel level = player.serverLevel();
        CoreNetwork.Store store = CoreNetwork.Store.get(level);
        // The body tag is put back under the planet's decimal key and the store marked dirty, so
        // the flag is kept and saved either way.
        CompoundTag data = store.body(planet);
        data.putBoolean("Activated", true);
        store.bodies.put(Integer.toString(planet), data);
        store.setDirty();
        // The player's own activation lives in the party data, which is saved on its own.
        PartyData.get(level).activate(player.getUUID(), planet);
        PartyData.get(level).setDirty();
        // Synced last, once both the world and the party already hold the core.
        ResearchService.syncTeam(player, false, "Gateway fixture unlocked research and core " + planet + ".");
    }

    /**
     * Places a powered projector on a stone pad two blocks east of the player in the native plot
     * and returns its position.
     */
    public static BlockPos controller(ServerPlayer player) {
        HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(player);
        if (h == null) throw new IllegalStateException("Gateway fixture needs a resident habitat");
        ServerLevel level = player.serverLevel();
        BlockPos source = h.source(player.position()).east(2);
        // Both the projector cell and the pad under it must be resident. The fixture fails rather
        // than write into a plot that isn't loaded.
        if (!h.loaded(source) || !h.loaded(source.below())) throw new IllegalStateException("Projector site not resident");
        // Flag 3 updates neighbours and sends the change to clients. The pad goes down before the
        // projector is placed on it.
        level.setBlock(h.plot(source.below()), Blocks.STONE.defaultBlockState(), 3);
        BlockPos controller = h.plot(source);
        level.setBlock(controller, ModBlocks.STELLAR_PORTAL.get().defaultBlockState()
                .setValue(StellarPortalBlock.FACING, Direction.NORTH), 3);
        // Power is attached only once the projector block exists.
        WirePowerFixture.attach(level, controller);
        return controller;
    }

    /**
     * Builds an iron pad with a projector on it beside the player, assembles it into a ship with
     * Simulated's own single-block assembly, and finds the projector again in the new plot.
     */
    public static Craft craft(ServerPlayer player) throws Exception {
        HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(player);
        if (h == null) throw new IllegalStateException("Gateway fixture needs a resident habitat");
        ServerLevel level = player.serverLevel();
        // Three blocks east and one up; the seed and the projector cell above it must both be
        // resident.
        BlockPos source = h.source(player.position()).offset(3, 1, 0);
        if (!h.loaded(source) || !h.loaded(source.above())) throw new IllegalStateException("Craft site not resident");
        BlockPos seed = h.plot(source);
        level.setBlock(seed, Blocks.IRON_BLOCK.defaultBlockState(), 3);
        level.setBlock(seed.above(), ModBlocks.STELLAR_PORTAL.get().defaultBlockState()
                .setValue(StellarPortalBlock.FACING, Direction.NORTH), 3);
        var state = BuiltInRegistries.BLOCK.get(ResourceLocation.parse("simulated:physics_assembler")).defaultBlockState();
        // The assembler sits opposite its sticky face, so that face points at the seed block.
        BlockPos assembler = seed.relative(PhysicsAssemblerBlock.getStickyFacing(state).getOpposite());
        level.setBlock(assembler, state, 3);
        // The ship gets its own plot, so the seed's position is not the projector's position
        // afterwards.
        ServerSubLevel ship = (ServerSubLevel) SimAssemblyHelper.assembleFromSingleBlock(level, assembler, seed, true, true).subLevel();
        // The assembler is only needed for the assembly call and is cleared straight after it.
        level.setBlock(assembler, Blocks.AIR.defaultBlockState(), 3);
        // The projector is found again by scanning the new plot's bounds. The first projector
        // block found is the one that gets powered and returned.
        var bounds = ship.getPlot().getBoundingBox();
        for (int x = bounds.minX(); x <= bounds.maxX(); x++)
            for (int y = bounds.minY(); y <= bounds.maxY(); y++)
                for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (level.getBlockState(pos).is(ModBlocks.STELLAR_PORTAL.get())) {
                        WirePowerFixture.attach(level, pos);
                        return new Craft(ship, pos);
                    }
                }
        // Reached only when no projector block lies anywhere in the ship's bounds.
        throw new IllegalStateException("Assembled craft lost its projector");
    }

    private GatewayValidationSupport() {}
}
