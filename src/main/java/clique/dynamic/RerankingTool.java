package clique.dynamic;

import clique.dynamic.clustering.util.CosineSimilarity;
import clique.dynamic.core.DataMatrix;
import clique.dynamic.post.TagMap;
import clique.dynamic.tracking.NumericTimeline;
import clique.dynamic.tracking.util.DynamicUtils;
import clique.util.ArrayUtils;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.kohsuke.args4j.CmdLineParser;

/**
 * Re-ranking and filtering of dynamic cluster timelines.
 */
public class RerankingTool extends BaseTool {

	private RerankingOptions opts;

	private CosineSimilarity metric = new CosineSimilarity();

	@Override
	public String getName() {
		return "RerankingTool";
	}

	@Override
	protected void showUsage(CmdLineParser argParser) {
		System.err.println("USAGE: " + this.getName() + " [options...] [timelineFile]");
		argParser.printUsage(System.err);
		System.err.println();
	}

	@Override
	public RerankingOptions getOptions() {
		if (opts == null) {
			opts = new RerankingOptions();
		}
		return opts;
	}

	@Override
	public boolean run(File matrixFile, DataMatrix A) {
		// Nothing to do
		return true;
	}

	@Override
	public boolean run() {
		RerankingOptions opts = this.getOptions();

		// Read timeline
		File fTimeline = new File(opts.arguments.remove(0));
		// Tag files are found beside the timeline as prefix.t<step>.c<cluster>.tags, where prefix is
		// the timeline's folder plus the part of its name before the first dot.
		String prefix = new File(fTimeline.getParentFile(), fTimeline.getName().split("\\.")[0]).getPath();
		ArrayList<NumericTimeline> timelines;
		try {
			log.info("Reading timeline from " + fTimeline);
			try (FileReader reader = new FileReader(fTimeline)) {
				timelines = DynamicUtils.readNumericTimelines(reader);
			}
			log.info(String.format("Read %d dynamic cluster timelines", timelines.size()));
		} catch (IOException e) {
			log.severe("Failed to read timeline - " + e.getMessage());
			return false;
		}

		// Evaluate based on strategy
		double[] scores;
		// Strategy 2 scores by agreement; every other value, including 3, scores by longevity, and
		// 3 then also reorders the kept list by similarity.
		switch (opts.strategy) {
		// Agreement between timeslices, as measured by cosine between successive tag sets
		case 2:
			log.info("Evaluating timelines based on mean agreement");
			try {
				scores = this.calcAgreement(prefix, timelines);
			} catch (IOException e) {
				log.severe(e.getMessage());
				return false;
			}
			break;
		// Default strategy - longevity of timelines
		default:
			log.info("Evaluating timelines based on longevity");
			scores = this.calcLongevity(timelines);
		}

		// Reorder timelines based on the given weights
		reorder(timelines, scores);
		// A top of zero or less keeps every timeline; a larger top is capped at the list size, so
		// top=10 over 4 timelines keeps 4.
		int keep = opts.top > 0 ? Math.min(opts.top, timelines.size()) : timelines.size();
		log.info(String.format("Re-ranked %d/%d dynamic timelines over %d steps", keep, timelines.size(),
				opts.totalSteps));

		// Select top N timelines
		ArrayList<NumericTimeline> topTimelines = new ArrayList<NumericTimeline>();
		for (int i = 0; i < keep; i++) {
			topTimelines.add(timelines.get(i));
		}

		// Reorder based on similarity if configured
		if (opts.strategy == 3) {
			log.info("Reordering top list based on similarity");
			try {
				topTimelines = this.reorderBySimilarity(prefix, topTimelines);
			} catch (IOException e) {
				log.severe(e.getMessage());
				return false;
			}
		}

		// Write reranked results back to disk
		if (opts.isWriteResults() && !topTimelines.isEmpty()) {
			try {
				File fOut = new File(opts.write);
				log.info("Writing " + topTimelines.size() + " dynamic cluster timelines to " + fOut);
				try (FileWriter out = new FileWriter(fOut)) {
					DynamicUtils.writeNumericTimelines(out, topTimelines);
				}
			} catch (IOException e) {
				log.severe("Failed to write timelines - " + e.getMessage());
				return false;
			}
		}

		return true;
	}

	private double[] calcLongevity(ArrayList<NumericTimeline> timelines) {
		int totalSteps = this.getOptions().totalSteps;
		double[] scores = new double[timelines.size()];
		for (int i = 0; i < timelines.size(); i++) {
			NumericTimeline timeline = timelines.get(i);
			// Fraction of all steps in which the timeline is observed, e.g. 3 observations over 6
			// steps gives 0.5.
			scores[i] = (double) timeline.size() / totalSteps;
		}
		return scores;
	}

	/**
	 * Scores each timeline by the mean cosine between tag maps of successive observed steps; any
	 * missing or unreadable tag file aborts the whole evaluation.
	 */
	private double[] calcAgreement(String prefix, ArrayList<NumericTimeline> timelines) throws IOException {
		int totalSteps = this.getOptions().totalSteps;
		double[] agreement = new double[timelines.size()];
		for (int i = 0; i < timelines.size(); i++) {
			NumericTimeline timeline = timelines.get(i);

			// Prepare scores array for each time step
			double[] scores = new double[totalSteps];

			// Read tag map for each step, and calculate evidence
			TagMap lastMap = null;
			boolean emptyMap = false;
			// Steps are 1-based, so step s writes its score to scores[s-1]; an unobserved step
			// leaves a gap and the next observed step compares against the last observed one.
			for (int step = 1; step <= totalSteps; step++) {
				if (timeline.isObserved(step)) {
					// Get cluster
					int clusterIndex = timeline.get(step);

					// Read tag map for cluster
					File fTagMap = new File(String.format("%s.t%d.c%d%s", prefix, step, clusterIndex, DynamicCoClusteringTool.EXT_TAGS));
					if (!fTagMap.exists())
						throw new IOException(String.format("Failed to find tag file %s", fTagMap));
					try {
						log.fine(String.format("Reading tag map for dynamic clusters %s at step %d from %s", timeline
								.getName(), step, fTagMap));
						TagMap map;
						try (FileReader reader = new FileReader(fTagMap)) {
							map = DynamicUtils.readTagMap(reader);
						}

						// Check if empty map
						if (map.isEmpty())
							emptyMap = true;

						// Compute similarity between last tagmap, if available
						if (lastMap != null)
							scores[step - 1] = this.tagCloudSimilarity(map, lastMap);

						// Set current map for next iteration
						lastMap = map;
					} catch (IOException e) {
						throw new IOException("Failed to read tag map - " + e.getMessage());
					}
				}
			}

			// Calculate overall agreement for given time series
			if (emptyMap) {
				log.warning("Found empty tag map for dynamic timeline " + timeline.getName() + " of size " + timeline.size());
			} else {
				// The divisor is always totalSteps-1, not the number of compared pairs, so gaps
				// lower the score: observed at steps 1 and 2 of 5 with cosine 0.8 gives 0.8/4 =
				// 0.2. Fewer than two observations score 0.
				agreement[i] = timeline.size() < 2 ? 0 : ArrayUtils.sum(scores) / (totalSteps - 1);
				log.fine(String.format("Timeline %s: observations=%d/%d score=%.2f",
						timeline.getName(), timeline.size(), totalSteps, agreement[i]));
			}
		}
		return agreement;
	}

	/**
	 * Greedy chain: keeps the first timeline first, then repeatedly appends the remaining timeline
	 * whose aggregated tag map is most similar to the one just appended. Empties the given list;
	 * an empty list gives an empty result.
	 */
	private ArrayList<NumericTimeline> reorderBySimilarity(String prefix, ArrayList<NumericTimeline> timelines)
			throws IOException {
		ArrayList<NumericTimeline> result = new ArrayList<NumericTimeline>();
		HashMap<NumericTimeline, TagMap> aggregates = new HashMap<NumericTimeline, TagMap>();
		for (NumericTimeline timeline : timelines) {
			// Collect tag maps over all observed steps in the timeline
			ArrayList<TagMap> timelineMaps = new ArrayList<TagMap>();
			for (int step : timeline) {
				// Get cluster
				int clusterIndex = timeline.get(step);

				// Read tag map for cluster
				File fTagMap = new File(String.format("%s.t%d.c%d%s", prefix, step, clusterIndex, DynamicCoClusteringTool.EXT_TAGS));
				if (!fTagMap.exists())
					throw new IOException(String.format("Failed to find tag file %s", fTagMap));
				try {
					log.fine(String.format("Reading tag map for dynamic clusters %s at step %d from %s",
							timeline.getName(), step, fTagMap));
					try (FileReader reader = new FileReader(fTagMap)) {
						timelineMaps.add(DynamicUtils.readTagMap(reader));
					}
				} catch (IOException e) {
					throw new IOException("Failed to read tag map - " + e.getMessage());
				}
			}

			// Aggregate maps for timeline
			aggregates.put(timeline, TagMap.aggregate(timelineMaps));
		}

		// Takes the first element as the first element of the result
		if (timelines.isEmpty()) return result;
		NumericTimeline last = timelines.remove(0);
		TagMap lastMap = aggregates.get(last);
		result.add(last);

		// For each subsequent position, find the timeline with greatest similarity to the previous one
		while (!timelines.isEmpty()) {
			// Final position?
			if (timelines.size() == 1) {
				// Append remaining element to end of the result
				result.add(timelines.remove(0));
				break;
			} else {
				// Find most similar remaining timeline
				double maxSim = -Double.MAX_VALUE;
				NumericTimeline best = null;
				TagMap candidateMap;
				for (NumericTimeline candidate : timelines) {
					// Get candidate tag map
					candidateMap = aggregates.get(candidate);

					// Are maps similar?
					double sim = this.tagCloudSimilarity(lastMap, candidateMap);
					// Strict greater-than keeps the earliest candidate on ties, preserving the
					// score order among equals.
					if (sim > maxSim) {
						maxSim = sim;
						best = candidate;
					}
				}

				// Remove best from sources and add to results
				timelines.remove(best);
				result.add(best);

				// Set last timeline for next iteration
				lastMap = aggregates.get(best);
				last = best;
			}
		}

		return result;
	}

	/**
	 * Evaluate cosine similarity between two {@link TagMap} instances.
	 * 
	 * @param map1
	 * @param map2
	 * @return cosine similarity measure
	 */
	protected double tagCloudSimilarity(TagMap map1, TagMap map2) {
		// Get the union vector space of terms
		HashMap<String, Integer> union = new HashMap<String, Integer>();
		for (String term : map1.keySet()) {
			union.put(term, union.size());
		}
		for (String term : map2.keySet()) {
			if (!union.containsKey(term)) {
				union.put(term, union.size());
			}
		}
		int m = union.size();

		// Build term vector for both maps
		double[] v1 = new double[m];
		double[] v2 = new double[m];
		for (String term : map1.keySet()) {
			v1[union.get(term)] = map1.get(term);
		}
		for (String term : map2.keySet()) {
			v2[union.get(term)] = map2.get(term);
		}

		// Calculate cosine
		return this.metric.similarity(v1, v2);
	}

	/**
	 * Sorts the list in place by descending score; scores[i] must belong to timelines.get(i)
	 * before the sort. Timelines equal under equals share one map entry, so the later score wins.
	 */
	public static void reorder(ArrayList<NumericTimeline> timelines, final double[] scores) {
		// Prepare HashMap of scores
		final HashMap<NumericTimeline, Double> scoreMap = new HashMap<NumericTimeline, Double>();
		for (int i = 0; i < scores.length; i++) {
			scoreMap.put(timelines.get(i), scores[i]);
		}

		// Order results based on scores from greatest to smallest
		Collections.sort(timelines, new Comparator<NumericTimeline>() {
			@Override
			public int compare(NumericTimeline o1, NumericTimeline o2) {
				// Arguments are swapped to sort from greatest to smallest.
				return Double.compare(scoreMap.get(o2), scoreMap.get(o1));
			}
		});
	}

	public static void main(String[] args) {
		RerankingTool tool = new RerankingTool();
		if (!tool.init(args) || !tool.run())
			System.exit(1);
		log.info("Done.");
	}
}
