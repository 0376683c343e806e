package cz.brivimex.latexeditor.library.interfaces;

import java.io.File;

/**
 * A background job (compiling, installing packages, rendering a PDF page) whose state changes are
 * reported to its sources. T is the type of the result given by getObject.
 */
public interface Task<T> {
	public void start();

	public void syncStart();

	public void validate();

	public void invalidate();

	public boolean isInvalidated();

	public void addSource(TaskSource<T> source);

	public void removeSource(TaskSource<T> source);

	public boolean isCancelled();

	public boolean isDone();

	public boolean isSuccessful();

	public String getStatusString();

	public String getDescription();

	public File getOutputFile();

	public void setOutputFile(File outputFile);

	public T getObject();

	public void addDependencyTask(Task task);
}
