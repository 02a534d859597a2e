// Plain stand-in for Minecraft's net.minecraft.world.entity.ai.goal.GoalSelector: only what this project calls.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Unlike Minecraft, goals never block one another here: there are no control flags, so every
 * usable goal runs.
 */
public class GoalSelector {
    private final List<Entry> goals = new ArrayList<>();

    public void addGoal(int priority, Goal goal) { goals.add(new Entry(priority, goal)); goals.sort(Comparator.comparingInt(e -> e.priority)); }
    public void tick() {
        for (Entry e : goals) {
            if (e.running && !e.goal.canContinueToUse()) { e.goal.stop(); e.running = false; }
            else if (!e.running && e.goal.canUse()) { e.goal.start(); e.running = true; }
            if (e.running) e.goal.tick();
        }
    }

    private static final class Entry {
        final int priority; final Goal goal; boolean running;
        Entry(int priority, Goal goal) { this.priority = priority; this.goal = goal; }
    }
}
