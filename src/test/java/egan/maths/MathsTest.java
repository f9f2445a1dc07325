/*
 * Tests `Polynomial` and `SphericalHarmonic` on cases with exact answers. Coefficients are stored
 * lowest power first, with the order passed separately. `zeroes` fills an array with the range's
 * lower end, the real roots inside in increasing order, then the upper end, and returns the count.
 */
package egan.maths;

import static org.junit.Assert.*;

import org.junit.Test;

public class MathsTest {

    // (x - 1)(x - 2)(x - 3)
    static Polynomial cubic() {
        // −6 + 11x − 6x² + x³, so p(5) = 4 · 3 · 2 = 24.
        return new Polynomial(new double[] { -6, 11, -6, 1 }, 3);
    }

    @Test
    public void polynomialEvaluatesMultipliesAndDifferentiates() {
        Polynomial p = cubic();
        assertEquals(0, p.evaluate(2), 0);
        assertEquals(24, p.evaluate(5), 0);
        // (x − 1)(x + 1) = x² − 1.
        Polynomial q = new Polynomial(new double[] { -1, 1 }, 1).product(new Polynomial(new double[] { 1, 1 }, 1));
        assertEquals(2, q.order);
        assertArrayEquals(new double[] { -1, 0, 1 }, q.coeffs, 0);
        // The second derivative of 5x⁴ is 60x².
        Polynomial d = new Polynomial(new double[] { 0, 0, 0, 0, 5 }, 4).derivative(2);
        assertArrayEquals(new double[] { 0, 0, 60 }, d.coeffs, 0);
        assertArrayEquals(new double[] { 11, -12, 3 }, p.derivative().coeffs, 0);
        // Differentiating a cubic four times leaves zero.
        assertEquals(0, p.derivative(4).evaluate(7), 0);
    }

    @Test
    public void zeroesOfACubicLieBetweenTheRangeEnds() {
        double[] z = new double[5];
        // The two ends plus three roots inside give 0, 1, 2, 3, 4.
        assertEquals(5, cubic().zeroes(z, 0, 4, 1e-12));
        assertArrayEquals(new double[] { 0, 1, 2, 3, 4 }, z, 1e-9);
        // roots at the ends are not repeated inside
        assertEquals(3, cubic().zeroes(z, 1, 3, 1e-12));
        assertArrayEquals(new double[] { 1, 2, 3 }, new double[] { z[0], z[1], z[2] }, 1e-9);
    }

    @Test
    public void zeroesOfLowOrdersAndLeadingZeroCoefficients() {
        double[] z = new double[6];
        // x^2 - 2 with a zero x^3 term
        Polynomial p = new Polynomial(new double[] { -2, 0, 1, 0 }, 3);
        // The zero x³ term is kept, so `order` stays 3 and the roots ±√2 still sit between the
        // ends −2 and 2.
        assertEquals(4, p.zeroes(z, -2, 2, 1e-12));
        assertEquals(-Math.sqrt(2), z[1], 1e-12);
        assertEquals(Math.sqrt(2), z[2], 1e-12);
        assertEquals(3, p.order);
        // a double root counts once; a line's root; no real roots
        assertEquals(3, new Polynomial(new double[] { 1, -2, 1 }, 2).zeroes(z, 0, 2, 1e-12));
        assertEquals(1, z[1], 0);
        assertEquals(3, new Polynomial(new double[] { -1, 2 }, 1).zeroes(z, 0, 1, 1e-12));
        assertEquals(0.5, z[1], 0);
        // x² + 1 has no real roots, so only the two ends are returned.
        assertEquals(2, new Polynomial(new double[] { 1, 0, 1 }, 2).zeroes(z, -5, 5, 1e-12));
    }

    @Test
    public void sphericalHarmonicValues() {
        SphericalHarmonic p20 = new SphericalHarmonic(2, 0, SphericalHarmonic.UNNORMALISED);
        // P2(z) = (3z^2 - 1) / 2
        assertEquals(1, p20.value(0, 0, 1), 1e-12);
        assertEquals(-0.5, p20.value(1, 0, 0), 1e-12);
        double s = Math.sqrt(0.5);
        // At z = √½, (3 · ½ − 1)/2 = 0.25.
        assertEquals(0.25, p20.value(s, 0, s), 1e-12);

        // Legendre normalised: the peak of |value| over the sphere is 1
        SphericalHarmonic p11 = new SphericalHarmonic(1, 1, SphericalHarmonic.LEGENDRE);
        assertEquals(1, p11.value(1, 0, 0), 1e-9);
        // With m = 1 the value is 1 at (1, 0, 0) and 0 at (0, 1, 0).
        assertEquals(0, p11.value(0, 1, 0), 1e-12);
        SphericalHarmonic p32 = new SphericalHarmonic(3, 2, SphericalHarmonic.LEGENDRE);
        double max = 0;
        // Scans the xz half-circle in steps of 0.001 radian for the largest |value|.
        for (double t = 0; t <= Math.PI; t += 0.001)
            max = Math.max(max, Math.abs(p32.value(Math.sin(t), 0, Math.cos(t))));
        assertEquals(1, max, 1e-4);
        // cos(2 phi) at phi = 90 degrees
        assertEquals(-p32.value(s, 0, s), p32.value(0, s, s), 1e-12);
    }
}
