/*
 * Caches integer heights per (x, z, type) in a fixed-size direct-mapped table. sample hashes the
 * coordinates and type to a single slot. On an exact match it returns the stored value; otherwise
 * it asks the Sampler and overwrites that slot. A collision evicts the earlier entry, so size
 * counts occupied slots and never exceeds capacity, while hits counts exact reuses. The two static
 * reflection checks accept a class only if it is the expected class itself, or an anonymous class
 * in a given enclosing class whose declared methods all carry the permitted names.
 */
package com.obrolio.stellarascent.world.huge;

import java.lang.reflect.Method;
import java.util.Arrays;

final class StructureHeightMemo {
  interface Sampler {
    int height(int x, int z, int type);
  }

  private final long[] keys;
  private final int[] types;
  private final int[] values;
  private final int mask;
  private int size;
  private long hits;

  StructureHeightMemo(int capacity) {
    // Capacity must be a power of two from 1 to 2048 so that capacity - 1 is an all-ones bit mask
    // for slot selection; 2048 gives mask 0x7FF.
    if (capacity < 1 || Integer.bitCount(capacity) != 1 || capacity > 2048) {
      throw new IllegalArgumentException("Height memo capacity");
    }
    keys = new long[capacity];
    types = new int[capacity];
    values = new int[capacity];
    // -1 marks an empty slot, and sample rejects negative types, so a stored entry can never look
    // empty.
    Arrays.fill(types, -1);
    mask = capacity - 1;
  }

  int sample(int x, int z, int type, Sampler source) {
    if (type < 0) throw new IllegalArgumentException("Heightmap type");

    // x fills the low 32 bits as unsigned and z the high 32 bits, so x = -1, z = 0 packs to
    // 0x00000000FFFFFFFF without sign bits spilling into z's half.
    long key = Integer.toUnsignedLong(x) | ((long) z << 32);
    // Type enters as type + 1 so that type 0 still changes the hash; the shift-and-multiply rounds
    // then spread all bits before the low bits are masked into a slot.
    long hash = key ^ ((long) type + 1L) * 0x9E3779B97F4A7C15L;
    hash = (hash ^ (hash >>> 33)) * 0xff51afd7ed558ccdL;
    hash = (hash ^ (hash >>> 33)) * 0xc4ceb9fe1a85ec53L;
    int slot = (int) (hash ^ (hash >>> 33)) & this.mask;

    // Both type and full key must match, because different inputs can map to the same slot.
    if (types[slot] == type && keys[slot] == key) {
      ++hits;
      return values[slot];
    }

    // If the sampler throws, the slot is left as it was.
    int value = source.height(x, z, type);
    // size grows only when an empty slot is first filled; evicting a colliding entry leaves it
    // unchanged.
    if (types[slot] == -1) ++size;
    keys[slot] = key;
    types[slot] = type;
    values[slot] = value;
    return value;
  }

  int size() {
    return size;
  }

  long hits() {
    return hits;
  }

  /**
   * Accepts the native noise class itself, or an anonymous subclass declared in the source owner
   * that declares no methods other than createState.
   */
  static boolean noiseClass(Class<?> actual, Class<?> nativeNoise, Class<?> sourceOwner) {
    if (actual == nativeNoise) return true;
    if (actual.getSuperclass() != nativeNoise
        || !actual.isAnonymousClass()
        || actual.getEnclosingClass() != sourceOwner) return false;
    for (Method method : actual.getDeclaredMethods())
      if (!method.getName().equals("createState")) return false;
    return true;
  }

  static boolean fixedHeightClass(Class<?> actual, Class<?> nativeOwner) {
    if (!actual.isAnonymousClass() || actual.getEnclosingClass() != nativeOwner) return false;
    for (Method method : actual.getDeclaredMethods())
      if (!method.getName().equals("getHeight") && !method.getName().equals("getMinBuildHeight")) {
        return false;
      }
    return true;
  }
}
