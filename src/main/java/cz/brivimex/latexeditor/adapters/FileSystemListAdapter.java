/*
 * Shows the contents of one directory at a time under a fixed root, with each item built by the
 * supplied factory. setValues(DirectoryItem) navigates to a new directory, adds the single shared
 * up row everywhere except the root, and sorts the items by their natural ordering. If listing
 * fails, a toast is shown and the previous listing stays.
 */
package cz.brivimex.latexeditor.adapters;

import android.content.Context;

import cz.brivimex.latexeditor.content.DirectoryItem;
import cz.brivimex.latexeditor.content.FileItem;
import cz.brivimex.latexeditor.content.UpItem;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.holoeverywhere.widget.Toast;

public class FileSystemListAdapter extends RowListAdapter<FileItem> {
    private final Context context;
    private FileItem.FileFactory fileFactory;
    private DirectoryItem root;
    private DirectoryItem currentParent;
    private UpItem rowUp;
    private Boolean inRoot;

    public FileSystemListAdapter(Context context, DirectoryItem root, FileItem.FileFactory fileFactory) {
        this(context, root, root, fileFactory);
    }

    public FileSystemListAdapter(Context context, DirectoryItem root, DirectoryItem currentFolder,
                                 FileItem.FileFactory fileFactory) {
        // Starts with no values, so getCount is 0 until setValues(currentFolder) below fills the
        // list.
        super(context, null);
        this.context = context;
        this.fileFactory = fileFactory;
        // One up row is created here and reused; its parent is reset on each navigation.
        rowUp = fileFactory.getUp();
        this.root = root;
        setValues(currentFolder);

        sort(null);
    }

    public boolean setValues(DirectoryItem newParent) {
        boolean success = false;
        if (newParent.isDirectory()) {
            List<FileItem> newChildren = newParent.getChildren(fileFactory);
            if (newChildren != null) {
                // The root is recognised by identificator, not by reference.
                inRoot = newParent.getIdentificator().equals(root.getIdentificator());
                if (!inRoot && rowUp != null) {
                    newChildren.add(rowUp);
                    rowUp.setParent(newParent);
                }
                currentParent = newParent;
                // Sorting after the up row is added lets its compareTo decide where it appears.
                Collections.sort(newChildren);
                setValues(newChildren);

                success = true;
            } else {
                Toast.makeText(context, "You don't have access to this directory", Toast.LENGTH_SHORT).show();
            }
        }
        return success;
    }

    @Override
    public int getViewTypeCount() {
        // Rows may report getViewType values in the range 0 to 2, as Android adapters require
        // types below this count.
        return 3;
    }

    @Override
    public void sort(Comparator<? super FileItem> comparator) {
        // The comparator is ignored, and the natural ordering of the rows is used.
        if (values != null) {
            Collections.sort(values);
        }
    }

    @Override
    protected void refreshPositions() {
        // Sorting first makes the renumbered positions follow the sorted order.
        sort(null);
        super.refreshPositions();
    }
}
