/*
 * Shows the home grid of recipe images, with pull-to-refresh and a button for posting a new image.
 * onCreateView inflates the layout and wires the grid, its adapter, a spacing decoration and the
 * button. The button runs a login check, opens ImageUploadFragmentDialog, and once a file is
 * received starts RecipeSelectActivity with request code 410. onActivityResult reloads the adapter
 * when that activity returns RESULT_OK, and a swipe reloads it too. The span lookup, the refresh
 * listener and the result handler all read the adapter field that onCreateView assigns.
 */
package com.mellevel.yafa.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mellevel.yafa.R;
import com.mellevel.yafa.activity.RecipeSelectActivity;
import com.mellevel.yafa.adapter.RecipeImageSumAdapter;
import com.mellevel.yafa.enums.LoginReason;
import com.mellevel.yafa.util.UserValidationHelper;
import com.mellevel.yafa.view.GridSpaceDecoration;

import java.io.File;

public class HomeImagesFragment extends Fragment {

    private LinearLayout newImageButton;
    private RecyclerView recyclerView;
    RecipeImageSumAdapter adapter;
    SwipeRefreshLayout refreshLayout;

    /**
     * Android recreates fragments through a public no-argument constructor, so this one has to
     * stay public and empty.
     */
    public HomeImagesFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_home_images, container, false);

        newImageButton = (LinearLayout) view.findViewById(R.id.linear_new_image);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_image_sums);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.image_swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.orange_accent, R.color.white_foreground, R.color.gray_mid);


        newImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing happens unless UserValidationHelper.isValid accepts the user for
                // LoginReason.PostImage.
                if (UserValidationHelper.isValid(getActivity(), LoginReason.PostImage)) {
                    ImageUploadFragmentDialog imageUploadDialog = ImageUploadFragmentDialog.newInstance(new ImageUploadFragmentDialog.OnImageResultListener() {
                        @Override
                        public void onSuccess(File imageFile) {
                            Toast.makeText(getActivity(), getString(R.string.message_successful_image_receive), Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(getActivity(), RecipeSelectActivity.class);
                            // File implements Serializable, so it can go in as an extra under the
                            // key recipeImage.
                            intent.putExtra("recipeImage", imageFile);
                            // Starting from the fragment rather than the activity sends the result
                            // to this fragment's onActivityResult, where 410 must match the case.
                            startActivityForResult(intent, 410);
                        }

                        @Override
                        public void onError() {
                        }
                    });

                    imageUploadDialog.show(getFragmentManager(), "uploadImageDialog");
                }
            }
        });

        adapter = new RecipeImageSumAdapter(getActivity());
        recyclerView.setHasFixedSize(true);

        // The grid has three columns; the span lookup below decides how many of them each item
        // fills.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);

        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Image items fill one span, so three share a row. Any other view type returns 3
                // and takes a whole row by itself.
                switch (adapter.getItemViewType(position)) {
                    case RecipeImageSumAdapter.TYPE_IMAGE:
                        return 1;

                    default:
                        return 3;
                }
            }
        });

        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(adapter);

        // The cast requires the button's parent to be a FrameLayout. The room is height plus the
        // top and bottom margins, e.g. a 56px button with 8px margins gives 72. Height must be a
        // fixed size, because MATCH_PARENT and WRAP_CONTENT are stored as negative constants.
        FrameLayout.LayoutParams newImageButtonLayoutParams = (FrameLayout.LayoutParams) newImageButton.getLayoutParams();
        int spacing = newImageButtonLayoutParams.height + newImageButtonLayoutParams.topMargin + newImageButtonLayoutParams.bottomMargin;
        int edgePadding = getResources().getDimensionPixelSize(R.dimen.spacing_xx_small);
        // The same edge padding is passed as both of the first two arguments, and the button's
        // room as the third.
        recyclerView.addItemDecoration(new GridSpaceDecoration(edgePadding, edgePadding, spacing));

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped at once rather than when the reload finishes, so it never
                // waits on reloadItems.
                refreshLayout.setRefreshing(false);
                adapter.reloadItems();
            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 410 from the upload flow is handled, and only RESULT_OK reloads; a
        // cancelled selection leaves the grid as it was.
        switch (requestCode) {
            case 410:
                if (resultCode == Activity.RESULT_OK) {
                    adapter.reloadItems();
                }
        }
    }
}
