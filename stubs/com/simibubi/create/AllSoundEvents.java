// Plain stand-in for the host mod com.simibubi.create.AllSoundEvents: only what this project calls.
package com.simibubi.create;

public class AllSoundEvents {
    public static class SoundEntry {}
}
