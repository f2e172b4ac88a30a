package uk.co.alrolin.timedtoggles;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Custom adapter for task list entries
 */
public final class TaskListAdapter extends ArrayAdapter<Task>
{
	/**
	 * Context in which we're operating
	 */
	final Context context;

	/**
	 * Task array
	 */
	private final ArrayList<Task> tasks;

	/**
	 * Static identifier list - selected items
	 */
	static ArrayList<Integer> selectedIds = new ArrayList<Integer>();

	/**
	 * Parent activity (main) - kept static as for all intents and purposes we're
	 * operating on the main activity which is only ever instantiated once anyway.
	 * This is also required for updating the menus.
	 */
	private static Activity activity;

	/**
	 * Constructor
	 * @param context Context in which we're operating
	 * @param tasks Array of all tasks
	 * @param sourceActivity Our parent activity, for menu interaction purposes
	 */
	public TaskListAdapter(Context context, ArrayList<Task> tasks, Activity sourceActivity)
	{
		super(context, R.layout.list_tasks, tasks);
		this.context = context;
		this.tasks = tasks;
		// The static field is replaced by each new adapter; updateMenu casts it to MainActivity,
		// so the source must be one.
		TaskListAdapter.activity = sourceActivity;
	}

	/**
	 * Update the options menu to reflect the selected task statuses
	 */
	public static void updateMenu()
	{
		int incompleteCount = 0;
		int pausedCount = 0;
		TaskStore ts = TaskStore.getInstance(AppContext.getAppContext());
		// Ids whose task is no longer in the store are skipped rather than counted.
		for (int id : selectedIds)
		{
			Task t = ts.findTask(id);
			if (t == null)
				continue;
			if (t.isPaused())
				pausedCount += 1;
			else
				incompleteCount += 1;
		}
		// The options menu can be null before it has been created, so visibility is only set once
		// it exists.
		Menu actionMenu = ((MainActivity) activity).getOptionsMenu();
		if (actionMenu != null)
		{
			// Delete shows for any selection; play shows only if a paused task is selected, and
			// pause only if an unpaused one is.
			actionMenu.findItem(R.id.action_delete).setVisible(pausedCount + incompleteCount > 0);
			actionMenu.findItem(R.id.action_play).setVisible(pausedCount > 0);
			actionMenu.findItem(R.id.action_pause).setVisible(incompleteCount > 0);
		}
	}

	/**
	 * Retrieve the selected task IDs
	 * @return List of selected task IDs
	 */
	public static ArrayList<Integer> getSelectedIds()
	{
		return selectedIds;
	}

	// listener for task selection changes
	private CompoundButton.OnCheckedChangeListener checkListener = new TaskSelectListener(this);

	// listener to open tasks by clicking them anywhere in the row
	private View.OnClickListener clickListener = new TaskOpenClickListener(this);

	// ensure the incomplete task toast is only ever shown once:
	private boolean incompleteToastShown = false;

	/**
	 * Generate a view.  Called automatically by Android when it's necessary to create the list entries.
	 * @param position The position in the list
	 * @param convertView View to update (or null)
	 * @param parent Parent this is a part of
	 * @return Updated (or new) view
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A fresh row is inflated on every call and convertView is not reused, so nothing from an
		// earlier row needs clearing.
		View rowView = inflater.inflate(R.layout.list_tasks, parent, false);
		Task toDescribe = tasks.get(position);
		TextView taskId = (TextView) rowView.findViewById(R.id.task_id);
		// The select and open listeners parse this text back into the task id, so it must stay a
		// plain integer.
		taskId.setText(String.valueOf(toDescribe.id));
		TextView taskName = (TextView) rowView.findViewById(R.id.task);
		taskName.setText(TaskLabels.describeTask(taskName.getContext(), toDescribe));
		CheckBox selectOnly = (CheckBox) rowView.findViewById(R.id.checkSelect);
		selectOnly.setOnCheckedChangeListener(checkListener);
		// The check state comes from the static selection; setting it fires checkListener, which
		// won't add an id twice.
		if (selectedIds.contains(toDescribe.id))
			selectOnly.setChecked(true);
		ImageView sign = (ImageView) rowView.findViewById(R.id.image_paused);
		// Only ever made visible here; an unpaused row keeps the visibility the inflated layout
		// gives it.
		if (toDescribe.isPaused())
			sign.setVisibility(View.VISIBLE);
		TextView times = (TextView) rowView.findViewById(R.id.times);
		times.setText(toDescribe.getTimeText());

		toDescribe.applyDayLabels((RelativeLayout) rowView);

		// make it active
		rowView.setClickable(true);
		rowView.setFocusable(true);
		rowView.setOnClickListener(clickListener);

		// The flag lives on this adapter instance, so a new adapter can show the toast again.
		if (!toDescribe.isComplete() && !incompleteToastShown)
		{
			incompleteToastShown = true;
			Toast.makeText(context, R.string.toast_incomplete_task, Toast.LENGTH_LONG).show();
		}

		return rowView;
	}
}
