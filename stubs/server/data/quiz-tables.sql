-- The tables of the app's quiz databases (<delivery>-02-01.sqlite), which TestCatalogActivity,
-- VocQuizActivity and VocRecordFragment read. build/aapt.sh runs this before each books/<bid>.sql.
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
