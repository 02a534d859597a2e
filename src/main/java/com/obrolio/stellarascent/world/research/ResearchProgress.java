/*
 * Tracks one holder's research state: Astral Points, completed missions, unlocked nodes, facts
 * stored as sets of distinct values per key, and missions whose reward counts as already paid.
 * Recording a fact or buying a node reruns mission completion against ResearchCatalog, and that
 * can pay rewards back into points, while merging knowledge completes missions without paying.
 * save writes NBT with a version number. load uses that version to mark rewards as prepaid for
 * older saves, and it caps sizes and string lengths.
 */
package com.obrolio.stellarascent.world.research;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public final class ResearchProgress {
    /**
     * load puts this key in expeditionRewards for old saves, so reward() pays 0 for the
     * prehistoric_return mission.
     */
    private static final String PREPAID_RESTORATION = "mission_reward:prehistoric_return";
    public static final long MAX_POINTS = 1_000_000_000_000L;
    private long points;
    private final Set<String> completed = new LinkedHashSet<>();
    private final Set<String> unlocked = new LinkedHashSet<>();
    private final Map<String, Set<String>> facts = new LinkedHashMap<>();
    /**
     * Holds keys of the form mission_reward: plus a mission id. A listed mission still completes,
     * but it pays no points.
     */
    private final Set<String> expeditionRewards = new HashSet<>();

    public long points() { return points; }

    public Set<String> completed() { return Collections.unmodifiableSet(completed); }
    public Set<String> unlocked() { return Collections.unmodifiableSet(unlocked); }

    public int reward(ResearchCatalog.Mission mission) {
        return expeditionRewards.contains("mission_reward:" + mission.id()) ? 0 : mission.reward();
    }
    /**
     * Counts distinct values, so recording the same value twice does not move a mission toward its
     * goal.
     */
    public int count(String fact) { return facts.getOrDefault(fact, Set.of()).size(); }
    public Set<String> values(String fact) { return Set.copyOf(facts.getOrDefault(fact, Set.of())); }
    public boolean has(String node) { return unlocked.contains(node); }

    public void give(long amount) {
        if (amount < 0L) throw new IllegalArgumentException("Use a positive point amount.");
        // The inner min keeps the sum at or below twice MAX_POINTS, so it cannot overflow. For
        // example, points at MAX_POINTS minus 100 plus 500 ends at MAX_POINTS.
        points = Math.min(MAX_POINTS, points + Math.min(MAX_POINTS, amount));
    }

    public int tier(String prefix) {
        // Returns the highest unlocked tier from 6 down, so gaps don't matter: with efficiency_2
        // and efficiency_4 unlocked it returns 4.
        for (int i = 6; i >= 1; i--) if (has(prefix + "_" + i)) return i;
        return 0;
    }

    /**
     * Tiers 0 to 3 give 1.0, 0.9, 0.8 and 0.7, and tiers 4 to 6 give 0.6, 0.55 and 0.5.
     */
    public double fuelFactor() { return switch (tier("efficiency")) { case 4 -> 0.6D; case 5 -> 0.55D; case 6 -> 0.5D; default -> 1.0D - 0.1D * tier("efficiency"); }; }
    /**
     * Tiers 0 to 3 give 1.0, 0.75, 0.5 and 0.25, tier 4 gives 0.1, and tiers 5 and 6 give 0.
     */
    public double failureFactor() { return switch (tier("reliability")) { case 4 -> 0.1D; case 5, 6 -> 0.0D; default -> 1.0D - 0.25D * tier("reliability"); }; }

    public boolean record(String fact, String value) {
        if (fact == null || value == null || fact.length() > 160 || value.length() > 160) return false;
        Set<String> values = facts.computeIfAbsent(fact, k -> new LinkedHashSet<>());
        // Each fact holds at most 512 values. A full set or a duplicate returns false without
        // running completion.
        if (values.size() >= 512 || !values.add(value)) return false;
        complete();
        return true;
    }

    public List<String> complete() { return complete(true); }

    /**
     * Full passes over the catalog repeat while any mission completed, so a mission whose
     * requirement comes later in the catalog still completes in the same call. Each mission
     * completes at most once.
     */
    private List<String> complete(boolean rewards) {
        List<String> newly = new ArrayList<>();
        boolean again;
        do {
            again = false;
            for (ResearchCatalog.Mission m : ResearchCatalog.missions()) {
                if (!completed.contains(m.id()) && completed.containsAll(m.requires())
                        && count(m.fact()) >= m.goal()) {
                    completed.add(m.id());
                    if (rewards) give(reward(m));
                    newly.add(m.id());
                    again = true;
                }
            }
        } while (again);
        return newly;
    }

    /**
     * Returns an empty string when the node can be bought. Checks run in a fixed order, so only
     * the first failing reason is reported.
     */
    public String blocked(ResearchCatalog.Node n) {
        if (n == null) return "Unknown research.";
        if (has(n.id())) return "Already researched.";
        if (!unlocked.containsAll(n.parents())) return "Research its preceding blueprints first.";
        if (!completed.containsAll(n.missions())) return "Complete the required missions first.";
        if (points < n.cost()) return "Not enough Astral Points.";
        return "";
    }

    /**
     * An unknown id makes blocked return "Unknown research.", so it throws. The cost is deducted
     * before record, which may complete missions and add their rewards.
     */
    public void buy(String id) {
        ResearchCatalog.Node n = ResearchCatalog.node(id);
        String why = blocked(n);
        if (!why.isBlank()) throw new IllegalArgumentException(why);
        points -= n.cost();
        unlocked.add(id);
        record("research:" + id, "once");
    }

    /**
     * Writes facts directly without running completion, so missions that depend on them complete
     * at the next record or complete call.
     */
    public void unlockAll() {
        for (ResearchCatalog.Node n : ResearchCatalog.nodes()) {
            unlocked.add(n.id());
            facts.computeIfAbsent("research:" + n.id(), key -> new LinkedHashSet<>()).add("once");
        }
    }

    /**
     * Points are left untouched; transferWallet moves those.
     */
    public void mergeKnowledge(ResearchProgress source) {
        if (source == this) return;
        completed.addAll(source.completed); unlocked.addAll(source.unlocked); expeditionRewards.addAll(source.expeditionRewards);
        source.facts.forEach((k, v) -> { Set<String> target = facts.computeIfAbsent(k, name -> new LinkedHashSet<>());
            // The 512-value cap per fact applies here too, and values past it are dropped.
            for (String value : v) if (target.size() < 512) target.add(value); });
        // Every unlocked node, including those from the source, gets its research fact so that
        // missions counting it can complete.
        for (String id : unlocked) facts.computeIfAbsent("research:" + id, key -> new LinkedHashSet<>()).add("once");
        complete(false);
    }

    public void transferWallet(ResearchProgress source) {
        if (source == this) return;
        // give clamps the sum, but the source is zeroed anyway. With this at 9e11 and the source
        // at 3e11, this ends at 1e12 and 2e11 is lost.
        give(source.points); source.points = 0L;
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putInt("MissionRewardVersion", 2); t.putLong("Points", points); t.put("Completed", strings(completed));
        t.put("Unlocked", strings(unlocked)); t.put("ExpeditionRewards", strings(expeditionRewards));
        CompoundTag f = new CompoundTag(); facts.forEach((k, v) -> f.put(k, strings(v))); t.put("Facts", f);
        return t;
    }

    public static ResearchProgress load(CompoundTag t) {
        // Negative or oversized stored points are clamped into 0 to MAX_POINTS.
        ResearchProgress p = new ResearchProgress(); p.points = Math.clamp(t.getLong("Points"), 0L, MAX_POINTS);
        read(t, "Completed", p.completed); read(t, "Unlocked", p.unlocked); read(t, "ExpeditionRewards", p.expeditionRewards);
        // A missing version reads as 0, so old saves with new_life completed go through both
        // migration branches.
        if (t.getInt("MissionRewardVersion") < 1 && p.completed.contains("new_life")) p.expeditionRewards.add(PREPAID_RESTORATION);
        if (t.getInt("MissionRewardVersion") < 2 && p.completed.contains("new_life"))
            for (String id : ResearchCatalog.EXPEDITION_MISSIONS) p.expeditionRewards.add("mission_reward:" + id);
        // At most 1024 fact keys are loaded, and the rest are ignored.
        CompoundTag f = t.getCompound("Facts"); for (String key : f.getAllKeys()) if (p.facts.size() < 1024) { Set<String> values = new LinkedHashSet<>(); read(f, key, values); p.facts.put(key, values); }
        return p;
    }

    private static ListTag strings(Collection<String> values) {
        ListTag l = new ListTag(); values.forEach(s -> l.add(StringTag.valueOf(s))); return l;
    }

    private static void read(CompoundTag t, String key, Set<String> result) {
        // Strings over 160 characters are skipped, and at most 4096 values are kept per set.
        for (Tag s : t.getList(key, Tag.TAG_STRING)) if (result.size() < 4096 && s.getAsString().length() <= 160) result.add(s.getAsString());
    }
}
