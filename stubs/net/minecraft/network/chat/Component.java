// Plain stand-in for Minecraft's net.minecraft.network.chat.Component: only what this project calls.
package net.minecraft.network.chat;

public class Component {
    public static class Serializer {}
}
