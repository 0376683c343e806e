/*
 * Shows a two-page pager (an editor page and a typesetter page) whose pages stay in step with
 * action-bar tabs, plus a left sliding menu that lists the sections reported by the editor page.
 * Text is held both in the cached `content` field and in `settable`, the current page's
 * ContentSettable. When the user switches pages, a changed old page causes the other pages to be
 * invalidated, and an invalidated new page is given the old page's text. Plugin insertions use the
 * range in replaceStart and replaceEnd, which openData or insertBlock can preset and
 * replaceLastData consumes. Views, tabs and the menu are rebuilt in onCreateView and torn down in
 * onDestroyView, while the retained fields survive.
 */
package cz.brivimex.latexeditor.fragments;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import cz.brivimex.latexeditor.R;
import cz.brivimex.latexeditor.library.abstracts.AbstractPluginFragment;
import cz.brivimex.latexeditor.library.content.Help;
import cz.brivimex.latexeditor.library.interfaces.ContentSettable;
import cz.brivimex.latexeditor.library.interfaces.EditorPlugin;
import cz.brivimex.latexeditor.library.interfaces.FragmentPlugin;
import cz.brivimex.latexeditor.library.interfaces.PluginBlock;
import cz.brivimex.latexeditor.library.interfaces.SectionsAdapter;
import cz.brivimex.latexeditor.library.interfaces.Task;

import java.util.Locale;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.ViewPager;

/**
 * This fragment hosts the {@link DocumentEditorFragment} and {@link DocumentTypesetterFragment}
 * fragments.
 */
public class DocumentFragment extends AbstractPluginFragment implements ActionBar.TabListener {
	/**
	 * Bundle keys under which onSaveInstanceState stores the current page index and the current
	 * page's text.
	 */
	public static String STATE_PAGER_POSITION = "pager_position";
	public static String STATE_CONTENT = "content";
	
	private ActionBar actionBar;
	private ViewPager viewPager;
	private LaTeXEditorPagerAdapter pageAdapter;
	private SlidingMenu menu;
	private int menuWidth;
	private ListSectionsAdapter listSectionsAdapter;
	
	/**
	 * Set once in onCreate; because the instance is retained, the same pager id is reused each
	 * time the view is rebuilt, and FragmentPagerAdapter names its child fragments after the
	 * container id.
	 */
	private int pagerId;

	/**
	 * Set from page 0 in instantiateItem; it supplies the side-menu rows and receives gotoPosition
	 * when a row is clicked.
	 */
	private SectionsAdapter sectionsAdapter;
	
	private FragmentPlugin.FragmentPluginListener pluginListener;

	/**
	 * Last selected page index; it survives view recreation, so onCreateView uses it to pick the
	 * menu's initial touch mode.
	 */
	private int tabPosition = 0;
	
	/**
	 * Page that currently owns the text; null until the pager has built a page and one of the
	 * lookups below has picked it.
	 */
	private ContentSettable settable;

	/**
	 * Cached text, used while settable is null and to seed a newly chosen page.
	 */
	private String content = "";

	/**
	 * -1 means no range is remembered, so replaceLastData falls back to the current selection.
	 */
	private int replaceStart = -1, replaceEnd = -1;
	
	public DocumentFragment() {
		super();
		setHasOptionsMenu(true);
		// Retaining the instance keeps content, tabPosition and pagerId across activity
		// recreation; only the views are rebuilt.
		setRetainInstance(true);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		pagerId = Help.generateViewId(); 
	}

	@Override
	public void setFragmentPluginListener(FragmentPlugin.FragmentPluginListener pluginListener) {
		 this.pluginListener = pluginListener;
	}
	
	@Override
	public void onAttach(Activity activity) {
		if(activity instanceof FragmentPlugin.FragmentPluginListener) {
			// An activity that implements the listener replaces any listener set earlier through
			// setFragmentPluginListener.
			pluginListener = (FragmentPlugin.FragmentPluginListener) activity;
		}
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		pluginListener = null;
		super.onDetach();
	}

	@Override
	public void onDestroyView() {
		pageAdapter = null;
		viewPager = null;
		

		// onCreateView adds a tab for each page every time it runs, so the old tabs must go or
		// they would pile up.
		actionBar.removeAllTabs();
		actionBar = null;
	
		settable = null;
	
		// attachToActivity in onCreateView wraps the activity content each time, so the menu is
		// detached here to match.
		menu.deattachFromActivity(getActivity());
		menu = null;
		
		super.onDestroyView();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_PAGER_POSITION, viewPager.getCurrentItem());
		if(settable != null) {
			outState.putString(STATE_CONTENT, settable.getContent(false));
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);


		menu = new SlidingMenu(getActivity());
		menu.setMode(SlidingMenu.LEFT);
		// The menu can be dragged open only on the editor page; on the other page swipes are left
		// to the pager.
		if(tabPosition == 0) {
			menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		} else {
			menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		}

		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		// getSize exists from API 13; older devices use the deprecated width and height getters.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
			display.getSize(size);
		} else {
			size.x = display.getWidth();
			size.y = display.getHeight();
		}
		// the side menu takes at most three quarters of the screen width
		int maxWidth = (int) (size.x * 0.75f); 
		// Example: 300dp at density 2 is 600px; on a 720px-wide screen the cap is 540, so the menu
		// ends up 540px wide.
		menuWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getResources().getDisplayMetrics());
		if(menuWidth > maxWidth) menuWidth = maxWidth; 
		menu.setBehindWidth(menuWidth);
		menu.setFadeDegree(0.45f);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setShadowWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()));
		menu.attachToActivity(getActivity(), SlidingMenu.SLIDING_CONTENT);
		menu.setMenu(R.layout.fragment_document_left_menu);
		
		ListView listViewSections = (ListView) menu.findViewById(R.id.list_view_left_menu);
		listSectionsAdapter = new ListSectionsAdapter();
		listViewSections.setAdapter(listSectionsAdapter);
		// A click jumps the editor to the section's start; the placeholder row starts at 0.
		listViewSections.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(sectionsAdapter != null) {
					sectionsAdapter.gotoPosition(listSectionsAdapter.getItem(position).getBeginPosition());
				}
			}
		});

		pageAdapter = new LaTeXEditorPagerAdapter(getActivity(), onContentChangedListener, getChildFragmentManager());
		// Pages restored with a recreated activity build their views before the pager hands them
		// the listener, so they get it here.
		for(android.support.v4.app.Fragment page : getChildFragmentManager().getFragments()) {
			if(page instanceof ContentSettable)
				((ContentSettable) page).setOnContentChangedListener(onContentChangedListener);
		}

		viewPager = new ViewPager(getActivity());
		// FragmentPagerAdapter needs a container id to add and find its child fragments.
		viewPager.setId(pagerId);
		viewPager.setOnPageChangeListener(new android.support.v4.view.ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				tabPosition = position;
				if(tabPosition == 0) {
					menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
				} else {
					menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
				}
				
					// The guard stops tab selection and page selection from calling each other
					// back and forth.
					if(actionBar.getSelectedNavigationIndex() != position){
						actionBar.setSelectedNavigationItem(position);
					}
					// Example: leaving a changed editor for the typesetter invalidates every page
					// except the editor; the typesetter is then invalidated, so it receives the
					// editor's text and becomes settable.
					if(settable != null) {
						ContentSettable newSettable = pageAdapter.getSettable(position);
						if(newSettable != null && newSettable != settable) {
							tabPosition = position;
						
							if(settable.isChanged()) {
									pageAdapter.invalidate(settable);
							}

							if(newSettable.isInvalidated()) {
								content = settable.getContent(true);
								newSettable.setContent(content);
							}
							settable = newSettable;
						}
					} else {
						// No page owned the text yet, so the newly selected one is given the
						// cached content.
						settable = pageAdapter.getSettable(position);
						if(settable != null) {
							settable.setContent(content);
						}
					}
				
			}
		});

		// One tab per pager page, labelled with the upper-cased page title.
		for(int i = 0; i < pageAdapter.getCount(); i++) {
			ActionBar.Tab tab = actionBar.newTab().setText(pageAdapter.getPageTitle(i)).setTabListener(this);
			actionBar.addTab(tab);
		}

		// The adapter is attached only after the pager is posted to the message queue. The inner
		// post waits one more pass so the pager has called instantiateItem and filled the
		// settables map before the current page's settable is looked up. Neither runs once
		// onDestroyView has dropped the pager.
		viewPager.post(new Runnable() {

			@Override
			public void run() {
				if(viewPager == null)
					return;
				viewPager.setAdapter(pageAdapter);
				viewPager.post(new Runnable(){
					@Override
					public void run() {
						if(settable == null && viewPager != null) {
							settable = pageAdapter.getSettable(viewPager.getCurrentItem());
							if(settable != null) {
								settable.setContent(content);
							}
						}
					}
				});
			}
		});

		return viewPager;
	}


	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Skips the jump when the pager is already on this page, for example when onPageSelected
		// has just selected the tab itself.
		if(viewPager != null && tab.getPosition() != viewPager.getCurrentItem()) viewPager.setCurrentItem(tab.getPosition(), true);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}

	/**
	 * Given to every page, so page events reach the plugin host through this fragment.
	 */
	private ContentSettable.OnContentChangedListener onContentChangedListener = new ContentSettable.OnContentChangedListener() {

		@Override
		public Task requestPDF() {
			// Asks the host to create a pdflatex task for this fragment.
			return pluginListener.createTexTask(DocumentFragment.this, "pdflatex");
		}

		@Override
		public void onContentChanged() {
			if(pluginListener != null) pluginListener.onContentChanged(DocumentFragment.this);
		}

		@Override
		public FragmentPlugin.FragmentPluginListener getFragmentPluginListener() {
			return pluginListener;
		}

		@Override
		public AbstractPluginFragment getParentFragment() {
			return DocumentFragment.this;
		}

		@Override
		public ActionMode startActionMode(ActionMode.Callback textSelector) {
			return null;
		}

		@Override
		public void openData(EditorPlugin plugin, String data, int start, int end) {
			// Remembers the range so the plugin's later result, delivered through replaceLastData,
			// overwrites that range.
			replaceStart = start;
			replaceEnd = end;
			if(pluginListener != null) pluginListener.openData(plugin, data);
		}

		@Override
		public void openFile(String path) {
			if(pluginListener != null) pluginListener.openDocument(path);
		}

		@Override
		public void requestInsert() {
			if(pluginListener != null) pluginListener.requestInsert();
		}

	}; 

	
	private DocumentEditorFragment.OnSectionsChangedListener onSectionsChangedListener = new DocumentEditorFragment.OnSectionsChangedListener() {

		@Override
		public void onSectionsChanged() {
			listSectionsAdapter.notifyDataSetChanged();
		}
		
	};
	
	
	@Override
	public String getContent() {
		// The page's text is copied into the cache only when the page reports a change; otherwise
		// the cached copy is returned.
		if(settable != null && settable.isChanged()) {
			content = settable.getContent(false);
		}
		return content;
	}

	@Override
	public void setContent(String content) {
		this.content = content;
		if(settable != null) {
			// Passing null matches no page, so every page is invalidated and reloads when
			// selected; then the current page takes the new text.
			pageAdapter.invalidate(null);
			settable.setContent(content);
		}
	}

	@Override
	public boolean isContentAsLaTeX() {
		return true;
	}

	@Override
	public String getLaTeXContent() {
		return getContent();
	}

	@Override
	public String[] getRequiredPackages() {
		return null;
	}

	@Override
	public String[] getRequiredNewCommands() {
		return null;
	}
	
	@Override
	public void addRequiredPackages(String[] packages) {
		// Forwards to the current page, which must already be set.
		settable.addPackages(packages);
	}

	@Override
	public void addRequiredNewCommands(String[] commands) {
		settable.addNewCommands(commands);
	}
	
	@Override
	public void insertData(String data, FragmentPlugin.InsertType type) {
		String included = null;
		// Example: data "chapter1" with Include gives "\include{chapter1}"; any other type leaves
		// included null, so nothing is inserted.
		switch (type) {
		case Include:
			included = "\\include{" + data + "}";
			break;
		case Input:
			included = "\\input{" + data + "}";
			break;
		case Plain:
			included = data;
			break;

		default:
			break;
		}

		if(included != null) replaceLastData(included);
	}

	@Override
	public void insertDataAtSelection(String data, FragmentPlugin.InsertType type) {
		// The current selection replaces any range preset by openData or insertBlock.
		replaceStart = settable.getStartSelection();
		replaceEnd = settable.getEndSelection();
		insertData(data, type);
	}
	
	@Override
	public void replaceLastData(String data) {
		// Each bound falls back to the selection on its own; both are reset afterwards, so the
		// next call starts from the selection again.
		if(replaceStart == -1) replaceStart = settable.getStartSelection();
		if(replaceEnd == -1) replaceEnd = settable.getEndSelection();
		settable.replaceData(data, replaceStart, replaceEnd);
		replaceStart = -1;
		replaceEnd = -1;
	}

	@Override
	public void insertBlock(PluginBlock block) {
		// Example: cursor at 10 and a begin/end block named itemize. blockStart is
		// "\begin{itemize}\n" (16 chars), both parts are written at 10, and the remembered range
		// becomes 26, just before "\end".
		int start = settable.getStartSelection(); 
		int end = settable.getEndSelection(); 
		
		String blockStart, blockEnd;
		if(block.isBeginEndBlock()) {
			blockStart = "\\begin{" + block.getName() + "}\n";
			blockEnd = "\\end{" + block.getName() + "}";
		} else if(block.isStartEndDifferent()) {
			blockStart = block.getStartElement();
			blockEnd = block.getEndElement();
		} else {
			blockStart = block.getStartEndElement();
			blockEnd = blockStart;
		}
		settable.replaceData(blockStart + blockEnd, start, end);
		// the next insertion goes between the start and end of the block
		replaceEnd = replaceStart = blockStart.length() + start;
	}

	public class LaTeXEditorPagerAdapter extends FragmentPagerAdapter {
		/**
		 * Fixed number of pages; getItem and getPageTitle handle positions 0 and 1.
		 */
		private int count = 2;
		private Context context;
		private FragmentManager fm;
		private ContentSettable.OnContentChangedListener onContentChangedListener;

		/**
		 * Page objects keyed by position, filled as the pager instantiates them; entries for pages
		 * that are not ContentSettable hold null.
		 */
		private SparseArray<ContentSettable> settables = new SparseArray<ContentSettable>();

		public LaTeXEditorPagerAdapter(Context context, ContentSettable.OnContentChangedListener onContentChanged, FragmentManager fm) {
			super(fm);
			this.fm = fm;
			this.context = context;
			this.onContentChangedListener = onContentChanged;
		}

		/**
		 * Invalidates every known page except the one passed in; passing null invalidates all of
		 * them.
		 */
		public void invalidate(ContentSettable settable) {
			for(int i = 0; i < count; i++) {
				ContentSettable s = settables.get(i);
				if(s != null && s != settable) {
					s.invalidate();
				}
			}
		}

		public ContentSettable getSettable(int position) {
			return settables.get(position);
		}


		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Called for both new and restored fragments, so the listener is attached and the map
			// filled either way.
			Object object =  super.instantiateItem(container, position);
			if(object instanceof ContentSettable) {
				ContentSettable settable = (ContentSettable) object;
				settable.setOnContentChangedListener(onContentChangedListener);
				settables.put(position, settable);
			} else {
				settables.put(position, null);
			}
			// Page 0 is cast to the editor class, becomes the sections source and refreshes the
			// side menu when its sections change.
			if(position == 0) {
				DocumentEditorFragment editorFragment = (DocumentEditorFragment) object;
				sectionsAdapter = editorFragment;
				editorFragment.setOnSectionsChangedListener(onSectionsChangedListener);
			}
			return object;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch(position) {
			case 0: 
				fragment = Help.getFragment(fm, context, DocumentEditorFragment.class); 
				break;
			case 1:
				fragment = Help.getFragment(fm, context, DocumentTypesetterFragment.class); 
				break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles are upper-cased using the default locale.
			Locale l = Locale.getDefault();
			String s = null;
			switch(position) {
			case 0:
				s = getString(R.string.title_section_editor).toUpperCase(l);
				break;
			case 1:
				s = getString(R.string.title_section_typesetter).toUpperCase(l);
				break;
			}
			return s;
		}
	}

	public class ListSectionsAdapter extends BaseAdapter {
		
		/**
		 * Written by getCount and read by getItem, so getItem relies on getCount having run first.
		 */
		boolean noelements = false;
		
		@Override
		public int getCount() {
			// An empty document, or no editor page yet, still shows one placeholder row.
			int el = sectionsAdapter == null ? 0 : sectionsAdapter.getSectionCount();
			// an empty document still shows one placeholder row
			if(el == 0) { 
				noelements = true;
				return 1;
			} else {
				noelements = false;
				return el;
			}
		}

		@Override
		public SectionsAdapter.Section getItem(int position) {
			// The placeholder row has level 0 and begins at position 0.
			return noelements && position == 0 ? new SectionsAdapter.Section() {

				@Override
				public int getLevel() {
					return 0;
				}

				@Override
				public String getContent() {
					return "You have no sectioning commands in your document.";
				}

				@Override
				public int getBeginPosition() {
					return 0;
				}

			} : (sectionsAdapter == null ? null :sectionsAdapter.getSectionAt(position));
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			if(convertView == null) {
				v = LayoutInflater.from(getActivity()).inflate(android.R.layout.simple_list_item_1, parent, false);
			} else {
				v = convertView;
			}

			SectionsAdapter.Section section = getItem(position);
			if(section != null) {
				TextView text = (TextView) v;
				// indent by section level
				text.setPadding((int) (menuWidth * ((section.getLevel() + 1) / 20.0)), 0, menuWidth / 20, 0);
				text.setText(section.getContent());
			}
				
			
			
			return v;
		}

		
	}

}
