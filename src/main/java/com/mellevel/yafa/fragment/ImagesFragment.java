/*
 * Shows the images of one recipe in a three-column grid, reading the recipe id from the hosting
 * activity's Intent extras and passing it to ImageAdapter, which decides each position's view
 * type.
 */
package com.mellevel.yafa.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mellevel.yafa.R;
import com.mellevel.yafa.adapter.ImageAdapter;
import com.mellevel.yafa.view.GridSpaceDecoration;

public class ImagesFragment extends Fragment {

    ImageAdapter adapter;
    private RecyclerView recyclerView;
    private int recipeId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_images, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_images);

        // The hosting Intent must carry extras, or getExtras returns null; a missing "recipeId"
        // key yields 0.
        recipeId = getActivity().getIntent().getExtras().getInt("recipeId");

        adapter = new ImageAdapter(getActivity(), recipeId);

        recyclerView.setHasFixedSize(true);
        // The column count of 3 must match the full-row span of 3 returned by the lookup below.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(gridLayoutManager);

        recyclerView.addItemDecoration(new GridSpaceDecoration(16, 16));

        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Image items take one of three spans, so three fit in a row; any other view type
                // takes a whole row.
                switch (adapter.getItemViewType(position)){
                    case ImageAdapter.TYPE_IMAGE:
                        //Image items take 1 space
                        return 1;
                    default:
                        //Other layouts take the full row of 3 spaces
                        return 3;
                }

            }
        });
        recyclerView.setAdapter(adapter);

        return rootView;
    }
}
