package com.fenrelix.AmharicBible.Database;

import android.database.Cursor;
import android.text.TextUtils;

import com.fenrelix.AmharicBible.BibleApp;
import com.fenrelix.AmharicBible.Helpers.Constants;
import com.fenrelix.AmharicBible.Objects.SearchFormatResults;
import com.fenrelix.AmharicBible.Objects.SearchVerse;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Static entry points only; each call builds its own instance and closes it in finally, so no
 * connection outlives a call.
 */
public class SearchDataSource extends BaseDataSource {

    /**
     * Private so instances exist only inside the static search methods.
     */
    private SearchDataSource() {}

    /**
     * Returns a flat list in which each book's verses are preceded by a header entry for that
     * book. Returns an empty list on an empty search string or on any exception.
     */
    public static List<SearchVerse> searchVerses(int startBook, int endBook, String searchStr, String searchType, int titleType) {

        // Variable Initialization
        SearchDataSource search = null;
        List<SearchVerse> bibleBooks = new ArrayList<>();

        // Range Adjustments
        if (startBook > endBook) startBook = endBook;
        if (startBook < 1) startBook = 1;
        if (endBook > 66) endBook = 66;

        // Make sure the search string is not empty
        if (TextUtils.isEmpty(searchStr)) {
            return bibleBooks;
        }

        // Get correct table name
        String tableName = getTableName(searchStr);

        try {
            // Initialize database and format the search criteria
            search = new SearchDataSource();
            // Bounds are widened by one because the query compares with strict > and <. For books
            // 40 to 40 it passes 39 and 41, so only book 40 matches.
            SearchFormatResults searchFormatResults = formatSearchType(startBook-1, endBook+1, searchStr, searchType);
            // Format the query
            String querySQL = "SELECT t1._id, t1.verseNum, t1.verseName, t1.bookId, " +
                    "t1.chapterId, t1.contentId, t1.tagged, t1.text, t2.titleGeezShort, " +
                    "t2.title, t2.titleGeez " +
                    "FROM " + tableName + " t1, Books t2 " +
                    "WHERE (t1.bookId=t2._id) " +
                    "AND " + titleSearchSql(titleType) + " " +
                    "AND (bookId > ?) " +
                    "AND (bookId < ?) " +
                    "AND (" + searchFormatResults.searchStr + ") " +
                    "LIMIT 200";
            bibleBooks = searchBible(search, querySQL, searchFormatResults.searchValues);
        } catch (Exception ignore) {
        } finally {
            // Runs on success and failure alike, so the database is closed even after an
            // exception.
            if (search != null) search.close();
        }

        return bibleBooks;
    }
    
    /**
     * Same filters as searchVerses but with no join and no LIMIT, so the count can exceed the 200
     * verses searchVerses returns. Returns 0 on an empty string or on any error.
     */
    public static int countVerses(int startBook, int endBook, String searchStr, String searchType, int titleType) {
        // Variable Initialization
        SearchDataSource search = null;
        int resultCount = 0;

        // Range adjustments
        if (startBook > endBook) startBook = endBook;
        if (startBook < 1) startBook = 1;
        if (endBook > 66) endBook = 66;

        // Make sure the search string is not empty
        if (TextUtils.isEmpty(searchStr)) {
            return resultCount;
        }

        try {
            // Initialize database and format the search criteria
            search = new SearchDataSource();
            SearchFormatResults searchFormatResults = formatSearchType(startBook-1, endBook+1, searchStr, searchType);
            // Get correct table name
            String tableName = getTableName(searchStr);
            // Format the query
            String querySQL = "SELECT COUNT(*) " +
                                "FROM " + tableName + " " +
                                "WHERE " + titleSearchSql(titleType) + " " +
                                "AND (bookId > ?) " +
                                "AND (bookId < ?) " +
                                "AND (" + searchFormatResults.searchStr + ") ";
            // Open the db
            if (search.open()) {
                // If open() fails, nothing is queried and the count stays 0.
                Cursor cursor = search.database.rawQuery(querySQL, searchFormatResults.searchValues);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    resultCount = cursor.getInt(0);
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception ignore) {
        } finally {
            if (search != null) search.close();
        }

        return resultCount;
    }
    
    // Content filter for the selected title type
    private static String titleSearchSql(final int titleType) {
        // 200 limits matches to ContentID 2, 100 to 3 and 4, and any other value to all three.
        switch (titleType) {
            case Constants.SEARCH_VERSES:
                return "(ContentID=2)";
            case Constants.SEARCH_TITLES:
                return "(ContentID in (3,4))";
            default:
                return "(ContentID in (2,3,4))";
        }
    }

    /**
     * Adds a header whenever bookId differs from the previous row. A book whose rows are not
     * adjacent therefore gets more than one header.
     */
    private static List<SearchVerse> searchBible(SearchDataSource search, String sql, String[] values) {

        List<SearchVerse> bibleBooks = new ArrayList<>();
        try {
            // Ensure that the database is open
            search.open();
            // Run query using a raw query
            Cursor c = search.database.rawQuery(sql,values);
            int bookResultCount = 0;
            if ((c != null) && (c.getCount() > 0)) {
                c.moveToFirst();
                // Starts at 0, and matched bookIds are at least 1, so the first row always gets a
                // header.
                int lastResultBookId = 0;
                // Now looping through the rows returned
                while (!c.isAfterLast()) {
                    // retrieve data from cursor and set variables
                    SearchVerse verseObj = new SearchVerse();
                    verseObj.id = c.getInt(0);
                    verseObj.verseNum = c.getInt(1);
                    verseObj.verseName = c.getString(2);
                    verseObj.bookId = c.getInt(3);
                    verseObj.chapterId = c.getInt(4);
                    verseObj.contentId = c.getInt(5);
                    verseObj.tagged = c.getInt(6);
                    verseObj.verse = c.getString(7);
                    // On verse rows titleGeez holds the short title from column 8. Header entries
                    // get the full title from column 10.
                    verseObj.titleGeez = c.getString(8);

                    // if bookId != lastResultBookId, then add new book to the list
                    if (verseObj.bookId != lastResultBookId) {
                        SearchVerse book = new SearchVerse();
                        // Header entries use id 0 and carry only bookId and titles.
                        book.id = 0;
                        book.bookId = verseObj.bookId;
                        book.title = c.getString(9);
                        book.titleGeez = c.getString(10);
                        bibleBooks.add(book);
                        lastResultBookId = verseObj.bookId;
                        bookResultCount++;
                    }
                    // add verse to the list
                    bibleBooks.add(verseObj);

                    // Continue to next row
                    c.moveToNext();
                }
            }
            if (c != null) {
                c.close();
            }
            // The count of headers is stored only on the first element, which is always a header.
            // Rows from books 1, 1, 2 give [header 1, verse, verse, header 2, verse] with
            // booksCount 2.
            if (bibleBooks.size() > 0) {
                bibleBooks.get(0).booksCount = bookResultCount;
            }
        } catch (Exception ignore) {
        }
        return bibleBooks;
    }

    // Private Methods
    private static String getTableName(String searchTerm) {
        // Get correct table name
        boolean isAmharic = BibleApp.geezSearchTextLanguage(searchTerm);
        String tableName;
        if (!isAmharic) {
            tableName = BibleApp.currentBibleVersion == BibleApp.BIBLE_VERSION_KJV ? "VersesKJV" : "VersesWEB";
        } else {
            tableName = "Verses";
        }
        return tableName;
    }
    
    /**
     * Builds the LIKE fragment and its values. The values always start with the lower and upper
     * bounds, then one value per ? in the fragment.
     */
    private static SearchFormatResults formatSearchType(int lowerBookBound, int upperBookBound, String search_string, String searchOption) {

        // Initialize Variables
        String[] tempValues;
        StringBuilder sqlFormat = new StringBuilder(1024);
        // Locale.US keeps "ALL" matching "all" whatever the device locale.
        searchOption = searchOption.toLowerCase(Locale.US);

        // Format SQL Query
        if (searchOption.equals("all")) {

            // Search for verses with all of the words in the search string
            String[] searchWords = search_string.split(" ");
            int i = 0;

            // Set the first two elements of the sqlValues array
            tempValues = new String[searchWords.length + 2];
            tempValues[i] = Integer.toString(lowerBookBound);
            i++;
            tempValues[i] = Integer.toString(upperBookBound);
            i++;

            for (String searchWord : searchWords) {
                if (sqlFormat.length() > 0) {
                    sqlFormat.append(" and ");
                }
                sqlFormat.append("(text like ?)");
                // % and _ typed by the user act as LIKE wildcards.
                tempValues[i] = "%" + searchWord + "%";
                i++;
            }
        } else if(searchOption.equals("any")) {
            
            // Search for verses with any of the words in the search string. Extra spaces make no
            // empty word, which would match every verse.
            String[] searchWords = search_string.trim().split(" +");
            int i = 0;

            // Set the first two elements of the sqlValues array
            tempValues = new String[searchWords.length + 2];
            tempValues[i] = Integer.toString(lowerBookBound);
            i++;
            tempValues[i] = Integer.toString(upperBookBound);
            i++;

            for (String searchWord : searchWords) {
                if (sqlFormat.length() > 0) {
                    // Same as "all" but joined with or, so one matching word is enough.
                    sqlFormat.append(" or ");
                }
                sqlFormat.append("(text like ?)");
                tempValues[i] = "%" + searchWord + "%";
                i++;
            }
        } else {

            // Search for the exact string
            // Set the three elements of the sqlValues array
            tempValues = new String[3];
            int i = 0;
            tempValues[i] = Integer.toString(lowerBookBound);
            i++;
            tempValues[i] = Integer.toString(upperBookBound);
            i++;
            sqlFormat.append("(text like ?)");
            tempValues[i] = "%" + search_string + "%";
        }

        SearchFormatResults searchFormatResults = new SearchFormatResults();
        searchFormatResults.searchStr = sqlFormat.toString();
        searchFormatResults.searchValues = tempValues;

        return searchFormatResults;
    }

}
