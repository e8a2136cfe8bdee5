/*
 * Reads and updates verse rows of the verses table chosen by versesTableName(), plus the Books,
 * VerseLinksAMH and CrossReferences tables, through static methods that each open their own data
 * source, run one or more raw queries or updates, copy cursor rows into Verse, VerseStub, Book or
 * SearchVerse objects, and close the source in a finally block. Every exception is swallowed, so
 * on failure callers get an empty list, null, 0 or a cached count instead of an error. Bookmarks
 * live in the tagged column; getSavedBookmarks and restoreSavedBookmarks read and write through a
 * BaseDataSource built for a given dbVersion and a table chosen by bibleVersion. Cross references
 * flow in two steps: CrossReferenceItemsListFor turns verse stubs into item lists keyed by a
 * packed verse number, then CrossReferenceVersesListFor expands each list into a header row
 * followed by one joined-text row per reference. The private static count field is written only by
 * countBookmarkedVerses.
 */
package com.fenrelix.AmharicBible.Database;

import android.content.ContentValues;
import android.database.Cursor;

import com.fenrelix.AmharicBible.BibleApp;
import com.fenrelix.AmharicBible.Objects.Book;
import com.fenrelix.AmharicBible.Objects.CrossReferenceItem;
import com.fenrelix.AmharicBible.Objects.CrossReferenceItemList;
import com.fenrelix.AmharicBible.Objects.SearchVerse;
import com.fenrelix.AmharicBible.Objects.Verse;
import com.fenrelix.AmharicBible.Objects.VerseNamesMap;
import com.fenrelix.AmharicBible.Objects.VerseStub;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VersesDataSource extends BaseDataSource {

	/**
	 * Last result of countBookmarkedVerses, shared by all callers; it starts at 0 and is written
	 * only by that method, so a failed count returns whatever the previous call stored.
	 */
	private static int bookmarkedVersesCount = 0;
	
	
	//------------------------============================
	//GET
	//------------------------============================
	
	public static List<Verse> getChapterVerses(int startVerseId, int rowcount)
	{
		// rowcount is the number of rows read from startVerseId on.
		String queryStr = "SELECT _id,bookId,chapterId,verseNum,contentId,tagged,verseName,text FROM " + versesTableName() + " WHERE _id >=" + startVerseId + " limit " + rowcount;
		
		// Rows are read from the first _id at or above startVerseId, up to rowcount of them, with
		// no book or chapter filter, so the result can run past the end of a chapter; for example
		// startVerseId 100 and rowcount 30 asks for at most 30 rows with _id from 100 up.
		List<Verse> verses = new ArrayList<Verse>();
		VersesDataSource dataSource = null;

		try
		{
			dataSource = new VersesDataSource();

			// When open() fails the method falls through and returns the empty list, so an empty
			// result does not tell "no rows" apart from "database not available".
			if (dataSource.open() == true)
			{
				Cursor cursor = dataSource.database.rawQuery(queryStr, null);
				
				if (cursor != null && cursor.getCount() > 0)
				{
					cursor.moveToFirst();

					while (!cursor.isAfterLast()) 
					{
						Verse verse = new Verse();

						// j walks the columns in the order of the SELECT list, so any change to
						// that list must be matched here or fields will be filled from the wrong
						// column.
						int j = 0;
						verse.id = cursor.getInt(j); j++;
						verse.bookId = cursor.getInt(j); j++;
						verse.chapterId = cursor.getInt(j); j++;
						verse.verseNum = cursor.getInt(j); j++;
						verse.contentId = cursor.getInt(j); j++;
						verse.tagged = cursor.getInt(j); j++;
						verse.verseName = cursor.getString(j); j++;
						verse.verse = cursor.getString(j);	
						// extra is set to -1 only in this method; the other methods that build
						// Verse objects leave it at its default.
						verse.extra = -1;
						
						verses.add(verse);
						
						cursor.moveToNext();
					}
				}

				if (cursor != null)
				{
					cursor.close();
				}
			}
		}
		catch (Exception e) 
		{
		}
		finally
		{
			// Closing in finally releases the data source whether the query succeeded, returned
			// nothing or threw.
			if (dataSource != null)
			{
				dataSource.close();
			}
		}
		
		return verses;
	}
	
	/**
	 * Returns the _id of one row of the given book and chapter, which can serve as the
	 * startVerseId for getChapterVerses; it returns 0 when the chapter has no rows, when open()
	 * fails or when the query throws. The numbers are passed as bound arguments rather than joined
	 * into the SQL.
	 */
	public static int getBookChapterVerseIdForChapterId(int bookid, int chapterid)
	{
	String[] whereArgs = {Integer.toString(bookid), Integer.toString(chapterid)};
		

	String queryStr = "SELECT _id FROM " + versesTableName() + " WHERE bookId=? AND chapterId=? limit 1 ";
	
	// 0 is the "not found" value callers have to check for, because no exception ever reaches
	// them.
	int verseId = 0;
	VersesDataSource dataSource = null;

	try
	{
		dataSource = new VersesDataSource();

		if (dataSource.open() == true)
		{
			Cursor cursor = dataSource.database.rawQuery(queryStr, whereArgs );
			
			if (cursor != null && cursor.getCount() > 0)
			{
				cursor.moveToFirst();

				verseId = cursor.getInt(0);
			}

			if (cursor != null)
			{
				cursor.close();
			}
		}
	}
	catch (Exception e) 
	{
	}
	finally
	{
		if (dataSource != null)
		{
			dataSource.close();
		}
	}
	
	return verseId;
	}

	// Falls back to the highest verse not above verseNum, then to the first row of the chapter
	public static int getBookChapterVerseIdForVerseNum(int bookid, int chapterid, int verseNum)
	{
		// This prefix ends with "verseNum=" so that a verse number can be appended at each use;
		// the same string serves both the exact lookup and the lookup of the fallback verse.
		String verseQueryStr = "SELECT _id FROM " + versesTableName() + " WHERE bookId=" + bookid + " AND chapterId=" + chapterid + " AND verseNum=";
		String chapterQueryStr = "SELECT _id FROM " + versesTableName() + " WHERE bookId=" + bookid + " AND chapterId=" + chapterid;
		// Finds the highest verse number at or below the requested one; for a chapter holding
		// verses 1 to 20, a request for 25 misses the exact lookup, this query gives 20, and the
		// id of verse 20 is returned.
		String verseNumQuery = "SELECT MAX(verseNum) FROM " + versesTableName() + " WHERE bookId=" + bookid + " AND chapterId=" + chapterid + " AND verseNum<=" + verseNum;
		
		int verseId = 0;
		VersesDataSource dataSource = null;

		try
		{
			dataSource = new VersesDataSource();

			if (dataSource.open() == true)
			{
				Cursor cursor = dataSource.database.rawQuery(verseQueryStr + verseNum + " limit 1 ", null);
				
				if (cursor != null && cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					verseId = cursor.getInt(0);
				}
				
				if (cursor != null)
				{
					cursor.close();
				}
		
				// The exact lookup missed, so the next-lower verse is tried; if no verse is at or
				// below verseNum, MAX yields NULL, maxVerseNum stays not positive and this step
				// adds nothing.
				if (verseId <= 0)
				{
					cursor = dataSource.database.rawQuery(verseNumQuery + " limit 1 ", null);
					
					int maxVerseNum = 0;
					
					if (cursor != null && cursor.getCount() > 0)
					{
						cursor.moveToFirst();
						maxVerseNum = cursor.getInt(0);
					}
					
					if (cursor != null)
					{
						cursor.close();
					}
			
					if (maxVerseNum > 0)
					{
						cursor = dataSource.database.rawQuery(verseQueryStr + maxVerseNum + " limit 1 ", null);
				
						if (cursor != null && cursor.getCount() > 0)
						{
							cursor.moveToFirst();
							verseId = cursor.getInt(0);
						}
				
						if (cursor != null)
						{
							cursor.close();
						}
					}
				}
		
				// Last resort: any one row of the chapter, so the method returns 0 only when the
				// chapter has no rows at all or the database cannot be read.
				if (verseId == 0)
				{
					cursor = dataSource.database.rawQuery(chapterQueryStr + " limit 1 ", null);
					
					if (cursor != null && cursor.getCount() > 0)
					{
						cursor.moveToFirst();
						verseId = cursor.getInt(0);
					}
				
					if (cursor != null)
					{
						cursor.close();
					}
				}
			}
		}
		catch (Exception e) 
		{
		}
		finally
		{
			if (dataSource != null)
			{
				dataSource.close();
			}
		}
		
		return verseId;
	}
	
	/**
	 * Collects the verseName text of the chapter's rows that have verseNum above 0 and contentId
	 * 2, the same contentId filter the bookmark queries use; the list keeps the order SQLite
	 * returns and is empty when nothing matches or the query fails.
	 */
	public static List<String> getChapterVerseNumbers(int bookid, int chapterid)
	{
		String[] columns = {"verseName"};
		String[] whereArgs = {Integer.toString(bookid), Integer.toString(chapterid)};
		
		List<String> verseNumbers = new ArrayList<String>();
		VersesDataSource dataSource = null;

		try
		{
			dataSource = new VersesDataSource();

			if (dataSource.open() == true)
			{
				Cursor cursor = dataSource.database.query(versesTableName(), 
												columns, 
												" verseNum > 0 AND contentId=2 AND bookId=? AND chapterId=? ", 
												whereArgs, 
												null, 
												null, 
												null);
				
				if (cursor != null && cursor.getCount() > 0)
				{
					cursor.moveToFirst();

					while (!cursor.isAfterLast()) 
					{
						verseNumbers.add(cursor.getString(0));
						
						cursor.moveToNext();
					}
				}

				if (cursor != null)
				{
					cursor.close();
				}
			}
		}
		catch (Exception e) 
		{
		}
		finally
		{
			if (dataSource != null)
			{
				dataSource.close();
			}
		}
		
		return verseNumbers;
	}

	/**
	 * Counts rows with VerseNum above 0 and, unlike getChapterVerseNumbers, applies no contentId
	 * filter, so the two results can differ when a chapter has numbered rows with another
	 * contentId. It returns 0 on failure.
	 */
	public static int getVersesCount(int bookid, int chapterid)
	{
		String whereCondition = "bookId=" + bookid + " AND chapterId=" + chapterid + " AND VerseNum > 0";
		
		String queryStr = "SELECT COUNT(*) FROM " + versesTableName() + " WHERE " + whereCondition;
		
		int count = 0;
		VersesDataSource dataSource = null;

		try
		{
			dataSource = new VersesDataSource();

			if (dataSource.open() == true)
			{
				Cursor cursor = dataSource.database.rawQuery(queryStr, null);
				
				if (cursor != null && cursor.getCount() > 0)
				{
					cursor.moveToFirst();

					count = cursor.getInt(0);
				}

				if (cursor != null)
				{
					cursor.close();
				}
			}
		}
		catch (Exception e) 
		{
		}
		finally
		{
			if (dataSource != null)
			{
				dataSource.close();
			}
		}
		
		return count;
	}

	/**
	 * Unlike the id lookups, which return 0, this returns null when no row has that _id or the
	 * query fails, so callers must null-check the result.
	 */
	public static Verse getVerseFromId(int verseId)
	{
		String queryStr = "SELECT _id,bookId,chapterId,verseNum,contentId,tagged,verseName,text FROM " + versesTableName() + " WHERE _id=" + verseId;
		
		Verse verse = null;
		VersesDataSource dataSource = null;

		try
		{
			dataSource = new VersesDataSource();

			if (dataSource.open() == true)
			{
				Cursor cursor = dataSource.database.rawQuery(queryStr, null);
				
				if (cursor != null && cursor.getCount() > 0)
				{
					cursor.moveToFirst();

					verse = new Verse();
					
					int j = 0;
					verse.id = cursor.getInt(j); j++;
					verse.bookId = cursor.getInt(j); j++;
					verse.chapterId = cursor.getInt(j); j++;
					verse.verseNum = cursor.getInt(j); j++;
					verse.contentId = cursor.getInt(j); j++;
					verse.tagged = cursor.getInt(j); j++;
					verse.verseName = cursor.getString(j); j++;
					verse.verse = cursor.getString(j);	
				}

				if (cursor != null)
				{
					cursor.close();
				}
			}
		}
		catch (Exception e) 
		{
		}
		finally
		{
			if (dataSource != null)
			{
				dataSource.close();
			}
		}
		
		return verse;
	}

	/**
	 * verseName is compared as text through a bound argument, so a name that is only spelled
	 * differently from the stored one finds nothing, and the method returns 0.
	 */
	public static int getVerseIdFromVerseName(int bookid, int chapterid, String verseName)
	{
		String[] whereArgs = {Integer.toString(bookid), Integer.toString(chapterid), verseName};
		
		int verseId = 0;
		VersesDataSource dataSource = null;

		try
		{
			dataSource = new VersesDataSource();

			if (dataSource.open() == true)
			{
				Cursor cursor = dataSource.database.rawQuery("SELECT _id FROM " + versesTableName() + " WHERE bookId=?  and chapterId= ? and VerseName=? LIMIT 1 ", whereArgs);
			
				if (cursor != null && cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					verseId = cursor.getInt(0);
				}

				if (cursor != null)
				{
					cursor.close();
				}
			}
		}
		catch (Exception e) 
		{
		}
		finally
		{
			if (dataSource != null)
			{
				dataSource.close();
			}
		}
		
		return verseId;
	}
	
	
	//--------------------==========================
	//BOOKMARKS
	//--------------------==========================
	
	
	public static int countBookmarkedVerses()
	{
		// Counts rows that are tagged and have contentId 2, stores the count in the static field
		// and returns it; when open() fails or the query throws, the previous stored value is
		// returned unchanged.
		VersesDataSource dataSource = null;
		
		try
		{
			dataSource = new VersesDataSource();

			if (dataSource.open() == true)
			{
				String queryStr = "SELECT COUNT(*) FROM " + versesTableName() + " WHERE contentId=2 and tagged > 0 " ;
				
				Cursor cursor = dataSource.database.rawQuery(queryStr, null);
				
				if (cursor != null && cursor.getCount() > 0)
				{
					cursor.moveToFirst();

					bookmarkedVersesCount = cursor.getInt(0);
				}
				else
				{
					bookmarkedVersesCount = 0;
				}

				if (cursor != null)
				{
					cursor.close();
				}
			}
		}
		catch (Exception e) 
		{
		}
		finally
		{
			if (dataSource != null)
			{
				dataSource.close();
			}
		}	
		
		return bookmarkedVersesCount;
	}
	
	/**
	 * Reads the tagged contentId 2 rows from the table for bibleVersion inside the database opened
	 * for dbVersion, rather than the default source the other readers use, and keeps only the
	 * position and tag value of each row, which is what restoreSavedBookmarks needs to write them
	 * back.
	 */
	public static List<VerseStub> getSavedBookmarks(int dbVersion, int bibleVersion)
	{
		String queryStr = "SELECT _id, bookId, chapterId, verseNum, tagged FROM " + versesTableName(bibleVersion) + " WHERE contentId=2 AND tagged>0";
		
		List<VerseStub> verseStubs = new ArrayList<VerseStub>();
		BaseDataSource dataSource = null;

		try
		{
			dataSource = new BaseDataSource(dbVersion);

			if (dataSource.open() == true)
			{
				Cursor cursor = dataSource.database.rawQuery(queryStr, null);
				
				if (cursor != null && cursor.getCount() > 0)
				{
					cursor.moveToFirst();

					while (!cursor.isAfterLast()) 
					{
						VerseStub verseStub = new VerseStub();
						
						int j = 0;
						verseStub.id = cursor.getInt(j); j++;
						verseStub.bookId = cursor.getInt(j); j++;
						verseStub.chapterId = cursor.getInt(j); j++;
						verseStub.verseNum = cursor.getInt(j); j++;
						verseStub.tagged = cursor.getInt(j);
						
						verseStubs.add(verseStub);
						
						cursor.moveToNext();
					}
				}

				if (cursor != null)
				{
					cursor.close();
				}
			}
		}
		catch (Exception e) 
		{
		}
		finally
		{
			if (dataSource != null)
			{
				dataSource.close();
			}
		}
		
		return verseStubs;
	}
	
	/**
	 * Writes each stub's tag value onto the row matching its book, chapter and verse number with
	 * contentId 2, not onto its _id, so the target table's ids need not match the ones the stubs
	 * were read with. A stub with no matching row updates nothing, and null or empty input returns
	 * before any database work.
	 */
	public static void restoreSavedBookmarks(int dbVersion, List<VerseStub> verseStubs, int bibleVersion)
	{
		if (verseStubs == null || verseStubs.size() == 0) return;
		
		// One ContentValues and one argument array are reused for every stub; put replaces the
		// single tagged value each time, and all three arguments are overwritten before each
		// update.
		ContentValues values = new ContentValues();
		String tableName = versesTableName(bibleVersion);
		String[] whereArgs = new String[3];
		
		int count = verseStubs.size();
		BaseDataSource dataSource = null;
		
		try
		{
			dataSource = new BaseDataSource(dbVersion);

			if (dataSource.open() == true)
			{
				// All updates share one transaction: they are committed together at
				// setTransactionSuccessful, and an exception in any update skips that call, so
				// endTransaction rolls back every change in the batch.
				dataSource.database.beginTransaction();
				
				try
				{
					for (int i = 0; i < count; i++)
					{
						VerseStub verseStub = verseStubs.get(i);
						
						values.put(VERSE_TAGGED, verseStub.tagged);

						whereArgs[0] = Integer.toString(verseStub.bookId);
						whereArgs[1] = Integer.toString(verseStub.chapterId);
						whereArgs[2] = Integer.toString(verseStub.verseNum);
						
						dataSource.database.update(tableName, values, " contentId=2 and bookId = ? and chapterId = ? and verseNum = ?", whereArgs);
					}
					
					dataSource.database.setTransactionSuccessful();
				}
				finally
				{
					dataSource.database.endTransaction();
				}
			}
		}
		catch (Exception e) 
		{
		}
		finally
		{
			if (dataSource != null)
			{
				dataSource.close();
			}
		}		
	}

	/**
	 * Same per-row update as restoreSavedBookmarks but through the default data source and the
	 * table for version; a stub whose tagged value is 0 clears that verse's bookmark.
	 */
	public static void updateBookmarksForList(List<VerseStub> verses, int version)
	{
		if (verses == null || verses.size() == 0) return;
		
		ContentValues values = new ContentValues();
		String tableName = versesTableName(version);
		String[] whereArgs = new String[3];
		
		int count = verses.size();
		VersesDataSource dataSource = null;
		
		try
		{
			dataSource = new VersesDataSource();

			if (dataSource.open() == true)
			{
				dataSource.database.beginTransaction();
				
				try
				{
					for (int i = 0; i < count; i++)
					{
						VerseStub verseStub = verses.get(i);

						values.put(VERSE_TAGGED, verseStub.tagged);

						whereArgs[0] = Integer.toString(verseStub.bookId);
						whereArgs[1] = Integer.toString(verseStub.chapterId);
						whereArgs[2] = Integer.toString(verseStub.verseNum);
						
						dataSource.database.update(tableName, values, " contentId=2 and bookId = ? and chapterId = ? and verseNum = ?", whereArgs);
					}
					
					dataSource.database.setTransactionSuccessful();
				}
				finally
				{
					dataSource.database.endTransaction();
				}
			}
		}
		catch (Exception e) 
		{
		}
		finally
		{
			if (dataSource != null)
			{
				dataSource.close();
			}
		}
	}
	
	//----------------------------======================
	//BOOKMARKS
	//----------------------------======================

	public static List<Book> bookmarkedBooksList()
	{
		// The join keeps books that have at least one tagged contentId 2 row, and DISTINCT makes
		// each such book appear once no matter how many of its verses are tagged.
		String queryStr = "SELECT DISTINCT T1._id, T1.title, T1.titleGeez FROM " + 
							"Books T1, " + versesTableName() + " T2 WHERE T1._id=T2.bookId AND T2.contentId=2 AND T2.tagged>0";
		
		List<Book> books = new ArrayList<Book>();
		VersesDataSource dataSource = null;

		try
		{
			dataSource = new VersesDataSource();

			if (dataSource.open() == true)
			{
				Cursor cursor = dataSource.database.rawQuery(queryStr, null);
				
				if (cursor != null && cursor.getCount() > 0)
				{
					cursor.moveToFirst();

					while (!cursor.isAfterLast()) 
					{
						Book book = new Book();
						
						int j = 0;
						book.id = cursor.getInt(j); j++;
						book.title = cursor.getString(j); j++;
						book.titleGeez = cursor.getString(j);
						
						books.add(book);
						
						cursor.moveToNext();
					}
				}

				if (cursor != null)
				{
					cursor.close();
				}
			}
		}
		catch (Exception e) 
		{
		}
		finally
		{
			if (dataSource != null)
			{
				dataSource.close();
			}
		}
		
		return books;
	}

	/**
	 * Returns every tagged row of the book in the current table; unlike countBookmarkedVerses
	 * there is no contentId filter here, so tagged rows of any contentId are included.
	 */
	public static List<Verse> bookmarkedVersesListFor(int currentBook)
	{
		String queryStr = "SELECT _id,bookId,chapterId,verseNum,contentId,tagged,verseName,text FROM " + versesTableName() + 
							" WHERE bookId =" + currentBook + " AND tagged > 0 ";
		
		List<Verse> verses = new ArrayList<Verse>();
		VersesDataSource dataSource = null;

		try
		{
			dataSource = new VersesDataSource();

			if (dataSource.open() == true)
			{
				Cursor cursor = dataSource.database.rawQuery(queryStr, null);
				
				if (cursor != null && cursor.getCount() > 0)
				{
					cursor.moveToFirst();

					while (!cursor.isAfterLast()) 
					{
						Verse verse = new Verse();
						
						int j = 0;
						verse.id = cursor.getInt(j); j++;
						verse.bookId = cursor.getInt(j); j++;
						verse.chapterId = cursor.getInt(j); j++;
						verse.verseNum = cursor.getInt(j); j++;
						verse.contentId = cursor.getInt(j); j++;
						verse.tagged = cursor.getInt(j); j++;
						verse.verseName = cursor.getString(j); j++;
						verse.verse = cursor.getString(j);	
						
						verses.add(verse);
						
						cursor.moveToNext();
					}
				}

				if (cursor != null)
				{
					cursor.close();
				}
			}
		}
		catch (Exception e) 
		{
		}
		finally
		{
			if (dataSource != null)
			{
				dataSource.close();
			}
		}
		
		return verses;
	}

	/**
	 * Sets tagged to 0 on every tagged row of the current table, of any contentId, in one
	 * transaction so the clear is all or nothing.
	 */
	public static void clearAllBookmarks( )
	{
		VersesDataSource dataSource = null;

		try
		{
			ContentValues values = new ContentValues();
			values.put(VERSE_TAGGED, 0);
			
			dataSource = new VersesDataSource();

			if (dataSource.open() == true)
			{
				dataSource.database.beginTransaction();
				try
				{
					dataSource.database.update(versesTableName(), values, "tagged > 0 ", null);
					dataSource.database.setTransactionSuccessful();
				}
				finally
				{
					dataSource.database.endTransaction();
				}
			}
		}
		catch (Exception e) 
		{
		}
		finally
		{
			if (dataSource != null)
			{
				dataSource.close();
			}
		}
	}
	/**
	 * Same as clearAllBookmarks but limited to one book; bookId is joined into the where clause as
	 * a number.
	 */
	public static void clearAllBookmarksForBook(int bookId)
	{
		VersesDataSource dataSource = null;

		try
		{
			ContentValues values = new ContentValues();
			values.put(VERSE_TAGGED, 0);
			
			String whereClause = "tagged > 0 AND bookId = " + bookId;
			
			dataSource = new VersesDataSource();

			if (dataSource.open() == true)
			{
				dataSource.database.beginTransaction();
				try
				{
					dataSource.database.update(versesTableName(), values, whereClause, null);
					dataSource.database.setTransactionSuccessful();
				}
				finally
				{
					dataSource.database.endTransaction();
				}
			}
		}
		catch (Exception e) 
		{
		}
		finally
		{
			if (dataSource != null)
			{
				dataSource.close();
			}
		}
	}
	
	
	//----------------------------======================
	//CROSS REFERENCES
	//----------------------------======================
	public static String crossReferenceStringForBook(int bookid, int chapterid, int verseNum)
	{
		// The reference string exists only for the Geez version, so any other current version gets
		// null; the VerseLinksAMH table is named directly and does not follow versesTableName().
		if (BibleApp.currentBibleVersion != BibleApp.BIBLE_VERSION_GEEZ) return null;
		
		String refListStr = null;

		String queryStr = "SELECT refList FROM VerseLinksAMH WHERE bookId=" + bookid + " AND " + 
							"chapterId=" + chapterid + " AND verseNum=" + verseNum + " limit 1";
		
		VersesDataSource dataSource = null;

		try
		{
			dataSource = new VersesDataSource();

			if (dataSource.open() == true)
			{
				Cursor cursor = dataSource.database.rawQuery(queryStr, null);
				
				if (cursor != null && cursor.getCount() > 0)
				{
					cursor.moveToFirst();

					refListStr = cursor.getString(0);
				}

				if (cursor != null)
				{
					cursor.close();
				}
			}
		}
		catch (Exception e) 
		{
		}
		finally
		{
			if (dataSource != null)
			{
				dataSource.close();
			}
		}
		
		return refListStr;
	}
	
	public static List<SearchVerse> getCrossReferenceVerses(CrossReferenceItemList itemList, int version)
	{
		// The book title column depends on the version, and the book title is the column read at
		// index 8 when each title row is built.
		String booksTableColumn = (version == BibleApp.BIBLE_VERSION_GEEZ) ? "titleGeezShort" : "title"; 
		String queryStr = "SELECT t1._id, t1.bookId, chapterId, verseNum, contentId, tagged,verseName, text, t2." + booksTableColumn + " FROM " + versesTableName(version) + " t1, Books t2 WHERE (t1.bookId=t2._id)  AND ";
		List<CrossReferenceItem> items = itemList.crossReferenceItems;
		// itemList must not be null and neither may its crossReferenceItems; that failure is
		// swallowed and an empty list comes back.
		int count = items.size();
		
		List<SearchVerse> verses = new ArrayList<SearchVerse>();
		VersesDataSource dataSource = null;

		try
		{
			dataSource = new VersesDataSource();

			if (dataSource.open() == true)
			{
				for (int i = 0; i < count; i++)
				{
					CrossReferenceItem item = items.get(i);
					
					String whereStr = null;
					String verseReferenceForTitle = null;
					
					// Same-chapter references become a range when the end verse is higher and a
					// single verse otherwise, so an item with toVerseNum not above verseNum is
					// treated as verse verseNum alone.
					if (item.chapterId == item.toChapterId)
					{
						if (item.verseNum < item.toVerseNum)
						{
							whereStr = "(t1.bookId=" + item.bookId + ") AND " +
										"(chapterId=" + item.chapterId + ") AND " +
										"(verseNum>=" + item.verseNum + " AND verseNum<=" + item.toVerseNum + ")";
							verseReferenceForTitle = item.chapterId + ":" + item.verseNum + "-" + item.toVerseNum;
						}
						else
						{
							whereStr = "(t1.bookId=" + item.bookId + ") AND " +
									"(chapterId=" + item.chapterId + ") AND " +
									"(verseNum=" + item.verseNum + ")";
							verseReferenceForTitle = item.chapterId + ":" + item.verseNum;
						}
					}
					else
					{
						// A cross-chapter reference selects the first chapter from verseNum on,
						// together with the end chapter up to toVerseNum; for 3:16-4:2 that is
						// chapter 3 verses 16 and above or chapter 4 verses 2 and below, and the
						// title reads "3:16-4:2".
						whereStr = "(t1.bookId=" + item.bookId + ") AND " +
									"((chapterId=" + item.chapterId + " AND verseNum>=" + item.verseNum + ") OR " +
									"(chapterId=" + item.toChapterId + " AND verseNum<=" + item.toVerseNum + "))";
						verseReferenceForTitle = item.chapterId + ":" + item.verseNum + "-" + item.toChapterId + ":" + item.toVerseNum;
					}
					
					// Reset for each item, so each reference's results get their own title row
					// even when two references point into the same book.
					int addedBook = 0;
					String queryStrForCurrentItem = queryStr + whereStr;
					Cursor cursor = dataSource.database.rawQuery(queryStrForCurrentItem, null);
					if (cursor != null && cursor.getCount() > 0)
					{
						cursor.moveToFirst();

						while (!cursor.isAfterLast()) 
						{
							SearchVerse verse = new SearchVerse();
							
							int j = 0;
							verse.id = cursor.getInt(j); j++;
							verse.bookId = cursor.getInt(j); j++;
							verse.chapterId = cursor.getInt(j); j++;
							verse.verseNum = cursor.getInt(j); j++;
							verse.contentId = cursor.getInt(j); j++;
							verse.tagged = cursor.getInt(j); j++;
							verse.verseName = cursor.getString(j); j++;
							verse.verse = cursor.getString(j); j++;
							
							// A title row precedes the verses of each book
							if (verse.bookId != addedBook)
							{
								addedBook = verse.bookId;
								SearchVerse titleVerse = new SearchVerse();
								
								titleVerse.id = 0;
								titleVerse.bookId = verse.bookId;
								titleVerse.chapterId = verse.chapterId;
								titleVerse.verseNum = verse.verseNum;
								// After the eight verse columns j is 8, the Books title column
								// chosen above; the title row keeps id 0 and the position of the
								// first verse it heads.
								titleVerse.title = cursor.getString(j) + " " + verseReferenceForTitle;
								
								verses.add(titleVerse);
							}

							verses.add(verse);
							
							cursor.moveToNext();
						}
					}
					
					if (cursor != null)
					{
						cursor.close();
					}
				}
			}
		}
		catch (Exception e) 
		{
		}
		finally
		{
			if (dataSource != null)
			{
				dataSource.close();
			}
		}
		
		return verses;
	}
	
	/**
	 * Turns each verse stub into a list of the cross references stored for it; the result is never
	 * null, and it is empty for null or empty input or after a failure.
	 */
	public static List<CrossReferenceItemList> CrossReferenceItemsListFor(List<VerseStub> verses)
	{
		List<CrossReferenceItemList> itemsList = new ArrayList<CrossReferenceItemList>();
		
		if (verses == null || verses.size() == 0) return itemsList;
		
		int count = verses.size();
		VersesDataSource dataSource = null;

		try
		{
			dataSource = new VersesDataSource();

			// The result of open() is not checked here, unlike the other methods.
			dataSource.open();
			
			for (int i = 0; i < count; i++)
			{
				VerseStub verse = verses.get(i);
				
				// vid packs book, chapter and verse into a single number
				int vid = verse.bookId * 1000000 + verse.chapterId * 1000 + verse.verseNum;
				
				// For example, book 43, chapter 3, verse 16 packs to 43 * 1000000 + 3 * 1000 + 16
				// = 43003016; chapter and verse numbers must stay below 1000 for two positions not
				// to produce the same number.
				CrossReferenceItemList itemList = new CrossReferenceItemList(verse.bookId, verse.chapterId, verse.verseNum);
				
				// Rows come highest rank first, and items are handed to addCrossReference in that
				// order.
				String queryStrForCurrentItem = "SELECT _id,vid,svid,evid,rank FROM CrossReferences WHERE vid=" + vid + " ORDER BY rank DESC";
				Cursor cursor = dataSource.database.rawQuery(queryStrForCurrentItem, null);
				if (cursor != null && cursor.getCount() > 0)
				{
					cursor.moveToFirst();

					while (!cursor.isAfterLast()) 
					{
						int svid = cursor.getInt(2);
						int evid = cursor.getInt(3);
						int rank = cursor.getInt(4);
						
						// MakeCrossReferenceItemForVid can return null for a row; such rows are
						// skipped rather than added.
						CrossReferenceItem item = CrossReferenceItem.MakeCrossReferenceItemForVid(svid, evid, rank);
						if (item != null)
							itemList.addCrossReference(item);
						
						cursor.moveToNext();
					}
				}
				
				if (cursor != null)
				{
					cursor.close();
				}
				
				// Verses without any references are left out, so the output can be shorter than
				// the input and its indexes need not line up with the input stubs.
				if (itemList.itemCount() > 0)
					itemsList.add(itemList);
			}
		}
		catch (Exception e) 
		{
		}
		finally
		{
			if (dataSource != null)
			{
				dataSource.close();
			}
		}
		
		return itemsList;
	}

	/**
	 * Non-Geez expansion used by CrossReferenceVersesListFor. For each item list it adds a header
	 * SearchVerse with id 0, the source verse's position, tagged set to the number of references
	 * and the book title from Books; then for each reference it adds one SearchVerse whose text
	 * joins every verse the reference covers.
	 */
	private static List<SearchVerse> engCrossReferenceVersesListFor(List<CrossReferenceItemList> itemsList, int version)
	{
		String tableName = versesTableName(version);
		// These queries list contentId before verseNum, unlike getCrossReferenceVerses, so below
		// index 3 is contentId and index 4 is verseNum; the last two columns are the short and
		// full book titles.
		String selectQuery = "SELECT t1._id, t1.bookId, chapterId, contentId, verseNum, tagged,verseName, text, t2.titleGeezShort, t2.title FROM " + tableName + " t1, Books t2 WHERE (t1.bookId=t2._id) AND (contentId=2) AND (t1.bookId=%d) AND (chapterId=%d) AND (verseNum=%d)";
		String selectQuery2 = "SELECT t1._id, t1.bookId, chapterId, contentId, verseNum, tagged,verseName, text, t2.titleGeezShort, t2.title FROM " + tableName + " t1, Books t2 WHERE (t1.bookId=t2._id) AND (contentId=2) AND (t1.bookId=%d) AND (chapterId=%d) AND (verseNum>=%d AND verseNum<=%d)";
		String selectQuery3 = "SELECT t1._id, t1.bookId, chapterId, contentId, verseNum, tagged,verseName, text, t2.titleGeezShort, t2.title FROM " + tableName + " t1, Books t2 WHERE (t1.bookId=t2._id) AND (contentId=2) AND (t1.bookId=%d) AND ((chapterId=%d AND verseNum>=%d) OR (chapterId=%d AND verseNum<=%d))";
		List<SearchVerse> verses = new ArrayList<SearchVerse>();
		int count = itemsList.size();
		StringBuilder sb = new StringBuilder(4096);
		VersesDataSource dataSource = null;

		try
		{
			dataSource = new VersesDataSource();

			if (dataSource.open() == true)
			{
				for (int i = 0 ; i < count; i++)
				{
					CrossReferenceItemList categoryItem = itemsList.get(i);
					
					SearchVerse verse = new SearchVerse();
					
					verse.id = 0;
					verse.bookId = categoryItem.bookId;
					verse.chapterId = categoryItem.chapterId;
					verse.verseNum = categoryItem.verseNum;
					verse.tagged = categoryItem.itemCount();

					String queryStrForCurrentItem = "SELECT _id,title FROM Books where _id=" + verse.bookId;
					Cursor cursor = dataSource.database.rawQuery(queryStrForCurrentItem, null);
					if (cursor != null && cursor.getCount() > 0)
					{
						cursor.moveToFirst();
						
						verse.title = cursor.getString(1);
					}
					
					if (cursor != null)
					{
						cursor.close();
					}

					verses.add(verse);
					
					List<CrossReferenceItem> items = categoryItem.crossReferenceItems;
					
					int numItems = items.size();
					
					for (int j = 0; j < numItems; j++)
					{
						// Works on a copy of each item, so the caller's item lists are not changed
						// here.
						CrossReferenceItem item = CrossReferenceItem.CopyCrossReferenceItem(items.get(j));
						
						String queryStrForCurrentItem1 = null;
						String verseReferenceForTitle = null;
						
						if (item.chapterId == item.toChapterId)
						{
							// A single verse keeps the verseName stored in the database; a
							// same-chapter range shows as "16-18", and a cross-chapter one as
							// "16-4:2".
							if (item.verseNum == item.toVerseNum)
							{
								queryStrForCurrentItem1 = String.format(Locale.US, selectQuery, item.bookId, item.chapterId, item.verseNum);
							}
							else
							{
								verseReferenceForTitle = item.verseNum + "-" + item.toVerseNum;
								queryStrForCurrentItem1 = String.format(Locale.US, selectQuery2, item.bookId, item.chapterId, item.verseNum, item.toVerseNum);
							}
						}
						else
						{
							verseReferenceForTitle = item.verseNum + "-" + item.toChapterId + ":" + item.toVerseNum;
							queryStrForCurrentItem1 = String.format(Locale.US, selectQuery3, item.bookId, item.chapterId, item.verseNum, item.toChapterId, item.toVerseNum);
						}
						
						// The builder is shared across references and emptied before each, so no
						// text carries over from the previous reference.
						sb.setLength(0);
						
						SearchVerse verse1 = null;
						boolean tagged = false;
						cursor = dataSource.database.rawQuery(queryStrForCurrentItem1, null);
						int verseCount = 0;
						if (cursor != null && cursor.getCount() > 0)
						{
							cursor.moveToFirst();
							// All verses of the reference are joined into one entry
							while (!cursor.isAfterLast()) 
							{
								if (verse1 == null)
								{
									verse1 = new SearchVerse();
								}

								verseCount++;
								if (verseCount == 1)
								{
									verse1.id = cursor.getInt(0);
									verse1.bookId = cursor.getInt(1);
									verse1.chapterId = cursor.getInt(2);
									verse1.contentId = cursor.getInt(3);
									verse1.verseNum = cursor.getInt(4);
									verse1.tagged = cursor.getInt(5);
									
									if (verseReferenceForTitle == null)
										verse1.verseName = cursor.getString(6);
									else
										verse1.verseName = verseReferenceForTitle;
									
									sb.append(cursor.getString(7));

									// tagged tracks whether every row read so far is bookmarked;
									// the merged entry ends with a positive tag only if all
									// covered verses are tagged, and otherwise keeps the first
									// non-positive value seen.
									tagged = verse1.tagged > 0;
									
									// The title joins the short and full book names, for example
									// "short (full)".
									verse1.title = cursor.getString(8) + " (" + cursor.getString(9) + ")";
								}
								else 
								{
									if (tagged)
									{
										verse1.tagged = cursor.getInt(5);
										tagged = verse1.tagged > 0;
									}

									int cid = cursor.getInt(2);
									
									sb.append(" ");
									// A chapter prefix is written when a later row opens a new
									// chapter at verse 1, so a range 3:35-4:2 reads as the text of
									// 35, then " 4:1. " and its text, then " 2. " and its text,
									// assuming verseName holds the bare number.
									if (cid != verse1.chapterId && cursor.getInt(4) == 1)
									{
										sb.append(cid);
										sb.append(":");
									}
									sb.append(cursor.getString(6));
									sb.append(". ");
									sb.append(cursor.getString(7));
								}
								
								cursor.moveToNext();
							}
							
							if (verse1 != null)
							{
								verse1.verse = sb.toString();
								verses.add(verse1);
							}
						}
						if (cursor != null)
						{
							cursor.close();
						}
					}
				}
			}
		}
		catch (Exception e) 
		{
		}
		finally
		{
			if (dataSource != null)
			{
				dataSource.close();
			}
		}
		
		return verses;
	}
	
	public static List<SearchVerse> CrossReferenceVersesListFor(List<CrossReferenceItemList> itemsList, int version)
	{
		// Only the Geez version goes through the verse-name mapping below; every other version is
		// handed to engCrossReferenceVersesListFor.
		if (version != BibleApp.BIBLE_VERSION_GEEZ) return engCrossReferenceVersesListFor(itemsList, version);
		
		// The map is built from the application instance and disposed after the loop.
		VerseNamesMap verseNamesMap = new VerseNamesMap(BibleApp.instance);
		
		String tableName = versesTableName(version);
		// Column order matches the English variant except that only the short book title is
		// selected, at index 8.
		String selectQuery = "SELECT t1._id, t1.bookId, chapterId, contentId, verseNum, tagged,verseName, text, t2.titleGeezShort FROM " + tableName + " t1, Books t2 WHERE (t1.bookId=t2._id) AND (contentId=2) AND (t1.bookId=%d) AND (chapterId=%d) AND (verseNum=%d)";
		String selectQuery2 = "SELECT t1._id, t1.bookId, chapterId, contentId, verseNum, tagged,verseName, text, t2.titleGeezShort FROM " + tableName + " t1, Books t2 WHERE (t1.bookId=t2._id) AND (contentId=2) AND (t1.bookId=%d) AND (chapterId=%d) AND (verseNum>=%d AND verseNum<=%d)";
		String selectQuery3 = "SELECT t1._id, t1.bookId, chapterId, contentId, verseNum, tagged,verseName, text, t2.titleGeezShort FROM " + tableName + " t1, Books t2 WHERE (t1.bookId=t2._id) AND (contentId=2) AND (t1.bookId=%d) AND ((chapterId=%d AND verseNum>=%d) OR (chapterId=%d AND verseNum<=%d))";
		List<SearchVerse> verses = new ArrayList<SearchVerse>();
		int count = itemsList.size();
		StringBuilder sb = new StringBuilder(4096);
		VersesDataSource dataSource = null;

		try
		{
			dataSource = new VersesDataSource();

			if (dataSource.open() == true)
			{
				for (int i = 0 ; i < count; i++)
				{
					CrossReferenceItemList categoryItem = itemsList.get(i);
					
					SearchVerse verse = new SearchVerse();
					
					verse.id = 0;
					verse.bookId = categoryItem.bookId;
					verse.chapterId = categoryItem.chapterId;
					verse.verseNum = categoryItem.verseNum;
					verse.tagged = categoryItem.itemCount();

					String queryStrForCurrentItem = "SELECT _id,titleGeezShort FROM Books where _id=" + verse.bookId;
					Cursor cursor = dataSource.database.rawQuery(queryStrForCurrentItem, null);
					if (cursor != null && cursor.getCount() > 0)
					{
						cursor.moveToFirst();
						
						verse.title = cursor.getString(1);
					}
					
					if (cursor != null)
					{
						cursor.close();
					}

					verses.add(verse);
					
					List<CrossReferenceItem> items = categoryItem.crossReferenceItems;
					
					int numItems = items.size();
					
					for (int j = 0; j < numItems; j++)
					{
						CrossReferenceItem item = items.get(j);
						
						// The start verse is passed through the verse-name map and written back
						// into the item itself, so the caller's CrossReferenceItem objects are
						// changed, unlike in the English variant, which works on copies.
						int verseNum = verseNamesMap.getVerseNumber(item.bookId, item.chapterId, item.verseNum);
						if (verseNum != item.verseNum)
							item.verseNum = verseNum;
						
						String queryStrForCurrentItem1 = null;
						String verseReferenceForTitle = null;
						
						if (item.chapterId == item.toChapterId)
						{
							if (item.verseNum == item.toVerseNum)
							{
								queryStrForCurrentItem1 = String.format(Locale.US, selectQuery, item.bookId, item.chapterId, item.verseNum);
							}
							else
							{
								verseReferenceForTitle = item.verseNum + "-" + item.toVerseNum;
								queryStrForCurrentItem1 = String.format(Locale.US, selectQuery2, item.bookId, item.chapterId, item.verseNum, item.toVerseNum);
							}
						}
						else
						{
							// The same title shapes as the English variant, but with the escaped
							// character used in place of the ':' between the end chapter and
							// verse.
							verseReferenceForTitle = item.verseNum + "-" + item.toChapterId + "\u1361" + item.toVerseNum;
							queryStrForCurrentItem1 = String.format(Locale.US, selectQuery3, item.bookId, item.chapterId, item.verseNum, item.toChapterId, item.toVerseNum);
						}

						sb.setLength(0);
						
						SearchVerse verse1 = null;
						boolean tagged = false;
						cursor = dataSource.database.rawQuery(queryStrForCurrentItem1, null);
						int verseCount = 0;
						if (cursor != null && cursor.getCount() > 0)
						{
							cursor.moveToFirst();
							// All verses of the reference are joined into one entry
							while (!cursor.isAfterLast()) 
							{
								if (verse1 == null)
								{
									verse1 = new SearchVerse();
								}

								verseCount++;
								if (verseCount == 1)
								{
									verse1.id = cursor.getInt(0);
									verse1.bookId = cursor.getInt(1);
									verse1.chapterId = cursor.getInt(2);
									verse1.contentId = cursor.getInt(3);
									verse1.verseNum = cursor.getInt(4);
									verse1.tagged = cursor.getInt(5);
									
									if (verseReferenceForTitle == null)
										verse1.verseName = cursor.getString(6);
									else
										verse1.verseName = verseReferenceForTitle;
									
									sb.append(cursor.getString(7));

									tagged = verse1.tagged > 0;
									
									// Only the short title is used here, with no full-title
									// suffix.
									verse1.title = cursor.getString(8);
								}
								else 
								{
									if (tagged)
									{
										verse1.tagged = cursor.getInt(5);
										tagged = verse1.tagged > 0;
									}

									int cid = cursor.getInt(2);
									
									sb.append(" ");
									if (cid != verse1.chapterId && cursor.getInt(4) == 1)
									{
										sb.append(cid);
										// The escaped characters here take the place of the ':'
										// after the chapter and the '. ' after each verse name
										// that the English variant writes.
										sb.append("\u1365");
									}
									sb.append(cursor.getString(6));
									sb.append("\u1361 ");
									sb.append(cursor.getString(7));
								}
								
								cursor.moveToNext();
							}
							
							if (verse1 != null)
							{
								verse1.verse = sb.toString();
								verses.add(verse1);
							}
						}
						if (cursor != null)
						{
							cursor.close();
						}
					}
				}
			}
			
			// Reached only when the loop finishes without an exception.
			verseNamesMap.dispose();
		}
		catch (Exception e) 
		{
		}
		finally
		{
			if (dataSource != null)
			{
				dataSource.close();
			}
		}
		
		return verses;
	}

	/**
	 * Counts the CrossReferences rows for a verse, using the same book, chapter and verse packing
	 * as CrossReferenceItemsListFor, so the count matches the rows that method reads before any
	 * null items are dropped; it returns 0 when there are none or on failure.
	 */
	public static int countCrossReferencesForVerse(Verse verse)
	{
		int count = 0;
		int vid = verse.bookId * 1000000 + verse.chapterId * 1000 + verse.verseNum;
		VersesDataSource dataSource = null;

		try
		{
			dataSource = new VersesDataSource();

			if (dataSource.open() == true)
			{
				String queryStrForCurrentItem = "select count(*) from CrossReferences where vid=" + vid;
				Cursor cursor = dataSource.database.rawQuery(queryStrForCurrentItem, null);
				if (cursor != null && cursor.getCount() > 0)
				{
					cursor.moveToFirst();

					count = cursor.getInt(0);
				}
				
				if (cursor != null)
				{
					cursor.close();
				}

			}
		}
		catch (Exception e) 
		{
		}
		finally
		{
			if (dataSource != null)
			{
				dataSource.close();
			}
		}
		
		return count;
	}
	
}
