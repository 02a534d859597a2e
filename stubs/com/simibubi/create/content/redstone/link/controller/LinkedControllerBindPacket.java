// Plain stand-in for the host mod com.simibubi.create.content.redstone.link.controller.LinkedControllerBindPacket: only what this project calls.
package com.simibubi.create.content.redstone.link.controller;

public class LinkedControllerBindPacket {
}
