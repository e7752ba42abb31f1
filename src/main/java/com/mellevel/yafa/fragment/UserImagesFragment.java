/*
 * Shows the images of the user whose id comes from the arguments, in a three-column grid.
 * newInstance stores the id, onCreateView reads it back and passes it to UserImagesAdapter, and a
 * span lookup asks that adapter for the view type at each position to decide how many columns the
 * cell takes.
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
import com.mellevel.yafa.adapter.UserImagesAdapter;
import com.mellevel.yafa.view.GridSpaceDecoration;

public class UserImagesFragment extends Fragment {

    private String userId;
    private RecyclerView recyclerView;

    UserImagesAdapter adapter;

    public static UserImagesFragment newInstance(String userId) {

        Bundle bundle = new Bundle();
        final UserImagesFragment userImagesFragment = new UserImagesFragment();

        bundle.putString("userId", userId);
        userImagesFragment.setArguments(bundle);
        return userImagesFragment;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_user_images, container, false);

        // The null default covers a missing key; the adapter then gets a null userId.
        userId = getArguments().getString("userId", null);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_user_images);

        adapter = new UserImagesAdapter(getActivity(), userId);

        final GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);

        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.addItemDecoration(new GridSpaceDecoration(16, 16));
        // Image items take one column, any other view type spans the full row
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // With 3 columns, three items of type 0 fill one row, while an item of any other
                // type returns 3 and takes a whole row to itself.
                switch (adapter.getItemViewType(position)) {
                    case 0:
                        return 1;
                    default:
                        return 3;
                }
            }
        });
        // The span lookup reads the adapter field, which is assigned above, so it is non-null by
        // the time layout asks for span sizes.
        recyclerView.setAdapter(adapter);

        return rootView;

    }

}
