// Plain stand-in for the host mod dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler: only what this project calls.
package dev.simulated_team.simulated.content.physics_staff;

public class PhysicsStaffServerHandler {
}
