// Plain stand-in for Minecraft's net.minecraft.tags.GameEventTags: only what this project calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.gameevent.GameEvent;

/** Tag keys; what they hold comes from data packs. */
public final class GameEventTags {
    private GameEventTags() {}

    public static final TagKey<GameEvent> IGNORE_VIBRATIONS_SNEAKING = create("ignore_vibrations_sneaking");
    public static final TagKey<GameEvent> VIBRATIONS = create("vibrations");

    private static TagKey<GameEvent> create(String name) { return TagKey.create(Registries.GAME_EVENT, ResourceLocation.withDefaultNamespace(name)); }
}
