/*
 * Feeds BipartiteDynamicTracker object and feature clusterings one step at a time and checks which
 * dynamic clusters are extended, split, created or left dead. It checks that DynamicCoClusterer
 * offers the previous step's clustering as its prediction only when built with both flags true. It
 * also checks that replaceEmptyClusters refills an empty cluster from a cluster with members to
 * spare.
 */
package clique.dynamic.tracking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static clique.dynamic.TopicData.clustering;

import clique.dynamic.TopicData;
import clique.dynamic.clustering.Clustering;
import clique.dynamic.core.DataMatrix;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TrackingTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void trackerExtendsSplitsCreatesAndDeclaresDead() {
		BipartiteDynamicTracker tracker = new BipartiteDynamicTracker(0.2, 1);
		tracker.addClustering(clustering("a,b", "c,d"), clustering("x", "y"));
		// {c} and {d} both match D2: the first extends it, the second splits it; {e} matches nothing
		tracker.addClustering(clustering("a,b", "c", "d", "e"), clustering("x", "y", "w", "v"));
		DynamicClustering objects = tracker.getDynamicObjectClustering();
		// After step 2: D1 extended by {a,b}, D2 by {c}, D3 split off with {d}, D4 new with {e},
		// and the same four on the feature side.
		assertEquals(4, objects.size());
		assertEquals(4, tracker.getDynamicFeatureClustering().size());
		assertEquals(clustering("a,b").get(0), objects.get(0).get(2));
		assertEquals(clustering("c").get(0), objects.get(1).get(2));
		DynamicCluster split = objects.get(2);
		assertEquals("D3", split.getName());
		// A split carries its parent's history, so D3 holds D2's {c,d} at step 1.
		assertEquals(clustering("c,d").get(0), split.get(1));
		assertEquals(clustering("d").get(0), split.get(2));
		// D4 starts at step 2 with {e}.
		assertEquals(2, objects.get(3).firstObserved());

		// D4, last seen at step 2, is dead at step 4 and is matched no more
		tracker.addClustering(clustering("a,b"), clustering("x"));
		// {e} at step 4 cannot rejoin D4, so a fifth dynamic cluster starts.
		tracker.addClustering(clustering("e"), clustering("v"));
		assertEquals(5, objects.size());
		assertFalse(objects.get(3).isObserved(4));
		assertTrue(objects.get(4).isObserved(4));
		// {a,b} is missing at step 4, so D1 ends at step 3.
		assertEquals(3, objects.get(0).lastObserved());
	}

	/**
	 * Each seed gives the same 3 topics x 4 documents and the same ids and vocabulary, with
	 * different word counts.
	 */
	private DataMatrix load(String name, long seed) throws Exception {
		File matrix = TopicData.write(tmp.getRoot(), name, 3, 4, seed);
		File dir = tmp.getRoot();
		return DataMatrix.loadFromFiles(matrix, new File(dir, name + ".ids"), new File(dir, name + ".fids"));
	}

	@Test
	public void persistencePredictsFromTheLastClustering() throws Exception {
		DataMatrix step1 = load("s1", 1);
		DataMatrix step2 = load("s2", 2);

		DynamicCoClusterer persistent = new DynamicCoClusterer(true, true, 0.2, 0.2, 4);
		persistent.apply(step1, 3);
		// With no earlier step there is nothing to predict from.
		assertNull(persistent.getPredictedObjectClustering());
		Clustering first = persistent.getObjectClustering();
		persistent.apply(step2, 3);
		Clustering predicted = persistent.getPredictedObjectClustering();
		assertEquals(3, predicted.size());
		for (int i = 0; i < 3; i++) {
			// The prediction for step 2 is step 1's clustering, cluster for cluster.
			assertEquals(first.get(i), predicted.get(i));
		}

		DynamicCoClusterer forgetful = new DynamicCoClusterer(false, false, 0.2, 0.2, 4);
		forgetful.apply(step1, 3);
		forgetful.apply(step2, 3);
		assertNull(forgetful.getPredictedObjectClustering());
		// With both flags false, no prediction is made and no dynamic clusters are kept.
		assertTrue(forgetful.getDynamicObjectClustering().isEmpty());
	}

	@Test
	public void replaceEmptyClustersGivesAnEmptyClusterAMember() {
		DynamicCoClusterer coclusterer = new DynamicCoClusterer(true, true, 0.2, 0.2, 4);
		double[][] data = { { 1, 0 }, { 0, 1 }, { 0.1, 1 } };
		double[][] seeds = { { 1, 0 }, { 0.05, 1 }, { 0, 0 } };
		int[] membership = { 0, 1, 1 };
		// Cluster 2 has no members and one cluster is refilled; cluster 0's only member must stay,
		// so one of rows 1 and 2 from cluster 1 must move.
		assertEquals(1, coclusterer.replaceEmptyClusters(data, membership, seeds));
		// The sole member of cluster 0 stays; one member of cluster 1 moves and seeds cluster 2
		assertEquals(0, membership[0]);
		// The test does not fix which of rows 1 and 2 moves, so moved is whichever now sits in
		// cluster 2 and 3 - moved is the other.
		int moved = membership[1] == 2 ? 1 : 2;
		assertEquals(2, membership[moved]);
		assertEquals(1, membership[3 - moved]);
		// The empty cluster's seed becomes that row's values.
		assertArrayEquals(data[moved], seeds[2], 0.0);
	}
}
