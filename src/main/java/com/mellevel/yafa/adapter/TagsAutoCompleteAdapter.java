/*
 * Offers tag suggestions for an autocomplete field. Each query change clears the suggestions and
 * restarts a one-second timer, and only when the timer fires is the latest query sent to
 * TagRequest. The results replace the adapter's contents, leaving out tags marked as selected, and
 * a failed search shows a toast. The listener from setOnTagSearchResultListener is told when each
 * search ends, and it must be set before the first query.
 */
package com.mellevel.yafa.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.android.volley.Response;
import com.mellevel.yafa.R;
import com.mellevel.yafa.jsonModel.input.RefinedError;
import com.mellevel.yafa.network.ErrorDescriptor;
import com.mellevel.yafa.network.ErrorListenerImpl;
import com.mellevel.yafa.severRequest.TagRequest;
import com.mellevel.yafa.view.CustomFontTextView;

import java.util.ArrayList;
import java.util.List;

public class TagsAutoCompleteAdapter extends ArrayAdapter<String> {
    private final ErrorDescriptor errorDescriptor;
    private final TagRequest tagRequest;
    private final List<String> selectedTags;
    /**
     * Created on the constructing thread, so postDelayed runs searchRunnable on that thread's
     * looper.
     */
    private final Handler handler = new Handler();
    /**
     * Read only when the runnable runs, so the search always uses the newest query.
     */
    private String pendingQuery;
    private OnTagSearchResultListener resultListener;
    private final Runnable searchRunnable=new Runnable() {
        @Override
        public void run() {
            tagRequest.getMostSimilarTags(pendingQuery, new Response.Listener<List<String>>() {
                @Override
                public void onResponse(List<String> response) {
                    resultListener.onSearchComplete();
                    if (response.isEmpty())
                        notifyDataSetInvalidated();
                    else {
                        clear();
                        for (String item : response)
                            if (!selectedTags.contains(item))
                                add(item);
                        notifyDataSetChanged();
                    }
                }
            }, new ErrorListenerImpl.CustomErrorListener() {
                @Override
                public void onError(RefinedError error) {
                    resultListener.onSearchComplete();
                    Toast.makeText(getContext(), errorDescriptor.getNetError(error), Toast.LENGTH_LONG).show();
                }
            });
        }
    };

    public TagsAutoCompleteAdapter(Context context) {
        super(context, 0, new ArrayList<String>());
        errorDescriptor = new ErrorDescriptor(context);
        tagRequest = new TagRequest();
        selectedTags = new ArrayList<>();
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_auto_complete, parent, false);
        CustomFontTextView txtTag = (CustomFontTextView) convertView.findViewById(R.id.txt_auto_complete_item);
        txtTag.setFarsiText(getItem(position));
        return convertView;
    }

    public void updateSimilarTags(String query) {
        clear();
        // Cancels any search still waiting. Example: typing "a", "ab" and "abc" within a second
        // sends only "abc".
        handler.removeCallbacks(searchRunnable);
        pendingQuery=query;
        if (!query.isEmpty())
            handler.postDelayed(searchRunnable, 1000);
        else
            resultListener.onSearchComplete();
    }
    public void selectTag(String tag) {
        // No check for duplicates is made, and the list only filters later results.
        selectedTags.add(tag);
    }

    public void deselectTag(String tag) {
        selectedTags.remove(tag);
    }

    public void setOnTagSearchResultListener(OnTagSearchResultListener searchResultListener) {
        this.resultListener = searchResultListener;
    }

    public interface OnTagSearchResultListener {
        void onSearchComplete();
    }
}
