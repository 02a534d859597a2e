// Plain stand-in for Minecraft's net.minecraft.server.players.PlayerList: only what this project calls.
package net.minecraft.server.players;

public class PlayerList {
}
