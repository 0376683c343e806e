/*
 * Checks how DeviceFileFactory turns files into list items, how FileSystemListAdapter orders those
 * items and adds an up row, and how RecentDocumentsDatabase orders and pads what it returns. Every
 * file is created by write under the app's documents folder and holds the same one-line LaTeX
 * preamble. factory builds a DeviceFileFactory with the app's plugins, with or without project
 * lookup. With project lookup, a folder holding a document of the same name shows as a FilePlugin
 * for that document.
 */
package cz.brivimex.latexeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cz.brivimex.latexeditor.adapters.DeviceFileFactory;
import cz.brivimex.latexeditor.adapters.FileSystemListAdapter;
import cz.brivimex.latexeditor.content.FileDirectory;
import cz.brivimex.latexeditor.content.FileFile;
import cz.brivimex.latexeditor.content.FilePlugin;
import cz.brivimex.latexeditor.content.UpItem;
import cz.brivimex.latexeditor.databases.RecentDocumentsDatabase;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules under the browsing sections: which files become which items, their order, and the
 * recent documents store.
 */
@RunWith(RobolectricTestRunner.class)
public class FileItemsTest {
	private final EditorApplication app = (EditorApplication) RuntimeEnvironment.getApplication();
	/**
	 * Every file the tests create goes under this folder.
	 */
	private final File dir = EditorApplication.getDocumentsFiles();

	@Test
	public void deviceFileFactoryItems() throws Exception {
		// Only the projects factory hides hidden files; plain never calls setHideHidden.
		DeviceFileFactory projects = factory(true);
		projects.setHideHidden(true);
		DeviceFileFactory plain = factory(false);

		// A folder named thesis that holds thesis.tex is one document row, named after the folder,
		// whose content is the document's absolute path.
		File thesis = write(new File(dir, "thesis/thesis.tex"));
		FileFile item = projects.fileFactory(thesis.getParentFile());
		assertTrue(item instanceof FilePlugin);
		assertTrue(item.isDocument());
		assertEquals("thesis", item.toString());
		assertEquals(thesis.getAbsolutePath(), item.getContent());
		// Pointed at another document, the row opens that one.
		File paper = write(new File(dir, "paper/paper.tex"));
		((FilePlugin) item).setFile(paper);
		assertEquals(paper.getAbsolutePath(), item.getContent());
		// Without project lookup the same folder is an ordinary directory row.
		assertTrue(plain.fileFactory(thesis.getParentFile()) instanceof FileDirectory);
		// Without project lookup the file stands for itself.
		assertEquals("thesis.tex", plain.fileFactory(thesis).toString());
		// A same-named file with an extension no plugin claims leaves a plain folder.
		File data = write(new File(dir, "data/data.csv"));
		assertTrue(projects.fileFactory(data.getParentFile()) instanceof FileDirectory);

		File hidden = write(new File(dir, ".draft.tex"));
		// The name starts with a dot, so the hiding factory returns no item, while plain still
		// returns one.
		assertNull(projects.fileFactory(hidden));
		assertNull(projects.fileFactory(EditorApplication.getDocumentsTemplateFiles()));
		assertNotNull(plain.fileFactory(hidden));
		// A file with no extension, or one no plugin claims, gets no item in either mode.
		assertNull(projects.fileFactory(write(new File(dir, "Makefile"))));
		assertNull(plain.fileFactory(write(new File(dir, "notes.txt"))));
	}

	@Test
	public void listOrderAndUpRow() throws Exception {
		// Under sub: two .tex files, a project folder and two empty folders, created out of name
		// order.
		File root = new File(dir, "root");
		File sub = new File(root, "sub");
		write(new File(sub, "b.tex"));
		write(new File(sub, "proj/proj.tex"));
		write(new File(sub, "a.tex"));
		new File(sub, "zdir").mkdirs();
		new File(sub, "adir").mkdirs();

		// The adapter is given root and shows sub, so its first row is the up row.
		FileSystemListAdapter adapter = new FileSystemListAdapter(app, new FileDirectory(root, 0),
				new FileDirectory(sub, 0), factory(true));
		assertTrue(adapter.getItem(0) instanceof UpItem);
		List<String> names = new ArrayList<String>();
		for (int i = 1; i < adapter.getCount(); i++)
			names.add(adapter.getItem(i).toString());
		// Plain folders come first by name. Documents follow by name, with the project row proj
		// sorted among them.
		assertEquals(Arrays.asList("adir", "zdir", "a.tex", "b.tex", "proj"), names);

		// A folder that is not there keeps the list; the root has no up row.
		assertFalse(adapter.setValues(new FileDirectory(new File(root, "missing"), 0)));
		assertEquals(6, adapter.getCount());
		// Showing the root gives only its one entry, sub, with no up row.
		assertTrue(adapter.setValues(new FileDirectory(root, 0)));
		assertEquals(1, adapter.getCount());
		assertEquals("sub", adapter.getItem(0).toString());
	}

	@Test
	public void recentDocumentsOrderAndArray() throws Exception {
		RecentDocumentsDatabase db = new RecentDocumentsDatabase(app);
		db.addItem("/x/a.tex");
		// The sleeps keep the three entries' times apart, so their order is well defined.
		Thread.sleep(3);
		db.addItem("/x/b.tex");
		Thread.sleep(3);
		db.addItem("/x/a.tex");

		// Asking for 4 gives an array of length 4. a.tex is first because it was added again last,
		// and it appears once. The two empty places are null.
		RecentDocumentsDatabase.RecentDocument[] recent = db.getRecentDocuments(4);
		assertEquals(4, recent.length);
		assertEquals("/x/a.tex", recent[0].getPath());
		assertEquals("/x/b.tex", recent[1].getPath());
		assertNull(recent[2]);
		assertNull(recent[3]);
		recent = db.getRecentDocuments(1);
		assertEquals(1, recent.length);
		assertEquals("/x/a.tex", recent[0].getPath());
	}

	private DeviceFileFactory factory(boolean projects) {
		// The last argument turns project lookup on or off.
		DeviceFileFactory factory = new DeviceFileFactory(R.layout.item_directory, R.layout.item_levelup, projects);
		factory.setPlugins(app.getPlugins());
		return factory;
	}

	private static File write(File file) throws IOException {
		// write makes the parent folders first, so nested paths such as thesis/thesis.tex work.
		file.getParentFile().mkdirs();
		try (FileWriter writer = new FileWriter(file)) {
			writer.write("\\documentclass{article}\n");
		}
		return file;
	}
}
