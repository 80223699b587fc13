package clique.dynamic.clustering.util;

import static org.junit.Assert.assertArrayEquals;

import clique.dynamic.clustering.ClusteringException;

import org.junit.Test;

public class ClusteringUtilsTest {

	@Test
	public void orthogonalSeedsAvoidPointsBesideChosenSeeds() throws ClusteringException {
		// nearX lies beside x: once either is a seed, the other must not follow while y is left
		double[] nearX = { 1, 0.1, 0 }, x = { 1, 0, 0 }, y = { 0, 1, 0 }, z = { 0, 0, 1 };
		// Seed 0 is not checked. The order z, y, x puts x last, after every point orthogonal to
		// it.
		double[][] seeds = ClusteringUtils.selectOrthogonalSeeds(new double[][] { nearX, x, y, z }, 4, true);
		assertArrayEquals(z, seeds[1], 0.0);
		assertArrayEquals(y, seeds[2], 0.0);
		assertArrayEquals(x, seeds[3], 0.0);
	}
}
