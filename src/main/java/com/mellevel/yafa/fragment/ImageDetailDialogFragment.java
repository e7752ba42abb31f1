/*
 * Shows one recipe image in a full-screen dialog, loaded from the server by image id, with its
 * sender, recipe name, like count and report state. newInstance stores the id in the arguments.
 * onCreateView reads the id, requests the detail through RecipeImageRequest, and when the detail
 * arrives fills in the text, shows the hidden sections and loads both pictures through Volley's
 * ImageLoader. All clicks go to onClick, which opens the sender's profile or the recipe, dismisses
 * the dialog, or toggles the like or report state on the server. Each callback that touches views
 * first checks isAdded and isVisible, so nothing is drawn after the dialog has gone.
 */
package com.mellevel.yafa.fragment;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.mellevel.yafa.R;
import com.mellevel.yafa.activity.OtherUserProfileActivity;
import com.mellevel.yafa.activity.PurchaseActivity;
import com.mellevel.yafa.activity.RecipeActivity;
import com.mellevel.yafa.enums.EntityType;
import com.mellevel.yafa.enums.LoginReason;
import com.mellevel.yafa.jsonModel.input.ImageDetail;
import com.mellevel.yafa.jsonModel.input.RefinedError;
import com.mellevel.yafa.jsonModel.output.Flag;
import com.mellevel.yafa.network.EmptyResponseImpl;
import com.mellevel.yafa.network.ErrorDescriptor;
import com.mellevel.yafa.network.ErrorListenerImpl;
import com.mellevel.yafa.network.VolleySingleton;
import com.mellevel.yafa.severRequest.FlagRequest;
import com.mellevel.yafa.severRequest.RecipeImageRequest;
import com.mellevel.yafa.util.UserValidationHelper;
import com.mellevel.yafa.view.CompatCircleImageView;
import com.mellevel.yafa.view.CustomFontButton;
import com.mellevel.yafa.view.CustomFontTextView;
import com.mellevel.yafa.view.CustomImageView;

import ir.adad.client.Banner;
import ir.adad.client.InterstitialAdListener;

import org.json.JSONObject;

public class ImageDetailDialogFragment extends DialogFragment implements View.OnClickListener{

    /**
     * Null until the detail response arrives. updateLikeState and the report callback change it in
     * place, so the on-screen like and report state follow this object.
     */
    private ImageDetail imageDetail;
    /**
     * Kept as a field because the same request object also sends the like toggle from onClick.
     */
    private RecipeImageRequest imageRequest;
    private ImageLoader imageLoader;

    private CustomImageView recipeImageView;
    private FrameLayout recipeImageFrame;
    private View recipeImageLoading;

    private CompatCircleImageView userPictureView;
    private View userImageLoading;

    private CustomFontButton recipeNameButton;
    private CustomImageView loveButton;
    private CustomFontTextView likesText;
    private CustomFontTextView usernameText;
    private RelativeLayout likesLayout;
    private View mainLoadingView;
    private RelativeLayout senderUserLayout;
    private CustomImageView dismissButton;
    private TextView reportText;
    private Banner adBanner;


    /**
     * Created in onCreateView and used by every error callback to turn a RefinedError into a
     * message.
     */
    private ErrorDescriptor errorDescriptor;
    /**
     * Read from the arguments in onCreateView and reused by the like and report requests, so they
     * act on the same image as the detail request.
     */
    private int imageId;

    /**
     * Only the remove-ads request does anything, and it opens PurchaseActivity; every other ad
     * event is ignored.
     */
    private final InterstitialAdListener adListener = new InterstitialAdListener() {
        @Override
        public void onInterstitialAdDisplayed() {

        }

        @Override
        public void onInterstitialClosed() {

        }

        @Override
        public void onAdLoaded() {

        }

        @Override
        public void onAdFailedToLoad() {

        }

        @Override
        public void onRemoveAdsRequested() {
            Intent intent = new Intent(getActivity(), PurchaseActivity.class);
            startActivity(intent);
        }

        @Override
        public void onMessageReceive(JSONObject jsonObject) {

        }
    };


    /**
     * The id goes in the arguments Bundle under imageId because Android restores a fragment's
     * arguments when it recreates the fragment; onCreateView reads the id back with the same key.
     */
    public static ImageDetailDialogFragment newInstance(int imageId) {
        Bundle args = new Bundle();
        args.putInt("imageId", imageId);
        ImageDetailDialogFragment frag = new ImageDetailDialogFragment();
        frag.setArguments(args);
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Remove the dialog's title bar
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        errorDescriptor = new ErrorDescriptor(getActivity());

        // Defines the xml file for the fragment
        View view = inflater.inflate(R.layout.fragment_dialog_image_detail, container, false);
        senderUserLayout = (RelativeLayout) view.findViewById(R.id.relative_sender_user);
        dismissButton = (CustomImageView) view.findViewById(R.id.img_dismiss_dialog);
        loveButton = (CustomImageView) view.findViewById(R.id.btn_img_love);
        likesText = (CustomFontTextView) view.findViewById(R.id.txt_likes);
        usernameText = (CustomFontTextView) view.findViewById(R.id.txt_username);
        recipeNameButton = (CustomFontButton) view.findViewById(R.id.txt_recipe_name);
        likesLayout = (RelativeLayout)view.findViewById(R.id.relative_likes);
        mainLoadingView = view.findViewById(R.id.view_main_loading);
        recipeImageFrame = (FrameLayout) view.findViewById(R.id.frame_recipe_image);
        recipeImageLoading = view.findViewById(R.id.view_recipe_image_loading);
        recipeImageView = (CustomImageView) view.findViewById(R.id.img_recipe_image);
        userImageLoading = view.findViewById(R.id.view_user_image_loading);
        userPictureView = (CompatCircleImageView) view.findViewById(R.id.img_user_picture);
        reportText = (TextView) view.findViewById(R.id.img_report);
        adBanner = (Banner) view.findViewById(R.id.banner_horizontal_1);

        // One shared loader from VolleySingleton serves both the recipe picture and the sender's
        // picture.
        imageLoader = VolleySingleton.getInstance().getImageLoader();

        imageId = getArguments().getInt("imageId");

        Bundle adBundle = new Bundle();
        adBundle.putString("item_id", String.valueOf(imageId));
        adBundle.putString("content_type", "recipe_image");

        imageRequest = new RecipeImageRequest();
        imageRequest.getRecipeImageDetail(imageId, new Response.Listener<ImageDetail>() {
            @Override
            public void onResponse(ImageDetail response) {
                // The response can arrive after the dialog has been dismissed or hidden. Returning
                // here leaves imageDetail null and the views untouched.
                if (!isAdded() || !isVisible()) {
                    return;
                }
                imageDetail = response;

                // Swaps the main loading view for the content sections, which this code shows only
                // once the detail is known.
                mainLoadingView.setVisibility(View.GONE);
                recipeImageFrame.setVisibility(View.VISIBLE);
                senderUserLayout.setVisibility(View.VISIBLE);
                recipeNameButton.setVisibility(View.VISIBLE);
                likesLayout.setVisibility(View.VISIBLE);

                usernameText.setFarsiText(imageDetail.getUsername());
                likesText.setFarsiText(String.valueOf(imageDetail.getLikes()));
                recipeNameButton.setFarsiText(imageDetail.getRecipeName());

                // Only the liked state changes the button here; when the image is not liked, the
                // button keeps its look from the layout.
                if (imageDetail.isUserLiked())
                {
                    loveButton.setImageResource(R.drawable.ic_heart);
                    loveButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.transparent));
                }

                // The label names the action the next tap will take: cancel when already reported,
                // report otherwise.
                if(imageDetail.isUserReported())
                    reportText.setText(getString(R.string.label_cancel_report));
                else
                    reportText.setText(getString(R.string.label_report));

                // The server supplies a path that is appended to a fixed base address. With no
                // path, the recipe image keeps its loading view.
                if (imageDetail.getImageUrl() != null) {
                    String recipeImageUrl = "http://app.recipes.example/WebApplication" + imageDetail.getImageUrl();

                    imageLoader.get(recipeImageUrl, new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            if (!isAdded() || !isVisible()) {
                                return;
                            }
                            // Volley calls onResponse at once with isImmediate true, and the
                            // bitmap is null when the image is not cached. Returning keeps the
                            // loading view up until the second call delivers the bitmap.
                            if (isImmediate && response.getBitmap() == null) {
                                return;
                            }

                            recipeImageLoading.setVisibility(View.GONE);
                            recipeImageView.setVisibility(View.VISIBLE);
                            recipeImageView.setImageBitmap(response.getBitmap());
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (!isAdded() || !isVisible()) {
                                return;
                            }
                            recipeImageLoading.setVisibility(View.GONE);
                            recipeImageView.setVisibility(View.VISIBLE);

                            // On failure, the warning sign is drawn inside extra padding so that
                            // it sits smaller within the image frame.
                            int padding = getResources().getDimensionPixelSize(R.dimen.spacing_xx_large);
                            recipeImageView.setPadding(padding, padding, padding, padding);
                            recipeImageView.setImageResource(R.drawable.warning_sign);
                        }
                    });
                }

                // With a picture path the spinner shows while the image loads; without one, a gray
                // placeholder profile picture is shown straight away.
                if (imageDetail.getUserImageUrl() != null) {
                    userImageLoading.setVisibility(View.VISIBLE);
                    userPictureView.setVisibility(View.GONE);

                    String userImageUrl = "http://app.recipes.example/WebApplication" + imageDetail.getUserImageUrl();
                    imageLoader.get(userImageUrl, new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            if (!isAdded() || !isVisible()) {
                                return;
                            }
                            if (isImmediate && response.getBitmap() == null) {
                                return;
                            }

                            userImageLoading.setVisibility(View.GONE);
                            userPictureView.setVisibility(View.VISIBLE);
                            userPictureView.setImageBitmap(response.getBitmap());
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (!isAdded() || !isVisible()) {
                                return;
                            }
                            userImageLoading.setVisibility(View.GONE);
                            userPictureView.setVisibility(View.VISIBLE);
                            userPictureView.setImageResource(R.drawable.round_warning_sign);
                        }
                    });
                }
                else
                {
                    userImageLoading.setVisibility(View.GONE);
                    userPictureView.setVisibility(View.VISIBLE);
                    userPictureView.setImageResource(R.drawable.gray_profile_user);
                }
            }
        }, new ErrorListenerImpl.CustomErrorListener() {
            // A failed detail request only shows a toast. The main loading view stays up and
            // imageDetail stays null.
            @Override
            public void onError(RefinedError errorDetail) {
                if (!isAdded() || !isVisible()) {
                    return;
                }
                Toast.makeText(getActivity(), errorDescriptor.getNetError(errorDetail), Toast.LENGTH_LONG).show();
            }
        });

        // All six views share onClick, which tells them apart by view id.
        loveButton.setOnClickListener(this);
        userPictureView.setOnClickListener(this);
        usernameText.setOnClickListener(this);
        recipeNameButton.setOnClickListener(this);
        dismissButton.setOnClickListener(this);
        reportText.setOnClickListener(this);
        // Asks for a full-screen window. onResume runs later and replaces the height with
        // WRAP_CONTENT.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);


        adBanner.setAdListener(adListener);

        return view;
    }

    /**
     * Runs after onCreateView, so the window ends up full width and as tall as its content.
     */
    @Override
    public void onResume() {
        // Resize the dialog
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        super.onResume();
    }

    /**
     * Flips the local like state first, then redraws the button, plays a half-second rubber-band
     * animation and shows the new count. It is called once before the like request and again if
     * that request fails, and the second call undoes the first, e.g. 4 likes go to 5 and back to
     * 4.
     */
    private void updateLikeState() {
        imageDetail.toggleLike();
        if (imageDetail.isUserLiked())
        {
            loveButton.setImageResource(R.drawable.ic_heart);
            loveButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.transparent));
        }
        else
        {
            // The unliked look puts a white heart on a circular background, the reverse of the
            // liked look.
            loveButton.setImageResource(R.drawable.ic_heart_white);
            loveButton.setBackgroundResource(R.drawable.love_circle_with_padding);
        }
        YoYo.with(Techniques.RubberBand).duration(500).playOn(loveButton);

        likesText.setFarsiText(String.valueOf(imageDetail.getLikes()));
    }

    /**
     * Every case reads imageDetail except dismiss. Only dismiss and report are on screen before the
     * detail response arrives, and report does nothing until then.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            // The name and the picture both open the sender's profile, and only after the user
            // passes the Follow check.
            case R.id.txt_username:
            case R.id.img_user_picture: {
                if(UserValidationHelper.isValid(getActivity(), LoginReason.Follow)) {
                    Intent intent = new Intent(getActivity(), OtherUserProfileActivity.class);
                    intent.putExtra("userId", imageDetail.getUserId());
                    startActivity(intent);
                }
                break;
            }
            case  R.id.txt_recipe_name: {
                // Opening the recipe needs no login check; the recipe id goes in under the key
                // RecipeId.
                Intent intent = new Intent(getActivity(), RecipeActivity.class);
                intent.putExtra("RecipeId", imageDetail.getRecipeId());
                startActivity(intent);
                break;
            }
            case R.id.img_dismiss_dialog: {
                this.dismiss();
                break;
            }
            case R.id.img_report:
                if (imageDetail == null)
                    break;
                // Both buttons of the confirmation dialog share this listener. Only the positive
                // button sends a request; the negative one just lets the dialog close.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                FlagRequest flagRequest = new FlagRequest();

                                // The flag carries only the image id and EntityType.Image, so
                                // reporting and cancelling send the same request. Only the local
                                // message and label differ.
                                Flag flag = new Flag();
                                flag.setEntityId(imageId);
                                flag.setEntityType(EntityType.Image);
                                flagRequest.ReportObject(flag, new EmptyResponseImpl.OnEmptyResponseListener() {
                                    @Override
                                    public void onEmptyResponse() {
                                        // The label and toast are chosen from the state before
                                        // toggleReport, so this check must stay before the toggle.
                                        if (!isAdded() || !isVisible()) {
                                            return;
                                        }
                                        if(imageDetail.isUserReported()) {
                                            Toast.makeText(getActivity(), getString(R.string.message_successful_cancel_report), Toast.LENGTH_LONG).show();
                                            reportText.setText(getString(R.string.label_report));
                                        }
                                        else {
                                            Toast.makeText(getActivity(), getString(R.string.message_successful_report), Toast.LENGTH_LONG).show();
                                            reportText.setText(getString(R.string.label_cancel_report));
                                        }
                                        // After the toggle, the state matches the label just set:
                                        // a reported image becomes unreported and its label goes
                                        // back to report.
                                        imageDetail.toggleReport();
                                    }
                                }, new ErrorListenerImpl.CustomErrorListener() {
                                    @Override
                                    public void onError(RefinedError errorDetail) {
                                        if (!isAdded() || !isVisible()) {
                                            return;
                                        }
                                        Toast.makeText(getActivity(), errorDescriptor.getNetError(errorDetail), Toast.LENGTH_LONG).show();
                                    }
                                });

                                break;
                            case DialogInterface.BUTTON_NEGATIVE:

                                break;
                        }
                    }
                };

                // The question matches the current state: it asks to cancel when the image is
                // already reported and to report otherwise.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setPositiveButton(getString(R.string.label_yes), dialogClickListener)
                        .setNegativeButton(getString(R.string.label_no), dialogClickListener);

                if(imageDetail.isUserReported())
                    builder.setMessage(getString(R.string.label_ask_to_cancel_report));
                else
                    builder.setMessage(getString(R.string.label_ask_to_report_image));

                builder.show();

                break;
            case R.id.btn_img_love: {
                // The like is shown before the server answers. The empty success callback leaves
                // it as it is.
                if(UserValidationHelper.isValid(getActivity(), LoginReason.Like))
                {
                    updateLikeState();
                    imageRequest.toggleRecipeImageLike(imageId, new EmptyResponseImpl.OnEmptyResponseListener() {
                        @Override
                        public void onEmptyResponse() {

                        }
                    }, new ErrorListenerImpl.CustomErrorListener() {
                        @Override
                        public void onError(RefinedError errorDetail) {
                            if (!isAdded() || !isVisible()) {
                                return;
                            }
                            Toast.makeText(getActivity(), errorDescriptor.getNetError(errorDetail), Toast.LENGTH_LONG).show();
                            // Calling updateLikeState again flips the like back and restores the
                            // count after a failed request.
                            updateLikeState();
                        }
                    });
                }
            }
        }
    }
}
