/*
 * Lists the missions that still stand between the holder and a research node. It walks
 * unresearched ancestor nodes depth-first and places each mission after the missions it requires,
 * so the list follows an order in which they can be done. It also builds the command string that
 * opens a node or a mission.
 */
package com.obrolio.stellarascent.world.research;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class ResearchRequirements {
    public static List<ResearchCatalog.Mission> missingMissions(ResearchCatalog.Node node, ResearchProgress state) {
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        collect(node, state, ids, new HashSet<>());
        return ids.stream().map(ResearchCatalog::mission).toList();
    }
    private static void collect(ResearchCatalog.Node node, ResearchProgress state, Set<String> out, Set<String> visited) {
        // Stops at unknown nodes, at researched nodes and their ancestors, and at nodes already
        // visited, so shared ancestors are walked once.
        if (node == null || state.has(node.id()) || !visited.add(node.id())) return;
        for (String parent : node.parents()) collect(ResearchCatalog.node(parent), state, out, visited);
        for (String id : node.missions()) mission(id, state, out);
    }
    private static void mission(String id, ResearchProgress state, Set<String> out) {
        // Skips missions already completed or listed, and recurses into requirements before adding
        // the mission itself.
        if (state.completed().contains(id) || out.contains(id)) return;
        ResearchCatalog.Mission m = ResearchCatalog.mission(id);
        for (String earlier : m.requires()) mission(earlier, state, out);
        out.add(id);
    }
    /**
     * A null mission gives "/astralresearch open research " plus the node id; otherwise it gives
     * "/astralresearch open mission " plus the mission id.
     */
    public static String command(String node, String mission) { return "/astralresearch open " + (mission == null ? "research " + node : "mission " + mission); }
    private ResearchRequirements() {}
}
