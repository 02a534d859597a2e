// Plain stand-in for the host mod dev.simulated_team.simulated.content.physics_staff.PhysicsStaffClientHandler: only what this project calls.
package dev.simulated_team.simulated.content.physics_staff;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import org.joml.Quaterniond;

/** The client player's staff drag, if one is going. */
public class PhysicsStaffClientHandler {
    /** The dragged sub-level and the orientation the drag holds it at. */
    public record DragSession(ClientSubLevel dragSubLevel, Quaterniond dragOrientation) {}

    private DragSession dragSession;

    public DragSession getDragSession() { return dragSession; }
}
