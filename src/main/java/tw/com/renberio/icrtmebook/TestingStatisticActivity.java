/*
 * Shows a book's quiz result: the number of correct answers counted in the book's quiz history
 * database, and that number as a percentage of the question total passed in by the caller.
 */
package tw.com.renberio.icrtmebook;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvotra.icrt.test1.R;

import tw.com.renberio.mebookv3.QuizHistoryDao;

public class TestingStatisticActivity extends AppCompatActivity {
	private String bookId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_testing_statistic);
		
		bookId = getIntent().getStringExtra("BookID");
		String bookTitle = getIntent().getStringExtra("BookName");
		// A missing or zero total becomes 100, which keeps the percentage below from dividing by
		// zero.
		int totalNumberOfQuestions = getIntent().getIntExtra("BookTotalSelectionQuestions", 100);
		if (totalNumberOfQuestions == 0) {
			totalNumberOfQuestions = 100;
		}

		// The history database file is named after the book id, e.g. "B7" gives
		// "B7-quizhistory.sqlite"; it is opened only long enough to count.
		String quizHistoryDbName = (bookId + "-quizhistory.sqlite");
		QuizHistoryDao quizHistoryDb = new QuizHistoryDao(this, quizHistoryDbName);
		quizHistoryDb.open();
		int correctCount = quizHistoryDb.countCorrect();
		quizHistoryDb.close2();

		TextView labelCtrl = findViewById(R.id.textview_bookname);
		if (labelCtrl != null) {
			labelCtrl.setText(bookTitle);
		}

		labelCtrl = findViewById(R.id.textview_progress_percentage);
		if (labelCtrl != null) {
			// For example, 45 correct out of 60 gives 4500 / 60 and the text "75.00%".
			double dval0 = ((float) correctCount) * 100.0;
			final String percentString = String.format("%.02f%%", dval0 / ((double) totalNumberOfQuestions));
			labelCtrl.setText(percentString);
		}

		labelCtrl = findViewById(R.id.textview_correct_count_number);
		if (labelCtrl != null) {
			labelCtrl.setText(String.format("%d", correctCount));
		}

		labelCtrl = findViewById(R.id.textview_total_count_number);
		if (labelCtrl != null) {
			labelCtrl.setText(String.format("%d", totalNumberOfQuestions));
		}

		ImageButton savedButton = findViewById(R.id.bt_back);
		if (savedButton != null) {
			savedButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

}
