// Plain stand-in for Mojang's com.mojang.blaze3d.shaders.Uniform: only what this project calls.
package com.mojang.blaze3d.shaders;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Keeps the values set on it; nothing is sent to a GPU. */
public class Uniform {
    private final String name;
    private final IntBuffer intValues = IntBuffer.allocate(4);
    private final FloatBuffer floatValues = FloatBuffer.allocate(16);
    private boolean dirty;

    public Uniform(String name) { this.name = name; }

    public String getName() { return name; }
    public IntBuffer getIntBuffer() { return intValues; }
    public FloatBuffer getFloatBuffer() { return floatValues; }

    public void set(float x) { floats(x); }
    public void set(float x, float y) { floats(x, y); }
    public void set(float x, float y, float z) { floats(x, y, z); }
    public void set(float x, float y, float z, float w) { floats(x, y, z, w); }
    public void set(float[] values) { floats(values); }
    public void set(int x) { intValues.put(0, x); dirty = true; }
    public void set(Vector3f v) { floats(v.x, v.y, v.z); }
    public void set(Matrix4f m) { floats(m.get(new float[16])); }

    /** Nothing is sent to a GPU; the values are marked as sent. */
    public void upload() { dirty = false; }

    private void floats(float... values) { floatValues.put(0, values); dirty = true; }
}
