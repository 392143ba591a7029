/*
 * Shows paged help images grouped under five tabs, using a ViewPager of image fragments and a row
 * of tab buttons. currentTab selects which drawable list buildFragments turns into
 * HelpPageFragment instances, and HelpPagerAdapter serves them to the pager. Tapping a tab that is
 * not already current sets every tab background to its unselected image, marks the tapped one
 * selected, and calls updatePager to rebuild the adapter at page 0. onCreate sets currentTab
 * before setupTabButtons because that call highlights the button of the current tab.
 */
package tw.com.renberio.icrtmebook;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.ralvotra.icrt.test1.R;

import java.util.ArrayList;

public class HelpActivity extends AppCompatActivity {

    /**
     * Each value has one image list in buildFragments and one button in setupTabButtons and
     * resetTabButtons; adding a value needs all three.
     */
    private enum Tab {
        TAB_BEGINNER,
        TAB_READ,
        TAB_VOC,
        TAB_TEST,
        TAB_VIDEO_VOC
    }

    private ViewPager viewPager;
    /**
     * Changed only by tab clicks, and reset to beginner in onCreate.
     */
    private Tab currentTab = Tab.TAB_BEGINNER;

    /**
     * Builds one fragment per image of the current tab: beginner 9, read 4, voc 8, test 2, video
     * 2. For example, TAB_READ gives a list of 4 fragments and the pager shows 4 pages. A tab with
     * no branch here leaves pageImages null and returns an empty list.
     */
    private ArrayList<Fragment> buildFragments() {
        ArrayList<Fragment> fragments = new ArrayList<>();

        int[] pageImages = null;
        if (Tab.TAB_BEGINNER == currentTab) {
            pageImages = new int[] {
                    R.drawable.beginner_pi_01,
                    R.drawable.beginner_pi_02,
                    R.drawable.beginner_pi_03,
                    R.drawable.beginner_pi_04,
                    R.drawable.beginner_pi_05,
                    R.drawable.beginner_pi_06,
                    R.drawable.beginner_pi_07,
                    R.drawable.beginner_pi_08,
                    R.drawable.beginner_pi_09
            };
        }
        else if (Tab.TAB_READ == currentTab) {
            pageImages = new int[] {
                    R.drawable.read_pi_01,
                    R.drawable.read_pi_02,
                    R.drawable.read_pi_03,
                    R.drawable.read_pi_04
            };
        }
        else if (Tab.TAB_VOC == currentTab) {
            pageImages = new int[] {
                    R.drawable.voc_pi_01,
                    R.drawable.voc_pi_02,
                    R.drawable.voc_pi_03,
                    R.drawable.voc_pi_04,
                    R.drawable.voc_pi_05,
                    R.drawable.voc_pi_06,
                    R.drawable.voc_pi_07,
                    R.drawable.voc_pi_08
            };
        }
        else if (Tab.TAB_TEST == currentTab) {
            pageImages = new int[] {
                    R.drawable.test_pi_01,
                    R.drawable.test_pi_02
            };
        }
        else if (Tab.TAB_VIDEO_VOC == currentTab) {
            pageImages = new int[] {
                    R.drawable.video_pi_01,
                    R.drawable.video_pi_02
            };
        }

        // Skips the loop when no branch matched currentTab, leaving the list empty.
        if (null != pageImages) {
            for (int i =0; i < pageImages.length; i++) {
                fragments.add(HelpPageFragment.newInstance(pageImages[i]));
            }
        }

        return fragments;
    }

    /**
     * Shared exit used by both the close button and back.
     */
    private void closeActivity() {
        finish();
    }

    /**
     * For each button present, it first highlights the button if its tab is current, then attaches
     * a click listener. At onCreate only the beginner branch matches, so one button ends up
     * selected.
     */
    private void setupTabButtons() {
        final ImageButton btnBeginner = (ImageButton)findViewById(R.id.btn_beginner);
        if (null != btnBeginner) {
            if (Tab.TAB_BEGINNER == currentTab) {
                resetTabButtons();
                btnBeginner.setBackgroundResource(R.drawable.help_bt_beginnerb);
            }

            btnBeginner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignores taps on the selected tab, so the pager is not rebuilt and the user
                    // keeps their current page.
                    if (Tab.TAB_BEGINNER == currentTab)
                        return;

                    currentTab = Tab.TAB_BEGINNER;
                    // Reset must come before setting the selected image; the other order would
                    // overwrite it with the unselected image.
                    resetTabButtons();
                    btnBeginner.setBackgroundResource(R.drawable.help_bt_beginnerb);
                    updatePager();
                }
            });
        }
        final ImageButton btnRead = (ImageButton)findViewById(R.id.btn_read);
        if (null != btnRead) {
            if (Tab.TAB_READ == currentTab) {
                resetTabButtons();
                btnRead.setBackgroundResource(R.drawable.help_bt_readb);
            }

            btnRead.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Tab.TAB_READ == currentTab)
                        return;
                    currentTab = Tab.TAB_READ;
                    resetTabButtons();
                    btnRead.setBackgroundResource(R.drawable.help_bt_readb);
                    updatePager();
                }
            });
        }
        final ImageButton btnVoc = (ImageButton)findViewById(R.id.btn_voc);
        if (null != btnVoc){
            if (Tab.TAB_VOC == currentTab) {
                resetTabButtons();
                btnVoc.setBackgroundResource(R.drawable.help_bt_vocb);
            }

            btnVoc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Tab.TAB_VOC == currentTab)
                        return;
                    currentTab = Tab.TAB_VOC;
                    resetTabButtons();
                    btnVoc.setBackgroundResource(R.drawable.help_bt_vocb);
                    updatePager();
                }
            });
        }
        final ImageButton btnTest = (ImageButton)findViewById(R.id.btn_test);
        if (null != btnTest) {
            if (Tab.TAB_TEST == currentTab) {
                resetTabButtons();
                btnTest.setBackgroundResource(R.drawable.help_bt_testb);
            }

            btnTest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Tab.TAB_TEST == currentTab)
                        return;
                    currentTab = Tab.TAB_TEST;
                    resetTabButtons();
                    btnTest.setBackgroundResource(R.drawable.help_bt_testb);
                    updatePager();
                }
            });
        }
        final ImageButton btnVideoVoc = (ImageButton)findViewById(R.id.btn_video_voc);
        if (null != btnVideoVoc) {
            if (Tab.TAB_VIDEO_VOC == currentTab) {
                resetTabButtons();
                btnVideoVoc.setBackgroundResource(R.drawable.help_bt_videob);
            }

            btnVideoVoc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Tab.TAB_VIDEO_VOC == currentTab)
                        return;
                    currentTab = Tab.TAB_VIDEO_VOC;
                    resetTabButtons();
                    btnVideoVoc.setBackgroundResource(R.drawable.help_bt_videob);
                    updatePager();
                }
            });
        }
    }

    /**
     * Replaces the adapter with one built from the current tab's images and moves to the first
     * page. Clearing the adapter first makes the pager drop the previous tab's pages before the
     * new set is attached.
     */
    private void updatePager() {
        if (null != viewPager) {
            viewPager.setAdapter(null);

            ArrayList<Fragment> fragments = buildFragments();
            HelpPagerAdapter adapter = new HelpPagerAdapter(getSupportFragmentManager(), fragments);
            viewPager.setAdapter(adapter);
            // Every tab change starts at page 0; for example, leaving page 6 of voc for test,
            // which has only 2 pages, lands on its first page.
            viewPager.setCurrentItem(0);
        }
    }


    /**
     * Puts all five buttons on their unselected ("a") images; callers then give exactly one button
     * its selected ("b") image.
     */
    private void resetTabButtons() {
        ImageButton btn = (ImageButton)findViewById(R.id.btn_beginner);
        if (null != btn) {
            btn.setBackgroundResource(R.drawable.help_bt_beginnera);
        }
        btn = (ImageButton)findViewById(R.id.btn_read);
        if (null != btn) {
            btn.setBackgroundResource(R.drawable.help_bt_reada);
        }
        btn = (ImageButton)findViewById(R.id.btn_voc);
        if (null != btn) {
            btn.setBackgroundResource(R.drawable.help_bt_voca);
        }
        btn = (ImageButton)findViewById(R.id.btn_test);
        if (null != btn) {
            btn.setBackgroundResource(R.drawable.help_bt_testa);
        }
        btn = (ImageButton)findViewById(R.id.btn_video_voc);
        if (null != btn) {
            btn.setBackgroundResource(R.drawable.help_bt_videoa);
        }
    }

    /**
     * Back ends the screen through closeActivity, the same path as the close button.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        closeActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        // Set before setupTabButtons so the beginner button shows as selected on start.
        currentTab = Tab.TAB_BEGINNER;
        setupTabButtons();

        ImageButton closeButton = (ImageButton) findViewById(R.id.btn_close);
        if (null != closeButton) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeActivity();
                }
            });
        }

        // First fill of the pager, using the beginner images; later tab changes rebuild it through
        // updatePager.
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        if (null != viewPager) {
            ArrayList<Fragment> fragments = buildFragments();
            HelpPagerAdapter adapter = new HelpPagerAdapter(getSupportFragmentManager(), fragments);
            viewPager.setAdapter(adapter);
            viewPager.setCurrentItem(0);
        }
    }


    /**
     * Serves a list built once by buildFragments; a new adapter is made for each tab change
     * instead of changing the list. As a FragmentStatePagerAdapter it may destroy off-screen page
     * fragments and keep their saved state.
     */
    private class HelpPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
        private ArrayList<Fragment> fragments;

        public HelpPagerAdapter(androidx.fragment.app.FragmentManager fm, ArrayList<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        // page count
        @Override
        public int getCount() {
            // A null list gives zero pages.
            return (null == fragments) ? 0 : fragments.size();
        }

        // page at the given position
        @Override
        public Fragment getItem(int position) {
            // The pager asks only for positions from 0 to getCount() - 1; a null list returns
            // null.
            return (null == fragments) ? null : fragments.get(position);
        }
    }
}
