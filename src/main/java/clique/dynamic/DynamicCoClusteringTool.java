/*
 * Runs dynamic co-clustering over a sequence of data matrices, handing each matrix to a single
 * DynamicCoClusterer that is built once in init and carries history between calls. Each call of
 * run(File, DataMatrix) counts one step, clusters the matrix, and optionally scores prediction
 * agreement and selects tags. It also writes per-step files, checks agreement with the previous
 * step, and stores this step's ids and clusterings for the next comparison. The no-argument run
 * delegates to the parent run first, then filters, logs and writes the dynamic cluster timelines.
 * writeResults adds the consecutive-step agreement scores to the parent's output. init must
 * succeed before either run, because the coclusterer is created there.
 */
package clique.dynamic;

import clique.dynamic.clustering.Clustering;
import clique.dynamic.clustering.ClusteringException;
import clique.dynamic.core.DataMatrix;
import clique.dynamic.io.ClusterStorage;
import clique.dynamic.post.ClusterTagGenerator;
import clique.dynamic.post.TagMap;
import clique.dynamic.tracking.DynamicCluster;
import clique.dynamic.tracking.DynamicClustering;
import clique.dynamic.tracking.DynamicCoClusterer;
import clique.dynamic.tracking.util.DynamicUtils;
import clique.util.ArrayUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

/**
 * Command line tool for demonstrating the application of dynamic coclustering.
 */
public class DynamicCoClusteringTool extends CoClusteringTool {

	/**
	 * Extensions appended to the output prefix for agreement score, timeline and tag files.
	 */
	public static final String EXT_AGREEMENT = ".agg";
	public static final String EXT_TIMELINE = ".timeline";
	public static final String EXT_TAGS = ".tags";

	/**
	 * Created on first use in getOptions and then reused, so every caller reads the same option
	 * values.
	 */
	private DynamicCoClusteringOptions opts;
	
	/**
	 * One score per step after the first, in step order, added by validateAgreement only for the
	 * persisted side. writeResults labels entry i as step i+2.
	 */
	protected ArrayList<Double> agreementObjects = new ArrayList<Double>();
	protected ArrayList<Double> agreementFeatures = new ArrayList<Double>();
	/**
	 * State from the previous successful step, replaced at the end of each run(File, DataMatrix)
	 * and compared against the next step in validateAgreement.
	 */
	protected Clustering lastObjectClustering;
	protected Clustering lastFeatureClustering;
	protected String[] lastObjectIds;
	protected String[] lastFeatureIds;

	protected DynamicCoClusterer coclusterer;	// the main algorithm
	/**
	 * Number of run(File, DataMatrix) calls so far. The first matrix is step 1, and the value also
	 * appears in per-step file names and in the final log lines.
	 */
	protected int step;

	@Override
	public DynamicCoClusteringOptions getOptions() {
		if (opts == null) {
			opts = new DynamicCoClusteringOptions();
		}
		return opts;
	}

	@Override
	public String getName() {
		return "dynco";
	}


	@Override
	public boolean init(String[] args) {
		// Stop before building any coclusterer if the parent's initialisation fails.
		if (!super.init(args)) {
			return false;
		}

		DynamicCoClusteringOptions options = getOptions();

		log.info(String.format("** Applying dynamic co-clustering process - alpha=%.2f, matchingThreshold=%.2f, deadStepCount=%d", 
				options.alpha, options.matchingThreshold, options.deadStepCount));

		// Built once and kept for all steps, so the dynamic clusters it tracks accumulate across
		// the whole sequence.
		coclusterer = new DynamicCoClusterer(
				options.persistObjects, 
				options.persistFeatures, 
				options.alpha,
				options.matchingThreshold,
				options.deadStepCount);

		return true;
	}


	@Override
	public boolean run() {
		DynamicCoClusteringOptions options = getOptions();

		// Run as usual - output every intermediate clustering as this can be useful 
		// for understanding the dynamic process
		if (!super.run()) {
			return false;
		}

		DynamicClustering dynamicObjectClustering = coclusterer.getDynamicObjectClustering();
		// Both flags are computed before filtering, so the branches below depend on whether
		// clusters were tracked at all, not on whether any survive the filter.
		boolean hasDynamicObjectClusters = dynamicObjectClustering != null && !dynamicObjectClustering.isEmpty();

		DynamicClustering dynamicFeatureClustering = coclusterer.getDynamicFeatureClustering();
		boolean hasDynamicFeatureClusters = dynamicFeatureClustering != null && !dynamicFeatureClustering.isEmpty();

		// Runs only when isFilterDynamicCluster holds, meaning a filter count of 2 or more with
		// more steps than that count.
		if (options.isFilterDynamicCluster()) {
			// TODO: should invoke this during clustering process and reuse for prediction?

			int oFiltered = DynamicUtils.filterDynamicClusters(dynamicObjectClustering, options.dynamicFilterCount);
			if (oFiltered > 0) {
				log.info(String.format("Filtered %d dynamic object cluster(s) persisting for less than %d steps", oFiltered, options.dynamicFilterCount));
			}

			int fFiltered = DynamicUtils.filterDynamicClusters(dynamicFeatureClustering, options.dynamicFilterCount);
			if (fFiltered > 0) {
				log.info(String.format("Filtered %d dynamic feature cluster(s) persisting for less than %d steps", fFiltered, options.dynamicFilterCount));
			}
		}


		if (hasDynamicObjectClusters) {
			log.info(String.format("Generated %d dynamic object clusters over %d steps", dynamicObjectClustering.size(), step));
			for (DynamicCluster dc : dynamicObjectClustering) {
				log.info(dc.toString());
			}
		} else {
			log.info("No dynamic object clusters tracked during clustering process");
		}

		// just report on features if we're not doing objects
		if (hasDynamicFeatureClusters) {
			log.info(String.format("Generated %d dynamic feature clusters over %d steps", dynamicFeatureClustering.size(), step));
			// Per-cluster feature lines (a summary at info level and full detail at fine level)
			// are logged only when no object clusters were tracked; otherwise only the count is
			// reported.
			if (!hasDynamicObjectClusters) {
				for (DynamicCluster dc : dynamicFeatureClustering) {
					log.info(String.format("%s: [%d,%d] %d observations", dc.getName(), dc.firstObserved(), dc.lastObserved(), dc.size()));
					log.fine(dc.toString());
				}
			}
		} else {
			log.info("No dynamic feature clusters tracked during clustering process");
		}

		// Timelines go to prefix.objects.timeline and prefix.features.timeline, and each is
		// written only when its clustering is non-empty. An IO error on either one fails the whole
		// run.
		if (options.isWriteResults()) {
			try {

				if (!dynamicObjectClustering.isEmpty()) {
					File fObjects = new File(options.write+".objects"+EXT_TIMELINE);
					log.info("Writing "+dynamicObjectClustering.size()+" dynamic object cluster timelines to "+fObjects);
					try (FileWriter out = new FileWriter(fObjects)) {
						DynamicUtils.writeDynamicClustering(out, dynamicObjectClustering);
					}
				}

				if (!dynamicFeatureClustering.isEmpty()) {
					File fFeatures = new File(options.write+".features"+EXT_TIMELINE);
					log.info("Writing "+dynamicFeatureClustering.size()+" dynamic feature cluster timelines to "+fFeatures);
					try (FileWriter out = new FileWriter(fFeatures)) {
						DynamicUtils.writeDynamicClustering(out, dynamicFeatureClustering);
					}
				}

			} catch (IOException e) {
				log.severe("Failed to write timelines - "+e.getMessage());
				return false;
			}
		}

		return true;
	}

	@Override
	public boolean run(File matrixFile, DataMatrix A) {
		// Incremented before anything else, so a step that later fails still uses up its number.
		step++;

		DynamicCoClusteringOptions options = getOptions();
		int k = options.k;
			
		log.info(String.format("** Clustering step %d/%d (persistObjects=%s persistFeatures=%s)", 
				step, options.arguments.size(), options.persistObjects, options.persistFeatures));

		TagMap[] tagMaps = null;
		Clustering objectClustering;
		Clustering featureClustering;

		try {

			// Feeds this matrix to the long-lived coclusterer; the getters below then read this
			// step's clusterings from it.
			coclusterer.apply(A, k);

			objectClustering = coclusterer.getObjectClustering();
			featureClustering = coclusterer.getFeatureClustering();

			log.info(String.format("Generated %d object clusters -- sizes: %s", objectClustering.size(), Arrays.toString(objectClustering.getClusterSizes())));
			log.info(String.format("Generated %d feature clusters -- sizes: %s", featureClustering.size(), Arrays.toString(featureClustering.getClusterSizes())));


			// don't bother reporting for step1
			if (options.calcAgreement && step > 1) {

				String s = "";
				
				// Prediction agreement is measured only for a persisted side. Objects are compared
				// on the matrix column ids and features on the row ids, matching how
				// validateAgreement pairs them.
				if (options.persistObjects) {
					Clustering predObjectClustering = coclusterer.getPredictedObjectClustering();
					double agreePredObjects = measure.compare(A.getColumnIds(), predObjectClustering, objectClustering);
					s += String.format("Objects=%.2f",agreePredObjects);
				}
				
				if (options.persistFeatures) {
					Clustering predFeatureClustering = coclusterer.getPredictedFeatureClustering();
					double agreePredFeatures = measure.compare(A.getRowIds(), predFeatureClustering, featureClustering);
					s += String.format("Features=%.2f",agreePredFeatures);
				}

				if (!s.isEmpty()) {
					log.info("Prediction agreement: "+s);
				}
				
			}
			
			if (options.isGenerateTags()) {

				log.info(String.format("Generating cluster tags (%d tags per cluster)...", options.maxTagCount));
				ClusterTagGenerator tagGenerator = new ClusterTagGenerator(options.maxTagCount);
				// One TagMap per object cluster. The loops below pair index i of tagMaps with
				// cluster i of objectClustering to get its name.
				tagMaps = tagGenerator.selectTags(A, objectClustering, featureClustering);

				// Tags are logged here only when nothing is written; otherwise they go to
				// per-cluster files further down.
				if (!options.isWriteResults()) {
					for (int stepClusterIndex=0; stepClusterIndex<tagMaps.length; stepClusterIndex++) {
						String clusterId = objectClustering.get(stepClusterIndex).getName();
						Set<String> tags = tagMaps[stepClusterIndex].keySet();

						if (tags.isEmpty()) {
							log.warning("No tags selected for step cluster "+clusterId);
						} else {
							log.info(String.format("Tags for %s: %s", clusterId, tags));
						}

					}
				}
			}

		} catch (ClusteringException e) {
			// A clustering failure ends the step before any file is written or the previous-step
			// state is replaced.
			log.severe("Decomposition failed - "+e.getMessage());
			return false;
		}

		if (options.isWriteResults()) {
			try {
				ClusterStorage storage = new ClusterStorage();

				// Per-step file names embed the step number, e.g. prefix.t3.objects followed by
				// the clusters extension for step 3.
				File fObjects = new File(options.write+".t"+step+".objects"+EXT_CLUSTERS);
				log.info("Writing object clustering to "+fObjects);
				try (FileWriter out = new FileWriter(fObjects)) {
					storage.write(out, objectClustering);
				}

				File fFeatures = new File(options.write+".t"+step+".features"+EXT_CLUSTERS);
				log.info("Writing feature clustering to "+fFeatures);
				try (FileWriter out = new FileWriter(fFeatures)) {
					storage.write(out, featureClustering);
				}

				if (tagMaps != null) {
					for (int stepClusterIndex=0; stepClusterIndex<tagMaps.length; stepClusterIndex++) {
						String clusterId = objectClustering.get(stepClusterIndex).getName();
						// One tags file per object cluster, e.g. prefix.t3.cX.tags for a cluster
						// named X in step 3.
						File fTags = new File(options.write+".t"+step+".c"+clusterId+EXT_TAGS);
						log.finer(String.format("Writing tags for step cluster %s to %s", clusterId, fTags));
						try (FileWriter out = new FileWriter(fTags)) {
							DynamicUtils.writeTagMap(out, tagMaps[stepClusterIndex]);
						}
					}
				}

			} catch (IOException e) {
				log.severe("Failed to write clusterings - "+e.getMessage());
				return false;
			}
		}

		validate(objectClustering, A.getColumnIds(), matrixFile);
		// Comparison with the previous step needs the state saved below, which exists only from
		// step 2 on.
		if (step > 1) {
			validateAgreement(A, objectClustering, featureClustering);
		}



		// Saved last and only after a successful step, so the next step compares against the most
		// recent step that completed.
		lastObjectIds = A.getColumnIds();
		lastFeatureIds = A.getRowIds();

		lastObjectClustering = objectClustering;
		lastFeatureClustering = featureClustering;

		return true;
	}

	/**
	 * For each persisted side, compares the previous step's clustering with the current one on the
	 * ids present in both steps. It stores the score and logs what share of the current ids
	 * overlapped; e.g. 80 shared ids out of 100 current columns logs Objects=80.0%. Nothing is
	 * logged when neither side is persisted.
	 */
	protected void validateAgreement(DataMatrix A, Clustering objectClustering, Clustering featureClustering) {
		String sAgree = "";
		String sInter = "";
		if (getOptions().persistObjects) {
			String[] jointObjectIds = ArrayUtils.intersection(lastObjectIds, A.getColumnIds());
			double agreeLastObjects = measure.compare(jointObjectIds, lastObjectClustering, objectClustering);
			agreementObjects.add(agreeLastObjects);
			sInter += String.format(" Objects=%.1f%%", 100.0*jointObjectIds.length/A.numColumns());
			sAgree += String.format(" Objects=%.2f", agreeLastObjects);
		}
		if (getOptions().persistFeatures) {
			String[] jointFeatureIds = ArrayUtils.intersection(lastFeatureIds, A.getRowIds());
			double agreeLastFeatures = measure.compare(jointFeatureIds, lastFeatureClustering, featureClustering);
			agreementFeatures.add(agreeLastFeatures);
			sInter += String.format(" Features=%.1f%%", 100.0*jointFeatureIds.length/A.numRows());
			sAgree += String.format(" Features=%.2f", agreeLastFeatures);
		}

		if (!sAgree.isEmpty()) {
			log.info("Intersection with last step:"+sInter);
			log.info("Last agreement:"+sAgree);
		}

	}

	@Override
	protected boolean writeResults(String prefix) {
		// The agreement files are added only after the parent's results have been written
		// successfully.
		if (!super.writeResults(prefix)) {
			return false;
		}

		// write out agreement scores between consecutive steps
		try {
			if (agreementObjects.size() > 0) {
				File fAgree = new File(prefix+".objects"+EXT_AGREEMENT);
				log.info("Writing object agreement scores to "+fAgree);
				try (PrintWriter out = new PrintWriter(new FileWriter(fAgree))) {
					for (int i=0; i<agreementObjects.size(); i++) {
						// The first score belongs to step 2, since step 1 has nothing to compare
						// with, so entry 0 is written as a line like 2,0.850.
						out.printf("%d,%.3f\n", i+2, agreementObjects.get(i));
					}
				}
			}		

			if (agreementFeatures.size() > 0) {
				File fAgree = new File(prefix+".features"+EXT_AGREEMENT);
				log.info("Writing feature agreement scores to "+fAgree);
				try (PrintWriter out = new PrintWriter(new FileWriter(fAgree))) {
					for (int i=0; i<agreementFeatures.size(); i++) {
						out.printf("%d,%.3f\n", i+2, agreementFeatures.get(i));
					}
				}
			}
		} catch (IOException e) {
			log.severe("Failed to write agreement scores - " + e.getMessage());
			return false;
		}
		return true;
	}

	public static void main(String[] args) {

		DynamicCoClusteringTool tool = new DynamicCoClusteringTool();
		// Exits with status 1 when init or run fails; because of short-circuit evaluation, run is
		// never called after a failed init.
		if (!tool.init(args) || !tool.run()) {
			System.exit(1);
		} 
		
		log.info("Done.");
	}

}
