/*
 * Rewrites a class's bytecode so that static GL32C glClientWaitSync and glFenceSync calls, matched
 * by exact descriptor, target SodiumSyncProbe, which declares identical signatures. Only methods
 * carrying a Mixin merge annotation whose mixin value names the renderer's MinecraftMixin are
 * touched. The return value counts the rewritten call sites.
 */
package com.obrolio.stellarascent.client;

import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

public final class SodiumSyncWeaver {
   private static final String MERGED = "Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;";
   private static final String SODIUM = "net.caffeinemc.mods." + "sodium.mixin.core.MinecraftMixin";
   private static final String GL = "org/lwjgl/opengl/GL32C";
   private static final String PROBE = "com/obrolio/stellarascent/client/SodiumSyncProbe";

   public static int rewrite(ClassNode node) {
      int changed = 0;
      for (MethodNode method : node.methods) {
         if (!sodium(method.visibleAnnotations)) continue;
         // Only the owner field of a matching instruction changes, so its name, descriptor and
         // arguments stay as they are and resolve to the probe's identical methods. Interface
         // calls and other overloads are skipped.
         for (AbstractInsnNode instruction : method.instructions.toArray()) if (instruction instanceof MethodInsnNode call
            && call.getOpcode() == Opcodes.INVOKESTATIC && !call.itf && call.owner.equals(GL) && ((
               call.name.equals("glClientWaitSync") && call.desc.equals("(JIJ)I")) || (call.name.equals("glFenceSync")
               && call.desc.equals("(II)J")))) { call.owner = PROBE; changed++; }
      }
      return changed;
   }

   private static boolean sodium(List<AnnotationNode> annotations) {
      // Methods without visible annotations have a null list here.
      if (annotations == null) return false;
      // Annotation values are stored as alternating name and value entries, hence the step of two.
      // The class name is compared with slashes turned into dots, so either form matches.
      for (AnnotationNode annotation : annotations) if (annotation.desc.equals(MERGED) && annotation.values != null)
         for (int i = 0; i + 1 < annotation.values.size(); i += 2)
            if (annotation.values.get(i).equals("mixin") && annotation.values.get(i + 1) instanceof String name
               && name.replace('/', '.').equals(SODIUM)) return true;
      return false;
   }

   private SodiumSyncWeaver() {}
}
