/*
 * Shows a book's study record: word counts from the catalog and the familiarity store, quiz counts
 * from the book's quiz database and quiz history, and a line chart of daily study progress as a
 * percentage. onCreateView reads login data from the MemberTag preferences and the book arguments,
 * fills the counters, then builds the year, month and week spinners and draws the chart for today.
 * Spinner choices rebuild a Calendar and redraw through refreshChart, buildChartData, buildEntries
 * and buildLabels, which share statisticPeriod and totalWords. A sync button, shown when logged
 * in, asks first and then starts a DataSyncTask whose success callback stores the returned
 * figures.
 */
package tw.com.renberio.icrtmebook;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.ralvotra.icrt.test1.R;
import tw.com.renberio.mebookv3.CatalogManager;
import tw.com.renberio.mebookv3.PathDbHelper;
import tw.com.renberio.mebookv3.QuizHistoryDao;
import tw.com.renberio.mebookv3.StorageHelper;
import tw.com.renberio.mebookv3.StudyProgressDb;
import tw.com.renberio.mebookv3.WordDatabase;
import tw.com.ralvotra.utility.FileUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class VocRecordFragment extends Fragment implements DataSyncTask.SyncCallback  {

    /**
     * Chooses whether the chart covers the seven days of one week or every day of one month.
     */
    private enum StatisticPeriod {
        STATISTIC_WEEK,
        STATISTIC_MONTH;
    }

    private String bookId = null;
    private String deliveryId = null;
    private String bookName = null;
    private int bookTypeNo;
    /**
     * Number of catalog words; buildEntries also uses it as the base for percentages, so it must
     * be set before the first chart is drawn.
     */
    private int totalWords;
    /**
     * Words whose familiarity is exactly 7.
     */
    private int doneWords;
    /**
     * Words whose familiarity is from 1 to 7, so this always includes doneWords.
     */
    private int familiarWords;

    private boolean loggedIn = false;
    private String uid = null;
    private String password = null;
    /**
     * Last sync time from preferences; it is sent with each sync and replaced on success only by a
     * string longer than 8 characters.
     */
    private String syncTime = null;

    /**
     * The first chart, drawn for today in onCreateView, therefore shows a week.
     */
    private StatisticPeriod statisticPeriod = StatisticPeriod.STATISTIC_WEEK;

    /**
     * Current positions of the three spinners. Each listener returns early when the position is
     * already stored, so the selection callbacks for the positions set in setupSpinners do not
     * redraw the chart.
     */
    private int yearPos;
    private int monthPos;
    private int weekPos;
    /**
     * Year values in spinner order: index 0 is the current year, followed by the other years found
     * in the progress database; yearPos indexes it.
     */
    private ArrayList<Integer> yearList = new ArrayList<Integer>();
    private View rootView;

    /**
     * Returns one point per day of the selected week or month, each worth that day's progress
     * divided by seven times totalWords, as a percentage. Points stop at today, so no future day
     * is plotted. Returns null when there are no words or the progress database is not open.
     */
    private List<Entry> buildEntries(Calendar calendar) {

        int targetYear = calendar.get(Calendar.YEAR);
        int targetMonth = 1 + calendar.get(Calendar.MONTH);
        // Zero-based weekday with Sunday as 0, because Calendar.SUNDAY is 1. Subtracting it from a
        // date gives the Sunday that starts that week.
        int targetWeekday = calendar.get(Calendar.DAY_OF_WEEK) - 1;

        // E.g. 200 words gives 1400, so a day with progress 350 plots as 25%.
        int wholeAmount = 7 * totalWords;
        if (wholeAmount == 0) {
            return null;
        }

        Calendar userToday = Calendar.getInstance();
        // Dates are compared as yyyyMMdd strings, whose text order matches date order.
        String todayDate = String.format("%4d%02d%02d", userToday.get(Calendar.YEAR), 1 + userToday.get(Calendar.MONTH), userToday.get(Calendar.DAY_OF_MONTH));

        StudyProgressDb progressDb = StudyProgressDb.getInstance();
        if (progressDb == null || !progressDb.isOpen()) {
            return null;
        }

        List<Entry> entryList = null;
        entryList = new ArrayList<Entry>();
        if (StatisticPeriod.STATISTIC_WEEK == statisticPeriod) {
            for (int i = 0; i < 7; ++i) {
                // Cloned so that adding days does not move the caller's calendar.
                Calendar dayCalendar = (Calendar)calendar.clone();
                // E.g. for a Wednesday (index 3), i = 0 steps back three days to Sunday and i = 6
                // lands on Saturday.
                dayCalendar.add(Calendar.DAY_OF_MONTH, i - targetWeekday);

                String recordDate = String.format("%4d%02d%02d", dayCalendar.get(Calendar.YEAR), 1 + dayCalendar.get(Calendar.MONTH), dayCalendar.get(Calendar.DAY_OF_MONTH));
                int amount = progressDb.getTotalProgress(recordDate);
                // The x index i is the day's position in the week.
                entryList.add(new Entry((float)amount / wholeAmount * 100.0f, i));

                // Stops after today's point. A past week keeps all seven days, the current week
                // ends at today, and a future week holds only its first day.
                if (recordDate.compareTo(todayDate) >= 0) {
                    break;
                }
            }
        } else {
            // The real length of the calendar's month, from 28 to 31, e.g. 29 for February in a
            // leap year.
            int monthDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            for (int i = 0; i < monthDays; ++i) {
                // Built straight from year, month and day number, so the month loop needs no
                // calendar arithmetic.
                String recordDate = String.format("%4d%02d%02d", targetYear, targetMonth, i + 1);
                int amount = progressDb.getTotalProgress(recordDate);
                entryList.add(new Entry((float)amount / wholeAmount * 100.0f, i));

                if (recordDate.compareTo(todayDate) >= 0) {
                    break;
                }
            }
        }


        return entryList;
    }

    /**
     * Builds month/day x-axis labels that match buildEntries day for day. It always covers the
     * full week or month, so the labels run past the last plotted point when that point is today.
     */
    private List<String> buildLabels(Calendar calendar) {
        int targetMonth = 1 + calendar.get(Calendar.MONTH);
        int targetWeekday = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        Calendar userToday = Calendar.getInstance();

        List<String> labelList = new ArrayList<String>();
        if (StatisticPeriod.STATISTIC_WEEK == statisticPeriod) {
            for (int i = 0; i < 7; ++i) {
                Calendar dayCalendar = (Calendar) calendar.clone();
                // Same step back to Sunday as in buildEntries, which keeps labels and points
                // aligned.
                dayCalendar.add(Calendar.DAY_OF_MONTH, i - targetWeekday);

                String label = String.format("%d/%d", 1 + dayCalendar.get(Calendar.MONTH), dayCalendar.get(Calendar.DAY_OF_MONTH));
                labelList.add(label);
            }
        } else {
            int monthDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            for (int i = 0; i < monthDays; ++i) {
                String label = String.format("%d/%d", targetMonth, i + 1);
                labelList.add(label);
            }
        }


        return labelList;
    }

    /**
     * Wraps the entries in one data set with the chart colour and pairs it with the labels; values
     * are printed on the points only in week view.
     */
    private LineData buildChartData(Calendar calendar) {
        List<Entry> entryList = buildEntries(calendar);
        LineDataSet dataSet = new LineDataSet(entryList,
                getResources().getString(R.string.record_study_progress));
        dataSet.setColor(ContextCompat.getColor(getActivity(), R.color.linechart_color));
        dataSet.setCircleColor(ContextCompat.getColor(getActivity(), R.color.linechart_color));
        if (StatisticPeriod.STATISTIC_MONTH == statisticPeriod) {
            dataSet.setDrawValues(false);
        }
        List<String> labelList = buildLabels(calendar);

        return new LineData(labelList, dataSet);
    }

    /**
     * Fills the year, month and week spinners from the given date and installs listeners that
     * redraw the chart. It returns before touching any spinner when the progress database is
     * unavailable, so the spinners stay empty.
     */
    private void setupSpinners(Calendar calendar){

        int todayYear = calendar.get(Calendar.YEAR);
        int todayMonth = calendar.get(Calendar.MONTH);
        int todayWeek = calendar.get(Calendar.WEEK_OF_MONTH);
        // Number of weeks the month spans, which depends on the locale's first day of week, e.g. a
        // 31-day month starting on Saturday spans 6 with Sunday-first weeks.
        int monthWeeks = calendar.getActualMaximum(Calendar.WEEK_OF_MONTH);

        StudyProgressDb progressDb = StudyProgressDb.getInstance();
        if (progressDb == null || !progressDb.isOpen()) {
            return;
        }

        // Years that have progress records, as strings.
        ArrayList<String> usedYearList = progressDb.getYearList();

        Spinner spinnerYear = (Spinner)rootView.findViewById(R.id.spinner_year);
        Spinner spinnerMonth = (Spinner)rootView.findViewById(R.id.spinner_month);
        final Spinner spinnerWeek = (Spinner)rootView.findViewById(R.id.spinner_week);

        if (spinnerYear != null){
            ArrayAdapter<String> spinnerYearAdapater = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
            spinnerYearAdapater.add(String.format(getString(R.string.year_format), todayYear));
            // The current year always takes position 0, and the loop below skips it so it is not
            // listed twice.
            yearList.add(todayYear);

            if (usedYearList != null && usedYearList.size() > 0)
            {
                int usedYear;

                for (int i = 0; i < usedYearList.size(); ++i){
                    try {
                        usedYear = Integer.parseInt(usedYearList.get(i));
                        if (usedYear == todayYear)
                            continue;
                        spinnerYearAdapater.add(String.format(getString(R.string.year_format), usedYear));
                        yearList.add(usedYear);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                }
            }
            spinnerYearAdapater.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerYear.setAdapter(spinnerYearAdapater);
            spinnerYear.setSelection(0);
            yearPos = 0;

            spinnerYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                    // Picking a year keeps the selected month, switches to whole-month view and
                    // resets the week spinner to its whole-month entry.
                    if (yearPos == position)
                        return;
                    yearPos = position;
                    int curYear = yearList.get(yearPos);

                    Calendar curCalendar = Calendar.getInstance();
                    curCalendar.set(Calendar.YEAR, curYear);
                    curCalendar.set(Calendar.MONTH, monthPos);
                    // Day 1 keeps the month from rolling over, e.g. today's 31st set into April
                    // would otherwise resolve to a day in May.
                    curCalendar.set(Calendar.DAY_OF_MONTH, 1);

                    statisticPeriod = StatisticPeriod.STATISTIC_MONTH;
                    // weekPos is set before setSelection, so the week listener returns early for
                    // this change and the chart is drawn only once.
                    weekPos = 0;
                    if (spinnerWeek != null)
                        spinnerWeek.setSelection(weekPos);
                    refreshChart(curCalendar);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapter) {

                }
            });
        }

        if (spinnerMonth != null) {
            ArrayAdapter<String> spinnerMonthAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
            for (int i = 0; i < 12; ++i) {
                spinnerMonthAdapter.add(String.format(getString(R.string.month_format), i + 1));
            }
            spinnerMonth.setAdapter(spinnerMonthAdapter);
            // Month positions are zero-based, matching Calendar.MONTH, so position and monthPos
            // can be set straight into the calendar.
            spinnerMonth.setSelection(todayMonth);
            monthPos = todayMonth;

            spinnerMonth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                    // Picking a month works like picking a year: whole-month view, with the week
                    // spinner reset to position 0.
                    if (monthPos == position)
                        return;
                    monthPos = position;
                    int curYear = yearList.get(yearPos);

                    Calendar curCalendar = Calendar.getInstance();
                    curCalendar.set(Calendar.YEAR, curYear);
                    curCalendar.set(Calendar.MONTH, monthPos);
                    curCalendar.set(Calendar.DAY_OF_MONTH, 1);

                    statisticPeriod = StatisticPeriod.STATISTIC_MONTH;
                    weekPos = 0;
                    if (spinnerWeek != null)
                        spinnerWeek.setSelection(weekPos);
                    refreshChart(curCalendar);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }

        if (spinnerWeek != null) {
            ArrayAdapter<String> spinnerWeekAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);

            // Position 0 means the whole month, so positions 1 to monthWeeks match WEEK_OF_MONTH
            // values.
            spinnerWeekAdapter.add(getString(R.string.whole_month));
            for (int i = 1; i <= monthWeeks; ++i) {
                spinnerWeekAdapter.add(String.format(getString(R.string.the_nth_month), i));
            }
            spinnerWeekAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerWeek.setAdapter(spinnerWeekAdapter);
            // Pre-selects today's week, with position 1 as the fallback when the week number
            // exceeds the count.
            weekPos = (todayWeek <= monthWeeks) ? todayWeek : 1;
            spinnerWeek.setSelection(weekPos);

            spinnerWeek.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                    if (weekPos == position)
                        return;
                    weekPos = position;
                    int curYear = yearList.get(yearPos);

                    Calendar curCalendar = Calendar.getInstance();
                    curCalendar.set(Calendar.YEAR, curYear);
                    curCalendar.set(Calendar.MONTH, monthPos);
                    // Position 0 shows the whole selected month; any other position shows that
                    // week of the month.
                    if (weekPos == 0) {
                        statisticPeriod = StatisticPeriod.STATISTIC_MONTH;
                        curCalendar.set(Calendar.DAY_OF_MONTH, 1);
                    } else {
                        statisticPeriod = StatisticPeriod.STATISTIC_WEEK;
                        // Only the week is set, so today's weekday is kept, and buildEntries then
                        // steps back to that week's Sunday.
                        curCalendar.set(Calendar.WEEK_OF_MONTH, weekPos);
                    }

                    refreshChart(curCalendar);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }
    }

    /**
     * Redraws the chart for the given date under the current statisticPeriod. Both y-axes are
     * fixed from 0 to 100 so that every week and month is drawn on the same percentage scale.
     */
    private void refreshChart(Calendar calendar) {

        LineChart chartPage = (LineChart)rootView.findViewById(R.id.chart_line);
        if (chartPage != null) {
            LineData lineData = buildChartData(calendar);
            lineData.setValueFormatter(new PercentFormatter());
            // The old data is cleared before the new data is set.
            chartPage.clear();
            chartPage.setData(lineData);
            chartPage.setDescription(getResources().getString(R.string.record_study_percentage));
            YAxis leftAxis = chartPage.getAxisLeft();
            if (leftAxis != null) {
                leftAxis.setAxisMinValue(0.0f);
                leftAxis.setAxisMaxValue(100.0f);
            }
            YAxis rightAxis = chartPage.getAxisRight();
            if (rightAxis != null) {
                rightAxis.setAxisMinValue(0.0f);
                rightAxis.setAxisMaxValue(100.0f);
            }

            // Forces a redraw with the new data.
            chartPage.invalidate();
        }
    }

    /**
     * Stores the book identity in the fragment's arguments, which onCreateView reads back under
     * the same keys; arguments are kept when the system re-creates the fragment.
     */
    public static VocRecordFragment newInstance(String bookId, String deliveryId, String bookName, int bookTypeNo) {
        Bundle args = new Bundle();
        args.putString("BookID", bookId);
        args.putString("DeliveryID", deliveryId);
        args.putString("BookName", bookName);
        args.putInt("BookTypeNo", bookTypeNo);

        VocRecordFragment instance = new VocRecordFragment();
        instance.setArguments(args);

        return instance;
    }

    /**
     * Called by DataSyncTask after a successful sync. It stores the returned counts and the three
     * percentage strings in the MemberTag preferences, then shows a dialog that only has to be
     * dismissed.
     */
    @Override
    public void onSyncSuccess(String syncTime, int myMebooks, int myFinishedBooks, int myWords, int myFinishedWords, String geptPercentages, String ceecPercentages, String toeicPercentages) {
        SharedPreferences pref =
                getActivity().getSharedPreferences("MemberTag", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // A null time, or one of 8 characters or fewer, leaves the previous sync time in place for
        // the next upload.
        if (syncTime != null && syncTime.length() > 8) {
            VocRecordFragment.this.syncTime = syncTime;
            editor.putString("SyncTime", syncTime);
        }
        editor.putInt("SyncMyMebooks", myMebooks);
        editor.putInt("SyncMyFinishedBooks", myFinishedBooks);
        editor.putInt("SyncMyWords", myWords);
        editor.putInt("SyncMyFinishedWords", myFinishedWords);
        editor.putString("SyncGeptPercentages", geptPercentages);
        editor.putString("SyncCeecPercentages", ceecPercentages);
        editor.putString("SyncToeicPercentages", toeicPercentages);
        // apply writes the preferences in the background without blocking the UI thread.
        editor.apply();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.msg_data_sync_succeed);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Does nothing unless the user is logged in and both uid and password are stored; otherwise it
     * asks before syncing.
     */
    private void showSyncConfirm()
    {
        if (!loggedIn || uid == null || password == null ) {
            return;

        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.msg_confirm_sync_study_resords);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.not_now,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setPositiveButton(R.string.sync_now,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // The vocabulary payload is built from the stored sync time.
                        String vocabularyJson = ProgressReport.vocabularyJson(VocRecordFragment.this.syncTime);
                        // An empty payload is sent as null, and the same rule applies to book
                        // progress below.
                        if (vocabularyJson != null && vocabularyJson.length() == 0)
                            vocabularyJson = null;
                        String bookProgressJson = ProgressReport.bookProgressJson(getActivity());
                        if (bookProgressJson != null && bookProgressJson.length() == 0)
                            bookProgressJson = null;

                        // The sync URL is formatted from a pattern resource and a domain-name
                        // resource.
                        String url = String.format(Locale.getDefault(),
                                getString(R.string.url_new_data_sync),
                                getString(R.string.renberio_domain_name));
                        // The fragment passes itself as the callback, so a successful sync ends in
                        // onSyncSuccess.
                        DataSyncTask dataSyncTask = new DataSyncTask(getActivity(), VocRecordFragment.this.uid, VocRecordFragment.this.password, VocRecordFragment.this.syncTime,
                                VocRecordFragment.this);
                        dataSyncTask.execute(url, vocabularyJson, bookProgressJson);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Reads login state and the book arguments, counts words and quizzes, fills the summary views,
     * then sets up the spinners, the chart and the two buttons. The word count must be done before
     * the chart is drawn, because buildEntries divides by totalWords.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_voc_record, container, false);
        this.rootView = rootView;
        SharedPreferences pref = getActivity().getSharedPreferences("MemberTag", Context.MODE_PRIVATE);
        // The login fields are read here, before the sync button's visibility is set from
        // loggedIn.
        uid = pref.getString("UidKey", null);
        password = pref.getString("PasswordKey", null);
        syncTime = pref.getString("SyncTime", null);
        loggedIn = pref.getBoolean("IsLoggedIn", false);

        Bundle bbb = getArguments();
        if (null != bbb){
            bookId = bbb.getString("BookID", null);
            deliveryId = bbb.getString("DeliveryID", null);
            bookName = bbb.getString("BookName", null);
            bookTypeNo = bbb.getInt("BookTypeNo");
        }

        // The quiz database file name is the delivery id plus a fixed suffix, kept in a folder
        // named after the book id in app storage.
        String quizDbName = String.format("%s-02-01.sqlite", deliveryId);
        String quizDbPath = String.format("%s/%s/%s", StorageHelper.getStoragePath(getActivity()), bookId, quizDbName);
        int quizTotal = 0;
        int quizAnswers = 0;
        // When the file is missing, both quiz counts stay 0 and both quiz sections are hidden.
        if (FileUtils.fileExists(quizDbPath)) {
            PathDbHelper pathDb = new PathDbHelper(getActivity(), quizDbName, bookId);
            pathDb.openDatabase();
            if (pathDb.isOpen()) {
                SQLiteDatabase db = pathDb.getDatabase();
                Cursor allquiz = null;
                try {
                    // Each sequence row with a qid counts as one quiz. Rows naming one of the four
                    // listening or reading integrated or independent tables also count toward
                    // quizAnswers.
                    allquiz = db.rawQuery("SELECT [table] from sequence WHERE [qid] IS NOT NULL", null);
                    if (allquiz.moveToFirst()) {
                        do {
                            String table = allquiz.getString(0);
                            if (table != null) {
                                ++quizTotal;
                                if (table.compareToIgnoreCase("listening_integrated") == 0 || table.compareToIgnoreCase("reading_integrated") == 0
                                        || table.compareToIgnoreCase("listening_independent") == 0 || table.compareToIgnoreCase("reading_independent") == 0)
                                    ++quizAnswers;
                            }
                        } while (allquiz.moveToNext());
                    }
                } catch (Exception e) {
                    // A query failure keeps whatever counts were reached; the finally block closes
                    // the cursor in every case.
                    e.printStackTrace();
                } finally {
                    if (allquiz != null) {
                        allquiz.close();
                    }
                }
            }
            // The helper is closed even when the database failed to open.
            pathDb.close();
        }

        CatalogManager manager = CatalogManager.getInstance();
        WordDatabase wordDatabase = WordDatabase.getInstance();

        ArrayList<String> catalog = manager.getNames();
        // A null catalog gives 0 words, which later makes buildEntries return null.
        totalWords = (catalog != null) ? catalog.size() : 0;
        doneWords = 0;
        familiarWords = 0;
        if (null != catalog && catalog.size() > 0 ) {
            String wordName;
            int frequency;

            for (Iterator<String> wordItr = catalog.iterator(); wordItr.hasNext(); ) {
                wordName = wordItr.next();
                frequency = wordDatabase.getFamiliarity(wordName);

                // a frequency of 7 counts as done; 1 to 7 counts as familiar
                if (7 == frequency)
                    ++doneWords;
                if (frequency > 0 && frequency <= 7)
                    ++familiarWords;
            }
        }


        TextView doneWordsView = (TextView)rootView.findViewById(R.id.tv_done_words);
        if (doneWordsView != null) {
            doneWordsView.setText(String.format("%d", doneWords));
        }

        TextView familiarWordsView = (TextView)rootView.findViewById(R.id.tv_familiar_words);
        if (familiarWordsView != null) {
            familiarWordsView.setText(String.format("%d", familiarWords));
        }

        TextView totalWordsView = (TextView)rootView.findViewById(R.id.tv_total_words);
        if (totalWordsView != null) {
            totalWordsView.setText(String.format("%d", totalWords));
        }

        // Both quiz sections depend on quizTotal, so a book with no quiz rows shows neither.
        RelativeLayout quizStatisticLayout = (RelativeLayout)rootView.findViewById(R.id.layout_quiz_statistic);
        if (quizStatisticLayout != null) {
            if (quizTotal == 0) {
                quizStatisticLayout.setVisibility(View.GONE);
            } else {
                quizStatisticLayout.setVisibility(View.VISIBLE);
                TextView quizValue = (TextView)quizStatisticLayout.findViewById(R.id.tv_quiz_total);
                if (quizValue != null)
                    quizValue.setText(String.valueOf(quizTotal));
            }
        }

        LinearLayout quizAnswerLayout = (LinearLayout)rootView.findViewById(R.id.layout_quiz_answer);
        if (quizAnswerLayout != null) {
            if (quizTotal == 0) {
                quizAnswerLayout.setVisibility(View.GONE);
            } else {
                quizAnswerLayout.setVisibility(View.VISIBLE);

                // The quiz name variable is reused for the quiz history database, which is named
                // after the book id.
                quizDbName = String.format("%s-quizhistory.sqlite", bookId);
                QuizHistoryDao quizHistoryDao = new QuizHistoryDao(getActivity(), quizDbName);
                quizHistoryDao.open();
                // Wrong answers are derived as total minus correct, e.g. 20 answered and 15
                // correct shows 5 wrong.
                int total = quizHistoryDao.countAll();
                int correct = quizHistoryDao.countCorrect();
                quizHistoryDao.close2();

                TextView quizValue = (TextView)quizAnswerLayout.findViewById(R.id.tv_quiz_answer_count);
                if (quizValue != null)
                    quizValue.setText(String.valueOf(quizAnswers));
                quizValue = (TextView)quizAnswerLayout.findViewById(R.id.tv_quiz_correct_count);
                if (quizValue != null)
                    quizValue.setText(String.valueOf(correct));
                quizValue = (TextView)quizAnswerLayout.findViewById(R.id.tv_quiz_wrong_count);
                if (quizValue != null)
                    quizValue.setText(String.valueOf(total - correct));
            }
        }


        // Spinners and chart both start from the current date, so the first chart is the current
        // week.
        Calendar calendar = Calendar.getInstance();
        setupSpinners(calendar);
        refreshChart(calendar);

        ImageButton btnVocAnalyze = (ImageButton)rootView.findViewById(R.id.btn_voc_analyze);
        if (btnVocAnalyze != null) {
            btnVocAnalyze.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Opens the statistics screen for the same book, with two extra flags.
                    Intent intent = new Intent(getActivity(), StatisticsActivity.class);
                    Bundle args = new Bundle();
                    args.putString("BookID", bookId);
                    args.putString("DeliveryID", deliveryId);
                    args.putString("BookName", bookName);
                    args.putInt("BookTypeNo", bookTypeNo);
                    args.putBoolean("FromBookshelf", false);
                    args.putBoolean("HideWordListButton", true);

                    intent.putExtras(args);
                    startActivity(intent);
                }
            });
        }

        ImageButton btnVocSync = (ImageButton)rootView.findViewById(R.id.btn_voc_sync);
        if (btnVocSync != null) {
            // Hidden when logged out; showSyncConfirm checks the login state again before doing
            // anything.
            btnVocSync.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
            btnVocSync.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSyncConfirm();
                }
            });
        }

        return rootView;
    }
}
