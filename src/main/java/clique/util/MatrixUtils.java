package clique.util;

import no.uib.cipr.matrix.Matrix;
import no.uib.cipr.matrix.MatrixEntry;

/**
 * Static helper methods to compute common matrix operations.
 * 
 *
 */
public class MatrixUtils {

	// This class should not be instantiated.
	private MatrixUtils() {};

	
	/**
	 * Normalize the columns of a given (sparse) matrix to have an L2 norm of magnitude 1 
	 * 
	 */
	public static Matrix normalizeColumnL2(Matrix A) {
		double[] squares = new double[A.numColumns()];
		for (MatrixEntry e : A) {
			squares[e.column()] += e.get()*e.get();
		}
		// Now squares contains the squared column norms
		for (int i = 0; i < squares.length; i++) {
			if (squares[i] != 0) {
				squares[i] = 1/Math.sqrt(squares[i]);
			}
		}
		// Now squares contains the column scaling factors, e.g. the diagonal of diag(squares)
		for (MatrixEntry e : A) {
			e.set(e.get() * squares[e.column()]);
		}
		return A;
	}
	
	
	// Multiply a dense diagonal matrix (representing the array d) by a matrix B and add the result to C
	public static Matrix multDiag(double[] d, Matrix B, Matrix C) {
		for (int i = 0; i < d.length; i++) {
			for (int j = 0; j < B.numColumns(); j++) {
				C.add(i, j, d[i] * B.get(i, j));
			}
		}
		return C;
	}

	/** 
	 * Multiply each row of B by the corresponding value in the array [d]
	 * 
	 * @param d diagonal
	 * @param B matrix to multiply d by
	 * @return the matrix for chaining
	 */
	public static Matrix preMultDiag(double[] d, Matrix B) {
		if (B.numRows() != d.length)
			throw new IndexOutOfBoundsException("Number of rows in both matrices must agree for pre-multiplication: "+d.length+" != "+B.numRows());
		
		// Visits only the entries the matrix yields, so zeros a sparse matrix does not store stay
		// zero.
		for (MatrixEntry e : B) {
			e.set(d[e.row()] * e.get());
		}
		return B;
	}

	/** 
	 * Multiply each column of B by the corresponding value in the array [d]
	 * 
	 * @param d diagonal
	 * @param B matrix to multiply d by
	 * @return the matrix for chaining
	 */
	public static Matrix postMultDiag(double[] d, Matrix B) {
		if (B.numColumns() != d.length)
			throw new IndexOutOfBoundsException("Number of columns in both matrices must agree for post-multiplication: "+B.numColumns()+" != "+d.length);
		
		// Scales in place, so B itself changes as well as being returned.
		for (MatrixEntry e : B) {
			e.set(e.get() * d[e.column()]);
		}
		return B;
	}
	
}
