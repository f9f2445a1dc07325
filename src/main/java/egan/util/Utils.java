/*
 * Numeric helpers for point arrays and small vectors. They cover in-place ordering of rows by one
 * coordinate, random directions and axis-angle rotation matrices. They also provide matrix-vector
 * products, normalisation, dot and cross products, and a table of permutations with their signs.
 * The in-place transform keeps a static scratch array that is reallocated whenever the matrix size
 * changes. randomUnitVec falls back to a shared static generator when given none.
 */
package egan.util;

import java.util.Random;

public class Utils
{
    static final Random ran = new Random();
    /**
     * Scratch buffer for the in-place transform; tempD is its length, -1 before first use.
     */
    static double[] temp = null;
    static int tempD = -1;

    /**
     * Finds the actual range of axis values in rows min..max inclusive and hands it to the bounded
     * overload.
     */
    public static void qs(int axis, double[][] points, int min, int max)
    {
        double minimum = points[min][axis];
        double maximum = points[max][axis];
        for(int i = min;i <= max;i++)
        {
            double x = points[i][axis];
            if(x < minimum) minimum = x;
            if(x > maximum) maximum = x;
        }
        qs(axis, points, min, max, minimum, maximum);
    }

    /**
     * Splits rows min..max by whether their axis value lies below the midpoint of [minimum,
     * maximum], then recurses on each side with bounds tightened to the largest value seen on the
     * left and the smallest on the right; minimum and maximum must bound every value in the range,
     * and recursion stops on one row or when the midpoint no longer lies strictly between them, as
     * when all values are equal.
     */
    public static void qs(int axis, double[][] points, int min, int max, double minimum, double maximum)
    {
        double mid = (maximum + minimum)/2.0;
        if(max <= min || mid <= minimum || mid >= maximum)
            return;
        double leftM = minimum, rightM = maximum;
        int left = min, right = max;
        while(true)
        {
            while(left <= max)
            {
                double x = points[left][axis];
                if(x < mid)
                {
                    if(x > leftM)
                        leftM = x;
                    left++;
                }
                else
                    break;
            }

            while(right >= min)
            {
                double y = points[right][axis];
                if(y >= mid)
                {
                    if(y < rightM)
                        rightM = y;
                    right--;
                }
                else
                    break;
            }

            // Swapped rows are rescanned on the next pass, so their values still reach leftM or
            // rightM.
            if(left >= right) break;
            // This local shadows the static scratch field, which the swap leaves untouched.
            double[] temp = points[right];
            points[right] = points[left];
            points[left] = temp;
        }
        if(left - min > max - right)
        {
            qs(axis, points, min, left - 1, minimum, leftM);
            qs(axis, points, right + 1, max, rightM, maximum);
        }
        else
        {
            qs(axis, points, right + 1, max, rightM, maximum);
            qs(axis, points, min, left - 1, minimum, leftM);
        }
    }

    public static double[] randomUnitVec(Random r, boolean hemisphere)
    {
        if(r == null) r = ran;
        // acos(1 - 2u) makes cos(theta) uniform on [-1, 1], so directions are uniform over the
        // sphere; u = 0.5 gives theta = pi/2.
        double theta = Math.acos(1.0 - 2.0*r.nextDouble());
        double phi = 2.0*Math.PI*r.nextDouble();
        double sx, sy, sz, sq = Math.sin(theta), cq = Math.cos(theta);
        sx = sq*Math.cos(phi);
        sy = sq*Math.sin(phi);
        sz = cq;
        return new double[]{sx, sy, hemisphere ? Math.abs(sz) : sz};
    }

    // rotation by angle about axis, where length is the length of axis
    public static void setRotation(double[][] matrix, double angle, double[] axis, double length)
    {
        double si = Math.sin(angle), co = Math.cos(angle);
        double ll = length*length;
        // a non-positive axis length or zero angle gives the identity
        boolean identity = length <= 0.0 || angle == 0.0;
        // Each entry is cos(angle) on the diagonal plus (1 - cos(angle))a_i a_j/|a|^2, with a sine
        // term off it using axis[3 - i - j], the index that is neither i nor j; 1 - (i + 4 - j)%3
        // is +1 for (0,1), (1,2), (2,0) and -1 for their mirrors.
        for(int i = 0;i < 3;i++)
            for(int j = 0;j < 3;j++)
                matrix[i][j] = identity ? i == j ? 1 : 0 :  ( (1.0 - co)*axis[i]*axis[j]/ll ) +
                                                ( i == j ? co : (1 - (i+4-j)%3)*si*axis[3 - i - j]/length );
    }

    // transforms vec in place, using a shared scratch array sized to the last dimension seen
    public static void transform(double[][] matrix, double[] vec)
    {
        // matrix must be square and vec must hold at least n entries.
        int n = matrix.length;
        if(n != tempD)
        {
            temp = new double[n];
            tempD = n;
        }
        double[] out = temp;
        // Results go to scratch first because each row reads every entry of vec, which writing in
        // place would overwrite too early.
        for(int i = 0;i < n;i++)
        {
            out[i] = 0.0;
            double[] mi = matrix[i];
            for(int j = 0;j < n;j++)
                out[i] += mi[j]*vec[j];
        }
        for(int i = 0;i < n;i++)
            vec[i] = out[i];
    }

    /**
     * out must be a separate array from vec, since out[i] is zeroed and then built from all of
     * vec.
     */
    public static void transform(double[][] matrix, double[] vec, double[] out)
    {
        int n = matrix.length;
        for(int i = 0;i < n;i++)
        {
            out[i] = 0.0;
            double[] mi = matrix[i];
            for(int j = 0;j < n;j++)
                out[i] += mi[j]*vec[j];
        }
    }

    public static double normalise(double[] vec)
    {
        return normalise(vec, vec.length);
    }

    /**
     * Returns the length of the first dim entries and scales them to unit length; a zero vector is
     * left as is and 0 returned, while {3, 4} returns 5 and becomes {0.6, 0.8}.
     */
    public static double normalise(double[] vec, int dim)
    {
        double sum = 0.0;
        for(int i = 0;i < dim;i++)
            sum += vec[i]*vec[i];
        if(sum > 0.0)
        {
            sum = Math.sqrt(sum);
            for(int i = 0;i < dim;i++)
                vec[i] /= sum;
        }
        return sum;
    }

    public static double dot(double[] left, double[] right)
    {
        // Uses only as many entries as the shorter array has.
        return dot(left, right, Math.min(left.length, right.length));
    }

    public static double dot(double[] left, double[] right, int dim)
    {
        double sum = 0.0;
        for(int i = 0;i < dim;i++)
            sum += left[i]*right[i];
        return sum;
    }

    // only real n = 3 space will have a cross
    public static double[] cross(double[] left, double[] right)
    {
        return cross(left, right, new double[3]);
    }

    public static double[] cross(double[] left, double[] right, double[] out)
    {
        for(int i = 0;i < 3;i++)
        {
            // j and k are the next two indices cyclically, so out[0] = l1r2 - l2r1; out must
            // differ from both inputs because out[0] is written before later components read index
            // 0.
            int j = (i + 1)%3, k = (i + 2)%3;
            out[i] = left[j]*right[k] - left[k]*right[j];
        }
        return out;
    }

    /**
     * Returns all d! orderings of 0..d-1 in lexicographic order, one per row, with the
     * permutation's sign in the extra last column; d = 0 gives one row holding only 1.
     */
    public static int[][] permutations(int d)
    {
        int size = 1;
        for(int i = 2;i <= d;i++)
            size *= i;
        int[][] array = new int[size][d + 1];
        for(int index = 0;index < size;index++)
        {
            int[] p = array[index];
            long used = 0;
            int p_index, factor;
            // Reads index in the factorial number system: f starts at d!, and the update
            // decrements n before dividing, so f becomes (n-1)! for the next place; for d = 3 and
            // index 3 the digits are 1, 1, 0, giving {1, 2, 0}.
            for(int i = 0, n = d, f = size;i < d;i++, n--, f/=n+1)
            {
                p_index = (index % f)/(f/n);
                // Skips p_index values still clear in the bit mask used and stops on the next
                // clear one.
                for(factor = 0;factor < d;factor++)
                {
                    if((used & (1 << factor)) == 0)
                    {
                        if(p_index == 0) break;
                        p_index--;
                    }
                }
                p[i] = factor;
                used |= (1 << factor);
            }
            // last entry holds the sign of the permutation
            p[d] = 1;
            // Each inversion flips the sign; {1, 2, 0} has two, so its sign is +1.
            for(int i = 0;i < d;i++)
                for(int j = i+1;j < d;j++)
                    if(p[i] > p[j]) p[d] *= -1;
        }
        return array;
    }
}
