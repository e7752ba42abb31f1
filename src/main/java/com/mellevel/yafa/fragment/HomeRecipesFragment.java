/*
 * Shows the home list of recipes, with pull-to-refresh and a button for creating a new recipe.
 * onCreateView builds the view tree, adapter, decoration and refresh listener only on its first
 * call and keeps the view in rootView, so later calls return the same view with the same list. The
 * button runs a login check for LoginReason.PostRecipe and starts NewRecipeActivity with request
 * code 874. onActivityResult reloads the adapter when that activity returns RESULT_OK.
 */
package com.mellevel.yafa.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.mellevel.yafa.R;
import com.mellevel.yafa.activity.NewRecipeActivity;
import com.mellevel.yafa.adapter.RecipeAdapter;
import com.mellevel.yafa.enums.LoginReason;
import com.mellevel.yafa.util.UserValidationHelper;
import com.mellevel.yafa.view.GridSpaceDecoration;

public class HomeRecipesFragment extends Fragment {

    private LinearLayout newRecipeButton;
    private RecyclerView recyclerView;
    RecipeAdapter adapter;
    SwipeRefreshLayout refreshLayout;
    /**
     * Holds the inflated view across onCreateView calls. While it is non-null, the adapter, layout
     * manager and item decoration are not set up again, so decorations do not stack on repeated
     * calls.
     */
    private View rootView;


    public HomeRecipesFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Only the first call inflates; the view fields found here stay bound to that first view
        // for the fragment's lifetime.
        if (rootView == null) {
            // Inflate the layout for this fragment
            rootView  = inflater.inflate(R.layout.fragment_home_recipes, container, false);

            newRecipeButton = (LinearLayout) rootView.findViewById(R.id.linear_new_recipe);
            recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_image_sums);
            refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.image_swipe_refresh_layout);
            refreshLayout.setColorSchemeResources(R.color.orange_accent, R.color.white_foreground, R.color.gray_mid);

            adapter = new RecipeAdapter(getActivity());
            recyclerView.setHasFixedSize(true);

            // A single vertical column, unlike the three-column grid on the images tab.
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());

            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setAdapter(adapter);

            // The cast requires a FrameLayout parent. Room is button height plus its vertical
            // margins, e.g. 56px with 8px margins gives 72. Unlike the images tab, the first
            // decoration argument here is 0.
            FrameLayout.LayoutParams newRecipeButtonLayoutParams = (FrameLayout.LayoutParams) newRecipeButton.getLayoutParams();
            int spacing = newRecipeButtonLayoutParams.height + newRecipeButtonLayoutParams.topMargin + newRecipeButtonLayoutParams.bottomMargin;
            int edgePadding = getResources().getDimensionPixelSize(R.dimen.spacing_xx_small);
            recyclerView.addItemDecoration(new GridSpaceDecoration(0, edgePadding, spacing));

            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Hides the spinner immediately; reloadItems then runs without it.
                    refreshLayout.setRefreshing(false);
                    adapter.reloadItems();
                }
            });

        }

        // This sits outside the first-call block, so it runs on every onCreateView call;
        // setOnClickListener replaces the earlier listener on the cached button rather than adding
        // one.
        newRecipeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (UserValidationHelper.isValid(getActivity(), LoginReason.PostRecipe)) {
                    Intent intent = new Intent(getActivity(), NewRecipeActivity.class);
                    // 874 must match the case in onActivityResult for the list to reload when the
                    // new recipe is saved.
                    startActivityForResult(intent, 874);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK for request 874 reloads the list; any other code or result is ignored.
        switch (requestCode) {
            case 874:
                if (resultCode == Activity.RESULT_OK) {
                    adapter.reloadItems();
                }
                break;
        }
    }
}
