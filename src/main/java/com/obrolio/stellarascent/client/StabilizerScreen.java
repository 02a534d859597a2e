/*
 * Shows a fixed-size panel describing an inertial brake from the data in a NavigationReply. One
 * button sends a NavigationRequest for the same position back to the server, and the other closes
 * the screen.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.NavigationReply;
import com.obrolio.stellarascent.network.NavigationRequest;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public final class StabilizerScreen extends Screen {
	private final NavigationReply packet;
	private int left;
	private int top;

	public StabilizerScreen(NavigationReply packet) {
		super(Component.literal("INERTIAL BRAKE"));
		this.packet = packet;
	}

	@Override
	protected void init() {
		// Centres the 320 by 206 panel; render draws at the same left and top, so the sizes must
		// change together in both places.
		left = (width - 320) / 2;
		top = (height - 206) / 2;
		// The request reuses the reply's position with the fixed arguments 7, an empty string and
		// -1.
		addRenderableWidget(Button.builder(Component.literal("Thrusters / controls"), button ->
						PacketDistributor.sendToServer(new NavigationRequest(packet.pos(), 7, "", -1)))
				.bounds(left + 12, top + 166, 198, 20).build());
		addRenderableWidget(Button.builder(Component.literal("Done"), button -> onClose())
				.bounds(left + 224, top + 166, 84, 20).build());
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		// The backdrop and outline are drawn before super.render, so the buttons appear on top.
		graphics.fill(left, top, left + 320, top + 206, 0xf0071822);
		graphics.renderOutline(left, top, 320, 206, 0xff8bbfcc);
		graphics.drawString(font, title, left + 12, top + 12, 0xfff0c775, false);
		// Missing keys in the reply data show as an empty string or 0, following CompoundTag
		// defaults.
		graphics.drawString(font, packet.data().getString("PilotStatus") + " · "
						+ packet.data().getInt("EngineCount") + " engines", left + 12, top + 37,
				0xff8df0e1, false);
		graphics.drawString(font, "Controls: " + packet.data().getString("PilotKeys"),
				left + 12, top + 57, 0xffa9c7cf, false);
		String[] instructions = {
				"Wire to one typewriter and an electrical source.",
				"Configure throttle, reverse and steering keys.",
				"Redstone arms braking; switch it off to coast.",
				"Uses thrusters to hold position against gravity.",
				"After manual takeover, cycle redstone to rearm."
		};
		for (int index = 0; index < instructions.length; index++)
			graphics.drawString(font, instructions[index], left + 12, top + 81 + index * 14,
					0xffa9c7cf, false);
		super.render(graphics, mouseX, mouseY, partialTick);
	}

	@Override
	public boolean isPauseScreen() {
		// The game keeps running while this screen is open.
		return false;
	}
}
