/*
 * Hosts one of two preference fragments, chosen by the LargeReading boolean extra, and adds a
 * restore button and a back button. The restore button writes default values for four reading
 * preferences into the default SharedPreferences. It then swaps in a new fragment of the same kind
 * so the screen shows the reset values. Both the first load and the restore path pick the fragment
 * from the same flag.
 */
package tw.com.renberio.icrtmebook;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvotra.icrt.test1.R;

public class ReadingSettingActivity extends AppCompatActivity {
    /**
     * Set once in onCreate and read again by the restore handler, so the rebuilt fragment matches
     * the one first shown.
     */
    private boolean largeReading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reading_setting);

        Intent intent = getIntent();
        largeReading = intent.getBooleanExtra("LargeReading", false);

        // A true flag selects LargeReadingSettingsFragment; false or an absent extra selects
        // SettingsFragment.
        PreferenceFragment preferenceFragment = (largeReading) ?
                new LargeReadingSettingsFragment() :
                new SettingsFragment();
        // replace swaps out any fragment already in layout_content rather than stacking a second
        // one.
        getFragmentManager().beginTransaction()
                .replace(R.id.layout_content, preferenceFragment).commit();

        Button button = (Button) findViewById(R.id.btn_restore_default);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Context context = ReadingSettingActivity.this.getBaseContext();
                    SharedPreferences preferences = PreferenceManager
                            .getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = preferences.edit();
                    // Numeric settings are stored as strings and auto looping as a boolean.
                    // Writing another type under the same key would make the matching typed getter
                    // throw ClassCastException.
                    editor.putString("reading_repeat_play_times", "0");
                    editor.putString("reading_repeat_play_interval", "0");
                    editor.putBoolean("reading_auto_looping", true);
                    editor.putString("reading_ex_play_mode", "0");
                    // apply updates the in-memory values at once and saves to disk in the
                    // background, so the fragment built next already reads the new defaults.
                    editor.apply();

                    // restore UI
                    PreferenceFragment preferenceFragment = (largeReading) ?
                            new LargeReadingSettingsFragment() :
                            new SettingsFragment();
                    // A fresh instance is created so the settings list is rebuilt from the stored
                    // values instead of keeping the old ones on screen.
                    getFragmentManager().beginTransaction()
                            .replace(R.id.layout_content, preferenceFragment).commit();
                }
            });
        }

        ImageButton backButton = (ImageButton) findViewById(R.id.btn_back);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes this screen; preference edits have already been saved, so nothing is
                    // returned to the caller.
                    finish();
                }
            });
        }
    }
}
