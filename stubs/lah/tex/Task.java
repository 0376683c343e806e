// Replaces lah.tex.Task of the lah TeX task library: the base of the tasks that a TeXMF runs.
package lah.tex;

import java.util.ArrayList;
import java.util.List;

import lah.spectre.multitask.TaskState;

public abstract class Task implements Runnable {
	/** Both are set by the TeXMF when it is made. */
	protected static IEnvironment environment;
	protected static TeXMF task_manager;

	protected volatile TaskState state = TaskState.PENDING;
	/** The tasks that must succeed before this one runs. */
	protected final List<Task> dependent_tasks = new ArrayList<Task>();
	/** Set when the task is removed from the manager, cleared when it is queued again. */
	volatile boolean stopped;
	private TaskGroup group;

	public abstract String getDescription();

	public String getStatusString() {
		return state.toString();
	}

	public boolean isDone() {
		return state == TaskState.COMPLETE || state == TaskState.ERROR;
	}

	public boolean isSuccessful() {
		return state == TaskState.COMPLETE;
	}

	public void reset() {
		state = TaskState.PENDING;
	}

	public TaskGroup getGroup() {
		return group;
	}

	public void setGroup(TaskGroup group) {
		this.group = group;
	}

	public void addDependency(Task task) {
		dependent_tasks.add(task);
	}

	/** Sets the state and reports it through the manager. */
	protected void setState(TaskState state) {
		this.state = state;
		if (task_manager != null)
			task_manager.onStateChanged(this);
	}

	/** Asks the task to stop; a task that runs a process ends it. */
	protected void stop() {
		stopped = true;
	}

	protected boolean isStopped() {
		return stopped;
	}
}
