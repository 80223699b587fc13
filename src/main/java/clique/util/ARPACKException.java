package clique.util;

/**
 * An exception thrown when the ARPACK library for Java reports an error.
 * This exception may be thrown with several different ARPACK errors, which
 * are identified by corresponding error IDs. The reason string is derived
 * from the error ID.
 */
public class ARPACKException extends Exception {
	/**
	 * Keep this value fixed so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = -2305369220010776320L;
	/**
	 * 0 means no error ID was supplied.
	 */
	protected int errorId;
	
	/**
	 * Constructs a new ARPACKException, with the corresponding ARPACK error ID, and message.
	 * @param errorId The ARPACK error ID
	 * @param message The message to convey
	 */
	public ARPACKException(int errorId, String message) {
		super(message);
		this.errorId = errorId;
	}
	
	/**
	 * Constructs a new ARPACKException with a message but no errorId. 
	 * @param message The message to convey
	 */
	public ARPACKException(String message) {
		// The ID 0 marks an exception without an ARPACK code, so getReasonString returns an empty
		// string for it.
		this(0, message);			
	}
	
	/**
	 * Gets the ARPACK errorID that specifies the perceived problem.
	 * @return The ARPACK ERROR ID.
	 */
	public int getErrorId() {
		return errorId;
	}
	
	/**
	 * Returns a textual explanation for the ARPACK Error ID.
	 * @return The reason string as it appears grom the ARPACK implementation.
	 */
	public String getReasonString() {
		if (errorId == 0) return "";

		// Messages/errors from SNAUPD, DNAUPD and DSAUPD
		if (errorId > -1000 || errorId == -9999) {
			switch (errorId) {
			case -9999: return "Could not build an Arnoldi factorization.";
			case -8: return "Error return from trid. eigenvalue calculation";
			case -7: return "Length of private work array WORKL is not sufficient.";
			case -6: return "BMAT must be one of 'I' or 'G'.";
			case -5: return "WHICH must be one of 'LM', 'SM', 'LA', 'SA' or 'BE'.";
			case -4: return "The maximum number of Arnoldi update iterations allowed must be greater than zero.";
			case -3: return "NCV must be greater than NEV and less than or equal to N.";
			case -2: return "NEV must be positive.";
			case -1: return "N must be positive";
			case +1: return "Failed to converge after maximum number of iterations";
			case +3: return  "No shifts could be applied during an iteration.\n" +
					"One possibility is to increase the size of NCV relative to NEV.";
			case -10: return "IPARAM(7) must be 1,2,3,4,5.";
			case -11: return "IPARAM(7) = 1 and BMAT = 'G' are incompatable.";
			case -12: return "IPARAM(1) must be equal to 0 or 1.";
			case -9: return "Starting vector is zero.";
			case -13: return "NEV and WHICH = 'BE' are incompatable.";
			}

		}
		
		// Error messages from DSEUPD
		else {
			switch (errorId + 1000) {
			case -8: return "Error return from trid. eigenvalue calculation;\nInformation error from LAPACK routine dsteqr.";
			case -7: return "Length of private work WORKL array is not sufficient.";
			case -6: return "BMAT must be one of 'I' or 'G'.";
			case -5: return "WHICH must be one of 'LM', 'SM', 'LA', 'SA' or 'BE'.";
			case -3: return "NCV must be greater than NEV and less than or equal to N.";
			case -2: return "NEV must be positive.";
			case -1: return "N must be positive.";
			case -17: return "DSEUPD  got a different count of the number of converged";
			case -16: return "HOWMNY = 'S' not yet implemented";
			case -15: return "HOWMNY must be one of 'A' or 'S' if RVEC = .true.";
			case -14: return "DSAUPD  did not find any eigenvalues to sufficient accuracy.";
			case -10: return "IPARAM(7) must be 1,2,3,4,5.";
			case -11: return "IPARAM(7) = 1 and BMAT = 'G' are incompatible.";
			case -12: return "NEV and WHICH = 'BE' are incompatible.";
			case -9: return "Starting vector is zero.";
			}
		}
		
		// Any ID without a matching case, including other positive values, gets this generic text.
		return "Unexpected error - id=" + errorId;
	}
	
	
	/**
	 * For convenience, prints a readable error description.
	 */
	@Override
	public String toString() {
		// With ID 0 the reason part is empty, and the output ends after "(0) ".
		return this.getClass().getSimpleName() + ": " + getMessage() + " : (" + errorId + ") " + getReasonString();
		
	}
}
