// Plain stand-in for Minecraft's net.minecraft.commands.arguments.EntityArgument: only what this project calls.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

/** Players named by a selector (@a, @p, @r, @s) or by name. */
public class EntityArgument implements ArgumentType<EntitySelector> {
    public static EntityArgument players() { return new EntityArgument(); }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<ServerPlayer> players = context.getArgument(name, EntitySelector.class).findPlayers(context.getSource());
        if (players.isEmpty()) throw new CommandSyntaxException("No player was found");
        return players;
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String text = reader.readUnquotedString();
        if (text.isEmpty()) throw reader.error("Invalid name or UUID");
        // Only bare @a, @p, @r and @s are accepted; bracketed options such as @a[limit=1] are not
        // parsed, unlike Minecraft.
        if (text.startsWith("@") && !text.matches("@[aprs]")) {
            reader.setCursor(start);
            throw reader.error("Unknown selector type '" + text + "'");
        }
        if (!text.startsWith("@") && text.length() > 16 && text.length() != 36) {
            reader.setCursor(start);
            throw reader.error("Invalid name or UUID");
        }
        return new EntitySelector(text);
    }
}
