package com.obrolio.stellarascent.world.genetics;

import com.obrolio.stellarascent.OperatorCommands;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * The prehistoric locator: /stellarprehistoric finds the nearest frozen specimen in the loaded
 * ground around the player, burying a fresh one under the player when none is near. It also lists
 * the sixteen families and hands out frozen specimens.
 */
@EventBusSubscriber(modid = "stellarascent")
public final class PrehistoricCommands {
    /** Set once a locator run has reached a specimen; read by the client validation fixture. */
    public static volatile boolean validationArrival;
    /** Chunks searched in each direction around the player. */
    private static final int RADIUS = 4;

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // The family argument is bounded to 0..NAMES.length-1, so give never sees an out-of-range
        // index.
        event.getDispatcher().register(OperatorCommands.literal("stellarprehistoric")
                .executes(context -> locate(context.getSource()))
                .then(OperatorCommands.literal("list").executes(context -> list(context.getSource())))
                .then(OperatorCommands.literal("give")
                        .then(Commands.argument("family", IntegerArgumentType.integer(0, Prehistoric.NAMES.length - 1))
                                .executes(context -> give(context.getSource(), IntegerArgumentType.getInteger(context, "family"))))));
    }

    private static int list(CommandSourceStack source) {
        StringBuilder text = new StringBuilder("Prehistoric families:");
        // A family marked both aquatic and flying is listed as aquatic.
        for (int family = 0; family < Prehistoric.NAMES.length; family++)
            text.append("\n").append(family).append(": ").append(Prehistoric.NAMES[family])
                    .append(Prehistoric.aquatic(family) ? " (aquatic)" : Prehistoric.flying(family) ? " (flying)" : "");
        source.sendSuccess(() -> Component.literal(text.toString()), false);
        // The command result is the number of families listed.
        return Prehistoric.NAMES.length;
    }

    private static int give(CommandSourceStack source, int family) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        // A fresh random seed per call, so each given specimen differs.
        long seed = player.getRandom().nextLong();
        // placeItemBackInInventory drops whatever does not fit into the inventory.
        player.getInventory().placeItemBackInInventory(DnaItem.of(GeneticsContent.FROZEN.get().asItem(),
                Prehistoric.dna(player.serverLevel(), seed, family)));
        source.sendSuccess(() -> Component.literal("Gave a frozen " + Prehistoric.NAMES[family] + "."), false);
        return 1;
    }

    private static int locate(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        ServerLevel level = player.serverLevel();
        // On a streamed planet the ground stands in the habitat's plot, not at the world position.
        HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(player);
        // Search, burial and the reported distance all use this origin.
        BlockPos origin = h == null ? player.blockPosition() : h.plot(h.source(player.position()));
        BlockPos found = nearest(level, origin);
        // Burial happens only when the search finds nothing.
        if (found == null) found = bury(level, origin);
        if (found == null) {
            source.sendFailure(Component.literal("No frozen specimen nearby, and no solid ground below you to hold one."));
            return 0;
        }
        BlockPos at = found;
        // Without a FrozenSpecimen at the spot, the message says "specimen".
        String name = level.getBlockEntity(at) instanceof FrozenSpecimen frozen ? Genomes.name(frozen.dna()) : "specimen";
        double distance = Math.sqrt(at.distSqr(origin));
        source.sendSuccess(() -> Component.literal(String.format(java.util.Locale.ROOT,
                "Frozen %s at %d %d %d, %.0f blocks away. Mine it with Silk Touch to keep the DNA.",
                name, at.getX(), at.getY(), at.getZ(), distance)), false);
        // Set only on success. A failed run leaves the flag as it was.
        validationArrival = true;
        return 1;
    }

    /** The nearest frozen specimen in the loaded chunks around a position, or null. */
    private static BlockPos nearest(ServerLevel level, BlockPos origin) {
        BlockPos best = null;
        // >> 4 floors to chunk coordinates, so x = -1 is in chunk -1, not 0. With RADIUS 4 the
        // scan covers 9 by 9 = 81 chunks.
        int cx = origin.getX() >> 4, cz = origin.getZ() >> 4;
        for (int x = cx - RADIUS; x <= cx + RADIUS; x++)
            for (int z = cz - RADIUS; z <= cz + RADIUS; z++) {
                // Unloaded chunks are skipped, so the search never loads or generates terrain.
                if (!level.hasChunk(x, z)) continue;
                // The comparison is strict, so of two equally near specimens the first one found
                // is kept.
                for (BlockEntity entity : level.getChunk(x, z).getBlockEntities().values())
                    if (entity instanceof FrozenSpecimen && (best == null
                            || entity.getBlockPos().distSqr(origin) < best.distSqr(origin))) best = entity.getBlockPos();
            }
        return best;
    }

    /**
     * Seals a specimen of a family chosen from the position three blocks under the first solid
     * block below the player, within 16 blocks; null when there is no such ground.
     */
    private static BlockPos bury(ServerLevel level, BlockPos origin) {
        for (int down = 1; down <= 16; down++) {
            BlockPos ground = origin.below(down);
            // Air, liquids and other non-solid-render blocks are passed over.
            if (!level.getBlockState(ground).isSolidRender(level, ground)) continue;
            BlockPos at = ground.below(3);
            // If the spot three below is outside the build height, this gives up rather than
            // trying deeper ground.
            if (!level.isInWorldBounds(at)) return null;
            // The multiplication binds before the xor. The same world seed and spot always give
            // the same genome.
            long seed = level.getSeed() ^ at.asLong() * 0x9E3779B97F4A7C15L;
            level.setBlock(at, GeneticsContent.FROZEN.get().defaultBlockState(), 3);
            // Null when placing the block did not create a specimen entity.
            if (!(level.getBlockEntity(at) instanceof FrozenSpecimen frozen)) return null;
            frozen.initialize(Prehistoric.dna(level, seed));
            return at;
        }
        return null;
    }

    private PrehistoricCommands() {
    }
}
