/*
 * Lets the user sort the stored groups they admin, or the pages, into user-made categories, and
 * shows the rows of one category at a time. fetch reads the categories, clamps the picker index
 * into position, and loads the rows on a worker thread. Back on the UI thread it swaps in a new
 * adapter and reports the category title and the selection count to the activity's
 * OnFragmentListener. The categories dialog, the per-category options, the edit dialog and the
 * floating button's "Move to" dialog all write through Accessor and then call fetch again, so the
 * list tracks what is stored. type, set by setType and defaulting to my groups, picks the accessor
 * for every query and update and the noun in the label.
 */
package com.welrilix.blu_user.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.baoyz.widget.PullRefreshLayout;
import com.melnykov.fab.FloatingActionButton;
import com.welrilix.blu.helper.GraphObject;
import com.welrilix.blu.interfaces.OnFragmentListener;
import com.welrilix.blu.notification.Notification;
import com.welrilix.blu_user.R;
import com.welrilix.blu_user.adapter.GraphObjectAdapter;
import com.welrilix.blu_user.database.Accessor;
import com.welrilix.blu_user.helper.Category;

import java.util.ArrayList;
import java.util.List;

/**
 * The categories of the groups I admin (type 1) or of the pages (type 2): add, rename, delete,
 * view, and move the selected rows to a category. Picker index 0 is All, 1 Unclassified and i >= 2
 * categoryList.get(i - 2), as in the pickers.
 */
public class ManageCategoriesFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Values of type; each picks the Accessor table rows come from and is passed to
     * Accessor.Categories so only that kind's categories are listed.
     */
    public static final int TYPE_ME_GROUPS = 1;
    public static final int TYPE_PAGES = 2;

    private int type = TYPE_ME_GROUPS;
    /**
     * Picker index now shown (0 All, 1 Unclassified, i >= 2 a category); onCreateView and an edit
     * reload it, and it survives recreation because the instance is retained.
     */
    private int position = 0;
    private View view;
    private ListView listView;
    private GraphObjectAdapter graphObjectAdapter;
    /**
     * Replaced on the worker thread in fetch and read on the UI thread when the adapter is
     * rebuilt.
     */
    private List<GraphObject> graphObjectList = new ArrayList<>();
    private OnFragmentListener onFragmentListener;

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and so type and position, across configuration changes, so the
        // recreated view reloads the same category.
        setRetainInstance(true);
        // The host activity must implement OnFragmentListener or this cast throws; it receives the
        // title and count labels.
        onFragmentListener = (OnFragmentListener) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_main, container, false);
        // Without this the categories action never reaches onOptionsItemSelected.
        setHasOptionsMenu(true);

        listView = (ListView) view.findViewById(R.id.scroll);
        // A row click toggles that row's selection (onItemClick).
        listView.setOnItemClickListener(this);

        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setImageResource(R.mipmap.ic_action_done);
        // The button opens the "Move to" dialog for the selected rows (onClick).
        fab.setOnClickListener(this);

        ((PullRefreshLayout) view.findViewById(R.id.swipeRefreshLayout)).setEnabled(false);

        // 0 on first creation, otherwise the index shown before the view was rebuilt.
        fetch(position);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_categories) {
            showCategoriesDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private List<Category> getCategories() {
        // Read afresh on each call, so added or renamed categories appear the next time a picker
        // opens.
        return Accessor.Categories.fetchAll(getActivity(), type);
    }

    /**
     * With all true the labels are All, Unclassified, then the names, so index i >= 2 is
     * categoryList.get(i - 2). With all false All is dropped and everything shifts down one: for
     * [Work, Home] the list is Unclassified, Work, Home, and Home at 2 is categoryList.get(1).
     */
    private String[] getTitles(List<Category> categoryList, boolean all) {
        List<String> titles = new ArrayList<>();
        if (all)
            titles.add("All");
        titles.add("Unclassified");
        for (int i = 0; i < categoryList.size(); i++)
            titles.add(categoryList.get(i).getName());
        return titles.toArray(new String[titles.size()]);
    }

    /**
     * Lists the rows of picker index i.
     */
    private void fetch(final int i) {
        // One snapshot is captured, so the worker's lookup and the title lookup agree on the same
        // list.
        final List<Category> categoryList = getCategories();
        // An index past the current list falls back to All: with 3 categories the valid indices
        // are 0 to 4, so fetch(5) shows All.
        position = i < categoryList.size() + 2 ? i : 0;

        // Database reads run off the UI thread; the ListView is touched only inside the
        // runOnUiThread block below.
        new Thread(new Runnable() {
            public void run() {
                // 0 loads every row of the type regardless of category; 1 asks for category id 0
                // (Unclassified); 3 with [Work, Home] asks for Home's id.
                if (position == 0)
                    graphObjectList = type == TYPE_ME_GROUPS ? Accessor.MeGroups.fetchAll(getActivity()) : Accessor.Pages.fetchAll(getActivity());
                else
                    graphObjectList = fetchAll(position == 1 ? 0 : categoryList.get(position - 2).getId());

                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        // The title comes from the same all-included labels, so
                        // getTitles(...)[position] names the rows just loaded.
                        onFragmentListener.onCategoryChange(getTitles(categoryList, true)[position]);
                        // A new adapter is built rather than notified, because graphObjectList now
                        // refers to a different list object.
                        graphObjectAdapter = new GraphObjectAdapter(getActivity(), graphObjectList);
                        listView.setAdapter(graphObjectAdapter);
                        // Must follow the adapter assignment, since updateLabel reads
                        // graphObjectAdapter.
                        updateLabel();
                    }
                });
            }
        }).start();
    }

    /**
     * Rows of one category of the current type; id 0 stands for Unclassified.
     */
    private List<GraphObject> fetchAll(int categoryId) {
        return type == TYPE_ME_GROUPS ? Accessor.MeGroups.fetchAll(getActivity(), categoryId) : Accessor.Pages.fetchAll(getActivity(), categoryId);
    }

    /**
     * Moves the objects to a category (0 is Unclassified); their selection is saved with it.
     */
    private void update(List<GraphObject> graphObjects, int categoryId) {
        // Sets the id on each object in place, then writes them all with one accessor call.
        for (int i = 0; i < graphObjects.size(); i++)
            graphObjects.get(i).setCategoryId(categoryId);

        if (type == TYPE_ME_GROUPS)
            Accessor.MeGroups.update(getActivity(), graphObjects);
        else
            Accessor.Pages.update(getActivity(), graphObjects);
    }

    private void updateLabel() {
        // Reads "selected/total" plus the kind, e.g. 3 of 12 rows selected gives "3/12 my groups";
        // it needs an adapter, so it runs only after the first fetch.
        onFragmentListener.onDataChange(graphObjectAdapter.getSelection().size() + "/" + graphObjectAdapter.getCount() + (type == TYPE_ME_GROUPS ? " my groups" : " pages"));
    }

    private void showCategoriesDialog() {
        // Captured so the index the callback receives maps onto the same list the dialog shows.
        final List<Category> categoryList = getCategories();

        new MaterialDialog.Builder(getActivity())
                .items(getTitles(categoryList, true))
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int i, CharSequence text) {
                        // All and Unclassified have no options and are viewed directly; a category
                        // opens its options, carrying i so View can reload it.
                        if (i < 2)
                            fetch(i);
                        else
                            showCategoryOptionsDialog(categoryList.get(i - 2), i);
                    }
                })
                .negativeText("ADD")
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // ADD sits on the negative button; the new category appears in this picker
                        // only when it is opened again.
                        showAddCategoryDialog();
                    }
                })
                .show();
    }

    private void showCategoryOptionsDialog(final Category category, final int i) {
        new MaterialDialog.Builder(getActivity())
                .title(category.getName())
                .items("Delete", "Edit", "View")
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        switch (which) {
                            // Its rows are reassigned to id 0 first, then the category row is
                            // removed. The view returns to All because later categories' indices
                            // shift down.
                            case 0:
                                // its rows go back to Unclassified
                                update(fetchAll(category.getId()), 0);
                                Accessor.Categories.delete(getActivity(), category);
                                Notification.toast(getActivity(), category.getName() + " deleted!");
                                fetch(0);
                                break;
                            case 1:
                                showEditCategoryDialog(category);
                                break;
                            case 2:
                                // i is the all-included picker index from showCategoriesDialog, so
                                // this shows the category just picked.
                                fetch(i);
                                break;
                        }
                    }
                })
                .show();
    }

    private void showEditCategoryDialog(final Category category) {
        // The input is prefilled with the current name, limited to 32 characters with a red
        // counter, and OK is refused while the input is empty (allowEmptyInput false).
        new MaterialDialog.Builder(getActivity())
                .title("Edit Category")
                .inputMaxLengthRes(32, R.color.red)
                .input("", category.getName(), false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        // Renames the snapshot's Category object and stores it; fetch(position)
                        // refreshes the title if that category is on screen.
                        category.setName(input.toString());
                        Accessor.Categories.update(getActivity(), category);
                        Notification.toast(getActivity(), input.toString() + " edited!");
                        fetch(position);
                    }
                })
                .positiveText("OK")
                .show();
    }

    private void showAddCategoryDialog() {
        new MaterialDialog.Builder(getActivity())
                .title("Add Category")
                .inputMaxLengthRes(32, R.color.red)
                .input("", "", false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        // Stored with id 0 and this fragment's type; no fetch follows, since a new
                        // category holds no rows.
                        Accessor.Categories.add(getActivity(), new Category(0, input.toString(), type));
                        Notification.toast(getActivity(), input.toString() + " added!");
                    }
                })
                .positiveText("OK")
                .show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Here position is the row index, shadowing the field that holds the picker index.
        GraphObject graphObject = (GraphObject) parent.getAdapter().getItem(position);
        // Selection lives on the row object itself, which the adapter's getSelection and update
        // read.
        graphObject.setIsSelected(!graphObject.isSelected());
        // Rebinds the clicked row into its existing view so its look follows the new state without
        // redrawing the list.
        parent.getAdapter().getView(position, view, null);
        updateLabel();
    }

    /**
     * Moves the selected rows to the category picked.
     */
    @Override
    public void onClick(View v) {
        // Captured before the dialog so the rows moved are the ones selected when the button was
        // pressed.
        final List<GraphObject> selection = graphObjectAdapter.getSelection();
        if (selection.size() == 0) {
            Notification.toast(getActivity(), "Select at least one");
            return;
        }

        final List<Category> categoryList = getCategories();

        // Built without All, so index 0 is Unclassified and i >= 1 is categoryList.get(i - 1).
        new MaterialDialog.Builder(getActivity())
                .title("Move to")
                .items(getTitles(categoryList, false))
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int i, CharSequence text) {
                        // Adding one converts to the all-included picker index. With [Work, Home],
                        // picking Home (i = 2) moves the rows to categoryList.get(1) and fetch(3)
                        // shows Home; picking Unclassified (i = 0) shows index 1.
                        update(selection, i == 0 ? 0 : categoryList.get(i - 1).getId());
                        fetch(i + 1);
                    }
                })
                .show();
    }
}
