/*
 * In huge-world mode, before each tick of the blocks atlas, marks the fire, soul fire and all
 * registered fluid sprites as active through sodium's optional SpriteUtil.markSpriteActive. The
 * first eligible call resolves that method reflectively and caches a bound handle. If the mod is
 * absent or the lookup fails, the handle stays null and every later call returns early. The sprite
 * list is rebuilt only when the atlas object, or the sprite it returns for fire_0, differs from
 * the cached pair; otherwise the cached list is replayed each tick.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;

public final class NativeAnimatedTextures {
    /**
     * The sprite for this id is compared on each tick to decide whether the cached sprite list is
     * stale.
     */
    private static final ResourceLocation FIRE = ResourceLocation.withDefaultNamespace("block/fire_0");

    /**
     * Set on the first eligible call, so the reflective lookup is tried at most once, even when it
     * fails.
     */
    private static boolean checked;
    private static MethodHandle activate;
    private static TextureAtlas atlas;
    private static TextureAtlasSprite marker;
    private static List<TextureAtlasSprite> sprites = List.of();
    /**
     * Package-level switch: while true, beforeTick returns before any lookup or activation.
     */
    static boolean validationDisabled;

    /** Before a blocks atlas tick, marks fire and fluid sprites active through Sodium's sprite API when present. */
    public static void beforeTick(TextureAtlas value) {
        if (!ClientHugeWorld.enabled() || !value.location().equals(TextureAtlas.LOCATION_BLOCKS) || validationDisabled) {
            return;
        }
        if (!checked) {
            checked = true;
            if (ModList.get().isLoaded("sodium")) {
                try {
                    Class<?> api = Class.forName("net.caffeinemc.mods.sodium.api.texture.SpriteUtil");
                    Object instance = api.getField("INSTANCE").get(null);
                    // bindTo fixes the receiver, leaving a (TextureAtlasSprite)void handle, which
                    // is exactly the type the invokeExact call below needs; any other type makes
                    // invokeExact throw.
                    activate = MethodHandles.publicLookup().findVirtual(api, "markSpriteActive",
                            MethodType.methodType(void.class, TextureAtlasSprite.class)).bindTo(instance);
                } catch (ReflectiveOperationException error) {
                    StellarAscent.LOGGER.warn("Sodium sprite animation bridge unavailable", error);
                }
            }
        }
        if (activate == null) {
            return;
        }

        TextureAtlasSprite next = value.getSprite(FIRE);
        // Reference comparisons, so a new atlas object or a replaced fire sprite forces a rebuild.
        if (atlas != value || marker != next) {
            atlas = value;
            marker = next;
            // A set, because fluids often share textures; insertion order keeps the resulting
            // sprite order stable.
            LinkedHashSet<ResourceLocation> ids = new LinkedHashSet<>();
            for (String id : List.of("fire_0", "fire_1", "soul_fire_0", "soul_fire_1")) {
                ids.add(ResourceLocation.withDefaultNamespace("block/" + id));
            }
            for (Fluid fluid : BuiltInRegistries.FLUID) {
                IClientFluidTypeExtensions type = IClientFluidTypeExtensions.of(fluid);
                // add drops null ids, so texture slots that yield no id are skipped.
                add(ids, type.getStillTexture());
                add(ids, type.getFlowingTexture());
                add(ids, type.getOverlayTexture());
            }
            // Identity set: different ids can resolve to the same sprite object, which should be
            // activated once.
            Set<TextureAtlasSprite> unique = Collections.newSetFromMap(new IdentityHashMap<>());
            for (ResourceLocation id : ids) {
                TextureAtlasSprite sprite = value.getSprite(id);
                // getSprite falls back to the missing-texture sprite for unknown ids; the name
                // check keeps only sprites that really belong to the requested id.
                if (sprite.contents().name().equals(id)) {
                    unique.add(sprite);
                }
            }
            // Immutable snapshot, replayed on every tick until the next rebuild.
            sprites = List.copyOf(unique);
        }
        try {
            for (TextureAtlasSprite sprite : sprites) {
                activate.invokeExact(sprite);
            }
        } catch (Throwable error) {
            // Any failure inside the sprite API is rethrown unchecked and aborts the tick.
            throw new IllegalStateException("Cannot activate native surface animation", error);
        }
    }

    private static void add(Set<ResourceLocation> ids, ResourceLocation id) {
        if (id != null) {
            ids.add(id);
        }
    }

    /**
     * Number of sprites activated per tick; stays 0 until the first rebuild.
     */
    static int tracked() {
        return sprites.size();
    }

    private NativeAnimatedTextures() {}
}
