package com.obrolio.stellarascent.universe;

/**
 * A body ID paired with its distance.
 */
record Nearby(int id, double distance) {}
