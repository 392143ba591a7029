/*
 * Builds the vocabulary preference screen by inflating the voc_settings XML resource during
 * onCreate, after base fragment setup.
 */
package tw.com.renberio.icrtmebook;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.ralvotra.icrt.test1.R;

/**
 * 單字設定頁: 設定值存在預設的 SharedPreferences (voc_* 鍵值)
 */
public class VocSettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.voc_settings);
    }
}
