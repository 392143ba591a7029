/*
 * Resets the vocabulary preferences to defaults and hosts the settings fragment that edits them.
 * The reset writes fixed values to the default SharedPreferences. It builds the default set of
 * play items from those the dictionary database reports as enabled. It then swaps in a fresh
 * fragment so the screen shows the new values.
 */
package tw.com.renberio.icrtmebook;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvotra.icrt.test1.R;

import java.util.ArrayList;
import java.util.HashSet;

import tw.com.ralvotra.utility.DictionaryDatabase;

public class VocSettingActivity extends AppCompatActivity {

    private void restoreDefaultSettings() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor editor = sharedPref.edit();

        // These values are stored as strings, including the numeric ones.
        editor.putString("voc_font_size_index", "1");
        editor.putString("voc_repeat_play_times", "0");
        editor.putString("voc_repeat_play_interval", "0");
        editor.putString("voc_play_mode", "0");
        editor.putString("voc_content_detail", "0");

        // keep only the play items that the database supports
        DictionaryDatabase db = DictionaryDatabase.getInstance();
        boolean bSpellItem = db.isSpellEnabled();
        boolean bRankItem = db.isCommentEnabled();
        boolean bSentenceItem = db.isExampleEnabled();
        boolean bInterpretationItem = db.isExplainEnabled();
        String[] arrayItemValues = getResources().getStringArray(R.array.array_voc_play_setting_values);
        ArrayList<String> items = new ArrayList<>();
        for(int i=0;i<arrayItemValues.length;i++)
            items.add(arrayItemValues[i]);
        // Removal runs from the highest index down, so each removal leaves the lower indices in
        // place: with sentence and spell disabled, [v0, v1, v2, v3] becomes [v0, v1, v3] and then
        // [v1, v3]. The array must hold at least four values, since each index is removed whenever
        // its item is disabled.
        if(!bInterpretationItem) { items.remove(3); }
        if(!bSentenceItem) { items.remove(2); }
        if(!bRankItem) { items.remove(1); }
        if(!bSpellItem) { items.remove(0); }

        editor.putStringSet("voc_play_settings", new HashSet<String>(items));
        editor.putString("voc_practice_type", "0");
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the fragment created right after reads the new values.
        editor.apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voc_setting);

        // add settings fragment
        getFragmentManager().beginTransaction().replace(R.id.layout_settings, new VocSettingsFragment()).commit();

        // 指定初始值
        Button resetButton = (Button)findViewById(R.id.btn_restore_default);
        if(null != resetButton) {
            resetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    restoreDefaultSettings();
                    // A new fragment replaces the old one so the preference views are rebuilt from
                    // the reset values.
                    getFragmentManager().beginTransaction().replace(R.id.layout_settings,
                            new VocSettingsFragment()).commit();
                }
            });
        }

        // back button
        ImageButton backButton = (ImageButton)findViewById(R.id.catalog_bt_back);
        if(null != backButton) {
            backButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }
}
