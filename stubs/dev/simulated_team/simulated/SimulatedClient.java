// Plain stand-in for the host mod dev.simulated_team.simulated.SimulatedClient: only what this project calls.
package dev.simulated_team.simulated;

import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffClientHandler;

public class SimulatedClient {
    public static final PhysicsStaffClientHandler PHYSICS_STAFF_CLIENT_HANDLER = new PhysicsStaffClientHandler();
}
