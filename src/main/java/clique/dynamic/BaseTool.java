package clique.dynamic;

import clique.dynamic.clustering.util.ClusteringUtils;
import clique.dynamic.core.DataMatrix;
import clique.util.MatrixUtils;
import clique.util.PlainFormatter;

import java.io.File;
import java.io.IOException;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;

/** Common framework for command line tools. */
abstract class BaseTool {

	protected final static String EXT_OBJECT_IDS = ".ids";
	protected final static String EXT_FEATURE_IDS = ".fids";
	protected final static String EXT_CLUSTERS = ".clusters";

	/**
	 * All tools share this one "clique" logger, so handler and level changes in init() apply to
	 * every tool.
	 */
	protected static Logger log = Logger.getLogger("clique");

	private BaseOptions opts;

	/** Gets the name of the tool used for identification purposes. */
	public abstract String getName();

	/**
	 * Gets the run options for the tool.
	 * 
	 * @return a valid options instance.
	 */
	public BaseOptions getOptions() {
		// Lazily created so subclasses can override this method to return their own options
		// subclass, which init() then parses into.
		if (opts == null) {
			opts = new BaseOptions();
		}
		return opts;
	}

	/**
	 * Initializes the tool using the specified command line input parameters.
	 * The method processes the command line parameters and configures the tool
	 * accordingly.
	 * 
	 * @param args
	 *            the command line parameters.
	 * @return true if the tool was successfully initialized; false if the
	 *         parameters were invalid or help was requested.
	 * @see BaseTool#showUsage(CmdLineParser)
	 */
	public boolean init(String[] args) {

		// Configure default log handler
		log.setUseParentHandlers(false);
		// Parent handlers are turned off so each message is printed once, through this
		// plain-format handler only.
		ConsoleHandler consoleHandler = new ConsoleHandler();
		consoleHandler.setFormatter(new PlainFormatter());
		log.addHandler(consoleHandler);

		// Process command line arguments and check that we have a valid
		// options instance to work with
		BaseOptions options = getOptions();
		// The parser binds to the instance from getOptions(), so a subclass override decides which
		// options are recognised.
		CmdLineParser argParser = new CmdLineParser(options);

		// command line parser requires that a try/catch block be included.
		try {
			// Parse the command line args
			argParser.parseArgument(args);

			// Show usage if requested
			if (options.displayHelp) {
				showUsage(argParser);
				return false;
			}

			// Validate suggests that the user has passed all of the mandatory
			// options.
			options.validate(argParser);

		} catch (CmdLineException e) {
			// Usage needs be shown in the event of an unsuccessful parse.
			log.severe(e.getMessage());
			showUsage(argParser);
			return false;
		}

		// Set global logging level based on user preference
		if (options.debug) {
			log.setLevel(Level.ALL);
			consoleHandler.setLevel(Level.ALL);
			log.fine("Displaying all debug information");
		} else {
			// Without --debug the logger keeps its default level and the handler drops anything
			// below INFO.
			consoleHandler.setLevel(Level.INFO);
		}

		if (options.arguments.size() < 1) {
			log.severe("No datasets specified");
			showUsage(argParser);
			return false;
		}

		// Seed the random number generator
		ClusteringUtils.seed = options.seed;
		log.fine("Using random seed: " + options.seed);
		return true;
	}

	/** Shows command line options and examples. */
	protected void showUsage(CmdLineParser argParser) {
		System.err.println("USAGE: " + getName() + " [options...] [matrixFile1 matrixFile2...]");
		argParser.printUsage(System.err);
		System.err.println();
	}

	/** Runs the tool with the specified options. */
	public abstract boolean run(File matrixFile, DataMatrix A);

	public boolean run() {
		BaseOptions options = getOptions();

		// Stops at the first file that fails to load; a false result from run(File, DataMatrix) is
		// ignored and the loop continues.
		for (String filepath : options.arguments) {
			log.info(String.format("** Loading matrix %s", filepath));
			File matrixFile = new File(filepath);
			try {
				DataMatrix A = loadData(matrixFile);
				run(matrixFile, A);
			} catch (IOException e) {
				log.severe("Data loading failed - " + e.getMessage());
				return false;
			}
		}
		return true;
	}

	protected DataMatrix loadData(File matrixPath) throws IOException {
		if (!matrixPath.exists() || !matrixPath.canRead()) {
			throw new IOException("Cannot read matrix from file" + matrixPath);
		}

		// Check for valid identifier files
		String basePath = stripExtension(matrixPath.getAbsolutePath());
		File objectIdFile = new File(basePath + EXT_OBJECT_IDS);
		// The object id file is required, while a missing feature id file is only logged and
		// loading still goes ahead.
		if (!objectIdFile.exists() || !objectIdFile.canRead()) {
			throw new IOException("Cannot read object identifiers from file" + objectIdFile);
		}
		File featureIdFile = new File(basePath + EXT_FEATURE_IDS);
		if (!featureIdFile.exists() || !featureIdFile.canRead()) {
			log.severe("Cannot read feature identifiers from file" + featureIdFile);
		}

		// Read data matrix
		DataMatrix A = DataMatrix.loadFromFiles(matrixPath, objectIdFile, featureIdFile);
		// The object count comes from columns and the feature count from rows, so objects are the
		// matrix columns.
		log.info(String.format("Read %d data objects, %d features from file %s",
				A.numColumns(), A.numRows(), matrixPath));
		
		// Normalize data matrix columns
		log.info("Normalizing data matrix...");
		// Normalisation changes A in place before any tool sees it.
		MatrixUtils.normalizeColumnL2(A);
		
		return A;
	}

	/**
	 * Strips the file name's last extension, e.g. "/data/a.mtx" gives "/data/a", so sidecar files
	 * are looked up beside it. A name with no dot is kept whole.
	 */
	protected static String stripExtension(String path) {
		int dot = path.lastIndexOf('.');
		return dot > path.lastIndexOf(File.separatorChar) ? path.substring(0, dot) : path;
	}
}
