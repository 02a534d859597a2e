/*
 * Builds one composite creature model out of existing mob models. For each of four phenotype slots
 * (Body, Head, Limbs, Appendages) it loads a donor's cubes, sorts them into roles by their part
 * paths, and regroups them into ModelPart groups placed on the torso box of the Body donor. Trait
 * ornaments, claws and an optional plant graft are then added, and the root is scaled so that the
 * solid parts reach the genome's adult height. After construction, animate re-poses every group
 * each frame, and ornaments copy the motion of the group they sit on. render draws each group
 * either with its donor's own skin, through a thread-local buffer context set by BufferScope, or
 * through an atlas-remapping consumer whose cells paint fills.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.flora.FloraGenome;
import com.obrolio.stellarascent.world.genetics.Genomes;
import com.obrolio.stellarascent.world.genetics.HybridInheritance;
import com.obrolio.stellarascent.world.genetics.VanillaGenes;
import com.obrolio.stellarascent.world.huge.AlienExpression;
import com.obrolio.stellarascent.world.huge.AlienOrnaments;
import com.obrolio.stellarascent.world.huge.AlienTraits;
import com.obrolio.stellarascent.world.huge.ProceduralAlienEntity;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

final class NativeHybridParts {
	/**
	 * Side length of the atlas image and of the ornament layer texture. Donor skins fill
	 * quarter-size cells in its right half: cell 0 starts at x 256, cell 1 at x 384, and cells 2
	 * and 3 sit one row lower, at y 128.
	 */
	private static final int SIZE = 512;
	/**
	 * pose is the matrix gathered from the model root down to the cube, in block units, which is
	 * why translations are multiplied by 16 to get pixel units. role comes from role(path).
	 */
	private record Cube(String path, ModelPart.Cube cube, Matrix4f pose, String role) {}

	/**
	 * One donor: its id, skin texture and every cube it contributed. The cache hands back the same
	 * instance for the same id and appearance, so sources.indexOf finds a donor that is reused
	 * across slots.
	 */
	private record Source(String id, ResourceLocation skin, List<Cube> cubes) {}

	/**
	 * buffers supplies per-texture consumers. glow selects the emissive pass. features is the
	 * texture used for ornament groups.
	 */
	private record RenderContext(MultiBufferSource buffers, boolean glow, ResourceLocation features) {}

	/**
	 * render reads this per thread. With no context set, groups are drawn through the caller's
	 * consumer with atlas-remapped UVs.
	 */
	private static final ThreadLocal<RenderContext> RENDER_CONTEXT = new ThreadLocal<>();

	/**
	 * Meant for try-with-resources. Scopes can nest, because each scope restores whatever context
	 * was active before it was opened.
	 */
	static final class BufferScope implements AutoCloseable {
		/**
		 * Field initializers run before the constructor body, so this captures the outer context
		 * before the constructor replaces it.
		 */
		private final RenderContext previous = RENDER_CONTEXT.get();

		BufferScope(MultiBufferSource buffers, boolean glow, ResourceLocation features) {
			RENDER_CONTEXT.set(new RenderContext(buffers, glow,
					features));
		}

		@Override public void close() {
			// Clearing the value, rather than setting it to null, leaves no stale buffer source on
			// the thread after the outermost scope closes.
			if (previous == null)
				RENDER_CONTEXT.remove();
			else
				RENDER_CONTEXT.set(previous);
		}
	}

	static BufferScope buffers(MultiBufferSource buffers, boolean glow, ResourceLocation features) {
		return new BufferScope(buffers, glow, features);
	}

	/**
	 * One drawable unit. cell indexes sources, or is -1 for ornaments drawn with the features
	 * texture. The pivot and scale are rest values that reset and animate restore on every frame.
	 */
	private record Group(ModelPart root, String role, int cell, float pivotX, float pivotY, float pivotZ, float scale) {}

	/**
	 * Insertion order is the order used by animate, render and validateConnections. Ornaments are
	 * appended after the anatomy groups they attach to.
	 */
	private final List<Group> groups = new ArrayList<>();
	private final List<Source> sources = new ArrayList<>();
	final ModelPart root;
	final boolean luminous;
	/**
	 * Root scale worked out once in the constructor and restored by reset and animate.
	 */
	private final float fittedScale;
	/**
	 * Stays null unless a PlantGenome parses. render checks it before drawing the graft.
	 */
	private FloraGenome botanicalGraft;
	private Vector3f botanicalAnchor;
	private float botanicalScale;

	/**
	 * Throws RuntimeException when a donor cannot be loaded or has no visible cubes. build catches
	 * these and falls back to null.
	 */
	private NativeHybridParts(ProceduralAlienEntity entity, CompoundTag phenotype) {
		LinkedHashMap<String, ModelPart> nodes = new LinkedHashMap<>();
		var cache = new HashMap<String, Source>();
		// The Body donor's torso box, in pixels, is the frame every other part is placed on.
		// bounds of an empty list returns infinities, and the next line detects that and uses all
		// cubes instead.
		Source body = source(entity, phenotype.getCompound("Body"), cache);
		float[] torso = bounds(body.cubes.stream().filter(c -> c.role.equals("body")).toList());
		if (!Float.isFinite(torso[0])) torso = bounds(body.cubes);
		// Body comes first, so its donor takes cell 0. The feature passes later look up groups by
		// the "body" and "head" roles made here.
		for (String slot : List.of("Body", "Head", "Limbs", "Appendages")) {
			Source donor = source(entity, phenotype.getCompound(slot), cache);
			// One atlas cell per distinct donor. With four slots there are at most four cells.
			int cell = sources.indexOf(donor);
			if (cell < 0) {
				cell = sources.size();
				sources.add(donor);
			}
			// Cubes whose role is "unused" match none of these filters and are dropped.
			List<Cube> selected = donor.cubes.stream().filter(c -> switch (slot) {
				case "Body" -> c.role.equals("body");
				case "Head" -> c.role.equals("head");
				case "Limbs" -> c.role.endsWith("leg") || c.role.endsWith("arm");
				default -> c.role.contains("appendage");
			}).toList();
			// Let the donor's chest stand in when no cube is classified as head.
			if (slot.equals("Head") && selected.isEmpty()) {
				selected = donor.cubes.stream().filter(c -> c.role.equals("body")).limit(1).toList();
			}
			// When the limb donor has no arms or legs, the body donor's own limbs are used, and
			// its cell is taken too, so the texture still matches those cubes.
			if (slot.equals("Limbs") && selected.isEmpty()) {
				donor = body;
				cell = sources.indexOf(body);
				selected = body.cubes.stream()
						.filter(c -> c.role.endsWith("leg") || c.role.endsWith("arm")).toList();
			}
			// Cubes are split by role in first-seen order, so a left leg and a right leg become
			// separate groups that can swing on their own.
			var roles = new LinkedHashMap<String, List<Cube>>();
			for (Cube c : selected) roles.computeIfAbsent(c.role, ignored -> new ArrayList<>()).add(c);
			for (var entry : roles.entrySet()) {
				String role = slot.equals("Head") ? "head" : entry.getKey();
				List<Cube> cubes = entry.getValue();
				float[] box = bounds(cubes);
				// The socket s is the point in donor space that is pinned to the pivot p on the
				// new torso. Both default to the horizontal centre and the smallest y (the top) of
				// their boxes.
				float sx = (box[0]+box[3])*.5f, sy = box[1], sz = (box[2]+box[5])*.5f;
				float px = (torso[0]+torso[3])*.5f, py = torso[1], pz = (torso[2]+torso[5])*.5f;
				float scale = 1;
				float[] donorTorso = bounds(donor.cubes.stream().filter(c -> c.role.equals("body")).toList());
				if (!Float.isFinite(donorTorso[0])) donorTorso = bounds(donor.cubes);
				// && binds tighter than ||. So the creature counts as quadruped when its family
				// says so, or when a non-vanilla body has four or more distinct leg roles or a
				// torso deeper than 1.3 times its height. Example: a torso 10 deep and 6 tall
				// gives 10 > 7.8.
				boolean quadruped = VanillaGenes.quadruped(VanillaGenes.Family.valueOf(
						phenotype.getCompound("Body").getString("Family")))
						|| !body.id.startsWith("minecraft:")
						&& (body.cubes.stream().map(Cube::role).filter(r -> r.endsWith("leg")).distinct().count() >= 4
						|| torso[5]-torso[2] > (torso[4]-torso[1])*1.3f);
				// Example for a vanilla-on-vanilla head: torso width 8 and head width 8 give
				// 8*0.9/8 = 0.9. Other pairings take the smaller of the width and height fits and
				// may shrink the head as low as 0.08.
				if (role.equals("head")) {
					// The head geometry is scaled to the selected torso, then its pivot is
					// placed onto that torso.
					scale = body.id.startsWith("minecraft:") && donor.id.startsWith("minecraft:")
							? Math.clamp((torso[3]-torso[0])*.9f / Math.max(1, box[3]-box[0]), .3f, 2f)
							: Math.clamp(Math.min((torso[3]-torso[0])*.95f / Math.max(1, box[3]-box[0]),
									(torso[4]-torso[1])*1.2f / Math.max(1, box[4]-box[1])), .08f, 2f);
					// The socket is moved to the head's underside, 0.35 units inside it, so the
					// neck overlaps the torso.
					sy = box[4] - .35f;
					// A quadruped head sits on the front face of the torso, 30% of the way down,
					// and is joined by the back of the head. Other heads sit on top of the torso.
					if (quadruped) {
						py = torso[1]+(torso[4]-torso[1])*.3f;
						pz = torso[2]+.25f;
						sz = box[5]-.4f;
					} else py = torso[1]+.4f;
				} else if (role.endsWith("leg") || role.endsWith("arm")) {
					// Limbs are scaled by the ratio of the new torso height to the donor's torso
					// height. Example: 12 over 6 gives 2. The 0.3 floor applies only when both
					// donors are vanilla.
					scale = Math.clamp((torso[4]-torso[1]) / Math.max(1, donorTorso[4]-donorTorso[1]),
							donor.id.startsWith("minecraft:") && body.id.startsWith("minecraft:") ? .3f : .03f, 2.5f);
					// tx and tz give where the limb stood across the donor torso's footprint.
					// Clamping them to 16–84% keeps the limb under the new torso. Example: sx 2 on
					// a donor torso spanning 0..8 gives tx 0.25, which on a new torso spanning
					// 0..10 puts px at 2.5.
					float tx = (sx-donorTorso[0]) / Math.max(1, donorTorso[3]-donorTorso[0]);
					float tz = (sz-donorTorso[2]) / Math.max(1, donorTorso[5]-donorTorso[2]);
					px = torso[0]+Math.clamp(tx, .16f, .84f)*(torso[3]-torso[0]);
					pz = torso[2]+Math.clamp(tz, .16f, .84f)*(torso[5]-torso[2]);
					// Legs hang from the bottom of the torso, 0.45 units up into it.
					py = torso[4] - .45f;
					// Arms are joined by their inner edge and pivot one unit below the torso top.
					// A left arm goes to the max-x side of the torso and a right arm to the min-x
					// side.
					if (role.endsWith("arm")) {
						boolean left = role.startsWith("left");
						sx = left ? box[0]+.25f : box[3]-.25f;
						px = left ? torso[3]-.35f : torso[0]+.35f;
						py = torso[1]+1f;
						// A role containing ":arms:" comes from a path segment holding both arms
						// in one part. It is centred on the front of the torso rather than placed
						// on one side.
						if (role.contains(":arms:")) {
							sx = (box[0]+box[3])*.5f;
							px = (torso[0]+torso[3])*.5f;
							py = torso[1]+2f;
							pz = torso[2]+.3f;
						}
					}
				} else if (role.contains("appendage")) {
					// An appendage keeps its first cube's own translation as its socket. Its pivot
					// is that point clamped into the torso box shrunk by 0.2, so it stays on the
					// body.
					Vector3f at = cubes.getFirst().pose.getTranslation(new Vector3f()).mul(16);
					sx = at.x;
					sy = at.y;
					sz = at.z;
					px = Math.clamp(sx, torso[0]+.2f, torso[3]-.2f);
					py = Math.clamp(sy, torso[1]+.2f, torso[4]-.2f);
					pz = Math.clamp(sz, torso[2]+.2f, torso[5]-.2f);
				} else {
					px = sx;
					py = sy;
					pz = sz;
				}
				// Parts taken from a non-vanilla body donor stay at their authored attachment point.
				if (donor == body && !body.id.startsWith("minecraft:") && !role.equals("body")) {
					Vector3f anchor = cubes.getFirst().pose.getTranslation(new Vector3f()).mul(16);
					px = sx = anchor.x;
					py = sy = anchor.y;
					pz = sz = anchor.z;
					scale = 1;
				}
				// Each cube becomes a child posed relative to the group's socket.
				LinkedHashMap<String, ModelPart> children = new LinkedHashMap<>();
				// Each child's offset is its donor position minus the socket, so placing the group
				// at the pivot lands the socket exactly on that pivot.
				int index = 0;
				for (Cube c : cubes) {
					ModelPart part = new ModelPart(List.of(c.cube), Map.of());
					Vector3f position = c.pose.getTranslation(new Vector3f()).mul(16);
					Vector3f angles = c.pose.getUnnormalizedRotation(new Quaternionf())
							.getEulerAnglesZYX(new Vector3f());
					part.setInitialPose(PartPose.offsetAndRotation(
							position.x - sx, position.y - sy, position.z - sz,
							angles.x, angles.y, angles.z));
					part.resetPose();
					children.put("native_" + (index++), part);
				}
				// For heads and limbs, this finds the point on any of the group's cubes nearest
				// the socket. The socket is moved into each cube's local space, clamped into the
				// cube's box, and moved back.
				if (role.equals("head") || role.endsWith("leg") || role.endsWith("arm")) {
					Vector3f socket = new Vector3f(sx, sy, sz);
					Vector3f nearest = null;
					float distance = Float.POSITIVE_INFINITY;
					for (Cube cube : cubes) {
						Vector3f local = new Vector3f(socket)
								.div(16).mulPosition(new Matrix4f(cube.pose).invert()).mul(16);
						local.set(Math.clamp(local.x, cube.cube.minX, cube.cube.maxX),
								Math.clamp(local.y, cube.cube.minY, cube.cube.maxY),
								Math.clamp(local.z, cube.cube.minZ, cube.cube.maxZ));
						Vector3f point = local.div(16).mulPosition(cube.pose).mul(16);
						float dd = point.distanceSquared(socket);
						if (dd < distance) {
							distance = dd;
							nearest = point;
						}
					}
					// A collar is added only when that point is more than 0.2 units away (0.04
					// squared). It is a box along +Y with length plus width as its height, rotated
					// onto the gap and centred halfway along it. Example: a head 1 unit off gets a
					// 1.4-wide collar 2.4 tall.
					if (nearest != null && distance > .04f) {
						Vector3f delta = nearest.sub(socket);
						float length = delta.length();
						float width = role.equals("head") ? 1.4f : .75f;
						MeshDefinition m = new MeshDefinition();
						m.getRoot().addOrReplaceChild("collar", CubeListBuilder.create()
								.texOffs(0, 0).addBox(-width/2f, -length/2f-width/2f, -width/2f,
										width, length+width, width), PartPose.ZERO);
						ModelPart collar = LayerDefinition.create(m, 64, 64).bakeRoot();
						Vector3f angles = new Quaternionf()
								.rotationTo(new Vector3f(0, 1, 0), new Vector3f(delta).normalize())
								.getEulerAnglesZYX(new Vector3f());
						collar.setInitialPose(PartPose.offsetAndRotation(
								delta.x/2f, delta.y/2f, delta.z/2f, angles.x, angles.y, angles.z));
						collar.resetPose();
						children.put("joint_collar", collar);
					}
				}
				ModelPart group = new ModelPart(List.of(), children);
				group.setInitialPose(PartPose.offset(px, py, pz));
				group.resetPose();
				// ModelPart applies scale after its own translation and rotation, so the children
				// scale about the pivot and the socket stays put.
				group.xScale = group.yScale = group.zScale = scale;
				groups.add(new Group(group, role, cell, px, py, pz, scale));
				// Node names are slot_role, so each group has a distinct name under root.
				nodes.put(slot+"_"+role, group);
			}
		}
		// features runs first. groveFeatures skips the claw groups it adds, and wildsFeatures
		// attaches only to the head or body groups.
		features(entity, torso, nodes);
		groveFeatures(entity, nodes);
		wildsFeatures(entity, nodes);
		// A malformed plant genome only drops the graft. The rest of the model is kept.
		if (entity.labGenome().contains("PlantGenome")) try {
			botanicalGraft = Genomes.flora(entity.labGenome().getCompound("PlantGenome"));
			float[] plantBounds = FloraClient.portraitBounds(botanicalGraft, 0);
			// Scale the plant graft to the torso height and anchor it on top of the torso.
			botanicalScale = Math.clamp((torso[4]-torso[1])/16*.65f / Math.max(.15f, plantBounds[1]), .05f, 1.5f);
			// The anchor is in block units: x and z are centred (the sum divided by 32), and y is
			// the top of the torso.
			botanicalAnchor = new Vector3f((torso[0]+torso[3])/32f, torso[1]/16f, (torso[2]+torso[5])/32f);
		} catch (RuntimeException malformedBotany) {
			botanicalGraft = null;
		}
		root = new ModelPart(List.of(), nodes);
		// Appendages and features are left out of the height extent.
		float[] extent = {Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY};
			root.visit(new com.mojang.blaze3d.vertex.PoseStack(), (pose, path, index, cube) -> {
				// This is why ornament nodes are given names starting with "feature".
				if (path.startsWith("/Appendages") || path.startsWith("/feature")) return;
				// The bits of c pick each corner: bit 0 picks x, bit 1 picks y and bit 2 picks z,
				// covering all eight corners.
				for (int c = 0; c < 8; c++) {
					Vector3f p = new Vector3f((c % 2 == 0 ? cube.minX : cube.maxX) / 16,
							(c & 2) == 0 ? cube.minY / 16 : cube.maxY / 16,
							((c & 4) == 0 ? cube.minZ : cube.maxZ) / 16).mulPosition(pose.pose());
				extent[0] = Math.min(extent[0], p.y);
				extent[1] = Math.max(extent[1], p.y);
			}
		});
		float height = HybridInheritance.adultHeight(entity.labGenome());
		float ratio = 1;
		// With any non-vanilla donor, the target height is corrected by the geometric mean, over
		// the Body and Head donors, of drawn height over recorded SourceHeight, each clamped to
		// 0.5–8. Example: 2/1 and 1/1 give sqrt(2), about 1.41.
		if (!sources.stream().allMatch(s -> s.id.startsWith("minecraft:"))) {
			float product = 1;
			int count = 0;
			for (String slot : List.of("Body", "Head")) {
				CompoundTag module = phenotype.getCompound(slot);
				Source donor = source(entity, module, cache);
				List<Cube> solid = donor.cubes.stream()
						.filter(c -> !c.role.contains("appendage") && !c.role.equals("unused")).toList();
				float[] b = bounds(solid.isEmpty() ? donor.cubes : solid);
				float observed = Math.max(.15f, (b[4]-b[1])/16);
				float collision = module.contains("SourceHeight")
						? module.getFloat("SourceHeight") : observed;
				product *= Math.clamp(observed / Math.max(.15f, collision), .5f, 8f);
				count++;
			}
			ratio = (float)Math.pow(product, 1f / count);
		}
		// The scale maps the solid height onto the genome's adult height, divided by the entity's
		// own adult scale. Example: height 2, ratio 1, extent 1 and adult scale 1 give 2. The
		// floors keep the divisor above zero.
		float scale = height * ratio / (Math.max(.1f, extent[1]-extent[0]) * Math.max(.05f, entity.adultScale()));
		fittedScale = scale;
		// extent[1] is the lowest point, since y grows downward, so this offset puts that point at
		// y 24 pixels once it is scaled.
		root.setInitialPose(PartPose.offset(0, 24 - extent[1]*16*scale, 0));
		root.resetPose();
		root.xScale = root.yScale = root.zScale = fittedScale;
		luminous = sources.stream().anyMatch(s -> s.id.equals("minecraft:warden")
				|| s.id.equals("minecraft:glow_squid"));
	}

	/**
	 * Adds side-mounted ornaments for selected traits and hooked claws on limbs. They are placed
	 * in root space by default at 70% of the half-width from the torso centre, just below its top
	 * and one unit behind its front, unless they snap to a surface.
	 */
	private void features(ProceduralAlienEntity entity, float[] torso, Map<String, ModelPart> nodes) {
		Set<AlienTraits.Trait> traits = entity.behaviour().traits();
		float w = (torso[3]-torso[0])*.5f, x = (torso[0]+torso[3])*.5f, y = torso[1], z = torso[2]+1;
		for (AlienTraits.Trait trait : traits) if (trait == AlienTraits.Trait.DISPLAY_FRILL ||
				trait == AlienTraits.Trait.FEATHERED || trait == AlienTraits.Trait.FRINGED_GILLS
				|| trait == AlienTraits.Trait.DORSAL_SAIL || trait == AlienTraits.Trait.CHEEK_POUCHES
				|| trait == AlienTraits.Trait.EYE_STALKS || trait == AlienTraits.Trait.FIN_FRINGE) for (int side : new int[]{-1, 1}) {
			// The dorsal sail is one centred piece, so only the -1 pass builds it.
			if (trait == AlienTraits.Trait.DORSAL_SAIL && side > 0) continue;
			MeshDefinition mesh = new MeshDefinition();
			var cubes = CubeListBuilder.create().texOffs(64, 64);
			if (trait == AlienTraits.Trait.DISPLAY_FRILL) for (int n = 0; n < 5; n++)
				cubes.addBox(side < 0 ? -1-n*.5f : 0, -n*.35f, 0, 1+n*.5f, 1.6f, .4f);
			else if (trait == AlienTraits.Trait.FEATHERED) for (int n = 0; n < 6; n++)
				cubes.addBox(side < 0 ? -2 : 0, n*.35f, n*.7f, 2, .45f, 2);
			else if (trait == AlienTraits.Trait.DORSAL_SAIL) for (int n = 0; n < 7; n++) {
				// Sail heights follow a sine arch. Example: n = 3 gives sin(π/2) = 1, so that
				// segment is 5.5 tall, and n = 0 gives about 2.03.
				float h = 1.5f + (float)Math.sin((n + 1) * Math.PI / 8) * 4;
				cubes.addBox(-.22f, -h, n * 1.1f, .44f, h + .2f, 1.3f);
			} else if (trait == AlienTraits.Trait.CHEEK_POUCHES)
				cubes.addBox(side < 0 ? -.9f : 0, -.6f, -.6f, .9f, 1.2f, 1.5f);
			else if (trait == AlienTraits.Trait.FIN_FRINGE) for (int n = 0; n < 7; n++) {
				// The same arch sets how far each fringe segment reaches, from about 1.77 up to 3
				// at the middle segment.
				float span = 1 + (float)Math.sin((n + 1) * Math.PI / 8) * 2;
				cubes.addBox(side < 0 ? -span : 0, -.1f, -2 + n * .65f, span, .3f, .85f);
			} else if (trait == AlienTraits.Trait.EYE_STALKS) {
				cubes.addBox(-.2f, -2.6f, -.2f, .4f, 2.8f, .4f)
						.texOffs(224, 104).addBox(-.55f, -3, -.3f, 1.1f, 1.1f, .6f)
						.texOffs(224, 0).addBox(-.35f, -2.8f, -.45f, .7f, .7f, .2f)
						.texOffs(224, 20).addBox(-.14f, -2.7f, -.55f, .28f, .5f, .15f);
			} else {
				// Gill stalk with a row of filaments.
				cubes.addBox(side < 0 ? -2.5f : 0, 0, 0, 2.5f, .4f, .4f);
				// Filaments step outward by 0.4 and grow longer on the side given by side.
				for (int n = 0; n < 5; n++)
					cubes.addBox(side * (.5f + n * .4f) - .12f, -1 - n * .12f, 0, .25f, 2 + n * .24f, .35f);
			}
			// animate looks up the "ornament" and "lid" children by these names to drive the
			// blink.
			PartDefinition organ = mesh.getRoot().addOrReplaceChild("ornament", cubes, PartPose.ZERO);
			if (trait == AlienTraits.Trait.EYE_STALKS) {
				// Eyelid, scaled for blinking in animate.
				organ.addOrReplaceChild("lid", CubeListBuilder.create().texOffs(64, 64)
						.addBox(-.58f, 0, -.1f, 1.16f, 1.15f, .2f), PartPose.offset(0, -3, -.55f));
			}
			ModelPart ornament = LayerDefinition.create(mesh, SIZE, SIZE).bakeRoot();
			float px = x + side*w*.7f, py = y + .3f, pz = z;
			if (trait == AlienTraits.Trait.DORSAL_SAIL) px = x;
			// Fringes and head organs snap to the nearest surface of their parent group.
			if (trait == AlienTraits.Trait.FIN_FRINGE) {
				// The fin fringe is placed on the body's surface, level with the middle of the
				// body's left or right face.
				Optional<Group> body = groups.stream().filter(g -> g.role.equals("body")).findFirst();
				if (body.isPresent()) {
					float[] bb = modelBounds(body.get().root);
					Vector3f at = surfacePoint(body.get().root, new Vector3f(
							side < 0 ? bb[0] : bb[3], (bb[1]+bb[4]) * .5f, (bb[2]+bb[5]) * .5f));
					px = at.x;
					py = at.y;
					pz = at.z;
				}
			}
			if (trait == AlienTraits.Trait.CHEEK_POUCHES || trait == AlienTraits.Trait.EYE_STALKS) {
				Optional<Group> head = groups.stream().filter(g -> g.role.equals("head")).findFirst();
				if (head.isPresent()) {
					float[] hb = modelBounds(head.get().root);
					Vector3f attach = surfacePoint(head.get().root, trait == AlienTraits.Trait.EYE_STALKS
							? new Vector3f((hb[0]+hb[3])*.5f + side*(hb[3]-hb[0])*.25f, hb[1]+.2f, (hb[2]+hb[5])*.5f)
							: new Vector3f(side < 0 ? hb[0]+.2f : hb[3]-.2f,
							hb[1]+(hb[4]-hb[1])*.35f, hb[2]+2));
					px = attach.x;
					py = attach.y;
					pz = attach.z;
				}
			}
			ornament.setInitialPose(PartPose.offset(px, py, pz));
			ornament.resetPose();
			// These role strings are what animate and validateConnections match on.
			String role = trait == AlienTraits.Trait.FIN_FRINGE ? "fringe" :
					trait == AlienTraits.Trait.EYE_STALKS ? "stalk" :
					trait == AlienTraits.Trait.CHEEK_POUCHES ? "pouch" :
					trait == AlienTraits.Trait.DORSAL_SAIL ? "sail" :
					trait == AlienTraits.Trait.DISPLAY_FRILL ? "frill" :
					trait == AlienTraits.Trait.FRINGED_GILLS ? "gill" : "feathers";
			groups.add(new Group(ornament, role, -1, px, py, pz, 1));
			// The "feature" prefix keeps these nodes out of the height extent.
			nodes.put("feature"+trait+side, ornament);
		}
		// The loop runs over a copy because it appends to groups. Claw groups do not end in leg or
		// arm, so they never get claws of their own.
		if (traits.contains(AlienTraits.Trait.HOOKED_CLAWS)) for (Group limb : List.copyOf(groups)) {
			if (!limb.role.endsWith("leg") && !limb.role.endsWith("arm")) continue;
			float[] b = modelBounds(limb.root);
			// Claws go near the limb's lowest point, 0.3 units behind its front.
			Vector3f at = surfacePoint(limb.root, new Vector3f((b[0]+b[3])*.5f, b[4]-.15f, b[2]+.3f));
			MeshDefinition mesh = new MeshDefinition();
			var cubes = CubeListBuilder.create().texOffs(224, 72);
			for (int n = 0; n < 3; n++) {
				float xx = (n-1)*.45f;
				cubes.addBox(xx-.12f, -.25f, -1.6f, .24f, .4f, 1.8f)
						.addBox(xx-.12f, -.25f, -1.8f, .24f, .9f, .3f);
			}
			mesh.getRoot().addOrReplaceChild("claws", cubes, PartPose.ZERO);
			ModelPart claws = LayerDefinition.create(mesh, SIZE, SIZE).bakeRoot();
			claws.setInitialPose(PartPose.offset(at.x, at.y, at.z));
			claws.resetPose();
			// The "hook:" prefix is five characters long. animate and validateConnections strip it
			// with substring(5) to find the limb.
			groups.add(new Group(claws, "hook:"+limb.role, -1, at.x, at.y, at.z, 1));
			nodes.put("featureHook"+limb.role, claws);
		}
	}

	/**
	 * For each trait AlienOrnaments supports, its cubes are attached to the first head or body
	 * group. The trait is skipped when that group is missing.
	 */
	private void wildsFeatures(ProceduralAlienEntity e, Map<String, ModelPart> nodes) {
		for (AlienTraits.Trait trait : e.behaviour().traits()) {
			if (!AlienOrnaments.supports(trait)) continue;
			String slot = AlienOrnaments.head(trait) ? "head" : "body";
			Group parent = groups.stream().filter(g -> g.role.equals(slot)).findFirst().orElse(null);
			if (parent == null) continue;
			float[] bb = modelBounds(parent.root);
			boolean front = trait == AlienTraits.Trait.VIBRISSAE || trait == AlienTraits.Trait.VENT_SACS;
			boolean tail = trait == AlienTraits.Trait.PADDLE_TAIL;
			// Front organs sit at mid-height on the front face and the tail at mid-height on the
			// back face. All others sit centred on top.
			Vector3f at = surfacePoint(parent.root, new Vector3f(
					(bb[0]+bb[3])*.5f,
					!front && !tail ? bb[1]+.1f : (bb[1]+bb[4])*.5f,
					front ? bb[2]+.1f : tail ? bb[5]-.1f : (bb[2]+bb[5])*.5f));
			MeshDefinition mesh = new MeshDefinition();
			var cubes = CubeListBuilder.create();
			// Material 3 moves the texture u to 224 and material 7 moves v to 72. All other
			// materials use 64, 64.
			for (AlienOrnaments.Cube c : AlienOrnaments.cubes(trait))
				cubes.texOffs(c.material() == 3 ? 224 : 64, c.material() == 7 ? 72 : 64)
						.addBox(c.x(), c.y(), c.z(), c.w(), c.h(), c.d());
			mesh.getRoot().addOrReplaceChild("organ", cubes, PartPose.ZERO);
			ModelPart model = LayerDefinition.create(mesh, SIZE, SIZE).bakeRoot();
			model.setInitialPose(PartPose.offset(at.x, at.y, at.z));
			model.resetPose();
			// The part after the colon names the parent role, which animate and
			// validateConnections look up.
			String role = "wilds"+trait.name()+":"+slot;
			groups.add(new Group(model, role, -1, at.x, at.y, at.z, 1));
			nodes.put("feature"+role, model);
		}
	}

	/**
	 * Adds a lure to the head, a fan to the body and webbing to each leg when the matching traits
	 * are present. Claw groups are excluded even though their roles end in leg.
	 */
	private void groveFeatures(ProceduralAlienEntity e, Map<String, ModelPart> nodes) {
		for (Group parent : List.copyOf(groups)) {
			String kind = parent.role.equals("head") && e.behaviour().has(AlienTraits.Trait.LURE_FILAMENT)
					? "lure" : parent.role.equals("body") && e.behaviour().has(AlienTraits.Trait.FAN_TAIL)
					? "fan" : !parent.role.startsWith("hook:") && parent.role.endsWith("leg")
					&& e.behaviour().has(AlienTraits.Trait.PALMATE_FEET) ? "web" : null;
			if (kind == null) continue;
			float[] bb = modelBounds(parent.root);
			// The lure goes on the top centre, the webbing 0.3 above the bottom, and the fan at
			// mid-height on the back face.
			Vector3f query = new Vector3f((bb[0]+bb[3])*.5f, kind.equals("lure") ? bb[1]+.1f
					: kind.equals("web") ? bb[4]-.3f : (bb[1]+bb[4])*.5f,
					kind.equals("fan") ? bb[5]-.1f : (bb[2]+bb[5])*.5f);
			Vector3f at = surfacePoint(parent.root, query);
			MeshDefinition mesh = new MeshDefinition();
			var cubes = CubeListBuilder.create().texOffs(64, 64);
			if (kind.equals("lure")) {
				cubes.addBox(-.18f, -4, -.18f, .36f, 4.2f, .36f)
						.addBox(-.18f, -4.1f, -3, .36f, .36f, 3.2f)
						.addBox(-.18f, -4, -3.1f, .36f, 1.6f, .36f);
				cubes.texOffs(224, 104).addBox(-.65f, -2.8f, -3.6f, 1.3f, 1.3f, 1.3f);
			} else if (kind.equals("fan")) for (int n = 0; n < 7; n++) {
				float x = (n-3) * .65f;
				float h = 4.5f - Math.abs(n-3) * .5f;
				cubes.addBox(Math.min(0, x)-.25f, -.3f, -.2f, Math.abs(x)+.5f, .6f, .4f);
				cubes.addBox(x-.35f, -h, -.1f, .7f, h+.2f, .35f);
				// Each fan ray gets a strip of the accent material.
				cubes.texOffs(224, 72).addBox(x-.1f, -h, -.2f, .2f, h+.2f, .3f);
				// Switches back to the base texture offset after each accent strip, so the next
				// ray's boxes are not drawn with the accent material.
				cubes.texOffs(64,64);
			} else {
				cubes.addBox(-1.5f, -.15f, -1.8f, 3, .3f, 2.5f);
				for (int n = 0; n < 4; n++) cubes.texOffs(224, 72)
						.addBox((n-1.5f)*.9f-.1f, -.25f, -2, .2f, .25f, 2.8f);
			}
			mesh.getRoot().addOrReplaceChild("organ", cubes, PartPose.ZERO);
			ModelPart model = LayerDefinition.create(mesh, SIZE, SIZE).bakeRoot();
			model.setInitialPose(PartPose.offset(at.x, at.y, at.z));
			model.resetPose();
			groups.add(new Group(model, kind+":"+parent.role, -1, at.x, at.y, at.z, 1));
			nodes.put("feature"+kind+parent.role, model);
		}
	}

	/**
	 * These are the ornaments whose parent is named after the first colon in their role.
	 */
	private static boolean groveOrgan(String role) {
		return role.startsWith("wilds") || role.startsWith("lure:")
				|| role.startsWith("fan:") || role.startsWith("web:");
	}

	/**
	 * Returns null when any slot's source is not a native donor, or when building throws. The
	 * caller then keeps its procedural model.
	 */
	static NativeHybridParts build(ProceduralAlienEntity entity) {
		CompoundTag phenotype = entity.labGenome().getCompound("Phenotype");
		for (String slot : List.of("Body", "Head", "Limbs", "Appendages")) {
			if (!VanillaGenes.nativeSource(phenotype.getCompound(slot).getString("Source")))
				return null;
		}
		try {
			return new NativeHybridParts(entity, phenotype);
		} catch (RuntimeException | LinkageError ex) {
			StellarAscent.LOGGER.debug("Native anatomy uses procedural fallback: {}", ex.getMessage());
			return null;
		}
	}

	/**
	 * The cache is keyed on the id together with the appearance tag's text, so the same mob with
	 * different appearance data loads separately.
	 */
	private static Source source(ProceduralAlienEntity entity, CompoundTag module, Map<String, Source> cache) {
		String id = module.getString("Source");
		String key = id + module.getCompound("Appearance");
		Source existing = cache.get(key);
		if (existing != null) return existing;
		if (!id.startsWith("minecraft:")) {
			var mesh = DonorModelGeometry.read(ResourceLocation.parse(id), module.getCompound("Appearance"),
					entity.level());
			List<Cube> cubes = mesh.pieces().stream()
					.map(p -> new Cube(p.path(), p.cube(), p.pose(), role(p.path()))).toList();
			if (cubes.isEmpty()) throw new IllegalArgumentException("No visible model for " + id);
			Source result = new Source(id, mesh.texture(), cubes);
			cache.put(key, result);
			return result;
		}
		// These aliases map entity ids onto the model layer that holds their geometry.
		String layer = id.substring(id.indexOf(':')+1);
		layer = switch (layer) {
			case "mooshroom" -> "cow";
			case "trader_llama" -> "llama";
			case "pufferfish" -> "pufferfish_big";
			case "tropical_fish" -> "tropical_fish_small";
			default -> layer;
		};
		ModelPart model = Minecraft.getInstance().getEntityModels()
				.bakeLayer(new ModelLayerLocation(ResourceLocation.withDefaultNamespace(layer), "main"));
		EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(id));
		// A throwaway specimen entity is created only to ask the renderer which texture applies to
		// this appearance.
		Entity specimen = type.create(entity.level());
		if (specimen == null) throw new IllegalArgumentException("Missing native donor " + id);
		// The specimen's defaults are saved first and the appearance is merged over them, so only
		// the keys the genome gives are changed.
		CompoundTag appearance = specimen.saveWithoutId(new CompoundTag());
		appearance.merge(module.getCompound("Appearance"));
		specimen.load(appearance);
		EntityRenderer rawRenderer = Minecraft.getInstance().getEntityRenderDispatcher()
				.getRenderer(specimen);
		ResourceLocation skin = rawRenderer.getTextureLocation(specimen);
		var cubes = new ArrayList<Cube>();
		// The pose matrix is copied because visit reuses one stack for every cube.
		model.visit(new PoseStack(), (pose, path, index, cube) ->
				cubes.add(new Cube(path, cube, new Matrix4f(pose.pose()), role(path))));
		Source result = new Source(id, skin, List.copyOf(cubes));
		cache.put(key, result);
		return result;
	}

	/**
	 * Path segments are checked from the root down, and the first segment matching a rule decides
	 * the role. Example: "/body/left_leg" gives "left:left_leg:leg", "/tail" gives
	 * "tailappendage", and a top-level cloak or ear gives "unused", which no slot selects.
	 */
	static String role(String path) {
		if (path.equals("/cloak") || path.startsWith("/cloak/") ||
				path.equals("/ear") || path.startsWith("/ear/")) return "unused";
		String[] chain = path.toLowerCase(Locale.ROOT).split("/");
		for (String p : chain) {
			if (p.equals("hat") || p.contains("head") || p.contains("neck") || p.contains("skull")
					|| p.contains("nose") || p.contains("beak")
					|| p.contains("tendril") || p.contains("horn")
					|| p.equals("ear") || p.endsWith("_ear")) return "head";
			if (p.contains("tail") || p.contains("wing") || p.contains("fin") || p.contains("stinger"))
				return p + "appendage";
			// A segment without "left" counts as right.
			String side = p.contains("left") ? "left" : "right";
			p = p.replace("sleeve", "arm").replace("pants", "leg");
			if (p.contains("arm") || p.contains("hand")) return side + ":" + p + ":arm";
			if (p.contains("leg") || p.contains("thigh") || p.contains("calf") || p.contains("knee")
					|| p.contains("foot") || p.contains("tentacle"))
				return side + ":" + p + ":leg";
		}
		return "body";
	}
	/**
	 * Returns an axis-aligned box in model pixels as {minX, minY, minZ, maxX, maxY, maxZ}. An
	 * empty list gives +∞ minima and -∞ maxima, which callers detect with Float.isFinite.
	 */
	private static float[] bounds(List<Cube> cubes) {
		float[] out = {Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY,
				Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY};
		for (Cube c : cubes) for (int i = 0; i < 8; i++) {
			Vector3f p = new Vector3f((i%2 == 0 ? c.cube.minX : c.cube.maxX) / 16,
					((i & 2) == 0 ? c.cube.minY : c.cube.maxY) / 16,
					((i & 4) == 0 ? c.cube.minZ : c.cube.maxZ) / 16).mulPosition(c.pose).mul(16);
			out[0] = Math.min(out[0], p.x); out[1] = Math.min(out[1], p.y); out[2] = Math.min(out[2], p.z);
			out[3] = Math.max(out[3], p.x); out[4] = Math.max(out[4], p.y); out[5] = Math.max(out[5], p.z);
		}
		return out;
	}
	/**
	 * Matches by prefix, so "hook:" matches every claw group.
	 */
	boolean hasFeature(String role) {
		return groups.stream().anyMatch(g -> g.role.startsWith(role));
	}
	/**
	 * Self-check that throws IllegalStateException on the first failure and otherwise returns the
	 * number of attachment checks passed. It first rejects a piglin torso taller than 15 pixels.
	 * It then runs 16 animation frames with alternating yaw and pitch, checks that every attached
	 * part stays near its support, and ends by restoring the rest pose.
	 */
	int validateConnections(ProceduralAlienEntity e) {
		AlienExpression expression = new AlienExpression();
		int tested = 0;
		if (e.labGenome().getCompound("Phenotype").getCompound("Body")
				.getString("Source").contains("piglin")) {
			for (Group g : groups) if (g.role.equals("body")) {
				float[] b = modelBounds(g.root);
				if (b[4] - b[1] > 15)
					throw new IllegalStateException("Invisible native clothing extended the piglin torso: "
							+ Arrays.toString(b));
			}
		}
		for (int frame = 0; frame < 16; frame++) {
			animate(e, frame * .7f, .8f, frame * 5, frame % 2 == 0 ? 40 : -40,
					frame % 3 == 0 ? 20 : -15, expression);
			var body = new ArrayList<float[]>();
			for (Group g : groups) if (g.role.equals("body")) body.add(modelBounds(g.root));
			// Frames without any body group are skipped, so the plain limb and head checks need a
			// torso.
			if (body.isEmpty()) continue;
			for (Group group : groups) {
				if (!(group.role.equals("head") || group.role.equals("pouch") || group.role.equals("stalk") || group.role.equals("fringe")
						|| group.role.startsWith("hook:") || groveOrgan(group.role)
						|| group.role.endsWith("leg") || group.role.endsWith("arm"))) continue;
				float[] a = modelBounds(group.root);
				double nearest = Double.POSITIVE_INFINITY;
				// Organs, claws, head ornaments and fringes are checked against the cubes of their
				// own parent. Heads and limbs are checked against the body groups' overall boxes.
				List<float[]> supports = groveOrgan(group.role)
						? groups.stream().filter(g -> g.role.equals(group.role.substring(group.role.indexOf(':') + 1)))
						.flatMap(g -> modelCubeBounds(g.root).stream()).toList()
						: group.role.startsWith("hook:")
						? groups.stream().filter(g -> g.role.equals(group.role.substring(5)))
						.flatMap(g -> modelCubeBounds(g.root).stream()).toList()
						: group.role.equals("pouch") || group.role.equals("stalk")
						? groups.stream().filter(g -> g.role.equals("head"))
						.flatMap(g -> modelCubeBounds(g.root).stream()).toList()
						: group.role.equals("fringe")
						? groups.stream().filter(g -> g.role.equals("body"))
						.flatMap(g -> modelCubeBounds(g.root).stream()).toList() : body;
				for (float[] b : supports) {
					double distance = 0;
					for (int axis = 0; axis < 3; axis++) {
						// The distance is the per-axis gap between two boxes, zero when they
						// overlap. Example: one box spanning x 0..1 and another spanning 1.5..3
						// are 0.5 apart.
						double d = Math.max(0, Math.max(a[axis]-b[axis+3], b[axis]-a[axis+3]));
						distance += d * d;
					}
					nearest = Math.min(nearest, Math.sqrt(distance));
				}
				// A part counts as attached when some support box lies within 0.75 units.
				if (!Double.isFinite(nearest) || nearest > .75)
					throw new IllegalStateException("Detached native joint " + group.role
							+ " gap=" + nearest + " at frame " + frame);
				// Passes to the caller the count of part-frame pairs checked.
				tested++;
			}
		}
		reset();
		return tested;
	}
	// Nearest point to the query on any cube of the model, kept slightly inside each face.
	static Vector3f surfacePoint(ModelPart model, Vector3f query) {
		// Coordinates are in the model part's parent space, because visit applies the part's own
		// current pose first. The inset is at most 0.05 and at most a quarter of the cube's size,
		// so thin cubes still have room. A model with no cubes returns a copy of the query.
		Vector3f best = new Vector3f(query);
		float[] distance = {Float.POSITIVE_INFINITY};
		model.visit(new PoseStack(), (pose, path, index, cube) -> {
			Vector3f local = new Vector3f(query).div(16)
					.mulPosition(new Matrix4f(pose.pose()).invert()).mul(16);
			float ix = Math.min(.05f, (cube.maxX-cube.minX)*.25f);
			float iy = Math.min(.05f, (cube.maxY-cube.minY)*.25f);
			float iz = Math.min(.05f, (cube.maxZ-cube.minZ)*.25f);
			local.set(Math.clamp(local.x, cube.minX+ix, cube.maxX-ix),
					Math.clamp(local.y, cube.minY+iy, cube.maxY-iy),
					Math.clamp(local.z, cube.minZ+iz, cube.maxZ-iz));
			Vector3f point = local.div(16).mulPosition(pose.pose()).mul(16);
			float d = point.distanceSquared(query);
			if (d < distance[0]) {
				distance[0] = d;
				best.set(point);
			}
		});
		return best;
	}

	/**
	 * Gives one box per cube in the part's parent space, taken from its current animated pose
	 * rather than its rest pose.
	 */
	private static List<float[]> modelCubeBounds(ModelPart model) {
		var boxes = new ArrayList<float[]>();
		model.visit(new PoseStack(), (pose, path, index, cube) -> {
			float[] b = {Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY,
					Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY};
			for (int n = 0; n < 8; n++) {
				Vector3f v = new Vector3f((n % 2 == 0 ? cube.minX : cube.maxX) / 16,
						((n & 2) == 0 ? cube.minY : cube.maxY) / 16,
						((n & 4) == 0 ? cube.minZ : cube.maxZ) / 16)
						.mulPosition(pose.pose()).mul(16);
				b[0] = Math.min(b[0], v.x); b[1] = Math.min(b[1], v.y); b[2] = Math.min(b[2], v.z);
				b[3] = Math.max(b[3], v.x); b[4] = Math.max(b[4], v.y); b[5] = Math.max(b[5], v.z);
			}
			boxes.add(b);
		});
		return boxes;
	}
	/**
	 * Gives the union of every cube's box in the part's parent space, or infinite bounds when the
	 * part has no cubes.
	 */
	private static float[] modelBounds(ModelPart model) {
		float[] b = {Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY,
				Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY};
		model.visit(new PoseStack(), (pose, path, index, cube) -> {
			for (int n = 0; n < 8; n++) {
				Vector3f v = new Vector3f((n % 2 == 0 ? cube.minX : cube.maxX) / 16,
						((n & 2) == 0 ? cube.minY : cube.maxY) / 16,
						((n & 4) == 0 ? cube.minZ : cube.maxZ) / 16).mulPosition(pose.pose()).mul(16);
				b[0] = Math.min(b[0], v.x); b[1] = Math.min(b[1], v.y); b[2] = Math.min(b[2], v.z);
				b[3] = Math.max(b[3], v.x); b[4] = Math.max(b[4], v.y); b[5] = Math.max(b[5], v.z);
			}
		});
		return b;
	}
	/**
	 * Puts every group and the root back to its initial pose and its rest scale.
	 */
	void reset() {
		root.resetPose();
		for (Group group : groups) {
			group.root.resetPose();
			group.root.xScale = group.root.yScale = group.root.zScale = group.scale;
		}
		root.xScale = root.yScale = root.zScale = fittedScale;
	}
	/**
	 * Each group is first reset to its rest pose and scale, then driven by its role. Heads follow
	 * yaw and pitch clamped to ±55° and ±30°, with expression sway. Head ornaments, grove organs
	 * and claws copy their parent's rotation and have their pivot swung around the parent's pivot.
	 * Limbs swing from limb and amount.
	 */
	void animate(ProceduralAlienEntity e, float limb, float amount, float age,
				 float yaw, float pitch, AlienExpression expression) {
		root.xScale = root.yScale = root.zScale = fittedScale;
		for (Group group : groups) {
			ModelPart part = group.root;
			part.resetPose();
			part.xScale = part.yScale = part.zScale = group.scale;
			if (group.role.equals("head")) {
				part.yRot = (float)Math.toRadians(Math.clamp(yaw, -55, 55));
				part.xRot = (float)Math.toRadians(Math.clamp(pitch, -30, 30));
				part.zRot = (float)Math.sin(age * .07) * .018f
						+ (float)Math.sin(age * .045) * .1f * expression.sniff()
						+ (float)Math.sin(age * .07) * .13f * expression.preen();
				part.xRot += expression.sniff()*.13f + expression.rest()*.2f
						+ expression.preen()*.22f - expression.alert()*.06f;
				continue;
			}
			if (group.role.equals("frill")) {
				part.zRot = (group.pivotX < 0 ? -1 : 1) *
						(.15f + expression.alert()*.6f - expression.rest()*.2f); continue;
			}
			if (group.role.equals("pouch") || group.role.equals("stalk")) {
				// Head organs animate locally, then follow the head's pose.
				if (group.role.equals("pouch")) part.xScale = 1+expression.sniff()*.18f + (float)Math.sin(age*.09)*.035f;
				else part.getChild("ornament").getChild("lid").yScale = (float)Math.max(.001,
						e.personality().blink(age, e.getUUID().getLeastSignificantBits(), false));
				// Rotating the pivot offset by the head's ZYX rotation keeps the organ on the same
				// spot of the head while the head turns.
				Optional<Group> head = groups.stream().filter(g -> g.role.equals("head")).findFirst();
				if (head.isPresent()) {
					ModelPart h = head.get().root;
					Quaternionf q = new Quaternionf().rotationZYX(h.zRot, h.yRot, h.xRot);
					Vector3f at = new Vector3f(group.pivotX-h.x, group.pivotY-h.y, group.pivotZ-h.z)
							.rotate(q).add(h.x, h.y, h.z);
					part.setPos(at.x, at.y, at.z);
					part.xRot = h.xRot;
					part.yRot = h.yRot;
					part.zRot = h.zRot;
				}
				continue;
			}
			if (groveOrgan(group.role)) {
				if (group.role.startsWith("wildsVENT_SACS"))
					part.getChild("organ").xScale = 1+(float)Math.sin(age*.09)*.08f;
				else if (group.role.startsWith("wildsVIBRISSAE") || group.role.startsWith("wildsPADDLE_TAIL")
						|| group.role.startsWith("wildsPETAL_CREST"))
					part.getChild("organ").yRot = (float)Math.sin(age*.1)*.06f;
				Optional<Group> parent = groups.stream().filter(g -> g.role.equals(
						group.role.substring(group.role.indexOf(':') + 1))).findFirst();
				if (parent.isPresent()) {
					ModelPart h = parent.get().root;
					Quaternionf q = new Quaternionf().rotationZYX(h.zRot, h.yRot, h.xRot);
					Vector3f at = new Vector3f(group.pivotX-h.x, group.pivotY-h.y, group.pivotZ-h.z)
							.rotate(q).add(h.x, h.y, h.z);
					part.setPos(at.x, at.y, at.z);
					part.xRot = h.xRot;
					part.yRot = h.yRot;
					part.zRot = h.zRot;
				}
				continue;
			}
			if (group.role.startsWith("hook:")) {
				Optional<Group> parent = groups.stream().filter(g -> g.role.equals(group.role.substring(5))).findFirst();
				if (parent.isPresent()) {
					ModelPart h = parent.get().root;
					Quaternionf q = new Quaternionf().rotationZYX(h.zRot, h.yRot, h.xRot);
					Vector3f at = new Vector3f(group.pivotX-h.x, group.pivotY-h.y, group.pivotZ-h.z)
							.rotate(q).add(h.x, h.y, h.z);
					part.setPos(at.x, at.y, at.z);
					part.xRot = h.xRot;
					part.yRot = h.yRot;
					part.zRot = h.zRot;
				}
				continue;
			}
			if (group.role.equals("fringe"))
				part.zRot = (group.pivotX < 0 ? -1 : 1) * (float)Math.sin(age*.2) * .15f;
			else if (group.role.equals("gill"))
				part.zRot = (float)Math.sin(age*.09 + group.pivotX) * .08f;
			else if (group.role.equals("body"))
				part.yScale = group.scale * (1f + (float)e.personality()
						.breath(age, e.getUUID().getLeastSignificantBits()) * .004f);
			else if (group.role.endsWith("leg") || group.role.endsWith("arm")) {
				// Left and right limbs are half a cycle apart, and hind limbs add another half.
				// Example: the left front phase is 0 and the left hind phase is π, giving a
				// diagonal gait.
				float phase = group.role.startsWith("left") ? 0 : (float)Math.PI;
				if (group.role.contains("hind") || group.role.contains("rear") || group.role.contains("back"))
					phase += (float)Math.PI;
				part.xRot = (float)Math.sin(limb * .6662 + phase)
						* Math.min(amount, .8f) * (group.role.endsWith("arm") ? -.75f : 1.2f);
				// A combined both-arms part does not swing while walking, but it still takes the
				// preen pose below.
				if (group.role.contains(":arms:")) part.xRot = 0;
				if (group.role.endsWith("arm")) {
					part.xRot -= expression.preen() * .6f;
					part.zRot += (group.role.startsWith("left") ? 1 : -1) * expression.preen() * .15f;
				}
			} else if (group.role.contains("appendage")) {
				if (group.role.contains("wing")) part.zRot = (group.role.contains("left") ? -1 : 1)
						* (float)Math.sin(age * (e.flying() ? .55 : .12)) * (e.flying() ? .5f : .08f);
				else if (group.role.contains("fin")) part.xRot = (float)Math.sin(age * .3) * .14f;
				else part.yRot = (float)Math.sin(age * .09) * (.08f + amount * .2f);
			}
		}
	}

	/**
	 * Without a context, every group goes through the caller's consumer, and anatomy groups get
	 * atlas-remapped UVs. With a context, each group picks a buffer for its own texture. The glow
	 * pass draws only warden and glow squid donors, plus ornaments. The plant graft is drawn only
	 * in a non-glow pass with a context.
	 */
	void render(PoseStack pose, VertexConsumer consumer, int light, int overlay, int color) {
		pose.pushPose();
		root.translateAndRotate(pose);
		RenderContext context = RENDER_CONTEXT.get();
		for (Group group : groups) {
			VertexConsumer target = consumer;
			// Ornament groups (cell -1) use the features texture when it is given, and otherwise
			// fall through to the caller's consumer.
			if (group.cell < 0 && context != null && context.features != null)
				target = context.buffers.getBuffer(context.glow
						? RenderType.eyes(context.features) : RenderType.entityCutoutNoCull(context.features));
			// Without a buffer context, remap UVs into this source's atlas cell; otherwise
			// draw with the source's own skin.
			if (group.cell >= 0) {
				if (context == null) {
					target = new AtlasConsumer(consumer, group.cell);
				} else {
					Source source = sources.get(group.cell);
					ResourceLocation texture = source.skin;
					if (context.glow) {
						if (source.id.equals("minecraft:warden"))
							texture = ResourceLocation
									.withDefaultNamespace("textures/entity/warden/warden_bioluminescent_layer.png");
						else if (!source.id.equals("minecraft:glow_squid")) continue;
					}
					target = context.buffers.getBuffer(context.glow
							? RenderType.eyes(texture) : RenderType.entityCutoutNoCull(texture));
				}
			}
			group.root.render(pose, target, light, overlay, color);
		}
		if (botanicalGraft != null && context != null && !context.glow) {
			pose.pushPose();
			try {
				pose.translate(botanicalAnchor.x, botanicalAnchor.y, botanicalAnchor.z);
				// The negative y and z factors flip the graft into the upside-down model space the
				// root works in.
				pose.scale(botanicalScale, -botanicalScale, -botanicalScale);
				FloraClient.graft(botanicalGraft, pose, context.buffers, light, overlay);
			} finally {
				pose.popPose();
			}
		}
		pose.popPose();
	}

	/**
	 * Copies each donor skin into its atlas cell by nearest-pixel sampling. Example: cell 3 starts
	 * at (384, 128), and a 64×64 skin is read at x*64/128, so each skin pixel covers 2×2 atlas
	 * pixels. In the glow pass only the warden's emissive layer and the glow squid's skin are
	 * copied.
	 */
	void paint(NativeImage image, boolean glow) {
		for (int cell = 0; cell < sources.size(); cell++) {
			Source source = sources.get(cell);
			ResourceLocation resource = source.skin;
			if (glow) {
				if (source.id.equals("minecraft:warden"))
					resource = ResourceLocation
							.withDefaultNamespace("textures/entity/warden/warden_bioluminescent_layer.png");
				else if (!source.id.equals("minecraft:glow_squid")) continue;
			}
			try (InputStream input = Minecraft.getInstance().getResourceManager().open(resource);
			     NativeImage skin = NativeImage.read(input)) {
				int ox = SIZE / 2 + cell % 2 * SIZE / 4, oy = cell / 2 * SIZE / 4;
				for (int y = 0; y < SIZE / 4; y++) for (int x = 0; x < SIZE / 4; x++)
					image.setPixelRGBA(ox+x, oy+y, skin.getPixelRGBA(
							x*skin.getWidth()/(SIZE/4), y*skin.getHeight()/(SIZE/4)));
			} catch (IOException ex) {
				// A skin that fails to load is logged, and its cell keeps whatever the image
				// already held.
				StellarAscent.LOGGER.warn("Missing inherited skin {}", resource, ex);
			}
		}
	}

	/**
	 * Passes every call through unchanged except setUv, which squeezes the donor's full 0..1 UV
	 * range into that donor's quarter-size cell, matching where paint copied the skin.
	 */
	private static final class AtlasConsumer implements VertexConsumer {
		final VertexConsumer delegate;
		final float u;
		final float v;

		AtlasConsumer(VertexConsumer delegate, int cell) {
			this.delegate = delegate;
			// Example: cell 1 gives u = 384/512 = 0.75 and v = 0, so the UV (0.5, 0.5) becomes
			// (0.875, 0.125).
			u = (SIZE / 2 + cell % 2 * SIZE / 4) / (float)SIZE;
			v = cell / 2 * .25f;
		}

		@Override public VertexConsumer addVertex(float x, float y, float z) {
			delegate.addVertex(x, y, z);
			return this;
		}

		@Override public VertexConsumer setColor(int r, int g, int b, int a) {
			delegate.setColor(r, g, b, a);
			return this;
		}

		@Override public VertexConsumer setUv(float x, float y) {
			delegate.setUv(u + x * .25f, v + y * .25f);
			return this;
		}

		@Override public VertexConsumer setUv1(int x, int y) {
			delegate.setUv1(x, y);
			return this;
		}

		@Override public VertexConsumer setUv2(int x, int y) {
			delegate.setUv2(x, y);
			return this;
		}

		@Override public VertexConsumer setNormal(float x, float y, float z) {
			delegate.setNormal(x, y, z);
			return this;
		}
	}
}
