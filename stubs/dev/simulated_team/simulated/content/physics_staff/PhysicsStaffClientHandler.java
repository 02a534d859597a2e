// Plain stand-in for the host mod dev.simulated_team.simulated.content.physics_staff.PhysicsStaffClientHandler: only what this project calls.
package dev.simulated_team.simulated.content.physics_staff;

import java.util.UUID;

/** The client player's staff drag, if one is going. */
public class PhysicsStaffClientHandler {
    private UUID dragSession;

    public UUID getDragSession() { return dragSession; }
}
