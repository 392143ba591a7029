/*
 * Builds the bookstore screen: onCreateView sets up a category list, reads the cover base URL from
 * the arguments and starts CategoryLoader, which fetches category XML over HTTP GET and parses it
 * with SAX into BookType entries. On the UI thread, the parsed types are split into a held-out
 * new-books category and the listed categories, and the adapter is refreshed. When the new-books
 * category exists, BookListLoader fetches that category's books, stores them in books and has
 * showBookGrid inflate one cover item per book into itemContainer. Category backgrounds and book
 * covers come from the local content directory, or are downloaded from coverBaseUrl first. The
 * fields categories, books, subscribed, coverBaseUrl and itemContainer are shared between the
 * lifecycle code, the adapter and the loaders' onPostExecute, so onCreateView must have set them
 * before a loader finishes.
 */
package tw.com.renberio.icrtmebook;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import java.util.Calendar;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import tw.com.ralvotra.utility.BitmapUtils;
import tw.com.ralvotra.utility.FileUtils;

public class BookstoreFragment extends Fragment {
	/**
	 * Null until CategoryLoader succeeds; the adapter reports zero rows while it is null, and the
	 * list click handler indexes it directly by position.
	 */
	private ArrayList<BookType> categories;
	/**
	 * Set to the parsed type whose name equals store_type_new_books; it is kept out of categories
	 * and only triggers the book list load.
	 */
	private BookType newBooksCategory = null;
	/**
	 * Replaced as a whole by BookListLoader with a non-empty list; cover buttons store indexes
	 * into this list as their tags.
	 */
	private ArrayList<EBook> books = null;
	/**
	 * Opened in onCreateView and closed in onDestroyView, so its lifetime follows the fragment's
	 * view.
	 */
	private StoreDatabase bookDatabase = null;
	private CategoryAdapter categoryAdapter;
	/**
	 * Comes from the "BookCoverUrl" argument; while it is null, missing images are not downloaded
	 * and placeholders stay.
	 */
	private String coverBaseUrl = null;
	
	/**
	 * Decodes the stream as UTF-8 in 1024-char chunks until read returns -1, e.g. 2500 chars
	 * arrive as 1024, 1024 and 452; the caller keeps ownership and closes the stream.
	 */
	private String readStream(InputStream stream) throws IOException {
		Reader reader = new InputStreamReader(stream, "UTF-8");        
	    char[] rawBuffer = new char[1024];
	    StringBuilder buffer = new StringBuilder();
	    do {
	    	int readSize = reader.read(rawBuffer);
	    	if (-1 == readSize)
	    		break;
	    	buffer.append(rawBuffer, 0, readSize);
	    } while (true);

        return buffer.toString();
	}

	/**
	 * resultCode records the outcome for onPostExecute: 0 success, 1 malformed URL, 2 any other
	 * failure, including a failure while closing the stream.
	 */
	public class CategoryLoader extends AsyncTask<String, Integer, String> {
		private Context context;
		private ProgressDialog progressDialog;
		private int resultCode = 0;
		
		public CategoryLoader(Context context) {
			this.context = context;
		}
		
		@Override
		protected String doInBackground(String... params) {
			String targetUrl = params[0];
			URL url;
			HttpURLConnection connection = null;
			InputStream inputStream = null;
			String content = null;
			
			try {
				url = new URL(targetUrl);
				connection = (HttpURLConnection) url.openConnection();
				connection.setReadTimeout(10000);
				connection.setConnectTimeout(15000);
				connection.setRequestMethod("GET");
				connection.setDoInput(true);
				connection.connect();
				// The status is not checked here; HttpURLConnection makes getInputStream throw for
				// error statuses, which lands in the generic catch as result code 2.
				connection.getResponseCode();
                inputStream = connection.getInputStream();
                content = readStream(inputStream);
                resultCode = 0;
			} catch (MalformedURLException e) {
				e.printStackTrace();
				resultCode = 1;
			} catch (Exception e) {
				e.printStackTrace();
				resultCode = 2;
			} finally {
				if (connection != null)
					connection.disconnect();
				
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						resultCode = 2;
						e.printStackTrace();
					}
				} 
			}			
			
			return content;
		}
		
		@Override
		protected void onCancelled(String result) {
			// Only dismisses the spinner; no categories are parsed when the task is cancelled.
			progressDialog.dismiss();
		}
		
		@Override
		protected void onPreExecute() {
			// The dialog is built from the constructor's context, and onPostExecute dismisses it
			// before parsing.
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(getResources().getString(R.string.store_loading));
			progressDialog.setCancelable(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMax(100);
			progressDialog.show();
		}
		
		@Override
		protected void onPostExecute(String result) {
			progressDialog.dismiss();
			SAXParserFactory xmlSpf;
	        SAXParser xmlSp;    
	        XMLReader xmlReader;
			
			// Parsing happens only for a success code and a non-empty body; any exception during
			// parsing is swallowed, leaving categories unchanged and showing no message.
			if (resultCode == 0 && result != null && result.length() != 0) {
				try {
					xmlSpf = SAXParserFactory.newInstance();
			        xmlSp = xmlSpf.newSAXParser();
			        
			        xmlReader = xmlSp.getXMLReader();
			        BookTypeXmlParser parser = new BookTypeXmlParser();
			        xmlReader.setContentHandler(parser);
	    			xmlReader.parse(new InputSource(new StringReader(result)));
	    			ArrayList<BookType> types = parser.getTypes();
	    			if (types != null && types.size() != 0) {
	    				// The installer package is compared case-insensitively with the configured
	    				// package name; a null installer, as for a sideloaded install, skips both
	    				// the category list and the new-books load.
	    				String pkgGooglePlay = getInstallerPackage();
	    				if (pkgGooglePlay != null && pkgGooglePlay.compareToIgnoreCase(getString(R.string.google_play_package_name)) == 0) {
	    					//book store only allowed to display in Google Play
	    					categories = new ArrayList<BookType>();
		    				String newBookName = getString(R.string.store_type_new_books);
		    				for (BookType type: types) {
		    					// Exact, case-sensitive name match; if several types share the
		    					// name, the last one wins.
		    					if (type.name.compareTo(newBookName) == 0) {
		    						newBooksCategory = type;
		    					} else {
		    						// When subscribed, the type named
		    						// store_type_subscription_no_show is dropped; when not
		    						// subscribed, every non-new-books type is kept.
		    						if (!subscribed || type.name.compareTo(getString(R.string.store_type_subscription_no_show)) != 0) {
			    						//exclude subscription
			    						categories.add(type);
		    						}
		    					}
		    				}
		    				
		    				// The adapter reads the categories field live, so a notification is
		    				// enough to show the new list.
		    				if (categoryAdapter != null)
		    					categoryAdapter.notifyDataSetChanged();
		    				
		    				if (newBooksCategory != null) {
		    					//load new books
		    					String url = getString(R.string.url_store_single_category);
		    					String storeId = getString(R.string.store_id);
		    					String formatBusinessType = "";
		    					String formatCategoryName = "";
		    					
		    					try {
									// Both values are URL-encoded as UTF-8; if encoding throws,
									// the empty strings go into the URL unchanged.
									formatBusinessType = URLEncoder.encode(getString(R.string.business_type), "utf-8");
									formatCategoryName = URLEncoder.encode(newBookName, "utf-8"); 
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
		    					
		    		        	// The format string is filled in order with domain name, store id,
		    		        	// encoded business type and encoded category name.
		    		        	String targetUrl = String.format(url, 
		    		        			getString(R.string.renberio_domain_name), storeId, formatBusinessType, formatCategoryName);
		    		        	// The activity is passed, but BookListLoader ignores its context
		    		        	// argument.
		    		        	BookListLoader bookListLoader = new BookListLoader(getActivity());
		    		        	bookListLoader.execute(targetUrl);
		    				}
	    				}
	    			}		    			
				} catch (Exception e) {
				}
			} else {
				AppUtils.showMessage(context, R.string.store_connection_fail);
			}
		}
	};

	private boolean subscribed;
	/**
	 * Puts the cover URL under "BookCoverUrl", the same key onCreateView reads back into
	 * coverBaseUrl.
	 */
	public static BookstoreFragment newInstance(String bookCoverUrl) {
    	Bundle args = new Bundle();
    	args.putString("BookCoverUrl", bookCoverUrl);
    	BookstoreFragment fragment = new BookstoreFragment();
    	fragment.setArguments(args);
    	return fragment;
    }
     
    private LinearLayout itemContainer;
    private View rootView;

    /**
     * Backed directly by the outer categories field rather than a copy; getItemId returns 0 for
     * every row.
     */
    public class CategoryAdapter extends BaseAdapter {
    	private final Context context;

    	public CategoryAdapter(Context context) {
    		this.context = context;
    	}
    	
		@Override
		public int getCount() {
			if (categories != null)
				return categories.size();
			else
				return 0;
		}

		@Override
		public BookType getItem(int position) {
			if (categories != null)
				return categories.get(position);
			else
				return null;	
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, final ViewGroup parent) {
			// Reuses the recycled row when one is given, inflating a new one only when none is.
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(context).inflate(R.layout.layout_category_item, parent, false);
			}
			
			BookType bookType = getItem(position);
			if (bookType.bkgnd != null) {		
				// color is stored as "r,g,b"
				String[] colors = bookType.bkgnd.split(",");
				if (3 == colors.length) {
					view.setBackgroundColor(Color.argb(0xFF, 
							Integer.valueOf(colors[0]).intValue(), 
							Integer.valueOf(colors[1]).intValue(), 
							Integer.valueOf(colors[2]).intValue()));
				}
			}	
			
			TextView textView = (TextView) view.findViewById(R.id.textItem);
			if (textView != null && bookType != null) {
				textView.setText(bookType.name);
			}
			
			textView = (TextView) view.findViewById(R.id.textBookCount);
			if (textView != null) {
				if (bookType != null)
					textView.setText(String.valueOf(bookType.count));
				else
					textView.setText("");	
			}
			
			final ImageView background = (ImageView) view.findViewById(R.id.image_category_bkgnd);
			if (background != null) {
				// The placeholder is set first, so the row shows something while the cached file
				// is decoded or downloaded.
				if (bookType.pic != null) {
					background.setImageResource(R.drawable.store_type_o);
					final String filename = bookType.pic + ".png";
					final String localPath = String.format("%s/%s", FileUtils.getContentDir(context), filename);
		        	if (!FileUtils.fileExists(localPath)) {
		        		if (coverBaseUrl != null) {
		        			// Joins base and file name with exactly one slash: a base ending
		        			// "covers" or "covers/" both give "covers/a.png".
		        			String url = String.format("%s%s%s", coverBaseUrl, ('/' == coverBaseUrl.charAt(coverBaseUrl.length() - 1))? "" : "/", filename);
							// The callback checks the file again because the download may have
							// failed, and decodes it only if it now exists.
							DownloadTask2 loadImageTask = new DownloadTask2(context, 
									new DownloadTask2.DownloadCallback() {
										@Override
										public void onDownloadComplete() {
											if (FileUtils.fileExists(localPath)) {
												Bitmap bitmap = BitmapUtils.decodeFile(localPath);
												if (bitmap != null)
													background.setImageBitmap(bitmap);
											}															
										}
							});
							loadImageTask.execute(url, localPath);
		        		}
		        	} else {
		        		Bitmap bitmap = BitmapUtils.decodeFile(localPath);
						if (bitmap != null)
							background.setImageBitmap(bitmap);	
		        	}
				}
			}
		
			return view;
		}
    }
    
    /**
     * Out-of-range or empty cases do nothing, and the intro screen opens only while subscribed.
     */
    private void openBook(int index) {
		if (books != null && books.size() != 0 && index >= 0 && index < books.size()) {	
			EBook book = books.get(index);
			if (subscribed) {
				Intent intent = new Intent(getActivity(), BookIntroActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("BookID", book.bid);
				bundle.putString("BookSku", book.sku);
				bundle.putString("DeliveryID", book.deliveryId);
				bundle.putString("Title", book.bookName);
				// The icon name is the book id plus ".png", the same file name showBookGrid caches
				// covers under.
				bundle.putString("BookIconName", book.bid + ".png");
				bundle.putInt("BookTypeNo", book.eBookType);
				bundle.putString("BookTypeName", book.eBookTypeUser);
				bundle.putInt("VocNumber", book.vocNumber);
				bundle.putInt("BookTrialNo", book.trialDays);
				bundle.putBoolean("BookHasTrial", book.hasTrial);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}

    }
    
	@SuppressWarnings("deprecation")
	private String getInstallerPackage() {
		// getInstallerPackageName returns null when the installer is unknown; callers must handle
		// null, as CategoryLoader does.
		String pkgName = getActivity().getPackageManager().getInstallerPackageName(getActivity().getPackageName());
		return pkgName;
	}
	
    /**
     * Fetches the same way as CategoryLoader, but shows no progress dialog and no failure message;
     * on success it replaces books and builds the cover items.
     */
    public class BookListLoader extends AsyncTask<String, Integer, String> {
		private int resultCode = 0;
		
		public BookListLoader(Context context) {
		}
		
		@Override
		protected String doInBackground(String... params) {
			String targetUrl = params[0];
			URL url;
			HttpURLConnection connection = null;
			InputStream inputStream = null;
			String content = null;
			
			try {
				url = new URL(targetUrl);
				connection = (HttpURLConnection) url.openConnection();
				connection.setReadTimeout(10000);
				connection.setConnectTimeout(15000);
				connection.setRequestMethod("GET");
				connection.setDoInput(true);
				connection.connect();
				connection.getResponseCode();
                inputStream = connection.getInputStream();
                content = readStream(inputStream);
                resultCode = 0;
			} catch (MalformedURLException e) {
				e.printStackTrace();
				resultCode = 1;
			} catch (Exception e) {
				e.printStackTrace();
				resultCode = 2;
			} finally {
				if (connection != null)
					connection.disconnect();
				
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						resultCode = 2;
						e.printStackTrace();
					}
				} 
			}			
			
			return content;
		}
		
		@Override
		protected void onCancelled(String result) {
		}
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected void onPostExecute(String result) {
			SAXParserFactory xmlSpf;
	        SAXParser xmlSp;    
	        XMLReader xmlReader;
			
			// A failed request or an empty body is ignored silently, and books keeps its previous
			// value.
			if (resultCode == 0 && result != null && result.length() != 0) {
				try {
					xmlSpf = SAXParserFactory.newInstance();
			        xmlSp = xmlSpf.newSAXParser();
			        
			        xmlReader = xmlSp.getXMLReader();
			        EBookXmlParser parser = new EBookXmlParser();
			        xmlReader.setContentHandler(parser);
	    			xmlReader.parse(new InputSource(new StringReader(result)));
	    			ArrayList<EBook> ebooks = parser.getEBooks();
	    			if (ebooks != null && ebooks.size() != 0) {
	    				// Only a non-empty parse replaces books, so an empty result never clears
	    				// an earlier list.
	    				books = ebooks;
	    				showBookGrid();
	    			}		    			
				} catch (Exception e) {
				}
			}
		}
  
	};
	
	/**
	 * Builds the cover items only once: if the container already has children, a later load
	 * changes books but leaves the existing views as they are.
	 */
	private void showBookGrid() {
		if (books == null || books.size() == 0)
			return;
		
		if (itemContainer == null)
			return;
		
		if (itemContainer.getChildCount() > 0)
			return;
		
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		
		for (int idx = 0; idx < books.size(); idx++) {
			final EBook book = books.get(idx);
			RelativeLayout aItem = (RelativeLayout) inflater.inflate(R.layout.layout_newbook_grid_item, itemContainer, false);
			// A missing item or cover view stops the loop, keeping the items already added and
			// skipping the rest.
			if (aItem == null)
				return;
			
			final ImageView cover = (ImageView) aItem.findViewById(R.id.image_book_cover);
			if (cover == null)
				return;

			ImageButton btn = (ImageButton) aItem.findViewById(R.id.btn_book_cover);
			if (btn != null) {
				// The loop index stored as the tag lets the shared click handler recover which
				// book to open.
				btn.setTag(idx);
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int index = (Integer) v.getTag();
						openBook(index);
					}
				});
			}
			
			ImageView typeBar = (ImageView) aItem.findViewById(R.id.image_book_type_bar);
			if (typeBar != null) {
				int imageResource = 0;
				
				typeBar.setVisibility(View.VISIBLE);
				// The checks run in order, so a type matched by an earlier check never reaches a
				// later one; an unmatched type hides the bar but keeps its space (INVISIBLE).
				if (EBook.isType1Or4(book.eBookType) || EBook.isType7(book.eBookType)) {
					imageResource = R.drawable.typebar_reading;
					typeBar.setBackgroundResource(imageResource);
				} else if (EBook.isType5To9(book.eBookType)) {
					imageResource = R.drawable.typebar_voc;
					typeBar.setBackgroundResource(imageResource);
				} else if (EBook.isType3(book.eBookType)) {
					imageResource = R.drawable.typebar_testing; 
					typeBar.setBackgroundResource(imageResource);
				} else {	
					typeBar.setVisibility(View.INVISIBLE);
				}
			}
			
			// The item is added before its cover is loaded, so a later download fills in an
			// ImageView that is already on screen.
			itemContainer.addView(aItem);
			
			final String filename = book.bid + ".png";
			final String localPath = String.format("%s/%s", FileUtils.getContentDir(getActivity()), filename);
        	if (FileUtils.fileExists(localPath)) {
				Bitmap bitmap = BitmapUtils.decodeFile(localPath);
				if (bitmap != null)
					cover.setImageBitmap(bitmap);	        		
        	} else {
        		if (coverBaseUrl != null) {
        			String url = String.format("%s%s%s", coverBaseUrl, ('/' == coverBaseUrl.charAt(coverBaseUrl.length() - 1))? "" : "/", filename);
					DownloadTask2 loadImageTask = new DownloadTask2(getActivity(), 
							new DownloadTask2.DownloadCallback() {
								@Override
								public void onDownloadComplete() {
									if (FileUtils.fileExists(localPath)) {
										Bitmap bitmap = BitmapUtils.decodeFile(localPath);
										if (bitmap != null)
											cover.setImageBitmap(bitmap);
									}	
										
								}
					});
					loadImageTask.execute(url, localPath);
        		}
        	}
		}
	}
	
    /**
     * StoreMode 2 with a null category name is the book search entry of the search menu.
     */
    public void openStore() {
    	Intent intent = new Intent(getActivity(), StoreActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("StoreMode", 2);
		bundle.putString("CategoryName", null);
		intent.putExtras(bundle);
		startActivity(intent);    	
    }
    
    /**
     * Reads rootView, so it can be called only after onCreateView has run; it does nothing when
     * not subscribed.
     */
    public void updateSubscriptionHint() {
    	if (!subscribed)
    		return;
    	
    	TextView textView = (TextView) rootView.findViewById(R.id.textview_subscription_hint);
    	if (textView != null) {
    		String text = "";
    		if (LicenseCheck.isSubLicensed(getActivity())) {
    			long expiryDate = MainActivity.getEpochTime(getActivity());
    			Calendar mCal = Calendar.getInstance();
    			mCal.setTimeInMillis(expiryDate);
    			// Calendar months are zero-based, hence the +1: MONTH 0 prints as month 1.
    			text = String.format(Locale.getDefault(), getString(R.string.subscription_expiry_date_format), 
						mCal.get(Calendar.YEAR), mCal.get(Calendar.MONTH) + 1, mCal.get(Calendar.DAY_OF_MONTH));
    			// Appends a zero-padded 24-hour time, e.g. 9:05 becomes "  09:05".
    			text += String.format(Locale.getDefault(), "  %02d:%02d", mCal.get(Calendar.HOUR_OF_DAY), mCal.get(Calendar.MINUTE));
    		} else if (LicenseCheck.isLicensed(getActivity())) {
    			text = getString(R.string.subscription_icrt_only);
    		} else {
    			text = getString(R.string.subscription_none);
    		}
    		
    		textView.setText(text);
    	}    	
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        // Inflate the layout for this fragment
    	subscribed = true;
    	
        // subscribed is forced to true just above, so the subscription bar and hint below are
        // always shown.
        rootView = inflater.inflate(R.layout.fragment_bookstore, container, false);
        
        //Show the subscription bar only when subscribed
        RelativeLayout layout = (RelativeLayout) rootView.findViewById(R.id.layout_subscription_bar);
        if (layout != null) {
        	layout.setVisibility(subscribed ? View.VISIBLE : View.GONE);
        }
        
        TextView textView = (TextView) rootView.findViewById(R.id.textview_subscription_hint);
        if (textView != null)
        	textView.setVisibility(subscribed ? View.VISIBLE : View.GONE);
        
        if (subscribed)
        	updateSubscriptionHint();
        
        // showBookGrid returns early while this is null, so it must be set before BookListLoader
        // finishes.
        itemContainer = (LinearLayout) rootView.findViewById(R.id.ll_scrollview);

        Bundle arguments = getArguments();       
        if (arguments != null)
        	coverBaseUrl = arguments.getString("BookCoverUrl", null);
        
        // Each new view opens a database connection, which onDestroyView closes.
        bookDatabase = new StoreDatabase(getActivity(), "bookstore.sqlite");
        bookDatabase.open();
        
        categoryAdapter = new CategoryAdapter(getActivity());
        
        ListView listview = (ListView) rootView.findViewById(R.id.listview1);
        if (listview != null) {
	        listview.setAdapter(categoryAdapter);
	        listview.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
	        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					if (categories == null)
						return;
					
					// Row positions map straight to categories indexes, since the adapter is
					// backed by the same list.
					BookType palette = categories.get(position);
					if (palette == null)
						return;
					
					int paletteType = palette.kind;
					// Kind 2 opens the drama screen; kind 1 opens the book list with sub-type 11
					// and the sub-type names; any other kind uses sub-type 10 with null names.
					if (2 == paletteType) {
						//Open Drama
						Intent intent = new Intent(getActivity(), StoreDramaActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("CategoryName", palette.name);
						bundle.putString("CategorySubTypeNames", palette.categories);
						intent.putExtras(bundle);
						startActivity(intent);
					} else {
						String subTypeNames = null;
						int subType = 10; 
						if (1 == paletteType) {
							subType = 11;
							subTypeNames = palette.categories;
						}
						
						//Normal book list
				    	Intent intent = new Intent(getActivity(), StoreActivity.class);
						Bundle bundle = new Bundle();
						bundle.putInt("StoreMode", 0);
						bundle.putString("CategoryName", palette.name);
						bundle.putInt("CategorySubType", subType);
						bundle.putString("CategorySubTypeNames", subTypeNames);
						intent.putExtras(bundle);
						startActivity(intent);					
					}						
				}
	        });	        
        }
        
        ImageButton storeSearchBtn = (ImageButton) rootView.findViewById(R.id.btn_store_search);
        if (storeSearchBtn != null) {
	        storeSearchBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					showSearchMenu();
				}
	        });
        }
        
    	// The format is filled with domain name, store id and the encoded business type.
    	String url = getString(R.string.url_store_categories_with_movies);
        	
    	String storeId = getString(R.string.store_id);
    	String formatBusinessType = "";
    	
    	try {
			formatBusinessType = URLEncoder.encode(getString(R.string.business_type), "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    	
       	String targetUrl = String.format(url, 
        			getString(R.string.renberio_domain_name), storeId, formatBusinessType);
       	// Started last, so its result reaches onPostExecute on the UI thread after the view has
       	// been returned.
       	CategoryLoader categoryLoader = new CategoryLoader(getActivity());
       	categoryLoader.execute(targetUrl);
        
        return rootView;
    }

	@Override
	public void onDestroyView() {
		// Releases the database opened in onCreateView.
		super.onDestroyView();
		
		if (bookDatabase != null)
			bookDatabase.close();
		
	}
	
	/**
	 * Item 0 opens the book store search and item 1 the movie search; any other index does
	 * nothing.
	 */
	private void showSearchMenu() {
		 final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		 
		 builder.setTitle(R.string.store_search_title);
		 
		 builder.setItems(R.array.store_search_menus, new DialogInterface.OnClickListener() {
		     public void onClick(DialogInterface dialog, int item) {
		    	 if (0 == item) {
					// book search
		    		 openStore();
			     } else if (1 == item) {
			    	// movie search
			    	openMovieSearch();
			     }
		     }
		 });

		 AlertDialog alert = builder.create();
		 alert.show();
	}
	 
	/**
	 * Starts the movie search screen with no extras.
	 */
	private void openMovieSearch() {
		Intent intent = new Intent(getActivity(), StoreSearchMovieActivity.class);
		startActivity(intent);
	}
}
