package com.obrolio.stellarascent.client;
import com.obrolio.stellarascent.world.flora.FloraGenome;
import com.obrolio.stellarascent.world.genetics.Genomes;
import com.obrolio.stellarascent.world.genetics.VanillaGenes;
import com.obrolio.stellarascent.world.huge.ProceduralAlienEntity;
import java.util.List;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ProceduralAlienClient {

    private record Rig(ModelPart root, List<Joint> joints, List<ModelPart> heads, List<ModelPart> jaws,
            List<ModelPart> wings, List<Tendril> chains, List<ModelPart> lids, List<ModelPart> ears,
            List<ModelPart> feelers, List<ModelPart> frills, List<ModelPart> pouches, List<ModelPart> parts,
            ModelPart torso, NativeHybridParts nativeParts, float modelScale) {}

    private static Rig hybrid(ProceduralAlienEntity e, Builder b) {
        CompoundTag phenotype = VanillaGenes.phenotype(e.labGenome());
        VanillaGenes.Family body = family(phenotype, "Body");
        VanillaGenes.Family head = family(phenotype, "Head");
        VanillaGenes.Family limbs = family(phenotype, "Limbs");
        VanillaGenes.Family appendages = family(phenotype, "Appendages");
        VanillaGenes.Family cover = family(phenotype, "Covering");
        // The alien body plan number picks both the quadruped flag and, further down, an alternate
        // torso size; plans 1, 14, 18 and 20 count as quadrupeds.
        int alienPlan = phenotype.getCompound("Body").getInt("Plan");
        boolean quad = VanillaGenes.quadruped(body) || body == VanillaGenes.Family.ALIEN
                && (alienPlan == 1 || alienPlan == 14 || alienPlan == 18 || alienPlan == 20);
        boolean fish = body == VanillaGenes.Family.FISH || body == VanillaGenes.Family.DOLPHIN;
        // Defaults are a long, low torso for quadrupeds and a tall, narrow one otherwise; the
        // family switch below overrides them, and the alien plan check after that overrides again.
        float width = quad ? 4F : 3.5F, height = quad ? 3.5F : 6F, depth = quad ? 6F : 2.8F, y = quad ? 12F : 9F;
        switch (body) {
            case HORSE, CAMEL -> { width = 3.7F; height = 4.7F; depth = 7F; y = 10F; }
            case HOGLIN, SNIFFER -> { width = 5.5F; height = 4F; depth = 8F; y = 13F; }
            case TURTLE, ARMADILLO -> { width = 5F; height = 2.8F; depth = 6F; y = 17F; }
            case AXOLOTL, FISH, DOLPHIN -> { width = 3F; height = 2.5F; depth = 7F; y = 17F; }
            case BIRD, PARROT -> { width = 2.8F; height = 3.2F; depth = 3.6F; y = 16F; }
            case SPIDER, SILVERFISH, BEE -> { width = 4F; height = 2.5F; depth = 6F; y = 17F; }
            case SLIME, MAGMA, GHAST, SHULKER, PUFFERFISH -> { width = 6F; height = 6F; depth = 6F; y = 16F; }
            case SQUID, GUARDIAN -> { width = 4.5F; height = 5F; depth = 4.5F; y = 12F; }
            case IRON_GOLEM, WARDEN -> { width = 5F; height = 7F; depth = 3.4F; y = 8F; }
            case BAT, ALLAY, VEX -> { width = 2F; height = 3F; depth = 1.8F; y = 15F; }
            case RABBIT -> { width = 2.6F; height = 2.6F; depth = 3.8F; y = 16F; }
            case FELINE -> { width = 2.8F; height = 2.7F; depth = 5F; y = 14F; }
            case CANINE -> { width = 3.3F; height = 3F; depth = 5.7F; y = 13F; }
            default -> {}
        }
        // Runs after the family switch, so for an alien body these plan-specific sizes win over
        // the ALIEN defaults.
        if (body == VanillaGenes.Family.ALIEN) {
            if (alienPlan == 2 || alienPlan == 10 || alienPlan == 11 || alienPlan == 15 || alienPlan == 16
                    || alienPlan == 17 || alienPlan == 19) {
                width = 4.5F;
                height = 2.8F;
                depth = 6F;
                y = 17F;
            } else if (alienPlan == 3 || alienPlan == 13) {
                width = 3F;
                height = 2F;
                depth = 9F;
                y = 20F;
            } else if (alienPlan == 5 || alienPlan == 7 || alienPlan == 12) {
                width = 3F;
                height = 3F;
                depth = 7F;
                y = 16F;
            }
        }
        // All body parts hang off this torso bone, placed y units down from the model origin.
        PartDefinition torso = bone(b.mesh.getRoot(), "torso", 0, y, 0);
        // Blob-like families get one full box; width, height and depth act as half-extents, so the
        // box spans twice each value.
        if (body == VanillaGenes.Family.SLIME || body == VanillaGenes.Family.MAGMA || body == VanillaGenes.Family.GHAST
                || body == VanillaGenes.Family.SHULKER) {
            box(torso, "inheritedBody", 0, -width, -height, -depth, width * 2, height * 2, depth * 2);
            if (body == VanillaGenes.Family.SHULKER)
                box(torso, "shellLip", 2, -width - 0.3F, -1, -depth - 0.3F, width * 2 + 0.6F, 1, depth * 2 + 0.6F);
            // Four thin bands are stepped 0.45 height apart from one unit below the top, sitting
            // 0.02 outside the body so they show over its faces.
            if (body == VanillaGenes.Family.MAGMA)
                for (int i = 0; i < 4; i++)
                    box(torso, "lavaBand" + i, 3, -width - 0.02F, -height + 1 + i * height * 0.45F, -depth - 0.02F,
                            width * 2 + 0.04F, 0.5F, depth * 2 + 0.04F);
        } else if (quad || fish) {
            // Quadruped and fish torsos are built from overlapping ribcage, shoulder, haunch and
            // belly boxes rather than a single block.
            box(torso, "ribcage", 0, -width * 0.88F, -height, -depth * 0.82F, width * 1.76F, height * 1.75F,
                    depth * 1.64F);
            box(torso, "shoulders", 0, -width, -height * 0.8F, -depth, width * 2, height * 1.6F, depth * 0.5F);
            box(torso, "haunches", 0, -width * 0.92F, -height * 0.65F, depth * 0.48F, width * 1.84F, height * 1.5F,
                    depth * 0.52F);
            box(torso, "belly", 9, -width * 0.65F, height * 0.3F, -depth * 0.7F, width * 1.3F, height * 0.6F,
                    depth * 1.4F);
        } else if (body == VanillaGenes.Family.BEE || body == VanillaGenes.Family.SPIDER
                || body == VanillaGenes.Family.SILVERFISH) {
            box(torso, "thorax", 0, -width * 0.8F, -height, -depth, width * 1.6F, height * 2, depth * 0.75F);
            box(torso, "abdomen", 0, -width, -height * 0.8F, -depth * 0.1F, width * 2, height * 1.8F, depth * 1.1F);
            box(torso, "join", 9, -width * 0.5F, -height * 0.5F, -depth * 0.35F, width, height, depth * 0.6F);
        } else {
            box(torso, "shoulders", 0, -width, -height, -depth, width * 2, height * 0.55F, depth * 2);
            box(torso, "chest", 0, -width * 0.86F, -height * 0.62F, -depth * 0.94F, width * 1.72F, height * 1.1F,
                    depth * 1.88F);
            box(torso, "waist", 0, -width * 0.65F, height * 0.2F, -depth * 0.72F, width * 1.3F, height * 0.75F,
                    depth * 1.44F);
            box(torso, "breast", 9, -width * 0.58F, -height * 0.65F, -depth - 0.08F, width * 1.16F, height * 0.95F,
                    0.35F);
        }
        // Skeleton and wither bodies add a spine and four ribs two units apart that stick one unit
        // out past each side.
        if (body == VanillaGenes.Family.SKELETON || body == VanillaGenes.Family.WITHER) {
            box(torso, "spine", 1, -0.6F, -height, -depth - 0.3F, 1.2F, height * 2, 1);
            for (int rib = 0; rib < 4; rib++)
                box(torso, "rib" + rib, 1, -width - 1, -height + rib * 2, -depth - 0.6F, width * 2 + 2, 0.7F, 1.1F);
        }
        if (body == VanillaGenes.Family.CAMEL)
            box(torso, "hump", 1, -2F, -height - 2.5F, -1F, 4F, 3F, 5F);
        if (body == VanillaGenes.Family.SNOW_GOLEM)
            box(torso, "snowBase", 0, -5F, height - 1, -4F, 10F, 6F, 8F);
        // Six rods sit 60 degrees apart on a circle of radius 6, each offset by half its 0.8
        // thickness so it is centred on the circle.
        if (body == VanillaGenes.Family.BREEZE || body == VanillaGenes.Family.BLAZE)
            for (int i = 0; i < 6; i++) {
                double angle = i * Math.PI / 3;
                box(torso, "orbitRod" + i, 2, (float) Math.cos(angle) * 6 - 0.4F, -4, (float) Math.sin(angle) * 6 - 0.4F,
                        0.8F, 8, 0.8F);
            }
        // Alien heads read their count, horns, mouth and antennas from the phenotype; the head
        // count is at least 1 even when the genome says 0.
        if (head == VanillaGenes.Family.ALIEN)
            b.head(torso, 0, -height - 1, quad ? -depth - 1 : 0, 0.9F,
                    Math.max(1, phenotype.getCompound("Head").getInt("Count")),
                    phenotype.getCompound("Head").getInt("Horns"), phenotype.getCompound("Head").getInt("Mouth"),
                    e.armoured(), 0, phenotype.getCompound("Head").getInt("Antennas"), e.anatomy(), 0);
        else
            inheritedHead(b, torso, head, quad ? -depth - 2 : fish ? -depth : 0, -height - 2);
        // Alien limb counts come from the genome and are capped at 12; other families take their
        // fixed count from VanillaGenes.
        int count = limbs == VanillaGenes.Family.ALIEN
                ? Math.min(12, phenotype.getCompound("Limbs").getInt("Count"))
                : VanillaGenes.limbs(limbs);
        // Squid limbs replace the counted legs entirely with eight tentacles spaced 45 degrees
        // apart on an ellipse of the torso's width and depth.
        if (limbs == VanillaGenes.Family.SQUID)
            for (int i = 0; i < 8; i++) {
                double angle = i * Math.PI / 4;
                b.chain(torso, (float) Math.cos(angle) * width, height, (float) Math.sin(angle) * depth, 4, 0.65F, 2,
                    true);
            }
        else
            for (int i = 0; i < count; i++) {
                // Even indices go on the left (-1) and odd on the right (+1), so consecutive limbs
                // form left-right pairs at the same z.
                int side = i % 2 == 0 ? -1 : 1;
                // With more than two limbs, pairs share a z slot (i / 2) and are spread evenly
                // from -0.65 depth to +0.65 depth; for count 6 the divisor is (7 / 2) - 1 = 2, so
                // pairs sit at -0.65d, 0, +0.65d. Math.max keeps the divisor at least 1 for count
                // 3 or 4, where integer division gives 1 - 1 = 0.
                float zf = count <= 2 ? 0 : -depth * 0.65F + (i / 2) * (depth * 1.3F / Math.max(1, (count + 1) / 2 - 1));
                // Limb length fills the gap from the torso's underside to y = 24, halved for two
                // segments, but never drops below 2; a quadruped at y 12 with height 3.5 gets (24
                // - 12 - 3.5) / 2 = 4.25.
                float length = Math.max(2F, (24F - y - height) / 2F);
                b.limb(torso, side * (width - 0.5F), height, zf, length, length,
                        limbs == VanillaGenes.Family.SKELETON ? 0.65F : 1.05F, side, false, i);
            }
        switch (limbs) {
            // Upright families also get a pair of arms high on the torso, indexed 0 for the left
            // and 1 for the right.
            case IRON_GOLEM, WARDEN, ALLAY, VEX, HUMANOID, VILLAGER, PIGLIN, SKELETON, SNOW_GOLEM -> {
                for (int side : new int[] { -1, 1 })
                    b.limb(torso, side * (width + 0.6F), -height * 0.65F, -depth * 0.2F, 3.2F, 3.1F,
                            limbs == VanillaGenes.Family.SKELETON ? 0.65F : 1.2F, side, true, side < 0 ? 0 : 1);
            }
            default -> {}
        }
        switch (appendages) {
            // Tails start at the torso's rear face, z = depth.
            case BOVINE, PIG, HORSE, CAMEL, GOAT, HOGLIN, SNIFFER, RABBIT, FELINE, CANINE ->
                b.chain(torso, 0, 0, depth, 3, 0.55F, 1.7F, false);
            case FISH, DOLPHIN, AXOLOTL, GUARDIAN, PUFFERFISH -> {
                for (int side : new int[] { -1, 1 })
                    box(torso, "fin" + side, 3, side < 0 ? -width - 4 : width, 0, -2, 4, 0.4F, 5);
                b.chain(torso, 0, 0, depth, 3, 1.8F, 2, false);
            }
            case BIRD, PARROT, DRAGON, BEE, BAT, ALLAY, VEX -> {
                for (int side : new int[] { -1, 1 })
                    b.wing(torso, side, side * width, -height * 0.3F, 0,
                            appendages == VanillaGenes.Family.DRAGON ? 19F : 10F);
            }
            case GHAST -> {
                for (int i = 0; i < 9; i++)
                    b.chain(torso, (i % 3 - 1) * 3, height, (i / 3 - 1) * 3, 3, 0.8F, 2, true);
            }
            // The wither's appendages are two extra skeleton heads set four units outside each
            // side.
            case WITHER -> {
                for (int side : new int[] { -1, 1 })
                    inheritedHead(b, torso, VanillaGenes.Family.SKELETON, 0, -height + 2, side * (width + 4));
            }
            // Alien wings and tail are each present only when their phenotype value is positive.
            case ALIEN -> {
                if (phenotype.getCompound("Appendages").getInt("Count") > 0)
                    for (int side : new int[] { -1, 1 })
                        b.wing(torso, side, side * width, -height * 0.3F, 0, 11F);
                if (phenotype.getCompound("Appendages").getInt("Tail") > 0)
                    b.chain(torso, 0, 0, depth, 4, 0.8F, 1.8F, false);
            }
            default -> {}
        }
        if (cover == VanillaGenes.Family.SHEEP)
            for (int i = 0; i < 6; i++)
                box(torso, "woolTuft" + i, 0, -width - 0.6F, -height - 0.8F, (i - 3) * depth / 3, width * 2 + 1.2F,
                        2, depth / 2);
        if (cover == VanillaGenes.Family.TURTLE || cover == VanillaGenes.Family.ARMADILLO
                || cover == VanillaGenes.Family.SHULKER)
            for (int i = 0; i < 4; i++)
                box(torso, "shellPlate" + i, 2, -width - 0.5F, -height - 1, (i - 2) * depth / 2, width * 2 + 1, 1.5F,
                        depth * 0.6F);
        if (cover == VanillaGenes.Family.PUFFERFISH || cover == VanillaGenes.Family.GUARDIAN)
            for (int i = 0; i < 6; i++)
                for (int side : new int[] { -1, 1 })
                    box(torso, "spike" + i + side, 7, side * width - 0.3F, -height - 2, (i - 3) * depth / 3, 0.6F, 3,
                            0.6F);
        // A plant genome grows either bark, branches and canopy for tree forms or a ring of six
        // leaf stalks for all other forms.
        if (e.labGenome().contains("PlantGenome")) {
            FloraGenome plant = Genomes.flora(e.labGenome().getCompound("PlantGenome"));
            boolean tree = plant.form() == FloraGenome.Form.CANOPY || plant.form() == FloraGenome.Form.BAOBAB
                    || plant.form() == FloraGenome.Form.BOTTLE_TREE;
            if (tree) {
                box(torso, "bark", 2, -width - 0.3F, -height, -depth - 0.3F, width * 2 + 0.6F, height * 2,
                        depth * 2 + 0.6F);
                for (int side : new int[] { -1, 1 }) {
                    box(torso, "branch" + side, 2, side < 0 ? -width - 5 : width, -height - 4, 0, 5, 1.3F, 1.3F);
                    box(torso, "canopy" + side, 3, side * width - 4, -height - 8, -3, 8, 4, 7);
                }
            } else
                for (int i = 0; i < 6; i++) {
                    double angle = i * Math.PI / 3;
                    PartDefinition stalk = bone(torso, "plantStalk" + i, (float) Math.cos(angle) * width, -height,
                            (float) Math.sin(angle) * depth);
                    box(stalk, "stem", 2, -0.3F, -5, 0, 0.6F, 5, 0.6F);
                    box(stalk, "leaf", 3, -2, -4, -1, 4, 0.35F, 3);
                    if (plant.form() == FloraGenome.Form.FLOWER || plant.form() == FloraGenome.Form.FUNGUS)
                        for (int j = 0; j < 4; j++)
                            box(stalk, "petal" + j, 1, j % 2 == 0 ? -3F : 0, -5 - j / 2 * 0.2F, j < 2 ? -2F : 0, 3, 0.6F, 2);
                }
        }
        // Trait features are added last so they use the final torso size, after the covering and
        // plant parts.
        b.traitFeatures(torso, width, height, depth);
        return b.finish();
    }

    /**
     * Shorthand for an inherited head with no sideways offset.
     */
    private static void inheritedHead(Builder b, PartDefinition parent, VanillaGenes.Family family, float z, float y) {
        inheritedHead(b, parent, family, z, y, 0);
    }

}
