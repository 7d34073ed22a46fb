/*
 * Loads query definitions from an XML data source and checks how a query whose parameter names a
 * parent query's columns spawns one child per column. A second test checks that a failed update
 * reaches the caller as an exception.
 */
package uk.co.weltevik.minerva.model.querymodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.co.weltevik.minerva.model.AnalysisModels;

/** A query whose parameter takes a parent query's columns runs once per column value. */
class QueryInstanceTest {

    @BeforeAll
    static void testProduct(@TempDir Path dir) throws Exception {
        AnalysisModels.init(dir);
    }

    @Test
    void aColumnWildcardOrRangeSpawnsAChildPerColumn(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("source.xml");
        // the ValsaFen source answers "SELECT a b c" itself with one row {a, b, c}
        Files.writeString(file, "<datasource name=\"ValsaFen\"><dataQueries>"
                + "<query name=\"colours\"><sql>SELECT red green blue</sql></query>"
                + "<query name=\"every\"><sql>SELECT ?</sql><parameter>? colours 0 *</parameter></query>"
                + "<query name=\"some\"><sql>SELECT ?</sql><parameter>? colours 0 1:2</parameter></query>"
                + "</dataQueries></datasource>");
        ClassQueryModel model = new ClassQueryModel(null);
        // Reads the source file into the model, which can then find each query by its name.
        DataSource.load(new XmlHelper(file.toString()), model);

        QueryInstance every = model.findMasterQuery("every");
        // With row 0 of colours, * spawns a child for each of its three columns, and
        // getChildResult(child, 0, 0) gives that child's first cell, the column's value.
        assertEquals(3, every.getNumberChildren());
        assertEquals("red", every.getChildResult(0, 0, 0));
        assertEquals("blue", every.getChildResult(2, 0, 0));
        QueryInstance some = model.findMasterQuery("some");
        // 1:2 takes columns 1 through 2, counting from 0, hence green and blue.
        assertEquals(2, some.getNumberChildren());
        assertEquals("green", some.getChildResult(0, 0, 0));
        assertEquals("blue", some.getChildResult(1, 0, 0));
    }

    @Test
    void anUpdateThatFailsIsReportedToTheCaller() throws Exception {
        // the ValsaFen source opens no database connection, so the update cannot run
        DataSource source = new DataSource(new ClassQueryModel(null), null, null, "ValsaFen", null, null);
        // The failure must reach the caller as a QueryException.
        assertThrows(QueryException.class, () -> source.executeUpdate("INSERT INTO risks VALUES (1)"));
    }
}
