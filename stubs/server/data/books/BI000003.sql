-- The built-in test book BI000003 (delivery DI000003): its quiz database DI000003-02-01.sqlite,
-- made by build/aapt.sh (see ../README.md). Same tables as the app's test books.
--   01     English Test (a heading)
--   01_01  Grammar: independent questions G1, G2
--   01_02  Reading: integrated question R1 on passage P1
CREATE TABLE menu (menu_id, menu_name, content_yn INTEGER, explain);
CREATE TABLE sequence (menu1_id, menu2_id, menu3_id, remind, [set], [table], qid, mp3, mp3_time, test_order INTEGER);
CREATE TABLE reading_independent (qid, question, question_Org, question_Trl, choose1, choose2, choose3, choose4, choose1_org, choose2_org, choose3_org, choose4_org, choose1_trl, choose2_trl, choose3_trl, choose4_trl, answer INTEGER, keyword, analyze);
CREATE TABLE reading_integrated (qid, to_pid, question, question_Org, question_Trl, choose1, choose2, choose3, choose4, choose1_org, choose2_org, choose3_org, choose4_org, choose1_trl, choose2_trl, choose3_trl, choose4_trl, answer INTEGER, keyword, analyze);
CREATE TABLE reading_passage (pid, paragraph INTEGER, content, content_org, content_trl, keyword);
CREATE TABLE reading_fillin (qid, question, question_Org, question_Trl, answer, keyword, analyze);
CREATE TABLE listening_independent (qid, question, question_Org, question_Trl, mp3, mp3_time, choose1, choose2, choose3, choose4, choose1_org, choose2_org, choose3_org, choose4_org, choose1_trl, choose2_trl, choose3_trl, choose4_trl, answer INTEGER, keyword, analyze);
CREATE TABLE listening_integrated (qid, to_pid, question, question_Org, question_Trl, mp3, mp3_time, choose1, choose2, choose3, choose4, choose1_org, choose2_org, choose3_org, choose4_org, choose1_trl, choose2_trl, choose3_trl, choose4_trl, answer INTEGER, keyword, analyze);
CREATE TABLE listening_passage (pid, mp3, mp3_time, content, content_org, content_trl, keyword);
CREATE TABLE listening_fillin (qid, mp3, mp3_time, question, question_org, question_trl, answer, keyword, analyze);

INSERT INTO menu VALUES ('01', 'English Test', 0, NULL), ('01_01', 'Grammar', 1, 'Choose the right word.'), ('01_02', 'Reading', 1, 'Read and answer.');
INSERT INTO sequence VALUES
  ('01', '01_01', NULL, 'Mind the tense.', 'Grammar set', 'reading_independent', 'G1', NULL, NULL, 1),
  ('01', '01_01', NULL, NULL, 'Grammar set', 'reading_independent', 'G2', NULL, NULL, 2),
  ('01', '01_02', NULL, NULL, 'Reading set', 'reading_integrated', 'R1', NULL, NULL, 3);
INSERT INTO reading_independent VALUES
  ('G1', 'She ___ to school every day.', NULL, '她每天走路上學。', 'walk', 'walks', 'walking', 'walked', NULL, NULL, NULL, NULL, '走', '走(三單)', '走著', '走了', 2, 'walk: to go on foot', 'Third person singular takes -s.'),
  ('G2', 'We ___ a movie last night.', NULL, '我們昨晚看了電影。', 'see', 'sees', 'saw', 'seen', NULL, NULL, NULL, NULL, '看', '看(三單)', '看了', '看過', 3, 'see', 'Last night: simple past.');
INSERT INTO reading_passage VALUES
  ('P1', 1, 'Amy has a small shop near the station.', NULL, '艾美在車站附近有一家小店。', 'shop'),
  ('P1', 2, 'She opens it at eight every morning.', NULL, '她每天早上八點開店。', NULL);
INSERT INTO reading_integrated VALUES
  ('R1', 'P1', 'When does Amy open her shop?', NULL, '艾美幾點開店？', 'At seven', 'At eight', 'At nine', NULL, NULL, NULL, NULL, NULL, '七點', '八點', '九點', NULL, 2, 'station', 'The passage says eight.');
