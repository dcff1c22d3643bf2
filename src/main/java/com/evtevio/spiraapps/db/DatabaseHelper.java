/*
 * Keeps a prebuilt SQLite database in the app's database folder under a name carrying DB_VERSION,
 * such as pbd230.db. manageDatabase clears other versioned files and, when the current file is
 * absent or a fresh copy is forced, joins the asset parts under db into it. The other public
 * static helpers rename, delete, find or back up versioned files; each catches exceptions, prints
 * them and reports false, -1 or nothing. An instance is an SQLiteOpenHelper whose create and
 * upgrade hooks do nothing, so the copied file must already exist; openDataBase opens it directly
 * into myDataBase, which close releases before the helper's own connection.
 */
package com.evtevio.spiraapps.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evtevio.spiraapps.Activity.DictionaryActivity;
import com.evtevio.spiraapps.DictionaryApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABSE_FILE_FORMAT = "pbd%d.db";
	public static final String DATABSE_FILE_FOLDER_NAME = "db/";

	public static final int CURRENT_DATABASE_STRUCTURE_FIRST_VERSION = 17;

	/**
	 * Used with matches() to pick whole names of versioned files and with find() to read a
	 * version; group 1 holds the number, so pbd17.db gives 17.
	 */
	public static final Pattern DATABSE_FILE_PATTERN = Pattern.compile("pbd([0-9]+).db");

	public static final int DB_VERSION = 230;	
	private SQLiteDatabase myDataBase;
	private Context context;

	public void openDataBase() throws SQLException {

		// No CREATE_IF_NECESSARY flag is passed, so the file placed by manageDatabase must already
		// be there.
		String myPath = context.getDatabasePath(getDBName(context)).getAbsolutePath(); 
		myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);

	}

	@Override
	public synchronized void close() {

		if (myDataBase != null)
			myDataBase.close();

		super.close();

	}

	public DatabaseHelper(Context context) { 

		super(context, getFileName(context), null, getVersionNo(context));
		this.context = context;

	}	

	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}


	public static boolean databaseFileExists(Context context) {
		try{
			java.io.File dbFile = context.getDatabasePath(getDBName(context));
			return dbFile.exists();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static boolean updateDatabaseFile(Context context, int oldVersion) {
		try{
			// Moves the file of oldVersion to the current name; the result is renameTo's, so it is
			// false when the old file is missing.
			File oldDbFile = context.getDatabasePath(getDBName(oldVersion));
			File newDbFile = context.getDatabasePath(getDBName(context));
			return oldDbFile.renameTo(newDbFile);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public static boolean deleteDatabaseFile(Context context, int version) {
		try{	
			java.io.File dbFile = context.getDatabasePath(getDBName(version));
			return dbFile.delete();
		} catch (Exception e) {
			e.printStackTrace();
		} 

		return false;
	}

	public static boolean deleteDatabaseFile(Context context) {
		try{	
			java.io.File dbFile = context.getDatabasePath(getDBName(context));
			return dbFile.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}	
	
	public static int getExistingDatabaseFileVersion(DictionaryActivity dictionaryActivity) {

		try {
			// Scans the folder holding the current database; find() accepts the pattern anywhere
			// in a name, and the first match in listFiles order, which File does not define,
			// decides the version.
			java.io.File dir = dictionaryActivity.getDatabasePath(getDBName(dictionaryActivity)).getParentFile();
			if (dir.exists() && dir.isDirectory()) {


				File[] files =  dir.listFiles();
				if (files == null)
					return -1;

				for (File aFile : files) {
					if (!aFile.isFile()) continue;

					Matcher dbFileMatcher = DATABSE_FILE_PATTERN.matcher(aFile.getName());

					if (dbFileMatcher.find()) {
						return Integer.parseInt(dbFileMatcher.group(1));
					}
				}


			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;

	}
	
	/**
	 * Gives the old file the current name before building the DatabaseAccessor, has it write
	 * backup.txt into the database folder, closes it, then deletes the file under both names; a
	 * failure at any step skips the steps after it.
	 */
	public static void backupInFile(DictionaryActivity dictionaryActivity, int oldVersion) {
		try{
			File destFile = dictionaryActivity.getDatabasePath(getDBName(dictionaryActivity));
			File oldDatabaseFile = dictionaryActivity.getDatabasePath(getDBName(oldVersion));
			oldDatabaseFile.renameTo(destFile);
			DatabaseAccessor databaseAccessor = new DatabaseAccessor(dictionaryActivity);				

			databaseAccessor.backupFile(dictionaryActivity.getDatabasePath("backup.txt"));
			
			databaseAccessor.closeDB();

			destFile.delete();				
			oldDatabaseFile.delete();

		}
		catch (Exception e) {
			e.printStackTrace();
		}	

	}

	public static void manageDatabase(DictionaryActivity dictionaryActivity, final boolean forceNewBD) {

		try {
			String dbName = getDBName(dictionaryActivity);
			java.io.File dbFile = dictionaryActivity.getDatabasePath(dbName);			
			
			java.io.File dir = dbFile.getParentFile();
			// Besides creating a missing folder, this pass deletes each regular file whose whole
			// name is another version, e.g. pbd229.db while pbd230.db is current; a plain file in
			// the folder's place is removed and a folder made instead.
			if (!dir.exists()) {
				dir.mkdirs();
			} else if (dir.isDirectory()) {
				File[] files =  dir.listFiles();
				if (files != null && files.length > 0) {
					for (int i = 0; i < files.length; i++) {
						File aFile = files[i];
						if (!aFile.isFile()) continue;
						String fileName = aFile.getName();
						if (!fileName.equals(dbName)) {
							Matcher dbFileMatcher = DATABSE_FILE_PATTERN.matcher(aFile.getName());
							// The whole name must match, so the journal and WAL files of the
							// current database stay.
							if (dbFileMatcher.matches()) { 
								files[i].delete();							
							}
						}
					}
				}

			} else {
				dir.delete();
				dir.mkdirs();
			}

			boolean dbFileExists = dbFile.exists();

			// forceNewBD discards the current copy so the block below rebuilds it from the assets;
			// if the delete throws, dbFileExists stays true and no copy is made.
			if (forceNewBD && dbFileExists) {
				try {
					dbFile.delete();
					dbFileExists = false;					
				}
				catch (Exception e) {
					e.printStackTrace();
				}	


			} 
			if (!dbFileExists){
			OutputStream myOutput; 


			// The copy takes the database's name only once complete, so a failed copy is made
			// again on the next start.
			File partFile = new File(dbFile.getPath() + ".part");
			myOutput = new FileOutputStream(partFile);

			int len;
			byte[] buffer = new byte[1024];

			// The database ships as several asset parts, joined in name order
			String[] myAssets = dictionaryActivity.getAssets().list("db");
			// Sorting is plain String order, so part names must sort in join order, for instance
			// with zero-padded numbers.
			Arrays.sort(myAssets);
			int length = myAssets.length;
			for (int i = 0;i < length; i++) {
				InputStream myInput = dictionaryActivity.getAssets().open(DatabaseHelper.DATABSE_FILE_FOLDER_NAME + myAssets[i]);
				while (true) {
					// read returns -1 at the end of a part, and a 0-byte read ends that part here
					// too.
					len = myInput.read(buffer);
					if (len <= 0)
						break;
					myOutput.write(buffer, 0, len);

				}
				myInput.close();
			}

			myOutput.flush();
			myOutput.close();
			partFile.renameTo(dbFile);

		}	
	} 
	catch (Exception e) {
		e.printStackTrace();
	}
}

private static String getFileName(Context context) {
	// The SD-card case passes an absolute path so SQLiteOpenHelper opens that exact file;
	// otherwise the bare name is resolved in the app's default database folder.
	if (((DictionaryApp)context.getApplicationContext()).isOnSdCard())
		return context.getDatabasePath(getDBName(context)).getAbsolutePath();
	else
		return getDBName(context);
}

/**
 * Ignores the context: every file name and the helper's schema version come from DB_VERSION.
 */
private static int getVersionNo(Context context) {
	return DB_VERSION;
}

private static String getDBName(Context context) {
	// Locale.ENGLISH keeps the digits ASCII whatever the device locale, so the name matches
	// DATABSE_FILE_PATTERN.
	return String.format(Locale.ENGLISH, DATABSE_FILE_FORMAT,getVersionNo(context));
}

private static String getDBName(int version) {
	return String.format(Locale.ENGLISH, DATABSE_FILE_FORMAT, version);
}


}
