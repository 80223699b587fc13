package clique.dynamic.clustering;

import clique.dynamic.core.DataMatrix;
import clique.util.ARPACKException;
import clique.util.ArrayUtils;
import clique.util.JavaARPACK;
import clique.util.MatrixUtils;
import clique.util.TruncatedSVD;

import no.uib.cipr.matrix.DenseMatrix;
import no.uib.cipr.matrix.Matrix;
import no.uib.cipr.matrix.MatrixEntry;

/**
 * Performs a bipartite decomposition on a data matrix into embedding vectors.
 */
public class BipartiteDecomposition {

	/**
	 * Perform the bipartite spectral decomposition of the given data matrix to a lower embedding vectors. Row
	 * embeddings come first in the output, followed by column embeddings.
	 * 
	 * @param A
	 *          data matrix
	 * @param k
	 *          rank of SVD decomposition
	 * @return array of embedding vectors
	 * @throws ClusteringException
	 */
	public double[][] decompose(DataMatrix A, int k) throws ClusteringException {
		// Perform SVD on the bipartite matrix
		TruncatedSVD svd;
		try {
			svd = this.factor(A, k);
		} catch (ARPACKException e) {
			throw new ClusteringException("Unable to apply SVD : " + e.getMessage());
		}

		// Use U and V matrices to embed rows and columns into the singular vector sub-space
		DenseMatrix U = svd.getU(); // m x k
		DenseMatrix V = svd.getV(); // n x k
		double[][] embeddings = new double[U.numRows() + V.numRows()][];

		// Embed each feature as a vector over the class space
		for (int row = 0; row < U.numRows(); row++) {
			embeddings[row] = new double[k];
			for (int col = 0; col < k; col++) {
				embeddings[row][col] = U.get(row, col);
			}
			// Normalize the embedded feature by its magnitude
			ArrayUtils.normalizeL2(embeddings[row]);
		}

		// Embed each observation as a vector over the class space
		for (int i = 0; i < V.numRows(); i++) {
			int row = U.numRows() + i;
			embeddings[row] = new double[k];
			for (int col = 0; col < k; col++) {
				embeddings[row][col] = V.get(i, col);
			}

			// Normalize the embedded observation by its magnitude
			ArrayUtils.normalizeL2(embeddings[row]);
		}

		return embeddings;
	}

	/**
	 * Decompose the given data matrix into the SVD factorization using a scaling based on inverse degree squares.
	 * 
	 * @param A
	 *          data matrix
	 * @param k
	 *          rank of factorization
	 * @return truncated decomposition matrices
	 * @throws ARPACKException
	 */
	public TruncatedSVD factor(DataMatrix A, int k) throws ARPACKException {
		int m = A.numRows();
		int n = A.numColumns();

		// Scale the matrix using inverse degree squares
		double[] d1 = new double[m];
		double[] d2 = new double[n];
		// Row and column sums become D^{-1/2} factors; the same vectors later rescale the singular
		// vectors, so they must be filled before the SVD.
		this.scaleInverseDegreeSquares(A, d1, d2, true);

		// Calculate truncated SVD of the scaled matrix
		TruncatedSVD svd = JavaARPACK.factorSVD(A, k);

		// Transform left and right singular vectors D1^{-1/2} U and D2^{-1/2} V respectively
		Matrix U = svd.getU();
		Matrix V = svd.getV();

		// Copy the singular vectors
		Matrix U1 = U.copy();
		Matrix V1 = V.copy();

		// Calculate actual U and V
		U.zero();
		V.zero();
		MatrixUtils.multDiag(d1, U1, U);
		MatrixUtils.multDiag(d2, V1, V);

		return svd;
	}

	/**
	 * Scale the data matrix according to inverse degree squares.
	 * 
	 * @param A
	 *          matrix to scale
	 * @param d1
	 *          vector of row scales
	 * @param d2
	 *          vector of column scales
	 * @param deep
	 *          currently not used
	 */
	protected void scaleInverseDegreeSquares(Matrix A, double[] d1, double[] d2, boolean deep) {
		// Determine degrees of the original matrix
		for (MatrixEntry e : A) {
			double value = e.get();
			d1[e.row()] += value;
			d2[e.column()] += value;
		}
		// Calculate inverse square roots of the degrees
		ArrayUtils.invSqrt(d1);
		ArrayUtils.invSqrt(d2);

		// Scale matrix against the inverse degree squares
		MatrixUtils.preMultDiag(d1, A);
		MatrixUtils.postMultDiag(d2, A);
	}
}
