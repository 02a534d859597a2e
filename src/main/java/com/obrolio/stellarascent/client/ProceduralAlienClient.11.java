package com.obrolio.stellarascent.client;
import com.obrolio.stellarascent.world.huge.AlienAnatomy;
import com.obrolio.stellarascent.world.huge.AlienMorphology;
import com.obrolio.stellarascent.world.huge.AlienVariation;
import com.obrolio.stellarascent.world.huge.ProceduralAlienEntity;
import java.util.List;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ProceduralAlienClient {

    /**
     * Carries everything the client animator needs from one built body, so the bone lists are
     * filled while the model is built and read back in the same pass.
     */
    private record Rig(ModelPart root, List<Joint> joints, List<ModelPart> heads, List<ModelPart> jaws,
            List<ModelPart> wings, List<Tendril> chains, List<ModelPart> lids, List<ModelPart> ears,
            List<ModelPart> feelers, List<ModelPart> frills, List<ModelPart> pouches, List<ModelPart> parts,
            ModelPart torso, NativeHybridParts nativeParts, float modelScale) {}

    // Builds the body for the entity's plan; plans from 14 up use the terrestrial layout.
    private static Rig novel(ProceduralAlienEntity e, Builder b) {
        int plan = e.bodyPlan();
        AlienMorphology m = e.morphology();
        AlienAnatomy.Features f = e.anatomy();
        // The width is clamped before the variant multiplier is applied, so the variant can still
        // push the final width past 1.5.
        float width = Math.clamp(e.bodyWidth(), .65F, 1.5F) * b.variant.width();
        float height = Math.clamp(e.bodyHeight(), .7F, 1.4F);
        var root = b.mesh.getRoot();
        // The torso pivot sits lower for the long-necked plans 8 and 9 so their deeper bodies stay
        // above the ground.
        var torso = bone(root, "torso", 0, plan == 9 ? 12 : plan == 8 ? 13 : 18, 0);

        if (plan >= 14) terrestrial(e, b, torso, width, height);
        else if (plan == 7 || plan == 12) {
            boolean ray = plan == 12;
            // The width and height multipliers must match the ones used for the final decorate
            // call for plans 7 and 12, or the decorations will not fit the body.
            float w = (ray ? 5.2F : 2.7F) * width * (m.torso() == 2 ? 1.35F : m.torso() == 1 ? .7F : 1), h = (ray ? 1.2F : 2.5F) * height * (m.torso() == 3 ? .6F : m.torso() == 4 ? 1.5F : 1), len = ray ? 2 : m.torso() == 1 ? 2.9F : m.torso() == 2 ? 1.4F : 2;
            for (int i = 0; i < 7; i++) {
                // The half-sine taper makes the body widest in the middle section: i = 3 gives
                // sin(4π/8) = 1, while the end sections, i = 0 and i = 6, both give about 0.38.
                float n = (float) Math.sin((i + 1) * Math.PI / 8F), z = -3 * len + i * len;
                box(torso, "swimSection" + i, 0, -w * n, -h * n, z, w * 2 * n, h * 2 * n, len + .1F); box(torso, "belly" + i, 1, -w * n * .75F, h * n * .5F, z, w * 1.5F * n, h * n * .5F + .1F, len + .1F);
            }
            for (int s : new int[]{-1, 1}) {
                b.eye(torso, "fishEye" + s, s * w * .7F, -h * .45F, -2.3F * len, .62F, -s * .65F);
                for (int g = 0; g < 3; g++) box(torso, "gill" + s + "_" + g, 6, s < 0 ? -w - .02F : w - .12F, -h * .4F, -2 + g * .6F, .16F, h * .8F, .2F);
                String fin = b.name("wing"); var f1 = bone(torso, fin, s * w * .8F, 0, -1); b.wings.add(fin);
                for (int i = 0; i < (ray ? 5 : 2); i++) { float l = (ray ? 8 : 3) - i * (ray ? 1.25F : 1); box(f1, "rayFin" + i, 3, s < 0 ? -l : 0, -.15F, i * 1.3F, l, .3F, 1.4F); }
            }
            // An odd eye count adds a central eye, so the pair plus this one still adds up to the
            // total.
            if ((e.eyeCount() & 1) != 0) b.eye(torso, "medianEye", 0, -h * .8F, -2.5F * len, .55F, 0);
            box(torso, "fishMouth", 6, -.8F, -.25F, -3 * len - .25F, 1.6F, .5F, .4F);
            if (!ray && m.ornament() == 7) { box(torso, "lureStalk", 2, -.12F, -h - 4, -len * 2, .24F, 4, .3F); box(torso, "lureBridge", 2, -.12F, -h - 4, -len * 3, .24F, .3F, len); box(torso, "lure", 4, -.4F, -h - 4, -len * 3, .8F, .8F, .8F); }
            if (!ray) for (int i = 0; i < 3; i++) box(torso, "dorsal" + i, 3, -.15F, -h - 2 + i * .4F, -2 + i * 1.4F, .3F, 2.5F - i * .4F, 1.6F);
            var tail = b.chain(torso, 0, 0, 4 * len, ray ? 8 : 4, ray ? .7F : 1.1F, 2, false);
            if (!ray) for (int s : new int[]{-1, 1}) box(tail, "caudal" + s, 3, -.2F, s < 0 ? -3 : 0, 1, .4F, 3, 3);
        } else if (plan == 8) {
            for (int i = 0; i < 4; i++) { float w = (3.2F - i * .5F) * width; box(torso, "breast" + i, i == 0 ? 1 : 0, -w, -3 + i * .9F, -3 + i * 1.7F, w * 2, 5 - i * .6F, 2.6F); }
            var neck = bone(torso, "longNeck", 0, -3, -2);
            float length = 2 + m.neck();
            box(neck, "neck", 0, -1.2F, -length, -1.2F, 2.4F, length + 1, 2.4F);
            var head = b.head(neck, 0, -length, -1, .63F, e.eyeCount(), 0, 0, false, 1, 0, f, 0);
            for (int i = 0; i < 4; i++) box(head, "bill" + i, 7, -1 + i * .22F, .5F + i * .1F, -4 - i * .65F, 2 - i * .44F, .85F - i * .17F, .9F);
            for (int s : new int[]{-1, 1}) {
                b.limb(torso, s * 1.6F, 2, 1, 3.8F, 3.2F, .75F, s, false, s < 0 ? 0 : 1);
                // Wings come in pairs, so an odd wingCount drops the leftover wing, and the same
                // holds for limbCount further on.
                for (int i = 0; i < e.wingCount() / 2; i++) b.wing(torso, s, s * 2.8F, -2, i * 2, 9 + i * 2);
            }
            b.chain(torso, 0, 0, 4, 4, 1.2F, 2, false);
            for (int i = 0; i < 5; i++) box(torso, "tailFeather" + i, 1, -2 + i * .8F, -.2F, 6, .65F, .28F, 6 - Math.abs(i - 2));
        } else if (plan == 9) {
            for (int i = 0; i < 5; i++) {
                float w = (4.1F - Math.abs(i - 2) * .65F) * width;
                box(torso, "dragonRib" + i, 0, -w, -3 * height, -6 + i * 2.8F, w * 2, 6 * height, 3); box(torso, "scute" + i, 1, -w * .7F, 2 * height, -6 + i * 2.8F, w * 1.4F, 1.2F, 2.5F);
            }
            var neck = bone(torso, "dragonNeck", 0, -1, -6);
            box(neck, "neckBase", 0, -1.8F, -4, -3, 3.6F, 5, 4); box(neck, "neckArch", 0, -1.5F, -6, -5, 3, 3.5F, 4);
            b.head(neck, 0, -6, -6, .9F, e.eyeCount(), e.hornCount(), 3, true, 1, 0, f, 0);
            int pairs = e.limbCount() / 2;
            // Legs are spread evenly from z = -4 to z = 5; with 3 pairs the step is 9 / 2 = 4.5,
            // giving -4, 0.5 and 5. The final argument gives each leg its own index, even on the
            // left and odd on the right.
            for (int i = 0; i < pairs; i++) for (int s : new int[]{-1, 1}) b.limb(torso, s * 3.3F * width, 1, -4 + i * 9F / Math.max(1, pairs - 1), 5, 5, 1.8F, s, false, i * 2 + (s < 0 ? 0 : 1));
            for (int i = 0; i < e.wingCount() / 2; i++) for (int s : new int[]{-1, 1}) b.wing(torso, s, s * 3.6F, -2, -2 + i * 3, 13 - i);
            for (int i = 0; i < e.tailCount(); i++) b.chain(torso, (i - (e.tailCount() - 1) * .5F) * 1.4F, 0, 8, 8 + i, 2, 2.8F, false);
            for (int i = 0; i < 5; i++) box(torso, "spinalHorn" + i, 7, -.35F, -5, -4 + i * 2.5F, .7F, 2.4F, 1);
        } else if (plan == 10 || plan == 11) {
            boolean crab = plan == 11;
            float w = (crab ? 5.5F : 3) * width;
            for (int i = 0; i < (crab ? 3 : 5); i++) {
                float taper = crab ? 1 - i * .15F : (float) Math.sin((i + 1) * Math.PI / 6);
                box(torso, "shell" + i, 2, -w * taper, -3 + i * .2F, -4 + i * 2, w * 2 * taper, 4.5F - i * .2F, 2.2F);
            }
            if (crab) {
                for (int s : new int[]{-1, 1}) {
                    box(torso, "eyestalk" + s, 0, s * 2.3F - .2F, -5, -4, .4F, 3, .5F); b.eye(torso, "stalkEye" + s, s * 2.3F, -5.3F, -4, .7F, 0);
                    var claw = bone(torso, "claw" + s, s * w, -.5F, -3); box(claw, "arm", 0, s < 0 ? -3 : 0, -.5F, -1, 3, 1, 1);
                    for (int d = 0; d < 2; d++) box(claw, "pincer" + d, 2, s < 0 ? -5 : -.3F, -.7F, -4 + d * 2, 5, 1.4F, 1.2F);
                }
            } else b.head(torso, 0, -1, -5, .68F, e.eyeCount(), e.hornCount(), 1, true, 2, e.antennaCount(), f, 0);
            int pairs = e.limbCount() / 2;
            for (int i = 0; i < pairs; i++) for (int s : new int[]{-1, 1}) {
                // The hip spacing divides by pairs - 1 with no guard, so a single pair gives 7F /
                // 0 = Infinity for the z offset, unlike plan 9, which clamps with Math.max(1,
                // pairs - 1).
                var hip = torso.addOrReplaceChild("splayedHip" + s + "_" + i, CubeListBuilder.create(), PartPose.offsetAndRotation(s * w, .8F, -3 + i * 7F / (pairs - 1), 0, 0, -s * .8F));
                b.limb(hip, 0, 0, 0, 3.8F, 3, .7F, s, false, i * 2 + (s < 0 ? 0 : 1));
            }
            for (int i = 0; i < e.wingCount() / 2; i++) for (int s : new int[]{-1, 1}) b.wing(torso, s, s * 2, -2, i * 2, 8);
        } else {
            // Plan 13 and any plan below 7 take the segmented body, whose length comes from the
            // variant: lineage 5 gives 6 + 5 = 11 segments, and with depth 1 the spacing is 1.25,
            // so the body runs from -6.875 to 6.875, centred on the torso pivot.
            AlienVariation v = b.variant; int segs = 6 + v.lineage() % 7; float spacing = 1.25F * v.depth(), start = -segs * spacing * .5F, end = start + segs * spacing;
            for (int i = 0; i < segs; i++) {
                // A lineage divisible by 3 raises the sine to the 0.45 power, which flattens the
                // profile toward full width so the body looks blunter.
                float shape = (float) Math.pow(Math.sin((i + 1) * Math.PI / (segs + 1)), v.lineage() % 3 == 0 ? .45 : 1);
                float x = 3.4F * width * shape;
                box(torso, "footMantle" + i, 1, -x, 2, start + i * spacing, x * 2, 1.1F + v.mantle() * .09F, spacing + .2F);
                box(torso, "slugBody" + i, 0, -x * .8F, -1, start + i * spacing, x * 1.6F, 3.4F, spacing + .2F);
                if (v.mantle() % 4 == 1) for (int s : new int[]{-1, 1}) box(torso, "mantleFrill" + i + "_" + s, 3, s < 0 ? -x - 1.4F : x - .2F, 1.6F, start + i * spacing, 1.6F, .3F, spacing * .75F);
                if (v.mantle() % 4 == 2) for (int s : new int[]{-1, 1}) {
                    var g = torso.addOrReplaceChild("cerata" + i + "_" + s, CubeListBuilder.create(), PartPose.offsetAndRotation(s * x * .8F, -.5F, start + i * spacing, 0, 0, s * .35F)); box(g, "flesh", 1, -.35F, -(2 + i % 3), -.35F, .7F, 2 + i % 3, .7F); box(g, "tip", 2, -.2F, -(2 + i % 3) - .5F, -.2F, .4F, .6F, .4F);
                }
            }
            float stalk = 2.2F + v.stalk() * .65F;
            for (int i = 0; i < e.eyeCount(); i++) {
                // Eyes are centred on x = 0: three eyes sit at offsets -1, 0 and 1 before the
                // facial scaling, and lean outward by 0.16 radians per step.
                float x = (i - (e.eyeCount() - 1) * .5F) * (1 + v.facial() * .18F), lean = (i - (e.eyeCount() - 1) * .5F) * .16F;
                var s = torso.addOrReplaceChild("stalkBase" + i, CubeListBuilder.create(), PartPose.offsetAndRotation(x, -.6F, start + .7F, -v.stalk() * .035F, 0, lean));
                box(s, "stalk", 0, -.22F, -stalk, 0, .44F, stalk, .5F); b.eye(s, "slugEye" + i, 0, -stalk - .15F, 0, .48F + v.facial() * .035F, 0);
                if (v.stalk() > 4) box(s, "cuff", 2, -.36F, -stalk * .6F, -.12F, .72F, .5F, .7F);
            }
            box(torso, "radula", 6, -.6F - v.facial() * .07F, .2F, start - .2F, 1.2F + v.facial() * .14F, .55F, .35F);
            if (m.dentition() % 3 == 1) for (int s : new int[]{-1, 1}) box(torso, "radulaTooth" + s, 7, s * .55F - .15F, 0, start - .5F, .3F, .4F, .65F);
            // The tongue is registered as a jaw so that it animates with the mouth; a tongue value
            // of zero or less adds no jaw bone.
            if (m.tongue() > 0) { String name = b.name("jaw"); var t = bone(torso, name, 0, .55F, start - .2F); b.jaws.add(name); box(t, "tongue", 6, -.3F, 0, -1.8F, .6F, .2F, 1.8F); }
            shell(b, torso, width, height);
        }
        // Plan 19 takes trait and botany features in place of decorate, and plans from 14 up other
        // than 19 and 21 fall through to the generic decorate call.
        if (plan == 19) { b.traitFeatures(torso, .85F, 7, .3F); b.botany(torso, .85F, 7, .3F); }
        else if (plan == 21) b.decorate(torso, 1.8F * width, 7, 1.6F);
        else if (plan == 13) b.decorate(torso, 2 * width, 1, 1.8F);
        else if (plan != 7 && plan != 12) b.decorate(torso, 3.6F * width, 2.8F * height, 4 * b.variant.depth());
        else b.decorate(torso, (plan == 12 ? 3.2F : 1.6F) * width, (plan == 12 ? 1.2F : 2.5F) * height * (m.torso() == 3 ? .6F : m.torso() == 4 ? 1.5F : 1), 1.6F);
        // finish() puts together the Rig from the lists collected during the build.
        return b.finish();
    }

}
