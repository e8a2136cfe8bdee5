/*
 * Opens the bundled Bible database through DatabaseOpenHelper and turns a book, chapter and verse
 * number into a verse row id. initSelectedVerseId builds a short-lived data source and opens it.
 * It then stores the newest history entry and the history count in BibleApp static fields before
 * looking up the verse, and closes the source in its finally block. Table names follow
 * BibleApp.currentBibleVersion, so every lookup reads the verses table of the active translation.
 * Subclasses query through the protected database field once open() has returned true.
 */
package com.fenrelix.AmharicBible.Database;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.fenrelix.AmharicBible.BibleApp;
import com.fenrelix.AmharicBible.Helpers.Constants;

public class BaseDataSource {

	// Database fields
	protected SQLiteDatabase database; // Access the database here
	/**
	 * close() sets this helper to null, so each instance serves one open and close cycle.
	 */
	private DatabaseOpenHelper dbHelper; // Opens the database, copying it from the assets if needed...
	static final String VERSE_ID = "_id";
	static final String VERSE_BOOK_ID = "bookId";
	static final String VERSE_CHAPTER_ID = "chapterId";
	static final String VERSE_NUM = "verseNum";
	static final String VERSE_TAGGED = "tagged";
	
	BaseDataSource(){
		this(BibleApp.DATABASE_VERSION);
	}
	
	/**
	 * A version of 0 means the current app database version.
	 */
	BaseDataSource(int targetDatabaseVersion) {
		if (targetDatabaseVersion == 0)
			targetDatabaseVersion = BibleApp.DATABASE_VERSION;
		dbHelper = new DatabaseOpenHelper(BibleApp.instance, targetDatabaseVersion);
	}
	

	/**
	 * Returns false rather than throwing when the helper raises SQLiteException, which includes a
	 * failed asset copy. In that case database is null, so callers must check the result before
	 * querying.
	 */
	public boolean open() throws SQLException {
		try {
			database = dbHelper.getWritableDatabase();
			return true;
		} catch (SQLiteException e) {
			database = null;
			return false;
		}
	}

	public void close() {
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;// Finally, assign to null so the helper can be GC'd
		}
		database = null; //Just in case...
	}
	
	
	/**
	 * Falls back to verse id 1 when the database cannot be opened or a lookup throws. A verseNum
	 * below 1, such as 0, selects the first verse of the chapter. The history fields are refreshed
	 * as a side effect before the lookup.
	 */
	public static int initSelectedVerseId(int bookId, int chapterId, int verseNum) {
		int setToVerseId = 1;
		BaseDataSource dataSource = null; 
		try{ 
			dataSource = new BaseDataSource();
			if (dataSource.open()){
				initCurrentHistoryId(dataSource);
	        	if (verseNum < 1)
	        		setToVerseId = getVerseIdFromChapterId(dataSource, bookId, chapterId);
	        	else
	        		setToVerseId = getVerseIdFromVerseNum(dataSource, bookId, chapterId, verseNum);
			}
	        	        
		}catch (Exception e){
			//Do nothing
		}finally{
			if (dataSource != null )
				dataSource.close();
		}
		return setToVerseId;
	}
	
	static String versesTableName()
	{
		return versesTableName(BibleApp.currentBibleVersion);
	}
	
	/**
	 * Any version other than KJV or WEB reads the plain Verses table.
	 */
	static String versesTableName(int bibleVersion)
	{
		String result = "Verses";

		switch (bibleVersion) {
		case BibleApp.BIBLE_VERSION_KJV:
			result = "VersesKJV";
			break;
		case BibleApp.BIBLE_VERSION_WEB:
			result = "VersesWEB";
			break;
		}
		
		return result;
	}

	/**
	 * The Geez translation and the two English ones (KJV or WEB) have separate verse totals.
	 */
	public static int lastVerseIdForTranslation()
	{
		int result = Constants.VERSES_COUNT_GEEZ; //default...
		
		if (BibleApp.currentBibleVersion == BibleApp.BIBLE_VERSION_GEEZ) {
			result = Constants.VERSES_COUNT_GEEZ;
		}
		else
		{
			//KJV or WEB
			result = Constants.VERSES_COUNT_ENG;
		}
		return result;
	}


	/**
	 * Counting first lets an empty or unreadable History table set the id to 0 without a second
	 * query. A failed count is treated as zero. Both BibleApp fields are always written together.
	 */
	private static void initCurrentHistoryId(BaseDataSource dataSource) {
    	//First count the history items, then get the most recent one if any
		int numberOfHistoryItems = 0;
		int currentHistoryId = 0;
    	Cursor historyCursor = null;
    	try 
    	{
    		historyCursor = dataSource.database.rawQuery("SELECT count(*) FROM History", null);
    		if (historyCursor != null && historyCursor.getCount() > 0  ) {
    			historyCursor.moveToFirst();
                numberOfHistoryItems = historyCursor.getInt(0);
    		}
    	}
    	catch (Exception e) 
    	{
    		numberOfHistoryItems = 0;
    	}
    	finally 
    	{
			if (historyCursor != null)
				historyCursor.close();
    	}

    	if (numberOfHistoryItems <= 0) {
    		BibleApp.currentHistoryId = 0;
    		BibleApp.historyItemsCount = numberOfHistoryItems;
    		return;
    	}
    	
    	Cursor historyIdCursor = null;
    	try 
    	{
    		// The most recent entry is chosen by its date column.
    		historyIdCursor = dataSource.database.rawQuery("SELECT _id FROM History ORDER BY date DESC limit 1", null);
    		if (historyIdCursor != null && historyIdCursor.getCount() > 0  ) {
    			historyIdCursor.moveToFirst();
    			currentHistoryId = historyIdCursor.getInt(0);
    		}
    	}
    	catch (Exception e) 
    	{
    		currentHistoryId = 0;
    	}
    	finally 
    	{
			if (historyIdCursor != null)
				historyIdCursor.close();
    	}

    	BibleApp.currentHistoryId = currentHistoryId;
    	BibleApp.historyItemsCount = numberOfHistoryItems;
	}
	
	/**
	 * Returns 0 when the chapter has no rows or the query throws.
	 */
	private static int getVerseIdFromChapterId(BaseDataSource dataSource, int bookId, int chapterId){

    	String whereArgs[] = {Integer.toString(bookId), Integer.toString(chapterId)};
    	int verseId = 0;
    	
    	//Go to first verse in requested chapter...
		String orderByClause = " limit 1 ";
		String whereClause = " bookId=? AND chapterId=? ";
		// Query the verses table of the database
		String tableName = VersesDataSource.versesTableName();
		String sql = "SELECT " + VERSE_ID
				+ " FROM " + tableName + " WHERE" + whereClause + orderByClause	;

	   	Cursor verseIdRowsCursor = null;
    	try 
    	{
    		verseIdRowsCursor = dataSource.database.rawQuery(sql, whereArgs);
			if (verseIdRowsCursor != null && verseIdRowsCursor.getCount() > 0) {
				verseIdRowsCursor.moveToFirst();
				verseId = verseIdRowsCursor.getInt(0);
			}
    	}
    	catch (Exception e) 
    	{
    		//Do nothing...
    	}
    	finally 
    	{
    		if (verseIdRowsCursor != null)
    			verseIdRowsCursor.close();
    	}
    	return verseId;

	}


	/**
	 * Looks for a verse in three stages: the exact verse number first, then the highest verse
	 * number not above it, then the chapter's first row. For example, a request for verse 40 in a
	 * 36-verse chapter finds no exact row, so MAX returns 36 and the id of verse 36 is returned.
	 * It returns 0 if every stage finds nothing.
	 */
	private static int getVerseIdFromVerseNum(BaseDataSource dataSource, int bookId, int chapterId, int verseNum){
		String tableName = VersesDataSource.versesTableName();
		String uniqueWhereClause = " WHERE bookId=" + bookId + " AND chapterId=" +chapterId
				+ " AND " + VERSE_NUM + "=";
		
		String sql = "SELECT " + VERSE_ID + " FROM " + tableName + uniqueWhereClause;
		String orderByClause = " limit 1 ";
		
		int verseId = 0;
	   	Cursor verseIdRowsCursor = null;
    	try 
    	{
    		// verseNum is appended after the clause that ends in "verseNum=", and then the limit
    		// follows.
    		verseIdRowsCursor = dataSource.database.rawQuery(sql + verseNum + orderByClause, null);
			if (verseIdRowsCursor != null && verseIdRowsCursor.getCount() > 0) {
				verseIdRowsCursor.moveToFirst();
				verseId = verseIdRowsCursor.getInt(0);
			}
			else {
				verseId = 0;
			}
    	}
    	catch (Exception e) 
    	{
    		// An exception in the exact lookup returns 0 at once and skips both fallbacks.
    		verseId = 0;
    		return verseId;
    	}
    	finally 
    	{
			if (verseIdRowsCursor != null)
				verseIdRowsCursor.close();
			
			
			// Returning from the finally block ends the method on an exact match; otherwise
			// control falls through to the fallbacks.
			if (verseId > 0)
				return verseId;
    	}

    	//********Ok so we could not find a verse for this verse number, so get the verse of the max verse number that is less than the specified verse number...
		try
		{
			int maxVerseNum = 0;
			sql = "SELECT MAX(" + VERSE_NUM + ") FROM "+ tableName + " WHERE bookId=" + bookId + " AND chapterId=" + chapterId 
					+ " AND " + VERSE_NUM + "<=" + verseNum + orderByClause;
			verseIdRowsCursor = dataSource.database.rawQuery(sql, null);
			if (verseIdRowsCursor != null && verseIdRowsCursor.getCount() > 0) {
				verseIdRowsCursor.moveToFirst();
				maxVerseNum = verseIdRowsCursor.getInt(0);
			}
			else {
				maxVerseNum = 0;
			}
			
			if (verseIdRowsCursor != null)
				verseIdRowsCursor.close();

			// A zero maximum means no lower verse exists, so the second lookup is skipped.
			if (maxVerseNum > 0)
			{
				sql = "SELECT " + VERSE_ID + " FROM " + tableName + uniqueWhereClause;
		    	verseIdRowsCursor = dataSource.database.rawQuery(sql + maxVerseNum + orderByClause, null);
				if (verseIdRowsCursor != null && verseIdRowsCursor.getCount() > 0) {
					verseIdRowsCursor.moveToFirst();
					verseId = verseIdRowsCursor.getInt(0);
			}
				if (verseIdRowsCursor != null)
					verseIdRowsCursor.close();
			}
			
	    	// Reached when neither the exact nor the lower verse produced an id.
	    	if (verseId == 0)//Last resort... select first verse of chapter...
	    	{
				sql = "SELECT " + VERSE_ID + " FROM " + tableName
						+ " WHERE bookId=" + bookId
						+ " AND chapterId=" + chapterId;
	    		
		    	verseIdRowsCursor = dataSource.database.rawQuery(sql + orderByClause, null);
				if (verseIdRowsCursor != null && verseIdRowsCursor.getCount() > 0) {
					verseIdRowsCursor.moveToFirst();
					verseId = verseIdRowsCursor.getInt(0);
				}
				if (verseIdRowsCursor != null)
					verseIdRowsCursor.close();
	    	}
		}
		catch (Exception ex)
		{
			//Do nothing...
		}
		finally 
		{
			if (verseIdRowsCursor != null)
				verseIdRowsCursor.close();
		}
    	return verseId;
	}
}
