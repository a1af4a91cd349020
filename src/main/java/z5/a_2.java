package z5;

import kotlin.SinceKotlin;
import kotlin.internal.InlineOnly;

/**
 * Operands are widened to int with sign extension, and the cast keeps only the low 8 or 16 bits.
 */
public final class a_2 {
    /**
     * Performs a bitwise AND operation between the two values.
     */
    @InlineOnly
    @SinceKotlin(version = "1.1")
    public static final byte a(byte b, byte b1) {
        // For (byte)-1 and (byte)0x0F, the int result is 0x0F, so the result is 15.
        return (byte) (b & b1);
    }

    /**
     * Performs a bitwise AND operation between the two values.
     */
    @InlineOnly
    @SinceKotlin(version = "1.1")
    public static final short b(short s, short s1) {
        return (short) (s & s1);
    }

    /**
     * Inverts the bits.
     */
    @InlineOnly
    @SinceKotlin(version = "1.1")
    public static final byte c(byte b) {
        // For 0x0F, the int result is 0xFFFFFFF0, which truncates to (byte)0xF0 = -16.
        return (byte) ~b;
    }

    /**
     * Inverts the bits.
     */
    @InlineOnly
    @SinceKotlin(version = "1.1")
    public static final short d(short s) {
        // For (short)0, the result is (short)0xFFFF = -1.
        return (short) ~s;
    }

    /**
     * Performs a bitwise OR operation between the two values.
     */
    @InlineOnly
    @SinceKotlin(version = "1.1")
    public static final byte e(byte b, byte b1) {
        return (byte) (b | b1);
    }

    /**
     * Performs a bitwise OR operation between the two values.
     */
    @InlineOnly
    @SinceKotlin(version = "1.1")
    public static final short f(short s, short s1) {
        return (short) (s | s1);
    }

    /**
     * Performs a bitwise XOR operation between the two values.
     */
    @InlineOnly
    @SinceKotlin(version = "1.1")
    public static final byte g(byte b, byte b1) {
        return (byte) (b ^ b1);
    }

    /**
     * Performs a bitwise XOR operation between the two values.
     */
    @InlineOnly
    @SinceKotlin(version = "1.1")
    public static final short h(short s, short s1) {
        // Sign-extended upper bits cancel out or are dropped, so the result equals a plain 16-bit
        // XOR.
        return (short) (s ^ s1);
    }
}
