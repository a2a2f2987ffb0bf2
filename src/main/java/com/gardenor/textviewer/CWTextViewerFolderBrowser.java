/*
 * Shows the directory currentPath as a list of FileEntry rows, with up to four breadcrumb buttons
 * above it for the path below /mnt/sdcard. Every navigation step (a row tap, a breadcrumb click, a
 * refresh) first changes currentPath and then calls loadDirectory. loadDirectory either hands the
 * load to FolderLoadTask or rebuilds entries at once, and updateButtons relabels, fades and
 * resizes the buttons. Tapping a file ends browsing and returns its path through tabHost;
 * long-pressing a file offers to bookmark it or to delete it after a confirmation. currentPath
 * survives configuration changes through both saved state and the retained instance.
 */
package com.gardenor.textviewer;

import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

public class CWTextViewerFolderBrowser extends ListActivity implements Refreshable {
    /**
     * Holds only FileEntry objects, because pathAt casts every element. The FolderListAdapter
     * created in onCreate reads this same list.
     */
    ArrayList entries = new ArrayList();

    /**
     * Filled in onCreate from path_0..path_3. Index 0 is the root button and indexes 1 to 3 show
     * path segments.
     */
    Button[] pathButtons = new Button[4];
    /**
     * Runs the column layout tasks that updateButtons posts with a 500 ms delay.
     */
    private Handler mHandler = new Handler();
    private Animation showAnimation;
    private Animation hideAnimation;

    /**
     * Read once in onCreate; updateButtons uses it to pick the total bar width.
     */
    private int mOrientation;

    private MessageToast messageToast;

    /**
     * Absolute directory being shown. It starts at /mnt/sdcard or at the parent of the intent's
     * filename extra.
     */
    private String currentPath;

    /**
     * Given to the delete confirmation dialog. onContextItemSelected sets selectedIndex just
     * before that dialog is shown.
     */
    private DialogInterface.OnClickListener deleteListener = new DeleteConfirmListener(
            this);

    /**
     * Row position picked for deletion; stays -1 until the delete item is chosen.
     */
    int selectedIndex = -1;
    /**
     * Parent activity, set in onCreate. It supplies bookmarks, the browsers array and the
     * launching intent, and it receives the chosen file as its result.
     */
    CWTextViewerBrowserTabHost tabHost;

    /**
     * Moves currentPath one directory up and starts an asynchronous reload. The new button widths
     * are posted with a delay rather than applied at once.
     */
    private void navigateToParent() {
        currentPath = FileUtils.getParentDirectory(currentPath);

        loadDirectory(true);
        updateButtons(currentPath, true);
    }

    /**
     * Counts the segments of currentPath below /mnt/sdcard the same way updateButtons counts
     * pathItems, so 1 means the root. For /mnt/sdcard/books/a the rest is /books/a, which splits
     * into three items. For /mnt/sdcard/ the rest is /, which splits into zero items and is
     * reported as 1.
     */
    private int pathDepth() {
        int sdcardPathLength = currentPath.replace("/mnt/sdcard", "").split(
                "/").length;
        return (sdcardPathLength == 0 ? 1 : sdcardPathLength);
    }

    /**
     * Does nothing when currentPath is exactly /mnt/sdcard, so the breadcrumbs never climb above
     * the storage root. Each call that moves starts its own FolderLoadTask.
     */
    private void goUpOneLevel() {
        if (!currentPath.equals("/mnt/sdcard")) {
            navigateToParent();
            getListView().invalidateViews();
        }
    }

    /**
     * Builds layout params of the given size with a left margin of -10, which pulls the button 10
     * px to the left. updateButtons uses it for buttons 1 to 3 and plain params for button 0.
     */
    final LinearLayout.LayoutParams createLayoutParams(int width, int height) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(width,
                height);
        ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(
                p);
        marginParams.setMargins(-10, 0, 0, 0);
        // The copy constructor from MarginLayoutParams keeps the width, the height and the margins
        // set just above.
        p = new LinearLayout.LayoutParams(marginParams);
        return p;
    }

    /**
     * Rebuilds the list in place from FileUtils.getPathSet(), sorted by fileComparator. Clearing
     * and refilling the same list keeps the adapter built on it current.
     */
    private void refreshEntries() {
        entries.clear();

        Set<String> paths = FileUtils.getPathSet();

        String[] pathArray = paths.toArray(new String[paths.size()]);
        Arrays.sort(pathArray, FileUtils.fileComparator);

        for (int i = 0; i < pathArray.length; i++) {

            // Directory paths in the path set end with "/", and the slash is dropped before
            // storing. For example, /mnt/sdcard/books/ is stored as path /mnt/sdcard/books with
            // isDirectory true.
            boolean isDirectory = pathArray[i].endsWith("/");
            String path = isDirectory ? pathArray[i].substring(0,
                    pathArray[i].length() - 1) : pathArray[i];
            entries.add(new FileEntry(path, isDirectory));
        }

        getListView().invalidateViews();
    }

    /**
     * Changes visibility only when it differs from the current one, so a button already in the
     * wanted state does not replay its fade. Modes other than VISIBLE and INVISIBLE, such as GONE,
     * are ignored.
     */
    private void setButtonVisibility(int index, int mode) {
        if (pathButtons[index].getVisibility() != mode) {
            if (mode == View.VISIBLE) {
                pathButtons[index].startAnimation(showAnimation);
                pathButtons[index].setVisibility(View.VISIBLE);
            } else if (mode == View.INVISIBLE) {
                pathButtons[index].startAnimation(hideAnimation);
                pathButtons[index].setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Sets how many breadcrumb buttons show, their labels and their widths. Buttons before the
     * last visible one get the fixed widths ti_width1..ti_width3. The last visible button gets
     * what remains of totalWidth plus 10 px per visible button. With postDelayed a layout task
     * applies the widths after 500 ms; without it they are set at once.
     */
    private void updateButtons(String path, boolean postDelayed) {
        Resources r = getResources();

        // Portrait uses 480 px for the whole bar and any other orientation uses 702 px.
        int totalWidth = mOrientation == Configuration.ORIENTATION_PORTRAIT ? 480
                : 702;
        int levelOneWidth = r.getDimensionPixelSize(R.dimen.ti_width1);
        int levelTwoWidth = r.getDimensionPixelSize(R.dimen.ti_width2);
        int levelThreeWidth = r.getDimensionPixelSize(R.dimen.ti_width3);

        // A null or empty path counts as the root; otherwise the /mnt/sdcard prefix is removed.
        String relativePath = path == null || path.length() == 0 ? "/" : path
                .replace("/mnt/sdcard", "");
        // Splitting a path that starts with "/" gives an empty first item, which is replaced by
        // "/" so that index 0 always stands for the root. Example: /mnt/sdcard/books/a gives
        // /books/a, then ["", "books", "a"], then ["/", "books", "a"], a depth of 3. The path
        // /mnt/sdcard itself gives "", which splits into [""] and becomes ["/"].
        String[] pathItems = relativePath.equals("/") ? new String[] { "/" } : relativePath
                .split("/");
        pathItems[0] = "/";

        int pathDepth = pathItems.length;

        // Depth 1: only the root button shows, taking the whole width plus 10 px.
        if (pathDepth == 1) {
            setButtonVisibility(0, Button.VISIBLE);
            setButtonVisibility(1, Button.INVISIBLE);
            setButtonVisibility(2, Button.INVISIBLE);
            setButtonVisibility(3, Button.INVISIBLE);

            Drawable rootIcon = getResources().getDrawable(R.drawable.ic_path_root);
            pathButtons[0].setCompoundDrawablesWithIntrinsicBounds(rootIcon, null,
                    null, null);

            totalWidth = totalWidth + 10;
            if (postDelayed)
                mHandler.postDelayed(new OneColumnLayoutTask(this, totalWidth),
                        500);
            else {
                pathButtons[0].setLayoutParams(new LinearLayout.LayoutParams(
                        totalWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
            }

        } else if (pathDepth == 2) {
            setButtonVisibility(0, Button.VISIBLE);
            setButtonVisibility(1, Button.VISIBLE);
            setButtonVisibility(2, Button.INVISIBLE);
            setButtonVisibility(3, Button.INVISIBLE);

            Drawable rootIcon = getResources().getDrawable(R.drawable.ic_path_root);
            pathButtons[0].setCompoundDrawablesWithIntrinsicBounds(rootIcon, null,
                    null, null);

            pathButtons[1].setText(pathItems[1]);
            // Example in portrait with a ti_width1 of 100 px: the segment button gets 480 - 100 +
            // 20 = 400 px.
            totalWidth = totalWidth - levelOneWidth + 20;

            if (postDelayed)
                mHandler.postDelayed(new TwoColumnLayoutTask(this,
                        levelOneWidth, totalWidth), 500);
            else {
                pathButtons[0].setLayoutParams(new LinearLayout.LayoutParams(
                        levelOneWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
                pathButtons[1].setLayoutParams(createLayoutParams(totalWidth,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        } else if (pathDepth == 3) {
            setButtonVisibility(0, Button.VISIBLE);
            setButtonVisibility(1, Button.VISIBLE);
            setButtonVisibility(2, Button.VISIBLE);
            setButtonVisibility(3, Button.INVISIBLE);

            Drawable rootIcon = getResources().getDrawable(R.drawable.ic_path_root);
            pathButtons[0].setCompoundDrawablesWithIntrinsicBounds(rootIcon, null,
                    null, null);
            pathButtons[1].setText(pathItems[1]);
            pathButtons[2].setText(pathItems[2]);

            // The last shown segment takes the width left after ti_width1 and ti_width2, plus 30
            // px.
            totalWidth = totalWidth - levelOneWidth - levelTwoWidth + 30;

            if (postDelayed)
                mHandler.postDelayed(new ThreeColumnLayoutTask(this,
                        levelOneWidth, levelTwoWidth, totalWidth), 500);
            else {
                pathButtons[0].setLayoutParams(new LinearLayout.LayoutParams(
                        levelOneWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
                pathButtons[1]
                        .setLayoutParams(createLayoutParams(levelTwoWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
                pathButtons[2]
                        .setLayoutParams(createLayoutParams(totalWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        } else if (pathDepth == 4) {
            setButtonVisibility(0, Button.VISIBLE);
            setButtonVisibility(1, Button.VISIBLE);
            setButtonVisibility(2, Button.VISIBLE);
            setButtonVisibility(3, Button.VISIBLE);

            Drawable rootIcon = getResources().getDrawable(R.drawable.ic_path_root);
            pathButtons[0].setCompoundDrawablesWithIntrinsicBounds(rootIcon, null,
                    null, null);
            pathButtons[1].setText(pathItems[1]);
            pathButtons[2].setText(pathItems[2]);
            pathButtons[3].setText(pathItems[3]);

            totalWidth = totalWidth - levelOneWidth - levelTwoWidth
                    - levelThreeWidth + 40;

            if (postDelayed)
                mHandler.postDelayed(new FourColumnLayoutTask(this,
                        levelOneWidth, levelTwoWidth, levelThreeWidth,
                        totalWidth), 500);
            else {
                pathButtons[0].setLayoutParams(new LinearLayout.LayoutParams(
                        levelOneWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
                pathButtons[1]
                        .setLayoutParams(createLayoutParams(levelTwoWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
                pathButtons[2]
                        .setLayoutParams(createLayoutParams(levelThreeWidth,
                                LinearLayout.LayoutParams.WRAP_CONTENT));
                pathButtons[3]
                        .setLayoutParams(createLayoutParams(totalWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        } else if (pathDepth > 4) {
            // Deeper than four levels, the deep icon replaces the root icon and buttons 1 to 3
            // show only the last three segments. For /a/b/c/d/e below the root, the items are
            // ["/", "a", "b", "c", "d", "e"] and the buttons read c, d, e.
            setButtonVisibility(0, Button.VISIBLE);
            setButtonVisibility(1, Button.VISIBLE);
            setButtonVisibility(2, Button.VISIBLE);
            setButtonVisibility(3, Button.VISIBLE);

            Drawable rootIcon = getResources().getDrawable(R.drawable.ic_path_deep);
            pathButtons[0].setCompoundDrawablesWithIntrinsicBounds(rootIcon, null,
                    null, null);

            pathButtons[1].setText(pathItems[pathItems.length - 3]);
            pathButtons[2].setText(pathItems[pathItems.length - 2]);
            pathButtons[3].setText(pathItems[pathItems.length - 1]);

            totalWidth = totalWidth - levelOneWidth - levelTwoWidth
                    - levelThreeWidth + 40;

            if (postDelayed)
                mHandler.postDelayed(new FourColumnLayoutTask(this,
                        levelOneWidth, levelTwoWidth, levelThreeWidth,
                        totalWidth), 500);
            else {
                pathButtons[0].setLayoutParams(new LinearLayout.LayoutParams(
                        levelOneWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
                pathButtons[1]
                        .setLayoutParams(createLayoutParams(levelTwoWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
                pathButtons[2]
                        .setLayoutParams(createLayoutParams(levelThreeWidth,
                                LinearLayout.LayoutParams.WRAP_CONTENT));
                pathButtons[3]
                        .setLayoutParams(createLayoutParams(totalWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    /**
     * Opens path after a row tap. Unlike navigateToParent, it applies the button widths at once.
     */
    private void openDirectory(String path) {
        currentPath = path;
        loadDirectory(true);
        updateButtons(currentPath, false);
    }

    /**
     * index must be a valid position in entries.
     */
    final String pathAt(int index) {
        return ((FileEntry) entries.get(index)).getPath();
    }

    /**
     * Showing the empty text hides the progress text, and setProgressVisible does the reverse, so
     * these calls never show both at once.
     */
    public void setEmptyViewVisible(boolean visible) {
        View emptyViewText = findViewById(R.id.empty_text);
        if (visible) {
            emptyViewText.setVisibility(View.VISIBLE);
            setProgressVisible(false);
        } else {
            emptyViewText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Handles a breadcrumb click by climbing from the current depth to the clicked button's level
     * with repeated goUpOneLevel calls. pathDepth is taken once, before any move. At
     * /mnt/sdcard/books/a (depth 3), a click on path_0 goes up twice to /mnt/sdcard and a click on
     * path_1 goes up once to /mnt/sdcard/books. At depth 4 or more, path_0 climbs three levels and
     * path_1 climbs two. Clicking the button of the current level, or path_3, changes nothing.
     */
    public void clickHandlerFolderTop(View v) {

        int pathDepth = pathDepth();

        switch (v.getId()) {
        case R.id.path_0:
            if (pathDepth != 1) {
                if (pathDepth == 2) {
                    goUpOneLevel();
                } else if (pathDepth == 3) {
                    goUpOneLevel();
                    goUpOneLevel();
                } else {
                    goUpOneLevel();
                    goUpOneLevel();
                    goUpOneLevel();
                }
            }
            break;
        case R.id.path_1:
            if (pathDepth != 2) {
                if (pathDepth == 3) {
                    goUpOneLevel();
                } else {
                    goUpOneLevel();
                    goUpOneLevel();
                }
            }

            break;
        case R.id.path_2:
            if (pathDepth != 3) {
                goUpOneLevel();
            }

            break;
        }
    }

    /**
     * With forceRefresh, loading goes to FolderLoadTask for currentPath. Otherwise the list is
     * rebuilt at once, but only while the media state is ACTION_MEDIA_MOUNTED. In any other state
     * only the empty view shows.
     */
    public void loadDirectory(boolean forceRefresh) {

        if (forceRefresh) {
            new FolderLoadTask(this, this).execute(currentPath);
        } else if (FileUtils.getMediaStateAction().equals(
                Intent.ACTION_MEDIA_MOUNTED)) {
            // fall back to the storage root if the path no longer exists
            if (!new File(currentPath).exists()) {
                currentPath = "/mnt/sdcard";
            }
            refreshEntries();
            updateButtons(currentPath, true);
            setProgressVisible(false);
            setEmptyViewVisible(false);
        } else {
            setEmptyViewVisible(true);
        }
    }

    public void setProgressVisible(boolean visible) {
        View progressText = findViewById(R.id.progress_text);
        if (visible) {
            progressText.setVisibility(View.VISIBLE);
            setEmptyViewVisible(false);
        } else {
            progressText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void refresh() {
        loadDirectory(true);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();

        switch (item.getItemId()) {
        case R.id.open_folder_context_add_favorites_item:
            int index = info.position;
            String filename = pathAt(index);
            tabHost.bookmarks.addBookmark(filename, 0f);
            messageToast.setIconType(1);
            messageToast.setMessage(getString(R.string.favorite_has_been_added));
            messageToast.show();
            result = true;
            break;
        case R.id.open_folder_context_delete_item:
            selectedIndex = info.position;
            String fileName = info.targetView.getTag().toString();
            CWTextViewerBrowserTabHost.showConfirmDialog(this, fileName, deleteListener, null);
            result = true;
            break;
        default:
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.open_folder);

        tabHost = (CWTextViewerBrowserTabHost) getParent();
        tabHost.browsers[0] = this;

        pathButtons[0] = (Button) findViewById(R.id.path_0);
        pathButtons[1] = (Button) findViewById(R.id.path_1);
        pathButtons[2] = (Button) findViewById(R.id.path_2);
        pathButtons[3] = (Button) findViewById(R.id.path_3);

        showAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein);
        hideAnimation = AnimationUtils.loadAnimation(this, R.anim.fadeout);

        mOrientation = getResources().getConfiguration().orientation;

        Intent intent = tabHost.getIntent();
        // start in the folder of the given file, if any.
        if (intent.getExtras() != null) {
            // If extras exist but hold no filename, startPath is null and is passed on unchanged.
            String startPath = intent.getExtras().getString("filename");
            currentPath = FileUtils.getParentDirectory(startPath);
        } else {
            currentPath = "/mnt/sdcard";
        }
        // A fresh start reloads through FolderLoadTask. When a non-configuration instance is
        // retained, the saved CUR_PATH overrides the intent's path and the list is rebuilt
        // synchronously.
        if (getLastNonConfigurationInstance() == null) {
            loadDirectory(true);
        } else {
            if (savedInstanceState != null)
                currentPath = savedInstanceState.getString("CUR_PATH");
            loadDirectory(false);
        }

        setListAdapter(new FolderListAdapter(this, this,
                R.layout.open_folder_item, android.R.id.text1, entries));
        messageToast = new MessageToast(this);
        // Paired with unregisterForContextMenu in onDestroy.
        registerForContextMenu(getListView());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = info.position;
        String path = pathAt(index);
        File f = new File(path);

        // create context menu only for files.
        if (!f.isDirectory()) {
            menu.setHeaderTitle(info.targetView.getTag().toString());
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.open_folder_context, menu);
        }
    }

    @Override
    public void onDestroy() {
        unregisterForContextMenu(getListView());
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView parent, View v, int position,
            long id) {
        String path = pathAt(position);
        File f = new File(path);
        if (f.isDirectory()) {
            openDirectory(path);
        } else {
            Intent data = new Intent();
            data.putExtra("filename", path);
            tabHost.setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * Hands the current path to the instance created after a configuration change, so that it
     * keeps the saved CUR_PATH.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        return currentPath;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Read back in onCreate only when a retained instance exists.
        outState.putString("CUR_PATH", currentPath);
        super.onSaveInstanceState(outState);
    }

}
