/*
 * Starts a TeX compile task obtained from the content listener and shows its task list, state,
 * description and a live log, with buttons to start, stop the task or open the resulting PDF. Log
 * callbacks and state changes become messages to one static handler, which reads this fragment's
 * view fields only when each message is delivered. onCreateView binds the handler to the fragment
 * and onDestroyView unbinds it. onResume looks up the views and reattaches the current task, and
 * onPause nulls them so later messages skip them. The fragment also acts as a ContentSettable that
 * holds a content string and an invalidated flag.
 */
package cz.brivimex.latexeditor.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;

import cz.brivimex.latexeditor.EditorApplication;
import cz.brivimex.latexeditor.R;
import cz.brivimex.latexeditor.adapters.TaskGroupAdapter;
import cz.brivimex.latexeditor.lahtex.ExtendedCompileDocument;
import cz.brivimex.latexeditor.library.interfaces.ContentSettable;
import cz.brivimex.latexeditor.library.interfaces.Task;
import cz.brivimex.latexeditor.library.interfaces.TaskSource;

import java.io.File;

import lah.tex.TeXMF;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;

public class DocumentTypesetterFragment extends Fragment implements TaskSource, ContentSettable {

	/**
	 * Being static, one handler serves every instance of this fragment, and only the fragment last
	 * passed to setData gets updates. The no-argument Handler constructor ties it to the looper of
	 * the thread on which this class is first initialized.
	 */
	private static MessageHandler MESSAGE_HANDLER = new MessageHandler();

	private ExtendedCompileDocument currentTask;
	private OnContentChangedListener onContentChangedListener;
	/**
	 * Starts true, so isChanged and isInvalidated report true until setContent clears it;
	 * invalidate and replaceData set it again.
	 */
	private boolean invalidated = true;
	private String content;

	/**
	 * Message codes: MESSAGE_UPDATE_TASK_STATES refreshes the task list, state and description;
	 * MESSAGE_UPDATE_LOG appends the line in msg.obj to the log and scrolls; MESSAGE_CLEAR_LOG clears
	 * the log. Views are read when a message is
	 * delivered, so a view nulled by onPause is skipped.
	 */
	static class MessageHandler extends Handler{
		
		/**
		 * Null from onDestroyView until the next onCreateView, and handleMessage drops every
		 * message in that gap.
		 */
		DocumentTypesetterFragment document;

		public void setData(DocumentTypesetterFragment document)
		{
			this.document = document;
		}
		public void handleMessage(Message msg)
		{
			if( document == null )
				return;
			// Fields are copied when the message runs, not when it is sent, so a view nulled by
			// onPause in between is seen as null and skipped.
			TaskGroupAdapter adapterTaskGroup = document.adapterTaskGroup;
			Task currentTask = document.currentTask;
			TextView textLog = document.textLog;
			TextView textState = document.textState;
			TextView textDescription = document.textDescription;
			switch( msg.what )
			{
				case EditorApplication.MESSAGE_UPDATE_TASK_STATES:
					if( adapterTaskGroup != null )
					{
						adapterTaskGroup.notifyDataSetChanged();
						if( currentTask != null )
						{
							if( textState != null )
								textState.setText(currentTask.getStatusString());
							if( textDescription != null )
								textDescription.setText(currentTask.getDescription());
						}
					}
					break;
				case EditorApplication.MESSAGE_UPDATE_LOG:
					if( textLog != null )
					{
						textLog.append("\n"+msg.obj);
						Layout layout = textLog.getLayout();
						if (layout != null){
							// getLineTop(lineCount) is the bottom of the last line, which is the
							// full text height. For example, 30 lines of 20 px give 600; with a
							// 400 px view, delta 200 scrolls so the last line sits at the bottom,
							// and shorter text stays at the top.
							int scrollDelta = layout.getLineTop(textLog.getLineCount())
									- textLog.getHeight();
							if (scrollDelta > 0){
								textLog.scrollTo(0, scrollDelta);
							}
							else{
								textLog.scrollTo(0, 0);
							}
						}
					}
					break;
				case EditorApplication.MESSAGE_CLEAR_LOG:
					if( textLog != null )
						textLog.setText("");
					break;
			}		
		}
	}
	
	private TaskGroupAdapter adapterTaskGroup;
	private ListView listViewTaskGroup;
	private TextView textLog;
	private TextView textState;
	private TextView textDescription;
	
	/**
	 * Passed to the task in startCompile; it only posts messages, so the log view is changed
	 * solely inside the handler.
	 */
	private ExtendedCompileDocument.LogLineAppended logCallback = new ExtendedCompileDocument.LogLineAppended() {
		
		@Override
		public void appended(String line) {
			Message msg = new Message();
			msg.what = EditorApplication.MESSAGE_UPDATE_LOG;
			msg.obj = line;
			MESSAGE_HANDLER.sendMessage(msg);
		}

		@Override
		public void cleared() {
			MESSAGE_HANDLER.sendEmptyMessage(EditorApplication.MESSAGE_CLEAR_LOG);
		}
	};

	/**
	 * Returns without doing anything until onResume has found the list view and a listener has
	 * been set. The task from requestPDF must be an ExtendedCompileDocument, or the cast throws
	 * ClassCastException.
	 */
	public void startCompile()
	{
		if( listViewTaskGroup == null )
			return;
		if( onContentChangedListener == null )
			return;
		currentTask = (ExtendedCompileDocument)(onContentChangedListener.requestPDF());
		
		// The log callback and this source are registered before start(), so the task's first log
		// lines and state changes reach the fragment.
		currentTask.setOnLogLineAppended(logCallback);
		currentTask.addSource(this);
        // Posts an initial refresh; if the task already reports done, this call also unregisters
        // the fragment from it.
        onStateChange(currentTask);
        // log
        textLog = (TextView)getView().findViewById(R.id.textLog);
        // Fills the log with what the task has already produced, and later lines are appended by
        // the handler.
        textLog.setText(currentTask.getLog());
        textLog.setMovementMethod(new ScrollingMovementMethod());
        // adapter
        adapterTaskGroup = new TaskGroupAdapter(this, currentTask);
        listViewTaskGroup.setAdapter(adapterTaskGroup);
        // spustit kompilaci
        currentTask.start();
	}
	
	public void onDestroyView()
	{
		// After this, queued or late messages are ignored instead of touching the destroyed views.
		MESSAGE_HANDLER.setData(null);
		super.onDestroyView();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState)
	{
		// Replaces any fragment previously bound to the shared handler.
		MESSAGE_HANDLER.setData(this);
		setHasOptionsMenu(true);
		final View view = inflater.inflate(R.layout.fragment_document_typesetter, container, false);
        Button start = (Button)view.findViewById(R.id.buttonStart);
        Button stop = (Button)view.findViewById(R.id.buttonStop);
        Button open = (Button)view.findViewById(R.id.buttonOpenPDF);
        final TeXMF texmf = ((EditorApplication)getActivity().getApplication()).getTeXMF();
        start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startCompile();
			}
		});
        stop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // prerusit kompilaci
				if( currentTask != null )
				{
					// Stopping removes the current task from the TeXMF object, and the list is
					// refreshed directly here.
					texmf.remove(currentTask);
					if( adapterTaskGroup != null )
						adapterTaskGroup.notifyDataSetChanged();
				}
			}
		});
        open.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( currentTask != null )
				{
					File output_file = currentTask.getOutputFile();
					// Opens the file only if it exists and its name ends in .pdf. The file URI is
					// sent with the PDF MIME type, and any exception, such as having no viewer app
					// (ActivityNotFoundException), is caught so the tap does nothing.
					if( output_file != null && output_file.exists() && output_file.getName().endsWith(".pdf") )
					{
				        try
				        {
				        	getActivity().startActivity(new Intent(Intent.ACTION_VIEW)
				            	.setDataAndType(Uri.fromFile(output_file), "application/pdf"));
				        }
				        catch( Exception e )
				        {	        	
				        }
					}
					
				}
			}
		});
		return view;		
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// With the list view and adapter null, startCompile returns early and handler messages
		// skip the UI until onResume runs.
		textLog = null;
		textState = null;
		textDescription = null;
		listViewTaskGroup = null;
		adapterTaskGroup = null;
	}

	@Override
	public void onResume() {
		super.onResume();

        textLog = (TextView)getView().findViewById(R.id.textLog);
        textState = (TextView)getView().findViewById(R.id.textState);
        textDescription = (TextView)getView().findViewById(R.id.textDescription);
        listViewTaskGroup = (ListView)getView().findViewById(R.id.taskgroups_listview);

        // Posted before the task is reattached; the handler runs it later, after currentTask and
        // the adapter below have been set.
        MESSAGE_HANDLER.sendEmptyMessage(EditorApplication.MESSAGE_UPDATE_TASK_STATES);
        
        if( onContentChangedListener != null )
        {
        	// Without a listener, currentTask keeps its previous value, and the adapter is only
        	// rebuilt when the plugin listener reports a task.
        	currentTask = (ExtendedCompileDocument) onContentChangedListener.getFragmentPluginListener().getCurrentTexTask();
        	
            if (currentTask != null) {
                adapterTaskGroup = new TaskGroupAdapter(this, currentTask);
                listViewTaskGroup.setAdapter(adapterTaskGroup);
            }
        }
	}

	@Override
	public void onStateChange(Task task)
	{
		// A finished task no longer calls back into this fragment, but the final state is still
		// shown by the refresh below.
		if (task.isDone())
			task.removeSource(this);
		MESSAGE_HANDLER.sendEmptyMessage(EditorApplication.MESSAGE_UPDATE_TASK_STATES);	
	}

	@Override
	public void setOnContentChangedListener(OnContentChangedListener listener) {
		onContentChangedListener = listener;
	}

	@Override
	public void setContent(String content) {
		this.content = content;
		invalidated = false;
	}

	@Override
	public String getContent(boolean resetInvalidate) {
		return content;
	}
	
    @Override
    public void addPackages(String[] packages) {
    }

    @Override
    public void addNewCommands(String[] newCommands) {
    }
    
    @Override
    public int getStartSelection() {
        return 0;
    }

    @Override
    public int getEndSelection() {
        return 0;
    }

	@Override
	public boolean isChanged() {
		return invalidated;
	}

	@Override
	public void invalidate() {
		invalidated = true;
	}

	@Override
	public boolean isInvalidated() {
		return invalidated;
	}
	
	@Override
    public void replaceData(String data, int start, int end){
    	// Splices data in place of the range start to end: content "abcdef" with start 2, end 4
    	// and data "XY" becomes "abXYef". It needs non-null content and 0 <= start <= end <=
    	// length, else it throws. The listener must already be set.
    	content = content.substring(0,start) + data + content.substring(end,content.length());
    	invalidate();
    	onContentChangedListener.onContentChanged();
    }
}
