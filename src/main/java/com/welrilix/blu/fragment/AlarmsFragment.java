/*
 * Lists stored schedules and walks the user through creating one as a chain of dialogs, each
 * callback filling the shared alarm field and opening the next: name, date and time, recurrence,
 * action, source, account, then a picker activity inside the account's package. The picker's
 * result comes back through onActivityResult to setTargets, which stores the chosen targets on
 * alarm and saves it. Every save, cancel or update ends in fetch, which reloads alarmList on a
 * background task and rebuilds the adapter. When postId is nonzero, taps toggle selection instead,
 * and the FAB writes one Schedule row per selected alarm linking it to that post.
 */
package com.welrilix.blu.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.baoyz.widget.PullRefreshLayout;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.melnykov.fab.FloatingActionButton;
import com.welrilix.blu.R;
import com.welrilix.blu.adapter.AlarmsAdapter;
import com.welrilix.blu.database.Accessor;
import com.welrilix.blu.helper.Account;
import com.welrilix.blu.helper.GraphObject;
import com.welrilix.blu.helper.Post;
import com.welrilix.blu.interfaces.OnFragmentListener;
import com.welrilix.blu.notification.Notification;
import com.welrilix.blu.scheduler.Alarm;
import com.welrilix.blu.scheduler.Recurrence;
import com.welrilix.blu.scheduler.Schedule;
import com.welrilix.blu_user.constants.Constant;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Lists the schedules (alarms). The FAB creates a schedule: name, date and time, recurrence,
 * action, then the account and its targets through the account part's pickers. With a post id set
 * (the host shows "Select"), the FAB attaches that post to the selected schedules instead. The
 * host activity must implement OnFragmentListener.
 */
public class AlarmsFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    private View view;
    protected ListView listView;
    private TextView tvEmptyList;
    private AlarmsAdapter alarmsAdapter;
    private PullRefreshLayout layout;
    /**
     * Backing list for the adapter, replaced as a whole by each successful fetch; getSelection and
     * the picker's position lookup both read it.
     */
    private List<Alarm> alarmList = new ArrayList<Alarm>();
    private FloatingActionButton fab;
    private OnFragmentListener onFragmentListener;
    /**
     * Value the next select-all press applies to the shown rows; it starts true, so the first
     * press selects.
     */
    private boolean select = true;
    /**
     * True while fetch is loading; it stops a pull-to-refresh from starting a second load and
     * hides the empty-list text meanwhile.
     */
    private boolean isSyncing = false;
    /**
     * Zero means normal mode; any other value switches the FAB icon, item taps, the label and the
     * FAB action to attaching this post.
     */
    private int postId = 0;
    /**
     * Last key passed to search, kept so sort can apply it again.
     */
    private String searchKey = null;

    // the schedule being created or given new targets
    private Alarm alarm;

    /**
     * Accounts offered in the account dialog; one is only used if its package is installed on the
     * device.
     */
    private List<Account> accounts = Account.getDefault();

    public AlarmsFragment() {
    }

    /**
     * Call this before the view is created. A nonzero id turns the list into a selection to which
     * that post is attached.
     */
    public void setPostId(int postId) {
        this.postId = postId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // keeps the post id and the schedule being edited while a picker is open
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // the host of a retained fragment changes on recreation
        onFragmentListener = (OnFragmentListener) getActivity();
        view = inflater.inflate(R.layout.fragment_main, container, false);
        setHasOptionsMenu(true);
        initialise();
        animateFab();
        // Runs on every view creation, so the list is reloaded whenever the view is rebuilt.
        fetch();

        return view;
    }

    public void animateFab() {
        // Any exception from the animation is printed and ignored, so it can't break view creation
        // or resume.
        try {
            YoYo.with(Techniques.BounceIn)
                    .duration(1500)
                    .playOn(fab);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        animateFab();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for the two handled items; other items go to the superclass, whose answer is
        // returned.
        boolean consumed = true;

        switch (item.getItemId()) {
            case R.id.action_sort:
                sort();
                break;
            case R.id.action_select_all:
                toggleSelectAll();
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    private void sort() {
        // Exceptions are swallowed, so a sort before the first load, while the adapter is still
        // null, does nothing.
        try {
            // after a search the adapter sorts its whole list, so the search is applied again
            alarmsAdapter.sort(new Alarm.AlarmComparator());
            alarmsAdapter.getFilter().filter(searchKey);
        } catch (Exception e) {
        }
    }

    private void toggleSelectAll() {
        try {
            // selects every row shown, then clears them on the next press
            for (int i = 0; i < alarmsAdapter.getCount(); i++) {
                alarmsAdapter.getItem(i).setSelect(select);
            }
            // Flipped after the loop, so presses alternate: select, clear, select.
            select = !select;
            alarmsAdapter.notifyDataSetChanged();
            // Refreshes the label, which in post mode counts the selected schedules.
            updateUIStates();
        } catch (Exception e) {
        }
    }

    public void search(String key) {
        try {
            // a null key shows the whole list again
            searchKey = key;
            alarmsAdapter.getFilter().filter(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initialise() {
        listView = (ListView) view.findViewById(R.id.scroll);
        listView.setOnItemClickListener(this);

        tvEmptyList = (TextView) view.findViewById(R.id.tv_empty_list);

        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        // A done icon in post mode, where the FAB attaches the post; an add icon otherwise.
        fab.setImageResource(postId != 0 ? R.mipmap.ic_action_done : R.drawable.ic_content_add);
        fab.setOnClickListener(this);

        layout = (PullRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        layout.setRefreshStyle(PullRefreshLayout.STYLE_MATERIAL);
        layout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pulls are ignored while a load runs, so two fetch tasks never overlap from here.
                if (!isSyncing) {
                    fetch();
                }
            }
        });
    }

    private void setLabel(String label) {
        onFragmentListener.onDataChange(label);
    }

    private void fetch() {
        // Taken on the main thread before the task starts, for use in doInBackground.
        final Context context = getActivity();
        isSyncing = true;
        updateUIStates();

        new AsyncTask() {
            private List<Alarm> alarms;

            @Override
            protected Object doInBackground(Object[] params) {
                alarms = Accessor.Alarms.fetchAll(context);
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // A null result keeps the previous list, so a failed load still shows the last
                // schedules.
                if (alarms != null) {
                    alarmList = alarms;
                }
                isSyncing = false;
                populate();
            }
        }.execute();
    }

    private void populate() {
        // A fresh adapter on every load, so a search filter applied to the old adapter is dropped
        // and searchKey is not applied again here.
        alarmsAdapter = new AlarmsAdapter(getActivity(), alarmList);
        listView.setAdapter(alarmsAdapter);
        updateUIStates();
    }

    private List<Alarm> getSelection() {
        // Reads the selection flags of the objects in alarmList, not the adapter's rows.
        List<Alarm> selection = new ArrayList<Alarm>();
        for (int i = 0; i < alarmList.size(); i++) {
            if (alarmList.get(i).isSelected()) {
                selection.add(alarmList.get(i));
            }
        }
        return selection;
    }

    private void updateUIStates() {
        // Set before the try block so the spinner state is right even if the rest fails.
        layout.setRefreshing(isSyncing);

        try {
            // getActivity() is null once the fragment is detached; the resulting exception lands
            // in the catch, which only stops the spinner.
            fab.setColorNormal(getActivity().getResources().getColor(R.color.accent));

            if (postId != 0) {
                // Example: with three of five schedules tapped in post mode the label reads "3
                // selected"; in normal mode it would read "5 schedules".
                setLabel(getSelection().size() + " selected");
            } else {
                setLabel(alarmList.size() + " schedules");
            }

            // The empty text shows only after a load has finished with no schedules, never while
            // one is running.
            tvEmptyList.setVisibility(alarmList.size() == 0 && !isSyncing ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            layout.setRefreshing(false);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taken from the adapter, so the position matches the filtered rows on screen.
        Alarm item = alarmsAdapter.getItem(position);

        if (postId != 0) {
            // In post mode a tap only toggles selection; the attach itself waits for the FAB.
            item.setSelect(!item.isSelected());
            alarmsAdapter.notifyDataSetChanged();
            updateUIStates();
        } else {
            showAlarmDialog(item);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab:
                if (postId != 0) {
                    attachPost();
                } else {
                    showNameDialog();
                }
                break;
        }
    }

    //cancel or set a schedule, or choose its targets
    private void showAlarmDialog(final Alarm item) {
        // May be null; the dialog then reports 0 targets.
        List<GraphObject> targets = item.getGraphObjectsAsList();
        new MaterialDialog.Builder(getActivity())
                .title(item.getName())
                .content(item.getActionString() + " to " + (targets == null ? 0 : targets.size()) + " targets, "
                        + new Recurrence(item.getRecurrenceOption()).getDisplayString()
                        + (item.isCancelled() ? " (cancelled)" : ""))
                .positiveText(item.isCancelled() ? "SET" : "CANCEL SCHEDULE")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Each button first makes this item the shared alarm, since saveAlarm,
                        // updateAlarm and the pickers all work on that field.
                        alarm = item;
                        if (alarm.isCancelled()) {
                            // A cancelled schedule is armed and stored again by saveAlarm; its
                            // nonzero id skips the insert.
                            saveAlarm();
                        } else {
                            // Otherwise it is cancelled with the activity context and the stored
                            // row is updated, without arming.
                            alarm.cancel(getActivity());
                            updateAlarm();
                        }
                    }
                })
                .negativeText("TARGETS")
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        alarm = item;
                        selectTargets();
                    }
                })
                .show();
    }

    private void showNameDialog() {
        // Input must be 1 to 128 characters; the dialog itself accepts empty input (the third
        // input argument), so the callback checks for blank text.
        new MaterialDialog.Builder(getActivity())
                .title("Schedule name")
                .content("Enter descriptive name for your schedule")
                .inputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
                .inputRangeRes(1, 128, R.color.red)
                .input("Morning marketing", "", true, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        // Names of only whitespace are rejected after trimming, but the untrimmed
                        // text becomes the name.
                        if (input != null && input.toString().trim().length() > 0) {
                            Calendar calendar = Calendar.getInstance();
                            // Id 0 marks the schedule as not yet stored. The date and time start
                            // at now, with Calendar's zero-based month, the same form
                            // DatePicker.getMonth() supplies later; recurrence starts as once,
                            // targets as groups and the action as post, and later dialogs
                            // overwrite these.
                            alarm = new Alarm(0, input.toString(), calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                                    calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                                    Recurrence.OPTION.ONCE_STRING, null, false, null, Alarm.GraphObjectType.TYPE_GROUP, 0, null,
                                    Alarm.Action.ACTION_POST);
                            showDateTimeDialog();
                        } else {
                            Notification.toast(getActivity(), "Enter schedule name");
                        }
                    }
                })
                .positiveText("NEXT")
                .negativeText("CANCEL")
                .show();
    }

    private void showDateTimeDialog() {
        new MaterialDialog.Builder(getActivity())
                .title("Date and time")
                .customView(R.layout.custom_date_time, true)
                .positiveText("NEXT")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Both pickers come from the custom layout; their values replace the
                        // defaults set in the name dialog.
                        DatePicker datePicker = (DatePicker) dialog.getCustomView().findViewById(R.id.dp_date);
                        TimePicker timePicker = (TimePicker) dialog.getCustomView().findViewById(R.id.tp_time);
                        alarm.setYear(datePicker.getYear());
                        alarm.setMonth(datePicker.getMonth());
                        alarm.setDay(datePicker.getDayOfMonth());
                        // getCurrentHour() gives 0 to 23 whatever the display mode.
                        alarm.setHour(timePicker.getCurrentHour());
                        alarm.setMinute(timePicker.getCurrentMinute());
                        showRecurrenceDialog();
                    }
                })
                .negativeText("CANCEL")
                .show();
    }

    private void showRecurrenceDialog() {
        // options and titles are parallel arrays, so the tapped index picks the option string that
        // is stored.
        final String[] options = {Recurrence.OPTION.ONCE_STRING, Recurrence.OPTION.DAILY_STRING, Recurrence.OPTION.WEEKLY_STRING,
                Recurrence.OPTION.MONTHLY_STRING, Recurrence.OPTION.YEARLY_STRING, Recurrence.OPTION.CUSTOM_STRING};
        String[] titles = new String[options.length];
        for (int i = 0; i < options.length; i++) {
            titles[i] = new Recurrence(options[i]).getDisplayString();
        }

        new MaterialDialog.Builder(getActivity())
                .title("Repeat")
                .items(titles)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        alarm.setRecurrenceOption(options[which]);
                        showActionDialog();
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void showActionDialog() {
        // in the order of Alarm.Action
        new MaterialDialog.Builder(getActivity())
                .title("Select action")
                .items(new String[]{"Post", "Comment", "Bump", "Delete"})
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // The tapped index is stored as the action code as it stands, so
                        // reordering these items changes which action is saved.
                        alarm.setAction(which);
                        // Post and comment need groups or pages chosen now; the other actions go
                        // straight to saving.
                        if (which == Alarm.Action.ACTION_POST || which == Alarm.Action.ACTION_COMMENT) {
                            showChooseGraphEndpointDialog();
                        } else {
                            // bump and delete act on the logs of the posts attached later, so the
                            // targets are chosen from the schedule once posts are attached
                            alarm.setGraphObjectType(Alarm.GraphObjectType.TYPE_POST);
                            Notification.toast(getActivity(), "Attach posts to this schedule, then select its targets");
                            saveAlarm();
                        }
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void selectTargets() {
        // Post and comment schedules choose groups or pages again through the source dialog.
        if (alarm.getAction() == Alarm.Action.ACTION_POST || alarm.getAction() == Alarm.Action.ACTION_COMMENT) {
            showChooseGraphEndpointDialog();
        } else {
            final Context context = getActivity();
            new AsyncTask() {
                private List<Post> posts = null;

                @Override
                protected Object doInBackground(Object[] params) {
                    // Finds the Schedule rows linking posts to this alarm, then the posts they
                    // name; posts stays null when there are none.
                    List<Schedule> schedules = Accessor.Schedules.fetchByAlarmId(context, alarm.getId());
                    if (schedules != null && schedules.size() > 0) {
                        posts = Accessor.Posts.fetchBySchedules(context, schedules);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Object o) {
                    super.onPostExecute(o);
                    if (posts == null || posts.size() < 1) {
                        Notification.toast(context, "No posts attached to this schedule");
                    } else {
                        // Index 3 opens the bump picker; any other action here opens the delete
                        // picker at index 4. Each is given the attached posts.
                        showAccountsDialog(alarm.getAction() == Alarm.Action.ACTION_BUMP ? 3 : 4, posts);
                    }
                }
            }.execute();
        }
    }

    //show source selection dialog, as when posting now
    private void showChooseGraphEndpointDialog() {
        new MaterialDialog.Builder(getActivity())
                .title("Select from")
                .items(new String[]{"All Groups", "Groups I admin", "All Pages"})
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // The tapped index, 0, 1 or 2, becomes the picker index, with no posts.
                        showAccountsDialog(which, null);
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void showAccountsDialog(final int selection, final List<Post> posts) {
        // names is parallel to accounts, so the tapped index selects the account.
        String[] names = new String[accounts.size()];
        for (int i = 0; i < accounts.size(); i++) {
            names[i] = accounts.get(i).getUsername();
        }

        new MaterialDialog.Builder(getActivity())
                .title("Select account")
                .items(names)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // The intent names an explicit component in that package, so the package
                        // is checked before starting it.
                        if (isPackageInstalled(accounts.get(which).getPackageName())) {
                            startPicker(accounts.get(which), selection, posts);
                        } else {
                            Notification.toast(getActivity(), "Account not installed");
                        }
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private boolean isPackageInstalled(String packageName) {
        try {
            // Only whether the lookup throws matters; the returned info is unused.
            getActivity().getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    //start the account's picker; it hands back the alarm position with its selection
    private void startPicker(Account account, int selection, List<Post> posts) {
        // pickers and requestCodes are parallel and indexed by selection: 0 to 2 from the source
        // dialog, 3 or 4 from selectTargets.
        String[] pickers = {"GroupsActivity", "MeGroupsActivity", "PagesActivity", "BumpActivity", "DeleteActivity"};
        int[] requestCodes = {Constant.GroupsActivity.SELECT_GROUPS, Constant.MeGroupsActivity.SELECT_ME_GROUPS,
                Constant.PagesActivity.SELECT_PAGES, Constant.BumpActivity.SELECT_POSTS, Constant.DeleteActivity.SELECT_POSTS};

        Intent intent = new Intent();
        // The picker class is named inside the account's package; for example selection 2 opens
        // PagesActivity there with SELECT_PAGES as request code.
        intent.setComponent(new ComponentName(account.getPackageName(), "com.welrilix.blu_user." + pickers[selection]));
        // indexOf returns -1 when alarm isn't in alarmList; setTargets then falls back to the
        // alarm field, which the retained instance keeps.
        intent.putExtra(Constant.AlarmsFragment.ALARM_POSITION, alarmList.indexOf(alarm));
        if (posts != null) {
            // The bump and delete pickers receive the attached posts as one string from
            // Post.getListAsString.
            intent.putExtra(Constant.BumpActivity.POSTS, Post.getListAsString(posts));
        }
        startActivityForResult(intent, requestCodes[selection]);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each branch needs both the request code and that picker's success result code; any other
        // pair, such as a cancelled picker, is ignored.
        if (requestCode == Constant.GroupsActivity.SELECT_GROUPS && resultCode == Constant.GroupsActivity.SELECTED_GROUPS) {
            // Both group pickers store group targets; the pages picker stores page targets, and
            // the bump and delete pickers store post targets.
            setTargets(data, Constant.GroupsActivity.GROUPS, Alarm.GraphObjectType.TYPE_GROUP);
        } else if (requestCode == Constant.MeGroupsActivity.SELECT_ME_GROUPS && resultCode == Constant.MeGroupsActivity.SELECTED_ME_GROUPS) {
            setTargets(data, Constant.MeGroupsActivity.ME_GROUPS, Alarm.GraphObjectType.TYPE_GROUP);
        } else if (requestCode == Constant.PagesActivity.SELECT_PAGES && resultCode == Constant.PagesActivity.SELECTED_PAGES) {
            setTargets(data, Constant.PagesActivity.PAGES, Alarm.GraphObjectType.TYPE_PAGE);
        } else if (requestCode == Constant.BumpActivity.SELECT_POSTS && resultCode == Constant.BumpActivity.SELECTED_POSTS) {
            setTargets(data, Constant.BumpActivity.GRAPH_OBJECTS, Alarm.GraphObjectType.TYPE_POST);
        } else if (requestCode == Constant.DeleteActivity.SELECT_POSTS && resultCode == Constant.DeleteActivity.SELECTED_POSTS) {
            setTargets(data, Constant.DeleteActivity.GRAPH_OBJECTS, Alarm.GraphObjectType.TYPE_POST);
        }
    }

    private void setTargets(Intent data, String key, int graphObjectType) {
        // The position the picker hands back selects the schedule from the current list, provided
        // it lies within range.
        int position = data.getIntExtra(Constant.AlarmsFragment.ALARM_POSITION, -1);
        if (position >= 0 && position < alarmList.size()) {
            alarm = alarmList.get(position);
        }

        List<GraphObject> graphObjects = GraphObject.getListFromString(data.getStringExtra(key));
        // An empty or unreadable selection, or one whose first entry is null, leaves the schedule
        // unchanged.
        if (alarm == null || graphObjects == null || graphObjects.size() < 1 || graphObjects.get(0) == null) {
            Notification.toast(getActivity(), "Select groups or pages");
        } else {
            alarm.setGraphObjectsFromList(graphObjects);
            alarm.setGraphObjectType(graphObjectType);
            // The account comes from the picker's result, not from the account dialog.
            alarm.setAccount(data.getStringExtra(Constant.Account.ACCOUNT));
            saveAlarm();
        }
    }

    //store the schedule and arm it
    private void saveAlarm() {
        final Context context = getActivity();

        new AsyncTask() {
            private boolean saved = false;

            @Override
            protected Object doInBackground(Object[] params) {
                // Id 0 means not yet stored: the row is inserted and the returned id, narrowed to
                // int, is kept.
                if (alarm.getId() == 0) {
                    alarm.setId((int) Accessor.Alarms.add(context, alarm));
                }

                // If the insert gave back 0, nothing is armed and the toast reports failure;
                // otherwise the alarm is armed and its row updated. Example: a new schedule
                // inserted as id 7 is armed, updated, and the toast reads "Saved".
                if (alarm.getId() != 0) {
                    alarm.set(context);
                    Accessor.Alarms.update(context, alarm);
                    saved = true;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                Notification.toast(context, saved ? "Saved" : "Saving failed. Try again");
                // Reloads in both outcomes so the list shows what was stored.
                fetch();
            }
        }.execute();
    }

    private void updateAlarm() {
        final Context context = getActivity();

        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                // Stores the alarm as left by cancel; no arming happens on this path.
                Accessor.Alarms.update(context, alarm);
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                fetch();
            }
        }.execute();
    }

    //attach the post to the selected schedules
    private void attachPost() {
        final List<Alarm> selection = getSelection();
        final Context context = getActivity();

        // Nothing is written when no schedule is selected.
        if (selection.size() < 1) {
            Notification.toast(context, "Select at least one schedule");
        } else {
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    for (int i = 0; i < selection.size(); i++) {
                        int action = selection.get(i).getAction();
                        // Post maps to a post schedule and comment to a comment schedule; every
                        // other action, bump and delete alike, is recorded as a bump schedule.
                        int type = action == Alarm.Action.ACTION_POST ? Schedule.TYPE_POST
                                : action == Alarm.Action.ACTION_COMMENT ? Schedule.TYPE_COMMENT : Schedule.TYPE_BUMP;
                        // Id 0 for a new row, linking the selected alarm's id to postId.
                        Accessor.Schedules.add(context, new Schedule(0, selection.get(i).getId(), postId, type));
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Object o) {
                    super.onPostExecute(o);
                    Notification.toast(context, "Added to " + selection.size() + " schedules");
                    // Closes the host activity once all rows are written.
                    getActivity().finish();
                }
            }.execute();
        }
    }
}
