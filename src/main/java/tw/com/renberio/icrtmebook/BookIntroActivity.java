/*
 * Shows the store page for one book and lets the member add it to the local shelf database.
 * onCreate reads the book's attributes from the launching intent and the login state from shared
 * preferences, then fills in the title, cover, type icon and a web description, and wires every
 * button. An intro tab and a distribution tab switch between the web description and a panel with
 * five sub-tabs of word-count rows. onPostCreate then fetches vocabulary statistics over the
 * network; on success the callback stores them in fields and redraws the counters and every panel.
 * The obtain and subscribe buttons are recomputed from the subscription license and the database
 * at creation and again when the subscribe screen returns.
 */
package tw.com.renberio.icrtmebook;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.ralvotra.icrt.test1.R;

import java.io.StringReader;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import tw.com.ralvotra.utility.BitmapUtils;
import tw.com.ralvotra.utility.FileUtils;

// intro to book
public class BookIntroActivity extends AppCompatActivity
{
    /**
     * Set to true at the start of onCreate and checked first in obtainBook, which does nothing
     * while it is false; onCreate also uses it to decide the obtain button's first visibility.
     */
    private boolean canObtain;
    /**
     * Member id read from shared preferences, and null if it was never stored. It goes into the
     * statistics URL only while isLoggedIn is true; otherwise an empty string is sent in its
     * place.
     */
    private String memberUid = null;
    /**
     * Read once in onCreate and never changed afterwards. It decides whether the "done" statistic
     * rows and summary rows are shown, whether the remember sub-tab can be opened, and whether
     * memberUid goes into the statistics request.
     */
    private boolean isLoggedIn = false;

    /**
     * Database key for a subscribed copy, and the id placed in the description and statistics
     * URLs. Without a subscription, the database key is this id with "_50" appended instead.
     */
    private String bookId;
    /**
     * Copied unchanged into the EBook that obtainBook inserts.
     */
    private String bookSku;
    private String deliveryId;// 交易編號
    /**
     * Shown as the page title and used in the already-on-shelf message. For type-9 books, onCreate
     * splits it at commas into a name and an episode.
     */
    private String bookTitle;
    /**
     * File name of the cover image under the content directory; it is also copied into the
     * inserted EBook's bookAuthor field.
     */
    private String bookIconName;
    /**
     * Book type number. The EBook type predicates use it to pick the type icon and the description
     * URL, to split type-9 titles, and to skip statistics and hide the analysis tab for type-3
     * books.
     */
    private int bookTypeNo;
    /**
     * Copied into the inserted EBook's eBookTypeUser field.
     */
    private String bookTypeName;
    /**
     * Word count from the intent, shown in textVocNumber at creation. A later statistics response
     * overwrites that text with the server total, but only while the view is still visible.
     */
    private int vocNumber;
    /**
     * Becomes the inserted book's trialDays only for a subscribed member; an unsubscribed insert
     * always stores 1.
     */
    private int bookTrialNo;
    /**
     * Copied into the inserted EBook. Without a subscription, it chooses between offering a trial
     * obtain button and showing only the subscribe button.
     */
    private boolean hasTrial;

    /**
     * Inflates the post-obtain dialog, shows it, and wires its two buttons. The three parameters
     * are captured by the second button's listener and passed on to the home screen. It returns
     * false only when inflation yields null, and obtainBook ignores the result.
     */
    private boolean showObtainedDialog(final String bookId, final String bookTitle, final int bookTypeNo)
    {
        RelativeLayout dialogView = (RelativeLayout) getLayoutInflater().inflate(R.layout.layout_book_obtained, null);
        if (dialogView == null)
        {
            return false;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();
        // The window is looked up after show(), and getWindow may return null, hence the check. A
        // transparent background lets only the inflated layout's own drawing appear, without the
        // default dialog frame.
        dialog.show();

        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null)
        {
            dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
        }

        ImageButton closeDialogButton = dialogView.findViewById(R.id.btn_close);
        if (closeDialogButton != null)
        {
            closeDialogButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Close dismisses the dialog and also finishes this activity, returning to
                    // whichever screen launched it.
                    dialog.dismiss();
                    finish();
                }
            });
        }

        ImageButton knownButton = dialogView.findViewById(R.id.btn_download_and_open);
        if (knownButton != null)
        {
            knownButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The dialog is dismissed before navigating, so it is never left attached to a
                    // finishing window.
                    dialog.dismiss();

                    // FLAG_ACTIVITY_CLEAR_TOP: if RenberioHomeActivity is already in the task,
                    // every activity above it, this one included, is cleared. The three extras
                    // tell the home screen which book was just added and its type.
                    Intent intentToRenberioHome = new Intent(BookIntroActivity.this, RenberioHomeActivity.class);
                    intentToRenberioHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Bundle bookAttributes = new Bundle();
                    bookAttributes.putString("ObtainedBookID", bookId);
                    bookAttributes.putString("ObtainedBookName", bookTitle);
                    bookAttributes.putInt("ObtainedBookType", bookTypeNo);
                    intentToRenberioHome.putExtras(bookAttributes);
                    startActivity(intentToRenberioHome);
                }
            });
        }

        return true;
    }

    /**
     * Selected sub-tab of the distribution panel, numbered 0 to 4 as listed in showSelectedVocTab.
     * Each tab listener compares against it so that a repeated click does nothing. It starts at 0,
     * and onCreate sets it to 0 again before setupVocTabs.
     */
    private int vocTabIndex = 0;

    /**
     * Makes exactly one of the five layers inside vocTabs visible, chosen by vocTabIndex. All five
     * are hidden first, so two layers never show at once. An index outside 0–4 leaves all of them
     * hidden, and a layer missing from the layout is simply skipped.
     */
    private void showSelectedVocTab(RelativeLayout vocTabs)
    {
        if (vocTabs == null)
        {
            return;
        }

        LinearLayout wfLayer = vocTabs.findViewById(R.id.layout_wf);
        LinearLayout geptLayer = vocTabs.findViewById(R.id.layout_gept);
        LinearLayout ceecLayer = vocTabs.findViewById(R.id.layout_ceec);
        LinearLayout toeicLayer = vocTabs.findViewById(R.id.layout_toeic);
        LinearLayout rememberLayer = vocTabs.findViewById(R.id.layout_remember);
        // INVISIBLE keeps each hidden layer's space in the layout, unlike GONE, so the panel's
        // size does not jump when the tab changes.
        if (wfLayer != null)
        {
            wfLayer.setVisibility(View.INVISIBLE);
        }
        if (geptLayer != null)
        {
            geptLayer.setVisibility(View.INVISIBLE);
        }
        if (ceecLayer != null)
        {
            ceecLayer.setVisibility(View.INVISIBLE);
        }
        if (toeicLayer != null)
        {
            toeicLayer.setVisibility(View.INVISIBLE);
        }
        if (rememberLayer != null)
        {
            rememberLayer.setVisibility(View.INVISIBLE);
        }

        // vocTabIndex:
        // 0: wf
        // 1: gept
        // 2: ceec
        // 3: toeic
        // 4: remember
        if (vocTabIndex == 0)
        {
            if (wfLayer != null)
            {
                wfLayer.setVisibility(View.VISIBLE);
            }
        }
        else if (1 == vocTabIndex)
        {
            if (geptLayer != null)
            {
                geptLayer.setVisibility(View.VISIBLE);
            }
        }
        else if (2 == vocTabIndex)
        {
            if (ceecLayer != null)
            {
                ceecLayer.setVisibility(View.VISIBLE);
            }
        }
        else if (3 == vocTabIndex)
        {
            if (toeicLayer != null)
            {
                toeicLayer.setVisibility(View.VISIBLE);
            }
        }
        else if (4 == vocTabIndex)
        {
            if (rememberLayer != null)
            {
                rememberLayer.setVisibility(View.VISIBLE);
            }
        }

        // 捲到最上面
        ScrollView layouts = findViewById(R.id.scrollview_of_layouts);
        // The scroll view is looked up in the whole activity, not inside vocTabs. It is reset to
        // the top so that a newly chosen tab starts at its first row.
        if (layouts != null)
        {
            layouts.scrollTo(0, 0);
        }
    }

    /**
     * Returns all five tab buttons and their background layouts to the unselected drawables, the
     * "a" variants. Callers then apply the "b" drawables to the chosen tab only. It must run
     * before that highlight step, or a previously chosen tab stays highlighted next to the new
     * one.
     */
    private void resetVocTabStyles(RelativeLayout vocDistributionLayout)
    {
        if (vocDistributionLayout == null)
        {
            return;
        }

        ImageButton wfTabButton = vocDistributionLayout.findViewById(R.id.tab_btn_wf);
        if (wfTabButton != null)
        {
            wfTabButton.setBackgroundResource(R.drawable.label_freqa);
        }
        ImageButton geptTabButton = vocDistributionLayout.findViewById(R.id.tab_btn_gept);
        if (geptTabButton != null)
        {
            geptTabButton.setBackgroundResource(R.drawable.label_gepta);
        }
        ImageButton ceecTabButton = vocDistributionLayout.findViewById(R.id.tab_btn_ceec);
        if (ceecTabButton != null)
        {
            ceecTabButton.setBackgroundResource(R.drawable.label_ceeca);
        }
        ImageButton toeicTabButton = vocDistributionLayout.findViewById(R.id.tab_btn_toeic);
        if (toeicTabButton != null)
        {
            toeicTabButton.setBackgroundResource(R.drawable.label_toeica);
        }
        ImageButton rememberTabButton = vocDistributionLayout.findViewById(R.id.tab_btn_remember);
        if (rememberTabButton != null)
        {
            rememberTabButton.setBackgroundResource(R.drawable.label_remembera);
        }

        RelativeLayout wfTabLayout = vocDistributionLayout.findViewById(R.id.tab_bkgnd_wf);
        if (wfTabLayout != null)
        {
            wfTabLayout.setBackgroundResource(R.drawable.label_a);
        }
        RelativeLayout geptTabLayout = vocDistributionLayout.findViewById(R.id.tab_bkgnd_gept);
        if (geptTabLayout != null)
        {
            geptTabLayout.setBackgroundResource(R.drawable.label_a);
        }
        RelativeLayout ceecTabLayout = vocDistributionLayout.findViewById(R.id.tab_bkgnd_ceec);
        if (ceecTabLayout != null)
        {
            ceecTabLayout.setBackgroundResource(R.drawable.label_a);
        }
        RelativeLayout toeicTabLayout = vocDistributionLayout.findViewById(R.id.tab_bkgnd_toeic);
        if (toeicTabLayout != null)
        {
            toeicTabLayout.setBackgroundResource(R.drawable.label_a);
        }
        RelativeLayout rememberTabLayout = vocDistributionLayout.findViewById(R.id.tab_bkgnd_remember);
        if (rememberTabLayout != null)
        {
            rememberTabLayout.setBackgroundResource(R.drawable.label_a);
        }
    }

    /**
     * Runs once from onCreate. It highlights whichever of the first four tabs matches vocTabIndex
     * and attaches a click listener to each of the five buttons. Every listener follows the same
     * order: ignore a click on the current tab, store the new index, reset all styles, highlight
     * its own button and background, then call showSelectedVocTab to swap the layers. A button
     * missing from the layout gets no listener.
     */
    private void setupVocTabs(RelativeLayout vocDistributionLayout)
    {
        if (vocDistributionLayout == null)
        {
            return;
        }

        // These are final copies so the anonymous listeners below can capture them.
        final RelativeLayout vocTabs = vocDistributionLayout;

        ImageButton wfTabButton = vocTabs.findViewById(R.id.tab_btn_wf);
        if (wfTabButton != null)
        {
            final ImageButton wfButton = wfTabButton;

            // This only sets the starting highlight. The matching layer is made visible later,
            // when updateContentTab opens the distribution tab.
            if (vocTabIndex == 0)
            {
                resetVocTabStyles(vocTabs);
                wfButton.setBackgroundResource(R.drawable.label_freqb);

                RelativeLayout frequencyTabStyle = vocTabs.findViewById(R.id.tab_bkgnd_wf);
                if (frequencyTabStyle != null)
                {
                    frequencyTabStyle.setBackgroundResource(R.drawable.label_b);
                }
            }

            wfButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // A click on the already selected tab returns before any restyling, so its
                    // scroll position is kept rather than reset to the top.
                    if (vocTabIndex == 0)
                    {
                        return;
                    }

                    // The index is stored before showSelectedVocTab runs, because that method
                    // reads the field rather than taking the tab as an argument.
                    vocTabIndex = 0;
                    resetVocTabStyles(vocTabs);

                    wfButton.setBackgroundResource(R.drawable.label_freqb);

                    RelativeLayout frequencyTabStyle = vocTabs.findViewById(R.id.tab_bkgnd_wf);
                    if (frequencyTabStyle != null)
                    {
                        frequencyTabStyle.setBackgroundResource(R.drawable.label_b);
                    }

                    showSelectedVocTab(vocTabs);
                }
            });
        }

        ImageButton geptTabButton = vocTabs.findViewById(R.id.tab_btn_gept);
        if (geptTabButton != null)
        {
            final ImageButton geptButton = geptTabButton;

            if (1 == vocTabIndex)
            {
                resetVocTabStyles(vocTabs);
                geptButton.setBackgroundResource(R.drawable.label_geptb);

                RelativeLayout geptTabStyle = vocTabs.findViewById(R.id.tab_bkgnd_gept);
                if (geptTabStyle != null)
                {
                    geptTabStyle.setBackgroundResource(R.drawable.label_b);
                }
            }

            geptButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (1 == vocTabIndex)
                    {
                        return;
                    }

                    vocTabIndex = 1;
                    resetVocTabStyles(vocTabs);

                    geptButton.setBackgroundResource(R.drawable.label_geptb);

                    RelativeLayout geptTabStyle = vocTabs.findViewById(R.id.tab_bkgnd_gept);
                    if (geptTabStyle != null)
                    {
                        geptTabStyle.setBackgroundResource(R.drawable.label_b);
                    }

                    showSelectedVocTab(vocTabs);
                }
            });
        }

        ImageButton ceecTabButton = vocTabs.findViewById(R.id.tab_btn_ceec);
        if (ceecTabButton != null)
        {
            final ImageButton ceecButton = ceecTabButton;

            if (2 == vocTabIndex)
            {
                resetVocTabStyles(vocTabs);
                ceecButton.setBackgroundResource(R.drawable.label_ceecb);

                RelativeLayout ceecTabStyle = vocTabs.findViewById(R.id.tab_bkgnd_ceec);
                if (ceecTabStyle != null)
                {
                    ceecTabStyle.setBackgroundResource(R.drawable.label_b);
                }
            }

            ceecButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (2 == vocTabIndex)
                    {
                        return;
                    }

                    vocTabIndex = 2;
                    resetVocTabStyles(vocTabs);

                    ceecButton.setBackgroundResource(R.drawable.label_ceecb);

                    RelativeLayout ceecTabStyle = vocTabs.findViewById(R.id.tab_bkgnd_ceec);
                    if (ceecTabStyle != null)
                    {
                        ceecTabStyle.setBackgroundResource(R.drawable.label_b);
                    }

                    showSelectedVocTab(vocTabs);
                }
            });
        }

        ImageButton toeicTabButton = vocTabs.findViewById(R.id.tab_btn_toeic);
        if (toeicTabButton != null)
        {
            final ImageButton toeicButton = toeicTabButton;

            if (3 == vocTabIndex)
            {
                resetVocTabStyles(vocTabs);
                toeicButton.setBackgroundResource(R.drawable.label_toeicb);

                RelativeLayout toeicTabStyle = vocTabs.findViewById(R.id.tab_bkgnd_toeic);
                if (toeicTabStyle != null)
                {
                    toeicTabStyle.setBackgroundResource(R.drawable.label_b);
                }
            }

            toeicButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (3 == vocTabIndex)
                    {
                        return;
                    }

                    vocTabIndex = 3;
                    resetVocTabStyles(vocTabs);

                    toeicButton.setBackgroundResource(R.drawable.label_toeicb);

                    RelativeLayout toeicTabStyle = vocTabs.findViewById(R.id.tab_bkgnd_toeic);
                    if (toeicTabStyle != null)
                    {
                        toeicTabStyle.setBackgroundResource(R.drawable.label_b);
                    }

                    showSelectedVocTab(vocTabs);
                }
            });
        }

        // the remember tab requires a logged-in member
        ImageButton rememberTabButton = vocTabs.findViewById(R.id.tab_btn_remember);
        if (rememberTabButton != null)
        {
            final ImageButton rememberButton = rememberTabButton;

            // Unlike the other four tabs, this block applies no starting highlight; it only
            // attaches the listener.
            rememberButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (4 == vocTabIndex)
                    {
                        return;
                    }

                    // The login check comes after the same-tab check and before the index changes.
                    // A logged-out click therefore only opens the dialog, leaving the current tab
                    // and its styles as they were.
                    if (!isLoggedIn)
                    {
                        showLoginRequiredDialog();
                        return;
                    }

                    vocTabIndex = 4;
                    resetVocTabStyles(vocTabs);

                    rememberButton.setBackgroundResource(R.drawable.label_rememberb);

                    RelativeLayout toeicTabStyle = vocTabs.findViewById(R.id.tab_bkgnd_remember);
                    if (toeicTabStyle != null)
                    {
                        toeicTabStyle.setBackgroundResource(R.drawable.label_b);
                    }

                    showSelectedVocTab(vocTabs);
                }
            });
        }
    }

    private int contentTab; // 0: intro, 1: distribution
    /**
     * Both tab buttons are kept as fields so that updateContentTab can swap their drawables after
     * onCreate returns.
     */
    private ImageButton introTabButton;
    private ImageButton analysisTabButton;
    /**
     * Totals from the statistics response. totalVocCount is the denominator of every row
     * percentage, and each show*Statistics method returns without drawing while it is zero or
     * less, which is the case until a response arrives. doneVocCount is only shown by
     * refreshVocViews.
     */
    private int doneVocCount;
    private int totalVocCount;
    /**
     * Raw strings from the statistics response. The wf and remember strings hold eight
     * comma-separated counts, ceec six, gept three, and toeic a single number; each Done variant
     * has the same layout with the member's own counts. All of them are null until a successful
     * response.
     */
    private String wfStatistics;
    private String wfDoneStatistics;
    private String geptStatistics;
    private String geptDoneStatistics;
    private String ceecStatistics;
    private String ceecDoneStatistics;
    private String toeicStatistics;
    private String toeicDoneStatistics;
    private String rememberStatistics;

    /**
     * Fills the eight wf rows and, for a logged-in member, the eight matching "done" rows; for a
     * logged-out member it removes the done rows instead. Each percentage is count * 100 /
     * totalVocCount in integer arithmetic, so it truncates: 37 words out of 412 gives 3700 / 412 =
     * 8, not 9.
     */
    private void showWfStatistics()
    {
        if (vocDistributionLayout == null)
        {
            return;
        }

        if (totalVocCount <= 0)
        {
            return;
        }

        int wf1 = 0;
        int wf2 = 0;
        int wf3 = 0;
        int wf4 = 0;
        int wf5 = 0;
        int wf6 = 0;
        int wf7 = 0;
        int wf8 = 0;

        // Each row's text is built from this resource, with the count passed as an int and the
        // percentage already converted to a string.
        String statisticsFormat = getResources().getString(R.string.word_count_format);

        if (wfStatistics != null && wfStatistics.length() > 0)
        {
            // A list with any field count other than eight is ignored, and its rows keep their
            // previous text. split drops trailing empty strings, so "1,2,3,4,5,6,7," gives seven
            // fields and is ignored as a whole.
            String[] wfBandCounts = wfStatistics.split(",");
            if (8 == wfBandCounts.length)
            {
                int bandIndex = 0;
                // Each field is parsed on its own. One that fails, such as " 5" with a leading
                // space or an empty field between two commas, shows as 0 and affects only that
                // band.
                try
                {
                    wf1 = Integer.parseInt(wfBandCounts[bandIndex]);
                }
                catch (NumberFormatException nfe)
                {
                    wf1 = 0;
                    nfe.printStackTrace();
                }

                ++bandIndex;
                try
                {
                    wf2 = Integer.parseInt(wfBandCounts[bandIndex]);
                }
                catch (NumberFormatException nfe)
                {
                    wf2 = 0;
                    nfe.printStackTrace();
                }
                ++bandIndex;
                try
                {
                    wf3 = Integer.parseInt(wfBandCounts[bandIndex]);
                }
                catch (NumberFormatException nfe)
                {
                    wf3 = 0;
                    nfe.printStackTrace();
                }
                ++bandIndex;
                try
                {
                    wf4 = Integer.parseInt(wfBandCounts[bandIndex]);
                }
                catch (NumberFormatException nfe)
                {
                    wf4 = 0;
                    nfe.printStackTrace();
                }
                ++bandIndex;
                try
                {
                    wf5 = Integer.parseInt(wfBandCounts[bandIndex]);
                }
                catch (NumberFormatException nfe)
                {
                    wf5 = 0;
                    nfe.printStackTrace();
                }
                ++bandIndex;
                try
                {
                    wf6 = Integer.parseInt(wfBandCounts[bandIndex]);
                }
                catch (NumberFormatException nfe)
                {
                    wf6 = 0;
                    nfe.printStackTrace();
                }
                ++bandIndex;
                try
                {
                    wf7 = Integer.parseInt(wfBandCounts[bandIndex]);
                }
                catch (NumberFormatException nfe)
                {
                    wf7 = 0;
                    nfe.printStackTrace();
                }
                ++bandIndex;
                try
                {
                    wf8 = Integer.parseInt(wfBandCounts[bandIndex]);
                }
                catch (NumberFormatException nfe)
                {
                    wf8 = 0;
                    nfe.printStackTrace();
                }

                TextView wfBand1 = vocDistributionLayout.findViewById(R.id.textview_statistic_wf1);
                if (wfBand1 != null)
                {
                    // For example, wf1 = 50 with totalVocCount = 400 gives 5000 / 400 = 12, which
                    // is passed as "12".
                    wfBand1.setText(String.format(statisticsFormat, wf1, String.valueOf(wf1 * 100/ totalVocCount)));
                }
                TextView wfBand2 = vocDistributionLayout.findViewById(R.id.textview_statistic_wf2);
                if (wfBand2 != null)
                {
                    wfBand2.setText(String.format(statisticsFormat, wf2, String.valueOf(wf2 * 100/ totalVocCount)));
                }
                TextView wfBand3 = vocDistributionLayout.findViewById(R.id.textview_statistic_wf3);
                if (wfBand3 != null)
                {
                    wfBand3.setText(String.format(statisticsFormat, wf3, String.valueOf(wf3 * 100/ totalVocCount)));
                }
                TextView wfBand4 = vocDistributionLayout.findViewById(R.id.textview_statistic_wf4);
                if (wfBand4 != null)
                {
                    wfBand4.setText(String.format(statisticsFormat, wf4, String.valueOf(wf4 * 100/ totalVocCount)));
                }
                TextView wfBand5 = vocDistributionLayout.findViewById(R.id.textview_statistic_wf5);
                if (wfBand5 != null)
                {
                    wfBand5.setText(String.format(statisticsFormat, wf5, String.valueOf(wf5 * 100/ totalVocCount)));
                }
                TextView wfBand6 = vocDistributionLayout.findViewById(R.id.textview_statistic_wf6);
                if (wfBand6 != null)
                {
                    wfBand6.setText(String.format(statisticsFormat, wf6, String.valueOf(wf6 * 100/ totalVocCount)));
                }
                TextView wfBand7 = vocDistributionLayout.findViewById(R.id.textview_statistic_wf7);
                if (wfBand7 != null)
                {
                    wfBand7.setText(String.format(statisticsFormat, wf7, String.valueOf(wf7 * 100/ totalVocCount)));
                }
                TextView wfBand8 = vocDistributionLayout.findViewById(R.id.textview_statistic_wf8);
                if (wfBand8 != null)
                {
                    wfBand8.setText(String.format(statisticsFormat, wf8, String.valueOf(wf8 * 100/ totalVocCount)));
                }
            }//if (8 == wfBandCounts.length)
        }//if (wfStatistics != null && wfStatistics.length() > 0)

        // For a logged-in member, a null or empty done string returns here, leaving the done rows
        // as the layout or an earlier call left them. Nothing follows this block, so the early
        // return skips no other work.
        if (isLoggedIn)
        {
            if (wfDoneStatistics == null || wfDoneStatistics.length() <= 0)
            {
                return;
            }
            // The done list is held to the same rule of exactly eight fields; anything else leaves
            // the done rows untouched.
            String[] wfDoneBandCounts = wfDoneStatistics.split(",");
            if (8 == wfDoneBandCounts.length)
            {
                int doneBandIndex = 0;
                int wfDone1 = 0, wfDone2 = 0, wfDone3 = 0, wfDone4 = 0,
                        wfDone5 = 0, wfDone6 = 0, wfDone7 = 0, wfDone8 = 0;
                try
                {
                    wfDone1 = Integer.parseInt(wfDoneBandCounts[doneBandIndex]);
                }
                catch (NumberFormatException nfe)
                {
                    wfDone1 = 0;
                    nfe.printStackTrace();
                }
                ++doneBandIndex;
                try
                {
                    wfDone2 = Integer.parseInt(wfDoneBandCounts[doneBandIndex]);
                }
                catch (NumberFormatException nfe)
                {
                    wfDone2 = 0;
                    nfe.printStackTrace();
                }
                ++doneBandIndex;
                try
                {
                    wfDone3 = Integer.parseInt(wfDoneBandCounts[doneBandIndex]);
                }
                catch (NumberFormatException nfe)
                {
                    wfDone3 = 0;
                    nfe.printStackTrace();
                }
                ++doneBandIndex;
                try
                {
                    wfDone4 = Integer.parseInt(wfDoneBandCounts[doneBandIndex]);
                }
                catch (NumberFormatException nfe)
                {
                    wfDone4 = 0;
                    nfe.printStackTrace();
                }
                ++doneBandIndex;
                try
                {
                    wfDone5 = Integer.parseInt(wfDoneBandCounts[doneBandIndex]);
                }
                catch (NumberFormatException nfe)
                {
                    wfDone5 = 0;
                    nfe.printStackTrace();
                }
                ++doneBandIndex;
                try
                {
                    wfDone6 = Integer.parseInt(wfDoneBandCounts[doneBandIndex]);
                }
                catch (NumberFormatException nfe)
                {
                    wfDone6 = 0;
                    nfe.printStackTrace();
                }
                ++doneBandIndex;
                try
                {
                    wfDone7 = Integer.parseInt(wfDoneBandCounts[doneBandIndex]);
                }
                catch (NumberFormatException nfe)
                {
                    wfDone7 = 0;
                    nfe.printStackTrace();
                }
                ++doneBandIndex;
                try
                {
                    wfDone8 = Integer.parseInt(wfDoneBandCounts[doneBandIndex]);
                }
                catch (NumberFormatException nfe)
                {
                    wfDone8 = 0;
                    nfe.printStackTrace();
                }

                TextView wfdBand1 = vocDistributionLayout.findViewById(R.id.textview_done_wf1);
                if (wfdBand1 != null)
                {
                    // Done counts are divided by the same book total, not by a done total, so each
                    // row shows the member's share of all words in the book: 40 done out of 400
                    // shows 10.
                    wfdBand1.setText(String.format(statisticsFormat, wfDone1, String.valueOf(wfDone1 * 100/ totalVocCount)));
                }
                TextView wfdBand2 = vocDistributionLayout.findViewById(R.id.textview_done_wf2);
                if (wfdBand2 != null)
                {
                    wfdBand2.setText(String.format(statisticsFormat, wfDone2, String.valueOf(wfDone2 * 100/ totalVocCount)));
                }
                TextView wfdBand3 = vocDistributionLayout.findViewById(R.id.textview_done_wf3);
                if (wfdBand3 != null)
                {
                    wfdBand3.setText(String.format(statisticsFormat, wfDone3, String.valueOf(wfDone3 * 100/ totalVocCount)));
                }
                TextView wfdBand4 = vocDistributionLayout.findViewById(R.id.textview_done_wf4);
                if (wfdBand4 != null)
                {
                    wfdBand4.setText(String.format(statisticsFormat, wfDone4, String.valueOf(wfDone4 * 100/ totalVocCount)));
                }
                TextView wfdBand5 = vocDistributionLayout.findViewById(R.id.textview_done_wf5);
                if (wfdBand5 != null)
                {
                    wfdBand5.setText(String.format(statisticsFormat, wfDone5, String.valueOf(wfDone5 * 100/ totalVocCount)));
                }
                TextView wfdBand6 = vocDistributionLayout.findViewById(R.id.textview_done_wf6);
                if (wfdBand6 != null)
                {
                    wfdBand6.setText(String.format(statisticsFormat, wfDone6, String.valueOf(wfDone6 * 100/ totalVocCount)));
                }
                TextView wfdBand7 = vocDistributionLayout.findViewById(R.id.textview_done_wf7);
                if (wfdBand7 != null)
                {
                    wfdBand7.setText(String.format(statisticsFormat, wfDone7, String.valueOf(wfDone7 * 100/ totalVocCount)));
                }
                TextView wfdBand8 = vocDistributionLayout.findViewById(R.id.textview_done_wf8);
                if (wfdBand8 != null)
                {
                    wfdBand8.setText(String.format(statisticsFormat, wfDone8, String.valueOf(wfDone8 * 100/ totalVocCount)));
                }
            }//if (8 == wfDoneBandCounts.length)
        }//if (isLoggedIn)
        else
        {
            // wf
            RelativeLayout wfd1 = vocDistributionLayout.findViewById(R.id.layout_done_wf1);
            // GONE removes the logged-out member's done rows from the layout entirely, so the
            // remaining rows close up without blank gaps.
            if (wfd1 != null)
            {
                wfd1.setVisibility(View.GONE);
            }
            RelativeLayout wfd2 = vocDistributionLayout.findViewById(R.id.layout_done_wf2);
            if (wfd2 != null)
            {
                wfd2.setVisibility(View.GONE);
            }
            RelativeLayout wfd3 = vocDistributionLayout.findViewById(R.id.layout_done_wf3);
            if (wfd3 != null)
            {
                wfd3.setVisibility(View.GONE);
            }
            RelativeLayout wfd4 = vocDistributionLayout.findViewById(R.id.layout_done_wf4);
            if (wfd4 != null)
            {
                wfd4.setVisibility(View.GONE);
            }
            RelativeLayout wfd5 = vocDistributionLayout.findViewById(R.id.layout_done_wf5);
            if (wfd5 != null)
            {
                wfd5.setVisibility(View.GONE);
            }
            RelativeLayout wfd6 = vocDistributionLayout.findViewById(R.id.layout_done_wf6);
            if (wfd6 != null)
            {
                wfd6.setVisibility(View.GONE);
            }
            RelativeLayout wfd7 = vocDistributionLayout.findViewById(R.id.layout_done_wf7);
            if (wfd7 != null)
            {
                wfd7.setVisibility(View.GONE);
            }
            RelativeLayout wfd8 = vocDistributionLayout.findViewById(R.id.layout_done_wf8);
            if (wfd8 != null)
            {
                wfd8.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills the eight remember rows using the same parsing and truncated percentages as
     * showWfStatistics. It has no logged-in branch: rows are filled whenever rememberStatistics
     * has exactly eight fields. A logged-out member cannot open the remember sub-tab, because its
     * listener stops at the login dialog.
     */
    private void showRememberStatistics()
    {
        if (vocDistributionLayout == null)
        {
            return;
        }

        if (totalVocCount <= 0)
        {
            return;
        }

        int r1 = 0;
        int r2 = 0;
        int r3 = 0;
        int r4 = 0;
        int r5 = 0;
        int r6 = 0;
        int r7 = 0;
        int r8 = 0;

        String statisticsFormat = getResources().getString(R.string.word_count_format);

        if (rememberStatistics != null && rememberStatistics.length() > 0)
        {
            String[] rememberLevels = rememberStatistics.split(",");
            // As with wf, the list must split into exactly eight fields, and a trailing comma
            // reduces the count and skips every row.
            if (8 == rememberLevels.length)
            {
                int levelIndex = 0;

                try
                {
                    r1 = Integer.parseInt(rememberLevels[levelIndex]);
                }
                catch (NumberFormatException nfe)
                {
                    r1 = 0;
                    nfe.printStackTrace();
                }

                ++levelIndex;
                try
                {
                    r2 = Integer.parseInt(rememberLevels[levelIndex]);
                }
                catch (NumberFormatException nfe)
                {
                    r2 = 0;
                    nfe.printStackTrace();
                }

                ++levelIndex;
                try
                {
                    r3 = Integer.parseInt(rememberLevels[levelIndex]);
                }
                catch (NumberFormatException nfe)
                {
                    r3 = 0;
                    nfe.printStackTrace();
                }

                ++levelIndex;
                try
                {
                    r4 = Integer.parseInt(rememberLevels[levelIndex]);
                }
                catch (NumberFormatException nfe)
                {
                    r4 = 0;
                    nfe.printStackTrace();
                }

                ++levelIndex;
                try
                {
                    r5 = Integer.parseInt(rememberLevels[levelIndex]);
                }
                catch (NumberFormatException nfe)
                {
                    r5 = 0;
                    nfe.printStackTrace();
                }

                ++levelIndex;
                try
                {
                    r6 = Integer.parseInt(rememberLevels[levelIndex]);
                }
                catch (NumberFormatException nfe)
                {
                    r6 = 0;
                    nfe.printStackTrace();
                }

                ++levelIndex;
                try
                {
                    r7 = Integer.parseInt(rememberLevels[levelIndex]);
                }
                catch (NumberFormatException nfe)
                {
                    r7 = 0;
                    nfe.printStackTrace();
                }

                ++levelIndex;
                try
                {
                    r8 = Integer.parseInt(rememberLevels[levelIndex]);
                }
                catch (NumberFormatException nfe)
                {
                    r8 = 0;
                    nfe.printStackTrace();
                }

                TextView rememberLevel1 = vocDistributionLayout.findViewById(R.id.textview_statistic_remember_level1);
                if (rememberLevel1 != null)
                {
                    rememberLevel1.setText(String.format(statisticsFormat, r1, String.valueOf(r1 * 100/ totalVocCount)));
                }
                TextView rememberLevel2 = vocDistributionLayout.findViewById(R.id.textview_statistic_remember_level2);
                if (rememberLevel2 != null)
                {
                    rememberLevel2.setText(String.format(statisticsFormat, r2, String.valueOf(r2 * 100/ totalVocCount)));
                }
                TextView rememberLevel3 = vocDistributionLayout.findViewById(R.id.textview_statistic_remember_level3);
                if (rememberLevel3 != null)
                {
                    rememberLevel3.setText(String.format(statisticsFormat, r3, String.valueOf(r3 * 100/ totalVocCount)));
                }
                TextView rememberLevel4 = vocDistributionLayout.findViewById(R.id.textview_statistic_remember_level4);
                if (rememberLevel4 != null)
                {
                    rememberLevel4.setText(String.format(statisticsFormat, r4, String.valueOf(r4 * 100/ totalVocCount)));
                }
                TextView rememberLevel5 = vocDistributionLayout.findViewById(R.id.textview_statistic_remember_level5);
                if (rememberLevel5 != null)
                {
                    rememberLevel5.setText(String.format(statisticsFormat, r5, String.valueOf(r5 * 100/ totalVocCount)));
                }
                TextView rememberLevel6 = vocDistributionLayout.findViewById(R.id.textview_statistic_remember_level6);
                if (rememberLevel6 != null)
                {
                    rememberLevel6.setText(String.format(statisticsFormat, r6, String.valueOf(r6 * 100/ totalVocCount)));
                }
                TextView rememberLevel7 = vocDistributionLayout.findViewById(R.id.textview_statistic_remember_level7);
                if (rememberLevel7 != null)
                {
                    rememberLevel7.setText(String.format(statisticsFormat, r7, String.valueOf(r7 * 100/ totalVocCount)));
                }
                TextView rememberLevel8 = vocDistributionLayout.findViewById(R.id.textview_statistic_remember_level8);
                if (rememberLevel8 != null)
                {
                    rememberLevel8.setText(String.format(statisticsFormat, r8, String.valueOf(r8 * 100/ totalVocCount)));
                }
            }//if (8 == rememberLevels.length)
        }//if (rememberStatistics != null && rememberStatistics.length() > 0)
    }// showRememberStatistics

    /**
     * toeic has only one band, so the string is parsed whole rather than split. For example, "120"
     * out of 400 words shows 120 and 30. A value that does not parse shows 0, and so does an empty
     * string for a row that is still drawn.
     */
    private void showToeicStatistics()
    {
        if (vocDistributionLayout == null)
        {
            return;
        }

        if (totalVocCount <= 0)
        {
            return;
        }

        int toeic1 = 0;
        String statisticsFormat = getResources().getString(R.string.word_count_format);
        // A null or empty toeic string leaves the row with whatever text it already had.
        if (toeicStatistics != null && toeicStatistics.length() > 0)
        {
            try
            {
                toeic1 = Integer.parseInt(toeicStatistics);
            }
            catch (NumberFormatException nfe)
            {
                toeic1 = 0;
                nfe.printStackTrace();
            }

            TextView toeicBand1 = vocDistributionLayout.findViewById(R.id.textview_statistic_toeic1);
            if (toeicBand1 != null)
            {
                toeicBand1.setText(String.format(statisticsFormat, toeic1, String.valueOf(toeic1 * 100/ totalVocCount)));
            }
        }// if (toeicStatistics != null && toeicStatistics.length() > 0)

        // toeic
        if (isLoggedIn)
        {
            // Logged in: the done row is filled only when the done string is present. A missing
            // done string leaves the row as it was, but it stays visible.
            if (toeicDoneStatistics != null && toeicDoneStatistics.length() > 0)
            {
                int toeicdone1 = 0;
                try
                {
                    toeicdone1 = Integer.parseInt(toeicDoneStatistics);
                }
                catch (NumberFormatException nfe)
                {
                    toeicdone1 = 0;
                    nfe.printStackTrace();
                }

                TextView toeicdBand1 = vocDistributionLayout.findViewById(R.id.textview_done_toeic1);
                if (toeicdBand1 != null)
                {
                    toeicdBand1.setText(String.format(statisticsFormat, toeicdone1, String.valueOf(toeicdone1 * 100/ totalVocCount)));
                }
            }//if (toeicDoneStatistics != null && toeicDoneStatistics.length() > 0)
        }//if (isLoggedIn)
        else
        {
            // toeic
            RelativeLayout toeicd1 = vocDistributionLayout.findViewById(R.id.layout_done_toeic1);
            // Logged out: the single done row is removed from the layout.
            if (toeicd1 != null)
            {
                toeicd1.setVisibility(View.GONE);
            }
        }
    }// showToeicStatistics

    /**
     * Fills the six ceec levels, plus the six done levels for a logged-in member, with the same
     * per-field parsing and truncating integer percentages as the other panels. Each list must
     * split into exactly six fields; otherwise that set of rows is left untouched.
     */
    private void showCeecStatistics()
    {
        if (vocDistributionLayout == null)
        {
            return;
        }

        if (totalVocCount <= 0)
        {
            return;
        }

        int ceec1 = 0;
        int ceec2 = 0;
        int ceec3 = 0;
        int ceec4 = 0;
        int ceec5 = 0;
        int ceec6 = 0;

        String statisticsFormat = getResources().getString(R.string.word_count_format);
        if (ceecStatistics != null && ceecStatistics.length() > 0)
        {
            String[] ceecLevels = ceecStatistics.split(",");
            // Six fields are required here, so a list meant for another panel, such as eight wf
            // bands, would be ignored rather than misread.
            if (6 == ceecLevels.length)
            {
                int levelIndex = 0;
                try
                {
                    ceec1 = Integer.parseInt(ceecLevels[levelIndex]);
                }
                catch (NumberFormatException nfe)
                {
                    ceec1 = 0;
                    nfe.printStackTrace();
                }

                ++levelIndex;
                try
                {
                    ceec2 = Integer.parseInt(ceecLevels[levelIndex]);
                }
                catch (NumberFormatException nfe)
                {
                    ceec2 = 0;
                    nfe.printStackTrace();
                }

                ++levelIndex;
                try
                {
                    ceec3 = Integer.parseInt(ceecLevels[levelIndex]);
                }
                catch (NumberFormatException nfe)
                {
                    ceec3 = 0;
                    nfe.printStackTrace();
                }

                ++levelIndex;
                try
                {
                    ceec4 = Integer.parseInt(ceecLevels[levelIndex]);
                }
                catch (NumberFormatException nfe)
                {
                    ceec4 = 0;
                    nfe.printStackTrace();
                }

                ++levelIndex;
                try
                {
                    ceec5 = Integer.parseInt(ceecLevels[levelIndex]);
                }
                catch (NumberFormatException nfe)
                {
                    ceec5 = 0;
                    nfe.printStackTrace();
                }

                ++levelIndex;
                try
                {
                    ceec6 = Integer.parseInt(ceecLevels[levelIndex]);
                }
                catch (NumberFormatException nfe)
                {
                    ceec6 = 0;
                    nfe.printStackTrace();
                }

                TextView ceecLevel1 = vocDistributionLayout.findViewById(R.id.textview_statistic_ceec1);
                if (ceecLevel1 != null)
                {
                    // For example, ceec1 = 33 out of 200 gives 3300 / 200 = 16, which is shown as
                    // 16.
                    ceecLevel1.setText(String.format(statisticsFormat, ceec1, String.valueOf(ceec1 * 100/ totalVocCount)));
                }
                TextView ceecLevel2 = vocDistributionLayout.findViewById(R.id.textview_statistic_ceec2);
                if (ceecLevel2 != null)
                {
                    ceecLevel2.setText(String.format(statisticsFormat, ceec2, String.valueOf(ceec2 * 100/ totalVocCount)));
                }
                TextView ceecLevel3 = vocDistributionLayout.findViewById(R.id.textview_statistic_ceec3);
                if (ceecLevel3 != null)
                {
                    ceecLevel3.setText(String.format(statisticsFormat, ceec3, String.valueOf(ceec3 * 100/ totalVocCount)));
                }
                TextView ceecLevel4 = vocDistributionLayout.findViewById(R.id.textview_statistic_ceec4);
                if (ceecLevel4 != null)
                {
                    ceecLevel4.setText(String.format(statisticsFormat, ceec4, String.valueOf(ceec4 * 100/ totalVocCount)));
                }
                TextView ceecLevel5 = vocDistributionLayout.findViewById(R.id.textview_statistic_ceec5);
                if (ceecLevel5 != null)
                {
                    ceecLevel5.setText(String.format(statisticsFormat, ceec5, String.valueOf(ceec5 * 100/ totalVocCount)));
                }
                TextView ceecLevel6 = vocDistributionLayout.findViewById(R.id.textview_statistic_ceec6);
                if (ceecLevel6 != null)
                {
                    ceecLevel6.setText(String.format(statisticsFormat, ceec6, String.valueOf(ceec6 * 100/ totalVocCount)));
                }
            }//if (6 == ceecLevels.length)
        }// if (ceecStatistics != null && ceecStatistics.length() > 0)

        // ceec
        if (isLoggedIn)
        {
            // The done list is skipped when empty. It is parsed into its own locals so a bad field
            // here cannot affect the overall counts drawn above.
            if (ceecDoneStatistics != null && ceecDoneStatistics.length() > 0)
            {
                String[] ceecdLevels = ceecDoneStatistics.split(",");
                if (6 == ceecdLevels.length)
                {
                    int ceecdone1 = 0, ceecdone2 = 0, ceecdone3 = 0, ceecdone4 = 0,
                            ceecdone5 = 0, ceecdone6 = 0;
                    int ceecdIndex = 0;
                    try
                    {
                        ceecdone1 = Integer.parseInt(ceecdLevels[ceecdIndex]);
                    }
                    catch (NumberFormatException nfe)
                    {
                        ceecdone1 = 0;
                        nfe.printStackTrace();
                    }

                    ++ceecdIndex;
                    try
                    {
                        ceecdone2 = Integer.parseInt(ceecdLevels[ceecdIndex]);
                    }
                    catch (NumberFormatException nfe)
                    {
                        ceecdone2 = 0;
                        nfe.printStackTrace();
                    }

                    ++ceecdIndex;
                    try
                    {
                        ceecdone3 = Integer.parseInt(ceecdLevels[ceecdIndex]);
                    }
                    catch (NumberFormatException nfe)
                    {
                        ceecdone3 = 0;
                        nfe.printStackTrace();
                    }

                    ++ceecdIndex;
                    try
                    {
                        ceecdone4 = Integer.parseInt(ceecdLevels[ceecdIndex]);
                    }
                    catch (NumberFormatException nfe)
                    {
                        ceecdone4 = 0;
                        nfe.printStackTrace();
                    }

                    ++ceecdIndex;
                    try
                    {
                        ceecdone5 = Integer.parseInt(ceecdLevels[ceecdIndex]);
                    }
                    catch (NumberFormatException nfe)
                    {
                        ceecdone5 = 0;
                        nfe.printStackTrace();
                    }

                    ++ceecdIndex;
                    try
                    {
                        ceecdone6 = Integer.parseInt(ceecdLevels[ceecdIndex]);
                    }
                    catch (NumberFormatException nfe)
                    {
                        ceecdone6 = 0;
                        nfe.printStackTrace();
                    }

                    TextView ceecLevel1 = vocDistributionLayout.findViewById(R.id.textview_done_ceec1);
                    if (ceecLevel1 != null)
                    {
                        ceecLevel1.setText(String.format(statisticsFormat, ceecdone1, String.valueOf(ceecdone1 * 100/ totalVocCount)));
                    }
                    TextView ceecLevel2 = vocDistributionLayout.findViewById(R.id.textview_done_ceec2);
                    if (ceecLevel2 != null)
                    {
                        ceecLevel2.setText(String.format(statisticsFormat, ceecdone2, String.valueOf(ceecdone2 * 100/ totalVocCount)));
                    }
                    TextView ceecLevel3 = vocDistributionLayout.findViewById(R.id.textview_done_ceec3);
                    if (ceecLevel3 != null)
                    {
                        ceecLevel3.setText(String.format(statisticsFormat, ceecdone3, String.valueOf(ceecdone3 * 100/ totalVocCount)));
                    }
                    TextView ceecLevel4 = vocDistributionLayout.findViewById(R.id.textview_done_ceec4);
                    if (ceecLevel4 != null)
                    {
                        ceecLevel4.setText(String.format(statisticsFormat, ceecdone4, String.valueOf(ceecdone4 * 100/ totalVocCount)));
                    }
                    TextView ceecLevel5 = vocDistributionLayout.findViewById(R.id.textview_done_ceec5);
                    if (ceecLevel5 != null)
                    {
                        ceecLevel5.setText(String.format(statisticsFormat, ceecdone5, String.valueOf(ceecdone5 * 100/ totalVocCount)));
                    }
                    TextView ceecLevel6 = vocDistributionLayout.findViewById(R.id.textview_done_ceec6);
                    if (ceecLevel6 != null)
                    {
                        ceecLevel6.setText(String.format(statisticsFormat, ceecdone6, String.valueOf(ceecdone6 * 100/ totalVocCount)));
                    }
                }//if (6 == ceecdLevels.length)
            }//if (ceecDoneStatistics != null && ceecDoneStatistics.length() > 0)
        }//if (isLoggedIn)
        else
        {
            // ceec
            RelativeLayout ceecd1 = vocDistributionLayout.findViewById(R.id.layout_done_ceec1);
            // Logged out: all six ceec done rows are removed from the layout.
            if (ceecd1 != null)
            {
                ceecd1.setVisibility(View.GONE);
            }
            RelativeLayout ceecd2 = vocDistributionLayout.findViewById(R.id.layout_done_ceec2);
            if (ceecd2 != null)
            {
                ceecd2.setVisibility(View.GONE);
            }
            RelativeLayout ceecd3 = vocDistributionLayout.findViewById(R.id.layout_done_ceec3);
            if (ceecd3 != null)
            {
                ceecd3.setVisibility(View.GONE);
            }
            RelativeLayout ceecd4 = vocDistributionLayout.findViewById(R.id.layout_done_ceec4);
            if (ceecd4 != null)
            {
                ceecd4.setVisibility(View.GONE);
            }
            RelativeLayout ceecd5 = vocDistributionLayout.findViewById(R.id.layout_done_ceec5);
            if (ceecd5 != null)
            {
                ceecd5.setVisibility(View.GONE);
            }
            RelativeLayout ceecd6 = vocDistributionLayout.findViewById(R.id.layout_done_ceec6);
            if (ceecd6 != null)
            {
                ceecd6.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills the three gept levels, plus the three done levels for a logged-in member, using the
     * same comma split, per-field fallback to 0 and truncating percentage as the other panels.
     * Each list must split into exactly three fields, or its rows are left as they were.
     */
    private void showGeptStatistics()
    {
        if (vocDistributionLayout == null)
        {
            return;
        }

        if (totalVocCount <= 0)
        {
            return;
        }

        int gept1 = 0;
        int gept2 = 0;
        int gept3 = 0;

        String statisticsFormat = getResources().getString(R.string.word_count_format);
        if (geptStatistics != null && geptStatistics.length() > 0)
        {
            String[] geptLevels = geptStatistics.split(",");
            // A gept string such as "10,20" has two fields and is ignored as a whole, not filled
            // partly.
            if (3 == geptLevels.length)
            {
                int levelIndex = 0;
                try
                {
                    gept1 = Integer.parseInt(geptLevels[levelIndex]);
                }
                catch (NumberFormatException nfe)
                {
                    gept1 = 0;
                    nfe.printStackTrace();
                }

                ++levelIndex;
                try
                {
                    gept2 = Integer.parseInt(geptLevels[levelIndex]);
                }
                catch (NumberFormatException nfe)
                {
                    gept2 = 0;
                    nfe.printStackTrace();
                }

                ++levelIndex;
                try
                {
                    gept3 = Integer.parseInt(geptLevels[levelIndex]);
                }
                catch (NumberFormatException nfe)
                {
                    gept3 = 0;
                    nfe.printStackTrace();
                }

                TextView geptLevel1 = vocDistributionLayout.findViewById(R.id.textview_statistic_gept1);
                if (geptLevel1 != null)
                {
                    geptLevel1.setText(String.format(statisticsFormat, gept1, String.valueOf(gept1 * 100/ totalVocCount)));
                }
                TextView geptLevel2 = vocDistributionLayout.findViewById(R.id.textview_statistic_gept2);
                if (geptLevel2 != null)
                {
                    geptLevel2.setText(String.format(statisticsFormat, gept2, String.valueOf(gept2 * 100/ totalVocCount)));
                }
                TextView geptLevel3 = vocDistributionLayout.findViewById(R.id.textview_statistic_gept3);
                if (geptLevel3 != null)
                {
                    geptLevel3.setText(String.format(statisticsFormat, gept3, String.valueOf(gept3 * 100/ totalVocCount)));
                }
            }
        }//if (geptStatistics != null && geptStatistics.length() > 0)

        // gept
        if (isLoggedIn)
        {
            if (geptDoneStatistics != null && geptDoneStatistics.length() > 0)
            {
                String[] geptdLevels = geptDoneStatistics.split(",");
                // Done levels are divided by the book total: geptdone2 = 7 out of 300 gives 700 /
                // 300 = 2.
                if (3 == geptdLevels.length)
                {
                    int geptdone1 = 0, geptdone2 = 0, geptdone3 = 0;
                    int geptdIndex = 0;
                    try
                    {
                        geptdone1 = Integer.parseInt(geptdLevels[geptdIndex]);
                    }
                    catch (NumberFormatException nfe)
                    {
                        geptdone1 = 0;
                        nfe.printStackTrace();
                    }

                    ++geptdIndex;
                    try
                    {
                        geptdone2 = Integer.parseInt(geptdLevels[geptdIndex]);
                    }
                    catch (NumberFormatException nfe)
                    {
                        geptdone2 = 0;
                        nfe.printStackTrace();
                    }

                    ++geptdIndex;
                    try
                    {
                        geptdone3 = Integer.parseInt(geptdLevels[geptdIndex]);
                    }
                    catch (NumberFormatException nfe)
                    {
                        geptdone3 = 0;
                        nfe.printStackTrace();
                    }

                    TextView geptLevel1 = vocDistributionLayout.findViewById(R.id.textview_done_gept1);
                    if (geptLevel1 != null)
                    {
                        geptLevel1.setText(String.format(statisticsFormat, geptdone1, String.valueOf(geptdone1 * 100/ totalVocCount)));
                    }
                    TextView geptLevel2 = vocDistributionLayout.findViewById(R.id.textview_done_gept2);
                    if (geptLevel2 != null)
                    {
                        geptLevel2.setText(String.format(statisticsFormat, geptdone2, String.valueOf(geptdone2 * 100/ totalVocCount)));
                    }
                    TextView geptLevel3 = vocDistributionLayout.findViewById(R.id.textview_done_gept3);
                    if (geptLevel3 != null)
                    {
                        geptLevel3.setText(String.format(statisticsFormat, geptdone3, String.valueOf(geptdone3 * 100/ totalVocCount)));
                    }
                }
            }//if (geptDoneStatistics != null && geptDoneStatistics.length() > 0)
        }//if (isLoggedIn)
        else
        {
            // gept
            RelativeLayout geptd1 = vocDistributionLayout.findViewById(R.id.layout_done_gept1);
            // Logged out: the three gept done rows are removed from the layout.
            if (geptd1 != null)
            {
                geptd1.setVisibility(View.GONE);
            }
            RelativeLayout geptd2 = vocDistributionLayout.findViewById(R.id.layout_done_gept2);
            if (geptd2 != null)
            {
                geptd2.setVisibility(View.GONE);
            }
            RelativeLayout geptd3 = vocDistributionLayout.findViewById(R.id.layout_done_gept3);
            if (geptd3 != null)
            {
                geptd3.setVisibility(View.GONE);
            }
        }
    }// showGeptStatistics
    /**
     * Explains that logging in is needed. It is opened only by the remember sub-tab's listener,
     * and its single button just dismisses it.
     */
    private void showLoginRequiredDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_log_in_to_see_voc_familiarity);
        builder.setPositiveButton(getResources().getString(R.string.i_know),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterfaces, int i)
                    {
                        dialogInterfaces.dismiss();
                    }
                });
        builder.create().show();
    }
    /**
     * Redraws all five panels from the current fields. The order does not matter, because each
     * method writes only its own views and each stops early while totalVocCount is not positive.
     */
    private void showVocStatistics()
    {
        showGeptStatistics();
        showWfStatistics();
        showCeecStatistics();
        showToeicStatistics();
        showRememberStatistics();
    }// showVocStatistics

    /**
     * Runs only after a successful statistics response. textVocNumber is rewritten only while it
     * is still visible, so books whose count was hidden in onCreate (vocNumber 0 or type 3) keep
     * it hidden; a total of 0 leaves the intent's number in place.
     */
    private void refreshVocViews()
    {
        TextView textVocNumber = findViewById(R.id.textVocNumber);
        if (textVocNumber != null && textVocNumber.getVisibility() == View.VISIBLE)
        {
            if (totalVocCount > 0)
            {
                textVocNumber.setText(String.format(Locale.getDefault(), "%d", totalVocCount));
            }
        }

        TextView textVocDone = findViewById(R.id.textVocDone);
        if (textVocDone != null)
        {
            // The done count is shown as received, even when it is larger than the total.
            textVocDone.setText(String.format(Locale.getDefault(), "%d", doneVocCount));
        }

        TextView textVocPercent = findViewById(R.id.textVocPercent);
        if (textVocPercent != null)
        {
            if (totalVocCount > 0)
            {
                double percentage = 0;
                // The percentage is capped at 100: when done exceeds the total, the expression
                // reduces to total * 100 / total. For example, 57 done out of 412 is 13.83…,
                // printed as "13.8%", while 500 out of 412 prints "100.0%". String.format here
                // uses the default locale, so the decimal separator can be a comma.
                if (doneVocCount > totalVocCount)
                {
                    percentage = (double)totalVocCount * 100.0 / (double)totalVocCount;
                }
                else
                {
                    percentage = (double)doneVocCount * 100.0 / (double)totalVocCount;
                }
                textVocPercent.setText(String.format("%.01f%%", percentage));
            }
        }

        showVocStatistics();
    }// refreshVocViews

    /**
     * obtainButton both triggers obtainBook and acts as the status label once the book is on the
     * shelf. subscribeButton takes its place when there is neither a license nor a trial.
     */
    private Button obtainButton;
    private Button subscribeButton;

    /**
     * Inserts this book into BookDatabase using the same key rule as refreshObtainButton. With
     * bookId "B12", a subscriber stores "B12", and a member without a subscription stores
     * "B12_50", so the two copies are separate entries. An existing key only shows the
     * already-on-shelf message. After a new insert, the button is locked into the on-shelf style
     * and the obtained dialog opens.
     */
    private void obtainBook()
    {
        if (!canObtain)
        {
            return;
        }

        // The license is read again at click time rather than cached, so the key matches what
        // refreshObtainButton last used when the license has not changed in between.
        boolean isSubscribed = LicenseCheck.isSubLicensed(this);
        String bidToInsert = isSubscribed ? bookId : String.format("%s_50", bookId);

        BookDatabase bookDatabase = BookDatabase.getInstance();

        // This duplicate check guards against inserting the same key twice, even though the button
        // is normally disabled once the key exists.
        if (bookDatabase.hasBook(bidToInsert))
        {
            AppUtils.showMessage(BookIntroActivity.this, String.format(getString(R.string.msg_store_book_already_in_bookshelf), bookTitle));
            return;
        }

        // Every field is set from the intent values before the single insert call; nothing is
        // written to the database when the key already exists.
        EBook yourBook = new EBook();
        yourBook.bid = bidToInsert;
        yourBook.sku = bookSku;
        yourBook.deliveryId = deliveryId;
        yourBook.bookName = bookTitle;
        yourBook.bookAuthor = bookIconName;
        yourBook.eBookType = bookTypeNo;
        yourBook.eBookTypeUser = bookTypeName;
        yourBook.vocNumber = vocNumber;
        if(!isSubscribed)//試用
        {
            yourBook.trialDays = 1;// 點擊Obtain trial 才會有試用
        }
        else
        {
            yourBook.trialDays = bookTrialNo;
        }
        yourBook.hasTrial = hasTrial;// 書是否有試用功能 true/false
        yourBook.bookImage = AppUtils.getCurrentDateTime();
        yourBook.isFree = false;
        yourBook.bookCategory = AppUtils.getZeroTimestamp();
        bookDatabase.insertBook(yourBook);

        // The button is switched to the same disabled on-shelf state that refreshObtainButton
        // would compute for the new key, without querying the database again.
        if (obtainButton != null)
        {
            obtainButton.setText(getString(R.string.already_in_shelf));
            obtainButton.setEnabled(false);
            obtainButton.setTextColor(ContextCompat.getColor(BookIntroActivity.this, R.color.store_item_notobtainable_text2));
            obtainButton.setBackgroundResource(R.drawable.store_bt_subscribe2);
        }

        // The dialog receives the key that was actually stored, so the home screen gets the "_50"
        // form for an unsubscribed copy.
        showObtainedDialog(yourBook.bid, yourBook.bookName, yourBook.eBookType);
    }
    /**
     * Opens the subscribe screen with request code 1001, which onActivityResult matches in order
     * to refresh the buttons when that screen returns.
     */
    private void openSubscribePage()
    {
        Intent subscribeIntent = new Intent(this, SubscribeActivity.class);

        startActivityForResult(subscribeIntent, 1001);
    }

    /**
     * Picks one of three button states from the license and hasTrial. Licensed: obtain is shown,
     * enabled unless bookId is already stored. Unlicensed with a trial: the trial obtain is shown,
     * enabled unless bookId + "_50" is stored. Unlicensed without a trial: only subscribe is
     * shown. Each branch sets both buttons' visibility so they never show together. With no
     * obtainButton it returns before touching subscribeButton.
     */
    private void refreshObtainButton()
    {
        if (obtainButton == null)
        {
            return;
        }
        boolean isLicensed = LicenseCheck.isSubLicensed(this);
        String bookIdForDatabase = bookId;
        BookDatabase bookDatabase = BookDatabase.getInstance();
        if (isLicensed)
        {
            if (subscribeButton != null)
            {
                subscribeButton.setVisibility(View.INVISIBLE);
            }
            obtainButton.setVisibility(View.VISIBLE);
            if (!bookDatabase.hasBook(bookIdForDatabase))
            {
                obtainButton.setText(getString(R.string.obtain));
                obtainButton.setEnabled(true);
                obtainButton.setTextColor(ContextCompat.getColor(this, R.color.store_item_obtainable_text));
                obtainButton.setBackgroundResource(R.drawable.store_bt_subscribe1);
            }
            else
            {
                obtainButton.setText(getString(R.string.already_in_shelf));
                obtainButton.setEnabled(false);
                obtainButton.setTextColor(ContextCompat.getColor(this, R.color.store_item_notobtainable_text2));
                obtainButton.setBackgroundResource(R.drawable.store_bt_subscribe2);
            }
        }
        else
        {
            if (hasTrial)
            {
                if (subscribeButton != null)
                {
                    subscribeButton.setVisibility(View.INVISIBLE);
                }
                obtainButton.setVisibility(View.VISIBLE);
                // Here the suffix is appended by concatenation; obtainBook builds the same key
                // with String.format, so both produce an identical string.
                bookIdForDatabase = bookIdForDatabase + "_50";
                if (!bookDatabase.hasBook(bookIdForDatabase))
                {
                    obtainButton.setText(getString(R.string.obtain_trial));
                    obtainButton.setEnabled(true);
                    obtainButton.setTextColor(ContextCompat.getColor(this, R.color.store_item_obtainable_text));
                    obtainButton.setBackgroundResource(R.drawable.store_bt_subscribe1);
                }
                else
                {
                    obtainButton.setText(getString(R.string.already_in_shelf));
                    obtainButton.setEnabled(false);
                    obtainButton.setTextColor(ContextCompat.getColor(this, R.color.store_item_notobtainable_text2));
                    obtainButton.setBackgroundResource(R.drawable.store_bt_subscribe2);
                }
            }
            else
            {
                if (subscribeButton != null)
                {
                    subscribeButton.setVisibility(View.VISIBLE);
                }
                obtainButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // resultCode is not checked. The license is read again anyway, so a cancelled subscription
        // just redraws the same state.
        if (requestCode == 1001)
        {
            refreshObtainButton();
        }
    }

    /**
     * The order matters: preferences and intent extras are read first because nearly every later
     * step depends on them. vocDistributionLayout and descriptionWebView are assigned here for
     * later use by updateContentTab and the statistics methods. Statistics are not requested here
     * but in onPostCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_book_intro);

        canObtain = true;

        // With no stored values, uid is null and the member counts as logged out.
        SharedPreferences sharedPreferences = getSharedPreferences("MemberTag", Context.MODE_PRIVATE);
        memberUid = sharedPreferences.getString("UidKey", null);
        isLoggedIn = sharedPreferences.getBoolean("IsLoggedIn", false);

        // retrieve book info
        Bundle bookInfo = getIntent().getExtras();
        // The launching intent must carry these extras. Missing int and boolean keys read as 0 and
        // false, and missing string keys as null.
        bookId = bookInfo.getString("BookID");
        bookSku = bookInfo.getString("BookSku");
        deliveryId = bookInfo.getString("DeliveryID");
        bookTitle = bookInfo.getString("Title");
        bookIconName = bookInfo.getString("BookIconName");
        bookTypeNo = bookInfo.getInt("BookTypeNo");
        bookTypeName = bookInfo.getString("BookTypeName");
        vocNumber = bookInfo.getInt("VocNumber");
        bookTrialNo = bookInfo.getInt("BookTrialNo");
        hasTrial = bookInfo.getBoolean("BookHasTrial");

        TextView textBookName = findViewById(R.id.textBookName);
        if (textBookName != null)
        {
            // Type-9 titles carry a name and an episode separated by a comma. "Title,Episode 3"
            // shows "Title" and "Episode 3", text after a second comma is dropped, and a title
            // without a comma is shown whole with an empty episode view.
            boolean isType9 = EBook.isType9(bookTypeNo);
            TextView textEpisodeName = findViewById(R.id.textEpisodeName);
            if (textEpisodeName != null)
            {
                textEpisodeName.setVisibility(isType9 ? View.VISIBLE : View.GONE);
            }

            if (isType9)
            {
                String[] parts = bookTitle.split(",");
                if (parts.length >= 2)
                {
                    textBookName.setText(parts[0]);
                    if (textEpisodeName != null)
                    {
                        textEpisodeName.setText(parts[1]);
                    }
                }
                else
                {
                    textBookName.setText(bookTitle);
                }
            }
            else
            {
                textBookName.setText(bookTitle);
            }
        }

        TextView textVocNumber = findViewById(R.id.textVocNumber);
        if (textVocNumber != null)
        {
            // The count is hidden when it is zero or the type number is 3. INVISIBLE keeps its
            // space, and refreshVocViews later checks this visibility before overwriting the
            // number.
            if (vocNumber == 0 || 3 == bookTypeNo)
            {
                textVocNumber.setVisibility(View.INVISIBLE);
            }
            else
            {
                textVocNumber.setText(String.format(Locale.getDefault(), "%d", vocNumber));
            }
        }

        ImageView imageBookCover = findViewById(R.id.image_book_cover);
        if (imageBookCover != null)
        {
            // The cover is read from a file named bookIconName inside the content directory. A
            // missing file or a failed decode leaves the layout's default image.
            String contentDir = FileUtils.getContentDir(this);
            String filePath = String.format("%s/%s", contentDir, bookIconName);
            if (FileUtils.fileExists(filePath))
            {
                Bitmap bitmapCover = BitmapUtils.decodeFile(filePath);
                if (bitmapCover != null)
                {
                    imageBookCover.setImageBitmap(bitmapCover);
                }
            }
        }

        ImageView imageBookType = findViewById(R.id.image_book_type);
        if (imageBookType != null)
        {
            // Types that match none of these predicates keep whatever background the layout gives
            // the type icon.
            if (EBook.isType1Or4(bookTypeNo) || EBook.isType7(bookTypeNo))
            {
                imageBookType.setBackgroundResource(R.drawable.type_reading);
            }
            else if (EBook.isType5To9(bookTypeNo))
            {
                imageBookType.setBackgroundResource(R.drawable.type_word);
            }
            else if (EBook.isType3(bookTypeNo))
            {
                imageBookType.setBackgroundResource(R.drawable.type_exam);
            }
        }

        // load book description
        descriptionWebView = findViewById(R.id.webview_description);
        if (descriptionWebView != null)
        {
            if (bookId != null && bookId.length() > 0)
            {
                // The description is loaded only if the network is up at creation; nothing retries
                // later, so the web view stays blank after an offline start.
                if (AppUtils.isNetworkConnected(this))
                {
                    String urlOfDescription;
                    // Types 8 and 9 use a different URL template; both templates receive the
                    // domain and bookId.
                    if (EBook.isType8(bookTypeNo) || EBook.isType9(bookTypeNo))
                    {
                        urlOfDescription = String.format(Locale.getDefault(),
                                getString(R.string.url_store_movievoc_description),
                                getString(R.string.renberio_domain_name), bookId);
                    }
                    else
                    {
                        urlOfDescription = String.format(Locale.getDefault(),
                                getString(R.string.url_store_book_description),
                                getString(R.string.renberio_domain_name), bookId);
                    }
                    descriptionWebView.loadUrl(urlOfDescription);
                }
            }
        }

        // setup tab LayoutView
        vocDistributionLayout = findViewById(R.id.layout_voc_distribution);
        // The panel starts hidden because the intro tab is the default. setupVocTabs then
        // highlights tab 0 so the panel is styled before it is first shown.
        if (vocDistributionLayout != null)
        {
            vocDistributionLayout.setVisibility(View.INVISIBLE);
            vocTabIndex = 0;
            setupVocTabs(vocDistributionLayout);
        }

        subscribeButton = findViewById(R.id.btn_to_subscribe);// 訂閱的按鈕
        if (subscribeButton != null)
        {
            subscribeButton.setVisibility(View.INVISIBLE);// 預設不顯示
            subscribeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    openSubscribePage();
                }
            });
        }

        obtainButton = findViewById(R.id.btn_obtain);
        if (obtainButton != null)
        {
            // canObtain was set true at the top of onCreate, so the button starts visible, and
            // refreshObtainButton may hide it again on the next line.
            obtainButton.setVisibility(canObtain ? View.VISIBLE : View.INVISIBLE);
            // This must run after subscribeButton has been looked up, because it also sets that
            // button's visibility.
            refreshObtainButton();
            obtainButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    obtainBook();
                }
            });
        }

        // tab content
        hideWordImages();

        // 默認會先訪問intro
        contentTab = 0;
        // The initial drawables match contentTab 0 and are set directly, without calling
        // updateContentTab.
        introTabButton = findViewById(R.id.btn_tab_introduction);
        if (introTabButton != null)
        {
            introTabButton.setBackgroundResource(R.drawable.store_bt_introdb);
            introTabButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // A repeated click on the current tab returns without redrawing.
                    if (contentTab == 0)
                    {
                        return;
                    }

                    contentTab = 0;
                    updateContentTab();
                }
            });
        }

        analysisTabButton = findViewById(R.id.btn_tab_distribution);
        if (analysisTabButton != null)
        {
            analysisTabButton.setBackgroundResource(R.drawable.store_bt_analysisa);
            analysisTabButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (1 == contentTab)
                    {
                        return;
                    }

                    contentTab = 1;
                    updateContentTab();
                }
            });
        }

        LinearLayout layoutVocSummary = findViewById(R.id.layout_voc_summary);
        if (layoutVocSummary != null)
        {
            // Type-3 books never fetch statistics, since getVocStatistics returns early for them,
            // so their summary block and analysis tab are hidden. The tab uses INVISIBLE, so the
            // intro tab keeps its position.
            if (EBook.isType3(bookTypeNo))
            {
                layoutVocSummary.setVisibility(View.GONE);
                if (analysisTabButton != null)
                {
                    analysisTabButton.setVisibility(View.INVISIBLE);
                }
            }
            else
            {
                layoutVocSummary.setVisibility(View.VISIBLE);

                LinearLayout layoutVocSummary2 = layoutVocSummary.findViewById(
                        R.id.layout_voc_summary2);
                if (layoutVocSummary2 != null)
                {
                    // The second and third summary rows are shown only to a logged-in member and
                    // are removed otherwise.
                    layoutVocSummary2.setVisibility(isLoggedIn ? View.VISIBLE : View.GONE);
                }
                LinearLayout layoutVocSummary3 = layoutVocSummary.findViewById(
                        R.id.layout_voc_summary3);
                if (layoutVocSummary3 != null)
                {
                    layoutVocSummary3.setVisibility(isLoggedIn ? View.VISIBLE : View.GONE);
                }
            }
        }//if (layoutVocSummary != null)

        ImageButton backButton = findViewById(R.id.bt_back);
        if (backButton != null)
        {
            backButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    finish();
                }
            });
        }
    }// end of onCreate

    /**
     * Swaps the two content tabs' drawables and shows either the web description or the
     * distribution panel. Opening the distribution tab also calls showSelectedVocTab, which shows
     * the layer for vocTabIndex and scrolls to the top, so each return to that tab starts at its
     * first row.
     */
    private void updateContentTab()
    {
        if (contentTab == 0)
        {
            if (introTabButton != null)
            {
                introTabButton.setBackgroundResource(R.drawable.store_bt_introdb);
            }
            if (analysisTabButton != null)
            {
                analysisTabButton.setBackgroundResource(R.drawable.store_bt_analysisa);
            }
            if (descriptionWebView != null)
            {
                descriptionWebView.setVisibility(View.VISIBLE);
            }
            if (vocDistributionLayout != null)
            {
                vocDistributionLayout.setVisibility(View.INVISIBLE);
            }
        }
        else if (1 == contentTab)
        {
            if (introTabButton != null)
            {
                introTabButton.setBackgroundResource(R.drawable.store_bt_introda);
            }
            if (analysisTabButton != null)
            {
                analysisTabButton.setBackgroundResource(R.drawable.store_bt_analysisb);
            }
            if (descriptionWebView != null)
            {
                descriptionWebView.setVisibility(View.INVISIBLE);
            }
            if (vocDistributionLayout != null)
            {
                vocDistributionLayout.setVisibility(View.VISIBLE);
                showSelectedVocTab(vocDistributionLayout);
            }
        }
    }

    /**
     * Removes, with GONE, every word image inside the five layers, looking the layers up in the
     * whole activity. It is called once from onCreate before the tabs are set up, and nothing here
     * makes those images visible again.
     */
    private void hideWordImages()
    {
        LinearLayout layoutWf = findViewById(R.id.layout_wf);
        LinearLayout layoutGept = findViewById(R.id.layout_gept);
        LinearLayout layoutCeec = findViewById(R.id.layout_ceec);
        LinearLayout layoutToeic = findViewById(R.id.layout_toeic);
        LinearLayout layoutRemember = findViewById(R.id.layout_remember);

        if (layoutGept != null)
        {
            // gept
            ImageView imageWaste = layoutGept.findViewById(R.id.image_words_gept1);
            if (imageWaste != null)
            {
                imageWaste.setVisibility(View.GONE);
            }
            imageWaste = layoutGept.findViewById(R.id.image_words_gept2);
            if (imageWaste != null)
            {
                imageWaste.setVisibility(View.GONE);
            }
            imageWaste = layoutGept.findViewById(R.id.image_words_gept3);
            if (imageWaste != null)
            {
                imageWaste.setVisibility(View.GONE);
            }
        }

        if (layoutCeec != null)
        {
            // ceec
            ImageView imageWaste = layoutCeec.findViewById(R.id.image_words_ceec1);
            if (imageWaste != null)
            {
                imageWaste.setVisibility(View.GONE);
            }
            imageWaste = layoutCeec.findViewById(R.id.image_words_ceec2);
            if (imageWaste != null)
            {
                imageWaste.setVisibility(View.GONE);
            }
            imageWaste = layoutCeec.findViewById(R.id.image_words_ceec3);
            if (imageWaste != null)
            {
                imageWaste.setVisibility(View.GONE);
            }
            imageWaste = layoutCeec.findViewById(R.id.image_words_ceec4);
            if (imageWaste != null)
            {
                imageWaste.setVisibility(View.GONE);
            }
            imageWaste = layoutCeec.findViewById(R.id.image_words_ceec5);
            if (imageWaste != null)
            {
                imageWaste.setVisibility(View.GONE);
            }
            imageWaste = layoutCeec.findViewById(R.id.image_words_ceec6);
            if (imageWaste != null)
            {
                imageWaste.setVisibility(View.GONE);
            }
        }

        if (layoutToeic != null)
        {
            // toeic
            ImageView imageWaste = layoutToeic.findViewById(R.id.image_words_toeic1);
            if (imageWaste != null)
            {
                imageWaste.setVisibility(View.GONE);
            }
        }

        if (layoutWf != null)
        {
            // wf
            ImageView imageWaste = layoutWf.findViewById(R.id.image_words_wf1);
            if (imageWaste != null)
            {
                imageWaste.setVisibility(View.GONE);
            }
            imageWaste = layoutWf.findViewById(R.id.image_words_wf2);
            if (imageWaste != null)
            {
                imageWaste.setVisibility(View.GONE);
            }
            imageWaste = layoutWf.findViewById(R.id.image_words_wf3);
            if (imageWaste != null)
            {
                imageWaste.setVisibility(View.GONE);
            }
            imageWaste = layoutWf.findViewById(R.id.image_words_wf4);
            if (imageWaste != null)
            {
                imageWaste.setVisibility(View.GONE);
            }
            imageWaste = layoutWf.findViewById(R.id.image_words_wf5);
            if (imageWaste != null)
            {
                imageWaste.setVisibility(View.GONE);
            }
            imageWaste = layoutWf.findViewById(R.id.image_words_wf6);
            if (imageWaste != null)
            {
                imageWaste.setVisibility(View.GONE);
            }
            imageWaste = layoutWf.findViewById(R.id.image_words_wf7);
            if (imageWaste != null)
            {
                imageWaste.setVisibility(View.GONE);
            }
            imageWaste = layoutWf.findViewById(R.id.image_words_wf8);
            if (imageWaste != null)
            {
                imageWaste.setVisibility(View.GONE);
            }
        }

        if (layoutRemember != null)
        {
            // remember
            ImageView imageWaste = layoutRemember.findViewById(R.id.image_words_mywords1);
            if (imageWaste != null)
            {
                imageWaste.setVisibility(View.GONE);
            }
            imageWaste = layoutRemember.findViewById(R.id.image_words_mywords2);
            if (imageWaste != null)
            {
                imageWaste.setVisibility(View.GONE);
            }
            imageWaste = layoutRemember.findViewById(R.id.image_words_mywords3);
            if (imageWaste != null)
            {
                imageWaste.setVisibility(View.GONE);
            }
            imageWaste = layoutRemember.findViewById(R.id.image_words_mywords4);
            if (imageWaste != null)
            {
                imageWaste.setVisibility(View.GONE);
            }
            imageWaste = layoutRemember.findViewById(R.id.image_words_mywords5);
            if (imageWaste != null)
            {
                imageWaste.setVisibility(View.GONE);
            }
            imageWaste = layoutRemember.findViewById(R.id.image_words_mywords6);
            if (imageWaste != null)
            {
                imageWaste.setVisibility(View.GONE);
            }
            imageWaste = layoutRemember.findViewById(R.id.image_words_mywords7);
            if (imageWaste != null)
            {
                imageWaste.setVisibility(View.GONE);
            }
            imageWaste = layoutRemember.findViewById(R.id.image_words_mywords8);
            if (imageWaste != null)
            {
                imageWaste.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing for type-3 books. Otherwise, with a network connection, it builds the
     * statistics URL from the domain, bookId and memberUid (an empty string when logged out) and
     * runs GetRequestTask, whose callback parses the XML with VocStatisticsHandler. Only error
     * code 0 copies the results into fields and calls refreshVocViews; any other code shows an
     * error message and leaves the fields as they were. Without a network connection only a
     * message is shown.
     */
    private void getVocStatistics()
    {
        if (EBook.isType3(bookTypeNo))
        {
            return;
        }

        if (AppUtils.isNetworkConnected(this))
        {
            // 多傳一個參數 memberUid
            String urlString = String.format(getString(R.string.url_store_get_voc_statistics),
                    getString(R.string.renberio_domain_name),
                    bookId, isLoggedIn ? memberUid : "");
            GetRequestTask requestTaskForVocStatistics = new GetRequestTask(this, false,
                    new GetRequestTask.GetCallback()
            {
                @Override
                public void onFailure()
                {
                    AppUtils.showMessage(BookIntroActivity.this, R.string.msg_fail_to_get_voc_statistics);
                }

                @Override
                public void onSuccess(String xml)
                {
                    try
                    {
                        // Any parser or handler exception is caught below and only printed, so
                        // malformed XML leaves the screen unchanged and shows no message.
                        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
                        VocStatisticsHandler handler = null;
                        handler = new VocStatisticsHandler();
                        reader.setContentHandler(handler);
                        reader.parse(new InputSource(new StringReader(xml)));

                        if (0 == handler.getErrorCode())
                        {
                            // All fields are assigned before refreshVocViews runs, because it and
                            // every show*Statistics method read them rather than taking arguments.
                            totalVocCount = handler.getTotalCount();
                            doneVocCount = handler.getDoneCount();
                            wfStatistics = handler.getWfStatistics();
                            wfDoneStatistics = handler.getWfDoneStatistics();
                            geptStatistics = handler.getGeptStatistics();
                            geptDoneStatistics = handler.getGeptDoneStatistics();
                            ceecStatistics = handler.getCeecStatistics();
                            ceecDoneStatistics = handler.getCeecDoneStatistics();
                            toeicStatistics = handler.getToeicStatistics();
                            toeicDoneStatistics = handler.getToeicDoneStatistics();
                            rememberStatistics = handler.getRememberStatistics();

                            refreshVocViews();
                        }
                        else
                        {
                            AppUtils.showMessage(BookIntroActivity.this, R.string.msg_voc_statistics_error);
                        }
                    }//try
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });

            requestTaskForVocStatistics.execute(urlString);
        }
        else
        {
            AppUtils.showMessage(this, R.string.msg_no_network_to_get_voc_statistics);
        }
    }

    /**
     * Assigned in onCreate and null before that, or if the layout lacks them; every method that
     * touches them checks for null first.
     */
    private RelativeLayout vocDistributionLayout;
    private WebView descriptionWebView;

    /**
     * Statistics are requested here, after onCreate has returned, so vocDistributionLayout,
     * isLoggedIn, memberUid and bookId are already set when the request is built and when its
     * callback draws.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        getVocStatistics();
    }
}
