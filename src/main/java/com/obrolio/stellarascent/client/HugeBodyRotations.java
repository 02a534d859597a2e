/*
 * Keeps, for each planet, the spin timeline received from the server for one system and answers
 * orientation queries from it. receive fills the map, orientation reads it when the client Huge
 * world is enabled, and reset clears it. Every result passes through
 * HugeStaffClient.previewRotation.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.HugeSpinPacket;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseFrames;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.huge.SpinTimeline;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import org.joml.Quaterniond;

/** Client mirror of Huge-system body spin timelines, falling back to the catalogue rotation. */
public final class HugeBodyRotations {
    /**
     * System id of the stored timelines; -1 means none has been received yet.
     */
    private static int system = -1;
    private static final Int2ObjectOpenHashMap<SpinTimeline> states = new Int2ObjectOpenHashMap<>();

    public static void receive(HugeSpinPacket packet) {
        // A packet for another system discards all stored timelines before its samples are added.
        if (system != packet.system()) {
            system = packet.system();
            states.clear();
        }
        for (HugeSpinPacket.Sample sample : packet.samples()) {
            // Samples for unknown planets, or for planets of a different system, are skipped.
            if (!UniverseRegistry.valid(sample.planet())
                    || UniverseRegistry.entry(sample.planet()).system() != packet.system()) continue;
            states.computeIfAbsent(sample.planet(), ignored -> new SpinTimeline()).accept(sample.spin());
        }
    }

    public static Quaterniond orientation(int planet, double tick) {
        // Without a stored timeline, or when the Huge world is not enabled, the catalogue rotation
        // at tick is used instead.
        SpinTimeline timeline = ClientHugeWorld.enabled() ? states.get(planet) : null;
        return HugeStaffClient.previewRotation(planet, timeline == null
                ? UniverseFrames.surfaceToCosmic(planet, tick) : timeline.at(tick));
    }

    /** Bodies without a registry entry use the catalogue rotation directly. */
    public static Quaterniond orientation(UniverseCatalog.SystemSpec spec, int body, double tick) {
        UniverseRegistry.Entry entry = UniverseRegistry.find(spec.id(), body);
        return entry == null ? UniverseFrames.surfaceToCosmic(spec, body, tick)
                : orientation(entry.planet(), tick);
    }

    public static void reset() {
        system = -1;
        states.clear();
    }

    private HugeBodyRotations() {
    }
}
