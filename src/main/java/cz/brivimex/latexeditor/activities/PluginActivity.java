/*
 * Runs the editing screen for one plugin's document: a launching intent names the plugin and a
 * file, recovery copy, template or raw data, and onCreate turns that into the fragment's content
 * and the file, recovery and changed fields. The fragment reports each edit, which marks the
 * document changed and rewrites its recovery copy. Saving goes straight to the file or through the
 * save-as dialogs, whose callbacks end in saved(). Compiles write the source first and are kept in
 * texTask, which the picture menu reuses to find the PDF, read its page count, ask for a page when
 * there are several, then render, save or send an image. Instance state carries the file,
 * recovery, changed and picture-source fields across recreation.
 */
package cz.brivimex.latexeditor.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import cz.brivimex.latexeditor.EditorApplication;
import cz.brivimex.latexeditor.R;
import cz.brivimex.latexeditor.controls.SaveDialog;
import cz.brivimex.latexeditor.controls.codetext.ScrollCodeText;
import cz.brivimex.latexeditor.databases.RecentDocumentsDatabase;
import cz.brivimex.latexeditor.fragments.dialog.DialogChooseAndInsertBlockFragment;
import cz.brivimex.latexeditor.fragments.dialog.DialogChoosePageFragment;
import cz.brivimex.latexeditor.fragments.dialog.DialogCreateDocumentFragment;
import cz.brivimex.latexeditor.fragments.dialog.DialogCreateFileFragment;
import cz.brivimex.latexeditor.fragments.dialog.DialogCreateTemplateFragment;
import cz.brivimex.latexeditor.fragments.dialog.DialogHelpFragment;
import cz.brivimex.latexeditor.fragments.dialog.DialogInsertAsDocumentFragment;
import cz.brivimex.latexeditor.fragments.dialog.DialogInsertAsFileFragment;
import cz.brivimex.latexeditor.fragments.dialog.DialogInsertElementFragment;
import cz.brivimex.latexeditor.fragments.dialog.DialogNewFragment;
import cz.brivimex.latexeditor.fragments.dialog.DialogOpenAsPictureFragment;
import cz.brivimex.latexeditor.fragments.dialog.DialogOpenPluginFragment;
import cz.brivimex.latexeditor.fragments.dialog.DialogProgressFragment;
import cz.brivimex.latexeditor.fragments.dialog.DialogSaveAsFragment;
import cz.brivimex.latexeditor.fragments.dialog.DialogSaveAsPictureFragment;
import cz.brivimex.latexeditor.fragments.dialog.DialogShareAsPictureFragment;
import cz.brivimex.latexeditor.lahtex.ExtendedCompileDocument;
import cz.brivimex.latexeditor.lahtex.ExtendedMuPDF;
import cz.brivimex.latexeditor.library.abstracts.AbstractPluginFragment;
import cz.brivimex.latexeditor.library.content.Help;
import cz.brivimex.latexeditor.library.content.ImageResize;
import cz.brivimex.latexeditor.library.content.ImageType;
import cz.brivimex.latexeditor.library.interfaces.EditorPlugin;
import cz.brivimex.latexeditor.library.interfaces.FragmentPlugin;
import cz.brivimex.latexeditor.library.interfaces.ICodeText;
import cz.brivimex.latexeditor.library.interfaces.PdfInfo;
import cz.brivimex.latexeditor.library.interfaces.PluginBlock;
import cz.brivimex.latexeditor.library.interfaces.Task;
import cz.brivimex.latexeditor.library.interfaces.TaskSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;
import java.util.Locale;

import lah.spectre.stream.Streams;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.Toast;

/**
 * Editor screen. It hosts the fragment of one plugin (DocumentFragment for LaTeX) and keeps the
 * document's file (null while unsaved), its recovery copy and whether it has unsaved changes. It
 * answers the fragment's callbacks and those of the dialogs it opens.
 */
public class PluginActivity extends Activity implements FragmentPlugin.FragmentPluginListener,
        DialogProgressFragment.DialogProgressInterface, DialogNewFragment.OpenDocument,
        DialogInsertElementFragment.DialogInsertInterface,
        DialogInsertAsDocumentFragment.DialogInsertDocumentInterface,
        DialogChooseAndInsertBlockFragment.DialogInsertChooseBlocksInterface,
        DialogChoosePageFragment.DialogChoosePageInterface,
        DialogSaveAsFragment.DialogSaveAsDocumentInterface,
        DialogCreateFileFragment.OnFileCreatedListener,
        DialogCreateDocumentFragment.OnDocumentCreatedListener,
        DialogShareAsPictureFragment.DialogShareAsInterface,
        DialogSaveAsPictureFragment.DialogSaveAsPictureInterface {
    /**
     * Carries the plugin's identifier, which onCreate resolves again through
     * EditorApplication.getPluginById.
     */
    public static final String EXTRA_PLUGIN = "plugin";
    /**
     * Absolute path of the file to open; absent for a new document.
     */
    public static final String EXTRA_FILE = "file";
    public static final String EXTRA_RECOVERY = "recovery";
    public static final String EXTRA_TEMPLATE = "template";
    public static final String EXTRA_DATA = "data";
    /**
     * Set only by the data-based open; it makes Back return the content instead of asking to save.
     */
    public static final String EXTRA_FOR_RESULT = "for_result";
    /**
     * The STATE_ keys hold absolute paths as strings, or null when the matching field is null.
     */
    public static final String STATE_FILE = "file";
    public static final String STATE_RECOVERY = "recovery";
    public static final String STATE_CHANGED = "changed";
    public static final String STATE_PICTURE_SOURCE = "picture_source";
    /**
     * Request code of the nested editor opened for an inserted element; onActivityResult accepts
     * any OK result without checking the code.
     */
    public static final int REQUEST_INSERT = 2;

    private EditorApplication application;
    private EditorPlugin plugin;
    private AbstractPluginFragment fragment;
    /**
     * Where the document is saved; null for a new, recovered or template document until a save
     * succeeds.
     */
    private File file;
    /**
     * Autosave copy rewritten on every change; created lazily by recoveryFile and deleted once the
     * content reaches a real file, is discarded or is returned to a caller.
     */
    private File recovery;
    /**
     * True after an edit or when opened from a recovery copy or template; cleared by saved() and
     * by a compile whose write to the file succeeds.
     */
    private boolean changed = false;
    private boolean forResult;
    /**
     * Set only when Save is chosen in the leave dialog, so that saved() closes the screen once the
     * save completes; menu actions and dialog dismissal reset it.
     */
    private boolean leaving = false;
    /**
     * Latest compile task; null until the first compile, and requestPicture looks for its PDF
     * output.
     */
    private ExtendedCompileDocument texTask;
    private DialogProgressFragment dialogProgress;
    /**
     * PDF the picture actions work on, kept between requestPicture and the later pageChosen call
     * and saved in instance state to survive that gap.
     */
    private File pictureSource;

    public static void open(Activity activity, EditorPlugin plugin, File file) {
        // Opens as a plain document, neither a recovery copy nor a template.
        open(activity, plugin, file, false, false);
    }

    public static void open(Activity activity, EditorPlugin plugin, File file, boolean recovery) {
        open(activity, plugin, file, recovery, false);
    }

    /**
     * A null file is a new empty document. A recovered file or a template is opened unsaved, so
     * saving asks for a new place.
     */
    public static void open(Activity activity, EditorPlugin plugin, File file, boolean recovery, boolean template) {
        Intent intent = new Intent(activity, PluginActivity.class);
        // Only the identifier travels; the new activity looks the plugin up again.
        intent.putExtra(EXTRA_PLUGIN, plugin.getIdentifier());
        if (file != null) {
            intent.putExtra(EXTRA_FILE, file.getAbsolutePath());
        }
        intent.putExtra(EXTRA_RECOVERY, recovery);
        intent.putExtra(EXTRA_TEMPLATE, template);
        activity.startActivity(intent);
    }

    /**
     * Opens the data (null for a new document) for a result. On leaving, the edited content goes
     * back in the EXTRA_DATA of a RESULT_OK intent.
     */
    public static void open(Activity activity, EditorPlugin plugin, String data, int requestCode) {
        Intent intent = new Intent(activity, PluginActivity.class);
        intent.putExtra(EXTRA_PLUGIN, plugin.getIdentifier());
        // A null data string leaves the extra null, and onCreate then starts the fragment with
        // empty text.
        intent.putExtra(EXTRA_DATA, data);
        intent.putExtra(EXTRA_FOR_RESULT, true);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plugin);

        application = (EditorApplication) getApplication();
        Intent intent = getIntent();
        // Resolved on every creation, recreated or not, because the plugin field is not saved in
        // instance state.
        plugin = application.getPluginById(intent.getStringExtra(EXTRA_PLUGIN));
        // Read from the intent even after recreation, since the launching intent survives it.
        forResult = intent.getBooleanExtra(EXTRA_FOR_RESULT, false);

        if (savedInstanceState != null) {
            // The fragment keeps its content across recreation; only the document state is restored.
            fragment = (AbstractPluginFragment) getSupportFragmentManager().findFragmentById(R.id.plugin_container);
            String path = savedInstanceState.getString(STATE_FILE);
            file = path == null ? null : new File(path);
            path = savedInstanceState.getString(STATE_RECOVERY);
            recovery = path == null ? null : new File(path);
            changed = savedInstanceState.getBoolean(STATE_CHANGED);
            path = savedInstanceState.getString(STATE_PICTURE_SOURCE);
            pictureSource = path == null ? null : new File(path);
        } else {
            // The canonical name is the key under which EditorApplication already instantiated
            // the class with the plugin's class loader.
            fragment = (AbstractPluginFragment) Fragment.instantiate(this, plugin.getFragmentClass().getCanonicalName());
            // Raw data from a for-result launch is the content unless a file path below overrides
            // it.
            String content = intent.getStringExtra(EXTRA_DATA);
            String path = intent.getStringExtra(EXTRA_FILE);
            if (path != null) {
                File opened = new File(path);
                // read returns empty text when the file cannot be read, so an unreadable or
                // missing file opens as an empty document.
                content = read(opened);
                if (intent.getBooleanExtra(EXTRA_RECOVERY, false)) {
                    // The recovery copy stays the autosave target, so later edits rewrite the same
                    // file, while file stays null so saving asks where.
                    recovery = opened;
                    changed = true;
                } else if (intent.getBooleanExtra(EXTRA_TEMPLATE, false)) {
                    // A template is read but not adopted: file stays null and no recovery copy
                    // exists until the first edit or compile.
                    changed = true;
                } else {
                    file = opened;
                    // Only a document opened as a real file is recorded in the recent-documents
                    // list here.
                    new RecentDocumentsDatabase(this).addItem(opened.getAbsolutePath());
                }
            }
            fragment.setContent(content == null ? "" : content);
            // Added only on first creation; after recreation the fragment manager restores it into
            // the container.
            getSupportFragmentManager().beginTransaction().add(R.id.plugin_container, fragment).commit();
        }
        // The listener is not carried across recreation, so it is set again in both branches.
        fragment.setFragmentPluginListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_FILE, file == null ? null : file.getAbsolutePath());
        outState.putString(STATE_RECOVERY, recovery == null ? null : recovery.getAbsolutePath());
        outState.putBoolean(STATE_CHANGED, changed);
        outState.putString(STATE_PICTURE_SOURCE, pictureSource == null ? null : pictureSource.getAbsolutePath());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.plugin, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu action cancels a pending close-after-save left from the leave dialog.
        leaving = false;
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_new:
                Help.open(getSupportFragmentManager(), DialogNewFragment.class, null, true, 0);
                break;
            case R.id.action_save:
                save();
                break;
            case R.id.action_save_as:
                saveAs();
                break;
            case R.id.action_help:
                Help.open(getSupportFragmentManager(), DialogHelpFragment.class, null, true, 0).setPlugin(plugin);
                break;
            default:
                handled = false;
        }
        // The picture items share their ids in the three submenus; the group tells the action.
        ImageType type = imageType(item.getItemId());
        if (type != null) {
            int group = item.getGroupId();
            if (group == R.id.group_save_picture) {
                // A null action means the picture is saved to a chosen place rather than sent.
                requestPicture(type, null);
            } else {
                requestPicture(type, group == R.id.group_share_picture ? Intent.ACTION_SEND : Intent.ACTION_VIEW);
            }
            handled = true;
        }
        // Ids handled neither by the switch nor as a picture type go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * A document opened for a result returns its content. Otherwise unsaved changes ask Save /
     * Discard / Cancel first.
     */
    @Override
    public void onBackPressed() {
        if (forResult) {
            // The recovery copy is dropped because the content is handed back to the caller rather
            // than kept here.
            deleteRecovery();
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_DATA, fragment.getContent()));
            finish();
        } else if (changed) {
            final SaveDialog dialog = new SaveDialog(this);
            dialog.setSaveButton(getString(R.string.plugin_save_dialog_save), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // leaving makes saved() finish the activity; when save opens the save-as
                    // dialog instead, the close waits for that dialog's callback.
                    leaving = true;
                    save();
                }
            });
            dialog.setDiscardButton(getString(R.string.plugin_save_dialog_discard), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Discarding removes the autosave copy, so the recovery list no longer offers
                    // it.
                    deleteRecovery();
                    finish();
                }
            });
            dialog.setCancelButton(getString(R.string.plugin_save_dialog_cancel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled nested editor or one with no intent leaves the fragment untouched; otherwise
        // its returned content replaces the last inserted data.
        if (resultCode == RESULT_OK && data != null) {
            fragment.replaceLastData(data.getStringExtra(EXTRA_DATA));
        }
    }

    /**
     * Saves to the current file, or asks where to save a document that has none.
     */
    private void save() {
        if (file == null) {
            saveAs();
        } else if (write(file, fragment.getContent())) {
            deleteRecovery();
            saved(file);
        }
    }

    private void saveAs() {
        // The dialog gets the content as it is now; edits made while it is open are not in it.
        Help.open(getSupportFragmentManager(), DialogSaveAsFragment.class, null, true, 0).setData(plugin, fragment.getContent());
    }

    /**
     * The saved file becomes the document; a save asked for on leaving then closes the screen.
     */
    private void saved(File saved) {
        file = saved;
        changed = false;
        // Recorded on every save, also when the file was already open.
        new RecentDocumentsDatabase(this).addItem(saved.getAbsolutePath());
        if (leaving) {
            finish();
        }
    }

    @Override
    public void saveDocumentAs(EditorPlugin plugin, DialogSaveAsFragment.SaveAsType saveAs, String data) {
        // The dialogs prefill the current file's name, or an empty name for an unsaved document.
        String name = file == null ? "" : file.getName();
        switch (saveAs) {
            case Document:
                Help.open(getSupportFragmentManager(), DialogCreateDocumentFragment.class, null, true, 0).setData(plugin, name, data, true, true);
                break;
            case Template:
                // A template is a copy; the document stays as it is.
                Help.open(getSupportFragmentManager(), DialogCreateTemplateFragment.class, null, true, 0).setData(plugin, name, data, false, false);
                break;
            case File:
                Help.open(getSupportFragmentManager(), DialogCreateFileFragment.class, null, true, 0).setData(plugin, name, data, true);
                break;
        }
    }

    @Override
    public boolean fileCreated(EditorPlugin plugin, File file, String data, boolean deleteRecovery) {
        // The short form writes, optionally drops the recovery copy and always adopts the file as
        // the document, never as a template.
        return fileCreated(plugin, file, data, deleteRecovery, true, false);
    }

    @Override
    public boolean fileCreated(EditorPlugin plugin, File file, String data, boolean deleteRecovery, boolean open, boolean template) {
        // A failed write returns false at once, leaving the recovery copy and the document state
        // untouched.
        if (!write(file, data)) {
            return false;
        }
        if (deleteRecovery) {
            deleteRecovery();
        }
        // With open false the written file does not become the document, and file and changed keep
        // their values.
        if (open) {
            saved(file);
        }
        return true;
    }

    @Override
    public void onDismiss() {
        // Dismissing a dialog drops any pending close, so a save-as dialog closed without saving
        // does not make a later menu save end the screen.
        leaving = false;
    }

    @Override
    public void onContentChanged(AbstractPluginFragment fragment) {
        changed = true;
        // Each edit rewrites the whole content to the recovery copy, creating it on first use; the
        // result of the write is ignored here.
        write(recoveryFile(), fragment.getContent());
    }

    /**
     * The recovery copy is recovery/NAME/NAME.EXT, so the recovery list shows it as a document
     * and typesetting it leaves its output inside NAME/.
     */
    private File recoveryFile() {
        if (recovery == null) {
            // The clock in milliseconds names both folder and file: a reading of 12345 with first
            // extension tex gives the recovery root's 12345/12345.tex.
            String name = Long.toString(System.currentTimeMillis());
            File dir = new File(EditorApplication.getDocumentsRecoveryFiles(), name);
            dir.mkdirs();
            // getExtensions()[0] requires the plugin to declare at least one extension.
            recovery = new File(dir, name + "." + plugin.getExtensions()[0]);
        }
        return recovery;
    }

    private void deleteRecovery() {
        if (recovery != null) {
            File dir = recovery.getParentFile();
            // A copy lying directly in the recovery root is deleted alone; otherwise its whole
            // NAME folder goes, including any typeset output in it.
            deleteFile(dir.equals(EditorApplication.getDocumentsRecoveryFiles()) ? recovery : dir);
            recovery = null;
        }
    }

    /**
     * Deletes depth-first because File.delete removes only empty folders; listFiles is null for a
     * plain file, which is then deleted directly, and delete results are ignored.
     */
    private static void deleteFile(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    private static String read(File file) {
        try {
            // Any exception, not only IOException, yields empty text, so callers cannot tell a
            // failed read from an empty file.
            return Streams.readTextFile(file);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private static boolean write(File file, String text) {
        try {
            // Always UTF-8, independent of the platform default; an existing file is overwritten.
            Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            writer.write(text);
            writer.close();
            // true is returned only after close, so buffered text has reached the file.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void openDocument(EditorPlugin eplugin, File file) {
        // Starts a new editor screen; this one stays below it on the back stack.
        open(this, eplugin, file);
    }

    /**
     * A relative path is taken beside the current document. A name that no plugin claims gets
     * this plugin's extension, as in \input{chapter}.
     */
    @Override
    public void openDocument(String path) {
        File target = new File(path);
        if (!target.isAbsolute()) {
            // An unsaved document has no folder, so relative paths resolve against the documents
            // folder; chapter beside /docs/main.tex becomes /docs/chapter.
            target = new File(file == null ? EditorApplication.getDocumentsFiles() : file.getParentFile(), path);
        }
        EditorPlugin owner = null;
        // Every plugin is checked without stopping, so when several extensions match the name, the
        // last plugin listed wins.
        for (EditorPlugin candidate : application.getPlugins()) {
            for (String extension : candidate.getExtensions()) {
                if (target.getName().endsWith("." + extension)) {
                    owner = candidate;
                }
            }
        }
        if (owner == null) {
            owner = plugin;
            // Continuing the example, with first extension tex the file opened is
            // /docs/chapter.tex; a file that does not exist opens empty.
            target = new File(target.getPath() + "." + plugin.getExtensions()[0]);
        }
        open(this, owner, target);
    }

    @Override
    public void openData(EditorPlugin plugin, String data) {
        Help.open(getSupportFragmentManager(), DialogOpenPluginFragment.class, null, true, 0).setData(plugin, data);
    }

    @Override
    public void requestInsert() {
        Help.open(getSupportFragmentManager(), DialogInsertElementFragment.class, null, true, 0).setData(plugin);
    }

    @Override
    public void insertDocument() {
        Help.open(getSupportFragmentManager(), DialogInsertAsDocumentFragment.class, null, true, 0);
    }

    @Override
    public void insertFile() {
        Help.open(getSupportFragmentManager(), DialogInsertAsFileFragment.class, null, true, 0);
    }

    private static boolean hasBlocks(EditorPlugin plugin) {
        // A null block list counts as having no blocks, as does a null plugin.
        return plugin != null && plugin.getPluginBlocks() != null && !plugin.getPluginBlocks().isEmpty();
    }

    /**
     * A new document of the plugin, opened for a result that replaces the selection (or the
     * inside of the chosen block).
     */
    @Override
    public void insert(EditorPlugin plugin) {
        if (hasBlocks(plugin)) {
            // With blocks, the user picks one in a dialog before anything is inserted.
            Help.open(getSupportFragmentManager(), DialogChooseAndInsertBlockFragment.class, null, true, 0).setData(plugin);
        } else {
            // The cast picks the data-based overload over the File one, since null matches both;
            // the nested editor's result lands in onActivityResult.
            open(this, plugin, (String) null, REQUEST_INSERT);
        }
    }

    @Override
    public void insert(EditorPlugin plugin, File file, FragmentPlugin.InsertType itype) {
        if (hasBlocks(plugin)) {
            Help.open(getSupportFragmentManager(), DialogChooseAndInsertBlockFragment.class, null, true, 0).setData(plugin, file.getAbsolutePath(), itype);
        } else {
            // The file's text or path is placed at the current selection.
            fragment.insertDataAtSelection(insertedData(file.getAbsolutePath(), itype), itype);
        }
    }

    @Override
    public void insert(EditorPlugin plugin, PluginBlock block, String path, FragmentPlugin.InsertType insertType) {
        // The block goes in first so that the data lands inside it.
        fragment.insertBlock(block);
        fragment.insertData(insertedData(path, insertType), insertType);
    }

    /** Plain text inserts the file's text; \input and \include take its path. */
    private static String insertedData(String path, FragmentPlugin.InsertType type) {
        // For /docs/part.tex, Plain inserts the file's text and any other type inserts the string
        // /docs/part.tex itself.
        return type == FragmentPlugin.InsertType.Plain ? read(new File(path)) : path;
    }

    @Override
    public void insert(EditorPlugin plugin, PluginBlock block) {
        fragment.insertBlock(block);
        // The nested editor's result later fills the just-inserted block through replaceLastData.
        open(this, plugin, (String) null, REQUEST_INSERT);
    }

    /**
     * Writes the LaTeX content to the document's file (which saves it) or, for an unsaved
     * document, to the recovery copy, and registers a compile task for it.
     */
    @Override
    public Task createTexTask(AbstractPluginFragment fragment, String engine) {
        // A saved document compiles from its file, an unsaved one from its recovery copy, which
        // this creates if needed.
        File source = file == null ? recoveryFile() : file;
        // The reference test holds only when file was chosen, so compiling an unsaved document
        // keeps changed set and its recovery copy in place.
        if (write(source, fragment.getLaTeXContent()) && source == file) {
            deleteRecovery();
            changed = false;
        }
        // The previous task is replaced; getCurrentTexTask and the picture actions see only the
        // newest.
        texTask = new ExtendedCompileDocument(engine, source.getAbsolutePath());
        application.getTeXMF().createTask(texTask);
        return texTask;
    }

    @Override
    public Task getCurrentTexTask() {
        // Null before the first compile of this activity instance, including after recreation,
        // since texTask is not saved.
        return texTask;
    }

    @Override
    public ICodeText getScrollCodeText(Context context, String content, List<PluginBlock> pluginBlocks) {
        return new ScrollCodeText(context, content, pluginBlocks);
    }

    @Override
    public void setDialogProgress(DialogProgressFragment fragment) {
        // The progress dialog reports itself here; render's completion callback dismisses and
        // clears it.
        dialogProgress = fragment;
    }

    private static ImageType imageType(int id) {
        switch (id) {
            case R.id.picture_png:
                return ImageType.PNG;
            case R.id.picture_jpg:
                return ImageType.JPG;
            case R.id.picture_webp:
                return ImageType.WEBP;
            case R.id.picture_svg:
                return ImageType.SVG;
            case R.id.picture_pdf:
                return ImageType.PDF;
        }
        // Null tells onOptionsItemSelected that the item is not a picture entry.
        return null;
    }

    /**
     * Reads the page count of the current typeset PDF; without one, a new typeset task runs
     * first. Several pages ask for the page, except for PDF, which is the typeset PDF itself. A
     * null action saves the picture, else it is sent with that intent action.
     */
    private void requestPicture(final ImageType type, final String action) {
        // An earlier compile's PDF is reused only while it still exists on disk.
        File pdf = texTask == null ? null : texTask.getOutputFile();
        ExtendedCompileDocument compile = null;
        if (pdf == null || !pdf.exists()) {
            // Otherwise a pdflatex compile is created, which writes the content as createTexTask
            // does, and its output path is taken before that file exists.
            compile = (ExtendedCompileDocument) createTexTask(fragment, "pdflatex");
            pdf = compile.getOutputFile();
        }
        pictureSource = pdf;
        // PDF_INFO with zero sizes and page 0 reads document information such as the page count
        // instead of rendering.
        final ExtendedMuPDF info = new ExtendedMuPDF(pdf.getAbsolutePath(), ImageType.PDF_INFO, 0, 0, null, 0, false);
        if (compile != null) {
            // Made a dependency so the page count is read from the fresh compile's output.
            info.addDependencyTask(compile);
        }
        application.getTeXMF().createTask(info);
        info.addSource(new TaskSource<PdfInfo>() {
            @Override
            public void onStateChange(Task<PdfInfo> task) {
                // A failed info task keeps its listener and shows nothing.
                if (task.isDone() && task.isSuccessful()) {
                    // start() reports the state once more, so a task done by then is heard twice.
                    task.removeSource(this);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Dialogs need the UI thread; with 3 pages and PNG a page is asked
                            // for, while 1 page or the PDF type goes straight to page 0.
                            int pages = info.getObject().getPageCount();
                            if (pages > 1 && type != ImageType.PDF) {
                                Help.open(getSupportFragmentManager(), DialogChoosePageFragment.class, null, true, 0).setData(type, action, pages);
                            } else {
                                pageChosen(0, action, type);
                            }
                        }
                    });
                }
            }
        });
        info.start();
    }

    @Override
    public void pageChosen(int value, String intent, ImageType type) {
        // The value picks the page whose size is read; pictureSource is set by requestPicture and
        // restored after recreation.
        ExtendedMuPDF info = new ExtendedMuPDF(pictureSource.getAbsolutePath(), ImageType.PDF_INFO, 0, 0, null, value, false);
        // Runs on the calling thread, so the size is ready on the next line.
        info.syncStart();
        // The page size, truncated to int, becomes the dialog's starting width and height.
        PointF size = info.getObject().getDimensionsOfCurrentPage();
        if (intent == null) {
            Help.open(getSupportFragmentManager(), DialogSaveAsPictureFragment.class, null, true, 0)
                    .setData(type, pictureSource, (int) size.x, (int) size.y, value);
        } else {
            // SEND opens the share dialog; any other action, VIEW from the menu, opens the
            // open-as-picture dialog.
            Class<? extends DialogShareAsPictureFragment> dialog = Intent.ACTION_SEND.equals(intent)
                    ? DialogShareAsPictureFragment.class : DialogOpenAsPictureFragment.class;
            Help.open(getSupportFragmentManager(), dialog, null, true, 0)
                    .setData(type, intent, pictureSource, (int) size.x, (int) size.y, value);
        }
    }

    @Override
    public void savePictureAt(ImageType imageType, File pdfSource, File destinationFile, int width, int height, boolean transparent, int page) {
        // Saving passes a destination and no action, so pictureDone only shows the path.
        render(imageType, pdfSource, destinationFile, width, height, transparent, page, null);
    }

    @Override
    public void sharePicture(ImageType imageType, String intent, File pdfSource, int width, int height, boolean transparent, int page) {
        // Sharing passes no destination, so the rendered file goes where the task places it by
        // default.
        render(imageType, pdfSource, null, width, height, transparent, page, intent);
    }

    /**
     * A PDF is copied; other types are rendered while the progress dialog shows. Without a
     * destination the picture goes beside the PDF (the PDF itself for PDF).
     */
    private void render(final ImageType type, File pdf, File destination, int width, int height, boolean transparent, int page, final String action) {
        if (type == ImageType.PDF) {
            try {
                if (destination != null) {
                    // The PDF is copied as is; width, height, transparency and page are not used
                    // for it.
                    Streams.streamToFile(new FileInputStream(pdf), destination, true, false);
                }
                // Without a destination the typeset PDF itself is shared or opened.
                pictureDone(destination == null ? pdf : destination, type, action);
            } catch (IOException e) {
                // A failed copy only logs and shows nothing.
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return;
        }
        DialogProgressFragment progress = Help.open(getSupportFragmentManager(), DialogProgressFragment.class, null, true, 0);
        progress.setTitleAndMessage(getString(R.string.plugin_progress_title), getString(R.string.plugin_progress_message));
        // STRETCH applies both the chosen width and height; the last argument is the inverse of
        // transparent.
        final ExtendedMuPDF task = new ExtendedMuPDF(pdf.getAbsolutePath(), type, width, height, ImageResize.STRETCH, page, !transparent);
        task.setOutputFile(destination);
        application.getTeXMF().createTask(task);
        task.addSource(new TaskSource<PdfInfo>() {
            @Override
            public void onStateChange(final Task<PdfInfo> t) {
                // Any finished task, successful or not, removes the listener and closes the
                // progress dialog; only success goes on.
                if (t.isDone()) {
                    t.removeSource(this);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The null check covers a progress dialog already closed or never
                            // reported.
                            if (dialogProgress != null) {
                                dialogProgress.dismiss();
                                dialogProgress = null;
                            }
                            if (t.isSuccessful()) {
                                pictureDone(task.getOutputFile(), type, action);
                            }
                        }
                    });
                }
            }
        });
        task.start();
    }

    private void pictureDone(File picture, ImageType type, String action) {
        if (action == null) {
            // A saved picture only reports its path in a short toast.
            Toast.makeText(this, picture.getAbsolutePath(), Toast.LENGTH_SHORT).show();
            return;
        }
        String mime;
        switch (type) {
            case JPG:
                mime = "image/jpeg";
                break;
            case SVG:
                mime = "image/svg+xml";
                break;
            case PDF:
                mime = "application/pdf";
                break;
            default:
                // Other types use their toString lower-cased, so a type printing as PNG gives
                // image/png.
                mime = "image/" + type.toString().toLowerCase(Locale.US);
        }
        Intent intent = new Intent(action);
        if (Intent.ACTION_SEND.equals(action)) {
            intent.setType(mime);
            // SEND carries the file as a stream extra; VIEW carries it as the intent data.
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture));
        } else {
            intent.setDataAndType(Uri.fromFile(picture), mime);
        }
        startActivity(intent);
    }
}
