// Replaces lah.spectre.multitask.TaskState of the lah TeX task library.
package lah.spectre.multitask;

public enum TaskState {
	PENDING("Waiting"),
	EXECUTING("Running"),
	COMPLETE("Complete"),
	ERROR("Error");

	private final String label;

	TaskState(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return label;
	}
}
