/*
 * Checked clustering failure whose toString shows a short prefix, not the full class name.
 */
package clique.dynamic.clustering;

public class ClusteringException extends Exception {

	static final long serialVersionUID = -4287355125666246748L;

	public ClusteringException(String message) {
		super(message);
	}

	@Override
	public String toString() {
		return "ClusteringException: " + this.getMessage();
	}
}
