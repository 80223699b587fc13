/*
 * Checks JavaARPACK.factorSVD for two singular triplets of a 3x2 matrix and of its transpose. It
 * checks the singular values, the row counts of U and V, and A v = s u for each pair.
 */
package clique.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import no.uib.cipr.matrix.DenseMatrix;

import org.junit.Test;

public class JavaARPACKTest {

	/** Checks the singular values and that A v = s u for each pair of singular vectors. */
	private static void assertSVD(DenseMatrix A) throws ARPACKException {
		TruncatedSVD svd = JavaARPACK.factorSVD(A, 2);
		assertArrayEquals(new double[] { Math.sqrt(45), Math.sqrt(5) }, svd.getS(), 1e-9);
		assertEquals(A.numRows(), svd.getU().numRows());
		assertEquals(A.numColumns(), svd.getV().numRows());
		for (int c = 0; c < 2; c++) {
			for (int r = 0; r < A.numRows(); r++) {
				double av = 0;
				for (int j = 0; j < A.numColumns(); j++) {
					av += A.get(r, j) * svd.getV().get(j, c);
				}
				// Checking A v = s u rather than fixed vectors lets the test pass whatever sign
				// the solver gives each pair.
				assertEquals(svd.getS()[c] * svd.getU().get(r, c), av, 1e-9);
			}
		}
	}

	@Test
	public void singularValuesOfTallAndWideMatrices() throws ARPACKException {
		// A^T A = [[25,20],[20,25]] has eigenvalues 45 and 5
		DenseMatrix tall = new DenseMatrix(new double[][] { { 3, 0 }, { 4, 5 }, { 0, 0 } });
		assertSVD(tall);
		// The transpose has the same singular values, so the same expectations apply with the
		// roles of U and V swapped.
		assertSVD((DenseMatrix) tall.transpose(new DenseMatrix(2, 3)));
	}
}
