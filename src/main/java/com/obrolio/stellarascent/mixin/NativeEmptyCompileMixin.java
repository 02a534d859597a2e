/*
 * Before a streamed-surface sub-level compiles its dirty sections, removes the ones that are pure
 * air and publishes EMPTY for them directly, with no compile task. A section is published only if
 * it is now UNCOMPILED or EMPTY, its backing chunk is found through the plot, its section index is
 * in range, it holds only air and no additional renderers are registered for its origin. Other
 * sections stay in the list in their original order for the normal compile.
 * NativeCompileCoalescing is called before the scan, around each publication and after the list is
 * compacted.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.client.CompiledSectionConnectivity;
import com.obrolio.stellarascent.client.NativeCompileCoalescing;
import com.obrolio.stellarascent.client.NativeSectionReadiness;

import dev.ryanhcode.sable.mixinterface.sublevel_render.vanilla.RenderSectionExtension;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.plot.ClientLevelPlot;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectList;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher.CompiledSection;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher.RenderSection;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.client.ClientHooks;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = VanillaChunkedSubLevelRenderData.class, remap = false)
public abstract class NativeEmptyCompileMixin {

	@Shadow
	@Final
	private ClientSubLevel subLevel;

	/**
	 * Read once from a system property when the class loads; when true, checks the first air
	 * publication of each render data instance.
	 */
	@Unique
	private static final boolean stellarAscent$validateAir = Boolean.getBoolean(
			"stellarascent.hugeClientValidation"
	);

	/**
	 * Set after one publication passes, so the checks run once per render data instance.
	 */
	@Unique
	private boolean stellarAscent$airPublicationValidated;

	@Inject(method = "compileSections", at = @At("HEAD"))
	private void stellarAscent$emptySections(final CallbackInfo ci) {
		// Only sub-levels whose name starts with the streamed-surface prefix are handled; a null
		// name or any other name leaves compileSections unchanged.
		if (this.subLevel.getName() == null
				|| !this.subLevel.getName().startsWith("Stellar Ascent streamed surface ")) {
			return;
		}
		NativeCompileCoalescing.beforeAir((VanillaChunkedSubLevelRenderData) (Object) this);
		final ObjectList<RenderSection> dirty = ((NativeHandoffRenderAccess) this).stellarAscent$dirty();
		if (dirty.isEmpty()) {
			return;
		}
		final ClientLevelPlot plot = this.subLevel.getPlot();
		// Caches each chunk lookup by world chunk key, including a null result, since containsKey
		// rather than the value decides whether to look up again.
		final Long2ObjectOpenHashMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();
		// Identity set, so a section listed twice is removed on its second appearance without
		// being checked again.
		final Set<RenderSection> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		final Predicate<RenderSection> discard = section -> {
			if (!seen.add(section)) {
				return true;
			}
			final CompiledSection compiled = section.getCompiled();
			// Sections with real compiled data keep their normal recompile; only never-compiled or
			// already-empty sections may be published as air.
			if (compiled != CompiledSection.UNCOMPILED && compiled != CompiledSection.EMPTY) {
				return false;
			}
			final BlockPos at = section.getOrigin();
			// Chunk coordinates come from shifting the origin right by 4, for example x = -16
			// gives -1 and z = 35 gives 2.
			final long key = ChunkPos.asLong(at.getX() >> 4, at.getZ() >> 4);
			if (!chunks.containsKey(key)) {
				chunks.put(key, plot.getChunk(plot.toLocal(new ChunkPos(at))));
			}
			final LevelChunk chunk = chunks.get(key);
			// A missing chunk or an out-of-range index keeps the section for a normal compile
			// instead of assuming air.
			if (chunk == null) {
				return false;
			}
			final int index = chunk.getSectionIndex(at.getY());
			if (index < 0 || index >= chunk.getSectionsCount()) {
				return false;
			}
			if (!chunk.getSection(index).hasOnlyAir()) {
				return false;
			}
			// Additional renderers can draw in an all-air section, so any registered for this
			// origin keep it for a normal compile.
			if (!ClientHooks
					.gatherAdditionalRenderers(at, Minecraft.getInstance().level)
					.isEmpty()) {
				return false;
			}
			final NativeCompiledPublicationAccess publication = (NativeCompiledPublicationAccess) section;
			final RenderSectionExtension listener = (RenderSectionExtension) section;
			final NativeSectionReadiness readiness = (NativeSectionReadiness) section;
			final boolean validate = stellarAscent$validateAir && !stellarAscent$airPublicationValidated;
			final long before = validate ? readiness.stellarAscent$meshCompletions() : 0L;
			// Listening is switched off during the direct publication and restored in finally even
			// if validation throws.
			listener.sable$setListening(false);
			try {
				publication.stellarAscent$cancelCompileTasks();
				publication.stellarAscent$clearGlobalBlockEntities(Set.of());
				publication.stellarAscent$publishCompiled(CompiledSection.EMPTY);
				section.setNotDirty();
				NativeCompileCoalescing.authoritativeAir(section);
				// Checks that publishing EMPTY raised the mesh completion count, left no global
				// block entities and gave open connectivity; any failure throws.
				if (validate) {
					if (section.getCompiled() != CompiledSection.EMPTY
							|| readiness.stellarAscent$meshCompletions() <= before
							|| !publication.stellarAscent$globalBlockEntities().isEmpty()
							|| !CompiledSectionConnectivity.open(section.getCompiled())) {
						throw new IllegalStateException(
								"Actual air publication missed completion, open connectivity or global block entity cleanup"
						);
					}
					stellarAscent$airPublicationValidated = true;
					StellarAscent.LOGGER.info(
							"NATIVE AIR PUBLICATION PASSED: actual EMPTY publication advances completion nonce, retains open traversal, cancels prior compiler work and clears retired global block entities"
					);
				}
			} finally {
				listener.sable$setListening(true);
				NativeCompileCoalescing.afterListening(section);
			}
			return true;
		};
		final int size = dirty.size();
		int write = 0;
		// Stable in-place compaction: with five entries and the ones at 1 and 3 discarded, 0, 2
		// and 4 move to slots 0 to 2 and write ends at 3.
		for (int read = 0; read < size; read++) {
			final RenderSection section = dirty.get(read);
			if (!discard.test(section)) {
				if (write != read) {
					dirty.set(write, section);
				}
				write++;
			}
		}
		if (write < size) {
			// Drops the stale tail, here slots 3 and 4.
			dirty.removeElements(write, size);
		}
		NativeCompileCoalescing.filter((VanillaChunkedSubLevelRenderData) (Object) this);
	}
}
