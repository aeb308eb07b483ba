package au.lorronia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import au.debug.EMDebug;

import com.annimon.stream.Stream;
import com.elevenminds.android_utilities.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The EMLocalRequest class
 * <p/>
 * This is an implementation of the SQLiteOpenHelper that returns List<HashMap<String, Object>> from loading using the SQLite data.
 * The difference is that your SQLite elements are hidden, and you are focused on write SQL statements.
 * <p/>
 *<p>
 *    <strong> Note: </strong>
 *            The database name is taken from the <b>app_name</b> string resource and the version from the
 *            <b>em_version_SQLite</b> integer resource.
 *</p>
 *
 */
public class EMLocalRequest extends SQLiteOpenHelper {
    /**
     * Shared by every caller in the process. _Setup must run first; until then no context is set,
     * BuildDatabase does nothing and the database getters return null.
     */
    private static Context                       __CTX;                                                                    //Application's context.
    private static SQLiteDatabase                __READ_ONLY_DATABASE;                                                     //Internal SQLite database only read.
    private static SQLiteDatabase                __WRITABLE_DATABASE;                                                      //Internal SQLite database only writable.
    private static String                        __DB_NAME;                                                                //Database name.
    private static int                           __VERSION;                                                                //Database version.
    private static List<String>                  allCreatedTables = new ArrayList<>();                                     //List of internal created tables.

    /**
     * Initialize the Local Request.
     * @param context The context, this may be the Application's context or the current context running,
     */
    public static void _Setup(Context context) {
        /** This are the file's name. */
        __DB_NAME = context.getResources().getString(R.string.app_name).toLowerCase().replace(" ", "_");
        // By here the name is the lower-cased app_name with spaces turned to underscores, so "My
        // App" becomes "my_app".
        EMDebug._E(EMLocalRequest.class.getName(), "database name:" + __DB_NAME);
        //Sets the current context
        __CTX = context;
        //Gets the version of database
        __VERSION = context.getResources().getInteger(R.integer.em_version_SQLite);
        EMDebug._E(EMLocalRequest.class.getName(), "version sqlite:" + __VERSION);
        //Build the database.
        BuildDatabase();
    }
    /**
     * Opens both handles lazily, and reopens them after _Close has set them to null. If either
     * handle is null, both are fetched again from a new helper.
     */
    private static void BuildDatabase(){
        if (__READ_ONLY_DATABASE == null || __WRITABLE_DATABASE == null) {
            if (__CTX != null) {
                // onCreate and onUpgrade are empty, so opening the file creates no tables; the
                // schema comes only from _CreateTable and _Perform.
                EMLocalRequest localRequest = new EMLocalRequest(__CTX, __DB_NAME, __VERSION);
                //Builds the read-only database interface.
                __READ_ONLY_DATABASE = localRequest.getReadableDatabase();
                //Builds the writable database interface
                __WRITABLE_DATABASE = localRequest.getWritableDatabase();
            }
        }
    }
    /**
     * Returns null if _Setup has not been called.
     */
    private static SQLiteDatabase GetReadOnlyDB(){
        BuildDatabase();
        return __READ_ONLY_DATABASE;
    }
    private static SQLiteDatabase GetWritableDB(){
        BuildDatabase();
        return __WRITABLE_DATABASE;
    }
    /**
     * Constructor for the local request instance.
     * @param context The systems context, this may be used to retrieve app's resources.
     * @param name The database name. For now it is the same of the application.
     * @param version The database version.
     */
    protected EMLocalRequest(Context context, String name, int version) {
        // A null cursor factory and a null error handler leave the platform defaults in place.
        super(context, name, null, version, null);
    }
    /**
     * Loads a table from the database, using the default settings.
     * @param table The table's name.
     * @param selectParams The select elements.
     * @param whereParams The where elements.
     * @param <T> The kind of result, by default is Object.
     * @return List<HashMap<String, T>> The synced table.
     */
    public static <T> List<HashMap<String, T>> _Load(String table, String[] selectParams, String whereParams){
        // An empty columns string makes selectParams the whole select list.
        return _Load(table, "", selectParams, whereParams);
    }
    /**
     * Loads a table from the database, using the default settings.
     * @param table The table's name.
     * @return List<HashMap<String, Object>> The synced table.
     */
    public static List<HashMap<String, Object>> _Load(String table){
        // With "*" and no select items the query becomes "SELECT * FROM table" with no WHERE
        // clause.
        return _Load(table, "*", new String[]{}, null);
    }
    /**
     * Loads a table from the database, using the default settings.
     * @param table The table's name.
     * @param column The table's column.
     * @return List<HashMap<String, Object>> The synced table.
     */
    public static List<HashMap<String, Object>> _Load(String table, String column){
        return _Load(table, column, new String[]{}, null);
    }
    /**
     * Loads a table from the database, using the default settings.
     * @param table The table's name.
     * @param columns The table's columns.
     * @param selectParams The select elements.
     * @return List<HashMap<String, Object>> The synced table.
     */
    public static List<HashMap<String, Object>> _Load(String table, String columns, String[] selectParams){
        return _Load(table, columns, selectParams, null);
    }
    /**
     * Loads a table from the database, using the default settings.
     * @param table The table's name.
     * @param whereParams The where elements.
     * @return List<HashMap<String, Object>> The synced table.
     */
    public static List<HashMap<String, Object>> _Load(String table, String columns, String whereParams, String[] selectParams){
        // This overload takes the where text before the select items, the reverse of the overload
        // it calls.
        return _Load(table, columns, selectParams, whereParams);
    }
    /**
     * Loads a table from the database, using the default settings.
     * @param table The table's name.
     * @param selectParams The select elements.
     * @param whereParams The where elements.
     * @param <T> The kind of resulting elements.
     * @return List<HashMap<String, T>> the table with key and obj
     */
    public static <T> List<HashMap<String, T>> _Load(String table, String columns, String[] selectParams, String whereParams){
        //Read-only data.
        String query;
        // whereParams must carry its own WHERE keyword. For example, columns "", selectParams
        // {"name"} and "WHERE type='table'" give "SELECT  name FROM sqlite_master WHERE
        // type='table'".
        SQLiteDatabase sqLiteDatabase = GetReadOnlyDB();
        //Building our query.
        query = String.format("SELECT %s %s FROM %s %s", (columns == null? "": columns), TextUtils.join(", ", selectParams), table, (whereParams==null?"":whereParams));

        Cursor cursor = null;
        // Stays null when the query has no rows or throws, so callers get null rather than an
        // empty list.
        List<HashMap<String, T>> result = null;
        HashMap<String, Object> resultData;

        try {
            //If any data exists.
            cursor = sqLiteDatabase.rawQuery(query, null);
            //If any data is on cursor
            if (cursor.moveToFirst()) {
                //Building our list object to return.
                result = new ArrayList<>();
            }else{
                // Closed here when there are no rows; when there are rows, the cursor is closed
                // after the read loop.
                cursor.close();
            }
        }catch (Exception ee){
            ee.printStackTrace();
        }

        if (result != null) {
            // Every value except a blob is read as a String, so numbers come back as text. Rows
            // are keyed by column name, so a repeated column name keeps only its last value.
            int columnCount = cursor.getColumnCount();
            //Populates the content of the database.
            do {
                //Create new instance of data
                resultData = new HashMap<>();
                //Iterating through the columns of this data
                for (byte i = 0; i < columnCount; i++){
                    //Gets the type of value in a certain column
                    int type = cursor.getType(i);
                    //If the data is a binary data
                    if (type == Cursor.FIELD_TYPE_BLOB) {
                        //Adding the blob data
                        resultData.put(cursor.getColumnName(i), cursor.getBlob(i));
                    }else{
                        //By default we will do as string
                        resultData.put(cursor.getColumnName(i), cursor.getString(i));
                    }
                }
                //Adding the collected data to our result collection.
                result.add((HashMap<String, T>) resultData);
            } while (cursor.moveToNext());
            //After complete reading, we must close the cursor instance.
            cursor.close();
        }
        return result;
    }
    /**
     * This will create a table if not exists, using the Java's Collection class.
     * @param table The table's name.
     * @param fields Its columns and types, using column=type.
     */
    public static void _CreateTable(String table, HashMap<String, String> fields){
        // AlreadyCreatedTable records the name on the first call, so later calls for that table in
        // this process do nothing until a DROP TABLE through _Perform or _Clear removes it from
        // the list.
        if (AlreadyCreatedTable(table)) {
            EMDebug._I(EMLocalRequest.class.getName(), "Table already exists");
            return;
        }
        // fields must not be empty, because get() on an empty reduce throws. Column order follows
        // the HashMap's iteration order, for example "id INTEGER,name TEXT".
        String defs = Stream.of(fields.entrySet()).map(entry->entry.getKey() + " " + entry.getValue()).reduce((a, b) -> a + "," + b).get();

        // An existing table is never recreated; only columns it lacks are added.
        if (!ExistsTable(table)) {
            SQLiteDatabase sqLiteDatabase = GetWritableDB();
            String tableQuery = String.format("CREATE TABLE IF NOT EXISTS %s (%s)", table, defs);
            EMDebug._I(EMLocalRequest.class.getName(), tableQuery);
            sqLiteDatabase.execSQL(tableQuery);
        } else {
            AlterColumns(table, defs);
        }
    }
    @Deprecated
    public static void _CreateTable(String table, String[] fields){
        if (AlreadyCreatedTable(table))
            return;

        // Each entry is a full definition such as "id INTEGER".
        String defs = TextUtils.join(", ", fields);

        if (!ExistsTable(table)) {
            SQLiteDatabase sqLiteDatabase = GetWritableDB();
            String tableQuery = String.format("CREATE TABLE IF NOT EXISTS %s (%s)", table, defs);
            sqLiteDatabase.execSQL(tableQuery);
            sqLiteDatabase.compileStatement(tableQuery).close();
        } else {
            AlterColumns(table, defs);
        }
    }
    /**
     * Performs an Action on the SQLite database
     * @param query The query to execute.
     */
    public static boolean _Perform(String query) {
        EMDebug._W(EMLocalRequest.class.getName(), query);
        SQLiteDatabase sqLiteDatabase = GetWritableDB();
        try {
            sqLiteDatabase.execSQL(query);
            // The table name is taken as the last word before any ";", so "drop table if exists
            // items;" removes "items" from the created-table list.
            if (query.trim().toUpperCase().contains("DROP TABLE")) {
                String[] split = query.replace(";", " ").trim().split("\\s+");
                String lastString = split[split.length - 1];
                allCreatedTables.remove(lastString);
            }
            return true;
        }catch (Exception e){
            EMDebug._E(EMLocalRequest.class.getName(), e.getMessage());
            return false;
        }
    }
    /**
     * Insert a Collection of data into a database's table.
     * @param table The table's name.
     * @param data The collection of data.
     * @param <T> The kind of data to store.
     * @return boolean Always true.
     */
    public static <T> boolean _Save(String table, List<HashMap<String, T>> data, String[] targetFields) {
        /** Inserts each element in the data layer into the SQLite database of the application */
        SQLiteDatabase sqLiteDatabase = GetWritableDB();
        // When no target fields are given, all the fields of the first item are used
        if (targetFields == null) {
            // data must not be empty, because data.get(0) throws on an empty list. Both the
            // default fields and the extra fields come from the first item only.
            Set<String> fieldNames = data.get(0).keySet();
            targetFields = fieldNames.toArray(new String[fieldNames.size()]);
        }
        List<String> extraFields = new ArrayList<>(data.get(0).keySet());
        extraFields.removeAll(new ArrayList<>(Arrays.asList(targetFields)));

        for (HashMap<String, T> aData : data) {
            if (extraFields.size() > 0) {
                // Copies the item so that removing extra keys leaves the caller's map unchanged.
                // With no extra fields, the removeAll below changes nothing.
                aData = new HashMap<>(aData);
            }

            aData.keySet().removeAll(extraFields);

            // The insert result is not checked, so the method returns true even when rows fail to
            // insert.
            sqLiteDatabase.insert(table, null, ToContentValues(aData));
        }

        return true;
    }
    /**
     * Copies a row's values into ContentValues for insert and update.
     */
    private static ContentValues ToContentValues(Map<String, ?> row) {
        ContentValues values = new ContentValues();
        for (Map.Entry<String, ?> entry : row.entrySet()) {
            values.putObject(entry.getKey(), entry.getValue());
        }
        return values;
    }
    /**
     * Returns one entry per key in key order; a key missing from the map gives a null entry.
     */
    private static List<Object> ObjectsForKeys(Object[] keys, Map map) {
        List<Object> result = new ArrayList<>();
        for (Object k : keys) {
            result.add(map.get(k));
        }
        return result;
    }
    /**
     * Updates a table of our database with all the data on the local request.
     * @param table The table's name.
     * @param primaryKey The table's primary key.
     * @param data The collection of objects
     * @param targetFields The list of fields to update.
     * @param <T> The kind of data.
     * @return boolean Always true.
     */
    public static <T> boolean _UpdateTable(String table, String primaryKey, List<HashMap<String, T>> data, String[] targetFields) {
        SQLiteDatabase sqLiteDatabase = GetWritableDB();
        // When no target fields are given, all the fields of the first item are used
        String[] fields = targetFields;
        if (fields == null) {
            Set<String> fieldNames = data.get(0).keySet();
            fields = fieldNames.toArray(new String[fieldNames.size()]);
        }

        List<String> extraFields = new ArrayList<>(data.get(0).keySet());
        List<String> targetList = new ArrayList<>(Arrays.asList(fields));

        // The primary key is kept only when explicit fields are given; otherwise it stays only if
        // the first item contains it.
        if (targetFields != null)
            targetList.add(primaryKey);
        extraFields.removeAll(targetList);

        for (HashMap<String, T> aData : data) {

            if (extraFields.size() > 0) {
                aData = new HashMap<>(aData);
            }

            aData.keySet().removeAll(extraFields);

            String key = String.format("%s = ?", primaryKey);
            // A missing key value becomes the string "null" and so matches no row.
            String[] keyArgs = new String[]{String.valueOf(aData.get(primaryKey))};

            // CONFLICT_ABORT makes a constraint violation abort that row's update.
            sqLiteDatabase.updateWithOnConflict(table, ToContentValues(aData), key, keyArgs, SQLiteDatabase.CONFLICT_ABORT);
        }

        return true;
    }

    /**
     * Gets the context instance for this request.
     * @return Context The context instance.
     */
    public static Context _GetContext() {
        return __CTX;
    }

    /**
     * Clear the database, this removes all tables in the database file.
     * @param deletedTables A list to store the deleted tables.
     * @return boolean true when successful, false in case of error.
     */
    public static boolean _Clear(List<String> deletedTables){
        //The result value
        boolean result = true;
        //Finding the list of tables to delete.
        List<HashMap<String, Object>> tables = _Load("sqlite_master", new String[]{"name"}, "WHERE type='table'");
        // Null means either no tables or a failed query; both are reported as failure.
        if (tables == null)
            return false;
        //Iterating all the tables to remove.
        for (HashMap<String, Object> tbl: tables){
            String tname = (String)tbl.get("name");
            // Skips tables whose name contains "android", such as android_metadata, and
            // sqlite_sequence, which SQLite refuses to drop.
            if (tname.contains("android") || tname.equals("sqlite_sequence")) {
                continue;
            }

            //Empties the table before dropping it
            _Perform("DELETE FROM "+ tname);

            String query = "DROP TABLE IF EXISTS "+ tname;
            EMDebug._W(EMLocalRequest.class.getName(), query);
            //Deleting a table
            if (_Perform(query)){
                //Adding a table to the list.
                if (deletedTables != null)
                    deletedTables.add(tname);
                // Keeps the created-table list in step, so _CreateTable builds the table again
                // later.
                allCreatedTables.remove(tname);
            }
            else
                //No table deleteable.
                result = false;
        }
        //The result of this
        return result;
    }
    //PRIVATES
    /**
     * Checks if the table exists.
     * @param tableName the table to look for
     * @return true if exists table with the given table name.
     */
    private static boolean ExistsTable(String tableName){
        Cursor cursor = GetReadOnlyDB().rawQuery(
                "SELECT name FROM sqlite_master WHERE type='table' AND name=?;", new String[]{tableName});
        // Reads the catalogue directly, so this sees tables made outside _CreateTable as well.
        boolean tableExists = cursor.getCount() > 0;

        cursor.close();
        return tableExists;
    }
    private static void AlterColumns(String tableName, String defs) {
        // defs is split on commas; the first word of each part is the column name. For example,
        // "id INTEGER,name TEXT" gives "id" and "name".
        String[] tableDefs = defs.split(",");
        SQLiteDatabase db = GetReadOnlyDB();

        // Each table_info row describes one column, and its "name" field holds the column name.
        Cursor dbCursor = db.rawQuery("PRAGMA table_info(" + tableName + ");", null);

        if (dbCursor == null)
            return;

        List<String> columns = new ArrayList<>();

        while (dbCursor.moveToNext()) {
            columns.add(dbCursor.getString(dbCursor.getColumnIndex("name")));
        }
        dbCursor.close();

        for (int i = 0; i < tableDefs.length; i++) {
            String fieldCol = tableDefs[i].trim().split(" ")[0].trim();
            // Columns are only added, never removed or retyped.
            if (!columns.contains(fieldCol)) {
                String cmd = String.format("ALTER TABLE %s ADD COLUMN %s", tableName, tableDefs[i]);
                db.execSQL(cmd);
            }
        }
    }

    /**
     * Has a side effect: the first check for a table also registers it.
     */
    private static boolean AlreadyCreatedTable(String table) {
        if (allCreatedTables.contains(table)) {
            return true;
        } else {
            allCreatedTables.add(table);
        }
        return false;
    }
    /**
     * Left empty; tables are created on demand through _CreateTable.
     */
    @Override
    public void onCreate(SQLiteDatabase database){

    }

    /**
     * Left empty; a change to em_version_SQLite does not alter existing tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion){

    }

    /**
     * Close the database instances used on the application.
     */
    public static void _Close() {
        //Closing read-only database
        if (__READ_ONLY_DATABASE != null && __READ_ONLY_DATABASE.isOpen()) {
            //Closing the database instance.
            __READ_ONLY_DATABASE.close();
            //Flushing the instance
            __READ_ONLY_DATABASE = null;
        }
        //Closing the writable database
        if (__WRITABLE_DATABASE != null && __WRITABLE_DATABASE.isOpen()) {
            //Closing the writable database interface
            __WRITABLE_DATABASE.close();
            //Flushing the instance
            __WRITABLE_DATABASE = null;
        }
    }

    /**
     * Check for existance of the given table
     *
     * @param tableName the table to look for
     * @return true if the table exists
     */
    public static boolean _ExistTable(String tableName) {
        return ExistsTable(tableName);
    }
}
