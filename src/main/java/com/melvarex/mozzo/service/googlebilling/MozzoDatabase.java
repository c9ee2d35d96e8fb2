package com.melvarex.mozzo.service.googlebilling;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Static holder for one shared writable SQLite connection. init must run before any other method,
 * otherwise dbWriter is null.
 */
public class MozzoDatabase {

	/** La version de la base de donnee */
	private static final int DATABASE_VERSION = 6;


	/** Le handler qui gere la BDD */
	private static DatabaseHelper databaseHelper = null;
	private static SQLiteDatabase dbWriter = null;
	
    private static String DATABASE_NAME = "ContentStore.db"; 
    
	public static void init(Context context){
		// Only the first init opens the database. Later calls, even with another context, do
		// nothing.
		if(databaseHelper == null){
			databaseHelper = new DatabaseHelper(context);
			dbWriter = databaseHelper.getWritableDatabase();
		}
	}
	/**
	 * La classe qui permet d'ouvrir et de mettre a jour la BDD
	 * 
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		/**
		 * Le constructeur qui ouvre ou cree la BDD
		 * 
		 * @param context
		 *            Le contexte generale de l'application
		 */
		public DatabaseHelper(Context context) {
			// Raising DATABASE_VERSION makes existing installs run onUpgrade on the next open.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * La methode a executer lors de la premiere ouverture de la BDD (A utiliser
		 * pour la creation de tables)
		 * 
		 * @param db
		 *            L'objet qui represente la BDD
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS MozzoGGLContent (ContentID TEXT PRIMARY KEY, State INT, OrderId TEXT)");
			
			// Favourites are keyed by content and page without a primary key, so duplicate rows
			// are possible.
			db.execSQL("CREATE TABLE IF NOT EXISTS FCCS_Favoris (ContentID TEXT, PageNum INT, Description TEXT, Date DATE DEFAULT CURRENT_DATE)");
			db.execSQL("CREATE TABLE IF NOT EXISTS FCCS_FileInfos (ContentID TEXT, MZDate TEXT, IADate TEXT)");
		}

		/**
		 * La methode compare la version actuelle de la BDD, Si elle est inferieur a
		 * DATABASE_VERSION ceci permet de mettre a jour la BDD
		 * 
		 * @param db
		 *            L'objet qui represente la BDD
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Every upgrade drops MozzoGGLContent with all its rows and recreates it empty. The
			// FCCS tables are kept and are not created here if they are missing.
			db.execSQL("DROP TABLE IF EXISTS MozzoGGLContent");
			db.execSQL("CREATE TABLE IF NOT EXISTS MozzoGGLContent (ContentID TEXT PRIMARY KEY, State INT, OrderId TEXT)");
		}
	}
	
	/**
	 * Each of these methods runs the given SQL as-is, with no argument binding. Errors propagate
	 * to the caller.
	 */
	public static void createTable(final String request){
		dbWriter.execSQL(request);
	}

	/**
	 * Methode permettant d'insérer des elements dans la table recuperer
	 * 
	 * @param request
	 *            La requete pour insérer des elements au table
	 */
	public static void insert(final String request) {
		dbWriter.execSQL(request);
	}

	/**
	 * @param request
	 *            La requete qui permet de supprime une ligne
	 */
	public static void delete(final String request) {
		dbWriter.execSQL(request);
	}

	/**
	 * @param request
	 *            La requete qui permet de mettre a jours la BDD
	 */
	public static void update(String request) {
		dbWriter.execSQL(request);
	}
	
	public static Cursor selectIfExists(String table, String[] columns, String selection,
	  String[] selectionArgs, String groupBy, String having,
	  String orderBy, boolean hasOnlyOneRow) {
		Cursor cur = null;
		try {
			cur = dbWriter.query(table, columns, selection, selectionArgs, groupBy, having,orderBy);
			// With hasOnlyOneRow, a cursor is returned only for exactly one row. Zero or several
			// rows close the cursor and return null. Without it, any cursor is returned, including
			// an empty one, and the caller must close it. Query errors also return null.
			if ((hasOnlyOneRow && cur.getCount() == 1) || hasOnlyOneRow == false) {
				return cur;
			} else {
				if (cur != null) {
					cur.close();
				}
				return null;
			}
		} catch (Exception e) {
			return null;
		}
	}
}
