/*
 * Writes cruise frames, cosmic positions and galaxy addresses to a binary stream and reads them
 * back in the same field order. Big integers are stored as a length-prefixed minimal
 * two's-complement byte array. Decimals are stored as an int scale followed by their unscaled
 * integer. Byte lengths and scales are capped at 4096 on both write and read. Readers wrap
 * constructor validation failures in IOException, so callers handle bad input as a single failure
 * type.
 */
package com.obrolio.stellarascent.universe.coordinates;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.UUID;

public final class CruiseAddressCodec {
    private static final int VERSION = 1;
    private static final int MAX_INTEGER_BYTES = 4096;
    private static final int MAX_SCALE = 4096;

    public static void writeFrame(DataOutput out, CruiseFrame frame) throws IOException {
        // Layout: version byte, UUID as two longs, revision, position, then the three velocity
        // components.
        out.writeByte(VERSION);
        out.writeLong(frame.id().getMostSignificantBits());
        out.writeLong(frame.id().getLeastSignificantBits());
        out.writeLong(frame.revision());
        writePosition(out, frame.origin());
        decimal(out, frame.bulkVelocity().x());
        decimal(out, frame.bulkVelocity().y());
        decimal(out, frame.bulkVelocity().z());
    }

    public static CruiseFrame readFrame(DataInput in) throws IOException {
        if (in.readUnsignedByte() != VERSION) throw new IOException("Unsupported cruise frame version");
        try {
            // Java evaluates arguments left to right, which keeps these reads in the order
            // writeFrame wrote the fields.
            return new CruiseFrame(
                    new UUID(in.readLong(), in.readLong()), in.readLong(), readPosition(in),
                    new CruiseFrame.Velocity(decimal(in), decimal(in), decimal(in)));
        } catch (IllegalArgumentException invalid) {
            throw new IOException("Invalid cruise frame", invalid);
        }
    }

    public static void writePosition(DataOutput out, CosmicPosition position) throws IOException {
        for (CosmicPosition.Axis axis : new CosmicPosition.Axis[]{position.x(), position.y(), position.z()}) {
            integer(out, axis.region()); out.writeDouble(axis.offset());
        }
    }

    public static CosmicPosition readPosition(DataInput in) throws IOException {
        try {
            return new CosmicPosition(axis(in), axis(in), axis(in));
        } catch (IllegalArgumentException invalid) {
            throw new IOException("Invalid cosmic offset", invalid);
        }
    }

    public static void writeGalaxy(DataOutput out, GalaxyAddress address) throws IOException {
        integer(out, address.x()); integer(out, address.y()); integer(out, address.z());
    }

    public static GalaxyAddress readGalaxy(DataInput in) throws IOException {
        return new GalaxyAddress(integer(in), integer(in), integer(in));
    }

    private static CosmicPosition.Axis axis(DataInput in) throws IOException {
        return new CosmicPosition.Axis(integer(in), in.readDouble());
    }

    private static void integer(DataOutput out, BigInteger number) throws IOException {
        byte[] bytes = number.toByteArray();
        if (bytes.length > MAX_INTEGER_BYTES) throw new IOException("Address encoding budget exceeded");
        out.writeInt(bytes.length); out.write(bytes);
    }

    private static BigInteger integer(DataInput in) throws IOException {
        int length = in.readInt();
        // A length of at least 1 matches toByteArray, which never returns an empty array. The cap
        // limits the allocation before any bytes are read.
        if (length < 1 || length > MAX_INTEGER_BYTES) throw new IOException("Invalid address length");
        byte[] bytes = new byte[length]; in.readFully(bytes);
        BigInteger value = new BigInteger(bytes);
        // Only the minimal encoding is accepted. For example, bytes 00 01 decode to 1 but
        // re-encode as 01 and are rejected, so each value has exactly one byte form.
        if (!Arrays.equals(bytes, value.toByteArray()))
            throw new IOException("Noncanonical address encoding");
        return value;
    }

    private static void decimal(DataOutput out, BigDecimal value) throws IOException {
        if (value.scale() < -MAX_SCALE || value.scale() > MAX_SCALE)
            throw new IOException("Velocity encoding budget exceeded");
        // A value of 1.25 is written as scale 2 followed by the unscaled integer 125.
        out.writeInt(value.scale()); integer(out, value.unscaledValue());
    }

    private static BigDecimal decimal(DataInput in) throws IOException {
        int scale = in.readInt();
        if (scale < -MAX_SCALE || scale > MAX_SCALE) throw new IOException("Invalid velocity scale");
        return new BigDecimal(integer(in), scale);
    }

    private CruiseAddressCodec() {}
}
