package com.obrolio.stellarascent.world.huge;

/** Per-body flag marking a body as a planet corpse. */
public interface NativeCorpseBody {
	/**
	 * Returns whether this body is flagged as a planet corpse.
	 */
	boolean stellarAscent$planetCorpse();

	void stellarAscent$planetCorpse(boolean planetCorpse);
}
