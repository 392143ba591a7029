/*
 * Lets the user choose vocabulary test options and shows word counts and mastery for the current
 * choice. The options are a test mode with one area per mode, a level inside the gept or ceec
 * mode, a scope and a question count. onCreate restores every choice from the private preferences
 * file "VocTestOptionsActivity" before the setup methods run, because each setup method highlights
 * the control that matches a restored field. Each later change is written back to that file at
 * once with apply(). onPostCreate then shows only the current mode's area, fills its statistics
 * and may open an intro dialog; the activity ends with RESULT_OK from the start confirmation or
 * RESULT_CANCELED on back.
 */
package tw.com.renberio.icrtmebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvotra.icrt.test1.R;

import java.util.Locale;

import tw.com.renberio.mebookv3.WordDatabase;

public class VocTestOptionsActivity extends AppCompatActivity {
    /**
     * geptIndex and ceecIndex are zero-based button positions, and the database queries receive
     * them plus one, so geptIndex 2 asks for level 3. questionCountIndex is a position in the
     * voctest_question_count_options array, not the count itself.
     */
    private int geptIndex, ceecIndex, questionCountIndex;
    private int testMode = 0;   // 0...gept, 1...ceec, 2...toeic
    /**
     * Sized to match the three gept and six ceec level buttons and filled by setupLevelButtons;
     * they are indexed by geptIndex and ceecIndex to move the highlight, and an entry stays null
     * if its button is absent from the layout.
     */
    private ImageButton[] geptButtons = new ImageButton[3];
    private ImageButton[] ceecButtons = new ImageButton[6];
    private int testScope = 0;  // option index, 0...全選題, 1...Level0~6, 2...Level7
    /**
     * Read from the ShowTestNotice intent extra in onCreate, defaulting to true when the extra is
     * absent, and checked in onPostCreate to decide whether the intro dialog opens.
     */
    private boolean showTestNotice = true;

    /**
     * Fills the ceec area's three labels for level ceecIndex + 1: total words from
     * WordDatabaseHelper, mastered words from WordDatabase, then a whole-number percentage. If the
     * helper singleton is null, no label is touched.
     */
    private void updateCeecStats() {
        WordDatabaseHelper dbHelper = WordDatabaseHelper.getInstance();
        if (dbHelper == null) {
            return;
        }

        int totalWords = 0, masteredWords;

        TextView ceecTextView = (TextView)findViewById(R.id.textview_ceec_words);
        // The total is queried only when its label exists; without the label, totalWords stays 0
        // and the percentage step below is skipped.
        if (ceecTextView != null) {
            totalWords = dbHelper.countByCeec(ceecIndex + 1);
            ceecTextView.setText(String.format(Locale.getDefault(), getString(R.string.voctest_words), totalWords));
        }

        // A null user database counts as zero mastered words, so with a non-zero total the
        // percentage reads 0%.
        WordDatabase userDb = WordDatabase.getInstance();
        if (userDb == null) {
            masteredWords = 0;
        } else {
            TextView masteryTextView = (TextView)findViewById(R.id.textview_ceec_done_words);
            if (masteryTextView != null) {
                masteredWords = userDb.countMasteredByCeec(ceecIndex + 1);
                masteryTextView.setText(String.format(Locale.getDefault(), getString(R.string.voctest_words), masteredWords));
            } else {
                masteredWords = 0;
            }
        }

        TextView percentageTextView = (TextView)findViewById(R.id.textview_ceec_percentage);
        // The totalWords > 0 test keeps the integer division from dividing by zero, and a level
        // with no words leaves the label's earlier text in place. Division truncates: 37 mastered
        // out of 120 gives 3700 / 120 = 30, shown as "30%".
        if (percentageTextView != null && totalWords > 0) {
            percentageTextView.setText(String.format(Locale.getDefault(), "%d%%", masteredWords * 100 / totalWords));
        }
    }

    /**
     * Makes visible the one area whose position matches testMode (0 gept, 1 ceec, 2 toeic) and
     * hides the others with GONE so they take no space. Only the visible area's statistics are
     * refreshed, so hidden areas cost no database queries.
     */
    private void updateAreaVisibility() {
        RelativeLayout geptArea = (RelativeLayout)findViewById(R.id.layout_gept_area);
        if (geptArea != null) {
            if (0 == testMode) {
                geptArea.setVisibility(View.VISIBLE);
                updateGeptStats();
            } else {
                geptArea.setVisibility(View.GONE);
            }
        }

        RelativeLayout ceecArea = (RelativeLayout)findViewById(R.id.layout_ceec_area);
        if (ceecArea != null) {
            if (1 == testMode) {
                ceecArea.setVisibility(View.VISIBLE);
                updateCeecStats();
            } else {
                ceecArea.setVisibility(View.GONE);
            }
        }

        RelativeLayout toeicArea = (RelativeLayout)findViewById(R.id.layout_toeic_area);
        if (toeicArea != null) {
            if (2 == testMode) {
                toeicArea.setVisibility(View.VISIBLE);
                updateToeicStats();
            } else {
                toeicArea.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same steps as updateCeecStats for level geptIndex + 1, except the total is queried even when
     * its label is missing, so the percentage can still be shown.
     */
    private void updateGeptStats() {
        WordDatabaseHelper dbHelper = WordDatabaseHelper.getInstance();
        if (dbHelper == null) {
            return;
        }

        int totalWords = dbHelper.countByGept(geptIndex + 1);

        TextView geptTextView = (TextView)findViewById(R.id.textview_gept_words);
        if (geptTextView != null) {
            geptTextView.setText(String.format(Locale.getDefault(), getString(R.string.voctest_words), totalWords));
        }

        int masteredWords;
        WordDatabase userDb = WordDatabase.getInstance();
        if (userDb == null) {
            masteredWords = 0;
        } else {
            TextView masteryTextView = (TextView)findViewById(R.id.textview_gept_done_words);
            if (masteryTextView != null) {
                masteredWords = userDb.countMasteredByGept(geptIndex + 1);
                masteryTextView.setText(String.format(Locale.getDefault(), getString(R.string.voctest_words), masteredWords));
            } else {
                masteredWords = 0;
            }
        }

        // For example, 45 of 300 words mastered gives 4500 / 300 = 15, shown as "15%". The step is
        // skipped when the level has no words.
        TextView percentageTextView = (TextView)findViewById(R.id.textview_gept_percentage);
        if (percentageTextView != null && totalWords > 0) {
            percentageTextView.setText(String.format(Locale.getDefault(), "%d%%", masteredWords * 100 / totalWords));
        }
    }

    /**
     * Same steps for the toeic area, which has no level, so both counts cover all toeic words.
     */
    private void updateToeicStats() {
        WordDatabaseHelper dbHelper = WordDatabaseHelper.getInstance();
        if (dbHelper == null) {
            return;
        }

        int totalWords = 0, masteredWords;

        TextView toeicTextView = (TextView)findViewById(R.id.textview_toeic_words);
        if (toeicTextView != null) {
            totalWords = dbHelper.countToeic();
            toeicTextView.setText(String.format(Locale.getDefault(), getString(R.string.voctest_words), totalWords));
        }

        WordDatabase userDb = WordDatabase.getInstance();
        if (userDb == null) {
            masteredWords = 0;
        } else {
            TextView masteryTextView = (TextView)findViewById(R.id.textview_toeic_done_words);
            if (masteryTextView != null) {
                masteredWords = userDb.countMasteredToeic();
                masteryTextView.setText(String.format(Locale.getDefault(), getString(R.string.voctest_words), masteredWords));
            } else {
                masteredWords = 0;
            }
        }

        TextView percentageTextView = (TextView)findViewById(R.id.textview_toeic_percentage);
        if (percentageTextView != null && totalWords > 0) {
            percentageTextView.setText(String.format(Locale.getDefault(), "%d%%", masteredWords * 100 / totalWords));
        }
    }

    /**
     * Puts the unselected drawable on all three mode buttons. Callers then paint the chosen button
     * with wtest_chooseb, which is how the buttons behave as a radio group.
     */
    private void resetModeButtons() {
        ImageButton imgButton = (ImageButton)findViewById(R.id.btn_radio_gept);
        if (imgButton != null) {
            imgButton.setBackgroundResource(R.drawable.wtest_choosea);
        }
        imgButton = (ImageButton)findViewById(R.id.btn_radio_ceec);
        if (imgButton != null) {
            imgButton.setBackgroundResource(R.drawable.wtest_choosea);
        }
        imgButton = (ImageButton)findViewById(R.id.btn_radio_toeic);
        if (imgButton != null) {
            imgButton.setBackgroundResource(R.drawable.wtest_choosea);
        }
    }

    /**
     * Scope counterpart of resetModeButtons, used in the same reset-then-paint order by
     * setupScopeButtons.
     */
    private void resetScopeButtons() {
        ImageButton optionButton = (ImageButton)findViewById(R.id.btn_radio_scope_all);
        if (optionButton != null) {
            optionButton.setBackgroundResource(R.drawable.wtest_choosea);
        }
        optionButton = (ImageButton)findViewById(R.id.btn_radio_scope_level7);
        if (optionButton != null) {
            optionButton.setBackgroundResource(R.drawable.wtest_choosea);
        }
        optionButton = (ImageButton)findViewById(R.id.btn_radio_scope_level0to6);
        if (optionButton != null) {
            optionButton.setBackgroundResource(R.drawable.wtest_choosea);
        }
    }

    /**
     * Shows the wtest_notice1 image in the shared notice layout as a dialog. Its continue button
     * only dismisses the dialog, and the options screen stays open.
     */
    private void showIntroNotice() {
        LayoutInflater inflater = getLayoutInflater();
        // Inflated without a parent because the dialog takes the view as its content through
        // setView.
        RelativeLayout dialogLayout = (RelativeLayout)inflater.inflate(R.layout.layout_voctest_notice, null);
        if (dialogLayout == null) {
            return;
        }
        ImageView iv = dialogLayout.findViewById(R.id.image_notice);
        if (iv != null) {
            iv.setBackgroundResource(R.drawable.wtest_notice1);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogLayout);
        final AlertDialog dialog = builder.create();
        dialog.show();
        // The dialog's window is checked only after show(); making its background transparent
        // removes the default dialog frame color behind the inflated layout.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // The listener captures the final dialog created above, so a click dismisses that same
        // dialog.
        Button btn = dialogLayout.findViewById(R.id.btn_continue);
        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Moves the ceec highlight to the given button (0..5) and stores the new index under
     * CeecIndex. Choosing the current level, or passing an index outside 0..5, does nothing, and
     * this check comes before any array access.
     */
    private void selectCeecLevel(int ceecButtonIndex) {
        if (ceecButtonIndex == ceecIndex || ceecButtonIndex < 0 || ceecButtonIndex > 5) {
            return;
        }

        // Background resource 0 clears the highlight from the previous button; this step must run
        // before ceecIndex changes, because it uses the old index.
        if (ceecButtons[ceecIndex] != null){
            ceecButtons[ceecIndex].setBackgroundResource(0);
        }
        ceecIndex = ceecButtonIndex;
        if (ceecButtons[ceecIndex] != null){
            ceecButtons[ceecIndex].setBackgroundResource(R.drawable.wtest_choose_level);
        }

        SharedPreferences.Editor preferencesEditor = getSharedPreferences("VocTestOptionsActivity", MODE_PRIVATE).edit();
        preferencesEditor.putInt("CeecIndex", ceecIndex);
        preferencesEditor.apply();
    }

    /**
     * Same steps as selectCeecLevel for the three gept buttons (0..2), stored under GeptIndex.
     */
    private void selectGeptLevel(int geptButtonIndex) {
        if (geptButtonIndex == geptIndex || geptButtonIndex < 0 || geptButtonIndex > 2) {
            return;
        }

        if (geptButtons[geptIndex] != null) {
            geptButtons[geptIndex].setBackgroundResource(0);
        }
        geptIndex = geptButtonIndex;
        if (geptButtons[geptIndex] != null) {
            geptButtons[geptIndex].setBackgroundResource(R.drawable.wtest_choose_level);
        }

        SharedPreferences.Editor preferencesEditor = getSharedPreferences("VocTestOptionsActivity", MODE_PRIVATE).edit();
        preferencesEditor.putInt("GeptIndex", geptIndex);
        preferencesEditor.apply();
    }

    /**
     * onCreate reads TestMode back with a default of 0 when it has never been saved.
     */
    private void saveTestMode(int mode) {
        SharedPreferences.Editor preferencesEditor = getSharedPreferences("VocTestOptionsActivity", MODE_PRIVATE).edit();
        preferencesEditor.putInt("TestMode", mode);
        preferencesEditor.apply();
    }

    /**
     * Stores one of the three scope positions set by setupScopeButtons; onCreate reads it back
     * with a default of 0.
     */
    private void saveTestScope(int scope) {
        SharedPreferences.Editor preferencesEditor = getSharedPreferences("VocTestOptionsActivity", MODE_PRIVATE).edit();
        preferencesEditor.putInt("TestScope", scope);
        preferencesEditor.apply();
    }

    /**
     * Ends the options screen and reports RESULT_CANCELED. Both the on-screen back button and the
     * system back key use it, so the caller can tell a cancel from a start.
     */
    private void cancelTest() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Binds the question-count spinner to the voctest_question_count_options string array and
     * selects the stored position. Nothing is set up if the spinner is missing from the layout.
     */
    private void setupQuestionCountSpinner() {
        Spinner generalSpinner = (Spinner)findViewById(R.id.spinner_question_count);
        if (generalSpinner == null) {
            return;
        }
        // The listener is in place before setSelection below; the restored position it then
        // reports matches questionCountIndex and is ignored.
        generalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Skips the write when the reported position equals the stored one, as happens
                // when the spinner reports the position restored from preferences.
                if (position == questionCountIndex) {
                    return;
                }

                questionCountIndex = position;
                // Saved under TestQuestionCount as a spinner position; onCreate defaults it to 1,
                // the array's second entry.
                SharedPreferences.Editor preferencesEditor = getSharedPreferences("VocTestOptionsActivity", MODE_PRIVATE).edit();
                preferencesEditor.putInt("TestQuestionCount", questionCountIndex);
                preferencesEditor.apply();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.voctest_question_count_options, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        generalSpinner.setAdapter(adapter);

        // Runs after setAdapter, since the spinner needs the adapter's items before a position can
        // be selected.
        generalSpinner.setSelection(questionCountIndex);
    }

    /**
     * Looks up the three gept and six ceec level buttons, highlights the one matching the restored
     * index, and gives each a listener that selects its level and then refreshes that mode's
     * statistics. Must run after geptIndex and ceecIndex are loaded in onCreate.
     */
    private void setupLevelButtons() {
        geptButtons[0] = (ImageButton)findViewById(R.id.btn_gept1);
        if (geptButtons[0] != null) {
            geptButtons[0].setBackgroundResource(0 == geptIndex ? R.drawable.wtest_choose_level : 0);
            geptButtons[0].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectGeptLevel(0);
                    // The statistics refresh even when selectGeptLevel returned early for the
                    // current level; the labels are then rewritten with the same values.
                    updateGeptStats();
                }
            });
        }

        geptButtons[1] = (ImageButton)findViewById(R.id.btn_gept2);
        if (geptButtons[1] != null) {
            geptButtons[1].setBackgroundResource(1 == geptIndex ? R.drawable.wtest_choose_level : 0);
            geptButtons[1].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectGeptLevel(1);
                    updateGeptStats();
                }
            });
        }

        geptButtons[2] = (ImageButton)findViewById(R.id.btn_gept3);
        if (geptButtons[2] != null) {
            geptButtons[2].setBackgroundResource(2 == geptIndex ? R.drawable.wtest_choose_level : 0);
            geptButtons[2].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectGeptLevel(2);
                    updateGeptStats();
                }
            });
        }

        // The ceec buttons follow the same pattern for indices 0..5, each refreshing the ceec
        // statistics after selecting.
        ceecButtons[0] = (ImageButton)findViewById(R.id.btn_ceec1);
        if (ceecButtons[0] != null) {
            ceecButtons[0].setBackgroundResource(0 == ceecIndex ? R.drawable.wtest_choose_level : 0);
            ceecButtons[0].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectCeecLevel(0);
                    updateCeecStats();
                }
            });
        }

        ceecButtons[1] = (ImageButton)findViewById(R.id.btn_ceec2);
        if (ceecButtons[1] != null) {
            ceecButtons[1].setBackgroundResource(1 == ceecIndex ? R.drawable.wtest_choose_level : 0);
            ceecButtons[1].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectCeecLevel(1);
                    updateCeecStats();
                }
            });
        }

        ceecButtons[2] = (ImageButton)findViewById(R.id.btn_ceec3);
        if (ceecButtons[2] != null) {
            ceecButtons[2].setBackgroundResource(2 == ceecIndex ? R.drawable.wtest_choose_level : 0);
            ceecButtons[2].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectCeecLevel(2);
                    updateCeecStats();
                }
            });
        }

        ceecButtons[3] = (ImageButton)findViewById(R.id.btn_ceec4);
        if (ceecButtons[3] != null) {
            ceecButtons[3].setBackgroundResource(3 == ceecIndex ? R.drawable.wtest_choose_level : 0);
            ceecButtons[3].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectCeecLevel(3);
                    updateCeecStats();
                }
            });
        }

        ceecButtons[4] = (ImageButton)findViewById(R.id.btn_ceec5);
        if (ceecButtons[4] != null) {
            ceecButtons[4].setBackgroundResource(4 == ceecIndex ? R.drawable.wtest_choose_level : 0);
            ceecButtons[4].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectCeecLevel(4);
                    updateCeecStats();
                }
            });
        }

        ceecButtons[5] = (ImageButton)findViewById(R.id.btn_ceec6);
        if (ceecButtons[5] != null) {
            ceecButtons[5].setBackgroundResource(5 == ceecIndex ? R.drawable.wtest_choose_level : 0);
            ceecButtons[5].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectCeecLevel(5);
                    updateCeecStats();
                }
            });
        }
    }

    /**
     * Highlights the button of the restored testMode and wires each mode button to switch modes. A
     * switch saves the mode, repaints the group, then swaps the visible area. Clicking the active
     * mode returns early, so nothing is saved or redrawn.
     */
    private void setupModeButtons() {
        final ImageButton geptRadioButton = (ImageButton)findViewById(R.id.btn_radio_gept);
        if (geptRadioButton != null) {
            // Only the button of the restored mode resets the group and takes the selected
            // drawable; the other buttons keep whatever background the layout gave them.
            if (0 == testMode) {
                resetModeButtons();
                geptRadioButton.setBackgroundResource(R.drawable.wtest_chooseb);
            }
            geptRadioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (0 == testMode) {
                        return;
                    }

                    // testMode is set before updateAreaVisibility, which reads it to choose the
                    // area to show.
                    testMode = 0;
                    saveTestMode(testMode);
                    resetModeButtons();
                    geptRadioButton.setBackgroundResource(R.drawable.wtest_chooseb);

                    updateAreaVisibility();
                }
            });
        }

        final ImageButton ceecRadioButton = (ImageButton)findViewById(R.id.btn_radio_ceec);
        if (ceecRadioButton != null) {
            if (1 == testMode) {
                resetModeButtons();
                ceecRadioButton.setBackgroundResource(R.drawable.wtest_chooseb);
            }
            ceecRadioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (1 == testMode) {
                        return;
                    }

                    testMode = 1;
                    saveTestMode(testMode);
                    resetModeButtons();
                    ceecRadioButton.setBackgroundResource(R.drawable.wtest_chooseb);

                    updateAreaVisibility();
                }
            });
        }

        final ImageButton toeicRadioButton = (ImageButton)findViewById(R.id.btn_radio_toeic);
        if (toeicRadioButton != null) {
            if (2 == testMode) {
                resetModeButtons();
                toeicRadioButton.setBackgroundResource(R.drawable.wtest_chooseb);
            }
            toeicRadioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (2 == testMode) {
                        return;
                    }

                    testMode = 2;
                    saveTestMode(testMode);
                    resetModeButtons();
                    toeicRadioButton.setBackgroundResource(R.drawable.wtest_chooseb);

                    updateAreaVisibility();
                }
            });
        }
    }

    /**
     * Same reset-then-paint radio pattern for the scope buttons. A scope change saves and repaints
     * but changes no area or statistics, since scope affects nothing displayed here.
     */
    private void setupScopeButtons() {
        final ImageButton allLevelsRadioButton = (ImageButton)findViewById(R.id.btn_radio_scope_all);
        if (allLevelsRadioButton != null) {
            if (0 == testScope) {
                resetScopeButtons();
                allLevelsRadioButton.setBackgroundResource(R.drawable.wtest_chooseb);
            }
            allLevelsRadioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (0 == testScope) {
                        return;
                    }

                    testScope = 0;
                    saveTestScope(testScope);
                    resetScopeButtons();
                    allLevelsRadioButton.setBackgroundResource(R.drawable.wtest_chooseb);
                }
            });
        }

        final ImageButton level0to6RadioButton = (ImageButton)findViewById(R.id.btn_radio_scope_level0to6);
        if (level0to6RadioButton != null) {
            if (1 == testScope) {
                resetScopeButtons();
                level0to6RadioButton.setBackgroundResource(R.drawable.wtest_chooseb);
            }
            level0to6RadioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (1 == testScope) {
                        return;
                    }

                    testScope = 1;
                    saveTestScope(testScope);
                    resetScopeButtons();
                    level0to6RadioButton.setBackgroundResource(R.drawable.wtest_chooseb);
                }
            });
        }

        final ImageButton level7RadioButton = (ImageButton)findViewById(R.id.btn_radio_scope_level7);
        if (level7RadioButton != null) {
            if (2 == testScope) {
                resetScopeButtons();
                level7RadioButton.setBackgroundResource(R.drawable.wtest_chooseb);
            }
            level7RadioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (2 == testScope) {
                        return;
                    }

                    testScope = 2;
                    saveTestScope(testScope);
                    resetScopeButtons();
                    level7RadioButton.setBackgroundResource(R.drawable.wtest_chooseb);
                }
            });
        }
    }

    /**
     * Shows the wtest_notice2 image in the shared notice layout. The continue button ends the
     * activity with RESULT_OK, the only path in this class that reports success; dismissing the
     * dialog any other way leaves the options screen open.
     */
    private void confirmStartTest() {
        LayoutInflater inflater = getLayoutInflater();
        RelativeLayout dialogLayout = (RelativeLayout)inflater.inflate(R.layout.layout_voctest_notice, null);
        if (dialogLayout == null) {
            return;
        }
        ImageView iv = dialogLayout.findViewById(R.id.image_notice);
        if (iv != null) {
            iv.setBackgroundResource(R.drawable.wtest_notice2);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogLayout);
        final AlertDialog dialog = builder.create();
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        Button btn = dialogLayout.findViewById(R.id.btn_continue);
        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // The dialog is dismissed before finish, and the result is set before finish
                    // so the caller receives RESULT_OK.
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            });
        }
    }

    /**
     * Routes the system back key through cancelTest, so it reports RESULT_CANCELED like the
     * on-screen back button.
     */
    @Override
    public void onBackPressed() {
        cancelTest();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voc_test_options);

        showTestNotice = getIntent().getBooleanExtra("ShowTestNotice", true);

        TextView titleTextView = (TextView)findViewById(R.id.textview_title);
        if (titleTextView != null) {
            titleTextView.setText(getString(R.string.webpage_voc_test));
        }

        // Every choice is restored before the setup calls below because each setup method reads
        // these fields to highlight its controls. Defaults when nothing is saved: gept level 0,
        // ceec level 0, mode 0, scope 0, question-count position 1.
        SharedPreferences preferences = getSharedPreferences("VocTestOptionsActivity", MODE_PRIVATE);

        geptIndex = preferences.getInt("GeptIndex", 0);
        ceecIndex = preferences.getInt("CeecIndex", 0);
        testMode = preferences.getInt("TestMode", 0);
        testScope = preferences.getInt("TestScope", 0);
        questionCountIndex = preferences.getInt("TestQuestionCount", 1);

        // None of these calls shows an area or fills statistics; that happens in onPostCreate once
        // creation has finished.
        setupModeButtons();
        setupLevelButtons();
        setupScopeButtons();
        setupQuestionCountSpinner();

        // Starting goes through the confirmation dialog; only its continue button reports
        // RESULT_OK.
        Button startButton = (Button)findViewById(R.id.btn_start_testing);
        if (startButton != null) {
            startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmStartTest();
                }
            });
        }
        ImageButton backButton = (ImageButton)findViewById(R.id.bt_back);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelTest();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs after onCreate has set the layout and restored the fields, so the current mode's area
     * can be shown and filled. The intro notice then opens over it unless the ShowTestNotice extra
     * was false.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        updateAreaVisibility();

        if (showTestNotice) {
            showIntroNotice();
        }
    }
}
