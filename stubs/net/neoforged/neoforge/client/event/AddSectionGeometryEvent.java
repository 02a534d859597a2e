// Plain stand-in for NeoForge's net.neoforged.neoforge.client.event.AddSectionGeometryEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

/** Lets mods add geometry to a chunk section while it is compiled. */
public class AddSectionGeometryEvent extends Event {
    private final List<AdditionalSectionRenderer> additionalRenderers = new ArrayList<>();

    /**
     * Origin and level are dropped here; NeoForge keeps them for handlers.
     */
    public AddSectionGeometryEvent(BlockPos sectionOrigin, Level level) {}

    public List<AdditionalSectionRenderer> getAdditionalRenderers() { return additionalRenderers; }

    /** Adds geometry to one section. */
    public interface AdditionalSectionRenderer {}
}
