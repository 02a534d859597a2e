/*
 * Computes an alien's base hitbox and eye height. Genomes marked as foreign anatomy take their
 * adult size from the hybrid inheritance rules. All others pick a width and height by body plan,
 * some from fixed tables and some scaled by the genome's own body width and height.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.world.genetics.HybridInheritance;
import com.obrolio.stellarascent.world.genetics.VanillaGenes;

import net.minecraft.world.entity.EntityDimensions;

public final class AlienBodyBounds {
    public static EntityDimensions of(ProceduralAlienEntity alien) {
        if (VanillaGenes.foreignAnatomy(alien.labGenome())) {
            // Sizes are divided by the adult scale, floored at 0.05, e.g. height 2.0 at scale 0.8
            // gives a base of 2.5; the eyes sit at 84% of that height.
            float scale = Math.max(.05F, alien.adultScale());
            float height = HybridInheritance.adultHeight(alien.labGenome()) / scale;
            float width = HybridInheritance.adultWidth(alien.labGenome()) / scale;
            return EntityDimensions.scalable(width, height).withEyeHeight(height * .84F);
        }
        int plan = alien.bodyPlan();
        var variation = alien.variation();
        // The genome width is held to 0.65..1.5 and multiplied by the variation width, and the
        // height is held to 0.7..1.4; plans of 22 and up overwrite both with table values.
        float width = Math.clamp(alien.bodyWidth(), 0.65F, 1.5F) * variation.width();
        float height = Math.clamp(alien.bodyHeight(), 0.7F, 1.4F);
        // Bands are tested from the top down, so each plan of 22 or more lands in the highest band
        // whose floor it reaches, e.g. 75 uses this first band.
        if (plan >= 70) {
            width = plan == 74 || plan == 80 ? 1.3F : plan == 70 || plan == 73 || plan == 84 ? 1.0F : 0.7F;
            height = plan == 71 ? 1.65F : plan == 75 ? 1.25F : plan == 80 || plan == 85 ? 0.4F : plan == 78 || plan == 81 ? 0.6F : 1.0F;
        } else if (plan >= 62) {
            width = plan == 62 || plan == 67 ? 0.9F : 0.6F;
            height = plan == 66 ? 0.6F : plan == 68 ? 1.1F : plan == 69 ? 0.35F : 0.7F;
        } else if (plan >= 54) {
            width = plan == 55 ? 1.4F : plan == 56 ? 1.3F : plan == 59 ? 0.6F : 0.7F;
            height = plan == 55 ? 0.35F : plan == 57 ? 0.4F : plan == 59 ? 1.1F : plan == 60 ? 0.45F : 0.7F;
        } else if (plan >= 46) {
            width = plan == 46 ? 1.1F : plan == 48 ? 1.0F : plan == 49 ? 1.3F : plan == 51 ? 0.9F : 0.7F;
            height = plan == 48 ? 1.2F : plan == 51 ? 1.35F : plan == 52 ? 1.9F : plan == 53 ? 0.6F : 0.8F;
        } else if (plan >= 38) {
            width = plan == 38 ? 0.9F : plan == 43 ? 0.75F : plan == 45 ? 0.65F : 0.55F;
            height = plan == 39 ? 0.45F : plan == 45 ? 1.7F : plan == 44 ? 1.5F : plan == 42 ? 1.1F : 0.8F;
        } else if (plan >= 22) {
            // f counts from 22, so plan 24 gives f 2, with width 0.65 and height 2.4.
            int f = plan - 22;
            width = f == 0 ? 0.9F : f == 13 ? 0.75F : 0.65F;
            height = f == 2 ? 2.4F : f == 5 || f == 15 ? 1.7F : f == 13 ? 0.55F : 1.1F;
        } else if (plan == 0 || plan == 4 || plan == 6) { width = 0.55F * width; height = 1.5F; }
        else if (plan == 1) { width = 0.8F * width; height = 1.0F; }
        else if (plan == 2) { width = 0.8F * width; height = 0.7F; }
        else if (plan == 3) { width = 0.65F * width; height = 0.4F; }
        else if (plan == 5) { width = 0.6F * width; height = 1.1F; }
        else if (plan == 7 || plan == 12) { width = (plan == 12 ? 0.8F : 0.5F) * width; height = 0.38F + 0.16F * height; }
        else if (plan == 8 || plan == 9) { width = (plan == 9 ? 0.8F : 0.5F) * width; height = plan == 9 ? 1.3F : 1.0F; }
        else if (plan == 10 || plan == 11) { width = (plan == 10 ? 0.55F : 0.8F) * width; height = 0.62F; }
        else if (plan == 13) { width = Math.max(0.35F, 0.43F * width); height = 0.45F; }
        else {
            // Plans 0 to 13 above mostly scale the genome width and fix the height, while 7 and 12
            // turn a genome height of 0.7..1.4 into 0.492..0.604. Any other plan, such as 14 to
            // 21, keeps 0.7 of the width.
            width = 0.7F * width;
            height = plan == 19 || plan == 21 ? .95F : plan == 14 ? .75F : .6F;
        }
        // Eyes sit at 80% of the height here, against 84% for foreign anatomy.
        return EntityDimensions.scalable(width, height).withEyeHeight(height * 0.8F);
    }

    private AlienBodyBounds() {}
}
