// Replaces lah.tex.TaskGroup of the lah TeX task library: a result task and the tasks run for it.
package lah.tex;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskGroup {
	private static final AtomicInteger next_id = new AtomicInteger();

	private final int id = next_id.incrementAndGet();
	/** Changed by the TeXMF from any thread while the UI reads it. */
	final CopyOnWriteArrayList<Task> tasks = new CopyOnWriteArrayList<Task>();

	public TaskGroup(Task result) {
		tasks.add(result);
	}

	public int getId() {
		return id;
	}

	public List<Task> getSubordinatedTasks() {
		return tasks;
	}
}
