/*
 * Keeps one app-wide SQLite database, named after the app and opened lazily, and offers static
 * helpers that create, load, insert, update and clear tables whose rows are held as column-name
 * maps. _Setup must run first. It stores the context, name and version that BuildDatabase uses to
 * open the cached read and write handles, and every helper reopens them on demand after _Close.
 * Tables are built on demand rather than in onCreate, and allCreatedTables remembers for the life
 * of the process which names _CreateTable already handled. _Perform and _Clear remove names from
 * it so a dropped table can be built again. Save and update helpers return the rows that failed,
 * or null when none did.
 */
package au.lorronia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Parcel;
import android.text.TextUtils;

import au.quatetia.EMDebug;

import com.annimon.stream.Stream;
import com.quametro.android_utilities.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Used only through its static members; an instance is created just to open the database file
 * through SQLiteOpenHelper.
 */
public class EMLocalRequest extends SQLiteOpenHelper {


 private static Context __CTX ;
 private static String  __DB_NAME ;
 private static int     __VERSION ;
 private static SQLiteDatabase __READ_ONLY_DATABASE ;
 private static SQLiteDatabase __WRITABLE_DATABASE ;
 /**
  * Names of tables _CreateTable has already handled in this process; shared by every call and held
  * only in memory, so it starts empty after a restart.
  */
 private static List<String> allCreatedTables = new ArrayList() ;



public static void  _Setup( Context ctx )
{
  // Derives the file name from the app name, lowercased with spaces turned to underscores, so "My
  // App" becomes "my_app".
  __DB_NAME = ctx.getResources().getString( R.string.app_name ).toLowerCase().replace( " " , "_" )  ;
  __CTX = ctx ;
  // The version string must hold a plain integer, or parseInt throws and the database is never
  // opened.
  __VERSION = Integer.parseInt( EMGeneralInfo._DATABASE_VERSION )  ;

  BuildDatabase() ;
}

private static void  BuildDatabase()
{
 // Does nothing once both handles exist, so repeated calls reuse them; before _Setup there is no
 // context, the handles stay null and callers get null back.
 if ( __READ_ONLY_DATABASE != null && __WRITABLE_DATABASE != null )
    return ;
 if ( __CTX == null )
    return ;

 EMLocalRequest sqlDB = new EMLocalRequest( __CTX , __DB_NAME , __VERSION );
 __READ_ONLY_DATABASE = sqlDB.getReadableDatabase() ;
 __WRITABLE_DATABASE  = sqlDB.getWritableDatabase()  ;

}

 private static SQLiteDatabase   GetReadOnlyDB( )  {
  BuildDatabase() ;
  return __READ_ONLY_DATABASE ;
 }

 private static SQLiteDatabase   GetWritableDB( ) {
  BuildDatabase() ;
  return __WRITABLE_DATABASE;
 }


protected EMLocalRequest( Context c , String DBName, int version) {
    super(c, DBName, null , version , null );
}

/**
 * Left empty because tables are built on demand by _CreateTable; with onUpgrade empty too, raising
 * the version changes no existing schema.
 */
@Override
public void onCreate(SQLiteDatabase db) {
}

@Override
public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
}


/**
 * Passes an empty select modifier; whereClause must carry its own WHERE keyword, as _Clear shows.
 */
public static <T>  List<HashMap<String,T>> _Load( String sTable , String[] sColumns , String whereClause )
{
    return _Load( sTable , "" , sColumns , whereClause ) ;
}

public static List<HashMap<String,Object>> _Load( String sTable )
{
  // An empty column array joins to nothing, so the query becomes SELECT * FROM sTable.
  return _Load( sTable , "*" , new String[0] , null ) ;
}


public static List<HashMap<String,Object>> _Load( String sTable , String selectValue )
{
  return _Load( sTable , selectValue , new String[0] , null ) ;
}

public static  < T extends Object  > List<HashMap<String,T>>  _Load( String sTable , String selectValue, String[] sColumns )
{
return _Load( sTable , selectValue, sColumns.length==0?new String[0]:sColumns, null);
}

public static <T extends Object  > List<HashMap<String,T>>  _Load( String sTable , String selectValue, String whereClause , String[] sColumns )
{
  return _Load( sTable , selectValue , sColumns.length==0?new String[0]:sColumns , whereClause ) ;
}

/**
 * Builds the query by plain text formatting, so table, columns and where clause must be valid SQL
 * as given. Returns null when the query fails or yields no rows, otherwise one map per row keyed
 * by column name.
 */
public static <T extends Object  > List<HashMap<String,T>>  _Load( String sTable , String selectValue , String[] sColumns , String whereClause )
{
 SQLiteDatabase SQLite = GetReadOnlyDB() ;
 Cursor cursor = null ;
 List<HashMap<String,T>> lsToReturn = null ;
 // For example, selectValue "DISTINCT", columns {"a","b"} and where "WHERE x=1" give "SELECT
 // DISTINCT a, b  FROM t WHERE x=1 "; a null column array selects "*".
 String sQuery = String.format( "SELECT %s %s " , selectValue==null?"":selectValue , (sColumns!=null?TextUtils.join( ", " , sColumns ):"*" )  ) ;
        sQuery += String.format( " FROM %s %s " ,    sTable , (whereClause==null?"":whereClause  ) ) ;
 try {
   cursor = SQLite.rawQuery(    sQuery  , null   );
   // The list is created only when there is a first row, so whether it is null tells the code
   // below if the cursor is still open to read.
   if ( cursor.moveToFirst() )
   {
       lsToReturn = new ArrayList() ;
   } else
        cursor.close();
 } catch(Exception e )
 {
	 // A missing table is an expected case and is logged at debug level; other failures are logged
	 // as errors. Both leave the result null.
	 if ( e.getMessage().contains( "no such table" ) )
	   EMDebug._D( "SQLite -> " + e.getMessage()  );
	 else
	   EMDebug._E( e , "" ) ;
 }
 if ( lsToReturn != null )
 {
   int    numCols = cursor.getColumnCount() ;
   byte   i , pos ;
   HashMap<String,T> hmRow ;
   do {
      pos = 0 ;
      hmRow = new HashMap() ;
	// pos and i advance together, so each column name is paired with the value at the same index.
	// Values come back as strings, except blob columns, which come back as byte arrays.
	for ( i=0;pos<numCols;i++ )
	  hmRow.put(  cursor.getColumnName(pos++) ,(T) (cursor.getType(i)!= Cursor.FIELD_TYPE_BLOB? cursor.getString(i) :cursor.getBlob(i)) );
    lsToReturn.add( hmRow )  ;
    }while( cursor.moveToNext()  ) ;
   cursor.close();
 }
 return lsToReturn ;
}

/**
 * columns maps each column name to its SQL type, such as {"id":"INTEGER"}. After the first call
 * for a name in this process, later calls return at once, so columns added to the map later are
 * applied only after a restart or a drop.
 */
public static void   _CreateTable( String  sTable , HashMap<String,String> columns ) {

    if (AlreadyCreatedTable(sTable) )
        return ;

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N )
        EMDebug._W("Using legacy stream:'com.annimon:stream'");

   // Joins entries as "name type" with commas, such as "id INTEGER,name TEXT", in HashMap order.
   // The map must not be empty, since reduce then has no value to get.
   String columnsToUse = Stream.of( columns.entrySet() )
           .map( entry -> entry.getKey()+" "+entry.getValue() )
           .reduce(( u, v) -> u+","+v ).get() ;

      // An existing table keeps its data; only the columns it lacks are appended through
      // AlterColumns.
      if ( !ExistsTable( sTable  ) )
      {
	   SQLiteDatabase writeableDB = GetWritableDB( ) ;
	    String sCreateRun = String.format( "CREATE TABLE IF NOT EXISTS %s (%s)" , sTable  , columnsToUse )    ;
	    try {
            writeableDB.execSQL( sCreateRun ) ;
        } catch(SQLException e )
        {
            EMDebug._E( e , sCreateRun ) ;
        }
     }else
	 AlterColumns( sTable , columnsToUse ) ;
}

/**
 * @deprecated Utilizar _CreateTable( String  sTable , HashMap<String,String> columns )
 */
@Deprecated
public static void   _CreateTable( String  sTable , String[] columns )
{

  if ( AlreadyCreatedTable(sTable)  )
       return ;

  // Each array element must be a full "name type" definition.
  String columnsToUse = TextUtils.join( ", " , columns ) ;

  if ( !ExistsTable( sTable  ) )
  {
    SQLiteDatabase writeableDB = GetWritableDB( ) ;
    String sCreateRun = String.format( "CREATE TABLE IF NOT EXISTS %s (%s)" , sTable  , columnsToUse )    ;
    writeableDB.execSQL( sCreateRun ) ;
    writeableDB.compileStatement( sCreateRun ).close() ;
  }else

    AlterColumns( sTable , columnsToUse ) ;

}



/**
 * Runs any SQL on the write handle and returns false instead of throwing when it fails.
 */
public static boolean   _Perform( String query )
 {
	SQLiteDatabase writeableDB = GetWritableDB( );
	try {
     writeableDB.execSQL( query  ) ;
	  // For a DROP TABLE the last word is taken as the table name, so "DROP TABLE IF EXISTS
	  // orders" frees "orders" and _CreateTable will build it again.
	  if ( query.trim().contains( "DROP TABLE" ) )
	  {
		 String table[] = query.trim().split( " " )    ;
		   allCreatedTables.remove(table[ table.length-1 ]) ;
	  }
      return true ;  
   }catch(Exception e )
   {
     EMDebug._W( e.getMessage() + "=> " + query )  ;
     return  false ;
   }
 }


/**
 * @deprecated Utilizar _SaveV2
 */
@Deprecated
public static < T extends Object  > boolean _Save( String sTable , List<HashMap<String,T>> lsDetails , String[] sColumns )
{
	 // True only when SaveV2 reports no failed rows.
	 return  SaveV2( sTable , lsDetails , sColumns ) == null ;
}

/**
 * Inserta las filas en la tabla.
 *
 * @param sTable
 * @param lsRows
 * @param sColumns , null para todas
 * @return filas sin guardar, o null si se guardaron todas
 */
public static <T extends Object  > List<Map< String , T  >>  _SaveV2( String sTable , List<? extends Map< String , T >> lsRows, String[] sColumns ) {
     return SaveV3( sTable , lsRows , sColumns  );
}

@Deprecated
public static <T extends Object  > List<HashMap<String , T  >>  _UpdateAndSave( String sTable , String sColumnKeyName , List<HashMap<String , T>> lsRows, String[] sColumns ) {
  // Rows whose update touched nothing are retried as inserts; the result holds the rows neither
  // step stored, or null.
  List<HashMap<String , T>> error = Update( sTable , sColumnKeyName , lsRows, sColumns );
   if (error != null) {
       EMDebug._D("registros sin actualizar: " + error.size());
       error = SaveV2(sTable, error, sColumns);
   }
   return error ;
}

public static <T extends Object  > List<Map< String , T  >>  _UpdateAndSaveV2( String sTable , String sColumnKeyName , List<? extends Map< String , T >> lsRows, String[] sColumns ) {
    // The early return matters because UpdateV3 reads the first row to pick its columns.
    if (lsRows == null || lsRows.size() == 0)
        return null;
    List<Map< String , T>> error = UpdateV3( sTable , sColumnKeyName , lsRows, sColumns );
    if (error != null) {
        EMDebug._D("registros sin actualizar: " + error.size());
        error = SaveV3(sTable, error, sColumns);
    }
    return error ;
}

/**
 * Collects the row's values in the order of keys, with null for any key the row lacks.
 */
private static List<Object> ObjectsForKeys( Object[] keys, Map row  ) {
    List obj = new ArrayList( );
    for (Object key : keys) {
           obj.add(row.get(key));
    }
    return obj;
}

@Deprecated
public static < T extends Object > boolean  _UpdateTable( String sTable , String sColumnKeyName , List<HashMap<String,T>> lsRows, String[] sColumns  )
{
  SQLiteDatabase SQLite = GetWritableDB( );
  // With null columns, every key of the first row is written. With explicit columns, the key
  // column is kept as well. Only the first row's keys decide what is removed, so keys found only
  // in later rows pass through.
  String[]     columnsToUse = sColumns ;
  if ( columnsToUse == null ) {
      Set<String> keys = lsRows.get(0).keySet();
      columnsToUse = keys.toArray(new String[keys.size()]);
  }
  List keysToRemove = new ArrayList<>(  lsRows.get(0).keySet() )  ;
  List keysToKeep =  new ArrayList<>(  Arrays.asList( columnsToUse )  ) ;
   if ( sColumns != null )
     keysToKeep.add( sColumnKeyName ) ;
   keysToRemove.removeAll( keysToKeep ) ;
  for ( HashMap row : lsRows )
  {
    // Rows are copied before keys are removed, so the caller's maps stay unchanged.
    if ( keysToRemove.size() > 0 )
       row = new HashMap(row) ;
    row.keySet().removeAll( keysToRemove ) ;
	
	String sChoise = String.format( "%s = ?" , sColumnKeyName ) ;
	// The key value is matched as text, so id 7 gives "id = ?" with the argument "7".
	String[] choiseArgs = { String.valueOf( row.get( sColumnKeyName) ) } ;
	
	ContentValues cv = RowToContentValues(row);
    try {
          SQLite.updateWithOnConflict( sTable, cv , sChoise , choiseArgs , SQLiteDatabase.CONFLICT_ABORT );
    }catch( Exception e  )
    {
     e.printStackTrace() ;
     // Stops at the first failing row; rows already updated stay updated, since no transaction
     // wraps the loop.
     return false ;
    }
  }
  return true ;
}

public static Context  _GetContext( )
{
  return __CTX ;
}


/*
 * @param clearedTables recibe los nombres de las tablas eliminadas, puede ser null
 */
public static boolean  _Clear( final List<String> clearedTables )
{
  // The where clause includes WHERE because _Load appends it exactly as given.
  List<HashMap<String,String>>  tables = _Load( "sqlite_master" , new String[]{ "name" }   , "WHERE type='table'"  ) ;
                                     
 // Null covers both a failed query and a database that lists no tables.
 if ( tables == null )
   return false  ;

 boolean tablesDeleted = true ;
 
  for ( HashMap<String,String> table : tables )
  {
   String tableName = table.get( "name" ) ;
   // Skips SQLite and Android bookkeeping tables, such as sqlite_sequence and names containing
   // "android".
   if ( tableName.contains( "android") || tableName.equals( "sqlite_sequence" )) 
      continue ; 
    // Rows are deleted first; that result is ignored, and only the drop decides success.
    _Perform( "DELETE FROM " + tableName  ) ;  
    String sqlDrop = "DROP TABLE IF EXISTS " + tableName       ;
    EMDebug._D( sqlDrop ) ;
    boolean tableDeleted = _Perform( sqlDrop ) ;
    if ( tableDeleted )
    {
     if ( clearedTables != null )
		 clearedTables.add( tableName  )  ;
     allCreatedTables.remove(tableName )  ;
    }
	// A single failed drop makes the overall result false, but the loop still tries the remaining
	// tables.
	tablesDeleted&= tableDeleted ;
  }
  return tablesDeleted  ;
}

private static boolean ExistsTable( final String tableName  )
{
  SQLiteDatabase readableDB = GetReadOnlyDB( ) ;
  // The name is passed as a bound argument, so any string is compared literally.
  Cursor c = readableDB.rawQuery( "SELECT name FROM sqlite_master WHERE type='table' AND name=?;", new String[]{ tableName });
  boolean exists = c.getCount() > 0  ;
  c.close();
  return exists ;
}

private static void  AlterColumns( final String sTable , final String Columns )
{
  // Columns is a comma-separated list of "name type" definitions; the first word of each is taken
  // as its name.
  String[] columnsToAdd = Columns.split( "," ) ;
  SQLiteDatabase readableDB   = GetReadOnlyDB( ) ;
  // table_info returns one row per existing column, read here through its name field.
  Cursor c = readableDB.rawQuery( "PRAGMA table_info(" + sTable + ");", null) ;
  if ( c == null )
      return ;
  List<String> oldColumns = new ArrayList() ;
   while( c.moveToNext() )
   {
    oldColumns.add(c.getString(c.getColumnIndex("name")) );  
   }
   c.close();
  for ( int k = 0; k < columnsToAdd.length ;k++ )
  {
   // For example, " price REAL" yields "price"; a column the table lacks is added with its full
   // definition.
   String column =  columnsToAdd[k].trim().split( " " )[0].trim() ;
   if ( !oldColumns.contains( column  ) )
       readableDB.execSQL( String.format( "ALTER TABLE %s ADD COLUMN %s" , sTable , columnsToAdd[k] ) );
  }
}


/**
 * Tests and records in one step. The first call for a name returns false and registers it, and
 * every later call returns true until the name is removed.
 */
private static boolean  AlreadyCreatedTable( final String tableName )
{
 if ( allCreatedTables.contains( tableName  ) )
    return true ;
 allCreatedTables.add( tableName  );
return false ;
}



public static void _Close() {

  // Both handles are set to null so the next helper call reopens the database through
  // BuildDatabase with the stored context.
  if (  __READ_ONLY_DATABASE != null  && __READ_ONLY_DATABASE.isOpen() ) {
      __READ_ONLY_DATABASE.close();
      __READ_ONLY_DATABASE = null  ;
  }
  if ( __WRITABLE_DATABASE != null && __WRITABLE_DATABASE.isOpen())
  {
   __WRITABLE_DATABASE.close();   
   __WRITABLE_DATABASE = null ;
  }

}

public static boolean _ExistTable( String sTableName ) {
 return ExistsTable( sTableName ) ;
}


/**
 * Stops at the first insert that throws one of the caught exceptions and returns false; rows
 * inserted before it stay.
 */
private static < T extends Object > boolean Save( String sTable, List<HashMap<String,T>> lsDetails, String[] sColumns  ) {

  SQLiteDatabase writeableDB  = GetWritableDB( );
  String[] columnsToUse = sColumns ;
  if ( columnsToUse == null ) {
     Set<String> keys = lsDetails.get(0).keySet();
        columnsToUse = keys.toArray(new String[keys.size()]);
  }
  List keysToRemove = new ArrayList(  lsDetails.get(0).keySet() )  ;
  keysToRemove.removeAll( new ArrayList<>(  Arrays.asList( columnsToUse )  ) ) ;
  for (HashMap detail : lsDetails) {
         if ( keysToRemove.size() > 0 )
         detail  = new HashMap(detail) ;
        detail.keySet().removeAll( keysToRemove );

          Parcel p = Parcel.obtain();
                  p.writeMap( detail );
                  p.setDataPosition(0);
		 ContentValues args = ContentValues.CREATOR.createFromParcel(p);
	   try {
	        writeableDB.insert( sTable, null, args );
	   }catch( SQLiteException | IllegalStateException | NullPointerException  e)
	   {
	     e.printStackTrace() ;
	     return false ;
	   }
  }
  return true;
}


private static <T extends Object> List<HashMap<String , T>> Update(  String sTable, String sColumnName , List<HashMap<String,T  >> lsDetails , String[] sColumns  ) {
    SQLiteDatabase writeableDB  = GetWritableDB( );
    String  sChoise ;
    String[] columnsToUse = sColumns ;
    if ( columnsToUse == null ) {
        Set<String> keys = lsDetails.get(0).keySet();
        columnsToUse = keys.toArray(new String[keys.size()]);
    }
    List<String> keysToRemove = new ArrayList<>(  lsDetails.get(0).keySet() )  ;
    List keysToKeep = new ArrayList<>(  Arrays.asList( columnsToUse )  ) ;
    if ( sColumns != null )
        keysToKeep.add( sColumnName ) ;

    keysToRemove.removeAll( keysToKeep ) ;
    List<HashMap<String , T  >> failToSave = new ArrayList<>();
    for (HashMap<String , T  > detail : lsDetails) {
        HashMap<String , T  > row = detail;
        if (keysToRemove.size() > 0)
            row = new HashMap(detail);
        row.keySet().removeAll(keysToRemove);
        sChoise = String.format("%s = ?", sColumnName);
        String[] choiseArgs = { String.valueOf(row.get(sColumnName)) };
        ContentValues args = RowToContentValues(row);
        // The update returns the number of affected rows. Zero means no row held that key value,
        // and the original unfiltered row is reported as failed. Exceptions are not caught here.
        long rowId = writeableDB.updateWithOnConflict(sTable, args, sChoise, choiseArgs, SQLiteDatabase.CONFLICT_ABORT);
        if (rowId <= 0  )
            failToSave.add(detail);
    }
   return  failToSave.size() == 0 ? null : failToSave  ;
}

 
public static <T extends Object> List<Map<String , T>> _Update(  String sTable, String sColumnName , List<HashMap<String,T  >> lsDetails , String[] sColumns  ) {
    return UpdateV3( sTable , sColumnName , lsDetails , sColumns ) ;
}

   private static < T extends Object > List<HashMap<String , T>> SaveV2( String sTable, List<  HashMap<String ,T  >> lsDetails , String[] sColumns  ) {

    SQLiteDatabase writeableDB  = GetWritableDB( );
    String[]  columnsToUse = sColumns ;
    if ( columnsToUse == null ) {
        Set<String> keys = lsDetails.get(0).keySet();
            columnsToUse = keys.toArray(new String[keys.size()]);
      }
    List keysToRemove = new ArrayList(  lsDetails.get(0).keySet() )  ;
    keysToRemove.removeAll( new ArrayList<>(  Arrays.asList( columnsToUse )  ) ) ;
    List<HashMap<String , T  >> failToSave = new ArrayList<>();

    for (HashMap<String , T > detail : lsDetails) {
        HashMap<String , T > row = detail;
        if (keysToRemove.size() > 0)
            row = new HashMap(detail);
        row.keySet().removeAll(keysToRemove);
        ContentValues args = RowToContentValues(row);
        try {
            // insertOrThrow raises SQLException for a rejected row. Each failure is caught, the
            // original row is kept for a retry, and the loop goes on.
            writeableDB.insertOrThrow(sTable, null, args );
        } catch (SQLException e) {
            e.printStackTrace();
            failToSave.add(detail);
        }
    }
    if ( failToSave.size() > 0 )
          EMDebug._D( "registros sin guardar: " + failToSave.size() )                 ;
    return failToSave.size() == 0 ? null : failToSave  ;
}


public static <T extends Object> List<Map<String, T>> SaveV3( String sTable, List<? extends Map<String , T>> lsDetails , String[] colToUse ) {
       // An empty list returns null, meaning nothing is left unsaved; the first row is read only
       // after this check.
       if (lsDetails.size() == 0 )
            return null;
       SQLiteDatabase writeableDB  = GetWritableDB( );
       if ( colToUse == null ) {
            Set<String> keys = lsDetails.get(0).keySet();
            colToUse = keys.toArray(new String[keys.size()]);
            }
       // Keys of the first row that are not in colToUse are left out of every row while its values
       // are built.
       List filterColumns = new ArrayList( lsDetails.get(0).keySet() ) ;
             filterColumns.removeAll( new ArrayList<>( Arrays.asList( colToUse ) )  ) ;
              List<Map<String , T  >> failToSave = new ArrayList<>();
              for ( Map< String , T > row : lsDetails ) {
                try {
                    // BuildRowToSave may throw UnsupportedOperationException, which is not an
                    // SQLException, so it ends the whole call instead of marking the row as
                    // failed.
                    ContentValues dataToSave =  BuildRowToSave( row.entrySet()  , filterColumns ) ;
                    writeableDB.insertOrThrow( sTable, null, dataToSave );
                } catch (SQLException e) {
                    e.printStackTrace() ;
                    failToSave.add(row);
                }
            }
           if ( failToSave.size() > 0 )
             EMDebug._D( "registros sin guardar: " + failToSave.size() )                  ;
    return failToSave.size() == 0 ? null : failToSave  ;
}

/**
 *
 * @param sTable , Tabla a usar
 * @param sColumnName, Clave para el where
 * @param lsRows, Datos
 * @param colToUse  , Columnas to use
 * @return  Datos sin actualizar
 */

public static <T extends Object> List<Map<String, T>> UpdateV3(String sTable, String sColumnName, List<? extends Map<String , T>> lsRows, String[] colToUse) {

    // lsRows must not be empty, since the first row picks the columns; _UpdateAndSaveV2 checks
    // this first.
    SQLiteDatabase writeableDB  = GetWritableDB( );
    if ( colToUse == null ) {
        Set<String> keys = lsRows.get(0).keySet();
        colToUse = keys.toArray(new String[ keys.size() ]);
    }
    List keysToRemove = new ArrayList<>(  lsRows.get(0).keySet() )  ;
    keysToRemove.removeAll( new ArrayList<>(   Arrays.asList( colToUse )  )  ) ;
     List<Map<String , T>> failToSave = new ArrayList<>();
                for ( final Map< String,T > row : lsRows ) {
                       String sChoise = String.format("%s = ?", sColumnName );
                       // String.valueOf turns a missing key value into the text "null", which
                       // becomes the match argument.
                       String[] choiseArgs = { String.valueOf( row.get(sColumnName) ) };
                       ContentValues contentValues  = BuildRowToSave( row.entrySet( ) , keysToRemove    ) ;
                       // Zero affected rows marks the row as failed. The key column stays among
                       // the updated values unless colToUse leaves it out.
                       long rowID  =  writeableDB.updateWithOnConflict(sTable, contentValues , sChoise , choiseArgs, SQLiteDatabase.CONFLICT_ABORT );
                       if (rowID <= 0 )
                            failToSave.add(row);
                   }
                  return  failToSave.size() == 0 ? null : failToSave  ;
      }

/**
 * Copies a row into ContentValues with each value's own type. ContentValues no longer reads the
 * layout Parcel.writeMap writes, so the map can't be turned into it through a Parcel.
 */
private static ContentValues RowToContentValues( Map<String, ?> row ) {
    ContentValues values = new ContentValues();
    for ( Map.Entry<String, ?> column : row.entrySet() ) {
        // Null becomes an SQL NULL, and Float and Double go in as double. Other Numbers go in as
        // long, so Integer 5 is stored as 5L, and any other object is stored as its toString text.
        Object value = column.getValue();
        if ( value == null ) values.putNull( column.getKey() );
        else if ( value instanceof byte[] ) values.put( column.getKey(), (byte[]) value );
        else if ( value instanceof Boolean ) values.put( column.getKey(), (Boolean) value );
        else if ( value instanceof Float || value instanceof Double ) values.put( column.getKey(), ((Number) value).doubleValue() );
        else if ( value instanceof Number ) values.put( column.getKey(), ((Number) value).longValue() );
        else values.put( column.getKey(), value.toString() );
    }
    return values;
}

/**
 * Builds insert or update values from the entries not listed in filterColumns. Strings, byte
 * arrays and Booleans keep their type, while Double and Integer are stored as text, so 3.5 becomes
 * "3.5". Null values are left out entirely, so the column gets its default on insert or stays
 * unchanged on update. Any other type, such as Long or Float, throws
 * UnsupportedOperationException.
 */
private static <T extends Object> ContentValues BuildRowToSave( Set<Map.Entry<String,T>> lsDetails , List<String>filterColumns ) throws UnsupportedOperationException {
    ContentValues allValues = new ContentValues();
    for ( Map.Entry<String , T > colum : lsDetails ) {
            Object valueToSet = colum.getValue();
      if ( !filterColumns.contains( colum.getKey() ) ) {
         if (valueToSet instanceof String) {
            allValues.put( colum.getKey(), (String) valueToSet );
        } else if (valueToSet instanceof Double) {
            allValues.put( colum.getKey(), String.valueOf(valueToSet) );
        }else if (valueToSet instanceof Integer) {
            allValues.put( colum.getKey(), String.valueOf(valueToSet)  );
        } else if (valueToSet instanceof byte[]) {
            allValues.put( colum.getKey(), (byte[]) valueToSet);
        } else if (valueToSet instanceof Boolean) {
            allValues.put( colum.getKey(), (Boolean) valueToSet);
        } else if ( valueToSet != null )
            throw new UnsupportedOperationException( "Key type not supported" );
      }
    }
    return allValues;
}

}
