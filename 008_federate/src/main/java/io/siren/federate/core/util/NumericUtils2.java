/*
 * Small integer helpers for scaled products and for rounding down to multiples of 32, 4 or 2.
 */
package io.siren.federate.core.util;

public class NumericUtils2
{

  private NumericUtils2()
  {

  }

  public static long ceilScale(final long left, final long right, final double scale)
  {
    // If left times right overflows a long, ArithmeticException is thrown; 3, 5 and 2.0 give
    // ceil(7.5) = 8.
    return (long) Math.ceil((double) Math.multiplyExact(left, right) / scale);
  }

  public static int roundDownTo32(final int input)
  {
    return input & ~0x1F;
  }

  public static int roundDownTo4(final int input)
  {
    return input & ~0x3;
  }

  public static int roundDownTo2(final int input)
  {
    return input & ~0x1;
  }

}
