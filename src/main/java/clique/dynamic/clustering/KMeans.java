package clique.dynamic.clustering;

import clique.dynamic.clustering.util.ClusteringUtils;
import clique.dynamic.clustering.util.CosineSimilarity;

import java.util.Arrays;

/**
 * K-Means clustering using cosine similarity between unstructured data objects.
 */
public class KMeans {

	public static final int DEFAULT_MAX_ITERATIONS = 100;

	/**
	 * Maximum number of k-means iterations before termination
	 */
	protected int maxIterations = DEFAULT_MAX_ITERATIONS;

	/**
	 * Similarity metric to use
	 */
	protected CosineSimilarity metric = new CosineSimilarity();

	/**
	 * Number of k-means iterations taken for convergence
	 */
	protected int iterationCount;

	/**
	 * Cluster the given data vectors with k-means using cosine similarity, starting from the given centroids. The
	 * centroids are updated in place as clusters change.
	 * 
	 * @param data
	 *          array of data vectors
	 * @param centroids
	 *          array of centroids to form clusters for
	 * @return cluster assignments array
	 * @throws ClusteringException
	 */
	public int[] apply(double[][] data, double[][] centroids) throws ClusteringException {
		int k = centroids.length;
		if (centroids == null || k < 2)
			throw new ClusteringException("Invalid number of centroids specified");

		int n = data.length;
		int[] membership = new int[n];
		// -1 makes every object count as reassigned on the first pass, so centroids are always
		// rebuilt at least once when n>0.
		Arrays.fill(membership, -1);

		// Iterate until convergence
		int reassignments;
		int dataIndex;
		this.iterationCount = 1;
		while (iterationCount <= this.maxIterations) {
			// For each data item, determine its nearest cluster centroid and assign to it
			reassignments = 0;
			for (dataIndex = 0; dataIndex < n; dataIndex++) {
				int bestClusterIndex = -1;
				double maxSim = -Double.MAX_VALUE;
				for (int clusterIndex = 0; clusterIndex < k; clusterIndex++) {
					// Calculate similarity between data object and cluster centroid
					double centroidSim = this.metric.similarity(data[dataIndex], centroids[clusterIndex]);
					if (centroidSim > maxSim) {
						maxSim = centroidSim;
						bestClusterIndex = clusterIndex;
					}
				}

				// Assign object to cluster
				if (bestClusterIndex != -1 && membership[dataIndex] != bestClusterIndex) {
					membership[dataIndex] = bestClusterIndex;
					reassignments++;
				}
			}

			// Terminate if no reassignments
			if (reassignments == 0)
				break;
			// If clusters still changing, recalculate cluster centroids
			else {
				ClusteringUtils.buildClusterCentroids(data, centroids, membership);
			}

			// Increment iteration count
			this.iterationCount++;
		}

		return membership;
	}

	/**
	 * Classify the unlabeled data using centroid similarity with initial labeled data.
	 * 
	 * @param labelMembership
	 *          array of labels for each data object (-1 implies no label assignment)
	 * @param data
	 *          array of data vectors
	 * @param centroids
	 *          array of centroids to classify against
	 * @return cluster assignments array
	 * @throws ClusteringException
	 */
	public int[] classify(int[] labelMembership, double[][] data, double[][] centroids) throws ClusteringException {
		// Clone label information to classify
		int[] prediction = labelMembership.clone();

		// For each unlabeled data item, determine its nearest cluster centroid and assign label to it
		for (int dataIndex = 0; dataIndex < data.length; dataIndex++) {
			// If unlabeled, assign to nearest centroid
			if (labelMembership[dataIndex] == -1) {
				// Find nearest centroid
				double maxSim = -Double.MAX_VALUE;
				for (int clusterIndex = 0; clusterIndex < centroids.length; clusterIndex++) {
					// Calculate similarity between data object and cluster centroid
					double sim = this.metric.similarity(data[dataIndex], centroids[clusterIndex]);
					if (sim > maxSim) {
						maxSim = sim;
						prediction[dataIndex] = clusterIndex;
					}
				}
			}
		}
		return prediction;
	}

	/**
	 * @return the maxIterations
	 */
	public int getMaxIterations() {
		return maxIterations;
	}

	/**
	 * @param maxIterations
	 *          the maxIterations to set
	 */
	public void setMaxIterations(int maxIterations) {
		this.maxIterations = maxIterations;
	}

	/**
	 * @return the iterationCount
	 */
	public int getIterationCount() {
		return iterationCount;
	}

	@Override
	public String toString() {
		return String.format("%s (maxIters=%d)", this.getClass().getSimpleName(), this.maxIterations);
	}
}
