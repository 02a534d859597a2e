package com.obrolio.stellarascent.client;
import com.obrolio.stellarascent.world.huge.AlienAnatomy;
import com.obrolio.stellarascent.world.huge.ProceduralAlienEntity;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ProceduralAlienClient {

    private record Rig(ModelPart root, List<Joint> joints, List<ModelPart> heads, List<ModelPart> jaws,
                       List<ModelPart> wings, List<Tendril> chains, List<ModelPart> lids, List<ModelPart> ears,
                       List<ModelPart> feelers, List<ModelPart> frills, List<ModelPart> pouches,
                       List<ModelPart> parts, ModelPart torso, NativeHybridParts nativeParts, float modelScale) {}

    /**
     * Builds a Wilds creature rig; the body plan picks the proportions and the parts attached to the torso.
     */
    private static Rig wilds(ProceduralAlienEntity e, Builder b) {
        int p = e.bodyPlan();
        AlienAnatomy.Features f = new AlienAnatomy.Features(0,0,0,false,false,false,false,false,false,false,false,false,false,3);
        var torso = bone(b.mesh.getRoot(), "torso", 0, 14, 0);
        float w = 3.0F, h = 2.5F, d = 5.0F;
        // The defaults above are overwritten in every branch, so whatever w, h and d a branch
        // leaves are what traitFeatures receives to size trait parts to the body.
        if (p == 70 || p == 71 || p == 72 || p == 73 || p == 76 || p == 84 || p == 85) {
            w = p == 73 ? 4.0F : p == 76 ? 4.2F : p == 85 ? 2.0F : 3.0F;
            h = p == 73 ? 3.3F : p == 72 ? 1.6F : 2.6F;
            d = p == 85 ? 7.0F : p == 72 ? 6.0F : 4.8F;
            // With d = 4.8 each section is 3.456 deep and starts 3.168 further back, so the three
            // sections overlap slightly and span from -4.8 to about 4.99.
            for (int i = 0; i < 3; i++) { // three trunk sections, the middle one widest
                // Outer sections are scaled to 0.88, e.g. w = 3.0 gives half-widths 2.64, 3.0,
                // 2.64.
                float ww = w * (i == 1 ? 1.0F : 0.88F);
                box(torso, "trunk" + i, 0, -ww, -h, -d + i * d * 0.66F, ww * 2.0F, h * 2.0F, d * 0.72F);
            }
            var neck = bone(torso, "neck", 0, -h * 0.6F, -d + 0.6F);
            // The lift raises the head and also lengthens the neck bridge to lift + 1.4, so the
            // bridge always reaches down to the neck pivot.
            float lift = p == 71 ? 5.0F : 1.0F;
            box(neck, "neckBridge", 0, -1.2F, -lift, -1.8F, 2.4F, lift + 1.4F, 3.0F);
            var head = p == 76 ? wildsHead(b, neck, p, 0, -lift, -1.6F)
                : b.head(neck, 0, -lift, -1.6F, p == 73 ? 0.95F : p == 72 ? 0.65F : 0.8F, 2,0,0,false,0,0,f,0);
            // Plan 76 gets three leg pairs spaced 3 apart along z; the others get a front and a
            // rear pair at 65% of the half-depth.
            for (int side : new int[]{-1, 1}) for (int i = 0; i < (p == 76 ? 3 : 2); i++) {
                float z = p == 76 ? -3 + i * 3 : i == 0 ? -d * 0.65F : d * 0.65F;
                float len = p == 71 ? 6.0F : p == 72 ? 2.2F : p == 85 ? 2.6F : 4.0F;
                // The final argument offsets the index by one on the left side, so the two sides
                // of a pair differ by one, likely to put them out of phase.
                b.limb(torso, side * (w - 0.2F), h * 0.45F, z, len * 0.55F, len * 0.55F, p == 73 ? 1.25F : 0.8F,
                    side, false, i + (side > 0 ? 0 : 1));
            }
            if (p == 70) { // snout chain and moss tufts along the back
                var nose = b.chain(head, 0, 0.5F, -2.5F, 4, 0.55F, 0.75F, true);
                box(nose, "nosePad", 9, -0.65F, -0.35F, -0.5F, 1.3F, 0.7F, 0.8F);
                for (int i = 0; i < 4; i++) box(torso, "mossTuft" + i, 3, -1.0F, -h - 0.6F, -3.0F + i * 1.8F, 2.0F, 0.8F, 1.6F);
            }
            if (p == 71) { // ears and a chest ruff
                for (int side : new int[]{-1, 1}) b.ear(head, side, side * 1.8F, -2.0F, 0, 1.1F, 2.4F, 0.6F);
                box(torso, "chestRuff", 9, -2.4F, -h + 0.4F, -d - 0.35F, 4.8F, h * 1.7F, 0.6F);
            }
            if (p == 72) { // long tail chain
                b.chain(torso, 0, 0.2F, d - 0.2F, 9, 0.65F, 1.3F, false);
            }
            if (p == 73) for (int side : new int[]{-1, 1}) { // tusks
                box(head, "tuskRoot" + side, 7, side * 1.6F - 0.25F, 0.5F, -3, 0.5F, 1.5F, 0.6F);
                box(head, "tuskTip" + side, 7, side * 1.6F - 0.25F, -0.3F, -3.2F, 0.5F, 1, 0.4F);
            }
            if (p == 76) for (int side : new int[]{-1, 1}) { // elytra and a shovel head
                box(torso, "elytron" + side, 2, side < 0 ? -w : 0, -h - 0.8F, -d, w - 0.1F, 1.4F, d * 2);
                box(head, "shovel" + side, 2, side < 0 ? -3 : 0, 0.4F, -4, 3, 0.7F, 2.3F);
            }
            if (p == 84) for (int side : new int[]{-1, 1}) { // horns curled from coil segments
                var horn = bone(head, "curledHorn" + side, side * 1.7F, -1.3F, 0.2F);
                for (int i = 0; i < 8; i++) {
                    // Steps of pi/5 over eight segments sweep 1.4 pi, about 252 degrees, so the
                    // horn curls past a half turn without closing, and each segment steps 0.15
                    // further along z.
                    double angle = i * Math.PI / 5;
                    box(horn, "coil" + i, 7, (float) side * (float) Math.cos(angle) * 1.4F - 0.4F,
                        (float) Math.sin(angle) * 1.4F - 0.4F, i * 0.15F, 0.9F, 0.9F, 0.8F);
                }
            }
            if (p == 85) { // tail chain and a face mask
                b.chain(torso, 0, 0.3F, d - 0.2F, 5, 0.6F, 1.1F, false);
                box(head, "mask", 9, -1.7F, -1.8F, -2.5F, 3.4F, 0.6F, 0.3F);
            }
        } else if (p == 74 || p == 75 || p == 77) {   // winged plans
            // Plan 74 is wide and short; 75 and 77 share the narrow body, with 75 taller.
            w = p == 74 ? 4.5F : 2.0F; d = p == 74 ? 3.5F : 3.0F; h = p == 75 ? 3.5F : 2.5F;
            box(torso, "body", 0, -w, -h, -d, w * 2, h * 2, d * 2);
            box(torso, "breast", 9, -w * 0.7F, -h * 0.65F, -d - 0.15F, w * 1.4F, h * 1.3F, 0.5F);
            var head = p == 75 ? wildsHead(b, torso, p, 0, -h - 1, -d * 0.65F)
                : b.head(torso, 0, -h - 1, -d * 0.65F, 0.7F, 2,0,0,false,0,0,f,0);
            for (int side : new int[]{-1, 1}) {
                b.wing(torso, side, side * w * 0.8F, -h * 0.4F, 0, p == 77 ? 8.0F : 6.0F);
                // The second pair sits lower and further back with a shorter span of 4.
                if (p == 74) b.wing(torso, side, side * w * 0.7F, 0.7F, 2.3F, 4.0F); // second pair of wings
                b.limb(torso, side * 1.4F, h - 0.5F, 1.2F, 2.0F, 2.0F, 0.55F, side, false, side > 0 ? 0 : 1);
                if (p == 75) for (int i = 0; i < 2; i++) // extra arms
                    b.limb(torso, side * 1.6F, -h + 1.0F + i * 2, -2 + i, 2.5F, 3.0F, 0.45F, side, true, i + (side > 0 ? 0 : 1));
                if (p == 77) b.ear(head, side, side * 1.5F, -2, 0, 1.8F, 4.5F, 0.6F); // large ears
            }
            if (p == 75) for (int i = 0; i < 3; i++) // petal abdomen segments
                box(torso, "petalAbdomen" + i, 3, -2.0F + i * 0.3F, -1 + i * 0.4F, d - 1 + i, 4.0F - i * 0.6F, 2.0F, 1.7F);
        } else if (p == 78 || p == 79 || p == 83) {
            // Each plate starts 0.4 d further back and is 0.45 d deep, so five plates run from -d
            // to 1.05 d with small overlaps.
            w = p == 78 ? 3.2F : p == 79 ? 1.3F : 2.0F; h = p == 78 ? 1.7F : 2.0F; d = p == 79 ? 6.0F : 5.0F;
            for (int i = 0; i < 5; i++) { // body plates, widest in the middle
                // The sine envelope gives scale factors of about 0.86, 0.98, 1.0, 0.98, 0.86,
                // widest in the middle plate.
                float ww = w * (0.65F + (float)Math.sin((i + 0.5) * Math.PI / 5) * 0.35F);
                box(torso, "bodyPlate" + i, p == 83 ? 2 : 0, -ww, -h, -d + i * d * 0.4F, ww * 2, h * 2, d * 0.45F);
                if (p == 83) box(torso, "ridge" + i, 3, -ww * 0.5F, -h - 0.3F, -d + i * d * 0.4F, ww, 0.4F, 1);
            }
            var head = wildsHead(b, torso, p, 0, -0.4F, -d);
            for (int side : new int[]{-1, 1}) {
                if (p == 78) { b.wing(torso, side, side * w, 1, -2, 3); b.wing(torso, side, side * w * 0.8F, 0.8F, 2, 2); }
                if (p == 79) for (int i = 0; i < 5; i++) { // leaf-like feelers along the sides
                    // Feelers are named through b.name and listed in b.feelers so the animator can
                    // find them by id after baking.
                    String id = b.name("feeler");
                    var lobe = bone(torso, id, side * w, -h, -d + i * 2.5F); b.feelers.add(id);
                    box(lobe, "stalk", 2, -0.2F, -2, 0, 0.4F, 2.2F, 0.4F); box(lobe, "blade", 3, side < 0 ? -2.1F : 0, -3, -0.3F, 2.2F, 1.5F, 0.6F);
                }
                if (p == 83) {
                    for (int i = 0; i < 5; i++) b.limb(torso, side * w, 0.7F, -3.8F + i * 1.7F, 1.4F, 1.8F, 0.3F, side, false, i + (side > 0 ? 0 : 1));
                    b.chain(head, side * 0.7F, -0.6F, -2.2F, 5, 0.15F, 1.1F, true);
                }
            }
            // Every plan in this group gets a tail; plan 79 gets a longer, thinner one.
            b.chain(torso, 0, 0, d - 0.3F, p == 79 ? 8 : 5, p == 79 ? 0.45F : 0.8F, 1.1F, false);
        } else if (p == 80) { // central disc with ten jointed rays
            w = 2.0F; h = 0.6F; d = 2.0F;
            box(torso, "centralDisc", 0, -2.0F, -0.6F, -2.0F, 4.0F, 1.2F, 4.0F);
            box(torso, "discCrown", 3, -1.2F, -0.9F, -1.2F, 2.4F, 0.4F, 2.4F);
            for (int arm = 0; arm < 10; arm++) {
                ArrayList<String> chain = new ArrayList<>();
                // The list is registered before it is filled, and each vertebra is appended in
                // parent-to-child order, matching how the chain is walked.
                b.chains.add(chain);
                PartDefinition parent = torso;
                for (int i = 0; i < 5; i++) {
                    String id = b.name("vertebra");
                    // Each vertebra nests under the previous one, so bends add up along the ray.
                    // Only the first joint turns by arm * pi/5, spreading the ten rays 36 degrees
                    // apart.
                    parent = parent.addOrReplaceChild(id, CubeListBuilder.create(),
                        PartPose.offsetAndRotation(0, 0, i == 0 ? 0 : 1.6F, 0, i == 0 ? arm * 3.1415927F / 5.0F : 0, 0));
                    chain.add(id);
                    box(parent, "ray", 2, -0.3F, -0.3F, 0, 0.6F, 0.6F, 2.0F);
                    for (int side : new int[]{-1, 1}) box(parent, "pinnule" + side, 3, side < 0 ? -1.6F : 0, -0.15F, 0.6F, 1.6F, 0.3F, 0.45F);
                }
            }
        } else if (p == 81) { // stacked bell with side combs and two trailing chains
            w = 3.0F; h = 4.0F; d = 3.0F;
            for (int i = 0; i < 7; i++) {
                // Bell radii follow a sine over seven rings, from about 1.4 at the rim to 3.1 in
                // the middle.
                float ww = 0.9F + (float)Math.sin((i + 0.5) * Math.PI / 7) * 2.2F;
                box(torso, "bell" + i, 1, -ww, -4 + i, -ww, ww * 2, 1.2F, ww * 2);
                for (int side : new int[]{-1, 1}) box(torso, "comb" + side + i, 3, side * ww - 0.15F, -4 + i, -0.7F, 0.3F, 1.2F, 1.4F);
            }
            for (int side : new int[]{-1, 1}) b.chain(torso, side * 1.4F, 3, 0, 9, 0.18F, 0.9F, true);
        } else { // tube stalk topped by a crown of fronds
            w = 1.8F; h = 4.0F; d = 1.8F;
            for (int i = 0; i < 5; i++) {
                // Tube segments stack upward by 1.4 with height 1.6, so neighbours overlap by 0.2.
                box(torso, "tube" + i, 2, -1.8F, -i * 1.4F, -1.8F, 3.6F, 1.6F, 3.6F);
                box(torso, "tubeLip" + i, 9, -2.0F, -i * 1.4F - 0.2F, -2.0F, 4.0F, 0.3F, 4.0F);
            }
            for (int ray = 0; ray < 12; ray++) {
                String id = b.name("feeler");
                // Twelve fronds at pi/6 steps make a full ring; all are tilted outward by -0.65
                // about x and rooted at y = -6 above the tube.
                PartDefinition crown = torso.addOrReplaceChild(id, CubeListBuilder.create(),
                    PartPose.offsetAndRotation(0, -6, 0, -0.65F, ray * 3.1415927F / 6.0F, 0));
                b.feelers.add(id);
                box(crown, "rib", 2, -0.18F, -3, 0, 0.36F, 3.2F, 0.36F);
                for (int i = 0; i < 4; i++) box(crown, "frond" + i, 3, -0.9F, -3.0F - i * 0.6F, i * 0.65F, 1.8F, 0.6F, 1.1F);
            }
        }
        // This runs after every branch so trait parts attach to the finished torso using the
        // branch's final proportions.
        b.traitFeatures(torso, w, h, d);
        return b.finish();
    }

}
