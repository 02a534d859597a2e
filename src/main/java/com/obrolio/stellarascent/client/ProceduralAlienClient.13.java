package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.huge.AlienExpression;
import com.obrolio.stellarascent.world.huge.AlienPersonality;
import com.obrolio.stellarascent.world.huge.AlienTraits;
import com.obrolio.stellarascent.world.huge.ProceduralAlienEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ProceduralAlienClient {
    /**
     * A WeakHashMap lets an expression drop out once its entity is no longer referenced, so
     * per-entity expression state never holds a removed entity in memory.
     */
    private static final Map<ProceduralAlienEntity, AlienExpression> EXPRESSIONS = new WeakHashMap<>();

    private ProceduralAlienClient() {}

    private record Joint(ModelPart upper, ModelPart lower, double phase, boolean arm) {}
    private record Tendril(List<ModelPart> parts, double phase) {}
    private record Rig(ModelPart root, List<Joint> joints, List<ModelPart> heads, List<ModelPart> jaws,
                       List<ModelPart> wings, List<Tendril> chains, List<ModelPart> lids,
                       List<ModelPart> ears, List<ModelPart> feelers, List<ModelPart> frills,
                       List<ModelPart> pouches, List<ModelPart> parts, ModelPart torso, NativeHybridParts nativeParts, float modelScale) {}

    private static final class AlienModel extends EntityModel<ProceduralAlienEntity> {
        private Rig rig;

        @Override
        public void setupAnim(ProceduralAlienEntity e, float limb, float amount, float age, float yaw, float pitch) {
            // setupAnim rebuilds the pose from the rest pose on every call, so all later
            // adjustments use += on top of resetPose; skipping the reset would make offsets pile
            // up frame after frame.
            rig = asset(e).rig();
            // Every part listed in rig.parts is reset, so a part animated below but missing from
            // that list would keep last frame's rotation.
            for (ModelPart part : rig.parts) part.resetPose();
            rig.root.xScale = rig.root.yScale = rig.root.zScale = rig.modelScale;
            long individual = e.getUUID().getLeastSignificantBits();
            AlienPersonality personality = e.personality();
            boolean resting = e.activity() == 10;
            // One expression per entity, created on first animation and kept across frames so its
            // rest, sniff, preen and alert values can change smoothly over time.
            AlienExpression expression = EXPRESSIONS.computeIfAbsent(e, ignored -> new AlienExpression());
            expression.update(age, e.activity());
            // Rigs with native hybrid parts do all their own animation, so none of the generic
            // pose code below applies to them.
            if (rig.nativeParts != null) {
                rig.nativeParts.animate(e, limb, amount, age, yaw, pitch, expression);
                return;
            }
            float rest = expression.rest();
            float sniff = expression.sniff();
            float preen = expression.preen();
            float alert = expression.alert();
            // Resting pushes the lids toward closed: at rest 1 the blink is at least 0.94 whatever
            // the personality blink gives.
            double blink = Math.max(personality.blink(age, individual, false), rest * 0.94);
            if (e.hearing().blind()) blink = 0.97;
            // yScale stays at or above 0.001 so a lid is never scaled to zero or flipped.
            for (ModelPart lid : rig.lids) lid.yScale = (float) Math.max(0.001, blink);
            float breath = (float) personality.breath(age, individual);
            rig.torso.yScale = 1f + breath * 0.006f;
            if (e.bodyPlan() == 54) rig.torso.yScale = 1f + (float) Math.sin(age * 0.13) * 0.035f;
            if (e.bodyPlan() == 48) {
                // individual % 13 gives each entity a fixed phase offset so a group does not pulse
                // in sync; it can be negative because the UUID bits are signed, which only shifts
                // the phase.
                float pulse = (float) Math.sin(age * 0.15 + (individual % 13));
                rig.torso.yScale = 1f + pulse * 0.065f;
                // Width shrinks while height grows, so the body looks squeezed rather than simply
                // swelling.
                rig.torso.xScale = rig.torso.zScale = 1f - pulse * 0.045f;
            }
            if (e.behaviour().has(AlienTraits.Trait.DEFENSIVE_CURL) && e.onGround()
                && e.getDeltaMovement().lengthSqr() < 0.002 && e.getTarget() == null) {
                rig.torso.xRot += 0.22f;
                rig.torso.y += 0.8f;
            }
            int frillIndex = 0;
            for (ModelPart frill : rig.frills) {
                // Even indices go to one side and odd to the other, which assumes paired parts are
                // listed alternately left and right.
                float side = frillIndex++ % 2 == 0 ? -1f : 1f;
                frill.zRot += side * (0.15f + alert * 0.55f - rest * 0.25f);
            }
            int earIndex = 0;
            for (ModelPart ear : rig.ears) {
                float side = earIndex++ % 2 == 0 ? -1f : 1f;
                ear.zRot += side * (-alert * 0.16f + rest * 0.22f + 0.035f * (float) Math.sin(age * 0.055 + earIndex) * (1f - rest));
            }
            for (ModelPart pouch : rig.pouches) pouch.xScale = 1f + sniff * 0.18f + (float) Math.sin(age * 0.09) * 0.035f;
            int antenna = 0;
            for (ModelPart feeler : rig.feelers) feeler.xRot += (float) Math.sin(age * 0.045 + antenna++) * 0.07f + sniff * 0.2f;
            for (ModelPart head : rig.heads) {
                // Head yaw is held to ±42 degrees and pitch to ±25 degrees before conversion to
                // radians.
                head.yRot = (float) Math.toRadians(Math.clamp(yaw, -42f, 42f));
                head.xRot = (float) Math.toRadians(Math.clamp(pitch, -25f, 25f));
            }
            // A second loop layers the sniff and preen motion on top of the clamped look direction
            // set just above.
            for (ModelPart head : rig.heads) {
                head.zRot += (float) Math.sin(age * 0.045) * 0.12f * sniff + (float) Math.sin(age * 0.07) * 0.18f * preen;
                head.xRot += (0.16f + (float) Math.sin(age * 0.30) * 0.035f) * sniff + rest * 0.24f + preen * 0.3f - alert * 0.06f;
            }
            for (ModelPart jaw : rig.jaws) jaw.xRot += 0.015f + (0.010f + (float) Math.sin(age * 0.075) * 0.020f) * (1f - rest);
            for (Joint joint : rig.joints) {
                // Activity 3 drives the limbs from age instead of limb swing, so they keep moving
                // at a fixed strength of 0.65 even while the entity is standing still.
                float rhythm = e.activity() == 3 ? age * 0.24f : limb * (e.morphology().gait() == 1 ? 0.9f : 0.66f);
                float strength = e.activity() == 3 ? 0.65f : Math.min(0.8f, amount);
                // Gait 2 folds phases into [0, π), so joints half a cycle apart move together;
                // gait 3 halves every phase offset.
                double phase = e.morphology().gait() == 2 ? joint.phase % Math.PI
                    : e.morphology().gait() == 3 ? joint.phase * 0.5 : joint.phase;
                float gait = (float) Math.sin(rhythm + phase) * strength * 0.7f;
                // Plan-specific gait overrides.
                if (e.bodyPlan() == 62)
                    gait = (float) Math.sin(limb * 1.1 + joint.phase) * strength * 0.4f;
                if (e.bodyPlan() == 64 || e.bodyPlan() == 68)
                    gait = (float) Math.sin(limb * 0.9) * strength * 0.85f;
                if (e.bodyPlan() == 44)
                    gait = (float) Math.sin(limb * 0.9) * strength * 0.95f;
                if (e.bodyPlan() == 59)
                    gait = (float) Math.sin(limb * 0.30 + joint.phase) * strength * 0.32f;
                if (e.bodyPlan() == 60)
                    gait = (float) Math.sin(limb * 0.85 + joint.phase) * strength * 0.5f;
                if (e.bodyPlan() == 52)
                    gait = (float) Math.sin(limb * 0.7 + joint.phase) * strength * 0.9f;
                if (e.bodyPlan() == 53 && joint.arm)
                    gait = (float) Math.sin(age * 0.22 + joint.phase) * (0.1f + strength) * 0.5f;
                if (e.bodyPlan() == 45)
                    gait = (float) Math.sin(limb * 0.45 + joint.phase) * strength * 0.38f;
                // Arms swing the opposite way at 0.65 of leg strength.
                joint.upper.xRot += gait * (joint.arm ? -0.65f : 1f);
                // Lower segments bend only on the negative half of the swing, so a knee or elbow
                // never bends backwards.
                joint.lower.xRot += Math.max(0f, -gait) * 0.85f + (joint.arm ? -0.15f : 0.05f);
                if (joint.arm) {
                    joint.upper.xRot -= preen * 0.7f;
                    // A phase below 1.0 counts as one side of the body, so the preen spreads the
                    // two arms in opposite directions.
                    joint.upper.zRot += (joint.phase < 1.0 ? -1f : 1f) * preen * 0.22f;
                    joint.lower.xRot -= preen * 0.55f;
                } else {
                    joint.lower.xRot += rest * 0.12f;
                }
            }
            int i = 0;
            for (ModelPart wing : rig.wings) {
                wing.zRot = (i++ % 2 == 0 ? -1f : 1f) * (0.18f + rest * 0.25f + (float) Math.sin(age * (e.bodyPlan() == 10 ? 0.8 : e.bodyPlan() == 40 ? 0.32 : e.bodyPlan() == 41 ? 0.22 : e.bodyPlan() == 42 ? 0.7 : e.bodyPlan() == 49 ? 0.2 : e.bodyPlan() == 46 ? 0.12 : e.bodyPlan() == 58 ? 0.44 : e.bodyPlan() == 63 ? 0.68 : 0.14)) * (e.flying() ? 0.48f : 0.13f) * (1f - rest * 0.85f));
            }
            for (Tendril chain : rig.chains) for (int n = 0; n < chain.parts.size(); n++) {
                ModelPart p = chain.parts.get(n);
                p.yRot += (float) Math.sin(age * 0.07 - n * 0.55 + chain.phase) * (e.activity() == 2 ? 0.36f : 0.10f - rest * 0.075f - alert * 0.06f);
                p.xRot += (float) Math.cos(age * 0.05 - n * 0.3 + chain.phase) * 0.08f;
            }
        }

        @Override
        public void renderToBuffer(PoseStack p, VertexConsumer v, int light, int overlay, int color) {
            // rig is null until setupAnim has run once, and nothing is drawn before that.
            if (rig != null && rig.nativeParts != null) rig.nativeParts.render(p, v, light, overlay, color);
            else if (rig != null) rig.root.render(p, v, light, overlay, color);
        }
    }

}
