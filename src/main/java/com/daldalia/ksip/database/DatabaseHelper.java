/*
 * Stores server entries and key/value settings in a local SQLite database and reads them back as
 * VpnLine objects. Seven tables share one server schema, so a single positional row reader works
 * on all of them. The save methods parse comma-separated text lines from callers into those
 * tables, and most of the find and list methods run filtered, grouped or sorted queries over the
 * servers table. Each data method opens the writable database, does its work and closes it again
 * at the end, so calls need no set-up order and share no state besides the database file.
 * Duplicate host names or config names are dropped silently by the table constraints.
 */
package com.daldalia.ksip.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.daldalia.ksip.f.VpnLine;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Raising this number makes Android call onUpgrade on an existing install, which drops every
	 * table, so all saved favorites, lines and configs are lost on each bump.
	 */
	private static final int DATABASE_VERSION = 7;
	
	private static final String DATABASE_NAME = "Lines.db";

	/**
	 * Settings table keyed by configname. UNIQUE ... ON CONFLICT IGNORE turns a second insert with
	 * the same name into a no-op, so the first stored value stays until clearServers empties the
	 * table.
	 */
	private void createConfigTable(SQLiteDatabase db, String tableName) {
		String sql = "create table " + tableName
				+ "(id integer primary key,configname text,configitem text,temp1 text,temp2 text,createdate datetime,updatetime datetime,description text,UNIQUE (configname) ON CONFLICT IGNORE)";
		db.execSQL(sql);		
	}
	
	/**
	 * All seven server-like tables get this column list, and readServer reads columns by position.
	 * Adding or reordering a column before configname (index 34) therefore shifts the indices
	 * readServer depends on. Because hostName is UNIQUE with IGNORE, saving a host that is already
	 * present keeps the old row unchanged.
	 */
	private void createServerTable(SQLiteDatabase db, String tableName) {
		String sql = "create table " + tableName
				+ "(_id integer primary key,hostName text,ip text,nasnum integer,sortnum integer,port text,rate text,markid text,provincename text,cityname text,score text,ping text,speed text,countryLong text,countryShort text,numVpnSessions text,uptime text,totalUsers text,totalTraffic text,logType text,operator text,message text,configData text,quality integer,city text,type integer,regionName text,lat real,lon real,collectid integer,isCheck integer,mode integer,modekey text,localremote integer,configname text,field1 text,field2 text,field3 integer,field4 integer,UNIQUE (hostName) ON CONFLICT IGNORE)";
		db.execSQL(sql);		
	}
	
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Runs when the database file is first created, and again from onUpgrade after the drops.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		createServerTable(db,"servers");
		createServerTable(db,"favorites");
		createServerTable(db,"MyLines");
		createServerTable(db,"mylasts");
		createServerTable(db,"mytables1");
		createServerTable(db,"mytables2");
		createServerTable(db,"bookmark_servers");		
		createConfigTable(db,"configs");	
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The tables must be dropped before onCreate runs, because its plain create table
		// statements fail if a table already exists.
		db.execSQL("drop table if exists servers");
		db.execSQL("drop table if exists favorites");
		db.execSQL("drop table if exists bookmark_servers");
		db.execSQL("drop table if exists MyLines");
		db.execSQL("drop table if exists mytables1");
		db.execSQL("drop table if exists mytables2");
		db.execSQL("drop table if exists mylasts");
		db.execSQL("drop table if exists configs");
		
		onCreate(db);
	}

	/**
	 * Expects lines of 15 fields in the order mapped below. Values go in as strings, and SQLite's
	 * integer affinity on sortnum, nasnum, mode, localremote, type and quality stores
	 * numeric-looking text as integers, which is what makes the later ordering by nasnum or
	 * sortnum numeric. A host already in favorites is ignored.
	 */
	public void saveFavorites(List<String> lines)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		// One transaction around the loop commits all inserts together at endTransaction, rather
		// than as one write per row.
		db.beginTransaction();
		for (int i = 0; i < lines.size(); i++) {
			// The limit -1 keeps trailing empty strings, so a line whose last field is empty still
			// gives 15 parts. A line with a comma inside a field gives more and is skipped.
			// Skipped lines are not reported.
			String[] parts = lines.get(i).split(",", -1);
			if (parts.length == 15){
				  ContentValues cv = new ContentValues();
				  cv.put("countryLong", parts[0]);
				  cv.put("countryShort", parts[1]);
				  cv.put("sortnum", parts[2]);
				  cv.put("provincename", parts[3]);
				  cv.put("cityname", parts[4]);
				  cv.put("hostName", parts[5]);		
				  cv.put("nasnum", parts[6]);
				  cv.put("ip", parts[7]);
				  cv.put("port", parts[8]);
				  cv.put("rate", parts[9]);
				  cv.put("mode", parts[10]);
				  cv.put("modekey", parts[11]);
				  cv.put("markid", parts[12]);
				  cv.put("localremote", parts[13]);
				  cv.put("configname", parts[14]);
				  // The text format has no fields for these columns, so each saved row gets an
				  // empty configData, type 0 and quality 1.
				  cv.put("configData", "");
				  cv.put("type", "0");
				  cv.put("quality", "1");
				  // Inserting Row
				  db.insert("favorites", null, cv);
			}
	    }
		db.setTransactionSuccessful();
		db.endTransaction();
		// Closing database connection
		db.close();
	}
	
	/**
	 * Same parsing and defaults as saveFavorites, into mylasts. Because hostName is unique,
	 * re-adding a host that is already present leaves its earlier row and _id, so that host does
	 * not move to the front of getMyLasts' newest-first order.
	 */
	public void saveMyLasts(List<String> lines)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		for (int i = 0; i < lines.size(); i++) {
			String[] parts = lines.get(i).split(",", -1);
			if (parts.length == 15){
				  ContentValues cv = new ContentValues();
				  cv.put("countryLong", parts[0]);
				  cv.put("countryShort", parts[1]);
				  cv.put("sortnum", parts[2]);
				  cv.put("provincename", parts[3]);
				  cv.put("cityname", parts[4]);
				  cv.put("hostName", parts[5]);		
				  cv.put("nasnum", parts[6]);
				  cv.put("ip", parts[7]);
				  cv.put("port", parts[8]);
				  cv.put("rate", parts[9]);
				  cv.put("mode", parts[10]);
				  cv.put("modekey", parts[11]);
				  cv.put("markid", parts[12]);
				  cv.put("localremote", parts[13]);
				  cv.put("configname", parts[14]);
				  cv.put("configData", "");
				  cv.put("type", "0");
				  cv.put("quality", "1");
				  // Inserting Row
				  db.insert("mylasts", null, cv);
			}
	    }
		db.setTransactionSuccessful();
		db.endTransaction();
		// Closing database connection
		db.close();
	}
	
	/**
	 * Same parsing and defaults as saveFavorites, into MyLines.
	 */
	public void saveMyLines(List<String> lines)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		for (int i = 0; i < lines.size(); i++) {
			String[] parts = lines.get(i).split(",", -1);
			if (parts.length == 15){
				  ContentValues cv = new ContentValues();
				  cv.put("countryLong", parts[0]);
				  cv.put("countryShort", parts[1]);
				  cv.put("sortnum", parts[2]);
				  cv.put("provincename", parts[3]);
				  cv.put("cityname", parts[4]);
				  cv.put("hostName", parts[5]);		
				  cv.put("nasnum", parts[6]);
				  cv.put("ip", parts[7]);
				  cv.put("port", parts[8]);
				  cv.put("rate", parts[9]);
				  cv.put("mode", parts[10]);
				  cv.put("modekey", parts[11]);
				  cv.put("markid", parts[12]);
				  cv.put("localremote", parts[13]);
				  cv.put("configname", parts[14]);
				  cv.put("configData", "");
				  cv.put("type", "0");
				  cv.put("quality", "1");
				  // Inserting Row
				  db.insert("MyLines", null, cv);
			}
	    }
		db.setTransactionSuccessful();
		db.endTransaction();
		// Closing database connection
		db.close();
	}
	
	/**
	 * Same format, into servers, which is the table all the location queries read. Without a
	 * clearServers call first, hosts already stored keep their old values and only new hosts are
	 * added.
	 */
	public void saveServers(List<String> lines)
	{
	    SQLiteDatabase db = this.getWritableDatabase();
	    
	    db.beginTransaction();

	    for (int i = 0; i < lines.size(); i++) {
			String[] parts = lines.get(i).split(",", -1);
			if (parts.length == 15){
				
				// Create ContentValues
				  ContentValues cv = new ContentValues();
				  cv.put("countryLong", parts[0]);
				  cv.put("countryShort", parts[1]);
				  cv.put("sortnum", parts[2]);
				  cv.put("provincename", parts[3]);
				  cv.put("cityname", parts[4]);
				  cv.put("hostName", parts[5]);		
				  cv.put("nasnum", parts[6]);
				  cv.put("ip", parts[7]);
				  cv.put("port", parts[8]);
				  cv.put("rate", parts[9]);
				  cv.put("mode", parts[10]);
				  cv.put("modekey", parts[11]);
				  cv.put("markid", parts[12]);
				  cv.put("localremote", parts[13]);
				  cv.put("configname", parts[14]);
				  cv.put("configData", "");
				  cv.put("type", "0");
				  cv.put("quality", "1");
				  // Inserting Row
				  db.insert("servers", null, cv);
				
			}
	    }
	    db.setTransactionSuccessful();
	    
	    db.endTransaction();

	    // Closing database connection
	    db.close();
	}
	
	/**
	 * Returns the country code of the favorite with this host name, or null when none matches.
	 * hostName is unique, so at most one row can match.
	 */
	public String getFavoriteCountryShort(String hostName) {
		SQLiteDatabase db = this.getWritableDatabase();

		Cursor cursor = db.rawQuery("SELECT countryShort FROM favorites WHERE hostName = ?", new String[] { hostName });
		String ret = null;

		if (cursor.moveToFirst()) {
			ret = cursor.getString(0);
		} else {
			Log.d("DBHelper", "0 rows");
		}

		cursor.close();
		db.close();

		return ret;
	}
	
	
	/**
	 * Same lookup as getFavoriteCountryShort, run against servers.
	 */
	public String getCountryShort(String hostName) {
		SQLiteDatabase db = this.getWritableDatabase();

		Cursor cursor = db.rawQuery("SELECT countryShort FROM servers WHERE hostName = ?", new String[] { hostName });
		String ret = null;

		if (cursor.moveToFirst()) {
			ret = cursor.getString(0);
		} else {
			Log.d("DBHelper", "0 rows");
		}

		cursor.close();
		db.close();

		return ret;
	}

	/**
	 * Returns countryLong from servers for the host, or null when it is absent.
	 */
	public String getCountryLong(String hostName) {
		SQLiteDatabase db = this.getWritableDatabase();

		Cursor cursor = db.rawQuery("SELECT countryLong FROM servers WHERE hostName = ?", new String[] { hostName });
		String ret = null;

		if (cursor.moveToFirst()) {
			ret = cursor.getString(0);
		} else {
			Log.d("DBHelper", "0 rows");
		}

		cursor.close();
		db.close();

		return ret;
	}
	
	
	
	/**
	 * Returns the full row for the host, or null when no server has that host name.
	 */
	public VpnLine findServerByHostName(String hostName) {
		VpnLine server = null;

		SQLiteDatabase db = this.getWritableDatabase();

		Cursor cursor = db.rawQuery("SELECT * FROM servers WHERE hostName = ?", new String[] { hostName });

		if (cursor.moveToFirst()) {
			server = readServer(cursor);
		} else {
			Log.d("DBHelper", "0 rows");
		}

		cursor.close();

		db.close();

		return server;
	}
	
	/**
	 * A line is found only if its host also exists in servers. The lower-case hostname in the
	 * subquery still names the hostName column, because SQLite column names are case-insensitive.
	 */
	public VpnLine findMyLineByHostName(String hostName) {
		VpnLine server = null;

		SQLiteDatabase db = this.getWritableDatabase();

		Cursor cursor = db.rawQuery("SELECT * FROM MyLines WHERE hostname in (select hostname from servers) and hostName = ?", new String[] { hostName });

		if (cursor.moveToFirst()) {
			server = readServer(cursor);
		} else {
			Log.d("DBHelper", "0 rows");
		}

		cursor.close();

		db.close();

		return server;
	}
	
	// Builds a line from a server-table row, skipping the _id column
	private VpnLine readServer(Cursor cursor) {
		// Passes indices 1 to 34 in table order. For example, 14 is countryShort, 23 quality, 27
		// and 28 lat and lon, 31 mode and 34 configname. The field1 to field4 columns (35 to 38)
		// are not read. getInt on an empty or null value yields 0.
		VpnLine server = new VpnLine(
				cursor.getString(1),
				cursor.getString(2),
				cursor.getInt(3),
				cursor.getInt(4),
				cursor.getString(5),
				cursor.getString(6),
				cursor.getString(7),
				cursor.getString(8),
				cursor.getString(9),
			    cursor.getString(10),
			    cursor.getString(11),
			    cursor.getString(12),
			    cursor.getString(13),
			    cursor.getString(14),
			    cursor.getString(15),
			    cursor.getString(16),
				cursor.getString(17),
				cursor.getString(18),
			    cursor.getString(19),
			    cursor.getString(20),
			    cursor.getString(21),
			    cursor.getString(22),
			    cursor.getInt(23),
			    cursor.getString(24),
			    cursor.getInt(25),
			    cursor.getString(26),
			    cursor.getDouble(27),
			    cursor.getDouble(28),
			    cursor.getInt(29),
			    cursor.getInt(30),
			    cursor.getInt(31),
			    cursor.getString(32),
			    cursor.getInt(33),
			    cursor.getString(34)
				);
		return server;
	}
	
	/**
	 * Grouping by countryShort returns one row per country, ordered by sortnum. For the other
	 * columns SQLite takes the values of one arbitrary row in each group: three JP servers and two
	 * US servers yield two entries, and only their country fields describe the whole group.
	 */
	public List<VpnLine> getAreas() {
		List<VpnLine> servers = new ArrayList<VpnLine>();

		SQLiteDatabase db = this.getWritableDatabase();

		Cursor cursor = db.query("servers", null, null, null, "countryShort", null, "sortnum");

		if (cursor.moveToFirst()) {
			do {
				servers.add(readServer(cursor));
			} while (cursor.moveToNext());
		} else {
			Log.d("DBHelper", "0 rows");
		}
		cursor.close();
		db.close();

		return servers;
	}
	
	public List<VpnLine> findVpnByHostName(String hostName) {
		List<VpnLine> servers = new ArrayList<VpnLine>();

		// A null hostName returns an empty list without opening the database.
		if (hostName != null) {
			SQLiteDatabase db = this.getWritableDatabase();
			// Sets the locale used by COLLATE LOCALIZED. The LIKE below is case-insensitive for
			// ASCII letters, and a % or _ inside hostName acts as a wildcard.
			db.setLocale(Locale.CHINESE);

			// hostName is matched as a substring of the hostName column. Only mode 1 rows are
			// kept, and grouping by ip yields one row per address, ordered by nasnum.
			Cursor cursor = db.query("servers", null, "mode=? and hostName LIKE?", new String[] { "1", "%" + hostName + "%" }, "ip", null, "nasnum");

			if (cursor.moveToFirst()) {
				do {
					servers.add(readServer(cursor));
				} while (cursor.moveToNext());
			} else {
				Log.d("DBHelper", "0 rows");
			}
			cursor.close();
			db.close();

		}

		return servers;
	}
	
	/**
	 * Lists newest first. _id is an integer primary key that normally grows with each insert, so
	 * DESC puts the most recently saved favorite at the top.
	 */
	public List<VpnLine> getFavorites() {
		List<VpnLine> servers = new ArrayList<VpnLine>();

		SQLiteDatabase db = this.getWritableDatabase();

		Cursor cursor = db.query("favorites", null, null, null, null, null, "_id DESC");

		if (cursor.moveToFirst()) {
			do {
				servers.add(readServer(cursor));
			} while (cursor.moveToNext());
		} else {
			Log.d("DBHelper", "0 rows");
		}
		cursor.close();
		db.close();

		return servers;
	}
	
	/**
	 * Ascending _id keeps the lines in the order they were inserted.
	 */
	public List<VpnLine> getMyLines() {
		List<VpnLine> servers = new ArrayList<VpnLine>();

		SQLiteDatabase db = this.getWritableDatabase();

		Cursor cursor = db.query("MyLines", null, null, null, null, null, "_id");

		if (cursor.moveToFirst()) {
			do {
				servers.add(readServer(cursor));
			} while (cursor.moveToNext());
		} else {
			Log.d("DBHelper", "0 rows");
		}
		cursor.close();
		db.close();

		return servers;
	}
	
	/**
	 * Newest first, in the same way as getFavorites.
	 */
	public List<VpnLine> getMyLasts() {
		List<VpnLine> servers = new ArrayList<VpnLine>();

		SQLiteDatabase db = this.getWritableDatabase();

		Cursor cursor = db.query("mylasts", null, null, null, null, null, "_id DESC");

		if (cursor.moveToFirst()) {
			do {
				servers.add(readServer(cursor));
			} while (cursor.moveToNext());
		} else {
			Log.d("DBHelper", "0 rows");
		}
		cursor.close();
		db.close();

		return servers;
	}
	
	/**
	 * Applies the same servers filter as findMyLineByHostName to every saved line, so entries
	 * whose host is missing from servers are left out.
	 */
	public List<VpnLine> getMyLinesInServers() {
		List<VpnLine> servers = new ArrayList<VpnLine>();

		SQLiteDatabase db = this.getWritableDatabase();

		Cursor cursor = db.query("MyLines", null, "hostName in (select hostname from servers )", null, null, null, "_id");

		if (cursor.moveToFirst()) {
			do {
				servers.add(readServer(cursor));
			} while (cursor.moveToNext());
		} else {
			Log.d("DBHelper", "0 rows");
		}
		cursor.close();
		db.close();

		return servers;
	}
	

	

	/**
	 * A null country returns an empty list without opening the database. The nasnum ordering is
	 * numeric, because saveServers' values were stored as integers.
	 */
	public List<VpnLine> findByCountry(String country) {
		List<VpnLine> servers = new ArrayList<VpnLine>();

		if (country != null) {
			SQLiteDatabase db = this.getWritableDatabase();

			Cursor cursor = db.query("servers", null, "countryShort=?", new String[] { country }, null, null, "nasnum");

			if (cursor.moveToFirst()) {
				do {
					servers.add(readServer(cursor));
				} while (cursor.moveToNext());
			} else {
				Log.d("DBHelper", "0 rows");
			}
			cursor.close();
			db.close();

		}

		return servers;
	}
	
	/**
	 * Grouping by provincename yields one representative row per province, sorted with the
	 * Chinese-locale collation. Unlike findByCountry, country is not checked for null.
	 */
	public List<VpnLine> listProvincesByCountry(String country) {
		List<VpnLine> servers = new ArrayList<VpnLine>();

		SQLiteDatabase db = this.getWritableDatabase();
		
		db.setLocale(Locale.CHINESE);

		Cursor cursor = db.query("servers", null, "countryShort=?", new String[] { country }, "provincename", null, "provincename COLLATE LOCALIZED");

		if (cursor.moveToFirst()) {
			do {
				servers.add(readServer(cursor));
			} while (cursor.moveToNext());
		} else {
			Log.d("DBHelper", "0 rows");
		}
		cursor.close();
		db.close();

		return servers;
	}
	
	

	/**
	 * Only country is checked for null; province is passed straight into the bind arguments.
	 */
	public List<VpnLine> findByCountryAndProvince(String country, String province) {
		List<VpnLine> servers = new ArrayList<VpnLine>();

		if (country != null) {
			SQLiteDatabase db = this.getWritableDatabase();

			Cursor cursor = db.query("servers", null, "countryShort=? and provincename=?", new String[] { country, province }, null, null, "nasnum");

			if (cursor.moveToFirst()) {
				do {
					servers.add(readServer(cursor));
				} while (cursor.moveToNext());
			} else {
				Log.d("DBHelper", "0 rows");
			}
			cursor.close();
			db.close();

		}

		return servers;
	}
	
	/**
	 * hostName is matched as a substring: "tok" matches a host "Tokyo-3". In Java a null hostName
	 * concatenates to the pattern "%null%".
	 */
	public List<VpnLine> findByCountryAndHostName(String country,String hostName) {
		List<VpnLine> servers = new ArrayList<VpnLine>();

		if (country != null) {
			SQLiteDatabase db = this.getWritableDatabase();

			Cursor cursor = db.query("servers", null, "countryShort=? and hostName LIKE?", new String[] { country,"%"+hostName+"%"}, null, null, "nasnum");

			if (cursor.moveToFirst()) {
				do {
					servers.add(readServer(cursor));
				} while (cursor.moveToNext());
			} else {
				Log.d("DBHelper", "0 rows");
			}
			cursor.close();
			db.close();

		}

		return servers;
	}
	
	/**
	 * Combines the exact province match with the same substring host match as
	 * findByCountryAndHostName.
	 */
	public List<VpnLine> findByCountryProvinceAndHostName(String country, String province,String hostName) {
		List<VpnLine> servers = new ArrayList<VpnLine>();

		if (country != null) {
			SQLiteDatabase db = this.getWritableDatabase();

			Cursor cursor = db
					.query("servers", null, "countryShort=? and provincename=? and hostName LIKE?", new String[] {
							country, province,"%"+hostName+"%" }, null, null, "nasnum");

			if (cursor.moveToFirst()) {
				do {
					servers.add(readServer(cursor));
				} while (cursor.moveToNext());
			} else {
				Log.d("DBHelper", "0 rows");
			}
			cursor.close();
			db.close();

		}

		return servers;
	}
	
	/**
	 * Grouping by cityname yields one representative row per city within the province, sorted with
	 * the Chinese-locale collation.
	 */
	public List<VpnLine> listCitiesByCountryProvince(String country, String province) {
		List<VpnLine> servers = new ArrayList<VpnLine>();

		SQLiteDatabase db = this.getWritableDatabase();
		
		db.setLocale(Locale.CHINESE);

		Cursor cursor = db.query("servers", null, "countryShort=? and provincename=?", new String[] { country, province }, "cityname", null, "cityname COLLATE LOCALIZED");

		if (cursor.moveToFirst()) {
			do {
				servers.add(readServer(cursor));
			} while (cursor.moveToNext());
		} else {
			Log.d("DBHelper", "0 rows");
		}
		cursor.close();
		db.close();

		return servers;
	}
	
	
	

	/**
	 * Exact match on country, province and city, ordered numerically by nasnum.
	 */
	public List<VpnLine> findByCountryProvinceCity(String country, String province, String city) {
		List<VpnLine> servers = new ArrayList<VpnLine>();

		if (country != null) {
			SQLiteDatabase db = this.getWritableDatabase();

			Cursor cursor = db.query("servers", null, "countryShort=? and provincename=? and cityname=?", new String[] {
					country, province, city }, null, null, "nasnum");

			if (cursor.moveToFirst()) {
				do {
					servers.add(readServer(cursor));
				} while (cursor.moveToNext());
			} else {
				Log.d("DBHelper", "0 rows");
			}
			cursor.close();
			db.close();

		}

		return servers;
	}
	
	/**
	 * Adds the substring host match to findByCountryProvinceCity's exact filters.
	 */
	public List<VpnLine> findByCountryProvinceCityHostName(String country, String province, String city,String hostName) {
		List<VpnLine> servers = new ArrayList<VpnLine>();

		if (country != null) {
			SQLiteDatabase db = this.getWritableDatabase();

			Cursor cursor = db.query("servers", null, "countryShort=? and provincename=? and cityname=? and hostName LIKE?", new String[] {
					country, province, city,"%"+hostName+"%" }, null, null, "nasnum");

			if (cursor.moveToFirst()) {
				do {
					servers.add(readServer(cursor));
				} while (cursor.moveToNext());
			} else {
				Log.d("DBHelper", "0 rows");
			}
			cursor.close();
			db.close();

		}

		return servers;
	}
	
	
	/**
	 * sortField is pasted into the ORDER BY text rather than bound, so it must be a column name of
	 * servers. With sortField "rate" and descending true, the clause is "rate COLLATE LOCALIZED
	 * DESC". rate is a text column, so "9" sorts before "10" there, while integer columns such as
	 * nasnum still compare numerically.
	 */
	public List<VpnLine> listByCountrySorted(String country, String sortField, boolean descending) {
		List<VpnLine> servers = new ArrayList<VpnLine>();

		SQLiteDatabase db = this.getWritableDatabase();
		db.setLocale(Locale.CHINESE);


		Cursor cursor;
		String orderBy = "";

		// The two branches differ only in the DESC suffix of orderBy.
		if (!descending) {
			orderBy = sortField + " COLLATE LOCALIZED";

			cursor = db.query("servers", null, "countryShort=?", new String[] { country }, null, null, orderBy);
		} else {
			orderBy = sortField + " COLLATE LOCALIZED DESC";

			cursor = db.query("servers", null, "countryShort=?", new String[] { country }, null, null, orderBy);
		}

		if (cursor.moveToFirst()) {
			do {
				servers.add(readServer(cursor));
			} while (cursor.moveToNext());
		} else {
			Log.d("DBHelper", "0 rows");
		}
		cursor.close();
		db.close();

		return servers;
	}
	
	
	/**
	 * Same sorting as listByCountrySorted, limited to hosts whose name contains hostName.
	 */
	public List<VpnLine> listByCountryHostNameSorted(String country, String sortField, boolean descending,String hostName) {
		List<VpnLine> servers = new ArrayList<VpnLine>();

		SQLiteDatabase db = this.getWritableDatabase();
		db.setLocale(Locale.CHINESE);


		Cursor cursor;
		String orderBy = "";

		if (!descending) {
			orderBy = sortField + " COLLATE LOCALIZED";

			cursor = db.query("servers", null, "countryShort=? and hostName LIKE?", new String[] { country,"%"+hostName+"%" }, null, null, orderBy);
		} else {
			orderBy = sortField + " COLLATE LOCALIZED DESC";

			cursor = db.query("servers", null, "countryShort=? and hostName LIKE?", new String[] { country,"%"+hostName+"%" }, null, null, orderBy);
		}

		if (cursor.moveToFirst()) {
			do {
				servers.add(readServer(cursor));
			} while (cursor.moveToNext());
		} else {
			Log.d("DBHelper", "0 rows");
		}
		cursor.close();
		db.close();

		return servers;
	}
	
	/**
	 * Same sorting as listByCountrySorted, within one province.
	 */
	public List<VpnLine> listByCountryProvinceSorted(String country, String province, String sortField, boolean descending) {
		List<VpnLine> servers = new ArrayList<VpnLine>();

		SQLiteDatabase db = this.getWritableDatabase();
		db.setLocale(Locale.CHINESE);


		Cursor cursor;
		String orderBy = "";

		if (!descending) {
			orderBy = sortField + " COLLATE LOCALIZED";

			cursor = db.query("servers", null, "countryShort=? and provincename =?", new String[] { country, province }, null, null, orderBy);
		} else {
			orderBy = sortField + " COLLATE LOCALIZED DESC";

			cursor = db.query("servers", null, "countryShort=? and provincename =?", new String[] { country, province }, null, null, orderBy);
		}

		if (cursor.moveToFirst()) {
			do {
				servers.add(readServer(cursor));
			} while (cursor.moveToNext());
		} else {
			Log.d("DBHelper", "0 rows");
		}
		cursor.close();
		db.close();

		return servers;
	}
	
	/**
	 * Province filter plus substring host match, with caller-chosen sorting.
	 */
	public List<VpnLine> listByCountryProvinceHostNameSorted(String country, String province, String sortField, boolean descending,String hostName) {
		List<VpnLine> servers = new ArrayList<VpnLine>();

		SQLiteDatabase db = this.getWritableDatabase();
		db.setLocale(Locale.CHINESE);


		Cursor cursor;
		String orderBy = "";

		if (!descending) {
			orderBy = sortField + " COLLATE LOCALIZED";

			cursor = db.query("servers", null, "countryShort=? and provincename =? and hostName LIKE?", new String[] { country, province,"%"+hostName+"%" }, null, null, orderBy);
		} else {
			orderBy = sortField + " COLLATE LOCALIZED DESC";

			cursor = db.query("servers", null, "countryShort=? and provincename =? and hostName LIKE?", new String[] { country, province,"%"+hostName+"%" }, null, null, orderBy);
		}

		if (cursor.moveToFirst()) {
			do {
				servers.add(readServer(cursor));
			} while (cursor.moveToNext());
		} else {
			Log.d("DBHelper", "0 rows");
		}
		cursor.close();
		db.close();

		return servers;
	}
	
	
	
	/**
	 * Same sorting as listByCountrySorted, within one city of one province.
	 */
	public List<VpnLine> listByCountryProvinceCitySorted(String country, String province, String city, String sortField, boolean descending) {
		List<VpnLine> servers = new ArrayList<VpnLine>();

		SQLiteDatabase db = this.getWritableDatabase();
		db.setLocale(Locale.CHINESE);


		Cursor cursor;
		String orderBy = "";

		if (!descending) {
			orderBy = sortField + " COLLATE LOCALIZED";

			cursor = db.query("servers", null, "countryShort=? and provincename =? and cityname =?", new String[] { country, province, city }, null, null, orderBy);
		} else {
			orderBy = sortField + " COLLATE LOCALIZED DESC";

			cursor = db.query("servers", null, "countryShort=? and provincename =? and cityname =?", new String[] { country, province, city }, null, null, orderBy);
		}

		if (cursor.moveToFirst()) {
			do {
				servers.add(readServer(cursor));
			} while (cursor.moveToNext());
		} else {
			Log.d("DBHelper", "0 rows");
		}
		cursor.close();
		db.close();

		return servers;
	}
	
	/**
	 * The narrowest filter: country, province and city, plus the substring host match, then the
	 * same caller-chosen sort.
	 */
	public List<VpnLine> listByCountryProvinceCityHostNameSorted(String country, String province, String city, String sortField, boolean descending,String hostName) {
		List<VpnLine> servers = new ArrayList<VpnLine>();

		SQLiteDatabase db = this.getWritableDatabase();
		db.setLocale(Locale.CHINESE);


		Cursor cursor;
		String orderBy = "";

		if (!descending) {
			orderBy = sortField + " COLLATE LOCALIZED";

			cursor = db.query("servers", null, "countryShort=? and provincename =? and cityname =? and hostName LIKE?", new String[] { country, province, city,"%"+hostName+"%" }, null, null, orderBy);
		} else {
			orderBy = sortField + " COLLATE LOCALIZED DESC";

			cursor = db.query("servers", null, "countryShort=? and provincename =? and cityname =? and hostName LIKE?", new String[] { country, province, city,"%"+hostName+"%" }, null, null, orderBy);
		}

		if (cursor.moveToFirst()) {
			do {
				servers.add(readServer(cursor));
			} while (cursor.moveToNext());
		} else {
			Log.d("DBHelper", "0 rows");
		}
		cursor.close();
		db.close();

		return servers;
	}
	
	/**
	 * Deletes by host name alone, so the passed object's other fields do not matter. Since
	 * hostName is unique, at most one row goes.
	 */
	public void removeFavorite(VpnLine server) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("favorites", "hostName = ?", new String[] { server.getHostName() });
		db.close();
	}
	
	
	/**
	 * Removes the MyLines row with this host name; other tables keep theirs.
	 */
	public void removeMyLine(VpnLine server) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("MyLines", "hostName = ?", new String[] { server.getHostName() });
		db.close();
	}
	
	/**
	 * All deletes run in one transaction, so they are committed together when endTransaction runs.
	 */
	public void removeMyLines(List<VpnLine> servers) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		db.beginTransaction();
		
		for (int i=0;i<servers.size();i++){
			db.delete("MyLines", "hostName = ?", new String[] { servers.get(i).getHostName() });
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		
		
		db.close();
	}
	
	
	/**
	 * Removes the mylasts row with this host name.
	 */
	public void removeMyLast(VpnLine server) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("mylasts", "hostName = ?", new String[] { server.getHostName() });
		db.close();
	}
	
	/**
	 * Only servers and configs are emptied. favorites, MyLines and mylasts keep their rows,
	 * although MyLines entries disappear from getMyLinesInServers until their hosts are saved into
	 * servers again.
	 */
	public void clearServers() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("servers", null, null);
		db.delete("configs", null, null);
		db.close();
	}
	
	/**
	 * split without a limit drops trailing empty strings. "a,k,v" stores name k with item v;
	 * "a,k," gives two parts and is skipped, as is "a,k,v,w". The first field is never stored.
	 */
	public void saveConfigs(List<String> lines)
	{
	    SQLiteDatabase db = this.getWritableDatabase();
	    
	    db.beginTransaction();

	    for (int i = 0; i < lines.size(); i++) {
			String[] parts = lines.get(i).split(",");
			if (parts.length == 3){
				
				// Create ContentValues
				  ContentValues cv = new ContentValues();
				  cv.put("configname", parts[1]);
				  cv.put("configitem", parts[2]);

				  db.insert("configs", null, cv);
				
			}
	    }
	    db.setTransactionSuccessful();
	    
	    db.endTransaction();

	    // Closing database connection
	    db.close();
	}
	
	/**
	 * Returns the item stored under configKey, or null when no config has that name.
	 */
	public String getConfigItem(String configKey) {
		SQLiteDatabase db = this.getWritableDatabase();

		Cursor cursor = db.rawQuery("SELECT configitem FROM configs WHERE configname = ?", new String[] { configKey });
		String ret = null;

		if (cursor.moveToFirst()) {
			ret = cursor.getString(0);
		} else {
			Log.d("DBHelper", "0 rows");
		}

		cursor.close();
		db.close();

		return ret;
	}

}
