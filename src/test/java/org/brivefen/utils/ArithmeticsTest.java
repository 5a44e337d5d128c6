/*
 * Checks Utils.getPrecision, which picks an Arithmetics for the wider of two operands: int with
 * long gives Numeric.l, int with float gives Fraction.f, and any operand that is a BigInteger
 * keeps the result big. It also checks the Numeric and Fraction operations themselves.
 */
package org.brivefen.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.junit.jupiter.api.Test;

class ArithmeticsTest {

	@Test
	void precisionFollowsTheWiderOperand() {
		Arithmetics a = Utils.getPrecision(2, 3L);
		assertEquals(Numeric.l, a);
		assertEquals(6L, a.mlt(2, 3L));
		assertEquals(Fraction.f, Utils.getPrecision(2, 1.5f));
		assertEquals(3.5f, ((Number) Utils.getPrecision(2, 1.5f).add(2, 1.5f)).floatValue());
		assertTrue(Utils.getPrecision(1.0d, 2).lth(1.0d, 2));
		assertTrue(Utils.getPrecision(4, 4L).eq(4, 4L));
		assertEquals(8L, ((Number) Utils.getPrecision(2, 3).pow(2, 3)).longValue());
	}

	@Test
	void integerOverflowWidensAndIntegerDivisionTruncates() {
		// Long.MAX_VALUE + 1 does not wrap to Long.MIN_VALUE but comes back as a BigInteger, and
		// in the same way Numeric.i gives 2^31 as a long.
		assertEquals(new BigInteger("9223372036854775808"), Numeric.l.add(Long.MAX_VALUE, 1));
		assertEquals(3L, ((Number) Numeric.l.div(7, 2)).longValue());
		assertEquals(1L, ((Number) Numeric.l.mod(7, 2)).longValue());
		assertEquals(2147483648L, Numeric.i.pow(2, 31));
		assertEquals(1.0E40, Fraction.f.pow(10, 40));
		BigInteger big = new BigInteger("9223372036854775808");
		assertEquals(new BigInteger("9223372036854775810"), Utils.getPrecision(big, 2).add(big, 2));
		assertTrue(Utils.getPrecision(2, big).lth(2, big));
	}

	@Test
	void fractionDivisionByZeroIsSignedInfinityAndAnEndlessQuotientIsRounded() {
		// Float division by zero follows IEEE rules and takes the sign of the dividend, and
		// BigDecimal 1/3 never terminates, so it is rounded instead of throwing
		// ArithmeticException.
		assertEquals(Double.POSITIVE_INFINITY, ((Number) Fraction.f.div(1, 0)).doubleValue());
		assertEquals(Double.NEGATIVE_INFINITY, ((Number) Fraction.f.div(-1, 0)).doubleValue());
		assertEquals(1 / 3d, ((BigDecimal) Fraction.bd.div(1, 3)).doubleValue());
	}

	@Test
	void aCharacterCountsAsItsCode() {
		// 'A' is 65, so adding 1 gives the short 66.
		assertEquals((short) 66, Numeric.s.add('A', 1));
		assertTrue(Numeric.s.lth('A', 'B'));
	}
}
