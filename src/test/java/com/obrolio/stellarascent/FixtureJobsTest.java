package com.obrolio.stellarascent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A validation fixture of the mod, turned on by its system properties, run over the ticks of the start. */
class FixtureJobsTest {
    @Test
    void theRespawnPlanetFixturePassesOnTheStart() throws Exception {
        String out = Launch.run(List.of("-Dstellarascent.respawnPlanetValidation=true", "-Dstellarascent.hugeGameplayValidation=true"),
                Collections.nCopies(1000, "").toArray(String[]::new));
        assertTrue(out.contains("RESPAWN PLANET VALIDATION PASSED"), () -> "the fixture did not pass:\n" + out);
    }

    @Test
    void theGameplayFixtureLeavesAsterTurningOnceInItsDay(@TempDir Path world) throws Exception {
        Launch.run(List.of("-Dstellarascent.hugeGameplayValidation=true"), world, Collections.nCopies(100, "").toArray(String[]::new));
        // The dynamics check kicks the planet and undoes it: Aster's saved spin is still one turn in 72,000 ticks (3600 s).
        CompoundTag spin = NbtIo.readCompressed(world.resolve("data/stellar_huge_dynamics_v1.dat"), NbtAccounter.unlimitedHeap())
                .getCompound("data").getList("Spins", 10).getCompound(0);
        assertEquals(2 * Math.PI / 3600, new Vector3d(spin.getDouble("WX"), spin.getDouble("WY"), spin.getDouble("WZ")).length(), 1e-12);
    }
}
