package com.obrolio.stellarascent.client;
import com.obrolio.stellarascent.world.genetics.VanillaGenes;
import com.obrolio.stellarascent.world.huge.AlienAnatomy;
import com.obrolio.stellarascent.world.huge.ProceduralAlienEntity;
import java.util.List;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ProceduralAlienClient {

    private record Rig(
            ModelPart root,
            List<Joint> joints,
            List<ModelPart> heads,
            List<ModelPart> jaws,
            List<ModelPart> wings,
            List<Tendril> chains,
            List<ModelPart> lids,
            List<ModelPart> ears,
            List<ModelPart> feelers,
            List<ModelPart> frills,
            List<ModelPart> pouches,
            List<ModelPart> parts,
            ModelPart torso,
            NativeHybridParts nativeParts,
            float modelScale) {}

    /**
     * Argument order is z, y, x, the reverse of bone(). The head width and height defaults of 3.5
     * are narrowed for each family, and DRAGON overrides them after the switch.
     */
    private static void inheritedHead(Builder b, PartDefinition parent, VanillaGenes.Family family,
            float z, float y, float x) {
        String name = b.name("head");
        PartDefinition head = bone(parent, name, x, y, z);
        b.heads.add(name);
        float w = 3.5F;
        float h = 3.5F;
        switch (family) {
            case HORSE, CAMEL -> { w = 2.5F; h = 3.6F; }
            case HOGLIN, SNIFFER -> { w = 4.5F; h = 3.3F; }
            case SHEEP, GOAT, CANINE -> { w = 2.7F; h = 3.2F; }
            case AXOLOTL, FISH, DOLPHIN -> { w = 2.7F; h = 2.3F; }
            case BIRD, PARROT, RABBIT, FELINE -> { w = 2.6F; h = 2.7F; }
            case SPIDER, SILVERFISH -> { w = 3.0F; h = 2.2F; }
            case BEE, BAT, ALLAY, VEX -> { w = 2.5F; h = 2.5F; }
            default -> {}
        }
        // Checked after the switch because DRAGON takes the default branch there.
        if (family == VanillaGenes.Family.DRAGON) { w = 4.0F; h = 3.0F; }
        box(head, "skull", 1, -w, -h, -3.0F, w * 2.0F, h * 1.8F, 5.5F);
        box(head, "cheeks", 1, -w * 0.85F, -h * 0.25F, -3.35F, w * 1.7F, h * 0.85F, 4.6F);
        box(head, "brow", 1, -w, -h - 0.2F, -3.2F, w * 2.0F, 0.65F, 1.4F);

        switch (family) {
            case BOVINE, PIG, SHEEP, GOAT, SNIFFER, FELINE, CANINE, BEAR, PANDA ->
                    box(head, "muzzle", 1, -2.6F, 0.0F, -5.0F, 5.2F, 2.8F, 3.0F);
            case HORSE, CAMEL, HOGLIN, DRAGON ->
                    box(head, "longMuzzle", 1, -2.4F, -1.0F, -8.0F, 4.8F, 3.5F, 6.0F);
            case BIRD, PARROT -> box(head, "beak", 2, -1.0F, -0.5F, -6.0F, 2.0F, 1.7F, 3.0F);
            case IRON_GOLEM, WARDEN, VILLAGER ->
                    box(head, "nose", 2, -0.9F, -0.5F, -5.0F, 1.8F, 3.0F, 2.0F);
            case PIGLIN -> {
                for (int side : new int[] {-1, 1}) {
                    box(head, "tusk" + side, 7, side * 2 - 0.35F, -1.0F, -5.0F, 0.7F, 3.0F, 0.7F);
                }
            }
            default -> {}
        }
        switch (family) {
            case BOVINE, GOAT, DRAGON -> {
                for (int side : new int[] {-1, 1}) {
                    box(head, "horn" + side, 7, side * 2.7F - 0.4F, -h - 3.0F, 0.0F, 0.8F, 3.5F, 1.0F);
                }
            }
            case PIG, SHEEP, FELINE, CANINE, PIGLIN, BEAR, PANDA -> {
                for (int side : new int[] {-1, 1}) {
                    b.ear(head, side, side * w * 0.8F, -h, 0.0F,
                            1.6F, family == VanillaGenes.Family.FELINE ? 2.3F : 1.7F, 1.0F);
                }
            }
            case HORSE, CAMEL, RABBIT -> {
                for (int side : new int[] {-1, 1}) {
                    b.ear(head, side, side * w * 0.65F, -h, -0.5F,
                            1.25F, family == VanillaGenes.Family.RABBIT ? 5.0F : 3.7F, 1.1F);
                }
            }
            case AXOLOTL, WARDEN -> {
                for (int side : new int[] {-1, 1}) {
                    for (int i = 0; i < 3; i++) {
                        box(head, "gill" + side + i, 3, side < 0 ? -w - 3.0F : w,
                                -h + i * 2.0F, 0.0F, 3.0F, 0.7F, 0.7F);
                    }
                }
            }
            case BEE -> {
                for (int side : new int[] {-1, 1}) {
                    box(head, "antenna" + side, 2, side * 2 - 0.2F,
                            -h - 3.0F, -2.0F, 0.4F, 3.3F, 0.4F);
                }
            }
            default -> {}
        }
        // Guardians get a single centred eye at side 0; every other family gets a pair.
        boolean one = family == VanillaGenes.Family.GUARDIAN;
        for (int side : one ? new int[] {0} : new int[] {-1, 1}) {
            b.simpleEye(head, side, w * 0.6F, h * 0.45F, -3.35F,
                    family == VanillaGenes.Family.BEE || family == VanillaGenes.Family.SPIDER
                            || family == VanillaGenes.Family.CREEPER);
        }
        String jawName = b.name("jaw");
        // The jaw hangs from the head bone, so it moves with the head, and it is registered in
        // jaws for animation.
        PartDefinition jaw = bone(head, jawName, 0.0F, h * 0.45F, -1.0F);
        b.jaws.add(jawName);
        box(jaw, "chin", 1, -w * 0.5F, -0.2F, -2.4F, w, 1.0F, 2.0F);
        box(jaw, "mouth", 6, -w * 0.4F, -0.25F, -2.55F, w * 0.8F, 0.35F, 0.3F);
    }

    /**
     * Builds the model rig for one entity. Foreign-genome entities try the native hybrid parts
     * first and fall back to hybrid(); everything else is routed by bodyPlan, checked from the
     * highest threshold down, so each range is the value up to the next check (for example 38 to
     * 45 goes to expanded). Only plans 0 to 6 fall through to the generic builder below.
     */
    private static Rig build(ProceduralAlienEntity e) {
        Builder b = new Builder(e);
        if (VanillaGenes.foreignAnatomy(e.labGenome())) {
            NativeHybridParts nativeParts = NativeHybridParts.build(e);
            // A null here means no native parts could be made, so the hybrid builder is used
            // instead. When they exist, every animation list stays empty and only the root, its
            // flattened parts and the native parts are kept, at scale 1.
            if (nativeParts != null) {
                return new Rig(nativeParts.root, List.of(),
                        List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), List.of(),
                        List.of(), List.of(), nativeParts.root.getAllParts().toList(), nativeParts.root, nativeParts,
                        1.0F);
            }
            return hybrid(e, b);
        }
        if (e.bodyPlan() >= 70) return wilds(e, b);
        if (e.bodyPlan() >= 62) return grove(e, b);
        if (e.bodyPlan() >= 54) return tidal(e, b);
        if (e.bodyPlan() >= 46) return frontier(e, b);
        if (e.bodyPlan() >= 38) return expanded(e, b);
        if (e.bodyPlan() >= 22) return prehistoric(e, b);
        if (e.bodyPlan() >= 7) return novel(e, b);
        PartDefinition root = b.mesh.getRoot();
        int plan = e.bodyPlan();
        AlienAnatomy.Features features = e.anatomy();
        // Width and depth are clamped before the variant multiplier, so the variant can still push
        // them past the clamp range; height has no variant factor.
        float w = Math.clamp(e.bodyWidth(), 0.62F, 1.60F) * b.variant.width();
        float h = Math.clamp(e.bodyHeight(), 0.70F, 1.50F);
        float d = Math.clamp(e.bodyDepth(), 0.68F, 1.70F) * b.variant.depth();
        // Plans 0, 4 and 6 stand upright. The rest set their torso height by plan: 1 at 12, 2 at
        // 16, 3 at 20, and any other at 10.
        boolean biped = plan == 0 || plan == 6 || plan == 4;
        // Each limb over 3 in the variant raises a biped torso by 0.8; with 5 limbs the pivot sits
        // at 8 - 1.6 = 6.4.
        float torsoY = biped ? 8.0F - (b.variant.limbs() - 3) * 0.8F
                : (plan == 1 ? 12.0F : (plan == 2 ? 16.0F : (plan == 3 ? 20.0F : 10.0F)));
        PartDefinition torso = bone(root, "torso", 0.0F, torsoY, 0.0F);
        float width = (biped ? 3.6F : (plan == 2 ? 5.0F : 3.8F)) * w;
        float th = (biped ? 5 : (plan == 3 ? 2 : 3)) * h;
        float depth = (biped ? 2.2F : (plan == 1 ? 7.0F : (plan == 3 ? 3.0F : 4.0F))) * d;
        if (biped) {
            box(torso, "shoulders", 0, -width, -th, -depth * 0.8F, width * 2.0F, th * 0.45F, depth * 1.6F);
            box(torso, "ribs", 0, -width * 0.88F, -th * 0.60F, -depth, width * 1.76F, th * 0.80F, depth * 2.0F);
            box(torso, "waist", 0, -width * 0.59F, th * 0.05F, -depth * 0.68F, width * 1.18F, th * 0.65F, depth * 1.36F);
            box(torso, "pelvis", 1, -width * 0.79F, th * 0.55F, -depth * 0.75F, width * 1.58F, th * 0.40F, depth * 1.5F);
            for (int side : new int[] {-1, 1}) {
                box(torso, "pectoral" + side, e.armoured() ? 2 : 1,
                        side < 0 ? -width * 0.82F : 0.18F, -th * 0.70F, -depth - 0.20F,
                        width * 0.78F, th * 0.56F, 0.55F);
            }
            for (int i = 0; i < 3; i++) {
                box(torso, "abdomen" + i, 1, -width * 0.38F, -th * 0.05F + i * th * 0.19F,
                        -depth * 0.75F, width * 0.76F, th * 0.14F, 0.50F);
            }
        } else {
            box(torso, "ribcage", 0, -width * 0.82F, -th, -depth * 0.70F, width * 1.64F, th * 1.70F, depth * 1.4F);
            box(torso, "shoulder", 0, -width, -th * 0.80F, -depth, width * 2.0F, th * 1.6F, depth * 0.5F);
            box(torso, "haunch", 0, -width * 0.94F, -th * 0.65F, depth * 0.55F, width * 1.88F, th * 1.55F, depth * 0.5F);
            box(torso, "sternum", 1, -width * 0.62F, -th * 0.50F, -depth - 0.30F, width * 1.24F, th * 1.1F, 0.8F);
            if (e.armoured()) {
                for (int i = 0; i < 4; i++) {
                    box(torso, "plate" + i, 2, -width * 0.70F, -th - 0.5F, -depth * 0.75F + i * depth * 0.43F,
                            width * 1.4F, 1.0F, depth * 0.35F);
                }
            }
        }
        // Each torso morphology value adds one extra shape: 1 thorax lobes, 2 a keel, 3 dorsal
        // knuckles, 4 flank fins. Any other value adds nothing.
        if (e.morphology().torso() == 1) {
            for (int side : new int[] {-1, 1}) {
                box(torso, "thoraxLobe" + side, 0, side < 0 ? -width - 1.0F : width * 0.7F,
                        -th * 0.5F, -depth * 0.65F, width * 0.3F + 1.0F, th * 0.95F, depth * 1.3F);
            }
        }
        if (e.morphology().torso() == 2) {
            box(torso, "keel", 2, -0.5F, -th * 0.8F, -depth - 0.7F, 1.0F, th * 1.6F, 1.2F);
        }
        if (e.morphology().torso() == 3) {
            for (int i = 0; i < 4; i++) {
                box(torso, "dorsalKnuckle" + i, 2, -1.0F, -th + i * th * 0.45F,
                        depth * 0.80F, 2.0F, th * 0.35F, 1.60F);
            }
        }
        if (e.morphology().torso() == 4) {
            for (int side : new int[] {-1, 1}) {
                box(torso, "flankFin" + side, 3, side < 0 ? -width - 2.0F : width * 0.8F,
                        0.0F, 0.0F, width * 0.2F + 2.0F, th, 0.28F);
            }
        }
        if (e.morphology().ornament() == 1) {
            box(torso, "bellyPouch", 1, -width * 0.5F, th * 0.2F, -depth - 0.8F,
                    width, th * 0.5F, 1.2F);
        }

        // Plan 6 has three heads; every other plan has one.
        int heads = plan == 6 ? 3 : 1;
        // Rear eyes take 2 and a chest eye takes 1 only while each head keeps at least two eyes.
        // With one head and 5 eyes both fit (5 >= 3, then 3 >= 3), leaving 2 facial eyes.
        int rear = features.rearEyes() && e.eyeCount() >= heads + 2 ? 2 : 0;
        int chest = features.chestEye() && (e.eyeCount() - rear) >= heads + 2 ? 1 : 0;
        int facial = e.eyeCount() - rear - chest;
        for (int i = 0; i < heads; i++) {
            // Three heads sit at x = -5, 0 and 5.
            float hx = heads == 1 ? 0.0F : (i - 1) * 5.0F;
            float hy = -th - 2.0F * b.variant.neckLength();
            float hz = biped ? -1.0F : -depth - 1.0F;
            PartDefinition neck = bone(torso, "neck" + i, hx, hy + 1.0F, hz + 1.0F);
            box(neck, "muscle", 0, -1.4F, -1.8F, -1.5F, 2.8F, 2.5F + 2.0F * b.variant.neckLength(), 3.0F);
            // Plan 2 always uses head shape 2 and plan 4 shape 1. Other plans take a shape from 0
            // to 3 out of genome seed bits 12 and up.
            int shape = plan == 2 ? 2 : plan == 4 ? 1 : Math.floorMod(e.genomeSeed() >>> 12, 4);
            // Eyes, horns and antennae are split evenly across heads, and the remainder goes to
            // the first heads. For example, 7 eyes on 3 heads gives 3, 2, 2. Horns are capped at 5
            // per head and antennae at 3. Only the middle head (index heads / 2) carries the rear
            // eyes.
            b.head(torso, hx, hy, hz, heads > 1 ? 0.74F : 0.92F,
                    facial / heads + (i < facial % heads ? 1 : 0),
                    Math.min(5, e.hornCount() / heads + (i < e.hornCount() % heads ? 1 : 0)),
                    e.mouthType(), e.armoured(), shape,
                    Math.min(3, e.antennaCount() / heads + (i < e.antennaCount() % heads ? 1 : 0)),
                    features, i == heads / 2 ? rear : 0);
        }
        if (chest > 0) {
            b.eye(torso, "sternalEye", 0.0F, -th * 0.4F, -depth - 0.65F, 0.85F, 0.0F);
        }
        if (features.gills()) {
            for (int side : new int[] {-1, 1}) {
                for (int i = 0; i < 3; i++) {
                    box(torso, "gill" + side + "_" + i, 6,
                            side < 0 ? -width - 0.08F : width - 0.12F,
                            -th * 0.5F + i * 0.7F, -depth * 0.4F, 0.2F, 0.35F, depth * 0.7F);
                }
            }
        }
        if (features.shoulderSpines()) {
            for (int side : new int[] {-1, 1}) {
                for (int i = 0; i < 2; i++) {
                    box(torso, "shoulderSpine" + side + "_" + i, 7, side * width - 0.3F,
                            -th - 1.5F - i * 0.8F, -depth * 0.5F + i * 1.7F, 0.6F,
                            2.0F + i * 0.8F, 0.75F);
                }
            }
        }
        if (features.neckFrill()) {
            for (int side : new int[] {-1, 1}) {
                for (int i = 0; i < 3; i++) {
                    box(torso, "ruff" + side + "_" + i, 3,
                            side < 0 ? -width - 1.5F : width * 0.35F,
                            -th - 1.5F + i * 0.6F, -0.2F, width * 0.7F + 1.5F, 0.48F, 1.0F);
                }
            }
        }
        if (features.throatSac()) {
            box(torso, "throatSac", 1, -1.35F, -th - 1.7F, -depth - 1.5F, 2.7F, 2.5F, 2.0F);
        }
        if (features.dorsalSail()) {
            for (int i = 0; i < 4; i++) {
                box(torso, "backSail" + i, 3, -0.22F, -th + i * th * 0.48F,
                        depth * 0.90F, 0.44F, th * 0.55F,
                        1.0F + (float) Math.sin(i * Math.PI / 4.0) * 2.8F);
            }
        }
        if (features.tailFan() && e.tailCount() > 0) {
            for (int i = 0; i < 3; i++) {
                box(torso, "tailBaseFan" + i, 3, -2.0F + i * 0.6F, th * 0.6F,
                        depth + 1.0F + i, 4.0F - i * 1.2F, 0.35F, 1.2F);
            }
        }
        if (biped) {
            float hip = th * 0.80F;
            // Each leg segment is half the distance from the hip down to y = 23, so the feet reach
            // that height whatever the torso height.
            float length = (23.0F - torsoY - hip) * 0.5F;
            for (int side : new int[] {-1, 1}) {
                b.limb(torso, side * width * 0.63F, hip, 0.0F, length, length, 2.2F * w, side, false, side < 0 ? 0 : 1);
            }
            // Bipeds always get at least one arm pair, even when limbCount is 2 or less.
            int pairs = Math.max(1, (e.limbCount() - 2) / 2);
            for (int i = 0; i < pairs; i++) {
                for (int side : new int[] {-1, 1}) {
                    b.limb(torso, side * (width + 0.4F), -th + 2.0F + i * 3.0F, 0.0F,
                            4.1F, 3.8F, 1.6F * w, side, true, i * 2 + (side < 0 ? 0 : 1));
                }
            }
        } else if (plan == 1 || plan == 2) {
            // Quadrupeds round an odd limb count down to an even one, with a floor of 4 legs.
            int legs = Math.max(4, e.limbCount() - e.limbCount() % 2);
            int pairs = legs / 2;
            float leg = (23.0F - torsoY - th * 0.4F) / 2.0F;
            for (int i = 0; i < pairs; i++) {
                for (int side : new int[] {-1, 1}) {
                    // Leg pairs spread evenly from front to back over 1.6 times the depth.
                    // Math.max stops a division by zero when there is a single pair, which then
                    // sits at the front.
                    float z = (i / Math.max(1.0F, pairs - 1) - 0.5F) * depth * 1.6F;
                    b.limb(torso, side * width, th * 0.4F, z, leg, leg,
                            plan == 1 ? 1.7F : 1.1F, side, false, i * 2 + (side < 0 ? 0 : 1));
                }
            }
        } else if (plan == 5) {
            // Plan 5 spaces its limbCount tendrils evenly around an ellipse under the torso. A
            // limbCount of 0 adds none, so the division is never reached.
            for (int i = 0; i < e.limbCount(); i++) {
                double a = Math.PI * 2.0 * i / e.limbCount();
                b.chain(torso, (float) Math.cos(a) * width, th, (float) Math.sin(a) * depth,
                        5, 0.95F, 1.9F, true);
            }
        }
        if (plan == 3) {
            // Plan 3 is a single segmented chain of 8 to 24 links and takes no separate tails.
            b.chain(torso, 0.0F, 0.0F, depth, Math.clamp(e.segmentCount(), 8, 24), 2.4F, 3.3F, false);
        } else {
            for (int i = 0; i < e.tailCount(); i++) {
                // Tails are centred on x with 1.3 spacing, and each later tail gets one more
                // segment.
                b.chain(torso, (i - (e.tailCount() - 1) * 0.5F) * 1.3F, th * 0.6F, depth,
                        4 + i, 1.2F, 2.5F, false);
            }
        }
        // Wings are made in left and right pairs, with an odd count rounded up: 3 wings give 2
        // pairs, so 4 wings.
        for (int i = 0; i < ((e.wingCount() + 1) / 2); i++) {
            for (int side : new int[] {-1, 1}) {
                b.wing(torso, side, side * width, -th * 0.5F, i * 2.0F, 9 + i * 2.0F);
            }
        }
        for (int i = 0; i < e.finCount(); i++) {
            int fin = e.morphology().fins();
            float reach = fin == 1 ? 5.0F : (fin == 2 ? 1.8F : 3.8F);
            // Fins are centred along z at 2.0 spacing. Fin type 1 reaches highest (5), type 2
            // lowest (1.8), and any other type reaches 3.8.
            box(torso, "fin" + i, 3, -0.22F, -th - reach,
                    (i - (e.finCount() - 1) * 0.5F) * 2.0F, 0.44F, reach + 1.0F,
                    fin == 3 ? 4.0F : 2.4F);
            if (fin == 4) {
                for (int ray = 0; ray < 3; ray++) {
                    box(torso, "finRay" + i + "_" + ray, 7, -0.3F,
                            -th - reach + ray * 0.5F,
                            (i - (e.finCount() - 1) * 0.5F) * 2.0F + ray * 0.8F,
                            0.6F, reach + 1.0F - ray * 0.5F, 0.3F);
                }
            }
        }
        b.decorate(torso, width, th, depth);
        return b.finish();
    }

    private static PartDefinition wildsHead(Builder b, PartDefinition parent, int plan,
            float x, float y, float z) {
        String id = b.name("wildsHead");
        PartDefinition head = bone(parent, id, x, y, z);
        b.heads.add(id);
        // Later cheek parts attach to this head.
        b.cheekAnchor = head;
        // Plans 75, 76 and 83 count as insect heads, with mandibles and feelers. Plan 79 gets a
        // snout, and any other plan gets lips.
        boolean insect = plan == 75 || plan == 76 || plan == 83;
        box(head, "collar", 0, -1.0F, -1.0F, 0.0F, 2.0F, 2.0F, 1.3F);
        box(head, "shield", insect ? 2 : 0, -2.0F, -1.5F, -2.1F, 4.0F, 2.5F, 2.6F);
        if (plan == 79) {
            box(head, "snout", 0, -0.6F, -0.5F, -5.5F, 1.2F, 1.2F, 3.8F);
            box(head, "mouth", 6, -0.48F, -0.32F, -5.65F, 0.96F, 0.85F, 0.20F);
        } else if (insect) {
            String jawId = b.name("jaw");
            PartDefinition jaw = bone(head, jawId, 0.0F, 0.7F, -1.6F);
            b.jaws.add(jawId);
            box(jaw, "bridge", 2, -1.7F, -0.25F, -0.3F, 3.4F, 0.5F, 0.6F);
            for (int side : new int[] {-1, 1}) {
                box(jaw, "pincer" + side, 7, side * 1.5F - 0.25F, -0.2F, -2.3F, 0.5F, 0.5F, 2.5F);
                box(jaw, "hook" + side, 7, side < 0 ? -1.6F : 0.7F, -0.2F, -2.4F, 0.9F, 0.5F, 0.55F);
                b.chain(head, side * 1.4F, -1.3F, -1.2F, 3, 0.13F, 0.8F, true);
            }
            if (plan == 83) box(head, "rostrum", 2, -0.25F, -1.1F, -5.0F, 0.5F, 0.5F, 3.2F);
        } else {
            box(head, "lip", 1, -1.7F, 0.1F, -2.5F, 3.4F, 0.7F, 0.8F);
            box(head, "gape", 6, -1.5F, 0.4F, -2.6F, 3.0F, 0.25F, 0.2F);
        }
        for (int side : new int[] {-1, 1}) {
            // Eye stalks are bones, so they can be posed apart from the head. Each stalk holds one
            // eye at side 0.
            if (plan == 78 || plan == 83) {
                // Eyes sit on stalks above the head
                PartDefinition stalk = bone(head, "eyeStalk" + side, side * 1.45F, -1.2F, -1.0F);
                box(stalk, "pedicle", 2, -0.18F, -1.5F, -0.18F, 0.36F, 1.7F, 0.36F);
                b.simpleEye(stalk, 0, 0.0F, 1.5F, -0.2F, false);
            } else {
                b.simpleEye(head, side, 1.6F, 0.4F, -2.2F, false);
            }
        }
        return head;
    }

}
