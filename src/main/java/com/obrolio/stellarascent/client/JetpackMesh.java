package com.obrolio.stellarascent.client;

import java.util.ArrayList;
import java.util.List;

/**
 * The worn Space Jetpack on the back of the body part, in model pixels (back is +z, y grows
 * downward). Each surface row is x0, y0, z0, x1, y1, z1 of its box, the face axis (0 x, 1 y,
 * 2 z), the face sign (1 for the positive side) and the material cell of the 4x4 atlas; cells 1
 * and 12 take the dye, and cell -1 is the status light that EquipmentArmorModel resolves.
 */
final class JetpackMesh {
    /** Boxes: x0, y0, z0, x1, y1, z1, cell. */
    private static final float[][] BOXES = {
            {-4.5F, 0.5F, 3.0F, 4.5F, 10.5F, 4.0F, 1},   // back plate and harness
            {-4.0F, 0.0F, 4.0F, -0.5F, 11.0F, 7.5F, 12}, // left air tank
            {0.5F, 0.0F, 4.0F, 4.0F, 11.0F, 7.5F, 12},   // right air tank
            {-3.5F, -1.0F, 4.5F, -1.0F, 0.0F, 7.0F, 2},  // left valve cap
            {1.0F, -1.0F, 4.5F, 3.5F, 0.0F, 7.0F, 2},    // right valve cap
            {-3.5F, 11.0F, 4.5F, -1.0F, 13.0F, 7.0F, 3}, // left nozzle
            {1.0F, 11.0F, 4.5F, 3.5F, 13.0F, 7.0F, 3},   // right nozzle
            {-0.5F, 2.0F, 4.0F, 0.5F, 5.0F, 5.0F, -1},   // status light between the tanks
    };

    /** Every face of every box, one row each. */
    static final float[][] SURFACES = surfaces();

    /**
     * Six rows per box, one for each axis and sign, so SURFACES holds 8 × 6 = 48 rows in box
     * order.
     */
    private static float[][] surfaces() {
        List<float[]> out = new ArrayList<>();
        // Sign 0 is the negative face. Index 8 carries the box's cell unchanged, so every face of
        // the status light keeps -1.
        for (float[] b : BOXES)
            for (int axis = 0; axis < 3; axis++)
                for (int sign = 0; sign < 2; sign++)
                    out.add(new float[] {b[0], b[1], b[2], b[3], b[4], b[5], axis, sign, b[6]});
        return out.toArray(new float[0][]);
    }

    private JetpackMesh() {}
}
