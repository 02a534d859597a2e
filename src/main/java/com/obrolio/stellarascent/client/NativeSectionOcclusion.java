/*
 * Computes which render sections can be seen from the camera's section by flood-filling section
 * adjacency, keeps only sections with renderable layers, and caches that list between calls. The
 * single entry point, visible, does four things in order: it refreshes the adjacency layout when
 * NativeMeshRevision.origins() changes, refreshes each section's connectivity bits and renderable
 * flag from the mesh updates between the stored revision and the new one, recomputes outward masks
 * when the eye section moves, and reruns SectionTraversal.trace only when something it reads has
 * changed. The renderable, connections and outward arrays are indexed by each section's position
 * in the list given at construction.
 */
package com.obrolio.stellarascent.client;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectList;

import java.util.BitSet;
import java.util.IdentityHashMap;
import java.util.List;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

import org.joml.Vector3dc;

public final class NativeSectionOcclusion {
	private final ObjectList<SectionRenderDispatcher.RenderSection> sections;
	/**
	 * Identity map from section to its list index, used to locate sections reported by mesh
	 * updates; sections not in the list are skipped wherever a lookup returns null.
	 */
	private final IdentityHashMap<SectionRenderDispatcher.RenderSection, Integer> slots = new IdentityHashMap<>();
	private SectionAdjacency layout;
	/**
	 * Long.MIN_VALUE here and in revision and lastEye means nothing has been computed yet.
	 */
	private long layoutRevision = Long.MIN_VALUE;
	private final boolean[] renderable;
	private final long[] connections;
	private final byte[] outward;
	private final SectionTraversal.Workspace traversal;
	private BitSet connected;
	private long revision = Long.MIN_VALUE;
	private long lastEye = Long.MIN_VALUE;
	private final ObjectArrayList<SectionRenderDispatcher.RenderSection> reachable = new ObjectArrayList<>();

	public NativeSectionOcclusion(ObjectList<SectionRenderDispatcher.RenderSection> sections) {
		this.sections = sections;
		this.renderable = new boolean[sections.size()];
		this.connections = new long[sections.size()];
		this.outward = new byte[sections.size()];
		this.traversal = new SectionTraversal.Workspace(sections.size());
		for (int index = 0; index < sections.size(); index++) this.slots.put(sections.get(index), index);
	}

	/**
	 * True only for the very same list instance at its original size, since every per-section
	 * array is sized once at construction.
	 */
	public boolean matches(ObjectList<SectionRenderDispatcher.RenderSection> sections) {
		return this.sections == sections && this.connections.length == sections.size();
	}

	public ObjectList<SectionRenderDispatcher.RenderSection> visible(
			Vector3dc eye,
			long version,
			ObjectList<SectionRenderDispatcher.RenderSection> fallback) {
		// A null value means every section must be examined (first call), an empty list means the
		// version is unchanged, and otherwise it holds the sections whose meshes updated between
		// the stored and new version.
		var changed = this.revision == Long.MIN_VALUE
				? null
				: this.revision == version ? List.<SectionRenderDispatcher.RenderSection>of() : NativeMeshRevision.meshUpdates(this.revision, version);
		long layoutVersion = NativeMeshRevision.origins();
		boolean layoutChanged = false;
		Int2LongOpenHashMap moved = null;
		if (this.layout == null) {
			long[] positions = new long[this.sections.size()];
			for (int index = 0; index < positions.length; index++) positions[index] = address(this.sections.get(index));
			this.layout = new SectionAdjacency(positions);
			layoutChanged = true;
			this.layoutRevision = layoutVersion;
		} else if (this.layoutRevision != layoutVersion) {
			moved = new Int2LongOpenHashMap();
			// Only the first-call case scans every section for a moved position; later layout
			// changes are detected only for sections that also appear in the mesh-update list.
			if (changed == null) {
				for (int index = 0; index < this.sections.size(); index++) {
					long position = address(this.sections.get(index));
					if (position != this.layout.position(index)) moved.put(index, position);
				}
			} else {
				for (var section : changed) {
					var slot = this.slots.get(section);
					if (slot == null) continue;
					long position = address(section);
					if (position != this.layout.position(slot)) moved.put(slot.intValue(), position);
				}
			}
			// update reports whether the adjacency actually changed, which may be false even when
			// the origins version moved.
			layoutChanged = this.layout.update(moved);
			this.layoutRevision = layoutVersion;
		}
		// Floor before the cast keeps negative coordinates in the right section, e.g. eye x = -0.5
		// gives floor(-0.03125) = -1, not 0.
		long origin = SectionPos.asLong(
				(int) Math.floor(eye.x() / 16.0),
				(int) Math.floor(eye.y() / 16.0),
				(int) Math.floor(eye.z() / 16.0));
		int start = this.layout.at(origin);
		// A negative index means the eye's section is not in the layout, so the caller's fallback
		// list is returned; after a layout change the cached result is discarded so the next call
		// recomputes from scratch.
		if (start < 0) {
			if (layoutChanged) {
				this.connected = null;
				this.lastEye = Long.MIN_VALUE;
			}
			return fallback;
		}
		// Nothing the traversal reads has changed, so the cached list is returned as is.
		if (this.revision == version && this.lastEye == origin && !layoutChanged) return this.reachable;
		boolean dirty = this.connected == null || this.lastEye != origin || layoutChanged;
		boolean membershipChanged = false;
		int originX = SectionPos.x(origin);
		int originY = SectionPos.y(origin);
		int originZ = SectionPos.z(origin);
		// Outward masks depend on the eye section, so all of them are rebuilt when the eye moves;
		// otherwise only moved sections need new masks.
		if (this.lastEye != origin || this.connected == null) {
			for (int index = 0; index < this.sections.size(); index++) setOutward(index, originX, originY, originZ);
		} else if (layoutChanged && moved != null) {
			IntIterator iterator = moved.keySet().iterator();
			while (iterator.hasNext()) setOutward(iterator.nextInt(), originX, originY, originZ);
		}
		if (changed == null) {
			for (int index = 0; index < this.sections.size(); index++) {
				// Status bit 1 means connectivity changed and forces a new trace; bit 2 means only
				// the renderable flag changed, which just rebuilds the output list.
				int status = this.updateCompiled(index);
				dirty |= (status & 1) != 0;
				membershipChanged |= (status & 2) != 0;
			}
		} else {
			for (var section : changed) {
				var slot = this.slots.get(section);
				if (slot == null) continue;
				int status = this.updateCompiled(slot);
				dirty |= (status & 1) != 0;
				membershipChanged |= (status & 2) != 0;
			}
		}
		this.revision = version;
		this.lastEye = origin;
		// An edge is followed only through exits the source section's connectivity allows toward
		// the neighbour, masked by its outward bits, so the fill only moves away from the eye.
		if (dirty) this.connected = SectionTraversal.trace(start, this.layout.neighbours,
				(from, to) -> SectionVisibilityPairs.exits(this.connections[from], to) & this.outward[from],
				this.traversal);
		if (dirty || membershipChanged) {
			this.reachable.clear();
			// The list is rebuilt in index order from the traced bits, skipping sections without
			// renderable layers.
			for (int index = this.connected.nextSetBit(0); index >= 0; index = this.connected.nextSetBit(index + 1))
				if (this.renderable[index]) this.reachable.add(this.sections.get(index));
		}
		return this.reachable;
	}

	private static long address(SectionRenderDispatcher.RenderSection section) {
		BlockPos origin = section.getOrigin();
		// The arithmetic shift floors negatives, so block -1 maps to section -1 and block 16 to
		// section 1.
		return SectionPos.asLong(origin.getX() >> 4, origin.getY() >> 4, origin.getZ() >> 4);
	}

	private void setOutward(int section, int originX, int originY, int originZ) {
		// Uses the position stored in the layout, not the section's live origin, so masks agree
		// with the adjacency being traced.
		long position = this.layout.position(section);
		this.outward[section] = (byte) SectionTraversal.outwardMask(
				SectionPos.x(position), SectionPos.y(position), SectionPos.z(position),
				originX, originY, originZ);
	}

	/**
	 * Returns 0 when nothing changed, with bit 1 set for new connectivity bits and bit 2 for a
	 * flipped renderable flag.
	 */
	private int updateCompiled(int slot) {
		var section = this.sections.get(slot);
		var compiled = section.getCompiled();
		boolean present = !compiled.hasNoRenderableLayers();
		long edges = CompiledSectionConnectivity.bits(compiled);
		int changed = this.renderable[slot] == present ? 0 : 2;
		this.renderable[slot] = present;
		if (this.connections[slot] != edges) {
			this.connections[slot] = edges;
			changed |= 1;
		}
		return changed;
	}
}
