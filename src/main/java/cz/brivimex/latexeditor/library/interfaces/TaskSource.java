package cz.brivimex.latexeditor.library.interfaces;

/**
 * Receives the state changes of the tasks it was added to.
 */
public interface TaskSource<T> {
	public void onStateChange(Task<T> task);
}
