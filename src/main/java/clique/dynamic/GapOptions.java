/*
 * Options for the singular value gap tool, adding only the largest k to examine.
 */
package clique.dynamic;

import org.kohsuke.args4j.Option;

public class GapOptions extends BaseOptions {

	public static final int DEFAULT_KMAX = 10;

	@Option(name="-k", metaVar="K", 
			usage="Maximum number of singular values to compute")
	public int k = DEFAULT_KMAX;

}
