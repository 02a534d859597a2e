/*
 * Exposes whether a section holds its current mesh, and how many mesh completions it has counted.
 */
package com.obrolio.stellarascent.client;

public interface NativeSectionReadiness {
	boolean stellarAscent$currentMesh();

	long stellarAscent$meshCompletions();
}
