/*
 * Mixin config plugin that decides, for each mixin class, whether it applies, and patches bytecode
 * after application. shouldApplyMixin matches mixins by simple-name prefix or full-name suffix,
 * then gates them on JVM system properties and on whether a given mod file is loading. The first
 * matching branch decides, and any unmatched mixin applies. postApply rewrites the Minecraft
 * client class for the Sodium performance probe and redirects one constant inside the portal
 * collision handler merged into Entity.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.SodiumSyncWeaver;

import java.util.List;
import java.util.Set;

import net.neoforged.fml.loading.FMLLoader;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class StellarMixinPlugin implements IMixinConfigPlugin {
    @Override
    public void onLoad(String mixinPackage) {
        // Runs once when the mixin config loads, before any mixin is applied.
        JeiLoggingCompatibility.install();
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // The simple name is the text after the last dot; for a name with no dot, lastIndexOf
        // gives -1 and the whole name is kept.
        String simpleName = mixinClassName.substring(mixinClassName.lastIndexOf('.') + 1);
        if (simpleName.startsWith("VeilOwned")) {
            // Boolean.getBoolean is true only for a system property set to true, ignoring case, so
            // an unset flag counts as false; VeilOwned mixins need both flags and a loading veil
            // mod.
            return Boolean.getBoolean("stellarascent.hugeClientValidation")
                    && Boolean.getBoolean("stellarascent.veilOwnedObjectNames")
                    && net.neoforged.fml.loading.FMLLoader.getLoadingModList().getModFileById("veil") != null;
        }
        if (mixinClassName.endsWith("CorpsePlanetMixin")) {
            return net.neoforged.fml.loading.FMLLoader.getLoadingModList().getModFileById("corpse") != null;
        }
        if (mixinClassName.endsWith("NativeRenderSectionIndexMixin")) {
            // This gate is inverted: the mixin applies by default and is turned off by setting the
            // reference flag.
            return !Boolean.getBoolean("stellarascent.referenceNativeSectionIndices");
        }
        if (mixinClassName.endsWith("NativeBiomeWinnerMixin")) {
            // Example: with hugeClientValidation and nativeBiomeWinnerPrototype set, this mixin
            // applies. Adding nativeBiomeDistanceCache turns it off, and because the distance
            // mixin requires that flag, the two never apply together.
            return Boolean.getBoolean("stellarascent.hugeClientValidation")
                    && Boolean.getBoolean("stellarascent.nativeBiomeWinnerPrototype")
                    && !Boolean.getBoolean("stellarascent.nativeBiomeDistanceCache")
                    && !Boolean.getBoolean("stellarascent.nativeBiomeDistanceReplay")
                    && !Boolean.getBoolean("stellarascent.originalBiomeMath")
                    && !Boolean.getBoolean("stellarascent.referenceNativeBiomeDistance");
        }
        if (mixinClassName.endsWith("NativeBiomeDistanceMixin")) {
            return Boolean.getBoolean("stellarascent.hugeClientValidation")
                    && Boolean.getBoolean("stellarascent.nativeBiomeDistanceCache")
                    && !Boolean.getBoolean("stellarascent.originalBiomeMath")
                    && !Boolean.getBoolean("stellarascent.referenceNativeBiomeDistance");
        }
        if (simpleName.startsWith("NativePacketLight")) {
            return Boolean.getBoolean("stellarascent.hugeClientValidation")
                    && Boolean.getBoolean("stellarascent.nativePacketLightObservation");
        }
        if (mixinClassName.endsWith("NativeCompileLifecycleMixin")
                || mixinClassName.endsWith("NativeCompilePublicationMixin")
                || mixinClassName.endsWith("NativeCompileUploadMixin")
                || mixinClassName.endsWith("NativeCompileSortMixin")
                || mixinClassName.endsWith("NativeCompileSortPublicationMixin")
                || mixinClassName.endsWith("NativeCompileResultCloseMixin")) {
            // All six compile mixins share one gate, so they apply or skip as a group.
            return Boolean.getBoolean("stellarascent.hugeClientValidation")
                    && Boolean.getBoolean("stellarascent.nativeCompileCoalescingPrototype");
        }
        if (mixinClassName.endsWith("NativeCompileCoalescingMixin")) {
            // Coalescing needs the group's two flags plus its own, so it can apply only alongside
            // the group.
            return Boolean.getBoolean("stellarascent.hugeClientValidation")
                    && Boolean.getBoolean("stellarascent.nativeCompileCoalescingPrototype")
                    && Boolean.getBoolean("stellarascent.nativeCompileCoalescing");
        }
        if (simpleName.startsWith("PingWheel")) {
            return net.neoforged.fml.loading.FMLLoader.getLoadingModList().getModFileById("pingwheel") != null;
        }
        if (mixinClassName.endsWith("BossesRiseEncounterMixin")
                || mixinClassName.endsWith("BossesRiseKrakenMixin")
                || mixinClassName.endsWith("BossesRiseKrakenArenaMixin")
                || mixinClassName.endsWith("BossesRisePiratesMixin")) {
            return net.neoforged.fml.loading.FMLLoader.getLoadingModList().getModFileById("block_factorys_bosses") != null;
        }
        if (mixinClassName.endsWith("PreviewNoiseCompactMixin")) {
            return Boolean.getBoolean("stellarascent.previewCompactColumns")
                    && !Boolean.getBoolean("stellarascent.referencePreviewCompactColumns");
        }
        // Every probe needs validation; the upload probe adds the extended flag, and the Sodium
        // sync probe needs Sodium loading, the same test postApply uses before weaving.
        if (mixinClassName.endsWith("PerformanceNativeUploadProbeMixin")) {
            return Boolean.getBoolean("stellarascent.hugeClientValidation")
                    && Boolean.getBoolean("stellarascent.hugeClientPerformance")
                    && Boolean.getBoolean("stellarascent.hugeClientPerformanceExtendedValidation");
        } else if (mixinClassName.endsWith("PerformanceSodiumSyncMixin")) {
            return Boolean.getBoolean("stellarascent.hugeClientValidation")
                    && Boolean.getBoolean("stellarascent.hugeClientPerformance")
                    && FMLLoader.getLoadingModList().getModFileById("sodium") != null;
        } else if (mixinClassName.endsWith("PerformanceGameRendererMixin")
                || mixinClassName.endsWith("PerformanceLevelRendererMixin")
                || mixinClassName.endsWith("PerformanceMinecraftFrameMixin")
                || mixinClassName.endsWith("PerformanceDisplayFrameMixin")) {
            return Boolean.getBoolean("stellarascent.hugeClientValidation")
                    && Boolean.getBoolean("stellarascent.hugeClientPerformance");
        } else if (mixinClassName.endsWith("PerformanceWindowMixin")
                || mixinClassName.endsWith("PerformanceMouseMixin")) {
            // Window and mouse probes use their own background flag instead of
            // hugeClientPerformance.
            return Boolean.getBoolean("stellarascent.hugeClientValidation")
                    && Boolean.getBoolean("stellarascent.hugeClientPerformanceBackground");
        }
        if (mixinClassName.endsWith("JeiBookmarkHeaderMixin")) {
            return FMLLoader.getLoadingModList().getModFileById("jei") != null;
        }
        if (mixinClassName.endsWith("JadeContraptionRayMixin")) {
            return FMLLoader.getLoadingModList().getModFileById("jade") != null;
        }
        if (mixinClassName.endsWith("WakesTerrainHullMixin")) {
            return FMLLoader.getLoadingModList().getModFileById("wakes") != null;
        }
        if (mixinClassName.endsWith("EndPortalRenderProbeMixin")) {
            return Boolean.getBoolean("stellarascent.hugeClientValidation")
                    && Boolean.getBoolean("stellarascent.hugeClientCorePortal");
        }
        if (mixinClassName.endsWith("SimulatedJeiAliasesMixin")) {
            var jei = net.neoforged.fml.loading.FMLLoader.getLoadingModList().getModFileById("jei");
            // Applies only when JEI is loading and its jar has no regular file at that class path,
            // so a JEI that ships the class skips this mixin.
            return jei != null && !java.nio.file.Files.isRegularFile(
                    jei.getFile().findResource("mezz/jei/library/ingredients/itemStacks/TypedItemStack.class"));
        }
        // Any mixin not matched above applies.
        return true;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // Null adds no mixins beyond those listed in the config.
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
        // The Minecraft class is rewritten under the same three conditions that gate
        // PerformanceSodiumSyncMixin.
        if (targetClassName.equals("net.minecraft.client.Minecraft")
                && Boolean.getBoolean("stellarascent.hugeClientValidation")
                && Boolean.getBoolean("stellarascent.hugeClientPerformance")
                && FMLLoader.getLoadingModList().getModFileById("sodium") != null) {
            SodiumSyncWeaver.rewrite(targetClass);
        }
        // Everything below acts only right after the portal collision mixin, which targets Entity,
        // has been applied.
        if (!mixinClassName.endsWith("SpacewalkPortalCollisionMixin")) {
            return;
        }

        // Pass the 3600.0 speed cap through PortalMovement.speedLimit(cap, entity).
        for (MethodNode method : targetClass.methods) {
            // Only methods with this name suffix are searched, and a class with no such method is
            // left unchanged without error.
            if (!method.name.endsWith("$redirectHandleCollisions")) {
                continue;
            }
            var instructions = method.instructions.toArray();
            for (AbstractInsnNode instruction : instructions) {
                // Only a double constant matches, because cst holds a boxed Double for a double
                // LDC; a float or int 3600 is not patched.
                if (instruction instanceof LdcInsnNode constant && Double.valueOf(3600.0D).equals(constant.cst)) {
                    InsnList bridge = new InsnList();
                    // Trace: before the patch, ldc leaves 3600.0 on the stack. After it, ldc
                    // 3600.0, aload 0 and invokestatic speedLimit(D, Entity)D leave speedLimit's
                    // result where the constant was, with slot 0 holding the entity in an instance
                    // method.
                    bridge.add(new VarInsnNode(Opcodes.ALOAD, 0));
                    bridge.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                            "com/obrolio/stellarascent/world/portal/PortalMovement",
                            "speedLimit",
                            "(DLnet/minecraft/world/entity/Entity;)D",
                            false));
                    method.instructions.insert(constant, bridge);
                    // Returning after the first constant patches exactly one site and ends
                    // postApply, so later constants and matching methods are left alone.
                    return;
                }
            }
            // Reached when the first matching method lacks the constant, which fails loudly
            // instead of leaving the speed cap unpatched.
            throw new IllegalStateException("Immersive Portals collision guard changed; refusing an unsafe partial patch");
        }
    }
}
