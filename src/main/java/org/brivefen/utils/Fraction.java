/*
 * Gives float, double and BigDecimal arithmetic over loosely typed operands, and moves a result to
 * a wider type when the current type would lose it. Each operation first calls parse to turn
 * numbers or numeric text into the constant's own type, then computes in that type. It passes the
 * original operands to next() when the result overflows to infinity, underflows to zero or
 * swallows a nonzero operand: f passes to d, d to bd, and bd ends the chain. value() walks the
 * same chain to find the narrowest type whose integer and fractional limits hold a BigDecimal,
 * using the shared static bounds.
 */
package org.brivefen.utils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Arrays;
import java.util.Set;

public enum Fraction implements ObjectParser, Arithmetics {
  /**
   * bd works exactly on each operand's toString text. value() never reads its null next() or null
   * bounds, because the walk stops before any constant whose next() is null, and its range checks
   * accept every value.
   */
  bd(Utils.<Class<?>> newSet(Arrays.asList(BigDecimal.class, BigDecimal[].class)), 3) {

    @Override
    Number convert(final BigDecimal bd) {
      return bd;
    }

    @Override
    public Number value(final BigDecimal bi) {
      return bi;
    }

    @Override
    Fraction next() {
      return null;
    }

    @Override
    BigDecimal getMin() {
      return null;
    }

    @Override
    BigDecimal getMax() {
      return null;
    }

    @Override
    BigDecimal getMinFP() {
      return null;
    }

    @Override
    BigDecimal getMaxFN() {
      return null;
    }

    @Override
    boolean realValueInRange(BigDecimal bd) {
      return true;
    }

    @Override
    boolean fractionInRange(BigDecimal bd) {
      return true;
    }

    @Override
    public Object add(final Object obj1, final Object obj2) {
      // Operands go through toString, so a Double 0.1 enters as exactly 0.1 and not as its binary
      // value.
      return new BigDecimal(obj1.toString()).add(new BigDecimal(obj2.toString()));
    }

    @Override
    public Object sub(final Object obj1, final Object obj2) {
      return new BigDecimal(obj1.toString()).subtract(new BigDecimal(obj2.toString()));
    }

    @Override
    public Object mlt(final Object obj1, final Object obj2) {
      return new BigDecimal(obj1.toString()).multiply(new BigDecimal(obj2.toString()));
    }

    @Override
    public Object div(final Object obj1, final Object obj2) {
      try {
        // A quotient without an exact decimal form, such as 1/3, is rounded to DECIMAL128, and a
        // division by zero is handled below.
        return new BigDecimal(obj1.toString()).divide(new BigDecimal(obj2.toString()), MathContext.DECIMAL128);
      }
      catch (final ArithmeticException e) {
        // An exception whose message contains this text becomes an infinity signed by whether obj1
        // is below zero, so -5/0 gives negative infinity and 5/0 positive; any other
        // ArithmeticException is rethrown.
        if (e.getMessage().contains("Division by zero")) if (lth(obj1, "0")) return Double.NEGATIVE_INFINITY;
        else return Double.POSITIVE_INFINITY;
        else throw e;
      }
    }

    @Override
    public Object mod(final Object obj1, final Object obj2) {
      // The remainder takes the dividend's sign, so -7 mod 3 gives -1; a zero divisor throws
      // ArithmeticException.
      return new BigDecimal(obj1.toString()).remainder(new BigDecimal(obj2.toString()));
    }

    @Override
    public boolean lth(Object obj1, Object obj2) {
      return new BigDecimal(obj1.toString()).compareTo(new BigDecimal(obj2.toString())) < 0;
    }

    @Override
    public boolean eq(Object obj1, Object obj2) {
      // compareTo ignores scale, so 2.0 and 2.00 count as equal here, where BigDecimal.equals
      // would not.
      return new BigDecimal(obj1.toString()).compareTo(new BigDecimal(obj2.toString())) == 0;
    }
  },
  /**
   * d keeps the base bounds, the double conversion and next() returning bd, and overrides only
   * parsing and the operations.
   */
  d(Utils.<Class<?>> newSet(Arrays.asList(Double.class, double.class, Double[].class, double[].class)), 2) {

    @Override
    public Object parse(final Object obj) {
      if ("Infinity".equalsIgnoreCase(obj.toString())) return Double.POSITIVE_INFINITY;
      if ("-Infinity".equalsIgnoreCase(obj.toString())) return Double.NEGATIVE_INFINITY;
      if ("Nan".equalsIgnoreCase(obj.toString())) return Double.NaN;
      // Double values come back unchanged; anything else, such as an Integer or numeric text, goes
      // to the base parse and becomes a double through convert.
      if (types.contains(obj.getClass())) return obj;
      else return super.parse(obj);
    }

    @Override
    public Object add(final Object obj1, final Object obj2) {
      double d1 = ((Number) parse(obj1)).doubleValue();
      double d2 = ((Number) parse(obj2)).doubleValue();
      // An infinite operand is returned without looking at the other one, so +Infinity plus
      // -Infinity gives +Infinity.
      if (Double.isInfinite(d1)) return d1;
      if (Double.isInfinite(d2)) return d2;
      double objd = d1 + d2;
      // A finite sum that overflows is recomputed exactly by bd from the original operands, e.g.
      // 1e308 + 1e308 gives a BigDecimal equal to 2E308.
      if (Double.isInfinite(objd)) { return next().add(obj1, obj2); }
      // A sum equal to one operand while the other is nonzero means rounding absorbed the smaller
      // one: 1e20 + 1 equals 1e20, so bd returns 100000000000000000001.
      if ((objd == d2 && d1 != 0) || (objd == d1 && d2 != 0)) return next().add(obj1, obj2);
      return objd;
    }

    @Override
    public Object sub(final Object obj1, final Object obj2) {
      double d1 = ((Number) parse(obj1)).doubleValue();
      double d2 = ((Number) parse(obj2)).doubleValue();
      if (Double.isInfinite(d1)) return d1;
      // Subtracting an infinity flips its sign: x - (-Infinity) gives +Infinity and x - Infinity
      // gives -Infinity.
      if (Double.isInfinite(d2)) {
        if (d2 == Double.NEGATIVE_INFINITY) return Double.POSITIVE_INFINITY;
        return Double.NEGATIVE_INFINITY;
      }
      double objd = d1 - d2;
      if (Double.isInfinite(objd)) return next().sub(obj1, obj2);
      // Absorption shows here as a difference equal to -d2 or to d1, e.g. 1 - 1e20 equals -1e20
      // and goes to bd.
      if ((objd == d2 * -1 && d1 != 0) || (objd == d1 && d2 != 0)) return next().sub(obj1, obj2);
      return objd;
    }

    @Override
    public Object mlt(final Object obj1, final Object obj2) {
      double d1 = ((Number) parse(obj1)).doubleValue();
      double d2 = ((Number) parse(obj2)).doubleValue();
      if (Double.isInfinite(d1)) return d1;
      if (Double.isInfinite(d2)) return d2;
      double obj = d1 * d2;
      // Overflow to infinity, or a zero product of two nonzero factors such as 1e-200 * 1e-200, is
      // recomputed exactly by bd.
      if (Double.isInfinite(obj)) return next().mlt(obj1, obj2);
      if (obj == 0 && d1 != 0 && d2 != 0) return next().mlt(obj1, obj2);
      return obj;
    }

    @Override
    public Object div(final Object obj1, final Object obj2) {
      double d1 = ((Number) parse(obj1)).doubleValue();
      double d2 = ((Number) parse(obj2)).doubleValue();
      if (Double.isInfinite(d1)) return d1;
      if (Double.isInfinite(d2)) return 0.0;
      double obj = d1 / d2;
      // Only overflow moves to bd; division by zero keeps the double result, an infinity or NaN
      // for 0/0. Underflow to zero, e.g. 1e-300 / 1e300, also moves to bd's DECIMAL128 division.
      if (Double.isInfinite(obj) && d2 != 0) return next().div(obj1, obj2);
      if (obj == 0 && d1 != 0 && d2 != 0) return next().div(obj1, obj2);
      return obj;
    }

    @Override
    public Object mod(final Object obj1, final Object obj2) {
      String num1 = obj1.toString();
      String num2 = obj2.toString();
      // The remainder is taken on the decimal text, so 0.3 mod 0.1 gives 0.0 where double % gives
      // about 0.1. value() returns a Double if the result fits, otherwise the BigDecimal. Text
      // such as Infinity makes BigDecimal throw NumberFormatException.
      return value(new BigDecimal(num1).remainder(new BigDecimal(num2)));
    }

    @Override
    public boolean lth(Object obj1, Object obj2) {
      double d1 = ((Number) parse(obj1)).doubleValue();
      double d2 = ((Number) parse(obj2)).doubleValue();
      return d1 < d2;
    }

    @Override
    public boolean eq(Object obj1, Object obj2) {
      double d1 = ((Number) parse(obj1)).doubleValue();
      double d2 = ((Number) parse(obj2)).doubleValue();
      // A NaN operand makes this false even against itself, while 0.0 and -0.0 count as equal.
      return d1 == d2;
    }
  },
  /**
   * f narrows results to float within the float bounds and passes them to d, which may pass them
   * on to bd.
   */
  f(Utils.<Class<?>> newSet(Arrays.asList(Float.class, float.class, Float[].class, float[].class)), 1) {

    @Override
    Number convert(final BigDecimal bd) {
      return bd.floatValue();
    }

    @Override
    BigDecimal getMin() {
      return FLT_MIN;
    }

    @Override
    BigDecimal getMax() {
      return FLT_MAX;
    }

    @Override
    BigDecimal getMinFP() {
      return FLT_MIN_FRC_P;
    }

    @Override
    BigDecimal getMaxFN() {
      return FLT_MIN_FRC_N;
    }

    @Override
    Fraction next() {
      return d;
    }

    @Override
    public Object parse(final Object obj) {
      // A Double infinity has the same text, so it comes back here as a Float infinity.
      if ("Infinity".equalsIgnoreCase(obj.toString())) return Float.POSITIVE_INFINITY;
      if ("-Infinity".equalsIgnoreCase(obj.toString())) return Float.NEGATIVE_INFINITY;
      if ("Nan".equalsIgnoreCase(obj.toString())) return Float.NaN;
      if (types.contains(obj.getClass())) return obj;
      else return super.parse(obj);
    }

    @Override
    public Object add(final Object obj1, final Object obj2) {
      float f1 = ((Number) parse(obj1)).floatValue();
      float f2 = ((Number) parse(obj2)).floatValue();
      if (Float.isInfinite(f1)) return f1;
      if (Float.isInfinite(f2)) return f2;
      float obj = f1 + f2;
      if (Float.isInfinite(obj)) { return next().add(obj1, obj2); }
      // Float absorbs sooner: 16777216 + 1 rounds to 16777216, so d returns 16777217.0.
      if ((obj == f2 && f1 != 0) || (obj == f1 && f2 != 0)) return next().add(obj1, obj2);
      // parse returns the boxed float unchanged, since Float is in types.
      return parse(obj);
    }

    @Override
    public Object sub(final Object obj1, final Object obj2) {
      float f1 = ((Number) parse(obj1)).floatValue();
      float f2 = ((Number) parse(obj2)).floatValue();
      if (Float.isInfinite(f1)) return f1;
      if (Float.isInfinite(f2)) {
        if (f2 == Float.NEGATIVE_INFINITY) return Float.POSITIVE_INFINITY;
        return Float.NEGATIVE_INFINITY;
      }
      float obj = f1 - f2;
      if (Float.isInfinite(obj)) return next().sub(obj1, obj2);
      if ((obj == f2 * -1 && f1 != 0) || (obj == f1 && f2 != 0)) return next().sub(obj1, obj2);
      return parse(obj);
    }

    @Override
    public Object mlt(final Object obj1, final Object obj2) {
      float f1 = ((Number) parse(obj1)).floatValue();
      float f2 = ((Number) parse(obj2)).floatValue();
      if (Float.isInfinite(f1)) return f1;
      if (Float.isInfinite(f2)) return f2;
      float obj = f1 * f2;
      if (Float.isInfinite(obj)) return next().mlt(obj1, obj2);
      if (obj == 0 && f1 != 0 && f2 != 0) return next().mlt(obj1, obj2);
      return parse(obj);
    }

    @Override
    public Object div(final Object obj1, final Object obj2) {
      float f1 = ((Number) parse(obj1)).floatValue();
      float f2 = ((Number) parse(obj2)).floatValue();
      if (Float.isInfinite(f1)) return f1;
      // A finite value divided by an infinity gives 0.0F; division by zero keeps the float
      // infinity or NaN.
      if (Float.isInfinite(f2)) return 0.0F;
      float obj = f1 / f2;
      if (Float.isInfinite(obj) && f2 != 0) return next().div(obj1, obj2);
      if (obj == 0 && f1 != 0 && f2 != 0) return next().div(obj1, obj2);
      return parse(obj);
    }

    @Override
    public Object mod(final Object obj1, final Object obj2) {
      // The result is narrowed through f.value, so it comes back as a Float if it fits, otherwise
      // as a Double or a BigDecimal.
      return value(new BigDecimal(obj1.toString()).remainder(new BigDecimal(obj2.toString())));
    }

    @Override
    public boolean lth(Object obj1, Object obj2) {
      float f1 = ((Number) parse(obj1)).floatValue();
      float f2 = ((Number) parse(obj2)).floatValue();
      return f1 < f2;
    }

    @Override
    public boolean eq(Object obj1, Object obj2) {
      float f1 = ((Number) parse(obj1)).floatValue();
      float f2 = ((Number) parse(obj2)).floatValue();
      return f1 == f2;
    }
  };
  /**
   * Each bound is built from the limit's shortest decimal text, so FLT_MAX is 3.4028235E38. The
   * MIN pair is the negated maximum, and the FRC pair is the smallest positive subnormal (1.4E-45
   * for float) and its negation.
   */
  static final BigDecimal FLT_MAX = new BigDecimal(String.valueOf(Float.MAX_VALUE));
  static final BigDecimal FLT_MIN = new BigDecimal(String.valueOf(Float.MAX_VALUE)).multiply(new BigDecimal("-1"));
  static final BigDecimal FLT_MIN_FRC_P = new BigDecimal(String.valueOf(Float.MIN_VALUE));
  static final BigDecimal FLT_MIN_FRC_N = new BigDecimal(String.valueOf(Float.MIN_VALUE)).multiply(new BigDecimal("-1"));
  static final BigDecimal DBL_MAX = new BigDecimal(String.valueOf(Double.MAX_VALUE));
  static final BigDecimal DBL_MIN = new BigDecimal(String.valueOf(Double.MAX_VALUE)).multiply(new BigDecimal("-1"));
  static final BigDecimal DBL_MIN_FRC_P = new BigDecimal(String.valueOf(Double.MIN_VALUE));
  static final BigDecimal DBL_MIN_FRC_N = new BigDecimal(String.valueOf(Double.MIN_VALUE)).multiply(new BigDecimal("-1"));
  /**
   * Classes that parse returns untouched for this constant.
   */
  final Set<Class<?>>     types;
  /**
   * Returned by getPrecedence; it rises with width: f 1, d 2, bd 3.
   */
  final int               precedence;

  /**
   * Names match case-insensitively; null or any other name falls back to f.
   */
  public static Fraction get(final String klassName) {
    if ("float".equalsIgnoreCase(klassName)) return f;
    if ("double".equalsIgnoreCase(klassName)) return d;
    if ("bigdecimal".equalsIgnoreCase(klassName)) return bd;
    else return f;
  }

  private Fraction(final Set<Class<?>> types, int precedence) {
    this.types = types;
    this.precedence = precedence;
  }

  Number convert(final BigDecimal bd) {
    return bd.doubleValue();
  }

  @Override
  public int getPrecedence() {
    return this.precedence;
  }

  BigDecimal getMin() {
    return DBL_MIN;
  }

  BigDecimal getMax() {
    return DBL_MAX;
  }

  BigDecimal getMinFP() {
    return DBL_MIN_FRC_P;
  }

  BigDecimal getMaxFN() {
    return DBL_MIN_FRC_N;
  }

  /**
   * True when the integer part lies within getMin() and getMax() inclusive; for f, 4e38 exceeds
   * 3.4028235E38 and fails.
   */
  boolean realValueInRange(final BigDecimal bd) {
    if (bd.compareTo(BigDecimal.ZERO) == 0) return true;
    int compareToMin = getMin().compareTo(bd);
    int compareToMax = getMax().compareTo(bd);
    if (compareToMin == 0 || compareToMax == 0) return true;
    if (compareToMin == -1 && compareToMax == 1) return true;
    return false;
  }

  /**
   * False only for a nonzero fraction strictly between the negative and positive smallest
   * subnormals, so 1E-50 fails for f but passes for d.
   */
  boolean fractionInRange(final BigDecimal bd) {
    if (bd.compareTo(BigDecimal.ZERO) == 0) return true;
    int compareToMax = getMinFP().compareTo(bd);
    int compareToMin = getMaxFN().compareTo(bd);
    if (compareToMin == 0 || compareToMax == 0) return true;
    if (compareToMin == -1 && compareToMax == 1) return false;
    return true;
  }

  /**
   * Reads the object's text, so a Double 0.1 becomes exactly 0.1 before narrowing.
   */
  public Number valueObj(final Object bd) {
    return value(new BigDecimal(bd.toString()));
  }

  // Walks from this type towards wider ones and converts with the first whose
  // integer and fractional ranges both hold the value; falls back to BigDecimal.
  public Number value(final BigDecimal bd) {
    Fraction nn = null;
    // rv is the integer part truncated toward zero and fr the signed fractional rest, so -3.75
    // gives -3 and -0.75.
    BigDecimal rv = new BigDecimal(bd.toBigInteger());
    BigDecimal fr = bd.remainder(BigDecimal.ONE).stripTrailingZeros();
    // The body runs only for constants whose next() is non-null, so a walk from f tries f then d,
    // from d only d, and from bd nothing. For example, f.value(5E+40) fails the float bound, fits
    // a double and returns 5.0E40.
    for (Fraction n = this; (nn = n.next()) != null; n = nn) {
      boolean realValueInRange = n.realValueInRange(rv);
      boolean fractionInRange = n.fractionInRange(fr);
      if (realValueInRange && fractionInRange) { return n.convert(bd); }
    }
    return bd;
  }

  Fraction next() {
    // Base next(), used by d; f overrides it to return d, and bd to return null.
    return bd;
  }

  @Override
  public Object parse(final Object obj) {
    // null yields Integer 0 when Utils.NULLASZERO is set, otherwise null.
    if (obj == null) return Utils.NULLASZERO ? 0 : null;
    // Infinity and NaN text is matched before BigDecimal parsing, which rejects it, and gives
    // Double constants for any constant.
    if ("Infinity".equalsIgnoreCase(obj.toString())) return Double.POSITIVE_INFINITY;
    if ("-Infinity".equalsIgnoreCase(obj.toString())) return Double.NEGATIVE_INFINITY;
    if ("Nan".equalsIgnoreCase(obj.toString())) return Double.NaN;
    if (types.contains(obj.getClass())) return obj;
    if (CharSequence.class.isAssignableFrom(obj.getClass())) {
      if ("null".equalsIgnoreCase(obj.toString())) return Utils.NULLASZERO ? 0 : null;
    }
    // Any other input goes through its decimal text; non-numeric text makes BigDecimal throw
    // NumberFormatException.
    return convert(new BigDecimal(obj.toString()));
  }

  @Override
  public Object pow(final Object obj1, final Object obj2) {
    // The exponent is truncated to an int, e.g. 2.7 becomes 2. BigDecimal.pow throws
    // ArithmeticException for negative exponents. value() widens a result that does not fit
    // this type.
    return value(new BigDecimal(obj1.toString()).pow(new BigDecimal(obj2.toString()).intValue()));
  }

  @Override
  public boolean isFraction() {
    return true;
  }
}
