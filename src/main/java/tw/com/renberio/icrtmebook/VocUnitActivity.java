/*
 * Lists the words of the current catalog unit, each row showing a familiarity level from 0 to 7
 * read from the word database. A play range (all words, levels 0 to 6, or one level) filters
 * allWords into visibleWords, which the adapter reads and which is passed to VocContentActivity
 * when a row is tapped. Edit mode replaces each row's bulb toggle with +/- level buttons and shows
 * reset and OK buttons; back in edit mode leaves it instead of closing. Play range, the
 * level-change prompt flag and an ad counter persist in the "VocUnitActivity" preferences, and
 * qualifying openings may load an interstitial ad.
 */
package tw.com.renberio.icrtmebook;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.ralvotra.icrt.test1.R;

import java.util.ArrayList;

import tw.com.renberio.mebookv3.CatalogManager;
import tw.com.renberio.mebookv3.DataRecord;
import tw.com.renberio.mebookv3.Node;
import tw.com.renberio.mebookv3.WordDatabase;
import tw.com.ralvotra.utility.DictionaryDatabase;

public class VocUnitActivity extends AppCompatActivity {

	/**
	 * Binds the enclosing activity's visibleWords to rows; count and items follow whatever list
	 * that field currently points to, so it must be rebuilt before notifyDataSetChanged is called.
	 */
	public class WordAdapter extends BaseAdapter {

		private final Context context;

		WordAdapter(Context context) {
			this.context = context;
		}

		/**
		 * Levels 1 to 7 pick the matching remember icon; 0 and any value outside 1 to 7 fall back
		 * to remember0.
		 */
		private void setFamiliarityIcon(ImageView iv, int level) {
			if (null == iv) return;
			iv.setBackgroundResource(
				(1 == level) ? R.drawable.remember1 :
					(2 == level) ? R.drawable.remember2 :
						(3 == level) ? R.drawable.remember3 :
							(4 == level) ? R.drawable.remember4 :
								(5 == level) ? R.drawable.remember5 :
									(6 == level) ? R.drawable.remember6 :
										(7 == level) ? R.drawable.remember7 :
											R.drawable.remember0);
		}


		@Override
		public int getCount() {
			// A null list counts as empty, so no rows are drawn.
			return (null == visibleWords) ? 0 : visibleWords.size();
		}

		@Override
		public String getItem(int position) {
			return (null == visibleWords) ? null : visibleWords.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are positions, so the same word gets a different id when the filter changes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows keep their old state, so every visibility, icon, tag and listener
			// below is set again on each bind.
			if (null == convertView) {
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.list_cell_voc_unit, parent, false);
			}
			String word = visibleWords.get(position);
			DataRecord record = WordDatabase.getInstance().getWord(word);
			// The level shown here comes from the record's type field, while the click handlers
			// use getFamiliarity; a word without a record shows as level 0.
			int familiarity = (null == record) ? 0 : record.type;
			// setup word label text
			TextView tv = (TextView) convertView.findViewById(R.id.textview_word);
			if (null != tv) tv.setText(word);
			// setup bulb button: toggle the familiarity between 0 and 7
			ImageButton btn = (ImageButton) convertView.findViewById(R.id.unit_btn_bulb);
			// The word goes in the tag because toggleFamiliarity receives only the view, and the
			// tag is rewritten on each bind so a reused row never acts on the previous word.
			if (null != btn) {
				// visible only when not in edit mode
				btn.setVisibility(editMode ? View.GONE : View.VISIBLE);
				// set bulb icon according to the familiarity
				btn.setBackgroundResource((7 == familiarity) ? R.drawable.unit_btn_bulb_on :
					R.drawable.unit_btn_bulb_off);
				// set tag to the word
				btn.setTag(word);
				// set listener
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						toggleFamiliarity(view);
					}
				});
			}
			// setup familiarity icon
			ImageView iv = (ImageView) convertView.findViewById(R.id.image_familiarity);
			if (null != iv) {
				setFamiliarityIcon(iv, familiarity);
			}
			// setup inc/dec buttons
			btn = (ImageButton) convertView.findViewById(R.id.unit_btn_inc_level);
			if (null != btn) {
				// keep show/hide with editMode, then set enabled or not.
				if (editMode) {
					btn.setVisibility(View.VISIBLE);
					// Increase is disabled at level 7, the top level; visibility is set in both
					// branches because a recycled row may come from the other mode.
					btn.setEnabled((7 > familiarity));
				} else {
					btn.setVisibility(View.GONE);
				}
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						WordDatabase wordDb = WordDatabase.getInstance();
						if (null == wordDb) return;
						// The level is read again at click time instead of using the bound value,
						// so a second tap before redraw acts on the new level; the list refreshes
						// only when recordFamiliarity reports success.
						int familiarity = wordDb.getFamiliarity(word);
						if (familiarity < 7) {
							if (wordDb.recordFamiliarity(word, familiarity+1)) {
								// notify adapter of data change
								adapter.notifyDataSetChanged();
							}
						}
					}
				});
			}
			btn = (ImageButton) convertView.findViewById(R.id.unit_btn_dec_level);
			if (null != btn) {
				if (editMode) {
					btn.setVisibility(View.VISIBLE);
					// Decrease is disabled at level 0, mirroring the increase button's top limit.
					btn.setEnabled((0 < familiarity));
				} else {
					btn.setVisibility(View.GONE);
				}
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						WordDatabase wordDb = WordDatabase.getInstance();
						if (null == wordDb) return;
						int familiarity = wordDb.getFamiliarity(word);
						// Same re-read as the increase handler, keeping the level from going below
						// 0.
						if (familiarity > 0) {
							if (wordDb.recordFamiliarity(word, familiarity-1)) {
								// notify adapter of data change
								adapter.notifyDataSetChanged();
							}
						}
					}
				});
			}
			// return the new view
			return convertView;
		}
	}

	private ListView listView;
	private Node unit = null;
	/**
	 * Words of the current unit; stays empty when no unit is current.
	 */
	private ArrayList<String> allWords = new ArrayList<String>();
	/**
	 * Either the very same list object as allWords (range -1) or a filtered copy built by
	 * refreshVisibleWords.
	 */
	private ArrayList<String> visibleWords = new ArrayList<String>();
    private String bookId;
	/**
	 * Package-private so PlayRangeItemListener can notify it after a range change.
	 */
	WordAdapter adapter;
	ImageButton backButton;
	ImageButton editButton;
	ImageButton resetButton;
	ImageButton okButton;
	/**
	 * -1 shows all words, -2 levels 0 to 6, and 0 to 7 a single level; written here at startup and
	 * by PlayRangeItemListener.
	 */
	int playRange = -1;
	/**
	 * Read by getView to choose between the bulb and the +/- buttons on each row.
	 */
	private boolean editMode = false;
	private InterstitialAd interstitialAd = null;

	/**
	 * Toggles a word between the top and bottom level: any level other than 7 goes to 7 (for
	 * example 3 becomes 7), and 7 goes to 0.
	 */
	private void toggleFamiliarity(View buttonView) {
		// fetch word from the tag:
		final String word = (String) buttonView.getTag();
		if (null == word) return;

		// get WordDatabase instance
		final WordDatabase wordDb = WordDatabase.getInstance();
		if (null == wordDb) return;

		// access shared preferences
		final SharedPreferences prefs = getSharedPreferences("VocUnitActivity",
			MODE_PRIVATE);
		// The prompt appears until the user picks the neutral "don't remind" button, which stores
		// false under this key.
		boolean showPrompt = prefs.getBoolean("ShowLevelChangeDialog", true);

		// Captured before the dialog opens, so the choice applies to the level the user saw then.
		final int familiarity = wordDb.getFamiliarity(word);
		if (showPrompt) {
			// show prompt dialog
			AlertDialog.Builder b = new AlertDialog.Builder(VocUnitActivity.this);
			b.setMessage((familiarity != 7)? R.string.msg_change_familiarity_to_7 :
				R.string.msg_change_familiarity_to_0);
			b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (familiarity != 7) {
						wordDb.recordFamiliarity(word, 7);
					} else {
						wordDb.recordFamiliarity(word, 0);
					}
					adapter.notifyDataSetChanged();
				}
			});
			b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			// Does the same as OK, then turns the prompt off for all later toggles.
			b.setNeutralButton(R.string.msg_confirm_and_not_remind_again, new DialogInterface
				.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (familiarity != 7) {
						wordDb.recordFamiliarity(word, 7);
					} else {
						wordDb.recordFamiliarity(word, 0);
					}
					adapter.notifyDataSetChanged();
					// turn off the prompt
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("ShowLevelChangeDialog", false);
					editor.apply();
				}
			});
			AlertDialog ad = b.create();
			ad.show();
		} else {
			// With the prompt off, the change applies at once.
			if (familiarity != 7) {
				wordDb.recordFamiliarity(word, 7);
			} else {
				wordDb.recordFamiliarity(word, 0);
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Picks the icon for playRange: 0 to 7 each have their own icon, -2 the 0-to-6 icon, and -1 or
	 * any other value the all-words icon.
	 */
	void updatePlayRangeIcon(ImageButton btn) {
		if (null == btn) return;
		btn.setBackgroundResource((0 == playRange) ? R.drawable.unit_btn_play_level0 :
			(1 == playRange) ? R.drawable.unit_btn_play_level1 :
				(2 == playRange) ? R.drawable.unit_btn_play_level2 :
					(3 == playRange) ? R.drawable.unit_btn_play_level3 :
						(4 == playRange) ? R.drawable.unit_btn_play_level4 :
							(5 == playRange) ? R.drawable.unit_btn_play_level5 :
								(6 == playRange) ? R.drawable.unit_btn_play_level6 :
									(7 == playRange) ? R.drawable.unit_btn_play_level7 :
										(-2 == playRange) ? R.drawable.unit_btn_play_level0to6 :
											R.drawable.unit_btn_play_levelall);
	}

	/**
	 * Rebuilds visibleWords from each word's current level. For -1 the two fields share one list
	 * object. If the word database is missing, visibleWords is left as it was.
	 */
	final void refreshVisibleWords() {
		WordDatabase wordDb = WordDatabase.getInstance();
		if (null == wordDb) return;
		if (-1 == playRange) {
			visibleWords = allWords;
		} else if (-2 == playRange) {
			// all familiarity level: 0 to 6
			visibleWords = new  ArrayList<String>();
			for (String word : allWords) {
				int level = wordDb.getFamiliarity(word);
				// Example: words at levels 0, 6 and 7 give a list of the first two; level 7 is
				// dropped.
				if (level >= 0 && level < 7) {
					visibleWords.add(word);
				}
			}
		} else {
			visibleWords = new  ArrayList<String>();
			for (String word : allWords) {
				int level = wordDb.getFamiliarity(word);
				// With playRange 3, only words at exactly level 3 stay.
				if (level == playRange) {
					visibleWords.add(word);
				}
			}
		}
	}

	/**
	 * After confirmation, sets every word in visibleWords (the words shown, not all words of the
	 * unit) to the given level; levels outside 0 to 7 return before any dialog. The filter is not
	 * rerun here, so the same words stay listed.
	 */
	private void resetFamiliarity(final int level) {
		if (level < 0 || level > 7) return;
		AlertDialog.Builder b = new AlertDialog.Builder(VocUnitActivity.this);
		b.setMessage(R.string.msg_confirm_reset_all_familiarity_to_0);
		b.setPositiveButton(R.string.ok,  new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				WordDatabase wordDb = WordDatabase.getInstance();
				if (null== wordDb) return;
				for (String w : visibleWords) {
					wordDb.recordFamiliarity(w, level);
				}
				adapter.notifyDataSetChanged();
			}
		});
		b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog ad = b.create();
		ad.show();
	}

	/**
	 * Reverses what the edit button's listener does, and the notify makes rows swap the +/-
	 * buttons back to bulbs.
	 */
	private void exitEditMode() {
		// turn off edit mode
		editMode = false;
		// hide reset and OK buttons. Avoid null pointers
		if (null != resetButton) resetButton.setVisibility(View.INVISIBLE);
		if (null != okButton) okButton.setVisibility(View.INVISIBLE);
		// show back & edit buttons, requires null checks also
		if (null != backButton) backButton.setVisibility(View.VISIBLE);
		if (null != editButton) editButton.setVisibility(View.VISIBLE);
		// notify the adapter
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_voc_unit);

		// fetch book id
		Bundle extras = getIntent().getExtras();
		// The book id drives the ad decision below and is passed on to VocContentActivity.
		bookId = extras.getString("BookID", null);

		// Without a current unit the title is left unset and allWords stays empty.
		unit = CatalogManager.getInstance().getCurrent();
		if (null != unit) {
			// setup unit name
			TextView tv = (TextView) findViewById(R.id.textview_title);
			if (null != tv) {
				String label = unit.label;
				if (null != label) {
					tv.setText(label);
				}
			}
			// setup words
			allWords = DictionaryDatabase.getInstance().collectWords(unit.item);
		}
		// setup adapter for the word list
		listView = (ListView) findViewById(R.id.listview1);
		adapter = new WordAdapter(this);
		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long  id) {
				// start voc_content activity
				Intent intent = new Intent(VocUnitActivity.this, VocContentActivity.class);
				// prepare parameters
				Bundle bundle = new Bundle();
				if (null != unit) bundle.putString("UnitName", unit.label);
				bundle.putInt("ContentMode", 0);
				// The filtered list and the position within it are passed, so the content screen
				// steps through the same words shown here.
				bundle.putSerializable("WordArray", visibleWords);
				bundle.putInt("WordIndex", position);
                bundle.putString("BookID", bookId);
				intent.putExtras(bundle);
				// start VocContentActivity
				startActivity(intent);
			}
		});

		// setup back button
		backButton = (ImageButton) findViewById(R.id.catalog_bt_back);
		if (null != backButton) {
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		// fetch play range from shared preferences
		final SharedPreferences prefs = getSharedPreferences("VocUnitActivity",
			MODE_PRIVATE);
		// No stored value means -1, all words; a stored value above 7 is also reset to -1.
		playRange = prefs.getInt("PlayRange", -1);
		if (playRange > 7) {
			playRange = -1;
		}
		// Runs before the play button and list first use the range, so the list starts already
		// filtered.
		refreshVisibleWords();

		// setup play button
		ImageButton btn = (ImageButton) findViewById(R.id.unit_btn_play_range);
		if (null != btn) {
			updatePlayRangeIcon(btn);
			btn.setOnClickListener(new PlayRangeClickListener(this, btn));
		}

		editButton = (ImageButton) findViewById(R.id.unit_btn_edit_familiarity);
		if (null != editButton) {
			editButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// turn on edit mode
					editMode = true;
					// show reset & OK buttons, requires null checks
					if (null != resetButton) resetButton.setVisibility(View.VISIBLE);
					if (null != okButton) okButton.setVisibility(View.VISIBLE);
					// hide back & edit buttons
					if (null != backButton) backButton.setVisibility(View.INVISIBLE);
					// No null check is needed because this listener is only attached when
					// editButton is non-null.
					editButton.setVisibility(View.INVISIBLE);
					// notify the adapter
					adapter.notifyDataSetChanged();
				}
			});
		}
		resetButton = (ImageButton) findViewById(R.id.unit_btn_reset_familiarity);
		if (null != resetButton) {
			resetButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// reset all words familiarity level to 0
					resetFamiliarity(0);
				}
			});
		}
		okButton = (ImageButton) findViewById(R.id.unit_btn_ok);
		if (null != okButton) {
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					exitEditMode();
				}
			});
		}

		// setup image button cover
		final ImageView cover = (ImageView) findViewById(R.id.image_ad_cover);
		if (null != cover) {
			boolean showAd = false;
			// Java binds && before ||, so ads apply to a book that is not built in and passes
			// hasSuffix50, or to a built-in book when isSubLicensed is false; a null book id never
			// shows ads.
			if (null != bookId) {
				// ads depend on the book and on the license state
				showAd = AdUtils.hasSuffix50(bookId)
					&& !AdUtils.isBuiltInBook(this, bookId)
					|| AdUtils.isBuiltInBook(this, bookId)
					&& !LicenseCheck.isSubLicensed(this);
			}
			if (showAd) {
				// add interstitialAd count
				int n = prefs.getInt("IntersititialCount", 0);
				// The counter rises on each opening that qualifies for ads.
				++n;
				// save to preferences
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("IntersititialCount", n);
				editor.apply();
				// Openings 1, 4, 7 and so on load an ad; the other openings hide the cover at
				// once.
				if (1 == n %3) { // show ad when n % 3 == 1.
					// enable it
					cover.setVisibility(View.VISIBLE);
					// ad initialization
					interstitialAd = new InterstitialAd(this);
					interstitialAd.setAdUnitId(AdUtils.getAdUnitId(this, bookId));
					interstitialAd.setAdListener(new AdListener() {
						@Override
						public void onAdClosed() {
							super.onAdClosed();
							cover.setVisibility(View.GONE);
						}

						@Override
						public void onAdFailedToLoad(int errorCode) {
							super.onAdFailedToLoad(errorCode);
							cover.setVisibility(View.GONE);
						}

						@Override
						public void onAdLoaded() {
							super.onAdLoaded();
							// The ad is shown as soon as loading finishes.
							if (null != interstitialAd && interstitialAd.isLoaded()) {
								interstitialAd.show();
							}
						}
					});
					// Create an ad request.
					AdRequest.Builder builder = new AdRequest.Builder();
					// Registers devices that receive test ads instead of live ones.
					builder.addTestDevice(
						"28DA838033673DE18A3C47FBF506D711");
					builder.addTestDevice(
						"73A2BC2D6979125DEF0DC1F02D7D1DBD");
					builder.addTestDevice(
						"A0AB7F662B34420FB120F50F40323DA3");
					// Start loading the ad.
					AdRequest adRequest = builder.build();
					interstitialAd.loadAd(adRequest);
				} else {
					cover.setVisibility(View.GONE);
				}
			} else {
				// hide the cover image button
				cover.setVisibility(View.GONE);
			}
		}
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back while editing only leaves edit mode; returning true stops the default back handling
		// in both branches.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (editMode) exitEditMode(); // turn off edit mode
			else finish(); // finish this activity
			return true;
		}
        return super.onKeyDown(keyCode, event);
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Rows re-read levels from the word database on return, so level changes made while this
		// screen was hidden show up.
		adapter.notifyDataSetChanged();
	}
}
