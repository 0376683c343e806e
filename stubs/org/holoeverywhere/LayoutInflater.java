// Stands in for HoloEverywhere's LayoutInflater: plain layout tags become org.holoeverywhere.widget views.
package org.holoeverywhere;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.CheckBox;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.FrameLayout;
import org.holoeverywhere.widget.GridView;
import org.holoeverywhere.widget.ImageButton;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.NumberPicker;
import org.holoeverywhere.widget.TextView;

public class LayoutInflater extends android.view.LayoutInflater {
	// The packages that the platform's own inflater tries for a tag without a dot.
	private static final String[] PREFIXES = { "android.widget.", "android.webkit.", "android.app." };

	protected LayoutInflater(android.view.LayoutInflater original, Context newContext) {
		super(original, newContext);
	}

	/**
	 * The inflater of the context when it is already a holo one (a holo Activity and every
	 * ContextThemeWrapper over it), otherwise a holo copy of it.
	 */
	public static LayoutInflater from(Context context) {
		android.view.LayoutInflater inflater = android.view.LayoutInflater.from(context);
		return inflater instanceof LayoutInflater ? (LayoutInflater) inflater : new LayoutInflater(inflater, context);
	}

	@Override
	public LayoutInflater cloneInContext(Context newContext) {
		return new LayoutInflater(this, newContext);
	}

	/**
	 * A factory set from outside (AppCompat's, a FragmentManager's) gets only the tags that are not
	 * mapped to holo widgets, so AppCompat cannot turn a TextView into an AppCompatTextView.
	 */
	@Override
	public void setFactory2(Factory2 factory) {
		super.setFactory2(new HoloFactory(factory));
	}

	@Override
	public View onCreateView(Context viewContext, View parent, String name, AttributeSet attrs)
			throws ClassNotFoundException {
		View view = createHoloView(name, viewContext, attrs);
		return view != null ? view : super.onCreateView(viewContext, parent, name, attrs);
	}

	@Override
	protected View onCreateView(String name, AttributeSet attrs) throws ClassNotFoundException {
		for (String prefix : PREFIXES) {
			try {
				View view = createView(name, prefix, attrs);
				if (view != null)
					return view;
			} catch (ClassNotFoundException e) {
				// Not in this package, the next one is tried.
			}
		}
		return super.onCreateView(name, attrs);
	}

	private static View createHoloView(String name, Context context, AttributeSet attrs) {
		switch (name) {
		case "TextView":
			return new TextView(context, attrs);
		case "Button":
			return new Button(context, attrs);
		case "EditText":
			return new EditText(context, attrs);
		case "CheckBox":
			return new CheckBox(context, attrs);
		case "ImageButton":
			return new ImageButton(context, attrs);
		case "ListView":
			return new ListView(context, attrs);
		case "GridView":
			return new GridView(context, attrs);
		case "FrameLayout":
			return new FrameLayout(context, attrs);
		case "NumberPicker":
			return new NumberPicker(context, attrs);
		default:
			return null;
		}
	}

	private static class HoloFactory implements Factory2 {
		private final Factory2 factory;

		HoloFactory(Factory2 factory) {
			this.factory = factory;
		}

		@Override
		public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
			View view = createHoloView(name, context, attrs);
			return view != null ? view : factory.onCreateView(parent, name, context, attrs);
		}

		@Override
		public View onCreateView(String name, Context context, AttributeSet attrs) {
			return onCreateView(null, name, context, attrs);
		}
	}
}
