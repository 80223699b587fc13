package clique.util;

import no.uib.cipr.matrix.DenseMatrix;

/**
 * Holds a rank-r factorization U diag(s) V^T. Rank is s.length, and U and V have one column per
 * value.
 */
public class TruncatedSVD {

	/** Singular values as an array */
	protected double[] s;
	
	/** Left singular vectors: columns correspond to entries in {@link #s} */
	protected DenseMatrix U;
	
	/** Right singular vectors: columns correspond to entries in {@link #s} */
	protected DenseMatrix V;

	public TruncatedSVD(double[] s, DenseMatrix U, DenseMatrix V) {
		if (s.length != U.numColumns()) {
			throw new IllegalArgumentException("Number of singular values does not correspond to the number of left singular vectors.");
		} else if (s.length != V.numColumns()) {
			throw new IllegalArgumentException("Number of singular values does not correspond to the number of right singular vectors.");
		}
		// The arrays are stored without copying, so the getters expose the same objects for caller
		// changes.
		this.s = s;
		this.U = U;
		this.V = V;
	}
	
	/**
	 * Creates a zero-filled m x rank U and an n x rank V.
	 */
	public TruncatedSVD(int m, int n, int rank) {
		this(new double[rank], new DenseMatrix(m, rank), new DenseMatrix(n, rank));
	}

	public int getRank() {
		return s.length;
	}
	
	public DenseMatrix getU() {
		return U;
	}
	
	public DenseMatrix getV() {
		return V;
	}
	
	public double[] getS() {
		return s;
	}
}
