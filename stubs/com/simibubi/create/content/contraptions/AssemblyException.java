// Plain stand-in for the host mod com.simibubi.create.content.contraptions.AssemblyException: only what this project calls.
package com.simibubi.create.content.contraptions;

import net.minecraft.network.chat.Component;

/** Assembly failed, with the message shown to the player. */
public class AssemblyException extends Exception {
    public final Component component;

    public AssemblyException(Component component) { super(component.getString()); this.component = component; }
}
