// Plain stand-in for Minecraft's net.minecraft.client.gui.screens.BackupConfirmScreen: only what this project calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Offers to back up a world before it opens: the two join buttons call back with whether to back up. */
public class BackupConfirmScreen extends Screen {
    private final Listener onProceed;

    /**
     * onCancel and promptForCacheErase are unused; Minecraft offers cancel and a cache-erase
     * checkbox.
     */
    public BackupConfirmScreen(Runnable onCancel, Listener onProceed, Component title, Component description, boolean promptForCacheErase) { super(title); this.onProceed = onProceed; }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.translatable("selectWorld.backupJoinConfirmButton"), b -> onProceed.proceed(true, false)).bounds(width / 2 - 155, 100, 150, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("selectWorld.backupJoinSkipButton"), b -> onProceed.proceed(false, false)).bounds(width / 2 + 5, 100, 150, 20).build());
    }

    public interface Listener {
        void proceed(boolean backup, boolean eraseCache);
    }
}
