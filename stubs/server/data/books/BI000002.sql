-- The built-in word book BI000002 (delivery DI000002): its unit exams, DI000002-02-01.sqlite, made by
-- build/aapt.sh as the test book's (BI000003.sql), and carried in the download zip beside the book file.
-- Each unit's TINFO names its menu_id (books/BI000002.txt).
--   01     Basic Words (a heading)
--   01_01  Reading and Learning: independent questions V1, V2
--   01_02  Out and About: independent questions V3, V4

INSERT INTO menu VALUES ('01', 'Basic Words', 0, NULL), ('01_01', 'Reading and Learning', 1, NULL), ('01_02', 'Out and About', 1, NULL);
INSERT INTO sequence VALUES
  ('01', '01_01', NULL, NULL, 'Reading and Learning', 'reading_independent', 'V1', NULL, NULL, 1),
  ('01', '01_01', NULL, NULL, 'Reading and Learning', 'reading_independent', 'V2', NULL, NULL, 2),
  ('01', '01_02', NULL, NULL, 'Out and About', 'reading_independent', 'V3', NULL, NULL, 3),
  ('01', '01_02', NULL, NULL, 'Out and About', 'reading_independent', 'V4', NULL, NULL, 4);
INSERT INTO reading_independent VALUES
  ('V1', 'I ___ a book every night.', NULL, '我每晚讀一本書。', 'read', 'learn', 'word', 'story', NULL, NULL, NULL, NULL, '讀', '學習', '單字', '故事', 1, 'read', 'You read a book.'),
  ('V2', 'Grandma tells us a ___.', NULL, '奶奶給我們講故事。', 'book', 'story', 'word', 'learn', NULL, NULL, NULL, NULL, '書', '故事', '單字', '學習', 2, 'story', 'A story is told.'),
  ('V3', 'We buy fish at the ___.', NULL, '我們在市場買魚。', 'weather', 'typhoon', 'market', 'travel', NULL, NULL, NULL, NULL, '天氣', '颱風', '市場', '旅行', 3, 'market', 'A market sells things.'),
  ('V4', 'The ___ brings heavy rain.', NULL, '颱風帶來大雨。', 'market', 'typhoon', 'travel', 'weather', NULL, NULL, NULL, NULL, '市場', '颱風', '旅行', '天氣', 2, 'typhoon', 'A typhoon is a strong storm.');
