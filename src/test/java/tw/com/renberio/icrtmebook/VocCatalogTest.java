package tw.com.renberio.icrtmebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvotra.icrt.test1.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;

import tw.com.renberio.mebookv3.CatalogManager;
import tw.com.renberio.mebookv3.WordDatabase;

@RunWith(RobolectricTestRunner.class)
public class VocCatalogTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private WordDatabase words;
    private VocMainActivity main;
    private ListView catalogue;

    @Before
    public void setUp() throws Exception {
        words = VocBook.openWordStores(context);
        VocBook.write(context);
        main = Robolectric.buildActivity(VocMainActivity.class, VocBook.intent(context, VocMainActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        catalogue = main.findViewById(R.id.listview1);
    }

    @After
    public void tearDown() {
        VocBook.close();
    }

    private String row(int position) {
        View view = catalogue.getAdapter().getView(position, null, catalogue);
        return ((TextView) view.findViewById(R.id.textview_catalog_item)).getText().toString().trim();
    }

    @Test
    public void catalogueOpensAUnitsWordsWhereTheirBulbsMarkThemRemembered() {
        assertEquals(3, catalogue.getAdapter().getCount());
        assertEquals(Arrays.asList("Chapter 1", "Unit 1", "Unit 2"), Arrays.asList(row(0), row(1), row(2)));

        shadowOf(catalogue).performItemClick(1);
        Intent unitIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(VocUnitActivity.class.getName(), unitIntent.getComponent().getClassName());
        assertEquals("Unit 1", CatalogManager.getInstance().getCurrent().label);

        VocUnitActivity unit = Robolectric.buildActivity(VocUnitActivity.class, unitIntent).setup().get();
        ListView list = unit.findViewById(R.id.listview1);
        assertEquals(5, list.getAdapter().getCount());
        list.getAdapter().getView(0, null, list).findViewById(R.id.unit_btn_bulb).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(7, words.getFamiliarity("apple"));

        shadowOf(list).performItemClick(2);
        Intent content = shadowOf(unit).getNextStartedActivity();
        assertEquals(VocContentActivity.class.getName(), content.getComponent().getClassName());
        assertEquals(Arrays.asList(VocBook.UNIT1), (ArrayList<?>) content.getSerializableExtra("WordArray"));
        assertEquals(2, content.getIntExtra("WordIndex", -1));

        // a chapter folds away its units
        shadowOf(catalogue).performItemClick(0);
        assertEquals(1, catalogue.getAdapter().getCount());
    }

    @Test
    public void searchFromTheCatalogueMovesToTheTypedWordAndOpensItAmongItsUnitsWords() {
        main.findViewById(R.id.catalog_bt_search).performClick();
        VocSearchActivity search = Robolectric.buildActivity(VocSearchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = search.findViewById(R.id.listview1);
        assertEquals(9, list.getAdapter().getCount());

        ((EditText) search.findViewById(R.id.edittext_input)).setText("TY");
        assertEquals(6, list.getSelectedItemPosition());

        shadowOf(list).performItemClick(6);
        Intent content = shadowOf(search).getNextStartedActivity();
        assertEquals(VocContentActivity.class.getName(), content.getComponent().getClassName());
        assertEquals("Unit 2", content.getStringExtra("UnitName"));
        assertEquals(Arrays.asList(VocBook.UNIT2), (ArrayList<?>) content.getSerializableExtra("WordArray"));
        assertEquals(1, content.getIntExtra("WordIndex", -1));
    }

    @Test
    public void wordLevelsStepBetween0And7AndThePlayRangeShowsOneLevel() {
        words.recordFamiliarityAt("apple", 6, "20200101080000");
        words.recordFamiliarityAt("book", 7, "20200101080000");
        shadowOf(catalogue).performItemClick(1);
        VocUnitActivity unit = Robolectric.buildActivity(VocUnitActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = unit.findViewById(R.id.listview1);
        unit.findViewById(R.id.unit_btn_edit_familiarity).performClick();

        View apple = list.getAdapter().getView(0, null, list);
        assertEquals(View.GONE, apple.findViewById(R.id.unit_btn_bulb).getVisibility());
        apple.findViewById(R.id.unit_btn_inc_level).performClick();
        assertEquals(7, words.getFamiliarity("apple"));
        apple = list.getAdapter().getView(0, null, list);
        assertFalse(apple.findViewById(R.id.unit_btn_inc_level).isEnabled());
        assertFalse(list.getAdapter().getView(2, null, list).findViewById(R.id.unit_btn_dec_level).isEnabled());

        // play range "Level 7": only the remembered words
        unit.findViewById(R.id.unit_btn_play_range).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(9);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(7, context.getSharedPreferences("VocUnitActivity", 0).getInt("PlayRange", -1));

        // reset puts the shown words back to level 0
        unit.findViewById(R.id.unit_btn_reset_familiarity).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, words.getFamiliarity("apple"));
        assertEquals(0, words.getFamiliarity("book"));
    }
}
