/*
 * Writes a 3x2 matrix with TopicData.writeMatrix and loads it so that rows take the feature ids
 * from .fids and columns the object ids from .ids, checking lookups by index and by id. It then
 * rewrites .ids with a repeated id and expects loading to fail with an IOException naming that id.
 */
package clique.dynamic.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import clique.dynamic.TopicData;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataMatrixTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void idsBoundToRowsAndColumnsAndDuplicatesRefused() throws IOException {
		File dir = tmp.getRoot();
		double[][] counts = { { 1, 0 }, { 0, 2 }, { 3, 0 } };
		File matrix = TopicData.writeMatrix(dir, "m", new String[] { "f1", "f2", "f3" }, new String[] { "o1", "o2" }, counts);
		File ids = new File(dir, "m.ids");
		File fids = new File(dir, "m.fids");

		DataMatrix A = DataMatrix.loadFromFiles(matrix, ids, fids);
		assertEquals(3, A.numRows());
		assertEquals(2, A.numColumns());
		assertEquals("f2", A.getRowId(1));
		assertEquals("o2", A.getColumnId(1));
		assertEquals(3.0, A.get(A.indexOfRow("f3"), A.indexOfColumn("o1")), 0.0);
		assertEquals(2.0, A.get(A.indexOfRow("f2"), A.indexOfColumn("o2")), 0.0);
		// Row ids and column ids are looked up separately, so an object id asked of the rows gives
		// -1.
		assertEquals(-1, A.indexOfRow("o1"));

		// Two ids still match the matrix's two columns, so the only fault left is the duplicate.
		TopicData.writeLines(ids, "o1", "o1");
		try {
			DataMatrix.loadFromFiles(matrix, ids, fids);
			fail("duplicate id accepted");
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Duplicate identifier: o1"));
		}
	}
}
