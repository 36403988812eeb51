package io.siren.federate.core.support;

public class MathUtils {

    private MathUtils() {
    }

    /**
     * Multiplies left by right (throwing on overflow, like Math.multiplyExact) and divides the product by divisor,
     * rounding up.
     */
    public static long multiplyThenDivideCeil(long left, long right, double divisor) {
        // The product is exact, but the division is in double, so very large products lose
        // precision. 10 * 3 / 4.0 = 7.5 rounds to 8. A divisor of 0 gives Infinity, cast to
        // Long.MAX_VALUE.
        return (long) Math.ceil(Math.multiplyExact(left, right) / divisor);
    }

    /**
     * Round the given input down to the largest multiple of 32 that is not greater than input. If input is a multiple of 32, then
     * returns input.
     *
     * <pre>
     *     RoundDownTo32(127) = 96
     * </pre>
     */
    public static int roundDownTo32(int input) {
        return input & 0xffffffe0;
    }

    /**
     * Round the given input down to the largest multiple of 4 that is not greater than input. If input is a multiple of 4, then
     * returns input.
     *
     * <pre>
     *     RoundDownTo4(11) = 8
     * </pre>
     */
    public static int roundDownTo4(int input) {
        // Masking rounds toward negative infinity, so negative inputs move away from zero:
        // roundDownTo4(-5) = -8.
        return input & 0xfffffffc;
    }

    /**
     * Round the given input down to the largest multiple of 2 that is not greater than input. If input is a multiple of 2, then
     * returns input.
     *
     * <pre>
     *     RoundDownTo2(11) = 10
     * </pre>
     */
    public static int roundDownTo2(int input) {
        return input & 0xfffffffe;
    }

}
