/*
 * Shows the preference screen from the large_reading_settings XML resource, which the framework
 * saves to default shared preferences.
 */
package tw.com.renberio.icrtmebook;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.ralvotra.icrt.test1.R;

/**
 * 有聲書的閱讀設定: 另有播放方式 (逐句或整篇).
 */
public class LargeReadingSettingsFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.large_reading_settings);
    }
}
