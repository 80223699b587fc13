package clique.dynamic.clustering.util;

public class CosineSimilarity {
    /**
     * Calculate the cosine similarity of two vectors.
     * <p>
     * This measure builds on the geometric interpretation of the dot product:
     * 
     * |a| |b| cos(theta) = a . b = sum (a_i * b_i)
     * <p>
     * In other words, the cos(theta) is the normalized product of the two
     * vectors.
     * 
     * @param x
     *            input vector (n)
     * @param y
     *            input vector (n)
     * @return cosine similarity measure
     * @throws IndexOutOfBoundsException
     *             if array lengths do not much
     */
    public double similarity(double[] x, double[] y) {
        // Differing lengths are rejected up front instead of comparing only a prefix.
        if (x.length != y.length) throw new IndexOutOfBoundsException(String.format("Arrays must be of equal size: %d != %d", x.length, y.length));
        double sum = 0, xsum = 0, ysum = 0;
        for (int i = 0; i < x.length; i++) {
            double a = x[i];
            double b = y[i];
            sum += a * b;
            xsum += a * a;
            ysum += b * b;
        }
        double norm = Math.sqrt(xsum * ysum);
        // If either vector is all zeros the norm is 0 and similarity 0 is returned instead of NaN.
        // Example: (1,0) and (1,1) give 1/sqrt(2), about 0.707.
        return (norm != 0.) ? sum / norm : 0.;
    }
}
