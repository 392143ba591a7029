/*
 * Builds the reading preference screen by inflating the reading_settings XML resource in onCreate,
 * once base setup is done.
 */
package tw.com.renberio.icrtmebook;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.ralvotra.icrt.test1.R;

/**
 * 全文書的閱讀設定: 句子重播次數、重播間隔及自動播下一句.
 */
public class SettingsFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.reading_settings);
    }
}
