/*
 * Command-line options for reranking dynamic clusters: a numeric strategy code, a required total
 * step count, an optional limit on how many top clusters to keep, and an optional output prefix.
 */
package clique.dynamic;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

public class RerankingOptions extends BaseOptions {

	public static final int DEFAULT_STRATEGY = 3;
	
	@Option(name="-s", metaVar="strategy", 
			usage="top number of clusters to include (1=longevity,2=agreement,3=similarity: DEFAULT="+DEFAULT_STRATEGY+")")
	public int strategy = DEFAULT_STRATEGY;
	
	@Option(name="-n", metaVar="steps", 
			usage="total number of steps in the dynamic dataset")
	public int totalSteps = -1;

	@Option(name="-t", metaVar="clusters", 
			usage="top number of clusters to include (default is all)")
	public int top = -1;

	@Option(name="-w",
			usage="Write out clusterings, with the specified prefix")
	public String write = null;

	@Override
	public void validate(CmdLineParser parser) throws CmdLineException {
		// -1 is the default, so leaving out -n always fails here. A single positional argument is
		// also required, and any other count is rejected.
		if (totalSteps < 0) {
			throw new CmdLineException(parser, "No value specified for total number of steps");
		}
		
		if (arguments.size() != 1) {
			throw new CmdLineException(parser, "Only 1 argument should be specified");
		}
	}

	/**
	 * Writing is switched on by giving -w any prefix.
	 */
	public boolean isWriteResults() {
		return write != null;
	}
	
}
