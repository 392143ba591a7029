/*
 * Shows the locally stored episodes of one drama season, lets the user open, download, update,
 * select and delete them, and marks episodes whose stored version is older than a newer one on
 * record. onCreate reads the season from the intent extras, builds the list and calls
 * reloadEpisodes, which loads the episodes from BookDatabase and sets flagTwo by comparing
 * versions against BookDatabase2. The shared episodes list is the single source for the adapter,
 * the dialogs and the download callbacks, so each change to it is followed by
 * notifyDataSetChanged. Background downloads are tracked in downloadTasks and cancelled on clear,
 * delete and destroy.
 */
package tw.com.renberio.icrtmebook;

import android.app.AlertDialog;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvotra.icrt.test1.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import tw.com.renberio.mebookv3.StorageHelper;
import tw.com.ralvotra.utility.BitmapUtils;
import tw.com.ralvotra.utility.FileUtils;

public class BookshelfEpisodesActivity extends AppCompatActivity
{
    /**
     * Request code passed to startActivityForResult for the subscribe screen; onActivityResult
     * compares against it to refresh the list when that screen returns.
     */
    private static final int REQUEST_SUBSCRIBE = 1002;

    private String dramaId;
    private String seasonName;
    private String iconName;
    private int seasonNo = 0;
    /**
     * Episode id from the "DramaEpisodeID" extra; onResume consumes it once to download and open
     * that episode, then sets it back to null.
     */
    private String pendingEpisodeId = null;

    private EpisodeAdapter episodeAdapter;
    /**
     * Backing list for EpisodeAdapter; reloadEpisodes either replaces it with the database result
     * or clears it in place, so the adapter reads this field and never keeps its own copy.
     */
    private ArrayList<EBook> episodes = new ArrayList<>();

    private ImageButton deleteButton;

    /**
     * Downloads started from the row buttons, one per episode id; findDownloadTask looks up
     * entries here, and getView uses that lookup to decide whether to show a row's progress bar
     * and stop icon.
     */
    private ArrayList<DownloadTask> downloadTasks = new ArrayList<>();

    /**
     * Cancels background tasks before closing, without waiting for them to stop; used as the last
     * step of the clear-all confirmation.
     */
    private void cancelDownloadsAndFinish()
    {
        // Do not wait for downloading
        cancelAllDownloads();
        finish();
    }

    /**
     * Returns the first position whose flagTwo is set, or -1 when none is; it gives the same
     * result as nextUpdatableIndex(-1) and starts the update-all chain.
     */
    private int indexOfUpdatableEpisode()
    {
        int n;
        for (n = 0; n < episodes.size(); n += 1) {
            EBook eBook = episodes.get(n);
            if (eBook.flagTwo) return n;
        }
        return -1;
    }

    /**
     * Wires the clear and delete buttons found in the layout; a button missing from the layout is
     * skipped.
     */
    private void bindButtons()
    {
        ImageButton clearButton = findViewById(R.id.btn_clear);
        if (clearButton != null) {
            clearButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    showClearDialog();
                }
            });
        }

        deleteButton = findViewById(R.id.btn_delete);
        if (deleteButton != null) {
            // The delete button stays disabled until a row's radio button sets flagOne on some
            // episode, because it only acts on episodes with flagOne set.
            deleteButton.setEnabled(false);
            deleteButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    showDeleteSelectedDialog();
                }
            });
        }
    }

    /**
     * True when any episode has flagOne set; the radio button handler calls it after each toggle
     * to enable or disable the delete button.
     */
    private boolean hasSelectedEpisode()
    {
        if (episodes == null) return false;
        for (EBook eBook : episodes) {
            if (eBook.flagOne) return true;
        }
        return false;
    }

    private void openSubscribeScreen()
    {
        Intent intent = new Intent(this, SubscribeActivity.class);
        startActivityForResult(intent, REQUEST_SUBSCRIBE);
    }

    /**
     * Reloads the season from BookDatabase by dramaId and recomputes flagTwo for every episode.
     * Every episode starts with flagTwo cleared, and it is set only when the user is subscribed,
     * the episode is marked isFree, BookDatabase2 has a version for it, and the stored bookVersion
     * is null or sorts before that version.
     */
    private void reloadEpisodes()
    {
        BookDatabase bookDatabase = BookDatabase.getInstance();
        ArrayList<EBook> list = bookDatabase.searchBooks(dramaId);
        // A null or empty result clears the existing list in place instead of replacing it, so
        // episodes is never left null.
        if ((list != null) && (list.size() > 0)) {
            episodes = list;
        } else {
            episodes.clear();
        }

        boolean hasSubscription = LicenseCheck.isSubLicensed(this);

        for (EBook episode : episodes) {
            episode.flagTwo = false;
            String episodeId = episode.bid;

            // Without a subscription no episode is flagged, so onResume does not offer the
            // update-all prompt.
            if (!hasSubscription) continue;
            if (!episode.isFree) continue;

            // Check latest version
            String bookId = episodeId.substring(0, 8);

            String latestVersion = null;
            BookDatabase2 bookDatabase2 = BookDatabase2.getInstance();
            if (bookDatabase2 != null) {
                latestVersion = bookDatabase2.getBookName(bookId);
            }

            if (latestVersion == null) continue;

            String currentVersion = episode.bookVersion;
            // Versions are compared as plain strings. For example, with a stored "v1" and a latest
            // "v2", compareTo is negative, so the episode is flagged. A stored "v2" against "v2"
            // gives 0 and is skipped.
            if ((currentVersion != null) && (currentVersion.compareTo(latestVersion) >= 0)) {
                // This episode is the latest version
                continue;
            }

            episode.flagTwo = true;
        }
    }

    /**
     * Shown from a row's lock button; it cannot be dismissed by tapping outside, so the user must
     * choose cancel or subscribe, and subscribe opens SubscribeActivity for a result.
     */
    private void showUnsubscribedDialog()
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(R.string.msg_fail_to_open_unsubscribed_episode);
        alertDialog.setCancelable(false);

        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        alertDialog.setPositiveButton(R.string.subscribe, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                openSubscribeScreen();
            }
        });

        AlertDialog dialog = alertDialog.create();
        dialog.show();
    }

    /**
     * Records the isFree state in BookDatabase through updateContentReady, then updates the
     * matching in-memory episode by case-insensitive id. It returns that episode, or null if the
     * list has none with that id; the database write happens either way.
     */
    private EBook updateSubscription(String episodeId, boolean isFree)
    {
        BookDatabase db = BookDatabase.getInstance();
        if (db != null) db.updateContentReady(episodeId, isFree);

        for (EBook episode : episodes) {
            if (episode.bid.compareToIgnoreCase(episodeId) != 0) continue;
            episode.isFree = isFree;
            return episode;
        }
        return null;
    }

    /**
     * Deletes an episode's archive and folder first, then its database row; a null or empty id
     * does nothing.
     */
    private void removeBook(String episodeId)
    {
        if (episodeId == null) return;
        if (episodeId.length() == 0) return;

        deleteBookFiles(episodeId);
        BookDatabase bookDatabase = BookDatabase.getInstance();
        bookDatabase.deleteBook(episodeId);
    }

    /**
     * Stores the opened book under fixed keys in the "BookshelfFragment" preferences; apply writes
     * them asynchronously, so the call does not block before the viewer starts.
     */
    private void saveLastOpenedBook(String bookId, String deliveryId, String bookName, int bookTypeNo)
    {
        SharedPreferences prefs = getSharedPreferences("BookshelfFragment", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("LastOpenBookID", bookId);
        editor.putString("LastOpenBookDeliveryID", deliveryId);
        editor.putString("LastOpenBookName", bookName);
        editor.putInt("LastOpenBookType", bookTypeNo);
        editor.apply();
    }

    /**
     * Offered when an episode with flagTwo set is tapped: update deletes the local copy and
     * downloads it again before opening, while not-now opens the current copy unchanged.
     */
    private void showUpdateDialog(final EBook book)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.bookshelf_renberio_new_version_available));

        builder.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                redownloadEpisode(book);
            }
        });

        builder.setNegativeButton(R.string.not_update_now, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                openViewer(book);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Runs one episode download through DownloadDialogFragment and passes its outcome to the given
     * listener; on success it first marks the episode as isFree and stores the latest version, so
     * the listener sees the episode updated. The listener may be null.
     */
    private void downloadEpisode(final EBook book, final EpisodeDownloadListener listener)
    {
        String text = String.format(Locale.getDefault(), getString(R.string.msg_store_wait_for_downloading_book),
                book.bookName);
        DownloadDialogFragment dialog =
                DownloadDialogFragment.newInstance(book.bid, text, new DownloadDialogFragment.DownloadDialogListener()
                {
                    @Override
                    public void onDownloadFailed(String episodeId)
                    {
                        if (listener != null) listener.onDownloadStarted(episodeId);
                    }

                    @Override
                    public void onDownloadCancelled(String episodeId)
                    {
                        if (listener != null) listener.onDownloadFailed(episodeId);
                    }

                    @Override
                    public void onDownloadSucceeded(String episodeId)
                    {
                        updateSubscription(episodeId, true);
                        refreshLatestVersion(episodeId);
                        if (listener != null) listener.onDownloaded(episodeId);
                    }
                });

        // Uses the platform fragment manager, since DownloadDialogFragment is shown through
        // getFragmentManager rather than the support one.
        dialog.show(getFragmentManager(), "DownloadingRenberio");
    }

    /**
     * Starts or stops the background download for one episode: if a task for the id is already
     * running it is cancelled and removed, and false is returned; otherwise a new task is started
     * and recorded, and true is returned. A null id returns false.
     */
    private boolean toggleDownload(String episodeId, ProgressBar progressBar, DownloadTask.DownloadListener listener)
    {
        if (episodeId == null) return false;

        DownloadTask downloadTask = findDownloadTask(episodeId);
        if (downloadTask != null) {
            // Cancel downloading
            downloadTask.cancel(true);
            downloadTasks.remove(downloadTask);
            return false;
        }

        String downloadURL;
        String arcURL;

        // Download URL and local archive path
        downloadURL = String.format(Locale.getDefault(), getString(R.string.url_download_renberio_file),
                getString(R.string.renberio_domain_name), episodeId);
        // The archive is written as "<storage path>/<episode id>.zip", the same path
        // deleteBookFiles removes.
        arcURL = String.format(Locale.getDefault(), "%s/%s.zip", StorageHelper.getStoragePath(this), episodeId);

        DownloadTask task = new DownloadTask(this, episodeId, progressBar, listener);
        // THREAD_POOL_EXECUTOR lets downloads for several rows run at the same time instead of
        // queuing one after another on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, downloadURL, arcURL);
        downloadTasks.add(task);
        return true;
    }

    /**
     * Connects a row's download to the list: on failure or success the task is dropped from
     * downloadTasks and the adapter is refreshed, and success also marks the episode isFree and
     * refreshes its version.
     */
    private boolean startDownloadWithAdapter(String episodeId, ProgressBar progressBar, final EpisodeAdapter episodeAdapter)
    {
        if (episodeId == null) return false;

        return toggleDownload(episodeId, progressBar, new DownloadTask.DownloadListener()
        {
            // Nothing to do here because toggleDownload already removes a task it cancels.
            @Override
            public void onDownloadCancelled(DownloadTask downloadTask)
            {
            }

            @Override
            public void onDownloadFailed(DownloadTask downloadTask)
            {
                downloadTasks.remove(downloadTask);
                if (episodeAdapter != null) episodeAdapter.notifyDataSetChanged();
            }

            @Override
            public void onDownloadSucceeded(DownloadTask downloadTask)
            {
                // The task's target path is treated as the episode id, the same way
                // findDownloadTask matches tasks to episodes.
                String episodeId = downloadTask.getTargetPath();
                updateSubscription(episodeId, true);
                refreshLatestVersion(episodeId);

                downloadTasks.remove(downloadTask);
                if (episodeAdapter != null) episodeAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Removes both forms an episode can take on disk, the downloaded zip and the folder named
     * after the id; a null or empty id is ignored so the whole storage folder is never targeted.
     */
    private void deleteBookFiles(String episodeId)
    {
        if (episodeId == null) return;
        if (episodeId.length() == 0) return;

        String filePath = String.format("%s/%s.zip", StorageHelper.getStoragePath(this), episodeId);
        if (FileUtils.fileExists(filePath)) {
            FileUtils.deleteFile(filePath);
        }

        String dirPath = String.format("%s/%s", StorageHelper.getStoragePath(this), episodeId);
        FileUtils.deleteRecursive(dirPath);
    }

    /**
     * Downloads an episode in the modal download dialog and opens it in the viewer on success. A
     * cancel only refreshes the list, and a failure does nothing here.
     */
    private void downloadAndOpen(final EBook book)
    {
        if (book == null) return;

        // Show downloading dialog
        String text = String.format(Locale.getDefault(), getString(R.string.msg_store_wait_for_downloading_book),
                book.bookName);
        DownloadDialogFragment dialog =
                DownloadDialogFragment.newInstance(book.bid, text, new DownloadDialogFragment.DownloadDialogListener()
                {
                    @Override
                    public void onDownloadFailed(String episodeId)
                    {
                    }

                    @Override
                    public void onDownloadCancelled(String episodeId)
                    {
                        if (episodeAdapter != null) episodeAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onDownloadSucceeded(String episodeId)
                    {
                        EBook eBook = updateSubscription(episodeId, true);
                        refreshLatestVersion(episodeId);

                        if (episodeAdapter != null) episodeAdapter.notifyDataSetChanged();

                        // Opens the viewer only when updateSubscription found the episode in the
                        // current list, so a download whose id is no longer listed is stored but
                        // not opened.
                        if (eBook != null) openViewer(eBook);
                    }
                });

        dialog.show(getFragmentManager(), "DownloadingRenberio");
    }

    /**
     * Linear search over running downloads by episode id, ignoring case; returns null when the
     * episode has no task.
     */
    private DownloadTask findDownloadTask(String episodeId)
    {
        for (DownloadTask task : downloadTasks) {
            if (task.getTargetPath().equalsIgnoreCase(episodeId)) {
                return task;
            }
        }
        return null;
    }

    /**
     * Saves the book as the last opened one, records the reading time, then starts VocMainActivity
     * with the book's id, delivery id, name and type in the extras bundle.
     */
    private void openViewer(EBook book)
    {
        if (book == null) return;
        saveLastOpenedBook(book.bid, book.deliveryId, book.bookName, book.eBookType);
        markEpisodeOpened(book.bid);

        Intent intent = new Intent(this, VocMainActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing viewer instance in the task and clears the
        // activities above it instead of stacking a second viewer.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle = new Bundle();
        bundle.putString("BookID", book.bid);
        bundle.putString("DeliveryID", book.deliveryId);
        bundle.putString("BookName", book.bookName);
        bundle.putInt("BookTypeNo", book.eBookType);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void markEpisodeOpened(String episodeId)
    {
        if (episodeId == null) return;
        BookDatabase bookDatabase = BookDatabase.getInstance();
        // The reading time comes from AppUtils.getCurrentDateTime and is written to BookDatabase
        // against the episode id.
        bookDatabase.updateReadingTime(episodeId, AppUtils.getCurrentDateTime());
    }

    /**
     * Starts StatisticsActivity with the same book extras as the viewer plus "FromBookshelf" set
     * to true.
     */
    private void openStatistics(EBook book)
    {
        if (book == null) return;

        Intent intent = new Intent(this, StatisticsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle = new Bundle();
        bundle.putString("BookID", book.bid);
        bundle.putString("DeliveryID", book.deliveryId);
        bundle.putString("BookName", book.bookName);
        bundle.putInt("BookTypeNo", book.eBookType);
        bundle.putBoolean("FromBookshelf", true);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * After a download, copies the latest version from BookDatabase2 into BookDatabase's reserve1
     * field and into the matching episode's bookVersion, and clears its flagTwo. Unlike the other
     * lookups it matches the id exactly, case included. A missing BookDatabase2, or a null or
     * empty version, leaves everything unchanged.
     */
    private void refreshLatestVersion(String episodeId)
    {
        if (episodeId == null) return;

        BookDatabase2 bookDatabase2 = BookDatabase2.getInstance();
        if (bookDatabase2 == null) return;

        String bookId = episodeId.substring(0, 8);
        String latestVersion = bookDatabase2.getBookName(bookId);
        if ((latestVersion == null) || (latestVersion.length() <= 0)) return;

        BookDatabase bookDatabase = BookDatabase.getInstance();
        if (bookDatabase != null) {
            bookDatabase.updateReserve1(episodeId, latestVersion);
        }

        for (EBook book : episodes) {
            if (episodeId.compareTo(book.bid) != 0) continue;
            book.bookVersion = latestVersion;
            book.flagTwo = false;
            break;
        }
    }

    /**
     * Update path for one episode: its files are deleted and it is marked not isFree before
     * downloading, so a failed or cancelled download leaves it needing a download rather than
     * pointing at removed files.
     */
    private void redownloadEpisode(final EBook book)
    {
        // Delete current book
        deleteBookFiles(book.bid);
        updateSubscription(book.bid, false);
        downloadAndOpen(book);
    }

    /**
     * Returns the first position after prevIndex whose flagTwo is set, or -1. For example, with
     * flags at positions 1 and 4, nextUpdatableIndex(1) is 4 and nextUpdatableIndex(4) is -1.
     */
    private int nextUpdatableIndex(int prevIndex)
    {
        int n;
        for (n = prevIndex + 1; n < episodes.size(); n += 1) {
            EBook eBook = episodes.get(n);
            if (eBook.flagTwo) return n;
        }
        return -1;
    }

    /**
     * Updates the episodes with flagTwo set one after another: each successful download calls this
     * again for the next flagged position, so only one download dialog is open at a time. The list
     * is refreshed once when no flagged position is left, and a failed or cancelled download stops
     * the chain and refreshes the list.
     */
    private void downloadAtIndex(final int index)
    {
        if (index < 0) return;

        EBook book = episodes.get(index);
        if (book == null) return;

        // Delete current book
        deleteBookFiles(book.bid);
        // Marked not isFree before downloading, in the same way as redownloadEpisode, since its
        // files are already gone.
        updateSubscription(book.bid, false);

        downloadEpisode(book, new EpisodeDownloadListener()
        {
            @Override
            public void onDownloaded(String episodeId)
            {
                // The search starts after the current index, so an episode whose flag is still set
                // is not downloaded twice in one chain.
                int nextIndex = nextUpdatableIndex(index);
                if (nextIndex >= 0) {
                    downloadAtIndex(nextIndex);
                } else {
                    if (episodeAdapter != null) episodeAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onDownloadStarted(String episodeId)
            {
                if (episodeAdapter != null) episodeAdapter.notifyDataSetChanged();
            }

            @Override
            public void onDownloadFailed(String episodeId)
            {
                if (episodeAdapter != null) episodeAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Cancels and removes every tracked download and returns whether any were running;
     * iterator.remove avoids a ConcurrentModificationException while emptying the list being
     * iterated.
     */
    private boolean cancelAllDownloads()
    {
        boolean finalResult = (downloadTasks.size() > 0);

        Iterator<DownloadTask> iterator = downloadTasks.iterator();
        while (iterator.hasNext()) {
            DownloadTask task = iterator.next();
            task.cancel(true);
            iterator.remove();
        }

        return finalResult;
    }

    /**
     * Deletes files and database rows only for episodes whose type passes EBook.isType9, but
     * clears the whole in-memory list and refreshes the adapter.
     */
    private void removeAllBooks()
    {
        for (EBook book : episodes) {
            if (!EBook.isType9(book.eBookType)) continue;
            removeBook(book.bid);
        }

        episodes.clear();
        if (episodeAdapter != null) episodeAdapter.notifyDataSetChanged();
    }

    private void showDeleteSelectedDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_confirm_delete_selected_drama_books);

        builder.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                // Downloads are stopped before deletion so no task writes into files that are
                // about to be removed.
                cancelAllDownloads();
                deleteSelectedEpisodes();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Asks before removing the whole season, naming it with seasonName; confirming cancels
     * downloads, removes the episodes and closes the screen.
     */
    private void showClearDialog()
    {
        String message = String.format(Locale.getDefault(), getString(R.string.msg_confirm_clear_drama_books),
                seasonName);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);

        builder.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                cancelAllDownloads();
                removeAllBooks();
                cancelDownloadsAndFinish();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Offered from onResume when any episode has flagTwo set; update-now starts the chain at the
     * first flagged position, and not-now only dismisses the dialog.
     */
    private void showUpdateAllDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.bookshelf_drama_new_version_available));

        builder.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();

                int index = indexOfUpdatableEpisode();
                if (index >= 0) downloadAtIndex(index);
            }
        });

        builder.setNegativeButton(R.string.not_update_now, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Removes every episode with flagOne set, then reloads from the database so the list matches
     * what is left and flagTwo is recomputed.
     */
    private void deleteSelectedEpisodes()
    {
        for (EBook eBook : episodes) {
            if (!eBook.flagOne) continue;
            removeBook(eBook.bid);
        }
        reloadEpisodes();
        if (episodeAdapter != null) episodeAdapter.notifyDataSetChanged();
    }

    /**--------------------------------------------------------------------------------------------*/
    /**---------------------- Activity --------------------------------------------------------*/
    /**--------------------------------------------------------------------------------------------*/

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the subscribe request refreshes the list, so that rows redraw their lock overlay
        // with the current subscription state.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SUBSCRIBE) {
            if (episodeAdapter != null) episodeAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Reads the season from the intent extras, fills the header, builds the episode list, and
        // calls reloadEpisodes once the adapter is attached.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookshelf_episodes);

        // Without extras every field keeps its default, so dramaId stays null and the header shows
        // no cover, name or count.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            dramaId = bundle.getString("DramaID");
            seasonName = bundle.getString("DramaSeasonName");
            iconName = bundle.getString("DramaIconName");
            seasonNo = bundle.getInt("DramaSeasonNo", 0);
            pendingEpisodeId = bundle.getString("DramaEpisodeID");
        }

        PurchaseHelper.getInstance();

        // Cover image
        ImageView coverImage = findViewById(R.id.image_drama_cover);
        if ((coverImage != null) && (iconName != null)) {
            // The cover image is loaded from the app content folder by iconName and shown only
            // when the file exists and decodes.
            String filePath = String.format("%s/%s", FileUtils.getContentDir(this), iconName);
            if (FileUtils.fileExists(filePath)) {
                Bitmap bitmap = BitmapUtils.decodeFile(filePath);
                if (bitmap != null) coverImage.setImageBitmap(bitmap);
            }
        }

        // Drama name
        TextView dramaNameText = findViewById(R.id.textview_drama_name);
        if (dramaNameText != null) dramaNameText.setText(seasonName);

        // Number of episodes
        TextView numberText = findViewById(R.id.textview_drama_no);
        if (numberText != null) {
            String text = "";
            // A season number of zero or less leaves the count text empty instead of showing a
            // zero total.
            if (seasonNo > 0) {
                text = String.format(Locale.getDefault(), getString(R.string.msg_total_episode_number), seasonNo);
            }
            numberText.setText(text);
        }

        // Episodes
        episodeAdapter = new EpisodeAdapter(this);
        ListView listView = findViewById(R.id.listview1);
        if (listView != null) {
            listView.setAdapter(episodeAdapter);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    EBook book = episodeAdapter.getItem(position);
                    if (book == null) return;

                    // Tapping an episode not marked isFree is ignored; its row download button
                    // fetches it instead.
                    if (!book.isFree) {
                        // Do nothing
                        return;
                    }

                    // An episode with flagTwo set asks whether to update before opening; any other
                    // episode opens directly.
                    if (book.flagTwo) {
                        showUpdateDialog(book);
                    } else {
                        openViewer(book);
                    }
                }
            });
        }

        reloadEpisodes();

        bindButtons();

        ImageButton homeButton = findViewById(R.id.bt_back);
        if (homeButton != null) {
            homeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    finish();
                }
            });
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        cancelAllDownloads();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The pending id is cleared before use so the download and open run only on the first
        // resume, and the early return skips the update-all prompt on that pass.
        if (pendingEpisodeId != null) {
            final String episodeId = pendingEpisodeId;
            pendingEpisodeId = null;

            // Start download
            for (EBook eBook : episodes) {
                // Matched ignoring case; if no listed episode matches, nothing is downloaded.
                if (episodeId.compareToIgnoreCase(eBook.bid) != 0) continue;
                downloadAndOpen(eBook);
                break;
            }

            return;
        }

        // Redraws the rows on every resume so lock overlays, progress bars and flags match the
        // current state.
        if (episodeAdapter != null) episodeAdapter.notifyDataSetChanged();

        boolean result = false;
        for (EBook eBook : episodes) {
            if (eBook.flagTwo) {
                result = true;
                break;
            }
        }

        // The update-all dialog appears on every resume while any episode still has flagTwo set.
        if (result) showUpdateAllDialog();
    }

    /**
     * Outcome callbacks used by downloadEpisode to continue or end the update-all chain in
     * downloadAtIndex.
     */
    private interface EpisodeDownloadListener
    {
        void onDownloaded(String episodeId);

        void onDownloadStarted(String episodeId);

        void onDownloadFailed(String episodeId);
    }

    /**--------------------------------------------------------------------------------------------*/
    /**----------------------- Episode Adapter ----------------------------------------------------*/
    /**--------------------------------------------------------------------------------------------*/

    public class EpisodeAdapter extends BaseAdapter
    {
        private Context context;

        public EpisodeAdapter(Context context)
        {
            this.context = context;
        }

        @Override
        public int getCount()
        {
            if (episodes != null) {
                return episodes.size();
            }
            return 0;
        }

        @Override
        public EBook getItem(int position)
        {
            if (episodes != null) {
                return episodes.get(position);
            }
            return null;
        }

        /**
         * Rows have no stable ids; every position reports 0.
         */
        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        /**
         * Reuses convertView when given, so every widget state set below is set on both branches
         * to clear values left from the previous row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.list_cell_bookshelf_episode, parent, false);
            }

            final EBook book = getItem(position);
            if (book == null) return convertView;

            // Episode title
            TextView titleText = convertView.findViewById(R.id.textview_episode_title);
            if (titleText != null) {
                // The title is the last comma-separated part of bookName. For example,
                // "Drama,Season 1,Episode 3" shows "Episode 3", and a name with no comma is shown
                // whole.
                String[] stringArr = book.bookName.split(",");
                if (stringArr.length > 0) {
                    titleText.setText(stringArr[stringArr.length - 1]);
                }
            }

            // Download progress bar
            DownloadTask downloadTask = findDownloadTask(book.bid);
            final ProgressBar progressBar = convertView.findViewById(R.id.progress_downloading);
            if (progressBar != null) {
                if ((downloadTask != null) && (!downloadTask.isCancelled())) {
                    // The running task is pointed at this row's progress bar each time the row is
                    // bound, because the view that showed it before may have been recycled for
                    // another episode.
                    downloadTask.setProgressBar(progressBar);
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }

            /*---- Download button ----*/
            ImageButton downloadButton = convertView.findViewById(R.id.btn_download);
            if (downloadButton != null) {
                // The download button appears only for episodes not marked isFree, and it shows
                // the stop icon while a task exists for the episode.
                if (book.isFree) {
                    downloadButton.setVisibility(View.INVISIBLE);
                } else {
                    downloadButton.setVisibility(View.VISIBLE);

                    // Set background
                    int backgroundId = R.drawable.shelf_bt_download;
                    if (downloadTask != null) backgroundId = R.drawable.shelf_bt_stop;
                    downloadButton.setBackgroundResource(backgroundId);

                    // Set listener
                    downloadButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // A tap starts or cancels the download through toggleDownload; the
                            // list is redrawn only when a new task was added, to show its progress
                            // bar and stop icon.
                            boolean added = startDownloadWithAdapter(book.bid, progressBar, EpisodeAdapter.this);
                            if (added) notifyDataSetChanged();
                        }
                    });
                }
            }

            /*---- Radio button ----*/
            final ImageButton radioButton = convertView.findViewById(R.id.btn_radio);
            if (radioButton != null) {
                // Background image
                radioButton.setBackgroundResource((book.flagOne) ? R.drawable.icrt_bt_checkb
                        : R.drawable.icrt_bt_checka);

                // Tag
                radioButton.setTag(position);

                radioButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        int n = (int) radioButton.getTag();
                        EBook eBook = getItem(n);
                        if (eBook == null) return;

                        eBook.flagOne = !eBook.flagOne;

                        int backgroundId = R.drawable.icrt_bt_checka;
                        if (eBook.flagOne) backgroundId = R.drawable.icrt_bt_checkb;
                        radioButton.setBackgroundResource(backgroundId);

                        if (deleteButton != null) {
                            deleteButton.setEnabled(hasSelectedEpisode());
                        }
                    }
                });
            }

            /*---- Statistics button ----*/
            ImageButton statisticsButton = convertView.findViewById(R.id.btn_voc_statistics);
            if (statisticsButton != null) {
                // Statistics are enabled only for episodes marked isFree.
                statisticsButton.setEnabled(book.isFree);

                statisticsButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        openStatistics(book);
                    }
                });
            }

            /*---- Number of VOCs ----*/
            TextView vocText = convertView.findViewById(R.id.textview_episode_vocs);
            if (vocText != null) {
                String text;
                text = String.format(Locale.getDefault(), getString(R.string.number_of_vocs), book.vocNumber);
                vocText.setText(text);
            }

            // The subscription is checked once per bound row; when not subscribed, the lock layout
            // covers the row and its lock button offers the subscribe dialog.
            boolean isSubscribed = LicenseCheck.isSubLicensed(context);

            RelativeLayout lockLayout = convertView.findViewById(R.id.layout_lock);
            if (lockLayout != null) {
                lockLayout.setVisibility((isSubscribed) ? View.INVISIBLE : View.VISIBLE);

                ImageButton lockButton = convertView.findViewById(R.id.btn_lock);
                if (lockButton != null) {
                    lockButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            showUnsubscribedDialog();
                        }
                    });
                }
            }

            /*---- Updating image ----*/
            ImageView updateImage = convertView.findViewById(R.id.image_update);
            if (updateImage != null) {
                // GONE rather than INVISIBLE removes the update mark from the layout when flagTwo
                // is not set.
                updateImage.setVisibility((book.flagTwo) ? View.VISIBLE : View.GONE);
            }

            /*---- Updating button ----*/
            ImageButton updateButton = convertView.findViewById(R.id.btn_start);
            if (updateButton != null) {
                // The start button is shown only for episodes marked isFree and behaves like
                // tapping the row: update prompt when flagTwo is set, viewer otherwise.
                updateButton.setVisibility((book.isFree) ? View.VISIBLE : View.INVISIBLE);
                updateButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (book.flagTwo) {
                            showUpdateDialog(book);
                        } else {
                            openViewer(book);
                        }
                    }
                });
            }

            return convertView;
        }
    }
}
