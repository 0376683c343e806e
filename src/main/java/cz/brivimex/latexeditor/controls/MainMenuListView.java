/*
 * Shows main-menu entries as rows of title, description and icon. MainMenuItem holds each entry's
 * text, image source and click action. MainMenuAdapter either inflates a new row or reuses a
 * recycled one, keeps the row's child views in a ViewHolder stored as the row's tag, and fills
 * them from the item at that position. The list view itself adds nothing beyond the inherited
 * constructors.
 */
package cz.brivimex.latexeditor.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cz.brivimex.latexeditor.R;

import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.ArrayAdapter;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;

public class MainMenuListView extends ListView {

  public MainMenuListView(Context context) {
    super(context);
  }

  public MainMenuListView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public MainMenuListView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public static class MainMenuAdapter extends ArrayAdapter<MainMenuItem> {

    private static final int resource = R.layout.item_main_menu;

    public MainMenuAdapter(Context context, List<MainMenuItem> objects) {
      super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // A recycled row already carries its ViewHolder as its tag, so only a fresh row needs
      // inflating and a lookup of its children.
      View rowView = convertView;
      ViewHolder holder = null;

      if (rowView == null) {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rowView = inflater.inflate(resource, null);

        holder = new ViewHolder();
        holder.title = (TextView) rowView.findViewById(R.id.text_title);
        holder.description = (TextView) rowView.findViewById(R.id.text_description);
        holder.image = (ImageView) rowView.findViewById(R.id.image);
        rowView.setTag(holder);
      }

      // holder is still null exactly when convertView was reused, so the cached children are read
      // back from the row's tag.
      if (holder == null) {
        holder = (ViewHolder) rowView.getTag();
      }

      MainMenuItem item = getItem(position);
      holder.item = item;
      holder.title.setText(item.title);
      holder.description.setText(item.description);
      // A drawable wins over a resource id. With neither (drawable null and id -1) the image is
      // cleared, so a recycled row does not keep showing the previous item's icon.
      if (item.drawable != null) {
        holder.image.setImageDrawable(item.drawable);
      } else {
        if (item.imageResource != -1) {
          holder.image.setImageResource(item.imageResource);
        } else {
          holder.image.setImageDrawable(null);
        }
      }

      return rowView;
    }

    public static class ViewHolder {
      public MainMenuItem item;
      public TextView title;
      public TextView description;
      public ImageView image;
    }
  }

  public static class MainMenuItem {

    String title;
    String description;
    OnClickListener click;
    /**
     * -1 means no resource. The Drawable constructor leaves it at -1, so those items rely on their
     * drawable alone.
     */
    int imageResource = -1;
    Drawable drawable = null;

    public MainMenuItem(String title, String description, int imageResource,
            OnClickListener click) {
      this.title = title;
      this.description = description;
      this.imageResource = imageResource;
      this.click = click;
    }

    public MainMenuItem(String title, String description, Drawable drawable, OnClickListener click) {
      this.title = title;
      this.description = description;
      this.drawable = drawable;
      this.click = click;
    }

    /**
     * Forwards to the listener given at construction, so that listener must not be null.
     */
    public void performClick(View view) {
      click.onClick(view);
    }

    @Override
    public String toString() {
      return title;
    }
  }
}
