/*
 * Turns a FloraGenome into a list of oriented boxes (Part) and, optionally, Bone ranges that group
 * the boxes of single leaves and flowers. assemble() runs a Builder in three stages: the body
 * chosen by the genome's form (or a grass cross), then trait ornaments, then animal-hybrid
 * features. supplements() runs only the last two stages. Every shape ends in box(); beam(),
 * stem(), leaf(), flower(), ring() and bulb() only work out centres, sizes and angles. Bones store
 * [first, end) indexes into the shared parts list, so parts must be appended in order while an
 * organ is built, and the organDepth counter decides which organ call owns a range.
 */
package com.obrolio.stellarascent.world.flora;

import com.obrolio.stellarascent.world.flora.FloraGenome.Form;
import com.obrolio.stellarascent.world.flora.FloraGenome.Trait;
import com.obrolio.stellarascent.world.genetics.BotanicalInheritance;
import com.obrolio.stellarascent.world.genetics.VanillaGenes;
import com.obrolio.stellarascent.world.huge.AlienOrnaments;
import com.obrolio.stellarascent.world.huge.AlienTraits;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.SplittableRandom;

import net.minecraft.nbt.CompoundTag;

/**
 * Static entry points only. Each call makes its own Builder, so calls share no state.
 */
public final class FloraMesh {
    /**
     * One box: centre (x, y, z), extents w, h, d, two angles in radians and an integer material
     * slot. Beams lay their length along h. modelRotation() turns yaw and lean into the three
     * angles for a given generation.
     */
    public record Part(float x, float y, float z, float w, float h, float d, float yaw, float lean, int material) {}

    /**
     * Returns {X, Y, Z} angles for a part. Before generation 2 the stored pair is used as is;
     * later generations re-express it as Euler angles.
     */
    public static float[] modelRotation(Part p, int generation) {
        // Pass-through layout is {0, yaw, lean}, so yaw acts as Y and lean as Z.
        if (generation < 2) return new float[]{0f, p.yaw(), p.lean()};
        // Gen 2+ parts: the yaw/lean pair is converted into X/Y/Z Euler angles.
        double sy = Math.sin(p.yaw()), cy = Math.cos(p.yaw());
        double sz = Math.sin(p.lean()), cz = Math.cos(p.lean());
        // Y = asin(sin yaw · cos lean). The clamp keeps rounding from pushing the argument past
        // ±1, where asin would give NaN.
        double y = Math.asin(Math.clamp(sy * cz, -1, 1));
        // When cos(Y) is near zero, X and Z can no longer be told apart, so X is pinned to 0 and
        // all the remaining turn goes into Z. Example: yaw π/2, lean 0 gives Y = π/2 and Z =
        // atan2(0, 1) = 0, which is {0, π/2, 0}, the same as the pass-through.
        if (Math.abs(Math.cos(y)) < 1.0e-6) return new float[]{0f, (float) y, (float) Math.atan2(cy * sz, cz)};
        // General case. Example: yaw 0, lean θ gives Y = 0, X = atan2(0, 1) = 0 and Z = atan2(sin
        // θ, cos θ) = θ, so a pure lean stays a pure Z turn.
        return new float[]{(float) Math.atan2(sy * sz, cy), (float) y, (float) Math.atan2(sz, cy * cz)};
    }
    /**
     * Marks parts[first, end) as one movable organ pivoting at (x, y, z). end is exclusive because
     * it is read as parts.size() after the organ is finished. flower tells flowers from leaves.
     */
    public record Bone(int first, int end, float x, float y, float z, boolean flower) {}
    /**
     * Result pair. assemble() and supplements() fill it with List.copyOf copies, which cannot be
     * modified.
     */
    public record Assembly(List<Part> parts, List<Bone> bones) {}

    /**
     * Same as assemble() but drops the bones.
     */
    public static List<Part> build(FloraGenome g) {
        return assemble(g).parts();
    }

    /**
     * grow() builds the body and calls traits() itself; animal() then adds features on top.
     * Because of this order, the trait anchor and the thorn search in traits() only see body and
     * trait parts, never animal parts.
     */
    public static Assembly assemble(FloraGenome g) {
        Builder b = new Builder(g);
        b.grow();
        b.animal();
        return new Assembly(List.copyOf(b.parts), List.copyOf(b.bones));
    }

    /**
     * Builds the trait and animal stages without a body. The parts list is empty when newTraits()
     * runs, so its anchor falls back to the origin, and late-generation thorns can only attach to
     * parts the earlier traits added.
     */
    public static Assembly supplements(FloraGenome g) {
        Builder b = new Builder(g);
        b.traits();
        b.animal();
        return new Assembly(List.copyOf(b.parts), List.copyOf(b.bones));
    }

    /**
     * Holds the growing parts and bones lists and the derived scale. Every method appends in call
     * order, which the Bone index ranges depend on.
     */
    private static final class Builder {
        final FloraGenome g;
        /**
         * Only some forms draw from it. The number and order of nextDouble calls decide every
         * later draw, so adding or moving a draw changes all later random shapes for the same
         * seed.
         */
        final SplittableRandom r;
        final List<Part> parts = new ArrayList<>();
        final List<Bone> bones = new ArrayList<>();
        /**
         * Nesting depth of leaf/flower calls. Only a call made at depth 0 records a bone. Petals
         * built as leaves inside a flower, and organs wrapped by a manual increment in grow(),
         * therefore fold into the enclosing bone.
         */
        int organDepth;
        /**
         * H is the vertical scale and R the horizontal reach, in Part coordinate units. Most
         * shapes are placed as fractions of these two values.
         */
        final double H, R;

        Builder(FloraGenome g) {
            this.g = g;
            // The genome seed is XORed with a fixed constant before seeding. Changing the constant
            // changes every random draw.
            this.r = new SplittableRandom(g.seed() ^ 0x504554414CL);
            // Example: height 1.5 gives H = 24.
            H = g.height() * 16;
            // The reach factor is 19 for CANOPY, 20 for GIANT_RHUBARB and 12 otherwise. Example:
            // spread 1.0 on a CANOPY gives R = 19, on a FERN R = 12.
            R = g.spread() * (g.form() == Form.CANOPY ? 19 : g.form() == Form.GIANT_RHUBARB ? 20 : 12);
        }

        /**
         * The only place parts are appended; every value is narrowed to float here.
         */
        void box(double x, double y, double z, double w, double h, double d, double yaw, double lean, int m) {
            parts.add(new Part((float) x, (float) y, (float) z, (float) w, (float) h, (float) d, (float) yaw,
                    (float) lean, m));
        }

        /** One oriented box spanning two endpoints; degenerate spans are skipped. */
        void beam(double x0, double y0, double z0, double x1, double y1, double z1, double width, int m) {
            // Span vector and its length. Example: (0,0,0) to (3,4,0) gives len 5.
            double dx = x1 - x0, dy = y1 - y0, dz = z1 - z0, len = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Skipping near-zero spans also keeps dy / len below from dividing by zero.
            if (len < 1.0e-3) return;
            // The box sits at the midpoint with h along the span, 0.2 longer so chained beams
            // overlap at joints. yaw = atan2(-dz, dx) turns it in the horizontal plane and lean =
            // -acos(dy/len) tilts it off vertical. A vertical span gets lean 0; a horizontal span
            // along +x gets yaw 0 and lean -π/2.
            box((x0 + x1) / 2, (y0 + y1) / 2, (z0 + z1) / 2, width, len + 0.2, width,
                    Math.atan2(-dz, dx), -Math.acos(Math.clamp(dy / len, -1, 1)), m);
        }

        /**
         * Upright trunk of height h from (x, 0, z), material 0. It sways sideways by curl ·
         * sin(3y/H), so a curl of 0 gives a straight trunk.
         */
        void stem(double x, double z, double h, double thickness) {
            if (g.generation() >= 2) {
                // Gen 2+ stems are chains of 2-unit beams.
                for (double y = 0; y < h; y += 2) {
                    // The last beam is cut off at h. Example: h = 5 gives spans 0–2, 2–4 and 4–5.
                    // If h is 0 or less, no parts are added.
                    double end = Math.min(h, y + 2);
                    beam(x + g.curl() * Math.sin(y / H * 3), y, z,
                            x + g.curl() * Math.sin(end / H * 3), end, z, thickness, 0);
                }
                return;
            }
            // Older generations stack unrotated boxes up to 4 tall. Example: h = 10 gives heights
            // 4, 4 and 2 centred at 2, 6 and 9, each shifted by the sway at its bottom y.
            for (double y = 0; y < h; y += 4) {
                double a = Math.min(4, h - y);
                box(x + g.curl() * Math.sin(y / H * 3), y + a / 2, z, thickness, a, thickness, 0, 0, 0);
            }
        }

        /**
         * One leaf from base (x, y, z) pointing along (sin a, cos a) in the horizontal plane. It
         * is also used for petals (material 2) and for other materials.
         */
        void leaf(double x, double y, double z, double a, double length, int m) {
            int start = parts.size();
            // Post-increment: outer is true only when no other leaf or flower is being built.
            boolean outer = organDepth++ == 0;
            leafGeometry(x, y, z, a, length, m);
            organDepth--;
            // In generation 3 and later, a top-level leaf gets its own bone covering every part
            // its geometry added, pivoting at the base.
            if (outer && g.generation() >= 3) bones.add(new Bone(start, parts.size(), (float) x, (float) y, (float) z,
                    false));
        }

        void leafGeometry(double x, double y, double z, double a, double length, int m) {
            // Only foliage (material 1) whose inherited Leaves source ends in ":dandelion" takes
            // this path, and it does so in every generation.
            if (m == 1 && g.botanical().source("Leaves").endsWith(":dandelion")) {
                beam(x, y, z, x + Math.sin(a) * length, y + 0.7, z + Math.cos(a) * length, 0.32, 0);
                for (int i = 0; i < 5; i++) {
                    // t runs from 1/6 to 5/6. Blade width length · 0.27 · sin(tπ) peaks at t = 0.5
                    // (i = 2) with 0.27 · length.
                    double t = (i + 1) / 6.0;
                    double xx = x + Math.sin(a) * length * t, zz = z + Math.cos(a) * length * t;
                    double w = length * 0.27 * Math.sin(t * Math.PI);
                    // (cos a, -sin a) is perpendicular to the leaf direction, so the two blades
                    // sit on either side of the midrib, angled ±0.55 rad and rising 0.7 · t.
                    for (int side : new int[]{-1, 1}) box(xx + Math.cos(a) * w * side * 0.45, y + 0.7 * t,
                            zz - Math.sin(a) * w * side * 0.45, w, 0.4, length * 0.23,
                            a + side * 0.55, 0, 1);
                }
                return;
            }
            // Generation 2 and later use modernLeaf(); everything below is the older lobed layout.
            if (g.generation() >= 2) {
                modernLeaf(x, y, z, a, length, m);
                return;
            }
            // Old lobe count: always 2 for FERN, otherwise 3 + leafShape % 3. Example: leafShape 4
            // gives 4 lobes.
            int lobes = g.form() == Form.FERN ? 2 : 3 + g.leafShape() % 3;
            // Leaf shapes below 3 are narrow (0.28 · length); the rest are broad (0.52 · length).
            double breadth = (g.leafShape() < 3 ? .28 : .52) * length;
            for (int i = 0; i < lobes; i++) {
                // Lobe centres sit at t = (i + 0.5) / lobes, e.g. 0.125, 0.375, 0.625 and 0.875
                // for 4 lobes. Width and lift both follow sin(tπ), so the middle lobes are widest
                // and highest.
                double t = (i + .5) / lobes, dist = t * length, w = Math.sin(t * Math.PI) * breadth;
                // Lobes are length/lobes + 0.3 deep, so neighbours overlap. Their thickness grows
                // by 0.11 per leafShape step.
                box(x + Math.sin(a) * dist, y + Math.sin(t * Math.PI) * length * 0.18, z + Math.cos(a) * dist,
                        w, 0.6 + g.leafShape() * 0.11, length / lobes + .3, a, 0, m);
            }
        }

        /**
         * Same bone bookkeeping as leaf(), with the flower flag set.
         */
        void flower(double x, double y, double z, double size) {
            // Non-flowering inherited taxa grow no flowers.
            if (BotanicalInheritance.nonFloweringNative(g.botanical())) return;
            // The early return above happens before start is read, so a suppressed flower adds
            // neither parts nor a bone.
            int start = parts.size();
            boolean outer = organDepth++ == 0;
            flowerGeometry(x, y, z, size);
            organDepth--;
            if (outer && g.generation() >= 3) bones.add(new Bone(start, parts.size(), (float) x, (float) y, (float) z,
                    true));
        }

        /**
         * Seven spokes fan out at (n−3)·π/5, from −108° to +108° around angle 0. Each spoke is a
         * beam plus a material-2 blade at its tip, and a material-3 upright runs through the
         * centre.
         */
        void hood(double x, double y, double z, double size) {
            for (int n = 0; n < 7; n++) {
                double a = (n - 3) * Math.PI / 5;
                double xx = x + Math.sin(a) * size * 0.55, zz = z + Math.cos(a) * size * 0.55;
                beam(x, y, z, xx, y + size * 0.7, zz, 0.4, 2);
                box(xx, y + size * 0.7, zz, size * 0.55, size * 0.9, 0.45, a, 0, 2);
            }
            beam(x, y, z, x, y + size * 0.95, z, 0.55, 3);
        }

        /**
         * Order of choice: hood when the trait is set, then the native CALLA spadix, then an
         * inherited flower, then a small or full native flower.
         */
        void flowerGeometry(double x, double y, double z, double size) {
            // The hood does not return, so the flower chosen below is drawn as well.
            if (g.has(Trait.HOODED_BLOOM)) hood(x, y, z, size);
            // A CALLA with no inherited taxon is a hood plus a slim bulb spadix. The inner check
            // keeps the hood from being built twice when the trait already drew one.
            if (g.form() == Form.CALLA && g.botanical().empty()) {
                if (!g.has(Trait.HOODED_BLOOM)) hood(x, y, z, size);
                bulb(x, y, z, size * .11, size * .9, 3);
                return;
            }
            if (!g.botanical().empty()) {
                // Inherited taxa get their own petal, stamen and receptacle layout.
                inheritedFlower(x, y, z, size);
                return;
            }
            // Small native blooms (size below 2.6) get a flat centre and four fixed petals at 90°
            // steps instead of leaf petals.
            if (size < 2.6) {
                box(x, y, z, size * .7, 1, size * .7, 0, 0, 3);
                for (int i = 0; i < 4; i++) {
                    double a = i * Math.PI / 2;
                    box(x + Math.sin(a) * size * .65, y, z + Math.cos(a) * size * .65, size * .65, .55,
                            size * .85, a, 0, 2);
                }
                return;
            }
            // Double blooms add a second ring of leaf petals, raised by 1 and turned half a step.
            // Example: with 5 petals the main ring is at 0°, 72° and so on, and this ring at 36°,
            // 108° and so on. These leaves are nested inside flower(), so they get no bones of
            // their own.
            if (g.has(Trait.DOUBLE_BLOOM)) for (int n = 0; n < g.petals(); n++)
                leaf(x, y + 1, z, (n + .5) * Math.PI * 2 / g.petals(), size * .58, 2);
            box(x, y, z, size * .65, 1.4, size * .65, 0, 0, 3);
            for (int i = 0; i < g.petals(); i++) {
                double a = i * Math.PI * 2 / g.petals();
                // Petals are whole leaves with material 2. This skips every material-1-only branch
                // of leafGeometry and modernLeaf, so only the generation and leafShape rules shape
                // them.
                leaf(x, y, z, a, size, 2);
            }
            // Three stamens in a row along x at −0.8, 0 and 0.8.
            for (int i = 0; i < 3; i++) box(x + (i - 1) * .8, y + 1.2, z, .45, 2, .45, 0, 0, 3);
        }

        /**
         * Flower built from the inherited petal and centre sources: receptacle, petals, an optional
         * second petal ring, anthers for simple flowers and a spiral disc of florets.
         */
        void inheritedFlower(double x, double y, double z, double size) {
            String petal = g.botanical().source("Petals");
            String centre = g.botanical().source("Centre");
            // Poppy-like is checked first, so a source that matches both tests counts as
            // poppy-like.
            boolean poppyLike = petal.endsWith(":poppy") || petal.contains("tulip") || petal.contains("rose");
            boolean dandelion = petal.endsWith(":dandelion");
            // Petal count is 4 for poppy-like, 16 for dandelion, and otherwise the genome count
            // clamped to 5..12. Example: 3 becomes 5 and 20 becomes 12.
            int petals = poppyLike ? 4 : dandelion ? 16 : Math.clamp(g.petals(), 5, 12);
            // Phase comes from the low five bits of the seed: 0 to 31π/32 in steps of π/32. It
            // turns petals, the inner ring, the anthers and the disc together.
            double phase = (g.seed() & 31) * Math.PI / 32;
            box(x, y - 0.3, z, size * .7, 0.8, size * .7, 0, 0, 1); // receptacle/ovary

            for (int i = 0; i < petals; i++) {
                // radial = sin a and tangent = cos a are the petal's x and z direction. This is
                // the same (sin, cos) convention the leaves use.
                double a = phase + i * Math.PI * 2 / petals, radial = Math.sin(a), tangent = Math.cos(a);
                if (poppyLike) {
                    // Poppy-like petals: a rib plus two overlapping blades.
                    beam(x + radial * size * .12, y, z + tangent * size * .12, x + radial * size * .65,
                            y + size * .36, z + tangent * size * .65, .55, 2);
                    // The inner blade, tilted −0.08, and a narrower outer blade overlap along the
                    // rib, which runs from 0.12 to 0.65 of size.
                    box(x + radial * size * .62, y + size * .30, z + tangent * size * .62, size * .92,
                            .65, size * .67, a, -0.08, 2);
                    box(x + radial * size * .80, y + size * .40, z + tangent * size * .80, size * .78,
                            .60, size * .36, a, 0, 2);
                } else {
                    // Two stacked blades per petal.
                    for (int tier = 0; tier < 2; tier++) {
                        // Tiers sit at 0.40 and 0.70 of size outward, each 0.22 higher. Blades
                        // narrow to 0.14 · size above 12 petals, which here only the 16-petal
                        // dandelion reaches.
                        double t = 0.40 + tier * .30;
                        box(x + radial * size * t, y + 0.25 + tier * .22, z + tangent * size * t,
                                size * (petals > 12 ? .14 : .40), .45, size * .65, a, 0, 2);
                    }
                }
            }

            // Double blooms add 8 inner blades at 45° steps, offset by 22.5° from the phase, 1.3
            // above the base.
            if (g.has(Trait.DOUBLE_BLOOM)) for (int n = 0; n < 8; n++) {
                double a = phase + (n + .5) * Math.PI / 4;
                box(x + Math.sin(a) * size * .35, y + 1.3, z + Math.cos(a) * size * .35,
                        size * .40, .50, size * .55, a, 0, 2);
            }

            boolean compound = centre.endsWith(":dandelion") || centre.contains("sunflower")
                    || centre.contains("daisy");
            // Simple centres get four anthers at 90° steps; compound heads skip them.
            if (!compound) for (int n = 0; n < 4; n++) {
                double a = phase + n * Math.PI / 2;
                box(x + Math.sin(a) * size * .31, y + .8, z + Math.cos(a) * size * .31,
                        size * .44, .60, size * .45, a, 0, 8); // simple-flower anthers
            }
            // Compound heads get a wider disc: 0.42 · size instead of 0.27 · size.
            double radius = size * (compound ? .42 : .27);
            box(x, y + .65, z, radius * 1.4, .60, radius * 1.4, 0, 0, 9); // disc/cushion
            int centerCount = compound ? 20 : 8;
            for (int n = 0; n < centerCount; n++) {
                // Golden-angle spiral of florets.
                double a = n * 2.399963, rr = radius * Math.sqrt((n + .5) / centerCount);
                // Heights cycle +0, +0.12, +0.24 by n % 3. Compound florets use material 8 on a
                // material-9 disc; simple ones use the reverse.
                box(x + Math.sin(a) * rr, y + .85 + (n % 3) * .12, z + Math.cos(a) * rr,
                        compound ? .45 : .32, compound ? .80 : .40, compound ? .45 : .32,
                        a, 0, compound ? 8 : 9);
            }
        }

        /**
         * Rosette of g.branches() foliage leaves at the axis, evenly spaced. Zero branches adds
         * nothing.
         */
        void crown(double y, double size) {
            for (int i = 0; i < g.branches(); i++)
                leaf(0, y, 0, i * Math.PI * 2 / g.branches(), size, 1);
        }

        /**
         * Checks run in order. Fenestrated returns; waxy ribs fall through; the animal canopy
         * blade returns; serrated returns; otherwise the blade is built from arched lobes.
         */
        void modernLeaf(double x, double y, double z, double a, double length, int m) {
            // Fenestrated leaves: one midrib with paired side ribs, each carrying a lobe.
            if (m == 1 && g.has(Trait.FENESTRATED_LEAVES)) {
                beam(x, y, z, x + Math.sin(a) * length, y + length * 0.12, z + Math.cos(a) * length, 0.30, 0);
                for (int n = 0; n < 5; n++) for (int side : new int[]{-1, 1}) {
                    // t runs from 1/6 to 5/6. Side ribs reach sin(tπ) · 0.35 · length sideways
                    // through (cos a, −sin a) and follow the midrib's rise of 0.12 · length · t.
                    // The lobe boxes sit 0.65 of the way out along each rib.
                    double t = (n + 1) / 6.0;
                    double xx = x + Math.sin(a) * length * t, zz = z + Math.cos(a) * length * t;
                    double width = Math.sin(t * Math.PI) * length * 0.35;
                    beam(xx, y + length * 0.12 * t, zz,
                            xx + Math.cos(a) * width * side, y + length * 0.12 * t + 0.40,
                            zz - Math.sin(a) * width * side, 0.50, 1);
                    box(xx + Math.cos(a) * width * side * 0.65, y + length * 0.12 * t + 0.30,
                            zz - Math.sin(a) * width * side * 0.65, width * 0.85, 0.50,
                            length * 0.12, a, 0, 1);
                }
                return;
            }
            // Waxy leaves add two short axial ribs before the regular blade.
            if (m == 1 && g.has(Trait.WAXY_LEAVES)) for (int side : new int[]{-1, 1})
                beam(x, y, z,
                        x + Math.sin(a) * length * 0.8 + Math.cos(a) * length * 0.15 * side,
                        y + length * 0.12,
                        z + Math.cos(a) * length * 0.8 - Math.sin(a) * length * 0.15 * side,
                        0.25, 3);
            // Animal-hybrid canopy leaves: a raised midrib with three tiered blades.
            if (!g.animal().empty() && g.form() == Form.CANOPY && m == 1) {
                beam(x, y, z, x + Math.sin(a) * length, y + length * .12 + 1.4,
                        z + Math.cos(a) * length, .35, 0);
                // leafShape below 8 gives a breadth of 0.35 · length, otherwise 0.65 · length.
                double broad = g.leafShape() < 8 ? .35 : .65;
                for (int tier = 0; tier < 3; tier++) {
                    double t = .28 + tier * .24;
                    // Tiers sit at 0.28, 0.52 and 0.76 of length, each 0.7 higher. The middle tier
                    // uses the full breadth and the outer two use 75% of it.
                    double w = length * (tier == 1 ? broad : broad * .75);
                    box(x + Math.sin(a) * t * length, y + length * .12 + tier * .7,
                            z + Math.cos(a) * t * length, w, Math.max(1, length * .17),
                            length * .45, a, 0, m);
                }
                return;
            }
            // Serrated leaves shorter than 2.5 fall through to the arched lobes.
            if (g.has(Trait.SERRATED_LEAVES) && m == 1 && length >= 2.5) {
                // A toothed blade: one spine with alternately angled segments.
                beam(x, y, z, x + Math.sin(a) * length, y + .6, z + Math.cos(a) * length, .22, 0);
                for (int n = 0; n < 4; n++) {
                    double t = (n + .5) / 4.0;
                    double ww = Math.sin(t * Math.PI) * length * .4;
                    box(x + Math.sin(a) * t * length, y + .6 * t, z + Math.cos(a) * t * length,
                            ww, .4, length * .23, a + (n % 2 == 0 ? .12 : -.12), 0, m);
                }
                return;
            }
            // shape picks the profile and leafShape / 8 (integer division) picks a wider band.
            // Example: leafShape 10 gives shape 2, band 1 and breadth 0.34 · length.
            int shape = g.leafShape() % 8;
            // Leaves shorter than 3 get 2 lobes; otherwise shape 6 gets 6 and every other shape
            // gets 4.
            int lobes = length < 3 ? 2 : (shape == 6 ? 6 : 4);
            double breadth = length * (0.18 + (g.leafShape() / 8) * .16);
            for (int i = 0; i < lobes; i++) {
                // Width profile along the leaf: sine, tapering, rounded, alternating, constant,
                // pointed, alternating again, or peaking near t = 0.4.
                double t = (i + 0.5) / lobes, curve = switch (shape) {
                    case 0 -> Math.sin(t * Math.PI);
                    case 1 -> 1.0 - t * .75;
                    case 2 -> Math.sqrt(Math.sin(t * Math.PI));
                    case 3 -> Math.sin(t * Math.PI) * (0.6 + (i % 2) * .4);
                    case 4 -> .35;
                    case 5 -> Math.sin(t * Math.PI) * Math.sin(t * Math.PI);
                    case 6 -> 0.6 + (i % 2) * 0.4;
                    default -> 1.0 - Math.abs(t - 0.4);
                };
                // Lobe i spans [t0, t1] of the leaf on a sine arch that is highest at mid-length.
                // The box is placed like a beam between the two arch points.
                double t0 = (double) i / lobes, t1 = (double) (i + 1) / lobes;
                // Shape 4 has a constant width of 0.35, so its arch is raised twice as high (0.35
                // · length instead of 0.17 · length).
                double rise = length * (shape == 4 ? .35 : .17);
                double x0 = x + Math.sin(a) * t0 * length, z0 = z + Math.cos(a) * t0 * length;
                double y0 = y + Math.sin(t0 * Math.PI) * rise;
                double x1 = x + Math.sin(a) * t1 * length, z1 = z + Math.cos(a) * t1 * length;
                double y1 = y + Math.sin(t1 * Math.PI) * rise;
                double dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
                double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // Uses the same orientation rule as beam(), with 0.25 of overlap instead of 0.2. d
                // carries the blade width max(0.3, curve · breadth), and w grows with the
                // leafShape band.
                box((x0 + x1) / 2, (y0 + y1) / 2, (z0 + z1) / 2, .45 + g.leafShape() / 8 * .12,
                        len + .25, Math.max(.3, curve * breadth), Math.atan2(-dz, dx),
                        -Math.acos(Math.clamp(dy / len, -1, 1)), m);
            }
        }

        /**
         * count ribs around a circle of the given radius at height y.
         */
        void ring(double x, double y, double z, double radius, double thick, int count, int material) {
            // Tangent ribs forming a closed collar.
            for (int i = 0; i < count; i++) {
                double a = i * Math.PI * 2 / count;
                // Each rib sits on the circle turned by a + π/2, which makes it tangential. Its
                // length is the chord 2r · sin(π/count) plus 0.3 · thick of overlap. Example:
                // radius 1.1, 6 ribs, thick 0.6 gives chord 1.1 and length 1.28.
                box(x + Math.sin(a) * radius, y, z + Math.cos(a) * radius,
                        thick, thick, radius * 2 * Math.sin(Math.PI / count) + thick * 0.3,
                        a + Math.PI / 2, 0, material);
            }
        }

        void stalkBloom(double x, double z, double height, double size) {
            // The stalk always starts at the origin, whatever x and z are; only its top moves.
            beam(0, 0, 0, x, height, z, .7, 0);
            flower(x, height, z, size);
        }

        /**
         * Ellipsoid-like stack whose bottom sits at y and whose top is at y + height.
         */
        void bulb(double x, double y, double z, double radius, double height, int material) {
            // An ellipsoid stacked from five unrotated slices.
            for (int i = 0; i < 5; i++) {
                double t = (i + .5) / 5.0;
                // Slice radius is radius · sqrt(1 − ((t − 0.5) · 1.8)²). t = 0.1 gives about 0.69
                // · radius and t = 0.5 the full radius, so end slices never shrink to zero.
                double rr = radius * Math.sqrt(1 - Math.pow((t - .5) * 1.8, 2));
                // Slices are height/5 + 0.1 tall, so neighbours overlap. The first slice reaches
                // down to about y − 0.05.
                box(x, y + height * t, z, rr * 2, height / 5 + .1, rr * 2, 0, 0, material);
            }
        }

        /**
         * Adds creature features when the genome carries animal DNA. It reads head family,
         * covering family and appendage source from the phenotype, and places a head block on the
         * +z side at 0.68 · H.
         */
        void animal() {
            if (g.animal().empty()) return;
            CompoundTag dna = g.animal().dna();
            CompoundTag anatomy = VanillaGenes.phenotype(dna);
            String head = anatomy.getCompound("Head").getString("Family");
            String cover = anatomy.getCompound("Covering").getString("Family");
            String append = anatomy.getCompound("Appendages").getString("Source");
            // Head scale is 0.36 · R clamped to 2..5. Example: R = 12 gives 4.32 and R = 5 gives
            // 2.
            double size = Math.max(2, Math.min(5, R * .36));
            double y = H * .68, z = R * .35;
            box(0, y, z, size * 1.8, size * 1.4, size * 1.3, 0, 0, 4);
            // Alien heads take their eye count from the DNA, clamped to 1..6; spiders get 6 and
            // every other head gets 2.
            int eyes = head.equals("ALIEN") ? Math.clamp(dna.getInt("Eyes"), 1, 6)
                    : head.equals("SPIDER") ? 6 : 2;
            for (int i = 0; i < eyes; i++) {
                // Eyes are centred on x = 0 with 0.5 · size spacing, so two eyes sit at ±0.25 ·
                // size. Each eye is four boxes layered outward in z.
                double xx = (i - (eyes - 1) * .5) * size * .5;
                box(xx, y + size * .18, z + size * .69, size * .29, size * .35, .35, 0, 0, 5);
                box(xx, y + size * .15, z + size * .90, size * .12, size * .22, .14, 0, 0, 6);
                box(xx - size * .035, y + size * .23, z + size * .99, size * .045, size * .05, .05, 0, 0, 5);
                box(xx, y + size * .40, z + size * .71, size * .39, size * .12, .45, 0, 0, 4);
            }
            // Mammal-like heads in this set get a snout box below the face.
            if (Set.of("BOVINE", "PIG", "GOAT", "CANINE", "FELINE", "HORSE", "CAMEL", "HOGLIN", "VILLAGER",
                    "PIGLIN").contains(head))
                box(0, y - size * .30, z + size * .90, size * .85, size * .50, size * .70, 0, 0, 4);
            if (Set.of("BIRD", "PARROT").contains(head))
                box(0, y - size * .20, z + size * .90, size * .55, size * .40, size * .90, 0, 0, 7);
            // Bovine, goat and hoglin heads get 2 horns; alien heads get 0..4 from the DNA.
            // Example: 2 horns rise from x = ±0.5 · size to tips at ±0.65 · size, one size higher.
            int horns = Set.of("BOVINE", "GOAT", "HOGLIN").contains(head) ? 2
                    : head.equals("ALIEN") ? Math.clamp(dna.getInt("Horns"), 0, 4) : 0;
            for (int i = 0; i < horns; i++) beam((i - (horns - 1) * .5) * size, y + size * .60, z,
                    (i - (horns - 1) * .5) * size * 1.3, y + size * 1.60, z, .70, 7);
            // Ears lean outward ±0.25. Rabbit ears are taller (1.6 · size) and sit higher (1.2 ·
            // size).
            if (Set.of("RABBIT", "CANINE", "FELINE", "SHEEP", "BOVINE", "HORSE").contains(head))
                for (int side : new int[]{-1, 1}) box(side * size * .8, y + size * (head.equals("RABBIT") ? 1.2 : .55), z,
                        size * .45, size * (head.equals("RABBIT") ? 1.6 : .65), size * .35, 0, side * .25, 4);
            // Wings are sized by R and H rather than by the head, so they scale with the whole
            // plant.
            if (VanillaGenes.flying(append) || dna.getBoolean("Flying")) for (int side : new int[]{-1, 1})
                box(side * R * .65, H * .65, 0, R * .9, .5, R * .65, side * .2, side * .3, 5);
            // Eight limbs radiate at 45° steps from 0.5 · H down to 0.15 · H, reaching distance R.
            if (Set.of("SQUID", "GHAST", "SPIDER", "SILVERFISH").contains(head)) {
                for (int n = 0; n < 8; n++) {
                    double a = n * Math.PI / 4;
                    beam(0, H * .50, 0, Math.sin(a) * R, H * .15, Math.cos(a) * R, .75, 4);
                }
            }
            // Shelled coverings add a dome around the lower body, 0.55 · R wide and reaching from
            // 0.35 · H to 0.7 · H.
            if (Set.of("TURTLE", "ARMADILLO", "SHULKER", "GUARDIAN").contains(cover))
                bulb(0, H * .35, 0, R * .55, H * .35, 4);
            // Lure: a rod up, a bar forward by size, a drop, and a small bulb hanging at the end.
            if (g.animal().has(AlienTraits.Trait.LURE_FILAMENT)) {
                beam(0, y + size * .5, z, 0, y + size * 1.8, z, .30, 7);
                beam(0, y + size * 1.8, z, 0, y + size * 1.8, z + size, .30, 7);
                beam(0, y + size * 1.8, z + size, 0, y + size * 1.3, z + size, .30, 7);
                bulb(0, y + size * 1.1, z + size, .6, 1.0, 5);
            }
            // For each trait the ornament table supports, a stalk runs from the axis to the head
            // and the trait's cubes are added at 0.6 scale. Cube y is subtracted, so the table's y
            // axis points down here. Materials other than 7 and 3 map to 4.
            for (AlienTraits.Trait trait : g.animal().traits()) if (AlienOrnaments.supports(trait)) {
                beam(0, y, 0, 0, y + size * .7, z, .45, 4);
                for (AlienOrnaments.Cube c : AlienOrnaments.cubes(trait))
                    box(c.x() * .6,
                            y + size * .7 - (c.y() + c.h() / 2.0F) * .6,
                            z + (c.z() + c.d() / 2.0F) * .6, c.w() * .6, c.h() * .6, c.d() * .6, 0, 0,
                            c.material() == 7 ? 7 : c.material() == 3 ? 3 : 4);
            }
            if (g.animal().has(AlienTraits.Trait.FAN_TAIL)) for (int n = 0; n < 7; n++) {
                // Seven rays fan from −0.9 to +0.9 rad behind the head.
                double a = (n - 3) * .30;
                beam(0, y, z - size * .60, Math.sin(a) * size * 1.2,
                        y + Math.cos(a) * size * 1.5, z - size * .85, .65, 7);
            }
            if (g.animal().has(AlienTraits.Trait.PALMATE_FEET)) for (int n = 0; n < 4; n++) {
                double a = n * Math.PI / 2;
                beam(0, .5, 0, Math.sin(a) * R * .4, .5, Math.cos(a) * R * .4, .8, 4);
                // The foot pads are leaves with material 7. In generation 3 and later each one
                // records its own bone, because organDepth is 0 here.
                leaf(Math.sin(a) * R * .4, .5, Math.cos(a) * R * .4, a, size, 7);
            }
            if (g.animal().has(AlienTraits.Trait.EYE_STALKS)) for (int side : new int[]{-1, 1}) {
                double xx = side * size * .65;
                beam(xx, y + size * .65, z, xx, y + size * 1.6, z, .35, 4);
                box(xx, y + size * 1.6, z, size * .4, size * .4, .7, 0, 0, 5);
                box(xx, y + size * 1.6, z + .4, size * .15, size * .22, .2, 0, 0, 6);
            }
            if (g.animal().has(AlienTraits.Trait.FIN_FRINGE)) for (int side : new int[]{-1, 1})
                for (int n = 0; n < 6; n++) {
                    // Fin rays lengthen toward the middle: span = size · (0.25 + 0.6 ·
                    // sin((n+1)π/7)).
                    double span = size * (.25 + Math.sin((n + 1) * Math.PI / 7) * .6);
                    beam(side * size * .85, y, z - size * .5 + n * size * .2,
                            side * (size * .85 + span), y + .3, z - size * .5 + n * size * .2, .35, 7);
                }
            if (g.animal().has(AlienTraits.Trait.HOOKED_CLAWS)) for (int n = 0; n < 4; n++) {
                // Four claws at 90° steps reach 0.55 · R at height 1, then hook down to 0.1.
                double a = n * Math.PI / 2, x = Math.sin(a) * R * .55, zz = Math.cos(a) * R * .55;
                beam(0, 1, 0, x, 1, zz, .6, 7);
                beam(x, 1, zz, x * .95, .1, zz * .95, .5, 7);
            }
            if (g.animal().has(AlienTraits.Trait.DORSAL_SAIL)) for (int n = 0; n < 7; n++) {
                // Sail heights are 1.5 + 3 · sin((n+1)π/8): 2.65 at n = 0, peaking at 4.5 at n =
                // 3.
                double high = 1.5 + Math.sin((n + 1) * Math.PI / 8) * 3;
                box(0, y + size * .7 + high * .5, z - size * .5 + n * size / 7,
                        .4, high + .2, size / 6, 0, 0, 7);
            }
            if (g.animal().has(AlienTraits.Trait.CHEEK_POUCHES)) for (int side : new int[]{-1, 1})
                box(side * size * .85, y, z + size * .6, size * .4, size * .65, size * .5, 0, 0, 4);
            if (g.animal().has(AlienTraits.Trait.WOOLLY)) for (int i = 0; i < 12; i++) {
                // Twelve tufts step 2.4 rad around a 0.5 · R circle while climbing from 0.4 · H to
                // 0.895 · H.
                double a = i * 2.4;
                box(Math.sin(a) * R * .5, H * (.4 + .045 * i), Math.cos(a) * R * .5,
                        size, size * .8, size, 0, 0, 4);
            }
        }

        /**
         * Five fins at 72° steps, each made of five boxes outward to 0.55 · R. Height tapers as
         * 0.3 · H · (1 − t) + 0.5, and each box is centred at half its height so it stands on y =
         * 0. Example: H = 24 gives 6.98 near the trunk and 1.22 at the tip.
         */
        void buttresses() {
            for (int n = 0; n < 5; n++) for (int j = 0; j < 5; j++) {
                double a = n * Math.PI * 2 / 5, t = (j + .5) / 5, dist = R * .55 * t;
                double high = H * .3 * (1 - t) + .5;
                box(Math.sin(a) * dist, high / 2, Math.cos(a) * dist, .8, high,
                        R * .14, a, 0, 0);
            }
        }

        void grow() {
            // Grass crosses grow nine blades, each a ladder of tapering beams.
            if (BotanicalInheritance.grassCross(g.botanical())) {
                for (int n = 0; n < 9; n++) {
                    double a = n * 2.4, x = 0, y = 0, z = 0;
                    for (int j = 1; j <= 5; j++) {
                        // Blade tips reach 0.6 · R. Every third blade (n % 3 == 0) reaches full H
                        // and the rest 0.6 · H. Widths taper from 0.73 at the base to 0.25 at the
                        // tip.
                        double t = j / 5.0, xx = Math.sin(a) * R * t * .6, zz = Math.cos(a) * R * t * .6;
                        double yy = H * t * (n % 3 == 0 ? 1 : .6);
                        beam(x, y, z, xx, yy, zz, .25 + (1 - t) * .6, 1);
                        // Each segment starts where the last one ended, so the blade is one joined
                        // chain.
                        x = xx; y = yy; z = zz;
                    }
                }
                // traits() is called here and the return skips the call after the switch, so
                // traits are built once.
                traits();
                return;
            }
            // Forms without a case fall to default and get only the trait stage.
            switch (g.form()) {
                case FLOWER -> {
                    // Main stem with a leaf crown at 0.3 · H and a flower at the top.
                    stem(0, 0, H, 1); crown(H * .30, R * .75); flower(0, H, 0, R * .62);
                    // leafShape above 4 adds a second stem 0.64 · H tall at x = 0.5 · R with a
                    // smaller flower.
                    if (g.leafShape() > 4) { stem(R * .5, 0, H * .64, .65); flower(R * .5, H * .64, 0, R * .36); }
                }
                case FERN -> {
                    for (int i = 0; i < g.branches(); i++) {
                        // One frond per branch. Each frond has six joined segments on the arch y =
                        // sin(0.75 · tπ) · H, with leaflets at ±1.15 rad that shrink toward the
                        // tip.
                        double a = i * Math.PI * 2 / g.branches(), px = 0, py = 0, pz = 0;
                        for (int j = 1; j < 7; j++) {
                            double t = j / 7.0, x = Math.sin(a) * R * t, z = Math.cos(a) * R * t;
                            double y = Math.sin(t * Math.PI * .75) * H;
                            beam(px, py, pz, x, y, z, .65, 0);
                            px = x; py = y; pz = z;
                            leaf(x, y, z, a + 1.15, R * (1 - t) * .65, 1);
                            leaf(x, y, z, a - 1.15, R * (1 - t) * .65, 1);
                        }
                    }
                }
                case FUNGUS -> {
                    // Cap count is 3 + branches / 3 in integer division; cap 0 is central, full
                    // height and widest.
                    for (int n = 0; n < 3 + g.branches() / 3; n++) {
                        double a = n * 2.4, x = n == 0 ? 0 : Math.sin(a) * R * .6,
                                z = n == 0 ? 0 : Math.cos(a) * R * .6;
                        // The ternary draws a random number only for caps after the first, one
                        // draw per cap, giving heights from 0.35 to 0.75 of H.
                        double h = H * (n == 0 ? 1 : .35 + r.nextDouble() * .4), rad = R * (n == 0 ? .8 : .38);
                        stem(x, z, h, 1.7);
                        for (int i = 0; i < 5; i++) {
                            double rr = rad * Math.sqrt(1 - i / 5.0);
                            // Five cap slices, 0.8 apart, with radius rad · sqrt(1 − i/5). The
                            // bottom slice is material 3 and the rest material 2.
                            box(x, h + i * .8, z, rr * 2, .9, rr * 2, a, 0, i == 0 ? 3 : 2);
                        }
                        // Six material-3 dots under the cap at angles 0 to 5 rad, 0.7 · rad out.
                        for (int i = 0; i < 6; i++) box(x + Math.sin(i) * rad * .7, h - .5, z + Math.cos(i) * rad * .7, .6, 1, .6, 0, 0, 3);
                    }
                }
                case SHRUB -> {
                    for (int n = 0; n < g.branches(); n++) {
                        double a = n * 2.4, x = Math.sin(a) * R * .5, z = Math.cos(a) * R * .5;
                        // One random height per stem, 0.45 to 0.95 of H. Three leaf pairs at
                        // quarter heights point opposite ways, the back one shorter.
                        double h = H * (.45 + r.nextDouble() * .5); stem(x, z, h, 1);
                        for (int j = 1; j <= 3; j++) {
                            leaf(x, h * j / 4, z, a, R * .65, 1);
                            leaf(x, h * j / 4, z, a + Math.PI, R * .5, 1);
                        }
                        flower(x, h, z, R * .22);
                    }
                }
                case CANOPY -> {
                    stem(0, 0, H * .84, 2.2);
                    // branches + 2 limbs at 2.4 rad steps, each with one random top height from
                    // 0.68 to 0.93 of H.
                    for (int n = 0; n < g.branches() + 2; n++) {
                        double a = n * 2.4, y = H * (.68 + .25 * r.nextDouble());
                        double x = Math.sin(a) * R * .5, z = Math.cos(a) * R * .5;
                        beam(0, H * .48, 0, x, y, z, .9, 0);
                        for (int j = 0; j < 3; j++) leaf(x, y, z, a + j * 2.1, R * .63, 1);
                        flower(x, y + 1, z, 1.2);
                    }
                    // The top crown sits at 0.86 · H, just above the trunk top at 0.84 · H.
                    crown(H * .86, R * .62);
                }
                case CACTUS -> {
                    // Three columns in a row, the middle one tallest.
                    for (int n = 0; n < 3; n++) {
                        // Columns at x = −0.55R, 0 and +0.55R; the outer two are 0.55 · H tall.
                        double x = (n - 1) * R * .55, h = n == 1 ? H : H * .55;
                        stem(x, 0, h, 3.4);
                        // Every 3 units up the column, four material-3 spines at 90° steps, 2.4
                        // from the column axis.
                        for (double y = 3; y < h; y += 3) for (int i = 0; i < 4; i++)
                            box(x + Math.sin(i * Math.PI / 2) * 2.4, y,
                                    Math.cos(i * Math.PI / 2) * 2.4, .4, .4, 2,
                                    i * Math.PI / 2, 0, 3);
                        flower(x, h, 0, 2.2);
                    }
                }
                case SPIRAL -> {
                    // Segmented helix: contiguous chords instead of detached one-block steps.
                    if (g.generation() >= 2) {
                        double px = 0, py = 0, pz = 0;
                        for (int n = 0; n <= 32; n++) {
                            // 33 points with t from 0 to 1 make 2 + leafShape % 3 turns, with
                            // radius shrinking from 0.65 · R to 0 at the top. The first beam
                            // starts at the origin.
                            double t = n / 32.0, a = t * (2 + g.leafShape() % 3) * Math.PI * 2;
                            double x = Math.sin(a) * R * (1 - t) * .65, z = Math.cos(a) * R * (1 - t) * .65;
                            beam(px, py, pz, x, H * t + .7, z, 1.2, 0);
                            px = x; py = H * t + .7; pz = z;
                            // A leaf at every fourth point gives 9 leaves.
                            if (n % 4 == 0) leaf(x, py, z, a, R * .45, 1);
                        }
                        // break leaves the case, skipping the older layout below; traits() still
                        // runs after the switch.
                        flower(0, H, 0, 2); break;
                    }
                    for (int n = 0; n < 25; n++) {
                        // Older layout: 25 separate boxes H/22 tall instead of joined chords, with
                        // a leaf at every third step.
                        double t = n / 24.0, a = t * (2 + g.leafShape() % 3) * Math.PI * 2;
                        double x = Math.sin(a) * R * (1 - t) * .65, z = Math.cos(a) * R * (1 - t) * .65;
                        box(x, H * t + .7, z, 1.2, H / 22.0, 1.2, a, 0, 0);
                        if (n % 3 == 0) leaf(x, H * t, z, a, R * .45, 1);
                    }
                    flower(0, H, 0, 2);
                }
                case PITCHER -> {
                    // Crown at height 2, eight staves at 45° steps forming the pitcher wall, rim
                    // blocks at 0.81 · H, a base plate and a material-2 lid leaf pointing toward
                    // −z.
                    crown(2, R);
                    for (int i = 0; i < 8; i++) {
                        double a = i * Math.PI / 4; box(Math.sin(a) * R * .33, H * .43, Math.cos(a) * R * .33, 2, H * .73, 2, a, 0, 1);
                        box(Math.sin(a) * R * .39, H * .81, Math.cos(a) * R * .39, 2.8, 1.4, 2.8, a, 0, 2);
                    }
                    box(0, H * .1, 0, R * .8, 2, R * .8, 0, 0, 3);
                    leaf(0, H * .95, -R * .3, Math.PI, R * .95, 2);
                }
                case FLYTRAP -> {
                    stem(0, 0, H * .55, 1.4); crown(2, R * .8);
                    for (int side : new int[]{-1, 1}) {
                        // Two jaws tilted ±0.45, each with a material-2 inner face and six
                        // material-3 teeth spaced 0.15 · R along z.
                        box(side * R * .28, H * .62, 0, R * .8, 1, R, 0, side * .45, 1);
                        box(side * R * .28, H * .67, 0, R * .6, .4, R * .8, 0, side * .45, 2);
                        for (int n = 0; n < 6; n++)
                            box(side * R * .6, H * .83, (n - 2.5) * R * .15, .45, 2.6, .45, 0, side * .3, 3);
                    }
                }
                case CORAL -> {
                    for (int n = 0; n < g.branches(); n++) {
                        double a = n * 2.4;
                        for (int j = 0; j < 5; j++) {
                            double t = j / 4.0;
                            box(Math.sin(a) * R * t, H * (.12 + t * .7), Math.cos(a) * R * t,
                                    1.5, 3, 1.5, a, .25, 2);
                            // Only the outer three of five joints along a branch carry a flower.
                            if (j > 1) flower(Math.sin(a) * R * t, H * (.12 + t * .7) + 1, Math.cos(a) * R * t, 1.2);
                        }
                    }
                }
                case KELP -> {
                    for (int n = 0; n < 3; n++) {
                        double x = (n - 1) * 2, h = H * (.65 + r.nextDouble() * .35); stem(x, 0, h, .8);
                        // Leaves every 3.5 units; the angle y · 0.55 twists them around the frond
                        // as it rises.
                        for (double y = 3; y < h; y += 3.5) leaf(x, y, 0, y * .55, R * .6, 1);
                    }
                }
                // Stem and crown, then one top leaf per branch with a hanging lamp made of a
                // material-2 box and a material-3 box below it.
                case LANTERN -> { stem(0, 0, H, 1); crown(H * .45, R * .85); for (int n = 0; n < g.branches(); n++) { double a = n * Math.PI * 2 / g.branches(), x = Math.sin(a) * R * .55, z = Math.cos(a) * R * .55; leaf(0, H, 0, a, R * .75, 1); box(x, H - 3, z, 2.8, 4, 2.8, a, 0, 2); box(x, H - 5.2, z, 1.3, 1, 1.3, a, 0, 3); } }
                // Three rosette tiers of g.petals() leaves, shrinking 22% and turning 0.4 rad per
                // tier. The top tier uses material 2, and a stalk bloom rises from the centre.
                case ROSETTE -> { for (int tier = 0; tier < 3; tier++) for (int n = 0; n < g.petals(); n++) leaf(0, 1 + tier * 1.8, 0, n * Math.PI * 2 / g.petals() + tier * .4, R * (1 - tier * .22), tier == 2 ? 2 : 1); stalkBloom(0, 0, H, 2); }
                // Trunk rings every 4 units to 0.85 · H. Then branches + 3 fronds of five joined
                // segments that rise and droop (3 · sin(tπ) − 3t), each node carrying a leaflet
                // pair, plus three hanging bulbs.
                case PALM -> { stem(0, 0, H * .85, 2); for (double y = 3; y < H * .85; y += 4) ring(0, y, 0, 1.1, .6, 6, 3); for (int n = 0; n < g.branches() + 3; n++) { double a = n * Math.PI * 2 / (g.branches() + 3); for (int j = 1; j <= 5; j++) { double t = j / 5.0; double x = Math.sin(a) * R * t, z = Math.cos(a) * R * t; double y = H * .85 + Math.sin(t * Math.PI) * 3 - t * 3; beam(Math.sin(a) * R * (t - .2), H * .85 + Math.sin((t - .2) * Math.PI) * 3 - (t - .2) * 3, Math.cos(a) * R * (t - .2), x, y, z, .5, 0); leaf(x, y, z, a + 1.2, R * (1 - t * .7) * .3, 1); leaf(x, y, z, a - 1.2, R * (1 - t * .7) * .3, 1); } } for (int i = 0; i < 3; i++) bulb(Math.sin(i * 2.1) * 1.8, H * .76, Math.cos(i * 2.1) * 1.8, 1.3, 2, 2); }
                // Three culms of rising height. Every 5 units a node has a material-3 collar and a
                // leaf at angle n · 2 + y.
                case BAMBOO -> { for (int n = 0; n < 3; n++) { double x = (n - 1) * R * .4, z = Math.sin(n * 2) * 2, h = H * (.7 + n * .12); stem(x, z, h, 1.8); for (double y = 4; y < h; y += 5) { box(x, y, z, 2.3, .7, 2.3, 0, 0, 3); leaf(x, y, z, n * 2 + y, R * .6, 1); } } }
                // One random height per reed, then a base leaf, a material-2 bulb near 0.78 · h
                // and a material-3 tip.
                case REED -> { for (int n = 0; n < g.branches(); n++) { double a = n * 2.4, x = Math.sin(a) * R * .4, z = Math.cos(a) * R * .4, h = H * (.65 + r.nextDouble() * .3); stem(x, z, h, .6); leaf(x, h * .25, z, a, R * .9, 1); bulb(x, h * .78, z, 1.1, h * .2, 2); box(x, h + 1, z, .4, 2, .4, 0, 0, 3); } }
                // petals · 2 material-2 spikes flare from the head bulb, each pushed out by a
                // factor of 1.4 toward 0.99 · H.
                case THISTLE -> { stem(0, 0, H * .8, 1.2); crown(H * .25, R * .85); bulb(0, H * .65, 0, R * .35, H * .22, 1); for (int n = 0; n < g.petals() * 2; n++) { double a = n * 2.4, x = Math.sin(a) * R * .35, z = Math.cos(a) * R * .35; beam(x, H * .74, z, x * 1.4, H * .99, z * 1.4, .5, 2); } }
                case ORCHID -> { stem(0, 0, H, 1); crown(1, R * .75); for (int n = 0; n < 3; n++) { double a = n * 2.1, x = Math.sin(a) * R * .3, z = Math.cos(a) * R * .3, y = H * (.55 + n * .2); beam(0, y - 3, 0, x, y, z, .6, 0); for (int j = 0; j < 5; j++) leaf(x, y, z, a + j * 1.257, R * .43, 2); bulb(x, y + .2, z, 1.1, 1.6, 3); leaf(x, y - .8, z, a, R * .33, 3); } }
                case LILY -> { for (int n = 0; n < 3; n++) { double a = n * 2.1, x = Math.sin(a) * R * .4, z = Math.cos(a) * R * .4; stem(x, z, H * .35, .7); for (int j = 0; j < 7; j++) leaf(x, H * .35, z, a + j * .8, R * .54, 1); } stem(0, 0, H * .7, .7); flower(0, H * .7, 0, R * .55); }
                case SUNBURST -> { stem(0, 0, H * .7, 1.3); crown(H * .22, R * .65); double y = H * .76; bulb(0, y, 0, R * .36, 1.8, 3); for (int n = 0; n < g.petals() + 6; n++) leaf(0, y + .3, 0, n * Math.PI * 2 / (g.petals() + 6), R * .9, 2); }
                // Each branch arm ends in a drop, three widening material-2 rings forming a bell,
                // and a material-3 clapper below.
                case HANGING_BELLS -> { stem(0, 0, H, 1); crown(H * .4, R * .7); for (int n = 0; n < g.branches(); n++) { double a = n * 2.4, x = Math.sin(a) * R * .7, z = Math.cos(a) * R * .7; beam(0, H * .75, 0, x, H, z, .6, 0); beam(x, H, z, x, H - 3, z, .5, 0); for (int j = 0; j < 3; j++) ring(x, H - 3 - j, z, 1 + j * .35, .7, 6, 2); box(x, H - 6, z, .6, 2, .6, 0, 0, 3); } }
                // branches + 5 ribs spread evenly from −1.2 to +1.2 rad. z = curl · |x| cups the
                // fan, and each rib carries four upright boxes tilted by −a.
                case FAN -> { stem(0, 0, H * .25, 1); for (int n = 0; n < g.branches() + 5; n++) { double a = -1.2 + n * 2.4 / (g.branches() + 4), x = Math.sin(a) * R, z = g.curl() * Math.abs(x), y = H * .25 + Math.cos(a) * H * .65; beam(0, H * .25, 0, x, y, z, .55, 0); for (int j = 1; j < 5; j++) { double t = j / 4.0; box(x * t, H * .25 + (y - H * .25) * t, z * t, 1.5, H * .17, .5, 0, -a, 1); } } }
                case RIBBON -> { for (int n = 0; n < g.branches(); n++) for (int j = 0; j < 10; j++) { double t = j / 10.0, a = n * 2.4, x = Math.sin(a) * R * t * .6 + Math.sin(t * 6 + n) * 1.2, z = Math.cos(a) * R * t * .6; box(x, H * t + H / 20, z, 1.4, H / 10 + .4, .55, a, .12 * Math.sin(t * 6), j > 7 ? 2 : 1); } }
                // Two random draws per tube, height then radius (1.2 to 2.2). Eight wall boxes, a
                // material-2 rim ring and a material-0 base plate.
                case TUBE_SPONGE -> { for (int n = 0; n < g.branches(); n++) { double a = n * 2.4, x = Math.sin(a) * R * .55, z = Math.cos(a) * R * .55, h = H * (.45 + r.nextDouble() * .5), rr = 1.2 + r.nextDouble(); for (int j = 0; j < 8; j++) { double b = j * Math.PI / 4; box(x + Math.sin(b) * rr, h * .5, z + Math.cos(b) * rr, 1, h, 1, b, 0, 1); } ring(x, h, z, rr, 1.2, 8, 2); box(x, .5, z, rr * 2, 1, rr * 2, 0, 0, 0); } }
                // branches + 3 ribs spread −1.2 to +1.2 rad in the x–y plane (z = 0), each with
                // four pairs of material-1 twigs.
                case SEA_FAN -> { stem(0, 0, H * .25, 1.2); for (int n = 0; n < g.branches() + 3; n++) { double a = -1.2 + n * 2.4 / (g.branches() + 2), x = Math.sin(a) * R, y = H * .22 + Math.cos(a) * H * .7; beam(0, H * .22, 0, x, y, 0, .8, 2); for (int j = 1; j < 5; j++) { double t = j / 5.0, xx = x * t, yy = H * .22 + (y - H * .22) * t; beam(xx, yy, 0, xx + 1.8, yy + 3, 0, .5, 1); beam(xx, yy, 0, xx - 1.8, yy + 3, 0, .5, 1); } } }
                // Tentacles are chains of seven beams thinning from 1.2 − 0.8t, with a material-3
                // tip segment.
                case ANEMONE -> { bulb(0, 0, 0, R * .38, H * .25, 0); for (int n = 0; n < g.branches() + 5; n++) { double a = n * 2.4, px = Math.sin(a) * R * .25, py = H * .2, pz = Math.cos(a) * R * .25; for (int j = 1; j <= 7; j++) { double t = j / 7.0, x = Math.sin(a) * R * (.25 + t * .6), z = Math.cos(a) * R * (.25 + t * .6), y = H * .2 + Math.sin(t * 2) * H * .65; beam(px, py, pz, x, y, z, 1.2 - t * .8, j == 7 ? 3 : 2); px = x; py = y; pz = z; } } }
                case CUSHION -> { for (int n = 0; n < g.branches() + 2; n++) { double a = n * 2.4, x = Math.sin(a) * R * .55, z = Math.cos(a) * R * .55, h = H * (.35 + r.nextDouble() * .3); bulb(x, 0, z, R * .28, h, 1); flower(x, h, z, 1.5); } }
                case BRAIN_FUNGUS -> { bulb(0, 0, 0, R * .7, H * .7, 2); for (int n = 0; n < 6; n++) { double z = (n - 2.5) * R * .22; for (int j = 0; j < 8; j++) { double x = (j - 3.5) * R * .18; box(x, H * .7 + Math.sin(j * .7 + n) * .5, z + Math.sin(j * 1.2 + n) * .5, R * .22, .8, .7, 0, 0, 3); } } }
                // Shelves are spread up the trunk as 0.18 + 0.75 · n / branches of H, three
                // stacked shelves per position, the lowest material 3.
                case SHELF_FUNGUS -> { stem(0, 0, H, 2.2); for (int n = 0; n < g.branches(); n++) { double a = n * 2.4, y = H * (.18 + .75 * n / g.branches()); for (int j = 0; j < 3; j++) { double size = R * (.7 - j * .16); box(Math.sin(a) * size * .5, y + j * .65, Math.cos(a) * size * .5, size * 1.4, .8, size, a, 0, j == 0 ? 3 : 2); } } }
                case STINKHORN -> { stem(0, 0, H * .85, 2.2); bulb(0, H * .65, 0, R * .34, H * .30, 2); for (int n = 0; n < 8; n++) { double a = n * Math.PI / 4; beam(Math.sin(a) * R * .25, H * .76, Math.cos(a) * R * .25, Math.sin(a) * R * .65, H * .24, Math.cos(a) * R * .65, .55, 3); } for (int j = 0; j < 4; j++) ring(0, H * (.30 + j * .12), 0, R * (.60 - j * .095), .5, 8, 3); }
                case PUFFBALL -> { for (int n = 0; n < 4; n++) { double a = n * 2.4, x = n == 0 ? 0 : Math.sin(a) * R * .6, z = n == 0 ? 0 : Math.cos(a) * R * .6, h = H * (n == 0 ? .9 : .48); bulb(x, 0, z, R * (n == 0 ? .5 : .25), h, 2); ring(x, h, z, .65, .5, 6, 3); } }
                case BOTTLE_TREE -> { bulb(0, 0, 0, R * .32, H * .60, 0); stem(0, 0, H * .9, 1.8); for (int n = 0; n < g.branches(); n++) { double a = n * 2.4, x = Math.sin(a) * R * .65, z = Math.cos(a) * R * .65; beam(0, H * .65, 0, x, H * .9, z, 1, 0); leaf(x, H * .9, z, a, R * .42, 1); flower(x, H * .93, z, 1.4); } }
                case BAOBAB -> { bulb(0, 0, 0, R * .35, H * .62, 0); for (int n = 0; n < g.branches(); n++) { double a = n * 2.4, x = Math.sin(a) * R * .7, z = Math.cos(a) * R * .7; beam(0, H * .46, 0, x, H * .83, z, 1.8, 0); beam(x, H * .83, z, x * .95, H, z * .95, 1, 0); for (int j = 0; j < 3; j++) leaf(x * .95, H, z * .95, a + j * 2.1, R * .42, 1); } }
                case MANGROVE -> { stem(0, 0, H * .88, 1.7); for (int n = 0; n < g.branches(); n++) { double a = n * 2.4, x = Math.sin(a) * R * .75, z = Math.cos(a) * R * .75; beam(0, H * .48, 0, x, H * .17, z, 1.1, 0); beam(x, H * .17, z, x * 1.15, 0, z * 1.15, .8, 0); beam(0, H * .60, 0, x, H * .90, z, .9, 0); for (int j = 0; j < 3; j++) leaf(x, H * .9, z, a + j * 2, R * .5, 1); } }
                // Each tendril starts at a height spread along the stem and has ten joined
                // segments that wiggle 1.4 · sin(6t) sideways, perpendicular to its direction.
                case TENDRIL -> { stem(0, 0, H * .9, 1.2); for (int n = 0; n < g.branches(); n++) { double a = n * 2.4, base = H * (.15 + n * .65 / g.branches()), px = 0, py = base, pz = 0; for(int j=1;j<=10;j++){double t=j/10.0,xx=Math.sin(a)*R*t+Math.cos(a)*Math.sin(t*6)*1.4,zz=Math.cos(a)*R*t-Math.sin(a)*Math.sin(t*6)*1.4,yy=base+Math.sin(t*4)*3;beam(px,py,pz,xx,yy,zz,.55,1);px=xx;py=yy;pz=zz;} leaf(0,base,0,a,R*.6,1);} }
                // One random height per shoot, then five stacked boxes tapering to 20% width. The
                // top box is material 3.
                case CRYSTAL_BLOOM -> { crown(1, R * .8); for (int n = 0; n < g.branches(); n++) { double a = n * 2.4, x = Math.sin(a) * R * .35, z = Math.cos(a) * R * .35, h = H * (.45 + r.nextDouble() * .5); beam(0, 0, 0, x, h * .3, z, .8, 0); for(int j=0;j<5;j++){double t=j/5.0,w=2.2*(1-t*.8);box(x,h*(.3+t*.7),z,w,h*.16,w,a,0,j==4?3:2);} } }
                case LOTUS -> { for (int n = 0; n < 5; n++) { double a = n * 1.2566; leaf(0, 1, 0, a, R, 1); } beam(0, 0, 0, 0, H * .75, 0, .65, 0); for (int t = 0; t < 3; t++) for (int n = 0; n < 8; n++) leaf(0, H * .75 + t * .55, 0, n * Math.PI / 4 + t * .35, R * (.65 - t * .15), 2); bulb(0, H * .80, 0, R * .13, 1.6, 3); }
                case FOXGLOVE -> { beam(0, 0, 0, 0, H, 0, .7, 0); crown(1, R * .8); for (int n = 0; n < 12; n++) { double a = n * 2.4, y = H * (.28 + n * .055), x = Math.sin(a) * R * .23, z = Math.cos(a) * R * .23; beam(0, y, 0, x, y + .5, z, .4, 0); for (int j = 0; j < 3; j++) ring(x, y - j * .65, z, 1.1 + j * .15, .75, 6, 2); box(x, y - 2, z, .5, .5, .5, 0, 0, 3); } }
                // 32 points on a sphere of radius 0.65 · R centred at 0.82 · H. yy = 1 − 2(n +
                // 0.5)/32 gives even height bands, and 2.4 rad steps spread the points around.
                case SEED_CLOCK -> { stem(0, 0, H * .82, .6); crown(1, R * .8); for (int n = 0; n < 32; n++) { double a = n * 2.4, yy = 1 - 2 * (n + .5) / 32, rr = Math.sqrt(1 - yy * yy), x = Math.sin(a) * rr * R * .65, z = Math.cos(a) * rr * R * .65, y = H * .82 + yy * R * .65; beam(0, H * .82, 0, x, y, z, .16, 3); box(x, y, z, 1, .25, 1, a, 0, 2); } bulb(0, H * .77, 0, .7, 1.4, 3); }
                // Three tiers of 8 leaves, each a tapering chain of five beams from the centre,
                // with a material-3 spine at the tip.
                case AGAVE -> { for (int tier = 0; tier < 3; tier++) for (int n = 0; n < 8; n++) { double a = n * Math.PI / 4 + tier * .3, px = 0, py = 0, pz = 0; for (int j = 1; j < 6; j++) { double t = j / 5.0, x = Math.sin(a) * R * t * (1 - tier * .15), z = Math.cos(a) * R * t * (1 - tier * .15), y = H * Math.sin(t * 1.3) * (.25 + tier * .27); beam(px, py, pz, x, y, z, (1 - t) * 1.5 + .2, 1); px = x; py = y; pz = z; } box(px, py + .3, pz, .25, .8, .25, 0, 0, 3); } }
                // Trunk rings every 2 units; eight fronds of six joined segments arch up and dip 2
                // at the tip, with leaflet pairs.
                case TREE_FERN -> { stem(0, 0, H * .8, 2); for (double y = 2; y < H * .8; y += 2) ring(0, y, 0, 1, .4, 5, 3); for (int n = 0; n < 8; n++) { double a = n * Math.PI / 4, px = 0, py = H * .8, pz = 0; for (int j = 1; j <= 6; j++) { double t = j / 6.0, x = Math.sin(a) * R * t, z = Math.cos(a) * R * t, y = H * .8 + Math.sin(t * Math.PI) * R * .35 - t * 2; beam(px, py, pz, x, y, z, .5, 0); leaf(x, y, z, a + 1.1, R * (1 - t * .8) * .42, 1); leaf(x, y, z, a - 1.1, R * (1 - t * .8) * .42, 1); px = x; py = y; pz = z; } } }
                case UMBRELLA_TREE -> { stem(0, 0, H * .75, 2.2); for (int n = 0; n < 7; n++) { double a = n * Math.PI * 2 / 7, x = Math.sin(a) * R * .65, z = Math.cos(a) * R * .65; beam(0, H * .55, 0, x, H * .82, z, .85, 0); for (int j = 0; j < 6; j++) leaf(x, H * .82, z, j * Math.PI / 3, R * .4, 1); bulb(x, H * .78, z, .9, 1.6, 2);} for(int n=0;n<5;n++){double a=n*1.256; beam(0,H*.12,0,Math.sin(a)*R*.35,0,Math.cos(a)*R*.35,.8,0);} }
                case BLADDER_KELP -> { for (int n = 0; n < 3; n++) { double a = n * 2.1, x = Math.sin(a) * 2, z = Math.cos(a) * 2; stem(x, z, H * (.8 + n * .08), .7); for (int j = 1; j <= 6; j++) { double y = H * j / 8; leaf(x, y, z, a + j, R * .7, 1); bulb(x, y, z, 1.2, 2.1, 2); } } }
                case BROMELIAD -> { for (int tier = 0; tier < 3; tier++) for (int n = 0; n < 7; n++) leaf(0, 1 + tier, 0, n * Math.PI * 2 / 7 + tier * .4, R * (1 - tier * .14), 1); stem(0, 0, H * .7, .85); for (int n = 0; n < 7; n++) { double a = n * 2.4, y = H * (.4 + n * .065); leaf(0, y, 0, a, R * .46, 2); } flower(0, H * .78, 0, R * .28); }
                // Each of nine leaves is grouped with its glands and stalks under one bone;
                // raising organDepth stops the inner leaf() from adding its own. This bone is
                // added in every generation.
                case SUNDEW -> { for (int n = 0; n < 9; n++) { double a = n * Math.PI * 2 / 9, x = Math.sin(a) * R * .65, z = Math.cos(a) * R * .65, y = H * .3; beam(0, 0, 0, x, y, z, .5, 0); int start = parts.size(); organDepth++; leaf(x, y, z, a, R * .4, 1); for (int j = 0; j < 6; j++) { double t = j / 5.0, xx = x + Math.sin(a) * R * .35 * t, zz = z + Math.cos(a) * R * .35 * t; for (int side : new int[]{-1, 1}) { double bx = xx + Math.cos(a) * side * .7, bz = zz - Math.sin(a) * side * .7; beam(xx, y + .4, zz, bx, y + 1.4, bz, .18, 2); box(bx, y + 1.4, bz, .5, .5, .5, 0, 0, 3); } } organDepth--; bones.add(new Bone(start, parts.size(), (float) x, (float) y, (float) z, false)); } stalkBloom(0, 0, H, 2); }
                // Leaves alternate sides (a = n · π). Bracts alternate between x = −0.35R and x =
                // +0.35R, each with a material-3 block above.
                case HELICONIA -> { stem(0, 0, H, 1.2); for (int n = 0; n < 6; n++) { double a = n * Math.PI, y = H * (.15 + n * .11); leaf(0, y, 0, a, R * (.8 - n * .04), 1); } for (int n = 0; n < 5; n++) { double y = H * (.6 + n * .09), a = n % 2 == 0 ? -1 : 1; beam(0, y, 0, a * R * .35, y + .4, 0, .5, 0); leaf(a * R * .35, y + .4, 0, a * Math.PI / 2, R * .45, 2); box(a * R * .35, y + 1.2, 0, 1.2, 1.8, 1.2, 0, 0, 3); } }
                case PROTEA -> { stem(0, 0, H * .65, 1.3); crown(H * .2, R * .75); bulb(0, H * .62, 0, R * .32, H * .25, 1); for (int tier = 0; tier < 3; tier++) for (int n = 0; n < 10; n++) { double a = n * Math.PI / 5 + tier * .24, x = Math.sin(a) * R * (.3 - tier * .06), z = Math.cos(a) * R * (.3 - tier * .06); double y = H * (.66 + tier * .09); beam(x, H * .65, z, x * 1.6, y + 2, z * 1.6, .7, 2); box(x * 1.6, y + 2, z * 1.6, 1, 1.2, 1, a, 0, 2); } flower(0, H * .87, 0, R * .28); }
                case DRAGON_TREE -> { stem(0, 0, H * .55, 2.8); for (int n = 0; n < 5; n++) { double a = n * Math.PI * 2 / 5, x = Math.sin(a) * R * .65, z = Math.cos(a) * R * .65, y = H * (.72 + (n % 2) * .14); beam(0, H * .4, 0, x, y, z, 1.4, 0); for (int j = 0; j < 8; j++) leaf(x, y, z, j * Math.PI / 4, R * .47, 1); bulb(x, y - 1, z, 1.1, 1.5, 2); } }
                case CANDLE_CACTUS -> { stem(0, 0, H, 3); for (int n = 0; n < 4; n++) { double a = n * Math.PI / 2, x = Math.sin(a) * R * .58, z = Math.cos(a) * R * .58, y = H * (.27 + n * .095); beam(0, y, 0, x, y, z, 2, 0); beam(x, y, z, x, H * (.64 + n * .07), z, 2, 0); flower(x, H * (.64 + n * .07), z, 1.8); } for (int n = 0; n < 10; n++) { double a = n * 2.4, y = H * (.10 + n * .08); beam(Math.sin(a) * 1.4, y, Math.cos(a) * 1.4, Math.sin(a) * 2.6, y + .7, Math.cos(a) * 2.6, .23, 3); } flower(0, H, 0, 2.4); }
                case HORSETAIL -> { for (int stalk = 0; stalk < 3; stalk++) { double x = (stalk - 1) * R * .35, h = H * (.65 + stalk * .13); stem(x, 0, h, 1.15); for (int n = 1; n < 9; n++) { double y = h * n / 10; ring(x, y, 0, .7, .35, 6, 3); for (int j = 0; j < 6; j++) { double a = j * Math.PI / 3; beam(x, y, 0, x + Math.sin(a) * R * .45, y + R * .3, Math.cos(a) * R * .45, .3, 1); } } bulb(x, h - 2, 0, .85, 2.4, 2); } }
                // Ten ribs run down and out from the cap; at each joint a cross-link reaches
                // toward the next rib's angle (+π/5), which forms a net.
                case LACE_FUNGUS -> { stem(0, 0, H * .9, 1.4); bulb(0, H * .80, 0, R * .35, H * .17, 2); for (int n = 0; n < 10; n++) { double a = n * Math.PI / 5, px = Math.sin(a) * R * .18, py = H * .85, pz = Math.cos(a) * R * .18; for (int j = 1; j <= 7; j++) { double t = j / 7.0, x = Math.sin(a) * R * (.18 + t * .55), z = Math.cos(a) * R * (.18 + t * .55), y = H * (.85 - t * .65); beam(px, py, pz, x, y, z, .28, 3); beam(x, y, z, Math.sin(a + .6283185307179586) * R * (.18 + t * .55), y, Math.cos(a + .6283185307179586) * R * (.18 + t * .55), .22, 3); px = x; py = y; pz = z; } } }
                // Five stalks, each with a low leaf and a flower. An uninherited CALLA flower
                // becomes hood plus spadix in flowerGeometry.
                case CALLA -> { for (int n = 0; n < 5; n++) { double a = n * 2.4, x = Math.sin(a) * R * .35, z = Math.cos(a) * R * .35, y = H * (.68 + n * .07); beam(0, 0, 0, x, y, z, .7, 0); leaf(x * .3, y * .3, z * .3, a, R * .85, 1); flower(x, y, z, R * .38); } }
                // Inherited taxa use flower() and continue. Otherwise a three-box bloom is scaled
                // by min(1, H/24) and gets a bone in every generation.
                case SNAPDRAGON -> { stem(0, 0, H, .8); crown(H * .12, R * .65); for (int n = 0; n < 10; n++) { double a = n * Math.PI, y = H * (.30 + n * .065), x = Math.sin(a + .7) * R * .22, z = Math.cos(a + .7) * R * .22; beam(0, y, 0, x, y, z, .4, 0); if (!g.botanical().empty()) { flower(x, y, z, 1.5); continue; } double scale = Math.min(1, H / 24.0); int start = parts.size();
                    box(x, y + .5 * scale, z, 2 * scale, 1.2 * scale, 2.4 * scale, a, 0, 2);
                    box(x, y - .45 * scale, z, 2.2 * scale, .8 * scale, 2.7 * scale, a, 0, 2);
                    box(x, y, z, 1.25 * scale, .45 * scale, 2.9 * scale, a, 0, 3);
                    bones.add(new Bone(start, parts.size(), (float) x, (float) y, (float) z, true)); } }
                // Each side has an arch of seven beams; from the second point on, a heart hangs
                // 1.3 below as an inherited flower or as two bulbs, a V of beams and a tip with
                // its own bone.
                case BLEEDING_HEART -> { stem(0, 0, H * .5, .8); crown(H * .15, R * .6); for (int side : new int[]{-1, 1}) { double px = 0, py = H * .5; for (int n = 1; n <= 7; n++) { double t = n / 7.0, x = side * R * t, y = H * .5 + Math.sin(t * Math.PI) * H * .28; beam(px, py, 0, x, y, 0, .55, 0); if (n > 1) { beam(x, y, 0, x, y - 1.3, 0, .25, 0); if (!g.botanical().empty()) { flower(x, y - 1.3, 0, 1.8); } else { int start = parts.size(); for (int l : new int[]{-1, 1}) bulb(x + l * .55, y - 3.1, 0, .85, 1.8, 2); beam(x - .5, y - 2.8, 0, x, y - 4, 0, .7, 2); beam(x + .5, y - 2.8, 0, x, y - 4, 0, .7, 2); box(x, y - 4.2, 0, .55, .8, .55, 0, 0, 3); bones.add(new Bone(start, parts.size(), (float) x, (float) (y - 1.3), 0, true)); } } px = x; py = y; } } }
                // organDepth is raised before flower(), so the flower, the 24 corona filaments and
                // the 5 stamen arms share one bone pivoting at the bloom.
                case PASSIONFLOWER -> { stem(0, 0, H * .75, .85); crown(H * .22, R * .85); int start = parts.size(); organDepth++; flower(0, H * .75, 0, R * .7); for (int n = 0; n < 24; n++) { double a = n * Math.PI / 12, x = Math.sin(a) * R * .66, z = Math.cos(a) * R * .66; beam(0, H * .75, 0, x, H * .75 + .8, z, .18, 3); } for (int n = 0; n < 5; n++) { double a = n * Math.PI * 2 / 5; beam(0, H * .75, 0, Math.sin(a) * R * .2, H * .75 + 2, Math.cos(a) * R * .2, .3, 3); box(Math.sin(a) * R * .2, H * .75 + 2, Math.cos(a) * R * .2, 1, .3, .7, a, 0, 2); } organDepth--; bones.add(new Bone(start, parts.size(), 0, (float) (H * .75), 0, true)); }
                case CYCAD -> { bulb(0, 0, 0, R * .23, H * .5, 0); stem(0, 0, H * .6, 2); for (int n = 0; n < 10; n++) { double a = n * Math.PI / 5, px = 0, py = H * .56, pz = 0; for (int j = 1; j <= 6; j++) { double t = j / 6.0, x = Math.sin(a) * R * t, z = Math.cos(a) * R * t, y = H * .56 + Math.sin(t * Math.PI) * R * .5; beam(px, py, pz, x, y, z, .6, 0); leaf(x, y, z, a - 1.15, R * (1 - t * .8) * .38, 1); leaf(x, y, z, a + 1.15, R * (1 - t * .8) * .38, 1); px = x; py = y; pz = z; } } bulb(0, H * .53, 0, R * .17, H * .28, 2); for (int n = 0; n < 7; n++) ring(0, H * (.56 + n * .033), 0, R * .17, .32, 6, 3); }
                case PANDANUS -> { stem(0, 0, H * .72, 1.8); for (int n = 0; n < 6; n++) { double a = n * Math.PI / 3; beam(0, H * .38, 0, Math.sin(a) * R * .6, 0, Math.cos(a) * R * .6, .8, 0); } for (int n = 0; n < 3; n++) { double a = n * 2.1, x = Math.sin(a) * R * .4, z = Math.cos(a) * R * .4, y = H * (.8 + n * .07); beam(0, H * .6, 0, x, y, z, .9, 0); for (int j = 0; j < 7; j++) leaf(x, y, z, j * Math.PI * 2 / 7, R * .72, 1); } beam(0, H * .6, 0, 0, H * .58, R * .45, .6, 0); bulb(0, H * .4, R * .45, R * .22, H * .18, 2); for (int n = 0; n < 8; n++) { double a = n * Math.PI / 4; box(Math.sin(a) * R * .19, H * .48, R * .45 + Math.cos(a) * R * .19, 1, 1.5, 1, a, 0, 3); } }
                // Each of five petioles carries seven leaves fanned from a − 1.6 to about a + 1.58
                // rad, lengths 0.64 to 0.87 · R, grouped under one bone.
                case GIANT_RHUBARB -> { for (int n = 0; n < 5; n++) { double a = n * Math.PI * 2 / 5, x = Math.sin(a) * R * .6, z = Math.cos(a) * R * .6, y = H * (.45 + n * .065); beam(0, 0, 0, x, y, z, 1.15, 0); int start = parts.size(); organDepth++; for (int j = 0; j < 7; j++) leaf(x, y, z, a - 1.6 + j * .53, R * (.64 + .23 * Math.sin(j * Math.PI / 6)), 1); organDepth--; bones.add(new Bone(start, parts.size(), (float) x, (float) y, (float) z, false)); } stem(0, 0, H, .75); for (int n = 0; n < 8; n++) { double a = n * 2.4; beam(0, H * (.60 + n * .045), 0, Math.sin(a), H * (.60 + n * .045), Math.cos(a), .45, 2); } }
                case CORDYCEPS -> { for (int n = 0; n < 7; n++) { double a = n * 2.4, x = Math.sin(a) * R * .4, z = Math.cos(a) * R * .4, h = H * (.45 + (n % 3) * .18); beam(x * .3, 0, z * .3, x * .5, h * .55, z * .5, .7, 0); beam(x * .5, h * .55, z * .5, x, h, z, .65, 0); bulb(x, h - 1, z, 1.1, 3.2, 2); for (int j = 0; j < 5; j++) { double b = j * 2.4; box(x + Math.sin(b), h + .5, z + Math.cos(b), .45, .65, .45, 0, 0, 3); } } }
                case LUPIN -> { stem(0, 0, H, .8); for (int t = 0; t < 2; t++) for (int n = 0; n < 7; n++) leaf(0, H * (.12 + t * .13), 0, n * Math.PI * 2 / 7, R * (.75 - t * .12), 1); for (int n = 0; n < 10; n++) { double a = n * 2.4, y = H * (.38 + n * .057), x = Math.sin(a) * 1.2, z = Math.cos(a) * 1.2; beam(0, y, 0, x, y, z, .4, 0); if (!g.botanical().empty()) { flower(x, y, z, 1.2); continue; } int start = parts.size(); box(x, y + .5, z, 1.5, .9, 1.7, a, 0, 2); box(x, y - .2, z, 1.8, .6, 1.9, a, 0, 2); box(x, y + .1, z, .5, .45, 2, a, 0, 3); bones.add(new Bone(start, parts.size(), (float) x, (float) y, (float) z, true)); } }
                case COLUMBINE -> { stem(0, 0, H * .6, .7); crown(H * .18, R * .75); for (int n = 0; n < 3; n++) { double a = n * Math.PI * 2 / 3, x = Math.sin(a) * R * .48, z = Math.cos(a) * R * .48, y = H * (.7 + n * .1); beam(0, H * .4, 0, x, y + 1, z, .55, 0); beam(x, y + 1, z, x, y, z, .45, 0); int start = parts.size(); organDepth++; flower(x, y, z, R * .34); for (int j = 0; j < 5; j++) { double b = j * Math.PI * 2 / 5, xx = x + Math.sin(b) * R * .22, zz = z + Math.cos(b) * R * .22; beam(x, y, z, xx, y + 1.4, zz, .55, 2); beam(xx, y + 1.4, zz, xx * .95, y + 3, zz * .95, .35, 2); } organDepth--; bones.add(new Bone(start, parts.size(), (float) x, (float) y, (float) z, true)); } }
                // The bloom, the staminal column and its six dots share one bone whether the
                // flower is inherited or built from five petal beams and blades.
                case HIBISCUS -> { stem(0, 0, H * .72, 1.1); for (int n = 0; n < 4; n++) leaf(0, H * (.2 + n * .12), 0, n * 2.4, R * .75, 1); int start = parts.size(); organDepth++; if (!g.botanical().empty()) { flower(0, H * .72, 0, R * .8); } else { for (int n = 0; n < 5; n++) { double a = n * Math.PI * 2 / 5; beam(0, H * .72, 0, Math.sin(a) * R * .46, H * .72 + 1.2, Math.cos(a) * R * .46, .6, 2); box(Math.sin(a) * R * .47, H * .72 + 1.2, Math.cos(a) * R * .47, R * .64, .65, R * .7, a, 0, 2); box(Math.sin(a) * R * .7, H * .72 + 1.3, Math.cos(a) * R * .7, R * .6, .6, R * .38, a, 0, 2); } bulb(0, H * .72, 0, R * .15, 1, 3);} beam(0, H * .72, 0, 0, H * .72 + R * .65, 0, .4, 3); for (int n = 0; n < 6; n++) { double a = n * 2.4; box(Math.sin(a) * .65, H * .72 + R * .52 + n * .12, Math.cos(a) * .65, .55, .4, .55, 0, 0, 3); } organDepth--; bones.add(new Bone(start, parts.size(), 0, (float) (H * .72), 0, true)); }
                // The spathe, five crest beams with petal leaves and an optional inherited flower
                // share one bone at the stem top.
                case BIRD_OF_PARADISE -> { for (int n = 0; n < 6; n++) { double a = n * Math.PI / 3, x = Math.sin(a) * R * .35, z = Math.cos(a) * R * .35, y = H * (.4 + (n % 3) * .12); beam(0, 0, 0, x, y, z, .65, 0); leaf(x, y, z, a, R * .85, 1); } stem(0, 0, H * .9, .9); int start = parts.size(); organDepth++; beam(0, H * .9, 0, R * .75, H * .9 + 1, 0, 1.5, 1); for (int n = 0; n < 5; n++) { double x = R * (.1 + n * .11), y = H * .9; beam(x, y, 0, x + R * .2, y + R * (.3 + n * .08), 0, .6, 2); leaf(x, y, 0, Math.PI / 2, R * .4, 2); } if (!g.botanical().empty()) flower(0, H * .9, 0, R * .36); organDepth--; bones.add(new Bone(start, parts.size(), 0, (float) (H * .9), 0, true)); }
                // Each side has three strips of nine segments; every segment is a beam plus a wide
                // box oriented the same way. Each side's strips form one bone.
                case WELWITSCHIA -> { bulb(0, 0, 0, R * .25, H * .2, 0); for (int side : new int[]{-1, 1}) { int start = parts.size(); for (int strip = 0; strip < 3; strip++) { double px = 0, py = H * .15, pz = (strip - 1) * .7; for (int j = 1; j <= 9; j++) { double t = j / 9.0, x = side * R * t * 1.2, y = H * .15 + Math.sin(t * Math.PI * 2) * H * .13, z = (strip - 1) * (.7 + t * 1.5) + Math.sin(t * 5) * .7; beam(px, py, pz, x, y, z, .6, 0); double dx = x - px, dy = y - py, dz = z - pz, len = Math.sqrt(dx * dx + dy * dy + dz * dz); box((x + px) / 2, (y + py) / 2, (z + pz) / 2, .45, len + .25, 1.5, Math.atan2(-dz, dx), -Math.acos(Math.clamp(dy / len, -1, 1)), 1); px = x; py = y; pz = z; } } bones.add(new Bone(start, parts.size(), 0, (float) (H * .15), 0, false)); } for (int n = 0; n < 3; n++) { double x = (n - 1) * 1.7; beam(0, H * .15, 0, x, H * .4, 0, .5, 0); bulb(x, H * .35, 0, .8, H * .2, 2); } }
                // Seven tiers narrow from 0.36 · R to 0.14 · R. Alternate tiers are turned half a
                // step, and each tier ends in a material-3 ring.
                case MOREL -> { stem(0, 0, H * .52, 1.6); for (int t = 0; t < 7; t++) { double h = t / 6.0, rr = R * (.36 - .22 * h), y = H * (.46 + h * .48); for (int n = 0; n < 8; n++) { double a = (n + (t % 2) * .5) * Math.PI / 4; box(Math.sin(a) * rr, y, Math.cos(a) * rr, rr * .64, H * .065, rr * .55, a, 0, 2); beam(Math.sin(a) * rr, y, Math.cos(a) * rr, Math.sin(a) * rr * .92, y + H * .075, Math.cos(a) * rr * .92, .35, 3); } ring(0, y, 0, rr, .45, 8, 3); } bulb(0, H * .91, 0, R * .12, H * .08, 2); }
                // Each of six blades forks twice, into two branches and then two tips each, and
                // forms one bone pivoting at the base.
                case STAGHORN_FERN -> { bulb(0, 0, 0, R * .26, H * .24, 1); for (int n = 0; n < 6; n++) { double a = n * Math.PI / 3, x = Math.sin(a) * R * .36, z = Math.cos(a) * R * .36, y = H * .42; int start = parts.size(); organDepth++; beam(0, H * .15, 0, x, y, z, .65, 0); for (int side : new int[]{-1, 1}) { double b = a + side * 0.48, xx = x + Math.sin(b) * R * .52, zz = z + Math.cos(b) * R * .52, yy = y + H * .18; beam(x, y, z, xx, yy, zz, .85, 1); for (int fork : new int[]{-1, 1}) { double c = b + fork * 0.28; beam(xx, yy, zz, xx + Math.sin(c) * R * .36, yy + H * .24, zz + Math.cos(c) * R * .36, .65, 1); } } organDepth--; bones.add(new Bone(start, parts.size(), 0, (float) (H * .15), 0, false)); } }
                // traits() adds buttresses when BUTTRESS_ROOTS is set, so this check keeps them
                // from being built twice.
                case BUTTRESS_TREE -> { stem(0, 0, H * .82, 2.5); for (int n = 0; n < 5; n++) { double a = n * Math.PI * 2 / 5, x = Math.sin(a) * R * .58, z = Math.cos(a) * R * .58, y = H * (.72 + (n % 2) * .13); beam(0, H * .52, 0, x, y, z, 1.15, 0); for (int j = 0; j < 5; j++) leaf(x, y, z, a + j * Math.PI * 2 / 5, R * .52, 1); flower(x, y, z, 1.4); } if (!g.has(Trait.BUTTRESS_ROOTS)) buttresses(); }
                case MONSTERA -> { stem(0, 0, H * .8, 1.1); for (int n = 0; n < 6; n++) { double a = n * 2.4, y = H * (.25 + n * .09), x = Math.sin(a) * R * .25, z = Math.cos(a) * R * .25; beam(0, y - 2, 0, x, y, z, .55, 0); leaf(x, y, z, a, R * .8, 1); } }
                case COTTON_GRASS -> { for (int n = 0; n < 7; n++) { double a = n * 2.4, x = Math.sin(a) * R * .3, z = Math.cos(a) * R * .3, y = H * (.65 + (n % 3) * .12); beam(0, 0, 0, x, y, z, .35, 0); for (int j = 0; j < 5; j++) { double b = j * 2.4; box(x + Math.sin(b) * .7, y + .5, z + Math.cos(b) * .7, 1.4, 2, 1.4, 0, 0, 3); } leaf(0, 1, 0, a, R * .6, 1); } }
                case BOTTLEBRUSH -> { stem(0, 0, H * .88, .85); for (int n = 0; n < 4; n++) { double a = n * 2.4, x = Math.sin(a) * R * .45, z = Math.cos(a) * R * .45, y = H * (.35 + n * .14); beam(0, y - 2, 0, x, y, z, .5, 0); for (int j = 0; j < 5; j++) { for (int k = 0; k < 6; k++) { double b = k * Math.PI / 3; beam(x, y + j * .9, z, x + Math.sin(b) * 2, y + j * .9 + .4, z + Math.cos(b) * 2, .3, 2); box(x + Math.sin(b) * 2, y + j * .9 + .5, z + Math.cos(b) * 2, .5, .5, .5, 0, 0, 3); } } leaf(0, y, 0, a + 1, R * .5, 1); } }
                case WATER_HYACINTH -> { for (int n = 0; n < 6; n++) { double a = n * Math.PI / 3, x = Math.sin(a) * R * .45, z = Math.cos(a) * R * .45; beam(0, .5, 0, x, H * .25, z, .7, 0); bulb(x, H * .05, z, 1.1, H * .22, 1); leaf(x, H * .25, z, a, R * .55, 1); } stem(0, 0, H * .75, .7); for (int n = 0; n < 5; n++) flower(0, H * (.58 + n * .09), 0, 1.5); }
                case STONE_ROSE -> { for (int t = 0; t < 3; t++) for (int n = 0; n < 7; n++) { double a = (n + t * .5) * Math.PI * 2 / 7; leaf(0, 1 + t * 1.5, 0, a, R * (1 - t * .22), 1); } beam(0, 1, 0, 0, H * .7, 0, .6, 0); flower(0, H * .7, 0, 1.8); }
                case SPIRAL_GINGER -> { stem(0, 0, H, .9); for (int n = 0; n < 9; n++) leaf(0, H * (.12 + n * .08), 0, n * 2.4, R * .7, 1); for (int n = 0; n < 6; n++) { double a = n * 2.4; box(Math.sin(a) * 1.1, H * .82 + n * .6, Math.cos(a) * 1.1, 2.1, .9, 2.1, a, .1, 2); } flower(0, H + 1, 0, 2); }
                case BANKSIA -> { stem(0, 0, H * .7, 1.4); for (int n = 0; n < 6; n++) leaf(0, H * (.2 + n * .08), 0, n * 2.4, R * .7, 1); bulb(0, H * .6, 0, 1.8, H * .35, 0); for (int t = 0; t < 7; t++) for (int n = 0; n < 7; n++) { double a = (n + t * .5) * Math.PI * 2 / 7, x = Math.sin(a) * 1.8, z = Math.cos(a) * 1.8; beam(x, H * .65 + t * .7, z, x * 1.55, H * .65 + t * .7 + .6, z * 1.55, .32, 2); } }
                case GHOST_PIPE -> { for (int n = 0; n < 5; n++) { double a = n * 2.4, x = Math.sin(a) * R * .25, z = Math.cos(a) * R * .25, y = H * (.55 + n * .08); beam(0, 0, 0, x, y, z, .65, 3); beam(x, y, z, x + Math.sin(a) * 2, y + 1, z + Math.cos(a) * 2, .7, 3); bulb(x + Math.sin(a) * 2, y - 1, z + Math.cos(a) * 2, 1.2, 2, 2); ring(x + Math.sin(a) * 2, y - 1, z + Math.cos(a) * 2, 1.1, .4, 6, 3); } }
                case OYSTER_FUNGUS -> { stem(0, 0, H * .65, 1.6); for (int t = 0; t < 5; t++) { double a = t * 2.4, y = H * (.15 + t * .12), x = Math.sin(a) * R * .3, z = Math.cos(a) * R * .3; beam(0, y, 0, x, y + .5, z, .8, 0); for (int n = -3; n <= 3; n++) { double b = a + n * .23, len = R * (.4 + Math.cos(n * .4) * .3); beam(x, y, z, x + Math.sin(b) * len, y + .7, z + Math.cos(b) * len, .65, 2); beam(x, y - .25, z, x + Math.sin(b) * len * .85, y + .15, z + Math.cos(b) * len * .85, .16, 3); } } }
                case CHANDELIER_ALOE -> { stem(0, 0, H * .6, 1.5); for (int n = 0; n < 5; n++) { double a = n * Math.PI * 2 / 5, x = Math.sin(a) * R * .5, z = Math.cos(a) * R * .5; beam(0, H * .3, 0, x, H * .62, z, 1.1, 0); for (int j = 0; j < 7; j++) leaf(x, H * .62, z, a + j * Math.PI * 2 / 7, R * .45, 1); beam(x, H * .62, z, x, H * .95, z, .65, 0); for (int j = 0; j < 4; j++) flower(x, H * .78 + j * .9, z, .9); } }
                // A 20-segment spiral vine; every fourth joint adds a leaf and a hanging balloon
                // bulb twice as far out.
                case BALLOON_VINE -> { double px = 0, py = 0, pz = 0; for (int n = 0; n < 20; n++) { double a = n * .65, y = H * (n + 1) / 20, x = Math.sin(a) * R * .22, z = Math.cos(a) * R * .22; beam(px, py, pz, x, y, z, .6, 0); if (n % 4 == 0) { leaf(x, y, z, a, R * .5, 1); beam(x, y, z, x * 2, y + 1, z * 2, .3, 0); bulb(x * 2, y - 1, z * 2, 1.4, 2.3, 2); } px = x; py = y; pz = z; } }
                case RABBIT_FOOT_FERN -> { for (int n = 0; n < 6; n++) { double a = n * Math.PI / 3; beam(0, .6, 0, Math.sin(a) * R * .5, .6, Math.cos(a) * R * .5, 1.1, 0); for (int j = 0; j < 7; j++) { double b = a + (j - 3) * .3; leaf(0, 1 + n * .25, 0, b, R * (.7 - n * .04), 1); } } }
                case UMBRELLA_SEDGE -> { for (int n = 0; n < 4; n++) { double a = n * 2.4, x = Math.sin(a) * R * .25, z = Math.cos(a) * R * .25, y = H * (.68 + n * .08); beam(0, 0, 0, x, y, z, .55, 0); for (int j = 0; j < 9; j++) { double b = j * Math.PI * 2 / 9; leaf(x, y, z, b, R * .65, 1); } } }
                // Each of seven limbs has five twigs, and each twig hangs five beam segments of
                // 1.7 with leaves that alternate direction.
                case WEEPING_WILLOW -> { stem(0, 0, H * .8, 2); for (int n = 0; n < 7; n++) { double a = n * Math.PI * 2 / 7, x = Math.sin(a) * R * .65, z = Math.cos(a) * R * .65, y = H * (.65 + (n % 2) * .1); beam(0, H * .55, 0, x, y, z, .8, 0); for (int j = 0; j < 5; j++) { double b = a + (j - 2) * .2, xx = x + Math.sin(b) * R * .3, zz = z + Math.cos(b) * R * .3; beam(x, y, z, xx, y + 1, zz, .4, 0); for (int k = 0; k < 5; k++) { beam(xx, y + 1 - k * 1.7, zz, xx, y + 1 - (k + 1) * 1.7, zz, .25, 0); leaf(xx, y - k * 1.7, zz, b + (k % 2) * Math.PI, R * .2, 1); } } } }
                case KEEL_KELP -> { double px = 0, pz = 0; for (int n = 0; n < 12; n++) { double x = Math.sin(n * .4) * R * .2, z = Math.cos(n * .4) * R * .2, y = H * (n + 1) / 12; beam(px, H * n / 12, pz, x, y, z, .7, 0); for (int side : new int[]{-1, 1}) leaf(x, y, z, side * Math.PI / 2 + n * .2, R * .6, 1); px = x; pz = z; } }
                // Each of six umbels has six petals bent downward in two segments, plus material-3
                // filaments turned 0.3 rad.
                case SPIDER_LILY -> { for (int n = 0; n < 7; n++) leaf(0, 1, 0, n * Math.PI * 2 / 7, R, 1); stem(0, 0, H * .85, .65); for (int n = 0; n < 6; n++) { double a = n * Math.PI / 3, x = Math.sin(a) * R * .22, z = Math.cos(a) * R * .22, y = H * (.75 + (n % 2) * .1); beam(0, H * .6, 0, x, y, z, .4, 0); for (int j = 0; j < 6; j++) { double b = j * Math.PI / 3; beam(x, y, z, x + Math.sin(b) * 3, y + 1, z + Math.cos(b) * 3, .3, 2); beam(x + Math.sin(b) * 3, y + 1, z + Math.cos(b) * 3, x + Math.sin(b) * 4, y - .8, z + Math.cos(b) * 4, .25, 2); beam(x, y, z, x + Math.sin(b + .3) * 2.6, y + 2, z + Math.cos(b + .3) * 2.6, .15, 3); } } }
                case EARTH_STAR -> { for (int n = 0; n < 8; n++) { double a = n * Math.PI / 4; leaf(0, 1, 0, a, R, 1); beam(0, 1, 0, Math.sin(a) * R * .7, H * .15, Math.cos(a) * R * .7, .6, 3); } bulb(0, H * .08, 0, R * .4, H * .65, 2); ring(0, H * .73, 0, .65, .5, 6, 3); }
                default -> {}
            }
            // Runs after every form, including default. The grass path returns before reaching
            // this call.
            traits();
        }

        void newTraits() {
            // Anchor on the part closest to the vertical axis at 35% of the height.
            Part root = parts.stream().min(Comparator.comparingDouble(p -> p.x() * p.x() + p.z() * p.z()
                    + Math.pow(p.y() - H * .35, 2))).orElse(null);
            // A missing anchor falls back to the origin.
            double ax = root == null ? 0 : root.x(), ay = root == null ? 0 : root.y(),
                    az = root == null ? 0 : root.z();
            if (g.has(Trait.CORK_BARK)) {
                for (int n = 0; n < 7; n++) {
                    double a = n * Math.PI * 2 / 7;
                    // Seven spokes at 2π/7 steps, each 1.2 out, ending in a material-3 plate.
                    beam(ax, ay, az, ax + Math.sin(a) * 1.2, ay, az + Math.cos(a) * 1.2, .5, 0);
                    box(ax + Math.sin(a) * 1.2, ay, az + Math.cos(a) * 1.2,
                            .5, 3, .5, a, 0, 3);
                }
            }
            if (g.has(Trait.CATKIN_TASSELS)) {
                for (int n = 0; n < 3; n++) {
                    // Three tassels at 2.4 rad steps, 0.3 · R from the anchor. Each is a stalk
                    // plus five hanging segments and material-2 beads, with one bone per tassel in
                    // every generation.
                    double a = n * 2.4, x = ax + Math.sin(a) * R * .3, z = az + Math.cos(a) * R * .3;
                    int start = parts.size();
                    beam(ax, ay, az, x, ay + 2, z, .35, 0);
                    for (int j = 0; j < 5; j++) {
                        beam(x, ay + 2 - j * .8, z, x, ay + 1.2 - j * .8, z, .22, 0);
                        box(x, ay + 1.3 - j * .8, z, .9, .75, .9, 0, 0, 2);
                    }
                    bones.add(new Bone(start, parts.size(), (float) ax, (float) ay, (float) az, false));
                }
            }
            if (g.has(Trait.FLOAT_BLADDERS)) {
                for (int side : new int[]{-1, 1}) {
                    // Two bladders 1.7 to either side of the anchor along x.
                    double x = ax + side * 1.7;
                    beam(ax, ay, az, x, ay, az, .35, 0);
                    bulb(x, ay - 1, az, 1, 2, 1);
                }
            }
            if (g.has(Trait.CROZIER_TIPS)) {
                for (int n = 0; n < 3; n++) {
                    // Croziers grow from the origin, not from the anchor: three shoots at 0.2 · R
                    // reaching 0.35 · H.
                    double a = n * 2.4, x = Math.sin(a) * R * .2, z = Math.cos(a) * R * .2, yy = H * .35;
                    beam(0, 0, 0, x, yy, z, .45, 0);
                    double px = x, py = yy;
                    for (int j = 0; j < 10; j++) {
                        // Ten points on a circle of radius 1.1 centred 1.1 above the shoot top, in
                        // the x–y plane; b runs from 0 to 4.5 rad, curling about 258°.
                        double b = j * .5, xx = x + Math.cos(b) * 1.1, y = yy + 1.1 + Math.sin(b) * 1.1;
                        beam(px, py, z, xx, y, z, .4, 1);
                        px = xx;
                        py = y;
                    }
                }
            }
            // Any of the three traits gives three nodules; material 3 when MINERAL_NODULES is set,
            // otherwise 2.
            if (g.has(Trait.MINERAL_NODULES) || g.has(Trait.AROMATIC_OIL) || g.has(Trait.STARCH_FRUIT)) {
                for (int n = 0; n < 3; n++) {
                    double a = n * 2.4, x = ax + Math.sin(a) * 2, z = az + Math.cos(a) * 2;
                    beam(ax, ay, az, x, ay + .5, z, .3, 0);
                    bulb(x, ay - .5, z, .7, 1.1, g.has(Trait.MINERAL_NODULES) ? 3 : 2);
                }
            }
            if (g.has(Trait.SPORE_PRINT)) {
                for (int n = 0; n < 4; n++) {
                    // Four spore plates at 2.4 rad steps, 1.4 from the anchor and 0.3 below it.
                    double a = n * 2.4, x = ax + Math.sin(a) * 1.4, z = az + Math.cos(a) * 1.4;
                    beam(ax, ay, az, x, ay - .3, z, .3, 0);
                    box(x, ay - .3, z, 1.1, .35, 1.1, a, 0, 3);
                }
            }
        }

        void traits() {
            // newTraits() runs first, so its anchor search only sees the body, not the ornaments
            // added below.
            newTraits();
            // BUTTRESS_TREE skips its own buttresses when this trait is set, so they are built
            // once.
            if (g.has(Trait.BUTTRESS_ROOTS)) buttresses();
            // Six material-2 bracts climb from 0.12 · H in 0.06 · H steps, shrinking by 0.035 · R
            // each.
            if (g.has(Trait.PAPERY_BRACTS)) for (int n = 0; n < 6; n++)
                leaf(0, H * (.12 + n * .06), 0, n * 2.4, R * (.5 - n * .035), 2);
            // Four fruits hang at 90° steps from a branch at 0.55 · H, each a material-3 bulb
            // ending 1.5 below 0.4 · H.
            if (g.has(Trait.LANTERN_FRUIT)) for (int n = 0; n < 4; n++) {
                double a = n * Math.PI / 2, x = Math.sin(a) * R * .35, z = Math.cos(a) * R * .35;
                double y = H * .4;
                beam(0, H * .55, 0, x, y + 2, z, .4, 0);
                beam(x, y + 2, z, x, y, z, .3, 0);
                bulb(x, y - 1.5, z, .9, 1.6, 3);
            }
            // Five tubers at 2.4 rad steps, 0.25 · R out, each a material-0 bulb on the ground
            // with a small material-3 tip.
            if (g.has(Trait.ROOT_TUBERS)) for (int n = 0; n < 5; n++) {
                double a = n * 2.4, x = Math.sin(a) * R * .25, z = Math.cos(a) * R * .25;
                beam(0, H * .12, 0, x, 1, z, .5, 0);
                bulb(x, 0, z, 1.2, 2.4, 0);
                box(x, 2, z, .35, .3, .4, 0, 0, 3);
            }
            // Five thick roots at 72° steps end in bulbs sized by R and H.
            if (g.has(Trait.STORAGE_ROOTS)) for (int n = 0; n < 5; n++) {
                double a = n * Math.PI * 2 / 5, x = Math.sin(a) * R * .2, z = Math.cos(a) * R * .2;
                beam(0, H * .12, 0, x, .5, z, .7, 0);
                bulb(x, 0, z, R * .14, H * .2, 0);
            }
            if (g.has(Trait.FRUIT_CLUSTERS)) for (int n = 0; n < 3; n++) {
                // Three clusters rise 0.15 · H apart from 0.4 · H; each hangs five berries on thin
                // stalks.
                double a = n * 2.1, x = Math.sin(a) * R * .3, z = Math.cos(a) * R * .3, y = H * (.4 + n * .15);
                beam(0, y - 1, 0, x, y, z, .4, 0);
                for (int j = 0; j < 5; j++) {
                    double b = j * 2.4;
                    beam(x, y, z, x + Math.sin(b) * .85, y - 1.2, z + Math.cos(b) * .85, .18, 0);
                    bulb(x + Math.sin(b) * .85, y - 2, z + Math.cos(b) * .85, .55, 1.1, 2);
                }
            }
            if (g.has(Trait.SEED_PODS)) for (int n = 0; n < 3; n++) {
                // Three pods hang from 0.7 · H; the bulb is placed 1.7 lower, so its top meets the
                // stalk end.
                double a = n * 2.1, x = Math.sin(a) * R * .25, z = Math.cos(a) * R * .25;
                beam(0, H * .5, 0, x, H * .7, z, .35, 0);
                bulb(x, H * .7 - 1.7, z, .65, 1.7, 3);
            }
            // Cacti already carry spines, so THORNS adds nothing to them. Five thorns are spread
            // from H/7 to 5H/7.
            if (g.has(Trait.THORNS) && g.form() != Form.CACTUS) for (int n = 0; n < 5; n++) {
                // Before generation 7, thorns are fixed boxes alternating between x = +1.4 and x =
                // −1.4, tilted 0.3.
                if (g.generation() < 7) box((n % 2 == 0 ? 1 : -1) * 1.4, H * (n + 1) / 7, 0, 2, .4, .4, 0, .3, 3);
                else {
                    // Attach each thorn to the nearest stem part at its height.
                    double y = H * (n + 1) / 7.0;
                    // Picks the material-0 part nearest (0, y, 0), which can be a trait beam added
                    // earlier. With no material-0 part it uses the first part, or a zero box when
                    // the list is empty.
                    Part at = parts.stream().filter(p -> p.material() == 0)
                            .min(Comparator.comparingDouble(p -> Math.pow(p.y() - y, 2)
                                    + p.x() * p.x() + p.z() * p.z())).orElseGet(() -> parts.isEmpty()
                                    ? new Part(0, 0, 0, 0, 0, 0, 0, 0, 0) : parts.getFirst());
                    // The thorn beam points 2 out along ±x, alternating by n, and rises 0.3.
                    beam(at.x(), at.y(), at.z(), at.x() + (n % 2 == 0 ? 1 : -1) * 2,
                            at.y() + .3, at.z(), .35, 3);
                }
            }
        }
    }
    /**
     * No instances; all entry points are static.
     */
    private FloraMesh() {}
}
