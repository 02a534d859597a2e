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
            List<ModelPart> feelers, List<ModelPart> frills, List<ModelPart> pouches, List<ModelPart> parts,
            ModelPart torso, NativeHybridParts nativeParts, float modelScale) {}

    // Builds the model hierarchy for the grove body plans (62-68, anything else falls to the last branch).
    private static Rig grove(ProceduralAlienEntity entity, Builder builder) {
        int plan = entity.bodyPlan();
        // This one feature set is passed to both head calls (plans 63 and 68), so editing it
        // changes both heads.
        AlienAnatomy.Features features = new AlienAnatomy.Features(2, 0, 0, false, false,
                false, false, false, false, false, false, false, false, 3);
        // Plan 68 sits at 13 and 69 at 22; every other plan, including the sea-slug branch for
        // 62-67 and anything unknown, sits at 18. Plan 69 reaches the last branch, so it gets the
        // sea-slug body at 22.
        float baseY = plan == 68 ? 13 : plan == 69 ? 22 : 18;
        PartDefinition torso = bone(builder.mesh.getRoot(), "torso", 0, baseY, 0);
        if (plan == 62) { // spider-like body with eight legs
            box(torso, "thorax", 0, -2.6f, -1.8f, -3, 5.2f, 3.6f, 4);
            box(torso, "abdomen", 0, -3.2f, -2.4f, 0.2f, 6.4f, 4.8f, 6);
            box(torso, "waist", 1, -1.3f, -1.2f, -0.2f, 2.6f, 2.4f, 1.4f);
            PartDefinition head = bone(torso, "spiderHead", 0, -0.4f, -2.8f);
            // The cheek anchor is set to the head each plan builds by hand. Plans 63 and 68 build
            // their head with builder.head instead.
            builder.cheekAnchor = head;
            builder.heads.add("spiderHead");
            box(head, "face", 1, -2.6f, -1.8f, -1.8f, 5.2f, 3.6f, 2.3f);
            for (int side : new int[]{-1, 1}) {
                builder.simpleEye(head, side, 0.95f, 0.1f, -1.85f, false);
                for (int eye = 0; eye < 2; eye++) {
                    // Part names join side and index, such as "smallEye-10" and "smallEye11". This
                    // keeps them distinct under the same parent, where a repeated name would
                    // replace the earlier part.
                    box(head, "smallEye" + side + eye, 5, side * (1.9f + eye * 0.45f) - 0.24f,
                            -1.3f + eye * 0.7f, -1.9f, 0.48f, 0.48f, 0.3f);
                }
                for (int leg = 0; leg < 4; leg++) {
                    // The last argument numbers the legs with left legs even and right legs odd:
                    // leg*2 for the left and leg*2+1 for the right, which gives 0..7 here.
                    builder.limb(torso, side * 2.2f, 0, -2 + leg * 1.8f, 2.7f, 3.6f, 0.45f, side, false,
                            leg * 2 + (side > 0 ? 1 : 0));
                }
                for (int fang = 0; fang < 5; fang++) {
                    box(torso, "tuft" + side + fang, 9, side < 0 ? -3.5f : 3.0f, -1.4f,
                            fang + 0.4f, 0.5f, 1.6f, 0.6f);
                }
            }
        } else if (plan == 63) { // winged insect: segmented abdomen and two pairs of broad wings
            box(torso, "thorax", 0, -1.6f, -1.7f, -2.5f, 3.2f, 3.4f, 4);
            for (int segment = 0; segment < 5; segment++) {
                // The abdomen tapers from a half-width of 1.5 at segment 0 to 0.7 at segment 4.
                float width = 1.5f - segment * 0.2f;
                box(torso, "abdomen" + segment, 0, -width, -1.2f, 1 + segment * 1.1f,
                        width * 2, 2.4f, 1.35f);
                box(torso, "ring" + segment, 3, -width - 0.05f, -1.3f, 1 + segment * 1.1f,
                        width * 2 + 0.1f, 0.3f, 0.4f);
            }
            builder.head(torso, 0, -0.6f, -2.6f, 0.55f, 2, 0, 2, false, 2, 2, features, 0);
            for (int side : new int[]{-1, 1}) {
                for (int wing = 0; wing < 2; wing++) {
                    // builder.name supplies a fresh id for each wing. addOrReplaceChild on a
                    // repeated name would overwrite the earlier wing and leave only the last one.
                    String partId = builder.name("wing");
                    // The anchor has no cubes. It is only the pivot whose yaw fans the wing: the
                    // front wing turns by side * -0.2 and the rear wing by side * 0.25.
                    PartDefinition anchor = torso.addOrReplaceChild(partId, CubeListBuilder.create(),
                            PartPose.offsetAndRotation(side * 1.4f, -1, -1 + wing * 2.3f, 0,
                                    side * (wing == 0 ? -0.2f : 0.25f), 0));
                    builder.wings.add(partId);
                    for (int row = 0; row < 7; row++) {
                        // Rows fan out from row 3, the widest. For the front wing row 3 spans 8.0
                        // and rows 0 and 6 span 8.0 - 3*0.65 = 6.05. The rear wing starts from 5.7
                        // instead.
                        float span = (wing == 0 ? 8.0f : 5.7f) - Math.abs(row - 3) * 0.65f;
                        // Left-side boxes start at -span, so on both sides the membrane grows
                        // outward from the anchor and never crosses the body.
                        box(anchor, "membrane" + row, 10, side < 0 ? -span : 0, 0, -1 + row * 0.75f,
                                span, 0.22f, 0.95f);
                        box(anchor, "rib" + row, 3, side < 0 ? -span : 0, -0.1f, -1 + row * 0.75f,
                                span, 0.25f, 0.15f);
                    }
                }
            }
            for (int leg = 0; leg < 3; leg++) {
                for (int side : new int[]{-1, 1}) {
                    builder.limb(torso, side * 1.5f, 0.7f, -1.5f + leg * 1.5f, 1.6f, 2, 0.3f,
                            side, false, leg * 2 + (side > 0 ? 1 : 0));
                }
            }
        } else if (plan == 64) { // frog-like squat body with raised eye mounds
            box(torso, "body", 0, -2.6f, -1.4f, -3, 5.2f, 2.8f, 6);
            box(torso, "belly", 9, -2.1f, 0.6f, -2.4f, 4.2f, 1, 4.8f);
            PartDefinition head = bone(torso, "frogHead", 0, -0.3f, -2.7f);
            builder.cheekAnchor = head;
            builder.heads.add("frogHead");
            box(head, "skull", 1, -3, -1.3f, -2, 6, 2.6f, 2.4f);
            box(head, "mouth", 6, -2.4f, 0.5f, -2.05f, 4.8f, 0.22f, 0.2f);
            for (int side : new int[]{-1, 1}) {
                box(head, "eyeMound" + side, 0, side * 1.8f - 0.8f, -2.1f, -1.6f, 1.6f, 1.5f, 1.6f);
                builder.simpleEye(head, side, 1.8f, 1.3f, -1.65f, false);
                builder.limb(torso, side * 2.3f, 0.6f, -2, 1.2f, 1.7f, 0.5f, side, false, side > 0 ? 1 : 0);
                builder.limb(torso, side * 2.2f, 0.3f, 2, 2.2f, 2.4f, 1.1f, side, false, side > 0 ? 3 : 2);
            }
        } else if (plan == 65) { // gecko-like: long trunk, display frills, tail and flank spots
            box(torso, "trunk", 0, -2, -1.4f, -4.5f, 4, 2.8f, 9);
            PartDefinition head = bone(torso, "geckoHead", 0, -0.3f, -4);
            builder.cheekAnchor = head;
            builder.heads.add("geckoHead");
            box(head, "face", 1, -2.3f, -1.3f, -2.4f, 4.6f, 2.6f, 3);
            for (int side : new int[]{-1, 1}) {
                String partId = builder.name("displayFrill");
                PartDefinition frill = bone(head, partId, side * 1.4f, -0.2f, 0.1f);
                builder.frills.add(partId);
                for (int band = 0; band < 7; band++) {
                    // The frill is widest in the middle band. Band 3 gives 0.5 + sin(pi/2)*2.5 =
                    // 3.0, and bands 0 and 6 give about 0.5 + 0.22*2.5 = 1.06.
                    float reach = 0.5f + (float) Math.sin((band + 0.5) * Math.PI / 7) * 2.5f;
                    box(frill, "fan" + band, 3, side < 0 ? -reach : 0, -2.7f + band * 0.75f, 0,
                            reach, 0.9f, 0.35f);
                    box(frill, "ray" + band, 2, side < 0 ? -reach : 0, -2.65f + band * 0.75f, -0.1f,
                            reach, 0.18f, 0.25f);
                }
            }
            for (int side : new int[]{-1, 1}) {
                builder.simpleEye(head, side, 1.4f, 0.5f, -2.45f, false);
                for (int pair = 0; pair < 2; pair++) {
                    builder.limb(torso, side * 1.8f, 0.3f, -3 + pair * 6, 1.9f, 2.3f, 0.55f,
                            side, false, pair * 2 + (side > 0 ? 1 : 0));
                }
            }
            builder.chain(torso, 0, 0, 4.3f, 10, 1.1f, 1.3f, false);
            for (int side : new int[]{-1, 1}) {
                for (int stripe = 0; stripe < 6; stripe++) {
                    box(torso, "flankSpot" + side + stripe, 3, side < 0 ? -2.05f : 1.85f, -0.5f,
                            -3.5f + stripe * 1.3f, 0.2f, 0.65f, 0.65f);
                }
            }
        } else if (plan == 66) { // tube-snouted head on a long chain of sail-finned vertebrae
            box(torso, "collar", 0, -0.85f, -1.4f, -7, 1.7f, 2.8f, 3);
            PartDefinition head = bone(torso, "pipeHead", 0, -0.4f, -7);
            builder.cheekAnchor = head;
            builder.heads.add("pipeHead");
            box(head, "cheek", 1, -1, -1.2f, -1, 2, 2.4f, 1.8f);
            box(head, "snout", 1, -0.4f, -0.4f, -5, 0.8f, 0.8f, 4.3f);
            box(head, "opening", 6, -0.3f, -0.3f, -5.1f, 0.6f, 0.6f, 0.15f);
            for (int side : new int[]{-1, 1}) {
                builder.simpleEye(head, side, 0.65f, 0.3f, -1.05f, false);
            }
            List<String> segments = new ArrayList<>();
            // The list is registered before it is filled. The builder holds this same list, so the
            // vertebrae added below show up in it in order from root to tip.
            builder.chains.add(segments);
            PartDefinition parent = torso;
            for (int segment = 0; segment < 13; segment++) {
                String id = builder.name("vertebra");
                // Each vertebra is parented to the previous one, so their rotations compound down
                // the chain. The first sits 4.3 ahead of the torso origin and each later one sits
                // 1.4 behind its parent.
                parent = bone(parent, id, 0, 0, segment == 0 ? -4.3f : 1.4f);
                segments.add(id);
                // The radius shrinks from 0.75 at segment 0 to 0.75 - 12*0.035 = 0.33 at segment
                // 12.
                float radius = 0.75f - segment * 0.035f;
                box(parent, "trunk", 0, -radius, -radius, 0, radius * 2, radius * 2, 1.7f);
                box(parent, "ring", 2, -radius - 0.05f, -radius - 0.05f, 0.6f,
                        radius * 2 + 0.1f, radius * 2 + 0.1f, 0.3f);
                if (segment < 7) {
                    // Only segments 0-6 carry a sail. Its height peaks at 3 on segment 3, where
                    // sin(pi/2) = 1, and falls to about 1.15 on segment 6.
                    float fin = (float) Math.sin((segment + 1) * Math.PI / 8) * 3;
                    box(parent, "sail", 3, -0.15f, -radius - fin, 0, 0.3f, fin + 0.2f, 1.7f);
                }
            }
        } else if (plan == 67) { // angler-like: round body, wide toothed mouth with a hinged jaw
            for (int segment = 0; segment < 5; segment++) {
                // The body bulges at segment 2 with a half-width of 4.3 and narrows to 2.7 at
                // segments 0 and 4.
                float width = 4.3f - Math.abs(segment - 2) * 0.8f;
                box(torso, "body" + segment, 0, -width, -2.6f, -2 + segment * 1.6f, width * 2,
                        5.2f, 1.9f);
            }
            PartDefinition head = bone(torso, "anglerHead", 0, 0, -2);
            builder.cheekAnchor = head;
            builder.heads.add("anglerHead");
            box(head, "skull", 1, -3.2f, -2.6f, -1.7f, 6.4f, 2.1f, 2.3f);
            box(head, "mouth", 6, -2.9f, -0.6f, -1.75f, 5.8f, 3.2f, 0.4f);
            String jawId = builder.name("jaw");
            // The jaw is its own named bone below the skull and is listed in builder.jaws, so it
            // can hinge apart from the head.
            PartDefinition jaw = bone(head, jawId, 0, 2.3f, 0);
            builder.jaws.add(jawId);
            box(jaw, "chin", 1, -3, -0.4f, -1.7f, 6, 0.8f, 2);
            for (int side : new int[]{-1, 1}) {
                builder.simpleEye(head, side, 2.4f, 1.5f, -1.8f, false);
                for (int tooth = 0; tooth < 4; tooth++) {
                    box(head, "tooth" + side + tooth, 7, side * (0.5f + tooth * 0.55f) - 0.12f,
                            -0.6f, -1.85f, 0.24f, 1.5f, 0.3f);
                }
                builder.wing(torso, side, side * 3, 0, 1, 4);
            }
            builder.chain(torso, 0, 0.3f, 5.5f, 4, 0.9f, 1.3f, false);
        } else if (plan == 68) { // hare-like: long ears, long hind legs and a tufted tail
            box(torso, "body", 0, -2.5f, -2.5f, -2.5f, 5, 6, 5);
            box(torso, "belly", 9, -1.7f, -1.8f, -2.7f, 3.4f, 4.4f, 0.4f);
            PartDefinition head = builder.head(torso, 0, -3, -2, 0.65f, 2, 0, 0, false, 3, 0, features, 0);
            for (int side : new int[]{-1, 1}) {
                builder.ear(head, side, side * 1.6f, -2.3f, 0.5f, 1.2f, 4.7f, 0.65f);
                builder.limb(torso, side * 2.0f, 2.0f, 1.2f, 4.0f, 5.0f, 0.9f, side, false, side > 0 ? 1 : 0);
                builder.limb(torso, side * 2.1f, -1.5f, -1.8f, 1.5f, 1.8f, 0.45f, side, true, side > 0 ? 3 : 2);
            }
            // chain returns its last segment. The tuft hangs there so it follows the tail tip
            // rather than the torso.
            PartDefinition tipSegment = builder.chain(torso, 0, 1.5f, 2.3f, 11, 0.28f, 1.6f, false);
            box(tipSegment, "tailTuft", 9, -1.1f, -0.8f, 0, 2.2f, 1.6f, 2.5f);
        } else { // sea-slug-like: ruffled mantle over a long foot, with ribbed rhinophores
            for (int segment = 0; segment < 9; segment++) {
                // The foot is widest at segment 4 with a half-width of 2.4 and narrows to 1.2 at
                // segments 0 and 8.
                float width = 2.4f - Math.abs(segment - 4) * 0.3f;
                box(torso, "foot" + segment, 1, -width, 0.1f, -5 + segment * 1.2f,
                        width * 2, 0.7f, 1.5f);
                box(torso, "mantle" + segment, 0, -width * 0.8f, -1.1f, -5 + segment * 1.2f,
                        width * 1.6f, 1.4f, 1.5f);
                for (int side : new int[]{-1, 1}) {
                    String id = builder.name("feeler");
                    // Each ruffle gets its own bone so it can be moved on its own. There are two
                    // per segment, 18 in all, plus the two rhinophores below, and all of them
                    // share the feelers list.
                    PartDefinition feeler = bone(torso, id, side * width * 0.7f, -0.6f, -4.5f + segment * 1.2f);
                    builder.feelers.add(id);
                    box(feeler, "ruffle", 3, side < 0 ? -1.2f : 0, -0.4f, 0, 1.2f, 0.55f, 1.5f);
                }
            }
            for (int side : new int[]{-1, 1}) {
                String id = builder.name("feeler");
                // The rhinophores are registered as feelers too, so they are driven the same way
                // as the ruffles.
                PartDefinition rhinophore = bone(torso, id, side * 0.8f, -1, -4);
                builder.feelers.add(id);
                box(rhinophore, "rhinophore", 2, -0.25f, -2.5f, -0.25f, 0.5f, 2.7f, 0.5f);
                for (int lamella = 0; lamella < 4; lamella++) {
                    box(rhinophore, "rib" + lamella, 3, -0.4f, -2.3f + lamella * 0.55f, -0.4f,
                            0.8f, 0.2f, 0.8f);
                }
            }
        }
        // The trait sizes depend on the plan: 4 for the wide angler body and 2.5 otherwise, 3 for
        // the tall hare and 1.5 otherwise, and 6 for the long vertebra chain and 4 otherwise.
        builder.traitFeatures(torso, plan == 67 ? 4 : 2.5F, plan == 68 ? 3 : 1.5F, plan == 66 ? 6 : 4);
        // finish runs only after every branch has added its parts and names to the builder, so the
        // Rig it returns sees all of them.
        return builder.finish();
    }

}
