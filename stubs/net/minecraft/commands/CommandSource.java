// Plain stand-in for Minecraft's net.minecraft.commands.CommandSource: only what this project calls.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Whoever receives the output of a command: a player, the server console, or nobody. */
public interface CommandSource {
    CommandSource NULL = new CommandSource() {
        @Override public void sendSystemMessage(Component message) {}
        @Override public boolean acceptsSuccess() { return false; }
        @Override public boolean acceptsFailure() { return false; }
        @Override public boolean shouldInformAdmins() { return false; }
    };

    void sendSystemMessage(Component message);
    boolean acceptsSuccess();
    boolean acceptsFailure();
    boolean shouldInformAdmins();
}
