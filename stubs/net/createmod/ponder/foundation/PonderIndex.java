// Plain stand-in for the host mod net.createmod.ponder.foundation.PonderIndex: only what this project calls.
package net.createmod.ponder.foundation;

import net.createmod.ponder.api.level.PonderLevel;
import net.createmod.ponder.api.registration.PonderPlugin;
import net.createmod.ponder.api.registration.PonderSceneRegistrationHelper;
import net.createmod.ponder.api.registration.PonderTagRegistrationHelper;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/** Every plugin's scenes (by component id) and tags. */
public class PonderIndex {
    private static final List<PonderPlugin> PLUGINS = new ArrayList<>();
    private static final Map<ResourceLocation, List<PonderSceneRegistrationHelper.StoryBoardEntry>> SCENES = new LinkedHashMap<>();
    private static final Map<ResourceLocation, PonderTagRegistrationHelper.Tag> TAGS = new LinkedHashMap<>();
    private static final Map<ResourceLocation, Set<ResourceLocation>> TAG_MEMBERS = new LinkedHashMap<>();
    private static final SceneAccess SCENE_ACCESS = new SceneAccess();

    /** Adds a plugin and takes its scenes and tags. */
    public static void addPlugin(PonderPlugin plugin) {
        PLUGINS.add(plugin);
        plugin.registerScenes(new PonderSceneRegistrationHelper<>(SCENES, Function.identity()));
        plugin.registerTags(new PonderTagRegistrationHelper<>(plugin.getModId(), TAGS, TAG_MEMBERS, Function.identity()));
    }

    public static SceneAccess getSceneAccess() { return SCENE_ACCESS; }

    /** Builds scenes from their storyboards. */
    public static class SceneAccess {
        /** The scenes of a component, each written into a new scene in its own level; none without a client level. */
        public List<PonderScene> compile(ResourceLocation component) {
            List<PonderScene> scenes = new ArrayList<>();
            var level = Minecraft.getInstance() == null ? null : Minecraft.getInstance().level;
            if (level == null) return scenes;
            int n = 0;
            for (PonderSceneRegistrationHelper.StoryBoardEntry entry : SCENES.getOrDefault(component, List.of())) {
                // The schematic name is never read, so the scene starts without the structure that
                // Ponder loads into its level.
                PonderScene scene = new PonderScene(new PonderLevel(level), n++ == 0 ? component : ResourceLocation.fromNamespaceAndPath(component.getNamespace(), component.getPath() + "_" + n));
                entry.board().program(new SceneBuilder(scene), new SceneBuildingUtil());
                scenes.add(scene);
            }
            return scenes;
        }
    }
}
