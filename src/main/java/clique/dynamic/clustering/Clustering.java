/*
 * Holds an ordered list of clusters, where index i starts as the cluster named i+1; the membership
 * constructor fills them from parallel id and index arrays.
 */
package clique.dynamic.clustering;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class Clustering extends ArrayList<Cluster> implements Cloneable {

	private static final long serialVersionUID = -6356814430379774311L;

	public Clustering() {}

	public Clustering(int k) {
		for (int i = 0; i < k; i++)
			this.add(new Cluster("" + (i + 1)));
	}

	public Clustering(int k, String[] ids, int[] membership) {
		this(k);
		if (ids.length != membership.length)
			throw new IndexOutOfBoundsException("Number of identifiers should be same as length of membership array");
		for (int i = 0; i < membership.length; i++) {
			// -1 leaves an id unassigned; e.g. k=3, membership {0,-1,2} puts ids[0] in "1" and
			// ids[2] in "3".
			if (membership[i] != -1)
				this.get(membership[i]).add(ids[i]);
		}
	}

	public int[] getClusterSizes() {
		int[] sizes = new int[this.size()];
		for (int i = 0; i < sizes.length; i++)
			sizes[i] = this.get(i).size();
		return sizes;
	}

	@Override
	public Clustering clone() {
		Clustering dupe = new Clustering();
		for (Cluster cluster : this)
			dupe.add(cluster.clone());
		return dupe;
	}

	/**
	 * Counts distinct ids, so an id held by two clusters counts once.
	 */
	public int getAssignedCount() {
		return this.getAssigned().size();
	}

	public Set<String> getAssigned() {
		HashSet<String> idSet = new HashSet<String>();
		for (Cluster cluster : this)
			for (String id : cluster)
				idSet.add(id);
		return idSet;
	}

}
