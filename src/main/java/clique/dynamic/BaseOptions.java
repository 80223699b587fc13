package clique.dynamic;

import java.util.ArrayList;
import java.util.List;

import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

/** Common options used by multiple command-line tools. */
class BaseOptions {
	
	/**
	 * Debug logging is off unless --debug is passed.
	 */
	private static final boolean DEFAULT_DEBUG = false;
	public final static long DEFAULT_SEED = 1000;

	@Option(name = "--help", usage = "Display this help and exit")
	public boolean displayHelp = false;

	@Option(name = "--debug", usage = "Enable debug mode")
	public boolean debug = DEFAULT_DEBUG;

	@Option(name = "--seed", usage = "Alternative random seed")
	public long seed = DEFAULT_SEED;
	
	@Argument
	public List<String> arguments;

	/**
	 * Constructs a new instance with default settings.
	 */
	public BaseOptions() {
		// The list is created here so validate() can test its size even when args4j binds no
		// positional arguments.
		arguments = new ArrayList<>();
	}
	
	/**
	 * Validates the parsed command-line parameters for consistency. 
	 * @param parser the command line parser used to process the arguments.
	 * @throws CmdLineException if the specified parameters are inconsistent. 
	 */
	public void validate(CmdLineParser parser) throws CmdLineException {
		// Subclasses that override this without calling super replace this check with their own
		// argument-count rule.
		if (arguments.isEmpty()) {
			throw new CmdLineException(parser, "No arguments specified");
		}
	}
}
