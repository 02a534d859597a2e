// Plain stand-in for the host mod net.createmod.ponder.api.scene.PonderStoryBoard: only what this project calls.
package net.createmod.ponder.api.scene;

/** Writes one scene: its instructions, given the builder and the selection helpers. */
@FunctionalInterface
public interface PonderStoryBoard {
    void program(SceneBuilder scene, SceneBuildingUtil util);
}
