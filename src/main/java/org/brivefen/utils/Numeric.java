/*
 * Integer arithmetic over four widths, ordered short, int, long and BigInteger. Each width lists
 * the classes it accepts as already its own and has a rank. Operands first pass through parse,
 * which turns nulls, text and other numbers into that width, and each operation then works at that
 * width. Results of add, sub and mlt that outgrow a width come back wider: short returns an int,
 * int returns a long, and the shared long version recomputes in BigInteger. value climbs the chain
 * given by next until some range holds the number, using the per-width hooks getMin, getMax and
 * convert.
 */
package org.brivefen.utils;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public enum  Numeric implements ObjectParser, Arithmetics{
    /**
     * Arbitrary-precision width at the top of the chain. It has no bounds and no next, so its
     * value returns the argument unchanged, and each operation rebuilds both operands from
     * toString. The l constant that follows has no body and runs entirely on the enum's shared
     * methods, with long bounds and bi as its next width.
     */
    bi(Utils.newSet(Arrays.asList(BigInteger.class, BigInteger[].class)),4){
        @Override BigInteger getMin(){ return null; }
        @Override BigInteger getMax(){ return null; }
        public Number value(BigInteger bi){ return bi; }
        @Override Number convert(BigInteger bi) { return bi; }
        @Override Numeric next() { return null; }
        // Either operand may be anything whose toString is an integer literal.
        @Override
        public Object add(Object obj1, Object obj2) {
            return (new BigInteger(obj1.toString())).add(new BigInteger(obj2.toString()));
        }
        @Override
        public Object sub(Object obj1, Object obj2) {
            return (new BigInteger(obj1.toString())).subtract(new BigInteger(obj2.toString()));
        }
        @Override
        public Object mlt(Object obj1, Object obj2) {
            return (new BigInteger(obj1.toString())).multiply(new BigInteger(obj2.toString()));
        }
        @Override
        public Object div(Object obj1, Object obj2) {
            // BigInteger.divide truncates toward zero and throws ArithmeticException on a zero
            // divisor.
            return (new BigInteger(obj1.toString())).divide(new BigInteger(obj2.toString()));
        }
        @Override
        public Object mod(Object obj1, Object obj2) {
            // Unlike remainder, BigInteger.mod gives a non-negative result and throws
            // ArithmeticException when the modulus is zero or negative; e.g. -7 mod 3 is 2.
            return (new BigInteger(obj1.toString())).mod(new BigInteger(obj2.toString()));
        }

        @Override
        public boolean lth(Object obj1, Object obj2) {
            return new BigInteger(obj1.toString()).compareTo(new BigInteger(obj2.toString()))<0;
        }
        @Override
        public boolean eq(Object obj1, Object obj2) {
            return new BigInteger(obj1.toString()).compareTo(new BigInteger(obj2.toString()))==0;
        }
        // Only this width maps to Fraction.bd; the others inherit Fraction.f.
        @Override
        Fraction typeCast(){ return Fraction.bd; }
    }, l(Utils.newSet(Arrays.asList(Long.class, long.class, Long[].class, long[].class)), 3),
    /**
     * Int width, widening to l. Operands are parsed to int first, so a Long or text outside int
     * range has already been narrowed by intValue before the exact operation runs.
     */
    i(new HashSet<>(Arrays.asList(Integer.class, int.class, Integer[].class, int[].class)), 2){
        @Override BigInteger getMin(){ return INT_MIN; }
        @Override BigInteger getMax(){ return INT_MAX; }
        @Override Number convert(BigInteger bi) { return bi.intValue(); }
        @Override Numeric next() { return l; }
        @Override
        public Object add(Object obj1, Object obj2) {
            try {
                // Example: 2147483647 + 1 makes addExact throw, and the catch returns the Long
                // 2147483648.
                return Math.addExact(((Number) parse(obj1)).intValue(), ((Number) parse(obj2)).intValue());
            }catch (ArithmeticException e){
                return ((Number)parse(obj1)).longValue()+((Number)parse(obj2)).longValue();
            }
        }
        @Override
        public Object sub(Object obj1, Object obj2) {
            try {
                return Math.subtractExact(((Number) parse(obj1)).intValue(), ((Number) parse(obj2)).intValue());
            }catch (ArithmeticException e){
                return ((Number)parse(obj1)).longValue()-((Number)parse(obj2)).longValue();
            }
        }
        @Override
        public Object mlt(Object obj1, Object obj2) {
            try {
                return Math.multiplyExact(((Number) parse(obj1)).intValue(), ((Number) parse(obj2)).intValue());
            }catch (ArithmeticException e){
                return ((Number)parse(obj1)).longValue()*((Number)parse(obj2)).longValue();
            }
        }
        @Override
        public Object div(Object obj1, Object obj2) {
            // Int division truncates toward zero and throws ArithmeticException on a zero divisor.
            // The quotient is already an Integer, so parse returns it unchanged.
            return parse(((Number) parse(obj1)).intValue() / ((Number) parse(obj2)).intValue());
        }
        @Override
        public Object mod(Object obj1, Object obj2) {
            return parse(((Number) parse(obj1)).intValue() % ((Number) parse(obj2)).intValue());
        }
        @Override
        public boolean lth(Object obj1, Object obj2) {
            return  ((Number) parse(obj1)).intValue()<(((Number) parse(obj2)).intValue());
        }
        @Override
        public boolean eq(Object obj1, Object obj2) {
            return  ((Number) parse(obj1)).intValue()==(((Number) parse(obj2)).intValue());
        }
    }, s(Utils.newSet(Arrays.asList(Short.class, short.class, Short[].class, short[].class,
    Byte.class, byte.class, Byte[].class, byte[].class,
    Character.class, char.class, Character[].class, char[].class)), 1){
        // Short width, widening to i. Its accepted set also holds bytes and chars, so a Byte
        // passes parse untouched, while a Character is first turned into its char code.
        @Override BigInteger getMin(){ return SHRT_MIN; }
        @Override BigInteger getMax(){ return SHRT_MAX; }
        @Override Number convert(BigInteger bi) { return bi.shortValue(); }
        @Override Numeric next() { return i; }
        @Override
        public Object add(Object obj1, Object obj2) {
            // The sum is taken in int so it cannot overflow. E.g. 100 + 20 fits, and parse turns
            // the Integer 120 into a Short. 30000 + 10000 = 40000 is outside short range and comes
            // back as the Integer 40000.
            int obj = ((Number) parse(obj1)).intValue() + ((Number) parse(obj2)).intValue();
            if(obj<=Short.MAX_VALUE && obj>=Short.MIN_VALUE )
                return parse(obj);
            else
                return obj;
        }
        @Override
        public Object sub(Object obj1, Object obj2) {
            int obj =  ((Number) parse(obj1)).intValue() - ((Number) parse(obj2)).intValue();
            if(obj<=Short.MAX_VALUE && obj>=Short.MIN_VALUE)
                return parse(obj);
            else
                return obj;
        }
        @Override
        public Object mlt(Object obj1, Object obj2) {
            // Parsed operands are at most 32768 in size, so the int product stays within 2^30 and
            // cannot overflow before the range check.
            int obj = ((Number) parse(obj1)).intValue() * ((Number) parse(obj2)).intValue();
            if(obj<=Short.MAX_VALUE && obj>=Short.MIN_VALUE)
                return parse(obj);
            else
                return obj;
        }
        @Override
        public Object div(Object obj1, Object obj2) {
            // The shorts are promoted to int for the division, and parse narrows the int quotient
            // back to a Short. A zero divisor throws ArithmeticException.
            return parse(((Number) parse(obj1)).shortValue() / ((Number) parse(obj2)).shortValue());
        }
        @Override
        public Object mod(Object obj1, Object obj2) {
            return parse(((Number) parse(obj1)).shortValue() % ((Number) parse(obj2)).shortValue());
        }
        @Override
        public boolean lth(Object obj1, Object obj2) {
            return  ((Number) parse(obj1)).shortValue()<(((Number) parse(obj2)).shortValue());
        }
        @Override
        public boolean eq(Object obj1, Object obj2) {
            return  ((Number) parse(obj1)).shortValue()==(((Number) parse(obj2)).shortValue());
        }
    };
    
    /**
     * Bounds built from the primitive limits for the range checks in value; each bounded width's
     * getMin and getMax return one pair of these.
     */
    final static BigInteger SHRT_MAX =  new BigInteger(String.valueOf(Short.MAX_VALUE)),
            SHRT_MIN =  new BigInteger(String.valueOf(Short.MIN_VALUE)),
            INT_MAX = new BigInteger(String.valueOf(Integer.MAX_VALUE)),
            INT_MIN =  new BigInteger(String.valueOf(Integer.MIN_VALUE)),

            LNG_MAX = new BigInteger(String.valueOf(Long.MAX_VALUE)),
            LNG_MIN =  new BigInteger(String.valueOf(Long.MIN_VALUE));

    /**
     * Classes that parse accepts as already of this width and returns as they are.
     */
    final Set<Class<?>> types;
    /**
     * Rank from 1 for s up to 4 for bi, rising with width, exposed through getPrecedence.
     */
    final int precedence;
    /**
     * Shared narrowing hook used by parse and value. As written it serves l, while s and i
     * override it with shortValue and intValue.
     */
    Number convert(BigInteger bi) { return bi.longValue(); }
    /**
     * Matches names case-insensitively: short, int or integer, long, bigint or biginteger.
     * Anything else, null included, falls back to s.
     */
    public static Numeric get(final String klassName) {
        if("short".equalsIgnoreCase(klassName)){
            return s;
        }else if("int".equalsIgnoreCase(klassName)||"integer".equalsIgnoreCase(klassName)){
            return i;
        }else if("long".equalsIgnoreCase(klassName)){
            return l;
        }else if("bigint".equalsIgnoreCase(klassName)||"biginteger".equalsIgnoreCase(klassName)) {return bi;
        }else
            return s;
    }
    private Numeric(Set<Class<?>> types, int precedence){
        this.types = types;
        this.precedence = precedence;
    }
    /**
     * Reads the number from toString, so a Long, an Integer or numeric text all work; text with a
     * decimal point throws NumberFormatException.
     */
    public Number valueObj(Object obj){
        return this.value(new BigInteger(obj.toString()));
    }
    // Walks up the widening chain and converts to the first type whose range holds the value.
    public Number value(BigInteger bi){
        Numeric nn = null;
        Numeric n = this;
        // The loop stops before it reaches bi, whose next is null. When no bounded width holds the
        // number, the BigInteger is returned as given. Example: s.value(40000) fails the short
        // range, moves to i and returns the Integer 40000.
        while((nn = n.next())!=null){
            BigInteger min = n.getMin();
            int compareToMin = min.compareTo(bi);
            int compareToMax = n.getMax().compareTo(bi);
            // A value equal to either bound fits. BigInteger.compareTo yields -1, 0 or 1, so the
            // next test means min < bi < max.
            if(compareToMin==0 || compareToMax == 0)
                return n.convert(bi);
            if(compareToMin==-1 && compareToMax==1)
                return n.convert(bi);
            n= nn;
        }
        return bi;
    }
    @Override public int getPrecedence(){ return precedence; }
    /**
     * These defaults are the l width's bounds, with bi as the next width.
     */
    BigInteger getMin(){ return LNG_MIN; }
    BigInteger getMax(){ return LNG_MAX; }
    Numeric next(){ return bi; }
    /**
     * Null and the text "null" give 0 or null per Utils.NULLASZERO. Values already of this type
     * pass through unchanged. Anything else goes through toString, so text like "1.5" throws
     * NumberFormatException, and an out-of-range value is narrowed by convert. A Character counts
     * as its char code.
     */
    public  Object parse(final Object obj){
        if(obj==null)
            return Utils.NULLASZERO?0:null;
        // Checked before the type set so that a Character, which s lists as its own, still becomes
        // a number rather than passing through.
        if(obj instanceof Character)
            return this.convert(BigInteger.valueOf((Character) obj));
        if(types.contains(obj.getClass()))
            return obj;
        if(CharSequence.class.isAssignableFrom(obj.getClass()) && "null".equalsIgnoreCase(obj.toString()))
            return Utils.NULLASZERO?0:null;
        return this.convert(new BigInteger(obj.toString()));
    }
    Fraction typeCast(){ return Fraction.f; }
    @Override public boolean isFraction() {return false; }

    @Override public Object add(Object obj1, Object obj2) {
        // Used by l. On overflow the exact long operation throws, and the catch redoes the
        // operation in BigInteger from the operands' text. E.g. Long.MAX_VALUE + 1 comes back from
        // value as the BigInteger 9223372036854775808.
        try{return Math.addExact(((Number)parse(obj1)).longValue(),((Number)parse(obj2)).longValue());
        }catch (ArithmeticException e){
            return this.value((new BigInteger(obj1.toString())).add(new BigInteger(obj2.toString())));
        }
    }
    @Override public Object sub(Object obj1, Object obj2) {
        try{return Math.subtractExact(((Number)parse(obj1)).longValue(),((Number)parse(obj2)).longValue());
        }catch (ArithmeticException e){
            return this.value((new BigInteger(obj1.toString())).subtract(new BigInteger(obj2.toString())));
        }
    }
    @Override public Object mlt(Object obj1, Object obj2) {
        try{return Math.multiplyExact(((Number)parse(obj1)).longValue(),((Number)parse(obj2)).longValue());
        }catch (ArithmeticException e){
            return this.value((new BigInteger(obj1.toString())).multiply(new BigInteger(obj2.toString())));
        }
    }
    @Override
    public Object div(Object obj1, Object obj2) {
        // Long division truncates toward zero and throws ArithmeticException when the divisor is
        // 0; the Long quotient then passes parse unchanged.
        return parse(((Number)parse(obj1)).longValue()/((Number)parse(obj2)).longValue());
    }
    @Override
    public Object mod(Object obj1, Object obj2) {
        return parse(((Number)parse(obj1)).longValue()%((Number)parse(obj2)).longValue());
    }
    @Override public Object pow(Object obj1, Object obj2) {
        // The exponent is taken as an int, and a negative one makes BigInteger.pow throw
        // ArithmeticException. value() widens a result that does not fit this type.
        return this.value((new BigInteger(obj1.toString())).pow((new BigInteger(obj2.toString()).intValue())));
    }
    /**
     * Both operands are narrowed to this width through parse before comparing.
     */
    public  boolean lth(Object obj1, Object obj2) {
        return  ((Number) parse(obj1)).longValue()<(((Number) parse(obj2)).longValue());
    }
    public  boolean eq(Object obj1, Object obj2) {
        return  ((Number) parse(obj1)).longValue()==(((Number) parse(obj2)).longValue());
    }
}
