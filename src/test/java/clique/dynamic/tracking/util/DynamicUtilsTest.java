/*
 * Tests DynamicUtils ranking, where meanAgreement scores dynamic clusters and reorder sorts them
 * by those scores, and JaccardClusterSimilarity.jointSimilarity. It also checks round trips of
 * clusterings, numeric timelines and tag maps through files. Malformed files must raise an
 * IOException naming the bad line. The cluster and dynamic helpers build fixtures inline, and
 * assertRefused runs a read expecting that error.
 */
package clique.dynamic.tracking.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import clique.dynamic.TopicData;
import clique.dynamic.clustering.Cluster;
import clique.dynamic.clustering.Clustering;
import clique.dynamic.io.ClusterStorage;
import clique.dynamic.post.TagMap;
import clique.dynamic.tracking.DynamicCluster;
import clique.dynamic.tracking.DynamicClustering;
import clique.dynamic.tracking.NumericTimeline;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DynamicUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static Cluster cluster(String name, String... ids) {
		Cluster cluster = new Cluster(name);
		cluster.addAll(Arrays.asList(ids));
		return cluster;
	}

	/**
	 * Arguments alternate an Integer step and a Cluster; anything else fails at the cast.
	 */
	private static DynamicCluster dynamic(String name, Object... stepsAndClusters) {
		DynamicCluster dc = new DynamicCluster(name);
		for (int i = 0; i < stepsAndClusters.length; i += 2) {
			dc.add((Integer) stepsAndClusters[i], (Cluster) stepsAndClusters[i + 1]);
		}
		return dc;
	}

	@Test
	public void dynamicClustersRankedByMeanAgreement() {
		DynamicClustering clustering = new DynamicClustering();
		clustering.add(dynamic("D1", 1, cluster("1", "e")));
		clustering.add(dynamic("D2", 1, cluster("1", "c", "d"), 2, cluster("2", "c")));
		clustering.add(dynamic("D3", 1, cluster("2", "a", "b"), 3, cluster("1", "a", "b")));
		clustering.add(dynamic("D4", 1, cluster("3", "f"), 2, cluster("1", "f"), 3, cluster("3", "f")));

		// Pairs of successive observations over totalSteps-1: a gap counts as no agreement
		double[] scores = DynamicUtils.meanAgreement(clustering, 3);
		// Over 2 pairs: D1 has no pair (0); D2 {c,d} to {c} gives 0.5/2 = 0.25; D3's steps 1 and 3
		// give 1/2 = 0.5; D4 gives (1+1)/2 = 1.
		assertArrayEquals(new double[] { 0.0, 0.25, 0.5, 1.0 }, scores, 1e-9);

		// Sorts the clusters by descending score.
		DynamicUtils.reorder(clustering, scores);
		ArrayList<String> names = new ArrayList<>();
		for (DynamicCluster dc : clustering) {
			names.add(dc.getName());
		}
		assertEquals(Arrays.asList("D4", "D3", "D2", "D1"), names);
	}

	@Test
	public void jointSimilarityPoolsBothPerspectives() {
		JaccardClusterSimilarity jaccard = new JaccardClusterSimilarity();
		Cluster ab = cluster("1", "a", "b");
		Cluster a = cluster("1", "a");
		Cluster wx = cluster("1", "w", "x");
		Cluster xyzv = cluster("1", "x", "y", "z", "v");
		// 1/2 and 1/5 pool to 2/7, not their mean
		assertEquals(2.0 / 7, jaccard.jointSimilarity(ab, wx, a, xyzv), 1e-9);
		// With one feature cluster null only the objects count, 1/2.
		assertEquals(0.5, jaccard.jointSimilarity(ab, null, a, xyzv), 1e-9);
		// All null gives 0 rather than a division by zero.
		assertEquals(0.0, jaccard.jointSimilarity(null, null, null, null), 0.0);
	}

	@Test
	public void filesReadBackAsWritten() throws IOException {
		// Clusterings
		File file = tmp.newFile("c.clusters");
		Clustering clustering = new Clustering();
		clustering.add(cluster("1", "a", "b"));
		clustering.add(cluster("2", "c"));
		try (FileWriter out = new FileWriter(file)) {
			new ClusterStorage().write(out, clustering);
		}
		try (FileReader reader = new FileReader(file)) {
			Clustering read = new ClusterStorage().read(reader, null);
			assertEquals(clustering, read);
			// Cluster names survive the round trip as well as the ids.
			assertEquals("2", read.get(1).getName());
		}
		try (FileReader reader = new FileReader(file)) {
			// With a filter, ids outside it are dropped: cluster 1 {a,b} reads back as {a}.
			assertEquals(cluster("1", "a"), new ClusterStorage().read(reader, new String[] { "a", "c" }).get(0));
		}

		// Dynamic clusterings as numeric timelines
		DynamicClustering dynamicClustering = new DynamicClustering();
		dynamicClustering.add(dynamic("D1", 1, cluster("2", "a"), 3, cluster("1", "a")));
		file = tmp.newFile("d.timeline");
		try (FileWriter out = new FileWriter(file)) {
			DynamicUtils.writeDynamicClustering(out, dynamicClustering);
		}
		ArrayList<NumericTimeline> timelines;
		try (FileReader reader = new FileReader(file)) {
			timelines = DynamicUtils.readNumericTimelines(reader);
		}
		assertEquals(1, timelines.size());
		// Each observation is written as step=cluster name, and the unobserved step 2 is left out.
		assertEquals("D1:1=2,3=1", timelines.get(0).toString());
		file = tmp.newFile("n.timeline");
		try (FileWriter out = new FileWriter(file)) {
			DynamicUtils.writeNumericTimelines(out, timelines);
		}
		try (FileReader reader = new FileReader(file)) {
			assertEquals("D1:1=2,3=1", DynamicUtils.readNumericTimelines(reader).get(0).toString());
		}

		// Tag maps
		TagMap tags = new TagMap();
		tags.put("apple", 1.5);
		tags.put("pear", 0.25);
		file = tmp.newFile("t.tags");
		try (FileWriter out = new FileWriter(file)) {
			DynamicUtils.writeTagMap(out, tags);
		}
		try (FileReader reader = new FileReader(file)) {
			assertEquals(tags, DynamicUtils.readTagMap(reader));
		}
	}

	private void assertRefused(String expected, Reader read) {
		try {
			read.run();
			fail("no IOException for " + expected);
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(expected));
		}
	}

	/**
	 * A local interface because Runnable.run cannot throw IOException.
	 */
	private interface Reader {
		void run() throws IOException;
	}

	@Test
	public void malformedLinesAreRefusedByNumber() throws IOException {
		File clusters = tmp.newFile("bad.clusters");
		TopicData.writeLines(clusters, "1: a,b", "", "no cluster here");
		assertRefused("line 3", () -> new ClusterStorage().read(new FileReader(clusters), null));
		File timeline = tmp.newFile("bad.timeline");
		TopicData.writeLines(timeline, "D1:1=1", "D2:1=x");
		assertRefused("line 2", () -> DynamicUtils.readNumericTimelines(new FileReader(timeline)));
		// Overwrites the file with a line that has no colon.
		TopicData.writeLines(timeline, "D1");
		assertRefused("line 1", () -> DynamicUtils.readNumericTimelines(new FileReader(timeline)));
		assertRefused("line 2", () -> DynamicUtils.readTagMap(new StringReader("apple\t1.0\npear")));
		assertRefused("line 1", () -> DynamicUtils.readTagMap(new StringReader("apple\tmany")));
	}
}
