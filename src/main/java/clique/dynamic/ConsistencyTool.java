/*
 * Scores how steadily each dynamic cluster keeps the same ids over time. The first argument is a
 * timeline file, and each later argument is the clustering for step 1, 2, and so on, in order. Ids
 * from every step are given dense indices. Each dynamic cluster's per-step memberships fill one
 * row of shares in [0,1], which then yield union, intersection, mean size, consistency and a
 * ranked id list, optionally written to files. run() is replaced entirely, so no data matrix is
 * loaded.
 */
package clique.dynamic;

import clique.dynamic.clustering.Cluster;
import clique.dynamic.clustering.Clustering;
import clique.dynamic.core.DataMatrix;
import clique.dynamic.io.ClusterStorage;
import clique.dynamic.tracking.NumericTimeline;
import clique.dynamic.tracking.Timeline;
import clique.dynamic.tracking.util.DynamicUtils;
import clique.util.ArrayUtils;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.kohsuke.args4j.CmdLineParser;

/**
 * Command Line Utility to score the consistency of IDs in a particular cluster
 * over time (corresponding to its dynamic cluster).
 * 
 */
public class ConsistencyTool extends BaseTool {

	private ConsistencyOptions opts;

	@Override
	public String getName() {
		return ConsistencyTool.class.getSimpleName();
	}

	@Override
	protected void showUsage(CmdLineParser argParser) {
		System.err.println("USAGE: " + getName() + " [options...] [timelineFile clusteringFile1 clusteringFile2...]");
		argParser.printUsage(System.err);
		System.err.println();
	}

	@Override
	public ConsistencyOptions getOptions() {
		if (opts == null) {
			opts = new ConsistencyOptions();
		}
		return opts;
	}

	@Override
	public boolean run(File matrixFile, DataMatrix A) {
		return true;
	}

	@Override
	public boolean run() {
		ConsistencyOptions options = getOptions();
		int maxNum = options.maxNum;

		// Load dynamic cluster timelines
		ArrayList<NumericTimeline> timelines;
		try {
			// Removing the timeline path leaves only clustering paths in the list; a second call
			// to run() would then read the first clustering as a timeline.
			File fTimeline = new File(options.arguments.remove(0));
			log.info("Reading timeline from " + fTimeline);
			try (FileReader reader = new FileReader(fTimeline)) {
				timelines = DynamicUtils.readNumericTimelines(reader);
			}

			log.info(String.format("Read %d dynamic clusters", timelines.size()));
		} catch (IOException e) {
			log.severe("Failed to read timeline - " + e.getMessage());
			return false;
		}

		// Load clustering at each step
		HashMap<String, Integer> idMap = new HashMap<>();
		ClusterStorage cStorage = new ClusterStorage();
		HashMap<Integer, Clustering> clusteringMap = new HashMap<>();
		// Steps are numbered from 1 by argument order, and the timeline's step values must follow
		// the same numbering, or the clusteringMap lookup finds nothing.
		int currentStep = 0;
		for (String path : options.arguments) {
			currentStep++;
			try {
				File fClustering = new File(path);
				log.info("Reading clustering for step " + currentStep + " from " + fClustering);
				Clustering stepClustering;
				try (FileReader reader = new FileReader(fClustering)) {
					stepClustering = cStorage.read(reader, null);
				}
				
				for (Cluster cluster : stepClustering) {
					for (String id : cluster) {
						if (!idMap.containsKey(id)) {
							// Each unseen id gets the next free index, so indices run from 0 to
							// m-1 in first-seen order across all steps.
							idMap.put(id, idMap.size());
						}
					}
				}
				clusteringMap.put(currentStep, stepClustering);
			} catch (IOException e) {
				log.severe("Failed to read clustering - " + e.getMessage());
				return false;
			}
		}

		int k = timelines.size();
		int m = idMap.size();
		log.info("Read " + m + " total IDs");

		// Construct matrix of association counts
		double[][] w = new double[k][m];
		double[] meanSizes = new double[k];

		for (int clusterIndex = 0; clusterIndex < k; clusterIndex++) {
			NumericTimeline dyn = timelines.get(clusterIndex);
			log.info("Processing dynamic cluster " + dyn.getName() + " covering " + dyn.size() + " steps...");

			// Skipping an empty timeline leaves its row and mean size at zero and avoids dividing
			// by a zero lifetime below.
			if (dyn.isEmpty()) {
				continue;
			}

			for (int step : dyn) {
				// Get corresponding static cluster at current step
				int stepClusterIndex = dyn.get(step) - 1;
				Cluster stepCluster = clusteringMap.get(step).get(stepClusterIndex);
				meanSizes[clusterIndex] += stepCluster.size();

				// Each step adds 1 for each member id, so after scaling by the lifetime a share is
				// the fraction of covered steps the id was present; for example, 3 of 4 steps
				// gives 0.75.
				for (String id : stepCluster) {
					// Increment count for this example
					w[clusterIndex][idMap.get(id)]++;
				}
			}

			// Normalize association counts and sizes based on the lifetime of the
			// dynamic cluster
			ArrayUtils.scale(w[clusterIndex], 1.0 / dyn.size());
			// Mean size is the average member count over the steps this dynamic cluster covers.
			meanSizes[clusterIndex] /= dyn.size();
		}

		if (options.useComparativeScores) {
			log.info("Measuring comparative membership stability...");
		}
		
		// Output the most stable set of IDs for each cluster
		ArrayList<String> ids = new ArrayList<>(idMap.keySet());
		for (int clusterIndex = 0; clusterIndex < k; clusterIndex++) {
			Timeline dyn = timelines.get(clusterIndex);
			int union = 0;
			int intersection = 0;
			final double[] clusterScores = new double[m];
			for (int idIndex = 0; idIndex < m; idIndex++) {
				if (w[clusterIndex][idIndex] > 0.0) {
					union++;
				}
				// Intersection counts ids present at every step of this dynamic cluster; the share may
				// fall just below 1.0 (49 * (1/49)), so it is compared with a small tolerance.
				if (w[clusterIndex][idIndex] > 1.0 - 1e-9) {
					intersection++;
				}
				
				if (options.useComparativeScores) {
					double maxOther = 0.0;
					for (int otherClusterIndex = 0; otherClusterIndex < k; otherClusterIndex++) {
						if (otherClusterIndex != clusterIndex) {
							maxOther = Math.max(maxOther, w[otherClusterIndex][idIndex]);
						}
					}
					// Subtracts the highest share any other dynamic cluster holds for this id, so
					// ids spread across clusters rank lower; for example, 0.8 here and 0.5
					// elsewhere gives 0.3, and the score can go negative.
					clusterScores[idIndex] = w[clusterIndex][idIndex] - maxOther; 
				} else {
					clusterScores[idIndex] = w[clusterIndex][idIndex];
				}
			}
			
			// Consistency averages the membership shares over the union, the ids this cluster held
			// at some step; an empty dynamic cluster scores 0.
			double consistency = ArrayUtils.sum(w[clusterIndex]) / Math.max(union, 1);
			// Re-sorts the one shared id list in place for each cluster, using this cluster's
			// scores.
			Collections.sort(ids, new Comparator<String>() {
				@Override
				public int compare(String o1, String o2) {
					int pos1 = idMap.get(o1);
					int pos2 = idMap.get(o2);
					// The arguments are swapped to give descending order, so the highest scores
					// come first.
					return Double.compare(clusterScores[pos2], clusterScores[pos1]);
				}
			});

			String s = "";
			// Lists at most maxNum ids, or fewer when fewer ids exist.
			for (int i = 0; i < Math.min(maxNum, ids.size()); i++) {
				s += String.format(" %s", ids.get(i));
			}
			// Mean size is truncated to an int for display.
			log.info(String.format("%s: Union=%d Intersection=%d MeanSize=%d Consistency=%.3f",
					dyn.getName(), union, intersection, (int) meanSizes[clusterIndex], consistency));
			log.info(dyn.getName() + ":" + s);
			
			if (options.write != null) {
				try {
					// Writes one file per dynamic cluster, named from the prefix and the
					// lowercased cluster name; the value written is the raw share, even when
					// comparative scores set the ranking.
					File fTop = new File(options.write + "." + dyn.getName().toLowerCase() + ".top");
					log.fine("Writing list to " + fTop);
					try (PrintWriter out = new PrintWriter(new FileWriter(fTop))) {
						for (int i = 0; i < Math.min(maxNum, ids.size()); i++) {
							String id = ids.get(i);
							int pos = idMap.get(id);
							out.printf("%s\t%.3f\n", id, w[clusterIndex][pos]);
						}
					}
				} catch (IOException e) {
					log.severe("Failed to write list - " + e.getMessage());
					// A write failure stops processing of the remaining clusters.
					return false;
				}
			}
		}
		return true;
	}

	public static void main(String[] args) {
		ConsistencyTool tool = new ConsistencyTool();
		if (!tool.init(args)) { // invalid or help
			System.exit(1);
		} else if (!tool.run()) { // failed, return error code 1
			System.exit(1);
		}
		log.info("Done.");
	}
}
