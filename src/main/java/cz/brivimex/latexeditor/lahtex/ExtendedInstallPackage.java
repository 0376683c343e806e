/*
 * Adapts a package install task to the app's task interface. start queues it in its group with the
 * inherited task_manager and signals a state change, while syncStart runs it on the calling
 * thread. changeState passes each change on to every registered source. It has no output file or
 * result object and never reports itself as cancelled.
 */
package cz.brivimex.latexeditor.lahtex;

import cz.brivimex.latexeditor.library.interfaces.Task;
import cz.brivimex.latexeditor.library.interfaces.TaskSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lah.tex.manage.InstallPackage;

public class ExtendedInstallPackage extends InstallPackage implements
        TaskChangeState, Task {

    /**
     * Listeners notified in changeState. They are added and removed under the list's own lock.
     */
    private List<TaskSource> sources = new ArrayList<TaskSource>();
    /**
     * Starts as true, and only validate and invalidate change it.
     */
    private boolean invalidated = true;

    public ExtendedInstallPackage(String[] packages) {
        super(packages);
    }

    @Override
    public void start() {
        task_manager.add(this, getGroup());
        task_manager.onStateChanged(this);
    }

    @Override
    public void syncStart() {
        run();
    }

    @Override
    public void validate() {
        invalidated = false;
    }

    @Override
    public void invalidate() {
        invalidated = true;
    }

    @Override
    public boolean isInvalidated() {
        return invalidated;
    }

    @Override
    public void addSource(TaskSource source) {
        synchronized (sources) {
            sources.add(source);
        }
    }

    @Override
    public void removeSource(TaskSource source) {
        synchronized (sources) {
            sources.remove(source);
        }
    }

    @Override
    public void changeState() {
        if (sources != null) {
            synchronized (sources) {
                for (TaskSource source : new ArrayList<TaskSource>(sources)) {
                    // A copy is iterated, so a source may remove itself from inside onStateChange.
                    source.onStateChange(this);
                }
            }
        }
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public File getOutputFile() {
        return null;
    }

    /**
     * The given file is ignored, and getOutputFile keeps returning null.
     */
    @Override
    public void setOutputFile(File outputFile) {

    }

    @Override
    public Object getObject() {
        return null;
    }

    @Override
    public void addDependencyTask(Task task) {
        // The argument must be a lah.tex.Task, or the cast throws ClassCastException.
        addDependency((lah.tex.Task) task);
    }

}
