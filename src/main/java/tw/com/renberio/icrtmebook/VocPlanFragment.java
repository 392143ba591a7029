/*
 * Plans daily vocabulary study for one book: it works out how many new words to learn today and
 * which learned words are due for review. It also builds a day-by-day table of word counts per
 * review stage, which other screens show or use. Plan settings and today's picked words are stored
 * in SharedPreferences under keys prefixed with the book ID, so each book keeps its own plan.
 * onCreateView loads the saved plan and wires the buttons. onResume recounts words, rebuilds or
 * keeps the schedule, picks and saves today's new words, and refreshes the status views. The plan
 * dialog edits temp copies of the settings and writes them back only when OK is pressed; review
 * gaps double per stage, so the planners add 63 review days after the last learning day.
 */
package tw.com.renberio.icrtmebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralvotra.icrt.test1.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import tw.com.renberio.mebookv3.CatalogManager;
import tw.com.renberio.mebookv3.DataRecord;
import tw.com.renberio.mebookv3.WordDatabase;

public class VocPlanFragment extends Fragment
{
    /**
     * PLAN_WORDS_PERDAY fixes a daily count taken from wordsPerDayOptions; PLAN_DUE_DAY derives
     * the daily count from a target number of days. Stored as 1 and 2 under the PlayTypeKey
     * preference.
     */
    private enum PlanType {PLAN_WORDS_PERDAY, PLAN_DUE_DAY};

    /**
     * Prefix of every preference key, so each book's plan, dates and word set are stored apart
     * from other books.
     */
    private String bookId = null;
    private String bookName = null;

	/**
	 * Request code for the settings screen; its result keeps the current schedule on the next
	 * onResume.
	 */
	private final static int RETURN_RESULT_REQUEST_CODE = 1001;
	/**
	 * Request code for the practice screen; a RESULT_FIRST_USER result from it makes the next
	 * onResume rebuild the schedule.
	 */
	private final static int REQUEST_CODE_PRACTICE = 1003;
	
	/**
	 * Looked up again by updateExtraButton and updateStatusViews, so it must be set before
	 * onResume runs.
	 */
	private View rootView = null;
	
	/**
	 * Target plan length in days, counted from the date saved under DateOfSetDueDays;
	 * getDaysSinceDueSet gives the part already used up.
	 */
	private int dueDays;

	/**
	 * Active plan: one row per day starting today. Columns 0..6 hold how many words reach each
	 * review stage that day, and column 7 holds the day's new-word quota. Null means no plan could
	 * be built; the recite, study, practice and add buttons then do nothing but show a message or
	 * return.
	 */
	private int[][] schedule = null;
	/**
	 * Preview built inside the plan dialog; only shown through the dialog's schedule button and
	 * never copied into schedule.
	 */
	private int[][] tempSchedule = null;

	/**
	 * Working copies edited by the plan dialog; copied to the saved fields only when OK is
	 * pressed.
	 */
	private PlanType tempPlanType;
	private int tempWordsPerDayIndex;
	private int tempDueDays;
	
	// 這幾個變數會存進SharedPreferences
	private PlanType savedPlanType = PlanType.PLAN_WORDS_PERDAY;
	// 下面的陣列必須與res/values/strings.xml裡面的陣列：recite_words_perday一樣
	private int[] wordsPerDayOptions = {5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 100};
	/**
	 * Index into wordsPerDayOptions; the default 3 selects 20 words per day.
	 */
	private int savedWordsPerDayIndex = 3;
	
	/**
	 * Read from the PlannedAlready preference in onResume; while false, onResume opens the plan
	 * dialog by itself, and the dialog shows its first-time text.
	 */
	private boolean plannedAlready = false;
	
	/**
	 * Non-null while the plan dialog is open, which stops onResume from opening a second one.
	 */
	private AlertDialog planDialog = null;
	
	/**
	 * Today's chosen new words, saved joined by ';' under NewWordsSet together with the date under
	 * DateOfFindNewWords; null means none are picked yet for today.
	 */
	private String[] newWordsSet = null;
	/**
	 * Words added today with the add-extra button. Added on top of the day-0 quota when tables are
	 * built without reChk, and reset whenever the saved date is not today.
	 */
	private int todayExtraNewWords = 0;
	
	// 第一次onResume()時沿用onCreateView()已經統計過的字數
	private boolean firstResume = true;
	/**
	 * Set only when onCreateView counted word status to derive a default dueDays, so the first
	 * onResume can reuse those counts instead of scanning the catalog again.
	 */
	private boolean initStatsPending = false;
	/**
	 * Hold countWordStatus()[0] and [1] in that order, which is the order onResume reads them
	 * back.
	 */
	private int cachedFamiliarWords = 0;
	private int cachedLearnedWords = 0;
	// 從其他畫面回來時，onResume()沿用原本的排程
	private boolean returnedFromPractice = false;
	
	/**
	 * Creates the fragment with the book ID and name stored as arguments under BookID and
	 * BookName, which onCreateView reads back.
	 */
	public static VocPlanFragment newInstance(String bookId, String bookName)
	{
		VocPlanFragment fragment = new VocPlanFragment();
		
		Bundle bundle = new Bundle();
        bundle.putString("BookID", bookId);
        bundle.putString("BookName", bookName);
        fragment.setArguments(bundle);

		return fragment;
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
    	rootView = inflater.inflate(R.layout.fragment_voc_plan, container, false);
    	
        // Arguments may be absent, leaving bookId and bookName null.
        Bundle sdata = getArguments();
        if( sdata != null )
        {
            bookId = sdata.getString("BookID", null);
            bookName = sdata.getString("BookName", null);
        }
        
        // Change the title of the book name
        TextView textBookName = (TextView) rootView.findViewById(R.id.textBookName);
        if( textBookName != null && bookName != null )
        	textBookName.setText(bookName);
        
        // All plan state lives in the PlanFragment preferences file, with keys prefixed by bookId.
        SharedPreferences sharedPref = getActivity().getSharedPreferences("PlanFragment", Context.MODE_PRIVATE);

        // A missing value or 1 means words-per-day; only 2 selects the due-day plan.
        int plantType = sharedPref.getInt(bookId+"PlayTypeKey", 1);
        if( plantType == 2 )
        	savedPlanType = PlanType.PLAN_DUE_DAY;
        else
        	savedPlanType = PlanType.PLAN_WORDS_PERDAY;
        
        // An out-of-range stored index falls back to 3, so wordsPerDayOptions is only indexed
        // inside its bounds.
        savedWordsPerDayIndex = sharedPref.getInt(bookId+"WordsPerDay", 3);
        if( savedWordsPerDayIndex < 0 || savedWordsPerDayIndex >= wordsPerDayOptions.length )
        	savedWordsPerDayIndex = 3;
        
        // -1 marks that no due-day target was ever saved; a default is then derived from the words
        // not yet learned.
        dueDays = sharedPref.getInt(bookId+"DueDaysKey", -1);
		if( -1 == dueDays )
		{
			int totalWords = getTotalWords();
			int[] numStatus = countWordStatus();
            cachedFamiliarWords = numStatus[0];
            cachedLearnedWords = numStatus[1];
            initStatsPending = true;
			
			// 代表還未設定dueDays，最少64天
			int avgDue = 20;
			// 新字數為零或是太少
			int newWordsToLearn = totalWords - cachedLearnedWords;
			// With 20 or fewer new words, one learning day is enough, giving 63 + 1 = 64 days.
			if( newWordsToLearn <= avgDue )
			{
				dueDays = 64;
			}
			else
			{
				// 用 avgDue(20)作為每日新字數估計所需的天數
				int v1 = newWordsToLearn / avgDue;
				if( (newWordsToLearn % avgDue) > 0 )
					v1++;
				
				// 必加63天 (1+2+4+8+16+32) 給複習
				dueDays = 63 + v1;				
			}
		}
        
        // Opens the active plan's table, or asks the user to reschedule when no plan exists.
        ImageButton btSchedule = (ImageButton)rootView.findViewById(R.id.plan_bt_schedule);
        if( btSchedule != null )
        {
	        btSchedule.setOnClickListener(new View.OnClickListener() 
	        {
				@Override
				public void onClick(View v) 
				{
					if( schedule == null )
						showMessageRes(R.string.plan_please_reschedule);
					else
						openSchedule(schedule);
				}
	        });
        }
        
        ImageButton btInfo = (ImageButton)rootView.findViewById(R.id.plan_bt_info);
        if( btInfo != null )
        {
        	btInfo.setOnClickListener(new View.OnClickListener() 
            {
				@Override
				public void onClick(View v) 
				{
					showIllustration();
				}
            });
        }
        
        // Opens the plan dialog only when there is something left to plan. numStatus[0] counts
        // stage-7 words and numStatus[1] counts words at any learned stage.
        ImageButton btCustom = (ImageButton)rootView.findViewById(R.id.plan_bt_custom);
        if( btCustom != null )
        {
        	btCustom.setOnClickListener(new View.OnClickListener() 
            {
				@Override
				public void onClick(View v) 
				{
					int totalWords = getTotalWords();
					int[] numStatus = countWordStatus();
					int doneWords = numStatus[0];
					int familiarWords = numStatus[1];
					if( doneWords >= totalWords )
					{
						showMessageRes(R.string.msg_plan_no_need_all_done);
						return;
					}
					
					if( familiarWords >= totalWords )
					{
						showMessageRes(R.string.msg_plan_no_need_no_new_words);
						return;
					}
					
				    showCustomPlanDialog(totalWords, doneWords, familiarWords);
				}
            });
        }
        
        ImageButton btSetting = (ImageButton)rootView.findViewById(R.id.plan_bt_setting);
        if( btSetting != null )
        {
        	btSetting.setOnClickListener(new View.OnClickListener() 
            {
				@Override
				public void onClick(View v) 
				{
					// The return from settings goes through onActivityResult with
					// RETURN_RESULT_REQUEST_CODE, which keeps the schedule.
					Intent intent = new Intent(getActivity(), VocSettingActivity.class);
			    	startActivityForResult(intent, RETURN_RESULT_REQUEST_CODE);
				}
            });
        }
        
        // Starts VocContentActivity in mode 1 with today's new and due words. It is started
        // without a result, so the next onResume rebuilds the schedule.
        ImageButton btRecite = (ImageButton)rootView.findViewById(R.id.plan_bt_recite);
        if( btRecite != null )
        {
	        btRecite.setOnClickListener(new View.OnClickListener() 
	        {
				@Override
				public void onClick(View v) 
				{
					if( schedule == null )
					{
						showMessageRes(R.string.msg_please_schedule_first_before_recite);
						return;
					}
					
					ArrayList<String> todayWords = getTodayWords();
					if( todayWords == null || todayWords.size() == 0 )
					{
						showMessageRes(R.string.msg_plan_today_no_word_to_recite);
						return;
					}
					
					Intent intent = new Intent(getActivity(), VocContentActivity.class);
		            Bundle bundle = new Bundle();
		            bundle.putString("UnitName", getActivity().getResources().getString(R.string.word_recite));
		            bundle.putInt("ContentMode", 1);
					bundle.putSerializable("WordArray", todayWords);
		            bundle.putInt("WordIndex", 0);
		            bundle.putString("BookID", bookId);
		            intent.putExtras(bundle);
		            startActivity(intent);						
				}
	        });
        }
        
        // Same flow as recite, but opens VocContentActivity in mode 0.
        ImageButton btStudy = (ImageButton)rootView.findViewById(R.id.plan_bt_study);
        if( btStudy != null )
        {
        	btStudy.setOnClickListener(new View.OnClickListener() 
	        {
				@Override
				public void onClick(View v) 
				{
					if( schedule == null )
					{
						showMessageRes(R.string.msg_please_schedule_first_before_study);
						return;
					}
					
					ArrayList<String> todayWords = getTodayWords();
					if( todayWords == null || todayWords.size() == 0 )
					{
						showMessageRes(R.string.msg_plan_today_no_word_to_study);
						return;
					}
					
					Intent intent = new Intent(getActivity(), VocContentActivity.class);
		            Bundle bundle = new Bundle();
		            bundle.putString("UnitName", getActivity().getResources().getString(R.string.word_study));
		            bundle.putInt("ContentMode", 0);
					bundle.putSerializable("WordArray", todayWords);
	                bundle.putInt("WordIndex", 0);
		            bundle.putString("BookID", bookId);
		            intent.putExtras(bundle);
		            startActivity(intent);						
				}
	        });
        }
        
        ImageButton btPractice = (ImageButton)rootView.findViewById(R.id.plan_bt_practice);
        if( btPractice != null )
        {
        	btPractice.setOnClickListener(new View.OnClickListener() 
	        {
				@Override
				public void onClick(View v) 
				{
					if( schedule == null )
					{
						showMessageRes(R.string.msg_please_schedule_first_before_practice);
						return;
					}
					
					ArrayList<String> todayWords = getTodayWords();
					if( todayWords == null || todayWords.size() == 0 )
					{
						showMessageRes(R.string.msg_plan_no_words_to_practice);
						return;
					}
					
					// 至少4題
					if( todayWords.size() < 4 )
					{
						// Fills up to four questions with random catalog words not already in the
						// list; for example, one word asks for three more. pickRandomWords returns
						// null when the catalog is too small, and then fewer than four are sent.
						int rangeWords = 4 - todayWords.size();
						ArrayList<String> outWords = pickRandomWords(rangeWords, todayWords);
						if( outWords != null && outWords.size() > 0 )
						{
							for( String word: outWords )
							{
								todayWords.add(word);
							}
						}
					}

					Intent intent = new Intent(getActivity(), VocPracticeActivity.class);
		            Bundle bundle = new Bundle();
		            
		            bundle.putInt("QuestionSet", 1);
					bundle.putSerializable("WordArray", todayWords);
		            bundle.putString("BookID", bookId);
		            intent.putExtras(bundle);
		            
		            // Started for a result, so onActivityResult can decide whether the schedule is
		            // kept.
		            startActivityForResult(intent, REQUEST_CODE_PRACTICE);
				}
	        });
        }
        
        ImageButton btAddWords = (ImageButton)rootView.findViewById(R.id.plan_bt_add_extra);
        if( btAddWords != null )
        {
        	btAddWords.setOnClickListener(new View.OnClickListener() 
            {
				@Override
				public void onClick(View v) 
				{
					// updateExtraButton enables this button only when a plan exists, and this
					// guard also returns when there is none.
					if( schedule == null )
						return;
					
					// 這裡是加背新單字，所以要從還沒背過的裡面挑
					String[] extraWords = pickExtraWords(5);
					// pickExtraWords(5) skips words already in newWordsSet, so extra picks do not
					// repeat today's set.
					if( extraWords != null && extraWords.length > 0 )
					{
						// 把新增的數量記錄下來
						todayExtraNewWords += extraWords.length;
						// 製作schedule與新單字表時會用到 todayExtraNewWords
						SharedPreferences sharedPref = getActivity().getSharedPreferences("PlanFragment", Context.MODE_PRIVATE);
						// Both apply() calls commit through this one editor; the second one also
						// writes the date and the enlarged word set.
						SharedPreferences.Editor edit = sharedPref.edit();
						edit.putInt(bookId+"TodayExtraNewWords", todayExtraNewWords);
						edit.apply();
						
						// 把新的單字附加在 newWordsSet 後面
				    	String[] adjNewWordsSet = new String[newWordsSet.length+extraWords.length];
				    	// Appends after the existing words, so the earlier picks keep their order.
				    	System.arraycopy(newWordsSet, 0, adjNewWordsSet, 0, newWordsSet.length);
				    	System.arraycopy(extraWords, 0, adjNewWordsSet, newWordsSet.length, extraWords.length);
				    	newWordsSet = adjNewWordsSet;
						
				    	String extraNewWordsSet = joinStrings(newWordsSet, ";");
				    	
				    	// 取得目前的時間
				    	String curDate = getToday();
				    	
						// 保存設定到SharedPreferences
				    	edit.putString(bookId+"DateOfFindNewWords", curDate);
				    	edit.putString(bookId+"NewWordsSet", extraNewWordsSet);
				    	edit.apply();	 // 非同步 -- Commit lots of changes at once -- use "apply"

				    	// 啟動背誦新單字
				    	ArrayList<String> todayWords = getTodayWords();
						// Opens recite mode right away with the enlarged set plus any due reviews.
						if( todayWords != null && todayWords.size() > 0 )
						{
							Intent intent = new Intent(getActivity(), VocContentActivity.class);
				            Bundle bundle = new Bundle();
				            bundle.putString("UnitName", getActivity().getResources().getString(R.string.word_recite));
				            bundle.putInt("ContentMode", 1);
							bundle.putSerializable("WordArray", todayWords);
				            bundle.putInt("WordIndex", 0);
				            bundle.putString("BookID", bookId);
				            intent.putExtras(bundle);
				            startActivity(intent);
						}
					}
				}
            });
        }
        
        return rootView;
    }
    /* done onCreateView() */

    @Override
	public void onResume()
	{
		super.onResume();
		
    	// 當背完單字或是查單字本後回來，就會重新執行這個程式
    	int totalWords = getTotalWords();
		int[] numStatus;
		// On the very first resume after onCreateView derived a default dueDays, the counts it
		// gathered are reused. Every later resume recounts, because words may have been learned on
		// other screens.
		if( firstResume && initStatsPending )
		{
			numStatus = new int[2];
			numStatus[0] = cachedFamiliarWords;
			numStatus[1] = cachedLearnedWords;
		}
		else
		{
			numStatus = countWordStatus();
		}
        
		firstResume = false;
		
    	String curDate = getToday();
    	
    	SharedPreferences sharedPref = getActivity().getSharedPreferences("PlanFragment", Context.MODE_PRIVATE) ;
    	
    	// 首先看此book今天是否已經安排好單字了
		int todayNewWords = 0;
		
    	// Today's saved set is reused only when the stored string equals today's yyyyMMdd string;
    	// any other day starts a fresh set.
    	String renberioDate = sharedPref.getString(bookId+"DateOfFindNewWords", null);
    	if( renberioDate == null || renberioDate.compareTo(curDate) != 0 )
    	{
    		// 沒有今天的記錄
    		newWordsSet = null;
    		// 初始化todayExtraNewWords
    		todayExtraNewWords = 0;
    	}
    	else
    	{
        	// 今天已有單字安排
    		todayNewWords = 0;
        	String adjNewWordsSetStr = sharedPref.getString(bookId+"NewWordsSet", null); 
        	// An empty stored set is treated like no set, so a new one is picked further down.
        	if( adjNewWordsSetStr == null || adjNewWordsSetStr.length()<=0 )
        	{
        		// 存的單字是空的
        		newWordsSet = null;
        		// 初始化todayExtraNewWords
        		todayExtraNewWords = 0;
        	}
        	else
        	{
        		// restore今日的新單字
        		newWordsSet = adjNewWordsSetStr.split(";");
        		// 把今天加背了多少抽回來
        		todayExtraNewWords = sharedPref.getInt(bookId+"TodayExtraNewWords", 0);
        	}
    	}
    	
    	// 從其他畫面回來時沿用原本的排程，只重新計算今日新字數
    	if( returnedFromPractice )
    	{
    		// Coming back from practice, settings or the schedule view keeps the existing table
    		// and only recomputes today's new-word count. The flag is cleared so that the next
    		// plain resume rebuilds.
    		returnedFromPractice = false;
    		
    		// Words-per-day: today's count is the daily option plus extra words, capped by the
    		// remaining new words; for example, option 20, extra 5 and 12 words left gives 12.
    		if( PlanType.PLAN_DUE_DAY != savedPlanType )
			{
				// 自訂每日新字的話，只需要考慮剩多少新字
				int v1 = totalWords - numStatus[1];
				todayNewWords = v1;
				if( v1 > 0 )
				{
					// 每日新字數加上今日加背的字數
					if( v1 >= wordsPerDayOptions[savedWordsPerDayIndex] + todayExtraNewWords )
						todayNewWords = wordsPerDayOptions[savedWordsPerDayIndex] + todayExtraNewWords;
				}
				else
				{
					todayNewWords = 0;
				}
			}
			else
			{
				// 剩餘的新字數
				int v1 = totalWords - numStatus[1];
				// Due-day: same rate calculation as the rebuild branch below, but the table is
				// left as it is.
				if( v1 <= 0 )
				{
					todayNewWords = 0;
				}
				else
				{
					// 距離預定完成日還剩的天數
					int remainDays = dueDays - getDaysSinceDueSet();

					if( remainDays < 64 ) 
					{
						// 時間不夠，今日不排新字
						todayNewWords = 0;
					}
					else
					{
						// 扣掉最後63天的複習天數
						int learnDays = remainDays - 63;
						
						// 今日新字中已經背過的也算進來
						int v3 = countLearnedToday() + v1;
						
						todayNewWords = v3 / learnDays;
						if( (v3 % learnDays) > 0 )
							todayNewWords++;
						
						// 最少也要背5個字
						todayNewWords = (todayNewWords<5)?5:todayNewWords;
						
						if( v1 < todayNewWords )
							todayNewWords = v1;
					}
				}
			}
    	}
    	else if( PlanType.PLAN_DUE_DAY != savedPlanType )
		{
			// 自訂每日新字數量
			schedule = buildSchedule(wordsPerDayOptions[savedWordsPerDayIndex], totalWords, numStatus[1], 
					false);
			
			// 當日需背新單字的數量是看由每日字數
			todayNewWords = totalWords - numStatus[1];
			// Remaining new words, capped at the option plus extra words; zero or fewer remaining
			// gives 0. buildSchedule above ran with reChk false, so its day 0 also includes the
			// extra words.
			if( todayNewWords > 0 )
			{
				// 每日新字數加上今日加背的字數
				if( todayNewWords >= wordsPerDayOptions[savedWordsPerDayIndex] + todayExtraNewWords )
					todayNewWords = wordsPerDayOptions[savedWordsPerDayIndex] + todayExtraNewWords;
			}
			else
			{
				todayNewWords = 0;
			}
		}
		else
		{
			// 自訂幾天要背完單字
			schedule = null;
			
			// 看剩餘多少單字
			int v1 = totalWords - numStatus[1];
			// With no new words left, a 63-day table of reviews is built and today's new count is
			// 0.
			if( v1 <= 0 )
			{
				schedule = buildScheduleTable(63, 20, false);

				todayNewWords = 0;
			}
			else
			{
				// 距離預定完成日還剩的天數
				int remainDays = dueDays - getDaysSinceDueSet();

				// 至少要留63天複習再加1天背新字
				if( remainDays >= 64 ) 
				{
					// 扣掉最後63天的複習天數
					int learnDays = remainDays - 63;
					
					// 今日新字中已經背過的也算進來
					int v3 = countLearnedToday() + v1;
										
					// Ceiling of words per learning day. Example: dueDays 83 set 5 days ago gives
					// remainDays 78 and learnDays 15; with 400 words left and none learned today,
					// 400 / 15 = 26 remainder 10, so 27 per day.
					todayNewWords = v3 / learnDays;
					if( (v3 % learnDays) > 0 )
						todayNewWords++;
					
					// 最少也要背5個字
					todayNewWords = (todayNewWords<5)?5:todayNewWords;
					
					// 按每日字數排完所需的天數
					int extraDays = v3 / todayNewWords;
					// extraDays is the ceiling of v3 / todayNewWords: 400 / 27 = 14 remainder 22
					// gives 15 learning days and a 78-day table. Raising a small rate to the
					// minimum of 5 can make the table shorter than remainDays.
					int rdays = v3 % todayNewWords;
					if( rdays > 0 )
						extraDays++;
					
					int newDueDays = 63 + extraDays;
					schedule = buildScheduleTable(newDueDays, todayNewWords, 
							false);

					// The table keeps the full rate, but today's shown count cannot exceed the
					// words actually left.
					if( v1 < todayNewWords )
						todayNewWords = v1;
				}
				else
				{
					// 時間不夠，再也不排
					schedule = null;
					
					// Fewer than 64 days remain, so no plan fits; the status views then ask for a
					// reschedule.
					todayNewWords = 0;
				}
			}
			
		}
		
		// 今日還沒找過新單字的話，找出來存起來
		if( newWordsSet == null )
		{
	    	// Picks and saves today's set once per day. The extra counter is reset to 0 on each
	    	// such pass, even when no words were found.
	    	SharedPreferences.Editor editor = sharedPref.edit();		
	    	
	    	String strTodayNewWords = null;
	    	//把找到的新單字用;隔開放進SharedPref裡面
			if( todayNewWords > 0 )
			{
		    	// joinNewWords walks the catalog in order, so it picks the first words that are
		    	// still unlearned.
		    	strTodayNewWords = joinNewWords(todayNewWords, ";");	    	
		    	if( strTodayNewWords != null && strTodayNewWords.length() > 0 )
		    	{
		    		newWordsSet = strTodayNewWords.split(";");
		    		// 保存設定到SharedPreferences
		    		editor.putString(bookId+"DateOfFindNewWords", curDate);
		    		editor.putString(bookId+"NewWordsSet", strTodayNewWords);
		    		editor.apply();
		    	}
			}
			
			editor.putInt(bookId+"TodayExtraNewWords", 0);
			editor.apply();
		}
		
		updateExtraButton(totalWords, numStatus[1]);
		updateStatusViews(totalWords, numStatus[0], todayNewWords);
		
	    // The plan dialog opens by itself until a plan has been confirmed once for this book, but
	    // only when a schedule exists and no dialog is already showing.
	    plannedAlready = sharedPref.getBoolean(bookId+"PlannedAlready", false);
		if( !plannedAlready && schedule != null )
		{
			if( planDialog == null )
				showCustomPlanDialog(totalWords, numStatus[0], numStatus[1]);
		}
	}
	/* done onResume() */

	// 在 reminder 天內背完剩下的新字，每天需要背幾個新字 (最後63天留給複習)
	private int calcWordsPerDay(int reminder, int totalWords, int doneWords) 
	{
		// Ceiling of remaining words over learning days, where learning days are reminder minus
		// 63. For example, reminder 100 with 400 words left gives 400 / 37 = 10 remainder 30, so
		// 11. Returns the smallest option (5) when there is no learning day or no word left.
		int result = wordsPerDayOptions[0];
		
		// 最後63天一定要留來複習，所以先扣掉
		if( (reminder-63) <= 0 )
			return result;
		
		// 沒有剩餘單字，也不算
		int remainWords = totalWords - doneWords;
		if( remainWords <= 0 )
			return result;

		result = remainWords / (reminder-63);
		if( (remainWords % (reminder-63)) > 0 )
			result++;
		
		return result;
	}
	
	// 從最後一天往前找，回傳最後一個還有字要背的日子，找不到回傳-1
	private int findLastEmptyDay(int[][] schedTab) 
	{
		// Scans backward over all 8 columns and returns the index of the last row with any
		// positive count; a table of zeros gives -1. Callers add 1 to show a day number, so -1
		// shows as 0.
		if( schedTab == null )
			return -1;
		
		int maxDay = schedTab.length;
		int maxColumn = schedTab[0].length;
		
		for( int day=maxDay-1; day>=0; day-- )
		{
			boolean bEmpty = true;
			for( int dme=0; dme<maxColumn; dme++ )
			{
				if( schedTab[day][dme] > 0 )
				{
					bEmpty = false;
					break;
				}
			}
			
			if( bEmpty )
				continue;
			
			// just first not empty day from the last
			return day;
		}
		
		return -1;
	}
	/* done findLastEmptyDay() */

	// print the new words joined by the given delim list.
	// Note: only go through the words from the first one.
	private String joinNewWords(int outputWords, String delim)
	{
		// Zero returns null. Otherwise it returns up to outputWords unlearned catalog words (no
		// record or type 0), or an empty string when none qualify.
		if( outputWords == 0 ) 
			return null;
		
		StringBuilder sb = new StringBuilder("");
		
		int ti = 0;
		CatalogManager catMgr = CatalogManager.getInstance();
		ArrayList<String> catWords = catMgr.getNames();
		if( catWords != null && catWords.size() > 0 )
		{
			// 有單字才找，找新單字：DataRecord是null或type是0，都一樣
			WordDatabase wordDb = WordDatabase.getInstance();
			for( String word : catWords )
			{
				DataRecord record = wordDb.getWord(word);
				if( record == null || 0 == record.type )
				{
					if( ti > 0 )
						sb.append(delim);
					
					sb.append(word);
					
					// The pre-increment stops exactly at outputWords: for 3, words are added at ti
					// 0, 1 and 2, and then the loop breaks.
					if( (++ti) == outputWords )
						break;
				}
			}
		}
		
		return sb.toString();
	}
	/* done joinNewWords() */
	
	private String joinStrings(String[] inputWords, String delim)
	{
		// Null for null or empty input; otherwise the reverse of the split(";") used on
		// NewWordsSet.
		if( inputWords == null || inputWords.length == 0 )
			return null;
		
		StringBuilder sb = new StringBuilder("");
		int ti = 0;
		for( String word : inputWords )
		{
			if( ti > 0 )
				sb.append(delim);
			
			sb.append(word);
			ti++;
		}

		return sb.toString();
	}

	private ArrayList<String> getTodayWords() 
	{

    	// Builds the list passed to recite, study and practice: today's still-unlearned new words
    	// first, then the due reviews. Callers check that schedule is non-null first, because
    	// schedule[0][0] is read when today's set is missing.
    	String curDate = getToday();
    	
		// 今天還沒找過新單字的話，依排程表第一天的新字數找出來
    	SharedPreferences sharedPref = getActivity().getSharedPreferences("PlanFragment", Context.MODE_PRIVATE) ;
    	String renberioDate = sharedPref.getString(bookId+"DateOfFindNewWords", null);
    	if( renberioDate == null || renberioDate.compareTo(curDate) != 0 )
    	{
            // Day 0, column 0 is today's new-word count in the active table.
            int todayNewWords = schedule[0][0];
    		if( todayNewWords > 0 )
    		{
    	    	String strTodayNewWords = joinNewWords(todayNewWords, ";");	    	
    	    	if( strTodayNewWords != null && strTodayNewWords.length() > 0 )
    	    	{
    	    		newWordsSet = strTodayNewWords.split(";");
    	    		// 保存設定到SharedPreferences
    	    		SharedPreferences.Editor editor = sharedPref.edit();
    	    		editor.putString(bookId+"DateOfFindNewWords", curDate);
    	    		editor.putString(bookId+"NewWordsSet", strTodayNewWords);
    	    		editor.apply();
    	    	}
    	    }
    	}
    	
    	ArrayList<String> todayWords = new ArrayList<String>();
    	
    	// 今日新單字中還沒背過的
    	if( newWordsSet != null )
    	{
			// Words from today's set that have moved past type 0 are dropped, so finished new
			// words leave the list.
			WordDatabase wordDb = WordDatabase.getInstance();
			for( String nWord: newWordsSet )
    		{
    			DataRecord record = wordDb.getWord(nWord);
    			if( record == null || 0 == record.type )
    			{
					todayWords.add(nWord);
    			}
    		}
    	}
    	
    	// 今日要複習的字數：排程表第一天字根1~6的總和
    	int todayPracWords = 0;
		// Columns 1..6 of day 0 give how many reviews are due today; column 0 is new words and
		// column 7 is the quota.
		if( schedule != null )
		{
			for( int d=1; d<=6; d++ )
				todayPracWords += schedule[0][d];
		}
		
		if( todayPracWords > 0 )
		{
	    	String currentDateStr = getToday();
	    	
	    	// rootPos starts at 1 and rises after each add, so the loop stops after exactly
	    	// todayPracWords words: for 3, it reaches 2, 3 and 4, breaking at 4.
	    	int rootPos = 1;
	    	WordDatabase wordDb = WordDatabase.getInstance();
	    	
			CatalogManager catMgr = CatalogManager.getInstance();
			ArrayList<String> catWords = catMgr.getNames();
			if( catWords != null && catWords.size() > 0 )
			{
		    	for( String word : catWords )
		    	{
					DataRecord record = wordDb.getWord(word);
					// Only stages 1..6 are reviewed; new words and words at 7 or above are
					// skipped.
					if( record == null || record.type == 0 || record.type >= 7 )
						continue;
					
					// 上次背誦的日期
					String lastTimeStr = record.value;
					
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
					long dayOffset;
					try 
					{
						Date lastDate = sdf.parse(lastTimeStr);
						Date currentDate = sdf.parse(currentDateStr);
						// The millisecond difference is divided down to whole days, with integer
						// division dropping any part day. A date that can't be parsed skips the
						// word.
						long diff = currentDate.getTime() - lastDate.getTime();
						// diff的單位為毫秒，轉換為天
						dayOffset = diff / (1000 * 60 * 60 * 24);						
					}
					catch(ParseException e1) 
					{
						continue;
					}
					
					// 至少要過了複習單位天數
					int unitDay = calcIntervalDays(record.type-1);
					if( (int)dayOffset >= unitDay )
					{
						// Review words are taken in catalog order until the count from the table
						// is reached.
						todayWords.add(word);
						if( (++rootPos) > todayPracWords )
							break;
					}
				}
			}
		}

		return todayWords;	
	}
	/* done getTodayWords() */
	
	private ArrayList<String> pickRandomWords(int needs, ArrayList<String> filterWords)
	{
		// Only 1 to 10 words can be requested; any other count returns null.
		ArrayList<String> randWords = null;
		if( needs <= 0 || needs > 10 )
			return randWords;
		
		CatalogManager catMgr = CatalogManager.getInstance();
		ArrayList<String> catWords = catMgr.getNames();
		if( catWords == null )
			return randWords;
		
		// Needs enough catalog words to cover both the filter list and the request; otherwise it
		// returns null without drawing.
		if( catWords.size() >= (needs + filterWords.size()) )
		{
			randWords = new ArrayList<String>();
			int totalWords = catWords.size();
			Random rand = new Random();
			int j = 0;
			while( j < needs )
			{
				// Draws uniformly with replacement and rejects case-insensitive repeats against
				// both lists, until needs distinct words are collected.
				int pickBy = rand.nextInt(totalWords);
				String word = catWords.get(pickBy);
				// make sure that there is no duplicate word being added
				boolean duplicate = false;
				if( filterWords != null && filterWords.size() > 0 )
				{
					for( String str : filterWords )
					{
						if( word.compareToIgnoreCase(str) == 0 )
						{
							duplicate = true;
							break;
						}
					}
				}
				
				if( !duplicate )
				{
					for( String str : randWords )
					{
						if( word.compareToIgnoreCase(str) == 0 )
						{
							duplicate = true;
							break;
						}
					}
				}
				
				if( duplicate )
					continue;
				
				randWords.add(word);
				j++;
			}
			
		}
		
		return randWords;
		
	}
	
	private boolean isNewWord(String word) 
	{
		// Case-insensitive membership test on today's set; false when no set exists.
		if( newWordsSet == null || newWordsSet.length == 0 )
			return false;
		
		for( String oneWord: newWordsSet )
		{
			if( oneWord.compareToIgnoreCase(word) == 0 )
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * 從資料表裡面找可以新背的字（沒學過、也不在今日新單字裡的字）
	 * @param newWordsNow 最多挑幾個字
	 * @return 挑出來的字，沒有單字表時回傳null
	 */
	private String[] pickExtraWords(int newWordsNow) 
	{
		CatalogManager catMgr = CatalogManager.getInstance();
		ArrayList<String> catWords = catMgr.getNames();
		
		if( catWords == null || catWords.size() == 0 )
			return null;
		
		ArrayList<String> oWords = new ArrayList<String>();
		WordDatabase wordDb = WordDatabase.getInstance();
		int adds = 0;
		for( String word : catWords )
		{
			DataRecord record = wordDb.getWord(word);
			// 新單字是第零階，或是不存在
			if( record != null && 0 != record.type )
				continue;
			
			// Words already in today's set are skipped, so extra picks add only new entries.
			if( isNewWord(word) )
				continue;
			
			oWords.add(word);
			
			// 計算增量
			adds++;
			
			// Stops at newWordsNow; fewer words come back when the catalog runs out, and an empty
			// array when none qualify.
			if( adds == newWordsNow )
				break;
		}
		
		String[] outWords = new String[oWords.size()];
		return oWords.toArray(outWords);
	}
	
	/**
	 * 依照每日新字數建立排程表，天數是排完剩下新字所需的天數再加63天複習
	 * @param wordsPerDay 每日新字數
	 * @param totalWords 單字總數
	 * @param familia 已經學過的字數
	 * @param reChk true代表重新規劃，不考慮今日加背與今日已背過的新字
	 */
	private int[][] buildSchedule(int wordsPerDay, int totalWords, int familia, boolean reChk)
	{
		// A zero rate or a zero total gives null; the non-zero rate also keeps the division below
		// from dividing by zero.
		if( wordsPerDay == 0 )
			return null;
		if( totalWords == 0 )
			return null;
		
		// 剩下要排的新字數
		int remainWords = totalWords - familia;
		// Outside replanning, words from today's set that were already learned are added back so
		// they still count in today's quota; buildScheduleTable subtracts them again from day 0.
		if( !reChk )
			remainWords += countLearnedToday();
		if( remainWords < 0 )
			remainWords = 0;
		
		// Example: 105 words at 20 per day gives 5 remainder 5, so 6 learning days and 69 days in
		// all.
		int days = remainWords / wordsPerDay;
		if( (remainWords % wordsPerDay) > 0 )
			days++;
		
		// 新字排完之後再留63天 (1+2+4+8+16+32) 給複習
		days += 63;
		// Plans longer than 1024 days are refused, which caps the table at 1024 rows.
		if( days > 1024 )
			return null;
		
		return buildScheduleTable(days, wordsPerDay, reChk);
	}
	
	/**
	 * 建立排程表：每一列是一天，欄0~6是各字根當天要背的字數，欄7是當天的新字額度
	 * @param reminder 排程天數
	 * @param diffNewWords 每日新字數
	 * @param reChk true代表重新規劃，不考慮今日加背與今日已背過的新字
	 */
	private int[][] buildScheduleTable(int reminder, int diffNewWords, boolean reChk)
	{
		String curDate = getToday();
		
		// 單字定義表
		CatalogManager catMgr = CatalogManager.getInstance();
		ArrayList<String> catWords = catMgr.getNames();
		if( catWords == null || catWords.size() == 0 )
			return null;

		if( reminder > 1024 )
			return null;
		
		// 今日新字額度加上今日加背的字數
		int toLearnWords = diffNewWords;
		// Day 0 gets the extra words on top of the normal quota, except when replanning.
		if( !reChk && todayExtraNewWords > 0 )
			toLearnWords = todayExtraNewWords + diffNewWords;
		
		// 扣掉今日新字中已經背過的
        int checkSoFar = 0;
        if( !reChk )
        	checkSoFar = countLearnedToday();
        // Words from today's set that are already learned come out of day 0's room: quota 20 plus
        // extra 5 with 8 learned leaves 17. If more were learned than the quota, day 0 takes none.
        int firstDayWords = (checkSoFar <= toLearnWords) ? (toLearnWords - checkSoFar) : 0;
		
		// Columns 0..6 are stage counts and column 7 is the quota, filled in after every word is
		// placed.
		int[][] schedTab = new int[reminder][8];
		
		// 用來建表的系統資料庫
		WordDatabase wordDb = WordDatabase.getInstance();
		for( String findWord: catWords )
		{
			DataRecord record = wordDb.getWordProgress(findWord);
			
			String lastTimeStr = null;
			int learnedType = 0;		// default to newest word
			
			if( record != null )
			{
				learnedType = record.type;
				// Stages outside 0..7 are treated as new; a word with no record is new and dated
				// today.
				if( learnedType < 0 || learnedType > 7 )
					learnedType = 0;
				
				lastTimeStr = record.value;
			}
			else
			{
				lastTimeStr = curDate;
			}
			
			if( learnedType == 0 )
			{
				// new word -- put it to the first available day
				for( int d=0; d<reminder; d++ )
				{
					// Each new word takes the first day with room, under firstDayWords on day 0 or
					// diffNewWords later. If no day has room, the word is left off the table.
					if( (d==0 && schedTab[0][0] < firstDayWords) || 
						(d>0 && schedTab[d][0] < diffNewWords) )
					{
						// Root 0
						schedTab[d][0]++;
						// Root 1
						d += 1;
						if( d < reminder )
							schedTab[d][1]++;
						// Root 2
						d += 2;
						if( d < reminder )
							schedTab[d][2]++;
						// Root 3
						d += 4;
						if( d < reminder )
							schedTab[d][3]++;
						// Root 4
						d += 8;
						if( d < reminder )
							schedTab[d][4]++;
						// Root 5
						d += 16;
						if( d < reminder )
							schedTab[d][5]++;
						// Root 6
						d += 32;
						if( d < reminder )
							schedTab[d][6]++;
						
						// d was moved forward, so the break is needed to end the search after one
						// placement.
						break;
					}
				}
				continue;
			}
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			int dayOffset;
			try 
			{
				Date lastDate = sdf.parse(lastTimeStr);
				Date currentDate = sdf.parse(curDate);
				long diff = currentDate.getTime() - lastDate.getTime();
				// 轉換為天
				dayOffset = (int) (diff / (1000 * 60 * 60 * 24));						
			}
			catch(ParseException e1) 
			{
				e1.printStackTrace();
				// A date that can't be parsed is treated as one day old.
				dayOffset = 1;
			}
			
			// 此字根的複習間隔
			int interval = calcIntervalDays(learnedType-1);
			int diffBy;
			if( dayOffset >= interval )
			{
				// 已經過了複習日，排在今天
				diffBy = 0;
			}
			else
			{
				diffBy = interval - dayOffset;
			}
			
			// diffBy 今天之後第幾天要複習這個字根
			if( diffBy < reminder && learnedType < 7 )
				schedTab[diffBy][learnedType]++;
			
			// 接著往後排下一個字根
			int rootDist = diffBy;
			// Later stages follow at growing gaps from that day: going on with the example, stage
			// 4 on day 3 + 8 = 11, stage 5 on 27, stage 6 on 59. Stage-7 words add nothing, since
			// their count is skipped and the loop starts past 6.
			int rootPos = learnedType;
			while( ++rootPos < 7 )
			{
				rootDist += calcIntervalDays(rootPos-1);
				// Once one stage falls beyond the table, every later one would too, so the loop
				// stops.
				if( rootDist >= reminder )
					break;

				schedTab[rootDist][rootPos]++;
			}
		}
		
	    // 每日新字額度
	    for( int d=0; d<reminder; d++ )
	    {
	    	// Column 7 on day 0 is the full quota including extra words, before today's learned
	    	// ones are subtracted; later days copy the count placed in column 0.
	    	if( d==0 )
	    		schedTab[0][7] = (!reChk ? todayExtraNewWords : 0) + diffNewWords;
	    	else
	    		schedTab[d][7] = schedTab[d][0];
	    }

		// 完成排程
		return schedTab;		
	}
	
	private int calcIntervalDays(int seed) 
	{
		// Returns 2^seed for seed of 0 or more and 0 for negative seeds: 0 gives 1, 1 gives 2, 5
		// gives 32. Callers pass stage minus 1, so stage 0 gives 0.
		if( seed < 0 )
			return 0;
		
		int nDays = 1;
		while( seed > 0 )
		{
			nDays *= 2;
			seed--;
		}
		
		return nDays;
	}

	private String getToday() 
	{
		// Eight-digit yyyyMMdd string; the string comparisons of saved dates and the
		// SimpleDateFormat parsing here both use this form.
		Calendar today = Calendar.getInstance();
		String curDate = String.format("%4d%02d%02d", today.get(Calendar.YEAR), (today.get(Calendar.MONTH)+1),
				today.get(Calendar.DAY_OF_MONTH));

		return curDate;
	}

	private void updateExtraButton(int totalWords, int familiarWords)
	{
		ImageButton btAddWords = (ImageButton)rootView.findViewById(R.id.plan_bt_add_extra);
		if( btAddWords == null )
			return;
		
		boolean enable = false;
		if( schedule != null )
		{
			int undefinedWords = 0;
			// Columns 0..6 of day 0 cover today's new words and all of today's reviews; the button
			// stays off without a plan.
			for( int d=0; d<=6; d++ )
				undefinedWords += schedule[0][d];
			
			// 今天沒有新字也沒有複習字，且至少還剩5個新字時，才容許加背
			if( undefinedWords == 0 )
			{
				if( (totalWords - familiarWords) >= 5 )
					enable = true;
			}
		}
		
		btAddWords.setEnabled(enable);
	}

	private void setStatusText(TextView textStatus, int totalWords, int numFamiliar, int todayNewWords)
	{
		if( textStatus == null )
			return;
		
		String statusStr;
		// Used for the dialog's due-day preview: all done, a per-day count, or review only.
		if( numFamiliar >= totalWords )
		{
			statusStr = getActivity().getString(R.string.msg_words_all_done);
		}
		else
		{
			if( todayNewWords > 0 )
			{
				statusStr = String.format(
					getActivity().getString(R.string.msg_need_recite_words_per_day), todayNewWords);
			}
			else
			{
				statusStr = getActivity().getString(R.string.msg_no_new_words_practice_only);
			}
		}
		
		textStatus.setText(statusStr);
	}
	
	private void setDueDayText(TextView textStatus, int totalWords, int numFamiliar, int todayNewWords, int lastLearnDay)
	{
		if( textStatus == null )
			return;
		
		String statusStr;
		// lastLearnDay is a 0-based row from findLastEmptyDay and is shown as a 1-based day.
		if( numFamiliar >= totalWords )
		{
			statusStr = getActivity().getString(R.string.msg_words_all_done);
		}
		else
		{
			// 預計可望在第X天完成背誦
			if( todayNewWords > 0 )
			{
				statusStr = String.format(getActivity().getString(R.string.msg_due_day), 
						lastLearnDay+1);
			}
			else
			{
				statusStr = String.format(getActivity().getString(R.string.msg_no_new_words_due_day), 
						lastLearnDay+1);
			}
		}
		
		textStatus.setText(statusStr);
	}
	
	private void showCustomPlanDialog(int totalWords, int numFamiliar, int familiarWords) 
	{
		// numFamiliar is the stage-7 count and familiarWords is the count of words at any learned
		// stage, because callers pass countWordStatus()[0] and [1] in that order.
		RelativeLayout layout = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.layout_plan_custom_setting, null);
		if( layout == null )
			return;

		// 第一次設定與之後的設定，提示文字不同
		TextView textInfo = (TextView) layout.findViewById(R.id.textview_info);
		if( textInfo != null )
			textInfo.setText(plannedAlready ? getActivity().getResources().getString(R.string.msg_plan_setting_other_time) : 
				getActivity().getResources().getString(R.string.msg_plan_setting_first_time));
		
		// show done words
		TextView textDoneWords = (TextView) layout.findViewById(R.id.tv_done_words);
		if( textDoneWords != null )
			textDoneWords.setText(String.format("%d", numFamiliar));
		
		// show familiar words
		TextView textFamiliarWords = (TextView) layout.findViewById(R.id.tv_familiar_words);
		if( textFamiliarWords != null )
			textFamiliarWords.setText(String.format("%d", familiarWords));
		
		// show total words
		TextView textTotalWords = (TextView) layout.findViewById(R.id.tv_total_words);
		if( textTotalWords != null )
			textTotalWords.setText(String.format("%d", totalWords));
		

		// Edits start from the saved settings; nothing is saved until OK.
		tempPlanType = savedPlanType;
		tempWordsPerDayIndex = savedWordsPerDayIndex;
		
		int daysSet = getDaysSinceDueSet();
		// The shown target is the days still left, never below the 64-day minimum: dueDays 83 set
		// 30 days ago gives 53, shown as 64.
		tempDueDays =  ((dueDays-daysSet)>=64)?(dueDays-daysSet):64;

		TextView textTips = (TextView) layout.findViewById(R.id.textview_custom_tip);
		if( textTips != null )
		{
			// With no active plan, no preview is built until the user changes a setting.
			if( schedule == null )
			{
				tempSchedule = null;
				textTips.setText(R.string.plan_please_reschedule);
			}
			else
			{
				if( PlanType.PLAN_WORDS_PERDAY == tempPlanType )
				{
					// The preview uses reChk true, so today's extra words and already-learned
					// words are left out.
					tempSchedule = buildSchedule(wordsPerDayOptions[tempWordsPerDayIndex], totalWords, familiarWords,
							true);
					if( tempSchedule != null )
					{
						int ld = findLastEmptyDay(tempSchedule);
						// 預計可望在第X天完成背誦
						setDueDayText(textTips, totalWords, numFamiliar, tempSchedule[0][0], ld);
					}
				}
				else
				{
					// Due-day preview: the rate comes from calcWordsPerDay, then the table length
					// is the ceiling of new words over that rate, plus 63.
					int wordsPerDay = calcWordsPerDay(tempDueDays, totalWords, familiarWords);
					
					int newWords = totalWords - familiarWords;
					// 無條件進位
					int reminder = newWords / wordsPerDay;
					if( (newWords % wordsPerDay) > 0 )
						reminder++;
					
					reminder += 63;
					
					tempSchedule = buildScheduleTable(reminder, wordsPerDay, true);
					if( tempSchedule != null )
					{
						// The larger of the first two days' new-word counts is shown as the
						// per-day figure.
						int lastMaxNewWords = tempSchedule[0][0];
						if( lastMaxNewWords < tempSchedule[1][0] )
							lastMaxNewWords = tempSchedule[1][0];
						
						setStatusText(textTips, totalWords, numFamiliar, lastMaxNewWords);
					}
				}
			}
		}

		Spinner spinner = (Spinner) layout.findViewById(R.id.spinner_words);
		// The count chooser applies only in words-per-day mode.
		spinner.setEnabled(PlanType.PLAN_WORDS_PERDAY == tempPlanType);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
			{
				// Selecting the current index again does nothing, so the setSelection call below
				// does not rebuild the preview.
				if( pos == tempWordsPerDayIndex )
					return;
				
				tempWordsPerDayIndex = pos;
				tempSchedule = buildSchedule(wordsPerDayOptions[tempWordsPerDayIndex], totalWords, familiarWords,
						true);
				
				if( tempSchedule != null )
				{
					int ld = findLastEmptyDay(tempSchedule);
					setDueDayText(textTips, totalWords, numFamiliar, tempSchedule[0][0], ld);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
		});
		
		// The spinner position is used directly as an index into wordsPerDayOptions.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
		        R.array.recite_words_perday, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
		spinner.setAdapter(adapter);
		spinner.setSelection(tempWordsPerDayIndex);

		final TextView dueDayInfo = (TextView) layout.findViewById(R.id.tv_due_day_info);
		if( dueDayInfo != null )
			dueDayInfo.setText(String.format(getActivity().getResources().getString(R.string.msg_plan_due_day_info), tempDueDays));

		final EditText inputDueDays = (EditText) layout.findViewById(R.id.edit_input_due_days);
		if( inputDueDays != null )
		{
			// The day field is only visible in due-day mode and starts empty.
			inputDueDays.setVisibility(PlanType.PLAN_DUE_DAY == tempPlanType ? View.VISIBLE : View.INVISIBLE);
			inputDueDays.setText("", TextView.BufferType.EDITABLE);
			inputDueDays.setOnEditorActionListener(new TextView.OnEditorActionListener() 
			{
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
				{
					// 按下 Enter 或 Done 時才處理
					if( ((event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode()) || actionId == EditorInfo.IME_ACTION_DONE)
							&& PlanType.PLAN_DUE_DAY == tempPlanType )
					{
						// Handles Enter or the Done action only in due-day mode; the input is
						// checked before tempDueDays changes.
						String dayStr = inputDueDays.getText().toString();
						if( dayStr == null || dayStr.length() == 0 )
						{
							showMessageRes(R.string.msg_plan_please_input_due_days);
							return true;
						}
						
						if( familiarWords >= totalWords )
						{
							// 沒有需要排的就不能排
							showMessageRes(R.string.msg_plan_forbid_input_due_days);
							return false;
						}
						
						// 至少要64天
						int newDays = Integer.parseInt(dayStr);
						// At least 63 review days plus one learning day.
						if( newDays < 64 )
						{
							showMessageRes(R.string.msg_plan_due_days_too_small);
							return true;
						}
						
						// Rejects targets so long that fewer than the smallest option (5) would be
						// learned per day; for example, 200 new words over 1000 days gives 200 /
						// 937 rounded up = 1.
						int dayRate = calcWordsPerDay(newDays, totalWords, familiarWords);
						if( dayRate < wordsPerDayOptions[0] )
						{
							// 每日新字數太少
							String tipStr = String.format(getActivity().getResources().getString(R.string.msg_plan_new_words_per_day_too_small), 
									wordsPerDayOptions[0]);
							
							showMessage(tipStr);
							return true;
						}
						
						tempDueDays = newDays;
						
						if( dueDayInfo != null )
							dueDayInfo.setText(String.format(getActivity().getResources().getString(R.string.msg_plan_due_day_info), tempDueDays));
						
						// The field is cleared after a value is accepted, and the label above now
						// shows it.
						inputDueDays.setText("", TextView.BufferType.EDITABLE);
						
						int newWords = totalWords - familiarWords;
						// 無條件進位
						int reminder = newWords / dayRate;
						// Table length is ceiling(new words / rate) + 63: 200 words at 6 per day
						// gives 34 + 63 = 97 days.
						if( (newWords % dayRate) > 0 )
							reminder++;
						
						reminder += 63;
						
						tempSchedule = buildScheduleTable(reminder, dayRate, true);
						if( tempSchedule != null )
						{
							setStatusText(textTips, totalWords, numFamiliar, dayRate);
						}
					}
					
					return false;
				}
			});
		}
		
		ImageButton radioSet1 = (ImageButton) layout.findViewById(R.id.radio_plan_type1);
		ImageButton radioSet2 = (ImageButton) layout.findViewById(R.id.radio_plan_type2);
		
		if( radioSet1 != null )
		{
			// choiceb marks the active type and choicea the other one; the click handlers swap
			// them the same way.
			if( PlanType.PLAN_WORDS_PERDAY == tempPlanType )
			{
				// 設定最新的狀態
				radioSet1.setBackgroundResource(R.drawable.choiceb);
				radioSet2.setBackgroundResource(R.drawable.choicea);
			}
			radioSet1.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					if( PlanType.PLAN_WORDS_PERDAY == tempPlanType )
						return;
					
					tempPlanType = PlanType.PLAN_WORDS_PERDAY;
					radioSet1.setBackgroundResource(R.drawable.choiceb);
					radioSet2.setBackgroundResource(R.drawable.choicea);
					
					if( inputDueDays != null )
						inputDueDays.setVisibility(View.INVISIBLE);
					
					if( spinner != null )
						spinner.setEnabled(true);
					
					tempSchedule = buildSchedule(wordsPerDayOptions[tempWordsPerDayIndex], totalWords, familiarWords,
							true);
					
					if( tempSchedule != null )
					{
						int lastDay = findLastEmptyDay(tempSchedule);
						setDueDayText(textTips, totalWords, numFamiliar, tempSchedule[0][0], lastDay);
					}
				}
			});
		}
		
		if( radioSet2 != null )
		{
			if( PlanType.PLAN_DUE_DAY == tempPlanType )
			{
				// 設定最新的狀態
				radioSet2.setBackgroundResource(R.drawable.choiceb);
				radioSet1.setBackgroundResource(R.drawable.choicea);
			}
			radioSet2.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					if( PlanType.PLAN_DUE_DAY == tempPlanType )
						return;
					
					tempPlanType = PlanType.PLAN_DUE_DAY;
					radioSet2.setBackgroundResource(R.drawable.choiceb);
					radioSet1.setBackgroundResource(R.drawable.choicea);
					
					if( inputDueDays != null )
						inputDueDays.setVisibility(View.VISIBLE);
					
					if( spinner != null )
						spinner.setEnabled(false);

					// tempDueDays is at least 64, so reminder is at least 1. Example: 100 days and
					// 400 new words give 37 learning days and 11 per day, then 37 + 63 = 100 days.
					int reminder = tempDueDays - 63;
					
					int newWords = totalWords - familiarWords;
					int wordsPerDay = newWords / reminder;
					if( (newWords % reminder) > 0 )
						wordsPerDay++;
					
					// 至少每天訓練5單字
					if( wordsPerDay < 5 )
						wordsPerDay = 5;
					
					reminder = newWords / wordsPerDay;
					if( (newWords % wordsPerDay) > 0 )
						reminder++;
						
					reminder += 63;
					
					tempSchedule = buildScheduleTable(reminder, wordsPerDay, true);
					if( tempSchedule != null )
						setStatusText(textTips, totalWords, numFamiliar, wordsPerDay);
				}
			});
		}
		
		// Opens the dialog's preview table, not the active plan.
		ImageButton btSchedule = (ImageButton) layout.findViewById(R.id.plan_bt_schedule);
		if( btSchedule != null )
		{
			btSchedule.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					if( tempSchedule != null )
						openSchedule(tempSchedule);
				}
			});
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(layout);
		planDialog = builder.create();
		// Not cancelable, so it closes only through OK or Cancel, and both clear planDialog.
		planDialog.setCancelable(false);
		planDialog.show();
		
		Button okButton = (Button) layout.findViewById(R.id.plan_bt_ok);
		if( okButton != null )
		{
			okButton.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					SharedPreferences sharedPref = getActivity().getSharedPreferences("PlanFragment", Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = sharedPref.edit();
					
					// Only the setting of the chosen type is saved; the other type's stored value
					// stays as it was.
					if( PlanType.PLAN_WORDS_PERDAY == tempPlanType )
					{
						// 每天多少單字就紀錄多少單字
						savedWordsPerDayIndex = tempWordsPerDayIndex;
						edit.putInt(bookId+"WordsPerDay", savedWordsPerDayIndex);
					}
					else
					{
						// 幾天內學完就紀錄天數，和紀錄天數的那一天
						dueDays = tempDueDays;
						edit.putInt(bookId+"DueDaysKey", dueDays);
						// Saving today's date makes dueDays count from today again.
						String newTime = getToday();
						edit.putString(bookId+"DateOfSetDueDays", newTime);
					}
					
					// 計畫不一樣時，才更新 PlanType
					if( savedPlanType != tempPlanType )
					{
						savedPlanType = tempPlanType;
						// Stored as 1 for words-per-day and 2 for due-day, matching the read in
						// onCreateView.
						edit.putInt(bookId+"PlayTypeKey", (PlanType.PLAN_WORDS_PERDAY == savedPlanType)?1:2);
					}
					
					edit.putBoolean(bookId+"PlannedAlready", true);
					// 保存設定到SharedPreferences
					edit.apply();
					
					// 重新規劃，今日新單字與加背字數都清掉
					newWordsSet = null;
					// Replanning drops today's set and extra words; a fresh set is picked below.
					todayExtraNewWords = 0;

					int todayNewWords;
					
					if( PlanType.PLAN_WORDS_PERDAY == savedPlanType )
					{
						// 依照每日新字數選項決定今日新字
						schedule = buildSchedule(wordsPerDayOptions[savedWordsPerDayIndex], totalWords, familiarWords,
								true);
						// Today's new count is the full daily option here, not capped by the words
						// left.
						todayNewWords = wordsPerDayOptions[savedWordsPerDayIndex];
					}
					else
					{
						schedule = null;
	
						todayNewWords = totalWords - familiarWords;
						if( todayNewWords > 0 )
						{
							// In this branch dueDays was just set from tempDueDays, which is at
							// least 64.
							if( dueDays >= 64 )
							{
								// 扣掉最後63天的複習天數
								int removeRoot0 = dueDays - 63;
								int wordsPerDay = todayNewWords / removeRoot0;
								if( (todayNewWords % removeRoot0) > 0 )
									wordsPerDay++;

								// 最少也要背5個字
								wordsPerDay = (wordsPerDay<5)?5:wordsPerDay;
								
								int newDues = todayNewWords / wordsPerDay;
								if( (todayNewWords % wordsPerDay) > 0 )
									newDues++;
								newDues += 63;
								
								schedule = buildScheduleTable(newDues, wordsPerDay,
										true);
								
								if( todayNewWords >= wordsPerDay )
									todayNewWords = wordsPerDay;
							}
							else
							{
								todayNewWords = 0;
							}
						}
						else
						{
							// With no new words left, only 63 days of reviews are planned.
							schedule = buildScheduleTable(63, 20, true);
							todayNewWords = 0;
						}
					}
					
					updateExtraButton(totalWords, familiarWords);
					updateStatusViews(totalWords, numFamiliar, todayNewWords);

					// 找出今日新單字存起來
					String strTodayNewWords = null;
					if( todayNewWords > 0 )
				    	strTodayNewWords = joinNewWords(todayNewWords, ";");
					
			    	if( strTodayNewWords != null && strTodayNewWords.length() > 0 )
			    	{
			    		newWordsSet = strTodayNewWords.split(";");
			    		// 取得目前的時間
			    		String curDate = getToday();
			    		// 保存設定到SharedPreferences
				    	edit.putString(bookId+"DateOfFindNewWords", curDate);
				    	edit.putString(bookId+"NewWordsSet", strTodayNewWords);
				    	edit.apply();
			    	}
			    	else
			    	{
			    		newWordsSet = null;
			    	}
					
					// 把當日加背的單字歸零
					edit.putInt(bookId+"TodayExtraNewWords", 0);
					// The extra count is set to zero on every OK.
					edit.apply();
					
					planDialog.dismiss();
					planDialog = null;
				}
			});
		}
		
		Button cancelButton = (Button) layout.findViewById(R.id.plan_bt_cancel);
		if( cancelButton != null )
		{
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cancel drops all temp edits; the saved settings and the schedule stay as
					// they were.
					planDialog.dismiss();
					planDialog = null;
				}
			});
		}
	}
	/* done showCustomPlanDialog() */
	
    private void showMessage(String msg)
    {
        // Non-cancelable alert closed by its OK button; showMessageRes does the same from a string
        // resource.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setMessage(msg);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
        {
            @Override
            public void onClick(DialogInterface dialog, int which) 
            {
                dialog.dismiss();
            }
        });
 
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
    
    private void showMessageRes(int resId)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setMessage(resId);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
        {
            @Override
            public void onClick(DialogInterface dialog, int which) 
            {
                dialog.dismiss();
            }
        });
 
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Request code for the schedule viewer; its result keeps the schedule on return.
     */
    private static final int REQUEST_CODE_SCHEDULE = 1002;

	private void openSchedule(int[][] schedule) 
	{
		Intent intent = new Intent(getActivity(), ScheduleActivity.class);
		Bundle bundle = new Bundle();
		// The table goes as a Serializable extra; a null table sends no extra.
		if( schedule != null )
	    	bundle.putSerializable("ScheduleTableKey", schedule);
	    intent.putExtras(bundle);
	    startActivityForResult(intent, REQUEST_CODE_SCHEDULE);	
	}
	/*done openSchedule() */

	// 距離設定預定天數那天已經過了幾天
    private int getDaysSinceDueSet() 
    {
        // Returns 0 when no date was stored, when either string is not eight characters, or when
        // parsing fails.
        int reDueDays = 0;
        
        Activity result = getActivity();
    	SharedPreferences sharedPref = result.getSharedPreferences("PlanFragment", Context.MODE_PRIVATE);
    	
    	// Restore the time in which the dueDays was set
    	String oldDate = sharedPref.getString(bookId+"DateOfSetDueDays", null);
    	if( oldDate != null )
    	{
    		String newDate = getToday();
    		
    		if( 8 == oldDate.length() && 8 == newDate.length() )
    		{
    			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    			try 
    			{
    				Date firstDate = sdf.parse(oldDate);
    				Date secondDate = sdf.parse(newDate);
    				long diff = secondDate.getTime() - firstDate.getTime();
    				
    				// 轉換為天
    				reDueDays = (int) (diff / (1000 * 60 * 60 * 24));
    			} 
    			catch (ParseException e) 
    			{
    				e.printStackTrace();
    			}
    		}
    	}
    	
		return reDueDays;
	}
	/* done getDaysSinceDueSet() */

	private int getTotalWords()
	{
		// Catalog name count, compared with the countWordStatus results throughout.
		return CatalogManager.getInstance().getNameCount();
	}

	// 回傳 { 完全學會(第7階)的字數, 學過(第1~7階)的字數 }
	private int[] countWordStatus()
	{
		WordDatabase wordDb = WordDatabase.getInstance();
		
		int numDone = 0;
		int numAll = 0;

		CatalogManager catMgr = CatalogManager.getInstance();
		ArrayList<String> catWords = catMgr.getNames();
		if( catWords != null && catWords.size() > 0 )
		{
			for( String word : catWords )
			{
				// Familiarity outside 1..7 counts as not learned.
				int famil = wordDb.getFamiliarity(word);
				if( famil > 0 && famil <= 7 )
					numAll++;	
				
				if( 7 == famil )
					numDone++;
			}
		}
		
		int[] reval = { numDone, numAll };
		return reval;
	}
	
	private int countLearnedToday() 
	{
        // Counts words in today's set whose record type is above 0; 0 when there is no set.
        int todayMeet = 0;
		if( newWordsSet != null && newWordsSet.length > 0 )
		{
	        // 檢查今日新字中有沒有已經學過的
	    	WordDatabase wordDb = WordDatabase.getInstance();
	    	for( String word : newWordsSet )
	    	{
				DataRecord record = wordDb.getWord(word);
				if( record != null && record.type > 0 )
				{
					todayMeet++;
				}
	    	}
		}
		
		return todayMeet;
	}
	/* done countLearnedToday() */
	
	private void updateStatusViews(int totalWords, int familiarWords, int todayNewWords)
	{
		// Capped so that the all-done test holds when counts exceed the total.
		if( familiarWords > totalWords )
			familiarWords = totalWords;

		TextView textNewWords = (TextView) rootView.findViewById(R.id.textview_new_words);
		if( textNewWords != null )
			textNewWords.setText(String.format("%s", todayNewWords));

		// update practice words
		TextView textPracticeWords = (TextView) rootView.findViewById(R.id.textview_practice_words);
		// Today's review count is the sum of day 0's columns 1..6; the view is left unchanged
		// without a plan.
		if( textPracticeWords != null && schedule != null )
		{
			int practiceWords = 0;
			for( int sub=1; sub<=6; sub++ )
				practiceWords += schedule[0][sub];
			textPracticeWords.setText(String.format("%s", practiceWords));
		}

		TextView textDueOrSchedule = (TextView) rootView.findViewById(R.id.textview_schedule_reminder);
		
		TextView textStatus = (TextView) rootView.findViewById(R.id.textview_progress_reminder);
		
		if( PlanType.PLAN_WORDS_PERDAY == savedPlanType )
		{
			if( textDueOrSchedule != null && schedule != null )
				textDueOrSchedule.setText(String.format(
					getActivity().getString(R.string.msg_words_to_recite_per_day), wordsPerDayOptions[savedWordsPerDayIndex]));
			
			if( textStatus != null )
			{
				if( familiarWords >= totalWords )
				{
					textStatus.setText(getActivity().getString(R.string.msg_words_all_done));
				}
				else
				{
					// 預計可望在第X天完成背誦
					int lastDay = findLastEmptyDay(schedule);
	
					if( todayNewWords > 0 )
					{
						textStatus.setText(String.format(getActivity().getString(R.string.msg_due_day), 
								lastDay+1));
					}
					else
					{
						textStatus.setText(String.format(getActivity().getString(R.string.msg_no_new_words_due_day), 
								lastDay+1));
					}
				}
			}
		}
		else
		{
			if( textDueOrSchedule != null )
			{
				if( schedule != null )
				{
					String schedInfo = getActivity().getString(R.string.msg_plan_due_day_info);
					// With new words today, the label shows the days left to the target; with
					// none, it shows the last planned day, 1-based.
					if( todayNewWords > 0 )
						textDueOrSchedule.setText(String.format(schedInfo, dueDays-getDaysSinceDueSet()));
					else
						textDueOrSchedule.setText(String.format(schedInfo, findLastEmptyDay(schedule)+1));					
				}
				else
				{
					textDueOrSchedule.setText(R.string.plan_fail_please_reschedule);
				}
			}
			
			if( textStatus == null )
				return;
			
			if( schedule == null )
			{
				textStatus.setText(R.string.plan_please_reschedule);
			}
			else
			{
				if( familiarWords >= totalWords )
				{
					textStatus.setText(getActivity().getString(R.string.msg_words_all_done));
				}
				else
				{
					if( todayNewWords > 0 )
					{
						textStatus.setText(String.format(
							getActivity().getString(R.string.msg_need_recite_words_per_day), todayNewWords));
					}
					else
					{
						textStatus.setText(getActivity().getString(R.string.msg_no_new_words_practice_only));
					}
				}
			}
			
		}
	}
	/* done updateStatusViews() */
	
	private void showIllustration() 
	{

		// Shows a bundled HTML asset in a WebView inside a dialog with a close button.
		RelativeLayout layout = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.layout_webview, null);
		WebView textInfo = null;
		if( layout != null )
		{
			textInfo = (WebView) layout.findViewById(R.id.content_webview);
			textInfo.loadUrl("file:///android_asset/illustPlan.html");
			
			// 透明背景，並使用軟體繪製
			textInfo.setBackgroundColor(0x00000000);
			textInfo.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(layout)
               .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() 
               {
                   public void onClick(DialogInterface dialog, int id) 
                   {
                	   dialog.dismiss();
                   }
               });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
	}
	/* done showIllustration() */

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// A practice result of RESULT_FIRST_USER clears keepSchedule, then falls through so all
		// three request codes set returnedFromPractice. onResume, which runs when the fragment
		// comes back, reads the flag and clears it.
		boolean keepSchedule = true;
		switch( requestCode )
	    {
		case REQUEST_CODE_PRACTICE:
			// 測驗回傳 RESULT_FIRST_USER 時要重新排程
			if( Activity.RESULT_FIRST_USER == resultCode )
				keepSchedule = false;
			// fall through
	    case RETURN_RESULT_REQUEST_CODE:
	    case REQUEST_CODE_SCHEDULE:
	        returnedFromPractice = keepSchedule;
	        break;
	    default:
	        break;
	    }
	}

}
