// Plain stand-in for the host mod dev.simulated_team.simulated.content.blocks.rope.strand.client.ClientLevelRopeManager: only what this project calls.
package dev.simulated_team.simulated.content.blocks.rope.strand.client;

import net.minecraft.client.multiplayer.ClientLevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/** The ropes the client knows of in a level. */
public class ClientLevelRopeManager {
    private static final Map<ClientLevel, ClientLevelRopeManager> MANAGERS = new WeakHashMap<>();
    private final List<ClientRopeStrand> strands = new ArrayList<>();

    public static ClientLevelRopeManager getOrCreate(ClientLevel level) { return MANAGERS.computeIfAbsent(level, l -> new ClientLevelRopeManager()); }

    public Collection<ClientRopeStrand> getAllStrands() { return strands; }
}
