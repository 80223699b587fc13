/*
 * Scores how well two clusterings agree using normalized mutual information, counting only ids in
 * a given subset. compare counts subset members per cluster, per class and per cluster-class
 * overlap, then combines these counts with log2.
 */
package clique.dynamic.post;

import clique.dynamic.clustering.Clustering;
import clique.util.ArrayUtils;

public class NMIMeasure  {
    /**
     * Compare object membership in two different clusterings using the
     * normalized mutual information measure.
     * <p>
     * Only records whose identifier is contained in the given identifier
     * array are used.
     * 
     * @param ids
     *            record identifier subset
     * @param classes
     *            class clustering
     * @param clustering
     *            test clustering
     */
    public double compare(String[] ids, Clustering classes, Clustering clustering) {
        int n = ids.length;
        
        // An empty subset returns 0 here, which avoids dividing by n below.
        if (n == 0) return 0.0;

        /*
         * Consruct cluster confusion matrix C
         */
        int classCount = classes.size();
        int clusterCount = clustering.size();
        
        
        // Compute normalization information
        int[] clusterSizes = new int[clusterCount];
        for (int clusterIndex=0; clusterIndex < clusterCount; clusterIndex++) {
            for (String id : clustering.get(clusterIndex))
                if (ArrayUtils.indexOf(ids, id) != -1)
                    clusterSizes[clusterIndex]++;
        }
        
        int[] classSizes = new int[classCount];
        for (int classIndex=0; classIndex < classCount; classIndex++) {
            for (String id : classes.get(classIndex))
                if (ArrayUtils.indexOf(ids, id) != -1)
                    classSizes[classIndex]++;
        }

        // Build confusion matrix
        int[][] confusion = new int[clusterCount][classCount];
        // Each cell counts subset ids that are in both the cluster and the class. The linear
        // searches make the cost grow with clusters times classes times cluster size.
        for (int clusterIndex=0; clusterIndex < clusterCount; clusterIndex++) {
            for (int classIndex=0; classIndex < classCount; classIndex++) {
                for (String id : clustering.get(clusterIndex)) {
                    if (ArrayUtils.indexOf(ids, id) != -1 &&
                            classes.get(classIndex).contains(id))
                    confusion[clusterIndex][classIndex]++;
                }
            }
        }

        double mi = 0;
        for (int h = 0; h < clusterCount; h++) {
            // Skip empty clusters
            if (clusterSizes[h] == 0) continue;
            
            for (int l = 0; l < classCount; l++) {
                double nHL = confusion[h][l];
                double denomLog = clusterSizes[h] * classSizes[l];
                if (((denomLog != 0.) && (nHL != 0.)))
                {
                    // Each term is n_hl * log2(n * n_hl / (n_h * n_l)). With n = 4, a cluster and
                    // a class that both equal {a,b} add 2 * log2(8/4) = 2.
                    double logValue = n * nHL / denomLog;
                    logValue = log2(logValue);

                    // Ignore invalid values
                    if (Double.isInfinite(logValue) || Double.isNaN(logValue)) continue;

                    // Update measure
                    mi += nHL * logValue;
                }
            }
        }

        // These sums are the cluster and class entropies times -n. While sizes do not exceed n,
        // every term is at most zero, so the product under the square root is non-negative.
        double denom1 = 0;
        double denom2 = 0;
        for (int h = 0; h < clusterCount; h++) {
            double logValue = clusterSizes[h] / (double) n;
            if (logValue != 0) {
                logValue = log2(logValue);
                if (Double.isInfinite(logValue) || Double.isNaN(logValue)) continue;
                denom1 += clusterSizes[h] * logValue;
            }
        }
        for (int l = 0; l < classCount; l++) {
            double logValue = classSizes[l] / (double) n;
            if (logValue != 0) {
                logValue = log2(logValue);
                if (Double.isInfinite(logValue) || Double.isNaN(logValue)) continue;
                denom2 += classSizes[l] * logValue;
            }
        }
        double denom = Math.sqrt(denom1 * denom2);

        // denom is zero when either side puts all counted ids into one group, since log2(1) is 0.
        // Two clusters equal to two classes give mi 4 and denom 4, so the result is 1.0.
        if (denom == 0) return 0.0;
        return mi / denom;
    }

    /**
     * Returns 0 for zero and for inputs whose logarithm is NaN, instead of infinity or NaN.
     */
    protected double log2(double value) {
        if (value == 0) return 0;
        double l = Math.log(value) / Math.log(2.0d);
        if (Double.isNaN(l)) return 0;
        return l;
    }
}
