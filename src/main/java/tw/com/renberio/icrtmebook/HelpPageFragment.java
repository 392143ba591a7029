/*
 * Fragment that shows one image, whose drawable resource id is passed in through its arguments
 * bundle by newInstance.
 */
package tw.com.renberio.icrtmebook;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.ralvotra.icrt.test1.R;

public class HelpPageFragment extends Fragment {

    /**
     * Use this factory rather than the constructor, so the id survives the system recreating the
     * fragment from its saved arguments.
     */
    public static HelpPageFragment newInstance(int imgId) {
        Bundle args = new Bundle();
        args.putInt(HELP_PAGE_ID, imgId);
        HelpPageFragment fragment = new HelpPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_help_page, container, false);
        // Without arguments the id stays 0, and setImageResource(0) leaves the view with no image.
        int imgId = 0;
        Bundle args = getArguments();
        if (args != null)
            imgId = args.getInt(HELP_PAGE_ID, 0);
        ImageView imgView = v.findViewById(R.id.image_help_page);
        if (imgView != null)
            imgView.setImageResource(imgId);
        return v;
    }

    private static final String HELP_PAGE_ID = "Arg1";
}
