/*
 * A named timeline of integer values keyed by step, printed the same way as cluster timelines but
 * with each step's stored number instead of a cluster name.
 */
package clique.dynamic.tracking;

/**
 * Timeline of integer values.
 */
public class NumericTimeline extends Timeline<Integer> {
	public NumericTimeline(String name) {
		super(name);
	}

	public NumericTimeline(String name, NumericTimeline existing)
	{
		super(name, existing);
	}

	@Override
	public String toString() {
		String s = "";
		for (int step : map.keySet()) {
			if (!s.isEmpty()) {
				s += ",";
			}
			s += String.format("%d=%d", step, get(step));
		}
		return name + ":" + s;
	}
}
