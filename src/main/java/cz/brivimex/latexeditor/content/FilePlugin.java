/*
 * Row for a document handled by an editor plugin. It keeps two paths: contentFile, which
 * getContent returns, and the inherited file, which the row shows. When the document is a folder
 * named after its file's base name, the inherited file is that folder. Clicking opens details with
 * the plugin, and the view shows the plugin's document icon.
 */
package cz.brivimex.latexeditor.content;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import cz.brivimex.latexeditor.R;
import cz.brivimex.latexeditor.library.interfaces.EditorPlugin;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.TextView;

public class FilePlugin extends FileFile {
	private EditorPlugin plugin;
	private File contentFile;
	/**
	 * Group 1 is the name before the first dot and must be non-empty; group 2 is the rest after
	 * that dot, possibly empty.
	 */
	public static final Pattern FILE_PATTERN = Pattern
			.compile("^([^\\.]+)[\\.]?(.*)$");

	private boolean document = false;

	public FilePlugin(File dir, File file, boolean document,
			EditorPlugin plugin, int resource) {
		// Unlike setFile, the constructor takes the row path and the document flag as given rather
		// than deriving them.
		super(dir, resource);
		this.contentFile = file;
		this.plugin = plugin;
		this.document = document;
	}

	public void setFile(File file) {
		this.contentFile = file;
		Matcher matcher = FILE_PATTERN.matcher(file.getName());
		File parent = file.getParentFile();
		// Example: main.tex inside folder main is a document, so the row points at the folder;
		// main.tex inside docs is not. Names starting with a dot never match, and the file must
		// have a parent.
		this.document = matcher.matches() && matcher.group(1).equals(parent.getName());
		if (this.document) {
			super.setFile(file.getParentFile());
		} else {
			super.setFile(file);
		}

	}

	public boolean isDocument() {
		return document;
	}

	public void setDocument(boolean document) {
		this.document = document;
	}

	public int getViewType() {
		return 1;
	}

	/**
	 * False even when the row path is a folder, so the row does not count as a directory.
	 */
	@Override
	public boolean isDirectory() {
		return false;
	}

	public EditorPlugin getPlugin() {
		return plugin;
	}

	/**
	 * The file to open, which may differ from the folder the row shows.
	 */
	public String getContent() {
		return contentFile.getAbsolutePath();
	}

	public void onClick(OpenableDetails openable) {
		openable.openDetails(this, plugin);
	}

	public View getView(View convertView, View parent, Context context) {
		View rowView = convertView;
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(resource, null);
			// configure view holder
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.text = (TextView) rowView.findViewById(R.id.text_title);
			viewHolder.image = (ImageView) rowView.findViewById(R.id.image);
			rowView.setTag(viewHolder);
		}
		// fill data
		ViewHolder holder = (ViewHolder) rowView.getTag();
		if (holder.item != null)
			holder.item.holder = null;
		this.holder = holder;
		holder.item = this;
		holder.text.setText(this.toString());
		holder.image.setImageDrawable(plugin.getDocumentIcon());
		return rowView;
	}
}
