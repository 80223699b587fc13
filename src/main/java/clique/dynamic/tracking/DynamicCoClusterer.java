package clique.dynamic.tracking;

import clique.dynamic.clustering.BipartiteDecomposition;
import clique.dynamic.clustering.Cluster;
import clique.dynamic.clustering.Clustering;
import clique.dynamic.clustering.ClusteringException;
import clique.dynamic.clustering.ConstrainedKMeans;
import clique.dynamic.clustering.SpectralCoClusterer;
import clique.dynamic.clustering.util.ClusteringUtils;
import clique.dynamic.clustering.util.CosineSimilarity;
import clique.dynamic.core.DataMatrix;
import clique.util.ArrayUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Dynamic (time-varying) spectral embedding co-clustering algorithm.
 * Generates a sequence of clusterings based on an embedding of objects and features
 * into a common k-dimensional space, produced by a bipartite decomposition of the
 * data matrix.
 *
 * For each new time step, the clustering seeds are predicted based on the previous clustering.
 *
 * The new clusterings are automatically tracked over time. The dynamic "timeline" of clusterings
 * can be retrieved using the getDynamicObjectClustering() and getDynamicFeatureClustering()
 * methods.
 */
public class DynamicCoClusterer extends SpectralCoClusterer
{
	private static boolean DEFAULT_INIT_ORTHOGONAL = true;
	private static boolean DEFAULT_REMOVE_EMPTY_CLUSTERS = true;

	protected boolean persistObjects;
	protected boolean persistFeatures;
	protected double alpha;
	protected boolean removeEmptyClusters;

	protected BipartiteDynamicTracker matcher;

	protected Clustering lastObjectClustering, lastFeatureClustering;
	protected Clustering predictedObjectClustering, predictedFeatureClustering;

	/**
	 * @param persistObjects Retain object clusters over time and suggest as seeds for next clustering.
	 * @param persistFeatures As persistObjects, but for features.
	 * @param alpha Parameter of the constrained k-means clusterer.
	 * @param matchingThreshold Matching threshold used by matcher.
	 * @param deadStepCount Dead cluster detection parameter, Number of time steps without a match before a cluster is considered dead. 0 for never.
	 */
	public DynamicCoClusterer(boolean persistObjects, boolean persistFeatures, double alpha, double matchingThreshold, int deadStepCount)
	{
		super(DEFAULT_INIT_ORTHOGONAL);

		this.persistObjects = persistObjects;
		this.persistFeatures = persistFeatures;
		this.removeEmptyClusters = DEFAULT_REMOVE_EMPTY_CLUSTERS;
		this.alpha = alpha;

		this.matcher = new BipartiteDynamicTracker(matchingThreshold, deadStepCount);
	}

	@Override
	public void apply(DataMatrix A, int k) throws ClusteringException
	{
		log.info(String.format("Applying spectral decomposition of data matrix (k=%d)...", k));
		BipartiteDecomposition decomp = new BipartiteDecomposition();
		double[][] embeddings = decomp.decompose(A, k);

		log.info(String.format("Produced spectral embeddings (%d x %d)", embeddings.length, k));
		// The embedding holds features (rows of A) first, then objects: indices 0..m-1 are
		// features and m..m+n-1 are objects.
		int m = A.numRows(); // number of features
		int n = A.numColumns(); // number of objects

		ConstrainedKMeans clusterer = new ConstrainedKMeans(alpha);

		// Seed initialization
		predictedObjectClustering = null;
		predictedFeatureClustering = null;
		double seeds[][];
		// Seeds come from the last stored clustering only if persistence kept one; otherwise every
		// call is treated as a first step.
		if (lastObjectClustering == null && lastFeatureClustering == null)
		{
			if (initOrthogonal) {
				log.info("Initializing first step clustering using orthogonal seeds...");
				seeds = ClusteringUtils.selectOrthogonalSeeds(embeddings, k, true);
			}
			else {
				log.info("Initializing first step clustering using random seeds...");
				seeds = ClusteringUtils.selectRandomSeeds(embeddings, k);
			}
		}
		else
		{
			// Predict memberships for objects and features based on existing clusterings
			int membership[] = new int[m + n];
			Arrays.fill(membership, -1); // -1 means unknown membership
			int previousAssigned = 0;
			int lastK = 0;

			// Build feature predictions
			if (lastFeatureClustering != null) {
				int relevant = 0;
				int clusterIndex = 0;
				for (Cluster cluster : lastFeatureClustering)
				{
					for (String featureId : cluster)
					{
						int rowIndex = A.indexOfRow(featureId);
						// Features missing from this step's matrix are left at -1 and are
						// classified from the embedding instead.
						if (rowIndex != -1) { // feature still part of data matrix?
							membership[rowIndex] = clusterIndex;
							relevant ++;
						}
					}
					clusterIndex ++;
				}
				log.fine(String.format("Incorporated last feature membership information for %d/%d features", relevant, m));
				previousAssigned += relevant;
				// When both sides were stored, lastK ends as the object cluster count because that
				// block runs second.
				lastK = lastFeatureClustering.size();
			}

			// Build object predictions
			if (lastObjectClustering != null) {
				int relevant = 0;
				int clusterIndex = 0;
				for (Cluster cluster : lastObjectClustering)
				{
					for (String objectId : cluster)
					{
						int colIndex = A.indexOfColumn(objectId);
						if (colIndex != -1) { // object still part of data matrix?
							membership[m + colIndex] = clusterIndex;
							relevant ++;
						}
					}
					clusterIndex ++;
				}
				log.fine(String.format("Incorporated last object membership information for %d/%d objects", relevant, n));
				previousAssigned += relevant;
				lastK = lastObjectClustering.size();
			}
			// Stored cluster indices become seed rows, so more than k stored clusters would index
			// past the k seed rows.
			if (lastK > k) {
				throw new ClusteringException(String.format("Number of predicted clusters > number of requested clusters: %d < %d", lastK, k));
			}

			// Calculate initial seeds
			log.fine("Calculating initial seeds...");
			// Seeds are k by k because each embedding vector has k dimensions, one seed per
			// cluster.
			seeds = new double[k][k];
			ClusteringUtils.buildClusterCentroids(embeddings, seeds, membership);

			// Do classification of unassigned objects & features from last clustering step based on spectral embeddings
			log.info(String.format("Predicting memberships for %d unassigned objects & features", m + n - previousAssigned));
			int prediction[] = clusterer.classify(membership, embeddings, seeds);
			int failed = ArrayUtils.count(prediction, -1);
			if (failed > 0)
				log.warning("Failed to predict memberships for " + failed + " vectors");

			// Create object prediction clustering
			int[] objectPrediction = new int[n];
			// Object predictions occupy the tail of the combined array: with m=3 and n=2, entries
			// 3 and 4 are the objects.
			System.arraycopy(prediction, m, objectPrediction, 0, n);
			predictedObjectClustering = new Clustering(k, A.getColumnIds(), objectPrediction);
			log.fine(String.format("Object prediction: assigned %d vectors -- sizes: %s",
					predictedObjectClustering.getAssignedCount(), Arrays.toString(predictedObjectClustering.getClusterSizes())));

			// Create feature prediction clustering
			int[] featurePrediction = new int[m];
			System.arraycopy(prediction, 0, featurePrediction, 0, m);
			predictedFeatureClustering = new Clustering(k, A.getRowIds(), featurePrediction);
			log.fine(String.format("Feature prediction: assigned %d vectors -- sizes: %s",
					predictedFeatureClustering.getAssignedCount(), Arrays.toString(predictedFeatureClustering.getClusterSizes())));

			// Update seeds with full prediction
			log.fine("Updating initial seeds based on predictions...");
			// Centroids are recomputed from the full prediction, not just the carried-over
			// memberships.
			ClusteringUtils.buildClusterCentroids(embeddings, seeds, prediction);

			// Replace the centroids of empty clusters
			int replaceCount = replaceEmptyClusters(embeddings, prediction, seeds);
			if (replaceCount > 0) {
				log.info(String.format("Replaced %d/%d empty centroids with orthogonal-selected centroids", replaceCount, k));

				// Re-calculate initial seeds (since centroid replacement changed membership assignments)
				log.fine("Re-calculating initial seeds based on predictions...");
				ClusteringUtils.buildClusterCentroids(embeddings, seeds, prediction);
			}

			// Pass the prediction information to the clusterer
			clusterer.setPrediction(prediction);
		}

		// Apply constrained k-means
		log.info(String.format("Applying constrained k-means to embedded vectors (alpha=%.1f)...", alpha));
		int[] embeddedMembership = clusterer.apply(embeddings, seeds);
		log.info(String.format("K-means converged after %d iterations", clusterer.getIterationCount()));

		// Create object clustering
		int[] objectMembership = new int[n];
		System.arraycopy(embeddedMembership, m, objectMembership, 0, n);
		objectClustering = new Clustering(k, A.getColumnIds(), objectMembership);

		// Create feature clustering
		int[] featureMembership = new int[m];
		System.arraycopy(embeddedMembership, 0, featureMembership, 0, m);
		featureClustering = new Clustering(k, A.getRowIds(), featureMembership);

		// Remove empty (I.e. feature OR object empty) clusters
		if (removeEmptyClusters) {
			ArrayList<Cluster> objectRemovals = new ArrayList<>();
			ArrayList<Cluster> featureRemovals = new ArrayList<>();
			for (int clusterIndex = 0; clusterIndex < k; clusterIndex ++) {
				boolean emptyObjectCluster = objectClustering.get(clusterIndex).isEmpty();
				boolean emptyFeatureCluster = featureClustering.get(clusterIndex).isEmpty();
				if (emptyObjectCluster || emptyFeatureCluster) {
					objectRemovals.add(objectClustering.get(clusterIndex));
					featureRemovals.add(featureClustering.get(clusterIndex));
					log.fine(String.format("Removing empty cluster %s - no objects = %s, no features = %s",
							objectClustering.get(clusterIndex).getName(), emptyObjectCluster, emptyFeatureCluster));
				}
			}
			if (!objectRemovals.isEmpty()) {
				for (Cluster cluster : objectRemovals) {
					objectClustering.remove(cluster);
				}
				for (Cluster cluster : featureRemovals) {
					featureClustering.remove(cluster);
				}
				log.info(String.format("Removed %d/%d empty clusters", objectRemovals.size(), k));
				// Renaming to 1..size after removal keeps the names consecutive.
				for (int clusterIndex = 0; clusterIndex < objectClustering.size(); clusterIndex ++) {
					objectClustering.get(clusterIndex).setName(Integer.toString(clusterIndex + 1));
					featureClustering.get(clusterIndex).setName(Integer.toString(clusterIndex + 1));
				}
			}
		}

		// Store the clustering for next step matching
		if (persistObjects) {
			log.fine("Storing object clustering for next step");
			// A clone is stored so later changes to the public clustering don't alter next step's
			// seeds.
			lastObjectClustering = objectClustering.clone();
		}
		if (persistFeatures) {
			log.fine("Storing feature clustering for next step");
			lastFeatureClustering = featureClustering.clone();
		}

		// Add new clustering to the matcher for temporal information tracking
		if (persistObjects || persistFeatures) {
			// A side that isn't persisted is passed as null, and the tracker then leaves that
			// side's timelines untouched.
			Clustering persistObjectClustering = persistObjects ? this.objectClustering : null;
			Clustering persistFeatureClustering = persistFeatures ? this.featureClustering : null;
			matcher.addClustering(persistObjectClustering, persistFeatureClustering);
		}
	}

	/**
	 * Give each empty cluster a data vector as its new seed and member.
	 * Candidates are vectors not yet selected that are either unassigned or belong to a
	 * cluster with at least two members.
	 * Return number of replacements made.
	 */
	protected int replaceEmptyClusters(double[][] data, int[] membership, double[][] seeds) {
		// Common metric
		CosineSimilarity metric = new CosineSimilarity();

		// Bookkeeping information
		int k = seeds.length;
		int n = data.length;
		// Vectors marked -1 are unassigned and counted in no cluster.
		int sizes[] = new int[k]; // size of each cluster
		for (int row = 0; row < n; row ++) {
			if (membership[row] != -1) {
				sizes[membership[row]] ++;
			}
		}

		// Try to replace each empty cluster
		boolean selected[] = new boolean[n];
		int replaced = 0;
		for (int clusterIndex = 0; clusterIndex < k; clusterIndex ++) {
			// Sizes are updated as replacements are made, so a cluster filled earlier in this loop
			// counts as non-empty for later ones.
			if (sizes[clusterIndex] <= 0) {
				// Select the vector whose highest absolute cosine similarity to any non-empty cluster seed
				// is the smallest
				double simMin = Double.MAX_VALUE;
				int selectedIndex = -1;
				for (int dataIndex = 0; dataIndex < n; dataIndex ++) {
					if (!selected[dataIndex]) { // not already selected for seeding?
						// Taking the sole member of a cluster would just empty that cluster, so
						// only unassigned vectors or members of clusters with at least two are
						// eligible.
						if (membership[dataIndex] == -1 || sizes[membership[dataIndex]] >= 2) { // not the only member of its cluster?
							double sim = 0.0;
							// A vector's score is its largest absolute cosine similarity to any
							// non-empty cluster's seed; the vector with the lowest score wins.
							for (int otherClusterIndex = 0; otherClusterIndex < k; otherClusterIndex++) {
								if (sizes[otherClusterIndex] != 0) { // other cluster contains points?
									double candidateSim = Math.abs(metric.similarity(seeds[otherClusterIndex], data[dataIndex]));
									sim = Math.max(sim, candidateSim);
								}
							}
							if (sim < simMin) {
								simMin = sim;
								selectedIndex = dataIndex;
							}
						}
					}
				}

				log.finer(String.format("Cluster %d is empty: Re-assigned row %d to the cluster.\n", (clusterIndex + 1), (selectedIndex + 1)));
				// Remove old assignment
				if (membership[selectedIndex] != -1) {
					sizes[membership[selectedIndex]] --;
				}

				// Assign to cluster
				membership[selectedIndex] = clusterIndex;
				selected[selectedIndex] = true;
				// The seed becomes a copy of the chosen vector, so later edits to seeds leave data
				// unchanged.
				seeds[clusterIndex] = data[selectedIndex].clone();
				sizes[clusterIndex] ++;
				replaced ++;
			}
		}
		return replaced;
	}

	public Clustering getPredictedObjectClustering()
	{
		return predictedObjectClustering;
	}

	public Clustering getPredictedFeatureClustering()
	{
		return predictedFeatureClustering;
	}

	public DynamicClustering getDynamicObjectClustering()
	{
		return matcher.getDynamicObjectClustering();
	}

	public DynamicClustering getDynamicFeatureClustering()
	{
		return matcher.getDynamicFeatureClustering();
	}

	public boolean isRemoveEmptyClusters() {
		return removeEmptyClusters;
	}

	public void setRemoveEmptyClusters(boolean removeEmptyClusters) {
		this.removeEmptyClusters = removeEmptyClusters;
	}

	@Override
	public String toString() {
		return String.format("%s (alpha=%.2f threshold=%.2f)", getClass().getSimpleName(), alpha, matcher.getThreshold());
	}
}
