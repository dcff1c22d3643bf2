/*
 * Wraps one SQLite dictionary database opened through DatabaseHelper. It answers lookups between
 * English words in table eng and other-language words in tables other, oten and other_words, and
 * it keeps the user tables for history, study plan, added words and scores. Reads go through rdb
 * and writes through wdb; both come from the same helper in the constructor, and closeDB releases
 * and nulls all three. Detail blobs in other.ed and oten.en are encrypted JSON arrays handled by
 * EncryptionUtils. An ed array holds groups whose first item is a type serial and whose other
 * items are oten serials, and getOtherIds and getOtherWords resolve those serials into words.
 * getBackupBytes and restore move the user tables as compressed JSON, and loadWord rebuilds eng,
 * other and oten rows from an added-words list.
 */
package com.evtevio.spiraapps.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.SparseArray;

import com.evtevio.spiraapps.Activity.DictionaryActivity;
import com.evtevio.spiraapps.utils.EncryptionUtils;
import com.evtevio.spiraapps.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DatabaseAccessor
{
	/**
	 * Owns the connection that rdb and wdb come from. It is set to null when the constructor fails
	 * and after closeDB succeeds.
	 */
	public DatabaseHelper myDbHelper = null;	
	public SQLiteDatabase rdb = null;
	public SQLiteDatabase wdb = null;
	
	/**
	 * Last exception stored by addWord and by several lookups; each new failure overwrites it.
	 */
	private Exception e;
	
	/**
	 * Names of the user tables that createTablesAndPorcess creates when missing. The history and
	 * study plan tables share the columns serial (primary key), word and add_time.
	 */
	private final String ADDED_WORDS_TABLE_NAME = "new_added";	
	private final String NEW_HISTORY_OTHER_TABLE_NAME = "new_history_other";	
	private final String NEW_HISTORY_TABLE_NAME = "new_history";
		
	private final String NEW_STUDY_PLAN_OTHER_TABLE_NAME = "new_study_plan_other";	
	private final String NEW_STUDY_PLAN_TABLE_NAME = "new_study_plan";	
	private final String OTHER_WORDS_TABLE_NAME = "other_words";	

	/**
	 * Opens the bundled database with openDataBase before asking for the two handles. On any
	 * failure the helper is closed and nulled and the exception is rethrown, so the caller gets an
	 * exception rather than an instance.
	 */
	public DatabaseAccessor(Context context) throws Exception
	{					
		try
		{		
    	    myDbHelper = new DatabaseHelper(context);
    	    myDbHelper.openDataBase();
            rdb = myDbHelper.getReadableDatabase();
            wdb = myDbHelper.getWritableDatabase();
		}
		catch(final Exception e)
		{
			Log.i ( "DREG" , "DATABASE CAN NOT OPEN" );
			myDbHelper.close();
			myDbHelper = null;
			throw e;
		}
	}
	
	/**
	 * Closes the helper before the two handles. The fields are nulled only when every close call
	 * returned, because the nulling sits inside the same try.
	 */
	public final synchronized void closeDB()
	{
		try
		{
			myDbHelper.close();
			rdb.close();
			wdb.close();
			
			myDbHelper = null;
			rdb = null;
			wdb = null;
		}
		catch(final Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Counts sqlite_master rows of type table with this name. It returns false when no row matches
	 * and also when the query itself fails.
	 */
	public final boolean doesExistsTable(final String tableName)
	{
		boolean result = false;
		try
		{
			Cursor cursor = rdb.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE (type='table') AND (name='"+tableName+"')ORDER BY name;", null);
			while(cursor.moveToNext())
			{
				// COUNT(*) is read as text and parsed; any count above zero sets the result to
				// true.
				if(Integer.parseInt(cursor.getString(0)) > 0)
				{
					result = true;					
				}
			}
			cursor.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Creates a generic table with an id primary key and a word column; errors are only printed.
	 */
	public final void createTabeIfDoesNotExists(final String tableName)
	{
		try
		{
			this.wdb.execSQL("create table if not exists "+ tableName+"(id INTEGER PRIMARY KEY, word TEXT)");	 
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Ensures the user tables exist. other_words is built from the oten and other words in one
	 * bulk query. If that bulk step throws, copyOtherWordsOneByOne refills it one row at a time.
	 */
	public final void createTablesAndPorcess()
	{
		// Set to false only by an exception in the other_words block below. The fallback copy at
		// the end runs only in that case.
		boolean bulkCopySucceeded = true;
		try
		{
			// An existing other_words table is left as it is, so the bulk fill runs only right
			// after creation and repeated calls add no duplicate rows.
			if(!doesExistsTable(OTHER_WORDS_TABLE_NAME))
			{
				wdb.execSQL("create table if not exists "+OTHER_WORDS_TABLE_NAME+"(word TEXT PRIMARY KEY)");
				// UNION already drops repeats between oten and other. Because word is the primary
				// key, any duplicate would still make the insert throw and trigger the row-by-row
				// fallback.
				wdb.execSQL("INSERT INTO "+OTHER_WORDS_TABLE_NAME+" ( word ) SELECT DISTINCT w FROM ( SELECT ot AS w FROM oten UNION SELECT word AS w FROM other )");
			}
		}
		catch(Exception e)
		{
			bulkCopySucceeded = false;
			e.printStackTrace();
		}	
		
		// Each user table is created in its own try, so one failure does not stop the others;
		// these failures are silent.
		try
		{
			if(!doesExistsTable(NEW_STUDY_PLAN_TABLE_NAME))
				wdb.execSQL("create table if not exists "+NEW_STUDY_PLAN_TABLE_NAME+"(serial INTEGER PRIMARY KEY , word TEXT , add_time INTEGER NOT NULL)");	
		}
		catch(Exception e)
		{
		}	
		
		try
		{
			if(!doesExistsTable(this.NEW_STUDY_PLAN_OTHER_TABLE_NAME))
				wdb.execSQL("create table if not exists "+this.NEW_STUDY_PLAN_OTHER_TABLE_NAME+"(serial INTEGER PRIMARY KEY , word TEXT , add_time INTEGER NOT NULL)");	
		}
		catch(Exception e)
		{
		}		
		
		try
		{
			if(!doesExistsTable(ADDED_WORDS_TABLE_NAME))
				wdb.execSQL("create table if not exists "+ADDED_WORDS_TABLE_NAME+"(word TEXT PRIMARY KEY , details TEXT  NOT NULL)");	
		}
		catch(Exception e)
		{
		}	
				
		try
		{
			if(!doesExistsTable(NEW_HISTORY_TABLE_NAME))
				wdb.execSQL("create table if not exists "+NEW_HISTORY_TABLE_NAME+"(serial INTEGER PRIMARY KEY , word TEXT , add_time INTEGER NOT NULL)");	
		}
		catch(Exception e)
		{
		}	
		
		try
		{
			if(!doesExistsTable(NEW_HISTORY_OTHER_TABLE_NAME))
				wdb.execSQL("create table if not exists "+NEW_HISTORY_OTHER_TABLE_NAME+"(serial INTEGER PRIMARY KEY , word TEXT , add_time INTEGER NOT NULL)");	
		}
		catch(Exception e)
		{
		}		
		
		try
		{
			// Inserts a type row with a NULL serial, so SQLite assigns the key. This runs on every
			// call, and whatever the table's constraints do with a repeat is swallowed here.
			wdb.execSQL("INSERT INTO type VALUES ( NULL,'MORE')");
		}
		catch(Exception e)
		{
		}		
		
		// The fallback runs last, after the other tables already exist.
		if(!bulkCopySucceeded)
		try
		{
			copyOtherWordsOneByOne();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Refills other_words from oten.ot, then from other.word. Each insert has its own try, so a
	 * duplicate word (the primary key) skips only that row.
	 */
	private void copyOtherWordsOneByOne()
	{
			Cursor cursor = null;
			ContentValues cv = null;
			try
			{
				cursor  = rdb.rawQuery("SELECT ot FROM oten",null);
				cv = new ContentValues();
				while(cursor.moveToNext())
				{
					try
					{
						// put replaces the previous value under "word", so one ContentValues
						// serves every row of the loop.
						cv.put("word", cursor.getString(0));
						wdb.insertOrThrow(OTHER_WORDS_TABLE_NAME, null, cv);
					}
					catch(Exception e)
					{	
					}
				}
				cursor.close();
				
				cursor  = rdb.rawQuery("SELECT word FROM other",null);
				cv = new ContentValues();
				while(cursor.moveToNext())
				{
					try
					{
						cv.put("word", cursor.getString(0));
						wdb.insertOrThrow(OTHER_WORDS_TABLE_NAME, null, cv);
					}
					catch(Exception e)
					{	
					}
				}
				cursor.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
	}
	
	
	/**
	 * Returns [serial, initCap English word, other word], or null when eng has no such word. Slot
	 * 2 stays null when other has no row for the serial.
	 */
	public final String[] findWord(final String word)
	{
		String[] result = null;
		try
		{
			// The word is upper-cased before quotes are doubled; for example o'neil becomes
			// O''NEIL inside the SQL literal.
			Cursor cursor = rdb.rawQuery(String.format("SELECT serial,word FROM eng WHERE word = '%s' ",word.toUpperCase(Locale.ENGLISH).replace("'", "''")),null);
			if(cursor.moveToNext())
			{
				result = new String[3];
				result[0] = cursor.getString(0);
				result[1] = Utils.initCap(cursor.getString(1));
			}
			cursor.close();
			
			if(result != null)
			{
				// The serial read from eng is placed in the query as plain numeric text.
				cursor = rdb.rawQuery(String.format("SELECT word FROM other WHERE serial = %s ",result[0]),null);
				
				if(cursor.moveToNext())
				{
					result[2] = cursor.getString(0);
				}
				cursor.close();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return result;
	}
	
	
	/**
	 * Picks one random other row that has a non-null ed, then reads the eng word with the same
	 * serial. The word is returned as stored, without initCap, and the result is null when no row
	 * qualifies.
	 */
	public final String getWordOfTheDay() 
    {    	
		String random = null;
    	
    	try
    	{
    		Cursor cursor  = rdb.rawQuery("SELECT serial FROM other WHERE  ( ed IS NOT NULL)  ORDER BY RANDOM() LIMIT 1",null);
    		
    		// -1 marks that no other row was found, which skips the second query.
    		int serial = -1;
    		if(cursor.moveToNext())
    		{
    			serial = cursor.getInt(0);
    		}
    		cursor.close();
    		
    		if (serial != -1)
    		{
    			cursor  = rdb.rawQuery(String.format(Locale.ENGLISH,"SELECT word FROM eng WHERE serial = %d ",serial),null);
    			
    			if(cursor.moveToNext())
    			{
    				random = cursor.getString(0);
    			}
    			cursor.close();
    		}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
		
    	return random;
    }
	
	
	/**
	 * Inserts the upper-cased English word into eng and then splits otwords on commas. For "a, b,
	 * c", "a" becomes the other row for the new eng serial. "b" and "c" become oten rows whose en
	 * is the encrypted JSON ["word"], with word as passed. All three go into other_words. If the
	 * eng insert throws, nothing else is written.
	 */
	public void addWord(final String word, final String otwords) 
	{
		String[] data = null;
		long id = 0;
		try
    	{
			ContentValues cv = new ContentValues();
			cv.put("word", word.toUpperCase(Locale.ENGLISH));
			id = wdb.insertOrThrow("eng", null, cv);
			
			// An empty otwords still splits into one empty item, which is written like any other
			// item.
			data = otwords.split(",");
			
			int i=0;
			while (true)
			{
				if(i >= data.length)
				{
					break;
				}
				
				// A failing insert of the first item is kept in this.e, and the loop goes on.
				if(i == 0)
				{
					try
					{
						cv = new ContentValues();
						cv.put("serial", id);
						cv.put("word", data[i].trim());
						wdb.insertOrThrow("other", null, cv);
					}
					catch(Exception e)
					{
						this.e = e;
					}
				}
				else
				{
					// The oten insert has no inner try, so a failure here ends the loop and keeps
					// the items already written.
					cv = new ContentValues();
					cv.put("ot", data[i].trim());
					JSONArray arr = new JSONArray();
					arr.put(word);
					cv.put("en", EncryptionUtils.encrypt(arr.toString().getBytes()));
					wdb.insertOrThrow("oten", null, cv);
				}
				
				cv = new ContentValues();
				cv.put("word", data[i].trim());	
				// A word already listed stays as it is, and the items after it still go in.
				wdb.insertWithOnConflict(OTHER_WORDS_TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
				
				i++;
			}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
	}
	
	 /**
	  * Returns [word, meanings...]. The first meaning is the eng word of the other row for this
	  * word with the longest ed. Then come all eng words whose other rows match, then the English
	  * lists decoded from matching oten rows. contains checks keep each meaning once. When the
	  * first lookup matches, a history entry is recorded, trimmed to max_history.
	  */
	 public final JSONArray getDataFromOtherWordForPopup(final String word,final int max_history)
	 {
		JSONArray json_result = new JSONArray();
		Cursor cursor = null;
		try
    	{
			json_result.put(word);
				
			final ArrayList<String> meanings = new ArrayList<String>();
			String serial = null;
			
			final String param = word.replace("'", "''");
			
			// Doubling quotes never shortens a string, so this is empty only for an empty word,
			// and the result is then just [""].
			if (param.length() == 0)
			{
				return json_result;
			}
			
			try
			{
				//FIND IF THERE IS ENGLISH WORD
				cursor  = rdb.rawQuery(String.format(Locale.ENGLISH,"SELECT serial,word FROM eng WHERE serial = ( SELECT serial FROM other WHERE ((word =  '%s') AND (ed IS NOT NULL)) ORDER BY LENGTH(ed) DESC LIMIT 1 )",param),null);
				if(cursor.moveToNext())
				{
					serial = cursor.getString(0);
					meanings.add(cursor.getString(1));
				}
				cursor.close();
			}
			catch(Exception e)
			{
				this.e = e;
				e.printStackTrace();
				// A failure in the first lookup returns only [word] and writes no history.
				return json_result;
			}
			if(serial != null)
			{
				// History is written before the remaining queries, so a later failure still leaves
				// the entry in place.
				addToHistoryOther(serial, word, System.currentTimeMillis(), max_history);
			}
			
			cursor  = rdb.rawQuery(String.format("SELECT word FROM eng WHERE serial IN ( SELECT serial FROM other WHERE word = '%s')",param),null);
			while(cursor.moveToNext())
			{
				String eng_word = cursor.getString(0);
				
				if(!meanings.contains(eng_word))meanings.add(eng_word);
			}
			cursor.close();
			
			cursor  = rdb.rawQuery(String.format("SELECT en FROM oten WHERE ot = '%s'",param),null);
			while(cursor.moveToNext())
			{	
				if(!cursor.isNull(0))
				{
					final byte[] data = cursor.getBlob(0);
					
					// Blobs of four bytes or fewer are skipped without decoding.
					if(data.length > 4)
					{
						JSONArray arr = new JSONArray(new String(EncryptionUtils.decrypt(data),"UTF-8"));
						final int l = arr.length();
						for(int i=0;i<l;i++)
						{
							final String eng_word = arr.getString(i);
							if(!meanings.contains(eng_word))meanings.add(eng_word);
						}
					}
				}
				
			}
			cursor.close();
			
			
			// The meanings follow the word, which stays at index 0.
			for(int i=0,l=meanings.size();i<l;i++)
			{
				json_result.put(meanings.get(i));
			}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
		
    	return json_result;
	 }
	 
	 
	 /**
	  * Same split as addWord. The first item updates the other row for serial, and the rest become
	  * oten rows that map back to englishWord.
	  */
	 public void updateWordMeaning(final String serial,final String englishWord, final String data) 
	{
		String[] arr = null;
		try
    	{
			// Uses the same comma split as addWord; an empty data string still gives one empty
			// item.
			arr = data.split(",");
			
			int i=0;
			while (true)
			{
				if(i >= arr.length)
				{
					break;
				}
				
				if(i == 0)
				{
					try
					{
						ContentValues cv = new ContentValues();
						cv.put("word", arr[i].trim());
						// The first item overwrites other.word for the given serial; a failure is
						// printed and the loop continues.
						wdb.update("other", cv, " serial = "+serial+" ", null);
						
					}
					catch(Exception e)
					{
						
						e.printStackTrace();
					}
				}
				else
				{
					ContentValues cv = new ContentValues();
					cv.put("ot", arr[i].trim());
					JSONArray jsonarr = new JSONArray();
					jsonarr.put(englishWord);
					cv.put("en", EncryptionUtils.encrypt(jsonarr.toString().getBytes()));
					// This insert has no inner try, so a failing oten insert ends the loop and
					// later items are not written.
					wdb.insertOrThrow("oten", null, cv);
				}
				
				ContentValues cv = new ContentValues();
				cv.put("word", arr[i].trim());	
				// A word already listed stays as it is, and the items after it still go in.
				wdb.insertWithOnConflict(OTHER_WORDS_TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
				
				i++;
			}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
	}
	 
	 /**
	  * Matches are appended to results, and the same list is returned. The limit applies to this
	  * query only, not to the list's size.
	  */
	 public final List<String> searchEnglishWords(final String input,final int limit,final List<String> results,final boolean ordered)
	 {
		 try
		 {
			 // The input is upper-cased and its quotes are doubled, and % is appended for a prefix
			 // match; for example ab gives LIKE 'AB%'. The characters % and _ in the input act as
			 // LIKE wildcards.
			 String word = input.toUpperCase(Locale.ENGLISH).replace("'", "''");
			 
			 String query = ordered? String.format(Locale.ENGLISH,"SELECT word FROM eng WHERE word like '%s' ORDER BY word ASC LIMIT %d ",word+"%",limit) : String.format(Locale.ENGLISH,"SELECT word FROM eng WHERE word like '%s' LIMIT %d ",word+"%",limit); 
			 
			 final Cursor cursor = this.rdb.rawQuery(query, null);
			 String found = null;
			 while(cursor.moveToNext()) 
			 {
				 // Stored words are passed through initCap before being added.
				 found =  Utils.initCap(cursor.getString(0));
				 
				 results.add(found);
			 }
			 cursor.close();
		 }
		 catch(Exception e) 
		 {
			 e.printStackTrace();
		 }
		 
		 return results;
	 }
	 
	 
 /**
  * Prefix search on other_words with the input's case kept. It returns a new list, which is empty
  * when nothing matches or the query fails.
  */
 public final List<String> searchOtherWords(final String input,final int limit,final boolean ordered)
 {
	 final List<String> list = new ArrayList<String>();
	 
	 try
	 {
		 String word = input.replace("'", "''");
		 
		 String query = ordered? String.format(Locale.ENGLISH,"SELECT word FROM other_words WHERE ( word like '%s' )  ORDER BY word ASC LIMIT %d ",word+"%",limit) : String.format(Locale.ENGLISH,"SELECT word FROM other_words WHERE ( word like '%s' )  LIMIT %d ",word+"%",limit); 
		 
		 final Cursor cursor = this.rdb.rawQuery(query, null);
		 while(cursor.moveToNext()) 
		 {
			 list.add(cursor.getString(0));
		 }
		 cursor.close();
	 }
	 catch(Exception e) 
	 {
		 e.printStackTrace();
	 }
	 
	 return list;
 }
 
	 	/**
	 	 * Two-pass prefix search. Matches for greek come first, and then matches for
	 	 * transliteration fill the rest of the limit. With a limit of 10 and 7 hits on the first
	 	 * pass, the second query asks for LIMIT 3. The second pass is always sorted, whatever
	 	 * ordered says, and it does not check the first pass's list.
	 	 */
	 	public final List<String> searchOtherWords(final String greek,final String transliteration,final int limit,final boolean ordered)
	 	{
	 		final List<String> list = new ArrayList<String>();
	 		
	 		Cursor cursor = null;
			try
	    	{
				String greek_word = greek.replace("'", "''");	
				String transliteration_word = transliteration.replace("'", "''");
				
				int remaining = 0;
				String query = ordered ? String.format(Locale.ENGLISH,"SELECT word FROM other_words WHERE ( word like '%s' )  ORDER BY word ASC LIMIT %d ",greek_word+"%",limit) : String.format(Locale.ENGLISH,"SELECT word FROM other_words WHERE ( word like '%s' )  LIMIT %d ",greek_word+"%",limit); 
				cursor  = this.rdb.rawQuery(query,null);
				while(cursor.moveToNext())
				{
					list.add(cursor.getString(0));
				}
				cursor.close();
				
				// A zero or negative remainder skips the second query.
				remaining =  limit - list.size();
				if(remaining > 0)
				{
					query = String.format(Locale.ENGLISH,"SELECT word FROM other_words WHERE ( word like '%s' )  ORDER BY word ASC LIMIT %d ",transliteration_word+"%",remaining); 
					cursor  = this.rdb.rawQuery(query,null);
					while(cursor.moveToNext())
					{
						list.add(cursor.getString(0));
					}
					cursor.close();
				}
	    	}
	    	catch(Exception e)
	    	{
	    		e.printStackTrace();
	    	}
			
	    	return list;
	 	}
 /**
  * Gathers English meanings for an other word in the same way as getDataFromOtherWordForPopup: eng
  * words through other.serial first, then the decoded oten lists, each kept once. It skips the
  * longest-ed lookup and writes no history, and an empty word gives an empty list.
  */
 public final List<String> searchEnglishFromOtherWords(final String word)
 {
	 final List<String> meanings = new ArrayList<String>();
	 
	 Cursor cursor = null;
		
		try
		{
			final String param = word.replace("'", "''");
			if(param.length() == 0)
			{
				return meanings;
			}
	    	
			cursor  = rdb.rawQuery(String.format("SELECT word FROM eng WHERE serial IN ( SELECT serial FROM other WHERE word = '%s')",param),null);
			while(cursor.moveToNext())
			{
				String eng_word = cursor.getString(0);
				
				if(!meanings.contains(eng_word))meanings.add(eng_word);
			}
			cursor.close();
			
			cursor  = rdb.rawQuery(String.format("SELECT en FROM oten WHERE ot = '%s'",param),null);
			while(cursor.moveToNext())
			{	
				if(!cursor.isNull(0))
				{
					final byte[] data = cursor.getBlob(0);
					
					if(data.length > 4)
					{
						JSONArray arr = new JSONArray(new String(EncryptionUtils.decrypt(data),"UTF-8"));
						final int l = arr.length();
						for(int i=0;i<l;i++)
						{
							final String eng_word = arr.getString(i);
							if(!meanings.contains(eng_word))meanings.add(eng_word);
						}
					}
				}
				
			}
			cursor.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return meanings;
 }
 
 /**
  * Returns [word, other word, ot words of every oten serial named in ed]. An empty word returns
  * null instead of an array. A match in eng also records a history entry trimmed to max_history.
  */
 public final JSONArray getDataFromWordForPopup(final String word,final int max_history)
 {
	JSONArray json_result = new JSONArray();
	Cursor cursor = null;
	try
	{
		json_result.put(word);
			
		JSONArray ids = null;
		String serial = null;
		
		final String param = word.replace("'", "''").toUpperCase(Locale.ENGLISH);
		
		if (param.length() == 0)
		{
			return null;
		}
		
		try
		{
			//FIND IF THERE IS ENGLISH WORD
			cursor  = rdb.rawQuery(String.format("SELECT serial,word,ed FROM other WHERE serial = (SELECT serial FROM eng WHERE word = '%s')",param),null);
			if(cursor.moveToNext())
			{
				serial = cursor.getString(0);
				json_result.put(cursor.getString(1));
				if(!cursor.isNull(2))
				{
					final byte[] data = cursor.getBlob(2);
					if(data.length > 4)
					{
						ids = new JSONArray(new String(EncryptionUtils.decrypt(data),"UTF-8"));
					}
				}
			}
			cursor.close();
			
			if(serial != null)
			{
				addToHistory(serial, word, System.currentTimeMillis(), max_history);
			}
			
		}
		catch(Exception e)
		{
			// An inner failure is only logged; ids stays null unless it was decoded before the
			// failure, and then no ot words are appended.
			Log.i("DREG",Utils.getException(e));
			e.printStackTrace();
		}
		
		if(ids != null)
		{
			// getOtherIds flattens the ed groups into one comma list of oten serials. When there
			// are none it returns null, and the text null in the IN list matches no row.
			JSONArray data = getOtherWordsForPopup(getOtherIds(ids));
			final int l = data.length();
			for(int i=0;i<l;i++)
			{
				json_result.put(data.get(i));
			}
		}
	}
	catch(Exception e)
	{
		Log.i("DREG",Utils.getException(e));
	}
	return json_result;
 }
 /**
  * ids is a comma-separated list of oten serials put straight into IN; the ot words come in the
  * order the database returns them.
  */
 public final JSONArray getOtherWordsForPopup(final String ids)
 {
	 final JSONArray otherWords = new JSONArray();
	 Cursor cursor = null;
		
		try
		{	
			cursor = rdb.rawQuery("SELECT ot FROM oten WHERE serial IN ("+ids+") ",null);
			while(cursor.moveToNext())
			{	
				otherWords.put(cursor.getString(0));
			}
			cursor.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	 
	 return otherWords;
 }
 
 
 /**
  * Exact match against eng after upper-casing, so the case of the input does not matter.
  */
 public final boolean isEnglishWord(final String toTest)
	{
		boolean result = false;
		Cursor cursor = null;
		try
		{
			cursor = rdb.rawQuery(String.format("SELECT word FROM eng WHERE  word = '%s'",toTest.replace("'", "''").toUpperCase(Locale.ENGLISH)),null);	
			result = cursor.moveToNext();
			cursor.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return result;
	}
 
 /**
  * Exact match against other_words with the input's case kept.
  */
 public final boolean isOtherWord(final String toTest)
	{
		boolean result = false;
		Cursor cursor = null;
		try
		{
			cursor = rdb.rawQuery(String.format("SELECT word FROM other_words WHERE word = '%s'",toTest.replace("'", "''")),null);	
			result = cursor.moveToNext();
			cursor.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return result;
	}
 
 
 /**
  * Returns seven slots: serial, other word, tr, detail JSON, ant, exm, def. A flag that is false
  * selects SQL null, so its slot reads as null. Slot 3 stays null when ed is missing, four bytes
  * or shorter, or names no oten serials. The result is null when the word is empty or eng has no
  * match.
  */
 public final String[] getDataFromWord(final String word,final boolean tr,final boolean ant,final boolean exm,final boolean def)
 {
	 String[] result = null; 
		 
		Cursor cursor  = null;
		try
    	{
			
			final String param = word.replace("'", "''").toUpperCase(Locale.ENGLISH);
			
			if (param.length() == 0)
			{
				return null;
			}
			JSONArray ids = null;
			
			// Each flag chooses between its column name and the literal null, so the column
			// positions stay fixed for the reads below.
			cursor = rdb.rawQuery(String.format("SELECT serial,word,%s,ed,%s,%s,%s FROM other WHERE serial = (SELECT serial FROM eng WHERE word = '%s')",(tr == true) ? "tr":"null",(ant == true) ? "ant" : "null",  (exm == true) ? "exm" : "null",  (def == true) ? "def" : "null", param),null);
			if(cursor.moveToNext())
			{
				result = new String[7];
				result[0] = cursor.getString(0);
				result[1] = cursor.getString(1);
				result[2] = cursor.getString(2);
				
				result[4] = cursor.getString(4);
				result[5] = cursor.getString(5);
				result[6] = cursor.getString(6);
				if(!cursor.isNull(3))
				{
					final byte[] data = cursor.getBlob(3);
					if(data.length > 4)
					{
						ids = new JSONArray(new String(EncryptionUtils.decrypt(data),"UTF-8"));
					}
				}
			}
			cursor.close();
			
			if(result != null)
			{
				// Each ed group [ps, s1, s2] becomes [ps, [ot, en...], ...] using the oten rows
				// found. For example, [[3,10,11]] with only oten row 10 present gives
				// [[3,["x","A"]]], and serials with no row are dropped.
				final String otherIds = (ids != null) ? getOtherIds(ids) : null;
				if(otherIds != null)
				{
					final SparseArray<JSONArray> dataToPut = getOtherWords(otherIds);
					final JSONArray detail = new JSONArray();
					JSONArray arr = null;
					JSONArray a = null;
					for(int i=0,l=ids.length();i<l;i++)
					{
						arr = ids.getJSONArray(i);
						a = new JSONArray();
						a.put(arr.getInt(0));
						for(int j=1,m=arr.length();j<m;j++)
						{
							final JSONArray dta = dataToPut.get(arr.getInt(j));
							if(dta != null)
							{
								a.put(dta);
							}
						}
						detail.put(a);
					}
					result[3] = detail.toString();
				}
			}
			
    	}
    	catch(Exception e)
    	{
    		this.e = e;
    		Log.i("DREG",Utils.getException(e));
    		e.printStackTrace();
    	}
		return result;
 }
 
 /**
  * Five-slot version of getDataFromWord (serial, other word, tr, detail JSON, ant) that matches
  * only when ed is not null. getDataFromOtherWord uses it for its fallback.
  */
 private final String[] getDataFromWordHavingDetails(final String word,final boolean tr,final boolean ant)
 {
	String[] result = null;
	JSONArray ids = null;	
	try
	{		
		final Cursor cursor  = rdb.rawQuery(String.format(Locale.ENGLISH,"SELECT serial,word,%s,ed,%s FROM other WHERE (serial = (SELECT serial FROM eng WHERE word = '%s')) AND (ed IS NOT NULL)",(tr == true) ? "tr":"null",(ant == true) ? "ant" : "null", word.replace("'", "''").toUpperCase(Locale.ENGLISH)),null);
		if(cursor.moveToNext())
		{			
			result = new String[5];
			result[0] = cursor.getString(0);
			result[1] = cursor.getString(1);
			result[2] = cursor.getString(2);

			result[4] = cursor.getString(4);
			if(!cursor.isNull(3))
			{
				final byte[] data = cursor.getBlob(3);

				if(data.length>4)
				{
					ids = new JSONArray(new String(EncryptionUtils.decrypt(data),"UTF-8"));
				}
			}
		}
		cursor.close();
		
		if(result != null)
		{
			final String otherIds = (ids != null) ? getOtherIds(ids) : null;
			if(otherIds != null)
			{
				final SparseArray<JSONArray> dataToPut = getOtherWords(otherIds);
				final JSONArray detail = new JSONArray();
				JSONArray arr = null;
				JSONArray a = null;
				for(int i=0,l=ids.length();i<l;i++)
				{
					arr = ids.getJSONArray(i);
					a = new JSONArray();
					a.put(arr.getInt(0));
					for(int j=1,m=arr.length();j<m;j++)
					{
						JSONArray dta = dataToPut.get(arr.getInt(j));
						if(dta != null)
						{
							a.put(dta);
						}
					}
					detail.put(a);
				}
				result[3] = detail.toString();
			}
		}
	}
	catch(Exception e)
	{
		this.e = e;
		e.printStackTrace();
	}
	return result;
 }
 
 /**
  * Returns the same five slots as getDataFromWordHavingDetails. Among the other rows for this word
  * that have an ed, it takes the one with the longest ed. An empty word returns null.
  */
 public final String[] getDataFromOtherWord(final String word,final boolean tr,final boolean ant)
 {
	String[] result = null;
	JSONArray ids = null;	
	try
	{	
		final String param = word.replace("'", "''");
		
		if (param.length() == 0)
		{
			return null;
		}
		
		Cursor cursor = rdb.rawQuery(String.format(Locale.ENGLISH,"SELECT serial,word,%s,ed,%s FROM other WHERE ((word =  '%s') AND (ed IS NOT NULL)) ORDER BY LENGTH(ed) DESC LIMIT 1",(tr == true) ? "tr":"null",(ant == true) ? "ant" : "null", param),null);
		if(cursor.moveToNext())
		{
			result = new String[5];
			result[0] = cursor.getString(0);
			result[1] = cursor.getString(1);
			result[2] = cursor.getString(2);

			result[4] = cursor.getString(4);
			if(!cursor.isNull(3))
			{
				final byte[] data = cursor.getBlob(3);
				if(data.length>4)
				{
					ids = new JSONArray(new String(EncryptionUtils.decrypt(data),"UTF-8"));
				}
			}
		}
		cursor.close();

		if (result != null)
		{
			final String otherIds = (ids != null) ? getOtherIds(ids) : null;
			if (otherIds != null)
			{
				final SparseArray<JSONArray> dataToPut = getOtherWords(otherIds);
				final JSONArray detail = new JSONArray();
				JSONArray arr = null;
				JSONArray a = null;
				for (int i = 0, l = ids.length(); i < l; i++)
				{
					arr = ids.getJSONArray(i);
					a = new JSONArray();
					a.put(arr.getInt(0));
					for (int j = 1, m = arr.length(); j < m; j++)
					{
						JSONArray dta = dataToPut.get(arr.getInt(j));
						if (dta != null)
						{
							a.put(dta);
						}
					}
					detail.put(a);
				}
				result[3] = detail.toString();
			}
		}
		
		// No direct entry: fall back to the first English meaning that has details
		if(result == null)
		{
			JSONArray words = null;
			
			// oten rows are tried longest en first. In each decoded list the eng words are tried
			// in order with tr and ant off, and the first one that has details ends both loops.
			cursor = rdb.rawQuery(String.format("SELECT en from oten WHERE ot = '%s' ORDER BY LENGTH(en) DESC ",param),null);
			while(cursor.moveToNext())
			{
				if(!cursor.isNull(0))
				{
					final byte[] encrypted = cursor.getBlob(0);
					if(encrypted.length > 4)
					{
						words = new JSONArray(new String(EncryptionUtils.decrypt(encrypted),"UTF-8"));
						
						for(int i=0,l=words.length();i<l;i++)
						{
							result = getDataFromWordHavingDetails(words.getString(i), false, false);
							
							if(result != null)
							{
								break;
							}
						}
						
						if(result != null)
						{
							break;
						}
					}
				}
			}
			cursor.close();
		}
	}
	catch(Exception e)
	{
		this.e = e;
		e.printStackTrace();
	}
	return result;
 }

 /**
  * Returns the eng word exactly as stored (no initCap), or null when the serial has no row; serial
  * is placed in the SQL as plain text.
  */
 public final String getEnglisWordFromSerial(final String serial)
 {
	 final Cursor cursor;
	 String word = null;
	try
	{
		cursor  = rdb.rawQuery(String.format("SELECT word FROM eng WHERE serial = %s",serial),null);			
		if(cursor.moveToNext())
		{
			word = cursor.getString(0);
		}
		cursor.close();
	}
	catch(final Exception e)
	{
		try
		{
			e.printStackTrace();
		}
		catch(final Exception ex)
		{			
			ex.printStackTrace();
		}
	}
	
	return word;
 }
 
 /**
  * byEnglish true looks up by English word and gives [eng, other]; a later row for the same key replaces
  * the earlier one. byEnglish false looks up by other word and gives [other, english...], including oten
  * meanings. Results follow the order of in, and words with no match are left out.
  */
 public final List<List<String>> getDataFromWords(final String[] in,final boolean byEnglish)
 {
	final List<List<String>> result = new ArrayList<List<String>>();
	try
	{
		Cursor cursor;
		
		// One placeholder per input word; three words give ?,?,? and are bound from in.
		String param = "?";
		for(int i=1;i<in.length;i++)
		{
			param = param + ",?";
		}
		
		// Chooses which table's word column is matched against the input list.
		Object[] parameters = {(byEnglish) ? "eng" : "other",param};
		
		
		cursor = rdb.rawQuery(String.format("SELECT other.word,eng.word FROM eng,other WHERE  ( other.serial = eng.serial ) AND (%s.word in (%s))",parameters),in);
		final Map<String,List<String>> map = new HashMap<String,List<String>>();
		while(cursor.moveToNext())
		{
			final String eng_word = cursor.getString(1);
			final String other = cursor.getString(0);
			
			List<String> data = null;
			
			if(byEnglish)
			{
				data = new ArrayList<String>();
				data.add(eng_word);
				
				map.put(eng_word,data);
				data.add(other);
			}
			else
			{
				// Rows for the same other word are merged into one list headed by that word, with
				// each English word kept once.
				data = map.get(other);
				if(data == null)
				{
					data = new ArrayList<String>();
					data.add(other);
					data.add(eng_word);
					map.put(other,data);
				}
				else
				{
					if(!data.contains(eng_word))data.add(eng_word);
				}
			}
		}
		cursor.close();
		
		
		
		if (!byEnglish)
		{
			// Adds the decoded oten English lists for the input words. A word seen here first is
			// kept only when at least one meaning was found, and it is then put at index 0.
			cursor = rdb.rawQuery(String.format("SELECT en,ot FROM oten WHERE ot in (%s)", param), in);
			JSONArray arr = null;
			while(cursor.moveToNext())
			{
				if(!cursor.isNull(0))
				{
					final String word = cursor.getString(1);
					List<String> data = map.get(word);
					
					boolean is_new = data == null;
					
					if(is_new)
					{
						data = new ArrayList<String>();
					}
					
					final byte[] encrypted = cursor.getBlob(0);
					if(encrypted.length > 4)
					{
						arr = new JSONArray(new String(EncryptionUtils.decrypt(encrypted),"UTF-8"));
						
						String eng = null;
						for(int i=0,l=arr.length();i<l;i++)
						{
							eng = arr.getString(i);
							if(!data.contains(eng))data.add(eng);
						}
					}
					
					if(data.size()>0)
					{
						if(is_new)
						{
							data.add(0, word);
							map.put(word,data);
						}
					}
				}
			}
			cursor.close();
		}
		
		
		// The input order decides the output order; a word given twice adds the same list twice.
		for(int i=0;i<in.length;i++)
		{
			final List<String> v = map.get(in[i]);
			if(v != null)
			{
				result.add(v);
			}
		}
	}
	catch(Exception e)
	{
		e.printStackTrace();
	}
	
	return result;
 }
 
 /**
  * Flattens ed groups into a comma list of oten serials, skipping the first item of each group;
  * [[3,10,11],[5,12]] gives 10,11,12. It returns null when no serial is present, and on a parse
  * error it prints and returns what was built so far.
  */
 private final String getOtherIds(final JSONArray ids)
	{
	 	String x = null;
		try
		{
			JSONArray arr = null;
			for(int i=0,l=ids.length();i<l;i++)
			{
				arr = ids.getJSONArray(i);
				for(int j=1,m=arr.length();j<m;j++)
				{
					if(x == null)
					{
						x = Integer.toString(arr.getInt(j));
					}
					else
					{
						x += ("," + Integer.toString(arr.getInt(j)));
					}
				}
			}
			
		}
	    catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return x;
	}
	
	/**
	 * Maps each oten serial to [ot, English words...], with the decoded en list appended flat
	 * after ot. Serials with no row are simply absent.
	 */
	public final SparseArray<JSONArray> getOtherWords(final String ids)
	{
		final SparseArray<JSONArray> data = new SparseArray<JSONArray>();
		Cursor cursor = null;
		try
		{
			int serial;
			byte[] encrypted = null;
			cursor  = rdb.rawQuery("SELECT serial,ot,en FROM oten WHERE serial IN ("+ids+") ",null);
			while(cursor.moveToNext())
			{	
				final JSONArray arr = new JSONArray();
				serial = cursor.getInt(0);
				arr.put(cursor.getString(1));
				
				if(!cursor.isNull(2))
				{
					encrypted = cursor.getBlob(2);
					
					if(encrypted.length > 4)
					{
						// Only blobs longer than four bytes are decoded; a null or shorter en
						// leaves the entry as [ot].
						JSONArray d = new JSONArray(new String(EncryptionUtils.decrypt(encrypted),"UTF-8"));
						for(int j=0,m=d.length();j<m;j++)
						{
							arr.put(d.get(j));
						}
					}
				}
				
				data.put(serial, arr);
			}
			cursor.close();
		}
		catch(Exception x){
			x.printStackTrace();
		}
		
		return data;
	}
	
	/**
	 * Fills the caller's four containers from the type table in one pass: serial to ps, ps to
	 * serial, and two parallel lists. Nothing is cleared first, so a second call appends again.
	 */
	public final void initTypeMapping(final SparseArray<String> mapping,final Map<String, Integer> reverse_mapping,final List<String> types,final List<Integer> values)
	{
		Cursor cursor  = null;
		try
    	{	
	    	cursor  = rdb.rawQuery("SELECT serial,ps FROM type ",null);
	    	String ps = null;
	    	int serial;
	    	while(cursor.moveToNext())
	    	{
	    		serial = cursor.getInt(0);
	    		ps = cursor.getString(1);
	    		mapping.put(serial, ps);
	    		reverse_mapping.put(ps, serial);
	    		
	    		types.add(ps);
	    		values.add(Integer.valueOf(serial));
	    	}
	    	cursor.close();
    	}
    	catch(Exception x)
    	{
    		x.printStackTrace();
    	}
	}
	
	/**
	 * Same test as isEnglishWord (upper-cased exact match in eng), made through the serial column.
	 */
	public final boolean isWordInDatabase(final String word)
	{
		Cursor cursor  = null;
		boolean in = false;
		
		try
		{
			cursor  = rdb.rawQuery(String.format("SELECT serial FROM eng WHERE word = '%s'",word.replace("'", "''").toUpperCase(Locale.ENGLISH)),null);
			
			if(cursor.moveToNext())
			{
				in = true;
			}
			cursor.close();	
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return in;
	}
	
	
	/**
	 * True only when exactly one row has this upper-cased word; isInStudyPlanOther accepts any
	 * count of one or more and keeps the word's case.
	 */
	public final boolean isInStudyPlan(final String word)
	{
		boolean result = false;
		Cursor cursor = null;
		try
		{
			cursor = rdb.rawQuery(String.format(Locale.ENGLISH,"SELECT COUNT(*) FROM %s WHERE word ='%s' ",NEW_STUDY_PLAN_TABLE_NAME,word.toUpperCase(Locale.ENGLISH).replace("'", "''")),null);
			if(cursor.moveToNext())
			{
				result = cursor.getInt(0) == 1;
			}
			cursor.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return result;
	}
	
	public final boolean isInStudyPlanOther(final String word)
	{
		boolean result = false;
		Cursor cursor = null;
		try
		{
			cursor = rdb.rawQuery(String.format(Locale.ENGLISH,"SELECT COUNT(*) FROM %s WHERE word ='%s' ",NEW_STUDY_PLAN_OTHER_TABLE_NAME,word.replace("'", "''")),null);
			if(cursor.moveToNext())
			{
				result = cursor.getInt(0) >= 1;
			}
			cursor.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * The word is stored upper-cased. REPLACE on the serial primary key means adding a serial
	 * again updates its word and add_time instead of adding a row.
	 */
	public final void addToStudyPlan(final String serial,final String word,final long add_time)
	{
		try
		{
			ContentValues vc = new ContentValues();
			vc.put("serial",serial);
			vc.put("word",word.toUpperCase(Locale.ENGLISH));
			vc.put("add_time",add_time);
			
			wdb.insertWithOnConflict(NEW_STUDY_PLAN_TABLE_NAME, null, vc, SQLiteDatabase.CONFLICT_REPLACE);
		}
		catch(final Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * On failure, creates the table only if it is missing and retries the insert once. Errors in
	 * the retry are swallowed, and the first exception is printed.
	 */
	public final void addToStudyPlanOther(final String serial,final String word,final long add_time)
	{	
		final ContentValues vc = new ContentValues();
		try
		{
			vc.put("serial",serial);
			vc.put("word",word);
			vc.put("add_time",add_time);
			
			wdb.insertWithOnConflict(this.NEW_STUDY_PLAN_OTHER_TABLE_NAME, null, vc, SQLiteDatabase.CONFLICT_REPLACE);
		}
		catch(final Exception e)
		{
			try
			{
				if(!doesExistsTable(this.NEW_STUDY_PLAN_OTHER_TABLE_NAME))
				{
					wdb.execSQL("create table if not exists "+this.NEW_STUDY_PLAN_OTHER_TABLE_NAME+"(serial INTEGER PRIMARY KEY , word TEXT , add_time INTEGER NOT NULL)");	
					wdb.insertWithOnConflict(this.NEW_STUDY_PLAN_OTHER_TABLE_NAME, null, vc, SQLiteDatabase.CONFLICT_REPLACE);
				}
			}
			catch(Exception ex)
			{
				
			}
			e.printStackTrace();
		}
	}
	
	/**
	 * The serial is spliced into the WHERE clause as numeric text.
	 */
	public final void removeFromStudyPlan(final String serial)
	{
		try
		{
			wdb.delete(NEW_STUDY_PLAN_TABLE_NAME, " serial = "+serial+" ", null);
		}
		catch(final Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public final void removeFromStudyPlanOther(final String serial)
	{
		try
		{
			wdb.delete(NEW_STUDY_PLAN_OTHER_TABLE_NAME, " serial = "+serial+" ", null);
		}
		catch(final Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Inserts or replaces by serial and then trims history to the newest max_history rows by
	 * add_time. With max_history 50, LIMIT 50,1000 selects the 51st to 1050th newest rows for
	 * deletion, so one call removes at most 1000.
	 */
	public final void addToHistory(final String serial,final String word,final long add_time,final int max_history)
	{
		try
		{
			ContentValues vc = new ContentValues();
			vc.put("serial",serial);
			vc.put("word",word.toUpperCase(Locale.ENGLISH));
			vc.put("add_time",add_time);
			
			wdb.insertWithOnConflict(NEW_HISTORY_TABLE_NAME, null, vc, SQLiteDatabase.CONFLICT_REPLACE);
			
			wdb.delete(NEW_HISTORY_TABLE_NAME, " serial IN ( SELECT SERIAL FROM "+NEW_HISTORY_TABLE_NAME+" ORDER BY add_time DESC  LIMIT "+max_history+",1000 ) ", null);
		}
		catch(final Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Same insert and trim as addToHistory on the other-word table, keeping the word's case. The
	 * recovery path creates a missing table and retries only the insert, not the trim.
	 */
	public final void addToHistoryOther(final String serial,final String word,final long add_time,final int max_history)
	{	
		final ContentValues vc = new ContentValues();
		try
		{
			vc.put("serial",serial);
			vc.put("word",word);
			vc.put("add_time",add_time);
			
			wdb.insertWithOnConflict(this.NEW_HISTORY_OTHER_TABLE_NAME, null, vc, SQLiteDatabase.CONFLICT_REPLACE);
			
			wdb.delete(NEW_HISTORY_OTHER_TABLE_NAME, " serial IN ( SELECT SERIAL FROM "+NEW_HISTORY_OTHER_TABLE_NAME+" ORDER BY add_time DESC  LIMIT "+max_history+",1000 ) ", null);
		}
		catch(final Exception e)
		{
			try
			{
				if(!doesExistsTable(this.NEW_HISTORY_OTHER_TABLE_NAME))
				{
					wdb.execSQL("create table if not exists "+this.NEW_HISTORY_OTHER_TABLE_NAME+"(serial INTEGER PRIMARY KEY , word TEXT , add_time INTEGER NOT NULL)");	
					wdb.insertWithOnConflict(this.NEW_HISTORY_OTHER_TABLE_NAME, null, vc, SQLiteDatabase.CONFLICT_REPLACE);
				}
			}
			catch(Exception ex)
			{
				
			}
			e.printStackTrace();
		}
	}

	/**
	 * Insert-or-replace without trimming; the restore path uses this form.
	 */
	public final void addToHistory(final String serial,final String word,final long add_time)
	{
		try
		{
			ContentValues vc = new ContentValues();
			vc.put("serial",serial);
			vc.put("word",word.toUpperCase(Locale.ENGLISH));
			vc.put("add_time",add_time);
			
			wdb.insertWithOnConflict(NEW_HISTORY_TABLE_NAME, null, vc, SQLiteDatabase.CONFLICT_REPLACE);
		}
		catch(final Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Untrimmed insert-or-replace on the other-word history table, with the same create-and-retry
	 * recovery as the trimmed form.
	 */
	public final void addToHistoryOther(final String serial,final String word,final long add_time)
	{	
		final ContentValues vc = new ContentValues();
		try
		{
			vc.put("serial",serial);
			vc.put("word",word);
			vc.put("add_time",add_time);
			
			wdb.insertWithOnConflict(this.NEW_HISTORY_OTHER_TABLE_NAME, null, vc, SQLiteDatabase.CONFLICT_REPLACE);
		}
		catch(final Exception e)
		{
			try
			{
				if(!doesExistsTable(this.NEW_HISTORY_OTHER_TABLE_NAME))
				{
					wdb.execSQL("create table if not exists "+this.NEW_HISTORY_OTHER_TABLE_NAME+"(serial INTEGER PRIMARY KEY , word TEXT , add_time INTEGER NOT NULL)");	
					wdb.insertWithOnConflict(this.NEW_HISTORY_OTHER_TABLE_NAME, null, vc, SQLiteDatabase.CONFLICT_REPLACE);
				}
			}
			catch(Exception ex)
			{
				
			}
			e.printStackTrace();
		}
	}
	
	public final void removeFromHistory(final String serial)
	{
		try
		{
			wdb.delete(NEW_HISTORY_TABLE_NAME, " serial = "+serial+" ", null);
		}
		catch(final Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Joins the serials into one IN list; an empty list deletes nothing. The delete sits outside
	 * the try, so a database error reaches the caller.
	 */
	public final void removeFromHistory(final List<String> serials)
	{
		String _serial = null;
		for(int i=0;i<serials.size();i++)
		{
			try
			{
				if(_serial == null)
				{
					_serial = serials.get(i);
				}
				else
				{
					_serial += ("," + serials.get(i));
				}
			}
			catch(final Exception e)
			{
				e.printStackTrace();
				return;
			}
		}
		
		if(_serial != null)
		{
			wdb.delete(NEW_HISTORY_TABLE_NAME, " serial IN ("+_serial+") " , null);
		}
	}
	
	/**
	 * Same comma join and single delete as removeFromHistory, on the other-word history table.
	 */
	public final void removeFromHistoryOther(final List<String> serials)
	{
		String _serial = null;
		for(int i=0;i<serials.size();i++)
		{
			try
			{
				if(_serial == null)
				{
					_serial = serials.get(i);
				}
				else
				{
					_serial += ("," + serials.get(i));
				}
			}
			catch(final Exception e)
			{
				e.printStackTrace();
				return;
			}
		}
		
		if(_serial != null)
		{
			wdb.delete(NEW_HISTORY_OTHER_TABLE_NAME, " serial IN ("+_serial+") " , null);
		}
	}
	
	/**
	 * Each row is [serial, initCap history word, other word, add_time]. order is inserted verbatim
	 * after ORDER BY, for example add_time DESC. A second query fills slot 2 by serial through the
	 * map. With an empty history the serial list stays null, and IN (null) matches no row.
	 */
	public final List<String[]> getHistoryWidthWord(final String order)
	{
		final List<String[]> result = new ArrayList<String[]>();
		Cursor cursor;
		try
		{
			cursor = rdb.rawQuery(String.format(Locale.ENGLISH,"SELECT serial,add_time,word FROM  %s ORDER BY %s",NEW_HISTORY_TABLE_NAME,order),null);
			
			String serial = null;
			String[] arr = null;
			
			final Map<String,String[]> map = new HashMap<String,String[]>();
			while(cursor.moveToNext())
			{
				arr = new String[4];
				arr[0] = cursor.getString(0);
				arr[1] = Utils.initCap(cursor.getString(2));
				arr[3] = cursor.getString(1);
				
				
				map.put(arr[0],arr);
				result.add(arr);
				
				if(serial == null)
				{
					serial = arr[0];
				}
				else
				{
					serial += ( "," + arr[0] );
				}
			}
			cursor.close();
			
			cursor = rdb.rawQuery("SELECT serial,word FROM other WHERE serial IN ("+serial+")",null);
			while(cursor.moveToNext())
			{
				arr = map.get(cursor.getString(0));
				if(arr != null)
				{
					arr[2] = cursor.getString(1);
				}
			}
			cursor.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Each row is [serial, initCap eng word, stored other word, add_time]; the second query fills
	 * slot 1 from eng by serial.
	 */
	public final List<String[]> getHistoryOtherWidthWord(final String order)
	{
		final List<String[]> result = new ArrayList<String[]>();
		Cursor cursor;
		try
		{
			cursor = rdb.rawQuery(String.format(Locale.ENGLISH,"SELECT serial,add_time,word FROM  %s ORDER BY %s",NEW_HISTORY_OTHER_TABLE_NAME,order),null);
			
			String serial = null;
			String[] arr = null;
			
			final Map<String,String[]> map = new HashMap<String,String[]>();
			while(cursor.moveToNext())
			{
				arr = new String[4];
				arr[0] = cursor.getString(0);
				arr[2] = cursor.getString(2);
				arr[3] = cursor.getString(1);
				
				map.put(arr[0],arr);
				result.add(arr);
				
				if(serial == null)
				{
					serial = arr[0];
				}
				else
				{
					serial += ( "," + arr[0] );
				}
			}
			cursor.close();
			
			cursor = rdb.rawQuery("SELECT serial,word FROM eng WHERE serial IN ("+serial+")",null);
			while(cursor.moveToNext())
			{
				arr = map.get(cursor.getString(0));
				if(arr != null)
				{
					arr[1] = Utils.initCap(cursor.getString(1));
				}
			}
			cursor.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
	
	
	/**
	 * Adds one score row per call; a failed insert is only printed.
	 */
	public final void saveScore(final String name,final int val,final int type,final long time)
	{
		try
		{		
			ContentValues vc = new ContentValues();
			vc.put("name",name);
			vc.put("perform_time",time);
			vc.put("val",val);
			vc.put("type",type);
			
			wdb.insertOrThrow("score",null, vc);
		}
		catch(final Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	
	
	
	/**
	 * Same comma-join pattern as removeFromHistory, on the study plan table.
	 */
	public final void removeFromStudyPlan(final List<String> serials)
	{
		String _serial = null;
		for(int i=0;i<serials.size();i++)
		{
			try
			{
				if(_serial == null)
				{
					_serial = serials.get(i);
				}
				else
				{
					_serial += ("," + serials.get(i));
				}
			}
			catch(final Exception e)
			{
				e.printStackTrace();
				return;
			}
		}
		
		if(_serial != null)
		{
			wdb.delete(NEW_STUDY_PLAN_TABLE_NAME, " serial IN ("+_serial+") " , null);
		}
	}
	
	/**
	 * Same comma-join pattern, on the other-word study plan table.
	 */
	public final void removeFromStudyPlanOther(final List<String> serials)
	{
		String _serial = null;
		for(int i=0;i<serials.size();i++)
		{
			try
			{
				if(_serial == null)
				{
					_serial = serials.get(i);
				}
				else
				{
					_serial += ("," + serials.get(i));
				}
			}
			catch(final Exception e)
			{
				e.printStackTrace();
				return;
			}
		}
		
		if(_serial != null)
		{
			wdb.delete(NEW_STUDY_PLAN_OTHER_TABLE_NAME, " serial IN ("+_serial+") " , null);
		}
	}
	
	/**
	 * Same comma-join pattern, on the score table's serials.
	 */
	public final void deleteScores(final List<String> serials)
	{
		String _serial = null;
		for(int i=0;i<serials.size();i++)
		{
			try
			{
				if(_serial == null)
				{
					_serial = serials.get(i);
				}
				else
				{
					_serial += ("," + serials.get(i));
				}
			}
			catch(final Exception e)
			{
				e.printStackTrace();
				return;
			}
		}
		
		if(_serial != null)
		{
			wdb.delete("score", " serial IN ("+_serial+") " , null);
		}
	}
	
	/**
	 * Deletes every study plan row; the other-word study plan is left alone.
	 */
	public final void removeFromStudyPlan()
	{
		try
		{
			wdb.delete(NEW_STUDY_PLAN_TABLE_NAME, null , null);
		}
		catch(final Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Deletes every score row.
	 */
	public final void deleteScores()
	{
		try
		{
			wdb.delete("score", null , null);
		}
		catch(final Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Same layout and serial join as getHistoryWidthWord, read from the study plan table.
	 */
	public final List<String[]> getStudyPlanWidthWord(final String order)
	{
		final List<String[]> result = new ArrayList<String[]>();
		Cursor cursor;
		try
		{
			cursor = rdb.rawQuery(String.format(Locale.ENGLISH,"SELECT serial,add_time,word FROM %s ORDER BY %s",NEW_STUDY_PLAN_TABLE_NAME,order),null);
			
			String serial = null;
			String[] arr = null;
			
			final Map<String,String[]> map = new HashMap<String,String[]>();
			while(cursor.moveToNext())
			{
				arr = new String[4];
				arr[0] = cursor.getString(0);
				arr[1] = Utils.initCap(cursor.getString(2));
				arr[3] = cursor.getString(1);
				
				
				map.put(arr[0],arr);
				result.add(arr);
				
				if(serial == null)
				{
					serial = arr[0];
				}
				else
				{
					serial += ( "," + arr[0] );
				}
			}
			cursor.close();
			
			cursor = rdb.rawQuery("SELECT serial,word FROM other WHERE serial IN ("+serial+")",null);
			while(cursor.moveToNext())
			{
				arr = map.get(cursor.getString(0));
				if(arr != null)
				{
					arr[2] = cursor.getString(1);
				}
			}
			cursor.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Same layout as getHistoryOtherWidthWord, read from the other-word study plan table.
	 */
	public final List<String[]> getStudyPlanOtherWidthWord(final String order)
	{
		final List<String[]> result = new ArrayList<String[]>();
		Cursor cursor;
		try
		{
			cursor = rdb.rawQuery(String.format(Locale.ENGLISH,"SELECT serial,add_time,word FROM %s ORDER BY %s",NEW_STUDY_PLAN_OTHER_TABLE_NAME,order),null);
			
			String serial = null;
			String[] arr = null;
			
			final Map<String,String[]> map = new HashMap<String,String[]>();
			while(cursor.moveToNext())
			{
				arr = new String[4];
				arr[0] = cursor.getString(0);
				arr[2] = cursor.getString(2);
				arr[3] = cursor.getString(1);
				
				map.put(arr[0],arr);
				result.add(arr);
				
				if(serial == null)
				{
					serial = arr[0];
				}
				else
				{
					serial += ( "," + arr[0] );
				}
			}
			cursor.close();
			
			cursor = rdb.rawQuery("SELECT serial,word FROM eng WHERE serial IN ("+serial+")",null);
			while(cursor.moveToNext())
			{
				arr = map.get(cursor.getString(0));
				if(arr != null)
				{
					arr[1] = Utils.initCap(cursor.getString(1));
				}
			}
			cursor.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
	
	
	/**
	 * Rows are [serial, perform_time, name, val, type, "0"], newest first; the last slot is always
	 * the constant "0".
	 */
	public final List<String[]> getScores()
	{
		final List<String[]> result = new ArrayList<String[]>();
		Cursor cursor;
		try
		{
			cursor = rdb.rawQuery("SELECT serial,perform_time,name,val,type FROM  score ORDER BY perform_time DESC",null);
			while(cursor.moveToNext())
			{
				result.add(new String[]{cursor.getString(0),cursor.getString(1),cursor.getString(2),cursor.getString(3),cursor.getString(4),"0"});
			}
			cursor.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
 // MCQ APIS
 
 public final List<String[]> getMcqData(final int type,final int max) throws Exception 
 {
	 // Picks up to max random eng rows. Type 2 uses study plan serials, 4 the other-word study
	 // plan, 3 history and 5 other-word history; any other type draws from all eng words. Each row
	 // is [serial, initCap word, flag]. Exceptions are not caught here and reach the caller.
	 final List<String[]> data = new ArrayList<String[]>();
	 
	 Cursor cursor = null;
	 
	 // Rows drawn from either study plan get the flag "1" directly; all other types look the flag
	 // up afterwards.
	 final boolean study_plan_mcq = (type == 2) || (type == 4);
	 
	 String query;
	 
	 if(type == 2)//new study plan
	 {
		 query = "SELECT serial,word FROM eng WHERE  (serial IN ( SELECT serial FROM "+NEW_STUDY_PLAN_TABLE_NAME+")) ORDER BY RANDOM() LIMIT "+max;
	 }
	 else if(type == 4)//new study plan other
	 {
		 query = "SELECT serial,word FROM eng WHERE  (serial IN ( SELECT serial FROM "+this.NEW_STUDY_PLAN_OTHER_TABLE_NAME+")) ORDER BY RANDOM() LIMIT "+max;
	 }
	 else if(type == 3)
	 {
		 query = "SELECT serial,word FROM eng WHERE  (serial IN ( SELECT serial FROM "+NEW_HISTORY_TABLE_NAME+")) ORDER BY RANDOM() LIMIT "+max;
	 }
	 else if(type == 5)
	 {
		 query = "SELECT serial,word FROM eng WHERE  (serial IN ( SELECT serial FROM "+NEW_HISTORY_OTHER_TABLE_NAME+")) ORDER BY RANDOM() LIMIT "+max;
	 }
	 else
	 {
		 // For the general pool the pattern %'% leaves out every word that contains an apostrophe.
		 query = "SELECT serial,word FROM eng  WHERE (word not like \"%'%\") ORDER BY RANDOM() LIMIT "+max;
	 }
	 
	 cursor  = rdb.rawQuery(query,null);
	 
	 final Map<String,String[]> objects = new HashMap<String,String[]>();
	 
	 String[] row = null;
	 String serials = null;
	 
	 String serial;
	 
	 final String in_study_plan = study_plan_mcq ? "1" : "0";
	 while(cursor.moveToNext())
	 {
		 serial = cursor.getString(0);
		row = new String[]{serial,Utils.initCap(cursor.getString(1)),in_study_plan};
		objects.put(serial,row);
		data.add(row);
		if(!study_plan_mcq)
		{
			if(serials == null)
			{
				serials = serial;
			}
			else
			{
				serials+=(","+serial);
			}
		}
	}
	cursor.close();
	
	// Only the main study plan table is checked, so a row is marked "1" when its serial is there.
	if(!study_plan_mcq)
	{
		if(serials != null)
		{
			cursor = rdb.rawQuery(String.format("SELECT serial FROM "+NEW_STUDY_PLAN_TABLE_NAME+" WHERE serial IN (%s)",serials),null);
			while(cursor.moveToNext())
			{
				// Every serial in the list came from a row in objects, so the lookup always finds
				// its array.
				objects.get(cursor.getString(0))[2] = "1";
			}
			cursor.close();
		}
	}
	
	return data;
 }
 
 /**
  * Builds one multiple-choice item from a row of the list above. When ascToGreek is true, the
  * question is the English word and the answer is the other word for the serial; otherwise they
  * swap. Three wrong choices are drawn at random from the answer's table, excluding the serial.
  */
 public final McqData getMcqData(final String[] row,final boolean ascToGreek,final int max)
	{
		final McqData data = new McqData();
		
		Cursor cursor = null;
		
		try
		{
			final List<String> answers = new ArrayList<String>();
			
			if(ascToGreek)
			{
				data.setQuestion(row[1]);
			}
			else
			{
				data.setAnswer(row[1]);
			}
			
			data.setSerial(row[0]);
			data.setInStudyPlan("1".equals(row[2]));
			
			// The serial from row[0] is placed in the SQL as numeric text.
			cursor = rdb.rawQuery("SELECT word FROM other WHERE  (serial = "+row[0]+") ",null);
			if(cursor.moveToNext())
			{
				String word = cursor.getString(0);
					
				// The correct answer goes into answers first, so no wrong choice can repeat it.
				answers.add(word);
				
				if(ascToGreek)
				{
					data.setAnswer(word);
				}
				else
				{
					data.setQuestion(word);
				}
			}
			cursor.close();
			
			String word = null;
			int i = 0;
			// Each round asks for 3-i random rows and keeps only words not seen yet, so rounds
			// repeat until three distinct wrong choices are found.
			while(i<3)
			{
				if(ascToGreek)
				{
					cursor  = rdb.rawQuery("SELECT word FROM other WHERE ( serial !=  "+row[0]+"  ) ORDER BY RANDOM() LIMIT "+(3-i),null);
					
					while(cursor.moveToNext())
					 { 
							word = cursor.getString(0);
							if(!answers.contains(word))
							{
								answers.add(word);
								
								// i is both the number of wrong choices found and the slot to fill
								// next.
								switch(i)
								{
									case 0: data.setWrongAnswer1(word); break;
									case 1: data.setWrongAnswer2(word); break;
									case 2: data.setWrongAnswer3(word); break;
								}
								
								i++;
								if (i == 3)
								{
									break;
								}
							}
					 }
				}
				else
				{
					cursor  = rdb.rawQuery("SELECT word FROM eng WHERE ( serial != "+row[0]+" ) ORDER BY RANDOM() LIMIT "+(3-i),null);
					while(cursor.moveToNext())
					 { 
							word = Utils.initCap(cursor.getString(0));
							
							if(!answers.contains(word))
							{
								answers.add(word);
								
								
								
								switch(i)
								{
									case 0: data.setWrongAnswer1(word); break;
									case 1: data.setWrongAnswer2(word); break;
									case 2: data.setWrongAnswer3(word); break;
								}
								
								i++;
								if (i == 3)
								{
									break;
								}
							}
					 }
				}
				cursor.close();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return data;
	}
 
 
 /**
  * Returns the serial of the oten row whose ot equals the argument and whose en blob is byte for
  * byte equal. Otherwise it inserts a new row and returns its id, and -1 on failure. loadWord
  * relies on this to reuse identical variants.
  */
 public long getOtEnId(final String ot,final byte[] en) throws Exception
	{
		try
	    {
			long id = -1;
			boolean found = false;
			final Cursor cursor  = this.rdb.rawQuery("SELECT serial,en FROM oten WHERE ( ot = ?)", new String[]{ot});
			while(cursor.moveToNext())
	    	{
				byte[] table_en = cursor.getBlob(1);
				
				// Blobs of different length cannot be equal, so the byte loop runs only on
				// same-length candidates.
				if(table_en.length == en.length)
				{
					boolean diff = false;
					for(int i=0;i<table_en.length;i++)
					{
						if(table_en[i] != en[i])
						{
							diff = true;
							break;
						}
					}
					
					if(!diff)
					{
						found = true;
						id = cursor.getLong(0);
						break;
					}
				}
	    	}
			cursor.close();
			
			if(found)
			{
				return id;
			}
			
			final ContentValues row = new ContentValues();
			row.put("ot", ot);
			row.put("en", en);
			
			id = this.wdb.insertOrThrow("oten", null, row);
			
			return id;
	    }
	    catch(final Exception e)
	    {
	    	e.printStackTrace();
	    }
		
		return -1;
	}
 
 
 
 /**
  * Overwrites the word and ed of the other row for this serial; a null ed clears the column.
  */
 public final void updateWord(final String serial,final String word,final byte[] ed)
	{
		try
		{			
			ContentValues vc = new ContentValues();
			vc.put("word",word);
			vc.put("ed", ed);
			
			wdb.update("other", vc, " serial = "+serial+" ", null);
		}
		catch(final Exception e)
		{
			e.printStackTrace();
		}
	}

 /**
  * Inserts the word into eng exactly as given, without upper-casing, and returns the new row id;
  * failures reach the caller.
  */
 public long addWord(final String word) throws Exception
	 {
				ContentValues cv = new ContentValues();
				cv.put("word", word);
				return wdb.insertOrThrow("eng", null, cv);
	 }
 
 /**
  * Inserts the other row under the given eng id. Any insert failure, such as an existing serial,
  * falls back to updateWord with the same values.
  */
 public final void addWord(final long _id,final String word,final byte[] ed)
	 {
		 try
		 {			
		 	ContentValues vc = new ContentValues();
			 vc.put("serial",_id);
			 vc.put("word",word);
			 vc.put("ed", ed);
			 wdb.insertOrThrow("other", null, vc);
		 }
		 catch(final Exception e)
		 {			 
			 updateWord(Long.toString(_id),word, ed);
			 e.printStackTrace();
		 }
	 }
 
 /**
  * Maps eng word to serial with one IN query; ["ONE","TWO'S"] becomes IN ('ONE','TWO''S'). Words
  * are matched as given, without upper-casing, and unmatched words are absent. An empty list
  * leaves IN (null), which matches nothing.
  */
 public final Map<String,String> getWordIds(final List<String> words)
	{
		String _ids = null;
		final Map<String,String> ids = new HashMap<String,String>();
		try {
			for (int i = 0, l = words.size(); i < l; i++) 
			{
				if (_ids == null) 
				{
					_ids = "'"+ words.get(i).replace("'", "''") + "'";
				} 
				else 
				{
					_ids += (",'" + words.get(i).replace("'", "''") + "'");
				}
			}

			final Cursor cursor = this.rdb.rawQuery("SELECT serial,word FROM eng WHERE word IN ("+ _ids + ")", null);
			while (cursor.moveToNext()) 
			{    				   			
				ids.put(cursor.getString(1),cursor.getString(0));
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ids;
	}

 /**
  * Returns a map from other-language word to the serial a search for it finds
  * (getDataFromOtherWord). Older versions stored these words upper-cased, so they are looked up,
  * and restored, in lower case as the data holds them.
  */
 private Map<String,String> getOtherWordIds(final List<String> words)
	{
		final Map<String,String> ids = new HashMap<String,String>();
		for (int i = 0, l = words.size(); i < l; i++)
		{
			// Each word runs the full getDataFromOtherWord, including its oten fallback. The key
			// is the original spelling, so the restore code can look the result up with the word
			// it read.
			final String[] found = getDataFromOtherWord(words.get(i).toLowerCase(Locale.ENGLISH), false, false);
			if (found != null)
			{
				ids.put(words.get(i), found[0]);
			}
		}
		return ids;
	}
 
 
 
 /**
  * Inserts each word on its own; words already present are rejected one by one without a message.
  */
 public final void addWordsInOtherWordsTable(final List<String> words)
	{
		try
		{
			for(int i=0,l=words.size();i<l;i++)
			{
				try
				{
					ContentValues cv = new ContentValues();
					cv.put("word", words.get(i));
					wdb.insertOrThrow(OTHER_WORDS_TABLE_NAME, null, cv);
				}
				catch(Exception e)
				{	
				}
			}
			
			
		}
		catch(final Exception e)
		{
			e.printStackTrace();
		}
	}
 
 
	    

	/**
	 * Inserts word and details and, on any insert failure, updates details for that word instead.
	 * When the row is absent, that update changes nothing.
	 */
	public final void addUserWord(final String word,final String details)
	{
		try
		{
			ContentValues vc = new ContentValues();
			vc.put("word",word);
			vc.put("details",details);
			
			this.wdb.insertOrThrow(ADDED_WORDS_TABLE_NAME, null, vc);
		}
		catch(Exception e)
		{
			try
			{
				ContentValues vc = new ContentValues();
				vc.put("details",details);
				
				this.wdb.update(ADDED_WORDS_TABLE_NAME, vc, "word = ?", new String[]{word});
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Writes the backup bytes over the file, but only when getBackupBytes returned something.
	 */
	public final void backupFile(final File file)
	    {
	    	try
	    	{
	    		final byte[] backup = getBackupBytes();
	    		
	    		if(backup != null)
	    		{
	    			final FileOutputStream out = new FileOutputStream(file);
	    			out.write(backup);
	    			out.flush();
	    			out.close();
	    		}
	    	}
	    	catch(Exception e)
	    	{
	    		e.printStackTrace();
	    	}
	    }
	    
	    /**
	     * Builds a JSON object whose keys h, ho, s and so hold {"w":word,"t":add_time} lists from
	     * the two history and two study plan tables. Key a holds the added words. Each section has
	     * its own try, so a failing table leaves its key out. The UTF-8 text is compressed with
	     * Utils.compress, and null is returned if that step fails.
	     */
	    public final byte[] getBackupBytes()
	    {
	    	try
	    	{
	    		Cursor cursor;
	    		final JSONObject obj = new JSONObject();
	    		try
	    		{
	    			cursor = rdb.rawQuery("SELECT word,add_time FROM "+NEW_HISTORY_TABLE_NAME, null);
	    			JSONObject data = null;
	    			
	    			JSONArray arr = new JSONArray();
	    			while(cursor.moveToNext())
	    			{
	    				try
	    				{
		    				data = new JSONObject();
		    				data.put("w",cursor.getString(0));
		    				data.put("t", cursor.getLong(1));
		    				arr.put(data);
	    				}
	    				catch(Exception e)
	    				{
	    				}
	    			}
	    			cursor.close();
	    			
	    			obj.put("h",arr);
	    		}
	    		catch(Exception e)
	    		{
	    			
	    		}
	    		
	    		
	    		
	    		try
	    		{
	    			cursor = rdb.rawQuery("SELECT word,add_time FROM "+this.NEW_HISTORY_OTHER_TABLE_NAME, null);
	    			JSONObject data = null;
	    			
	    			JSONArray arr = new JSONArray();
	    			while(cursor.moveToNext())
	    			{
	    				try
	    				{
		    				data = new JSONObject();
		    				data.put("w",cursor.getString(0));
		    				data.put("t", cursor.getLong(1));
		    				arr.put(data);
	    				}
	    				catch(Exception e)
	    				{
	    				}
	    			}
	    			cursor.close();
	    			
	    			obj.put("ho",arr);
	    		}
	    		catch(Exception e)
	    		{
	    			
	    		}
	    		
	    		
	    		
	    		try
	    		{
	    			cursor = rdb.rawQuery("SELECT word,add_time FROM "+NEW_STUDY_PLAN_TABLE_NAME, null);
	    			JSONObject data = null;
	    			
	    			JSONArray arr = new JSONArray();
	    			while(cursor.moveToNext())
	    			{
	    				try
	    				{
		    				data = new JSONObject();
		    				data.put("w",cursor.getString(0));
		    				data.put("t", cursor.getLong(1));
		    				arr.put(data);
	    				}
	    				catch(Exception e)
	    				{
	    				}
	    			}
	    			cursor.close();
	    			
	    			obj.put("s",arr);
	    		}
	    		catch(Exception e)
	    		{
	    			
	    		}
	    		
	    		
	    		try
	    		{
	    			cursor = rdb.rawQuery("SELECT word,add_time FROM "+this.NEW_STUDY_PLAN_OTHER_TABLE_NAME, null);
	    			JSONObject data = null;
	    			
	    			JSONArray arr = new JSONArray();
	    			while(cursor.moveToNext())
	    			{
	    				try
	    				{
		    				data = new JSONObject();
		    				data.put("w",cursor.getString(0));
		    				data.put("t", cursor.getLong(1));
		    				arr.put(data);
	    				}
	    				catch(Exception e)
	    				{
	    				}
	    			}
	    			cursor.close();
	    			
	    			obj.put("so",arr);
	    		}
	    		catch(Exception e)
	    		{
	    			
	    		}
	    		
	    		
	    		try
	    		{
	    			cursor = rdb.rawQuery("SELECT word,details FROM "+ADDED_WORDS_TABLE_NAME, null);
					
	    			JSONObject data = null;
	    			
	    			JSONArray arr = new JSONArray();
	    			while(cursor.moveToNext())
	    			{
	    				try
	    				{
		    				// details must parse as a JSON object. addUserWord stores
		    				// {"m":..,"o":[..]}, and with "w" added here each entry has the shape
		    				// loadWord reads back.
		    				data = new JSONObject(cursor.getString(1));
							data.put("w",cursor.getString(0));
		    				arr.put(data);
	    				}
	    				catch(Exception e)
	    				{
	    				}
	    			}
	    			cursor.close();
	    			
	    			obj.put("a",arr);
	    		}
	    		catch(Exception e)
	    		{
	    			
	    		}
				
	    		
	    		return Utils.compress(obj.toString().getBytes("UTF-8"));
	    		
	    	}
	    	catch(Exception e)
	    	{
	    	}
	    	
	    	return null;
	    }
	    
	    /**
	     * Decompresses and parses the backup, then replays h, ho, s, so and a in that order,
	     * skipping absent keys. All sections share one try, so a failure stops the ones after it.
	     * The history sections replace their tables, while the study plan sections merge by
	     * serial.
	     */
	    public final void restore(final DictionaryActivity activity,final byte[] data)
	    {
	    	try
	    	{
	    		final byte[] content = Utils.decompress(data);
	    		if(content.length > 0)
	    		{
	    			final JSONObject obj = new JSONObject(new String(content,"UTF-8"));
	    			
	    			if(!obj.isNull("h"))
	    				addToHistory(obj.getJSONArray("h") , activity);
	    			
	    			if(!obj.isNull("ho"))
	    				addToHistoryOther(obj.getJSONArray("ho") , activity);
	    			
	    			if(!obj.isNull("s"))
	    				addToStudyPlan(obj.getJSONArray("s"));
	    			
	    			if(!obj.isNull("so"))
	    				addToStudyPlanOther(obj.getJSONArray("so"));
	    			
	    			if(!obj.isNull("a"))
	    				loadWord(activity, obj.getJSONArray("a"));
	    		}
	    	}
	    	catch(Exception e)
	    	{
	    		e.printStackTrace();
	    	}
	    }
	    
	    /**
	     * Reads the whole file in 2048-byte chunks, then hands the bytes to restore; a missing
	     * file does nothing.
	     */
	    public final void restoreFile(final DictionaryActivity activity,final File file)
		{
			try
			{
				if(file.exists())
				{
					FileInputStream in = new FileInputStream(file);
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					
					byte[] buffer = new byte[2048];
					int read = -1;
					while(true)
					{
						read = in.read(buffer);
						
						if(read == -1)
						{
							break;
						}
						
						out.write(buffer, 0, read);
					}
					
					in.close();
					final byte[] data = out.toByteArray();
					out.close();
					
					restore(activity, data);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
	    /**
	     * Resolves all words to serials in one query first. The history table is then emptied,
	     * even if nothing resolves, and only resolved words are re-added with their saved
	     * add_time. The words are stored upper-cased, and no history limit is applied.
	     */
	    private void addToHistory(final JSONArray data,final DictionaryActivity activity) throws Exception
		{
			List<String> words = new ArrayList<String>();
			JSONObject obj = null;
			
			for (int i = 0, l = data.length(); i < l; i++)
			{
				obj = data.getJSONObject(i);
				words.add(obj.optString("w"));
			}
			
			Map<String, String> serials = getWordIds(words);
			String serial;
			
			wdb.delete(this.NEW_HISTORY_TABLE_NAME, null, null);
			for (int i = 0, l = data.length(); i < l; i++)
			{
				obj = data.getJSONObject(i);
				String eng_word = obj.optString("w");
				serial = serials.get(eng_word);
				if(serial != null)
				{
					addToHistory(serial,eng_word,obj.optLong("t"));
				}
			}
		}
	    
	    /**
	     * Resolves words through getOtherWordIds, empties the other-word history, and stores each
	     * resolved word lower-cased with its saved time.
	     */
	    private void addToHistoryOther(final JSONArray data,final DictionaryActivity activity) throws Exception
		{
			List<String> words = new ArrayList<String>();
			JSONObject obj = null;
			
			for (int i = 0, l = data.length(); i < l; i++)
			{
				obj = data.getJSONObject(i);
				words.add(obj.optString("w"));
			}
			
			Map<String, String> serials = getOtherWordIds(words);
			String serial;
			
			wdb.delete(this.NEW_HISTORY_OTHER_TABLE_NAME, null, null);
			for (int i = 0, l = data.length(); i < l; i++)
			{
				obj = data.getJSONObject(i);
				final String other_word = obj.optString("w");
				serial = serials.get(other_word);
				if(serial != null)
				{
					addToHistoryOther(serial,other_word.toLowerCase(Locale.ENGLISH),obj.optLong("t"));
				}
			}
		}
	    
	    /**
	     * The table is not cleared first; REPLACE on serial merges these entries with the existing
	     * study plan.
	     */
	    private void addToStudyPlan(final JSONArray data) throws Exception
		{
			List<String> words = new ArrayList<String>();
			JSONObject obj = null;
			
			for (int i = 0, l = data.length(); i < l; i++)
			{
				obj = data.getJSONObject(i);
				words.add(obj.optString("w"));
			}
			
			Map<String, String> serials = getWordIds(words);
			String serial;
			
			for (int i = 0, l = data.length(); i < l; i++)
			{
				obj = data.getJSONObject(i);
				final String eng_word = obj.optString("w");
				serial = serials.get(eng_word);
				if(serial != null)
				{
					addToStudyPlan(serial,eng_word,obj.optLong("t"));
				}
			}
		}
	    
	    /**
	     * Merges into the other-word study plan by serial and stores each word lower-cased.
	     */
	    private void addToStudyPlanOther(final JSONArray data) throws Exception
		{
			List<String> words = new ArrayList<String>();
			JSONObject obj = null;
			
			for (int i = 0, l = data.length(); i < l; i++)
			{
				obj = data.getJSONObject(i);
				words.add(obj.optString("w"));
			}
			
			Map<String, String> serials = getOtherWordIds(words);
			String serial;
			
			for (int i = 0, l = data.length(); i < l; i++)
			{
				obj = data.getJSONObject(i);
				final String other_word = obj.optString("w");
				serial = serials.get(other_word);
				if(serial != null)
				{
					addToStudyPlanOther(serial,other_word.toLowerCase(Locale.ENGLISH),obj.optLong("t"));
				}
			}
		}
		
	    

		/**
		 * Imports added words from the given "added.txt" of an old install. The file is deleted once it
		 * has been read, even when it was empty.
		 */
		public void loadWordFromFile(final DictionaryActivity activity, final File file)
		{
			try
			{
				if(file.exists())
				{
					FileInputStream input = new FileInputStream(file);
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					
					final byte[] buffer = new byte[2048];
					int read = -1;
					while(true)
					{
						read = input.read(buffer);
						if(read != -1)
						{
							output.write(buffer, 0, read);
						}
						else
						{
							break;
						}
					}
					
					input.close();
					
					final byte[] json = output.toByteArray();
					output.close();
					
					// An empty file skips parsing.
					if(json.length>0)
					{
						loadWord( activity, new JSONArray(new String(json,"UTF-8")));
					}
					
					
					// Reached only when reading and parsing succeeded, so a file that fails to
					// parse stays on disk.
					file.delete();
					
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
    
	    /**
	     * Each entry is {"w":English word, "m":first other word, "o":[{"k":type name, "v":[[ot,
	     * en...],...]}]}. Every entry is first saved through addUserWord. Then each "o" element
	     * becomes an ed group [ps, oten serials...], where each variant becomes an oten row reused
	     * or created by getOtEnId. An existing eng serial gets its other row updated; otherwise
	     * new eng and other rows are created.
	     */
	    private void loadWord(final DictionaryActivity activity,final JSONArray arr)
		{
			try
			{
				JSONObject obj = null;
				String word;
				
				Map<String,JSONObject> full = new HashMap<String,JSONObject>();
				final List<String> words = new ArrayList<String>(); 
				for(int i=0,l=arr.length();i<l;i++)
				{
					obj = arr.getJSONObject(i);
					// A missing "w" or "o" throws and ends the whole import in the outer catch.
					word = obj.getString("w");
					
					final JSONObject _obj = new JSONObject();
					_obj.put("m", obj.optString("m"));
					_obj.put("o", obj.getJSONArray("o"));
					addUserWord(word,_obj.toString());
					
					words.add(word);
					full.put(word, obj);
				}
				
				final Map<String, String> serials = getWordIds(words);
				
				JSONArray oten = null;
				JSONObject oten_element;
				
				JSONArray ot = null;
				String en;
				String serial;
				int ps = -1;
				
				JSONArray list = null;
				JSONArray variant = null;
				JSONArray translations = null;
				
				String ot_word;
				
				for(int i=0,l=words.size();i<l;i++)
				{
					word = words.get(i);
					serial = serials.get(word);
					obj = full.get(word);
					
					ot_word = obj.optString("m");
					list = obj.getJSONArray("o");
					
					final List<String> ot_words = new ArrayList<String>();
					ot_words.add(ot_word);
					
					oten = new JSONArray();
					for(int j=0,k=list.length();j<k;j++)
					{
						oten_element = list.getJSONObject(j);
						// ps is the value the activity's reverse mapping gives for the type name
						// in "k".
						ps = activity.getReverseMappingValue(oten_element.getString("k"));
						
						ot = new JSONArray();
						
						ot.put((long) ps);
						
						JSONArray variants = oten_element.getJSONArray("v");
						for(int m=0,n=variants.length();m<n;m++)
						{
							variant = variants.getJSONArray(m);
							
							translations = new JSONArray();
							// Index 0 is the ot word and the translations start at index 1.
							// ["xa","dog","hound"] gives ot xa with en ["DOG","HOUND"].
							for(int y=1,t=variant.length();y<t;y++)
							{
								translations.put(variant.getString(y).toUpperCase(Locale.ENGLISH));
							}
							en = translations.toString();
							
							ot_words.add(variant.getString(0));
							
							ot.put(getOtEnId(variant.getString(0),EncryptionUtils.encrypt(en.getBytes())));
						}
						
						oten.put(ot);
					}
					
					if(oten.length()>0)
					{
						en = oten.toString();
						
						if(serial != null)
						{
							updateWord(serial,ot_word,EncryptionUtils.encrypt(en.getBytes()));
						}
						else
						{
							// The new eng row gets the word as given, without upper-casing, and
							// its id becomes the serial of the new other row.
							addWord(addWord(word),ot_word,EncryptionUtils.encrypt(en.getBytes()));
						}
					}
					else
					{
						if(serial != null)
						{
							// An entry with no "o" groups clears ed on an existing row, or creates
							// the row with a null ed.
							updateWord(serial,ot_word,null);
						}
						else
						{
							addWord(addWord(word),ot_word,null);
						}
					}
					
					// The first other word and every variant word go into other_words, and
					// duplicates are skipped one by one.
					addWordsInOtherWordsTable(ot_words);
					
				}
				
				// The activity is told words were added whenever the input array had entries, even
				// if some failed.
				if(arr.length()>0)
				{
					activity.setWordAdded(true);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
}
