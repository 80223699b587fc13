package clique.dynamic;

import clique.dynamic.clustering.Cluster;
import clique.dynamic.clustering.Clustering;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** Test helper: writes small term x document matrices with clear topics, builds clusterings, captures log messages. */
public class TopicData {

	/**
	 * Row t holds the words of topic t. write uses only the first topics rows, so topics must not
	 * exceed 3.
	 */
	public static final String[][] TOPICS = {
		{ "football", "goal", "match", "team", "league", "coach" },
		{ "recipe", "bake", "flour", "sugar", "oven", "butter" },
		{ "bank", "stock", "market", "shares", "investor", "price" } };

	/** Stop words that occur in every document, more often than any topic word. */
	public static final String[] STOP_WORDS = { "the", "and", "of" };

	/**
	 * Writes dir/name.mtx with its .ids, .fids and .clist: docs documents on each of the first
	 * topics topics, named t<topic>d<i>. Returns the matrix file.
	 */
	public static File write(File dir, String name, int topics, int docs, long seed) throws IOException {
		// The same seed always gives the same counts.
		Random rand = new Random(seed);
		ArrayList<String> features = new ArrayList<>();
		for (int t = 0; t < topics; t++) {
			for (String word : TOPICS[t]) {
				features.add(word);
			}
		}
		// Stop words come last, after the words of every topic used.
		for (String word : STOP_WORDS) {
			features.add(word);
		}
		String[] ids = new String[topics * docs];
		// Rows are features and columns are documents, a term x document layout.
		double[][] counts = new double[features.size()][ids.length];
		PrintWriter classes = new PrintWriter(new FileWriter(new File(dir, name + ".clist")));
		for (int t = 0; t < topics; t++) {
			// The class file gets one line per topic, such as "topic0: t0d0,t0d1,...".
			classes.print("topic" + t + ":");
			for (int d = 0; d < docs; d++) {
				int column = t * docs + d;
				ids[column] = "t" + t + "d" + d;
				classes.print((d == 0 ? " " : ",") + ids[column]);
				for (String word : TOPICS[t]) {
					// Topic words count 1 to 5, which is always below the stop word count of 8.
					// Words of other topics stay 0. indexOf relies on each word occurring once in
					// features.
					counts[features.indexOf(word)][column] = 1 + rand.nextInt(5);
				}
				for (String word : STOP_WORDS) {
					counts[features.indexOf(word)][column] = 8;
				}
			}
			classes.println();
		}
		classes.close();
		return writeMatrix(dir, name, features.toArray(new String[0]), ids, counts);
	}

	/** Writes dir/name.mtx in Matrix Market coordinate form with its .fids and .ids files. */
	public static File writeMatrix(File dir, String name, String[] fids, String[] ids, double[][] counts)
			throws IOException {
		ArrayList<String> entries = new ArrayList<>();
		for (int row = 0; row < fids.length; row++) {
			for (int column = 0; column < ids.length; column++) {
				// The coordinate form lists only non-zero entries. The header count below must
				// equal entries.size(), so all entries are collected first.
				if (counts[row][column] != 0) {
					// Matrix Market indices are 1-based.
					entries.add((row + 1) + " " + (column + 1) + " " + counts[row][column]);
				}
			}
		}
		File matrix = new File(dir, name + ".mtx");
		PrintWriter out = new PrintWriter(new FileWriter(matrix));
		out.println("%%MatrixMarket matrix coordinate real general");
		out.println(fids.length + " " + ids.length + " " + entries.size());
		for (String entry : entries) {
			out.println(entry);
		}
		out.close();
		// Line i of .fids names row i, and line j of .ids names column j.
		writeLines(new File(dir, name + ".fids"), fids);
		writeLines(new File(dir, name + ".ids"), ids);
		return matrix;
	}

	/** Clusters named 1..n, each given as comma separated ids. */
	public static Clustering clustering(String... clusters) {
		Clustering clustering = new Clustering();
		for (String ids : clusters) {
			// Clusters are named 1..n in the order given.
			Cluster cluster = new Cluster("" + (clustering.size() + 1));
			cluster.addAll(Arrays.asList(ids.split(",")));
			clustering.add(cluster);
		}
		return clustering;
	}

	public static void writeLines(File file, String... lines) throws IOException {
		PrintWriter out = new PrintWriter(new FileWriter(file));
		for (String line : lines) {
			out.println(line);
		}
		out.close();
	}

	/** Collects the messages of the shared "clique" logger until the handler is removed. */
	public static class LogCapture extends Handler {
		public final ArrayList<String> messages = new ArrayList<>();

		public LogCapture() {
			// The handler listens from construction until close(). Every instance must be closed.
			Logger.getLogger("clique").addHandler(this);
		}

		@Override
		public void publish(LogRecord record) {
			// getMessage is the raw message, with no parameters filled in.
			messages.add(record.getMessage());
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
			Logger.getLogger("clique").removeHandler(this);
		}
	}
}
