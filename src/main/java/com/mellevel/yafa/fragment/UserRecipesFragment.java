/*
 * Lists the recipes of the user whose id arrives in the arguments, one per row. newInstance puts
 * the id under "userId", and onCreateView reads it back and gives it to UserRecipesAdapter, shown
 * through a vertical LinearLayoutManager with spacing from GridSpaceDecoration.
 */
package com.mellevel.yafa.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mellevel.yafa.R;
import com.mellevel.yafa.adapter.UserRecipesAdapter;
import com.mellevel.yafa.view.GridSpaceDecoration;

public class UserRecipesFragment extends Fragment {

    private String userId;
    private RecyclerView recyclerView;

    public static UserRecipesFragment newInstance(String userId) {

        Bundle bundle = new Bundle();
        final UserRecipesFragment userRecipesFragment = new UserRecipesFragment();

        bundle.putString("userId", userId);
        userRecipesFragment.setArguments(bundle);
        return userRecipesFragment;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_user_recipes, container, false);

        // No default is given here, unlike UserImagesFragment, but Bundle.getString still returns
        // null for a missing key, so the adapter can receive null.
        userId = getArguments().getString("userId");
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_user_recipes);
        final UserRecipesAdapter adapter = new UserRecipesAdapter(getActivity(), userId);

        // Tells the RecyclerView that adapter content changes don't change its own size, so it can
        // skip a full relayout when items change.
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new GridSpaceDecoration(0, 12));

        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);

        return rootView;

    }

}
