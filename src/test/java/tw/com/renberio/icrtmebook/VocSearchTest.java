package tw.com.renberio.icrtmebook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.ralvotra.icrt.test1.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VocSearchTest {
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
    public void searchMovesToTheTypedWordAndOpensItAmongItsUnitsWords() {
        VocSearchActivity search = Robolectric.buildActivity(VocSearchActivity.class).setup().get();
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
}
