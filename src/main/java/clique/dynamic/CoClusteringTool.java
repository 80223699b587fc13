package clique.dynamic;

import clique.dynamic.clustering.Clustering;
import clique.dynamic.clustering.ClusteringException;
import clique.dynamic.clustering.SpectralCoClusterer;
import clique.dynamic.core.DataMatrix;
import clique.dynamic.io.ClusterStorage;
import clique.dynamic.post.NMIMeasure;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Command Line Utility to run spectral co-clustering on a data matrix and
 * validate the output.
 * 
 */
public class CoClusteringTool extends BaseTool {

	protected final static String EXT_ACCURACY = ".nmi";

	private static final boolean DEFAULT_INIT_ORTHOGONAL = true;

	private CoClusteringOptions opts;

	protected NMIMeasure measure = new NMIMeasure();

	// Keep track of NMI scores for each matrix validated
	protected ArrayList<Double> accuracyScores = new ArrayList<>();

	@Override
	public CoClusteringOptions getOptions() {
		if (opts == null) {
			opts = new CoClusteringOptions();
		}
		return opts;
	}

	@Override
	public String getName() {
		return CoClusteringTool.class.getSimpleName();
	}

	@Override
	public boolean run(File matrixFile, DataMatrix A) {
		CoClusteringOptions options = getOptions();
		int k = options.k;
		Clustering objectClustering = null;
		Clustering featureClustering = null;

		// Perform spectral co-clustering
		try {
			// The constructor flag is fixed to true; no command-line option changes it.
			SpectralCoClusterer coclusterer = new SpectralCoClusterer(DEFAULT_INIT_ORTHOGONAL);
			coclusterer.apply(A, k);

			objectClustering = coclusterer.getObjectClustering();
			log.info(String.format("Generated %d object clusters -- sizes: %s", objectClustering.size(),
					Arrays.toString(objectClustering.getClusterSizes())));
			featureClustering = coclusterer.getFeatureClustering();
			log.info(String.format("Generated %d feature clusters -- sizes: %s", featureClustering.size(),
					Arrays.toString(featureClustering.getClusterSizes())));

		} catch (ClusteringException e) {
			log.severe("Decomposition failed - " + e.getMessage());
			return false;
		}

		// Write out clusters
		if (options.isWriteResults()) {
			try {
				ClusterStorage storage = new ClusterStorage();
				// The output names are built from the -w prefix, e.g. prefix "out" gives
				// "out.objects.clusters" and "out.features.clusters".
				File fObjects = new File(options.write + ".objects" + EXT_CLUSTERS);
				log.info("Writing object clustering to " + fObjects);
				try (FileWriter out = new FileWriter(fObjects)) {
					storage.write(out, objectClustering);
				}
				File fFeatures = new File(options.write + ".features" + EXT_CLUSTERS);
				log.info("Writing feature clustering to " + fFeatures);
				try (FileWriter out = new FileWriter(fFeatures)) {
					storage.write(out, featureClustering);
				}
			} catch (IOException e) {
				log.severe("Write clusterings failed - " + e.getMessage());
				return false;
			}
		}

		// Validate if class information available
		validate(objectClustering, A.getColumnIds(), matrixFile);
		return true;
	}
	
	@Override
	public boolean run() {
		// Scores are written once, after every matrix has been processed, and not at all if
		// loading stopped early.
		if (!super.run()) {
			return false;
		}
		CoClusteringOptions options = getOptions();
		if (options.isWriteResults()) {
			return writeResults(options.write);
		}
		return true;
	}

	protected boolean writeResults(String prefix) {
		// Do nothing if no scores recorded
		if (accuracyScores.isEmpty()) {
			return true;
		}
		// Save the NMI score of each validated matrix to a file
		try {
			File outfile = new File(prefix + ".objects" + EXT_ACCURACY);
			try (PrintWriter out = new PrintWriter(new FileWriter(outfile))) {
				for (int i = 0; i < accuracyScores.size(); i++) {
					// Rows are numbered from 1 in the order the matrices were validated, so a matrix
					// without a .clist file adds no row.
					out.printf("%d,%.3f\n", i + 1, accuracyScores.get(i));
				}
			}
		} catch (IOException e) {
			log.severe("Failed to write scores - " + e.getMessage());
			return false;
		}
		return true;
	}

	protected void validate(Clustering clustering, String[] ids, File matrixFile) {
		// Check if class file exists
		String basePath = stripExtension(matrixFile.getAbsolutePath());
		// Labels are read from the matrix path with its extension, if any, replaced by ".clist".
		File labelsFile = new File(basePath + ".clist");
		if (!labelsFile.exists()) {
			log.fine("No label information available -- no external validation will be performed");
			return;
		}

		// Load class list
		try {
			ClusterStorage storage = new ClusterStorage();
			FileReader reader = new FileReader(labelsFile);
			Clustering classes = storage.read(reader, ids);
			log.info(String.format("Validating against %d classes from %s...", classes.size(), labelsFile));
			reader.close();

			double nmi = measure.compare(ids, classes, clustering);
			accuracyScores.add(nmi);
			log.info(String.format("NMI=%.2f", nmi));
		} catch (IOException e) {
			log.severe(e.getMessage());
			// A label file that exists but cannot be read ends the whole process instead of
			// skipping validation.
			System.exit(1);
		}

	}

	/* ---- Static methods ---- */

	/**
	 * Main entry point for CoClusteringTool
	 * 
	 * @param args
	 *            command line arguments
	 */
	public static void main(String[] args) {
		CoClusteringTool tool = new CoClusteringTool();
		if (!tool.init(args)) { // invalid or help
			System.exit(1);
		} else if (!tool.run()) { // failed, return error code 1
			System.exit(1);
		}
		log.info("Done.");
	}
}
