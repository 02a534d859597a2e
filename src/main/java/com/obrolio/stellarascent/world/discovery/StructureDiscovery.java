/*
 * Builds display lines and live tracking data for structure discoveries. traits formats a stored
 * scan for display. tracking copies the player's tracked structure record and, when the player is
 * in the same planet's habitat, recomputes distance and direction to it.
 */
package com.obrolio.stellarascent.world.discovery;

import com.obrolio.stellarascent.world.huge.EndStructureHorizon;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.joml.Vector3d;

public final class StructureDiscovery {
	public static final String TRACKED = "StellarTrackedStructure";

	public static CompoundTag look(ServerPlayer player) {
		return EndStructureHorizon.nearby(player);
	}

	public static List<Component> traits(CompoundTag scan) {
		// Layer 1 is Nether and 2 is End; any other value, including a missing key, is Surface.
		String layer = switch (scan.getInt("Layer")) {
		case 1 -> "Nether";
		case 2 -> "End";
		default -> "Surface";
		};
		return List.of(Component.literal("Structure: " + scan.getString("StructureKind").replace('_', ' ')),
				Component.literal("Layer: " + layer), Component.literal("Blocks sampled: " + scan.getInt("Pieces")),
				Component.literal(String.format(Locale.ROOT, "Distance: %,.0f blocks", scan.getDouble("Distance"))),
				Component.literal(scan.contains("StructurePreview") ? "Preview captured from this structure."
						: "Rescan this structure to capture its preview."));
	}

	public static CompoundTag tracking(ServerPlayer player) {
		DiscoveryData data = DiscoveryData.get(player);
		String id = player.getPersistentData().getString(TRACKED);
		CompoundTag record = data.record(id);
		if (!record.getString("Category").equals("structure"))
			return new CompoundTag();
		CompoundTag scan = record.getCompound("Scan").copy();
		HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(player);
		// On another planet or outside a habitat, the stored scan is returned without recomputing
		// distance.
		if (h == null || h.planet() != scan.getInt("PlanetId"))
			return scan;
		// A stored body-frame point is preferred; otherwise the block coordinates are converted
		// into the body frame.
		Vector3d body = scan.contains("BodyX") ? new Vector3d(scan.getDouble("BodyX"), scan.getDouble("BodyY"), scan.getDouble("BodyZ"))
				: h.bodyPoint(BlockPos.containing(scan.getDouble("X"), scan.getDouble("Y"), scan.getDouble("Z")));
		Vector3d point = h.frame().bodyToScene(body);
		Vector3d delta = new Vector3d(point).sub(player.getX(), player.getY(), player.getZ());
		double distance = delta.length();
		scan.putDouble("Distance", distance);
		// Direction is left out when the player is within 1e-6 of the point, where normalising is
		// undefined.
		if (distance > 1.0E-6) {
			delta.normalize();
			scan.putDouble("Dx", delta.x);
			scan.putDouble("Dy", delta.y);
			scan.putDouble("Dz", delta.z);
		}
		scan.putString("Name", record.getString("Name"));
		scan.putString("LiveStatus", "Located");
		return scan;
	}

	private StructureDiscovery() {
	}
}
