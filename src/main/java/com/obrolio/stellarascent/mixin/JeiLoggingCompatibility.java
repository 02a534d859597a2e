/*
 * Reads the class file of JEI's ItemStackListFactory to see whether any method named create calls
 * log4j Logger.error with a message and two arguments. If such a call exists nothing changes;
 * otherwise the entry silence_jei.ItemStackListFactoryMixin is removed, through reflection on
 * Mixin's Config registry, from each registered config named simulated.mixins.json. A missing JEI
 * mod or class file ends the check quietly, and any other failure is rethrown as
 * IllegalStateException.
 */
package com.obrolio.stellarascent.mixin;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfig;
import org.spongepowered.asm.mixin.transformer.Config;

final class JeiLoggingCompatibility {
	static void install() {
		var jei = FMLLoader.getLoadingModList().getModFileById("jei");
		if (jei == null) return;

		var resource = jei.getFile().findResource(
				"mezz/jei/library/plugins/vanilla/ingredients/ItemStackListFactory.class");
		if (!Files.isRegularFile(resource)) return;

		try (var input = Files.newInputStream(resource)) {
			var reader = new ClassNode();
			// Only instructions are inspected, so debug data and stack frames are skipped while
			// parsing.
			new ClassReader(input).accept(reader, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
			boolean modernJei = reader.methods.stream()
					.filter(method -> method.name.equals("create"))
					.flatMap(method -> java.util.stream.StreamSupport.stream(
							method.instructions.spliterator(), false))
					.anyMatch(instruction -> instruction instanceof MethodInsnNode call
							&& call.owner.equals("org/apache/logging/log4j/Logger")
							&& call.name.equals("error")
							&& call.desc.equals("(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/Object;)V"));
			if (modernJei) return;

			// Drop Simulated's logging-suppression mixin from its registered config.
			var allConfigs = Config.class.getDeclaredField("allConfigs");
			allConfigs.setAccessible(true);
			// The field is static, hence get(null); its values are checked with instanceof rather
			// than assumed to be Config.
			var configs = (Map<?, ?>) allConfigs.get(null);
			for (var value : configs.values()) {
				if (!(value instanceof Config config)
						|| !config.getName().equals("simulated.mixins.json"))
					continue;

				var mixins = config.getConfig();
				var classesField = mixins.getClass().getDeclaredField("mixinClasses");
				classesField.setAccessible(true);
				var classes = (List<?>) classesField.get(mixins);
				// List.remove returns true only when the entry was present, so the log line
				// appears only on an actual removal.
				if (classes.remove("silence_jei.ItemStackListFactoryMixin")) {
					System.getLogger("Create: Universe").log(System.Logger.Level.INFO,
							"JEI compatibility: skipped obsolete Simulated logging suppression");
				}
			}
		} catch (Exception error) {
			throw new IllegalStateException(
					"Unable to apply the targeted Simulated/JEI compatibility check", error);
		}
	}

	private JeiLoggingCompatibility() {
	}
}
