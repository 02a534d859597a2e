// Plain stand-in for Minecraft's net.minecraft.world.entity.EquipmentSlot: only what this project calls.
package net.minecraft.world.entity;

public enum EquipmentSlot { MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD, BODY }
