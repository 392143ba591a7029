package tw.com.renberio.mebookv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QuizHistoryDaoTest {

    @Test
    public void keepsOneResultPerQuestionAndCountsTheCorrectOnes() {
        QuizHistoryDao history = new QuizHistoryDao(RuntimeEnvironment.getApplication(), "B1-quizhistory.sqlite");
        history.open();

        history.saveAnswer("01_01", "R1", 0);
        history.saveAnswer("01_01", "R1", 1);   // answered again: the later result replaces the first
        history.saveAnswer("01_02", "R1", 1);   // same qid under another menu is another question
        history.saveAnswer("01_02", "L1", 0);
        assertFalse(history.saveAnswer("01_02", "", 1));

        assertEquals(3, history.countAll());
        assertEquals(2, history.countCorrect());
        history.close2();
    }
}
