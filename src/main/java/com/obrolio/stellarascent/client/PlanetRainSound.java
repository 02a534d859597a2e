/*
 * Plays a looping rain sound whose volume is recomputed each tick from the planet weather sampled
 * at the player's eye. The sound stops itself when the huge-world view is left, or once no rain is
 * wanted and it has faded out.
 */
package com.obrolio.stellarascent.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/** Looping rain ambience that follows the local planet weather, quieter under cover. */
final class PlanetRainSound extends AbstractTickableSoundInstance {
	PlanetRainSound() {
		super(SoundEvents.WEATHER_RAIN, SoundSource.WEATHER, RandomSource.create());
		looping = true;
		delay = 0;
		relative = true;
		attenuation = SoundInstance.Attenuation.NONE;
		// The sound starts silent and tick eases it toward the weather level. It plays at the
		// listener with no distance falloff.
		volume = 0f;
		pitch = 1f;
	}

	/**
	 * Returning true lets the sound engine start this instance even though its volume is still
	 * zero.
	 */
	@Override
	public boolean canStartSilent() {
		return true;
	}

	@Override
	public void tick() {
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null || mc.level == null || !ClientHugeWorld.local()) {
			stop();
			return;
		}
		Vec3 eye = mc.player.getEyePosition();
		PlanetWeatherRenderer.Sample weather = PlanetWeatherRenderer.sample(eye, 1f);
		float target = 0f;
		// The target stays zero under water, in snow, or at or above cloud height. Otherwise it is
		// rain strength scaled by .65 under open sky and .12 under cover.
		if (weather != null && !mc.player.isUnderWater() && !weather.weather().snow()
				&& !(weather.local().y >= weather.weather().cloudHeight()))
			target = (float) (weather.weather().rain()
					* (PlanetWeatherRenderer.openSky(mc, eye) ? .65 : .12));
		// Each tick closes 12% of the gap. For example, volume 0 toward .65 gives .078 after one
		// tick.
		volume += (target - volume) * .12f;
		// Stopping waits for both a zero target and a volume below .002, so rain fades out instead
		// of cutting off.
		if (target == 0f && volume < .002) stop();
	}
}
