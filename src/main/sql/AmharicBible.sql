-- AmharicBible.sqlite, the database the app copies from assets/databases on first start
-- (DatabaseOpenHelper stamps it with version 370). Built with:
--   sqlite3 AmharicBible.sqlite < src/main/sql/AmharicBible.sql
--
-- Sample content only: all 66 books, and the chapters Genesis 1, Matthew 1 and Revelation 22 in
-- each of the three verse tables. The _id values are placed where the reader expects them: Genesis 1
-- starts at 1 and the last row of Revelation 22 is the last _id of the Bible (34527 in Verses, 32490
-- in VersesKJV and VersesWEB, see BaseDataSource.lastVerseIdForTranslation). The gaps between the
-- chapters stand for the rest of the Bible; VersesKJV and VersesWEB share one _id layout.
--
--   table       Genesis 1   Matthew 1       Revelation 22
--   Verses      1-34        25620-25648     34504-34527
--   VersesKJV   1-34        24110-24138     32467-32490
--   VersesWEB   1-34        24110-24138     32467-32490
--
-- The English rows are the public-domain King James Version and World English Bible texts, entered
-- by hand: check them against a published copy before relying on the exact wording. The Amharic
-- rows are short sample sentences, not a published translation.

PRAGMA foreign_keys = OFF;
BEGIN TRANSACTION;

-- Android reads the locale from here when it opens the database.
CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US');
INSERT INTO android_metadata VALUES ('en_US');

-- Book titles, the same as Objects/BooksListInfo. No column may share a name with a verse table
-- column: the search and cross reference queries join Books without qualifying every column.
CREATE TABLE Books (
    _id INTEGER PRIMARY KEY,
    title TEXT,
    titleGeez TEXT,
    titleGeezShort TEXT
);

-- One table per Bible version: Verses (0, Amharic), VersesKJV (1), VersesWEB (2).
-- Rows are in canon order by _id; the reader loads windows with "_id >= n limit 200".
-- contentId: 0 book heading, 1 chapter heading, 2 verse, 3 subtitle, 4 subtitle with parallel
-- passages (text ends with " (...)", links in VerseLinksAMH), 5 plain line.
-- Headings carry the bookId and chapterId of the chapter they open and verseNum 0. Subtitles carry
-- the verseNum of the verse they stand above. Non-verse rows have verseName '0'.
-- tagged is the bookmark colour: 0 none, 1 yellow, 2 pink, 3 purple, 4 green, 5 blue.
-- Numeric columns are INTEGER so that numbers bound as strings compare as numbers.
CREATE TABLE Verses (
    _id INTEGER PRIMARY KEY,
    bookId INTEGER,
    chapterId INTEGER,
    verseNum INTEGER,
    contentId INTEGER,
    tagged INTEGER DEFAULT 0,
    verseName TEXT,
    text TEXT
);
CREATE TABLE VersesKJV (
    _id INTEGER PRIMARY KEY,
    bookId INTEGER,
    chapterId INTEGER,
    verseNum INTEGER,
    contentId INTEGER,
    tagged INTEGER DEFAULT 0,
    verseName TEXT,
    text TEXT
);
CREATE TABLE VersesWEB (
    _id INTEGER PRIMARY KEY,
    bookId INTEGER,
    chapterId INTEGER,
    verseNum INTEGER,
    contentId INTEGER,
    tagged INTEGER DEFAULT 0,
    verseName TEXT,
    text TEXT
);

-- Cross references of a verse: vid is the verse, svid..evid the referenced verse or range, each
-- packed as book * 1000000 + chapter * 1000 + verse; evid 0 means the single verse svid. The app
-- lists them by rank, highest first.
CREATE TABLE CrossReferences (
    _id INTEGER PRIMARY KEY,
    vid INTEGER,
    svid INTEGER,
    evid INTEGER,
    rank INTEGER
);

-- Parallel passages of a contentId 4 subtitle in Verses, keyed by the subtitle's bookId, chapterId
-- and verseNum. refList holds comma-separated "book/chapter/verse-toVerse" or
-- "book/chapter/verse-toChapter/toVerse" entries; a single verse is written "b/c/v-v".
CREATE TABLE VerseLinksAMH (
    bookId INTEGER,
    chapterId INTEGER,
    verseNum INTEGER,
    refList TEXT
);

-- Reading history. The app writes every column but date, which is set to the local time on
-- insert and refreshed by the trigger below whenever the app moves a row to another place.
CREATE TABLE History (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    bookId INTEGER,
    chapterId INTEGER,
    verseId INTEGER,
    bibleVersion INTEGER,
    verseName TEXT,
    date TEXT DEFAULT (datetime('now', 'localtime'))
);
CREATE TRIGGER History_date AFTER UPDATE OF bookId, chapterId, verseId, bibleVersion, verseName ON History
BEGIN
    UPDATE History SET date = datetime('now', 'localtime') WHERE _id = NEW._id;
END;

-- One note per chapter. The app writes bookId, chapterId and note only; date works as in History.
CREATE TABLE ChapterNotes (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    bookId INTEGER,
    chapterId INTEGER,
    note TEXT,
    date TEXT DEFAULT (datetime('now', 'localtime'))
);
CREATE TRIGGER ChapterNotes_date AFTER UPDATE OF note ON ChapterNotes
BEGIN
    UPDATE ChapterNotes SET date = datetime('now', 'localtime') WHERE _id = NEW._id;
END;

CREATE INDEX Verses_place ON Verses (bookId, chapterId, verseNum);
CREATE INDEX VersesKJV_place ON VersesKJV (bookId, chapterId, verseNum);
CREATE INDEX VersesWEB_place ON VersesWEB (bookId, chapterId, verseNum);
CREATE INDEX CrossReferences_vid ON CrossReferences (vid);
CREATE INDEX VerseLinksAMH_place ON VerseLinksAMH (bookId, chapterId, verseNum);

INSERT INTO Books (_id, title, titleGeez, titleGeezShort) VALUES
(1, 'Genesis', 'ኦሪት ዘፍጥረት', 'ዘፍ'),
(2, 'Exodus', 'ኦሪት ዘጸአት', 'ዘጸ'),
(3, 'Leviticus', 'ኦሪት ዘሌዋውያን', 'ዘሌ'),
(4, 'Numbers', 'ኦሪት ዘኍልቍ', 'ዘኍ'),
(5, 'Deuteronomy', 'ኦሪት ዘዳግም', 'ዘዳ'),
(6, 'Joshua', 'መጽሐፈ ኢያሱ', 'ኢያ'),
(7, 'Judges', 'መጽሐፈ መሳፍንት', 'መሳ'),
(8, 'Ruth', 'መጽሐፈ ሩት', 'ሩት'),
(9, '1 Samuel', 'መጽሐፈ ሳሙኤል ቀዳማዊ', '1ሳሙ'),
(10, '2 Samuel', 'መጽሐፈ ሳሙኤል ካልዕ', '2ሳሙ'),
(11, '1 Kings', 'መጽሐፈ ነገሥት ቀዳማዊ', '1ነገ'),
(12, '2 Kings', 'መጽሐፈ ነገሥት ካልዕ', '2ነገ'),
(13, '1 Chronicles', 'መጽሐፈ ዜና መዋዕል ቀዳማዊ', '1ዜና'),
(14, '2 Chronicles', 'መጽሐፈ ዜና መዋዕል ካልዕ', '2ዜና'),
(15, 'Ezra', 'መጽሐፈ ዕዝራ', 'ዕዝ'),
(16, 'Nehemiah', 'መጽሐፈ ነህምያ', 'ነህ'),
(17, 'Esther', 'መጽሐፈ አስቴር', 'አስ'),
(18, 'Job', 'መጽሐፈ ኢዮብ', 'ኢዮብ'),
(19, 'Psalms', 'መዝሙረ ዳዊት', 'መዝ'),
(20, 'Proverbs', 'መጽሐፈ ምሳሌ', 'ምሳ'),
(21, 'Ecclesiastes', 'መጽሐፈ መክብብ', 'መክ'),
(22, 'Song of Solomon', 'መኃልየ መኃልይ ዘሰሎሞን', 'መኃ'),
(23, 'Isaiah', 'ትንቢተ ኢሳይያስ', 'ኢሳ'),
(24, 'Jeremiah', 'ትንቢተ ኤርምያስ', 'ኤር'),
(25, 'Lamentations', 'ሰቆቃወ ኤርምያስ', 'ሰቆ'),
(26, 'Ezekiel', 'ትንቢተ ሕዝቅኤል', 'ሕዝ'),
(27, 'Daniel', 'ትንቢተ ዳንኤል', 'ዳን'),
(28, 'Hosea', 'ትንቢተ ሆሴዕ', 'ሆሴ'),
(29, 'Joel', 'ትንቢተ ኢዮኤል', 'ኢዮኤ'),
(30, 'Amos', 'ትንቢተ አሞጽ', 'አሞ'),
(31, 'Obadiah', 'ትንቢተ አብድዩ', 'አብ'),
(32, 'Jonah', 'ትንቢተ ዮናስ', 'ዮና'),
(33, 'Micah', 'ትንቢተ ሚክያስ', 'ሚክ'),
(34, 'Nahum', 'ትንቢተ ናሆም', 'ናሆ'),
(35, 'Habakkuk', 'ትንቢተ ዕንባቆም', 'ዕን'),
(36, 'Zephaniah', 'ትንቢተ ሶፎንያስ', 'ሶፎ'),
(37, 'Haggai', 'ትንቢተ ሐጌ', 'ሐጌ'),
(38, 'Zechariah', 'ትንቢተ ዘካርያስ', 'ዘካ'),
(39, 'Malachi', 'ትንቢተ ሚልክያስ', 'ሚል'),
(40, 'Matthew', 'የማቴዎስ ወንጌል', 'ማቴ'),
(41, 'Mark', 'የማርቆስ ወንጌል', 'ማር'),
(42, 'Luke', 'የሉቃስ ወንጌል', 'ሉቃ'),
(43, 'John', 'የዮሐንስ ወንጌል', 'ዮሐ'),
(44, 'Acts', 'የሐዋርያት ሥራ', 'ሐዋ'),
(45, 'Romans', 'ወደ ሮሜ ሰዎች', 'ሮሜ'),
(46, '1 Corinthians', '1ኛ ወደ ቆሮንቶስ ሰዎች', '1ቆሮ'),
(47, '2 Corinthians', '2ኛ ወደ ቆሮንቶስ ሰዎች', '2ቆሮ'),
(48, 'Galatians', 'ወደ ገላትያ ሰዎች', 'ገላ'),
(49, 'Ephesians', 'ወደ ኤፌሶን ሰዎች', 'ኤፌ'),
(50, 'Philippians', 'ወደ ፊልጵስዩስ ሰዎች', 'ፊልጵ'),
(51, 'Colossians', 'ወደ ቆላስይስ ሰዎች', 'ቆላ'),
(52, '1 Thessalonians', '1ኛ ወደ ተሰሎንቄ ሰዎች', '1ተሰ'),
(53, '2 Thessalonians', '2ኛ ወደ ተሰሎንቄ ሰዎች', '2ተሰ'),
(54, '1 Timothy', '1ኛ ወደ ጢሞቴዎስ', '1ጢሞ'),
(55, '2 Timothy', '2ኛ ወደ ጢሞቴዎስ', '2ጢሞ'),
(56, 'Titus', 'ወደ ቲቶ', 'ቲቶ'),
(57, 'Philemon', 'ወደ ፊልሞና', 'ፊል'),
(58, 'Hebrews', 'ወደ ዕብራውያን', 'ዕብ'),
(59, 'James', 'የያዕቆብ መልእክት', 'ያዕ'),
(60, '1 Peter', '1ኛ የጴጥሮስ መልእክት', '1ጴጥ'),
(61, '2 Peter', '2ኛ የጴጥሮስ መልእክት', '2ጴጥ'),
(62, '1 John', '1ኛ የዮሐንስ መልእክት', '1ዮሐ'),
(63, '2 John', '2ኛ የዮሐንስ መልእክት', '2ዮሐ'),
(64, '3 John', '3ኛ የዮሐንስ መልእክት', '3ዮሐ'),
(65, 'Jude', 'የይሁዳ መልእክት', 'ይሁ'),
(66, 'Revelation', 'የዮሐንስ ራእይ', 'ራእ');

-- Verses (Amharic, version 0)

-- Genesis 1: _id 1-34
INSERT INTO Verses (_id, bookId, chapterId, verseNum, contentId, verseName, text) VALUES
(1, 1, 1, 0, 0, '0', 'ኦሪት ዘፍጥረት'),
(2, 1, 1, 0, 1, '0', 'ምዕራፍ 1'),
(3, 1, 1, 1, 3, '0', 'የዓለም ፍጥረት'),
(4, 1, 1, 1, 2, '1', 'በመጀመሪያ እግዚአብሔር ሰማይንና ምድርን ፈጠረ።'),
(5, 1, 1, 2, 2, '2', 'ምድር ባዶ ነበረች፤ ጨለማም በውኆች ላይ ነበረ።'),
(6, 1, 1, 3, 2, '3', 'እግዚአብሔር ብርሃን ይሁን አለ፤ ብርሃንም ሆነ።'),
(7, 1, 1, 4, 2, '4', 'እግዚአብሔር ብርሃኑ መልካም እንደ ሆነ አየ፤ ብርሃንን ከጨለማ ለየ።'),
(8, 1, 1, 5, 2, '5', 'ብርሃኑን ቀን፣ ጨለማውን ሌሊት ብሎ ጠራ፤ የመጀመሪያው ቀን ሆነ።'),
(9, 1, 1, 6, 2, '6', 'እግዚአብሔር በውኆች መካከል ጠፈር ይሁን አለ።'),
(10, 1, 1, 7, 2, '7', 'ጠፈርን አደረገ፤ ከጠፈሩ በላይና በታች ያሉትን ውኆች ለየ።'),
(11, 1, 1, 8, 2, '8', 'ጠፈሩን ሰማይ ብሎ ጠራው፤ ሁለተኛው ቀን ሆነ።'),
(12, 1, 1, 9, 2, '9', 'ውኆች በአንድ ስፍራ ይሰብሰቡ፤ የብሱም ይገለጥ አለ፤ እንዲሁም ሆነ።'),
(13, 1, 1, 10, 2, '10', 'የብሱን ምድር፣ የውኆቹንም መሰብሰቢያ ባሕር ብሎ ጠራ።'),
(14, 1, 1, 11, 2, '11', 'ምድር ሣርንና ፍሬ የሚሰጡ ዛፎችን ታብቅል አለ።'),
(15, 1, 1, 12, 2, '12', 'ምድርም ሣርንና ዛፎችን አበቀለች፤ እግዚአብሔርም መልካም እንደ ሆነ አየ።'),
(16, 1, 1, 13, 2, '13', 'ሦስተኛው ቀን ሆነ።'),
(17, 1, 1, 14, 2, '14', 'ቀንና ሌሊትን የሚለዩ ብርሃናት በሰማይ ጠፈር ይሁኑ አለ።'),
(18, 1, 1, 15, 2, '15', 'በምድር ላይ ያበሩ ዘንድ ብርሃናት ይሁኑ፤ እንዲሁም ሆነ።'),
(19, 1, 1, 16, 2, '16', 'ሁለቱን ታላላቅ ብርሃናትና ከዋክብትን ሠራ።'),
(20, 1, 1, 17, 2, '17', 'በምድር ላይ ያበሩ ዘንድ በሰማይ ጠፈር አኖራቸው።'),
(21, 1, 1, 18, 2, '18', 'ቀንንና ሌሊትን ይገዙ ዘንድ አኖራቸው፤ እግዚአብሔርም መልካም እንደ ሆነ አየ።'),
(22, 1, 1, 19, 2, '19', 'አራተኛው ቀን ሆነ።'),
(23, 1, 1, 20, 2, '20', 'ውኆች ሕያዋን ፍጥረታትን ያስገኙ፤ ወፎችም በሰማይ ይብረሩ አለ።'),
(24, 1, 1, 21, 2, '21', 'ታላላቅ የባሕር አራዊትንና ወፎችን ሁሉ ፈጠረ።'),
(25, 1, 1, 22, 2, '22', 'ብዙ፣ ተባዙ፣ ባሕርንም ሙሉ ብሎ ባረካቸው።'),
(26, 1, 1, 23, 2, '23', 'አምስተኛው ቀን ሆነ።'),
(27, 1, 1, 24, 2, '24', 'ምድር እንስሳትንና አራዊትን ታውጣ አለ፤ እንዲሁም ሆነ።'),
(28, 1, 1, 25, 2, '25', 'የምድርን አራዊትና እንስሳትን ሠራ፤ መልካም እንደ ሆነም አየ።'),
(29, 1, 1, 26, 2, '26', 'ሰውን በመልካችንና በምሳሌአችን እንፍጠር አለ።'),
(30, 1, 1, 27, 2, '27', 'እግዚአብሔር ሰውን በመልኩ ፈጠረው፤ ወንድና ሴት አድርጎ ፈጠራቸው።'),
(31, 1, 1, 28, 2, '28', 'ብዙ፣ ተባዙ፣ ምድርንም ሙሉአት ብሎ ባረካቸው።'),
(32, 1, 1, 29, 2, '29', 'ዘር የሚሰጥ ሣርና ፍሬ የሚሰጥ ዛፍ ምግብ ይሆኑላችኋል አለ።'),
(33, 1, 1, 30, 2, '30', 'ለአራዊትና ለወፎች ሁሉ ለምለም ሣርን ምግብ ሰጠ።'),
(34, 1, 1, 31, 2, '31', 'እግዚአብሔር የሠራውን ሁሉ አየ፤ እጅግ መልካም ነበረ፤ ስድስተኛው ቀን ሆነ።');

-- Matthew 1: _id 25620-25648
INSERT INTO Verses (_id, bookId, chapterId, verseNum, contentId, verseName, text) VALUES
(25620, 40, 1, 0, 0, '0', 'የማቴዎስ ወንጌል'),
(25621, 40, 1, 0, 1, '0', 'ምዕራፍ 1'),
(25622, 40, 1, 1, 4, '0', 'የኢየሱስ ክርስቶስ የትውልድ ሐረግ (ዘፍ 1፥26-28፤ ራእ 22፥16)'),
(25623, 40, 1, 1, 2, '1', 'የዳዊት ልጅ የአብርሃም ልጅ የኢየሱስ ክርስቶስ የትውልድ መጽሐፍ።'),
(25624, 40, 1, 2, 2, '2', 'አብርሃም ይስሐቅን ወለደ፤ ይስሐቅ ያዕቆብን ወለደ፤ ያዕቆብ ይሁዳንና ወንድሞቹን ወለደ።'),
(25625, 40, 1, 3, 2, '3', 'ይሁዳ ከትዕማር ፋሬስንና ዛራን ወለደ፤ ፋሬስ ኤስሮምን ወለደ፤ ኤስሮም አራምን ወለደ።'),
(25626, 40, 1, 4, 2, '4', 'አራም አሚናዳብን ወለደ፤ አሚናዳብ ነአሶንን ወለደ፤ ነአሶን ሰልሞንን ወለደ።'),
(25627, 40, 1, 5, 2, '5', 'ሰልሞን ከራኬብ ቦዔዝን ወለደ፤ ቦዔዝ ከሩት ኢዮቤድን ወለደ፤ ኢዮቤድ እሴይን ወለደ።'),
(25628, 40, 1, 6, 2, '6', 'እሴይ ንጉሥ ዳዊትን ወለደ፤ ዳዊት ሰሎሞንን ወለደ።'),
(25629, 40, 1, 7, 2, '7', 'ሰሎሞን ሮብዓምን ወለደ፤ ሮብዓም አቢያን ወለደ፤ አቢያ አሳን ወለደ።'),
(25630, 40, 1, 8, 2, '8', 'አሳ ኢዮሣፍጥን ወለደ፤ ኢዮሣፍጥ ኢዮራምን ወለደ፤ ኢዮራም ዖዝያንን ወለደ።'),
(25631, 40, 1, 9, 2, '9', 'ዖዝያን ኢዮአታምን ወለደ፤ ኢዮአታም አካዝን ወለደ፤ አካዝ ሕዝቅያስን ወለደ።'),
(25632, 40, 1, 10, 2, '10', 'ሕዝቅያስ ምናሴን ወለደ፤ ምናሴ አሞፅን ወለደ፤ አሞፅ ኢዮስያስን ወለደ።'),
(25633, 40, 1, 11, 2, '11', 'ኢዮስያስ በባቢሎን ምርኮ ዘመን ኢኮንያንና ወንድሞቹን ወለደ።'),
(25634, 40, 1, 12, 2, '12', 'ከባቢሎን ምርኮ በኋላ ኢኮንያን ሰላትያልን ወለደ፤ ሰላትያል ዘሩባቤልን ወለደ።'),
(25635, 40, 1, 13, 2, '13', 'ዘሩባቤል አብዩድን ወለደ፤ አብዩድ ኤልያቄምን ወለደ፤ ኤልያቄም አዛርን ወለደ።'),
(25636, 40, 1, 14, 2, '14', 'አዛር ሳዶቅን ወለደ፤ ሳዶቅ አኪምን ወለደ፤ አኪም ኤልዩድን ወለደ።'),
(25637, 40, 1, 15, 2, '15', 'ኤልዩድ አልዓዛርን ወለደ፤ አልዓዛር ማታንን ወለደ፤ ማታን ያዕቆብን ወለደ።'),
(25638, 40, 1, 16, 2, '16', 'ያዕቆብ የማርያምን እጮኛ ዮሴፍን ወለደ፤ ከእርስዋም ክርስቶስ የተባለው ኢየሱስ ተወለደ።'),
(25639, 40, 1, 17, 2, '17', 'ከአብርሃም እስከ ዳዊት፣ ከዳዊት እስከ ምርኮ፣ ከምርኮም እስከ ክርስቶስ እያንዳንዱ አሥራ አራት ትውልድ ነው።'),
(25640, 40, 1, 18, 3, '0', 'የኢየሱስ ክርስቶስ ልደት'),
(25641, 40, 1, 18, 2, '18', 'የኢየሱስ ክርስቶስ ልደት እንዲህ ነበረ፤ ማርያም ለዮሴፍ ታጭታ ሳለች ከመንፈስ ቅዱስ ፀንሳ ተገኘች።'),
(25642, 40, 1, 19, 2, '19', 'ዮሴፍ ጻድቅ ሰው ነበረና በስውር ሊተዋት አሰበ።'),
(25643, 40, 1, 20, 2, '20', 'የጌታ መልአክ በሕልም ተገልጦ ማርያምን ለመውሰድ አትፍራ አለው።'),
(25644, 40, 1, 21, 2, '21', 'ወንድ ልጅ ትወልዳለች፤ ስሙንም ኢየሱስ ትለዋለህ፤ ሕዝቡን ከኃጢአታቸው ያድናቸዋልና።'),
(25645, 40, 1, 22, 2, '22', 'ይህ ሁሉ የሆነው በነቢዩ የተነገረው ይፈጸም ዘንድ ነው።'),
(25646, 40, 1, 23, 2, '23', 'ድንግል ትፀንሳለች፤ ወንድ ልጅም ትወልዳለች፤ ስሙንም አማኑኤል ይሉታል፤ ትርጓሜውም እግዚአብሔር ከእኛ ጋር ነው።'),
(25647, 40, 1, 24, 2, '24', 'ዮሴፍም ከእንቅልፉ ነቅቶ መልአኩ እንዳዘዘው ሚስቱን ወሰደ።'),
(25648, 40, 1, 25, 2, '25', 'የበኩር ልጅዋን እስክትወልድ ድረስ አላወቃትም፤ ስሙንም ኢየሱስ አለው።');

-- Revelation 22: _id 34504-34527
INSERT INTO Verses (_id, bookId, chapterId, verseNum, contentId, verseName, text) VALUES
(34504, 66, 22, 0, 1, '0', 'ምዕራፍ 22'),
(34505, 66, 22, 1, 3, '0', 'የሕይወት ውኃ ወንዝ'),
(34506, 66, 22, 1, 2, '1', 'መልአኩም ከእግዚአብሔርና ከበጉ ዙፋን የሚወጣውን እንደ ብርሌ የጠራ የሕይወትን ውኃ ወንዝ አሳየኝ።'),
(34507, 66, 22, 2, 2, '2', 'በወንዙ ግራና ቀኝ የሕይወት ዛፍ ነበረ፤ የዛፉም ቅጠሎች ለአሕዛብ መፈወሻ ናቸው።'),
(34508, 66, 22, 3, 2, '3', 'ከእንግዲህ ወዲህ እርግማን አይኖርም፤ ባሪያዎቹም ያመልኩታል።'),
(34509, 66, 22, 4, 2, '4', 'ፊቱንም ያያሉ፤ ስሙም በግምባሮቻቸው ላይ ይሆናል።'),
(34510, 66, 22, 5, 2, '5', 'ከእንግዲህ ሌሊት አይኖርም፤ ጌታ አምላክ ያበራላቸዋልና፤ ለዘላለምም ይነግሣሉ።'),
(34511, 66, 22, 6, 3, '0', 'ኢየሱስ ቶሎ ይመጣል'),
(34512, 66, 22, 6, 2, '6', 'እነዚህ ቃሎች የታመኑና እውነተኞች ናቸው አለኝ።'),
(34513, 66, 22, 7, 2, '7', 'እነሆ፥ ቶሎ እመጣለሁ፤ የዚህን መጽሐፍ ትንቢት የሚጠብቅ ብፁዕ ነው።'),
(34514, 66, 22, 8, 2, '8', 'እኔ ዮሐንስ ይህን ሰማሁ አየሁም፤ ለመስገድም በመልአኩ እግር ፊት ወደቅሁ።'),
(34515, 66, 22, 9, 2, '9', 'እርሱም ተጠንቀቅ፥ አታድርገው፤ ለእግዚአብሔር ስገድ አለኝ።'),
(34516, 66, 22, 10, 2, '10', 'ዘመኑ ቀርቦአልና የዚህን መጽሐፍ ትንቢት አትዝጋው አለኝ።'),
(34517, 66, 22, 11, 2, '11', 'ዓመፀኛው ይዓመፅ፤ ጻድቁም ጽድቅን ያድርግ።'),
(34518, 66, 22, 12, 2, '12', 'እነሆ፥ ቶሎ እመጣለሁ፤ ለእያንዳንዱ እንደ ሥራው የምከፍለው ዋጋ ከእኔ ጋር ነው።'),
(34519, 66, 22, 13, 2, '13', 'አልፋና ዖሜጋ፣ ፊተኛውና መጨረሻው፣ መጀመሪያውና ፍጻሜው እኔ ነኝ።'),
(34520, 66, 22, 14, 2, '14', 'ወደ ሕይወት ዛፍ እንዲደርሱ ልብሳቸውን የሚያጥቡ ብፁዓን ናቸው።'),
(34521, 66, 22, 15, 2, '15', 'ውሾችና ውሸትን የሚወዱ ሁሉ በውጭ አሉ።'),
(34522, 66, 22, 16, 2, '16', 'እኔ ኢየሱስ መልአኬን ላክሁ፤ እኔ የዳዊት ሥርና ዘር የሚያበራም የንጋት ኮከብ ነኝ።'),
(34523, 66, 22, 17, 2, '17', 'መንፈስና ሙሽራይቱ ና ይላሉ፤ የተጠማ ይምጣ፤ የሕይወትን ውኃ በነጻ ይውሰድ።'),
(34524, 66, 22, 18, 2, '18', 'በዚህ መጽሐፍ ትንቢት ላይ የሚጨምር ቢኖር እግዚአብሔር መቅሠፍትን ይጨምርበታል።'),
(34525, 66, 22, 19, 2, '19', 'ከዚህ ትንቢት ቃል የሚያጎድል ቢኖር እግዚአብሔር ከሕይወት ዛፍ ዕድሉን ያጎድልበታል።'),
(34526, 66, 22, 20, 2, '20', 'ይህን የሚመሰክረው። አዎን፥ ቶሎ እመጣለሁ ይላል። አሜን፤ ጌታ ኢየሱስ ሆይ፥ ና።'),
(34527, 66, 22, 21, 2, '21', 'የጌታ የኢየሱስ ክርስቶስ ጸጋ ከሁላችሁ ጋር ይሁን። አሜን።');

-- VersesKJV (King James Version, version 1)

-- Genesis 1: _id 1-34
INSERT INTO VersesKJV (_id, bookId, chapterId, verseNum, contentId, verseName, text) VALUES
(1, 1, 1, 0, 0, '0', 'Genesis'),
(2, 1, 1, 0, 1, '0', 'Chapter 1'),
(3, 1, 1, 1, 3, '0', 'The Creation'),
(4, 1, 1, 1, 2, '1', 'In the beginning God created the heaven and the earth.'),
(5, 1, 1, 2, 2, '2', 'And the earth was without form, and void; and darkness was upon the face of the deep. And the Spirit of God moved upon the face of the waters.'),
(6, 1, 1, 3, 2, '3', 'And God said, Let there be light: and there was light.'),
(7, 1, 1, 4, 2, '4', 'And God saw the light, that it was good: and God divided the light from the darkness.'),
(8, 1, 1, 5, 2, '5', 'And God called the light Day, and the darkness he called Night. And the evening and the morning were the first day.'),
(9, 1, 1, 6, 2, '6', 'And God said, Let there be a firmament in the midst of the waters, and let it divide the waters from the waters.'),
(10, 1, 1, 7, 2, '7', 'And God made the firmament, and divided the waters which were under the firmament from the waters which were above the firmament: and it was so.'),
(11, 1, 1, 8, 2, '8', 'And God called the firmament Heaven. And the evening and the morning were the second day.'),
(12, 1, 1, 9, 2, '9', 'And God said, Let the waters under the heaven be gathered together unto one place, and let the dry land appear: and it was so.'),
(13, 1, 1, 10, 2, '10', 'And God called the dry land Earth; and the gathering together of the waters called he Seas: and God saw that it was good.'),
(14, 1, 1, 11, 2, '11', 'And God said, Let the earth bring forth grass, the herb yielding seed, and the fruit tree yielding fruit after his kind, whose seed is in itself, upon the earth: and it was so.'),
(15, 1, 1, 12, 2, '12', 'And the earth brought forth grass, and herb yielding seed after his kind, and the tree yielding fruit, whose seed was in itself, after his kind: and God saw that it was good.'),
(16, 1, 1, 13, 2, '13', 'And the evening and the morning were the third day.'),
(17, 1, 1, 14, 2, '14', 'And God said, Let there be lights in the firmament of the heaven to divide the day from the night; and let them be for signs, and for seasons, and for days, and years:'),
(18, 1, 1, 15, 2, '15', 'And let them be for lights in the firmament of the heaven to give light upon the earth: and it was so.'),
(19, 1, 1, 16, 2, '16', 'And God made two great lights; the greater light to rule the day, and the lesser light to rule the night: he made the stars also.'),
(20, 1, 1, 17, 2, '17', 'And God set them in the firmament of the heaven to give light upon the earth,'),
(21, 1, 1, 18, 2, '18', 'And to rule over the day and over the night, and to divide the light from the darkness: and God saw that it was good.'),
(22, 1, 1, 19, 2, '19', 'And the evening and the morning were the fourth day.'),
(23, 1, 1, 20, 2, '20', 'And God said, Let the waters bring forth abundantly the moving creature that hath life, and fowl that may fly above the earth in the open firmament of heaven.'),
(24, 1, 1, 21, 2, '21', 'And God created great whales, and every living creature that moveth, which the waters brought forth abundantly, after their kind, and every winged fowl after his kind: and God saw that it was good.'),
(25, 1, 1, 22, 2, '22', 'And God blessed them, saying, Be fruitful, and multiply, and fill the waters in the seas, and let fowl multiply in the earth.'),
(26, 1, 1, 23, 2, '23', 'And the evening and the morning were the fifth day.'),
(27, 1, 1, 24, 2, '24', 'And God said, Let the earth bring forth the living creature after his kind, cattle, and creeping thing, and beast of the earth after his kind: and it was so.'),
(28, 1, 1, 25, 2, '25', 'And God made the beast of the earth after his kind, and cattle after their kind, and every thing that creepeth upon the earth after his kind: and God saw that it was good.'),
(29, 1, 1, 26, 2, '26', 'And God said, Let us make man in our image, after our likeness: and let them have dominion over the fish of the sea, and over the fowl of the air, and over the cattle, and over all the earth, and over every creeping thing that creepeth upon the earth.'),
(30, 1, 1, 27, 2, '27', 'So God created man in his own image, in the image of God created he him; male and female created he them.'),
(31, 1, 1, 28, 2, '28', 'And God blessed them, and God said unto them, Be fruitful, and multiply, and replenish the earth, and subdue it: and have dominion over the fish of the sea, and over the fowl of the air, and over every living thing that moveth upon the earth.'),
(32, 1, 1, 29, 2, '29', 'And God said, Behold, I have given you every herb bearing seed, which is upon the face of all the earth, and every tree, in the which is the fruit of a tree yielding seed; to you it shall be for meat.'),
(33, 1, 1, 30, 2, '30', 'And to every beast of the earth, and to every fowl of the air, and to every thing that creepeth upon the earth, wherein there is life, I have given every green herb for meat: and it was so.'),
(34, 1, 1, 31, 2, '31', 'And God saw every thing that he had made, and, behold, it was very good. And the evening and the morning were the sixth day.');

-- Matthew 1: _id 24110-24138
INSERT INTO VersesKJV (_id, bookId, chapterId, verseNum, contentId, verseName, text) VALUES
(24110, 40, 1, 0, 0, '0', 'Matthew'),
(24111, 40, 1, 0, 1, '0', 'Chapter 1'),
(24112, 40, 1, 1, 3, '0', 'The Genealogy of Jesus Christ'),
(24113, 40, 1, 1, 2, '1', 'The book of the generation of Jesus Christ, the son of David, the son of Abraham.'),
(24114, 40, 1, 2, 2, '2', 'Abraham begat Isaac; and Isaac begat Jacob; and Jacob begat Judas and his brethren;'),
(24115, 40, 1, 3, 2, '3', 'And Judas begat Phares and Zara of Thamar; and Phares begat Esrom; and Esrom begat Aram;'),
(24116, 40, 1, 4, 2, '4', 'And Aram begat Aminadab; and Aminadab begat Naasson; and Naasson begat Salmon;'),
(24117, 40, 1, 5, 2, '5', 'And Salmon begat Booz of Rachab; and Booz begat Obed of Ruth; and Obed begat Jesse;'),
(24118, 40, 1, 6, 2, '6', 'And Jesse begat David the king; and David the king begat Solomon of her that had been the wife of Urias;'),
(24119, 40, 1, 7, 2, '7', 'And Solomon begat Roboam; and Roboam begat Abia; and Abia begat Asa;'),
(24120, 40, 1, 8, 2, '8', 'And Asa begat Josaphat; and Josaphat begat Joram; and Joram begat Ozias;'),
(24121, 40, 1, 9, 2, '9', 'And Ozias begat Joatham; and Joatham begat Achaz; and Achaz begat Ezekias;'),
(24122, 40, 1, 10, 2, '10', 'And Ezekias begat Manasses; and Manasses begat Amon; and Amon begat Josias;'),
(24123, 40, 1, 11, 2, '11', 'And Josias begat Jechonias and his brethren, about the time they were carried away to Babylon:'),
(24124, 40, 1, 12, 2, '12', 'And after they were brought to Babylon, Jechonias begat Salathiel; and Salathiel begat Zorobabel;'),
(24125, 40, 1, 13, 2, '13', 'And Zorobabel begat Abiud; and Abiud begat Eliakim; and Eliakim begat Azor;'),
(24126, 40, 1, 14, 2, '14', 'And Azor begat Sadoc; and Sadoc begat Achim; and Achim begat Eliud;'),
(24127, 40, 1, 15, 2, '15', 'And Eliud begat Eleazar; and Eleazar begat Matthan; and Matthan begat Jacob;'),
(24128, 40, 1, 16, 2, '16', 'And Jacob begat Joseph the husband of Mary, of whom was born Jesus, who is called Christ.'),
(24129, 40, 1, 17, 2, '17', 'So all the generations from Abraham to David are fourteen generations; and from David until the carrying away into Babylon are fourteen generations; and from the carrying away into Babylon unto Christ are fourteen generations.'),
(24130, 40, 1, 18, 3, '0', 'The Birth of Jesus Christ'),
(24131, 40, 1, 18, 2, '18', 'Now the birth of Jesus Christ was on this wise: When as his mother Mary was espoused to Joseph, before they came together, she was found with child of the Holy Ghost.'),
(24132, 40, 1, 19, 2, '19', 'Then Joseph her husband, being a just man, and not willing to make her a publick example, was minded to put her away privily.'),
(24133, 40, 1, 20, 2, '20', 'But while he thought on these things, behold, the angel of the Lord appeared unto him in a dream, saying, Joseph, thou son of David, fear not to take unto thee Mary thy wife: for that which is conceived in her is of the Holy Ghost.'),
(24134, 40, 1, 21, 2, '21', 'And she shall bring forth a son, and thou shalt call his name JESUS: for he shall save his people from their sins.'),
(24135, 40, 1, 22, 2, '22', 'Now all this was done, that it might be fulfilled which was spoken of the Lord by the prophet, saying,'),
(24136, 40, 1, 23, 2, '23', 'Behold, a virgin shall be with child, and shall bring forth a son, and they shall call his name Emmanuel, which being interpreted is, God with us.'),
(24137, 40, 1, 24, 2, '24', 'Then Joseph being raised from sleep did as the angel of the Lord had bidden him, and took unto him his wife:'),
(24138, 40, 1, 25, 2, '25', 'And knew her not till she had brought forth her firstborn son: and he called his name JESUS.');

-- Revelation 22: _id 32467-32490
INSERT INTO VersesKJV (_id, bookId, chapterId, verseNum, contentId, verseName, text) VALUES
(32467, 66, 22, 0, 1, '0', 'Chapter 22'),
(32468, 66, 22, 1, 3, '0', 'The River of Life'),
(32469, 66, 22, 1, 2, '1', 'And he shewed me a pure river of water of life, clear as crystal, proceeding out of the throne of God and of the Lamb.'),
(32470, 66, 22, 2, 2, '2', 'In the midst of the street of it, and on either side of the river, was there the tree of life, which bare twelve manner of fruits, and yielded her fruit every month: and the leaves of the tree were for the healing of the nations.'),
(32471, 66, 22, 3, 2, '3', 'And there shall be no more curse: but the throne of God and of the Lamb shall be in it; and his servants shall serve him:'),
(32472, 66, 22, 4, 2, '4', 'And they shall see his face; and his name shall be in their foreheads.'),
(32473, 66, 22, 5, 2, '5', 'And there shall be no night there; and they need no candle, neither light of the sun; for the Lord God giveth them light: and they shall reign for ever and ever.'),
(32474, 66, 22, 6, 3, '0', 'Jesus Is Coming'),
(32475, 66, 22, 6, 2, '6', 'And he said unto me, These sayings are faithful and true: and the Lord God of the holy prophets sent his angel to shew unto his servants the things which must shortly be done.'),
(32476, 66, 22, 7, 2, '7', 'Behold, I come quickly: blessed is he that keepeth the sayings of the prophecy of this book.'),
(32477, 66, 22, 8, 2, '8', 'And I John saw these things, and heard them. And when I had heard and seen, I fell down to worship before the feet of the angel which shewed me these things.'),
(32478, 66, 22, 9, 2, '9', 'Then saith he unto me, See thou do it not: for I am thy fellowservant, and of thy brethren the prophets, and of them which keep the sayings of this book: worship God.'),
(32479, 66, 22, 10, 2, '10', 'And he saith unto me, Seal not the sayings of the prophecy of this book: for the time is at hand.'),
(32480, 66, 22, 11, 2, '11', 'He that is unjust, let him be unjust still: and he which is filthy, let him be filthy still: and he that is righteous, let him be righteous still: and he that is holy, let him be holy still.'),
(32481, 66, 22, 12, 2, '12', 'And, behold, I come quickly; and my reward is with me, to give every man according as his work shall be.'),
(32482, 66, 22, 13, 2, '13', 'I am Alpha and Omega, the beginning and the end, the first and the last.'),
(32483, 66, 22, 14, 2, '14', 'Blessed are they that do his commandments, that they may have right to the tree of life, and may enter in through the gates into the city.'),
(32484, 66, 22, 15, 2, '15', 'For without are dogs, and sorcerers, and whoremongers, and murderers, and idolaters, and whosoever loveth and maketh a lie.'),
(32485, 66, 22, 16, 2, '16', 'I Jesus have sent mine angel to testify unto you these things in the churches. I am the root and the offspring of David, and the bright and morning star.'),
(32486, 66, 22, 17, 2, '17', 'And the Spirit and the bride say, Come. And let him that heareth say, Come. And let him that is athirst come. And whosoever will, let him take the water of life freely.'),
(32487, 66, 22, 18, 2, '18', 'For I testify unto every man that heareth the words of the prophecy of this book, If any man shall add unto these things, God shall add unto him the plagues that are written in this book:'),
(32488, 66, 22, 19, 2, '19', 'And if any man shall take away from the words of the book of this prophecy, God shall take away his part out of the book of life, and out of the holy city, and from the things which are written in this book.'),
(32489, 66, 22, 20, 2, '20', 'He which testifieth these things saith, Surely I come quickly. Amen. Even so, come, Lord Jesus.'),
(32490, 66, 22, 21, 2, '21', 'The grace of our Lord Jesus Christ be with you all. Amen.');

-- VersesWEB (World English Bible, version 2)

-- Genesis 1: _id 1-34
INSERT INTO VersesWEB (_id, bookId, chapterId, verseNum, contentId, verseName, text) VALUES
(1, 1, 1, 0, 0, '0', 'Genesis'),
(2, 1, 1, 0, 1, '0', 'Chapter 1'),
(3, 1, 1, 1, 3, '0', 'The Creation'),
(4, 1, 1, 1, 2, '1', 'In the beginning, God created the heavens and the earth.'),
(5, 1, 1, 2, 2, '2', 'The earth was formless and empty. Darkness was on the surface of the deep and God''s Spirit was hovering over the surface of the waters.'),
(6, 1, 1, 3, 2, '3', 'God said, "Let there be light," and there was light.'),
(7, 1, 1, 4, 2, '4', 'God saw the light, and saw that it was good. God divided the light from the darkness.'),
(8, 1, 1, 5, 2, '5', 'God called the light "day", and the darkness he called "night". There was evening and there was morning, the first day.'),
(9, 1, 1, 6, 2, '6', 'God said, "Let there be an expanse in the middle of the waters, and let it divide the waters from the waters."'),
(10, 1, 1, 7, 2, '7', 'God made the expanse, and divided the waters which were under the expanse from the waters which were above the expanse; and it was so.'),
(11, 1, 1, 8, 2, '8', 'God called the expanse "sky". There was evening and there was morning, a second day.'),
(12, 1, 1, 9, 2, '9', 'God said, "Let the waters under the sky be gathered together to one place, and let the dry land appear"; and it was so.'),
(13, 1, 1, 10, 2, '10', 'God called the dry land "earth", and the gathering together of the waters he called "seas". God saw that it was good.'),
(14, 1, 1, 11, 2, '11', 'God said, "Let the earth yield grass, herbs yielding seeds, and fruit trees bearing fruit after their kind, with their seeds in it, on the earth"; and it was so.'),
(15, 1, 1, 12, 2, '12', 'The earth yielded grass, herbs yielding seed after their kind, and trees bearing fruit, with their seeds in it, after their kind; and God saw that it was good.'),
(16, 1, 1, 13, 2, '13', 'There was evening and there was morning, a third day.'),
(17, 1, 1, 14, 2, '14', 'God said, "Let there be lights in the expanse of the sky to divide the day from the night; and let them be for signs to mark seasons, days, and years;'),
(18, 1, 1, 15, 2, '15', 'and let them be for lights in the expanse of the sky to give light on the earth"; and it was so.'),
(19, 1, 1, 16, 2, '16', 'God made the two great lights: the greater light to rule the day, and the lesser light to rule the night. He also made the stars.'),
(20, 1, 1, 17, 2, '17', 'God set them in the expanse of the sky to give light to the earth,'),
(21, 1, 1, 18, 2, '18', 'and to rule over the day and over the night, and to divide the light from the darkness. God saw that it was good.'),
(22, 1, 1, 19, 2, '19', 'There was evening and there was morning, a fourth day.'),
(23, 1, 1, 20, 2, '20', 'God said, "Let the waters abound with living creatures, and let birds fly above the earth in the open expanse of the sky."'),
(24, 1, 1, 21, 2, '21', 'God created the large sea creatures and every living creature that moves, with which the waters swarmed, after their kind, and every winged bird after its kind. God saw that it was good.'),
(25, 1, 1, 22, 2, '22', 'God blessed them, saying, "Be fruitful, and multiply, and fill the waters in the seas, and let birds multiply on the earth."'),
(26, 1, 1, 23, 2, '23', 'There was evening and there was morning, a fifth day.'),
(27, 1, 1, 24, 2, '24', 'God said, "Let the earth produce living creatures after their kind, livestock, creeping things, and animals of the earth after their kind"; and it was so.'),
(28, 1, 1, 25, 2, '25', 'God made the animals of the earth after their kind, and the livestock after their kind, and everything that creeps on the ground after its kind. God saw that it was good.'),
(29, 1, 1, 26, 2, '26', 'God said, "Let''s make man in our image, after our likeness. Let them have dominion over the fish of the sea, and over the birds of the sky, and over the livestock, and over all the earth, and over every creeping thing that creeps on the earth."'),
(30, 1, 1, 27, 2, '27', 'God created man in his own image. In God''s image he created him; male and female he created them.'),
(31, 1, 1, 28, 2, '28', 'God blessed them. God said to them, "Be fruitful, multiply, fill the earth, and subdue it. Have dominion over the fish of the sea, over the birds of the sky, and over every living thing that moves on the earth."'),
(32, 1, 1, 29, 2, '29', 'God said, "Behold, I have given you every herb yielding seed, which is on the surface of all the earth, and every tree, which bears fruit yielding seed. It will be your food.'),
(33, 1, 1, 30, 2, '30', 'To every animal of the earth, and to every bird of the sky, and to everything that creeps on the earth, in which there is life, I have given every green herb for food"; and it was so.'),
(34, 1, 1, 31, 2, '31', 'God saw everything that he had made, and, behold, it was very good. There was evening and there was morning, a sixth day.');

-- Matthew 1: _id 24110-24138
INSERT INTO VersesWEB (_id, bookId, chapterId, verseNum, contentId, verseName, text) VALUES
(24110, 40, 1, 0, 0, '0', 'Matthew'),
(24111, 40, 1, 0, 1, '0', 'Chapter 1'),
(24112, 40, 1, 1, 3, '0', 'The Genealogy of Jesus Christ'),
(24113, 40, 1, 1, 2, '1', 'The book of the genealogy of Jesus Christ, the son of David, the son of Abraham.'),
(24114, 40, 1, 2, 2, '2', 'Abraham became the father of Isaac. Isaac became the father of Jacob. Jacob became the father of Judah and his brothers.'),
(24115, 40, 1, 3, 2, '3', 'Judah became the father of Perez and Zerah by Tamar. Perez became the father of Hezron. Hezron became the father of Ram.'),
(24116, 40, 1, 4, 2, '4', 'Ram became the father of Amminadab. Amminadab became the father of Nahshon. Nahshon became the father of Salmon.'),
(24117, 40, 1, 5, 2, '5', 'Salmon became the father of Boaz by Rahab. Boaz became the father of Obed by Ruth. Obed became the father of Jesse.'),
(24118, 40, 1, 6, 2, '6', 'Jesse became the father of King David. David the king became the father of Solomon by her who had been Uriah''s wife.'),
(24119, 40, 1, 7, 2, '7', 'Solomon became the father of Rehoboam. Rehoboam became the father of Abijah. Abijah became the father of Asa.'),
(24120, 40, 1, 8, 2, '8', 'Asa became the father of Jehoshaphat. Jehoshaphat became the father of Joram. Joram became the father of Uzziah.'),
(24121, 40, 1, 9, 2, '9', 'Uzziah became the father of Jotham. Jotham became the father of Ahaz. Ahaz became the father of Hezekiah.'),
(24122, 40, 1, 10, 2, '10', 'Hezekiah became the father of Manasseh. Manasseh became the father of Amon. Amon became the father of Josiah.'),
(24123, 40, 1, 11, 2, '11', 'Josiah became the father of Jechoniah and his brothers at the time of the exile to Babylon.'),
(24124, 40, 1, 12, 2, '12', 'After the exile to Babylon, Jechoniah became the father of Shealtiel. Shealtiel became the father of Zerubbabel.'),
(24125, 40, 1, 13, 2, '13', 'Zerubbabel became the father of Abiud. Abiud became the father of Eliakim. Eliakim became the father of Azor.'),
(24126, 40, 1, 14, 2, '14', 'Azor became the father of Zadok. Zadok became the father of Achim. Achim became the father of Eliud.'),
(24127, 40, 1, 15, 2, '15', 'Eliud became the father of Eleazar. Eleazar became the father of Matthan. Matthan became the father of Jacob.'),
(24128, 40, 1, 16, 2, '16', 'Jacob became the father of Joseph, the husband of Mary, from whom was born Jesus, who is called Christ.'),
(24129, 40, 1, 17, 2, '17', 'So all the generations from Abraham to David are fourteen generations; from David to the exile to Babylon fourteen generations; and from the carrying away to Babylon to the Christ, fourteen generations.'),
(24130, 40, 1, 18, 3, '0', 'The Birth of Jesus Christ'),
(24131, 40, 1, 18, 2, '18', 'Now the birth of Jesus Christ was like this: After his mother, Mary, was engaged to Joseph, before they came together, she was found pregnant by the Holy Spirit.'),
(24132, 40, 1, 19, 2, '19', 'Joseph, her husband, being a righteous man, and not willing to make her a public example, intended to put her away secretly.'),
(24133, 40, 1, 20, 2, '20', 'But when he thought about these things, behold, an angel of the Lord appeared to him in a dream, saying, "Joseph, son of David, don''t be afraid to take to yourself Mary, your wife, for that which is conceived in her is of the Holy Spirit.'),
(24134, 40, 1, 21, 2, '21', 'She shall give birth to a son. You shall name him Jesus, for it is he who shall save his people from their sins."'),
(24135, 40, 1, 22, 2, '22', 'Now all this has happened that it might be fulfilled which was spoken by the Lord through the prophet, saying,'),
(24136, 40, 1, 23, 2, '23', '"Behold, the virgin shall be with child, and shall give birth to a son. They shall call his name Immanuel", which is, being interpreted, "God with us."'),
(24137, 40, 1, 24, 2, '24', 'Joseph arose from his sleep, and did as the angel of the Lord commanded him, and took his wife to himself;'),
(24138, 40, 1, 25, 2, '25', 'and didn''t know her sexually until she had given birth to her firstborn son. He named him Jesus.');

-- Revelation 22: _id 32467-32490
INSERT INTO VersesWEB (_id, bookId, chapterId, verseNum, contentId, verseName, text) VALUES
(32467, 66, 22, 0, 1, '0', 'Chapter 22'),
(32468, 66, 22, 1, 3, '0', 'The River of Life'),
(32469, 66, 22, 1, 2, '1', 'He showed me a river of water of life, clear as crystal, proceeding out of the throne of God and of the Lamb,'),
(32470, 66, 22, 2, 2, '2', 'in the middle of its street. On this side of the river and on that was the tree of life, bearing twelve kinds of fruits, yielding its fruit every month. The leaves of the tree were for the healing of the nations.'),
(32471, 66, 22, 3, 2, '3', 'There will be no curse any more. The throne of God and of the Lamb will be in it, and his servants will serve him.'),
(32472, 66, 22, 4, 2, '4', 'They will see his face, and his name will be on their foreheads.'),
(32473, 66, 22, 5, 2, '5', 'There will be no night, and they need no lamp or sun light; for the Lord God will illuminate them. They will reign forever and ever.'),
(32474, 66, 22, 6, 3, '0', 'Jesus Is Coming'),
(32475, 66, 22, 6, 2, '6', 'He said to me, "These words are faithful and true. The Lord God of the spirits of the prophets sent his angel to show to his bondservants the things which must happen soon."'),
(32476, 66, 22, 7, 2, '7', '"Behold, I come quickly. Blessed is he who keeps the words of the prophecy of this book."'),
(32477, 66, 22, 8, 2, '8', 'Now I, John, am the one who heard and saw these things. When I heard and saw, I fell down to worship before the feet of the angel who showed me these things.'),
(32478, 66, 22, 9, 2, '9', 'He said to me, "See you don''t do it! I am a fellow bondservant with you and with your brothers, the prophets, and with those who keep the words of this book. Worship God."'),
(32479, 66, 22, 10, 2, '10', 'He said to me, "Don''t seal up the words of the prophecy of this book, for the time is at hand.'),
(32480, 66, 22, 11, 2, '11', 'He who acts unjustly, let him act unjustly still. He who is filthy, let him be filthy still. He who is righteous, let him do righteousness still. He who is holy, let him be holy still."'),
(32481, 66, 22, 12, 2, '12', '"Behold, I come quickly. My reward is with me, to repay to each man according to his work.'),
(32482, 66, 22, 13, 2, '13', 'I am the Alpha and the Omega, the First and the Last, the Beginning and the End.'),
(32483, 66, 22, 14, 2, '14', 'Blessed are those who do his commandments, that they may have the right to the tree of life, and may enter in by the gates into the city.'),
(32484, 66, 22, 15, 2, '15', 'Outside are the dogs, the sorcerers, the sexually immoral, the murderers, the idolaters, and everyone who loves and practices falsehood.'),
(32485, 66, 22, 16, 2, '16', 'I, Jesus, have sent my angel to testify these things to you for the assemblies. I am the root and the offspring of David, the Bright and Morning Star."'),
(32486, 66, 22, 17, 2, '17', 'The Spirit and the bride say, "Come!" He who hears, let him say, "Come!" He who is thirsty, let him come. He who desires, let him take the water of life freely.'),
(32487, 66, 22, 18, 2, '18', 'I testify to everyone who hears the words of the prophecy of this book, if anyone adds to them, may God add to him the plagues which are written in this book.'),
(32488, 66, 22, 19, 2, '19', 'If anyone takes away from the words of the book of this prophecy, may God take away his part from the tree of life, and out of the holy city, which are written in this book.'),
(32489, 66, 22, 20, 2, '20', 'He who testifies these things says, "Yes, I come quickly." Amen! Yes, come, Lord Jesus.'),
(32490, 66, 22, 21, 2, '21', 'The grace of the Lord Jesus Christ be with all the saints. Amen.');

-- Cross references among the sample verses.
INSERT INTO CrossReferences (_id, vid, svid, evid, rank) VALUES
(1, 1001001, 66022013, 0, 5),         -- Genesis 1:1 -> Revelation 22:13
(2, 1001001, 40001001, 0, 3),         -- Genesis 1:1 -> Matthew 1:1
(3, 1001003, 66022005, 0, 3),         -- Genesis 1:3 -> Revelation 22:5
(4, 40001001, 66022016, 0, 4),        -- Matthew 1:1 -> Revelation 22:16
(5, 40001001, 1001001, 0, 2),         -- Matthew 1:1 -> Genesis 1:1
(6, 66022002, 1001011, 1001012, 2),   -- Revelation 22:2 -> Genesis 1:11-12
(7, 66022005, 1001003, 1001005, 3),   -- Revelation 22:5 -> Genesis 1:3-5
(8, 66022013, 1001001, 0, 5),         -- Revelation 22:13 -> Genesis 1:1
(9, 66022016, 40001001, 40001006, 5); -- Revelation 22:16 -> Matthew 1:1-6

-- Parallel passages of the Matthew 1 genealogy subtitle (Verses _id 25622).
INSERT INTO VerseLinksAMH (bookId, chapterId, verseNum, refList) VALUES
(40, 1, 1, '1/1/26-28,66/22/16-16');

COMMIT;
