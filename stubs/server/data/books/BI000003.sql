-- The built-in test book BI000003 (delivery DI000003): its quiz database DI000003-02-01.sqlite,
-- made by build/aapt.sh (see ../README.md) into the tables of ../quiz-tables.sql.
--   01     English Test (a heading)
--   01_01  Grammar: independent questions G1, G2
--   01_02  Reading: integrated question R1 on passage P1
--   01_03  Fill-in: reading fill-in F1, F2 (blanks joined by "+", alternatives by "/")
--   01_04  Listening: independent listening L1, 0:01:0-0:02:5 of l1.mp3 (the mp3 column without ".mp3")
--   01_05  Conversation: integrated listening L2 (0:03:0-0:04:0) on passage LP1 (0:00:0-0:03:0), both of lp1.mp3
--   01_06  Dictation: listening fill-in L3, the whole of l3.mp3
-- The mp3 files come in the download zip beside the database (../audio.tsv).

INSERT INTO menu VALUES ('01', 'English Test', 0, NULL), ('01_01', 'Grammar', 1, 'Choose the right word.'), ('01_02', 'Reading', 1, 'Read and answer.'),
  ('01_03', 'Fill-in', 1, 'Write the missing words.'), ('01_04', 'Listening', 1, NULL), ('01_05', 'Conversation', 1, NULL),
  ('01_06', 'Dictation', 1, NULL);
INSERT INTO sequence VALUES
  ('01', '01_01', NULL, 'Mind the tense.', 'Grammar set', 'reading_independent', 'G1', NULL, NULL, 1),
  ('01', '01_01', NULL, NULL, 'Grammar set', 'reading_independent', 'G2', NULL, NULL, 2),
  ('01', '01_02', NULL, NULL, 'Reading set', 'reading_integrated', 'R1', NULL, NULL, 3),
  ('01', '01_03', NULL, NULL, 'Fill-in set', 'reading_fillin', 'F1', NULL, NULL, 4),
  ('01', '01_03', NULL, NULL, 'Fill-in set', 'reading_fillin', 'F2', NULL, NULL, 5),
  ('01', '01_04', NULL, NULL, 'Listening set', 'listening_independent', 'L1', NULL, NULL, 6),
  ('01', '01_05', NULL, NULL, 'Conversation set', 'listening_integrated', 'L2', NULL, NULL, 7),
  ('01', '01_06', NULL, NULL, 'Dictation set', 'listening_fillin', 'L3', NULL, NULL, 8);
INSERT INTO reading_independent VALUES
  ('G1', 'She ___ to school every day.', NULL, '她每天走路上學。', 'walk', 'walks', 'walking', 'walked', NULL, NULL, NULL, NULL, '走', '走(三單)', '走著', '走了', 2, 'walk: to go on foot', 'Third person singular takes -s.'),
  ('G2', 'We ___ a movie last night.', NULL, '我們昨晚看了電影。', 'see', 'sees', 'saw', 'seen', NULL, NULL, NULL, NULL, '看', '看(三單)', '看了', '看過', 3, 'see', 'Last night: simple past.');
INSERT INTO reading_passage VALUES
  ('P1', 1, 'Amy has a small shop near the station.', NULL, '艾美在車站附近有一家小店。', 'shop'),
  ('P1', 2, 'She opens it at eight every morning.', NULL, '她每天早上八點開店。', NULL);
INSERT INTO reading_integrated VALUES
  ('R1', 'P1', 'When does Amy open her shop?', NULL, '艾美幾點開店？', 'At seven', 'At eight', 'At nine', NULL, NULL, NULL, NULL, NULL, '七點', '八點', '九點', NULL, 2, 'station [ˈsteɪʃn̩]', 'The passage says eight.');
INSERT INTO reading_fillin VALUES
  ('F1', 'He ___ tennis on Sundays. (play)', NULL, '他星期天打網球。', 'plays', 'play', 'Third person singular takes -s.'),
  ('F2', 'I ___ ___ a book now. (read)', NULL, '我現在正在讀書。', 'am/''m+reading', 'read', 'Now: present continuous.');
INSERT INTO listening_independent VALUES
  ('L1', NULL, 'Where is the bank?', '銀行在哪裡？', 'l1', '0:01:0-0:02:5', '(A)', '(B)', '(C)', NULL, 'Next to the park.', 'At noon.', 'By bus.', NULL, '在公園旁。', '中午。', '搭公車。', NULL, 1, 'bank', 'Asks for a place.');
INSERT INTO listening_passage VALUES
  ('LP1', 'lp1.mp3', '0:00:0-0:03:0', 'A talk about a trip.', 'We went to Tainan.', '我們去了台南。', 'trip');
INSERT INTO listening_integrated VALUES
  ('L2', 'LP1', 'Where did they go?', NULL, '他們去了哪裡？', 'lp1.mp3', '0:03:0-0:04:0', 'Tainan', 'Taipei', NULL, NULL, NULL, NULL, NULL, NULL, '台南', '台北', NULL, NULL, 1, 'go', 'They went to Tainan.');
INSERT INTO listening_fillin VALUES
  ('L3', 'l3.mp3', NULL, 'Listen and write.', 'Good morning.', '早安。', 'morning', NULL, NULL);
