-- The word level table that the app ships as the asset RenberioWord.sqlite
-- (WordDatabaseHelper copies it to the app's data folder). build/aapt.sh makes the asset from this file.
CREATE TABLE Wordlist (Entry TEXT, KK TEXT, Explain TEXT, SExplain TEXT, IPA TEXT, TestMode INTEGER,
                       GEPT INTEGER, CEEC INTEGER, TOEIC INTEGER);
CREATE TABLE Form (Derivative TEXT, Original TEXT);
INSERT INTO Wordlist VALUES
 ('apple', 'ˋæp!', 'n. 蘋果', '蘋果', 'ˈæpl', 1, 1, 1, 0),
 ('book', 'bʊk', 'n. 書；v. 預訂', '書', 'bʊk', 1, 1, 1, 1),
 ('read', 'rid', 'v. 讀，閱讀', '讀', 'riːd', 1, 1, 1, 0),
 ('learn', 'lɝn', 'v. 學習', '學習', 'lɜːn', 1, 1, 1, 0),
 ('word', 'wɝd', 'n. 單字，話', '單字', 'wɜːd', 1, 1, 1, 0),
 ('music', 'ˋmjuzɪk', 'n. 音樂', '音樂', 'ˈmjuːzɪk', 1, 1, 1, 0),
 ('listen', 'ˋlɪsn', 'v. 聽', '聽', 'ˈlɪsn', 1, 1, 1, 0),
 ('story', 'ˋstorɪ', 'n. 故事', '故事', 'ˈstɔːri', 1, 1, 2, 0),
 ('weather', 'ˋwɛðɚ', 'n. 天氣', '天氣', 'ˈweðə', 1, 1, 2, 0),
 ('market', 'ˋmɑrkɪt', 'n. 市場', '市場', 'ˈmɑːkɪt', 1, 2, 2, 1),
 ('travel', 'ˋtræv!', 'v./n. 旅行', '旅行', 'ˈtrævl', 1, 2, 2, 1),
 ('island', 'ˋaɪlənd', 'n. 島', '島', 'ˈaɪlənd', 1, 2, 2, 0),
 ('report', 'rɪˋport', 'n. 報告；v. 報導', '報告', 'rɪˈpɔːt', 1, 2, 2, 1),
 ('festival', 'ˋfɛstəv!', 'n. 節日，慶典', '節日', 'ˈfestɪvl', 1, 2, 3, 0),
 ('typhoon', 'taɪˋfun', 'n. 颱風', '颱風', 'taɪˈfuːn', 1, 2, 3, 0),
 ('economy', 'ɪˋkɑnəmɪ', 'n. 經濟', '經濟', 'ɪˈkɒnəmi', 1, 3, 4, 1),
 ('schedule', 'ˋskɛdʒʊl', 'n. 時間表；v. 安排', '時間表', 'ˈʃedjuːl', 1, 2, 3, 1),
 ('journey', 'ˋdʒɝnɪ', 'n. 旅程', '旅程', 'ˈdʒɜːni', 1, 2, 3, 0),
 ('audience', 'ˋɔdɪəns', 'n. 觀眾，聽眾', '觀眾', 'ˈɔːdiəns', 1, 3, 4, 1),
 ('broadcast', 'ˋbrɔd͵kæst', 'n./v. 廣播', '廣播', 'ˈbrɔːdkɑːst', 1, 3, 4, 0),
 ('vocabulary', 'vəˋkæbjə͵lɛrɪ', 'n. 字彙', '字彙', 'vəˈkæbjələri', 1, 3, 5, 0),
 ('pronunciation', 'prə͵nʌnsɪˋeʃən', 'n. 發音', '發音', 'prəˌnʌnsiˈeɪʃn', 1, 3, 5, 0),
 ('inevitable', 'ɪnˋɛvətəb!', 'adj. 不可避免的', '不可避免的', 'ɪnˈevɪtəbl', 1, 0, 6, 0),
 ('negotiate', 'nɪˋgoʃɪ͵et', 'v. 談判，協商', '談判', 'nɪˈɡəʊʃieɪt', 1, 3, 5, 1);
INSERT INTO Form VALUES
 ('apples', 'apple'), ('books', 'book'), ('reading', 'read'), ('learned', 'learn'), ('learning', 'learn'),
 ('words', 'word'), ('listened', 'listen'), ('listening', 'listen'), ('stories', 'story'),
 ('markets', 'market'), ('traveled', 'travel'), ('traveling', 'travel'), ('islands', 'island'),
 ('reports', 'report'), ('reported', 'report'), ('festivals', 'festival'), ('typhoons', 'typhoon'),
 ('journeys', 'journey'), ('negotiated', 'negotiate');
