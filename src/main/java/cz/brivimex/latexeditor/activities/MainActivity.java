/*
 * Builds the main screen and runs the first-start setup. On layouts without an item_list view, the
 * navigation menu goes into a left sliding drawer, and opening or closing the drawer shows or
 * hides the menu fragment's options items. onCreate queues bundled package streams when packages
 * are not yet installed and passes both stacks to the application's getPlugins. It then runs
 * installPackages, either directly or after the first-time dialog is dismissed. installPackages
 * opens the install dialog when streams are queued and otherwise calls init, which the dialog's
 * dismissal also reaches. init shows the recovery list and copies template files out of each
 * plugin APK.
 */
package cz.brivimex.latexeditor.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import cz.brivimex.latexeditor.EditorApplication;
import cz.brivimex.latexeditor.R;
import cz.brivimex.latexeditor.RecoveryListDialog;
import cz.brivimex.latexeditor.fragments.dialog.DialogAboutFragment;
import cz.brivimex.latexeditor.fragments.dialog.DialogFirstTimeFragment;
import cz.brivimex.latexeditor.fragments.dialog.DialogInstallPackagesFragment;
import cz.brivimex.latexeditor.fragments.menu.MainMenuFragment;
import cz.brivimex.latexeditor.library.content.Help;
import cz.brivimex.latexeditor.library.interfaces.EditorPlugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Stack;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import lah.spectre.stream.Streams;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.Fragment;

/**
 * Implements the install dialog's dismiss callback so that init runs once the queued packages have
 * been handled.
 */
public class MainActivity extends Activity implements DialogInstallPackagesFragment.OnDialogDismiss {
    public static final String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";
    public static final String STATE_IS_MENU_OPENED = "is_menu_opened";
    /**
     * Created only when the layout lacks item_list; it stays null on layouts that have it.
     */
    private SlidingMenu menu;
    /**
     * Kept current by the drawer's open and close listeners and written to saved state under
     * STATE_IS_MENU_OPENED.
     */
    private boolean isMenuOpened = false;
    private int positionNavigation = 0;
    /**
     * The fragment opened into item_list at the end of onCreate; the drawer listeners switch its
     * options menu on and off.
     */
    private Fragment currentMenu = null;
    /**
     * Package names with their open asset streams, consumed later by the install dialog; pushed in
     * the order the assets are listed.
     */
    private Stack<PackageHolder> packagesStream = new Stack<PackageHolder>();
    private Stack<String> packagesSources = new Stack<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_main);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.app_name));

        // A missing item_list marks the single-pane layout, so the menu is hosted in a drawer and
        // the home button toggles it.
        if (findViewById(R.id.item_list) == null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            menu = new SlidingMenu(this);

            menu.setMode(SlidingMenu.LEFT);
            menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            // Display.getSize exists only from API 13; older devices use the width and height
            // getters.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                display.getSize(size);
            } else {
                size.x = display.getWidth();
                size.y = display.getHeight();
            }
            // Caps the drawer at three quarters of the screen: at 720 px wide the cap is 540, so
            // 300 dp at density 3 (900 px) becomes 540, while at density 1.5 (450 px) it is kept.
            int maxWidth = (int) (size.x * .75f);
            int actualWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    300, getResources().getDisplayMetrics());

            if (actualWidth > maxWidth) {
                actualWidth = maxWidth;
            }

            menu.setBehindWidth(actualWidth);
            menu.setFadeDegree(0.45f);
            menu.setShadowDrawable(R.drawable.shadow);
            // The 5 dp shadow width is converted to pixels like the drawer width.
            menu.setShadowWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()));
            menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
            menu.setMenu(R.layout.activity_item_list_left_menu);
            // The drawer starts closed, matching the close listener's state.
            isMenuOpened = false;

            // Closing hides the menu fragment's action items and rebuilds the action bar menu so
            // they disappear at once.
            menu.setOnCloseListener(new SlidingMenu.OnCloseListener() {
                @Override
                public void onClose() {
                    isMenuOpened = false;
                    if (currentMenu != null) {
                        currentMenu.setHasOptionsMenu(false);
                        supportInvalidateOptionsMenu();
                    }
                }
            });

            // Opening makes the menu fragment's action items visible again.
            menu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
                @Override
                public void onOpen() {
                    isMenuOpened = true;
                    if (currentMenu != null) {
                        currentMenu.setHasOptionsMenu(true);
                        supportInvalidateOptionsMenu();
                    }
                }
            });
        }

        // The settings flag records that the first-time dialog was completed; the packages flag
        // records that bundled packages were installed.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final Boolean settings = preferences.getBoolean(EditorApplication.PREF_LATEX_SETTINGS, false);
        final Boolean latexInstalled = preferences.getBoolean(EditorApplication.PREF_LATEX_PACKAGES, false);

        // Each file under assets/packages is opened here and left open for the install dialog. An
        // IOException stops the loop, but streams already queued stay in the stack.
        if (!latexInstalled) {
            // The packages preference key is pushed once, however many package files are found.
            packagesSources.add(EditorApplication.PREF_LATEX_PACKAGES);
            AssetManager manager = getAssets();
            try {
                String[] packages = manager.list("packages");
                for (String pack : packages) {
                    InputStream stream = manager.open("packages/" + pack);
                    packagesStream.add(new PackageHolder(pack, stream));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        EditorApplication app = (EditorApplication) getApplication();
        app.getPlugins(packagesSources, packagesStream);

        // On first run, installation waits for the first-time dialog. The flag is committed before
        // installPackages, so the dialog is not shown again on the next start.
        if (!settings) {
            DialogFirstTimeFragment dialog = Help.open(getSupportFragmentManager(), DialogFirstTimeFragment.class, null, true, 0);
            dialog.setOnDismiss(new DialogFirstTimeFragment.OnDialogDismiss() {
                @Override
                public void dismissed() {
                    preferences.edit().putBoolean(EditorApplication.PREF_LATEX_SETTINGS, true).commit();
                    installPackages();
                }
            });
        } else {
            installPackages();
        }
        // Opened last; this reference is the one the drawer listeners act on.
        currentMenu = Help.open(getSupportFragmentManager(), MainMenuFragment.class, null, false, R.id.item_list);
    }

    private void installPackages() {
        if (!packagesStream.isEmpty()) {
            // The static flag keeps a second install dialog from opening while it is set.
            if (!DialogInstallPackagesFragment.opened) {
                DialogInstallPackagesFragment.opened = true;
                DialogInstallPackagesFragment dialog = Help.open(getSupportFragmentManager(), DialogInstallPackagesFragment.class, null, true, 0);
                dialog.setPackages(packagesStream, packagesSources);
            }
        } else {
            // Nothing is queued, so setup continues straight to the recovery list and template
            // copying.
            init();
        }
    }

    @Override
    public void dismissed() {
        // The application's open zip is closed before init, which opens each plugin APK as a zip
        // of its own.
        EditorApplication app = (EditorApplication) getApplication();
        app.closeOpenedZipFile();
        init();
    }

    /**
     * Template copying runs on the calling thread, so its cost is paid wherever init is reached.
     */
    private void init() {
        RecoveryListDialog.open(this);

        EditorApplication app = (EditorApplication) getApplication();
        Collection<EditorPlugin> plugins = app.getPlugins();
        // Prefix of template entries inside a plugin APK. Matching entries are copied with the
        // prefix removed, for example "assets/templates/article/main.tex" becomes article/main.tex
        // under the templates folder.
        String templates = "assets/templates/";
        File fileTemplates = EditorApplication.getDocumentsTemplateFiles();
        // copy templates bundled in each plugin APK into the templates folder
        for (EditorPlugin plugin : plugins) {
            ZipFile zip = null;
            try {
                zip = new ZipFile(plugin.getApkLocation(this));

                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    String entryName = entry.getName();

                    if (!entry.isDirectory() && entryName.startsWith(templates)) {
                        InputStream inputStream = zip.getInputStream(entry);
                        String name = entryName.substring(templates.length());
                        // Skips an entry whose name is exactly the prefix.
                        if (name.length() > 0) {
                            File f = new File(fileTemplates, name);
                            // Skips names such as "../x" that resolve outside the templates
                            // folder.
                            if (!isInsideFolder(fileTemplates, f)) {
                                continue;
                            }
                            // A file whose size differs from the entry is replaced. A file with
                            // the same size is kept even if its contents differ.
                            if (f.exists() && f.length() != entry.getSize()) {
                                f.delete();
                            }

                            if (!f.exists()) {
                                File parentFile = f.getParentFile();
                                if (!parentFile.exists()) {
                                    parentFile.mkdirs();
                                }
                                f.createNewFile();
                                Streams.streamToFile(inputStream, f, true, false);
                            }
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                if (zip != null) {
                    try {
                        zip.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The separator is appended
     * so that "/data/templates2/x" does not count as inside "/data/templates".
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.startsWith(prefix);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {

            case android.R.id.home:
                menu.toggle();
                handled = true;
                break;
            case R.id.action_settings: {
                startActivity(new Intent(this, SettingsActivity.class));
                handled = true;
                break;
            }

            case R.id.action_about: {
                Help.open(getSupportFragmentManager(), DialogAboutFragment.class, null, true, 0);
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The saved item is applied only when the action bar uses list navigation.
        if (savedInstanceState.containsKey(STATE_SELECTED_NAVIGATION_ITEM)) {
            if (getSupportActionBar().getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST) {
                getSupportActionBar().setSelectedNavigationItem(
                        savedInstanceState.getInt(STATE_SELECTED_NAVIGATION_ITEM));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // positionNavigation is saved as it stands in the field.
        outState.putInt(STATE_SELECTED_NAVIGATION_ITEM, positionNavigation);
        outState.putBoolean(STATE_IS_MENU_OPENED, isMenuOpened);
    }

    /**
     * Pairs a package asset's file name with its still-open input stream.
     */
    public static class PackageHolder {
        private String name;
        private InputStream stream;

        public PackageHolder(String name, InputStream stream) {
            this.name = name;
            this.stream = stream;
        }

        public InputStream getStream() {
            return stream;
        }

        public String getName() {
            return name;
        }
    }
}
