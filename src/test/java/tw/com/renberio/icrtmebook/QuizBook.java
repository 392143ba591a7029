package tw.com.renberio.icrtmebook;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import tw.com.ralvotra.utility.FileUtils;
import tw.com.renberio.mebookv3.CounterStore;
import tw.com.renberio.mebookv3.StorageHelper;

/**
 * A small test book in the app's format: the book folder under the storage path holds
 * "<delivery>-02-01.sqlite" with the menu, the sequence and the question tables that the
 * mebookv3 loaders read.
 *   01     Test 1 (a heading)
 *   01_01  Reading: independent R1, integrated R2 and R3 on passage P1, fill-in R4
 *   01_02  Listening: independent L1 (0:01:0-0:02:5 of l1.mp3), integrated L2 on passage LP1, fill-in L3
 */
public class QuizBook {
    public static final String BOOK_ID = "TESTQUIZ";
    public static final String DELIVERY_ID = "TQ01";

    /** The file where the quiz keeps the position of each chapter. */
    public static String statePath(Context context) {
        return String.format("%s/%s_QuizStates.ser", FileUtils.getContentDir(context), BOOK_ID);
    }

    /** Makes the book, with no position kept yet. */
    public static File create(Context context) {
        new File(statePath(context)).delete();
        CounterStore noPositions = new CounterStore();
        noPositions.load(statePath(context));
        noPositions.save();

        File dir = new File(StorageHelper.getStoragePath(context), BOOK_ID);
        dir.mkdirs();
        File file = new File(dir, DELIVERY_ID + "-02-01.sqlite");
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        String choices = "choose1, choose2, choose3, choose4, choose1_org, choose2_org, choose3_org, choose4_org, "
                + "choose1_trl, choose2_trl, choose3_trl, choose4_trl, answer INTEGER, keyword, analyze";
        db.execSQL("CREATE TABLE menu (menu_id, menu_name, content_yn INTEGER, explain)");
        db.execSQL("CREATE TABLE sequence (menu1_id, menu2_id, menu3_id, remind, [set], [table], qid, mp3, mp3_time, test_order INTEGER)");
        db.execSQL("CREATE TABLE reading_independent (qid, question, question_Org, question_Trl, " + choices + ")");
        db.execSQL("CREATE TABLE reading_integrated (qid, to_pid, question, question_Org, question_Trl, " + choices + ")");
        db.execSQL("CREATE TABLE reading_passage (pid, paragraph INTEGER, content, content_org, content_trl, keyword)");
        db.execSQL("CREATE TABLE reading_fillin (qid, question, question_Org, question_Trl, answer, keyword, analyze)");
        db.execSQL("CREATE TABLE listening_independent (qid, question, question_Org, question_Trl, mp3, mp3_time, " + choices + ")");
        db.execSQL("CREATE TABLE listening_integrated (qid, to_pid, question, question_Org, question_Trl, mp3, mp3_time, " + choices + ")");
        db.execSQL("CREATE TABLE listening_passage (pid, mp3, mp3_time, content, content_org, content_trl, keyword)");
        db.execSQL("CREATE TABLE listening_fillin (qid, mp3, mp3_time, question, question_org, question_trl, answer, keyword, analyze)");

        db.execSQL("INSERT INTO menu VALUES ('01', 'Test 1', 0, NULL), ('01_01', 'Reading', 1, 'Read and answer.'), ('01_02', 'Listening', 1, NULL)");
        db.execSQL("INSERT INTO sequence VALUES "
                + "('01', '01_01', NULL, 'Read carefully.', 'Reading set', 'reading_independent', 'R1', NULL, NULL, 1), "
                + "('01', '01_01', NULL, NULL, 'Reading set', 'reading_integrated', 'R2', NULL, NULL, 2), "
                + "('01', '01_01', NULL, NULL, 'Reading set', 'reading_integrated', 'R3', NULL, NULL, 3), "
                + "('01', '01_01', NULL, NULL, 'Reading set', 'reading_fillin', 'R4', NULL, NULL, 4), "
                + "('01', '01_02', NULL, NULL, 'Listening set', 'listening_independent', 'L1', NULL, NULL, 5), "
                + "('01', '01_02', NULL, NULL, 'Listening set', 'listening_integrated', 'L2', NULL, NULL, 6), "
                + "('01', '01_02', NULL, NULL, 'Listening set', 'listening_fillin', 'L3', NULL, NULL, 7)");
        db.execSQL("INSERT INTO reading_independent VALUES ('R1', 'She ___ to school.', NULL, '她走路上學。', "
                + "'walk', 'walks', 'walking', 'walked', NULL, NULL, NULL, NULL, '走', '走(三單)', '走著', '走了', 2, 'walk: to go on foot', 'Third person takes -s.')");
        db.execSQL("INSERT INTO reading_passage VALUES ('P1', 1, 'Tom has a red bike.', NULL, '湯姆有一台紅色腳踏車。', 'bike'), "
                + "('P1', 2, 'He rides it every day.', NULL, '他每天騎它。', NULL)");
        db.execSQL("INSERT INTO reading_integrated VALUES "
                + "('R2', 'P1', 'What colour is the bike?', NULL, '腳踏車是什麼顏色？', 'Red', 'Blue', 'Green', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, 1, 'button [\u02c8b\u028ctn\u0329]', 'The passage says red.'), "
                + "('R3', 'P1', 'How often does he ride it?', NULL, NULL, 'Never', 'Every day', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, 2, NULL, NULL)");
        db.execSQL("INSERT INTO reading_fillin VALUES ('R4', 'I ___ ___ a book. (am reading)', NULL, NULL, 'am/''m+reading', 'read', 'Present continuous.')");
        db.execSQL("INSERT INTO listening_independent VALUES ('L1', NULL, 'Where is the bank?', '銀行在哪裡？', 'l1', '0:01:0-0:02:5', "
                + "'(A)', '(B)', '(C)', NULL, 'Next to the park.', 'At noon.', 'By bus.', NULL, '在公園旁。', '中午。', '搭公車。', NULL, 1, 'bank', 'Asks for a place.')");
        db.execSQL("INSERT INTO listening_passage VALUES ('LP1', 'lp1.mp3', '0:00:0-0:03:0', 'A talk about a trip.', 'We went to Tainan.', '我們去了台南。', 'trip')");
        db.execSQL("INSERT INTO listening_integrated VALUES ('L2', 'LP1', 'Where did they go?', NULL, NULL, 'lp1.mp3', '0:03:0-0:04:0', "
                + "'Tainan', 'Taipei', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, 1, 'go', 'They went to Tainan.')");
        db.execSQL("INSERT INTO listening_fillin VALUES ('L3', 'l3.mp3', NULL, 'Listen and write.', NULL, NULL, NULL, NULL, NULL)");
        db.close();
        return file;
    }
}
