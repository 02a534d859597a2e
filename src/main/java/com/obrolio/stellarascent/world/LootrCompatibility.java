/*
 * Turns a freshly restored block entity into a Lootr container by calling Lootr's API through
 * reflection, so this code runs whether or not Lootr is present. restored() checks thread, level
 * and position, then defers to a lazily built Bridge that resolves Lootr's members once. convert()
 * applies Lootr's own guards and replaces the block; if the replacement fails, it puts back the
 * original block and its saved data. After one reflection or linkage failure, the bridge is marked
 * failed and later calls return false.
 */
package com.obrolio.stellarascent.world;

import com.obrolio.stellarascent.StellarAscent;

import java.lang.reflect.Method;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Nameable;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.neoforged.fml.ModList;

/** Converts restored block entities into Lootr containers through reflection when Lootr is loaded. */
public final class LootrCompatibility {
    /**
     * Returns true only if the block entity was replaced. It returns false for null input, a call
     * off the server thread, a foreign level, or a position that no longer holds this exact block
     * entity.
     */
    public static boolean restored(ServerLevel level, BlockEntity vanilla) {
        if (vanilla == null || !level.getServer().isSameThread() || vanilla.getLevel() != level) {
            return false;
        }
        Bridge bridge = OptionalBridge.INSTANCE;
        if (bridge == null || bridge.failed) {
            return false;
        }
        if (level.getBlockEntity(vanilla.getBlockPos()) != vanilla) {
            return false;
        }
        try {
            return bridge.convert(level, vanilla);
        } catch (ReflectiveOperationException | LinkageError ownedApiChanged) {
            bridge.failed = true;
            StellarAscent.LOGGER.error("Lootr native-container conversion stopped after an API failure",
                    ownedApiChanged);
            return false;
        }
    }

    /**
     * Holder class: create() runs once, on first read of INSTANCE, so Lootr classes are looked up
     * only when restored() gets that far. INSTANCE is null when Lootr is absent or its API does
     * not match.
     */
    private static final class OptionalBridge {
        static final Bridge INSTANCE = create();

        private static Bridge create() {
            if (!ModList.get().isLoaded("lootr")) {
                return null;
            }
            try {
                return new Bridge();
            } catch (ReflectiveOperationException | LinkageError unsupportedLootr) {
                StellarAscent.LOGGER.warn("Lootr automatic native-container conversion is unavailable for this Lootr API",
                        unsupportedLootr);
                return null;
            }
        }
    }

    private static final class Bridge {
        final Method ready, disabled, dimensionBlocked, borderSafe, resolve, replacement;
        final Method adapter, table, seed, tableBlocked, tagged, replace;
        final Object blacklist;
        final TagKey<Structure>[] structureFilters;
        /**
         * Set after an error and never cleared; volatile makes the write visible to any thread
         * that reads it.
         */
        volatile boolean failed;

        /**
         * Resolves every Lootr class, method and field up front, so a mismatch surfaces here as an
         * exception and create() returns null rather than a bridge that fails part-way.
         * setAccessible lets replaceEntity be invoked even if it is not public.
         */
        @SuppressWarnings("unchecked")
        Bridge() throws ReflectiveOperationException {
            Class<?> api = Class.forName("noobanidus.mods.lootr.common.api.LootrAPI");
            Class<?> adapter = Class.forName("noobanidus.mods.lootr.common.api.adapter.ILootrDataAdapter");
            Class<?> tags = Class.forName("noobanidus.mods.lootr.common.api.LootrTags$BlockEntity");
            Class<?> ticker = Class.forName("noobanidus.mods.lootr.common.block.entity.BlockEntityTicker");
            ready = api.getMethod("isReady");
            disabled = api.getMethod("isDisabled");
            dimensionBlocked = api.getMethod("isDimensionBlocked", ResourceKey.class);
            borderSafe = api.getMethod("isWorldBorderSafe", Level.class, BlockPos.class);
            resolve = api.getMethod("resolveBlockEntity", BlockEntity.class);
            replacement = api.getMethod("replacementBlockState", BlockState.class);
            this.adapter = api.getMethod("getAdapter", Object.class);
            table = adapter.getMethod("getLootTable", Object.class);
            seed = adapter.getMethod("getLootSeed", Object.class);
            tableBlocked = api.getMethod("isLootTableBlacklisted", ResourceKey.class);
            tagged = tags.getMethod("isTagged", BlockEntity.class, TagKey.class);
            blacklist = tags.getField("CONVERT_BLACKLIST").get(null);
            replace = ticker.getDeclaredMethod("replaceEntity", ServerLevel.class, BlockPos.class,
                    adapter, BlockEntity.class, BlockState.class, ResourceKey.class, long.class);
            replace.setAccessible(true);
            Class<?> structures = Class.forName("noobanidus.mods.lootr.common.api.LootrTags$Structure");
            structureFilters = new TagKey[] {
                    (TagKey<Structure>) structures.getField("STRUCTURE_BLACKLIST").get(null),
                    (TagKey<Structure>) structures.getField("STRUCTURE_WHITELIST").get(null)
            };
        }

        /**
         * Checks run in order: API ready and enabled, dimension allowed, block entity not
         * blacklisted and not already a Lootr container, position inside the world border, then an
         * adapter, an unblocked loot table and a replacement state. Any failed check returns false
         * with the world untouched.
         */
        boolean convert(ServerLevel level, BlockEntity vanilla) throws ReflectiveOperationException {
            if (failed || !(Boolean) ready.invoke(null) || (Boolean) disabled.invoke(null)
                    || (Boolean) dimensionBlocked.invoke(null, level.dimension())
                    || (Boolean) tagged.invoke(null, vanilla, blacklist)
                    || resolve.invoke(null, vanilla) != null) {
                return false;
            }
            BlockPos pos = vanilla.getBlockPos();
            if (!(Boolean) borderSafe.invoke(null, level, pos)) {
                return false;
            }
            Object adapter = this.adapter.invoke(null, vanilla);
            if (adapter == null) {
                return false;
            }
            Object table = this.table.invoke(adapter, vanilla);
            if (table == null || (Boolean) tableBlocked.invoke(null, table)) {
                return false;
            }
            BlockState state = (BlockState) replacement.invoke(null, vanilla.getBlockState());
            // Conversion is also skipped if either Lootr structure tag has entries in this level's
            // registry.
            if (state == null || hasStructureFilters(level)) {
                return false;
            }
            long seed = (Long) this.seed.invoke(adapter, vanilla);
            BlockState originalState = vanilla.getBlockState();
            // State, full saved data and custom name are captured before replaceEntity runs,
            // because afterwards the position holds Lootr's block entity.
            CompoundTag preserved = vanilla.saveWithFullMetadata(level.registryAccess());
            Component customName = vanilla instanceof Nameable nameable ? nameable.getCustomName() : null;
            try {
                replace.invoke(null, level, pos, adapter, vanilla, state, table, seed);
                BlockEntity replacementEntity = level.getBlockEntity(pos);
                // A missing or non-Lootr block entity afterwards counts as failure, so the
                // rollback below runs.
                if (replacementEntity == null || resolve.invoke(null, replacementEntity) == null) {
                    throw new ReflectiveOperationException("Lootr did not publish its replacement container at " + pos);
                }
                if (customName != null) {
                    DataComponentPatch patch = DataComponentPatch.builder()
                            .set(DataComponents.CUSTOM_NAME, customName).build();
                    // Carries the original custom name over to the new container as a CUSTOM_NAME
                    // component.
                    replacementEntity.applyComponents(replacementEntity.collectComponents(), patch);
                }
                replacementEntity.setChanged();
            } catch (ReflectiveOperationException failure) {
                // Rollback restores the original block state, then rebuilds the old block entity
                // from the preserved tag. The failure is rethrown so restored() marks the bridge
                // failed.
                level.setBlock(pos, originalState, Block.UPDATE_CLIENTS);
                BlockEntity restored = BlockEntity.loadStatic(pos, originalState, preserved,
                        level.registryAccess());
                if (restored != null) {
                    level.setBlockEntity(restored);
                }
                throw failure;
            }
            return true;
        }

        /**
         * True if the blacklist or whitelist tag exists in the structure registry and holds at
         * least one structure; a tag absent from the registry counts as empty.
         */
        private boolean hasStructureFilters(ServerLevel level) throws ReflectiveOperationException {
            Registry<Structure> structures = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
            for (TagKey<Structure> filter : structureFilters) {
                Optional<HolderSet.Named<Structure>> content = structures.getTag(filter);
                if (content.filter(tag -> tag.size() > 0).isPresent()) {
                    return true;
                }
            }
            return false;
        }
    }

    private LootrCompatibility() {
    }
}
