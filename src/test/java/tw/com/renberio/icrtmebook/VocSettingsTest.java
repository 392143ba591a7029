/*
 * Changes a word-book setting through the preference fragment of VocSettingActivity and checks
 * that VocContentActivity renders with it. Then restore-default must write the book's defaults
 * back into the default SharedPreferences. The word content intent is captured from the unit
 * screen before the setting changes, so the size the content screen shows comes from the stored
 * setting.
 */
package tw.com.renberio.icrtmebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.ListView;

import com.ralvotra.icrt.test1.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class VocSettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private VocMainActivity main;

    @Before
    public void setUp() throws Exception {
        ServedBooks.openWordStores(context);
        // The word stores are opened before the activity is built, and the looper is idled so the
        // catalogue list is filled before it is clicked.
        main = Robolectric.buildActivity(VocMainActivity.class, ServedBooks.openWordBook(context)).setup().get();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        ServedBooks.closeWordBook();
    }

    @Test
    public void settingsAreStoredAndRestoredToTheBooksDefaults() {
        // the first unit's first word, opened from the catalogue
        shadowOf((ListView) main.findViewById(R.id.listview1)).performItemClick(1);
        // Each next started intent is built into its real activity in turn, following the path a
        // user taps through.
        Activity unit = Robolectric.buildActivity(VocUnitActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf((ListView) unit.findViewById(R.id.listview1)).performItemClick(0);
        Intent word = shadowOf(unit).getNextStartedActivity();

        // the word book tab's settings
        main.findViewById(R.id.btn_wordbank).performClick();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.wordbook_bt_setting).performClick();
        Activity settings = Robolectric.buildActivity(VocSettingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        VocSettingsFragment fragment = (VocSettingsFragment) settings.getFragmentManager().findFragmentById(R.id.layout_settings);
        ((ListPreference) fragment.findPreference("voc_font_size_index")).setValue("3");
        // ListPreference.setValue persists the value, so it is readable here at once from the
        // default SharedPreferences.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        assertEquals("3", prefs.getString("voc_font_size_index", null));

        // the word content screen shows its text in the chosen size
        Activity content = Robolectric.buildActivity(VocContentActivity.class, word).setup().get();
        // The font size index 3 shows as font-size:150% in the content page's HTML.
        String html = shadowOf((WebView) content.findViewById(R.id.content_webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("font-size:150%") && html.contains("書"));

        settings.findViewById(R.id.btn_restore_default).performClick();
        // Restoring runs through the looper. Afterwards the font size index is 1 and the practice
        // type is 0.
        ShadowLooper.idleMainLooper();
        assertEquals("1", prefs.getString("voc_font_size_index", null));
        assertEquals("0", prefs.getString("voc_practice_type", null));
        // the book's BOOKINFO turns its example sentences off
        assertEquals(new HashSet<>(Arrays.asList("Spelling", "Rank", "Interpretation")), prefs.getStringSet("voc_play_settings", null));
        // A new fragment instance sits in the container after restoring, so the screen shows the
        // restored values and not the old fragment's.
        assertTrue(settings.getFragmentManager().findFragmentById(R.id.layout_settings) != fragment);
    }
}
