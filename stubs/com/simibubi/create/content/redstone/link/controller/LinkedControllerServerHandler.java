// Plain stand-in for the host mod com.simibubi.create.content.redstone.link.controller.LinkedControllerServerHandler: only what this project calls.
package com.simibubi.create.content.redstone.link.controller;

public class LinkedControllerServerHandler {
    public static class ManualFrequencyEntry {}
}
