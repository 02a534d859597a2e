// Plain stand-in for the host mod com.simibubi.create.foundation.ponder.CreateSceneBuilder: only what this project calls.
package com.simibubi.create.foundation.ponder;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.Selection;

/** Create's scene instructions, written into a scene builder's timeline. */
public class CreateSceneBuilder {
    private final SceneBuilder builder;
    private final CreateWorldInstructions world = new CreateWorldInstructions();

    public CreateSceneBuilder(SceneBuilder builder) { this.builder = builder; }

    public CreateWorldInstructions world() { return world; }

    public class CreateWorldInstructions {
        /** Sets the speed (rpm) of the kinetic blocks in the selection. */
        public void setKineticSpeed(Selection selection, float speed) {
            builder.addInstruction(scene -> selection.positions().forEach(p -> {
                if (scene.getWorld().getBlockEntity(p) instanceof KineticBlockEntity kinetic) { float old = kinetic.getSpeed(); kinetic.setSpeed(speed); kinetic.onSpeedChanged(old); }
            }));
        }
    }
}
