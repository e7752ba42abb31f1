/*
 * Shows the home screen's grid of favorite tags, or a sign-in prompt when the session has no
 * bearer token. The choice is made once, in onCreateView. When signed out, the list and pin button
 * are hidden, and the retry button becomes a login button that opens SignInFragmentDialog. When
 * signed in, the pin layout starts AllTagsActivity for a result, and the tags are shown in a
 * two-column grid where tag rows take one column and every other row spans both.
 */
package com.mellevel.yafa.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.mellevel.yafa.R;
import com.mellevel.yafa.activity.AllTagsActivity;
import com.mellevel.yafa.activity.HomeActivity;
import com.mellevel.yafa.adapter.FavoriteTagsAdapter;
import com.mellevel.yafa.enums.LoginReason;
import com.mellevel.yafa.helper.SessionManager;
import com.mellevel.yafa.view.CustomFontButton;
import com.mellevel.yafa.view.CustomFontTextView;
import com.mellevel.yafa.view.GridSpaceDecoration;

/**
 * this fragment showing list of favorite tags on the home activity
 */
public class HomeFavoriteTagsFragment extends Fragment {

    private RecyclerView recyclerView;
    private LinearLayout errorLayout;
    private CustomFontTextView errorText;
    private CustomFontButton retryButton;
    private LinearLayout pinTagsLayout;

    /**
     * Created only in the signed-in branch, so it stays null when there is no bearer token.
     */
    FavoriteTagsAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView=inflater.inflate(R.layout.fragment_home_favorite_tags,container,false);

        errorLayout =(LinearLayout)rootView.findViewById(R.id.linear_error);
        errorText =(CustomFontTextView)rootView.findViewById(R.id.txt_error);
        retryButton= (CustomFontButton)rootView.findViewById(R.id.btn_retry);
        recyclerView=(RecyclerView)rootView.findViewById(R.id.recycler_favorite_tags);
        pinTagsLayout=(LinearLayout)rootView.findViewById(R.id.linear_pin_tags);

        // The token is checked only when the view is created.
        if(SessionManager.getInstance().getBearerToken()==null)
        {
            errorLayout.setVisibility(View.VISIBLE);
            pinTagsLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);

            errorText.setText(getString(R.string.error_not_login_pin_tags));

            retryButton.setText(getString(R.string.label_login));

            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SignInFragmentDialog.newInstance(LoginReason.Default).show(getFragmentManager(), SignInFragmentDialog.SIGN_IN_FRAGMENT_TAG);
                }
            });
        }
        else
        {
            pinTagsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent=new Intent(getActivity(),AllTagsActivity.class);

                    // The activity is started through the host activity, so the result arrives at
                    // the activity's onActivityResult with PIN_TAGS_REQUEST_CODE, not at this
                    // fragment.
                    getActivity().startActivityForResult(intent, HomeActivity.PIN_TAGS_REQUEST_CODE);
                }
            });

            adapter=new FavoriteTagsAdapter(getActivity());
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(adapter);

            FrameLayout.LayoutParams params= (FrameLayout.LayoutParams) pinTagsLayout.getLayoutParams();
            // The pin layout's height plus its vertical margins. For example, 48 + 8 + 8 gives 64
            // px, which is passed to GridSpaceDecoration as its third argument.
            final int calculatedSpace=params.height+params.topMargin+params.bottomMargin;
            final int spacing=getResources().getDimensionPixelSize(R.dimen.spacing_large);
            recyclerView.addItemDecoration(new GridSpaceDecoration(spacing,spacing,calculatedSpace));

            GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {

                    // Any view type other than TYPE_TAG returns 2 and fills the whole row. A tag
                    // returns 1, so two tags share a row.
                    switch (adapter.getItemViewType(position)) {

                        // tag items take one column, other rows span the full width
                        case FavoriteTagsAdapter.TYPE_TAG:
                            return 1;

                        default:
                            return 2;
                    }
                }
            });

            recyclerView.setLayoutManager(gridLayoutManager);
        }

        return rootView;
    }
}
