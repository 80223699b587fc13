/*
 * Runs the command-line tools end to end on small topic matrices that TopicData writes into a
 * temporary folder, then reads their output files back through ClusterStorage and DynamicUtils.
 * runDynamic produces one three-step run whose files (per-step clusterings, tag files, timelines,
 * agg scores) several tests then inspect by prefix. topicOf reduces a cluster to the topic prefix
 * of its ids, so checks hold whatever order the tools number clusters in. runLogged wraps a run in
 * a LogCapture on the "clique" logger for tests that check logged lines rather than files.
 */
package clique.dynamic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import clique.dynamic.clustering.Cluster;
import clique.dynamic.clustering.Clustering;
import clique.dynamic.io.ClusterStorage;
import clique.dynamic.post.TagMap;
import clique.dynamic.tracking.NumericTimeline;
import clique.dynamic.tracking.util.DynamicUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs each tool as its main does: init(args), then run(). */
public class ToolsTest {

	/**
	 * A fresh folder per test, removed afterwards, so output prefixes such as dyn or cons never
	 * collide between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The null id filter keeps every id, as the round-trip test in DynamicUtilsTest shows by
	 * reading back an equal clustering.
	 */
	private static Clustering readClustering(String path) throws IOException {
		try (FileReader reader = new FileReader(path)) {
			return new ClusterStorage().read(reader, null);
		}
	}

	private static ArrayList<NumericTimeline> readTimelines(String path) throws IOException {
		try (FileReader reader = new FileReader(path)) {
			return DynamicUtils.readNumericTimelines(reader);
		}
	}

	private static TagMap readTags(String path) throws IOException {
		try (FileReader reader = new FileReader(path)) {
			return DynamicUtils.readTagMap(reader);
		}
	}

	/**
	 * Whole-file text for exact comparisons of short numeric outputs, so line endings and number
	 * formatting must match exactly.
	 */
	private static String read(String path) throws IOException {
		return new String(Files.readAllBytes(new File(path).toPath()));
	}

	/** The topic of a cluster's ids (t0d1 is topic 0), failing if they are of several topics. */
	private static String topicOf(Cluster cluster) {
		HashSet<String> topics = new HashSet<>();
		for (String id : cluster) {
			// Ids look like t0d3, so the first two characters name the topic; this only separates
			// topics while their index has one digit, and TOPICS has three.
			topics.add(id.substring(0, 2));
		}
		assertEquals("one topic in " + cluster, 1, topics.size());
		return topics.iterator().next();
	}

	/** Runs the tool as its main does and returns what it logged to the "clique" logger. */
	private static List<String> runLogged(BaseTool tool, String[] args) {
		// Created before init so that messages logged while parsing options are captured as well.
		TopicData.LogCapture log = new TopicData.LogCapture();
		try {
			assertTrue(tool.init(args));
			assertTrue(tool.run());
		} finally {
			// Removed in finally so a failed assertion does not leave the handler on the shared
			// logger for later tests.
			log.close();
		}
		return log.messages;
	}

	/** Runs three steps of three topics with --po --pf -m 4 --agree -w; returns the prefix. */
	private String runDynamic() throws IOException {
		File dir = tmp.getRoot();
		String prefix = new File(dir, "dyn").getPath();
		// The matrix paths added below follow the options, one per step in step order.
		ArrayList<String> args = new ArrayList<>(Arrays.asList("-k", "3", "--po", "--pf", "-m", "4", "--agree", "-w", prefix));
		for (int step = 1; step <= 3; step++) {
			// Seed step gives each step the same ids and vocabulary but different random
			// topic-word counts (1 to 5).
			args.add(TopicData.write(dir, "step" + step, 3, 4, step).getPath());
		}
		DynamicCoClusteringTool tool = new DynamicCoClusteringTool();
		assertTrue(tool.init(args.toArray(new String[0])));
		assertTrue(tool.run());
		return prefix;
	}

	@Test
	public void coClusteringFindsTopics() throws IOException {
		// Two topics of five documents each, seed 1.
		File matrix = TopicData.write(tmp.getRoot(), "two", 2, 5, 1);
		String prefix = new File(tmp.getRoot(), "co").getPath();
		CoClusteringTool tool = new CoClusteringTool();
		assertTrue(tool.init(new String[] { "-k", "2", "-w", prefix, matrix.getPath() }));
		assertTrue(tool.run());

		Clustering objects = readClustering(prefix + ".objects.clusters");
		assertEquals(2, objects.size());
		// topicOf already fails on a mixed cluster, so this only has to check that the two pure
		// clusters hold different topics.
		assertFalse(topicOf(objects.get(0)).equals(topicOf(objects.get(1))));
		assertEquals(2, readClustering(prefix + ".features.clusters").size());
		// The whole file must read 1,1.000 followed by a newline, so a change in number formatting
		// breaks this check.
		assertEquals("1,1.000\n", read(prefix + ".objects.nmi"));
	}

	@Test
	public void dynamicCoClusteringTracksTopics() throws IOException {
		String prefix = runDynamic();

		// One object timeline per topic, observed at every step
		ArrayList<NumericTimeline> timelines = readTimelines(prefix + ".objects.timeline");
		assertEquals(3, timelines.size());
		HashSet<String> topics = new HashSet<>();
		for (NumericTimeline timeline : timelines) {
			HashSet<String> timelineTopics = new HashSet<>();
			for (int step = 1; step <= 3; step++) {
				Clustering stepClustering = readClustering(prefix + ".t" + step + ".objects.clusters");
				// Timeline values are 1-based cluster numbers, so subtracting 1 gives the index
				// into that step's clustering.
				timelineTopics.add(topicOf(stepClustering.get(timeline.get(step) - 1)));
			}
			// A timeline that followed different topics at different steps would collect more than
			// one topic here.
			assertEquals(1, timelineTopics.size());
			topics.addAll(timelineTopics);
		}
		// Three timelines covering three distinct topics means each topic is tracked by exactly
		// one timeline.
		assertEquals(3, topics.size());
		assertEquals(3, readTimelines(prefix + ".features.timeline").size());

		// Tags of every step cluster, with no stop word among them
		List<String> stopWords = Arrays.asList(TopicData.STOP_WORDS);
		for (int step = 1; step <= 3; step++) {
			for (int cluster = 1; cluster <= 3; cluster++) {
				// Tag files are named prefix.t<step>.c<cluster>.tags with 1-based cluster numbers;
				// the 4 tags checked below match the -m 4 passed in runDynamic.
				TagMap tags = readTags(prefix + ".t" + step + ".c" + cluster + ".tags");
				assertEquals(4, tags.size());
				for (String tag : tags.keySet()) {
					// Stop words count 8 in every document, above any topic word's 1 to 5, so they
					// would top a ranking by raw count alone.
					assertFalse(tag, stopWords.contains(tag));
				}
			}
		}

		// One line per step from step 2 on, each at 1.000, since the topics do not change between
		// steps.
		assertEquals("2,1.000\n3,1.000\n", read(prefix + ".objects.agg"));
		assertEquals("2,1.000\n3,1.000\n", read(prefix + ".features.agg"));
	}

	@Test
	public void gapToolRanksTheNumberOfTopicsFirst() throws IOException {
		File matrix = TopicData.write(tmp.getRoot(), "three", 3, 4, 1);
		List<String> messages = runLogged(new GapTool(), new String[] { "-k", "5", matrix.getPath() });
		// Ranked lines begin with a two-digit rank, such as 01., so k=3 must come first among the
		// five values of k tried.
		assertTrue(messages.stream().anyMatch(m -> m.startsWith("01.\tk=3\t")));
	}

	@Test
	public void consistencyToolListsIdsPresentAtEveryStep() throws IOException {
		String prefix = runDynamic();
		String out = new File(tmp.getRoot(), "cons").getPath();
		ConsistencyTool tool = new ConsistencyTool();
		// The timeline comes first, then one clustering file per step in step order.
		assertTrue(tool.init(new String[] { "-m", "3", "-w", out, prefix + ".objects.timeline",
				prefix + ".t1.objects.clusters", prefix + ".t2.objects.clusters", prefix + ".t3.objects.clusters" }));
		assertTrue(tool.run());

		NumericTimeline d1 = readTimelines(prefix + ".objects.timeline").get(0);
		// Each line of the top file is an id, a tab and a score; the first line's id must score
		// 1.000 and lie in this timeline's cluster at every step.
		String[] first = read(out + ".d1.top").split("\n")[0].split("\t");
		assertEquals("1.000", first[1]);
		for (int step = 1; step <= 3; step++) {
			Clustering stepClustering = readClustering(prefix + ".t" + step + ".objects.clusters");
			assertTrue(stepClustering.get(d1.get(step) - 1).contains(first[0]));
		}
	}

	@Test
	public void consistencyToolRanksByComparativeScores() throws IOException {
		// x is in both dynamic clusters at both steps, y in D1 at one step only
		File dir = tmp.getRoot();
		TopicData.writeLines(new File(dir, "c.timeline"), "D1:1=1,2=1", "D2:1=2,2=2");
		TopicData.writeLines(new File(dir, "c1.clusters"), "1: x,y", "2: x,z");
		TopicData.writeLines(new File(dir, "c2.clusters"), "1: x", "2: x,z");
		String[] files = { new File(dir, "c.timeline").getPath(), new File(dir, "c1.clusters").getPath(),
				new File(dir, "c2.clusters").getPath() };
		String out = new File(dir, "out").getPath();

		ConsistencyTool plain = new ConsistencyTool();
		assertTrue(plain.init(new String[] { "-m", "2", "-w", out, files[0], files[1], files[2] }));
		assertTrue(plain.run());
		// D1 is cluster 1 at both steps, {x,y} then {x}: x appears at 2 of 2 steps (1.000) and y
		// at 1 of 2 (0.500), ranked by that score.
		assertEquals("x\t1.000\ny\t0.500\n", read(out + ".d1.top"));

		ConsistencyTool comparative = new ConsistencyTool();
		assertTrue(comparative.init(new String[] { "-c", "-m", "2", "-w", out, files[0], files[1], files[2] }));
		assertTrue(comparative.run());
		// With -c, y ranks above x while the printed scores stay the same: x also lies in D2 at
		// both steps, so it sets D1 apart less than y does.
		assertEquals("y\t0.500\nx\t1.000\n", read(out + ".d1.top"));
	}

	@Test
	public void consistencyAveragesOverTheIdsTheClusterHeld() throws IOException {
		// D1 keeps a,b at every step, D2 holds another id at each step
		File dir = tmp.getRoot();
		// No -m or -w is given, so only the logged summary lines are checked.
		ArrayList<String> args = new ArrayList<>(Arrays.asList(new File(dir, "c.timeline").getPath()));
		TopicData.writeLines(new File(args.get(0)), "D1:1=1,2=1,3=1", "D2:1=2,2=2,3=2");
		for (String id : new String[] { "c", "d", "e" }) {
			File file = new File(dir, id + ".clusters");
			// Each step file holds cluster 1 = {a,b} and cluster 2 = that file's own id, so D2
			// sees c, d and e in turn.
			TopicData.writeLines(file, "1: a,b", "2: " + id);
			args.add(file.getPath());
		}
		List<String> messages = runLogged(new ConsistencyTool(), args.toArray(new String[0]));
		// Union {a,b} = 2, intersection 2, mean size 2: the consistency is 2/2 = 1.000.
		assertTrue(messages.contains("D1: Union=2 Intersection=2 MeanSize=2 Consistency=1.000"));
		// Union {c,d,e} = 3, intersection 0, mean size 1: the consistency is 1/3 = 0.333, so it is
		// MeanSize/Union in both cases.
		assertTrue(messages.contains("D2: Union=3 Intersection=0 MeanSize=1 Consistency=0.333"));
	}

	@Test
	public void consoleTagToolLogsTheTopTagOfEachStep() throws IOException {
		String prefix = runDynamic();
		// Given only the timeline path, the tool has to find the .tN.cM.tags files that share its
		// prefix.
		List<String> messages = runLogged(new ConsoleTagTool(), new String[] { prefix + ".objects.timeline" });
		for (NumericTimeline timeline : readTimelines(prefix + ".objects.timeline")) {
			ArrayList<String> top = new ArrayList<>();
			for (int step = 1; step <= 3; step++) {
				TagMap tags = readTags(prefix + ".t" + step + ".c" + timeline.get(step) + ".tags");
				String best = null;
				for (String tag : tags.keySet()) {
					// Strict > keeps the first of tied tags in keySet order.
					if (best == null || tags.get(tag) > tags.get(best)) {
						best = tag;
					}
				}
				top.add(best);
			}
			// Each timeline is observed at steps 1 to 3, hence (3)[1,3]; List.toString gives the
			// bracketed, comma-separated tags.
			assertTrue(messages.contains(timeline.getName() + "(3)[1,3]: " + top));
		}
	}

	@Test
	public void rerankingToolStrategies() throws IOException {
		// A lives longest with changing tags, B has the same tags over two steps, C shares a tag with A
		File dir = tmp.newFolder("run.v1");
		TopicData.writeLines(new File(dir, "dyn.objects.timeline"), "A:1=1,2=1,3=1", "B:2=2,3=2", "C:3=3");
		TopicData.writeLines(new File(dir, "dyn.t1.c1.tags"), "apple\t1.0");
		TopicData.writeLines(new File(dir, "dyn.t2.c1.tags"), "pear\t1.0");
		TopicData.writeLines(new File(dir, "dyn.t3.c1.tags"), "plum\t1.0");
		TopicData.writeLines(new File(dir, "dyn.t2.c2.tags"), "goal\t1.0");
		TopicData.writeLines(new File(dir, "dyn.t3.c2.tags"), "goal\t2.0");
		TopicData.writeLines(new File(dir, "dyn.t3.c3.tags"), "apple\t1.0");
		String timeline = new File(dir, "./dyn.objects.timeline").getPath();
		String out = new File(dir, "top.timeline").getPath();

		// Strategy 1 puts A, the longest lived, first; strategy 2 puts B, whose tag goal persists,
		// first; strategy 3 lists all three with C after A, with which it shares apple.
		String[][] expected = { { "A", "B" }, { "B", "A" }, { "A", "C", "B" } };
		// -t 2 caps the first two outputs at two timelines, while -1 lets all three through.
		String[] top = { "2", "2", "-1" };
		for (int strategy = 1; strategy <= 3; strategy++) {
			RerankingTool tool = new RerankingTool();
			assertTrue(tool.init(new String[] { "-n", "3", "-s", "" + strategy, "-t", top[strategy - 1], "-w", out, timeline }));
			assertTrue("strategy " + strategy, tool.run());
			ArrayList<String> names = new ArrayList<>();
			for (NumericTimeline written : readTimelines(out)) {
				names.add(written.getName());
			}
			assertArrayEquals("strategy " + strategy, expected[strategy - 1], names.toArray());
		}
	}

	@Test
	public void invalidOptionsAreRefused() {
		// A k of 1 and an empty argument list are refused.
		assertFalse(new CoClusteringTool().init(new String[] { "-k", "1", "a.mtx" }));
		assertFalse(new CoClusteringTool().init(new String[] {}));
		// -a above 1 or below 0 and -t of 0 or above 1 are refused, while the last line accepts 1
		// for both.
		assertFalse(new DynamicCoClusteringTool().init(new String[] { "-a", "1.5", "a.mtx" }));
		assertFalse(new DynamicCoClusteringTool().init(new String[] { "-a", "-0.1", "a.mtx" }));
		assertFalse(new DynamicCoClusteringTool().init(new String[] { "-t", "0", "a.mtx" }));
		assertFalse(new DynamicCoClusteringTool().init(new String[] { "-t", "1.5", "a.mtx" }));
		// RerankingTool needs -n and exactly one timeline.
		assertFalse(new RerankingTool().init(new String[] { "a.timeline" }));
		assertFalse(new RerankingTool().init(new String[] { "-n", "3", "a.timeline", "b.timeline" }));
		// A timeline with no per-step clustering files is refused.
		assertFalse(new ConsistencyTool().init(new String[] { "a.timeline" }));
		// ConsoleTagTool takes exactly one timeline.
		assertFalse(new ConsoleTagTool().init(new String[] {}));
		assertFalse(new ConsoleTagTool().init(new String[] { "a.timeline", "b.timeline" }));
		assertTrue(new DynamicCoClusteringTool().init(new String[] { "-a", "1", "-t", "1", "a.mtx" }));
	}
}
