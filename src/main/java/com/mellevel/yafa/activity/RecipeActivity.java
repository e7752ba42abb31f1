/*
 * Shows one recipe, fetched by the id in the launching intent, and handles what the viewer can do
 * with it: like, follow the author, report, comment, browse and upload images, and edit. onCreate
 * looks up the views, builds the overflow popup and a set of layout params that are reused for
 * every generated row, then calls loadRecipe. loadRecipe's success callback stores the result in
 * the recipe field and runs the bind methods and the first-run walkthrough; its error callback
 * swaps the content for an error panel with a retry button. Taps reach onClick by view id, and
 * many actions first pass UserValidationHelper.isValid. The like and follow actions update the
 * screen at once and undo the change in their failure callbacks.
 */
package com.mellevel.yafa.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.mellevel.yafa.R;
import com.mellevel.yafa.enums.EntityType;
import com.mellevel.yafa.enums.Font;
import com.mellevel.yafa.enums.LoginReason;
import com.mellevel.yafa.enums.Opacity;
import com.mellevel.yafa.fragment.BaseDialogFragment;
import com.mellevel.yafa.fragment.FragmentDialogCallBack;
import com.mellevel.yafa.fragment.ImageUploadFragmentDialog;
import com.mellevel.yafa.fragment.SetUsernameFragment;
import com.mellevel.yafa.fragment.SignInFragmentDialog;
import com.mellevel.yafa.helper.SessionManager;
import com.mellevel.yafa.jsonModel.input.IngredientAmount;
import com.mellevel.yafa.jsonModel.input.Recipe;
import com.mellevel.yafa.jsonModel.input.RecipeTag;
import com.mellevel.yafa.jsonModel.input.RefinedError;
import com.mellevel.yafa.jsonModel.input.Step;
import com.mellevel.yafa.jsonModel.output.Flag;
import com.mellevel.yafa.network.EmptyResponseImpl;
import com.mellevel.yafa.network.ErrorDescriptor;
import com.mellevel.yafa.network.ErrorListenerImpl;
import com.mellevel.yafa.network.VolleySingleton;
import com.mellevel.yafa.severRequest.FlagRequest;
import com.mellevel.yafa.severRequest.RecipeImageRequest;
import com.mellevel.yafa.severRequest.RecipeRequest;
import com.mellevel.yafa.severRequest.UserRequest;
import com.mellevel.yafa.util.CustomFontUtils;
import com.mellevel.yafa.util.DimenUtil;
import com.mellevel.yafa.util.UserValidationHelper;
import com.mellevel.yafa.view.CompatCircleImageView;
import com.mellevel.yafa.view.CustomFontButton;
import com.mellevel.yafa.view.CustomFontTextView;
import com.mellevel.yafa.view.CustomFontToggleButton;
import com.mellevel.yafa.view.CustomImageView;
import com.mellevel.yafa.view.CustomView;
import com.wefika.flowlayout.FlowLayout;

import ir.adad.client.Banner;
import ir.adad.client.InterstitialAdListener;

import java.io.File;

import org.json.JSONObject;

public class RecipeActivity extends AppCompatActivity implements View.OnClickListener, FragmentDialogCallBack {
    /**
     * Read once from the "RecipeId" intent extra in onCreate. It is the id sent with every recipe,
     * like, flag, image and comment request made here.
     */
    int recipeId;
    private ImageLoader imageLoader;
    private CustomImageView overflowImage;
    private CustomImageView backImage;
    /**
     * Holds null until the first successful loadRecipe response. The report handler checks for
     * null, while the follow listener, updateLikeState and the like-list and sender-user branches
     * of onClick read it directly.
     */
    Recipe recipe;
    private CustomFontTextView recipeNameText;
    private CustomFontTextView likesText;
    private CustomFontTextView commentCountText;
    private CustomFontTextView imageCountText;
    private com.wefika.flowlayout.FlowLayout tagsLayout;
    private LinearLayout ingredientContainer;
    private LinearLayout stepsContainer;
    private CustomFontButton sendCommentButton;
    private CollapsingToolbarLayout collapsingToolbar;
    CustomImageView recipeImage;
    private LinearLayout commentLayout;
    private LinearLayout likeLayout;
    private LinearLayout imageLayout;
    private FloatingActionButton likeFab;
    private NestedScrollView scrollView;
    private CoordinatorLayout rootLayout;
    private CustomFontButton retryButton;
    private PopupWindow popupWindow;
    private Button uploadImageButton;
    View userImageLoading;
    private FrameLayout loadingFrame;
    private LinearLayout errorLayout;
    ErrorDescriptor errorDescriptor;
    SessionManager sessionManager;
    CustomFontTextView reportText;
    CompatCircleImageView userPicture;
    private CustomFontTextView userNameText;
    View recipeImageLoading;
    private FrameLayout recipeImageFrame;
    private CustomFontTextView editRecipeText;
    private RecipeRequest recipeRequest;
    private LinearLayout senderUserLayout;
    private CustomFontTextView servingSizeText;
    private CustomFontTextView cookingTimeText;
    private CustomFontTextView errorText;
    /**
     * The three banners share the single adListener defined near the end of the class.
     */
    private Banner horizontalBanner1;
    private Banner horizontalBanner2;
    private Banner horizontalBanner3;
    /**
     * Starts with toggling disabled, so the first tap arrives as a plain click in onClick rather
     * than flipping the checked state.
     */
    private CustomFontToggleButton followToggle;
    /**
     * These params are built once in onCreate. The same instances are passed to every step,
     * ingredient and divider view created by the bind methods.
     */
    private RelativeLayout.LayoutParams stepNumParams;
    private LinearLayout.LayoutParams stepLayoutParams;
    private FrameLayout.LayoutParams ingredientNameParams;
    private FrameLayout.LayoutParams amountParams;
    private LinearLayout.LayoutParams dividerParams;
    private LinearLayout.LayoutParams ingredientRowParams;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recipe);
        sessionManager = SessionManager.getInstance();
        recipeImageFrame = (FrameLayout) findViewById(R.id.frame_recipe_image);
        recipeImageLoading = findViewById(R.id.view_recipe_image_loading);
        recipeImage = (CustomImageView) findViewById(R.id.img_recipe_image);

        userImageLoading = findViewById(R.id.view_user_image_loading);
        userPicture = (CompatCircleImageView) findViewById(R.id.img_user_picture);

        errorText = (CustomFontTextView) findViewById(R.id.txt_error);
        uploadImageButton = (CustomFontButton) findViewById(R.id.btn_upload_image);
        retryButton = (CustomFontButton) findViewById(R.id.btn_retry);
        loadingFrame = (FrameLayout) findViewById(R.id.frame_loading);
        errorLayout = (LinearLayout) findViewById(R.id.linear_error);
        scrollView = (NestedScrollView) findViewById(R.id.scroll_recipe);
        rootLayout = (CoordinatorLayout) findViewById(R.id.coordinator_root);
        overflowImage = (CustomImageView) findViewById(R.id.btn_img_overflow);
        backImage = (CustomImageView) findViewById(R.id.btn_img_back);
        commentCountText = (CustomFontTextView) findViewById(R.id.txt_number_of_comments);
        imageCountText = (CustomFontTextView) findViewById(R.id.txt_number_of_images);
        recipeNameText = (CustomFontTextView) findViewById(R.id.txt_recipe_name);
        tagsLayout = (com.wefika.flowlayout.FlowLayout) findViewById(R.id.flow_layout_tags);
        likesText = (CustomFontTextView) findViewById(R.id.txt_likes);
        ingredientContainer = (LinearLayout) findViewById(R.id.linear_ingredient_container);
        stepsContainer = (LinearLayout) findViewById(R.id.linear_steps_container);
        sendCommentButton = (CustomFontButton) findViewById(R.id.btn_send_comment);
        userNameText = (CustomFontTextView) findViewById(R.id.txt_user_name);
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        commentLayout = (LinearLayout) findViewById(R.id.linear_comment);
        imageLayout = (LinearLayout) findViewById(R.id.linear_image);
        likeLayout = (LinearLayout) findViewById(R.id.linear_like);
        senderUserLayout = (LinearLayout) findViewById(R.id.linear_sender_user);
        servingSizeText = (CustomFontTextView) findViewById(R.id.txt_recipe_size);
        cookingTimeText = (CustomFontTextView) findViewById(R.id.txt_recipe_time);
        likeFab = (FloatingActionButton) findViewById(R.id.fab_like);

        /* Ad banners */
        horizontalBanner1 = (Banner) findViewById(R.id.banner_horizontal_1);
        horizontalBanner2 = (Banner) findViewById(R.id.banner_horizontal_2);
        horizontalBanner3 = (Banner) findViewById(R.id.banner_horizontal_3);

        /* Follow toggle*/
        followToggle = (CustomFontToggleButton) findViewById(R.id.btn_toggle_follow);

        // One listener serves all three banners; its only active callback opens the purchase
        // screen.
        horizontalBanner1.setAdListener(adListener);
        horizontalBanner2.setAdListener(adListener);
        horizontalBanner3.setAdListener(adListener);

        // Converts a RefinedError from any failed request into the message text shown in toasts,
        // snackbars and the error panel.
        errorDescriptor = new ErrorDescriptor(this);


        // Inflated against rootLayout only to resolve layout params; attachToRoot is false because
        // the PopupWindow, not the activity layout, hosts this view.
        View popUpView = getLayoutInflater().inflate(R.layout.pop_up_recipe_detail, rootLayout, false);
        editRecipeText = (CustomFontTextView) popUpView.findViewById(R.id.txt_edit_recipe);
        editRecipeText.setOnClickListener(this);

        reportText = (CustomFontTextView) popUpView.findViewById(R.id.txt_report);
        reportText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reporting needs the loaded recipe and a usable account. isValid returns false
                // when the user may not act yet, and then no confirm dialog is shown.
                if (recipe != null && UserValidationHelper.isValid(RecipeActivity.this, LoginReason.Report)) {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The same flag, with this recipe's id and the Recipe entity
                                    // type, is sent whether the user is reporting or cancelling a
                                    // report.
                                    FlagRequest flagRequest = new FlagRequest();
                                    Flag flag = new Flag();
                                    flag.setEntityId(recipeId);
                                    flag.setEntityType(EntityType.Recipe);
                                    flagRequest.ReportObject(flag, new EmptyResponseImpl.OnEmptyResponseListener() {
                                        @Override
                                        public void onEmptyResponse() {
                                            // The state is read before toggleReport runs, so it
                                            // still describes the state before this request. If
                                            // the recipe was already reported, the request just
                                            // cancelled it and the label returns to "report".
                                            if (recipe.isUserReported()) {
                                                Toast.makeText(RecipeActivity.this, getString(R.string.message_successful_cancel_report), Toast.LENGTH_LONG).show();
                                                reportText.setFarsiText(getString(R.string.label_report));
                                            } else {
                                                Toast.makeText(RecipeActivity.this, getString(R.string.message_successful_report), Toast.LENGTH_LONG).show();
                                                reportText.setFarsiText(getString(R.string.label_cancel_report));
                                            }
                                            // Flips the local flag only after the server accepted
                                            // the request, so a failed request leaves both the
                                            // flag and the label unchanged.
                                            recipe.toggleReport();
                                        }
                                    }, new ErrorListenerImpl.CustomErrorListener() {
                                        @Override
                                        public void onError(RefinedError errorDetail) {
                                            Toast.makeText(RecipeActivity.this, errorDescriptor.getNetError(errorDetail), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    break;
                            }
                        }
                    };
                    AlertDialog.Builder builder = new AlertDialog.Builder(RecipeActivity.this);
                    builder.setPositiveButton(getString(R.string.label_yes), dialogClickListener)
                            .setNegativeButton(getString(R.string.label_no), dialogClickListener);
                    // The confirm message follows the current reported state, so the same Yes
                    // button both reports and cancels.
                    if (recipe.isUserReported())
                        builder.setMessage(getString(R.string.label_ask_to_cancel_report));
                    else
                        builder.setMessage(getString(R.string.label_ask_to_report_recipe));
                    builder.show();
                }
            }
        });
        // The popup sizes itself to the inflated menu, which holds the edit and report entries.
        popupWindow = new PopupWindow(popUpView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // A background drawable is set alongside outside-touchable and focusable, so a tap outside
        // the popup or the back key closes it.
        popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.shape_pop_up));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        // Elevation is only available from Lollipop on; older devices show the popup without the
        // shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.setElevation(getResources().getDimension(R.dimen.shadow_size));
        }
        /** Dimens **/
        dimenUtil = new DimenUtil(this);

        collapsingToolbar.setTitleEnabled(true);


        FrameLayout.LayoutParams counterParams;


        // Both values come from dpToPx(12), so at density 2.0 each is 24 px.
        int counterMargin = dimenUtil.dpToPx(12);
        int counterSize = dimenUtil.dpToPx(12);


        counterParams = new FrameLayout.LayoutParams(counterMargin, counterSize);
        counterParams.gravity = Gravity.START;


        // Inside each FrameLayout ingredient row, the name is pinned to END and the amount to
        // START, placing them at opposite edges.
        ingredientNameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ingredientNameParams.gravity = Gravity.END;

        amountParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        amountParams.gravity = Gravity.START;


        // Divider thickness comes from a dimension resource. The 20 dp side margins inset every
        // divider from both edges of its container.
        int dividerHeight = (int) getResources().getDimension(R.dimen.view_height_xxx_small);
        dividerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dividerHeight);
        int dp_20 = dimenUtil.dpToPx(20);
        dividerParams.setMargins(dp_20, 0, dp_20, 0);

        // Each step number sits at the parent's top-right corner with spacing_normal on its left.
        // The step text is then placed left of it by the per-step rule in
        // bindRecipeIngredientsAndSteps.
        stepNumParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int spacing_normal = (int) getResources().getDimension(R.dimen.spacing_normal);
        stepNumParams.setMargins(spacing_normal, 0, 0, 0);
        stepNumParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        stepNumParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);


        stepLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Every ingredient row gets a fixed height of 50 dp, for example 100 px at density 2.0.
        int ingredientHeight = dimenUtil.dpToPx(50);
        ingredientRowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ingredientHeight);

        ingredientContainer.setVisibility(View.VISIBLE);

        imageLoader = VolleySingleton.getInstance().getImageLoader();
        recipeId = getIntent().getExtras().getInt("RecipeId");


        Bundle bundle = new Bundle();
        bundle.putString("item_id", String.valueOf(recipeId));
        bundle.putString("content_type", "recipe");


        // recipeRequest must exist before loadRecipe, and it is reused later for like toggles. The
        // response is delivered asynchronously, so the listeners attached below are in place
        // before any callback can touch the views.
        recipeRequest = new RecipeRequest();
        loadRecipe();

        // With toggling disabled, a tap on the follow button runs the login check in onClick
        // before the checked state can change.
        followToggle.setToggleEnabled(false);
        followToggle.setOnClickListener(this);

        retryButton.setOnClickListener(this);
        backImage.setOnClickListener(this);
        overflowImage.setOnClickListener(this);
        sendCommentButton.setOnClickListener(this);

        senderUserLayout.setOnClickListener(this);
        commentLayout.setOnClickListener(this);
        imageLayout.setOnClickListener(this);
        likeLayout.setOnClickListener(this);
        uploadImageButton.setOnClickListener(this);
        likeFab.setOnClickListener(this);
    }

    /**
     * Reloads after the edit screen, which is started with request code 32, returns RESULT_OK.
     * Other results leave the screen as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 32 && resultCode == Activity.RESULT_OK) {
            // The bind methods append views without clearing them first. Without these three
            // calls, a reload would duplicate every step, ingredient and tag.
            stepsContainer.removeAllViews();
            ingredientContainer.removeAllViews();
            tagsLayout.removeAllViews();
            loadRecipe();
        }
    }

    /**
     * Fetches the recipe by recipeId and moves the screen between its loaded and error states. The
     * retry branch of onClick shows the loading frame before calling this again.
     */
    private void loadRecipe() {
        recipeRequest.getRecipeDetail(recipeId, new Response.Listener<Recipe>() {
            @Override
            public void onResponse(Recipe recipe) {

                //Hide loading and error, show the like button and image
                errorLayout.setVisibility(View.GONE);
                loadingFrame.setVisibility(View.GONE);
                likeFab.setVisibility(View.VISIBLE);
                recipeImageFrame.setVisibility(View.VISIBLE);

                //Load data
                scrollView.setVisibility(View.VISIBLE);
                // Stored before binding because the like, follow and report handlers read the
                // field rather than the callback's parameter.
                RecipeActivity.this.recipe = recipe;
                bindRecipeBackgroundData(recipe);
                bindRecipeContentData(recipe);
                bindRecipeIngredientsAndSteps(recipe);
                // Must run after bindRecipeContentData, because the walkthrough points at the last
                // tag view that method adds.
                showWalkThrough(recipe);

                if (recipe.isUserReported())
                    reportText.setFarsiText(getString(R.string.label_cancel_report));
                else
                    reportText.setFarsiText(getString(R.string.label_report));

            }
        }, new ErrorListenerImpl.CustomErrorListener() {
            @Override
            public void onError(RefinedError errorDetail) {
                // Hides the content, the image header and the like button so that only the error
                // text and retry button remain.
                errorText.setText(errorDescriptor.getNetError(errorDetail));
                errorLayout.setVisibility(View.VISIBLE);
                likeFab.setVisibility(View.GONE);
                recipeImageFrame.setVisibility(View.GONE);
                loadingFrame.setVisibility(View.GONE);
                scrollView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Fills the header with name, counts, author, follow state, report label, and the recipe and
     * author images. The counts are shown as the number followed by a fixed suffix.
     */
    private void bindRecipeBackgroundData(Recipe recipe) {
        recipeNameText.setFarsiText(recipe.getRecipeName());
        likesText.setFarsiText(Integer.toString(recipe.getLikes()) + " لایک");
        userNameText.setFarsiText(recipe.getUsername());
        imageCountText.setFarsiText(String.valueOf(recipe.getNumberOfImages()) + " عکس");
        commentCountText.setFarsiText(String.valueOf(recipe.getNumberOfComments()) + " نظر");

        // Only a followed author turns the toggle on here. Otherwise it stays disabled and
        // click-driven, as set in onCreate.
        if (recipe.isUserFollowed()) {
            followToggle.setToggleEnabled(true);
            followToggle.setOnClickListener(null);
            // setChecked runs while no checked-change listener is attached, so restoring the saved
            // state sends no follow request. The listener is attached only afterwards.
            followToggle.setChecked(true);
            followToggle.setOnCheckedChangeListener(followCheckedListener);
        }

        if (recipe.isUserReported())
            reportText.setFarsiText(getString(R.string.label_cancel_report));
        else
            reportText.setFarsiText(getString(R.string.label_report));

        // The server returns a path that is appended to a fixed base address. If there is no path,
        // the loading view simply stays in place.
        if (recipe.getTopImageUrl() != null) {
            String url = "http://app.recipes.example/WebApplication" + recipe.getTopImageUrl();
            imageLoader.get(url, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    // Volley's ImageLoader first calls back immediately with isImmediate true and
                    // a null bitmap when the image is not cached. That call is ignored so the
                    // loading view stays until the real bitmap arrives in a later call.
                    if (isImmediate && response.getBitmap() == null) {
                        // The bitmap is not cached or Failed to retrieve. ImageView not filled.
                    } else {
                        recipeImageLoading.setVisibility(View.GONE);
                        recipeImage.setVisibility(View.VISIBLE);
                        recipeImage.setImageBitmap(response.getBitmap());
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    recipeImageLoading.setVisibility(View.GONE);
                    recipeImage.setVisibility(View.VISIBLE);
                    // Padding shrinks the warning icon inside the header image area instead of
                    // stretching it edge to edge.
                    int warningPadding = getResources().getDimensionPixelSize(R.dimen.spacing_xx_large);
                    recipeImage.setPadding(warningPadding, warningPadding, warningPadding, warningPadding);
                    recipeImage.setImageResource(R.drawable.warning_sign_white);
                }
            });
        }
        // The loading view is shown and the picture hidden until the image callback arrives. A
        // missing URL falls through to the gray placeholder below.
        if (recipe.getUserImageUrl() != null) {
            userImageLoading.setVisibility(View.VISIBLE);
            userPicture.setVisibility(View.GONE);
            String userImageUrl = "http://app.recipes.example/WebApplication" + recipe.getUserImageUrl();
            imageLoader.get(userImageUrl, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    // This is the same cached-miss test as for the recipe image, written as a
                    // negation: only a real or final response replaces the loading view.
                    if (!(isImmediate && response.getBitmap() == null)) {
                        userImageLoading.setVisibility(View.GONE);
                        userPicture.setVisibility(View.VISIBLE);
                        userPicture.setImageBitmap(response.getBitmap());
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    userImageLoading.setVisibility(View.GONE);
                    userPicture.setVisibility(View.VISIBLE);
                    userPicture.setImageResource(R.drawable.round_warning_sign);
                }
            });
        } else {
            userImageLoading.setVisibility(View.GONE);
            userPicture.setVisibility(View.VISIBLE);
            userPicture.setImageResource(R.drawable.gray_profile_user);
        }
    }

    /**
     * Builds the section headings, the like button color, the owner's edit option and the tag
     * chips.
     */
    private void bindRecipeContentData(Recipe recipe) {
        /**Set cooking time and recipe Size **/
        String timeStr;
        String sizeStr;
        // A cooking time of 0 leaves the heading text alone. For example, 45 puts 45 in
        // parentheses after the heading text.
        if (recipe.getCookingTime() != 0)
            timeStr = "طرز تهیه (" + Integer.toString(recipe.getCookingTime()) + " دقیقه" + ")";
        else timeStr = "طرز تهیه";
        cookingTimeText.setFarsiText(timeStr);
        // A serving size of 0 leaves the heading alone. Otherwise the size and getServingUnit are
        // appended after a separating word.
        if (recipe.getServingSize() != 0)
            sizeStr = "مواد لازم" + String.valueOf(" برای " + recipe.getServingSize()) + " " + recipe.getServingUnit();
        else sizeStr = "مواد لازم";
        servingSizeText.setFarsiText(sizeStr);

        /**FAB Coloring**/
        if (recipe.isUserLiked())
            likeFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.ColorPrimary)));
        else
            likeFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.gray_400)));

        /**Show edit recipe option**/
        String userId = SessionManager.getInstance().getUserId();
        if (userId != null && recipe.getUserId().equals(userId)) editRecipeText.setVisibility(View.VISIBLE);

        /**Add Tag**/
        for (final RecipeTag tag : recipe.getRecipeTags()) {
            CustomFontTextView tagText = new CustomFontTextView(this);
            tagText.setFarsiText(tag.getName());
            tagText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.size_text_small));
            tagText.setFont(Font.IRANSansMobile);
            tagText.setTextOpacity(Opacity.DarkPrimary);
            FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
            // The xx_small spacing serves both as the outer margin and as the vertical padding;
            // the x_small spacing is the horizontal padding.
            int margin = getResources().getDimensionPixelSize(R.dimen.spacing_xx_small);
            int padding = getResources().getDimensionPixelSize(R.dimen.spacing_x_small);
            layoutParams.setMargins(margin, margin, margin, margin);
            tagText.setLayoutParams(layoutParams);
            tagText.setPadding(padding, margin, padding, margin);
            tagText.setBackgroundResource(R.drawable.tag_round_rect);
            tagText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(RecipeActivity.this, TagRecipesActivity.class);
                    intent.putExtra("tagId", tag.getTagId());
                    intent.putExtra("tagName", tag.getName());
                    startActivity(intent);
                }
            });
            tagsLayout.addView(tagText);
        }
    }

    /**
     * Ingredients are separated by dividers only between rows. For example, three ingredients get
     * dividers after rows 0 and 1, two in all. Steps get a divider after every row, including the
     * last.
     */
    private void bindRecipeIngredientsAndSteps(Recipe recipe) {
         /**Add ingredients**/
        for (int i = 0; i < recipe.getIngredientAmounts().size(); i++) {
            IngredientAmount ingredientAmount = recipe.getIngredientAmounts().get(i);
            addIngredient(ingredientContainer, ingredientAmount);
            /**Add dividers between ingredients**/
            if (i != recipe.getIngredientAmounts().size() - 1)
                ingredientContainer.addView(createDivider());

        }
        /**Add Steps**/
        for (int i = 0; i < recipe.getSteps().size(); i++) {
            Step step = recipe.getSteps().get(i);

            /* Add step layout */
            RelativeLayout relativeLayout = new RelativeLayout(this);
            relativeLayout.setLayoutParams(stepLayoutParams);
            int padding = (int) getResources().getDimension(R.dimen.spacing_normal);
            int margin = (int) getResources().getDimension(R.dimen.spacing_x_small);
            relativeLayout.setPadding(padding, margin, padding, margin);


            /* Add step number */
            CustomFontTextView stepNum = new CustomFontTextView(this);
            stepNum.setFarsiText(String.valueOf(step.getStepNum()));
            stepNum.setFont(Font.IRANSansMobile_Medium);
            stepNum.setTextColor(ContextCompat.getColor(this, R.color.ColorPrimaryDark));
            stepNum.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.size_text_large));
            // The id is needed so the LEFT_OF rule on the step text can find the number in the
            // same row.
            stepNum.setId(R.id.txt_step_num);

             /* Add step text */
            final CustomFontTextView stepText = new CustomFontTextView(this);
            stepText.setFarsiText(step.getText());
            stepText.setFont(Font.IRANSansMobile);

            /* Place the step text left of the step number */
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.LEFT_OF, R.id.txt_step_num);

            /** Add views to step layout**/
            relativeLayout.addView(stepNum, stepNumParams);
            relativeLayout.addView(stepText, params);
            stepsContainer.addView(relativeLayout);
            stepsContainer.addView(createDivider());
        }
    }

    /**
     * Shows at most one onboarding sequence per load. The second sequence is offered only after
     * the first key has been stored, so on the first visit only the like and tag hints appear.
     */
    private void showWalkThrough(Recipe recipe) {
        // check if hints were already shown
        if (!sessionManager.isHintShown("HINT8748")) {
            Typeface typeface = CustomFontUtils.getTypeFace(RecipeActivity.this, Font.IRANSansMobile);
            // Dimension resources come back in pixels, while TapTarget text sizes are given in
            // scale-independent units. Dividing by density converts them; for example, 48 px at
            // density 2.0 becomes 24.
            float density = getResources().getDisplayMetrics().density;
            new TapTargetSequence(RecipeActivity.this)
                    .targets(
                            TapTarget.forView(likeFab, getResources().getString(R.string.hint_title_recipe_like), getResources().getString(R.string.hint_description_recipe_like))
                                    .outerCircleColor(R.color.ColorPrimaryDark)
                                    .targetCircleColor(R.color.white_foreground)
                                    .titleTextSize((int) (getResources().getDimension(R.dimen.size_text_xx_large) / density))
                                    .textTypeface(typeface)
                                    .descriptionTextSize((int) (getResources().getDimension(R.dimen.size_text_large) / density))
                                    .textColor(R.color.white_foreground)
                                    .dimColor(R.color.white_foreground)
                                    .drawShadow(true)
                                    .cancelable(false)
                                    .tintTarget(false)
                                    .transparentTarget(false),
                            TapTarget.forView(tagsLayout.getChildAt(recipe.getRecipeTags().size() - 1), getResources().getString(R.string.hint_title_tag), getResources().getString(R.string.hint_description_tag))
                                    .outerCircleColor(R.color.ColorPrimaryDark)
                                    .targetCircleColor(R.color.white_foreground)
                                    .titleTextSize((int) (getResources().getDimension(R.dimen.size_text_xx_large) / density))
                                    .textTypeface(typeface)
                                    .descriptionTextSize((int) (getResources().getDimension(R.dimen.size_text_large) / density))
                                    .textColor(R.color.white_foreground)
                                    .dimColor(R.color.white_foreground)
                                    .drawShadow(true)
                                    .cancelable(false)
                                    .tintTarget(false)
                                    .transparentTarget(false)
                    ).listener(new TapTargetSequence.Listener() {
                // This listener will tell us when interesting(tm) events happen in regards
                // to the sequence
                @Override
                public void onSequenceFinish() {
                    // The key is stored only when the whole sequence finishes. Because each target
                    // is non-cancelable, the user must tap through every hint before it is marked
                    // as shown.
                    sessionManager.setHintShown("HINT8748");
                }

                @Override
                public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {}

                @Override
                public void onSequenceCanceled(TapTarget lastTarget) {}
            }).start();
        } else if (!sessionManager.isHintShown("HINT21148")) {
            Typeface typeface = CustomFontUtils.getTypeFace(RecipeActivity.this, Font.IRANSansMobile);
            float density = getResources().getDisplayMetrics().density;
            new TapTargetSequence(RecipeActivity.this)
                    .targets(
                            TapTarget.forView(commentLayout, getResources().getString(R.string.hint_title_comments), getResources().getString(R.string.hint_description_comments))
                                    .outerCircleColor(R.color.ColorPrimaryDark)
                                    .targetCircleColor(R.color.white_foreground)
                                    .titleTextSize((int) (getResources().getDimension(R.dimen.size_text_xx_large) / density))
                                    .textTypeface(typeface)
                                    .descriptionTextSize((int) (getResources().getDimension(R.dimen.size_text_large) / density))
                                    .textColor(R.color.white_foreground)
                                    .dimColor(R.color.white_foreground)
                                    .drawShadow(true)
                                    .cancelable(false)
                                    .tintTarget(false)
                                    .transparentTarget(false),
                            TapTarget.forView(likeLayout, getResources().getString(R.string.hint_title_likes), getResources().getString(R.string.hint_description_likes))
                                    .outerCircleColor(R.color.ColorPrimaryDark)
                                    .targetCircleColor(R.color.white_foreground)
                                    .titleTextSize((int) (getResources().getDimension(R.dimen.size_text_xx_large) / density))
                                    .textTypeface(typeface)
                                    .descriptionTextSize((int) (getResources().getDimension(R.dimen.size_text_large) / density))
                                    .textColor(R.color.white_foreground)
                                    .dimColor(R.color.white_foreground)
                                    .drawShadow(true)
                                    .cancelable(false)
                                    .tintTarget(false)
                                    .transparentTarget(false),
                            TapTarget.forView(imageLayout, getResources().getString(R.string.hint_title_images), getResources().getString(R.string.hint_description_images))
                                    .outerCircleColor(R.color.ColorPrimaryDark)
                                    .targetCircleColor(R.color.white_foreground)
                                    .titleTextSize((int) (getResources().getDimension(R.dimen.size_text_xx_large) / density))
                                    .textTypeface(typeface)
                                    .descriptionTextSize((int) (getResources().getDimension(R.dimen.size_text_large) / density))
                                    .textColor(R.color.white_foreground)
                                    .dimColor(R.color.white_foreground)
                                    .drawShadow(true)
                                    .cancelable(false)
                                    .tintTarget(false)
                                    .transparentTarget(false)
                    ).listener(new TapTargetSequence.Listener() {
                // This listener will tell us when interesting(tm) events happen in regards
                // to the sequence
                @Override
                public void onSequenceFinish() {
                    // Once both keys are stored, showWalkThrough does nothing on later loads.
                    sessionManager.setHintShown("HINT21148");
                }

                @Override
                public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {}

                @Override
                public void onSequenceCanceled(TapTarget lastTarget) {}
            }).start();
        }

    }

    /**
     * Sends one follow request per checked-state change; the request carries only the author's
     * user id. A success needs no UI work because the toggle already shows the new state.
     */
    private final CompoundButton.OnCheckedChangeListener followCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
            UserRequest userRequest = new UserRequest();
            userRequest.TriggerFollow(recipe.getUserId(), new EmptyResponseImpl.OnEmptyResponseListener() {
                @Override
                public void onEmptyResponse() {
                }
            }, new ErrorListenerImpl.CustomErrorListener() {
                @Override
                public void onError(RefinedError errorDetail) {
                    Toast.makeText(RecipeActivity.this, errorDescriptor.getNetError(errorDetail), Toast.LENGTH_LONG).show();
                    // The listener is detached while reverting, so setChecked does not fire this
                    // listener again and send another request. It is reattached so later taps
                    // still work.
                    followToggle.setOnCheckedChangeListener(null);
                    // Restores the state before the tap; isChecked is the state that failed.
                    followToggle.setChecked(!isChecked);
                    followToggle.setOnCheckedChangeListener(followCheckedListener);

                }
            });
        }
    };

    /**
     * Adds one fixed-height row with the ingredient name on one side and an optional amount on the
     * other.
     */
    private void addIngredient(LinearLayout ingredientLayout, IngredientAmount ingredientAmount) {
        FrameLayout layout = new FrameLayout(RecipeActivity.this);
        layout.setPadding(dimenUtil.dpToPx(15), 0, dimenUtil.dpToPx(15), 0);
        layout.setLayoutParams(ingredientRowParams);

        CustomFontTextView ingredientName = new CustomFontTextView(RecipeActivity.this);
        ingredientName.setFont(Font.IRANSansMobile);
        ingredientName.setGravity(Gravity.CENTER);
        ingredientName.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.size_text_normal));
        ingredientName.setLayoutParams(ingredientNameParams);
        ingredientName.setFarsiText(ingredientAmount.getIngredientName());

        // The amount and unit are joined with a space when both exist. For example, "2" and a unit
        // give "2 unit"; a null amount gives the unit alone; if both are null the string stays
        // empty and no amount view is added.
        String amountStr = "";
        if (ingredientAmount.getAmount() != null)
            amountStr = ingredientAmount.getAmount();

        if (ingredientAmount.getUnitName() != null) {
            if (!amountStr.isEmpty())
                amountStr += " ";
            amountStr += ingredientAmount.getUnitName();
        }

        layout.addView(ingredientName);
        if (!amountStr.isEmpty()) {
            CustomFontTextView ingredientAmountTextView = new CustomFontTextView(RecipeActivity.this);
            ingredientAmountTextView.setFont(Font.IRANSansMobile);
            ingredientAmountTextView.setGravity(Gravity.CENTER);
            ingredientAmountTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.size_text_normal));
            ingredientAmountTextView.setFarsiText(amountStr);
            ingredientAmountTextView.setLayoutParams(amountParams);
            layout.addView(ingredientAmountTextView);
        }

        ingredientLayout.addView(layout);
    }

    /**
     * The flag decides whether the comments screen opens on the comment-entry form (true, from the
     * send button) or only on the list (false, from the comment count).
     */
    private void openComments(boolean openCommentAdder) {
        Intent intent = new Intent(RecipeActivity.this, CommentsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("IsPostComment", openCommentAdder);
        bundle.putInt("EntityId", recipeId);
        bundle.putSerializable("EntityType", EntityType.Recipe);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * A new divider view is built on every call because a view can have only one parent. The
     * shared dividerParams only supply its size and margins.
     */
    private View createDivider() {
        CustomView divider = new CustomView(this);
        divider.setBackgroundColor(ContextCompat.getColor(RecipeActivity.this, R.color.black));
        divider.setBackgroundOpacity(Opacity.DarkDivider);
        divider.setLayoutParams(dividerParams);
        return divider;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // On the first valid tap, the toggle is enabled and switched from click handling to
            // checked-change handling. toggle() then flips it, which fires followCheckedListener
            // and sends the request. Later taps go straight to that listener.
            case R.id.btn_toggle_follow:
                if (UserValidationHelper.isValid(RecipeActivity.this, LoginReason.Follow)) {
                    followToggle.setToggleEnabled(true);
                    followToggle.setOnClickListener(null);
                    followToggle.setOnCheckedChangeListener(followCheckedListener);
                    followToggle.toggle();
                }
                break;
            case R.id.btn_img_back:
                onBackPressed();
                break;
            case R.id.btn_img_overflow:
                // The offsets are raw pixels: 40 to the right of the overflow icon and 10 up from
                // its bottom edge.
                popupWindow.showAsDropDown(overflowImage, 40, -10);
                popupWindow.update();
                break;
            case R.id.btn_send_comment:
                if (UserValidationHelper.isValid(RecipeActivity.this, LoginReason.Comment)) {
                    openComments(true);
                }
                break;
            // Opening the list of users who liked the recipe requires a valid account. Browsing
            // comments and images below does not.
            case R.id.linear_like:
                if (UserValidationHelper.isValid(RecipeActivity.this, LoginReason.Like)){
                    Intent intent = new Intent(RecipeActivity.this, LikedUsersActivity.class);
                    intent.putExtra("recipeId", recipe.getRecipeId());
                    startActivity(intent);
                }
                break;
            case R.id.linear_comment:
                openComments(false);
                break;
            case R.id.linear_image:
                Intent intent = new Intent(RecipeActivity.this, ImagesActivity.class);
                Bundle images = new Bundle();
                images.putInt("recipeId", recipeId);
                intent.putExtras(images);
                startActivity(intent);
                break;
            // Login is checked directly here rather than through UserValidationHelper. A missing
            // token opens sign-in; a missing username opens the username dialog. Either dialog
            // reports back through onDismiss by its tag.
            case R.id.linear_sender_user:
                if (SessionManager.getInstance().getBearerToken() == null) {
                    SignInFragmentDialog.newInstance(LoginReason.Follow).show(getFragmentManager(), SignInFragmentDialog.SIGN_IN_FRAGMENT_TAG);
                } else if (SessionManager.getInstance().getUsername() == null) {
                    new SetUsernameFragment().show(getFragmentManager(), SetUsernameFragment.SET_USERNAME_FRAGMENT_TAG);
                } else {
                    Intent userProfileIntent = new Intent(RecipeActivity.this, OtherUserProfileActivity.class);
                    userProfileIntent.putExtra("userId", recipe.getUserId());
                    startActivity(userProfileIntent);
                }
                break;
            case R.id.btn_upload_image:
                if (UserValidationHelper.isValid(RecipeActivity.this, LoginReason.PostImage)) {
                    // The dialog delivers a picked file, which is uploaded for this recipe. On
                    // success only a toast is shown, so the image count in the header is not
                    // refreshed.
                    ImageUploadFragmentDialog.newInstance(new ImageUploadFragmentDialog.OnImageResultListener() {
                        @Override
                        public void onSuccess(File imageFile) {
                            RecipeImageRequest recipeImageRequest = new RecipeImageRequest();
                            recipeImageRequest.uploadRecipeImage(recipeId, imageFile, new EmptyResponseImpl.OnEmptyResponseListener() {
                                @Override
                                public void onEmptyResponse() {
                                    Toast.makeText(RecipeActivity.this, getString(R.string.message_successful_recipe_image_post),Toast.LENGTH_LONG).show();
                                }
                            }, new ErrorListenerImpl.CustomErrorListener() {
                                @Override
                                public void onError(RefinedError errorDetail) {
                                    Snackbar.make(rootLayout, errorDescriptor.getNetError(errorDetail), Snackbar.LENGTH_LONG).show();
                                }
                            });
                        }

                        @Override
                        public void onError() {

                        }
                    }).show(getFragmentManager(), "uploadImageDialog");
                }
                break;
            case R.id.fab_like:
                // The like is applied to the screen before the request is sent. On failure, the
                // second updateLikeState call flips it back, since two toggles restore the
                // starting state.
                if (UserValidationHelper.isValid(RecipeActivity.this, LoginReason.Like)) {
                    updateLikeState();
                    recipeRequest.toggleRecipeLike(recipeId, new EmptyResponseImpl.OnEmptyResponseListener() {
                        @Override
                        public void onEmptyResponse() {
                        }
                    }, new ErrorListenerImpl.CustomErrorListener() {
                        @Override
                        public void onError(RefinedError errorDetail) {
                            Snackbar.make(rootLayout, errorDescriptor.getNetError(errorDetail), Snackbar.LENGTH_LONG).show();
                            updateLikeState();
                        }
                    });
                }
                break;
            // Puts the screen back into its loading state before requesting again. The load
            // callbacks then show either the content or the error panel.
            case R.id.btn_retry:
                errorLayout.setVisibility(View.GONE);
                likeFab.setVisibility(View.GONE);
                recipeImageFrame.setVisibility(View.GONE);
                loadingFrame.setVisibility(View.VISIBLE);
                scrollView.setVisibility(View.GONE);
                loadRecipe();
                break;
            case R.id.txt_edit_recipe:
                Intent editRecipeIntent = new Intent(RecipeActivity.this, RecipeEditActivity.class);
                editRecipeIntent.putExtra("recipeId", recipeId);
                // Request code 32 pairs with the check in onActivityResult, which reloads the
                // recipe when editing returns RESULT_OK. The popup is closed so it does not remain
                // over the screen.
                startActivityForResult(editRecipeIntent, 32);
                popupWindow.dismiss();
                break;
        }
    }

    /**
     * Flips the local like flag, recolors the button to match, plays a 500 ms rubber-band
     * animation, and shows getLikes() as read after the toggle.
     */
    private void updateLikeState() {
        recipe.toggleUserLike();
        if (recipe.isUserLiked()) {
            likeFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(RecipeActivity.this, R.color.ColorPrimary)));
        } else {
            likeFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(RecipeActivity.this, R.color.gray_400)));
        }
        YoYo.with(Techniques.RubberBand).duration(500).playOn(likeFab);
        likesText.setFarsiText(String.valueOf(recipe.getLikes()) + " لایک");
    }

    /**
     * Receives results from the sign-in and username dialogs opened above, matched by their
     * fragment tags. Only RESULT_OK produces a message; other tags and codes are ignored.
     */
    @Override
    public void onDismiss(String tag, int resultCode) {
        switch (tag) {
            case SignInFragmentDialog.SIGN_IN_FRAGMENT_TAG:
                if (resultCode == BaseDialogFragment.RESULT_OK) {
                     Toast.makeText(this, sessionManager.getUsername() + " " + getString(R.string.message_successful_login), Toast.LENGTH_LONG).show();
                }
                break;
            case SetUsernameFragment.SET_USERNAME_FRAGMENT_TAG:
                if (resultCode == BaseDialogFragment.RESULT_OK) {
                    Toast.makeText(this, getString(R.string.message_successful_username_save), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Every callback except onRemoveAdsRequested is empty; that one opens PurchaseActivity.
     */
    private final InterstitialAdListener adListener = new InterstitialAdListener() {
        @Override
        public void onAdLoaded() { }

        @Override
        public void onAdFailedToLoad() { }

        @Override
        public void onInterstitialAdDisplayed() { }

        @Override
        public void onInterstitialClosed() { }

        @Override
        public void onMessageReceive(JSONObject jsonObject) { }

        @Override
        public void onRemoveAdsRequested() {
            Intent purchaseIntent = new Intent(RecipeActivity.this, PurchaseActivity.class);
            startActivity(purchaseIntent);
        }
    };

    /**
     * Assigned in onCreate before any of its dpToPx calls, and read again by addIngredient for row
     * padding.
     */
    private DimenUtil dimenUtil;
}
