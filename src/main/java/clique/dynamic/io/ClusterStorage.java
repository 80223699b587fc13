/*
 * Writes a clustering as text with one line per cluster, in the form name: id,id,..., and reads
 * that format back into a Clustering. write replaces characters that would clash with the
 * separators, so read splits its output at the same boundaries.
 */
package clique.dynamic.io;

import clique.dynamic.clustering.Cluster;
import clique.dynamic.clustering.Clustering;
import clique.util.ArrayUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.StringTokenizer;

public class ClusterStorage {
    public void write(Writer writer, Clustering clustering) throws IOException {
        PrintWriter out = new PrintWriter(writer);
        int clusterIndex = 0;
        for (Cluster cluster : clustering) {
            // Replace colons in cluster name, or generate a name if missing
            String clusterName = cluster.getName();
            // An unnamed cluster is named after its 1-based position, so the third unnamed cluster
            // becomes C3. Colons become spaces because read splits each line at its first colon.
            if (clusterName == null || clusterName.isEmpty())
                clusterName = "C" + (clusterIndex + 1);
            else
                clusterName = clusterName.replace(':', ' ');
            out.printf("%s: ", clusterName);

            // Write comma separated id list
            boolean first = true;
            for (String id : cluster) {
                // read would treat a comma inside an id as a separator, so commas become
                // underscores.
                id = id.replace(',', '_');
                if (first) {
                    first = false;
                    out.print(id);
                } else {
                    out.print("," + id);
                }
            }
            out.println();
            clusterIndex++;
        }
    }

    public Clustering read(FileReader reader, String[] ids) throws IOException {
        Clustering clustering = new Clustering();

        BufferedReader br = new BufferedReader(reader);
        String line;
        int lineNumber = 0;
        while ((line = br.readLine()) != null) {
            lineNumber++;
            line = line.trim();

            // Skip empty lines
            if (line.length() == 0) continue;

            // Split line in cluster name and elements
            String[] parts = line.split(":", 2);
            // The limit of 2 splits only at the first colon, so "A: x,y" gives "A" and " x,y". A
            // line without a colon gives one part and is rejected.
            if (parts.length != 2) throw new IOException("No cluster definition found on line " + lineNumber);

            // Create new cluster
            Cluster cluster = new Cluster(parts[0].trim());

            // Tokenize cluster elements and add to cluster
            StringTokenizer tok = new StringTokenizer(parts[1].trim(), ",");
            // A null ids array keeps every id. A cluster left with no elements is still added.
            while (tok.hasMoreTokens()) {
                String id = tok.nextToken().trim();

                // Skip non-existing IDs
                if (ids != null && ArrayUtils.indexOf(ids, id) == -1) continue;

                cluster.add(id);
            }
            clustering.add(cluster);
        }

        return clustering;
    }
}
