/*
 * Options for the tag tool, which needs exactly one argument: the timeline file.
 */
package clique.dynamic;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;

public class ConsoleTagOptions extends BaseOptions {
	
	@Override
	public void validate(CmdLineParser parser) throws CmdLineException {
		if (arguments.size() != 1) {
			throw new CmdLineException(parser, "Only 1 argument should be specified");
		}
	}
}
