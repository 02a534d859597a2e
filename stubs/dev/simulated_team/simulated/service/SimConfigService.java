// Plain stand-in for the host mod dev.simulated_team.simulated.service.SimConfigService: only what this project calls.
package dev.simulated_team.simulated.service;

public class SimConfigService {
}
