/*
 * Stores free-text notes keyed by book and chapter in the ChapterNotes table, and lists them per
 * book or across all books. Each static method opens a fresh data source and closes it in finally.
 * Exceptions are swallowed, so callers get defaults instead: 0, an empty note or an empty list.
 * getSavedNotes and restoreSavedNotes take a database version and read from or write to that
 * database, so notes can be carried from one database to another.
 */
package com.fenrelix.AmharicBible.Database;

import android.content.ContentValues;
import android.database.Cursor;

import com.fenrelix.AmharicBible.Objects.Book;
import com.fenrelix.AmharicBible.Objects.Note;

import java.util.ArrayList;
import java.util.List;

public class NotesDataSource extends BaseDataSource {

	private NotesDataSource() {
	}

	/**
	 * Blank note with noteId 0. getNoteFor returns it when no row exists, so a later
	 * saveChapterNote takes the insert path.
	 */
	private static Note createNote(int book, int chapter) {
		Note note = new Note();

		note.noteId = 0;
		note.bookId = book;
		note.chapterId = chapter;
		note.note = "";

		return note;
	}
	
	public static int saveChapterNote(Note note) {
		// Rejects a book outside 1..66, a chapter of 0 or less, and empty text, returning 0.
		// note.note must not be null, because isEmpty runs before the try. Empty text never clears
		// a stored note.
		if (note.bookId <= 0 || note.bookId > 66 || note.chapterId <= 0 || note.note.isEmpty())
			return 0;

		NotesDataSource dataSource = null;
		int noteId = 0;

		try {
			dataSource = new NotesDataSource();
			if (dataSource.open()) {
				ContentValues values = new ContentValues();
				// A positive noteId updates only the text. Any other value inserts a full row and
				// writes the new id back into the note, so the caller's next save becomes an
				// update. A failed insert stores -1, which takes the insert path again next time.
				if (note.noteId > 0) {
					values.put("note", note.note);
					// The id is returned only when its row was updated; 0 otherwise.
					if (dataSource.database.update("ChapterNotes", values, " _id = ?", new String[] { Long.toString(note.noteId) }) > 0)
						noteId = note.noteId;
				} else {
					values.put("bookId", note.bookId);
					values.put("chapterId", note.chapterId);
					values.put("note", note.note);
					noteId = (int) dataSource.database.insert("ChapterNotes", null, values);
					note.noteId = noteId; 
				}
			}
		} catch (Exception e) {
		}  finally {
			if (dataSource != null)
				dataSource.close();
		}
		
		return noteId;
	}

	/**
	 * Always returns a Note carrying the requested book and chapter. The first matching row fills
	 * in id, text and date, and with no match or a failure the blank note from createNote is
	 * returned.
	 */
	public static Note getNoteFor(int bookId, int chapterId) {
		String[] whereArgs = new String[] { Integer.toString(bookId), Integer.toString(chapterId) };

		Note note = createNote(bookId, chapterId);

		NotesDataSource dataSource = null;
		Cursor cursor = null;
		try {
			dataSource = new NotesDataSource();
			if (dataSource.open()) {
				cursor = dataSource.database.rawQuery("SELECT _id, note, date FROM ChapterNotes WHERE bookId=? AND chapterId=? LIMIT 1", whereArgs);
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					note.noteId = cursor.getInt(0);
					note.note = cursor.getString(1);
					note.date = cursor.getString(2);
				}
				 if (cursor != null) {
				  cursor.close();
				  cursor = null;
				 }
			}
		} catch (Exception e) {
		} finally {
			if (dataSource != null)
				dataSource.close();
		}

		return note;
	}
	
	/**
	 * Counts only rows with positive book and chapter ids and non-null text, so it can differ from
	 * the total row count.
	 */
	public static int AllChapterNotesCount() {
		int count = 0;
		
		NotesDataSource dataSource = null;
		Cursor cursor = null;
		try {
			dataSource = new NotesDataSource();
			if (dataSource.open()) {
				cursor = dataSource.database.rawQuery("SELECT COUNT(*) FROM ChapterNotes WHERE bookId > 0 AND chapterId > 0 AND Note NOT NULL", 
						null);
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					count =  cursor.getInt(0);
				}
				 if (cursor != null) {
				  cursor.close();
				  cursor = null;
				 }
			}
		} catch (Exception e) {
		} finally {
			if (dataSource != null)
				dataSource.close();
		}
		
		return count;
	}
	
	/**
	 * DISTINCT lists a book once even when several of its chapters have notes. Books are ordered
	 * by id, and a note whose bookId has no Books row is left out by the join.
	 */
	public static List<Book> BooksWithNotesList() {
		List<Book> books = new ArrayList<Book>();
		
		NotesDataSource dataSource = null;
		Cursor cursor = null;
		try {
			dataSource = new NotesDataSource();
			if (dataSource.open()) {
				cursor = dataSource.database.rawQuery("SELECT DISTINCT T1._id AS bookId, T1.title, T1.titleGeez FROM Books T1, " +
			                                           "ChapterNotes T2 WHERE T1._id=T2.bookId ORDER BY T2.bookId", null);
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						 Book item = new Book();
						 item.id = cursor.getInt(0);
						 item.title = cursor.getString(1);
						 item.titleGeez = cursor.getString(2);
						 
						 books.add(item);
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
			if (dataSource != null)
				dataSource.close();
		}
		
		return books;
	}
	
	/**
	 * Notes come back in chapter order. bookId is copied from the argument, not read from the row.
	 */
	public static List<Note> NotesForBook(int bookId) {
		String[] whereArgs = new String[] { Integer.toString(bookId) };
		
		List<Note> notes = new ArrayList<Note>();
		
		NotesDataSource dataSource = null;
		Cursor cursor = null;
		try {
			dataSource = new NotesDataSource();
			if (dataSource.open()) {
				cursor = dataSource.database.rawQuery("SELECT _id, chapterId, note FROM ChapterNotes WHERE bookId=? ORDER BY chapterId", whereArgs);
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						Note note = new Note();
						
						note.bookId = bookId;
						note.noteId = cursor.getInt(0);
						note.chapterId = cursor.getInt(1);
						note.note = cursor.getString(2);
						
						notes.add(note);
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
			if (dataSource != null)
				dataSource.close();
		}
		
		return notes;
	}
	
	public static void clearAllNotesForBook(int bookId) {
		String[] whereArgs = new String[] { Integer.toString(bookId) };
		
		NotesDataSource dataSource = null;
		try {
			dataSource = new NotesDataSource();
			if (dataSource.open()) {
				dataSource.database.delete("ChapterNotes", "bookId=?", whereArgs);
			}
		} catch (Exception e) {
		} finally {
			if (dataSource != null)
				dataSource.close();
		}
	}
	
	/**
	 * A null where clause deletes every row in ChapterNotes.
	 */
	public static void clearAllNotes() {
		NotesDataSource dataSource = null;
		try {
			dataSource = new NotesDataSource();
			if (dataSource.open()) {
				dataSource.database.delete("ChapterNotes", null, null);
			}
		} catch (Exception e) {
		} finally {
			if (dataSource != null)
				dataSource.close();
		}
	}
	
	/**
	 * Reads from the data source of the given database version, not the default one. This is meant to
	 * be paired with restoreSavedNotes.
	 */
	public static List<Note> getSavedNotes(int dbVersion) {
		List<Note> notes = new ArrayList<Note>();

		BaseDataSource dataSource = null;
		Cursor cursor = null;
		try {
			// Opens the database for the given version and reads every row, including ones with
			// non-positive ids or null text, ordered by book then chapter.
			dataSource = new BaseDataSource(dbVersion);
			if (dataSource.open()) {
				cursor = dataSource.database.rawQuery("SELECT _id, bookId, chapterId, Note FROM ChapterNotes ORDER BY bookId,chapterId", null);
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						Note note = new Note();

						note.noteId = cursor.getInt(0);
						note.bookId = cursor.getInt(1);
						note.chapterId = cursor.getInt(2);
						note.note = cursor.getString(3);

						notes.add(note);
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
			if (dataSource != null)
				dataSource.close();
		}
		return notes;
	}
	
	/**
	 * Inserts each note as a new row, letting the database assign its _id, so noteId is ignored.
	 * Existing rows for the same chapter are not looked up or replaced. A null or empty list
	 * returns without opening the database.
	 */
	public static void restoreSavedNotes(int dbVersion, List<Note> noteUpdates)  {
		if (noteUpdates == null || noteUpdates.size() == 0)
			return;
		
		BaseDataSource dataSource = null;
		try {
			dataSource = new BaseDataSource(dbVersion);
			if (dataSource.open()) {
				
				int count = noteUpdates.size();
				int i = 0;
				while (i < count) {
					Note note = noteUpdates.get(i);
					
					ContentValues values = new ContentValues();
					values.put("bookId", note.bookId);
					values.put("chapterId", note.chapterId);
					values.put("note", note.note);
					
					dataSource.database.insert("ChapterNotes", null, values);
					i++;
				}
			}
		} catch (Exception e) {
		} finally {
			if (dataSource != null)
				dataSource.close();
		}
	}

}
