package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.huge.AlienAnatomy;
import com.obrolio.stellarascent.world.huge.AlienMorphology;
import com.obrolio.stellarascent.world.huge.AlienVariation;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ProceduralAlienClient {

    private static final class Builder {
        final AlienMorphology genes;
        final AlienVariation variant;
        final List<String> heads = new ArrayList<>();
        final List<String> jaws = new ArrayList<>();
        final List<String> lids = new ArrayList<>();
        final List<String> ears = new ArrayList<>();
        final List<String> feelers = new ArrayList<>();
        PartDefinition cheekAnchor;

        PartDefinition head(PartDefinition parent, float x, float y, float z, float scale,
                            int eyes, int horns, int mouth, boolean armoured, int shape,
                            int antennae, AlienAnatomy.Features features, int rearEyes) {
            String name = name("head");
            PartDefinition p = bone(parent, name, x, y, z);
            heads.add(name);
            if (cheekAnchor == null) cheekAnchor = p;
            // Scale is shrunk before any use; a facial value of 0 gives 0.82 of the passed scale,
            // and each step of facial adds 0.045.
            scale *= 0.82F + variant.facial() * 0.045F;
            // The shape and mouth arguments are always replaced by the genes, so the values
            // callers pass for them have no effect.
            shape = genes.skull();
            // Clamping to 4 means jaw genes 5 to 7 also take the mouth == 4 snout branch below, on
            // top of their beak or bill.
            mouth = Math.min(4, genes.jaw());
            // Half-width of the skull. For example, shape 1 at scale 1 gives w = 2.7, so the
            // cranium is 5.4 wide, and shape 4 gives 3.3 * 1.25 = 4.125.
            float w = (shape == 1 ? 2.7F : shape == 2 ? 4.1F : 3.3F) * scale
                    * (shape == 4 ? 1.25F : shape == 5 ? 0.72F : 1.0F);
            float h = (shape == 2 ? 2.9F : shape == 3 ? 4.3F : 3.6F) * scale
                    * (shape == 6 ? 0.72F : shape == 7 ? 1.15F : 1.0F);
            box(p, "cranium", 1, -w, -h, -2.2F * scale, w * 2, h * 1.45F, 3.8F * scale);
            if (shape == 4) {
                // Each lobe is 16% narrower and 0.65 higher than the one below it, so the three
                // stack into a tapering dome above the cranium.
                for (int i = 0; i < 3; i++) box(p, "templeLobe" + i, 0, -w * (1.0F - i * 0.16F),
                        -h - 1.0F - i * 0.65F, 0.0F, w * 2.0F * (1.0F - i * 0.16F), 1.5F, 2.4F * scale);
            }
            if (shape == 6) {
                for (int side : new int[]{-1, 1}) box(p, "hammerLobe" + side, 0,
                        side < 0 ? -w - 2.0F : w - 1.0F, -h * 0.8F, -1.0F, 3.0F, h * 0.8F, 2.0F);
            }
            box(p, "crown", armoured ? 2 : 1, -w * 0.78F, -h - 0.65F * scale, -1.8F * scale, w * 1.56F, 1.5F * scale, 3.1F * scale);
            box(p, "occiput", 1, -w * 0.7F, -h * 0.72F, 1.2F * scale, w * 1.4F, h * 1.15F, (shape == 3 ? 3.2F : 1.5F) * scale);
            box(p, "cheekL", 1, -w - 0.2F, -h * 0.3F, -2.9F * scale, 1.2F * scale, h * 0.85F, 2.6F * scale);
            box(p, "cheekR", 1, w - 1.0F * scale, -h * 0.3F, -2.9F * scale, 1.2F * scale, h * 0.85F, 2.6F * scale);
            box(p, "brow", armoured ? 2 : 1, -w - 0.2F, -h - 0.2F, -3.0F * scale, w * 2 + 0.4F, 0.85F * scale, 1.0F * scale);
            // One counter is shared by both eye branches, so every front eye gets a distinct child
            // name under this head.
            int eyeIndex = 0;
            for (AlienAnatomy.Eye eye : AlienAnatomy.frontEyes(eyes)) {
                float ey = -h * 0.5F + eye.y() * h * 0.7F;
                // With eye gene 5, off-centre eyes move to the skull sides and turn 90 degrees
                // outward. A centred eye keeps the front placement.
                if (genes.eyes() == 5 && eye.x() != 0.0F) {
                    eye(p, "eye" + eyeIndex++, Math.signum(eye.x()) * (w + 0.15F), ey, -1.1F * scale,
                            scale * (eyes > 6 ? 0.65F : 0.88F), -Math.signum(eye.x()) * (float) Math.PI / 2.0F);
                    continue;
                }
                eye(p, "eye" + eyeIndex++, eye.x() * w, ey, -2.8F * scale, scale * (eyes > 6 ? 0.68F : 0.9F), 0.0F);
            }
            // Rear eyes turn by pi to face backward. Their z sits just past the back of the
            // occiput, which is 4.4 * scale deep for shape 3 and 2.7 * scale otherwise. Only index
            // 0 goes left; every later index goes right.
            for (int i = 0; i < rearEyes; i++) {
                eye(p, "rearEye" + i, (i == 0 ? -1 : 1) * w * 0.42F, -h * 0.3F,
                        (shape == 3 ? 4.48F : 2.78F) * scale, scale * 0.72F, (float) Math.PI);
            }
            PartDefinition muzzle = bone(p, "muzzle", 0.0F, h * 0.4F, -2.1F * scale);
            box(muzzle, "bridge", 1, -1.8F * scale, -1.0F * scale, -1.9F * scale, 3.6F * scale, 1.4F * scale, 2.6F * scale);
            for (int side : new int[]{-1, 1}) box(muzzle, "nostril" + side, 5,
                    side * 0.85F * scale - 0.22F, -0.55F * scale, -2.04F * scale, 0.44F * scale, 0.3F * scale, 0.24F * scale);
            String jawName = name("jaw");
            PartDefinition jaw = bone(p, jawName, 0.0F, h * 0.47F, -1.0F * scale);
            jaws.add(jawName);
            box(jaw, "chin", 1, -1.8F * scale, 0.0F, -2.9F * scale, 3.6F * scale, 1.1F * scale, 3.2F * scale);
            box(jaw, "mouth", 6, -1.5F * scale, -0.35F * scale, -2.96F * scale, 3.0F * scale, 0.5F * scale, 0.35F * scale);
            // Tooth count by dentition: 0 gives none, 2 or 3 give two, 6 gives eight, and any
            // other value gives four.
            int toothCount = genes.dentition() == 0 ? 0
                    : genes.dentition() == 2 || genes.dentition() == 3 ? 2
                    : genes.dentition() == 6 ? 8 : 4;
            for (int i = 0; i < toothCount; i++) {
                // Teeth are spread evenly from -1.3 to 1.3 times scale; four teeth land at -1.3,
                // -0.43, 0.43 and 1.3. The max keeps the divisor from reaching zero for a single
                // tooth.
                float tx = (-1.3F + i * 2.6F / Math.max(1, toothCount - 1)) * scale;
                // Dentition 3 gives the longest fangs and 2 gives mid-length ones. The box is
                // raised by len, so the tooth hangs above the chin's top face.
                float len = (genes.dentition() == 3 ? 1.9F : genes.dentition() == 2 ? 1.3F : 0.65F) * scale;
                box(jaw, "tooth" + i, 7, tx - 0.16F * scale, -len, -2.95F * scale,
                        0.32F * scale, len + 0.15F, 0.42F * scale);
            }
            if (genes.tongue() > 0) {
                box(jaw, "tongue", 6, -0.25F * scale, -0.15F * scale, -5.0F * scale, 0.5F * scale, 0.22F * scale, 2.5F * scale);
                if (genes.tongue() == 2) for (int side : new int[]{-1, 1}) {
                    box(jaw, "fork" + side, 6, side < 0 ? -0.6F * scale : 0.15F * scale,
                            -0.15F * scale, -5.7F * scale, 0.42F * scale, 0.2F * scale, 1.0F * scale);
                }
            }
            // The beak is three stacked plates, each smaller and further forward than the last.
            if (genes.jaw() == 5 || genes.jaw() == 6) for (int i = 0; i < 3; i++) {
                box(muzzle, "beak" + i, 7, -(1.5F - i * 0.4F) * scale, (-0.5F + i * 0.2F) * scale,
                        (-2.4F - i * 0.8F) * scale, (3.0F - i * 0.8F) * scale, (1.2F - i * 0.25F) * scale, 1.0F * scale);
            }
            if (genes.jaw() == 7) {
                box(muzzle, "broadBill", 1, -2.6F * scale, -0.5F * scale, -4.0F * scale,
                        5.2F * scale, 0.65F * scale, 2.8F * scale);
            }
            if (genes.muzzle() == 4) {
                box(muzzle, "noseHorn", 7, -0.35F, -2.0F * scale, -3.2F * scale, 0.7F, 1.8F * scale, 0.8F);
            }
            if (genes.ear() == 4) {
                for (int side : new int[]{-1, 1}) for (int j = 0; j < 4; j++) {
                    box(p, "templeFeather" + side + "_" + j, 3,
                            side < 0 ? -w - 2.5F : w, -h + j * 0.7F, 1.0F, 2.5F, 0.5F, 1.3F);
                }
            }
            if (mouth == 1) for (int side : new int[]{-1, 1}) {
                PartDefinition mandible = bone(jaw, "mandible" + side, side * 1.7F * scale, 0.0F, -2.2F * scale);
                box(mandible, "blade", 2, -0.35F * scale, -0.4F * scale, -2.4F * scale, 0.7F * scale, 0.8F * scale, 2.7F * scale);
                box(mandible, "hook", 7, side < 0 ? 0 : -0.75F * scale, -0.35F * scale, -2.65F * scale, 0.8F * scale, 0.7F * scale, 0.65F * scale);
            }
            if (mouth == 2 || mouth == 4) {
                box(muzzle, "snout", 1, -0.8F * scale, -0.8F * scale, -3.4F * scale, 1.6F * scale, 1.2F * scale, 2.0F * scale);
                box(muzzle, "opening", 6, -0.55F * scale, -0.6F * scale, -3.55F * scale, 1.1F * scale, 0.8F * scale, 0.2F * scale);
            }
            for (int side : new int[]{-1, 1}) {
                String earName = name("ear");
                PartDefinition ear = bone(p, earName, side * w, -h * 0.3F, 1.1F * scale);
                ears.add(earName);
                // Ear gene 4 wraps to style 0 here, so it gets the base ear as well as the temple
                // feathers above.
                if (genes.ear() % 4 == 0) {
                    box(ear, "base", 1, side < 0 ? -1.6F * scale : 0, -1.3F * scale, -0.5F * scale, 1.6F * scale, 3.1F * scale, 1.0F * scale);
                    box(ear, "inner", 3, side < 0 ? -1.4F * scale : 0.2F, -0.9F * scale, -0.65F * scale, 1.2F * scale, 2.4F * scale, 0.3F * scale);
                } else if (genes.ear() % 4 == 1) {
                    box(ear, "longLobe", 1, side < 0 ? -1.3F * scale : 0, -0.3F * scale, 0, 1.3F * scale, 4.2F * scale, 0.7F * scale);
                } else if (genes.ear() % 4 == 2) {
                    for (int j = 0; j < 3; j++) box(ear, "fan" + j, 3,
                            side < 0 ? -(2.2F - j * 0.4F) * scale : 0, (-1.8F + j * 0.9F) * scale, -0.2F * scale,
                            (2.2F - j * 0.4F) * scale, 0.65F * scale, 1.2F * scale);
                } else {
                    box(ear, "earSlit", 6, -0.12F, -1.1F, -0.15F, 0.24F, 1.8F, 0.3F);
                }
                // This sits inside the side loop, so each side adds two whiskers and one tusk. The
                // side and index in the names keep them unique under the muzzle.
                if (features.whiskers()) for (int j = 0; j < 2; j++) {
                    PartDefinition feeler = bone(muzzle, "whisker" + side + "_" + j,
                            side * 1.3F * scale, 0.2F * scale, -1.5F * scale);
                    box(feeler, "filament", 7, side < 0 ? -3.1F * scale : 0, j * 0.65F * scale,
                            -0.14F, 3.1F * scale, 0.24F, 0.28F);
                }
                if (features.tusks()) {
                    box(jaw, "tusk" + side, 7, side * 1.25F * scale - 0.22F, -2.0F * scale, -3.0F * scale,
                            0.44F * scale, 2.3F * scale, 0.6F * scale);
                }
            }
            for (int i = 0; i < horns; i++) {
                // Horns spread evenly across 1.7 times the half-width. With three horns the
                // offsets are -0.85w, 0 and 0.85w; a single horn stays centred.
                float hx = horns == 1 ? 0.0F : (i / (float) (horns - 1) - 0.5F) * w * 1.7F;
                PartDefinition horn = bone(p, "horn" + i, hx, -h, 1.0F);
                box(horn, "base", 2, -0.55F, -1.4F, -0.6F, 1.1F, 1.5F, 1.2F);
                box(horn, "point", 7, -0.25F, -3.3F, 0.1F, 0.5F, 2.1F, 0.7F);
            }
            for (int i = 0; i < antennae; i++) {
                // Antenna 2 is always centred, and so is a lone antenna. The others alternate left
                // for even indices and right for odd ones.
                float side = antennae == 1 || i == 2 ? 0.0F : (i % 2 == 0 ? -1.0F : 1.0F);
                float ax = side * w * 0.58F;
                float az = (features.antennaStyle() == 2 ? 1.7F : -0.3F) * scale + (i == 2 ? 1.0F * scale : 0.0F);
                String antennaName = name("antenna");
                feelers.add(antennaName);
                // The rotation tilts each side antenna outward by its side sign. Style 1 leans
                // back, and every other style leans slightly forward.
                PartDefinition stalk = p.addOrReplaceChild(antennaName, CubeListBuilder.create(),
                        PartPose.offsetAndRotation(ax, -h, az, features.antennaStyle() == 1 ? -0.45F : 0.22F, 0.0F, -side * 0.45F));
                float length = (features.antennaStyle() == 2 ? 1.7F : 3.6F) * scale;
                box(stalk, "stalk", 2, -0.15F, -length, -0.15F, 0.3F, length + 0.3F, 0.3F);
                // Bulbs appear only on style 0 and branches only on style 3. Style 2 uses a short
                // stalk set further back.
                if (features.antennaStyle() == 0) box(stalk, "bulb", 4, -0.35F, -length - 0.4F, -0.35F, 0.7F, 0.7F, 0.7F);
                if (features.antennaStyle() == 3) for (int j = 0; j < 3; j++)
                    box(stalk, "branch" + j, 1, -1.0F, -length + j * 0.6F, -0.1F, 2.0F, 0.2F, 0.2F);
            }
            if (features.crest() == 1) for (int j = 0; j < 4; j++) {
                box(p, "crest" + j, 2, -0.38F, -h - (2.6F - j * 0.4F) * scale, (-0.8F + j * 0.85F) * scale,
                        0.76F, (3.0F - j * 0.4F) * scale, 0.9F * scale);
            }
            if (features.crest() == 2) for (int j = 0; j < 3; j++) {
                box(p, "crownFan" + j, 3, -w - 0.9F + j * 0.6F, -h - (j + 1) * 0.6F,
                        1.6F * scale, w * 2 + 1.8F - j * 1.2F, 0.6F, 0.5F);
            }
            if (features.crest() == 3) {
                box(p, "bonyCrest", 7, -w * 0.55F, -h - 1.1F, -1.9F * scale, w * 1.1F, 1.5F, 1.1F);
            }
            return p;
        }

        /**
         * Builds one eye socket under the given parent. The yaw turns the whole socket, so side
         * and rear eyes face away from the front.
         */
        void eye(PartDefinition parent, String name, float x, float y, float z, float size, float yaw) {
            PartDefinition socket = parent.addOrReplaceChild(name, CubeListBuilder.create(),
                    PartPose.offsetAndRotation(x, y, z, 0.0F, yaw, 0.0F));
            // Eye gene 1 gives a wide, flat eye and gene 2 a tall, narrow one. Every other gene
            // uses 1.5 by 1.2.
            float ew = genes.eyes() == 1 ? 1.9F : genes.eyes() == 2 ? 1.0F : 1.5F;
            float eh = genes.eyes() == 1 ? 0.8F : genes.eyes() == 2 ? 1.6F : 1.2F;
            if (genes.eyes() == 3) box(socket, "stalk", 0, -0.16F, -1.2F, -0.3F, 0.32F, 1.6F, 0.4F);
            box(socket, "rim", 2, -ew * 0.5F * size, -eh * 0.5F * size, -0.28F * size, ew * size, eh * size, 0.55F * size);
            box(socket, "iris", 4, -ew * 0.4F * size, -eh * 0.4F * size, -0.6F * size, ew * 0.8F * size, eh * 0.8F * size, 0.45F * size);
            float pw = genes.pupils() == 1 ? 0.8F : genes.pupils() == 2 ? 0.55F : 0.28F;
            float ph = genes.pupils() == 1 ? 0.2F : genes.pupils() == 2 ? 0.55F : 0.68F;
            // Compound eyes (gene 4) get six facets in place of a pupil. Pupil gene 4 shows no
            // pupil at all.
            if (genes.eyes() == 4) for (int u = 0; u < 3; u++) for (int v = 0; v < 2; v++)
                box(socket, "facet" + u + v, 5, (-0.55F + u * 0.4F) * size, (-0.35F + v * 0.45F) * size,
                        -0.85F * size, 0.22F * size, 0.22F * size, 0.2F * size);
            else if (genes.pupils() != 4) box(socket, "pupil", 5, -pw * 0.5F * size, -ph * 0.5F * size, -0.84F * size, pw * size, ph * size, 0.3F * size);
            // Pupil gene 3 adds a horizontal bar over the normal pupil to make a cross.
            if (genes.pupils() == 3) box(socket, "crossPupil", 5, -0.4F * size, -0.1F * size, -0.86F * size, 0.8F * size, 0.2F * size, 0.2F * size);
            if (genes.eyes() == 6) for (int i = 0; i < 3; i++) box(socket, "lash" + i, 2, (-0.6F + i * 0.5F) * size, -eh * 0.65F * size, -0.7F * size, 0.12F * size, 0.45F * size, 0.2F * size);
            // The lid is placed just in front of the pupil's front face, so it covers the eye when
            // it lowers.
            eyelid(socket, ew * size, eh * size, -1.01F * size);
        }

        /**
         * Each lid gets a unique name from name() and is recorded in lids. It hangs from slightly
         * above the eye's top edge.
         */
        void eyelid(PartDefinition socket, float width, float height, float z) {
            String id = name("lid");
            PartDefinition lid = bone(socket, id, 0, -height * 0.55F, z);
            box(lid, "skin", 1, -width * .55F, 0, -.03F, width * 1.1F, height * 1.1F, .13F);
            lids.add(id);
        }
        /**
         * Simpler eye placed directly on a head bone. Compound eyes keep only the coloured base,
         * with no iris or pupil.
         */
        void simpleEye(PartDefinition head, int side, float width, float height, float depth, boolean compound) {
            PartDefinition eye = bone(head, name("eye"), side * width, -height, depth);
            box(eye, "white", compound ? 5 : 8, -0.9F, -0.8F, -0.05F, 1.8F, 1.6F, 0.22F);
            if (!compound) {
                box(eye, "iris", 4, -0.48F, -0.6F, -0.25F, 0.96F, 1.25F, 0.22F);
                box(eye, "pupil", 5, -0.23F, -0.45F, -0.45F, 0.46F, 0.95F, 0.12F);
            }
            eyelid(eye, 1.8F, 1.6F, -0.64F);
        }
        /**
         * Two-box ear whose inner panel is inset from the outer one. The side argument is not used
         * in placement, and the generated name is recorded in ears.
         */
        void ear(PartDefinition head, int side, float x, float y, float z, float w, float h, float d) {
            String id = name("ear");
            PartDefinition ear = bone(head, id, x, y, z);
            box(ear, "outer", 1, -w / 2, -h, -d / 2, w, h, d);
            box(ear, "inner", 3, -w * .29F, -h * .85F, -d * .55F, w * .58F, h * .65F, .18F);
            ears.add(id);
        }
    }
}
