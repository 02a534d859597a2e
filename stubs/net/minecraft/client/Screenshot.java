// Plain stand-in for Minecraft's net.minecraft.client.Screenshot: only what this project calls.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;

public class Screenshot {
    /** Writes the target's image to screenshots/name in the game directory and reports the outcome. */
    public static void grab(File gameDirectory, String name, RenderTarget target, Consumer<Component> messageConsumer) {
        File file = new File(new File(gameDirectory, "screenshots"), name);
        try (NativeImage image = takeScreenshot(target)) {
            file.getParentFile().mkdirs();
            image.writeToFile(file.toPath());
            // The game makes the file name a clickable link; here it is plain text.
            messageConsumer.accept(Component.translatable("screenshot.success", file.getName()));
        } catch (IOException e) {
            messageConsumer.accept(Component.translatable("screenshot.failure", e.getMessage()));
        }
    }

    /** No framebuffer exists to read back: the image has the target's size and is blank. */
    public static NativeImage takeScreenshot(RenderTarget target) { return new NativeImage(target.width, target.height, false); }
}
