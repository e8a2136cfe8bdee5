/*
 * Builds the list of Bible books from a fixed in-code table, one Book per row. getAllBooks walks
 * the table in order and fills each Book from the row's columns. Each book's id comes from its row
 * position, and its testament from that id. Because every call builds fresh objects, callers share
 * no state through the result.
 */
package com.fenrelix.AmharicBible.Objects;

import java.util.ArrayList;
import java.util.List;

/**
 * The 66 books of the Bible, held in code so the list is available before the database is opened.
 * The Books table of the database holds the same titles.
 */
public class BooksListInfo {

	/**
	 * One row per book in canon order: chapters, title, name, titleGeez, titleGeezShort, nameGeez.
	 * The book id is the row index + 1; books 1 to 39 are the Old Testament.
	 */
	private static final Object[][] BOOKS = {
		{50, "Genesis", "Gen", "ኦሪት ዘፍጥረት", "ዘፍ", "ዘፍጥረት"},
		{40, "Exodus", "Exod", "ኦሪት ዘጸአት", "ዘጸ", "ዘጸአት"},
		{27, "Leviticus", "Lev", "ኦሪት ዘሌዋውያን", "ዘሌ", "ዘሌዋውያን"},
		{36, "Numbers", "Num", "ኦሪት ዘኍልቍ", "ዘኍ", "ዘኍልቍ"},
		{34, "Deuteronomy", "Deut", "ኦሪት ዘዳግም", "ዘዳ", "ዘዳግም"},
		{24, "Joshua", "Josh", "መጽሐፈ ኢያሱ", "ኢያ", "ኢያሱ"},
		{21, "Judges", "Judg", "መጽሐፈ መሳፍንት", "መሳ", "መሳፍንት"},
		{4, "Ruth", "Ruth", "መጽሐፈ ሩት", "ሩት", "ሩት"},
		{31, "1 Samuel", "1 Sam", "መጽሐፈ ሳሙኤል ቀዳማዊ", "1ሳሙ", "1ኛ ሳሙኤል"},
		{24, "2 Samuel", "2 Sam", "መጽሐፈ ሳሙኤል ካልዕ", "2ሳሙ", "2ኛ ሳሙኤል"},
		{22, "1 Kings", "1 Kgs", "መጽሐፈ ነገሥት ቀዳማዊ", "1ነገ", "1ኛ ነገሥት"},
		{25, "2 Kings", "2 Kgs", "መጽሐፈ ነገሥት ካልዕ", "2ነገ", "2ኛ ነገሥት"},
		{29, "1 Chronicles", "1 Chr", "መጽሐፈ ዜና መዋዕል ቀዳማዊ", "1ዜና", "1ኛ ዜና መዋዕል"},
		{36, "2 Chronicles", "2 Chr", "መጽሐፈ ዜና መዋዕል ካልዕ", "2ዜና", "2ኛ ዜና መዋዕል"},
		{10, "Ezra", "Ezra", "መጽሐፈ ዕዝራ", "ዕዝ", "ዕዝራ"},
		{13, "Nehemiah", "Neh", "መጽሐፈ ነህምያ", "ነህ", "ነህምያ"},
		{10, "Esther", "Esth", "መጽሐፈ አስቴር", "አስ", "አስቴር"},
		{42, "Job", "Job", "መጽሐፈ ኢዮብ", "ኢዮብ", "ኢዮብ"},
		{150, "Psalms", "Ps", "መዝሙረ ዳዊት", "መዝ", "መዝሙር"},
		{31, "Proverbs", "Prov", "መጽሐፈ ምሳሌ", "ምሳ", "ምሳሌ"},
		{12, "Ecclesiastes", "Eccl", "መጽሐፈ መክብብ", "መክ", "መክብብ"},
		{8, "Song of Solomon", "Song", "መኃልየ መኃልይ ዘሰሎሞን", "መኃ", "መኃልየ መኃልይ"},
		{66, "Isaiah", "Isa", "ትንቢተ ኢሳይያስ", "ኢሳ", "ኢሳይያስ"},
		{52, "Jeremiah", "Jer", "ትንቢተ ኤርምያስ", "ኤር", "ኤርምያስ"},
		{5, "Lamentations", "Lam", "ሰቆቃወ ኤርምያስ", "ሰቆ", "ሰቆቃወ"},
		{48, "Ezekiel", "Ezek", "ትንቢተ ሕዝቅኤል", "ሕዝ", "ሕዝቅኤል"},
		{12, "Daniel", "Dan", "ትንቢተ ዳንኤል", "ዳን", "ዳንኤል"},
		{14, "Hosea", "Hos", "ትንቢተ ሆሴዕ", "ሆሴ", "ሆሴዕ"},
		{3, "Joel", "Joel", "ትንቢተ ኢዮኤል", "ኢዮኤ", "ኢዮኤል"},
		{9, "Amos", "Amos", "ትንቢተ አሞጽ", "አሞ", "አሞጽ"},
		{1, "Obadiah", "Obad", "ትንቢተ አብድዩ", "አብ", "አብድዩ"},
		{4, "Jonah", "Jonah", "ትንቢተ ዮናስ", "ዮና", "ዮናስ"},
		{7, "Micah", "Mic", "ትንቢተ ሚክያስ", "ሚክ", "ሚክያስ"},
		{3, "Nahum", "Nah", "ትንቢተ ናሆም", "ናሆ", "ናሆም"},
		{3, "Habakkuk", "Hab", "ትንቢተ ዕንባቆም", "ዕን", "ዕንባቆም"},
		{3, "Zephaniah", "Zeph", "ትንቢተ ሶፎንያስ", "ሶፎ", "ሶፎንያስ"},
		{2, "Haggai", "Hag", "ትንቢተ ሐጌ", "ሐጌ", "ሐጌ"},
		{14, "Zechariah", "Zech", "ትንቢተ ዘካርያስ", "ዘካ", "ዘካርያስ"},
		{4, "Malachi", "Mal", "ትንቢተ ሚልክያስ", "ሚል", "ሚልክያስ"},
		{28, "Matthew", "Matt", "የማቴዎስ ወንጌል", "ማቴ", "ማቴዎስ"},
		{16, "Mark", "Mark", "የማርቆስ ወንጌል", "ማር", "ማርቆስ"},
		{24, "Luke", "Luke", "የሉቃስ ወንጌል", "ሉቃ", "ሉቃስ"},
		{21, "John", "John", "የዮሐንስ ወንጌል", "ዮሐ", "ዮሐንስ"},
		{28, "Acts", "Acts", "የሐዋርያት ሥራ", "ሐዋ", "ሐዋርያት"},
		{16, "Romans", "Rom", "ወደ ሮሜ ሰዎች", "ሮሜ", "ሮሜ"},
		{16, "1 Corinthians", "1 Cor", "1ኛ ወደ ቆሮንቶስ ሰዎች", "1ቆሮ", "1ኛ ቆሮንቶስ"},
		{13, "2 Corinthians", "2 Cor", "2ኛ ወደ ቆሮንቶስ ሰዎች", "2ቆሮ", "2ኛ ቆሮንቶስ"},
		{6, "Galatians", "Gal", "ወደ ገላትያ ሰዎች", "ገላ", "ገላትያ"},
		{6, "Ephesians", "Eph", "ወደ ኤፌሶን ሰዎች", "ኤፌ", "ኤፌሶን"},
		{4, "Philippians", "Phil", "ወደ ፊልጵስዩስ ሰዎች", "ፊልጵ", "ፊልጵስዩስ"},
		{4, "Colossians", "Col", "ወደ ቆላስይስ ሰዎች", "ቆላ", "ቆላስይስ"},
		{5, "1 Thessalonians", "1 Thess", "1ኛ ወደ ተሰሎንቄ ሰዎች", "1ተሰ", "1ኛ ተሰሎንቄ"},
		{3, "2 Thessalonians", "2 Thess", "2ኛ ወደ ተሰሎንቄ ሰዎች", "2ተሰ", "2ኛ ተሰሎንቄ"},
		{6, "1 Timothy", "1 Tim", "1ኛ ወደ ጢሞቴዎስ", "1ጢሞ", "1ኛ ጢሞቴዎስ"},
		{4, "2 Timothy", "2 Tim", "2ኛ ወደ ጢሞቴዎስ", "2ጢሞ", "2ኛ ጢሞቴዎስ"},
		{3, "Titus", "Titus", "ወደ ቲቶ", "ቲቶ", "ቲቶ"},
		{1, "Philemon", "Phlm", "ወደ ፊልሞና", "ፊል", "ፊልሞና"},
		{13, "Hebrews", "Heb", "ወደ ዕብራውያን", "ዕብ", "ዕብራውያን"},
		{5, "James", "Jas", "የያዕቆብ መልእክት", "ያዕ", "ያዕቆብ"},
		{5, "1 Peter", "1 Pet", "1ኛ የጴጥሮስ መልእክት", "1ጴጥ", "1ኛ ጴጥሮስ"},
		{3, "2 Peter", "2 Pet", "2ኛ የጴጥሮስ መልእክት", "2ጴጥ", "2ኛ ጴጥሮስ"},
		{5, "1 John", "1 John", "1ኛ የዮሐንስ መልእክት", "1ዮሐ", "1ኛ ዮሐንስ"},
		{1, "2 John", "2 John", "2ኛ የዮሐንስ መልእክት", "2ዮሐ", "2ኛ ዮሐንስ"},
		{1, "3 John", "3 John", "3ኛ የዮሐንስ መልእክት", "3ዮሐ", "3ኛ ዮሐንስ"},
		{1, "Jude", "Jude", "የይሁዳ መልእክት", "ይሁ", "ይሁዳ"},
		{22, "Revelation", "Rev", "የዮሐንስ ራእይ", "ራእ", "ራእይ"},
	};

	/**
	 * The class has only static members, so the private constructor keeps it from being
	 * instantiated.
	 */
	private BooksListInfo() {
	}

	/**
	 * Returns a new, modifiable list on every call, so callers may clear or change it. The argument
	 * is not used; every caller passes "".
	 */
	public static List<Book> getAllBooks(String filter) {
		// Sized to the row count of 66 up front, so adding every book never makes the list grow.
		List<Book> books = new ArrayList<Book>(BOOKS.length);
		for (int i = 0; i < BOOKS.length; i++) {
			Object[] row = BOOKS[i];
			Book book = new Book();
			// The id is the row index plus one. Row 0, Genesis, gets id 1, and row 39, Matthew,
			// gets id 40. The audio and bookmark tests rely on these ids, for example 40.zip and
			// bookId 40 for Matthew.
			book.id = i + 1;
			// The casts depend on the column order in the table. A row whose first cell is not an
			// Integer, or whose later cells are not Strings, throws ClassCastException here.
			book.chapters = (Integer) row[0];
			book.title = (String) row[1];
			book.name = (String) row[2];
			book.titleGeez = (String) row[3];
			book.titleGeezShort = (String) row[4];
			book.nameGeez = (String) row[5];
			// Ids up to 39 are marked "OT" and all later ids "NT". Malachi, id 39, is the last OT
			// book and Matthew, id 40, the first NT book.
			book.testament = book.id <= 39 ? "OT" : "NT";
			books.add(book);
		}
		return books;
	}
}
