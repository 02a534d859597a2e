// Plain stand-in for the host mod dev.simulated_team.simulated.index.SimClickInteractions: only what this project calls.
package dev.simulated_team.simulated.index;

import dev.simulated_team.simulated.content.blocks.handle.ClientHandleHandler;

public class SimClickInteractions {
    public static final ClientHandleHandler HANDLE_HANDLER = new ClientHandleHandler();
}
