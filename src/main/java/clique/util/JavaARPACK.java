package clique.util;

import no.uib.cipr.matrix.DenseMatrix;
import no.uib.cipr.matrix.Matrix;
import no.uib.cipr.matrix.sparse.CompRowMatrix;

import org.netlib.arpack.ARPACK;
import org.netlib.util.doubleW;
import org.netlib.util.intW;

/**
 * 
 * A Java solver around ARPACK to perform Truncated SVDs on both sparse and dense matrices
 * 
 * 
 */
public class JavaARPACK {

	/**
	 * Returns a rank-k SVD of A. Wide inputs are transposed so the solver always sees a matrix
	 * with at least as many rows as columns.
	 */
	public static TruncatedSVD factorSVD(Matrix A, int k) throws ARPACKException {
		int rows = A.numRows();
		int cols = A.numColumns();
		// If numCols > numRows, operate on the transpose and swap the singular vectors.
		if (rows < cols) {
			DenseMatrix B = new DenseMatrix(cols, rows);
			A.transpose(B);
			TruncatedSVD transposeSvd = computeSVD(B, k);
			return new TruncatedSVD(transposeSvd.getS(), transposeSvd.getV(), transposeSvd.getU());
		} else {
			return computeSVD(A, k);
		}
	}
	
	private static TruncatedSVD computeSVD(Matrix A, int k) throws ARPACKException {
		ARPACK arpack = ARPACK.getInstance();

		// -- Parameters
		boolean computeLargest = true;  // Compute largest eigenvalues.
		
		int rows = A.numRows();
		int cols = A.numColumns();

		// -- arrays for dsaupd

		int n = rows > cols ? rows : cols;
		int nev = k;
		int ncv = getNCV(n, nev);
		int ldv = n;
				
		// output V(LDV,NCV) = array of Lanczos vectors
		double[] v = new double[ldv * ncv];
		
		// workl(lworkl) = work array of dim ncv*(ncv+8)
		int lworkl = ncv * (ncv + 8);
		double[] workl = new double[lworkl];
		
		double[] workd = new double[3 * n];
		
		// output = Ritz values
		double[] d = new double[2*ncv];
		
		// residual / starting vector
		double[] resid = new double[n];
		
		// holds A*x
		double[] ax = new double[3 * n];
		
		// which eigenvalues & vectors are desired
		String sWhich;
		if (computeLargest) {
			sWhich = "LA";  // largest algebraic value
		} else {
			sWhich = "SA";  // smallest algebraic value
		}
		
		// 0 = Ritz values only
		// 1 = Ritz values + eigenvectors (n x nev)
		int rvec = 1;
		
		// bmat = 'G' = generalized EV problem Ax = lambdaMx
		// bmat = 'I' = standard EV problem Ax = lambdax
		String bmat = "I";
	
		// convergence criterion (smaller == more strict)
		doubleW wTol = new doubleW(0.0);
		
		// arpack input parameters (expects array of size 11)
		int[] iparam = new int[11];
		// iparam is indexed from 0 here, so iparam[0], [2] and [6] are ARPACK's ISHIFT, MXITER and
		// MODE.
		iparam[0] = 1;  // exact shifts
		iparam[2] = 1000;  // max number of Arnoldi update iterations
		iparam[6] = 1;  // mode 1: standard symmetric problem A x = lam * x
			
		intW ido = new intW(0);
		// info is both input and output. On return, 0 means converged and 1 means the iteration
		// limit in iparam[2] was hit.
		intW info = new intW(0); // 0 = random initial residual vector
		int[] ipntr = new int[14];
		
		// Reverse communication: dsaupd keeps returning until ido leaves {-1, 1}. Each pass must
		// write the operator product into workd before calling again.
		do {
			arpack.dsaupd(ido, bmat, n, sWhich, nev, wTol, resid, ncv, v, ldv, iparam, ipntr, workd, workl, lworkl, info);

			// ipntr holds Fortran 1-based offsets into workd, hence the -1.
			if (ido.val == -1 || ido.val == 1) {
				// apply A^T A to the vector at ipntr[0] and store the result at ipntr[1]
				mult(A, workd, ipntr[0] - 1, ax, 0);
				multTranspose(A, ax, 0, workd, ipntr[1] - 1);
			}
		} while (ido.val == 1 || ido.val == -1);
				
		if (info.val < 0) {
			throw new ARPACKException(String.format("Fatal error occurred during decomposition, info=%s", info));
		} else if (info.val == 1) {
			throw new ARPACKException(String.format("Maximum number of iterations reached in Arnoldi process"));
		} else if (info.val > 0) {
			throw new ARPACKException(String.format("Unexpected non-fatal error during decomposition, info=%s", info));
		}
		
		// -------------------------------------------------------------
		// extract results from dsaupd run (generate eigenvectors/values)
		// -------------------------------------------------------------
		intW wNev = new intW(nev);
		// A tolerance of 0 makes ARPACK fall back to machine precision.
		double tol = wTol.val;

		boolean[] select = new boolean[ncv];
		double sigma = 0.;
		intW ierr = new intW(0);
		
		// howmny "All" computes every Ritz vector, so select is only workspace. The eigenvectors
		// overwrite v, and d comes back in ascending order.
		arpack.dseupd(true, "All", select, d, v, ldv,
				sigma, bmat, n, sWhich, wNev, tol, resid, ncv, v, ldv, iparam, ipntr, workd, workl, lworkl, ierr);
		
		if (ierr.val != 0) {
			throw new ARPACKException(String.format("Error: failure during eigenvalue extraction, info = %d", ierr.val));
		}
		
		DenseMatrix U = new DenseMatrix(rows, nev);
		DenseMatrix V = new DenseMatrix(cols, nev);
		double[] s = new double[nev];  // singular values
		// reverse=true reorders the ascending Ritz values so the largest singular value is first.
		populateSVD(A, nev, d, v, s, U, V, true);
		
		return new TruncatedSVD(s, U, V);
	}
	
	/**
	 * Example: nev=5 and n=12 gives 4*5=20, which is capped to 12.
	 */
	static int getNCV(int n, int nev) {
		// number of Lanczos vectors: 4*nev, capped at n
		int ncv = 4*nev;
		if (ncv > n) ncv = n;
		return ncv;
	}
	
	/**
	 * Counts the stored entries per row from the row pointer differences. For example, pointers
	 * [0,2,2,5] give [2,0,3].
	 */
	static int[] getUsed(CompRowMatrix A) {
		int[] used = new int[A.numRows()];
		int[] rowPointers = A.getRowPointers();
		for (int i = 0; i < rowPointers.length - 1; i++) {
			used[i] = rowPointers[i+1] - rowPointers[i]; 
		}
		return used;
	}

	static void populateSVD(Matrix A, int nev, double[] dr, double[] v, double[] svdS, DenseMatrix U, DenseMatrix V, boolean reverse) {
		int rows = A.numRows();
		int cols = A.numColumns();
		
		// filling in values from the eigen to the SVD 
		for (int i = 0; i < nev; i++) {
			int actualEigenIndex;
			// With reverse, output column i takes eigenpair nev-1-i. For example, with nev=3,
			// column 0 takes eigenpair 2.
			if (reverse) {
				actualEigenIndex = nev-1-i;
			} else {
				actualEigenIndex = i;
			}
			
			// singular value is the square root of the eigenvalue of A^T A
			svdS[i] = Math.sqrt(dr[actualEigenIndex]);
			
			// column i of V is the corresponding eigenvector
			for (int j = 0; j < cols; j++) {
				V.set(j, i, v[actualEigenIndex*rows + j]);
			}
		}
		
		// left singular vectors: u = A v / ||A v||
		double[] ax = new double[rows];
		for (int c = 0; c < nev; c++) {
			int actualEigenIndex;
			if (reverse) {
				actualEigenIndex = nev-1-c;
			} else {
				actualEigenIndex = c;
			}
			
			for (int r = 0; r < rows; r++) {
				ax[r] = 0.;
			}
			mult(A, v, actualEigenIndex*rows, ax, 0);
			
			double temp = 0.;
			for (int r = 0; r < rows; r++) {
				temp += ax[r]*ax[r];
			}

			// If A v is zero, column c of U stays all zeros instead of dividing by zero.
			if (temp != 0.) {
				temp = 1./Math.sqrt(temp);
			
				for (int r = 0; r < rows; r++) {
					U.set(r, c, ax[r]*temp);
				}
			}
		}
	}
	
	// --------------------------------------------------------------
	// Matrix vector multiplication
	
	static void mult(Matrix A, double[] in, int inOffset, double[] out, int outOffset) {
		int rows = A.numRows();
		int cols = A.numColumns();
		
		for (int j = 0; j < cols; j++) {
			out[j + outOffset] = 0.;
		}
		
		for (int i = rows; --i >= 0;) {
			double s = 0.;
			for (int j = cols; --j >= 0;) {
				s += A.get(i,j) * in[j + inOffset];
			}
			out[i + outOffset] = s;
		}		
	}

	static void mult(DenseMatrix A, double[] in, int inOffset, double[] out, int outOffset) {
		int rows = A.numRows();
		int cols = A.numColumns();
		double[] data = A.getData();
		
		for (int j = 0; j < cols; j++) {
			out[j + outOffset] = 0.;
		}
		
		for (int i = rows; --i >= 0;) {
			double s = 0.;
			for (int j = cols; --j >= 0;) {
				// DenseMatrix stores column-major, so entry (i,j) sits at i + j*rows.
				s += data[i + j*rows] * in[j + inOffset];
			}
			out[i + outOffset] = s;
		}
	
	}

	static void mult(CompRowMatrix A, double[] in, int inOffset, double[] out, int outOffset) {
		int[] used = getUsed(A);
		
		int[] rowPointer = A.getRowPointers();
		double[] data = A.getData();
		int[] columnIndex = A.getColumnIndices();
		int rows = A.numRows();
		int cols = A.numColumns();

		for (int c = 0; c < cols; c++) {
			out[c + outOffset] = 0.;
		}
		
		for (int r = 0; r < rows; r++) {
			double s = 0.;
			// Only the stored entries of row r are visited, and zeros are skipped.
			for (int rp = rowPointer[r]; rp < used[r] + rowPointer[r]; rp++) {
				s += data[rp] * in[columnIndex[rp]+inOffset];
			}
			out[r + outOffset] = s;
		}
	}
	
	/**
	 * Writes A^T in, so out receives numColumns values. Dense matrices are routed at run time to
	 * the direct-array version.
	 */
	static void multTranspose(Matrix A, double[] in, int inOffset, double[] out, int outOffset) {
		if (A instanceof DenseMatrix) {
			multTranspose((DenseMatrix)A, in, inOffset, out, outOffset);
			return;
		}
		
		int rowsT = A.numColumns();
		int colsT = A.numRows();
		
		for (int j = 0; j < colsT; j++) {
			out[j + outOffset] = 0.;
		}
		
		for (int i = rowsT; --i >= 0;) {
			double s = 0.;
			for (int j = colsT; --j >= 0;) {
				s += A.get(j, i) * in[j + inOffset];
			}
			out[i + outOffset] = s;
		}
	}
	
	static void multTranspose(DenseMatrix A, double[] in, int inOffset, double[] out, int outOffset) {
		int rows = A.numRows();
		double[] data = A.getData();
		int rowsT = A.numColumns();
		int colsT = rows;
		
		for (int j = 0; j < colsT; j++) {
			out[j + outOffset] = 0.;
		}
		
		for (int i = rowsT; --i >= 0;) {
			double s = 0.;
			for (int j = colsT; --j >= 0;) {
				// Reads column i of A, which is contiguous in column-major storage.
				s += data[j + i*rows] * in[j + inOffset];
			}
			out[i + outOffset] = s;
		}
	}
}
