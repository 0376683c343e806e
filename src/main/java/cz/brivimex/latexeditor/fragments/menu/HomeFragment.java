/*
 * Shows a grid with one tile per editor plugin, plus a final tile that opens a store page in a
 * browser. onCreate turns each plugin from the application into an Item holding its name, icon and
 * the plugin. It appends the extra Item with a null plugin and wraps the list in a RowListAdapter
 * handed to ItemsFragment. getAbsListView builds the grid, and its click handler uses the Item's
 * plugin to choose between starting PluginActivity without a file and launching the browser.
 * Item.getView draws each tile.
 */
package cz.brivimex.latexeditor.fragments.menu;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import cz.brivimex.latexeditor.EditorApplication;
import cz.brivimex.latexeditor.R;
import cz.brivimex.latexeditor.activities.PluginActivity;
import cz.brivimex.latexeditor.adapters.RowListAdapter;
import cz.brivimex.latexeditor.content.ItemContent;
import cz.brivimex.latexeditor.library.interfaces.EditorPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.GridView;
import org.holoeverywhere.widget.TextView;

public class HomeFragment extends ItemsFragment {
    ListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        List<Item> homeItems = new ArrayList<>();
        EditorApplication application = (EditorApplication) getActivity().getApplication();
        Collection<EditorPlugin> plugins = application.getPlugins(null, null);
        for (EditorPlugin plugin : plugins) {
            homeItems.add(new Item(plugin.getName(), plugin.getIcon(), plugin));
        }
        // The null plugin marks this as the tile that leaves the app, and it always comes after
        // every plugin tile.
        homeItems.add(new Item(getActivity().getString(R.string.home_more), getActivity().getResources().getDrawable(R.drawable.ic_more), null));

        adapter = new RowListAdapter<>(getActivity(), homeItems);

        setAdapter(adapter);
        super.onCreate(savedInstanceState);
    }

    @Override
    public AbsListView getAbsListView() {
        GridView gridView = new GridView(getActivity());
        gridView.setNumColumns(GridView.AUTO_FIT);
        // 150 dp is converted to pixels by the screen density and truncated, e.g. 150 dp at
        // density 1.5 gives 225 px. AUTO_FIT then fits as many 225 px columns as the width allows,
        // and uniform spacing spreads the leftover space between them.
        gridView.setColumnWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics()));
        gridView.setPadding(0,0,0,0);
        gridView.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);
        gridView.setGravity(Gravity.CENTER);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The ListAdapter returns Object, so the row is cast back to the Item built in
                // onCreate.
                Item item = (Item) adapter.getItem(position);
                // A plugin tile starts its plugin with no file to open; only the extra tile
                // reaches the else branch.
                if (item.getPlugin() != null)
                    PluginActivity.open(getSupportActivity(), item.getPlugin(), (File) null);
                else {
                    // Hands the web address to whatever app handles ACTION_VIEW for it.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer"));
                    startActivity(browserIntent);
                }
            }
        });
        return gridView;
    }

    public static class Item extends ItemContent {
        EditorPlugin plugin;
        String name;
        Drawable icon;

        public Item(String name, Drawable icon, EditorPlugin plugin) {
            this.plugin = plugin;
            this.name = name;
            this.icon = icon;
        }

        public EditorPlugin getPlugin() {
            return plugin;
        }

        @Override
        public View getView(View view, View parent, Context context) {
            ViewHolder mViewHolder;

            // A recycled view already carries its ViewHolder in the tag, so inflation and the
            // findViewById lookups happen only for new views.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.item_item, null);

                mViewHolder = new ViewHolder();
                mViewHolder.title = (TextView) view.findViewById(R.id.text_title);
                mViewHolder.image = (ImageView) view.findViewById(R.id.image);

                view.setTag(mViewHolder);

            } else {
                mViewHolder = (ViewHolder) view.getTag();
            }

            mViewHolder.title.setText(name);
            mViewHolder.image.setImageDrawable(icon);

            return view;
        }

        static public class ViewHolder {
            TextView title;
            ImageView image;
        }
    }
}
