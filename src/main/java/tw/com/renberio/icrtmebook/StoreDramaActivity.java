/*
 * Shows a grid of dramas for one store category, fetched over HTTP as XML for the currently chosen
 * sub-type. onCreate reads the category name and a comma-separated sub-type list from the
 * launching intent, wires the sub-type picker and back button, and starts a DramaListTask whose
 * callback passes the response body to parseDramas. parseDramas refills the dramas list that
 * DramaAdapter renders, and saves the cover base URL in the private "StoreDramaActivity"
 * preferences so later launches start with it. Each grid cell shows its cover from a local file or
 * downloads it first, and tapping a cover opens StoreEpisodesActivity with that drama's fields.
 * Changing the sub-type clears the grid and runs the load again.
 */
package tw.com.renberio.icrtmebook;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvotra.icrt.test1.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/*
 * show episodic list
 */
public class StoreDramaActivity extends AppCompatActivity {

    /*
     * program parameters
     */
    // category name
    private String categoryName = null;

    // drama list of current sub-type
    private ArrayList<Drama> dramas = new ArrayList<Drama>();

    // sub-types and current movie sub-type
    private String[] subTypeNames = null;
    /**
     * Index into subTypeNames of the sub-type whose dramas are shown; it starts at 0, changes
     * through the dialog's OK button, and updateTypeLabel resets it to 0 if it falls outside the
     * array.
     */
    private int selectedTypeIndex = 0;
    /**
     * Stays null when the selector layout or its label is absent, in which case updateTypeLabel
     * returns at once.
     */
    private TextView typeNameView;

    // whether the movie type selector is shown
    private boolean showTypeSelector;

    // drama cover URL
    private String bookCoverUrl = null;

    // grid adapter
    private DramaAdapter gridAdapter;

    /**
     * Order matters here: the sub-type array and grid adapter are set up before loadDramaList
     * runs, because the query uses currentSubType and the task callback notifies gridAdapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_drama);

        /*
         * get category name and types
         */
        Intent intent = getIntent();
        // Both extras are optional; without them categoryName and the sub-type list stay null, the
        // title is empty, and loadDramaList later returns without sending a request.
        Bundle extras = intent.getExtras();
        String categoryTypeNames = null;
        if (extras != null) {
            this.categoryName = extras.getString("CategoryName");
            categoryTypeNames = extras.getString("CategorySubTypeNames");
        }

        /*
         * Change movie type layout visibility
         */
        showTypeSelector = true; {
            // take effect
            RelativeLayout layoutMovieType = findViewById(R.id.layout_movie_type);
            if (layoutMovieType != null) {
                if (showTypeSelector) {
                    layoutMovieType.setVisibility(View.VISIBLE);

                    /*
                     * get drama type names
                     */
                    if (categoryTypeNames != null) {
                        // split drops trailing empty strings, so "A,B," gives two names while
                        // "A,,B" gives three with an empty middle one.
                        this.subTypeNames = categoryTypeNames.split(",");
                    }

                    /*
                     * drama type name on UI
                     */
                    this.typeNameView = (TextView) findViewById(R.id.textview_movie_type_name);
                    // The label starts on the first sub-type, matching the initial
                    // selectedTypeIndex of 0.
                    if (this.typeNameView != null) {
                        if (this.subTypeNames != null) {
                            if (this.subTypeNames.length > 0) {
                                this.typeNameView.setText(this.subTypeNames[0]);
                            }
                        }
                    }

                    /*
                     * drama type selector
                     */
                    ImageButton btnTypeSelect = (ImageButton) findViewById(R.id.btn_select_movie_type);
                    if (btnTypeSelect != null) {
                        // showTypeDialog opens nothing when the sub-type array is null or empty,
                        // so the button then has no visible effect.
                        btnTypeSelect.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                showTypeDialog();
                            }
                        });
                    }
                } else {
                    layoutMovieType.setVisibility(View.GONE);
                }
            }
        }
        /*
         * Change body layout image background drawable resource
         */
        {
            RelativeLayout layoutBody = (RelativeLayout) findViewById(R.id.layout_body);
            if (layoutBody != null) {
                layoutBody.setBackgroundResource(R.drawable.bg_home_store_pat);
            }
        }

        /*
         * get drama cover URL
         */
        SharedPreferences sharedPref = getSharedPreferences("StoreDramaActivity", Context.MODE_PRIVATE);
        {
            // Cover base URL saved by an earlier successful parse; it is null on a first launch,
            // and until a parse sets it, cells without a local image file start no download.
            this.bookCoverUrl = sharedPref.getString("BookCoverUrl", null);
        }

        /*
         * title
         */
        String title = (this.categoryName != null) ? this.categoryName : "";
        TextView titleTextView = (TextView) findViewById(R.id.textTitle);
        if (titleTextView != null) {
            titleTextView.setText(title);
        }

        /*
         * drama grid
         */
        GridView gridview = (GridView) findViewById(R.id.gridview);
        if (gridview != null) {
            // The adapter reads this activity's dramas list directly, so each change to that list
            // is followed by notifyDataSetChanged on the UI thread.
            this.gridAdapter = new DramaAdapter(this);
            gridview.setAdapter(this.gridAdapter);
        }

        /*
         * request drama list of current sub-type
         */
        String knownSubType = currentSubType();
        // With no usable sub-type the category name itself is sent as the type, e.g. category
        // "News" with no sub-types queries type "News".
        if (knownSubType == null) {
            knownSubType = this.categoryName;
        }
        loadDramaList(knownSubType);

        /*
         * button for back
         */
        ImageButton bt_back = (ImageButton) findViewById(R.id.bt_back);
        if (bt_back != null) {
            bt_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish(); // end current activity
                }
            });
        }
    }

    /*
     * get current sub-type
     */
    private String currentSubType() {
        // Returns null when there are no sub-types or the index is out of range; both callers then
        // fall back to categoryName.
        if (this.subTypeNames != null) {
            if ((this.selectedTypeIndex >= 0) && (this.selectedTypeIndex < this.subTypeNames.length)) {
                return this.subTypeNames[this.selectedTypeIndex];
            }
        }
        return null;
    }

    /**
     * Choice highlighted in the open dialog, kept apart from selectedTypeIndex so Cancel leaves
     * the shown sub-type untouched.
     */
    private int pendingTypeIndex;
    private void showTypeDialog() {
        /*
         * sub-type list
         */
        if (this.subTypeNames != null) {
            if (this.subTypeNames.length != 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Reset on each opening so pressing OK without tapping any item counts as no
                // change.
                this.pendingTypeIndex = this.selectedTypeIndex;
                builder.setSingleChoiceItems(
                        this.subTypeNames,
                        this.selectedTypeIndex,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                pendingTypeIndex = which;
                            }
                        });
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();

                        // Picking the sub-type already shown only closes the dialog, e.g. choosing
                        // index 2 while 2 is active sends no request.
                        if (pendingTypeIndex == selectedTypeIndex) {
                            return;
                        }

                        selectedTypeIndex = pendingTypeIndex;
                        updateTypeLabel();

                        // Emptying the list and notifying first clears the grid at once, so the
                        // previous sub-type's covers don't stay on screen while the new request
                        // runs.
                        dramas.clear();
                        if (gridAdapter != null) {
                            gridAdapter.notifyDataSetChanged();
                        }
                        String knownSubType = currentSubType();
                        if (knownSubType == null) {
                            knownSubType = categoryName;
                        }
                        loadDramaList(knownSubType);
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    /*
     * update movie type name on UI
     */
    private void updateTypeLabel() {
        // Without a label there is nothing to update, and the index is then left as it is.
        if (this.typeNameView == null) return;

        if (subTypeNames != null) {
            if (subTypeNames.length > 0) {
                // An out-of-range index is clamped back to 0 before use, e.g. index 3 with two
                // names becomes 0 and the first name is shown.
                if ((selectedTypeIndex < 0) || (selectedTypeIndex >= subTypeNames.length)) {
                    selectedTypeIndex = 0;
                }
                typeNameView.setText(subTypeNames[selectedTypeIndex]);
            }
        }
    }

    /**
     * Builds the list query from the domain, store id and encoded type resources, then runs it on
     * a new DramaListTask; a null type sends nothing.
     */
    private void loadDramaList(String typeName) {
        if (typeName == null) return;

        /*
         * connect to store server to get drama list
         */
        String storeId = getString(R.string.store_id);
        // encode type name for URL
        String encodeTypeName = "";
        try {
            // Form encoding: a space becomes "+" and non-ASCII characters become percent-escaped
            // UTF-8 bytes, e.g. "Kid Drama" becomes "Kid+Drama".
            encodeTypeName = URLEncoder.encode(typeName, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // query URL
        String urlQueryDrama = String.format(getString(R.string.url_store_drama_list),
                getString(R.string.renberio_domain_name),
                storeId,
                encodeTypeName);
        // Both callbacks run from onPostExecute on the UI thread, so they can touch dramas and the
        // adapter directly.
        DramaListTask dramaListTask = new DramaListTask(this, new DramaListCallback() {
            @Override
            public void onDramaListLoaded(String newContent) {
                int dramaNumber = parseDramas(newContent);
                // Zero means nothing is listed; parseDramas has already cleared dramas, so the
                // notify below empties the grid before the no-books message appears.
                if (dramaNumber == 0) {
                    // notify adapter change
                    if (gridAdapter != null) {
                        gridAdapter.notifyDataSetChanged();
                    }

                    // show message
                    AppUtils.showMessage(StoreDramaActivity.this, R.string.store_category_no_books); // no books
                } else {
                    // notify adapter change
                    if (gridAdapter != null) {
                        gridAdapter.notifyDataSetChanged();
                    }
                }
            }

            // Reached when the request threw or returned an empty body; the grid is left as it
            // was.
            @Override
            public void onConnectionFailed() {
                // show message
                AppUtils.showMessage(StoreDramaActivity.this, R.string.store_connection_fail); // connection failed
            }
        });
        // An AsyncTask runs only once, which is why every load creates its own task.
        dramaListTask.execute(new String[] { urlQueryDrama });
    }

    /**
     * Decodes the whole body as UTF-8 in 1024-character chunks; a 2500-character body takes reads
     * of 1024, 1024 and 452 characters before read returns -1.
     */
    private String readStream(InputStream stream) throws IOException {
        String utf8 = "UTF-8";
        int bufferSize = 1024;
        Reader reader = new InputStreamReader(stream, utf8);
        char[] rawBuffer = new char[bufferSize];
        StringBuilder buffer = new StringBuilder();
        int readSize;
        while ((readSize = reader.read(rawBuffer)) != -1) {
            buffer.append(rawBuffer, 0, readSize);
        }
        return buffer.toString();
    }

    // drama list from xml parser
    private int parseDramas(String content) {
        // clear previous drama list
        dramas.clear();

        // Null or empty content returns 0 with dramas already cleared.
        if (content != null) {
            if (content.length() != 0) {
                int dramaNumber = 0;

                // The full list is shown only when the installer package equals, ignoring case,
                // the google_play_package_name resource; an unknown (null) or different installer
                // shows only the first drama.
                boolean bParseAllDramas = false; {
                    /*
                     * if installed from Google Play, show all dramas
                     * otherwise, show only the first drama
                     */
                    String installerPkgName = AppUtils.getInstallerPackage(this);
                    if (installerPkgName != null) {
                        int compareResult = installerPkgName.compareToIgnoreCase(getString(R.string.google_play_package_name));
                        if (compareResult == 0) {
                            bParseAllDramas = true;
                        }
                    }
                }

                // Any parser or handler exception is printed and swallowed, so the caller always
                // gets a count, never an exception.
                try {
                    // new XML reader
                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    SAXParser sp = spf.newSAXParser();
                    XMLReader xr = sp.getXMLReader();

                    // new XML handler
                    DramaXmlParser parser = new DramaXmlParser();
                    {
                        // The response is parsed in memory from the string; the handler collects
                        // the dramas and the cover base URL, which are read from it after parse
                        // returns.
                        xr.setContentHandler(parser);
                        xr.parse(new InputSource(new StringReader(content)));

                        ArrayList<Drama> srcDramas = parser.getDramas();
                        if (srcDramas != null) {
                            if (srcDramas.size() != 0) {
                                dramaNumber = srcDramas.size();
                                {
                                    // A cover URL from the response wins; when it is missing or
                                    // empty the default-path resource is used, so a non-empty list
                                    // always leaves bookCoverUrl set.
                                    String cover = parser.getPicUrl();
                                    {
                                        if (cover != null && cover.length() != 0) {
                                            this.bookCoverUrl = cover;
                                        } else {
                                            this.bookCoverUrl = getString(R.string.url_book_cover_default_path);
                                        }
                                    }

                                    if (this.bookCoverUrl != null) {
                                        // check cover URL changing
                                        boolean bNewCoverUrl = false; {
                                            // Compared with the saved value ignoring case and
                                            // written only when nothing is saved or the values
                                            // differ; a saved value differing only in letter case
                                            // is kept as is.
                                            SharedPreferences sharedPref = getSharedPreferences("StoreDramaActivity", Context.MODE_PRIVATE);
                                            String coverUrl = sharedPref.getString("BookCoverUrl", null);
                                            if (coverUrl == null) {
                                                bNewCoverUrl = true;
                                            } else {
                                                if (this.bookCoverUrl.compareToIgnoreCase(coverUrl) != 0) {
                                                    bNewCoverUrl = true;
                                                }
                                            }
                                        }

                                        // save new cover URL
                                        if (bNewCoverUrl) {
                                            SharedPreferences sharedPref = getSharedPreferences("StoreDramaActivity", Context.MODE_PRIVATE);
                                            SharedPreferences.Editor editor = sharedPref.edit();
                                            editor.putString("BookCoverUrl", this.bookCoverUrl);
                                            // apply writes in the background; the field already
                                            // holds the new URL, so the current screen does not
                                            // wait for the write.
                                            editor.apply();
                                        }
                                    }
                                }

                                // Each drama's image name becomes its id plus ".png", e.g. id "12"
                                // gives "12.png", used as both the local file name and the last
                                // URL segment; the name gets the voc_book string appended, and in
                                // first-only mode the loop stops after adding one drama.
                                for (Drama srcDrama : srcDramas) {
                                    // add image file extension
                                    srcDrama.dramaNote = srcDrama.dramaId + ".png";

                                    // add book type suffix to series name
                                    srcDrama.dramaName = srcDrama.dramaName + getString(R.string.voc_book);

                                    // add to view list
                                    dramas.add(srcDrama);

                                    // check whether to show all dramas
                                    if (!bParseAllDramas) {
                                        /*
                                         * just show first drama
                                         */
                                        break;
                                    }
                                }

                                // return drama list size
                                return dramaList();
                            }
                        }
                    }
                } catch (Exception e) {
                    // After an exception the method returns dramaNumber, which is 0 when the
                    // failure came before the parser's list was read.
                    e.printStackTrace();
                }

                // return parsed drama count
                return dramaNumber;
            }
        }
        return 0;
    }

    // get drama list
    private int dramaList() {
        // Counts what was actually added, so in first-only mode a response with five dramas
        // returns 1.
        return dramas.size();
    }

    /**
     * Per-cell widget cache stored as the view's tag, so findViewById runs only when a cell is
     * first inflated.
     */
    static class ViewHolder {
        TextView titleView;
        ImageView coverView;
        ImageView typeBarView;
        ImageButton coverButton;
    }
    /**
     * Holds no copy of the dramas; count and items come from the activity's list, so they reflect
     * the latest parse once notified.
     */
    public class DramaAdapter extends BaseAdapter {
        private Context context;

        public DramaAdapter(Context c) {
            context = c;
        }

        @Override
        public int getCount() {
            return (dramas != null)? dramas.size() : 0;
        }

        @Override
        public Drama getItem(int position) {
            return (dramas != null)? dramas.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Every position reports id 0, so item ids carry no identity.
            return 0;
        }

        @Override
        public View getView(
                final int position,
                View convertView,
                final ViewGroup parent)
        {
            View view = convertView;
            ViewHolder viewHolder;
            // A cell is inflated only when the grid offers no recycled view; a recycled view
            // brings its holder back through its tag.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.layout_store2_drama_item, parent, false);

                // initialize view holder
                viewHolder = new ViewHolder();

                // initialize title widget
                viewHolder.titleView = (TextView) view.findViewById(R.id.textViewDramaName);

                // initialize cover widget
                viewHolder.coverView = (ImageView) view.findViewById(R.id.image_drama_cover);

                // initialize type-bar widget
                viewHolder.typeBarView = (ImageView) view.findViewById(R.id.image_book_type_bar);

                // initialize button widget
                viewHolder.coverButton = (ImageButton) view.findViewById(R.id.btn_drama_cover);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            // position is bounded by getCount, which reads this same list.
            final Drama drama = dramas.get(position);
            {
                // set movie drama series title
                TextView title = viewHolder.titleView;
                if (title != null) {
                    if (drama != null) {
                        title.setText(drama.dramaName);
                    }
                }

                // set "movie" type-bar
                ImageView typeBarView = viewHolder.typeBarView;
                if (typeBarView != null) {
                    // Set on every bind with the same drawable, so recycled cells all show the
                    // type bar.
                    typeBarView.setVisibility(View.VISIBLE);
                    typeBarView.setBackgroundResource(R.drawable.typebar_voc);
                }

                // set drama cover
                ImageView cover = viewHolder.coverView;
                if (cover != null) {
                    if (drama != null) {
                        // The old image is cleared first so a recycled cell does not show another
                        // drama's cover while this one is missing or still downloading.
                        if (drama.dramaNote != null) {
                            // remove original image drawable
                            cover.setImageDrawable(null);

                            // check image file
                            String imgFile = String.format("%s/%s",
                                    tw.com.ralvotra.utility.FileUtils.getContentDir(context),
                                    drama.dramaNote
                            );
                            // The local path is the content directory plus the image name; when
                            // that file is absent it is downloaded to that path, and
                            // onDownloadComplete rebinds the grid so this check then finds the
                            // file and decodes it.
                            if (!tw.com.ralvotra.utility.FileUtils.fileExists(imgFile)) {
                                // A slash is added only when the base lacks one: bases "covers"
                                // and "covers/" with "12.png" both give "covers/12.png".
                                if (bookCoverUrl != null) {
                                    // cover URL
                                    String dramaNoteUrl = String.format("%s%s%s",
                                            bookCoverUrl,
                                            ('/' == bookCoverUrl.charAt(bookCoverUrl.length() - 1))? "" : "/",
                                            drama.dramaNote
                                    );
                                    // download cover
                                    DownloadTask2 dnTask = new DownloadTask2(context, new DownloadTask2.DownloadCallback() {
                                        @Override
                                        public void onDownloadComplete() {
                                            // update display
                                            notifyDataSetChanged();
                                        }
                                    });
                                    // The download task receives the source URL first and the
                                    // destination path second.
                                    dnTask.execute(new String[]{dramaNoteUrl, imgFile});
                                }
                            } else {
                                // decode bitmap from file
                                Bitmap bitmap = tw.com.ralvotra.utility.BitmapUtils.decodeFile(imgFile);
                                // A file that fails to decode leaves the cell without an image.
                                if (bitmap != null) {
                                    cover.setImageBitmap(bitmap);
                                }
                            }
                        }
                    }
                }

                /*
                 * view movie episodes
                 */
                ImageButton imgButton = viewHolder.coverButton;
                if (imgButton != null) {
                    // The listener is replaced on every bind and captures this position's drama,
                    // so a recycled cell opens the drama it currently shows.
                    imgButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (null != drama) {
                                // show drama series
                                openEpisodes(drama);
                            }
                        }
                    });
                }
            }

            return view;
        }
    }

    /**
     * Passes the drama's id, name, image name, episode count and done flag as extras under the
     * keys below; a null drama opens nothing.
     */
    private void openEpisodes(Drama drama) {
        if (drama == null) return;

        // open store movie episodes activity
        Intent intent = new Intent(StoreDramaActivity.this, StoreEpisodesActivity.class);
        Bundle extras = new Bundle();
        {
            // ID
            extras.putString("DramaID", drama.dramaId);

            // series name
            extras.putString("DramaSeasonName", drama.dramaName);

            // icon file name
            extras.putString("DramaIconName", drama.dramaNote);

            // number of seasons
            extras.putInt("DramaSeasonNo", drama.episodeNo);

            // series done indicator
            extras.putBoolean("DramaDone", drama.dramaDone);
        }
        intent.putExtras(extras);
        startActivity(intent);
    }

    /*
    #################################
    #   request movie list of category
    #################################
    */
    public interface DramaListCallback {
        /**
         * Called from onPostExecute on the UI thread, at most one of the two per task; a cancelled
         * task calls neither.
         */
        void onDramaListLoaded(String newContent);
        void onConnectionFailed();
    }
    /**
     * Fetches one URL's body as a string off the main thread behind a cancelable spinner;
     * resultCode records how the fetch ended, and onPostExecute picks the callback from it.
     */
    public class DramaListTask extends AsyncTask<String, Integer, String> {
        private ProgressDialog progressDialog;
        /**
         * 0 means success, 1 a malformed URL, 2 any other failure, including an error while
         * closing the stream.
         */
        private int resultCode = 0;
        private Context context;
        private DramaListCallback callback;

        public DramaListTask(Context context, DramaListCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            // Only the first parameter is used.
            String urlString = params[0];
            InputStream inputStream = null;
            HttpURLConnection urlConnection = null;
            String serverResponse = null;
            try {
                resultCode = 0;
                URL url = new URL(urlString);
                urlConnection = (HttpURLConnection) url.openConnection();
                // Waits up to 10 seconds per read and 15 seconds to connect; a timeout throws and
                // ends as result code 2.
                urlConnection.setReadTimeout(10000 /* milliseconds */);
                urlConnection.setConnectTimeout(15000 /* milliseconds */);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                urlConnection.connect();
                // The status is not stored; an error status makes getInputStream throw an
                // IOException, which ends as result code 2.
                urlConnection.getResponseCode();
                inputStream = urlConnection.getInputStream();
                serverResponse = readStream(inputStream);

                resultCode = 0;
            } catch (MalformedURLException e) {
                e.printStackTrace();
                resultCode = 1;
            }catch (Exception e) {
                e.printStackTrace();
                resultCode = 2;
            } finally {
                // This cleanup runs on every path, success or failure.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        // A close failure after a good read still sets code 2, so onPostExecute
                        // discards the body and reports failure.
                        resultCode = 2;
                        e.printStackTrace();
                    }
                }
            }
            return serverResponse;
        }

        @Override
        protected void onPreExecute() {
            // Built on the UI thread before the background work starts; being cancelable, the back
            // key can dismiss it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(StoreDramaActivity.this.getResources().getString(R.string.store_loading));
            progressDialog.setCancelable(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMax(100);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();

            // Success needs code 0 and a non-empty body; a code-0 response with an empty body
            // still goes to onConnectionFailed.
            if ((resultCode == 0) && (result != null) && (result.length() != 0)) {
                // response OK and returned content
                if (this.callback != null) {
                    this.callback.onDramaListLoaded(result);
                }
            } else {
                if (this.callback != null) {
                    this.callback.onConnectionFailed();
                }
            }
        }

        @Override
        protected void onCancelled(String result) {
            // A cancelled task only closes the spinner, so the grid and messages stay unchanged.
            progressDialog.dismiss();
        }
    }
}
