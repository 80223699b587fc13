/*
 * Adds a cluster count k and an optional output prefix to the shared options; validation keeps the
 * base check for a non-empty argument list and also rejects any k below 2.
 */
package clique.dynamic;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

public class CoClusteringOptions extends BaseOptions {

	public static final int DEFAULT_K = 2;

	@Option(name = "-k", usage = "Number of clusters (default=2)", metaVar = "K")
	public int k = DEFAULT_K;

	@Option(name = "-w", usage = "Write out clusterings, with the specified prefix")
	public String write = null;

	@Override
	public void validate(CmdLineParser parser) throws CmdLineException {
		super.validate(parser);
		if (k < 2) {
			throw new CmdLineException(parser, "Invalid number of clusters: " + k);
		}

	}
	
	/**
	 * True only when -w supplied a prefix.
	 */
	public boolean isWriteResults()
	{
		return write != null;
	}
}
