/*
 * Tests the SQLite helpers of EMLocalRequest. setUp creates a Pedido table with Id, Nombre and
 * Total, and row builds a map from alternating key and value arguments. The tests save, load,
 * update, delete, close and clear rows, then check that existing tables gain missing columns and
 * that the deprecated save and update forms still work. names reads Nombre ordered by Id and joins
 * the values with spaces, which gives a compact picture of the table.
 */
package au.lorronia;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testing.FreshProcess;

@RunWith(RobolectricTestRunner.class)
public class EMLocalRequestTest {

    @Before
    public void setUp() {
        FreshProcess.start();
        HashMap<String, String> columns = new HashMap<>();
        columns.put("Id", "INTEGER PRIMARY KEY");
        columns.put("Nombre", "TEXT");
        columns.put("Total", "REAL");
        EMLocalRequest._CreateTable("Pedido", columns);
    }

    static HashMap<String, Object> row(Object... pairs) {
        HashMap<String, Object> map = new HashMap<>();
        // Arguments alternate key and value; an odd count makes pairs[i + 1] go out of bounds.
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    @Test
    public void savesLoadsUpdatesAndClearsRows() {
        // With a column list, only the listed columns are saved, so "Extra" is dropped instead of
        // failing the insert; a null result means success.
        assertNull(EMLocalRequest.SaveV3("Pedido", Arrays.asList(row("Id", 1, "Nombre", "uno", "Total", 1.5, "Extra", "x"),
                row("Id", 2, "Nombre", "dos")), new String[]{"Id", "Nombre", "Total"}));
        assertNull(EMLocalRequest._SaveV2("Pedido", List.of(row("Id", 3, "Nombre", "tres")), null));
        // Saving Id 3 a second time returns something non-null, because the primary key already
        // exists.
        assertNotNull(EMLocalRequest.SaveV3("Pedido", List.of(row("Id", 3, "Nombre", "otra vez")), null));

        assertEquals(3, EMLocalRequest._Load("Pedido").size());
        // Loaded values come back as strings: Id 1 becomes "1" and Total 1.5 becomes "1.5".
        assertEquals(row("Id", "1", "Nombre", "uno", "Total", "1.5"), EMLocalRequest._Load("Pedido", "*", new String[]{}, "WHERE Id = 1").get(0));
        // In this overload the second argument is the select expression, so COUNT(*) AS n gives a
        // single row with n = "3".
        assertEquals(List.of(row("n", "3")), EMLocalRequest._Load("Pedido", "COUNT(*) AS n", new String[]{}));
        assertEquals(List.of(row("Nombre", "dos")), EMLocalRequest._Load("Pedido", new String[]{"Nombre"}, "WHERE Id = 2"));
        // The second argument here is a modifier placed before the column list, DISTINCT in this
        // case.
        assertEquals(List.of(row("Nombre", "tres")), EMLocalRequest._Load("Pedido", "DISTINCT", "WHERE Id > 2", new String[]{"Nombre"}));
        // A query with no matching rows gives null, not an empty list.
        assertNull(EMLocalRequest._Load("Pedido", "*", new String[]{}, "WHERE Id = 99"));
        assertEquals(3, EMLocalRequest._Load("Pedido", "*").size());

        assertNull(EMLocalRequest.UpdateV3("Pedido", "Id", List.of(row("Id", 2, "Nombre", "DOS")), null));
        // Id 9 does not exist, so the update returns a one-element list holding the row it could
        // not update.
        assertEquals(1, EMLocalRequest.UpdateV3("Pedido", "Id", List.of(row("Id", 9, "Nombre", "x")), null).size());
        // The existing Id 1 is updated and the absent Id 4 is inserted; an empty list also returns
        // null.
        assertNull(EMLocalRequest._UpdateAndSaveV2("Pedido", "Id", Arrays.asList(row("Id", 1, "Nombre", "UNO"), row("Id", 4, "Nombre", "cuatro")), null));
        assertNull(EMLocalRequest._UpdateAndSaveV2("Pedido", "Id", new ArrayList<Map<String, Object>>(), null));
        assertEquals("UNO DOS tres cuatro", names());

        assertTrue(EMLocalRequest._Perform("DELETE FROM Pedido WHERE Id > 2"));
        // An SQL error, here a missing table, gives false instead of an exception.
        assertFalse(EMLocalRequest._Perform("DELETE FROM NoExiste"));
        assertEquals("UNO DOS", names());

        EMLocalRequest._Close();
        // After _Close, the next load still works, so the database is opened again on use.
        assertEquals("UNO DOS", names());

        List<String> cleared = new ArrayList<>();
        assertTrue(EMLocalRequest._Clear(cleared));
        // _Clear drops every table and reports the names in the list, which shows that a LogInfo
        // table exists beside Pedido.
        assertEquals(List.of("LogInfo", "Pedido"), cleared);
        assertFalse(EMLocalRequest._ExistTable("Pedido"));
        // Calling setUp again recreates Pedido, which proves that _CreateTable works after a
        // clear.
        setUp();
        assertTrue(EMLocalRequest._ExistTable("Pedido"));
    }

    private static String names() {
        StringBuilder names = new StringBuilder();
        for (HashMap<String, Object> r : EMLocalRequest._Load("Pedido", "*", new String[]{}, "ORDER BY Id"))
            names.append(names.length() > 0 ? " " : "").append(r.get("Nombre"));
        return names.toString();
    }

    @Test
    public void anExistingTableGetsTheColumnsItLacks() {
        EMLocalRequest._Perform("CREATE TABLE Cliente (Id INTEGER)");
        HashMap<String, String> columns = new HashMap<>();
        columns.put("Id", "INTEGER");
        columns.put("Correo", "TEXT");
        // Cliente exists with only Id; the map form adds the missing Correo column, and the
        // String[] form below adds b to Legado.
        EMLocalRequest._CreateTable("Cliente", columns);
        EMLocalRequest._Perform("CREATE TABLE Legado (a TEXT)");
        EMLocalRequest._CreateTable("Legado", new String[]{"a TEXT", "b TEXT"});

        // These saves succeed only because the columns added above now exist.
        assertNull(EMLocalRequest.SaveV3("Cliente", List.of(row("Id", 1, "Correo", "a@b.c")), null));
        assertNull(EMLocalRequest.SaveV3("Legado", List.of(row("a", "1", "b", "2")), null));
    }

    @Test
    public void deprecatedFormsStillSaveAndUpdate() {
        // The deprecated forms take Ids as strings and report success in different ways: _Save and
        // _UpdateTable return true, while _UpdateAndSave and _Update return null.
        EMLocalRequest._CreateTable("Nota", new String[]{"Id INTEGER PRIMARY KEY", "Texto TEXT"});
        List<HashMap<String, Object>> rows = new ArrayList<>(List.of(row("Id", "1", "Texto", "a"), row("Id", "2", "Texto", "b")));
        assertTrue(EMLocalRequest._Save("Nota", rows, null));
        assertTrue(EMLocalRequest._UpdateTable("Nota", "Id", List.of(row("Id", "1", "Texto", "A")), null));
        // Id 2 is updated and Id 3 is inserted; the next call then changes Id 3 to "c".
        assertNull(EMLocalRequest._UpdateAndSave("Nota", "Id", List.of(row("Id", "2", "Texto", "B"), row("Id", "3", "Texto", "C")), null));
        assertNull(EMLocalRequest._Update("Nota", "Id", List.of(row("Id", "3", "Texto", "c")), null));

        assertEquals(List.of(row("Texto", "A"), row("Texto", "B"), row("Texto", "c")),
                EMLocalRequest._Load("Nota", new String[]{"Texto"}, "ORDER BY Id"));
    }
}
