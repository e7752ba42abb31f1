/*
 * Loads one recipe from the server by the id in the launching intent, fills an edit form with its
 * name, cooking time, serving size, tag chips, ingredient rows and step rows, and sends the edited
 * recipe back. A RecipeBuilder is the shared model. Each row registers with it under a generated
 * view id, each tag chip registers under its text, and text watchers push every edit into it, so
 * the views and the builder must be changed together. After loading, the ingredient and step lists
 * each end with an empty row; typing into that row appends a new one, and clearing a row can drop
 * the trailing one. On update, the builder validates and builds the payload: a validation failure
 * becomes a toast, and a successful request finishes with RESULT_OK.
 */
package com.mellevel.yafa.activity;

import android.animation.Animator;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ListPopupWindow;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.mellevel.yafa.R;
import com.mellevel.yafa.adapter.TagsAutoCompleteAdapter;
import com.mellevel.yafa.enums.Font;
import com.mellevel.yafa.enums.Opacity;
import com.mellevel.yafa.helper.RecipeBuilder;
import com.mellevel.yafa.jsonModel.input.IngredientAmount;
import com.mellevel.yafa.jsonModel.input.RecipeTag;
import com.mellevel.yafa.jsonModel.input.RefinedError;
import com.mellevel.yafa.jsonModel.input.Step;
import com.mellevel.yafa.jsonModel.output.EditRecipe;
import com.mellevel.yafa.jsonModel.output.RecipeReadEdit;
import com.mellevel.yafa.network.EmptyResponseImpl;
import com.mellevel.yafa.network.ErrorDescriptor;
import com.mellevel.yafa.network.ErrorListenerImpl;
import com.mellevel.yafa.severRequest.RecipeRequest;
import com.mellevel.yafa.util.NumberFormatUtil;
import com.mellevel.yafa.util.ViewIdGenerator;
import com.mellevel.yafa.view.CustomFontButton;
import com.mellevel.yafa.view.CustomFontEditText;
import com.mellevel.yafa.view.CustomFontTextView;
import com.mellevel.yafa.view.CustomImageView;
import com.wefika.flowlayout.FlowLayout;

public class RecipeEditActivity extends AppCompatActivity{

    CustomFontEditText tagEditText;
    FlowLayout tagsFlowLayout;
    CustomImageView addTagImage;
    /**
     * Anchored to tagEditText and fed by tagSearchAdapter; tagTextWatcher shows or dismisses it on
     * each text change.
     */
    ListPopupWindow tagSuggestionPopup;
    TagsAutoCompleteAdapter tagSearchAdapter;
    /**
     * Shown in place of addTagImage while a tag search runs; the adapter's onSearchComplete
     * callback swaps the two back.
     */
    View tagSearchLoadingView;

    private LinearLayout ingredientsContainer;
    private LinearLayout stepsContainer;
    private CustomFontEditText recipeNameEditText;
    private CustomFontEditText servingSizeEditText;
    private CustomFontEditText cookingTimeEditText;
    private CustomFontButton updateRecipeButton;

    private NestedScrollView recipeScrollView;
    private FrameLayout recipeActionsFrame;
    private View recipeActionsDivider;
    private FrameLayout loadingFrame;
    private LinearLayout errorLayout;
    private CustomFontTextView errorText;
    /**
     * Turns a RefinedError into the message shown in the error layout or in a toast.
     */
    private ErrorDescriptor errorDescriptor;

    /**
     * Holds the server response; its values are copied into the views and the builder once, when
     * the load succeeds.
     */
    private RecipeReadEdit recipeReadEdit;
    /**
     * Falls back to 0 when the intent has no "recipeId" extra; the same id is used for both the
     * load and the update request.
     */
    private int recipeId;
    private RecipeRequest recipeRequest;

    /**
     * Holds the tags, the ingredient entries and the step entries, the latter two keyed by row
     * view id; build() turns them into the EditRecipe payload or throws RecipeException.
     */
    RecipeBuilder recipeBuilder;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        errorDescriptor = new ErrorDescriptor(this);
        setContentView(R.layout.activity_recipe_edit);

        // Created before any row exists, because createIngredientRow and createStepRow register
        // their ids with it as soon as they are called.
        recipeBuilder = new RecipeBuilder(true);
        recipeRequest = new RecipeRequest();
        recipeId = getIntent().getIntExtra("recipeId",0);

        ingredientsContainer = (LinearLayout) findViewById(R.id.linear_ingredients_container);
        stepsContainer = (LinearLayout) findViewById(R.id.linear_steps_container);
        tagEditText = (CustomFontEditText) findViewById(R.id.edt_tag);
        recipeNameEditText = (CustomFontEditText) findViewById(R.id.edt_recipe_name);
        servingSizeEditText = (CustomFontEditText) findViewById(R.id.edt_serving_size);
        cookingTimeEditText = (CustomFontEditText) findViewById(R.id.edt_cooking_time);
        tagsFlowLayout = (FlowLayout) findViewById(R.id.flow_layout_tags);
        addTagImage = (CustomImageView) findViewById(R.id.img_add_tag);
        updateRecipeButton = (CustomFontButton) findViewById(R.id.btn_update_recipe);
        errorText = (CustomFontTextView) findViewById(R.id.txt_error);
        errorLayout = (LinearLayout) findViewById(R.id.linear_error);
        recipeScrollView = (NestedScrollView) findViewById(R.id.nested_scroll_recipe);
        recipeActionsFrame = (FrameLayout) findViewById(R.id.frame_recipe_actions);
        recipeActionsDivider = findViewById(R.id.view_recipe_actions_divider);
        loadingFrame = (FrameLayout) findViewById(R.id.frame_loading);

        tagSearchLoadingView = findViewById(R.id.view_tag_search_loading);
        tagSuggestionPopup = new ListPopupWindow(this);
        // With ADJUST_RESIZE the window resizes for the soft keyboard, which keeps the popup
        // placed relative to the edit text.
        tagSuggestionPopup.setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        tagSuggestionPopup.setPromptPosition(ListPopupWindow.POSITION_PROMPT_BELOW);
        tagSuggestionPopup.setWidth(LayoutParams.WRAP_CONTENT);
        tagSuggestionPopup.setHeight(LayoutParams.WRAP_CONTENT);
        tagSearchAdapter = new TagsAutoCompleteAdapter(RecipeEditActivity.this);
        // Undoes the spinner swap that tagTextWatcher.onTextChanged makes at the start of each
        // search.
        tagSearchAdapter.setOnTagSearchResultListener(new TagsAutoCompleteAdapter.OnTagSearchResultListener() {
            @Override
            public void onSearchComplete() {
                tagSearchLoadingView.setVisibility(View.GONE);
                addTagImage.setVisibility(View.VISIBLE);
            }
        });
        tagSuggestionPopup.setAdapter(tagSearchAdapter);
        tagSuggestionPopup.setAnchorView(tagEditText);
        tagSuggestionPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The watcher is detached while the field is cleared, so that setText("") does not
                // start another search or toggle the popup that is dismissed below.
                tagEditText.removeTextChangedListener(tagTextWatcher);
                tagEditText.setText("");
                tagEditText.addTextChangedListener(tagTextWatcher);

                // Any exception from addTag or createTagView is reported as a duplicate tag, and
                // in that case no chip is added.
                String selectedTag = tagSearchAdapter.getItem(position);
                tagSearchAdapter.selectTag(selectedTag);
                try {
                    recipeBuilder.addTag(selectedTag);
                    tagsFlowLayout.addView(createTagView(selectedTag));
                }catch (Exception e){
                    Toast.makeText(RecipeEditActivity.this, getString(R.string.error_duplicate_tag), Toast.LENGTH_SHORT).show();
                }
                tagSuggestionPopup.dismiss();

            }
        });


        // The request is asynchronous; the form is filled only in the response callback, and the
        // error callback hides the form and shows a message in its place.
        recipeRequest.getRecipeEdit(recipeId, new Response.Listener<RecipeReadEdit>() {
            @Override
            public void onResponse(RecipeReadEdit response) {
                errorLayout.setVisibility(View.GONE);
                loadingFrame.setVisibility(View.GONE);
                recipeScrollView.setVisibility(View.VISIBLE);
                recipeActionsFrame.setVisibility(View.VISIBLE);
                recipeActionsDivider.setVisibility(View.VISIBLE);

                // Kept only so its getters can be read below; later edits go to recipeBuilder, not
                // to this object.
                recipeReadEdit = response;

                // Numbers are shown with a unit suffix; the focus listeners strip it for editing,
                // and the update handler strips it before parsing.
                cookingTimeEditText.setFarsiText(String.valueOf(recipeReadEdit.getCookingTime()) + " (دقیقه)");
                recipeNameEditText.setFarsiText(recipeReadEdit.getRecipeName());
                servingSizeEditText.setFarsiText(String.valueOf(recipeReadEdit.getServingSize())+ " (نفر)");

                // Each tag goes through the builder, a chip and the adapter selection. A duplicate
                // is skipped with a toast and the loop goes on with the next tag.
                for (RecipeTag tag: recipeReadEdit.getRecipeTags()){
                    try {
                        recipeBuilder.addTag(tag.getName());
                        tagsFlowLayout.addView(createTagView(tag.getName()));
                        tagSearchAdapter.selectTag(tag.getName());
                    }catch (Exception e){
                        Toast.makeText(RecipeEditActivity.this, getString(R.string.error_duplicate_tag), Toast.LENGTH_SHORT).show();
                    }
                }

                // Rows are registered in server order, then one empty row is added for new input.
                // For example, 3 ingredients give 4 rows and 4 builder entries, and the last id
                // belongs to the empty row.
                for (IngredientAmount ingredientAmount: recipeReadEdit.getIngredientAmounts()){
                    ingredientsContainer.addView(createIngredientRow(ingredientAmount, false));
                }
                ingredientsContainer.addView(createIngredientRow(null, true));


                // Steps follow the same pattern as ingredients: one row per server step, then a
                // trailing empty row.
                for (Step step: recipeReadEdit.getSteps()){
                    stepsContainer.addView(createStepRow(step, false));
                }
                stepsContainer.addView(createStepRow(null, true));
            }
        }, new ErrorListenerImpl.CustomErrorListener() {
            @Override
            public void onError(RefinedError errorDetail) {
                // A failed load leaves only the error layout visible, so the form can't be edited
                // or submitted.
                errorText.setText(errorDescriptor.getNetError(errorDetail));
                errorLayout.setVisibility(View.VISIBLE);
                loadingFrame.setVisibility(View.GONE);
                recipeScrollView.setVisibility(View.GONE);
                recipeActionsFrame.setVisibility(View.GONE);
                recipeActionsDivider.setVisibility(View.GONE);
            }
        });

        assert tagEditText != null;
        // Attached after the popup and the adapter exist, since its onTextChanged uses both.
        tagEditText.addTextChangedListener(tagTextWatcher);
        addTagImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String typedTagName = tagEditText.getText().toString();
                // Names of one character or none are rejected. "a" shows the too-short toast; "ab"
                // is accepted.
                if (typedTagName.length() > 1) {
                    // The watcher stays attached here, so clearing the field runs one more search
                    // for the empty string; the dismiss below then closes the popup.
                    tagEditText.setText("");
                    try {
                        recipeBuilder.addTag(typedTagName);
                        tagsFlowLayout.addView(createTagView(typedTagName));
                        // Selected only once it is added, so removing its one chip deselects it.
                        tagSearchAdapter.selectTag(typedTagName);
                    }catch (Exception e){
                        Toast.makeText(RecipeEditActivity.this, getString(R.string.error_duplicate_tag), Toast.LENGTH_SHORT).show();
                    }
                    tagSuggestionPopup.dismiss();
                }else{
                    Toast.makeText(RecipeEditActivity.this, getString(R.string.error_too_short_tag), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Example: "45" plus the suffix becomes "45" on focus and gets the suffix back on blur. An
        // empty field stays empty on blur.
        cookingTimeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String inputText = cookingTimeEditText.getText().toString();
                if (hasFocus){
                    if (inputText.endsWith(" (دقیقه)")){
                        cookingTimeEditText.setFarsiText(inputText.replace(" (دقیقه)",""));
                    }
                }else{
                    if (!inputText.isEmpty()) {
                        cookingTimeEditText.setFarsiText(inputText + " (دقیقه)");
                    }
                }
            }
        });

        // Same suffix handling as the cooking time field, using the serving-size suffix.
        servingSizeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String inputText = servingSizeEditText.getText().toString();
                if (hasFocus){
                    if (inputText.endsWith(" (نفر)")){
                        servingSizeEditText.setFarsiText(inputText.replace(" (نفر)",""));
                    }
                }else{
                    if (!inputText.isEmpty()) {
                        servingSizeEditText.setFarsiText(inputText + " (نفر)");
                    }
                }
            }
        });

        updateRecipeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cooking time, serving size and name are pushed into the builder first; build()
                // then validates everything. An empty time or size field is not passed to the
                // builder at all.
                try {
                    String cookingTime = cookingTimeEditText.getText().toString();
                    if (!cookingTime.isEmpty()){
                        // A non-numeric entry is reported as a missing value, through the
                        // RecipeException catch below.
                        try {
                            // Example: "45" with its suffix is stripped to "45", passed through
                            // NumberFormatUtil.convertToEnglish and parsed to 45. Text such as
                            // "abc" throws NumberFormatException and is reported as
                            // NullCookingTime.
                            recipeBuilder.setCookingTime(Integer.parseInt(String.valueOf(NumberFormatUtil.convertToEnglish(cookingTime.replace(" (دقیقه)","")))));
                        }catch (NumberFormatException e){
                            throw new RecipeBuilder.RecipeException(RecipeBuilder.RecipeError.NullCookingTime);
                        }
                    }
                    String servingSize = servingSizeEditText.getText().toString();
                    if (!servingSize.isEmpty()){
                        try {
                            // Same conversion as above; unparsable text is reported as
                            // NullServingSize.
                            recipeBuilder.setServingSize(Integer.parseInt(String.valueOf(NumberFormatUtil.convertToEnglish(servingSize.replace(" (نفر)","")))));
                        }catch (NumberFormatException e){
                            throw new RecipeBuilder.RecipeException(RecipeBuilder.RecipeError.NullServingSize);
                        }
                    }
                    // Set without checking, so an empty name reaches the builder as an empty
                    // string.
                    recipeBuilder.setRecipeName(recipeNameEditText.getText().toString());

                    // Throws RecipeException when validation fails, which skips the network call
                    // below.
                    EditRecipe editRecipe = recipeBuilder.build();
                    // On success the screen closes. On failure only a toast is shown and the form
                    // stays as it is, so the user can try again.
                    recipeRequest.updateRecipe(recipeId, editRecipe, new EmptyResponseImpl.OnEmptyResponseListener() {
                        @Override
                        public void onEmptyResponse() {
                            // Reports success to the calling activity before closing.
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    }, new ErrorListenerImpl.CustomErrorListener() {
                        @Override
                        public void onError(RefinedError errorDetail) {
                            Toast.makeText(RecipeEditActivity.this, errorDescriptor.getNetError(errorDetail), Toast.LENGTH_LONG).show();
                        }
                    });
                } catch (RecipeBuilder.RecipeException e) {
                    // Each RecipeError has its own message. A value with no case here shows no
                    // toast, though the stack trace is still printed.
                    switch (e.getError()){
                        case NullRecipeName:
                            Toast.makeText(RecipeEditActivity.this, getString(R.string.error_null_recipe_name), Toast.LENGTH_LONG).show();
                            break;
                        case NullRecipeImage:
                            Toast.makeText(RecipeEditActivity.this, getString(R.string.error_no_recipe_image), Toast.LENGTH_LONG).show();
                            break;
                        case NullCookingTime:
                            Toast.makeText(RecipeEditActivity.this, getString(R.string.error_null_cooking_time), Toast.LENGTH_LONG).show();
                            break;
                        case NullServingSize:
                            Toast.makeText(RecipeEditActivity.this, getString(R.string.error_null_serving_size), Toast.LENGTH_LONG).show();
                            break;
                        case NoIngredients:
                            Toast.makeText(RecipeEditActivity.this, getString(R.string.error_no_ingredients), Toast.LENGTH_LONG).show();
                            break;
                        case NoSteps:
                            Toast.makeText(RecipeEditActivity.this, getString(R.string.error_no_steps), Toast.LENGTH_LONG).show();
                            break;
                        case NotEnoughTags:
                            Toast.makeText(RecipeEditActivity.this, getString(R.string.error_not_enough_tags), Toast.LENGTH_LONG).show();
                            break;
                    }
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Inflates a row, gives it a fresh view id, registers that id with the builder and wires its
     * watchers. With isEmptyRow false, ingredientAmount must be non-null, because its fields are
     * read to prefill the row.
     */
    private View createIngredientRow(IngredientAmount ingredientAmount, final boolean isEmptyRow){
        final View ingredientRowView = getLayoutInflater().inflate(R.layout.partial_ingredient_input, ingredientsContainer, false);

        final int rowId;

        // View.generateViewId exists from API 17; older devices use ViewIdGenerator. Ids must be
        // unique in the container, because removal finds rows with findViewById and the builder
        // keys its entries on them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            rowId = View.generateViewId();
        }else{
            rowId = ViewIdGenerator.generateViewId();
        }

        ingredientRowView.setId(rowId);
        // Must come before any getIngredient(rowId) call below and in the watchers.
        recipeBuilder.addIngredient(rowId);

        final CustomFontEditText nameEditText = (CustomFontEditText) ingredientRowView.findViewById(R.id.edt_ingredient_name);
        final CustomFontEditText amountEditText = (CustomFontEditText) ingredientRowView.findViewById(R.id.edt_amount_and_unit);
        final CustomImageView removeImage = (CustomImageView) ingredientRowView.findViewById(R.id.img_remove_ingredient);
        if (!isEmptyRow){
            removeImage.setVisibility(View.VISIBLE);
            nameEditText.setFarsiText(ingredientAmount.getIngredientName());
            // The builder stores the field's text as displayed after setFarsiText, not the raw
            // server value.
            recipeBuilder.getIngredient(rowId).setName(nameEditText.getText().toString());

            // Amount and unit are joined with a single space, and either may be null. "2" and
            // "cup" give "2 cup"; null and "cup" give "cup"; "2" and null give "2"; both null give
            // "".
            String amountAndUnit = "";
            if (ingredientAmount.getAmount() != null){
                amountAndUnit = ingredientAmount.getAmount();
            }
            if (ingredientAmount.getUnitName() != null){
                if (!amountAndUnit.isEmpty()){
                    amountAndUnit += " ";
                }
                amountAndUnit += ingredientAmount.getUnitName();
            }

            recipeBuilder.getIngredient(rowId).setAmountAndUnit(amountAndUnit);
            amountEditText.setFarsiText(amountAndUnit);
        }
        // Watchers are added after the prefill above, so filling a loaded row does not trigger row
        // creation.
        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps the builder's copy of the name in step with every keystroke.
                recipeBuilder.getIngredient(rowId).setName(nameEditText.getText().toString());
                // When the name is cleared, the builder decides whether the trailing empty row
                // should go. If so, that row is dropped from both the builder and the container,
                // and this row's remove icon is hidden.
                if (s.length() == 0){
                    if (recipeBuilder.shouldRemoveNextIngredientRow(rowId)){
                        int lastChildId = recipeBuilder.getLastIngredientViewId();
                        recipeBuilder.removeIngredient(lastChildId);
                        ingredientsContainer.removeView(ingredientsContainer.findViewById(lastChildId));
                        removeImage.setVisibility(View.INVISIBLE);
                    }
                }else{
                    // This fires on the first character typed into the trailing row, because only
                    // that row matches the last id. Typing "s" into the empty last row appends a
                    // new empty row; typing "a" after that does nothing, because the row is no
                    // longer last.
                    if (before == 0 && rowId == recipeBuilder.getLastIngredientViewId()) {
                        removeImage.setVisibility(View.VISIBLE);
                        View emptyRowView = createIngredientRow(null, true);
                        ingredientsContainer.addView(emptyRowView);
                        YoYo.with(Techniques.FadeInDown)
                                .duration(300)
                                .playOn(emptyRowView);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        amountEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only keeps the model in sync; editing the amount never adds or removes rows.
                recipeBuilder.getIngredient(rowId).setAmountAndUnit(s.toString());
            }
        });

        removeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The row is taken as the icon's direct parent, which is the view that carries
                // rowId.
                final int currentRowId = ((View) v.getParent()).getId();
                // The trailing row can't be removed through its icon.
                if (currentRowId != recipeBuilder.getLastIngredientViewId()) {

                    // The row fades out over 300 ms and leaves the container when the animation
                    // ends, while its builder entry is removed straight away below.
                    YoYo.with(Techniques.FadeOut)
                            .withListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    ingredientsContainer.removeView((View) v.getParent());
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            })
                            .duration(300)
                            .playOn((View) v.getParent());

                    recipeBuilder.removeIngredient(currentRowId);

                }
            }

        });

        return ingredientRowView;
    }

    /**
     * Runs on every text change, including a change to "". It shows the spinner and starts a
     * search, then shows the popup if the field is attached to a window and the popup is hidden;
     * otherwise it dismisses the popup. So if the popup is already showing, the next change closes
     * it.
     */
    final TextWatcher tagTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            tagSearchLoadingView.setVisibility(View.VISIBLE);
            addTagImage.setVisibility(View.GONE);
            tagSearchAdapter.updateSimilarTags(s.toString());
            if ((tagEditText.getWindowToken() != null) & !(tagSuggestionPopup.isShowing())) {
                tagSuggestionPopup.show();
            } else {
                tagSuggestionPopup.dismiss();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Tapping a chip removes the tag from the adapter selection, the builder and the layout, keyed
     * by the tag itself (the displayed text has its digits in Persian).
     */
    final CustomFontTextView createTagView(String tagText){
        CustomFontTextView tagView = new CustomFontTextView(RecipeEditActivity.this);
        tagView.setFarsiText(tagText);
        // The size comes from a dimension already in pixels. The margins and padding below are raw
        // pixel values that are not scaled for screen density.
        tagView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.size_text_small));
        tagView.setFont(Font.IRANSansMobile);
        tagView.setTextOpacity(Opacity.DarkPrimary);
        FlowLayout.LayoutParams tagParams = new FlowLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tagParams.setMargins(20, 20, 20, 20);
        tagView.setLayoutParams(tagParams);
        tagView.setPadding(20,10,20,10);
        tagView.setBackgroundResource(R.drawable.tag_round_rect);
        tagView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes exactly the chip that was tapped, so other chips with the same text stay
                // on screen.
                tagSearchAdapter.deselectTag(tagText);
                recipeBuilder.removeTag(tagText);
                tagsFlowLayout.removeView((v));
            }
        });

        return tagView;
    }

    /**
     * Builds a step row the same way as an ingredient row. A filled row shows the server's step
     * number and text, and step must then be non-null.
     */
    private View createStepRow(Step step, final boolean isEmptyRow){

        final View stepRowView = getLayoutInflater().inflate(R.layout.partial_step_row, stepsContainer, false);
        final CustomFontEditText stepDescriptionEditText = (CustomFontEditText) stepRowView.findViewById(R.id.edt_step_description);
        final CustomFontTextView stepNumTextView = (CustomFontTextView) stepRowView.findViewById(R.id.txt_step_num);
        final CustomImageView removeImageView = (CustomImageView) stepRowView.findViewById(R.id.img_remove_step);

        final int rowId;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            rowId = View.generateViewId();
        }else{
            rowId = ViewIdGenerator.generateViewId();
        }

        stepRowView.setId(rowId);
        recipeBuilder.addStep(rowId);

        if (!isEmptyRow){
            removeImageView.setVisibility(View.VISIBLE);
            stepDescriptionEditText.setFarsiText(step.getText());
            stepNumTextView.setFarsiText(String.valueOf(step.getStepNum()));
            recipeBuilder.setStepDescription(rowId, step.getText());
        } else {
            // The count includes the id registered just above, so 1 means this empty row is the
            // only step. With 0 server steps the hint shows; with 3 the count is 4 and nothing
            // changes.
            if (recipeBuilder.getNumOfSteps() == 1){
                removeImageView.setVisibility(View.GONE);
                stepDescriptionEditText.setHint(getString(R.string.hint_first_step));
                stepNumTextView.setText("");
            }
        }


        removeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the removal, the first remaining row gets the first-step hint, and rows 0
                // to count-2 are renumbered from 1, which leaves the trailing row without a
                // number. Example: A, B, C and an empty row, with B removed, give a count of 3, so
                // A becomes 1 and C becomes 2. getChildAt(0) needs at least one row left.
                recipeBuilder.removeStep(rowId);
                stepsContainer.removeView(stepsContainer.findViewById(rowId));

                CustomFontEditText descEditText = (CustomFontEditText) stepsContainer.getChildAt(0).findViewById(R.id.edt_step_description);
                descEditText.setHint(getString(R.string.hint_first_step));
                for (int i = 0; i < recipeBuilder.getNumOfSteps() - 1; i++) {
                    CustomFontTextView stepNumTxt = (CustomFontTextView) stepsContainer.getChildAt(i).findViewById(R.id.txt_step_num);
                    stepNumTxt.setFarsiText(String.valueOf(i+1));
                }
            }
        });

        stepDescriptionEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Keeps the builder's description for this row in step with the field.
                recipeBuilder.setStepDescription(rowId, stepDescriptionEditText.getText().toString());
                // When the description is cleared and the builder asks for it, the trailing row is
                // removed and this row becomes the new empty tail: its icon and number are hidden.
                // If it is then the only step, it gets the first-step hint.
                if (s.length() == 0){
                    if (recipeBuilder.shouldRemoveNextStepRow(rowId)){

                        int lastChildId = recipeBuilder.getLastStepViewId();

                        recipeBuilder.removeStep(lastChildId);
                        stepsContainer.removeView(stepsContainer.findViewById(lastChildId));
                        removeImageView.setVisibility(View.GONE);
                        stepNumTextView.setText("");
                        if (recipeBuilder.getNumOfSteps() == 1){
                            stepDescriptionEditText.setHint(getString(R.string.hint_first_step));
                        }
                    }
                }else{
                    // The number shown is the count before the new row is added. With 2 filled
                    // rows and this one, the count is 3, so this row shows 3, and the new empty
                    // row raises the count to 4.
                    if (before == 0 && rowId == recipeBuilder.getLastStepViewId()) {

                        stepNumTextView.setFarsiText(String.valueOf(recipeBuilder.getNumOfSteps()));
                        removeImageView.setVisibility(View.VISIBLE);
                        // At this point the count is above 1, so the new row does not take the
                        // first-step branch in createStepRow.
                        stepsContainer.addView(createStepRow(null, true));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        return stepRowView;
    }
}
