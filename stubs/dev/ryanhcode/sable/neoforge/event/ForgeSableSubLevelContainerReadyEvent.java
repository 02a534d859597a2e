// Plain stand-in for the host mod dev.ryanhcode.sable.neoforge.event.ForgeSableSubLevelContainerReadyEvent: only what this project calls.
package dev.ryanhcode.sable.neoforge.event;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

/** Posted when a level's sub-level container is made. */
public class ForgeSableSubLevelContainerReadyEvent extends Event {
    private final Level level;
    private final SubLevelContainer container;

    public ForgeSableSubLevelContainerReadyEvent(Level level, SubLevelContainer container) { this.level = level; this.container = container; }

    public Level getLevel() { return level; }
    public SubLevelContainer getContainer() { return container; }
}
