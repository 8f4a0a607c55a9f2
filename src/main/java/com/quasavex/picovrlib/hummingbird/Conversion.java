package com.quasavex.picovrlib.hummingbird;

/**
 * Little-endian 16-bit helpers for the OAD header and block packets.
 */
public class Conversion {

    /**
     * Both bytes are masked, so {0x01, 0xFF} gives 0x01FF (511), not a negative value.
     */
    public static long buildUint16(byte hi, byte lo) {
        return ((hi & 0xFF) << 8) | (lo & 0xFF);
    }

    public static byte loUint16(long v) {
        return (byte) (v & 0xFF);
    }

    public static byte hiUint16(long v) {
        return (byte) ((v >> 8) & 0xFF);
    }
}
