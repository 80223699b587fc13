package clique.dynamic.tracking;

import clique.dynamic.clustering.Cluster;
import clique.dynamic.clustering.Clustering;
import clique.dynamic.tracking.util.JaccardClusterSimilarity;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import no.uib.cipr.matrix.Matrix;

/**
 * Dynamic tracking of clustering solutions over time.
 * Matches new data partitions (clusterings) to existing dynamic partitions using a combined
 * Jaccard similarity on co-clusterings. Performs splitting of clusters and detects dead clusters.
 * Generates a set of dynamic clusters with time information.
 */
public class BipartiteDynamicTracker {
	protected static Logger log = Logger.getLogger("clique");

	protected JaccardClusterSimilarity metric = new JaccardClusterSimilarity();
	protected double threshold;
	protected int deadStepCount;

	protected DynamicClustering dynamicObjectClustering = new DynamicClustering();
	protected DynamicClustering dynamicFeatureClustering = new DynamicClustering();

	protected int step = 0;
	protected HashSet<DynamicCluster> deadClusters = new HashSet<>();

	/**
	 * @param threshold Matching similarity threshold.
	 * @param deadStepCount Inactivity steps before a cluster is declared dead. Set to 0 to never declare clusters dead.
	 */
	public BipartiteDynamicTracker(double threshold, int deadStepCount) {
		this.threshold = threshold;
		this.deadStepCount = deadStepCount;
	}

	/**
	 * Add next step to dynamic clustering object.
	 */
	public void addClustering(Clustering stepObjectClustering, Clustering stepFeatureClustering) {
		// The step counter advances even when both clusterings are null, so a skipped call still
		// counts toward dead-cluster detection.
		step ++;

		if (stepObjectClustering == null && stepFeatureClustering == null)
			return;

		// Special handling for first step (just create all clusters as new)
		if (step == 1) {
			if (stepObjectClustering != null) {
				for (Cluster cluster : stepObjectClustering) {
					// Names are one-based and derived from the current size, so the nth cluster
					// ever created is Dn; removing clusters from the list would produce duplicate
					// names.
					DynamicCluster dc = new DynamicCluster("D"+(dynamicObjectClustering.size()+1));
					dc.add(1, cluster);
					dynamicObjectClustering.add(dc);
				}
				log.finer(String.format("Created %d new dynamic object clusters", dynamicObjectClustering.size()));
			}
			if (stepFeatureClustering != null) {
				for (Cluster cluster : stepFeatureClustering) {
					DynamicCluster dc = new DynamicCluster("D"+(dynamicFeatureClustering.size()+1));
					dc.add(1, cluster);
					dynamicFeatureClustering.add(dc);
				}
				log.finer(String.format("Created %d new dynamic feature clusters", dynamicFeatureClustering.size()));
			}
			return;
		}

		// Build separate front clusterings
		Clustering objectFrontClustering = dynamicObjectClustering.buildFrontClustering().clone();
		Clustering featureFrontClustering = dynamicFeatureClustering.buildFrontClustering().clone();

		// Remove non-clustered objects and features from front clustering
		if (stepObjectClustering != null) {
			Set<String> assignedStepObjects = stepObjectClustering.getAssigned();
			for (Cluster cluster : objectFrontClustering) {
				// Removals are collected first because removing while iterating the cluster would
				// break the iterator.
				HashSet<String> removals = new HashSet<>();
				for (String id : cluster) {
					if (!assignedStepObjects.contains(id)) {
						removals.add(id);
					}
				}
				for (String id : removals) {
					cluster.remove(id);
				}
			}
		}
		if (stepFeatureClustering != null) {
			Set<String> assignedStepFeatures = stepFeatureClustering.getAssigned();
			for (Cluster cluster : featureFrontClustering) {
				HashSet<String> removals = new HashSet<>();
				for (String id : cluster) {
					if (!assignedStepFeatures.contains(id)) {
						removals.add(id);
					}
				}
				for (String id : removals) {
					cluster.remove(id);
				}
			}
		}

		// Find and report dead clusters
		if (deadStepCount > 0) {
			for (DynamicCluster dyn : dynamicObjectClustering) {
				if (!deadClusters.contains(dyn) && dyn.isDead(step, deadStepCount)) {
					deadClusters.add(dyn);
					log.info(String.format("Dynamic object cluster %s declared dead at Step %d after %d steps. Last observation at Step %d.",
							dyn.getName(), step, deadStepCount, dyn.lastObserved()));
				}
			}
			for (DynamicCluster dyn : dynamicFeatureClustering) {
				if (!deadClusters.contains(dyn) && dyn.isDead(step, deadStepCount)) {
					deadClusters.add(dyn);
					log.info(String.format("Dynamic feature cluster %s declared dead at Step %d after %d steps. Last observation at Step %d.",
							dyn.getName(), step, deadStepCount, dyn.lastObserved()));
				}
			}
		}

		// Pre-process all pairwise cluster similarities
		Matrix S = metric.jointSimilarityMatrix(stepObjectClustering, stepFeatureClustering, objectFrontClustering, featureFrontClustering);
		log.finer(String.format("Matching %d step clusters to %d existing dynamic clusters (%d dead)", S.numRows(), S.numColumns(), deadClusters.size()));

		int matchCount = 0;
		int splitCount = 0;
		int createdCount = 0;
		// Step Clusters -> Existing Dynamic Clusters
		HashSet<Integer> assignedDynamic = new HashSet<>(); // dynamic clusters which we assigned step clusters to
		// Rows are visited in order, so when two step clusters match one dynamic cluster, the
		// lower-indexed one continues it and later ones split from it.
		for (int stepClusterIndex = 0; stepClusterIndex < S.numRows(); stepClusterIndex ++) {
			int matches = 0;

			// Compare to each (non-dead) dynamic cluster
			for (int dynamicIndex = 0; dynamicIndex < S.numColumns(); dynamicIndex ++) {
				// An empty object side is skipped rather than indexed; otherwise both sides are
				// assumed to hold the same number of dynamic clusters at the same positions.
				if (dynamicObjectClustering.isEmpty() || !deadClusters.contains(dynamicObjectClustering.get(dynamicIndex)))
				if (dynamicFeatureClustering.isEmpty() || !deadClusters.contains(dynamicFeatureClustering.get(dynamicIndex))) {
					// Look up similarity
					double sim_d = S.get(stepClusterIndex, dynamicIndex);

					// If above the threshold then assign both step clusters to it
					if (sim_d >= threshold) {
						log.finer(String.format("Step cluster S%dC%d matches dynamic cluster D%d - sim=%.2f > %.2f",
								step, stepClusterIndex+1, dynamicIndex+1, sim_d, threshold));
						// One step cluster may match several dynamic clusters; each match is
						// handled separately, so one step cluster can extend one timeline and
						// split another.
						matches += 1;

						// If this is the first match then we assign this step cluster to the dynamic one
						if (!assignedDynamic.contains(dynamicIndex)) {
							if (stepObjectClustering != null) {
								dynamicObjectClustering.get(dynamicIndex).add(step, stepObjectClustering.get(stepClusterIndex));
							}
							if (stepFeatureClustering != null) {
								dynamicFeatureClustering.get(dynamicIndex).add(step, stepFeatureClustering.get(stepClusterIndex));
							}
							matchCount += 1;
						}

						// If this is not the first match we split off a new dynamic cluster
						else {
							log.finer(String.format("Multiple matches to dynamic cluster D%d. Splitting D%d to create new dynamic cluster.", dynamicIndex+1, dynamicIndex+1));
							if (stepObjectClustering != null) {
								// The split timeline starts as a copy of the matched one's
								// history, then gets this step's cluster appended.
								DynamicCluster dc = new DynamicCluster("D"+(dynamicObjectClustering.size()+1), dynamicObjectClustering.get(dynamicIndex));
								dc.add(step, stepObjectClustering.get(stepClusterIndex));
								dynamicObjectClustering.add(dc);
							}
							if (stepFeatureClustering != null) {
								DynamicCluster dc = new DynamicCluster("D"+(dynamicFeatureClustering.size()+1), dynamicFeatureClustering.get(dynamicIndex));
								dc.add(step, stepFeatureClustering.get(stepClusterIndex));
								dynamicFeatureClustering.add(dc);
							}
							splitCount += 1;
						}
						// Marking happens after the branch, so only the first match extends the
						// existing timeline and every later match splits.
						assignedDynamic.add(dynamicIndex);
					}
				}
			}

			// No matches?
			if (matches == 0) {
				log.finer(String.format("Step cluster S%dC%d has no matches. Creating new dynamic cluster.", step, stepClusterIndex+1));
				if (stepObjectClustering != null) {
					DynamicCluster dc_o = new DynamicCluster("D" + (dynamicObjectClustering.size() + 1));
					dc_o.add(step, stepObjectClustering.get(stepClusterIndex));
					dynamicObjectClustering.add(dc_o);
				}
				if (stepFeatureClustering != null) {
					DynamicCluster dc_f = new DynamicCluster("D" + (dynamicFeatureClustering.size() + 1));
					dc_f.add(step, stepFeatureClustering.get(stepClusterIndex));
					dynamicFeatureClustering.add(dc_f);
				}
				createdCount += 1;
			}
		}
		log.finer(String.format("From %d step clusters, found %d matches to existing dynamic clusters, split %d dynamic cluster(s), created %d new dynamic cluster(s)",
				S.numRows(), matchCount, splitCount, createdCount));
	}

	public DynamicClustering getDynamicObjectClustering() {
		return dynamicObjectClustering;
	}

	public DynamicClustering getDynamicFeatureClustering() {
		return dynamicFeatureClustering;
	}

	public double getThreshold() {
		return threshold;
	}

	public void setThreshold(double threshold) {
		this.threshold = threshold;
	}

	public int getDeadStepCount() {
		return deadStepCount;
	}

	public void setDeadStepCount(int deadStepCount) {
		this.deadStepCount = deadStepCount;
	}

	@Override
	public String toString() {
		return String.format("%s (threshold=%.2f,deadStepCount=%d)", getClass().getSimpleName(), threshold, deadStepCount);
	}
}
