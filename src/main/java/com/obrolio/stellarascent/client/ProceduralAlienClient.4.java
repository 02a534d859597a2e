package com.obrolio.stellarascent.client;
import com.obrolio.stellarascent.world.flora.FloraGenome;
import com.obrolio.stellarascent.world.genetics.Genomes;
import com.obrolio.stellarascent.world.genetics.HybridInheritance;
import com.obrolio.stellarascent.world.genetics.VanillaGenes;
import com.obrolio.stellarascent.world.huge.AlienTraits;
import com.obrolio.stellarascent.world.huge.ProceduralAlienEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

import org.joml.Vector3f;

/**
 * Registered on the mod event bus for the client side only, so this code never loads on a
 * dedicated server.
 */
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ProceduralAlienClient {

    /**
     * One limb: the upper and lower bones, a phase offset for its animation cycle, and whether it
     * is an arm rather than a leg.
     */
    private record Joint(ModelPart upper, ModelPart lower, double phase, boolean arm) {}
    /**
     * A chain of bones animated as one tendril, with its own phase offset.
     */
    private record Tendril(List<ModelPart> parts, double phase) {}
    /**
     * Baked model plus lists of the bones each animation group drives, the torso used as an
     * anchor, and the overall scale applied to the root.
     */
    private record Rig(ModelPart root, List<Joint> joints, List<ModelPart> heads, List<ModelPart> jaws,
                       List<ModelPart> wings, List<Tendril> chains, List<ModelPart> lids, List<ModelPart> ears,
                       List<ModelPart> feelers, List<ModelPart> frills, List<ModelPart> pouches,
                       List<ModelPart> parts, ModelPart torso, NativeHybridParts nativeParts, float modelScale) {}

    /**
     * Collects bone names while the mesh is defined, so that finish() can look up the baked
     * ModelParts by name afterwards.
     */
    private static final class Builder {
        final ProceduralAlienEntity entity;
        final MeshDefinition mesh = new MeshDefinition();
        /**
         * Each entry holds upper name, lower name, phase and arm flag as strings; finish() parses
         * the last two with Double.parseDouble and Boolean.parseBoolean.
         */
        final List<String[]> joints = new ArrayList<>();
        final List<String> heads = new ArrayList<>(), jaws = new ArrayList<>(), wings = new ArrayList<>(),
                lids = new ArrayList<>(), ears = new ArrayList<>(), feelers = new ArrayList<>(),
                frills = new ArrayList<>(), pouches = new ArrayList<>();
        /**
         * One name list per tendril, ordered along the chain.
         */
        final List<List<String>> chains = new ArrayList<>();

        private record Anchor(float x, float y, float z) {}
        PartDefinition cheekAnchor;

        /**
         * Adds trait-driven decorations to the torso. At most three traits from the switch are
         * drawn, in the set's iteration order, so which ones appear depends on that order.
         */
        void traitFeatures(PartDefinition torso, float w, float h, float d) {
            surface(torso);
            wildsTraits(torso, w, h, d);
            Set<AlienTraits.Trait> traits = entity.behaviour().traits();
            int count = 0;
            // Armour plating is added outside the switch and does not use up one of the three
            // trait slots.
            if (traits.contains(AlienTraits.Trait.ARMOUR_PLATING))
                for (int i = 0; i < 3; i++) {
                    // Plates sit at z = -0.7d, -0.1d and 0.5d along the back.
                    var a = anchor(torso, 0, -h, -d * 0.7F + i * d * 0.6F, true);
                    ProceduralAlienClient.box(torso, "traitShell" + i, 2, a.x - w * 0.85F, a.y - 1.15F,
                            a.z, w * 1.7F, 1.35F, d * 0.5F);
                }
            for (AlienTraits.Trait t : traits) {
                // Body plan 65 skips display frills unless the genome carries foreign anatomy.
                if (entity.bodyPlan() == 65 && t == AlienTraits.Trait.DISPLAY_FRILL
                        && !VanillaGenes.foreignAnatomy(entity.labGenome())) continue;
                // Checked after the body plan 65 skip, so a skipped frill does not use a slot;
                // traits with no case here also leave count unchanged.
                if (count >= 3) break;
                switch (t) {
                    case LURE_FILAMENT -> {
                        // Head-mounted features attach to the cheek anchor when a head has set
                        // one, and fall back to the torso otherwise.
                        var parent = cheekAnchor != null ? cheekAnchor : torso;
                        var a = anchor(parent, 0, -h, 0, true);
                        String id = name("feeler");
                        // Registered as a feeler so the renderer animates it with the other
                        // feelers.
                        var f = ProceduralAlienClient.bone(parent, id, a.x, a.y, a.z); feelers.add(id);
                        ProceduralAlienClient.box(f, "stem", 2, -.18F, -4, -.18F, .36F, 4.2F, .36F);
                        ProceduralAlienClient.box(f, "arch", 2, -.18F, -4.1F, -3, .36F, .36F, 3.2F);
                        ProceduralAlienClient.box(f, "drop", 2, -.18F, -4, -3.1F, .36F, 1.6F, .36F);
                        ProceduralAlienClient.box(f, "bulb", 8, -.65F, -2.8F, -3.6F, 1.3F, 1.3F, 1.3F);
                        count++;
                    }
                    case FAN_TAIL -> {
                        var base = anchor(torso, 0, 0, d * 100, false);
                        String id = name("feeler");
                        var base2 = ProceduralAlienClient.bone(torso, id, base.x, base.y, base.z);
                        feelers.add(id);
                        for (int i = 0; i < 9; i++) {
                            // Nine rays fanned from -0.88 to +0.88 radians around z in steps of
                            // 0.22, with the middle ray (i=4) straight.
                            float a = (i - 4) * .22F;
                            var r = base2.addOrReplaceChild("ray" + i, CubeListBuilder.create(),
                                    PartPose.offsetAndRotation(0, 0, 0, -.35F, 0, a));
                            ProceduralAlienClient.box(r, "plume", 3, -.4F, -4.5F, 0, .8F, 4.7F, .4F);
                            ProceduralAlienClient.box(r, "rib", 2, -.1F, -4.5F, -.1F, .2F, 4.7F, .3F);
                        }
                        count++;
                    }
                    case FIN_FRINGE -> {
                        for (int side : new int[]{-1, 1}) {
                            var a = anchor(torso, side * w, 0, 0, false);
                            String id = name("wing");
                            var fin = ProceduralAlienClient.bone(torso, id, a.x, a.y, a.z); wings.add(id);
                            for (int i = 0; i < 7; i++) {
                                // Ray length follows a sine arch: i=0 gives about 1.77, and i=3
                                // gives the peak of 3, since sin(pi/2) is 1.
                                float length = 1 + (float) Math.sin((i + 1) * Math.PI / 8) * 2;
                                // On the left side the box extends toward -x, so both fins grow
                                // outward from the body.
                                ProceduralAlienClient.box(fin, "fringe" + i, 3, side < 0 ? -length : 0, -.1F, -2 + i * .65F, length, .3F, .85F);
                                ProceduralAlienClient.box(fin, "ray" + i, 2, side < 0 ? -length : 0, -.2F, -2 + i * .65F, length, .25F, .18F);
                            }
                        }
                        count++;
                    }
                    case EYE_STALKS -> {
                        var parent = cheekAnchor != null ? cheekAnchor : torso;
                        for (int side : new int[]{-1, 1}) {
                            var a = anchor(parent, side * 1.1F, -3, 0, true);
                            String id = name("feeler");
                            var s = ProceduralAlienClient.bone(parent, id, a.x, a.y, a.z); feelers.add(id);
                            ProceduralAlienClient.box(s, "stalk", 2, -.22F, -2.6F, -.22F, .44F, 2.8F, .44F);
                            simpleEye(s, 0, 0, 2.6F, -.2F, false);
                        }
                        count++;
                    }
                    case DORSAL_SAIL -> {
                        for (int i = 0; i < 9; i++) {
                            // Nine spines from -0.8d forward in steps of 0.18d, ending at +0.64d.
                            var p = anchor(torso, 0, -h, -d * .8F + i * d * .18F, true);
                            // Height rises and falls along the sail: i=4 gives 1.7 + 4.2 = 5.9,
                            // the tallest, and the ends are about 3.0.
                            float sail = 1.7F + (float) Math.sin((i + 1) * Math.PI / 10) * 4.2F;
                            // Membrane and spine are added straight onto the torso, so they move
                            // with it and need no bone of their own.
                            ProceduralAlienClient.box(torso, "sailMembrane" + i, 3, p.x - .2F, p.y - sail, p.z, .4F, sail + .2F, d * .22F);
                            ProceduralAlienClient.box(torso, "sailSpine" + i, 2, p.x - .28F, p.y - sail - .2F, p.z, .56F, sail + .4F, .3F);
                        }
                        count++;
                    }
                    case CHEEK_POUCHES -> {
                        var parent = cheekAnchor != null ? cheekAnchor : torso;
                        for (int side : new int[]{-1, 1}) {
                            var a = anchor(parent, side * 3, 0, -1.5F, false);
                            String id = name("pouch");
                            var pouch = ProceduralAlienClient.bone(parent, id, a.x, a.y, a.z);
                            ProceduralAlienClient.box(pouch, "cheek", 1, side < 0 ? -1.4F : 0, -.9F, -1, 1.4F, 1.8F, 2);
                            // Pouches are tracked apart from feelers so the renderer can animate
                            // them on their own.
                            pouches.add(id);
                        }
                        count++;
                    }
                    case DISPLAY_FRILL -> {
                        for (int side : new int[]{-1, 1}) {
                            var a = anchor(torso, side * w * .6F, -h, -d * .8F, true);
                            String id = name("displayFrill");
                            frills.add(id);
                            var f = ProceduralAlienClient.bone(torso, id, a.x, a.y, a.z);
                            for (int i = 0; i < 5; i++)
                                ProceduralAlienClient.box(f, "fan" + i, 3, side < 0 ? -1 - i * .5F : 0, -i * .35F, -.1F, 1 + i * .5F, 1.6F, .35F);
                        }
                        count++;
                    }
                    case FEATHERED -> {
                        // Names join the index and the side sign, as in "mantle0-1" and
                        // "mantle01", so the ten plumes never share a name.
                        for (int i = 0; i < 5; i++) for (int side : new int[]{-1, 1}) {
                            var a = anchor(torso, side * w * .65F, -h, -d * .7F + i * d * .3F, true);
                            // Built with addOrReplaceChild rather than bone(), so these plumes are
                            // never registered for animation.
                            var f = torso.addOrReplaceChild("mantle" + i + side, CubeListBuilder.create(),
                                    PartPose.offsetAndRotation(a.x, a.y, a.z, .15F, 0, side * .25F));
                            ProceduralAlienClient.box(f, "plume", 3, side < 0 ? -1.6F : 0, -.2F, 0, 1.6F, .4F, 2.4F);
                        }
                        count++;
                    }
                    case FRINGED_GILLS -> {
                        for (int side : new int[]{-1, 1}) {
                            var a = anchor(torso, side * w, -h, -d * .8F, false);
                            String id = name("feeler");
                            feelers.add(id);
                            var g = ProceduralAlienClient.bone(torso, id, a.x, a.y, a.z);
                            ProceduralAlienClient.box(g, "stem", 3, side < 0 ? -2.5F : 0, -.2F, 0, 2.5F, .4F, .4F);
                            for (int i = 0; i < 5; i++)
                                ProceduralAlienClient.box(g, "filament" + i, 3, side * (.5F + i * .4F) - .12F, -1 - i * .12F, -.1F, .25F, 2 + i * .24F, .35F);
                        }
                        count++;
                    }
                    case VENOM -> {
                        for (int side : new int[]{-1, 1}) {
                            var a = anchor(torso, side * w * .65F, -h * .5F, -d, false);
                            // Gland and fang use side in their names, so the two sides do not
                            // replace each other.
                            ProceduralAlienClient.box(torso, "venomGland" + side, 14, a.x - .65F, a.y - .7F, a.z - .65F, 1.3F, 1.6F, 1);
                            ProceduralAlienClient.box(torso, "venomFang" + side, 7, a.x - .17F, a.y + .1F, a.z - .75F, .34F, 1.1F, .4F);
                        }
                        count++;
                    }
                    // Both traits draw the same symbiont stalks; only one slot is used even when
                    // both are present.
                    case SPORE_DEFENCE, MEDIC -> {
                        for (int side : new int[]{-1, 1}) {
                            var a = anchor(torso, side * w * .6F, -h, d * .35F, true);
                            // Fixed names: if both SPORE_DEFENCE and MEDIC are present, the second
                            // call replaces the first pair.
                            var s = ProceduralAlienClient.bone(torso, "symbiont" + side, a.x, a.y, a.z);
                            ProceduralAlienClient.box(s, "stem", 2, -.24F, -2, 0, .48F, 2.1F, .48F);
                            ProceduralAlienClient.box(s, "cap", 3, -1, -2.6F, -.6F, 2, .7F, 1.7F);
                        }
                        count++;
                    }
                    case PHOTOSYNTHESIS -> {
                        for (int side : new int[]{-1, 1}) {
                            var a = anchor(torso, side * w * .5F, -h, 0, true);
                            var s = ProceduralAlienClient.bone(torso, "leafShoot" + side, a.x, a.y, a.z);
                            ProceduralAlienClient.box(s, "stem", 12, -.18F, -2.3F, -.18F, .36F, 2.4F, .36F);
                            for (int i = 0; i < 3; i++)
                                ProceduralAlienClient.box(s, "blade" + i, 12, -1.8F, -1.1F - i * .7F, -.5F + i * .2F, 3.6F - i * .55F, .35F, 1.2F);
                        }
                        count++;
                    }
                    case THORNS -> {
                        for (int side : new int[]{-1, 1}) for (int i = 0; i < 3; i++) {
                            var a = anchor(torso, side * w * .8F, -h, -d * .6F + i * d * .55F, true);
                            ProceduralAlienClient.box(torso, "traitSpine" + side + i, 7, a.x - .2F, a.y - 1.5F, a.z, .4F, 1.8F, .6F);
                        }
                        count++;
                    }
                    case AMPHIBIOUS -> {
                        for (int side : new int[]{-1, 1}) for (int i = 0; i < 3; i++) {
                            var a = anchor(torso, side * w, -h * .35F + i * .7F, -d * .5F, false);
                            ProceduralAlienClient.box(torso, "airSacGill" + side + i, 3, a.x + (side < 0 ? -.7F : -.1F), a.y, a.z, .8F, .3F, 2.2F);
                        }
                        count++;
                    }
                    case ELECTRIC, ECHOLOCATION -> {
                        for (int side : new int[]{-1, 1}) {
                            var a = anchor(torso, side * w * .8F, -h, -d * .65F, true);
                            String id = name("feeler");
                            feelers.add(id);
                            var f = ProceduralAlienClient.bone(torso, id, a.x, a.y, a.z);
                            ProceduralAlienClient.box(f, "stalk", 2, -.17F, -2.8F, -.17F, .34F, 2.9F, .34F);
                            // The only difference between the two traits is the tip's colour
                            // index.
                            ProceduralAlienClient.box(f, "tip", t == AlienTraits.Trait.ELECTRIC ? 13 : 4, -.35F, -3.1F, -.35F, .7F, .6F, .7F);
                        }
                        count++;
                    }
                    case WOOLLY -> {
                        // Three coat slabs along the back.
                        for (int i = 0; i < 3; i++) {
                            float z = -d * .7F + i * d * .6F;
                            var a = anchor(torso, 0, -h, z, true);
                            ProceduralAlienClient.box(torso, "coat" + i, 9, a.x - w - .65F, a.y - .7F, a.z,
                                    w * 2 + 1.3F, Math.max(1.8F, h * .75F), d * .55F);
                            // Tufts hanging off each flank.
                            for (int side : new int[]{-1, 1}) {
                                var s = anchor(torso, side * w, -h * .45F, z, false);
                                ProceduralAlienClient.box(torso, "fleece" + side + i, 9, s.x - .5F, s.y, s.z,
                                        1.0F, 2.2F, d * .4F);
                            }
                        }
                        count++;
                    }
                }
            }
        }

        /**
         * Draws a branch on each shoulder only when the lab genome carries a plant genome; an
         * edible plant also gets fruit.
         */
        void botany(PartDefinition torso, float w, float h, float d) {
            if (!entity.labGenome().contains("PlantGenome")) return;
            FloraGenome plant = Genomes.flora(entity.labGenome().getCompound("PlantGenome"));
            for (int side : new int[]{-1, 1}) {
                var a = anchor(torso, side * w * .55F, -h, 0, true);
                var b = ProceduralAlienClient.bone(torso, "livingBranch" + side, a.x, a.y, a.z);
                ProceduralAlienClient.box(b, "stem", 2, -.3F, -3.8F, -.3F, .6F, 3.9F, .6F);
                ProceduralAlienClient.box(b, "leaf", 3, side < 0 ? -3 : 0, -3.8F, -1.2F, 3, .35F, 2.5F);
                if (plant.has(FloraGenome.Trait.EDIBLE)) ProceduralAlienClient.box(b, "fruit", 1, -.7F, -3.5F, -1, 1.4F, 1.4F, 1.4F);
            }
        }

        /**
         * Bakes the mesh, resolves every recorded bone name, then grounds the model and scales it
         * if needed.
         */
        Rig finish() {
            // The mesh is baked with a 256 by 256 texture size.
            ModelPart root = LayerDefinition.create(mesh, 256, 256).bakeRoot();
            Map<String, ModelPart> all = new HashMap<>();
            collect(root, all);
            List<Joint> js = new ArrayList<>();
            for (String[] a : joints) js.add(new Joint(all.get(a[0]), all.get(a[1]), Double.parseDouble(a[2]), Boolean.parseBoolean(a[3])));
            List<Tendril> cs = new ArrayList<>();
            // Chain i gets phase i * 0.8, so neighbouring tendrils move out of step.
            for (int i = 0; i < chains.size(); i++) cs.add(new Tendril(chains.get(i).stream().map(all::get).toList(), i * .8));
            // Ground the standing rig: find the lowest world-space corner of the foot cubes
            // (of every cube when there are no legs) and offset the root so it rests at y=24.
            if (!entity.flying() && !entity.aquatic()) {
                // Model space has y pointing down, so the greatest y is the lowest point; the
                // array lets the lambda update it.
                float[] bottom = {Float.NEGATIVE_INFINITY};
                // If any joint is a leg, only cubes under a path containing "/end" count as ground
                // contact.
                boolean feet = js.stream().anyMatch(j -> !j.arm());
                root.visit(new PoseStack(), (pose, path, index, cube) -> {
                    if (feet && !path.contains("/end")) return;
                    // The eight corners come from bits of c: bit 0 picks x, bit 1 picks y and bit
                    // 2 picks z. Dividing by 16 converts pixels to blocks before the pose
                    // transform.
                    for (int c = 0; c < 8; c++) {
                        Vector3f point = new Vector3f(
                                (c % 2 == 0 ? cube.minX : cube.maxX) / 16F,
                                ((c & 2) == 0 ? cube.minY : cube.maxY) / 16F,
                                ((c & 4) == 0 ? cube.minZ : cube.maxZ) / 16F
                        ).mulPosition(pose.pose());
                        bottom[0] = Math.max(bottom[0], point.y);
                    }
                });
                // Stays infinite when no cube matched, and then the root is left where it is.
                if (Float.isFinite(bottom[0])) {
                    // Example: if the lowest corner is at 1.2 blocks (19.2 pixels), the root moves
                    // down 4.8 pixels so the feet touch y=24.
                    root.setInitialPose(PartPose.offset(0, 24 - bottom[0] * 16, 0));
                    // setInitialPose alone does not move the part; resetPose applies the new pose
                    // now.
                    root.resetPose();
                }
            }
            // Prefer the torso bone, then the ancient torso, else the root itself.
            ModelPart torso = root.hasChild("torso") ? root.getChild("torso")
                    : root.hasChild("ancientTorso") ? root.getChild("ancientTorso") : root;
            NativeHybridParts nativeParts = null;
            float modelScale = 1.0F;
            if (VanillaGenes.foreignAnatomy(entity.labGenome())) {
                // Measure the full height of the rendered tree and scale it to the genome's
                // adult height relative to the entity's adult scale.
                float[] extent = {Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY};
                root.visit(new PoseStack(), (pose, path, index, cube) -> {
                    for (int c = 0; c < 8; c++) {
                        Vector3f point = new Vector3f(
                                (c % 2 == 0 ? cube.minX : cube.maxX) / 16F,
                                ((c & 2) == 0 ? cube.minY : cube.maxY) / 16F,
                                ((c & 4) == 0 ? cube.minZ : cube.maxZ) / 16F
                        ).mulPosition(pose.pose());
                        extent[0] = Math.min(extent[0], point.y);
                        extent[1] = Math.max(extent[1], point.y);
                    }
                });
                // A model with no height is left at scale 1, which avoids dividing by zero.
                if (extent[1] > extent[0]) {
                    // Target height in blocks divided by the measured height. Example: a target of
                    // 2.4 and a measured height of 1.2 give a scale of 2.
                    modelScale = HybridInheritance
                            .adultHeight(entity.labGenome()) / entity.adultScale()
                            / (extent[1] - extent[0]);
                    // Wrap the skeleton and anchor the wrapper so the model scales from its
                    // bottom at y=24 while every part keeps its own pose.
                    root = new ModelPart(List.of(), Map.of("skeleton", root));
                    // The final y is offset + scale * y, so y=24 maps to 24(1-s) + 24s = 24 and
                    // the base stays fixed.
                    root.setInitialPose(PartPose.offset(0, 24F * (1.0F - modelScale), 0));
                    root.resetPose();
                    root.xScale = root.yScale = root.zScale = modelScale;
                }
            }
            // Taken after any wrapping, so the list includes the wrapper as well as the skeleton.
            List<ModelPart> parts = root.getAllParts().toList();
            // A name that was never found maps to null in these lists.
            return new Rig(root, js, heads.stream().map(all::get).toList(), jaws.stream().map(all::get).toList(),
                    wings.stream().map(all::get).toList(), cs, lids.stream().map(all::get).toList(),
                    ears.stream().map(all::get).toList(), feelers.stream().map(all::get).toList(),
                    frills.stream().map(all::get).toList(), pouches.stream().map(all::get).toList(), parts, torso,
                    nativeParts, modelScale);
        }

        /**
         * Fills the map with every name the builder recorded, searching the whole baked tree.
         */
        private void collect(ModelPart p, Map<String, ModelPart> map) {
            for (String[] a : joints) { find(p, a[0], map); find(p, a[1], map); }
            for (List<String> names : List.of(heads, jaws, wings, lids, ears, feelers, frills, pouches))
                for (String n : names) find(p, n, map);
            for (List<String> names : chains) for (String n : names) find(p, n, map);
        }
        /**
         * Takes the first part in the traversal that has a child with that name. Names already
         * resolved are skipped, so a duplicate name keeps its first match.
         */
        private void find(ModelPart root, String name, Map<String, ModelPart> map) {
            if (map.containsKey(name)) return;
            root.getAllParts().filter(part -> part.hasChild(name)).findFirst()
                    .ifPresent(part -> map.put(name, part.getChild(name)));
        }
    }
}
