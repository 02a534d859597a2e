// Plain stand-in for Minecraft's net.minecraft.client.gui.screens.AccessibilityOnboardingScreen: only what this project calls.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class AccessibilityOnboardingScreen extends Screen {
    public AccessibilityOnboardingScreen() { super(Component.translatable("accessibility.onboarding.screen.title")); }

    @Override
    public void onClose() { minecraft.setScreen(new TitleScreen()); }
}
