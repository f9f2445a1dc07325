/*
 * Represents a real polynomial whose coefficient at index i multiplies x^i, with order naming the
 * highest index in use. Evaluation uses Horner's rule. Multiplication and repeated differentiation
 * build new instances. zeroes finds real roots on an interval: it solves degrees one and two
 * directly. For higher degrees it recurses on the derivative, brackets each root between
 * consecutive turning points and refines it by Newton steps. zeroes lowers order past zero leading
 * coefficients while it runs and restores it before returning.
 */
package egan.maths;

public class Polynomial
{
    /**
     * Index of the highest coefficient used; coeffs must hold at least order + 1 entries.
     */
    public int order;
    public double[] coeffs;

    public Polynomial(double[] coeffs, int order)
    {
        // The array is stored as given, so later writes to it show through this polynomial.
        this.coeffs = coeffs;
        this.order = order;
    }

    public double evaluate(double x)
    {
        // Horner's rule: for coeffs {1, 2, 3} and x = 2, y goes 3, then 3*2 + 2 = 8, then 8*2 + 1
        // = 17.
        double y = coeffs[order];
        for(int i = order - 1;i >= 0;i--)
            y = y*x + coeffs[i];
        return y;
    }

    public Polynomial product(Polynomial q)
    {
        // Orders add, so the result has order + q.order + 1 slots, and each slot sums every
        // c*qR[j] whose powers add to its index; zero coefficients here are skipped as they add
        // nothing.
        int j, m = q.order, n = order + m;
        double[] qR = q.coeffs, rS = new double[n + 1];
        for(int i = 0;i <= order;i++)
        {
            double c = coeffs[i];
            if(c != 0.0)
                for(j = 0;j <= m;j++)
                    rS[i + j] += c*qR[j];
        }
        return new Polynomial(rS, n);
    }

    public Polynomial derivative()
    {
        return derivative(1);
    }

    public Polynomial derivative(int powers)
    {
        // Zero powers returns a new instance sharing this coefficient array.
        if(powers == 0)
            return new Polynomial(coeffs, order);
        // Differentiating more times than the order leaves the constant zero.
        if(order < powers)
        {
            double[] val = {0.0};
            return new Polynomial(val, 0);
        }
        double[] subC = new double[order - powers + 1];
        for(int k = powers;k <= order;k++)
        {
            // prod becomes the falling factorial k(k-1)...(k-powers+1); for powers = 2 the x^3
            // coefficient is scaled by 3*2 = 6 and lands at index 1.
            double prod = k;
            for(int i = 1;i < powers;i++)
                prod *= k-i;
            subC[k - powers] = prod*coeffs[k];
        }
        return new Polynomial(subC, order - powers);
    }

    /**
     * Writes min, then the roots found strictly inside (min, max), then max, and returns how many
     * entries were written, so zeroes needs room for order + 2 values; the higher-order branch
     * uses these end points as brackets.
     */
    public int zeroes(double[] zeroes, double min, double max, double tolerance)
    {
        int index = 0;
        double x1, L = min;
        zeroes[index++] = L;
        // The loop below trims order while the leading coefficient is zero, so the branches match
        // the true degree; an all-zero polynomial ends at -1 and adds no roots.
        int originalOrder = order;
        while(order >= 0) if(coeffs[order] == 0.0) order--; else break;

        if(order == 1)
        {
            x1 = -coeffs[0]/coeffs[1];
            if(x1 > min && x1 < max) zeroes[index++] = x1;
        }
        else if(order == 2)
        {
            // a holds twice the leading coefficient, so D is the usual discriminant and roots are
            // (-b ± sqrt D)/a; for x^2 - 1, a = 2 and D = 4, giving -1 and 1.
            double a = 2.0*coeffs[2], b = coeffs[1], c = coeffs[0];

            double D = b*b - 2.0*a*c;
            if(D >= 0.0)
            {
                D = Math.sqrt(D);
                x1 = (-b - D)/a;
                if(x1 > min && x1 < max) zeroes[index++] = x1;
                // A zero discriminant means one repeated root, recorded once.
                if(D > 0.0)
                {
                    double x2 = (-b + D)/a;
                    if(x2 > min && x2 < max) zeroes[index++] = x2;
                }
            }
        }
        else if(order >= 3)
        {
            double[] values = new double[order + 2];
            double[] extrema = new double[order + 2];
            Polynomial d = derivative();
            // The derivative's zeroes, bracketed by min and max, split the interval into pieces on
            // which this polynomial is monotonic, so each piece holds at most one root.
            int count = d.zeroes(extrema, min, max, tolerance);

            for(int i = 0;i < count;i++)
                values[i] = evaluate(extrema[i]);

            for(int i = 0;i < count-1;i++)
            {
                // An exact zero at an interior turning point is itself a root; i > 0 leaves out
                // min, which is not strictly inside the interval.
                if(values[i] == 0.0)
                {
                    if(i > 0) zeroes[index++] = extrema[i];
                }
                else if(values[i]*values[i+1] < 0.0)
                {
                    // A sign change between neighbouring turning points brackets one root in [R,
                    // S]; the start is where the chord through (R, g) and (S, h) crosses zero,
                    // e.g. R = 0, S = 1, g = -1, h = 3 gives 1/4.
                    double R = extrema[i], S = extrema[i + 1];
                    double g = values[i], h = values[i + 1];

                    // Newton iteration from the secant estimate, halving back towards the bracket ends when a step leaves it
                    L = (R*h - S*g)/(h - g);
                    do
                    {
                        double test = evaluate(L);

                        if(Math.abs(test) < tolerance)
                        {
                            zeroes[index++] = L;
                            break;
                        }

                        double slope = d.evaluate(L);
                        // Also accepts L once the Newton step would be smaller than tolerance.
                        if(Math.abs(test/slope) < tolerance)
                        {
                            zeroes[index++] = L;
                            break;
                        }

                        double next = L - test/slope;
                        if(next < R)
                            L = (L + R)/2.0;
                        else if(next > S)
                            L = (L + S)/2.0;
                        else
                            L = next;
                    } while(true);
                }
            }
        }
        // Closing with max lets callers pair consecutive entries as brackets.
        zeroes[index++] = max;
        order = originalOrder;
        return index;
    }
}
