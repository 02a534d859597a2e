// Plain stand-in for Minecraft's net.minecraft.client.resources.PlayerSkin: only what this project calls.
package net.minecraft.client.resources;

public class PlayerSkin {
}
