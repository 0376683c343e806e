/*
 * Copies package archives from a stack of streams into the TeXMF root on a background AsyncTask,
 * collecting package names from the archive file names, then builds an ExtendedInstallPackage from
 * those names, registers it with the application's TeXMF and starts it. While resumed, the
 * fragment listens to that task as a TaskSource and shows its status and description in two text
 * views. When the task is done, the dialog dismisses itself. On success it marks every stored
 * package source as true in the default SharedPreferences and notifies an activity that implements
 * OnDialogDismiss. setPackages must run before the view is created, because the copy is started
 * from onViewCreated.
 */
package cz.brivimex.latexeditor.fragments.dialog;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import cz.brivimex.latexeditor.EditorApplication;
import cz.brivimex.latexeditor.R;
import cz.brivimex.latexeditor.activities.MainActivity;
import cz.brivimex.latexeditor.lahtex.ExtendedInstallPackage;
import cz.brivimex.latexeditor.library.interfaces.Task;
import cz.brivimex.latexeditor.library.interfaces.TaskSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lah.spectre.stream.Streams;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.widget.TextView;

public class DialogInstallPackagesFragment extends DialogFragment implements TaskSource {

    public static boolean opened = false;
    /**
     * These static fields outlive a single fragment instance, so a recreated dialog reattaches to
     * the running install instead of starting another. They are cleared when the install is done.
     */
    private static ExtendedInstallPackage task;
    private static Stack<String> packagesSources;
    private static boolean installStarted = false;
    /**
     * Captures the name without the archive suffix, so "amsmath.tar.xz" yields group 1 "amsmath";
     * names that do not match are still copied but are not added to the install list.
     */
    private final Pattern namePattern = Pattern.compile("^(.*).tar.xz$");
    private OnDialogDismiss onDialogDismiss;
    /**
     * Starts true, so a copy that finishes before the first resume does not register the fragment;
     * onResume registers it instead.
     */
    private boolean isPaused = true;
    /**
     * Filled by setPackages and emptied by the copy task as it pops each archive, so it can be
     * consumed only once.
     */
    private Stack<MainActivity.PackageHolder> packagesStream;
    private TextView textState;
    private TextView textDescription;
    /**
     * Kept so onPause can ask the copy to stop; the loop notices only between archives.
     */
    private AsyncTask<Stack<MainActivity.PackageHolder>, Void, String[]> copyTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_installpackages, container);
    }

    @Override
    public void onResume() {
        // Registering again and refreshing at once shows any progress made while the fragment was
        // paused and not listening.
        if (task != null) {
            task.addSource(this);
            onStateChange(task);
        }
        isPaused = false;
        super.onResume();
    }

    @Override
    public void onPause() {
        if (task != null)
            task.removeSource(this);
        // Passing false does not interrupt the current copy; the loop checks isCancelled before
        // popping the next archive.
        if (copyTask != null)
            copyTask.cancel(false);
        isPaused = true;
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setTitle(getActivity().getString(R.string.dialog_install_packages_title));
        }
        // Blocks back-press and outside taps, so the dialog closes only through dismiss when the
        // task is done.
        setCancelable(false);

        textState = (TextView) view.findViewById(R.id.textState);
        textDescription = (TextView) view.findViewById(R.id.textDescription);
        final EditorApplication app = (EditorApplication) getActivity().getApplication();
        final File texmfRootFile = new File(app.getTeXMFRootDirectory());

        // Only the first view creation starts a copy; a recreated fragment skips this and picks up
        // the static task in onResume.
        if (!installStarted) {
            AsyncTask<Stack<MainActivity.PackageHolder>, Void, String[]> asyncTask = new AsyncTask<Stack<MainActivity.PackageHolder>, Void, String[]>() {
                @Override
                protected String[] doInBackground(Stack<MainActivity.PackageHolder>... params) {
                    Stack<MainActivity.PackageHolder> streams = params[0];
                    int count = 0;
                    // Sized to the number of archives; count advances only for names the pattern
                    // matches.
                    String[] packages = new String[streams.size()];
                    while (!streams.isEmpty() && !isCancelled()) {
                        MainActivity.PackageHolder pack = streams.pop();
                        File file = new File(texmfRootFile, pack.getName());
                        InputStream stream = pack.getStream();
                        Matcher matcher = namePattern.matcher(pack.getName());
                        if (matcher.matches()) {
                            packages[count++] = matcher.group(1);
                        }
                        try {
                            Streams.streamToFile(stream, file, true, false);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } finally {
                            // Closing happens in finally, so each stream is closed whether or not
                            // the copy threw.
                            try {
                                if (stream != null)
                                    stream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // packages left over means the task was cancelled
                    if (!streams.isEmpty()) {
                        installStarted = false;
                        return null;
                    }
                    return packages;
                }

                @Override
                protected void onCancelled(String[] packages) {
                    // Every archive was copied before the cancel took effect, so the install still
                    // starts; otherwise packages is null.
                    onPostExecute(packages);
                }

                @Override
                protected void onPostExecute(String[] packages) {
                    // Null comes from a cancelled copy, and the install is then not started.
                    if (packages == null) {
                        installStarted = false;
                        return;
                    } else {
                        task = new ExtendedInstallPackage(packages);
                        // Attaches only while resumed; otherwise onResume attaches the fragment to
                        // the static task later.
                        if (!isPaused)
                            task.addSource(DialogInstallPackagesFragment.this);
                        // The task is registered with the application's TeXMF before start is
                        // called.
                        app.getTeXMF().createTask(task);
                        task.start();
                        super.onPostExecute(packages);
                    }
                }
            };
            copyTask = asyncTask.execute(packagesStream);
            installStarted = true;
        }
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStateChange(final Task task) {
        // Unregisters once the task is finished so no further state changes reach this fragment.
        if (task.isDone())
            task.removeSource(this);
        // Posting to the view's queue makes the text updates and the dismiss run on the main
        // thread.
        getView().post(new Runnable() {
            @Override
            public void run() {
                textState.setText(task.getStatusString());
                textDescription.setText(task.getDescription());
                if (task.isDone()) {
                    // The run is over, so a later install starts afresh instead of reattaching.
                    installStarted = false;
                    DialogInstallPackagesFragment.task = null;
                    dismiss();
                    // Preferences are written and the listener is called only for a successful
                    // task; a failed run still dismisses, but leaves the sources unmarked.
                    if (task.isSuccessful() && packagesSources != null) {
                        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
                        // Each source string becomes its own preference key set to true, and
                        // popping empties the stack.
                        while (!packagesSources.isEmpty()) {
                            editor.putBoolean(packagesSources.pop(), true);
                        }
                        editor.commit();
                        packagesSources = null;
                        if (onDialogDismiss != null)
                            onDialogDismiss.dismissed();
                    }
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        // The dismiss listener is set only when the hosting activity implements the interface;
        // otherwise completion is not reported.
        if (activity instanceof OnDialogDismiss)
            onDialogDismiss = (OnDialogDismiss) activity;
        super.onAttach(activity);
    }

    /**
     * @param packagesSources used to be set as "installed" in settings in case of succes installation
     */
    public void setPackages(Stack<MainActivity.PackageHolder> packages, Stack<String> packagesSources) {
        // Ignored while an install is running, so a second call cannot replace the archives or
        // sources of that run.
        if (!installStarted) {
            this.packagesStream = packages;
            // Stored statically so the sources survive fragment recreation until the task
            // completes, unlike the instance-held streams.
            DialogInstallPackagesFragment.packagesSources = packagesSources;
        }
    }

    public static interface OnDialogDismiss {
        public void dismissed();
    }

}
