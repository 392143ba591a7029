package tw.com.renberio.icrtmebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.ralvotra.icrt.test1.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class VocSettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        VocBook.openWordStores(context);
        VocBook.open(context);
    }

    @After
    public void tearDown() {
        VocBook.close();
    }

    @Test
    public void settingsAreStoredAndRestoredToTheBooksDefaults() {
        Activity settings = Robolectric.buildActivity(VocSettingActivity.class).setup().get();
        VocSettingsFragment fragment = (VocSettingsFragment) settings.getFragmentManager().findFragmentById(R.id.layout_settings);
        ((ListPreference) fragment.findPreference("voc_font_size_index")).setValue("3");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        assertEquals("3", prefs.getString("voc_font_size_index", null));

        // the word content screen shows its text in the chosen size
        Activity content = Robolectric.buildActivity(VocContentActivity.class,
                VocBook.intent(context, VocContentActivity.class).putExtra("WordArray", new ArrayList<>(Arrays.asList(VocBook.UNIT1)))).setup().get();
        String html = shadowOf((WebView) content.findViewById(R.id.content_webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("font-size:150%") && html.contains("蘋果"));

        settings.findViewById(R.id.btn_restore_default).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("1", prefs.getString("voc_font_size_index", null));
        assertEquals("0", prefs.getString("voc_practice_type", null));
        // the book's BOOKINFO turns its example sentences off
        assertEquals(new HashSet<>(Arrays.asList("Spelling", "Rank", "Interpretation")), prefs.getStringSet("voc_play_settings", null));
        assertTrue(settings.getFragmentManager().findFragmentById(R.id.layout_settings) != fragment);
    }
}
