package com.obrolio.stellarascent.client;
import com.obrolio.stellarascent.world.genetics.VanillaGenes;
import com.obrolio.stellarascent.world.huge.AlienMorphology;
import com.obrolio.stellarascent.world.huge.AlienOrnaments;
import com.obrolio.stellarascent.world.huge.AlienTraits;
import com.obrolio.stellarascent.world.huge.AlienVariation;
import com.obrolio.stellarascent.world.huge.ProceduralAlienEntity;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "stellarascent", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ProceduralAlienClient {

    private static final class Builder {
        final AlienMorphology genes;
        final AlienVariation variant;
        final ProceduralAlienEntity entity;
        final List<String[]> joints = new ArrayList<>();
        final List<String> wings = new ArrayList<>();
        final List<String> feelers = new ArrayList<>();
        final List<String> frills = new ArrayList<>();
        final List<String> pouches = new ArrayList<>();
        final List<List<String>> chains = new ArrayList<>();

        private record Anchor(float x, float y, float z) {}
        PartDefinition cheekAnchor;

        void limb(PartDefinition torso, float x, float y, float z, float upperLength, float lowerLength,
                  float width, int side, boolean arm, int index) {
            VanillaGenes.Family donor = family(entity.labGenome().getCompound("Phenotype"), "Limbs");
            int hands = switch (donor) {
                case BIRD, PARROT, DRAGON -> 1;
                case SPIDER, SILVERFISH, BEE -> 5;
                case ALIEN -> genes.hands();
                case TURTLE, FROG, AXOLOTL -> 4;
                case BOVINE, PIG, SHEEP, HORSE, CAMEL, GOAT, HOGLIN, SNIFFER, STRIDER -> 3;
                default -> 0;
            };
            // Bee and spider donors get two digits, every other non-alien family three; alien
            // donors take the count from the morphology genes.
            int digits = donor == VanillaGenes.Family.ALIEN ? genes.digits()
                    : donor == VanillaGenes.Family.BEE || donor == VanillaGenes.Family.SPIDER ? 2 : 3;
            Anchor socket = anchor(torso, x, y, z, false);
            String n = name("limb");
            String k = name("knee");
            // For bodyPlan 64 the third and later limbs tilt forward at the hip and bend back at
            // the knee (-1.6 below), so rear legs fold under the body.
            float joint = entity.bodyPlan() == 64 && index >= 2 ? 0.9F : 0.0F;
            PartDefinition upper = torso.addOrReplaceChild(n, CubeListBuilder.create(),
                    PartPose.offsetAndRotation(socket.x, socket.y, socket.z, joint, 0F,
                            entity.bodyPlan() == 62 ? side * -0.8F : 0F));
            box(upper, "muscle", 11, -width / 2F, 0F, -width / 2F, width, upperLength, width);
            box(upper, "joint", 2, -width * 0.6F, -width * 0.3F, -width * 0.6F,
                    width * 1.2F, width * 0.85F, width * 1.2F);
            // The knee bone sits at the end of the upper segment, so it swings around the tip of
            // the upper bone, not the socket.
            PartDefinition lower = upper.addOrReplaceChild(k, CubeListBuilder.create(),
                    PartPose.offsetAndRotation(0F, upperLength, 0F, entity.bodyPlan() == 64 && index >= 2 ? -1.6F : 0F, 0F,
                            entity.bodyPlan() == 62 ? side * 0.85F : 0F));
            box(lower, "shin", 11, -width * 0.38F, 0F, -width * 0.38F, width * 0.76F, lowerLength, width * 0.76F);
            box(lower, "guard", 11, -width * 0.42F, lowerLength * 0.18F, -width * 0.56F,
                    width * 0.84F, lowerLength * 0.55F, width * 0.28F);
            // The foot bone is placed at the shin's far end so every foot and digit box below is
            // positioned relative to the ground contact point.
            PartDefinition foot = bone(lower, "end", 0F, lowerLength, 0F);
            box(foot, arm ? "palm" : "foot", 11, -width * 0.62F, -0.65F, -width * 0.9F,
                    width * 1.24F, 1F, width * 1.7F);
            if (entity.behaviour().has(AlienTraits.Trait.HOOKED_CLAWS)) {
                for (int claw = 0; claw < 3; claw++) {
                    float xx = (claw - 1) * width * 0.42F;
                    box(foot, "hookBase" + claw, 7, xx - width * 0.12F, -0.2F, -width * 1.6F,
                            width * 0.24F, 0.4F, width * 1.2F);
                    box(foot, "hookTip" + claw, 7, xx - width * 0.12F, -0.2F, -width * 2.3F,
                            width * 0.24F, 0.85F, width * 0.25F);
                }
            }
            if (entity.behaviour().has(AlienTraits.Trait.PALMATE_FEET)) {
                box(foot, "toeMembrane", 3, -width * 1.1F, -0.2F, -width * 2.1F,
                        width * 2.2F, 0.25F, width * 2.0F);
                for (int toe = 0; toe < 4; toe++) {
                    box(foot, "webRay" + toe, 1, ((toe - 1.5F) * width * 0.55F) - 0.08F, -0.28F,
                            -width * 2.15F, 0.16F, 0.25F, width * 2.0F);
                }
            }
            // The switch above never yields 2, so the pincer branch is not reached from the
            // families listed; 5 and 0 fall through to the digit loop with 1 and 5 adding claws.
            if (hands == 2) {
                for (int side2 : new int[]{-1, 1}) {
                    box(foot, "pincer" + side2, 2, side2 * width * 0.5F - width * 0.2F, -0.4F,
                            -width * 1.8F, width * 0.4F, 0.8F, width * 1.2F);
                    box(foot, "pincerHook" + side2, 7, side2 < 0 ? -width * 0.5F : 0F, -0.35F,
                            -width * 1.9F, width * 0.5F, 0.7F, width * 0.25F);
                }
            } else if (hands == 3) {
                box(foot, "hoof", 2, -width * 0.68F, -0.4F, -width * 1.4F, width * 1.36F, 0.9F, width * 1.6F);
            } else if (hands == 4) {
                box(foot, "web", 3, -width * 0.8F, -0.2F, -width * 1.9F, width * 1.6F, 0.25F, width * 1.5F);
            } else {
                for (int i = 0; i < digits; i++) {
                    // Spreads digits evenly from -0.55 to +0.55 of the limb width; with digits = 3
                    // and width 2 the centres are -1.1, 0 and 1.1. One digit divides by zero and
                    // lands at NaN or infinity, not at the centre.
                    float dx = (-0.55F + i * 1.1F / (digits - 1)) * width;
                    int material = hands == 1 ? 7 : 0;
                    box(foot, "digit" + i, material, dx - width * 0.1F, -0.35F, -width * 1.6F,
                            width * 0.2F, 0.6F, width * 0.85F);
                    if (hands == 1 || hands == 5) {
                        box(foot, "claw" + i, 7, dx - width * 0.07F, -0.18F, -width * 2.0F,
                                width * 0.14F, 0.3F, width * 0.5F);
                    }
                }
            }
            if (genes.limbShape() == 1) {
                box(lower, "elbowFin", 3, side < 0 ? -width * 1.5F : width * 0.3F, 0F, 0F,
                        width * 1.2F, lowerLength * 0.7F, 0.3F);
            }
            if (genes.limbShape() == 2) {
                box(upper, "armourRidge", 2, -width * 0.7F, upperLength * 0.15F, -width * 0.7F,
                        width * 1.4F, upperLength * 0.45F, width * 0.4F);
            }
            if (genes.limbShape() == 3) {
                box(lower, "heelSpur", 7, -0.3F, lowerLength * 0.7F, width * 0.3F, 0.6F, 1F, 1.6F);
            }
            // Each joint record holds the upper and knee bone names, a phase offset and whether it
            // is an arm, all as strings. Odd indices add π so left and right alternate, and each
            // pair adds 0.6; index 3 gives π + 0.6 ≈ 3.74.
            joints.add(new String[]{n, k,
                    Double.toString(index % 2 * Math.PI + index / 2 * 0.6), Boolean.toString(arm)});
        }

        void wing(PartDefinition parent, int side, float x, float y, float z, float length) {
            String n = name("wing");
            PartDefinition p = bone(parent, n, x, y, z);
            wings.add(n);
            box(p, "arm", 3, side < 0 ? -length : 0F, -0.55F, 0F, length, 1.1F, 1.3F);
            // Length is scaled only after the arm box, so the arm keeps the raw length while
            // fingers and membranes follow the variant's limb length.
            length *= variant.limbLength();
            int kind = genes.wings();
            // Wing kind 1 gets eight narrow panels, every other kind four; the loop bound and the
            // panel count must stay equal or panel widths and offsets drift apart.
            for (int i = 0; i < (kind == 1 ? 8 : 4); i++) {
                int panels = kind == 1 ? 8 : 4;
                float at = (i + 1) * length / panels;
                // Kind 2 keeps every finger at span 5; other kinds taper from 8, e.g. kind 1
                // finger 7 spans 8 - 7 × 0.65 = 3.45 and kind 3 finger 3 spans 8 - 3 × 1.6 = 3.2.
                float span = kind == 2 ? 5F : 8F - i * (kind == 1 ? 0.65F : 1.6F);
                box(p, "finger" + i, kind == 1 ? 0 : 2, side < 0 ? -at - 0.2F : at, -0.25F,
                        -i * 0.25F, 0.4F, 0.5F, span);
                // Each membrane fills the gap between the previous finger and this one, mirrored
                // to negative x on the left side.
                box(p, "membrane" + i, 10, side < 0 ? -at : at - length / panels, 0F, 0.5F,
                        length / panels, 0.18F, span - 0.7F);
                if (kind == 1 || kind == 4) {
                    box(p, "featherTip" + i, 1, side < 0 ? -at + 0.1F : at - length / panels + 0.1F,
                            0.08F, span - 0.5F, Math.max(0.3F, length / panels - 0.2F), 0.2F, 2.3F);
                }
                if (kind == 3) {
                    box(p, "ribbon" + i, 3, side < 0 ? -at : at, -0.1F, span - 0.2F, 0.35F, 0.25F, 4 + i);
                }
            }
        }

        PartDefinition chain(PartDefinition parent, float x, float y, float z, int count,
                             float width, float step, boolean downward) {
            List<String> names = new ArrayList<>();
            PartDefinition p = parent;
            for (int i = 0; i < count; i++) {
                String n = name("vertebra");
                PartDefinition previous = p;
                // Only the first vertebra takes the given offset; later ones step along y when
                // hanging and along z otherwise, each relative to its parent.
                p = bone(p, n, i == 0 ? x : 0F, i == 0 ? y : downward ? step : 0F,
                        i == 0 ? z : downward ? 0F : step);
                // For bodyPlan 42 and 61 horizontal chains are rebuilt under the same name with a
                // pitch, replacing the unrotated bone just added; the first two links bend less
                // than the rest, so the tail curls progressively.
                if ((entity.bodyPlan() == 42 || entity.bodyPlan() == 61) && !downward) {
                    p = previous.addOrReplaceChild(n, CubeListBuilder.create(), PartPose.offsetAndRotation(
                            i == 0 ? x : 0F, i == 0 ? y : 0F, i == 0 ? z : step,
                            entity.bodyPlan() == 61 ? i < 2 ? 0.25F : 0.5F : i < 2 ? 0.3F : 0.43F, 0F, 0F
                    ));
                }
                names.add(n);
                // Width tapers linearly toward the tip; with count 4 the links are 1, 0.8125,
                // 0.625 and 0.4375 of the width, never reaching zero.
                float w = width * (1F - i * 0.75F / count);
                if (downward) {
                    box(p, "flesh", 11, -w, -step * 0.2F, -w, w * 2F, step * 1.25F, w * 2F);
                } else {
                    box(p, "flesh", 3, -w, -w, -step * 0.2F, w * 2F, w * 2F, step * 1.25F);
                }
                if (!downward && i % 2 == 0) {
                    box(p, "ridge", 2, -w * 0.7F, -w - 1F, -0.3F, w * 1.4F, 1.4F, step * 0.65F);
                }
            }
            // Tail tips go on the last link only, and only for horizontal chains, so hanging
            // tendrils from decorate never get them.
            if (!downward) {
                switch (genes.tail()) {
                    case 1 -> box(p, "tailClub", 2, -width, -width, 0F, width * 2F, width * 2F, step * 1.2F);
                    case 2 -> {
                        for (int side : new int[]{-1, 1}) {
                            box(p, "fluke" + side, 3, side < 0 ? -width * 3F : 0F, -0.22F, 0F,
                                    width * 3F, 0.44F, step * 1.5F);
                        }
                    }
                    case 3 -> {
                        for (int j = 0; j < 5; j++) {
                            box(p, "plume" + j, 1, -width * 2F + j * width * 0.8F, -0.2F, 0F,
                                    width * 0.7F, 0.3F, step * (2F - Math.abs(j - 2) * 0.3F));
                        }
                    }
                    case 4 -> {
                        box(p, "venomBulb", 2, -width * 0.55F, -width * 0.55F, 0F,
                                width * 1.1F, width * 1.1F, step);
                        box(p, "stinger", 7, -0.2F, -width * 1.6F, step * 0.4F, 0.4F, width * 1.5F, 0.6F);
                    }
                    case 5 -> box(p, "tailSpade", 3, -width * 1.7F, -0.3F, 0F,
                            width * 3.4F, 0.6F, step * 1.5F);
                    case 6 -> {
                        for (int j = 0; j < 4; j++) {
                            box(p, "sucker" + j, 1, -0.32F, width * 0.4F, j * 0.5F, 0.64F, 0.3F, 0.4F);
                        }
                    }
                    default -> {
                    }
                }
            }
            // Every chain's bone names are recorded in order, including the hanging ones from
            // ornament kind 15, for later animation.
            chains.add(names);
            return p;
        }

        void decorate(PartDefinition torso, float w, float h, float d) {
            traitFeatures(torso, w, h, d);
            botany(torso, w, h, d);
            int kind = variant.ornament();
            // Between 2 and 6 ornament rows from the crest value; ornament kinds below 4 add none,
            // though trait features and botany still apply.
            int n = 2 + variant.crest() % 5;
            if (kind < 4) {
                return;
            }
            for (int i = 0; i < n; i++) {
                // Rows are spread from -0.8d to +0.8d along the body; Math.max keeps the divisor
                // at least 1 even though n is never below 2 here.
                float z = -d * 0.8F + i * d * 1.6F / Math.max(1, n - 1);
                if (kind == 4 || kind == 5) {
                    Anchor at = anchor(torso, 0F, -h, z, true);
                    box(torso, "dermalPlate" + i, 2, at.x - w * 0.65F, at.y - 0.4F, at.z,
                            w * 1.3F, 0.7F, d * 1.2F / n);
                } else if (kind == 6 || kind == 7) {
                    for (int side : new int[]{-1, 1}) {
                        Anchor at = anchor(torso, side * w * 0.65F, -h, z, true);
                        box(torso, "quill" + i + "_" + side, 7, at.x - 0.18F, at.y - 1F - i * 0.2F, at.z,
                                0.36F, 1.3F + i * 0.2F, 0.4F);
                    }
                } else if (kind == 8 || kind == 9) {
                    for (int side : new int[]{-1, 1}) {
                        Anchor at = anchor(torso, side * w * 0.8F, -h * 0.7F, z, false);
                        PartDefinition p = torso.addOrReplaceChild("petal" + i + "_" + side,
                                CubeListBuilder.create(), PartPose.offsetAndRotation(at.x, at.y, at.z,
                                        0F, 0F, side * 0.55F));
                        box(p, "leaf", 3, -0.8F, -2.4F, 0F, 1.6F, 2.7F, 0.35F);
                        box(p, "vein", 1, -0.12F, -2.4F, -0.1F, 0.24F, 2.7F, 0.25F);
                    }
                } else if (kind == 10) {
                    Anchor at = anchor(torso, 0F, -h, z, true);
                    box(torso, "sailRay" + i, 3, at.x - 0.16F,
                            at.y - 2F - (float) Math.sin(i * Math.PI / n) * 3F,
                            at.z, 0.32F, 3F + (float) Math.sin(i * Math.PI / n) * 3F, d * 1.2F / n);
                } else if (kind == 11) {
                    for (int side : new int[]{-1, 1}) {
                        Anchor at = anchor(torso, side * w, -h * 0.15F, z, false);
                        box(torso, "flankNodule" + i + "_" + side, 1, at.x - 0.4F, at.y, at.z,
                                0.8F, 0.85F, 0.85F);
                    }
                } else if (kind == 12) {
                    for (int side : new int[]{-1, 1}) {
                        Anchor at = anchor(torso, side * w, 0F, z, false);
                        box(torso, "sensoryFringe" + i + "_" + side, 0,
                                at.x + (side < 0 ? -1.7F : -0.1F), at.y, at.z, 1.8F, 0.24F, 0.3F);
                    }
                } else if (kind == 13) {
                    Anchor at = anchor(torso, 0F, -h, z, true);
                    box(torso, "dorsalScale" + i, 1, at.x - w * 0.7F, at.y - 0.2F, at.z, w * 1.4F,
                            0.4F, d / n);
                } else if (kind == 14) {
                    for (int side : new int[]{-1, 1}) {
                        Anchor at = anchor(torso, side * w * 0.6F, h * 0.25F, z, false);
                        box(torso, "ventralSac" + i + "_" + side, 1, at.x - 0.5F, at.y - 0.1F, at.z,
                                1F, 1.25F, 1F);
                    }
                } else if (kind == 15 && i == 0) {
                    for (int side : new int[]{-1, 1}) {
                        Anchor at = anchor(torso, side * w, -h * 0.8F, -d, false);
                        chain(torso, at.x, at.y, at.z, 3 + variant.crest() % 3, 0.35F, 0.8F, true);
                    }
                }
            }
        }

        void wildsTraits(PartDefinition torso, float w, float h, float d) {
            for (AlienTraits.Trait trait : entity.behaviour().traits()) {
                if (!AlienOrnaments.supports(trait)) {
                    continue;
                }
                // Head organs attach to the cheek anchor when one exists, otherwise fall back to
                // the torso.
                PartDefinition parent = AlienOrnaments.head(trait) && cheekAnchor != null
                        ? cheekAnchor : torso;
                boolean muzzle = trait == AlienTraits.Trait.VIBRISSAE
                        || trait == AlienTraits.Trait.VENT_SACS;
                // The ±100 values push the anchor search to an extreme: muzzle organs to the
                // front, paddle tails to the rear, everything else to the top.
                Anchor at = anchor(parent, 0F, muzzle ? 0F : -100F,
                        trait == AlienTraits.Trait.PADDLE_TAIL ? 100F : muzzle ? -100F : 0F,
                        !muzzle && trait != AlienTraits.Trait.PADDLE_TAIL);
                // Names come from name() so repeated traits and cubes get distinct children
                // instead of replacing each other.
                String id = name("wildsOrgan");
                PartDefinition organ = bone(parent, id, at.x, at.y, at.z);
                for (var c : AlienOrnaments.cubes(trait)) {
                    box(organ, name("organCube"), c.material(), c.x(), c.y(), c.z(), c.w(), c.h(), c.d());
                }
                // Organ ids are sorted into pouch, feeler and frill lists so they can be animated
                // by kind; other supported traits are built but listed nowhere.
                if (trait == AlienTraits.Trait.VENT_SACS) {
                    pouches.add(id);
                } else if (trait == AlienTraits.Trait.VIBRISSAE || trait == AlienTraits.Trait.PADDLE_TAIL) {
                    feelers.add(id);
                } else if (trait == AlienTraits.Trait.PETAL_CREST) {
                    frills.add(id);
                }
            }
        }
    }
}
