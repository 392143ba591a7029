/*
 * Shows a per-day training plan table that arrives as an int[][] extra on the launching Intent.
 * onCreate stores the table and makes the back button finish the activity. onPostCreate then posts
 * renderSchedule to run 100 ms later, if a table was supplied. renderSchedule inflates one row per
 * shown day into the ll_scrollview LinearLayout, each followed by a delimiter view, filling the
 * row from the day's eight columns.
 */
package tw.com.renberio.icrtmebook;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvotra.icrt.test1.R;

public class ScheduleActivity extends AppCompatActivity {

    // 儀表板計畫課程數
    private int[][] scheduleTable = null;

    /**
     * Returns quietly if the container view or table is missing. The column count is read from row
     * 0 and reused for every day, and indices 0 to 7 are read directly, so each inner array needs
     * at least eight entries.
     */
    private void renderSchedule(int[][] scheduleTable) {
        LinearLayout scrollview = findViewById(R.id.ll_scrollview);
        if (scrollview==null) return;

        // 產生計畫課程明細
        if (scheduleTable == null) return;

        LayoutInflater layoutInflater = LayoutInflater.from(this);

        int days      = scheduleTable.length;
        int channels  = scheduleTable[0].length;

        // 輪詢每一個DAY
        for (int d=0; d<days; d++)
        {
            // Only values above zero count as content, so a day of zeros or negatives is empty.
            // Day 1 always gets a row. Skipped days keep their numbering: with day 2 empty, the
            // next row still reads 3, since the label is d + 1.
            boolean isAllZero = true;

            // 檢查所有欄位數量是否為0
            for (int l=0; l<channels; l++)
            {
                if (scheduleTable[d][l] > 0) {
                    isAllZero = false;
                    break;
                }
            }

            // 除了第1天之外，其他天數有內容DAY才能顯示
            if (d > 0 && isAllZero) continue;

            // 動態將layout_schedule_row.xml加入linearview中
            LinearLayout row_linearview = (LinearLayout) layoutInflater.inflate( R.layout.layout_schedule_row, scrollview, false );
            // Inflating with attachToRoot false gives the row scrollview's layout params without
            // attaching it; the row joins the list only at the addView below. A null row stops
            // rendering for all later days.
            if (row_linearview==null) return;

            // day 項目
            TextView tv_day         = row_linearview.findViewById( R.id.textview_day );
            if (tv_day!=null) {
                int day = d + 1;
                // Only the first row uses the plan_the_day format string; the other rows show the
                // bare day number.
                if (d == 0) {
                    tv_day.setText(String.format(getResources().getString(R.string.plan_the_day), day));
                } else {
                    tv_day.setText(String.format("%d", day));
                }
            }

            // level item-1
            TextView tv_level1 = row_linearview.findViewById(R.id.textview_level1);
            // Column 0 is shown only when positive and is never added to practice or total;
            // otherwise the view keeps its layout text.
            if (tv_level1!=null && scheduleTable[d][0]>0) {
                tv_level1.setText(String.format("%d", scheduleTable[d][0]));
            }
            // level item-2
            TextView tv_level2 = row_linearview.findViewById( R.id.textview_level2 );
            // Practice sums the positive values in columns 1 to 6, for the views that exist. For
            // the row {2,1,0,3,0,0,0,4}, practice is 1 + 3 = 4, level1 shows 2, first time shows 4
            // and total shows 8.
            int practice = 0;
            if (tv_level2!=null && scheduleTable[d][1]>0) {
                tv_level2.setText(String.format("%d", scheduleTable[d][1]));
                practice = practice + scheduleTable[d][1];
            }
            // level item-3
            TextView tv_level3 = row_linearview.findViewById( R.id.textview_level3 );
            if (tv_level3!=null && scheduleTable[d][2]>0) {
                tv_level3.setText(String.format("%d", scheduleTable[d][2]));
                practice = practice + scheduleTable[d][2];
            }
            // level item-4
            TextView tv_level4 = row_linearview.findViewById( R.id.textview_level4 );
            if (tv_level4!=null && scheduleTable[d][3]>0) {
                tv_level4.setText(String.format("%d", scheduleTable[d][3]));
                practice = practice + scheduleTable[d][3];
            }
            // level item-5
            TextView tv_level5 = row_linearview.findViewById( R.id.textview_level5 );
            if (tv_level5!=null && scheduleTable[d][4]>0) {
                tv_level5.setText(String.format("%d", scheduleTable[d][4]));
                practice = practice + scheduleTable[d][4];
            }
            // level item-6
            TextView tv_level6 = row_linearview.findViewById( R.id.textview_level6 );
            if (tv_level6!=null && scheduleTable[d][5]>0) {
                tv_level6.setText(String.format("%d", scheduleTable[d][5]));
                practice = practice + scheduleTable[d][5];
            }
            // level item-7
            TextView tv_level7 = row_linearview.findViewById( R.id.textview_level7 );
            if (tv_level7!=null && scheduleTable[d][6]>0) {
                tv_level7.setText(String.format("%d", scheduleTable[d][6]));
                practice = practice + scheduleTable[d][6];
            }

            // first item
            TextView tv_first_time = row_linearview.findViewById( R.id.textview_first_time );
            // Column 7 is printed even when it is zero or negative.
            if (tv_first_time!=null) {
                tv_first_time.setText(String.format("%d", scheduleTable[d][7]));
            }

            // practice item
            TextView tv_practice = row_linearview.findViewById( R.id.textview_practice );
            if (tv_practice!=null)
                tv_practice.setText(String.format("%d", practice));

            // total item
            TextView tv_total = row_linearview.findViewById( R.id.textview_total );
            // Total is column 7 plus practice, leaving column 0 out.
            if (tv_total!=null)
                tv_total.setText(String.format("%d", scheduleTable[d][7] + practice));

            // 將row_linearview加入scrollview(XML LinearLayout)中
            scrollview.addView(row_linearview);

            // 動態將layout_schedule_delimiter.xml加入linearview中
            LinearLayout delimitor_linearview = (LinearLayout) layoutInflater.inflate( R.layout.layout_schedule_delimiter, scrollview, false );
            // A delimiter follows every row, including the last one.
            if (delimitor_linearview!=null) {
                // 將delimitor_linearview加入scrollview(XML LinearLayout)中
                scrollview.addView(delimitor_linearview);
            }
        }    // end of for

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);

        // 取出有訓練計畫的table
        this.scheduleTable = (int[][]) getIntent().getSerializableExtra("ScheduleTableKey");

        // back button設定
        ImageButton bt_back = findViewById( R.id.common_bt_back );
        if (bt_back!=null) {
            bt_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Close activity
                    finish();
                }
            });
        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The no-argument Handler posts to the looper of the thread running onPostCreate, so
        // renderSchedule runs there and can add views. It reads the scheduleTable field when the
        // timer fires.
        if (this.scheduleTable != null) {
            // Render the schedule after a short delay
            new Handler().postDelayed(new Runnable() {
                // This method will be executed once the timer is over
                @Override
                public void run() {
                    renderSchedule(scheduleTable);
                }
            }, 100);     // set time as 100 milliseconds
        }
    }

}
