/*
 * Exercises EMLocalRequest, the static SQLite helper, against Robolectric's application context.
 * The tests cover opening the database, creating and extending tables from column maps or
 * definition arrays, saving and loading rows, updating by a key column, running raw statements and
 * dropping all created tables. setUp closes and reopens the database before each test, so every
 * test starts from a fresh _Setup.
 */
package au.lorronia;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Each test uses tables of its own, since the created-table list outlives a test. */
@RunWith(RobolectricTestRunner.class)
public class EMLocalRequestTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Closing before _Setup means each test starts with the database opened for its own
        // application object.
        EMLocalRequest._Close();
        EMLocalRequest._Setup(app);
    }

    /**
     * Builds a two-entry map, used both for column name to type and for row values.
     */
    private static <T> HashMap<String, T> Row(String k1, T v1, String k2, T v2) {
        HashMap<String, T> row = new HashMap<>();
        row.put(k1, v1);
        row.put(k2, v2);
        return row;
    }

    /**
     * Collects one column's values across the loaded rows, in row order.
     */
    private static List<Object> Column(List<HashMap<String, Object>> rows, String column) {
        List<Object> values = new ArrayList<>();
        for (HashMap<String, Object> row : rows) values.add(row.get(column));
        return values;
    }

    @Test
    public void setupOpensTheNamedVersionedDatabaseWhereTablesAreCreated() {
        assertSame(app, EMLocalRequest._GetContext());
        assertTrue(app.getDatabasePath("android_utilities").exists());
        assertEquals("1", EMLocalRequest._Load("pragma_user_version").get(0).get("user_version"));

        EMLocalRequest._CreateTable("people", Row("id", "INTEGER PRIMARY KEY", "name", "TEXT"));
        // _CreateTable also accepts whole column definitions as strings.
        EMLocalRequest._CreateTable("pets", new String[]{"id INTEGER", "owner TEXT"});
        assertTrue(EMLocalRequest._ExistTable("people"));
        assertTrue(EMLocalRequest._ExistTable("pets"));
        assertFalse(EMLocalRequest._ExistTable("cars"));
    }

    @Test
    public void createOnATableThatAlreadyExistsAddsTheMissingColumns() {
        assertTrue(EMLocalRequest._Perform("CREATE TABLE notes (id INTEGER)"));
        // Creating "notes" again with an extra field adds the body column after the existing id,
        // rather than failing or replacing the table.
        EMLocalRequest._CreateTable("notes", Row("id", "INTEGER", "body", "TEXT"));
        assertEquals(Arrays.asList("id", "body"), Column(EMLocalRequest._Load("pragma_table_info('notes')", "name"), "name"));
    }

    @Test
    public void savedRowsLoadBackAndAnUpdateChangesOnlyTheKeyedRow() {
        HashMap<String, String> fields = Row("id", "INTEGER PRIMARY KEY", "name", "TEXT");
        fields.put("photo", "BLOB");
        EMLocalRequest._CreateTable("friends", fields);
        List<HashMap<String, Object>> rows = Arrays.asList(
                Row("id", (Object) 1, "name", "Ann"), Row("id", (Object) 2, "name", "Bob"));
        for (HashMap<String, Object> row : rows) {
            row.put("photo", new byte[]{1, 2});
            row.put("age", 30); // not among the target fields, and not a column
        }
        assertTrue(EMLocalRequest._Save("friends", rows, new String[]{"id", "name", "photo"}));
        // Only the listed fields are written, and the caller's map keeps its extra "age" entry
        // after the save.
        assertTrue(rows.get(0).containsKey("age"));

        List<HashMap<String, Object>> all = EMLocalRequest._Load("friends");
        assertEquals(Arrays.asList("Ann", "Bob"), Column(all, "name"));
        // A BLOB column loads back as byte[], while the integer ids below load back as strings.
        assertArrayEquals(new byte[]{1, 2}, (byte[]) all.get(1).get("photo"));
        assertEquals(Arrays.asList("1", "2"), Column(EMLocalRequest._Load("friends", "id"), "id"));
        // Loads only the name column of the rows matching the given WHERE clause.
        List<HashMap<String, Object>> bob = EMLocalRequest._Load("friends", "", "WHERE id = 2", new String[]{"name"});
        assertEquals(Arrays.asList(Collections.singletonMap("name", "Bob")), bob);

        // Rows are matched on "id", so only row 2 changes and Ann's row stays as it was.
        assertTrue(EMLocalRequest._UpdateTable("friends", "id", Arrays.asList(Row("id", (Object) 2, "name", "Rob")), null));
        assertEquals(Arrays.asList("Ann", "Rob"), Column(EMLocalRequest._Load("friends"), "name"));
    }

    @Test
    public void performClearAndCloseManageTheDatabase() {
        assertTrue(EMLocalRequest._Perform("CREATE TABLE logs (line TEXT)"));
        assertTrue(EMLocalRequest._Perform("INSERT INTO logs VALUES ('started')"));
        // A failing statement gives false rather than an exception.
        assertFalse(EMLocalRequest._Perform("CREATE TABLE broken ("));
        EMLocalRequest._CreateTable("tags", Row("tag", "TEXT", "color", "TEXT"));

        EMLocalRequest._Close();
        // After _Close the next load still works, so the database is opened again when it is
        // needed.
        assertEquals("started", EMLocalRequest._Load("logs").get(0).get("line"));

        List<String> dropped = new ArrayList<>();
        assertTrue(EMLocalRequest._Clear(dropped));
        // _Clear reports each table it dropped. That includes logs, made through raw SQL, and
        // tags, made through _CreateTable, but not the failed "broken".
        assertEquals(Arrays.asList("logs", "tags"), dropped);
        assertFalse(EMLocalRequest._ExistTable("tags"));
        EMLocalRequest._CreateTable("tags", Row("tag", "TEXT", "color", "TEXT"));
        assertTrue(EMLocalRequest._ExistTable("tags"));

        // A table dropped by raw SQL, outside _Clear, can still be created again by _CreateTable.
        assertTrue(EMLocalRequest._Perform("drop table tags;"));
        EMLocalRequest._CreateTable("tags", Row("tag", "TEXT", "color", "TEXT"));
        assertTrue(EMLocalRequest._ExistTable("tags"));
    }
}
