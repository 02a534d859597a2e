// Plain stand-in for the host mod net.createmod.ponder.api.scene.SceneBuildingUtil: only what this project calls.
package net.createmod.ponder.api.scene;

public class SceneBuildingUtil {
}
