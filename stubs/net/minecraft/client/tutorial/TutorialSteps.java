// Plain stand-in for Minecraft's net.minecraft.client.tutorial.TutorialSteps: only what this project calls.
package net.minecraft.client.tutorial;

public class TutorialSteps {
    public static class NONE {}
}
