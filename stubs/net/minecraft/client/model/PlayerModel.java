// Plain stand-in for Minecraft's net.minecraft.client.model.PlayerModel: only what this project calls.
package net.minecraft.client.model;

public class PlayerModel<T> {
}
