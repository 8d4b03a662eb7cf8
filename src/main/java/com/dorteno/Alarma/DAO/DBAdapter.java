/*
 * Stores alarms and stop words in a local SQLite database and turns alarm rows back into Alarm
 * objects. The public static methods take an adapter and either delegate to a private instance
 * method or query its handle directly. Each of them opens the database, runs one statement or
 * query and closes it again. The private DBHelper creates both tables on first use, seeds one
 * default stop word, and drops and rebuilds everything on a version change. Weekdays are stored as
 * seven boolean columns and read back into a list indexed by Calendar day constants, with slot 0
 * marking an alarm that has no day selected.
 */
package com.dorteno.Alarma.DAO;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dorteno.Alarma.AlarmSetup.Alarm;
import com.dorteno.Alarma.Utils.Constants;

import java.util.ArrayList;
import java.util.Calendar;

/** Persistence layer type object */
public class DBAdapter {
	
	/**
	 * Raising this number makes DBHelper.onUpgrade drop and recreate both tables, so all stored
	 * rows are lost.
	 */
	private static final int VERSION = 1;
	private static final String DB_NAME = "alarms.db";
	/**
	 * Table names are also concatenated into the CREATE, DROP and INSERT statements, so they must
	 * stay valid SQL identifiers.
	 */
	public static final String DB_TABLE_ALARMS = "alarms";
	public static final String DB_TABLE_STOP_WORDS = "stop_words";
	
	// Context en el que se usará la base de datos
	private static Context context;
		
	/**
	 * Set by open and released by close; every query helper reads it, so it is only usable between
	 * those two calls.
	 */
	private SQLiteDatabase db;	
	private DBHelper dbHelper;
	
	/**
	 * Each new adapter overwrites the shared static context.
	 */
	public DBAdapter(Context _context){
		context = _context;
		dbHelper = new DBHelper(_context, DB_NAME, null, VERSION);
	}
	
	/**
	 * If a writable handle can't be obtained, a readable one is used instead, and writes through
	 * it may then fail. Returns this so a call can be chained.
	 */
	public DBAdapter open() throws SQLException{
		try{
			db = dbHelper.getWritableDatabase();
		}catch(SQLiteException ex){
			db = dbHelper.getReadableDatabase();
		}
		return this;
	}
	
	/**
	 * Closes only the handle; the helper stays, so the same adapter can be opened again.
	 */
	public void close(){
		db.close();
	}
		
	/** Inserta una alarma y devuelve su id */
	private int insertAlarmDAO(DBAdapter dba, Alarm myAlarm){
		// Every column except id is filled from the alarm, and nullable columns get an explicit
		// null. Weekdays are read by Calendar constants, so the alarm's list must reach at least
		// index SATURDAY (7).
		ContentValues cv = new ContentValues();
		
		cv.put("alarmName", myAlarm.getAlarmName());
		cv.put("time", myAlarm.getTime().getTime());
		cv.put("sunday", myAlarm.getWeekdays().get(Calendar.SUNDAY));
		cv.put("monday", myAlarm.getWeekdays().get(Calendar.MONDAY));
		cv.put("tuesday", myAlarm.getWeekdays().get(Calendar.TUESDAY));
		cv.put("wednesday", myAlarm.getWeekdays().get(Calendar.WEDNESDAY));
		cv.put("thursday", myAlarm.getWeekdays().get(Calendar.THURSDAY));
		cv.put("friday", myAlarm.getWeekdays().get(Calendar.FRIDAY));
		cv.put("saturday", myAlarm.getWeekdays().get(Calendar.SATURDAY));
		
		if(myAlarm.getExtraTime() != null)
			cv.put("extraTime", myAlarm.getExtraTime().getTime());
		else
			cv.putNull("extraTime");
			
		cv.put("extraday", myAlarm.getExtraDay());
		cv.put("useVoiceRecognition", myAlarm.isUseVoiceRecognition());
		cv.put("vibrator", myAlarm.isVibrator());
		cv.put("readCalendarEvents", myAlarm.isReadCalendarEvents());
		cv.put("playSong", myAlarm.isPlaySong());
		
		if(myAlarm.getSong() != null)
			cv.put("song", myAlarm.getSong());
		else
			cv.putNull("song");
		
		if(myAlarm.getSongURI() != null)
			cv.put("songURI", myAlarm.getSongURI());
		else
			cv.putNull("songURI");
		
		cv.put("onOff", myAlarm.isOnOff());
		
		// In every caller, dba is this same object, so dba.open sets the db field used below.
		dba.open();
		
		// Insertando
		long rowid = db.insert(DB_TABLE_ALARMS, null, cv);
		// Because id is an INTEGER PRIMARY KEY it aliases rowid, so the lookup returns the new
		// alarm's id. If the insert failed, rowid is -1, no row matches and 0 is returned.
		Cursor c = db.query(DB_TABLE_ALARMS, new String[]{"id"}, "rowid = "+rowid, null, null, null, null);
		int id = 0;
		if(c.moveToNext()){
			id = c.getInt( c.getColumnIndex("id") );
		}
		c.close();
		
		dba.close();
		
		return id;
	}
	
	/** Modifica una alarma (busca por id) */
	private void updateAlarmDAO(DBAdapter dba, Alarm myAlarm){
		// Builds the same column set as insertAlarmDAO; a new column must be added in both places.
		ContentValues cv = new ContentValues();
		
		cv.put("alarmName", myAlarm.getAlarmName());
		cv.put("time", myAlarm.getTime().getTime());
		cv.put("sunday", myAlarm.getWeekdays().get(Calendar.SUNDAY));
		cv.put("monday", myAlarm.getWeekdays().get(Calendar.MONDAY));
		cv.put("tuesday", myAlarm.getWeekdays().get(Calendar.TUESDAY));
		cv.put("wednesday", myAlarm.getWeekdays().get(Calendar.WEDNESDAY));
		cv.put("thursday", myAlarm.getWeekdays().get(Calendar.THURSDAY));
		cv.put("friday", myAlarm.getWeekdays().get(Calendar.FRIDAY));
		cv.put("saturday", myAlarm.getWeekdays().get(Calendar.SATURDAY));
		
		if(myAlarm.getExtraTime() != null)
			cv.put("extraTime", myAlarm.getExtraTime().getTime());
		else
			cv.putNull("extraTime");
			
		cv.put("extraday", myAlarm.getExtraDay());
		cv.put("useVoiceRecognition", myAlarm.isUseVoiceRecognition());
		cv.put("vibrator", myAlarm.isVibrator());
		cv.put("readCalendarEvents", myAlarm.isReadCalendarEvents());
		cv.put("playSong", myAlarm.isPlaySong());
		
		if(myAlarm.getSong() != null)
			cv.put("song", myAlarm.getSong());
		else
			cv.putNull("song");
		
		if(myAlarm.getSongURI() != null)
			cv.put("songURI", myAlarm.getSongURI());
		else
			cv.putNull("songURI");
		
		cv.put("onOff", myAlarm.isOnOff());
		
		dba.open();
		// The row is picked by the alarm's id; an id with no row updates nothing, and the affected
		// count is not checked.
		db.update(DB_TABLE_ALARMS, cv, "id = "+myAlarm.getId(), null);
		
		dba.close();
	}
	
	/** Borra una alarma (busca por id) */
	private void deleteAlarmDAO(DBAdapter dba, int id){
		// An id with no matching row deletes nothing and raises no error.
		String where = "id = "+id;
		
		dba.open();
		db.delete(DB_TABLE_ALARMS, where, null);
		dba.close();
	}
	
	/** Busca una alarma por id */
	private Cursor getAlarmById(int id){
		// Needs db already open; the caller must close the returned cursor.
		return db.query(DB_TABLE_ALARMS, new String[]{"*"}, "id = "+id, null, null, null, null);
	}
	
	/**
	 * whereClause goes into the SQL as given, and null returns every row of the table.
	 */
	private Cursor executeQuery(String tableName, String whereClause){
		return db.query(tableName, new String[]{"*"}, whereClause, null, null, null, null);
	}
		
	/**
	 * Same as above with an ORDER BY clause.
	 */
	private Cursor executeQuery(String tableName, String whereClause, String orderBy){
		return db.query(tableName, new String[]{"*"}, whereClause, null, null, null, orderBy);
	}
	
	/** Retorna la cantidad de registros en la tabla de alarms */
	private long countAlarmRegisters(DBAdapter dba){
		dba.open();
		// Counts every row, including alarms that are switched off.
		long count =  DatabaseUtils.queryNumEntries(db, DB_TABLE_ALARMS);
		dba.close();
		return count;
	}
	
	/** Inserta una palabra nueva */
	private void insertStopWordDAO(DBAdapter dba, String word){
		ContentValues cv = new ContentValues();
		
		// stopWord has no UNIQUE constraint, so inserting the same word twice stores two rows.
		cv.put("stopWord", word);
		
		dba.open();
		db.insert(DB_TABLE_STOP_WORDS, null, cv);		
		dba.close();
	}	
	
	/** Borra una palabra por palabra clave */
	private void deleteStopWordDAO(DBAdapter dba, String word){
		dba.open();
		   // The word is bound as a parameter, and every row equal to it is removed, duplicates
		   // included.
		   db.delete(DB_TABLE_STOP_WORDS, "stopWord = ?", new String[]{String.valueOf(word)});
		dba.close();
	}

	/** Helper para el manejo de la base de datos */
	private class DBHelper extends SQLiteOpenHelper{

		public DBHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		/**
		 * SQLite stores these boolean columns as integers 0 or 1, which is why the read methods
		 * compare getInt against 0.
		 */
		private final String DB_CREATE_TABLE_ALARMS = "CREATE TABLE "+DB_TABLE_ALARMS+" (id integer primary key autoincrement, alarmName text, time integer not null, sunday boolean not null, monday boolean not null, tuesday boolean not null, wednesday boolean not null, thursday boolean not null, friday boolean not null, saturday boolean not null, extraTime integer, extraDay integer, useVoiceRecognition boolean not null, vibrator boolean not null, readCalendarEvents boolean not null, playSong boolean not null, song text, songURI text, onOff boolean not null);";
		private final String DB_CREATE_TABLE_STOP_WORDS = "CREATE TABLE "+DB_TABLE_STOP_WORDS+" (id integer primary key autoincrement, stopWord text);";
				
		/**
		 * Runs only when the database file doesn't exist yet; the seed word is inserted after its
		 * table exists.
		 */
		@Override
		public void onCreate(SQLiteDatabase _db) {			
			_db.execSQL( DB_CREATE_TABLE_ALARMS );
			_db.execSQL( DB_CREATE_TABLE_STOP_WORDS );
			loadDefaultStopWord(_db, Constants.DEFAULT_STOP_WORD);
		}

		@Override
		public void onUpgrade(SQLiteDatabase _db, int oldVersion, int newVersion) {
			Log.w("TaskDBAdapter", "upgrading db version from "+oldVersion+" to "+newVersion);
			// Any version change discards all stored alarms and stop words before the tables are
			// recreated.
			// The open handle's tables are dropped; deleting the file under it would leave them.
			_db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_ALARMS);
			_db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_STOP_WORDS);
			// Recreating through onCreate also reseeds the default stop word.
			onCreate(_db);
		}
		
		/**
		 * Any exception from the insert is ignored, leaving the stop-word table without the
		 * default entry.
		 */
		public void loadDefaultStopWord(SQLiteDatabase _db, String word){			
			try{
				String sql = "INSERT INTO "+DB_TABLE_STOP_WORDS+" (stopWord) VALUES ('"+word+"')";			
				_db.execSQL( sql );
			}catch(Exception ex){	}
		}		
	}
	
	

	/*
	 * "Métodos" de la base de datos
	 * (El DBAdapter es un TTO de persistencia, por lo tanto todas
	 * las funciones de consultas y demás se implementan en ella).
	 * */
	
	/** Devuelve la cantidad de registros en la tabla alarms */
	public  static long getAlarmCount(DBAdapter dba){		
		// Each static entry point takes the adapter explicitly and calls the matching private
		// method on it.
		return dba.countAlarmRegisters(dba);
	}
	
	/** Inserta una alarma en la base de datos */
	public  static int addAlarm(DBAdapter dba, Alarm myAlarm){	
		// Returns the generated id, or 0 when the new row couldn't be read back.
		return dba.insertAlarmDAO(dba, myAlarm);
	}
	
	/** Modifica los datos excepto el id de una alarma */
	public  static void updateAlarm(DBAdapter dba, Alarm myAlarm){		
		// The alarm's id selects the row, and every other column is overwritten.
		dba.updateAlarmDAO(dba, myAlarm);		
	}
	
	/** Elimina una alarma */
	public static void deleteAlarm(DBAdapter dba, int id){		
		dba.deleteAlarmDAO(dba, id);
	}
	
	/** Obtiene y retorna una alarma por su id */
	public static Alarm getAlarm(DBAdapter dba, int id) throws Resources.NotFoundException{
		// Opens first because getAlarmById expects db to be open.
		dba.open();		
		boolean alarmNotFound = false;
		Alarm myAlarm = null;
		Cursor c = dba.getAlarmById(id);	
		if(c.moveToNext()){
			// Index 0 is a false placeholder, so indexes 1 to 7 match Calendar.SUNDAY to
			// Calendar.SATURDAY; counter tracks how many days are set.
			ArrayList<Boolean> weekdays = new ArrayList<Boolean>(7);
			int counter = 0;
			weekdays.add(0, false);
			if(c.getInt(c.getColumnIndex("sunday")) == 0)				
				weekdays.add(Calendar.SUNDAY, false);
			else{
				weekdays.add(Calendar.SUNDAY, true);
				counter++;
			}
			
			if(c.getInt(c.getColumnIndex("monday")) == 0)
				weekdays.add(Calendar.MONDAY, false);
			else{
				weekdays.add(Calendar.MONDAY, true);
				counter++;
			}
			
			if(c.getInt(c.getColumnIndex("tuesday")) == 0)				
				weekdays.add(Calendar.TUESDAY, false);
			else{
				weekdays.add(Calendar.TUESDAY, true);
				counter++;
			}			
			if(c.getInt(c.getColumnIndex("wednesday")) == 0)				
				weekdays.add(Calendar.WEDNESDAY, false);
			else{
				weekdays.add(Calendar.WEDNESDAY, true);
				counter++;
			}
			
			if(c.getInt(c.getColumnIndex("thursday")) == 0)
				weekdays.add(Calendar.THURSDAY, false);
			else{
				weekdays.add(Calendar.THURSDAY, true);
				counter++;
			}
			
			if(c.getInt(c.getColumnIndex("friday")) == 0)
				weekdays.add(Calendar.FRIDAY, false);
			else{
				weekdays.add(Calendar.FRIDAY, true);
				counter++;
			}
			
			if(c.getInt(c.getColumnIndex("saturday")) == 0)
				weekdays.add(Calendar.SATURDAY, false);
			else{
				weekdays.add(Calendar.SATURDAY, true);
				counter++;
			}						
			
			// With no day set, true is inserted at the front, so index 0 flags an alarm without
			// weekdays. Example: all seven columns at 0 give [true] followed by eight false
			// values, and indexes 1 to 7 still read false.
			if(counter == 0)
				weekdays.add(0, true);
			
			// Boolean columns become true for any non-zero integer; time, extraTime and extraDay
			// are read as int.
			myAlarm = new Alarm(
			c.getInt(c.getColumnIndex("id")),
			c.getString(c.getColumnIndex("alarmName")),
			weekdays,
			c.getInt(c.getColumnIndex("time")),
			c.getInt(c.getColumnIndex("extraTime")),
			c.getInt(c.getColumnIndex("extraDay")),
			c.getInt(c.getColumnIndex("useVoiceRecognition")) == 0 ? false : true,
			c.getInt(c.getColumnIndex("vibrator")) == 0 ? false : true,
			c.getInt(c.getColumnIndex("readCalendarEvents")) == 0 ? false : true,
			c.getInt(c.getColumnIndex("playSong")) == 0 ? false : true,
			c.getString(c.getColumnIndex("song")),
			c.getString(c.getColumnIndex("songURI")),
			c.getInt(c.getColumnIndex("onOff")) == 0 ? false : true
			);			
		}else{
			alarmNotFound = true;
		}
		// The cursor and handle are closed before the not-found exception below, so a missing id
		// doesn't leave them open.
		c.close();
		dba.close();
		
		// Excepción registro no encontrado
		if(alarmNotFound)
			throw new Resources.NotFoundException();
			// warning: Si no esta buscando una alarma, sino cualquier otra cosa, hay que implementar
			// un Resources.NotFoundException o una excepcion personalizada
		
		return myAlarm;
	}
	
	/** Obtiene y retorna una lista de alarmas */
	public static ArrayList<Alarm> getAlarms(DBAdapter dba, String where){
		// where is passed into the SQL unescaped, and null lists every alarm; if no row matches,
		// the list is empty.
		dba.open();
		ArrayList<Alarm> list = new ArrayList<Alarm>();
		Cursor c = dba.executeQuery(DB_TABLE_ALARMS, where);
		while(c.moveToNext()){
			// Same weekday decoding as getAlarm, repeated for each row.
			ArrayList<Boolean> weekdays = new ArrayList<Boolean>(7);
			int counter = 0;
			weekdays.add(0, false);
			
			if(c.getInt(c.getColumnIndex("sunday")) == 0)				
				weekdays.add(Calendar.SUNDAY, false);
			else{
				weekdays.add(Calendar.SUNDAY, true);				
				counter++;
			}
			
			if(c.getInt(c.getColumnIndex("monday")) == 0)				
				weekdays.add(Calendar.MONDAY, false);
			else{
				weekdays.add(Calendar.MONDAY, true);				
				counter++;
			}
			
			if(c.getInt(c.getColumnIndex("tuesday")) == 0)				
				weekdays.add(Calendar.TUESDAY, false);
			else{
				weekdays.add(Calendar.TUESDAY, true);				
				counter++;
			}

			if(c.getInt(c.getColumnIndex("wednesday")) == 0)				
				weekdays.add(Calendar.WEDNESDAY, false);
			else{
				weekdays.add(Calendar.WEDNESDAY, true);				
				counter++;
			}
			
			if(c.getInt(c.getColumnIndex("thursday")) == 0)				
				weekdays.add(Calendar.THURSDAY, false);
			else{
				weekdays.add(Calendar.THURSDAY, true);				
				counter++;
			}
			
			if(c.getInt(c.getColumnIndex("friday")) == 0)				
				weekdays.add(Calendar.FRIDAY, false);
			else{
				weekdays.add(Calendar.FRIDAY, true);				
				counter++;
			}
			
			if(c.getInt(c.getColumnIndex("saturday")) == 0)				
				weekdays.add(Calendar.SATURDAY, false);
			else{
				weekdays.add(Calendar.SATURDAY, true);
				counter++;
			}
			
			if(counter == 0)
				weekdays.add(0, true);
			
			list.add(
				new Alarm(
				c.getInt(c.getColumnIndex("id")),
				c.getString(c.getColumnIndex("alarmName")),
				weekdays,
				c.getInt(c.getColumnIndex("time")),
				c.getInt(c.getColumnIndex("extraTime")),
				c.getInt(c.getColumnIndex("extraDay")),
				c.getInt(c.getColumnIndex("useVoiceRecognition")) == 0 ? false : true,
				c.getInt(c.getColumnIndex("vibrator")) == 0 ? false : true,
				c.getInt(c.getColumnIndex("readCalendarEvents")) == 0 ? false : true,
				c.getInt(c.getColumnIndex("playSong")) == 0 ? false : true,
				c.getString(c.getColumnIndex("song")),
				c.getString(c.getColumnIndex("songURI")),
				c.getInt(c.getColumnIndex("onOff")) == 0 ? false : true
				)		
			);
		}
		
		c.close();
		dba.close();
		
		return list;
	}
	
	/** Verifica si la alarma ya existe */
	public static boolean checkIfAlarmExists(DBAdapter dba, Alarm myAlarm, int alarmNumber){
		dba.open();
		
		boolean exists = false;
		// Matches another alarm with the same time and exactly the same set of days, excluding
		// alarmNumber so an alarm being edited doesn't match itself. Example: time 500, only
		// Monday set and alarmNumber 3 build "time = 500 and sunday = 0 and monday = 1 and ... and
		// saturday = 0 and id <> 3". Since AUTOINCREMENT ids start at 1, passing 0 excludes no
		// row.
		String where = "time = "+(myAlarm.getTime().getTime());
				
		where += " and sunday = "				+((myAlarm.getWeekdays().get(Calendar.SUNDAY)) 		? 1 : 0);
		where += " and monday = " 				+((myAlarm.getWeekdays().get(Calendar.MONDAY)) 		? 1 : 0);
		where += " and tuesday = " 				+((myAlarm.getWeekdays().get(Calendar.TUESDAY)) 	? 1 : 0);
		where += " and wednesday = " 			+((myAlarm.getWeekdays().get(Calendar.WEDNESDAY)) 	? 1 : 0);
		where += " and thursday = " 			+((myAlarm.getWeekdays().get(Calendar.THURSDAY)) 	? 1 : 0);
		where += " and friday = " 				+((myAlarm.getWeekdays().get(Calendar.FRIDAY)) 		? 1 : 0);
		where += " and saturday = " 			+((myAlarm.getWeekdays().get(Calendar.SATURDAY)) 	? 1 : 0);		
		where += " and id <> " 					+ alarmNumber;		
		
		Cursor c = dba.executeQuery(DB_TABLE_ALARMS, where);
		if(c.moveToNext())
			exists = true;		
		
		c.close();
		dba.close();
		return exists;
	}

	/** Verifica si hay alguna alarma activa */
	public static boolean isAnyAlarmActive(DBAdapter dba){
		dba.open();
		
			boolean exists = false;
			// Returns true as soon as one row has onOff = 1; only the first result is read.
			Cursor c = dba.executeQuery(DB_TABLE_ALARMS, "onOff = 1");
			if(c.moveToNext())
				exists = true;
			c.close();
		
		dba.close();
		
		return exists;
	}
	
	/** Elimina todas las extra-times */
	public static void cleanAllExtraTimes(DBAdapter dba){
		// Switches off each alarm with a non-zero extraTime and clears its extraTime and extraday.
		// Rows whose extraTime is null don't satisfy "extraTime <> 0" in SQL and are left
		// unchanged.
		ContentValues cv = new ContentValues();
			cv.put("onOff", false);
			cv.putNull("extraTime");
			cv.put("extraday", 0);
		
		dba.open();
		// This method is static, so it reaches the handle through dba.db.
		dba.db.update(DB_TABLE_ALARMS, cv, "extraTime <> 0", null);
		dba.close();
	}
	
	/** Agrega palabra stop */
	public static void addStopWord(DBAdapter dba, String word){
		dba.insertStopWordDAO(dba, word);
	}
	
	/** Borra palabra stop */
	public static void deleteStopWord(DBAdapter dba, String word){
		dba.deleteStopWordDAO(dba, word);
	}
	
	/** Verifica si una palabra stop existe */
	public static boolean checkIfStopWordExists(DBAdapter dba, String word){
		dba.open();
		
		boolean exists = false;
		// The word is bound as a parameter; SQLite's default comparison makes this match
		// case-sensitive.
		Cursor c = dba.db.query(DB_TABLE_STOP_WORDS, new String[]{"*"}, "stopWord = ?", new String[]{String.valueOf(word)}, null, null, null);
		if(c.moveToNext())
			exists = true;		
		c.close();
		
		dba.close();
		return exists;
	}
	
	/** Obtiene una lista de palabras stop-word */
	public static ArrayList<String> getStopWords(DBAdapter dba){		
		dba.open();		
		ArrayList<String> list = new ArrayList<String>();
		// Returns the words sorted ascending, duplicates kept; an empty table gives an empty list.
		Cursor c = dba.executeQuery(DB_TABLE_STOP_WORDS, null, "stopWord asc");
		while(c.moveToNext()){
			list.add(
				c.getString(c.getColumnIndex("stopWord"))				
			);
		}
		c.close();		
		dba.close();		
		return list;
	}
	
}
