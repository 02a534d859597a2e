// Plain stand-in for the host mod net.createmod.ponder.api.registration.PonderSceneRegistrationHelper: only what this project calls.
package net.createmod.ponder.api.registration;

import net.createmod.ponder.api.scene.PonderStoryBoard;
import net.minecraft.resources.ResourceLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** Registers storyboards for components, found by a key function from the component to its id. */
public class PonderSceneRegistrationHelper<T> {
    /** A storyboard of a component: its schematic name and its program. */
    public record StoryBoardEntry(String schematic, PonderStoryBoard board) {}

    private final Map<ResourceLocation, List<StoryBoardEntry>> scenes;
    private final Function<T, ResourceLocation> keyFunction;

    public PonderSceneRegistrationHelper(Map<ResourceLocation, List<StoryBoardEntry>> scenes, Function<T, ResourceLocation> keyFunction) { this.scenes = scenes; this.keyFunction = keyFunction; }

    public <S> PonderSceneRegistrationHelper<S> withKeyFunction(Function<S, T> keyGen) { return new PonderSceneRegistrationHelper<>(scenes, keyGen.andThen(keyFunction)); }

    /** Storyboards added to the returned builder are shared by all the components. */
    @SafeVarargs
    public final MultiSceneBuilder forComponents(T... components) {
        List<ResourceLocation> ids = new ArrayList<>();
        for (T c : components) ids.add(keyFunction.apply(c));
        return new MultiSceneBuilder(ids);
    }

    public final class MultiSceneBuilder {
        private final List<ResourceLocation> ids;

        MultiSceneBuilder(List<ResourceLocation> ids) { this.ids = ids; }

        public MultiSceneBuilder addStoryBoard(String schematic, PonderStoryBoard board) {
            for (ResourceLocation id : ids) scenes.computeIfAbsent(id, k -> new ArrayList<>()).add(new StoryBoardEntry(schematic, board));
            return this;
        }
    }

}
