/*
 * Splits a list of logical processors into one physical core for rendering and every other
 * processor for background work. select() checks that the topology is uniform, then orders
 * physical cores by their lowest logical number and takes the requested one. production() adds
 * stricter checks for exactly sixteen processors in eight pairs before selecting ordinal 3.
 */
package com.obrolio.stellarascent.client;

/** Pure topology selection of the render core and the background CPU sets. */
final class CpuSetPlan {
    record Cpu(int id, int group, int logical, int core, int efficiency, int flags) { }
    private final int[] render; private final int[] background; private final int[] logical;
    private CpuSetPlan(int[] render, int[] background, int[] logical) { this.render = render; this.background = background; this.logical = logical; }
    /**
     * Returns copies so callers cannot change the plan's arrays.
     */
    int[] render() { return render.clone(); } int[] background() { return background.clone(); } int[] logical() { return logical.clone(); }
    static CpuSetPlan production(java.util.List<Cpu> topology, int processorCount) {
        if (processorCount != 16 || topology.size() != 16) throw new IllegalArgumentException("Production option requires all 16 logical processors");
        var cores = new java.util.HashMap<Integer, Integer>();
        var logical = new java.util.BitSet(16);
        for (var cpu : topology) {
            // Any nonzero flag rejects the production layout.
            if (cpu.logical() < 0 || cpu.logical() >= 16 || cpu.flags() != 0) throw new IllegalArgumentException("Production topology is restricted, allocated or unavailable");
            logical.set(cpu.logical()); cores.merge(cpu.core(), 1, Integer::sum);
        }
        // Sixteen distinct logical numbers spread over eight physical cores with two each form
        // eight complete pairs.
        if (logical.cardinality() != 16 || cores.size() != 8 || cores.values().stream().anyMatch(v -> v != 2))
            throw new IllegalArgumentException("Production option requires eight complete SMT pairs");
        return select(topology, 3);
    }
    static CpuSetPlan select(java.util.List<Cpu> topology, int requestedPhysicalCore) {
        if (topology.isEmpty() || requestedPhysicalCore < 0) throw new IllegalArgumentException("Missing CPU topology/core ordinal");
        var ids = new java.util.HashSet<Integer>(); var logicalIds = new java.util.HashSet<Integer>();
        var cores = new java.util.TreeMap<Integer, java.util.List<Cpu>>();
        // The first processor's efficiency class becomes the value every other processor must
        // match.
        int expectedEfficiency = topology.getFirst().efficiency();
        for (var cpu : topology) {
            if (cpu.group() != 0 || cpu.efficiency() != expectedEfficiency) throw new IllegalArgumentException("Experiment requires one homogeneous processor group");
            // && binds tighter than ||, so this rejects flag bit 1, or flag bit 2 when bit 4 is
            // not also set.
            if ((cpu.flags() & 1) != 0 || (cpu.flags() & 2) != 0 && (cpu.flags() & 4) == 0)
                throw new IllegalArgumentException("Parked or foreign-allocated CPU set");
            if (!ids.add(cpu.id()) || !logicalIds.add(cpu.logical()))
                throw new IllegalArgumentException("Duplicate CPU set/logical processor");
            cores.computeIfAbsent(cpu.core(), unused -> new java.util.ArrayList<>()).add(cpu);
        }
        var ordered = new java.util.ArrayList<>(cores.values());
        // Core ordinals follow the lowest logical number; for pairs 0-1, 2-3, 4-5 and 6-7, ordinal
        // 3 is the core holding logical 6 and 7.
        ordered.sort(java.util.Comparator.comparingInt(core -> core.stream().mapToInt(Cpu::logical).min().orElseThrow()));
        // At least two physical cores are required, so the background set can never be empty.
        if (requestedPhysicalCore >= ordered.size() || ordered.size() < 2)
            throw new IllegalArgumentException("Requested physical core is unavailable");
        var selected = ordered.get(requestedPhysicalCore); selected.sort(java.util.Comparator.comparingInt(Cpu::logical));
        if (selected.size() != 2) throw new IllegalArgumentException("Requested core does not expose exactly two SMT siblings");
        int core = selected.getFirst().core();
        int[] render = selected.stream().mapToInt(Cpu::id).toArray();
        // Background gets every processor outside the chosen core, sorted by logical number, as
        // set ids.
        int[] background = topology.stream().filter(cpu -> cpu.core() != core).sorted(java.util.Comparator.comparingInt(Cpu::logical)).mapToInt(Cpu::id).toArray();
        // Records the render core's logical numbers in ascending order.
        return new CpuSetPlan(render, background, selected.stream().mapToInt(Cpu::logical).toArray());
    }
}
