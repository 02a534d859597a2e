// Plain stand-in for Mojang's com.mojang.brigadier.CommandDispatcher: only what this project calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() { return root; }

    /** Parses the line against the tree (literals before arguments), then runs the command it reaches. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandNode<S> node = parse(root, input, 0, source, arguments);
        // Runs only the reached node's command; unlike Brigadier, no redirect modifiers or forks
        // are applied and results are not summed.
        return node.getCommand().run(new CommandContext<>(source, input, arguments));
    }

    private CommandNode<S> parse(CommandNode<S> parent, String input, int cursor, S source, Map<String, Object> arguments) throws CommandSyntaxException {
        CommandNode<S> from = parent.getRedirect() != null ? parent.getRedirect() : parent;
        List<CommandNode<S>> children = new ArrayList<>();
        // Unlike Brigadier, which tries only the literal matching the next word and then skips the
        // arguments, this stub still tries the argument children when a matching literal fails
        // further on.
        for (CommandNode<S> child : from.getChildren()) if (child instanceof LiteralCommandNode) children.add(child);
        for (CommandNode<S> child : from.getChildren()) if (!(child instanceof LiteralCommandNode)) children.add(child);
        CommandSyntaxException error = null;
        for (CommandNode<S> child : children) {
            if (!child.canUse(source)) continue;
            StringReader reader = new StringReader(input);
            reader.setCursor(cursor);
            Map<String, Object> next = new LinkedHashMap<>(arguments);
            try {
                if (!child.parse(reader, next)) continue;
                if (reader.canRead() && reader.peek() != ' ') throw reader.error("Expected whitespace to end one argument, but found trailing data");
            } catch (CommandSyntaxException e) {
                if (error == null) error = e;
                continue;
            }
            if (!reader.canRead()) {
                if (child.getCommand() != null) { arguments.clear(); arguments.putAll(next); return child; }
                if (error == null) error = new CommandSyntaxException("Unknown or incomplete command, see below for error", input, reader.getCursor());
                continue;
            }
            reader.skip();
            try {
                CommandNode<S> found = parse(child, input, reader.getCursor(), source, next);
                arguments.clear(); arguments.putAll(next);
                return found;
            } catch (CommandSyntaxException e) {
                if (error == null || e.getCursor() > error.getCursor()) error = e;
            }
        }
        if (error != null) throw error;
        throw new CommandSyntaxException(cursor == 0 ? "Unknown or incomplete command, see below for error" : "Incorrect argument for command", input, cursor);
    }
}
