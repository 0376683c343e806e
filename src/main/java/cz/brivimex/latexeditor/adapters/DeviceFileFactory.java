/*
 * Turns java.io.File entries into list items for a file browser, or into null for entries that
 * should not be shown. A directory becomes a plain directory item, unless project detection is on
 * and it holds a file named after itself with an extension some plugin accepts; then it becomes a
 * plugin item for that project. A file whose extension a plugin accepts becomes a plugin item.
 * Anything else yields null, as do dot-names when hiding is on. The plugin collection is iterated
 * without a null check, so setPlugins must come before any plugin lookup.
 */
package cz.brivimex.latexeditor.adapters;

import cz.brivimex.latexeditor.content.FileDirectory;
import cz.brivimex.latexeditor.content.FileFile;
import cz.brivimex.latexeditor.content.FileItem;
import cz.brivimex.latexeditor.content.FilePlugin;
import cz.brivimex.latexeditor.content.FileUp;
import cz.brivimex.latexeditor.library.interfaces.EditorPlugin;

import java.io.File;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceFileFactory implements FileItem.FileFactory<FileFile, FileUp> {
    /**
     * Splits at the last dot, because group 1 is greedy: "thesis.tex" gives "thesis" and "tex",
     * "a.b.tex" gives "a.b" and "tex", and "archive." gives an empty extension. A name with no
     * dot, such as "README", does not match.
     */
    private final Pattern extensionPattern = Pattern.compile("^(.*)\\.([^\\.]*)$");
    private Collection<EditorPlugin> plugins;
    private boolean hideHidden = false;
    private int resourceDir;
    private int resourceUp;
    /**
     * When true, directories are probed for a main document, and files sitting in such a directory
     * are rooted at that directory.
     */
    private boolean lookForProjects;

    public DeviceFileFactory(int resourceDir, int resourceUp, boolean lookForProjects) {
        this.resourceDir = resourceDir;
        this.resourceUp = resourceUp;
        this.lookForProjects = lookForProjects;
    }

    @Override
    public FileFile fileFactory(File file) {
        final String name = file.getName();

        if (hideHidden && name.startsWith(".")) {
            return null;
        } else
            if (file.isDirectory()) {
                if (lookForProjects) {
                    // Looks for a child file whose base name equals the directory's own name.
                    File[] files = file.listFiles();
                    // listFiles returns null for unreadable directories
                    if (files != null) {
                        for (File childFile : files) {
                            if (childFile.isFile()) {
                                String childName = childFile.getName();
                                Matcher matcher = extensionPattern.matcher(childName);
                                // Example: directory "thesis" containing "thesis.tex", with a
                                // plugin listing "tex", yields a plugin item rooted at the
                                // directory with that child as its file and the document flag set.
                                // The first matching child in listing order wins.
                                if (matcher.matches() && matcher.group(1).equals(name)) {
                                    String extension = matcher.group(2);
                                    for (EditorPlugin plugin : plugins) {
                                        for (String ext : plugin.getExtensions()) {
                                            if (ext.equals(extension)) {
                                                return new FilePlugin(file, childFile, true, plugin, resourceDir);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Reached when project detection is off or no child qualifies.
                return new FileDirectory(file, resourceDir);
            } else {
                Matcher matcher = extensionPattern.matcher(name);
                if (matcher.matches()) {
                    String extension = matcher.group(2);
                    for (EditorPlugin plugin : plugins) {
                        for (String ext : plugin.getExtensions()) {
                            if (ext.equals(extension)) {
                                // The file counts as a document when its parent directory has the
                                // same base name, as in thesis/thesis.tex.
                                File parentFile = file.getParentFile();
                                boolean document = parentFile.getName().equals(matcher.group(1));
                                // Unless project mode is on and the file is such a document, the
                                // item is rooted at the file itself; the document flag is still
                                // passed as computed.
                                if (!lookForProjects || !document) {
                                    parentFile = file;
                                }
                                return new FilePlugin(parentFile, file, document, plugin, resourceDir);
                            }
                        }
                    }
                }
            }
        // Reached for hidden names and for files without a plugin-accepted extension.
        return null;
    }

    public void setPlugins(Collection<EditorPlugin> plugins) {
        this.plugins = plugins;
    }

    @Override
    public FileUp getUp() {
        return new FileUp(this, resourceUp);
    }

    public void setHideHidden(boolean hide) {
        hideHidden = hide;
    }
}
