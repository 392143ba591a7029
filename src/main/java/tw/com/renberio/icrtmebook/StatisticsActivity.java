/*
 * Shows vocabulary statistics for one book in five tabs (word frequency, GEPT, CEEC, TOEIC and a
 * familiarity tab called REMEMBER), and opens WordListActivity with the words of a tapped level.
 * onCreate reads the book's intent extras and wires up the views, level buttons and tabs.
 * onPostCreate then loads the book through TextCursor, AudioCursor or CatalogManager, chosen by
 * the EBook type checks, and only after a successful load sets dataLoaded and fills in the counts.
 * Level counts come from DictionaryLoader or DictionaryDatabase, and familiarity counts come from
 * WordDatabase word by word. The level buttons and the word list button do nothing until
 * dataLoaded is true, and closing the word list recomputes every count.
 */
package tw.com.renberio.icrtmebook;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvotra.icrt.test1.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import tw.com.renberio.mebookv3.AbstractBookData;
import tw.com.renberio.mebookv3.AudioCursor;
import tw.com.renberio.mebookv3.CatalogManager;
import tw.com.renberio.mebookv3.DataRecord;
import tw.com.renberio.mebookv3.StorageHelper;
import tw.com.renberio.mebookv3.TextCursor;
import tw.com.renberio.mebookv3.WordDatabase;
import tw.com.ralvotra.utility.DictionaryDatabase;
import tw.com.ralvotra.utility.DictionaryLoader;

/**
 * {@link StatisticsActivity} is to summarize and present the statistics for words in a certain Book
 */
public class StatisticsActivity extends AppCompatActivity {

	/**
	 * Open {@link WordListActivity} and pass in some words
     *
	 * @param words  An ArrayList<String> variable holding a list of words
	 * @param title  The title of the list  activity
	 */
	private void openWordList(ArrayList<String> words, String title) {
		// A null or empty list is ignored without feedback. The level handlers only call this with
		// a non-empty selection; the word list button in onCreate checks the size itself before
		// calling.
		if (words != null && words.size() != 0) {
			// Create intent to open word list
			Intent intent = new Intent(this, WordListActivity.class);
			// Pass parameters
			Bundle bundle = new Bundle();
			// Word list
			bundle.putSerializable("WordArray", words);
			// allow editing unless opened from the bookshelf
			bundle.putBoolean("EnableEdit", !fromBookshelf);
			// title
			if (title != null) bundle.putString("WordListTitle", title);
			// These bundle keys ("WordArray", "EnableEdit", "WordListTitle") are what
			// WordListActivity reads. Editing is turned off when the screen was opened from the
			// bookshelf. The list is started for result with request code 1001, and
			// onActivityResult recognises that code to refresh the statistics.
			intent.putExtras(bundle);
			// Request code of the word list
			startActivityForResult(intent, 1001);
		}
	}

	/**
	 * Open {@ WordListActivity} to show the selected CEEC word list
	 */
	private void openCeecWordList(int level) {
		// Guards against taps that arrive before onPostCreate has loaded the book, or after a
		// failed load. Without it, getWordList would read a singleton that holds no data.
		if (!dataLoaded) return;
		// Get the word list
		ArrayList<String> wordArray = getWordList();
		// getWordList returns null for book types outside the isType1Or4/isType7 and isType5To9
		// families, so those books stop here.
		if (wordArray == null || wordArray.size() == 0) return;

		// Construct  title
		String title = null;
		// Levels 1 to 6 map to the six CEEC captions. Any other level leaves title null, and
		// openWordList then omits the "WordListTitle" extra.
		if (1 == level)
			title = getString(R.string.ceec_level1) + getString(R.string.word_list);
		else if (2 == level)
			title = getString(R.string.ceec_level2) + getString(R.string.word_list);
		else if (3 == level)
			title = getString(R.string.ceec_level3) + getString(R.string.word_list);
		else if (4 == level)
			title = getString(R.string.ceec_level4) + getString(R.string.word_list);
		else if (5 == level)
			title = getString(R.string.ceec_level5) + getString(R.string.word_list);
		else if (6 == level)
			title = getString(R.string.ceec_level6) + getString(R.string.word_list);

		// Books of the isType1Or4 or isType7 kinds ignore the tap with no dialog. Only isType5To9
		// books, whose words carry catalog codes, can be filtered by level.
		if (EBook.isType1Or4(bookType) ||
				EBook.isType7(bookType)) {
			// Not available for these book types
		} else if (EBook.isType5To9(bookType)) {
			// Find and select words
			ArrayList<String> selection = new ArrayList<>();
			// CatalogManager is the same singleton that loadContent filled for isType5To9 books,
			// so getLevel can answer for every name in wordArray.
			CatalogManager catalogManager = CatalogManager.getInstance();
			for (String word : wordArray) {
				// getLevel gives the CEEC level of a word. For example, the level-3 button
				// collects only the words whose getLevel result is 3, keeping the order of
				// wordArray.
				if (catalogManager.getLevel(word) == level) {
					selection.add(word);
				}
			}

			// Open the selected list
			if (selection.size() > 0)
				openWordList(selection, title);
			else
				showNoWordsDialog();
		}
	}

	/**
	 * Open {@ WordListActivity} to show the selected gept word list
	 */
	private void openGeptWordList(int level) {
		// Same guard as in openCeecWordList: there is nothing to filter before the book is loaded.
		if (!dataLoaded) return;
		// Get the word list
		ArrayList<String> wordArray = getWordList();
		// No list exists for unsupported book types, so return before any dialog is built.
		if (wordArray == null || wordArray.size() == 0) return;

		// Construct  title
		String title = null;
		// Levels 1 to 3 are the only GEPT captions; any other level yields a null title.
		if (1 == level)
			title = getString(R.string.gept_level1) + getString(R.string.word_list);
		else if (2 == level)
			title = getString(R.string.gept_level2) + getString(R.string.word_list);
		else if (3 == level)
			title = getString(R.string.gept_level3) + getString(R.string.word_list);

		// Same type split as the CEEC list: isType1Or4 and isType7 books do nothing, and
		// isType5To9 books are filtered through CatalogManager.
		if (EBook.isType1Or4(bookType) ||
				EBook.isType7(bookType)) {
			// Not available for these book types
		} else if (EBook.isType5To9(bookType)) {
			// Find and select words
			ArrayList<String> selection = new ArrayList<>();
			CatalogManager catalogManager = CatalogManager.getInstance();
			for (String word : wordArray) {
				// getCount is the GEPT lookup, matching decodeCount, which updateStatistics uses
				// for the GEPT mastered counts. A word whose getCount is 2 therefore appears only
				// in the level-2 list.
				if (catalogManager.getCount(word) == level) {
					selection.add(word);
				}
			}

			// Open the word list
			if (selection.size() > 0)
				openWordList(selection, title);
			else
				showNoWordsDialog();
		}
	}

	/**
	 * Open {@ WordListActivity} to show the selected My Words word list
	 */
	private void openMyWordsList(int level) {
		// Same guard as the other level lists, so taps made while loading is still in progress are
		// dropped.
		if (!dataLoaded) return;
		// Get the word list
		ArrayList<String> wordArray = getWordList();
		// Unlike the other openers, this one has no isType5To9 check further down, so this return
		// is what stops book types that getWordList does not handle.
		if (wordArray == null || wordArray.size() == 0) return;

		// Construct  title
		String title = null;
		// Caption numbering is one higher than the level: level 0 uses remember_level1 and level 7
		// uses remember_level8, matching the mywords1 to mywords8 buttons that pass 0 to 7.
		if (0 == level) {
			title = getString(R.string.member_my_words) + getString(R.string.remember_level1);
		} else if (1 == level) {
			title = getString(R.string.member_my_words) + getString(R.string.remember_level2);
		} else if (2 == level) {
			title = getString(R.string.member_my_words) + getString(R.string.remember_level3);
		} else if (3 == level) {
			title = getString(R.string.member_my_words) + getString(R.string.remember_level4);
		} else if (4 == level) {
			title = getString(R.string.member_my_words) + getString(R.string.remember_level5);
		} else if (5 == level) {
			title = getString(R.string.member_my_words) + getString(R.string.remember_level6);
		} else if (6 == level) {
			title = getString(R.string.member_my_words) + getString(R.string.remember_level7);
		} else if (7 == level) {
			title = getString(R.string.member_my_words) + getString(R.string.remember_level8);
		}

		// The else branch covers every type other than isType1Or4/isType7, but only isType5To9
		// books reach it, because any other type has already returned at the empty-list check.
		if (EBook.isType1Or4(bookType) ||
				EBook.isType7(bookType)) {
			// Not available for these book types
		} else {
			// Find and select words
			ArrayList<String> selection = new ArrayList<>();
			// WordDatabase holds the per-word records. Here the familiarity level is read from the
			// record's type field, whereas updateStatistics reads getFamiliarity.
			WordDatabase wordDatabase = WordDatabase.getInstance();
			for (String word : wordArray) {
				// A null record counts only toward level 0, as the Chinese comment notes. For
				// example, a word with no record goes into the level-0 list, and a word whose
				// record has type 3 goes only into the level-3 list.
				DataRecord dataRecord = wordDatabase.getWord(word);
				// 熟悉度為第一級(未收錄)的單字不會存在離線資料庫中, 因此在這裡處理
				if ((dataRecord != null && dataRecord.type == level) ||
						(dataRecord == null && level == 0))
					selection.add(word);
			}

			// Open the word list
			if (selection.size() > 0)
				openWordList(selection, title);
			else
				showNoMyWordsDialog();
		}
	}

	/**
	 * Open {@ WordListActivity} to show the selected TOEIC word list
	 */
	private void openToeicWordList(int level) {
		// Same guard as the other level lists, so this does nothing until the book is loaded.
		if (!dataLoaded) return;
		// Get the word list
		ArrayList<String> wordArray = getWordList();
		// Return quietly when the book has no words to filter.
		if (wordArray == null || wordArray.size() == 0) return;

		// Construct  title
		String title = null;
		// Only level 1 has a TOEIC caption, since the screen offers a single TOEIC button.
		if (1 == level)
			title = getString(R.string.toeic_level1) + getString(R.string.word_list);

		// As with the other catalog lists, only isType5To9 books are filtered; the other two
		// families ignore the tap.
		if (EBook.isType1Or4(bookType) ||
				EBook.isType7(bookType)) {
			// Not available for these book types
		} else if (EBook.isType5To9(bookType)) {
			// Find and select words
			ArrayList<String> selection = new ArrayList<>();
			CatalogManager catalogManager = CatalogManager.getInstance();
			for (String word : wordArray) {
				// getGroup is the TOEIC lookup, matching decodeGroup in updateStatistics. A word
				// is selected only when the result equals 1.
				if (catalogManager.getGroup(word) == level) {
					selection.add(word);
				}
			}

			// Open the word list
			if (selection.size() > 0)
				openWordList(selection, title);
			else
				showNoWordsDialog();
		}
	}

	/**
	 * Open {@ WordListActivity} to show the selected WF word list
	 */
	private void openWfWordList(int level) {
		// Same guard as the other level lists, so this does nothing until the book is loaded.
		if (!dataLoaded) return;
		// Get the word list
		ArrayList<String> wordArray = getWordList();
		// Return quietly when the book has no words to filter.
		if (wordArray == null || wordArray.size() == 0) return;

		// Construct  title
		String title = null;
		// Levels 1 to 8 map to the eight word-frequency captions; any other level gives a null
		// title.
		if (1 == level)
			title = getString(R.string.wf_level1) + getString(R.string.word_list);
		else if (2 == level)
			title = getString(R.string.wf_level2) + getString(R.string.word_list);
		else if (3 == level)
			title = getString(R.string.wf_level3) + getString(R.string.word_list);
		else if (4 == level)
			title = getString(R.string.wf_level4) + getString(R.string.word_list);
		else if (5 == level)
			title = getString(R.string.wf_level5) + getString(R.string.word_list);
		else if (6 == level)
			title = getString(R.string.wf_level6) + getString(R.string.word_list);
		else if (7 == level)
			title = getString(R.string.wf_level7) + getString(R.string.word_list);
		else if (8 == level)
			title = getString(R.string.wf_level8) + getString(R.string.word_list);

		// Word-frequency filtering works only for isType5To9 books; isType1Or4 and isType7 books
		// ignore the tap.
		if (EBook.isType1Or4(bookType) ||
				EBook.isType7(bookType)) {
			// Not available for these book types
		} else if (EBook.isType5To9(bookType)) {
			// Find and select words
			ArrayList<String> selection = new ArrayList<>();
			CatalogManager catalogManager = CatalogManager.getInstance();
			for (String word : wordArray) {
				// getIndex is the word-frequency lookup, matching decodeIndex in updateStatistics.
				// For example, the wf5 button passes 5 and collects words whose getIndex returns
				// 5.
				if (catalogManager.getIndex(word) == level) {
					selection.add(word);
				}
			}

			// Open the selected list
			if (selection.size() > 0)
				openWordList(selection, title);
			else
				showNoWordsDialog();
		}
	}

	/**
	 * Get sorted list of words from CatalogManager or DictionaryLoader depending on the lesson type
	 * @return An ArrayList of the sorted word list as String
	 */
	private ArrayList<String> getWordList() {
		// The result stays null for any book type outside the two handled families, and every
		// caller treats null as "nothing to show".
		ArrayList<String> wordArray = null;
		// Books of the isType1Or4 and isType7 kinds take their vocabulary from DictionaryLoader.
		// isType5To9 books take it from the catalog loaded in loadContent.
		if (EBook.isType1Or4(bookType) ||
				EBook.isType7(bookType)) {
			// getVocabularies may return null or an empty array; both leave wordArray null.
			String[] vocabs = DictionaryLoader.getInstance().getVocabularies();
			if (vocabs != null  &&  vocabs.length > 0) {
				// The array is wrapped in a new ArrayList so it can be sorted here and later
				// passed as a Serializable extra.
				wordArray = new ArrayList<>(Arrays.asList(vocabs));
				// The case-insensitive sort puts mixed-case words together. For example, "banana",
				// "Apple" and "cherry" come out as "Apple", "banana", "cherry" instead of placing
				// capitals first.
				Collections.sort(wordArray, new Comparator<String>() {
					@Override
					public int compare(String s1, String s2) {
						// compareToIgnoreCase returns 0 for words that differ only in case, and
						// the stable sort keeps them in their original order.
						return s1.compareToIgnoreCase(s2);
					}
				});
			}
		} else if (EBook.isType5To9(bookType)) {
			// Catalog names are returned in the order CatalogManager gives them, with no sorting
			// here.
			wordArray = CatalogManager.getInstance().getNames();
		}
		// Returns null, or the list built above for the isType1Or4/isType7 or isType5To9 families.
		return wordArray;
	}

	/**
	 * Set onClick listeners to the level buttons of GEPT/CEEC/TOEIC/WF
	 * and the familiarity levels of REMEMBER (熟悉度)
	 */
	private void setupClickListeners() {
		// layouts
		wfLayout = (LinearLayout)findViewById(R.id.layout_wf);
		// These layout fields are also used by showSelectedTab and updateImageVisibility, so this
		// method must run before either of them. onCreate calls it ahead of showSelectedTab, and
		// onPostCreate later calls updateImageVisibility.
		geptLayout = (LinearLayout)findViewById(R.id.layout_gept);
		ceecLayout = (LinearLayout)findViewById(R.id.layout_ceec);
		toeicLayout = (LinearLayout)findViewById(R.id.layout_toeic);
		rememberLayout = (LinearLayout)findViewById(R.id.layout_remember);
		// image buttons for GEPT
		if (geptLayout != null) {
			// Each button is looked up inside its own tab layout and null-checked, so a layout
			// that lacks a button simply skips that listener.
			ImageButton imageButton = (ImageButton) geptLayout.findViewById(R.id.btn_statistic_gept1);
			if (imageButton != null) {
				imageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The value passed is the GEPT level that openGeptWordList matches against
						// getCount.
						openGeptWordList(1);
					}
				});
			}

			imageButton = (ImageButton) geptLayout.findViewById(R.id.btn_statistic_gept2);
			if (imageButton != null) {
				imageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						openGeptWordList(2);
					}
				});
			}

			imageButton = (ImageButton) geptLayout.findViewById(R.id.btn_statistic_gept3);
			if (imageButton != null) {
				imageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						openGeptWordList(3);
					}
				});
			}
		}

		// image buttons for CEEC
		if (ceecLayout != null) {
			// CEEC buttons 1 to 6 pass levels 1 to 6 to openCeecWordList.
			ImageButton imageButton = (ImageButton) ceecLayout.findViewById(R.id.btn_statistic_ceec1);
			if (imageButton != null) {
				imageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						openCeecWordList(1);
					}
				});
			}

			imageButton = (ImageButton) ceecLayout.findViewById(R.id.btn_statistic_ceec2);
			if (imageButton != null) {
				imageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						openCeecWordList(2);
					}
				});
			}

			imageButton = (ImageButton) ceecLayout.findViewById(R.id.btn_statistic_ceec3);
			if (imageButton != null) {
				imageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						openCeecWordList(3);
					}
				});
			}

			imageButton = (ImageButton) ceecLayout.findViewById(R.id.btn_statistic_ceec4);
			if (imageButton != null) {
				imageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						openCeecWordList(4);
					}
				});
			}

			imageButton = (ImageButton) ceecLayout.findViewById(R.id.btn_statistic_ceec5);
			if (imageButton != null) {
				imageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						openCeecWordList(5);
					}
				});
			}

			imageButton = (ImageButton) ceecLayout.findViewById(R.id.btn_statistic_ceec6);
			if (imageButton != null) {
				imageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						openCeecWordList(6);
					}
				});
			}
		}

		// image buttons for TOEIC
		if (toeicLayout != null) {
			// TOEIC has a single button, so only group 1 can be listed.
			ImageButton imageButton = (ImageButton) toeicLayout.findViewById(R.id.btn_statistic_toeic1);
			if (imageButton != null) {
				imageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						openToeicWordList(1);
					}
				});
			}
		}

		// image buttons for WORD FREQUENCY
		if (wfLayout != null) {
			// Word-frequency buttons wf1 to wf8 pass levels 1 to 8 to openWfWordList.
			ImageButton imageButton = (ImageButton) wfLayout.findViewById(R.id.btn_statistic_wf1);
			if (imageButton != null) {
				imageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						openWfWordList(1);
					}
				});
			}

			imageButton = (ImageButton) wfLayout.findViewById(R.id.btn_statistic_wf2);
			if (imageButton != null) {
				imageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						openWfWordList(2);
					}
				});
			}

			imageButton = (ImageButton) wfLayout.findViewById(R.id.btn_statistic_wf3);
			if (imageButton != null) {
				imageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						openWfWordList(3);
					}
				});
			}

			imageButton = (ImageButton) wfLayout.findViewById(R.id.btn_statistic_wf4);
			if (imageButton != null) {
				imageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						openWfWordList(4);
					}
				});
			}

			imageButton = (ImageButton) wfLayout.findViewById(R.id.btn_statistic_wf5);
			if (imageButton != null) {
				imageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						openWfWordList(5);
					}
				});
			}

			imageButton = (ImageButton) wfLayout.findViewById(R.id.btn_statistic_wf6);
			if (imageButton != null) {
				imageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						openWfWordList(6);
					}
				});
			}

			imageButton = (ImageButton) wfLayout.findViewById(R.id.btn_statistic_wf7);
			if (imageButton != null) {
				imageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						openWfWordList(7);
					}
				});
			}

			imageButton = (ImageButton) wfLayout.findViewById(R.id.btn_statistic_wf8);
			if (imageButton != null) {
				imageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						openWfWordList(8);
					}
				});
			}
		}

		// image buttons for MY WORDS
		if (rememberLayout != null) {
			// Button ids here are one higher than the level passed: mywords1 opens level 0 (words
			// without a record) and mywords8 opens level 7.
			ImageButton imageButton = (ImageButton) rememberLayout.findViewById(R.id.btn_statistic_mywords1);
			if (imageButton != null) {
				imageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						openMyWordsList(0);
					}
				});
			}

			imageButton = (ImageButton) rememberLayout.findViewById(R.id.btn_statistic_mywords2);
			if (imageButton != null) {
				imageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						openMyWordsList(1);
					}
				});
			}

			imageButton = (ImageButton) rememberLayout.findViewById(R.id.btn_statistic_mywords3);
			if (imageButton != null) {
				imageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						openMyWordsList(2);
					}
				});
			}

			imageButton = (ImageButton) rememberLayout.findViewById(R.id.btn_statistic_mywords4);
			if (imageButton != null) {
				imageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						openMyWordsList(3);
					}
				});
			}

			imageButton = (ImageButton) rememberLayout.findViewById(R.id.btn_statistic_mywords5);
			if (imageButton != null) {
				imageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						openMyWordsList(4);
					}
				});
			}

			imageButton = (ImageButton) rememberLayout.findViewById(R.id.btn_statistic_mywords6);
			if (imageButton != null) {
				imageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						openMyWordsList(5);
					}
				});
			}

			imageButton = (ImageButton) rememberLayout.findViewById(R.id.btn_statistic_mywords7);
			if (imageButton != null) {
				imageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						openMyWordsList(6);
					}
				});
			}

			imageButton = (ImageButton) rememberLayout.findViewById(R.id.btn_statistic_mywords8);
			if (imageButton != null) {
				imageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						openMyWordsList(7);
					}
				});
			}
		}
	}

	/**
	 * Set up the tab buttons and their onClick listeners
	 */
	private void setupTabs() {
		// setup the WF tab
		ImageButton imageButton = (ImageButton) findViewById(R.id.tab_btn_wf);
		// At setup only the tab that matches currentTab is highlighted, using its "b" drawable and
		// the label_b background. All other tabs keep the look defined in the layout.
		if (imageButton != null) {
			// change button background for current tab
			if (TabType.TAB_WF == currentTab) {
				// resetTabBackgrounds first puts every tab back to its "a" look, so only one tab
				// ends up highlighted.
				resetTabBackgrounds();
				imageButton.setBackgroundResource(R.drawable.label_freqb);
				RelativeLayout tabBackground = (RelativeLayout) findViewById(R.id.tab_bkgnd_wf);
				if (tabBackground != null)
					tabBackground.setBackgroundResource(R.drawable.label_b);
			}
			// The button is copied into a final local so the anonymous listener can capture it,
			// because imageButton is reassigned for the next tab.
			final ImageButton wfImageButton = imageButton;
			// Tapping the tab that is already current returns at once, so nothing is redrawn and
			// the scroll position is kept. Otherwise the handler switches currentTab, changes the
			// highlight and calls showSelectedTab.
			imageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Do nothing if it is current tab
					if (TabType.TAB_WF == currentTab)
						return;
					// set current tab
					currentTab = TabType.TAB_WF;
					// change tab background to current tab
					resetTabBackgrounds();
					// The highlight has to be applied after the reset, or resetTabBackgrounds
					// would overwrite it.
					wfImageButton.setBackgroundResource(R.drawable.label_freqb);
					RelativeLayout tabBackground = (RelativeLayout) findViewById(R.id.tab_bkgnd_wf);
					if (tabBackground != null)
						tabBackground.setBackgroundResource(R.drawable.label_b);
					// Show selected layout
					showSelectedTab();
				}
			});
		}

		// setup the GEPT tab
		imageButton = (ImageButton) findViewById(R.id.tab_btn_gept);
		if (imageButton != null) {
			// change button background for current tab
			if (TabType.TAB_GEPT == currentTab) {
				resetTabBackgrounds();
				imageButton.setBackgroundResource(R.drawable.label_geptb);
				RelativeLayout tabBackground = (RelativeLayout) findViewById(R.id.tab_bkgnd_gept);
				if (tabBackground != null)
					tabBackground.setBackgroundResource(R.drawable.label_b);
			}
			// Same capture pattern as the WF tab; the listener below highlights this button when
			// the tab is selected.
			final ImageButton geptImageButton = imageButton;
			imageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Do nothing if it is current tab
					if (TabType.TAB_GEPT == currentTab)
						return;
					// set current tab
					currentTab = TabType.TAB_GEPT;
					// change tab background to current tab
					resetTabBackgrounds();
					geptImageButton.setBackgroundResource(R.drawable.label_geptb);
					RelativeLayout tabBackground = (RelativeLayout) findViewById(R.id.tab_bkgnd_gept);
					if (tabBackground != null)
						tabBackground.setBackgroundResource(R.drawable.label_b);
					// Show selected layout
					showSelectedTab();
				}
			});
		}

		// setup the CEEC tab
		imageButton = (ImageButton) findViewById(R.id.tab_btn_ceec);
		if (imageButton != null) {
			// change button background for current tab
			if (TabType.TAB_CEEC == currentTab) {
				resetTabBackgrounds();
				imageButton.setBackgroundResource(R.drawable.label_ceecb);
				RelativeLayout tabBackground = (RelativeLayout) findViewById(R.id.tab_bkgnd_ceec);
				if (tabBackground != null)
					tabBackground.setBackgroundResource(R.drawable.label_b);
			}
			// The final copy lets the CEEC listener change this button's background later.
			final ImageButton ceecImageButton = imageButton;
			imageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Do nothing if it is current tab
					if (TabType.TAB_CEEC == currentTab)
						return;
					// set current tab
					currentTab = TabType.TAB_CEEC;
					// change tab background to current tab
					resetTabBackgrounds();
					ceecImageButton.setBackgroundResource(R.drawable.label_ceecb);
					RelativeLayout tabBackground = (RelativeLayout) findViewById(R.id.tab_bkgnd_ceec);
					if (tabBackground != null)
						tabBackground.setBackgroundResource(R.drawable.label_b);
					// Show selected layout
					showSelectedTab();
				}
			});
		}

		// setup the TOEIC tab
		imageButton = (ImageButton) findViewById(R.id.tab_btn_toeic);
		if (imageButton != null) {
			// change button background for current tab
			if (TabType.TAB_TOEIC == currentTab) {
				resetTabBackgrounds();
				imageButton.setBackgroundResource(R.drawable.label_toeicb);
				RelativeLayout tabBackground = (RelativeLayout) findViewById(R.id.tab_bkgnd_toeic);
				if (tabBackground != null)
					tabBackground.setBackgroundResource(R.drawable.label_b);
			}
			// The final copy lets the TOEIC listener change this button's background later.
			final ImageButton toeicImageButton = imageButton;
			imageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Do nothing if it is current tab
					if (TabType.TAB_TOEIC == currentTab)
						return;
					// set current tab
					currentTab = TabType.TAB_TOEIC;
					// change tab background to current tab
					resetTabBackgrounds();
					toeicImageButton.setBackgroundResource(R.drawable.label_toeicb);
					RelativeLayout tabBackground = (RelativeLayout) findViewById(R.id.tab_bkgnd_toeic);
					if (tabBackground != null)
						tabBackground.setBackgroundResource(R.drawable.label_b);
					// Show selected layout
					showSelectedTab();
				}
			});
		}

		// setup the REMEMBER tab
		imageButton = (ImageButton) findViewById(R.id.tab_btn_remember);
		// The REMEMBER tab has no setup-time highlight step. It is highlighted only from its click
		// handler, which adds a login check before switching.
		if (imageButton != null) {
			final ImageButton rememberImageButton = imageButton;
			imageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Do nothing if it is current tab
					if (TabType.TAB_REMEMBER == currentTab)
						return;

					// Check login status, show dialog and return if it is not logged in
					if (!isLoggedIn) {
						// A member who is not logged in gets a dialog, and currentTab stays
						// unchanged.
						showLoginRequiredDialog();
						return;
					}

					// Otherwise, if Part 2 is hidden, show it now
					if (null != part2Layout &&
							View.VISIBLE != part2Layout.getVisibility()) {
						// part2Layout is made visible in onCreate only when logged in, so this
						// reveals it if it is still hidden when the tab is first selected.
						part2Layout.setVisibility(View.VISIBLE);
					}

					// Set current tab
					currentTab = TabType.TAB_REMEMBER;
					// Change tab background to current tab
					resetTabBackgrounds();
					rememberImageButton.setBackgroundResource(R.drawable.label_rememberb);
					RelativeLayout tabBackground = (RelativeLayout) findViewById(R.id.tab_bkgnd_remember);
					if (tabBackground != null)
						tabBackground.setBackgroundResource(R.drawable.label_b);
					// Show selected layout
					showSelectedTab();
				}
			});
		}
	}

	/**
	 * Tabs of the statistics screen
	 */
	private enum TabType {
		/**
		 * Tab identity is kept only in currentTab. showSelectedTab and the tab listeners compare
		 * against these values to decide which layout to show.
		 */
		TAB_WF,
		TAB_GEPT,
		TAB_CEEC,
		TAB_TOEIC,
		TAB_REMEMBER
	}
	// Layouts for each Tab
	LinearLayout wfLayout;
	/**
	 * The tab content containers, assigned in setupClickListeners. Each may be null if the layout
	 * lacks it, and every user null-checks it.
	 */
	LinearLayout geptLayout;
	LinearLayout ceecLayout;
	LinearLayout toeicLayout;
	LinearLayout rememberLayout;
	// System local
	private TabType currentTab = TabType.TAB_WF;	// Current Tab, set to WF as default

	/**
	 * Reset the background for each tab when switching tab
	 */
	private void resetTabBackgrounds() {
		// Image button
		ImageButton imageButton = (ImageButton)findViewById(R.id.tab_btn_wf);
		// Every tab button goes back to its "a" drawable and every tab background to label_a.
		// Callers then apply the "b" drawables to the selected tab.
		if (imageButton != null) imageButton.setBackgroundResource(R.drawable.label_freqa);
		imageButton = (ImageButton)findViewById(R.id.tab_btn_gept);
		if (imageButton != null) imageButton.setBackgroundResource(R.drawable.label_gepta);
		imageButton = (ImageButton)findViewById(R.id.tab_btn_ceec);
		if (imageButton != null) imageButton.setBackgroundResource(R.drawable.label_ceeca);
		imageButton = (ImageButton)findViewById(R.id.tab_btn_toeic);
		if (imageButton != null) imageButton.setBackgroundResource(R.drawable.label_toeica);
		imageButton = (ImageButton)findViewById(R.id.tab_btn_remember);
		if (imageButton != null) imageButton.setBackgroundResource(R.drawable.label_remembera);
		// Background image
		RelativeLayout tabBackground = (RelativeLayout) findViewById(R.id.tab_bkgnd_wf);
		if (tabBackground != null) tabBackground.setBackgroundResource(R.drawable.label_a);
		tabBackground = (RelativeLayout) findViewById(R.id.tab_bkgnd_gept);
		if (tabBackground != null) tabBackground.setBackgroundResource(R.drawable.label_a);
		tabBackground = (RelativeLayout) findViewById(R.id.tab_bkgnd_ceec);
		if (tabBackground != null) tabBackground.setBackgroundResource(R.drawable.label_a);
		tabBackground = (RelativeLayout) findViewById(R.id.tab_bkgnd_toeic);
		if (tabBackground != null) tabBackground.setBackgroundResource(R.drawable.label_a);
		tabBackground = (RelativeLayout) findViewById(R.id.tab_bkgnd_remember);
		if (tabBackground != null) tabBackground.setBackgroundResource(R.drawable.label_a);
	}

	/**
	 * Show words statics in the corresponding categories by aggregating marked/flagged texts or words
	 */
	private void updateStatistics(){
		// Counts are read from singletons filled by loadContent, so they are meaningless before a
		// successful load. onPostCreate and onActivityResult both rely on this guard.
		if (!dataLoaded) return;

		// Obtain string resource for formats to display statistics
        String wordcountFormat = getResources().getString(R.string.word_count_format);
        // Book
        int gept1 = 0, gept2 = 0, gept3 = 0, geptX = 0;
        // Per-level word totals for the book. Each one is later shown with its share of
        // totalWords.
        int ceec1 = 0, ceec2 = 0, ceec3 = 0, ceec4 = 0, ceec5 = 0, ceec6 = 0;
        int toeic1 = 0;
        int wf1 = 0, wf2 = 0, wf3 = 0, wf4 = 0, wf5 = 0, wf6 = 0, wf7 = 0, wf8 = 0;
		// My Words (熟悉度)
		int fam1 = 0, fam2 = 0, fam3 = 0, fam4 = 0, fam5 = 0, fam6 = 0, fam7 = 0, fam8 = 0;
		// Done flag
		boolean isDone = false;
		// Number of mastered words in each level
		int geptDone1 = 0, geptDone2 = 0, geptDone3 = 0;
		// Counts of words at familiarity 7, split by their catalog level. They are only filled for
		// isType5To9 books.
		int ceecDone1 = 0, ceecDone2 = 0, ceecDone3 = 0, ceecDone4 = 0, ceecDone5 = 0, ceecDone6 = 0;
		int toeicDone1 = 0;
		int wfDone1 = 0, wfDone2 = 0, wfDone3 = 0, wfDone4 = 0, wfDone5 = 0, wfDone6 = 0, wfDone7 = 0, wfDone8 = 0;
		// doneCount counts words at familiarity 7. totalWords is the denominator for the per-level
		// percentages. totalSlots and doneSlots feed the progress figure for catalog books.
		int doneCount = 0;
		int totalWords = 0;
		int totalSlots = 0;
		int doneSlots = 0;

		// The two branches differ in what they show as progress. The isType1Or4/isType7 branch
		// shows the share of paragraphs marked. The isType5To9 branch shows the familiarity points
		// earned out of the maximum possible.
		if (EBook.isType1Or4(bookType) ||
				EBook.isType7(bookType)) {
			DictionaryLoader dictionaryLoader = DictionaryLoader.getInstance();
			// Count GEPT levels
			gept1 = dictionaryLoader.getGeptLevel1();
			gept2 = dictionaryLoader.getGeptLevel2();
			gept3 = dictionaryLoader.getGeptLevel3();
			geptX = dictionaryLoader.getGeptOthers();
			// Here the total is the three GEPT levels plus the "others" bucket. For example, 40 +
			// 30 + 20 + 10 gives 100 words, which every later percentage divides by.
			totalWords = geptX + (gept1 + gept2 + gept3);
			// Count CEEC levels
			ceec1 = dictionaryLoader.getCeecLevel1();
			ceec2 = dictionaryLoader.getCeecLevel2();
			ceec3 = dictionaryLoader.getCeecLevel3();
			ceec4 = dictionaryLoader.getCeecLevel4();
			ceec5 = dictionaryLoader.getCeecLevel5();
			ceec6 = dictionaryLoader.getCeecLevel6();
			// Count TOEIC levels
			toeic1 = dictionaryLoader.getToeicLevel1();
			// Count Word Frequency levels
			wf1 = dictionaryLoader.getWfLevel1();
			wf2 = dictionaryLoader.getWfLevel2();
			wf3 = dictionaryLoader.getWfLevel3();
			wf4 = dictionaryLoader.getWfLevel4();
			wf5 = dictionaryLoader.getWfLevel5();
			wf6 = dictionaryLoader.getWfLevel6();
			wf7 = dictionaryLoader.getWfLevel7();
			wf8 = dictionaryLoader.getWfLevel8();

			// 顯示熟悉度(已拿下單字)統計
			AbstractBookData bookData = null;
			// Audio books of the isType7 kind keep their paragraph marks in AudioCursor;
			// isType1Or4 books keep them in TextCursor. Both are AbstractBookData, so the progress
			// code below can treat them alike.
			if (EBook.isType7(bookType))
				bookData = AudioCursor.getInstance();
			else
				bookData = TextCursor.getInstance();
			String[] vocabArray = dictionaryLoader.getVocabularies();
			WordDatabase wordDatabase = WordDatabase.getInstance();
			// In this branch each vocabulary word takes one slot, so totalSlots is just the array
			// length, or 0 when there is none.
			totalSlots = null != vocabArray ? vocabArray.length : 0;
			if (null != vocabArray && vocabArray.length > 0) {
				// Each word falls into one familiarity bucket. fam1 is then found by subtraction,
				// so a familiarity of 0 or any value outside 1 to 7 is counted in fam1. For
				// example, 50 words with 12 in other buckets leave fam1 = 38.
				for(int i = 0; i < vocabArray.length; i++) {
					// Only familiarity 7 counts as done in this branch; lower levels only feed the
					// familiarity buckets.
					int temp = wordDatabase.getFamiliarity(vocabArray[i]);
					// 只統計已拿下單字(familiarity = 7)
					if (7 == temp) {
						// This branch counts mastered words but never splits them by level. The
						// per-level done counters stay at 0, and isDone stays false, which hides
						// those rows.
						doneCount++;
						fam8++;
					} else if (6 == temp) {
						fam7++;
					} else if (5 == temp) {
						fam6++;
					} else if (4 == temp) {
						fam5++;
					} else if (3 == temp) {
						fam4++;
					} else if (2 == temp) {
						fam3++;
					} else if (1 == temp) {
						fam2++;
					}
				}
				// 初始值為 0
				fam1 = totalSlots - (fam2 + fam3 + fam4 + fam5 + fam6 + fam7 + fam8);
			}
			TextView textView = (TextView) findViewById(R.id.textview_progress_number);
			if (textView != null) {
				int flaggedParagraphs = 0;
				int numberOfParagraphs = 0;
				// Progress is the share of paragraphs marked: countMarked counts the marked ones
				// and getFlagCount gives the total.
				flaggedParagraphs = bookData.countMarked();
				numberOfParagraphs = bookData.getFlagCount();
				// With no paragraphs the view keeps its layout text, which also avoids dividing by
				// zero.
				if (numberOfParagraphs > 0) {
					// Equal counts print exactly "100%". Otherwise the format gives one decimal:
					// for example, 3 marked out of 8 prints "37.5%".
					if (flaggedParagraphs == numberOfParagraphs) {
						textView.setText("100%");
					} else {
						textView.setText(String.format("%.01f%%", flaggedParagraphs * 100.0f / numberOfParagraphs));
					}
				}
			}
			textView = (TextView) findViewById(R.id.textview_done_word_number);
			if (null != textView) {
				// Shows the number of words at familiarity 7.
				textView.setText(String.format("%d", doneCount));
			}
			textView = (TextView) findViewById(R.id.textview_done_percent_number);
			// The done percentage is taken against the vocabulary size. For example, 5 done out of
			// 40 prints "12.5%". It is skipped when totalSlots is 0.
			if (null != textView &&
					totalSlots > 0)
				textView.setText(String.format("%.01f%%", doneCount * 100.0 / totalSlots));
		} else if (EBook.isType5To9(bookType)) {
			// For catalog books the per-level word counts come from DictionaryDatabase rather than
			// DictionaryLoader.
			DictionaryDatabase dictionaryDatabase = DictionaryDatabase.getInstance();
			// Count GEPT levels
			gept1 = dictionaryDatabase.getGeptLevel1();
			gept2 = dictionaryDatabase.getGeptLevel2();
			gept3 = dictionaryDatabase.getGeptLevel3();
			dictionaryDatabase.getGeptOthers();
			// Count CEEC levels
			ceec1 = dictionaryDatabase.getCeecLevel1();
			ceec2 = dictionaryDatabase.getCeecLevel2();
			ceec3 = dictionaryDatabase.getCeecLevel3();
			ceec4 = dictionaryDatabase.getCeecLevel4();
			ceec5 = dictionaryDatabase.getCeecLevel5();
			ceec6 = dictionaryDatabase.getCeecLevel6();
			// Count TOEIC levels
			toeic1 = dictionaryDatabase.getToeicLevel1();
			// Count Word Frequency levels
			wf1 = dictionaryDatabase.getWfLevel1();
			wf2 = dictionaryDatabase.getWfLevel2();
			wf3 = dictionaryDatabase.getWfLevel3();
			wf4 = dictionaryDatabase.getWfLevel4();
			wf5 = dictionaryDatabase.getWfLevel5();
			wf6 = dictionaryDatabase.getWfLevel6();
			wf7 = dictionaryDatabase.getWfLevel7();
			wf8 = dictionaryDatabase.getWfLevel8();
			// isDone is set only in this branch, and it is what makes the per-level "done" rows
			// visible later, together with the login state.
			isDone = true;

			// 熟悉度(My Words)統計
			CatalogManager catalogManager = CatalogManager.getInstance();
			WordDatabase wordDatabase = WordDatabase.getInstance();
			ArrayList<String> vocabList = catalogManager.getNames();
			// Here totalWords is the number of catalog names, not a GEPT sum, so every percentage
			// below uses the catalog size.
			totalWords = null != vocabList ? vocabList.size() : 0;
			// Each word counts up to familiarity 7
			totalSlots = totalWords * 7;
			// totalSlots allows up to familiarity 7 per word. For example, 10 words give 70 slots;
			// if their familiarities add up to 35, the progress shows 35 * 100.0 / 70 = "50.00%".
			doneSlots = 0;
			if (null != vocabList &&
					vocabList.size() > 0) {
				for (String word : vocabList) {
					// Every familiarity value is added to doneSlots, not just 7, so partly learned
					// words still count toward progress.
					int temp = wordDatabase.getFamiliarity(word);
					// 可以統計所有熟悉度
					doneSlots += temp;
					if (7 == temp) {
						// A mastered word is counted in doneCount and fam8, then in one bucket of
						// each level scheme decoded from its catalog code.
						doneCount++;
						fam8++;
						// Count the mastered word in its GEPT/CEEC/TOEIC/WF levels
						int code = catalogManager.getCode(word);
						// A single catalog code holds all four classifications. decodeCount gives
						// the GEPT level, decodeLevel the CEEC level, decodeGroup the TOEIC group
						// and decodeIndex the word-frequency level, matching the getters used by
						// the level lists.
						int types = catalogManager.decodeCount(code);
						int levels = catalogManager.decodeLevel(code);
						int groups = catalogManager.decodeGroup(code);
						int indexs = catalogManager.decodeIndex(code);
						// GEPT
						if (1 == types) {
							// A GEPT value outside 1 to 3 adds to no GEPT done counter.
							geptDone1++;
						} else if (2 == types) {
							geptDone2++;
						} else if (3 == types) {
							geptDone3++;
						}
						// CEEC
						if (1 == levels) {
							// A CEEC value outside 1 to 6 adds to no CEEC done counter.
							ceecDone1++;
						} else if (2 == levels) {
							ceecDone2++;
						} else if (3 == levels) {
							ceecDone3++;
						} else if (4 == levels) {
							ceecDone4++;
						} else if (5 == levels) {
							ceecDone5++;
						} else if (6 == levels) {
							ceecDone6++;
						}
						// TOEIC
						if (1 == groups) {
							// Only TOEIC group 1 is tracked, matching the single TOEIC button.
							toeicDone1++;
						}
						// WF
						if (1 == indexs) {
							// A word-frequency value outside 1 to 8 adds to no WF done counter.
							wfDone1++;
						} else if (2 == indexs) {
							wfDone2++;
						} else if (3 == indexs) {
							wfDone3++;
						} else if (4 == indexs) {
							wfDone4++;
						} else if (5 == indexs) {
							wfDone5++;
						} else if (6 == indexs) {
							wfDone6++;
						} else if (7 == indexs) {
							wfDone7++;
						} else if (8 == indexs) {
							wfDone8++;
						}
					} else if (6 == temp) {
						fam7++;
					} else if (5 == temp) {
						fam6++;
					} else if (4 == temp) {
						fam5++;
					} else if (3 == temp) {
						fam4++;
					} else if (2 == temp) {
						fam3++;
					} else if (1 == temp) {
						fam2++;
					}
				}
				// 初始值為 0
				fam1 = totalWords - (fam2 + fam3 + fam4 + fam5 + fam6 + fam7 + fam8);
			}
			// Two decimals are shown here, unlike the one decimal in the other branch. The text is
			// left unchanged when the book has no words.
			TextView textView = (TextView) findViewById(R.id.textview_progress_number);
			if (null != textView &&
					totalSlots > 0)
				textView.setText(String.format("%.02f%%", doneSlots * 100.0 / totalSlots));
			textView = (TextView) findViewById(R.id.textview_done_word_number);
			if (null != textView) {
				// Shows the number of words at familiarity 7.
				textView.setText(String.format("%d", doneCount));
			}
			textView = (TextView) findViewById(R.id.textview_done_percent_number);
			// Done percentage against the catalog size. For example, 3 of 40 words mastered prints
			// "7.50%".
			if (null != textView &&
					totalWords > 0)
				textView.setText(String.format("%.02f%%", doneCount * 100.0 / totalWords));
		}

		// Show total number of words
		TextView textView = (TextView)findViewById(R.id.textview_total_word_number);
		// Shows totalWords as computed in whichever branch ran; it stays 0 for an unhandled book
		// type.
		if (textView != null) textView.setText(String.valueOf(totalWords));

		// Locate the statistics view
        RelativeLayout statisticsPart = (RelativeLayout) findViewById(R.id.layout_voc_statistics);
        // All per-level views are looked up inside this container, so if it is missing none of the
        // level figures are updated.
        if (statisticsPart != null) {
			// bookshelf_word_format takes a single integer: the done count for one level.
			String doneFormat = getString(R.string.bookshelf_word_format);
	        // GEPT
            TextView geptTextView1 = (TextView) statisticsPart.findViewById(R.id.textview_statistic_gept1);
            if (geptTextView1 != null) {
				// The percentage uses integer division, so it is rounded down. For example, 37
				// words out of 120 gives 3700 / 120 = 30. When totalWords is 0 the view is left
				// untouched to avoid dividing by zero.
				if (totalWords > 0)
                	geptTextView1.setText(String.format(wordcountFormat, gept1, String.valueOf(gept1 * 100 / totalWords)));
			}

            TextView geptTextView2 = (TextView) statisticsPart.findViewById(R.id.textview_statistic_gept2);
            if (geptTextView2 != null) {
				if (totalWords > 0)
                    geptTextView2.setText(String.format(wordcountFormat, gept2, String.valueOf(gept2 * 100 / totalWords)));
            }

            TextView geptTextView3= (TextView) statisticsPart.findViewById(R.id.textview_statistic_gept3);
            if (geptTextView3 != null) {
				if (totalWords > 0)
                    geptTextView3.setText(String.format(wordcountFormat, gept3, String.valueOf(gept3 * 100 / totalWords)));
			}

			RelativeLayout doneLayoutGept1 = (RelativeLayout) statisticsPart.findViewById(R.id.layout_done_gept1);
			// Done rows show only when isDone (catalog books) and the member is logged in;
			// otherwise they are GONE, so they take no space.
			if (null != doneLayoutGept1) {
				if (isDone &&
						isLoggedIn) {
					doneLayoutGept1.setVisibility(View.VISIBLE);
					TextView doneTextView = (TextView) doneLayoutGept1.findViewById(R.id.textview_done_gept1);
					if (null != doneTextView)
						doneTextView.setText(String.format(doneFormat, geptDone1));
				} else {
					doneLayoutGept1.setVisibility(View.GONE);
				}
			}
			RelativeLayout doneLayoutGept2 = (RelativeLayout) statisticsPart.findViewById(R.id.layout_done_gept2);
			if (null != doneLayoutGept2) {
				if (isDone &&
						isLoggedIn) {
					doneLayoutGept2.setVisibility(View.VISIBLE);
					TextView doneTextView = (TextView) doneLayoutGept2.findViewById(R.id.textview_done_gept2);
					if (null != doneTextView)
						doneTextView.setText(String.format(doneFormat, geptDone2));
				} else {
					doneLayoutGept2.setVisibility(View.GONE);
				}
			}
			RelativeLayout doneLayoutGept3 = (RelativeLayout) statisticsPart.findViewById(R.id.layout_done_gept3);
			if (null != doneLayoutGept3) {
				if (isDone &&
						isLoggedIn) {
					doneLayoutGept3.setVisibility(View.VISIBLE);
					TextView doneTextView = (TextView) doneLayoutGept3.findViewById(R.id.textview_done_gept3);
					if (null != doneTextView)
						doneTextView.setText(String.format(doneFormat, geptDone3));
				} else {
					doneLayoutGept3.setVisibility(View.GONE);
				}
			}
			// CEEC
            TextView ceecTextView1 = (TextView) statisticsPart.findViewById(R.id.textview_statistic_ceec1);
            // CEEC rows use the same word-count format and rounded-down percentage as the GEPT
            // rows.
            if (null != ceecTextView1) {
                if (totalWords > 0)
                    ceecTextView1.setText(String.format(wordcountFormat, ceec1, String.valueOf(ceec1 * 100 / totalWords)));
            }

            TextView ceecTextView2 = (TextView) statisticsPart.findViewById(R.id.textview_statistic_ceec2);
            if (null != ceecTextView2) {
                if (totalWords > 0)
                    ceecTextView2.setText(String.format(wordcountFormat, ceec2, String.valueOf(ceec2 * 100 / totalWords)));
            }

            TextView ceecTextView3 = (TextView) statisticsPart.findViewById(R.id.textview_statistic_ceec3);
            if (null != ceecTextView3) {
                if (totalWords > 0)
                    ceecTextView3.setText(String.format(wordcountFormat, ceec3, String.valueOf(ceec3 * 100 / totalWords)));
            }

            TextView ceecTextView4 = (TextView) statisticsPart.findViewById(R.id.textview_statistic_ceec4);
            if (null != ceecTextView4) {
                if (totalWords > 0)
                    ceecTextView4.setText(String.format(wordcountFormat, ceec4, String.valueOf(ceec4 * 100 / totalWords)));
            }

            TextView ceecTextView5 = (TextView) statisticsPart.findViewById(R.id.textview_statistic_ceec5);
            if (null != ceecTextView5) {
                if (totalWords > 0)
                    ceecTextView5.setText(String.format(wordcountFormat, ceec5, String.valueOf(ceec5 * 100 / totalWords)));
            }

            TextView ceecTextView6 = (TextView) statisticsPart.findViewById(R.id.textview_statistic_ceec6);
            if (null != ceecTextView6) {
                if (totalWords > 0)
                    ceecTextView6.setText(String.format(wordcountFormat, ceec6, String.valueOf(ceec6 * 100 / totalWords)));
            }

			// CEEC done rows follow the same isDone and isLoggedIn rule as the GEPT ones.
			RelativeLayout doneLayoutCeec1 = (RelativeLayout) statisticsPart.findViewById(R.id.layout_done_ceec1);
			if (null != doneLayoutCeec1) {
				if (isDone &&
						isLoggedIn) {
					doneLayoutCeec1.setVisibility(View.VISIBLE);
					TextView doneTextView = (TextView) doneLayoutCeec1.findViewById(R.id.textview_done_ceec1);
					if (null != doneTextView)
						doneTextView.setText(String.format(doneFormat, ceecDone1));
				} else {
					doneLayoutCeec1.setVisibility(View.GONE);
				}
			}
			RelativeLayout doneLayoutCeec2 = (RelativeLayout) statisticsPart.findViewById(R.id.layout_done_ceec2);
			if (null != doneLayoutCeec2) {
				if (isDone &&
						isLoggedIn) {
					doneLayoutCeec2.setVisibility(View.VISIBLE);
					TextView doneTextView = (TextView) doneLayoutCeec2.findViewById(R.id.textview_done_ceec2);
					if (null != doneTextView)
						doneTextView.setText(String.format(doneFormat, ceecDone2));
				} else {
					doneLayoutCeec2.setVisibility(View.GONE);
				}
			}
			RelativeLayout doneLayoutCeec3 = (RelativeLayout) statisticsPart.findViewById(R.id.layout_done_ceec3);
			if (null != doneLayoutCeec3) {
				if (isDone &&
						isLoggedIn) {
					doneLayoutCeec3.setVisibility(View.VISIBLE);
					TextView doneTextView = (TextView) doneLayoutCeec3.findViewById(R.id.textview_done_ceec3);
					if (null != doneTextView)
						doneTextView.setText(String.format(doneFormat, ceecDone3));
				} else {
					doneLayoutCeec3.setVisibility(View.GONE);
				}
			}
			RelativeLayout doneLayoutCeec4 = (RelativeLayout) statisticsPart.findViewById(R.id.layout_done_ceec4);
			if (null != doneLayoutCeec4) {
				if (isDone &&
						isLoggedIn) {
					doneLayoutCeec4.setVisibility(View.VISIBLE);
					TextView doneTextView = (TextView) doneLayoutCeec4.findViewById(R.id.textview_done_ceec4);
					if (null != doneTextView)
						doneTextView.setText(String.format(doneFormat, ceecDone4));
				} else {
					doneLayoutCeec4.setVisibility(View.GONE);
				}
			}
			RelativeLayout doneLayoutCeec5 = (RelativeLayout) statisticsPart.findViewById(R.id.layout_done_ceec5);
			if (null != doneLayoutCeec5) {
				if (isDone &&
						isLoggedIn) {
					doneLayoutCeec5.setVisibility(View.VISIBLE);
					TextView doneTextView = (TextView) doneLayoutCeec5.findViewById(R.id.textview_done_ceec5);
					if (null != doneTextView)
						doneTextView.setText(String.format(doneFormat, ceecDone5));
				} else {
					doneLayoutCeec5.setVisibility(View.GONE);
				}
			}
			RelativeLayout doneLayoutCeec6 = (RelativeLayout) statisticsPart.findViewById(R.id.layout_done_ceec6);
			if (null != doneLayoutCeec6) {
				if (isDone &&
						isLoggedIn) {
					doneLayoutCeec6.setVisibility(View.VISIBLE);
					TextView doneTextView = (TextView) doneLayoutCeec6.findViewById(R.id.textview_done_ceec6);
					if (null != doneTextView)
						doneTextView.setText(String.format(doneFormat, ceecDone6));
				} else {
					doneLayoutCeec6.setVisibility(View.GONE);
				}
			}
			// TOEIC
			TextView toeicTextView1 = (TextView) statisticsPart.findViewById(R.id.textview_statistic_toeic1);
			// The single TOEIC row uses the same format and totalWords denominator as the other
			// rows.
			if (null != toeicTextView1) {
				if (totalWords > 0)
					toeicTextView1.setText(String.format(wordcountFormat, toeic1, String.valueOf(toeic1 * 100 / totalWords)));
			}
			RelativeLayout doneLayoutToeic1 = (RelativeLayout) statisticsPart.findViewById(R.id.layout_done_toeic1);
			// The TOEIC done row is shown under the same isDone and isLoggedIn rule as the other
			// done rows.
			if (null != doneLayoutToeic1) {
				if (isDone &&
						isLoggedIn) {
					doneLayoutToeic1.setVisibility(View.VISIBLE);
					TextView doneTextView = (TextView) doneLayoutToeic1.findViewById(R.id.textview_done_toeic1);
					if (null != doneTextView)
						doneTextView.setText(String.format(doneFormat, toeicDone1));
				} else {
					doneLayoutToeic1.setVisibility(View.GONE);
				}
			}
			// WORD FREQUENCY (WF)
			TextView wfTextView1 = (TextView) statisticsPart.findViewById(R.id.textview_statistic_wf1);
			// Word-frequency rows 1 to 8 use the same format and rounded-down percentage.
			if (null != wfTextView1) {
				if (totalWords > 0)
					wfTextView1.setText(String.format(wordcountFormat, wf1, String.valueOf(wf1 * 100 / totalWords)));
			}

			TextView wfTextView2 = (TextView) statisticsPart.findViewById(R.id.textview_statistic_wf2);
			if (null != wfTextView2) {
				if (totalWords > 0)
					wfTextView2.setText(String.format(wordcountFormat, wf2, String.valueOf(wf2 * 100 / totalWords)));
			}

			TextView wfTextView3 = (TextView) statisticsPart.findViewById(R.id.textview_statistic_wf3);
			if (null != wfTextView3) {
				if (totalWords > 0)
					wfTextView3.setText(String.format(wordcountFormat, wf3, String.valueOf(wf3 * 100 / totalWords)));
			}

			TextView wfTextView4 = (TextView) statisticsPart.findViewById(R.id.textview_statistic_wf4);
			if (null != wfTextView4) {
				if (totalWords > 0)
					wfTextView4.setText(String.format(wordcountFormat, wf4, String.valueOf(wf4 * 100 / totalWords)));
			}

			TextView wfTextView5 = (TextView) statisticsPart.findViewById(R.id.textview_statistic_wf5);
			if (null != wfTextView5) {
				if (totalWords > 0)
					wfTextView5.setText(String.format(wordcountFormat, wf5, String.valueOf(wf5 * 100 / totalWords)));
			}

			TextView wfTextView6 = (TextView) statisticsPart.findViewById(R.id.textview_statistic_wf6);
			if (null != wfTextView6) {
				if (totalWords > 0)
					wfTextView6.setText(String.format(wordcountFormat, wf6, String.valueOf(wf6 * 100 / totalWords)));
			}

			TextView wfTextView7 = (TextView) statisticsPart.findViewById(R.id.textview_statistic_wf7);
			if (null != wfTextView7) {
				if (totalWords > 0)
					wfTextView7.setText(String.format(wordcountFormat, wf7, String.valueOf(wf7 * 100 / totalWords)));
			}

			TextView wfTextView8 = (TextView) statisticsPart.findViewById(R.id.textview_statistic_wf8);
			if (null != wfTextView8) {
				if (totalWords > 0)
					wfTextView8.setText(String.format(wordcountFormat, wf8, String.valueOf(wf8 * 100 / totalWords)));
			}
			RelativeLayout doneLayoutWf1 = (RelativeLayout) statisticsPart.findViewById(R.id.layout_done_wf1);
			// Word-frequency done rows follow the same isDone and isLoggedIn rule.
			if (null != doneLayoutWf1) {
				if (isDone &&
						isLoggedIn) {
					doneLayoutWf1.setVisibility(View.VISIBLE);
					TextView doneTextView = (TextView) doneLayoutWf1.findViewById(R.id.textview_done_wf1);
					if (null != doneTextView)
						doneTextView.setText(String.format(doneFormat, wfDone1));
				} else {
					doneLayoutWf1.setVisibility(View.GONE);
				}
			}
			RelativeLayout doneLayoutWf2 = (RelativeLayout) statisticsPart.findViewById(R.id.layout_done_wf2);
			if (null != doneLayoutWf2) {
				if (isDone &&
						isLoggedIn) {
					doneLayoutWf2.setVisibility(View.VISIBLE);
					TextView doneTextView = (TextView) doneLayoutWf2.findViewById(R.id.textview_done_wf2);
					if (null != doneTextView)
						doneTextView.setText(String.format(doneFormat, wfDone2));
				} else {
					doneLayoutWf2.setVisibility(View.GONE);
				}
			}
			RelativeLayout doneLayoutWf3 = (RelativeLayout) statisticsPart.findViewById(R.id.layout_done_wf3);
			if (null != doneLayoutWf3) {
				if (isDone &&
						isLoggedIn) {
					doneLayoutWf3.setVisibility(View.VISIBLE);
					TextView doneTextView = (TextView) doneLayoutWf3.findViewById(R.id.textview_done_wf3);
					if (null != doneTextView)
						doneTextView.setText(String.format(doneFormat, wfDone3));
				} else {
					doneLayoutWf3.setVisibility(View.GONE);
				}
			}
			RelativeLayout doneLayoutWf4 = (RelativeLayout) statisticsPart.findViewById(R.id.layout_done_wf4);
			if (null != doneLayoutWf4) {
				if (isDone &&
						isLoggedIn) {
					doneLayoutWf4.setVisibility(View.VISIBLE);
					TextView doneTextView = (TextView) doneLayoutWf4.findViewById(R.id.textview_done_wf4);
					if (null != doneTextView)
						doneTextView.setText(String.format(doneFormat, wfDone4));
				} else {
					doneLayoutWf4.setVisibility(View.GONE);
				}
			}
			RelativeLayout doneLayoutWf5 = (RelativeLayout) statisticsPart.findViewById(R.id.layout_done_wf5);
			if (null != doneLayoutWf5) {
				if (isDone &&
						isLoggedIn) {
					doneLayoutWf5.setVisibility(View.VISIBLE);
					TextView doneTextView = (TextView) doneLayoutWf5.findViewById(R.id.textview_done_wf5);
					if (null != doneTextView)
						doneTextView.setText(String.format(doneFormat, wfDone5));
				} else {
					doneLayoutWf5.setVisibility(View.GONE);
				}
			}
			RelativeLayout doneLayoutWf6 = (RelativeLayout) statisticsPart.findViewById(R.id.layout_done_wf6);
			if (null != doneLayoutWf6) {
				if (isDone &&
						isLoggedIn) {
					doneLayoutWf6.setVisibility(View.VISIBLE);
					TextView doneTextView = (TextView) doneLayoutWf6.findViewById(R.id.textview_done_wf6);
					if (null != doneTextView)
						doneTextView.setText(String.format(doneFormat, wfDone6));
				} else {
					doneLayoutWf6.setVisibility(View.GONE);
				}
			}
			RelativeLayout doneLayoutWf7 = (RelativeLayout) statisticsPart.findViewById(R.id.layout_done_wf7);
			if (null != doneLayoutWf7) {
				if (isDone &&
						isLoggedIn) {
					doneLayoutWf7.setVisibility(View.VISIBLE);
					TextView doneTextView = (TextView) doneLayoutWf7.findViewById(R.id.textview_done_wf7);
					if (null != doneTextView)
						doneTextView.setText(String.format(doneFormat, wfDone7));
				} else {
					doneLayoutWf7.setVisibility(View.GONE);
				}
			}
			RelativeLayout doneLayoutWf8 = (RelativeLayout) statisticsPart.findViewById(R.id.layout_done_wf8);
			if (null != doneLayoutWf8) {
				if (isDone &&
						isLoggedIn) {
					doneLayoutWf8.setVisibility(View.VISIBLE);
					TextView doneTextView = (TextView) doneLayoutWf8.findViewById(R.id.textview_done_wf8);
					if (null != doneTextView)
						doneTextView.setText(String.format(doneFormat, wfDone8));
				} else {
					doneLayoutWf8.setVisibility(View.GONE);
				}
			}
			// My Words (熟悉度)
			TextView textViewFamiliarityLevel1 = (TextView) statisticsPart.findViewById(R.id.textview_statistic_remember_level1);
			// Familiarity shares are also taken against totalWords. In the isType1Or4/isType7
			// branch the buckets come from the vocabulary array while totalWords is the GEPT sum,
			// so the percentage is relative to that sum.
			if (null != textViewFamiliarityLevel1) {
				if (totalWords > 0)
					textViewFamiliarityLevel1.setText(String.format(wordcountFormat, fam1, String.valueOf(fam1 * 100 / totalWords)));
			}
			TextView textViewFamiliarityLevel2 = (TextView) statisticsPart.findViewById(R.id.textview_statistic_remember_level2);
			if (null != textViewFamiliarityLevel2) {
				if (totalWords > 0)
					textViewFamiliarityLevel2.setText(String.format(wordcountFormat, fam2, String.valueOf(fam2 * 100 / totalWords)));
			}
			TextView textViewFamiliarityLevel3 = (TextView) statisticsPart.findViewById(R.id.textview_statistic_remember_level3);
			if (null != textViewFamiliarityLevel3) {
				if (totalWords > 0)
					textViewFamiliarityLevel3.setText(String.format(wordcountFormat, fam3, String.valueOf(fam3 * 100 / totalWords)));
			}
			TextView textViewFamiliarityLevel4 = (TextView) statisticsPart.findViewById(R.id.textview_statistic_remember_level4);
			if (null != textViewFamiliarityLevel4) {
				if (totalWords > 0)
					textViewFamiliarityLevel4.setText(String.format(wordcountFormat, fam4, String.valueOf(fam4 * 100 / totalWords)));
			}
			TextView textViewFamiliarityLevel5 = (TextView) statisticsPart.findViewById(R.id.textview_statistic_remember_level5);
			if (null != textViewFamiliarityLevel5) {
				if (totalWords > 0)
					textViewFamiliarityLevel5.setText(String.format(wordcountFormat, fam5, String.valueOf(fam5 * 100 / totalWords)));
			}
			TextView textViewFamiliarityLevel6 = (TextView) statisticsPart.findViewById(R.id.textview_statistic_remember_level6);
			if (null != textViewFamiliarityLevel6) {
				if (totalWords > 0)
					textViewFamiliarityLevel6.setText(String.format(wordcountFormat, fam6, String.valueOf(fam6 * 100 / totalWords)));
			}
			TextView textViewFamiliarityLevel7 = (TextView) statisticsPart.findViewById(R.id.textview_statistic_remember_level7);
			if (null != textViewFamiliarityLevel7) {
				if (totalWords > 0)
					textViewFamiliarityLevel7.setText(String.format(wordcountFormat, fam7, String.valueOf(fam7 * 100 / totalWords)));
			}
			TextView textViewFamiliarityLevel8 = (TextView) statisticsPart.findViewById(R.id.textview_statistic_remember_level8);
			if (null != textViewFamiliarityLevel8) {
				if (totalWords > 0)
					textViewFamiliarityLevel8.setText(String.format(wordcountFormat, fam8, String.valueOf(fam8 * 100 / totalWords)));
			}
        }
    }


	/**
	 * Show dialog for warning user they need to log in to get to the statistics of words in "My Words" category
	 */
	private void showLoginRequiredDialog() {
		// Shown when an unlogged member taps the REMEMBER tab. The single button only dismisses
		// it, and the tab stays unchanged.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.msg_log_in_to_see_voc_familiarity);
		builder.setPositiveButton(getResources().getString(R.string.i_know), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Show dialog for warning message when there is no words marked for selected "familiarity level"
	 */
	private void showNoMyWordsDialog() {
		// Used only by openMyWordsList when no word matches the chosen familiarity level.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.bookshelf_no_mywords_at_this_level);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Show dialog for warning message when there is no words marked for selected vocabulary level
	 */
	private void showNoWordsDialog() {
		// Used by the CEEC, GEPT, TOEIC and WF lists when the filter selects no word.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.bookshelf_no_words_at_this_level);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Get data base on different lessons type
	 */
	private boolean loadContent() {
		// Returns true when the needed singleton is ready. fileOpened is set only when this call
		// loaded the file itself, and onDestroy reads it to decide whether to reset that
		// singleton.
		String filePath;
		if (EBook.isType1Or4(bookType)) {
			TextCursor textCursor = TextCursor.getInstance();
			// If another screen has already loaded TextCursor, this returns true without setting
			// fileOpened, so onDestroy leaves that data in place for the other screen.
			if (textCursor.isReady())
				return true;
			// Content
			if (isIcrtNews) {
				// ICRT news files sit in a per-year folder. For example, with storage path S, an
				// "icrt" string, year Y, book B and delivery D, the file is S/icrtY/B/D.syd; other
				// books use S/B/D-01-03.syd.
				filePath = String.format("%s/%s%d/%s/%s.syd", StorageHelper.getStoragePath(this), getString(R.string.icrt), icrtYear, bookId, deliveryId);
			} else {
				filePath = String.format("%s/%s/%s-01-03.syd", StorageHelper.getStoragePath(this), bookId, deliveryId);
			}
			if (textCursor.load(filePath, bookId, 0, 0)) {
				fileOpened = true;
				return true;
			}
		} else if (EBook.isType7(bookType)) {
			// Content
			AudioCursor audioCursor = AudioCursor.getInstance();
			// An already loaded AudioCursor is reused without setting fileOpened.
			if (audioCursor.isReady())
				return true;
			filePath = String.format("%s/%s/%s-01-03.syd", StorageHelper.getStoragePath(this), bookId, deliveryId);
			if (audioCursor.load(filePath, bookId, 0, 0)) {
				fileOpened = true;
				return true;
			}
		} else if (EBook.isType5To9(bookType)) {
			// Catalog
			CatalogManager catalogManager = CatalogManager.getInstance();
			// An already loaded catalog is reused without setting fileOpened.
			if (catalogManager.isLoaded())
				return true;
			if (EBook.isType8(bookType) ||
					EBook.isType9(bookType)) {
				// Books of the isType8 and isType9 kinds use a file named after the book ID
				// (S/B/B.syd). Other catalog books use the delivery-based name.
				filePath = String.format("%s/%s/%s.syd", StorageHelper.getStoragePath(this), bookId, bookId);
			} else {
				filePath = String.format("%s/%s/%s-01-03.syd", StorageHelper.getStoragePath(this), bookId, deliveryId);
			}
			if (catalogManager.load(filePath, bookId, 0, 0)) {
				fileOpened = true;
				return true;
			}
		}
		// Reached when the load fails or the book type matches no branch. onPostCreate then shows
		// a message and finishes the activity.
		return false;
	}

	/**
	 * Show specific layout layers for selected Tab
	 */
	private void showSelectedTab() {
		// All five containers are hidden first, so exactly one is shown afterwards. INVISIBLE
		// keeps each container's space in the layout, unlike GONE.
		if (wfLayout != null) wfLayout.setVisibility(RelativeLayout.INVISIBLE);
		if (geptLayout != null) geptLayout.setVisibility(RelativeLayout.INVISIBLE);
		if (ceecLayout != null) ceecLayout.setVisibility(RelativeLayout.INVISIBLE);
		if (toeicLayout != null) toeicLayout.setVisibility(RelativeLayout.INVISIBLE);
		if (rememberLayout != null) rememberLayout.setVisibility(RelativeLayout.INVISIBLE);

		// Chooses the container from currentTab; a null container just leaves nothing visible.
		if (TabType.TAB_WF == currentTab) {
			if (wfLayout != null) wfLayout.setVisibility(RelativeLayout.VISIBLE);
		} else if (TabType.TAB_GEPT == currentTab) {
			if (geptLayout != null) geptLayout.setVisibility(RelativeLayout.VISIBLE);
		} else if (TabType.TAB_CEEC == currentTab) {
			if (ceecLayout != null) ceecLayout.setVisibility(RelativeLayout.VISIBLE);
		} else if (TabType.TAB_TOEIC == currentTab) {
			if (toeicLayout != null) toeicLayout.setVisibility(RelativeLayout.VISIBLE);
		} else if (TabType.TAB_REMEMBER == currentTab) {
			if (rememberLayout != null) rememberLayout.setVisibility(RelativeLayout.VISIBLE);
		}
		ScrollView scrollView = (ScrollView)findViewById(R.id.scrollview_of_layouts);
		// Scrolls back to the top so a newly chosen tab does not open at the previous tab's scroll
		// offset.
		if (scrollView != null) scrollView.scrollTo(0, 0);
	}


	/**
	 * Show or hide the images & highlight its word count according to if it is a Word-Marked book or not
	 */
	private void updateImageVisibility() {
		// Determine whether it is word marked book or not
		boolean isMarkedBook = EBook.isType5To9(bookType);

		// Adjust for GEPT
		if (geptLayout != null) {
			// The level images are shown only for isType5To9 books and are GONE otherwise,
			// matching the types whose level lists can actually open.
			ImageView imageView = (ImageView)geptLayout.findViewById(R.id.image_words_gept1);
			if (imageView != null) imageView.setVisibility((isMarkedBook) ? View.VISIBLE : View.GONE);
			imageView = (ImageView)geptLayout.findViewById(R.id.image_words_gept2);
			if (imageView != null) imageView.setVisibility((isMarkedBook) ? View.VISIBLE : View.GONE);
			imageView = (ImageView)geptLayout.findViewById(R.id.image_words_gept3);
			if (imageView != null) imageView.setVisibility((isMarkedBook) ? View.VISIBLE : View.GONE);
		}
		// Adjust for CEEC
		if (ceecLayout != null) {
			ImageView imageView = (ImageView)ceecLayout.findViewById(R.id.image_words_ceec1);
			if (imageView != null) imageView.setVisibility((isMarkedBook) ? View.VISIBLE : View.GONE);
			imageView = (ImageView)ceecLayout.findViewById(R.id.image_words_ceec2);
			if (imageView != null) imageView.setVisibility((isMarkedBook) ? View.VISIBLE : View.GONE);
			imageView = (ImageView)ceecLayout.findViewById(R.id.image_words_ceec3);
			if (imageView != null) imageView.setVisibility((isMarkedBook) ? View.VISIBLE : View.GONE);
			imageView = (ImageView)ceecLayout.findViewById(R.id.image_words_ceec4);
			if (imageView != null) imageView.setVisibility((isMarkedBook) ? View.VISIBLE : View.GONE);
			imageView = (ImageView)ceecLayout.findViewById(R.id.image_words_ceec5);
			if (imageView != null) imageView.setVisibility((isMarkedBook) ? View.VISIBLE : View.GONE);
			imageView = (ImageView)ceecLayout.findViewById(R.id.image_words_ceec6);
			if (imageView != null) imageView.setVisibility((isMarkedBook) ? View.VISIBLE : View.GONE);
		}
		// Adjust for TOEIC
		if (toeicLayout != null) {
			ImageView imageView = (ImageView)toeicLayout.findViewById(R.id.image_words_toeic1);
			if (imageView != null) imageView.setVisibility((isMarkedBook) ? View.VISIBLE : View.GONE);
		}
		// Adjust for WORD FREQUENCY
		if (wfLayout != null) {
			ImageView imageView = (ImageView)wfLayout.findViewById(R.id.image_words_wf1);
			if (imageView != null) imageView.setVisibility((isMarkedBook) ? View.VISIBLE : View.GONE);
			imageView = (ImageView)wfLayout.findViewById(R.id.image_words_wf2);
			if (imageView != null) imageView.setVisibility((isMarkedBook) ? View.VISIBLE : View.GONE);
			imageView = (ImageView)wfLayout.findViewById(R.id.image_words_wf3);
			if (imageView != null) imageView.setVisibility((isMarkedBook) ? View.VISIBLE : View.GONE);
			imageView = (ImageView)wfLayout.findViewById(R.id.image_words_wf4);
			if (imageView != null) imageView.setVisibility((isMarkedBook) ? View.VISIBLE : View.GONE);
			imageView = (ImageView)wfLayout.findViewById(R.id.image_words_wf5);
			if (imageView != null) imageView.setVisibility((isMarkedBook) ? View.VISIBLE : View.GONE);
			imageView = (ImageView)wfLayout.findViewById(R.id.image_words_wf6);
			if (imageView != null) imageView.setVisibility((isMarkedBook) ? View.VISIBLE : View.GONE);
			imageView = (ImageView)wfLayout.findViewById(R.id.image_words_wf7);
			if (imageView != null) imageView.setVisibility((isMarkedBook) ? View.VISIBLE : View.GONE);
			imageView = (ImageView)wfLayout.findViewById(R.id.image_words_wf8);
			if (imageView != null) imageView.setVisibility((isMarkedBook) ? View.VISIBLE : View.GONE);
		}
		if (rememberLayout != null) {
			// The familiarity images follow the same rule as the level images, even though the
			// familiarity list itself is not limited to isType5To9 books.
			ImageView imageView = (ImageView)rememberLayout.findViewById(R.id.image_words_mywords1);
			if (imageView != null) imageView.setVisibility((isMarkedBook) ? View.VISIBLE : View.GONE);
			imageView = (ImageView)rememberLayout.findViewById(R.id.image_words_mywords2);
			if (imageView != null) imageView.setVisibility((isMarkedBook) ? View.VISIBLE : View.GONE);
			imageView = (ImageView)rememberLayout.findViewById(R.id.image_words_mywords3);
			if (imageView != null) imageView.setVisibility((isMarkedBook) ? View.VISIBLE : View.GONE);
			imageView = (ImageView)rememberLayout.findViewById(R.id.image_words_mywords4);
			if (imageView != null) imageView.setVisibility((isMarkedBook) ? View.VISIBLE : View.GONE);
			imageView = (ImageView)rememberLayout.findViewById(R.id.image_words_mywords5);
			if (imageView != null) imageView.setVisibility((isMarkedBook) ? View.VISIBLE : View.GONE);
			imageView = (ImageView)rememberLayout.findViewById(R.id.image_words_mywords6);
			if (imageView != null) imageView.setVisibility((isMarkedBook) ? View.VISIBLE : View.GONE);
			imageView = (ImageView)rememberLayout.findViewById(R.id.image_words_mywords7);
			if (imageView != null) imageView.setVisibility((isMarkedBook) ? View.VISIBLE : View.GONE);
			imageView = (ImageView)rememberLayout.findViewById(R.id.image_words_mywords8);
			if (imageView != null) imageView.setVisibility((isMarkedBook) ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1001 comes only from openWordList. The statistics are recomputed whatever
		// the result code is, and updateStatistics does nothing if the data was never loaded.
		super.onActivityResult(requestCode, resultCode, data);
		// Returned from the word list
		if (requestCode == 1001)
		{
			updateStatistics();
		}
	}

	/* ===============================================================================
	 * Activity life cycles
	 */
	// Parameters from the intent extras
	private String bookId;			// Book ID
	/**
	 * Book identity and type come from the intent extras and decide both the file path in
	 * loadContent and the data source used in every count.
	 */
	private String deliveryId;		// Delivery ID
	private int bookType;			// Book Type No
	/**
	 * fromBookshelf turns off editing in WordListActivity; hideWordListButton hides the word list
	 * button.
	 */
	private boolean fromBookshelf = false;
	private boolean hideWordListButton = false;
	private boolean isIcrtNews = false;
	/**
	 * A value of 0 is replaced with the current calendar year in onCreate, so the ICRT news path
	 * always has a year.
	 */
	private int icrtYear = 0;
	/**
	 * It is false only while onPostCreate is loading, and during that time the Back key is
	 * swallowed without finishing.
	 */
	private boolean contentReady = true;	// For blocking keypad from interrupting onPostCreate()
	// Override life cycle
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		  // The views have to be inflated before any findViewById call below.
		  setContentView(R.layout.activity_statistics);

		// Retrieve parameters from intent extras
		Bundle data = getIntent().getExtras();
		// The extras are read without a null check, so this screen expects to be started with
		// them. The keys must match those used by the screen that starts it.
		bookId = data.getString("BookID", null);
		deliveryId = data.getString("DeliveryID", null);
		bookType = data.getInt("BookTypeNo", 0);
		// Book title
		String title = data.getString("BookName",null);
		fromBookshelf = data.getBoolean("FromBookshelf", false);
		hideWordListButton = data.getBoolean("HideWordListButton", false);
		isIcrtNews = data.getBoolean("IsIcrtNews", false);
		icrtYear = data.getInt("IcrtYear", 0);
		// A missing "IcrtYear" extra falls back to the current year.
		if (0 == icrtYear)
			icrtYear = Calendar.getInstance().get(Calendar.YEAR);

		// Display book title
		TextView textView = (TextView) findViewById(R.id.textview_bookname);
		if(textView != null) {
			textView.setText(title);
			// ICRT news hides the text title and shows the ICRT title image instead; other books
			// do the reverse.
			textView.setVisibility(isIcrtNews? TextView.INVISIBLE : TextView.VISIBLE);
		}
		// Draw image
		ImageView imageView = (ImageView) findViewById(R.id.image_icrt_title);
		if (null != imageView) {
			imageView.setVisibility((isIcrtNews) ? ImageView.VISIBLE : ImageView.INVISIBLE);
		}
		// Change text
		textView = (TextView) findViewById(R.id.textview_total_words);
		if (textView != null) {
			textView.setText(getString((isIcrtNews) ? R.string.icrt_today_news_total_words : R.string.book_total_words));
		}

		// If it is ICRT news, hide the right part of part 1
		part1RightLayout = (RelativeLayout)findViewById(R.id.layout_part1_right);
		if (part1RightLayout != null) {
			// The right part of Part 1 is hidden only for ICRT news. Otherwise it keeps the
			// visibility set in the layout.
			if (isIcrtNews)
				part1RightLayout.setVisibility(View.GONE);
		}

		// If it is logged in, show part2Layout, which contains words in "My Words", i.e. "familiarity"
		isLoggedIn = getSharedPreferences("MemberTag", 0).getBoolean("IsLoggedIn", false);
		// When not logged in, Part 2 keeps its layout visibility until the REMEMBER tab handler
		// reveals it after a later login check.
		part2Layout = (LinearLayout)findViewById(R.id.layout_part2);
		if (isLoggedIn) {
			if (part2Layout != null)
				part2Layout.setVisibility(RelativeLayout.VISIBLE);
		}

		// Open word list
		ImageButton imageButton = (ImageButton) findViewById(R.id.bt_wordlist);
		if (imageButton != null) {
			// The button still gets its listener when hidden, but a GONE view cannot be tapped.
			imageButton.setVisibility((hideWordListButton) ? View.GONE : View.VISIBLE);
			imageButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// If no data is loaded, return
					if (!dataLoaded) return;
					// Get the word list
					ArrayList<String> wordArray = getWordList();
					// With no words, ICRT news explains that the news uses an old format. Other
					// books do nothing.
					if (wordArray != null  &&  wordArray.size() != 0)
						openWordList(wordArray, null);
					else if (isIcrtNews)
						AppUtils.showMessage(StatisticsActivity.this, R.string.msg_no_words_because_old_news_format);
				}
			});
		}

		// Back button
		imageButton = (ImageButton) findViewById(R.id.bt_back);
		if (imageButton != null) {
			imageButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The back button finishes at once, whereas the hardware Back key is blocked
					// while content is loading.
					finish();
				}
			});
		}

		// Set onClick listeners to the level buttons of GEPT/CEEC/TOEIC/WF
		// and the familiarity levels of REMEMBER (熟悉度)
		setupClickListeners();

		// Set currentTab to WF as default
		currentTab = TabType.TAB_WF;
		// Tabs
		setupTabs();
		// setupTabs must run before showSelectedTab so the default WF tab is highlighted and its
		// container is the one made visible.
		showSelectedTab();
  	}
	// Override life cycle
	@Override
    protected void onDestroy() {
        // Shared readers are reset only when this activity's own loadContent opened the file, so
        // data loaded by another screen is kept.
        super.onDestroy();

		// 若該單元無讀取任何檔案, 不須要釋放資源
		if (EBook.isType1Or4(bookType)) {
			if (fileOpened)
				TextCursor.getInstance().reset();
		} else if (EBook.isType7(bookType)) {
			if (fileOpened)
				AudioCursor.getInstance().reset();
		} else if (EBook.isType5To9(bookType)) {
			if (fileOpened)
				CatalogManager.getInstance().reset();
		}
    }
	// Override life cycle
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back is always consumed. It finishes the activity only when no load is in
                // progress, otherwise the press does nothing.
                if (contentReady) finish();
				return true;
		}
        return super.onKeyDown(keyCode, event);
	}

	// Override life cycle
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// Loading is done here, after onCreate has set up the views, so updateImageVisibility and
		// updateStatistics find their views.
		super.onPostCreate(savedInstanceState);

  		// Load content now
		contentReady = false;
		// Both flags drop before the load so no handler or key press acts on half-loaded data.
		dataLoaded = false;

		// On success the flags go up before updateStatistics, which returns at once unless
		// dataLoaded is true.
		if (loadContent()) {
			contentReady = true;
			dataLoaded = true;
			// Adjust image visibility based on lesson type
			updateImageVisibility();
			// Update the counting of marked words
			updateStatistics();
		} else {
			// Fail to open file, show warning and finish it
			showMessageAndFinish(getResources().getString(R.string.msg_fail_to_open_content));
			// contentReady goes back to true after a failure so Back can still close the screen
			// while the dialog is shown.
			contentReady = true;
		}
	}

	// Show message and finish the activity
	private void showMessageAndFinish(String message) {
		// The dialog has a single neutral button, so the only way forward it offers is closing the
		// activity.
		AlertDialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The dialog is dismissed before finish so it is not left attached to a finishing
				// activity.
				finish();
			}
		});
		dialog =builder.create();
		dialog.show();
	}
	// Layout of Part2
	private LinearLayout part2Layout = null;
	// Right part of Part1
	private RelativeLayout part1RightLayout = null;
	// Whether the member is logged in
	private boolean isLoggedIn = false;

	// Dataload
	private boolean dataLoaded = false;
	/**
	 * Set only when loadContent opened the file itself; onDestroy reads it to decide whether to
	 * reset the shared reader.
	 */
	private boolean fileOpened = false;	// true:已開啟單元內容  false:尚未開啟單元內容

}
