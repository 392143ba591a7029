/*
 * Row holder for one quiz answer: row id, menu id, question id and answer value.
 */
package tw.com.renberio.mebookv3;

public class QuizRecord {

    public long recordId;
    public String menuId;
    public String questionId;
    public int answer;
}
