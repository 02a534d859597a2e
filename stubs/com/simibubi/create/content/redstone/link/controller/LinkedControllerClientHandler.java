// Plain stand-in for the host mod com.simibubi.create.content.redstone.link.controller.LinkedControllerClientHandler: only what this project calls.
package com.simibubi.create.content.redstone.link.controller;

/** Whether the client's held controller takes key input. */
public class LinkedControllerClientHandler {
    public enum Mode { IDLE, ACTIVE, BIND }

    public static Mode MODE = Mode.IDLE;

    public static void toggle() { MODE = MODE == Mode.IDLE ? Mode.ACTIVE : Mode.IDLE; }
}
