/*
 * Opens the local SQLite database "apps" at schema version 1. When the database is first created,
 * it lays out four tables for profiles, groups, friends and audio entries.
 */
package saving.vk.kontakto;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Sql extends SQLiteOpenHelper {

	public Sql(Context _context) {
		super(_context, "apps", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		String sql = "CREATE TABLE profiles (" +
			"id integer primary key autoincrement, " +
			"name text, " +
			"photo text, " +
			"wallpapers text, " +
			"token text, " +
			"mail integer);";
		database.execSQL(sql);

		sql = "CREATE TABLE groups (" +
			"id integer primary key autoincrement, " +
			"name text, " +
			"photo text, " +
			"text text, " +
			"position integer, " +
			"admin integer);";
		database.execSQL(sql);

		sql = "CREATE TABLE friends (" +
			"id integer primary key autoincrement, " +
			"name text, " +
			"photo text, " +
			"text text, " +
			"position integer);";
		database.execSQL(sql);

		sql = "CREATE TABLE audios (" +
			"id integer primary key autoincrement, " +
			"owner_id text, " +
			"duration integer, " +
			"album_id integer, " +
			"genre_id integer, " +
			"lyrics_id integer, " +
			"save integer, " +
			"wall integer, " +
			"pop integer, " +
			"rec integer, " +
			"im text, " +
			"title text, " +
			"artist text, " +
			"position integer, " +
			"dir text);";
		database.execSQL(sql);
	}

	/**
	 * With an empty body, raising the version passed to super leaves existing tables exactly as
	 * they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase base, int oldVersion, int newVersion) {
	}

}
