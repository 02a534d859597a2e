/*
 * Holds a rock composition as fractions over the nine Element values, normalized on construction
 * to sum to 1, which every other method relies on. mix and load go back through the constructor.
 * sample draws one element by cumulative fraction, and save writes one double per element name.
 */
package com.obrolio.stellarascent.universe;

import java.util.Arrays;

import net.minecraft.nbt.CompoundTag;

public final class ImpactMaterial {
    public enum Element { ROCK, IRON, COPPER, GOLD, DIAMOND, REDSTONE, LAPIS, EMERALD, ICE }
    private final double[] fractions;

    public ImpactMaterial(double... fractions) {
        if (fractions.length != Element.values().length)
            throw new IllegalArgumentException("Material count");
        double sum = 0.0;
        for (double v : fractions)
            if (!Double.isFinite(v) || v < 0.0) throw new IllegalArgumentException("Material fraction");
            else sum += v;
        if (sum <= 0.0 || !Double.isFinite(sum)) throw new IllegalArgumentException("Empty/nonfinite material");
        this.fractions = Arrays.copyOf(fractions, fractions.length);
        // Normalization turns (2, 1, 0, ...) into (2/3, 1/3, 0, ...).
        for (int i = 0; i < this.fractions.length; i++) this.fractions[i] /= sum;
    }

    public static ImpactMaterial rock() { return new ImpactMaterial(1.0, 0, 0, 0, 0, 0, 0, 0, 0); }
    public static ImpactMaterial estimate(UniverseCatalog.BodySpec spec) {
        PlanetEnvironment p = PlanetEnvironment.of(spec);
        if (spec.kind() == UniverseCatalog.Kind.STAR) return rock();
        // Rock and the trace amounts sum to 1.02647. A glacial body adds 0.30 ice, which after
        // normalizing is about 0.226, above color's 0.20 ice threshold.
        return new ImpactMaterial(1.0, 0.012, 0.008, 0.001, 0.00035,
                0.004, 0.001, 0.00012,
                p.geology() == PlanetEnvironment.Geology.GLACIAL ? 0.30 : 0.0);
    }

    public double fraction(Element e) { return fractions[e.ordinal()]; }
    public ImpactMaterial mix(ImpactMaterial other, double own, double incoming) {
        double[] next = new double[fractions.length];
        for (int i = 0; i < next.length; i++)
            next[i] = fractions[i] * own + other.fractions[i] * incoming;
        return new ImpactMaterial(next);
    }
    public Element sample(long seed) {
        // The top 53 bits scaled by 2^-53 give a double in [0, 1).
        double r = (ProceduralUniverse.mix(seed) >>> 11) * 0x1.0p-53;
        // Subtracting the fractions walks the cumulative sum; ROCK covers the case where rounding
        // leaves r just above zero.
        for (Element e : Element.values()) { r -= fraction(e); if (r <= 0) return e; }
        return Element.ROCK;
    }
    public int color() {
        return fraction(Element.ICE) > 0.20 ? 0xAEC7D1 :
                fraction(Element.IRON) > 0.20 ? 0xA78062 : 0x968A7C;
    }
    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        for (Element e : Element.values()) t.putDouble(e.name(), fraction(e));
        return t;
    }
    public static ImpactMaterial load(CompoundTag t) {
        double[] f = new double[Element.values().length];
        for (Element e : Element.values()) f[e.ordinal()] = t.getDouble(e.name());
        // A tag whose fractions are all zero fails the constructor's empty check.
        return new ImpactMaterial(f);
    }
}
