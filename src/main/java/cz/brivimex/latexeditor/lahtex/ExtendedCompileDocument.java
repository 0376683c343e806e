/*
 * Wraps a TeX compile so the app's task interface can drive it, optionally copies the result to a
 * chosen output file and passes each state change to registered listeners. start queues the task
 * in its group with the inherited task_manager and signals a state change, while syncStart runs it
 * on the calling thread. When the state is COMPLETE and the compile succeeded, changeState copies
 * the compiler's output to outputFile once, shows EXECUTING while copying and switches to ERROR if
 * the copy fails. It then notifies every source. isDone waits for that copy, and reset and
 * setOutputFile clear the copied flag so the next completion copies again.
 */
package cz.brivimex.latexeditor.lahtex;

import cz.brivimex.latexeditor.library.interfaces.Task;
import cz.brivimex.latexeditor.library.interfaces.TaskSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import lah.spectre.multitask.TaskState;
import lah.tex.IEnvironment;
import lah.tex.compile.CompileDocument;
import lah.tex.compile.LogLine;

public class ExtendedCompileDocument extends CompileDocument implements
        TaskChangeState, Task<File> {

    /**
     * Receives each log text as it is appended and a clear signal when the task is reset.
     */
    public static interface LogLineAppended {
        public void appended(String text);
        public void cleared();
    }

    /**
     * The file to copy the compiled result to. When it is null, nothing is copied and
     * getOutputFile returns the compiler's own output.
     */
    private File outputFile;
    private final List<TaskSource> sources = new ArrayList<>();
    private boolean cancelled = false;
    /**
     * Starts as true, and only validate and invalidate change it.
     */
    private boolean invalidated = true;
    /**
     * Records that the copy for the current output file has been attempted.
     */
    private boolean copied = false;
    private LogLineAppended callbackLog;

    public ExtendedCompileDocument(String texEngine, String src) {
        super(texEngine, src);
    }

    /**
     * Exposes the inherited static environment to callers outside the compile classes.
     */
    public static IEnvironment getEnvironment(){
        return environment;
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

    public void cancel(){
        cancelled = true;
    }

    @Override
    public boolean isCancelled(){
        return cancelled;
    }

    public void setOnLogLineAppended(LogLineAppended callbackLog){
        this.callbackLog = callbackLog;
    }

    /**
     * The parent records the text first, then the optional callback gets the same text.
     */
    public void appendLog(String text){
        super.appendLog(text);
        if (callbackLog != null) callbackLog.appended(text);
    }

    @Override
    public void reset()
    {
        super.reset();
        copied = false;
        // The callback is told to clear only after the parent has reset its own state.
        if (callbackLog != null) callbackLog.cleared();
    }

    @Override
    public File getOutputFile(){
        return outputFile != null ? outputFile : super.getOutputFile();
    }

    public void setOutputFile(File outputFile) {
        copied = false;
        this.outputFile = outputFile;
    }

    /**
     * Concatenates the description of every log line from index 0 until getLogLine returns null.
     * No separator is added between lines.
     */
    public String getLog() {
        StringBuilder log = new StringBuilder();
        int index = 0;
        LogLine logLine;
        while ((logLine = getLogLine(index++)) != null) {
            log.append(logLine.getDescription());
        }
        return log.toString();
    }

    @Override
    public void addSource(TaskSource<File> source) {
        // The lock keeps additions from overlapping with changeState's copy of the list.
        synchronized (sources) {
            sources.add(source);
        }
    }

    @Override
    public void removeSource(TaskSource<File> source) {
        synchronized (sources) {
            sources.remove(source);
        }
    }

    @Override
    public boolean isDone() {
        // For example, a finished compile with an output file set but not yet copied is not done.
        // With no output file set, the parent's answer stands.
        return super.isDone() && (outputFile == null || copied);
    }

    @Override
    public void changeState() {
        // After a successful compile the output is copied once, with the state shown as EXECUTING
        // while copying. A failed copy ends the task in ERROR.
        if (state == TaskState.COMPLETE && isSuccessful()) {
            if (outputFile != null && !copied) {
                state = TaskState.EXECUTING;
                File from = super.getOutputFile();
                try {
                    copy(from, outputFile);
                    state = TaskState.COMPLETE;
                } catch (IOException e) {
                    e.printStackTrace();
                    state = TaskState.ERROR;
                }
                // This is set even when the copy failed, so later state changes do not retry it
                // until reset or setOutputFile clears the flag.
                copied = true;
            }
        }
        if (sources != null) {
            synchronized (sources) {
                // A copy is iterated, so a source may remove itself from inside onStateChange.
                for (TaskSource source : new ArrayList<>(sources)) {
                    source.onStateChange(this);
                }
            }
        }
    }

    /**
     * Streams src into dst in 1 KiB chunks and overwrites dst. Both streams are closed even when
     * reading or writing throws, and the exception still reaches the caller.
     */
    public void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = null;
        try {
            out = new FileOutputStream(dst);

            byte[] buf = new byte[1024]; // 1 KiB buffer
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            in.close();
            if (out != null)
                out.close();
        }
    }

    @Override
    public File getObject() {
        // Returns only the explicitly set output file, which is null when none was set, even
        // though getOutputFile would fall back to the compiler's file.
        return outputFile;
    }

    @Override
    public void addDependencyTask(Task task) {
        // The argument must be a lah.tex.Task. Any other Task implementation throws
        // ClassCastException here.
        addDependency((lah.tex.Task) task);
    }
}
