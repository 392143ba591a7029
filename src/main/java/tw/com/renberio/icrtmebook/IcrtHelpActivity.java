/*
 * Shows one fixed sequence of seven help images in a ViewPager, with a close button and no tabs.
 * buildFragments wraps each drawable through HelpPageFragment.newInstance, and IcrtPagerAdapter
 * serves that list to the pager, which starts at page 0. Back and the close button both end the
 * screen through closeActivity.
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

public class IcrtHelpActivity extends AppCompatActivity {


    private ViewPager viewPager;

    /**
     * Array order is page order: icrt_pi_01 is page 0 and icrt_pi_07 is page 6, seven pages in
     * all.
     */
    private ArrayList<Fragment> buildFragments() {
        ArrayList<Fragment> fragments = new ArrayList<>();

        int[] pageImages = new int[] {
                R.drawable.icrt_pi_01,
                R.drawable.icrt_pi_02,
                R.drawable.icrt_pi_03,
                R.drawable.icrt_pi_04,
                R.drawable.icrt_pi_05,
                R.drawable.icrt_pi_06,
                R.drawable.icrt_pi_07
        };


        for (int i =0; i < pageImages.length; i++) {
            fragments.add(HelpPageFragment.newInstance(pageImages[i]));
        }

        return fragments;
    }


    /**
     * Shared exit for the close button and back.
     */
    private void closeActivity() {
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        closeActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_icrt_help);

        ImageButton closeButton = (ImageButton) findViewById(R.id.btn_close);
        if (null != closeButton) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeActivity();
                }
            });
        }

        // If the layout has no pager, no fragments are built and the screen shows only the close
        // button.
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        if (null != viewPager) {
            ArrayList<Fragment> fragments = buildFragments();
            IcrtPagerAdapter adapter = new IcrtPagerAdapter(getSupportFragmentManager(), fragments);
            viewPager.setAdapter(adapter);
            viewPager.setCurrentItem(0);
        }
    }

    /**
     * Holds the list given at construction and never changes it, so the page count stays at seven.
     */
    private class IcrtPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
        private ArrayList<Fragment> fragments;

        public IcrtPagerAdapter(androidx.fragment.app.FragmentManager fm, ArrayList<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        // page count
        @Override
        public int getCount() {
            return (null == fragments) ? 0 : fragments.size();
        }

        // page at the given position
        @Override
        public Fragment getItem(int position) {
            // Positions come from 0 to getCount() - 1; a null list returns null.
            return (null == fragments) ? null : fragments.get(position);
        }
    }
}
