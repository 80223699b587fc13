package clique.dynamic.clustering;

import clique.dynamic.clustering.util.ClusteringUtils;

/**
 * K-Means variant in which data objects are constrained by their predicted labels.
 */
public class ConstrainedKMeans extends KMeans {

	protected double alpha;

	protected int[] prediction;

	public ConstrainedKMeans(double alpha) {
		this.alpha = alpha;
	}

	@Override
	public int[] apply(double[][] data, double[][] centroids) throws ClusteringException {
		// If there's no prediction available, just run the standard KMeans
		if (prediction == null) {
			return super.apply(data, centroids);
		}

		int k = centroids.length;
		// Reading centroids.length first means a null array throws before this check.
		if (centroids == null || k < 2)
			throw new ClusteringException("Invalid number of centroids specified");

		int n = data.length;
		// Starts from the predicted labels rather than unassigned, so clusters are non-empty from
		// the first pass.
		int[] membership = prediction.clone();

		// Iterate until convergence
		int reassignments;
		int dataIndex;
		this.iterationCount = 1;
		while (iterationCount <= this.maxIterations) {
			// For each data item, determine its best cluster and assign to it
			reassignments = 0;
			for (dataIndex = 0; dataIndex < n; dataIndex++) {
				int bestClusterIndex = -1;
				double maxSim = -Double.MAX_VALUE;
				for (int clusterIndex = 0; clusterIndex < k; clusterIndex++) {
					// Calculate the prediction strength for the given data object
					double clusterPredictionStrength = 0;
					double clusterPairs = 0;
					// Share of the other members of a cluster that carry the same predicted label
					// as this object; this is O(n^2 k) per iteration.
					for (int dataIndex2 = 0; dataIndex2 < n; dataIndex2++) {
						if (dataIndex != dataIndex2 && membership[dataIndex2] == clusterIndex) {
							clusterPairs++;
							if (prediction[dataIndex] == prediction[dataIndex2]) {
								clusterPredictionStrength++;
							}
						}
					}

					// If there are data assigned to the given cluster
					if (clusterPairs != 0) {
						clusterPredictionStrength /= clusterPairs;

						// Calculate similarity between data object and cluster centroid
						double centroidSim = this.metric.similarity(data[dataIndex], centroids[clusterIndex]);

						// Combine prediction strength and similarity
						double combinedSim = (1 - alpha) * centroidSim + alpha * clusterPredictionStrength;
						if (combinedSim > maxSim) {
							maxSim = combinedSim;
							bestClusterIndex = clusterIndex;
						}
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
	 * @return the prediction
	 */
	public int[] getPrediction() {
		return prediction;
	}

	/**
	 * @param prediction
	 *          the prediction to set
	 */
	public void setPrediction(int[] prediction) {
		this.prediction = prediction;
	}

	/**
	 * @return the alpha
	 */
	public double getAlpha() {
		return alpha;
	}

	/**
	 * @param alpha
	 *          the alpha to set
	 */
	public void setAlpha(double alpha) {
		this.alpha = alpha;
	}

	@Override
	public String toString() {
		return String.format("%s (alpha=%.2f,maxIters=%d)", this.getClass().getSimpleName(), alpha, this.maxIterations);
	}
}
