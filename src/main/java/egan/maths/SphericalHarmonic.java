/*
 * Builds a function of a point as a polynomial in z times the real part of (x + iy)^M. The
 * constructor differentiates (x^2 - 1)^L L + M times and divides by the chosen normalisation. It
 * stores the result's coefficients in lpc and the binomial coefficients of M in binc. value
 * assembles both factors from those two arrays.
 */
package egan.maths;

public class SphericalHarmonic
{
    /**
     * Normalisation codes; any other value leaves the divisor at 1.
     */
    public static final int UNNORMALISED = 0, LEGENDRE = 1;
    /**
     * lpc holds the scaled polynomial coefficients, lowest power first; binc holds C(M, i) for i =
     * 0..M.
     */
    double[] lpc, binc;

    public SphericalHarmonic(int L, int M, int normalisation)
    {
        double[] coeffs = new double[2*L + 1];
        double c = 1.0;

        // c runs through (-1)^i C(L, i), placed at power 2(L - i), which expands (x^2 - 1)^L; for
        // L = 2 the coefficients are {1, 0, -2, 0, 1}.
        for(int i = 0;i <= L;i++)
        {
            coeffs[2*(L - i)] = c;
            c = c*(i - L)/(i + 1);
        }

        Polynomial p = new Polynomial(coeffs, 2*L);
        // L + M derivatives leave order L - M.
        p = p.derivative(L + M);
        double normalise = 1.0;

        if(normalisation == UNNORMALISED)
        {
            // The product of 2(k + 1) for k below L is 2^L L!, e.g. 8 for L = 2.
            for(int k = 0;k < L;k++)
                normalise *= 2.0*(k + 1);
        }

        if(normalisation == LEGENDRE)
        {
            boolean odd = false;
            // n is M/2 rounded down; odd records a leftover half power of (1 - x^2).
            int n = M/2, nn = n*2;

            if(nn != M)
                odd = true;

            coeffs = new double[nn + 1];

            c = 1.0;
            // Same binomial pattern, giving (1 - x^2)^n, so normPoly is p times that factor.
            for(int i = 0;i <= n;i++)
            {
                coeffs[2*i] = c;
                c = c*(i - n)/(i + 1);
            }

            Polynomial q = new Polynomial(coeffs, nn);

            Polynomial normPoly = p.product(q);

            Polynomial deriv = normPoly.derivative();

            // For odd M the function also carries sqrt(1 - x^2); its derivative vanishes where
            // N'(1 - x^2) - xN = 0, with N = normPoly, and the loop builds that polynomial term by
            // term.
            if(odd)
            {
                int pO = normPoly.order, p2O = deriv.order + 2;
                double[] p1C = normPoly.coeffs, p2C = deriv.coeffs, pC = new double[p2O + 1];

                for(int i = 0;i <= p2O;i++)
                    pC[i] = (i <= deriv.order ? p2C[i] : 0.0) - (i - 2 >= 0 && i - 2 <= deriv.order ? p2C[i - 2] : 0.0) - (i - 1 >= 0 && i - 1 <= pO ? p1C[i - 1] : 0.0);
                deriv = new Polynomial(pC, p2O);
            }

            double[] roots = new double[deriv.order + 4];
            // Candidates for the largest magnitude on [0, 1] are both end points and each turning
            // point found.
            int numroots = deriv.zeroes(roots, 0.0,  1.0, 1.0e-6);

            double maxval = 0.0;
            for(int i = 0;i < numroots;i++)
            {
                double s = roots[i], norm = normPoly.evaluate(s);
                if(odd)
                    norm *= Math.sqrt(1.0 - s*s);
                maxval = Math.max(Math.abs(norm), maxval);
            }
            // Dividing by this peak makes the largest absolute value on [0, 1] equal to 1.
            normalise = maxval;
        }

        lpc = new double[L - M + 1];
        for(int i = 0;i <= L - M;i++) lpc[i] = p.coeffs[i]/normalise;

        binc = new double[M + 1];
        c = 1.0;
        // Uses C(M, i+1) = C(M, i)(M - i)/(i + 1); M = 3 gives 1, 3, 3, 1.
        for(int i = 0;i <= M;i++)
        {
            binc[i] = c;
            c = c*(M - i)/(i + 1);
        }
    }

    public double value(double x, double y, double z)
    {
        double zz = z*z;
        int top = lpc.length - 1;
        double val = lpc[top];
        // Only coefficients matching the parity of the top index can be nonzero, so Horner runs in
        // z^2 from the top and odd orders get one extra z; top = 3 gives (lpc[3]z^2 + lpc[1])z.
        for(int i = top - 2;i >= 0;i -= 2)
            val = val*zz + lpc[i];
        if(top%2 == 1) val *= z;

        double cham;
        // x = 0 is handled apart because the general branch divides by x*x; only the y^M term
        // survives, which is zero for odd M and (-1)^(M/2) y^M for even M.
        if(x == 0.0)
        {
            if((binc.length-1)%2 == 1) cham = 0.0;
            else
            {
                double sum = 1.0;
                int i, omega = binc.length - 1, halfomega = omega/2;
                // sum tracks y^i, squaring while i can double without passing M and then stepping
                // by one; M = 6 goes through i = 1, 2, 4, 5, 6.
                for(i = 0;i < omega;)
                    if(i > 0 && i <= halfomega)
                    {
                        sum *= sum;
                        i *= 2;
                    }
                    else
                    {
                        sum *= y;
                        i++;
                    }
                cham = sum*(1 - 2*((omega/2)%2));
            }
        }
        else
        {
            double term;
            int i, omega = binc.length - 1, halfomega = omega/2;
            // Same powering gives term = x^M.
            for(i = 0, term = 1.0;i < omega;)
                if(i > 0 && i <= halfomega)
                {
                    term *= term;
                    i *= 2;
                }
                else
                {
                    term *= x;
                    i++;
                }
            cham = term;
            // Each step multiplies by -y^2/x^2, so cham sums C(M, i)(-1)^(i/2) x^(M-i) y^i over
            // even i, the real part of (x + iy)^M.
            double ratio = -(y*y)/(x*x);
            for(i = 2;i <= omega;i += 2)
            {
                term *= ratio;
                cham += binc[i]*term;
            }
        }
        return val*cham;
    }
}
