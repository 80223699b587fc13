/*
 * A named set of string ids, where adding an id already present has no effect.
 */
package clique.dynamic.clustering;

import java.util.HashSet;

public class Cluster extends HashSet<String> implements Cloneable {

	private static final long serialVersionUID = 4684761998987858799L;

	protected String name;

	public Cluster() {}

	public Cluster(String name) {
		this.setName(name);
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *          the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public Cluster clone() {
		// Builds a fresh set with the same name and ids, so adding or removing ids on the copy
		// leaves this cluster unchanged.
		Cluster dupe = new Cluster(this.getName());
		for (String id : this)
			dupe.add(id);
		return dupe;
	}

	@Override
	public String toString() {
		return String.format("%s: %s", this.getName(), super.toString());
	}
}
