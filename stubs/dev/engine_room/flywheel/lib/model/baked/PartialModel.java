// Plain stand-in for the host mod dev.engine_room.flywheel.lib.model.baked.PartialModel: only what this project calls.
package dev.engine_room.flywheel.lib.model.baked;

public class PartialModel {
}
