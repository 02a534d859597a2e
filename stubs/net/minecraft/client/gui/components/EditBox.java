// Plain stand-in for Minecraft's net.minecraft.client.gui.components.EditBox: only what this project calls.
package net.minecraft.client.gui.components;

public class EditBox {
}
