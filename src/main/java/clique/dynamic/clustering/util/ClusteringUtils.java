package clique.dynamic.clustering.util;

import clique.dynamic.clustering.Cluster;
import clique.dynamic.clustering.Clustering;
import clique.dynamic.clustering.ClusteringException;
import clique.util.ArrayUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

public class ClusteringUtils {
    /**
     * Shared by every seed selector; two calls with the same value pick the same points, so assign
     * a fixed value here for repeatable runs.
     */
    public static long seed              = System.currentTimeMillis();

    /**
     * Remove all empty clusters from a clustering and return number of clusters
     * removed.
     */
    public static int removeEmpty(Clustering clustering) {
        // Remove empty clusters
        ArrayList<Cluster> removals = new ArrayList<Cluster>();
        // Empty clusters are collected first and removed afterwards, since removing while
        // iterating the clustering would disturb the loop.
        for (Cluster cluster : clustering) {
            if (cluster.isEmpty()) removals.add(cluster);
        }
        for (Cluster cluster : removals)
            clustering.remove(cluster);
        return removals.size();
    }

    /**
     * Build centroids of a membership vector.
     * <p>
     * Note that the centroid array must contain pre-allocated vectors for each
     * cluster. Clusters without data points will be set to zero.
     * 
     * @param data
     *            data array (n,m)
     * @param centroids
     *            prealloated centroid array (k,m)
     * @param membership
     *            membership array (n), must be within range 0..k [-1]
     */
    public static void buildClusterCentroids(double[][] data, double[][] centroids, int[] membership) {
        final int k = centroids.length;

        // Clear existing centroids
        for (int i = 0; i < k; i++)
            Arrays.fill(centroids[i], 0);

        // Sum up all the data points for each cluster
        int clusterSizes[] = new int[k];
        for (int di = 0; di < membership.length; di++) {
            int mi = membership[di];
            // A membership of -1 marks an unassigned point; any other value must lie in 0..k-1 or
            // the size array access fails.
            if (mi == -1) continue;
            clusterSizes[mi]++;
            // Only the first centroids[mi].length columns are summed, so each data row must be at
            // least that long.
            for (int i = 0; i < centroids[mi].length; i++) {
                centroids[mi][i] += data[di][i];
            }
        }

        // Scale centroids with sizes
        for (int i = 0; i < k; i++) {
            // Clusters with no points keep the zero vector from the clearing step instead of being
            // divided by zero.
            if (clusterSizes[i] <= 0) continue;
            ArrayUtils.scale(centroids[i], 1. / clusterSizes[i]);
        }
    }

    /**
     * Build a data centroid. Sums up data points from a dataset.
     * 
     * @param data
     *            double data array (n,m)
     * @param centroid
     *            allocated centroid array (m)
     */
    public static void buildDataCentroid(double[][] data, double[] centroid) {
        // Accumulate
        for (int ri = 0; ri < data.length; ri++) {
            // Adds into whatever the array already holds, so the caller must pass a zeroed
            // centroid.
            for (int ci = 0; ci < centroid.length; ci++) {
                centroid[ci] += data[ri][ci];
            }
        }
        // Empty data gives 1/0, which is infinite, so every component becomes NaN or infinite.
        ArrayUtils.scale(centroid, 1. / data.length);
    }

    /**
     * Select a set of k random seeds from a data matrix. The selected points
     * will be copied to a centroids array and returned.
     * 
     * @param data
     *            double data array (n,m)
     * @param k
     *            number of random seeds
     * @return double array (k,m) with selected points
     */
    public static double[][] selectRandomSeeds(double[][] data, int k) throws ClusteringException {
        // Ensure that there are at least k data points
        if (data.length < k)
            throw new ClusteringException("Too few data points available");

        // Select k centroids randomly
        Random rand = new Random(seed);
        ArrayList<Integer> selectedIndices = new ArrayList<Integer>();
        // Rejection sampling until k distinct indices are drawn; it ends because data.length >= k
        // was checked, but slows as k nears n.
        while (selectedIndices.size() < k) {
            int nextSeedIndex = rand.nextInt(data.length);
            if (!selectedIndices.contains(nextSeedIndex)) selectedIndices.add(nextSeedIndex);
        }

        // Copy the selected centroids
        double[][] seeds = new double[k][];
        for (int i = 0; i < k; i++) {
            // Seeds are copies, so later centroid updates never change the data rows.
            int selIndex = selectedIndices.get(i);
            seeds[i] = new double[data[selIndex].length];
            System.arraycopy(data[selIndex], 0, seeds[i], 0, data[selIndex].length);
        }
        return seeds;
    }

    /**
     * Greedy selection: each new seed is the unselected point whose highest absolute cosine
     * similarity to the chosen seeds is lowest. Example with seeds (1,0) and (0,1): point (1,1)
     * scores 0.707 and point (1,-0.1) scores 0.995, so (1,1) is picked.
     */
    public static double[][] selectOrthogonalSeeds(double[][] data, int k, boolean useDataCentroid) throws ClusteringException {
        // Ensure that there are at least k data points
        if (data.length < k)
            throw new ClusteringException("Too few data points available");

        CosineSimilarity sim = new CosineSimilarity();
        
        int n = data.length;
        // Fails on empty data; all rows are assumed to have this same width m.
        int m = data[0].length;
        double[][] seeds = new double[k][];
        boolean[] selected = new boolean[n];
        
        // Add data centroid as first seed point
        if (useDataCentroid) {
            // A data centroid is not a data point, so nothing is marked selected and all n points
            // stay candidates.
            seeds[0] = new double[m];
            ClusteringUtils.buildDataCentroid(data, seeds[0]);
        } else {          
            // Add a random data point as the first seed point
            Random rand = new Random(seed);
            int selectedIndex = rand.nextInt(n);
            selected[selectedIndex] = true;
            seeds[0] = data[selectedIndex].clone();
        }
        
        for (int centerIdx=1; centerIdx < k; centerIdx++) {
            // Compute the maximum (absolute) cosine similarity to the centers selected so far for
            // all data points and pick the one for which it is lowest.
            double simMin = Double.MAX_VALUE;
            int selectedIndex = -1;
            for (int i=0; i < n; i++) {
                // Ensure data point has not already been selected
                if (selected[i]) continue;
                
                // The point with the smallest maximum is least aligned with every seed.
                double maxSim = 0.0;
                for (int j=0; j < centerIdx; j++) {
                    double cosSim = Math.abs(sim.similarity(seeds[j], data[i]));
                    maxSim = Math.max(maxSim,cosSim);
                }
                // Strict comparison keeps the lowest index on ties.
                if (maxSim < simMin) {
                    simMin = maxSim;
                    selectedIndex = i;
                }
            }
            // selectedIndex stays -1 only if every point is already selected, which happens when a
            // random first seed is used and k equals n.
            seeds[centerIdx] = data[selectedIndex].clone();
            selected[selectedIndex] = true;
        }
        return seeds;
    }
}
