/*
 * Shows a plugin's help pages in a dialog as a swipeable pager, with previous and next buttons, a
 * page indicator and a title that follows the selected page. The plugin comes from setPlugin on
 * first creation. After recreation it is looked up again by the identifier that
 * onSaveInstanceState stored, along with the current page. onCreateView connects the pager to
 * HelpPagerAdapter, which asks the plugin to build each page view. The fragment listens to the
 * pager: scrolling moves the slider, and selecting a page updates the buttons and the title.
 */
package cz.brivimex.latexeditor.fragments.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import cz.brivimex.latexeditor.EditorApplication;
import cz.brivimex.latexeditor.R;
import cz.brivimex.latexeditor.controls.ViewSlider;
import cz.brivimex.latexeditor.library.interfaces.EditorPlugin;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.widget.Button;

public class DialogHelpFragment extends DialogFragment implements ViewPager.OnPageChangeListener {
	public static final String STATE_SELECTED_PAGE = "selected_page";
	public static final String STATE_PLUGIN_ID = "plugin_id";

	Button prev, next;
	ViewSlider viewSlider;
	org.holoeverywhere.widget.ViewPager viewPager;
	EditorPlugin plugin;
	private String title, title_noname;
	
	public void setPlugin (EditorPlugin plugin) {
		this.plugin = plugin;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		title_noname = getActivity().getString(R.string.dialog_help_guide);
		title = title_noname + " - ";

		// The plugin field is not kept across recreation, so it is fetched from the application by
		// its saved identifier; on a fresh dialog setPlugin must already have been called, since
		// the lines below use plugin at once.
		if (savedInstanceState != null) plugin = ((EditorApplication)getActivity().getApplication())
				.getPluginById(savedInstanceState.getString(STATE_PLUGIN_ID));
		
		final View v = inflater.inflate(R.layout.fragment_dialog_help, null);
		
		viewSlider = (ViewSlider)v.findViewById(R.id.slider);
		// The slider gets the same count that the adapter reports, so its indicator positions line
		// up with the pager positions.
		viewSlider.setCount(plugin.getHelpPagesLength());
		
		viewPager = (org.holoeverywhere.widget.ViewPager)v.findViewById(R.id.view_pager);
		viewPager.setAdapter(new HelpPagerAdapter(getActivity(), plugin));
		
		next = (Button) v.findViewById(R.id.button_next);
		prev = (Button) v.findViewById(R.id.button_previous);
		
		viewPager.setOnPageChangeListener(this);
		
		if (savedInstanceState != null) {
			viewPager.setCurrentItem(savedInstanceState.getInt(STATE_SELECTED_PAGE));
		}
		// Applies the button and title state for the starting page directly, so a fresh dialog on
		// page 0 is set up even if no page change event fires.
		onPageSelected(viewPager.getCurrentItem());
		
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The next button is hidden on the last page and prev on the first, so in normal
				// use these steps stay within range.
				viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
				
			}
		});
		
		prev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
				
			}
		});

		v.findViewById(R.id.button_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		return v;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// These are the two values onCreateView reads back on recreation: the page index and the
		// plugin identifier.
		outState.putInt(STATE_SELECTED_PAGE, viewPager.getCurrentItem());
		outState.putString(STATE_PLUGIN_ID, plugin.getIdentifier());
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onPageScrollStateChanged(int pageState) {
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Forwards scroll progress so the slider's indicator moves with the swipe, not only when a
		// page is selected.
		viewSlider.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}
	
	@Override
	public void onPageSelected(int position) {
		// With 3 pages, position 0 hides prev, position 2 hides next, and position 1 shows both;
		// INVISIBLE keeps each button's space so the layout does not shift.
		prev.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
		next.setVisibility(position == plugin.getHelpPagesLength()-1 ? View.INVISIBLE : View.VISIBLE);
		String pageTitle = plugin.getHelpTitle(position);
		// A page without a title falls back to the bare guide title; otherwise the title reads as
		// the guide title, " - ", then the page title.
		if (pageTitle == null) getDialog().setTitle(title_noname);
		else getDialog().setTitle(title + pageTitle);
	}
	
	/**
	 * Builds page views on demand from the plugin and uses the view itself as the page key, which
	 * is why isViewFromObject compares by identity.
	 */
	static class HelpPagerAdapter extends PagerAdapter {
		Context context;
		EditorPlugin plugin;

		public HelpPagerAdapter(Context context, EditorPlugin plugin) {
			this.context = context;
			this.plugin = plugin;
		}

		@Override
		public int getCount() {
			return plugin.getHelpPagesLength();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = plugin.instantiateHelpPage(context, position);
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}

		/**
		 * Overload of destroyItem that receives a View; it removes the page from the pager the
		 * same way the ViewGroup version does.
		 */
		@Override
		public void destroyItem(View collection, int position, Object view) {
			((org.holoeverywhere.widget.ViewPager) collection).removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
	}
	
}
