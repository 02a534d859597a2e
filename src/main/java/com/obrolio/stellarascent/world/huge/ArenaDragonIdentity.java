package com.obrolio.stellarascent.world.huge;

/**
 * Arena tag carried by an entity.
 */
public interface ArenaDragonIdentity {
    /**
     * Returns the arena tag stored on the entity.
     */
    String stellarAscent$arena();
    /**
     * Sets the arena tag stored on the entity.
     */
    void stellarAscent$arena(String arena);
}
