/*
 * Options for the consistency tool: how many ids to list per cluster, whether to rank by
 * comparative scores, and an optional prefix for the per-cluster output files.
 */
package clique.dynamic;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

public class ConsistencyOptions extends BaseOptions {
	public static final int DEFAULT_MAX_IDS = 20;
	public static final boolean DEFAULT_COMPARATIVE = false;

	@Option(name="-m", metaVar = "M", usage="Maximum number of IDs to include per cluster (default=20)")
	public int maxNum = DEFAULT_MAX_IDS;
	
	@Option(name="-c", metaVar = "C", usage="Use comparative stability scores (default=false)")
	public boolean useComparativeScores = DEFAULT_COMPARATIVE;
	
	@Option(name = "-w", usage = "Write out clusterings, with the specified prefix")
	public String write = null;

	/**
	 * Replaces the base check rather than extending it: it needs a timeline file plus at least one
	 * clustering file, so two or more arguments.
	 */
	@Override
	public void validate(CmdLineParser parser) throws CmdLineException {
		if (arguments.size() < 2) {
			throw new CmdLineException(parser, "At least 2 arguments should be specified");
		}
	}
}
