// Plain stand-in for Minecraft's net.minecraft.server.commands.TeleportCommand: only what this project calls.
package net.minecraft.server.commands;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.RelativeMovement;

/** The host's /tp: the source to a position (a number or ~ relative to the source, each axis), or players to a player. */
public class TeleportCommand {
    /** One typed coordinate: a number, or ~ and an optional offset from the source's own coordinate. */
    private record Coordinate(boolean relative, double value) {
        double from(double origin) { return relative ? origin + value : value; }
    }

    /**
     * Plain numbers are used as typed in this stub, while Minecraft centres whole-number x and z
     * on the block by adding 0.5 and also accepts ^ local coordinates.
     */
    private static final ArgumentType<Coordinate> COORDINATE = reader -> {
        boolean relative = reader.canRead() && reader.peek() == '~';
        if (relative) reader.skip();
        return new Coordinate(relative, relative && (!reader.canRead() || reader.peek() == ' ') ? 0.0 : reader.readDouble());
    };

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Only the literal tp exists here, and it moves only the player who ran it to x y z, or
        // players to a player; Minecraft registers teleport with tp redirecting to it and accepts
        // any entities as targets and destination.
        dispatcher.register(Commands.literal("tp").requires(source -> source.hasPermission(2))
                .then(Commands.argument("x", COORDINATE).then(Commands.argument("y", COORDINATE).then(Commands.argument("z", COORDINATE).executes(context -> {
                    Entity self = context.getSource().getPlayerOrException();
                    return teleportToPos(context.getSource(), List.of(self), context.getSource().getLevel(), context.getArgument("x", Coordinate.class).from(self.getX()),
                            context.getArgument("y", Coordinate.class).from(self.getY()), context.getArgument("z", Coordinate.class).from(self.getZ()));
                }))))
                .then(Commands.argument("targets", EntityArgument.players()).then(Commands.argument("destination", EntityArgument.players())
                        .executes(context -> teleportToEntity(context.getSource(), EntityArgument.getPlayers(context, "targets"),
                                EntityArgument.getPlayers(context, "destination").iterator().next())))));
    }

    private static int teleportToEntity(CommandSourceStack source, Collection<? extends Entity> targets, Entity destination) throws CommandSyntaxException {
        for (Entity target : targets) performTeleport(source, target, (ServerLevel) destination.level(), destination.getX(), destination.getY(), destination.getZ(), Set.of(), destination.getYRot(), destination.getXRot());
        source.sendSuccess(() -> Component.literal("Teleported " + names(targets) + " to " + destination.getName().getString()), true);
        return targets.size();
    }

    private static int teleportToPos(CommandSourceStack source, Collection<? extends Entity> targets, ServerLevel level, double x, double y, double z) throws CommandSyntaxException {
        for (Entity target : targets) performTeleport(source, target, level, x, y, z, Set.of(), target.getYRot(), target.getXRot());
        source.sendSuccess(() -> Component.literal(String.format(Locale.ROOT, "Teleported %s to %f, %f, %f", names(targets), x, y, z)), true);
        return targets.size();
    }

    private static String names(Collection<? extends Entity> targets) {
        return targets.size() == 1 ? targets.iterator().next().getName().getString() : targets.size() + " entities";
    }

    private static void performTeleport(CommandSourceStack source, Entity target, ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) throws CommandSyntaxException {
        // Minecraft also rejects a position outside the spawnable world bounds before moving; this
        // stub only checks what teleportTo returns.
        if (!target.teleportTo(level, x, y, z, relative, yRot, xRot)) throw new CommandSyntaxException("Invalid position for teleport");
    }
}
