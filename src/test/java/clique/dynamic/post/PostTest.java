/*
 * Checks NMIMeasure on clusterings built with TopicData.clustering, where cluster order does not
 * matter and ids outside the given list are ignored. It also checks that ClusterTagGenerator ranks
 * tags by weight, leaves out stop words and keeps only as many tags as it is given.
 */
package clique.dynamic.post;

import static org.junit.Assert.assertEquals;

import static clique.dynamic.TopicData.clustering;

import clique.dynamic.TopicData;
import clique.dynamic.clustering.Cluster;
import clique.dynamic.clustering.Clustering;
import clique.dynamic.core.DataMatrix;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PostTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void nmiOverTheGivenIds() {
		NMIMeasure nmi = new NMIMeasure();
		String[] ids = { "a", "b", "c", "d" };
		Clustering classes = clustering("a,b", "c,d");
		assertEquals(1.0, nmi.compare(ids, classes, clustering("c,d", "a,b")), 1e-9);
		// Each cluster holds one id of each class, so knowing the cluster says nothing about the
		// class and the score is 0.
		assertEquals(0.0, nmi.compare(ids, classes, clustering("a,c", "b,d")), 1e-9);
		// e and f lie outside the ids and are ignored
		assertEquals(1.0, nmi.compare(ids, classes, clustering("a,b,f", "c,d,e")), 1e-9);
	}

	@Test
	public void tagsSkipStopWordsAreRankedByWeightAndCapped() throws Exception {
		File dir = tmp.getRoot();
		String[] fids = { "the", "apple", "pear", "plum", "goal" };
		double[][] counts = { { 9, 9, 9 }, { 3, 1, 0 }, { 2, 3, 0 }, { 1, 0, 0 }, { 0, 0, 5 } };
		File matrix = TopicData.writeMatrix(dir, "m", fids, new String[] { "d1", "d2", "d3" }, counts);
		DataMatrix A = DataMatrix.loadFromFiles(matrix, new File(dir, "m.ids"), new File(dir, "m.fids"));

		Cluster objects = clustering("d1,d2").get(0);
		Cluster features = clustering("the,apple,pear,plum,goal").get(0);
		// Over d1 and d2: pear (2+3)/2 x 5 = 12.5, apple (3+1)/2 x 5 = 10, plum 2.5, goal 0; "the"
		// would score 45 but is left out, and the cap of 2 drops plum.
		TagMap tags = new ClusterTagGenerator(2).selectTags(A, objects, features);
		// 5 features x the mean count over the 2 objects
		TagMap expected = new TagMap();
		expected.put("pear", 12.5);
		expected.put("apple", 10.0);
		assertEquals(expected, tags);
		assertEquals("pear", tags.getTopTag());
	}
}
