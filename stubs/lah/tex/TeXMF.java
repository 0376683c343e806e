// Replaces lah.tex.TeXMF of the lah TeX task library: the task manager, running tasks on one worker thread.
package lah.tex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import lah.spectre.multitask.TaskState;

public class TeXMF {
	protected final Collection<TaskGroup> task_groups = new ArrayList<TaskGroup>();
	protected final Map<Integer, TaskGroup> task_group_id_map = new HashMap<Integer, TaskGroup>();

	private final IEnvironment environment;
	/** Tasks waiting for the worker; also the lock for running. */
	private final LinkedList<Task> queue = new LinkedList<Task>();
	private Task running;

	public TeXMF(IEnvironment environment) {
		this.environment = environment;
		Task.environment = environment;
		Task.task_manager = this;
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				work();
			}
		}, "TeXMF worker");
		worker.setDaemon(true);
		worker.start();
	}

	/** The base has no package server. */
	public String getDropboxPackageURL(String package_name) throws Exception {
		return null;
	}

	/** Puts the task into the group and queues it, unless it is already waiting or running. */
	public void add(Task task, TaskGroup group) {
		if (group != null) {
			task.setGroup(group);
			group.tasks.addIfAbsent(task);
		}
		synchronized (queue) {
			if (task == running || queue.contains(task))
				return;
			task.state = TaskState.PENDING;
			task.stopped = false;
			queue.add(task);
			queue.notify();
		}
	}

	public void onStateChanged(Task task) {
		environment.onStateChanged(task);
	}

	/** Takes the task out of its group and out of the queue, and stops it if it runs. */
	public void remove(Task task) {
		TaskGroup group = task.getGroup();
		if (group != null)
			group.tasks.remove(task);
		synchronized (queue) {
			queue.remove(task);
		}
		task.stop();
	}

	/** Counts the unfinished tasks of the group, or of all groups for null. */
	public int getUnfinishedTaskCount(TaskGroup group) {
		int count = 0;
		synchronized (task_groups) {
			for (TaskGroup g : group == null ? task_groups : Collections.singleton(group))
				for (Task task : g.tasks)
					if (!task.isDone())
						count++;
		}
		return count;
	}

	/** The TeXMF root is read from the environment at each use, so nothing needs refreshing here. */
	public void notifyEnvironmentChanged() {
	}

	private void work() {
		while (true) {
			Task task;
			synchronized (queue) {
				while (queue.isEmpty()) {
					try {
						queue.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				task = queue.removeFirst();
				running = task;
			}
			try {
				execute(task);
			} catch (RuntimeException e) {
				// A task or a state listener failed; the worker goes on with the next task.
				e.printStackTrace();
			}
			synchronized (queue) {
				running = null;
			}
		}
	}

	/** Runs the unfinished dependencies first; the task fails without running if one of them fails. */
	private void execute(Task task) {
		for (Task dependency : task.dependent_tasks) {
			if (!dependency.isDone()) {
				synchronized (queue) {
					queue.remove(dependency);
					running = dependency;
				}
				execute(dependency);
			}
			if (!dependency.isSuccessful()) {
				task.setState(TaskState.ERROR);
				return;
			}
		}
		synchronized (queue) {
			running = task;
		}
		task.run();
	}
}
