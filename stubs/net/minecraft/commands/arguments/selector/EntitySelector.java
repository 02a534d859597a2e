// Plain stand-in for Minecraft's net.minecraft.commands.arguments.selector.EntitySelector: only what this project calls.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/** Who a command names: @a (all players), @p (nearest), @r (random), @s (the runner), a name or a UUID. */
public class EntitySelector {
    private final String text;

    public EntitySelector(String text) { this.text = text; }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> all = source.getServer().getPlayerList().getPlayers();
        List<ServerPlayer> found = new ArrayList<>();
        switch (text) {
            case "@a" -> found.addAll(all);
            case "@s" -> { if (source.getPlayer() != null) found.add(source.getPlayer()); }
            case "@p" -> all.stream().filter(p -> p.level() == source.getLevel()).min(Comparator.comparingDouble(p -> p.distanceToSqr(source.getPosition()))).ifPresent(found::add);
            case "@r" -> { if (!all.isEmpty()) found.add(all.get(source.getLevel().random.nextInt(all.size()))); }
            default -> {
                ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(text);
                // A name is tried before a UUID, and only 36-character text as a UUID; Minecraft
                // parses any text UUID.fromString accepts as a UUID first.
                if (player == null && text.length() == 36) {
                    try { player = source.getServer().getPlayerList().getPlayer(UUID.fromString(text)); } catch (IllegalArgumentException ignored) {}
                }
                if (player != null) found.add(player);
            }
        }
        return found;
    }
}
