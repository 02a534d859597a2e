// Plain stand-in for the host mod dev.ryanhcode.sable.api.SubLevelHelper: only what this project calls.
package dev.ryanhcode.sable.api;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class SubLevelHelper {
    /** The sub-level and every sub-level joined to it, directly or through others, by physics constraints. */
    public static Collection<SubLevel> getConnectedChain(SubLevel subLevel) {
        Set<SubLevel> chain = new LinkedHashSet<>();
        ArrayDeque<SubLevel> open = new ArrayDeque<>();
        open.add(subLevel);
        while (!open.isEmpty()) {
            SubLevel next = open.poll();
            if (!chain.add(next) || !(next instanceof ServerSubLevel server)) continue;
            open.addAll(SubLevelPhysicsSystem.require(server.getLevel()).getPipeline().connectedTo(server));
        }
        return chain;
    }
    /** The sub-levels that must load together with the given one: its connected chain. */
    public static Collection<ServerSubLevel> getLoadingDependencyChain(ServerSubLevel subLevel) {
        Set<ServerSubLevel> chain = new LinkedHashSet<>();
        for (SubLevel s : getConnectedChain(subLevel)) if (s instanceof ServerSubLevel server) chain.add(server);
        return chain;
    }
}
