/*
 * Shows the subordinate tasks of the group the given task belongs to, one row each with a
 * description, a status string and a delete button. The group's list is read again in every
 * getCount and getView call, so the adapter keeps no copy. A delete goes through the application's
 * ExtendedTeXMF and then refreshes the list via the activity's UI thread. Each button's tag is set
 * to its row's task every time the row is bound.
 */
package cz.brivimex.latexeditor.adapters;

import android.view.View;
import android.view.ViewGroup;

import cz.brivimex.latexeditor.EditorApplication;
import cz.brivimex.latexeditor.R;
import cz.brivimex.latexeditor.lahtex.ExtendedTeXMF;

import lah.tex.Task;
import lah.tex.TaskGroup;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.ArrayAdapter;
import org.holoeverywhere.widget.ImageButton;
import org.holoeverywhere.widget.TextView;

public class TaskGroupAdapter extends ArrayAdapter<Task> {
    private Fragment fragment;
    private LayoutInflater layoutInflater;
    private ExtendedTeXMF texmf;
    private TaskGroup taskGroup;

    private View.OnClickListener taskActionListener;

    /**
     * Action buttons in item_task. Each gets the shared listener once, when its row is inflated,
     * and the row's task as its tag on every bind.
     */
    private int[] buttonViewids = {
            R.id.delete_button,
    };

    public TaskGroupAdapter(Fragment fragment, Task task) {
        super(fragment.getActivity(), 0);
        this.fragment = fragment;
        texmf = ((EditorApplication) fragment.getActivity().getApplication()).getTeXMF();
        taskGroup = task.getGroup();
        // Only checked when assertions are enabled.
        assert texmf != null;
        layoutInflater = LayoutInflater.from(fragment.getActivity());

        // Wrapped in a Runnable so the refresh can be handed to runOnUiThread.
        final Runnable notify_change = new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        };

        taskActionListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is rewritten in getViewForTask, so a click on a recycled row acts on the
                // task currently shown in it.
                assert (view.getTag() instanceof Task);
                Task task = (Task) view.getTag();
                if (view.getId() == R.id.delete_button) {
                    texmf.remove(task);
                    // Refreshes the list after the removal so the row disappears.
                    fragment.getActivity().runOnUiThread(notify_change);
                }

            }
        };
    }

    @Override
    public int getCount() {
        return taskGroup.getSubordinatedTasks().size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getViewForTask(taskGroup.getSubordinatedTasks().get(position), convertView, parent);
    }

    public View getViewForTask(Task task, View convertView, ViewGroup parent) {
        View taskView = convertView;
        // Inflation and listener wiring happen only for new views; a recycled view keeps its
        // listener.
        if (taskView == null) {
            taskView = layoutInflater.inflate(R.layout.item_task, null);
            ImageButton button;
            for (int i = 0; i < buttonViewids.length; i++) {
                button = (ImageButton) taskView.findViewById(buttonViewids[i]);
                button.setOnClickListener(taskActionListener);
            }
        }

        TextView taskDescTextview = ((TextView) taskView.findViewById(R.id.task_description));
        taskDescTextview.setText(task.getDescription());

        TextView taskStatusTextView = ((TextView) taskView.findViewById(R.id.task_status));
        taskStatusTextView.setText(task.getStatusString());

        ImageButton button;
        for (int i = 0; i < buttonViewids.length; i++) {
            button = (ImageButton) taskView.findViewById(buttonViewids[i]);
            if (button != null) {
                button.setTag(task);
            }
        }


        return taskView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, and these shift whenever a task is removed.
        return false;
    }

    @Override
    public void notifyDataSetChanged() {
        // Called with null before every refresh, including those after a delete; its return value
        // is not used.
        texmf.getUnfinishedTaskCount(null);
        super.notifyDataSetChanged();
    }
}
