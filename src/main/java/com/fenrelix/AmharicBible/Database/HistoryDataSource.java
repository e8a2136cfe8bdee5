/*
 * Records reading positions in the History table, keeping one row per book, chapter and Bible
 * version, and caps the table by reusing the oldest row once it is full. Every write and read also
 * keeps two static BibleApp fields in step with the table: the current history row id and the row
 * count. Each public method opens its own short-lived data source and closes it in finally. Any
 * exception is swallowed, so on failure a method returns its default result and may leave the
 * BibleApp fields unchanged.
 */
package com.fenrelix.AmharicBible.Database;

import android.content.ContentValues;
import android.database.Cursor;

import com.fenrelix.AmharicBible.BibleApp;
import com.fenrelix.AmharicBible.Helpers.UserData;
import com.fenrelix.AmharicBible.Objects.History;
import com.fenrelix.AmharicBible.Objects.HistoryDetail;
import com.fenrelix.AmharicBible.Objects.Verse;

import java.util.ArrayList;
import java.util.List;

public class HistoryDataSource extends BaseDataSource {
	
	/**
	 * The cap is only checked in saveHistory when the chapter has no row yet. At the cap, the
	 * oldest row is overwritten instead of a new one being inserted, so the count stays at 50.
	 */
	private static final int MAX_HISTORY_ITEMS = 50;
	
	private HistoryDataSource() {
		
	}
	
	/**
	 * Builds an unsaved entry with id 0. In updateHistoryItem, id 0 means the row in
	 * BibleApp.currentHistoryId is the one to overwrite.
	 */
	private static History historyItemForBook(int book,int chapter,int verse,int bibleVersion) {
		History history = new History();
		
		history.id = 0;
		history.bookId = book;
		history.chapterId = chapter;
		history.verseId = verse;
		history.bibleVersion = bibleVersion;
		
		return history;
	}
	
	/**
	 * Picks the stored verseName. For contentId 3 or 4 it is verseNum as text. Otherwise it is
	 * verseName, unless that is null or "0", in which case it becomes "1" (for example, verseName
	 * "0" is stored as "1").
	 */
	private static History historyItemForVerse(Verse verse,int bibleVersion) {
		History history = historyItemForBook(verse.bookId,verse.chapterId,verse.id,bibleVersion);
		
		if (verse.contentId == 3 || verse.contentId == 4)
			history.verseName = String.valueOf(verse.verseNum);
		else
		if (verse.verseName != null && !verse.verseName.equals("0"))
			history.verseName = verse.verseName;
		else
			history.verseName = "1";
		
		return history;
	}
	
	public static void saveHistoryFromVerse(Verse verse,int bibleVersion) {
		saveHistory(historyItemForVerse(verse,bibleVersion));
	}
	
	/**
	 * Finds the row for this chapter and version and counts all rows. If the table is full and no
	 * row matched, it takes the oldest row's id. A known id is updated; with no id a row is
	 * inserted. Out-of-range book or chapter returns without touching the database or the BibleApp
	 * fields.
	 */
	private static void saveHistory(History history) {
		
		if (history.bookId < 1 || history.bookId > 66 || history.chapterId < 1)
			return;
		
		HistoryDataSource historyDataSource = null;
		Cursor cursor = null;
		try {
			historyDataSource = new HistoryDataSource();
			if (historyDataSource.open()) {
				int id = 0;
				int itemCount = 0;
				
				// The verse is not part of the match, so a new verse in a chapter already present
				// overwrites that chapter's row instead of adding one.
				String[] whereArgs = new String[]{Integer.toString(history.bookId),Integer.toString(history.chapterId),Integer.toString(history.bibleVersion)};
				
				cursor = historyDataSource.database.rawQuery("SELECT _id FROM History WHERE bookId=? and chapterId=? and bibleVersion=? LIMIT 1",whereArgs);
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					id = cursor.getInt(0);
				}
				 if (cursor != null) {
				  cursor.close();
				  cursor = null;
				 }
				 
				 cursor = historyDataSource.database.rawQuery("SELECT count(*) FROM History", null);
					if (cursor != null && cursor.getCount() > 0) {
						cursor.moveToFirst();
						itemCount = cursor.getInt(0);
					}
					 if (cursor != null) {
					  cursor.close();
					  cursor = null;
					 }
				
				
				// Example: with 50 rows and a chapter not yet present, id becomes the oldest row's
				// id and that row is rewritten, so the count stays at 50. With 30 rows, id stays 0
				// and a row is inserted.
				if (itemCount >= MAX_HISTORY_ITEMS && id == 0) {
					// History is full: reuse the row of the oldest entry
					cursor = historyDataSource.database.rawQuery("SELECT _id FROM History ORDER BY date ASC limit 1", null);
					if (cursor != null && cursor.getCount() > 0) {
						cursor.moveToFirst();
						id = cursor.getInt(0);
					}
					 if (cursor != null) {
					  cursor.close();
					  cursor = null;
					 }
				}
				
				ContentValues values = new ContentValues();
				values.put("bookId", history.bookId);
				values.put("chapterId", history.chapterId);
				values.put("verseId", history.verseId);
				values.put("bibleVersion", history.bibleVersion);
				values.put("verseName", history.verseName);
				
				int delCount = 0;
				
				if (id > 0) {
					whereArgs = new String[]{Long.toString(id)};
					historyDataSource.database.update("History", values, "_id=?", whereArgs);
					
					// The lookup above took only the first match. Any other rows for the same
					// chapter and version are removed, and itemCount is lowered by the number
					// deleted, so the cached count matches the table.
					whereArgs = new String[]{Integer.toString(history.bookId),
							Integer.toString(history.chapterId),
							Integer.toString(history.bibleVersion),
							Integer.toString(id)
					};
					delCount = historyDataSource.database.delete("History", "bookId=? and chapterId=? and bibleVersion=? and _id<>?", whereArgs);
					if (delCount > 0)
						itemCount -= delCount;
				} else {
					// insert returns -1 on failure. The id > 0 check then leaves both the count
					// and currentHistoryId untouched.
					id = (int) historyDataSource.database.insert("History", null, values);
					if (id > 0)
						itemCount++;
				}
				if (id > 0)
					BibleApp.currentHistoryId = id;
				
				// Floored at 1 because a row was just written. If the count query returned
				// nothing, itemCount would otherwise stay at 0 after an update.
				BibleApp.historyItemsCount = Math.max(itemCount, 1);
			}
		} catch (Exception e) {
		} finally {
			if (historyDataSource != null)
				historyDataSource.close();
		}
	}
	
	public static void updateHistoryItemFromVerse(Verse verse,int bibleVersion) {
		
		updateHistoryItem(historyItemForVerse(verse,bibleVersion));
	}
	
	/**
	 * Overwrites an existing row instead of adding one. Entries built by historyItemForVerse
	 * always have id 0, so the target is always BibleApp.currentHistoryId.
	 */
	private static void updateHistoryItem(History history) {
		
		if (history == null) {
			
			return;
			
		}
		
		if (history.bookId < 1 || history.bookId > 66 || history.chapterId < 1)
			return;
		
		if (history.id == 0)
			history.id = BibleApp.currentHistoryId;
		
		
		HistoryDataSource historyDataSource = null;

		try {
			historyDataSource = new HistoryDataSource();
			if (historyDataSource.open()) {
				ContentValues values = new ContentValues();
				values.put("bookId", history.bookId);
				values.put("chapterId", history.chapterId);
				values.put("verseId", history.verseId);
				values.put("bibleVersion", history.bibleVersion);
				values.put("verseName", history.verseName);
				String[] whereArgs = new String[]{Long.toString(history.id)};
				// Overwrites the row in place. If no row has this _id, nothing changes, and the
				// duplicate delete below is skipped, so the chapter's other rows stay.
				int updated = historyDataSource.database.update("History", values, "_id=?", whereArgs);
				
				whereArgs = new String[]{Integer.toString(history.bookId),Integer.toString(history.chapterId),Integer.toString(history.bibleVersion),Integer.toString(history.id)};
				int delCount = (updated > 0) ? historyDataSource.database.delete("History", "bookId=? and chapterId=? and bibleVersion=? and _id<>?", whereArgs) : 0;
				
				// Nothing is inserted here, so the cached count can only go down, by the number of
				// duplicate rows removed.
				int itemCount = BibleApp.historyItemsCount;
				if (delCount > 0)
					BibleApp.historyItemsCount = itemCount - delCount;
				// Set even when the update matched no row.
				BibleApp.currentHistoryId = history.id;
			}
		} catch (Exception e) {
		} finally {
			if (historyDataSource != null)
				historyDataSource.close();
		}
	}
	
				/**
				 * Keeps the verseName of the newest row, deletes every row, then inserts one row
				 * built from the UserData keys bookId, chapterId, verseId and bibleVersion, so
				 * history restarts at the saved position. With an empty table the name comes from
				 * UserData "verseNum", or "0" when that is not positive. No book or chapter range
				 * check is made here.
				 */
				public static void clearHistory() {
					
		HistoryDataSource historyDataSource = null;
		Cursor cursor = null;

		UserData userData = new UserData(BibleApp.instance);
		String lastVerseName = null;
		
		try {
			historyDataSource = new HistoryDataSource();
			if (historyDataSource.open()) {
				
				cursor = historyDataSource.database.rawQuery("SELECT verseName FROM History ORDER BY date DESC limit 1", null);
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					lastVerseName = cursor.getString(0);
				} else {
					int verseNum = userData.getInt("verseNum");
					if (verseNum > 0)
						lastVerseName = verseNum + "";
					else
						lastVerseName = "0";
				}
				 if (cursor != null) {
				  cursor.close();
				  cursor = null;
				 }
					
				historyDataSource.database.delete("History", null, null);
			}
			
			History history = new History();
			history.bookId = userData.getInt("bookId");
			history.chapterId = userData.getInt("chapterId");
			history.verseId = userData.getInt("verseId");
			history.bibleVersion = userData.getInt("bibleVersion");
			history.verseName = lastVerseName;
			
			int id = 0;
			ContentValues values = new ContentValues();
			values.put("bookId", history.bookId);
			values.put("chapterId", history.chapterId);
			values.put("verseId", history.verseId);
			values.put("bibleVersion", history.bibleVersion);
			values.put("verseName", history.verseName);
			
			id = (int) historyDataSource.database.insert("History", null, values);
			// On success the cache shows exactly one row, the one just inserted.
			if (id > 0) {
				BibleApp.historyItemsCount = 1;
				BibleApp.currentHistoryId = id;
			}
		} catch (Exception e) {
		} finally {
			if (historyDataSource != null)
				historyDataSource.close();
		}
	}

	/**
	 * The inner join with Books supplies titles and drops history rows whose bookId has no Books
	 * row. Results are newest first, at most 200 rows. An empty list is returned when the table is
	 * empty or any step fails.
	 */
	public static List<HistoryDetail> getHistoryList(int bibleVersion) {
		List<HistoryDetail> history = new ArrayList<HistoryDetail>();

		HistoryDataSource historyDataSource = null;
		Cursor cursor = null;
		try {
			historyDataSource = new HistoryDataSource();
			if (historyDataSource.open()) {
				cursor = historyDataSource.database.rawQuery("SELECT t1._id,t1.bookId,t1.chapterId,t1.verseId,t1.bibleVersion,t1.date,t1.verseName, t2.title, t2.titleGeez " +
						                                     "FROM History t1, Books t2 WHERE t1.bookId=t2._id ORDER BY t1.date DESC LIMIT 200", null);
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						HistoryDetail item = new HistoryDetail();
						item.id = cursor.getInt(0);
						item.bookId = cursor.getInt(1);
						item.chapterId = cursor.getInt(2);
						item.verseId = cursor.getInt(3);
						item.bibleVersion = cursor.getInt(4);
						item.date = cursor.getString(5);
						item.verseName = cursor.getString(6);
						item.title = cursor.getString(7);
						item.titleGeez = cursor.getString(8);

						history.add(item);
						cursor.moveToNext();
					}
				}
				 if (cursor != null) {
				  cursor.close();
				  cursor = null;
				 }
			}
		} catch (Exception e) {
		} finally {
			if (historyDataSource != null)
				historyDataSource.close();
		}
		return history;
	}
	
	/**
	 * Loads the row count and the newest row's id into BibleApp and returns that id. Both are 0
	 * when the table is empty.
	 */
	public static int initCurrentHistoryId() {
		
		int id = 0;
		int count = 0;
		
		HistoryDataSource historyDataSource = null;
		Cursor cursor = null;
		try {
			historyDataSource = new HistoryDataSource();
			if (historyDataSource.open()) {
				
				cursor = historyDataSource.database.rawQuery("SELECT count(*) FROM History", null);
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					count = cursor.getInt(0);
				}
				 if (cursor != null) {
				  cursor.close();
				  cursor = null;
				 }
				
				if (count > 0) {
					cursor = historyDataSource.database.rawQuery("SELECT _id FROM History ORDER BY date DESC limit 1", null);
					if (cursor != null && cursor.getCount() > 0) {
						cursor.moveToFirst();
						id = cursor.getInt(0);
					}
					 if (cursor != null) {
					  cursor.close();
					  cursor = null;
					 }
				}
			}
		} catch (Exception e) {
		} finally {
			if (historyDataSource != null)
				historyDataSource.close();
		}
		// Assigned even when opening failed, in which case both fields become 0.
		BibleApp.currentHistoryId = id;
		BibleApp.historyItemsCount = count;
		return id;
	}

}
