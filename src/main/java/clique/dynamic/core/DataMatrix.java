package clique.dynamic.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;

import no.uib.cipr.matrix.io.MatrixVectorReader;
import no.uib.cipr.matrix.sparse.CompRowMatrix;

public class DataMatrix extends CompRowMatrix {
    /** Row object identifiers (words) */
    protected String[]                       rowIds;
    /** Column object identifiers (documents) */
    protected String[]                       columnIds;
    /** Reverse index map (row object name to index) */
    protected HashMap<String, Integer>       rowIdMap    = new HashMap<String, Integer>();
    /** Reverse index map (column object name to index) */
    protected HashMap<String, Integer>       columnIdMap = new HashMap<String, Integer>();

    /**
     * Load data matrix from coordinate list file.
     * 
     * @param reader
     *            reader object positioned at the beginning
     * @param rowIdReader
     *            reader object for row identifiers
     * @param columnIdReader
     *            reader object for column identifiers
     */
    protected DataMatrix(MatrixVectorReader reader, Reader rowIdReader, Reader columnIdReader) throws IOException {
        // Create matrix
        super(reader);

        // Parse identifiers
        try {
            // Identifier arrays are sized from the matrix, so the id file must hold exactly
            // numRows non-empty lines; fewer or more lines become an IOException.
            rowIds = new String[numRows()];
            DataMatrix.readLines(rowIdReader, rowIds);
            for (int i = 0; i < rowIds.length; i++)
                rowIdMap.put(rowIds[i], i);
        } catch (IndexOutOfBoundsException e) {
            throw new IOException("Invalid number of row identifiers: " + e.getMessage());
        }
        try {
            // The column identifiers follow the same rule, sized by numColumns.
            columnIds = new String[numColumns()];
            DataMatrix.readLines(columnIdReader, columnIds);
            for (int i = 0; i < columnIds.length; i++)
                columnIdMap.put(columnIds[i], i);
        } catch (IndexOutOfBoundsException e) {
            throw new IOException("Invalid number of column identifiers: " + e.getMessage());
        }
    }

    public String getRowId(int row) {
        return rowIds[row];
    }

    public String getColumnId(int column) {
        return columnIds[column];
    }

    /**
     * Returns -1 for unknown ids, matching the convention used elsewhere for missing entries.
     */
    public int indexOfRow(String rowId) {
        Integer index = rowIdMap.get(rowId);
        if (index == null) return -1;
        return index;
    }

    public int indexOfColumn(String columnId) {
        Integer index = columnIdMap.get(columnId);
        if (index == null) return -1;
        return index;
    }

    public boolean hasRowId(String rowId) {
        return rowIdMap.containsKey(rowId);
    }

    public boolean hasColumnId(String columnId) {
        return columnIdMap.containsKey(columnId);
    }

    /**
     * Hands out the internal array; changing it leaves rowIdMap out of step.
     */
    public String[] getRowIds() {
        return rowIds;
    }

    public String[] getColumnIds() {
        return columnIds;
    }

    public static DataMatrix loadFromFiles(File matrixPath, File columnIdFile, File rowIdFile) throws IOException {
        try (BufferedReader in = new BufferedReader(new FileReader(matrixPath));
                FileReader rowIdReader = new FileReader(rowIdFile);
                FileReader columnIdReader = new FileReader(columnIdFile)) {
            MatrixVectorReader r = new MatrixVectorReader(in);

            // The file argument order is column then row, but the constructor takes the row reader
            // first.
            return new DataMatrix(r, rowIdReader, columnIdReader);
        }
    }

    protected static void readLines(Reader reader, String[] array) throws IOException, IndexOutOfBoundsException {
        BufferedReader br = new BufferedReader(reader);
        String line;
        int pos = 0;
        while ((line = br.readLine()) != null) {
            // Blank lines are skipped and do not use up a slot.
            if (line.length() <= 0) continue;
            
            // Duplicate check compares against earlier entries, so loading is quadratic in the
            // number of identifiers.
            for (int i = 0; i < pos; i++) {
                if (array[i].equals(line))
                    throw new IOException("Duplicate identifier: " + line);
            }
            
            array[pos] = line;
            pos++;
        }
        br.close();
        if (pos < array.length)
            throw new IndexOutOfBoundsException(String.format("%d found, %d expected", pos, array.length));
    }
}
