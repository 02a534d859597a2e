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

	/**
	 * Builds the rig for one aquatic/small-creature body plan; plans 54 to 60 get their own shapes
	 * and any other value falls through to the chameleon-like default.
	 */
	private static Rig tidal(ProceduralAlienEntity entity, Builder b) {
		var plan = entity.bodyPlan();
		var features = new AlienAnatomy.Features(2, 0, 0, false, false,
				false, false, false, false, false, false, false, false, 3);
		// Torso height by plan: 59 sits at 12, 60 at 20, 55 at 22, all others at 17.
		float central = plan == 59 ? 12.0F :
				plan == 60 ? 20.0F :
				plan == 55 ? 22.0F : 17.0F;
		var root = bone(b.mesh.getRoot(), "torso", 0, central, 0);
		if (plan == 54) {
			for (int i = 0; i < 5; i++) {
				// Segment half-width peaks at the middle, e.g. i=0 gives 3.5 - 2*0.45 = 2.6 and
				// i=2 gives 3.5.
				float w = 3.5F - Math.abs(i - 2) * 0.45F;
				box(root, "mantle" + i, 0, -w, -1.6F, -1.0F + i * 1.6F, w * 2.0F, 3.2F, 1.9F);
			}
			var head = bone(root, "cuttleHead", 0, 0, -2);
			b.cheekAnchor = head;
			b.heads.add("cuttleHead");
			box(root, "neckBridge", 0, -1.0F, -0.8F, -2.3F, 2.0F, 1.6F, 1.7F);
			box(head, "collar", 1, -2.7F, -1.2F, -2.0F, 5.4F, 2.4F, 3.0F);
			for (int side : new int[]{ -1, 1 }) {
				b.simpleEye(head, side, 1.9F, 0.2F, -2.05F, false);
			}
			for (int i = 0; i < 8; i++) {
				// Spreads eight tendrils symmetrically around zero: i=0 gives -1.75, i=7 gives
				// 1.75.
				float x = (i - 3.5F) * 0.5F;
				// Tendril lengths cycle 5, 6, 7 so neighbouring strands differ.
				b.chain(head, x, 0.3F, -2.0F, 5 + i % 3, 0.23F, 0.9F, true);
			}
			for (int i = 0; i < 3; i++) {
				box(root, "mantleMark" + i, 3, -1.3F, -1.72F, 1.0F + i * 1.7F, 2.6F, 0.2F, 0.7F);
			}
		} else if (plan == 55) {
			box(root, "disc", 0, -2.8F, -0.7F, -2.8F, 5.6F, 1.4F, 5.6F);
			box(root, "discMark", 3, -1.2F, -0.85F, -1.2F, 2.4F, 0.3F, 2.4F);
			for (int arm = 0; arm < 5; arm++) {
				var names = new ArrayList<String>();
				// Each arm's segment names go into their own list before the segments are built,
				// so the animator can treat every arm as a separate chain.
				b.chains.add(names);
				var parent = root;
				for (int i = 0; i < 5; i++) {
					var segment = b.name("vertebra");
					// Each segment is parented to the previous one, so rotations accumulate down
					// the arm; only the first segment carries the yaw that fans the five arms 72
					// degrees apart.
					parent = parent.addOrReplaceChild(segment, CubeListBuilder.create(),
							PartPose.offsetAndRotation(0, 0, i == 0 ? 0 : 2.2F, 0,
									i == 0 ? arm * 3.1415927F * 2.0F / 5.0F : 0, 0));
					names.add(segment);
					// Arm taper: i=0 gives half-width 2.1 and i=4 gives 2.1 - 1.44 = 0.66.
					float w = 2.1F - i * 0.36F;
					box(parent, "arm", 0, -w, -0.55F, 0, w * 2.0F, 1.1F, 2.7F);
					box(parent, "ridge", 3, -w * 0.5F, -0.72F, 0.4F, w, 0.3F, 1.8F);
					for (int side : new int[]{ -1, 1 }) {
						box(parent, "tubeFoot" + side, 7, side * w * 0.6F - 0.15F,
								0.45F, 0.9F, 0.3F, 0.55F, 0.6F);
					}
					// Only the last segment gets the tip eye, turned half a revolution to face
					// back along the arm.
					if (i == 4) {
						var eye = parent.addOrReplaceChild("tipEye", CubeListBuilder.create(),
								PartPose.offsetAndRotation(0, -0.5F, 2.5F, 0, 3.1415927F, 0));
						box(eye, "white", 8, -0.3F, -0.2F, -0.1F, 0.6F, 0.4F, 0.25F);
						box(eye, "pupil", 5, -0.1F, -0.14F, -0.22F, 0.2F, 0.28F, 0.15F);
						b.eyelid(eye, 0.6F, 0.4F, -0.25F);
					}
				}
			}
		} else if (plan == 56) {
			for (int i = 0; i < 5; i++) {
				// Helm plates shrink and rise as i grows: i=0 is 13 wide, i=4 is 13 - 6.4 = 6.6
				// wide.
				float w = 6.5F - i * 0.8F;
				box(root, "helm" + i, 2, -w, -1.3F - i * 0.55F,
						-5.0F + i * 0.35F, w * 2.0F, 0.8F, 10.0F - i * 0.8F);
			}
			box(root, "abdomen", 2, -3.7F, -0.9F, 3.8F, 7.4F, 1.8F, 4.5F);
			for (int i = 0; i < 5; i++) {
				for (int side : new int[]{ -1, 1 }) {
					b.limb(root, side * 3, 0, -2.0F + i * 1.6F, 1.4F, 1.7F, 0.35F,
							side, false, i * 2 + (side > 0 ? 1 : 0));
					box(root, "rimSpine" + i + side, 7, side < 0 ? -5.4F : 4.7F,
							-0.7F, i * 1.1F, 0.7F, 0.4F, 1.2F);
				}
			}
			b.chain(root, 0, 0, 7.6F, 9, 0.3F, 1.3F, false);
		} else if (plan == 57) {
			box(root, "headBase", 0, -1.35F, -1.3F, -8.0F, 2.7F, 2.6F, 3.0F);
			var head = bone(root, "eelHead", 0, 0, -8);
			b.cheekAnchor = head;
			b.heads.add("eelHead");
			box(head, "snout", 1, -1.1F, -1.0F, -1.5F, 2.2F, 2.0F, 2.0F);
			for (int side : new int[]{ -1, 1 }) {
				b.simpleEye(head, side, 0.85F, 0.15F, -1.55F, false);
			}
			var names = new ArrayList<String>();
			b.chains.add(names);
			var parent = root;
			for (int i = 0; i < 15; i++) {
				var segment = b.name("vertebra");
				// The first segment sits 5.3 behind the head joint, then each further one 1.55
				// behind its parent, forming a single continuous body chain.
				parent = bone(parent, segment, 0, 0, i == 0 ? -5.3F : 1.55F);
				names.add(segment);
				// Body taper over fifteen segments: i=14 gives 1.2 - 0.798 = about 0.40.
				float w = 1.2F - i * 0.057F;
				box(parent, "body", 0, -w, -w, 0, w * 2.0F, w * 2.0F, 1.85F);
				box(parent, "finRibbon", 3, -0.16F, -w - 1.0F, 0, 0.32F, 1.2F, 1.85F);
			}
		} else if (plan == 58) {
			box(root, "thorax", 0, -1.2F, -1.8F, -2.0F, 2.4F, 3.6F, 4.0F);
			// The head itself is made by the builder's head routine; this plan sets no anchor or
			// head name directly.
			b.head(root, 0, -0.8F, -2.0F, 0.43F, 2, 0, 2, false, 2, 2, features, 0);
			b.chain(root, 0, 0, 1.8F, 6, 0.7F, 1.3F, false);
			for (int pair = 0; pair < 2; pair++) {
				for (int side : new int[]{ -1, 1 }) {
					var wingName = b.name("wing");
					var wing = root.addOrReplaceChild(wingName, CubeListBuilder.create(),
							PartPose.offsetAndRotation(side, -1.0F, pair == 0 ? -1.0F : 1.5F,
									0, side * (pair == 0 ? -0.2F : 0.35F), 0));
					b.wings.add(wingName);
					for (int i = 0; i < 7; i++) {
						// Membrane strips are longest at the middle row i=3: 7.5 on the forewing,
						// 6.0 on the hindwing, losing 0.7 per step away.
						float span = (pair == 0 ? 7.5F : 6.0F) - Math.abs(i - 3) * 0.7F;
						box(wing, "membrane" + i, 10, side < 0 ? -span : 0,
								0, -2.0F + i * 0.85F, span, 0.2F, 1.05F);
						box(wing, "vein" + i, 3, side < 0 ? -span : 0, -0.12F,
								-2.0F + i * 0.85F, span, 0.24F, 0.18F);
						for (int rib = 1; rib < 4; rib++) {
							// Cross veins sit at one, two and three quarters of the span, mirrored
							// by side.
							box(wing, "crossVein" + i + "_" + rib, 3,
									side * span * rib / 4.0F - 0.08F, -0.12F,
									-2.0F + i * 0.85F, 0.16F, 0.24F, 1.05F);
						}
					}
				}
			}
			for (int i = 0; i < 3; i++) {
				for (int side : new int[]{ -1, 1 }) {
					b.limb(root, side, 0.8F, -1.0F + i * 1.2F, 1.3F, 1.7F, 0.25F,
							side, false, i * 2 + (side > 0 ? 1 : 0));
				}
			}
		} else if (plan == 59) {
			box(root, "barrel", 0, -3.5F, -3.0F, -4.5F, 7.0F, 7.0F, 9.0F);
			for (int i = 0; i < 4; i++) {
				box(root, "shag" + i, 9, -3.8F, -3.4F, -4.0F + i * 2.3F, 7.6F, 2.0F, 2.7F);
			}
			var head = b.head(root, 0, -1.4F, -4.5F, 0.7F, 2, 0, 0, false, 1, 0,
					features, 0);
			for (int side : new int[]{ -1, 1 }) {
				box(head, "eyeMask" + side, 6, side * 1.05F - 0.7F, -1.6F, -2.05F, 1.4F, 0.8F, 0.3F);
				box(head, "cheekFur" + side, 9, side * 1.65F - 0.3F, -1.0F, -1.9F, 0.6F, 0.9F, 0.45F);
			}
			for (int side : new int[]{ -1, 1 }) {
				b.limb(root, side * 2.8F, -1.0F, -3.0F, 6.0F, 7.0F, 0.8F,
						side, false, side > 0 ? 1 : 0);
				b.limb(root, side * 2.5F, 3.7F, 3.0F, 3.0F, 5.0F, 0.95F,
						side, false, side > 0 ? 3 : 2);
			}
			b.chain(root, 0, 1.0F, 4.3F, 2, 0.6F, 0.9F, false);
		} else if (plan == 60) {
			box(root, "trunk", 0, -2.0F, -1.0F, -4.0F, 4.0F, 2.0F, 8.0F);
			var head = bone(root, "newtHead", 0, 0, -4);
			b.cheekAnchor = head;
			b.heads.add("newtHead");
			box(head, "face", 1, -2.5F, -1.1F, -2.5F, 5.0F, 2.2F, 3.0F);
			for (int side : new int[]{ -1, 1 }) {
				b.simpleEye(head, side, 1.65F, 0.5F, -2.55F, false);
				for (int i = 0; i < 2; i++) {
					b.limb(root, side * 1.8F, 0.7F, -2.5F + i * 5.0F, 1.1F,
							1.5F, 0.6F, side, false, i * 2 + (side > 0 ? 1 : 0));
				}
			}
			var names = new ArrayList<String>();
			b.chains.add(names);
			var parent = root;
			for (int i = 0; i < 9; i++) {
				var segment = b.name("vertebra");
				// Tail starts 3.7 behind the torso origin, matching the rear edge of the trunk at
				// z=4.
				parent = bone(parent, segment, 0, 0, i == 0 ? 3.7F : 1.3F);
				names.add(segment);
				// Tail taper over nine segments: i=8 gives 0.9 - 0.6 = 0.3.
				float w = 0.9F - i * 0.075F;
				box(parent, "tail", 0, -w, -w, 0, w * 2.0F, w * 2.0F, 1.6F);
				box(parent, "tailSail", 3, -0.2F, -w - 1.5F, 0, 0.4F, 3.0F + w * 2.0F, 1.6F);
			}
		} else {
			box(root, "body", 0, -2.6F, -3.0F, -4.0F, 5.2F, 5.0F, 8.0F);
			for (int i = 0; i < 7; i++) {
				box(root, "dorsalTooth" + i, 7, -0.25F, -3.8F, -3.5F + i,
						0.5F, 1.1F, 0.6F);
			}
			var head = bone(root, "chameleonHead", 0, -0.8F, -3.7F);
			b.cheekAnchor = head;
			b.heads.add("chameleonHead");
			box(head, "skull", 1, -2.0F, -2.0F, -2.5F, 4.0F, 3.5F, 3.0F);
			for (int i = 0; i < 4; i++) {
				box(head, "casque" + i, 2, -1.7F + i * 0.25F,
						-2.6F - i * 0.6F, -0.5F, 3.4F - i * 0.5F, 0.9F, 1.7F);
			}
			for (int side : new int[]{ -1, 1 }) {
				b.simpleEye(head, side, 1.55F, 0.6F, -2.55F, false);
				for (int i = 0; i < 2; i++) {
					b.limb(root, side * 2.3F, 0.0F, -2.5F + i * 5.0F, 3.0F,
							4.0F, 0.65F, side, false, i * 2 + (side > 0 ? 1 : 0));
				}
			}
			b.chain(root, 0, 0, 3.7F, 12, 0.55F, 1.1F, false);
		}
		// Trait extras are added for every plan after the body is built, then the builder turns
		// the collected names into the rig.
		b.traitFeatures(root, 3.0F, 2.0F, 4.0F);
		return b.finish();
	}

}
