/*
 * Prints, for each dynamic cluster in a timeline file, the top tag of its static cluster at every
 * step it covers. Tag maps are read from files beside the timeline, named from its base name, the
 * step and the cluster number, plus the tags extension. Any missing or unreadable tag file ends
 * the run with failure, so no later timelines are reported.
 */
package clique.dynamic;

import clique.dynamic.core.DataMatrix;
import clique.dynamic.post.TagMap;
import clique.dynamic.tracking.NumericTimeline;
import clique.dynamic.tracking.util.DynamicUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.kohsuke.args4j.CmdLineParser;

/**
 * Command line tool for aggregating the top tags associated with some dynamic clusters.
 */
public class ConsoleTagTool extends BaseTool {

	private ConsoleTagOptions opts;

	@Override
	public String getName() {
		return "TagTool";
	}

	@Override
	protected void showUsage(CmdLineParser argParser) {
		System.err.println("USAGE: " + getName() + " [options...] [timelineFile]");
		argParser.printUsage(System.err);
		System.err.println();
	}

	@Override
	public ConsoleTagOptions getOptions() {
		if (opts == null) {
			opts = new ConsoleTagOptions();
		}
		return opts;
	}

	@Override
	public boolean run(File matrixFile, DataMatrix A) {
		return true;
	}

	@Override
	public boolean run() {
		ConsoleTagOptions options = getOptions();
		// Removes the only argument from the options list, so a second run() call would find it
		// empty.
		File fTimeline = new File(options.arguments.remove(0));
		// The prefix keeps the directory and the file name up to its first dot; for example,
		// "out/run.v2.timeline" gives "out/run".
		String path = (fTimeline.getParent() != null) ? (fTimeline.getParent() + System.getProperty("file.separator")) : "";
		String prefix = path + fTimeline.getName().split("\\.")[0];

		// Load dynamic cluster timelines
		ArrayList<NumericTimeline> timelines;
		try {
			log.info("Reading timeline from " + fTimeline);
			try (FileReader reader = new FileReader(fTimeline)) {
				timelines = DynamicUtils.readNumericTimelines(reader);
			}

			log.info(String.format("Read %d dynamic cluster timelines", timelines.size()));
		} catch (IOException e) {
			log.severe("Failed to read timeline - " + e.getMessage());
			return false;
		}
		
		// For each timeline
		for (NumericTimeline timeline : timelines) {
			ArrayList<String> topTags = new ArrayList<>();
			
			// Identify top tags for each step
			for (int step : timeline) {
				
				// Load and add top tag to list
				int clusterIndex = timeline.get(step);
				// For example, prefix out/run, step 3 and cluster 2 give out/run.t3.c2 followed by
				// the tags extension.
				File fTagMap = new File(String.format("%s.t%d.c%d%s", prefix,step,clusterIndex, DynamicCoClusteringTool.EXT_TAGS));
				if (!fTagMap.exists()) { 
					log.severe(String.format("Failed to find tag file %s", fTagMap));
					return false;
				}
				try {
					log.fine(String.format("Reading tag map for dynamic clusters %s at step %d from %s", timeline.getName(), step, fTagMap));
					TagMap map;
					try (FileReader reader = new FileReader(fTagMap)) {
						map = DynamicUtils.readTagMap(reader);
					}
					
					topTags.add(map.getTopTag());
				} catch (IOException e) {
					log.severe("Failed to read tag map - " + e.getMessage());
					return false;
				}
			}
			
			// Logs the name, the number of steps covered, the first and last observed steps, then
			// the tags in step order.
			log.info(String.format("%s(%d)[%d,%d]: %s", timeline.getName(), timeline.size(), timeline.firstObserved(), timeline.lastObserved(), topTags));
		}
		return true;
	}

	public static void main(String[] args) {
		ConsoleTagTool tool = new ConsoleTagTool();
		if (!tool.init(args)) { // invalid or help
			System.exit(1);
		} else if (!tool.run()) { // failed, return error code 1
			System.exit(1);
		}
		log.info("Done.");
	}
}
