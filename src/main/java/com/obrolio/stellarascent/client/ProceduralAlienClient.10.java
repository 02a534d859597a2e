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

    /**
     * Built by Builder.finish() from the names registered while a plan is laid out; each list
     * groups the parts that one kind of animation drives, so a part added to the mesh but not to a
     * list stays static.
     */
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
            float modelScale
    ) {
    }

    /**
     * Builds the rig for body plans 46 to 53, one branch per plan; any plan not matched by a
     * branch, including 53, falls through to the final else and gets that body.
     */
    private static Rig frontier(ProceduralAlienEntity entity, Builder builder) {
        int plan = entity.bodyPlan();
        // One fixed Features value is shared by every plan in this method, so per-plan differences
        // come from the branches below rather than from the features passed to builder.head.
        AlienAnatomy.Features features = new AlienAnatomy.Features(2, 0, 0, false, false, false, false, false, false, false, false, false, false, 3);
        // Torso height is chosen per plan before any branch runs: 9 for 52, 19 for 53, 10 for 48
        // and 16 for the rest. The branches hang their parts from this offset, so changing it
        // moves the whole body.
        PartDefinition torso = bone(builder.mesh.getRoot(), "torso", 0.0F, plan == 52 ? 9.0F : plan == 53 ? 19.0F : plan == 48 ? 10.0F : 16.0F, 0.0F);
        if (plan == 46) {
            box(torso, "spindle", 0, -2.3F, -2.0F, -5.0F, 4.6F, 4.0F, 10.0F);
            box(torso, "back", 1, -1.8F, -2.6F, -3.0F, 3.6F, 1.0F, 6.0F);
            // The head bone is named through builder.name and registered in heads so it is
            // animated as a head; a plain bone name would build the same shape but leave it
            // unanimated.
            String head = builder.name("head");
            PartDefinition root = bone(torso, head, 0.0F, 0.0F, -4.8F);
            builder.heads.add(head);
            box(root, "cephalofoil", 0, -6.5F, -1.3F, -3.0F, 13.0F, 2.6F, 3.6F);
            box(root, "snout", 1, -1.4F, -0.8F, -3.8F, 2.8F, 1.5F, 2.0F);
            for (int side : new int[]{-1, 1}) {
                builder.simpleEye(root, side, 5.6F, 0.0F, -3.05F, false);
                for (int i = 0; i < 3; i++) {
                    // Gill slits step 0.7 apart along z starting at -3.0, giving -3.0, -2.3 and
                    // -1.6 on each side; the side sign places them at x = ±2.25.
                    box(torso, "gill" + side + i, 6, side * 2.25F, -0.5F, -3.0F + i * 0.7F, 0.2F, 1.5F, 0.22F);
                }
                String wing = builder.name("wing");
                PartDefinition fin = bone(torso, wing, side * 2, 0.0F, -2.0F);
                builder.wings.add(wing);
                for (int i = 0; i < 5; i++) {
                    // Fin boxes shrink by 0.65 in width per step (4.0 down to 1.4 at i = 4). On
                    // the left side the box starts at -width + i*0.65 instead of 0 so that every
                    // strip still ends at the bone.
                    box(fin, "fin" + i, 3, side < 0 ? -4.0F + i * 0.65F : 0.0F, i * 0.12F, i * 0.8F, 4.0F - i * 0.65F, 0.3F, 1.1F);
                }
            }
            box(torso, "dorsal", 3, -0.25F, -5.0F, -0.5F, 0.5F, 3.0F, 3.0F);
            // The returned part is the last link of the chain, so the caudal fin rides on the tip
            // of the tail.
            PartDefinition tail = builder.chain(torso, 0.0F, 0.0F, 4.5F, 5, 0.8F, 1.4F, false);
            box(tail, "caudal", 3, -0.3F, -3.0F, 0.0F, 0.6F, 6.0F, 2.0F);
        } else if (plan == 47) {
            box(torso, "carapace", 2, -3.0F, -2.5F, -4.0F, 6.0F, 4.5F, 7.0F);
            for (int i = 0; i < 5; i++) {
                box(torso, "abdomen" + i, 2, -2.5F + i * 0.3F, -1.8F + i * 0.15F, 2.5F + i * 1.25F,
                        5.0F - i * 0.6F, 3.0F - i * 0.3F, 1.6F);
            }
            box(torso, "tailFan", 3, -3.0F, -0.6F, 8.0F, 6.0F, 0.6F, 2.8F);
            for (int side : new int[]{-1, 1}) {
                for (int i = 0; i < 4; i++) {
                    // Limb indices are interleaved as i*2 plus 0 for the left side and 1 for the
                    // right, so the four pairs map to 0 to 7 without collisions; the same scheme
                    // recurs in the other multi-leg plans.
                    builder.limb(torso, side * 2.7F, 1.0F, -2.0F + i * 1.5F, 2.3F, 2.6F, 0.4F, side, false, i * 2 + (side > 0 ? 1 : 0));
                }
                String feeler = builder.name("feeler");
                PartDefinition arm = bone(torso, feeler, side * 2, -0.5F, -3.6F);
                builder.feelers.add(feeler);
                box(arm, "reach", 2, side < 0 ? -2.0F : 0.0F, -0.6F, -4.0F, 2.0F, 1.2F, 4.5F);
                PartDefinition claw = bone(arm, "pincer", side, -0.1F, -4.0F);
                box(claw, "palm", 2, -1.4F, -1.0F, -2.0F, 2.8F, 2.0F, 2.4F);
                box(claw, "fixedFinger", 2, -1.4F, -0.8F, -4.3F, 0.85F, 1.6F, 2.6F);
                String jaw = builder.name("jaw");
                // The moving finger is registered as a jaw, so the jaw animation is what opens and
                // closes each pincer.
                PartDefinition moving = bone(claw, jaw, 1.1F, 0.0F, -1.5F);
                builder.jaws.add(jaw);
                box(moving, "movingFinger", 2, -0.4F, -0.8F, -2.7F, 0.8F, 1.6F, 2.8F);
                builder.simpleEye(torso, side, 1.9F, 1.5F, -4.05F, false);
                // One antenna chain per side starts beside each eye; the final true flag is passed
                // the same way for the other dangling appendages such as tentacles and oral arms.
                builder.chain(torso, side, -1.0F, -4.0F, 6, 0.13F, 0.85F, true);
            }
        } else if (plan == 48) {
            for (int i = 0; i < 5; i++) {
                // Bell tiers narrow by 0.7 in radius and rise by 0.9 in y each step, going from
                // radius 5.0 down to 2.2; only the first tier uses texture 3.
                float radius = 5.0F - i * 0.7F;
                box(torso, "bell" + i, i == 0 ? 3 : 0, -radius, -1.0F - i * 0.9F, -radius, radius * 2.0F, 1.1F, radius * 2.0F);
            }
            for (int i = 0; i < 8; i++) {
                // Eight rim points spaced π/4 apart on a circle of radius 4.2, for example i = 2
                // gives x = 4.2 and z about 0. Each point hangs one 8-link tentacle.
                double angle = i * Math.PI / 4.0;
                float x = (float) Math.sin(angle) * 4.2F;
                float z = (float) Math.cos(angle) * 4.2F;
                box(torso, "rim" + i, 3, x - 0.45F, -1.3F, z - 0.45F, 0.9F, 1.8F, 0.9F);
                builder.chain(torso, x, -0.2F, z, 8, 0.18F, 1.5F, true);
            }
            for (int side : new int[]{-1, 1}) {
                PartDefinition oral = builder.chain(torso, side * 0.8F, 0.0F, 0.0F, 5, 0.6F, 1.3F, true);
                box(oral, "ruffle", 3, -0.8F, 0.0F, -0.8F, 1.6F, 1.4F, 1.6F);
            }
        } else if (plan == 49) {
            box(torso, "disc", 0, -3.0F, -1.2F, -4.0F, 6.0F, 2.4F, 8.0F);
            box(torso, "rostrum", 1, -1.2F, -0.7F, -6.5F, 2.4F, 1.4F, 3.0F);
            for (int side : new int[]{-1, 1}) {
                String wing = builder.name("wing");
                PartDefinition fin = bone(torso, wing, side * 2.8F, -0.2F, -3.5F);
                builder.wings.add(wing);
                for (int i = 0; i < 7; i++) {
                    // Span follows a sine curve over (i + 0.7)·π/8, so the membrane is widest
                    // around the middle rays and narrower at both ends, the peak value staying
                    // below 5.8.
                    float span = 5.8F * (float) Math.sin((i + 0.7) * Math.PI / 8.0);
                    box(fin, "membrane" + i, 10, side < 0 ? -span : 0.0F, i % 2 * 0.1F, i * 1.1F, span, 0.4F, 1.35F);
                    box(fin, "ray" + i, 3, side < 0 ? -span : 0.0F, -0.12F, i * 1.1F, span, 0.25F, 0.2F);
                }
                builder.simpleEye(torso, side, 1.4F, 0.4F, -4.05F, false);
            }
            // A twelve-link tail gives this plan the longest trailing chain in the method.
            builder.chain(torso, 0.0F, 0.0F, 3.8F, 12, 0.24F, 1.45F, false);
        } else if (plan == 50) {
            box(torso, "body", 0, -2.5F, -3.0F, -4.0F, 5.0F, 5.0F, 8.0F);
            for (int rowIndex = 0; rowIndex < 5; rowIndex++) {
                for (int side : new int[]{-1, 1}) {
                    // Each scale row is tilted outward on its own side of the spine.
                    PartDefinition row = torso.addOrReplaceChild(
                            "scale" + rowIndex + side,
                            CubeListBuilder.create(),
                            PartPose.offsetAndRotation(
                                    side * 1.1F, -2.8F, -3.5F + rowIndex * 1.6F,
                                    0.15F, 0.0F, side * 0.35F
                            )
                    );
                    box(row, "scute", 2, -1.4F, -0.6F, -0.8F, 2.8F, 1.0F, 2.2F);
                }
            }

            builder.head(torso, 0.0F, -1.0F, -4.0F, 0.55F, 2, 0, 0, true, 1, 0, features, 0);
            for (int pair = 0; pair < 2; pair++) {
                for (int side : new int[]{-1, 1}) {
                    // Legs sit at z = -2 and +2. The pair*2 + side index gives 0 and 1 for the
                    // front pair and 2 and 3 for the rear pair.
                    builder.limb(torso, side * 2, 1.0F, -2 + pair * 4, 2.3F, 2.7F,
                            0.8F, side, false, pair * 2 + (side > 0 ? 1 : 0)
                    );
                }
            }
            builder.chain(torso, 0.0F, 0.0F, 3.6F, 8, 0.9F, 1.3F, false);
        } else if (plan == 51) {
            box(torso, "barrel", 0, -3.5F, -3.5F, -5.5F, 7.0F, 6.0F, 11.0F);
            box(torso, "sternum", 9, -2.5F, 1.0F, -4.0F, 5.0F, 1.8F, 8.0F);
            for (int pair = 0; pair < 2; pair++) {
                for (int side : new int[]{-1, 1}) {
                    builder.limb(torso, side * 2.8F, 1.7F, -3.7F + pair * 7.5F, 3.0F, 3.3F, 1.15F, side, false, pair * 2 + (side > 0 ? 1 : 0));
                }
            }
            PartDefinition neck = bone(torso, "neck", 0.0F, -1.0F, -5.0F);
            box(neck, "neckBase", 0, -1.8F, -4.5F, -2.0F, 3.6F, 5.3F, 3.4F);
            builder.head(neck, 0.0F, -4.0F, -0.7F, 0.75F, 2, 0, 0, false, 1, 0, features, 0);
            builder.chain(torso, 0.0F, 0.0F, 5.0F, 6, 0.7F, 1.5F, false);
        } else if (plan == 52) {
            box(torso, "breast", 0, -2.5F, -3.0F, -3.5F, 5.0F, 6.0F, 7.0F);
            box(torso, "rump", 1, -2.0F, -2.0F, 2.0F, 4.0F, 4.0F, 2.8F);
            PartDefinition neck = bone(torso, "neck", 0.0F, -2.0F, -2.5F);
            box(neck, "neckBase", 0, -0.85F, -7.0F, -0.9F, 1.7F, 7.5F, 1.8F);
            PartDefinition head = builder.head(neck, 0.0F, -7.0F, -0.3F, 0.5F, 2, 0, 3, false, 4, 0, features, 0);
            box(head, "beak", 7, -0.75F, 0.0F, -4.0F, 1.5F, 0.7F, 2.2F);
            for (int side : new int[]{-1, 1}) {
                // Indices 1 + side give 0 for the left leg and 2 for the right leg of this
                // two-legged plan.
                builder.limb(torso, side * 1.5F, 2.0F, 1.0F, 5.5F, 6.5F, 0.7F, side, false, 1 + side);
                String wing = builder.name("wing");
                PartDefinition wingPart = bone(torso, wing, side * 2.3F, -1.0F, 0.0F);
                builder.wings.add(wing);
                for (int i = 0; i < 4; i++) {
                    box(wingPart, "feather" + i, 3, side < 0 ? -1.5F : 0.0F, i * 0.45F, i * 0.65F, 1.5F, 0.6F, 2.3F);
                }
            }
            builder.chain(torso, 0.0F, -1.0F, 4.0F, 3, 0.6F, 1.3F, false);
        } else {
            box(torso, "body", 0, -2.8F, -2.0F, -4.0F, 5.6F, 4.0F, 8.0F);
            box(torso, "velvetBack", 1, -2.0F, -2.6F, -2.5F, 4.0F, 1.2F, 5.0F);
            String head = builder.name("head");
            PartDefinition root = bone(torso, head, 0.0F, 0.0F, -3.8F);
            builder.heads.add(head);
            // The cheek anchor is set only in this branch; traitFeatures may use it to hang cheek
            // parts from the head rather than the torso.
            builder.cheekAnchor = root;
            box(root, "snout", 1, -1.6F, -1.2F, -3.0F, 3.2F, 2.4F, 3.5F);
            box(root, "nose", 3, -0.65F, -0.5F, -3.6F, 1.3F, 1.0F, 1.0F);
            for (int i = 0; i < 12; i++) {
                // Twelve rays spaced π/6 apart around the nose, each rotated by -angle about z so
                // its box points outward along its own radius.
                double angle = i * Math.PI / 6.0;
                PartDefinition wisp = root.addOrReplaceChild("noseRay" + i, CubeListBuilder.create(),
                        PartPose.offsetAndRotation((float) Math.sin(angle) * 0.4F, (float) Math.cos(angle) * 0.4F,
                                -3.4F, 0.0F, 0.0F, (float) -angle));
                box(wisp, "sensor", 3, -0.18F, 0.0F, -0.15F, 0.36F, 1.4F, 0.35F);
            }
            for (int side : new int[]{-1, 1}) {
                builder.simpleEye(root, side, 1.1F, 0.3F, -3.05F, false);
                for (int i = 0; i < 2; i++) {
                    // The front pair (i = 0) takes the true flag and a 1.4 scale, the rear pair
                    // 0.7, so front and rear limbs are built differently.
                    builder.limb(torso, side * 2.4F, 1.0F, -2 + i * 4, 1.2F, 1.5F, i == 0 ? 1.4F : 0.7F, side, i == 0, i * 2 + (side > 0 ? 1 : 0));
                }
            }
            builder.chain(torso, 0.0F, 0.5F, 3.6F, 6, 0.25F, 1.1F, false);
        }
        // Runs after every branch, so trait parts attach to whichever torso was built; the final
        // three numbers are shared by all plans here.
        builder.traitFeatures(torso, 3.0F, 3.0F, 5.0F);
        return builder.finish();
    }

    /**
     * Builds the rig for body plans 38 to 45. Plans 40 and 41 share one branch, and any unmatched
     * plan, including 45, falls through to the final grazer body.
     */
    private static Rig expanded(ProceduralAlienEntity entity, Builder builder) {
        int plan = entity.bodyPlan();
        // The second feature count is 3 only for plan 40; two of the flags switch on only for
        // plans 44 and 42 respectively.
        AlienAnatomy.Features features = new AlienAnatomy.Features(2, plan == 40 ? 3 : 0, 0, false, false, plan == 44, false, plan == 42, false, false, false, false, false, 3);
        PartDefinition torso = bone(builder.mesh.getRoot(), "torso", 0.0F, plan == 45 ? 8.0F : plan == 39 ? 21.0F : 15.0F, 0.0F);

        if (plan == 38) {
            box(torso, "thorax", 0, -3.0F, -2.0F, -4.0F, 6.0F, 4.0F, 5.0F);
            box(torso, "abdomen", 0, -4.0F, -1.0F, 0.0F, 8.0F, 3.0F, 7.0F);
            for (int side : new int[]{-1, 1}) {
                PartDefinition elytron = bone(torso, "elytron" + side, side * 0.2F, -2.0F, 0.0F);
                box(elytron, "shell", 2, side < 0 ? -4.0F : 0.0F, -1.0F, 0.0F, 4.0F, 2.0F, 7.0F);
                for (int i = 0; i < 4; i++) {
                    box(elytron, "rib" + i, 3, side < 0 ? -4.0F : 0.0F, -1.15F, i * 1.6F, 4.0F, 0.25F, 0.35F);
                }
            }
            for (int pair = 0; pair < 3; pair++) {
                for (int side : new int[]{-1, 1}) {
                    builder.limb(torso, side * 2.6F, 0.0F, -2 + pair * 3, 2.2F, 3.0F, 0.55F, side, false, pair * 2 + (side > 0 ? 1 : 0));
                }
            }
            builder.head(torso, 0.0F, -1.0F, -4.0F, 0.65F, 2, 0, 1, true, 2, 2, features, 0);
        } else if (plan == 39) {
            PartDefinition parent = torso;
            List<String> chain = new ArrayList<>();
            // The segment list is registered in chains before it is filled, so each vertebra added
            // below also becomes part of that chain's animation.
            builder.chains.add(chain);
            for (int i = 0; i < 9; i++) {
                String segment = builder.name("vertebra");
                // Each vertebra is parented to the previous one. The first starts at z = -7 and
                // each later one sits 1.8 behind, which bends the whole body like a chain.
                parent = bone(parent, segment, 0.0F, 0.0F, i == 0 ? -7.0F : 1.8F);
                chain.add(segment);
                box(parent, "softRing", 0, -2.0F, -1.0F, 0.0F, 4.0F, 2.4F, 2.0F);
                for (int side : new int[]{-1, 1}) {
                    // Limb indices run from 0 to 17, two per segment, so all 18 legs stay
                    // distinct.
                    builder.limb(parent, side * 1.7F, 1.0F, 0.8F, 0.7F, 0.7F, 0.4F, side, false, i * 2 + (side > 0 ? 1 : 0));
                }
            }
            builder.head(torso, 0.0F, 0.0F, -7.0F, 0.55F, 2, 0, 2, false, 1, 2, features, 0);
        } else if (plan == 40 || plan == 41) {
            boolean moth = plan == 40;
            box(torso, "thorax", 0, -1.5F, -2.0F, -3.0F, 3.0F, 4.0F, 5.0F);
            builder.chain(torso, 0.0F, 0.0F, 2.0F, 5, 1.2F, 1.4F, false);
            builder.head(torso, 0.0F, -1.0F, -3.0F, 0.5F, 2, 0, 2, false, 1, 2, features, 0);
            for (int side : new int[]{-1, 1}) {
                for (int pair = 0; pair < 2; pair++) {
                    String wing = builder.name("wing");
                    PartDefinition membrane = bone(torso, wing, side * 1.2F, -1.0F, pair == 0 ? -1.0F : 2.0F);
                    builder.wings.add(wing);
                    for (int tier = 0; tier < 5; tier++) {
                        // The butterfly variant (41) is 3 wider at every tier. Each tier narrows
                        // by 0.9, so the moth goes from 9.0 down to 5.4.
                        float span = (moth ? 9.0F : 12.0F) - tier * 0.9F;
                        float z = -4.0F + tier * 1.5F;
                        box(membrane, "panel" + tier, 10, side < 0 ? -span : 0.0F, 0.0F, z, span, 0.35F, 2.0F);
                        box(membrane, "vein" + tier, 3, side < 0 ? -span : 0.0F, -0.12F, z, span, 0.3F, 0.3F);
                    }
                    // The eyespot is centred 6 (moth) or 8 units out from the bone, using the side
                    // sign, minus half of its 2-wide box.
                    box(membrane, "eyespot", 4, side * (moth ? 6.0F : 8.0F) - 1.0F, -0.25F, -0.4F, 2.0F, 0.2F, 2.0F);
                    if (!moth) {
                        box(membrane, "streamer", 3, side < 0 ? -8.4F : 7.4F, 0.0F, 3.5F, 1.0F, 0.3F, 7.0F);
                    }
                }
            }
            for (int side : new int[]{-1, 1}) {
                builder.limb(torso, side, 1.0F, 0.0F, 1.6F, 1.4F, 0.3F, side, false, 1 + side);
            }
        } else if (plan == 42) {
            box(torso, "chest", 0, -2.0F, -5.0F, -1.0F, 4.0F, 7.0F, 4.0F);
            box(torso, "keel", 2, -1.0F, -4.0F, -2.0F, 2.0F, 6.0F, 1.5F);
            PartDefinition neck = bone(torso, "reefNeck", 0.0F, -5.0F, 0.0F);
            box(neck, "neck", 0, -1.0F, -3.0F, -1.0F, 2.0F, 4.0F, 2.0F);
            builder.head(neck, 0.0F, -3.0F, -1.0F, 0.5F, 2, 0, 2, false, 1, 0, features, 0);
            PartDefinition tail = builder.chain(torso, 0.0F, 2.0F, 1.0F, 9, 0.65F, 1.1F, false);
            box(tail, "grippingTip", 3, -0.3F, -0.3F, 0.0F, 0.6F, 0.6F, 1.0F);
            for (int side : new int[]{-1, 1}) {
                String wing = builder.name("wing");
                PartDefinition fin = bone(torso, wing, side * 1.8F, -2.0F, 1.0F);
                builder.wings.add(wing);
                for (int i = 0; i < 5; i++) {
                    box(fin, "ray" + i, 3, side < 0 ? -3.0F : 0.0F, -i * 0.3F, i * 0.6F, 3.0F, 0.2F, 0.5F);
                }
            }
        } else if (plan == 43) {
            box(torso, "mantle", 0, -2.0F, -1.0F, -4.0F, 4.0F, 3.0F, 6.0F);
            for (int i = 0; i < 18; i++) {
                // Chambers follow a shrinking spiral: the angle grows by 0.43 per step and the
                // radius falls by 0.16, going from 4.0 down to 1.28 at i = 17. Each chamber is
                // tilted by -angle so it follows the curve.
                double angle = i * 0.43;
                double radius = 4.0 - i * 0.16;
                PartDefinition chamber = torso.addOrReplaceChild("chamber" + i, CubeListBuilder.create(),
                        PartPose.offsetAndRotation(0.0F, -3.0F + (float) Math.sin(angle) * (float) radius,
                                1.0F + (float) Math.cos(angle) * (float) radius, (float) -angle, 0.0F, 0.0F));
                box(chamber, "shell", 2, -2.4F, -0.8F, -0.8F, 4.8F, 1.7F, 1.7F);
                box(chamber, "seam", 3, -2.45F, -0.85F, -0.8F, 4.9F, 0.25F, 1.75F);
            }
            PartDefinition head = bone(torso, "nautilusFace", 0.0F, 0.0F, -4.0F);
            box(head, "hood", 2, -2.0F, -2.0F, -1.0F, 4.0F, 3.0F, 2.0F);
            for (int side : new int[]{-1, 1}) {
                builder.simpleEye(head, side, 2.1F, 0.4F, -1.0F, false);
            }
            for (int i = 0; i < 10; i++) {
                double angle = i * Math.PI / 5.0;
                builder.chain(head, (float) Math.cos(angle) * 1.4F, (float) Math.sin(angle) * 1.4F, -1.0F, 5, 0.3F, 1.1F, true);
            }
        } else if (plan == 44) {
            box(torso, "haunch", 0, -3.0F, -2.0F, -2.0F, 6.0F, 5.0F, 5.0F);
            box(torso, "chest", 0, -2.0F, -4.0F, -3.0F, 4.0F, 4.0F, 4.0F);
            PartDefinition head = builder.head(torso, 0.0F, -4.0F, -3.0F, 0.7F, 2, 0, 0, false, 1, 0, features, 0);
            for (int side : new int[]{-1, 1}) {
                builder.ear(head, side, side * 1.7F, -2.0F, 0.0F, 1.2F, 5.0F, 0.7F);
            }
            for (int side : new int[]{-1, 1}) {
                builder.limb(torso, side * 2, 1.0F, 1.0F, 3.0F, 4.0F, 1.2F, side, false, side + 1);
                // A second, smaller limb pair on the chest uses the same indices (0 and 2) as the
                // hind legs but takes the true flag.
                builder.limb(torso, side * 1.8F, -2.0F, -2.0F, 1.5F, 1.5F, 0.5F, side, true, side + 1);
            }
            builder.chain(torso, 0.0F, 1.0F, 3.0F, 7, 0.45F, 1.8F, false);
        } else {
            box(torso, "ribcage", 0, -3.0F, -2.0F, -6.0F, 6.0F, 4.0F, 11.0F);
            box(torso, "belly", 9, -2.0F, 1.0F, -4.0F, 4.0F, 1.0F, 7.0F);
            for (int pair = 0; pair < 2; pair++) {
                for (int side : new int[]{-1, 1}) {
                    builder.limb(torso, side * 2.5F, 1.0F, -4 + pair * 7, 6.0F, 6.0F, 0.7F, side, false, pair * 2 + (side > 0 ? 1 : 0));
                }
            }
            PartDefinition neck = bone(torso, "grazerNeck", 0.0F, -2.0F, -5.0F);
            box(neck, "neck", 0, -1.2F, -6.0F, -1.2F, 2.4F, 7.0F, 2.4F);
            builder.head(neck, 0.0F, -6.0F, -0.5F, 0.6F, 2, 0, 0, false, 1, 0, features, 0);
            builder.chain(torso, 0.0F, 0.0F, 5.0F, 4, 0.7F, 1.4F, false);
        }
        // Runs after the branch for every plan and uses the same arguments as frontier.
        builder.traitFeatures(torso, 3.0F, 3.0F, 5.0F);
        return builder.finish();
    }
}
