/*
 * Builds a side menu of five entries and switches the detail pane between the home, recent
 * documents, templates, my documents and device storage screens. Each entry's click listener asks
 * Help.open to show its fragment in item_detail_container. The listener then sends a screen view
 * named after that fragment's class to the application's analytics Tracker. The list's item click
 * handler runs an entry's listener only when a different position is picked. activeMenuPosition is
 * kept in the instance state; it marks the checked row and picks which entry is opened again each
 * time the view is created.
 */
package cz.brivimex.latexeditor.fragments.menu;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import cz.brivimex.latexeditor.EditorApplication;
import cz.brivimex.latexeditor.R;
import cz.brivimex.latexeditor.controls.MainMenuListView;
import cz.brivimex.latexeditor.library.content.Help;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;

public class MainMenuFragment extends Fragment {
    public static final String STATE_MENU_POSITION = "menu_position";
    private MainMenuListView mainMenu;
    private MainMenuListView.MainMenuAdapter mainMenuAdapter;
    /**
     * None of these listeners reads its View argument.
     */
    private View.OnClickListener clickHome = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openHome();
            // The hit goes out after the fragment is shown and carries the canonical name of the
            // fragment class for this entry.
            Tracker tracker = ((EditorApplication) getActivity().getApplication()).getTracker(EditorApplication.TrackerName.APP_TRACKER);
            tracker.setScreenName(HomeFragment.class.getCanonicalName());
            tracker.send(new HitBuilders.AppViewBuilder().build());
        }
    };
    private View.OnClickListener clickRecentDocuments = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openRecentDocuments();
            Tracker tracker = ((EditorApplication) getActivity().getApplication()).getTracker(EditorApplication.TrackerName.APP_TRACKER);
            tracker.setScreenName(RecentDocumentsFragment.class.getCanonicalName());
            tracker.send(new HitBuilders.AppViewBuilder().build());
        }
    };
    private View.OnClickListener clickTemplates = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openTemplates();
            Tracker tracker = ((EditorApplication) getActivity().getApplication()).getTracker(EditorApplication.TrackerName.APP_TRACKER);
            tracker.setScreenName(TemplatesFragment.class.getCanonicalName());
            tracker.send(new HitBuilders.AppViewBuilder().build());
        }
    };
    private View.OnClickListener clickMyDocuments = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openMyDocuments();
            Tracker tracker = ((EditorApplication) getActivity().getApplication()).getTracker(EditorApplication.TrackerName.APP_TRACKER);
            tracker.setScreenName(MyDocumentsFragment.class.getCanonicalName());
            tracker.send(new HitBuilders.AppViewBuilder().build());
        }
    };
    private View.OnClickListener clickDevice = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openStorage();
            Tracker tracker = ((EditorApplication) getActivity().getApplication()).getTracker(EditorApplication.TrackerName.APP_TRACKER);
            tracker.setScreenName(DeviceFragment.class.getCanonicalName());
            tracker.send(new HitBuilders.AppViewBuilder().build());
        }
    };
    /**
     * Index into menuItems in the order they are added in onViewCreated: 0 home, 1 recent
     * documents, 2 templates, 3 my documents, 4 storage. The default 0 means the home screen comes
     * up on a first start.
     */
    private int activeMenuPosition = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_main_menu, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Restored before the list is built, so the checked row and the reopened screen match the
        // ones left, e.g. a saved 3 brings back MyDocumentsFragment.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_MENU_POSITION)) {
            activeMenuPosition = savedInstanceState.getInt(STATE_MENU_POSITION);
        }

        mainMenu = (MainMenuListView) view.findViewById(R.id.list_view_main_menu);

        List<MainMenuListView.MainMenuItem> menuItems = new ArrayList<>();
        Activity activity = getActivity();
        // The order of these adds fixes the positions that activeMenuPosition and the saved state
        // refer to.
        menuItems.add(new MainMenuListView.MainMenuItem(activity.getString(R.string.main_menu_create_name), activity.getString(R.string.main_menu_create_description), R.drawable.ic_action_home, clickHome));
        menuItems.add(new MainMenuListView.MainMenuItem(activity.getString(R.string.main_menu_recent_documents_name), activity.getString(R.string.main_menu_recent_documents_description), R.drawable.ic_action_recent, clickRecentDocuments));
        menuItems.add(new MainMenuListView.MainMenuItem(activity.getString(R.string.main_menu_templates_name), activity.getString(R.string.main_menu_templates_description), R.drawable.ic_action_templates, clickTemplates));
        menuItems.add(new MainMenuListView.MainMenuItem(activity.getString(R.string.main_menu_my_documents_name), activity.getString(R.string.main_menu_my_documents_description), R.drawable.ic_action_my_documents, clickMyDocuments));
        menuItems.add(new MainMenuListView.MainMenuItem(activity.getString(R.string.main_menu_storage_name), activity.getString(R.string.main_menu_storage_description), R.drawable.ic_action_android, clickDevice));

        mainMenuAdapter = new MainMenuListView.MainMenuAdapter(getActivity(), menuItems);
        // Single choice keeps at most one row highlighted, the one set with setItemChecked below.
        mainMenu.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mainMenu.setAdapter(mainMenuAdapter);
        mainMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // Picking the current entry again neither reopens its fragment nor sends another
                // tracker hit.
                if (position == activeMenuPosition) {
                    // do nothing
                } else {
                    // Updated before the listener runs, so a saved state already names the new
                    // screen.
                    activeMenuPosition = position;
                    // The entry is read from the clicked row's tag, cast to
                    // MainMenuAdapter.ViewHolder, rather than looked up in menuItems.
                    MainMenuListView.MainMenuItem item = ((MainMenuListView.MainMenuAdapter.ViewHolder) view.getTag()).item;
                    item.performClick(view);
                }
            }
        });

        mainMenu.setItemChecked(activeMenuPosition, true);

        // Runs the active entry's listener directly, with no view, so the detail pane is filled
        // and a tracker hit is sent each time this view is created, also after a restore. The
        // same-position check in the click handler does not apply here.
        menuItems.get(activeMenuPosition).performClick(null);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved so onViewCreated can reselect and reopen this entry after recreation.
        outState.putInt(STATE_MENU_POSITION, activeMenuPosition);
        super.onSaveInstanceState(outState);
    }

    /**
     * The five open methods differ only in the fragment class passed to Help.open; each passes
     * null and false as the same two arguments.
     */
    private void openHome() {
        Help.open(getFragmentManager(), HomeFragment.class, null, false, R.id.item_detail_container);
    }

    private void openRecentDocuments() {
        Help.open(getFragmentManager(), RecentDocumentsFragment.class, null, false, R.id.item_detail_container);
    }

    private void openTemplates() {
        Help.open(getFragmentManager(), TemplatesFragment.class, null, false, R.id.item_detail_container);
    }

    private void openMyDocuments() {
        Help.open(getFragmentManager(), MyDocumentsFragment.class, null, false, R.id.item_detail_container);
    }

    private void openStorage() {
        Help.open(getFragmentManager(), DeviceFragment.class, null, false, R.id.item_detail_container);
    }
}
