package clique.dynamic;

import clique.dynamic.core.DataMatrix;
import clique.util.ARPACKException;
import clique.util.JavaARPACK;
import clique.util.TruncatedSVD;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Tool for determining a suitable value for k using the "gap" heuristic.
 * i.e. calculates the gap between the kth and k+1th singular values
 */
public class GapTool extends BaseTool {

	private GapOptions opts;

	@Override
	public String getName() {
		return "GapTool";
	}

	@Override
	public GapOptions getOptions() {
		if (opts == null) {
			opts = new GapOptions();
		}
		return opts;
	}

	@Override
	public boolean run(File matrixFile, DataMatrix A) {
		GapOptions options = getOptions();
		
		// NOTE: because we need the kth and k+1th singular values we need to compute kMax+1 SVs here
		int kMax = options.k;
		log.info(String.format("Decomposing matrix to get %d singular values...", kMax+1));
		
		try {
			TruncatedSVD svd = JavaARPACK.factorSVD(A, kMax+1);
			
			// gaps s(i)-s(i+1) are calculated for i=1...(kMax-1), so s(kMax) is the last value used
			
			// also note that k is (i+1)
			final double[] s = svd.getS();
			final HashMap<Integer,Double> map = new HashMap<Integer,Double>();
			// With i from 1 to kMax-1 the largest index read is s[kMax], within the kMax+1 values;
			// s[0] is never used in a gap.
			for (int i=1; i<kMax; i++) {
				// A gap at index i is reported as k=i+1, e.g. s[1]-s[2] is scored as k=2.
				int k = i+1;
				double gap = s[i]-s[i+1];
				System.out.printf("k=%d s=%.2f s+1=%.2f gap=%.2f\n", k, s[i], s[i+1], gap);
				map.put(k, gap);
			}
			
			// now sort them by descending gap
			ArrayList<Integer> keys = new ArrayList<Integer>(map.keySet());
			Collections.sort(keys, new Comparator<Integer>() {
				@Override
				public int compare(Integer o1, Integer o2) {
					// Arguments are swapped so the largest gap is listed first.
					return Double.compare(map.get(o2), map.get(o1));
				}
			});
			for (int i=0; i<keys.size(); i++) {
				log.info(String.format("%02d.\tk=%d\tscore=%.3f", i+1, keys.get(i), map.get(keys.get(i))));
			}
			
			return true;
			
		} catch (ARPACKException e) {
			log.severe("SVD failed -- " + e.getMessage());
			return false;
		}
	}

	public static void main(String[] args) {

		GapTool tool = new GapTool();
		if (!tool.init(args) || !tool.run()) {
			System.exit(1);
		} 
		
		log.info("Done.");
	}
}
