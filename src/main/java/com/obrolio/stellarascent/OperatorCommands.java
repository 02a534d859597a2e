/*
 * Builds Brigadier command literals that only sources with permission level 2 or higher can use.
 */
package com.obrolio.stellarascent;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

public final class OperatorCommands {
    private OperatorCommands() {
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        @SuppressWarnings({"rawtypes", "unchecked"})
        LiteralArgumentBuilder<CommandSourceStack> command =
                (LiteralArgumentBuilder<CommandSourceStack>) (LiteralArgumentBuilder) Commands.literal(name);
        // Sources below level 2 fail this requirement, so the literal is neither suggested to them
        // nor executable by them.
        return command.requires(source -> source.hasPermission(2));
    }
}
