// Plain stand-in for Minecraft's net.minecraft.client.tutorial.TutorialSteps: only what this project calls.
package net.minecraft.client.tutorial;

public enum TutorialSteps { MOVEMENT, FIND_TREE, PUNCH_TREE, OPEN_INVENTORY, CRAFT_PLANKS, NONE }
