package com.obrolio.stellarascent.physics;

/** Hook that refreshes a creative thruster force immediately. */
public interface ImmediateThrusterForce {
	/**
	 * The name carries a prefix so it can be used as a mixin interface method.
	 */
	void stellarAscent$refreshCreativeForce();
}
