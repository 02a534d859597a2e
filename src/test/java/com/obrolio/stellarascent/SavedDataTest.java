package com.obrolio.stellarascent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obrolio.stellarascent.world.StellarBeaconSavedData;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** Beacon data written to NBT and read back (job 25), and the legacy rules of its loader. */
class SavedDataTest {
    @Test
    void beaconsRoundTripThroughNbt() {
        StellarBeaconSavedData data = new StellarBeaconSavedData();
        UUID id = UUID.randomUUID();
        data.put(new StellarBeaconSavedData.Entry(id, "Home", "minecraft:overworld", 2, null, 1.5, 64.0, -3.0, 0xff0000));
        data.surfacePoint(id, new Vector3d(10.0, 20.0, 30.0));
        CompoundTag tag = data.save(new CompoundTag(), null);

        StellarBeaconSavedData loaded = StellarBeaconSavedData.load(tag);
        assertEquals(data.active(), loaded.active());
        assertEquals(new Vector3d(10.0, 20.0, 30.0), loaded.surfacePoint(id));
    }

    @Test
    void legacyDataLoadsInactiveUnderTheNewDefaultName() {
        CompoundTag row = new CompoundTag();
        UUID id = UUID.randomUUID();
        row.putUUID("Id", id);
        row.putString("Name", "Stellar Beacon");
        row.putBoolean("Active", true);
        ListTag list = new ListTag();
        list.add(row);
        list.add(new CompoundTag());
        CompoundTag tag = new CompoundTag();
        tag.put("Beacons", list);

        StellarBeaconSavedData loaded = StellarBeaconSavedData.load(tag);
        assertTrue(loaded.active().isEmpty());
        assertEquals("Astral Beacon", loaded.entry(id).name());
        assertFalse(loaded.entry(id).active());
        assertEquals(0x35d8ff, loaded.entry(id).color());
        assertFalse(loaded.rename(UUID.randomUUID(), "Absent"));
    }
}
