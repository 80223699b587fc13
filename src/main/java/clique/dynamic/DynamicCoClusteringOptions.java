/*
 * Command-line options for the dynamic co-clustering tool. They extend the base co-clustering
 * options with args4j-bound fields for the history weight, the cluster matching threshold, cluster
 * death, filtering, tag generation and agreement scoring. Each field starts at its matching
 * constant. validate runs the parent checks first and then range-checks alpha, the matching
 * threshold and the filter count. Two helper predicates turn raw counts into on/off switches for
 * the tool.
 */
package clique.dynamic;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

public class DynamicCoClusteringOptions extends CoClusteringOptions {

	public static final double DEFAULT_ALPHA = 0.2;
	public static final double DEFAULT_MATCHING_THRESHOLD = 0.2;
	public static final boolean DEFAULT_PERSIST_OBJECTS = false;
	public static final boolean DEFAULT_PERSIST_FEATURES = false;
	public static final int DEFAULT_MAX_TAG_COUNT = 0;
	public static final int MIN_DYNAMIC_FILTER_COUNT = 2;
	public static final int MIN_DEAD_STEP_COUNT = 4;
	public static final boolean DEFAULT_CALC_AGREEMENT = false;
	
	@Option(name="--po",
			usage="persist objects across time steps")
	public boolean persistObjects = DEFAULT_PERSIST_OBJECTS;
	
	@Option(name="--pf",
			usage="persist features across time steps")
	public boolean persistFeatures = DEFAULT_PERSIST_FEATURES;
	
	@Option(name="-a", 
			usage="parameter controlling balance between current and historic information (default="+DEFAULT_ALPHA+")")
	public double alpha = DEFAULT_ALPHA;
	
	@Option(name="-t",
			usage="parameter controlling matching threshold for tracking dynamic clusters (default="+DEFAULT_MATCHING_THRESHOLD+")")
	public double matchingThreshold = DEFAULT_MATCHING_THRESHOLD;

	@Option(name="-m", 
			usage="Maximum number of tags to generate for each step cluster (by default do not generate tags)")
	public int maxTagCount = DEFAULT_MAX_TAG_COUNT;
	
	@Option(name="--filter",
			usage="filter dynamic clusters appearing in less than specified number of steps (default="+MIN_DYNAMIC_FILTER_COUNT+")")
	public int dynamicFilterCount = MIN_DYNAMIC_FILTER_COUNT;
	
	@Option(name="--dead",
			usage="number of steps after which a dynamic cluster is declared dead (default="+MIN_DEAD_STEP_COUNT+")")
	public int deadStepCount = MIN_DEAD_STEP_COUNT;
	
	@Option(name="--agree",
			usage="calculate agreement scores between clusterings from different time steps")
	public boolean calcAgreement = DEFAULT_CALC_AGREEMENT;
	

	@Override
	public void validate(CmdLineParser parser) throws CmdLineException {
		super.validate(parser);
		
		// Both ends 0 and 1 are accepted for alpha, while the matching threshold check below
		// rejects 0 but accepts 1.
		if (alpha < 0.0 || alpha > 1.0) {
			throw new CmdLineException(parser, "Invalid alpha parameter value "+alpha);
		}
		
		if (matchingThreshold <= 0.0 || matchingThreshold > 1.0) {
			throw new CmdLineException(parser, "Invalid matching threshold parameter value "+matchingThreshold);
		}

		// A count of 0 or 1 passes this check, and isFilterDynamicCluster then treats it as
		// filtering switched off.
		if (dynamicFilterCount < 0) {
			throw new CmdLineException(parser, "Invalid number of steps for filtering dynamic clusters "+dynamicFilterCount);
		}

		
	}
	
	/**
	 * Tags are generated only for a positive count, so the default of 0 disables them.
	 */
	public boolean isGenerateTags() {
		return maxTagCount > 0;
	}
	
	/**
	 * Filtering needs a count of at least 2 and more positional arguments than that count, the
	 * arguments being the inputs the tool counts as steps. With the default of 2, three inputs
	 * enable filtering but two do not.
	 */
	public boolean isFilterDynamicCluster() {
		return dynamicFilterCount > 1 && arguments.size() > dynamicFilterCount;
	}
}
