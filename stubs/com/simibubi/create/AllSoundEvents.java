// Plain stand-in for the host mod com.simibubi.create.AllSoundEvents: only what this project calls.
package com.simibubi.create;

import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import java.util.HashMap;
import java.util.Map;

/** Create's sounds by id; playing does nothing here. */
public class AllSoundEvents {
    public static final Map<ResourceLocation, SoundEntry> ALL = new HashMap<>();

    public static final SoundEntry CONTROLLER_PUT = entry("controller_put");

    /** One sound of Create's. */
    public static class SoundEntry {
        private final ResourceLocation id;

        public SoundEntry(ResourceLocation id) { this.id = id; }

        public ResourceLocation getId() { return id; }
        public void playOnServer(Level level, Vec3i pos) {}
    }

    /** Create makes each entry's sound event here, before registration; sounds play nothing in the stand-in. */
    public static void prepare() {}

    private static SoundEntry entry(String name) {
        SoundEntry e = new SoundEntry(ResourceLocation.fromNamespaceAndPath("create", name));
        ALL.put(e.getId(), e);
        return e;
    }
}
