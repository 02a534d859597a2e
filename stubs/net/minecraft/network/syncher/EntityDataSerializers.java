// Plain stand-in for Minecraft's net.minecraft.network.syncher.EntityDataSerializers: only what this project calls.
package net.minecraft.network.syncher;

public class EntityDataSerializers {
}
