/*
 * Builds a new recipe from a form and posts it to the server. onCreate wires every widget to one
 * shared RecipeBuilder: tags come from an autocomplete popup or the add button, ingredient and
 * step rows grow one at a time as the last row gets text, and the image dialog stores a compressed
 * file. The update button copies the numeric and name fields into the builder, calls build(), and
 * hands the result plus the image to RecipeRequest; a RecipeException becomes a toast instead.
 * Rows are keyed in the builder by generated view ids, so containers and builder must be changed
 * together.
 */
package com.mellevel.yafa.activity;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ListPopupWindow;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.mellevel.yafa.R;
import com.mellevel.yafa.adapter.TagsAutoCompleteAdapter;
import com.mellevel.yafa.enums.Font;
import com.mellevel.yafa.enums.Opacity;
import com.mellevel.yafa.fragment.ImageUploadFragmentDialog;
import com.mellevel.yafa.helper.RecipeBuilder;
import com.mellevel.yafa.jsonModel.input.RefinedError;
import com.mellevel.yafa.jsonModel.output.EditRecipe;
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

import java.io.File;

public class NewRecipeActivity extends AppCompatActivity {

    /**
     * Holds one inflated ingredient row per builder entry; each row's view id is its key in
     * recipeBuilder.
     */
    private LinearLayout ingredientsContainer;
    /**
     * Step rows in display order; the child index is what the remove handler uses to renumber
     * steps.
     */
    private LinearLayout stepsContainer;
    CustomFontEditText tagInput;
    private CustomFontEditText servingSizeInput;
    private CustomFontEditText cookingTimeInput;
    private CustomFontEditText recipeNameInput;
    /**
     * Suggestion list fed by tagAdapter and anchored under tagInput; shown and dismissed by
     * tagTextWatcher.
     */
    ListPopupWindow tagPopup;
    TagsAutoCompleteAdapter tagAdapter;
    FlowLayout tagFlowLayout;
    CustomImageView addTagImage;
    /**
     * Model that every listener writes into; build() on submit checks it and throws
     * RecipeException for anything missing.
     */
    RecipeBuilder recipeBuilder;
    private CustomFontButton updateRecipeButton;
    private CustomImageView recipeImageView;
    private RecipeRequest recipeRequest;
    /**
     * Shown in place of addTagImage while a tag search is running.
     */
    View tagLoadingView;
    private ImageView backButton;
    private ErrorDescriptor errorDescriptor;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        errorDescriptor = new ErrorDescriptor(this);

        setContentView(R.layout.activity_new_recipe);

        // Must exist before createIngredientRow and createStepRow run below, since both register
        // their row ids in it.
        recipeBuilder = new RecipeBuilder(false);
        recipeRequest = new RecipeRequest();
        ingredientsContainer = (LinearLayout) findViewById(R.id.linear_ingredients_container);
        stepsContainer = (LinearLayout) findViewById(R.id.linear_steps_container);
        tagInput = (CustomFontEditText) findViewById(R.id.edt_tag);
        recipeNameInput = (CustomFontEditText) findViewById(R.id.edt_recipe_name);
        servingSizeInput = (CustomFontEditText) findViewById(R.id.edt_serving_size);
        cookingTimeInput = (CustomFontEditText) findViewById(R.id.edt_cooking_time);
        tagFlowLayout = (FlowLayout) findViewById(R.id.flow_layout_tags);
        addTagImage = (CustomImageView) findViewById(R.id.img_add_tag);
        updateRecipeButton = (CustomFontButton) findViewById(R.id.btn_update_recipe);
        recipeImageView = (CustomImageView) findViewById(R.id.img_set_recipe_image);
        backButton = (ImageView) findViewById(R.id.btn_img_back);
        tagLoadingView = findViewById(R.id.view_tag_search_loading);

        // setup list popup window

        tagPopup = new ListPopupWindow(this);
        tagPopup.setDropDownGravity(Gravity.END);
        tagPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        tagPopup.setPromptPosition(ListPopupWindow.POSITION_PROMPT_BELOW);
        tagPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        tagPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // setup tag auto-complete adapter

        tagAdapter = new TagsAutoCompleteAdapter(this);
        // Undoes what tagTextWatcher does on each keystroke, bringing the add button back once the
        // adapter reports its search done.
        tagAdapter.setOnTagSearchResultListener(new TagsAutoCompleteAdapter.OnTagSearchResultListener() {
            @Override
            public void onSearchComplete() {
                tagLoadingView.setVisibility(View.GONE);
                addTagImage.setVisibility(View.VISIBLE);
            }
        });
        tagPopup.setAdapter(tagAdapter);
        // The anchor has to be set before tagTextWatcher calls show().
        tagPopup.setAnchorView(tagInput);
        // Replaces the WRAP_CONTENT width set above; the last setWidth before show() is the one
        // used.
        tagPopup.setWidth(getResources().getDimensionPixelSize(R.dimen.view_height_xxxx_large));
        tagPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // setText("") would otherwise fire tagTextWatcher, which starts a search for empty
                // text and can reopen the popup; detaching it around the clear avoids both.
                tagInput.removeTextChangedListener(tagTextWatcher);
                tagInput.setText("");
                tagInput.addTextChangedListener(tagTextWatcher);

                // Read from the adapter by the clicked position before anything else changes its
                // contents.
                String tag = tagAdapter.getItem(position);
                tagAdapter.selectTag(tag);
                // A duplicate tag only shows a toast, and no second chip is added for it.
                try {
                    recipeBuilder.addTag(tag);
                } catch (Exception e) {
                    Toast.makeText(NewRecipeActivity.this, getString(R.string.error_duplicate_tag), Toast.LENGTH_SHORT).show();
                    tagPopup.dismiss();
                    return;
                }
                // add to tag list

                CustomFontTextView newTextView = new CustomFontTextView(NewRecipeActivity.this);
                newTextView.setFarsiText(tag);
                newTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.size_text_small));
                newTextView.setFont(Font.IRANSansMobile);
                newTextView.setTextOpacity(Opacity.DarkPrimary);
                // Margins and padding are raw pixels, so chips look smaller on denser screens.
                FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(
                        FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(20, 20, 20, 20);
                newTextView.setLayoutParams(lp);
                newTextView.setPadding(20, 10, 20, 10);
                newTextView.setBackgroundResource(R.drawable.tag_round_rect);
                newTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tag itself is the key for deselecting and removing it, since the
                        // chip's text has its digits turned Persian by setFarsiText.
                        String tagRemoved = tag;
                        tagAdapter.deselectTag(tagRemoved);
                        recipeBuilder.removeTag(tagRemoved);
                        tagFlowLayout.removeView(v);
                    }
                });
                // The chip is added only after addTag succeeded, so each chip matches one tag in
                // the builder.
                tagFlowLayout.addView(newTextView);
                tagPopup.dismiss();
            }
        });
        // The form starts with one blank ingredient row and one blank step row; later rows are
        // appended by those rows' text watchers.
        ingredientsContainer.addView(createIngredientRow());
        stepsContainer.addView(createStepRow());

        assert tagInput != null;
        // Attached only now because its body uses tagPopup, tagAdapter and the loading views set
        // up above.
        tagInput.addTextChangedListener(tagTextWatcher);
        addTagImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String tag = tagInput.getText().toString();
                // At least two characters are needed: "a" shows error_too_short_tag while "ab" is
                // accepted. The text is not trimmed, so spaces count toward the length.
                if (tag.length() > 1) {
                    // The watcher stays attached here, so this clear runs a search for empty text
                    // and hides addTagImage until onSearchComplete; the zero count then makes the
                    // watcher dismiss the popup.
                    tagInput.setText("");
                    // clear original edittext

                    try {
                        recipeBuilder.addTag(tag);
                    } catch (Exception e) {
                        Toast.makeText(NewRecipeActivity.this, getString(R.string.error_duplicate_tag), Toast.LENGTH_SHORT).show();
                        tagPopup.dismiss();
                        return;
                    }
                    // Selected only once it is added, so removing its one chip deselects it.
                    tagAdapter.selectTag(tag);

                    // add to tag list

                    CustomFontTextView newTextView = new CustomFontTextView(NewRecipeActivity.this);
                    newTextView.setFarsiText(tag);
                    newTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.size_text_small));
                    newTextView.setFont(Font.IRANSansMobile);
                    newTextView.setTextOpacity(Opacity.DarkPrimary);
                    FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(
                            FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(20, 20, 20, 20);
                    newTextView.setLayoutParams(lp);
                    newTextView.setPadding(20, 10, 20, 10);
                    newTextView.setBackgroundResource(R.drawable.tag_round_rect);
                    newTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The lambda-free inner class captures tag, so the same string used
                            // for addTag is used to undo it.
                            tagAdapter.deselectTag(tag);
                            recipeBuilder.removeTag(tag);
                            tagFlowLayout.removeView(v);
                        }
                    });
                    tagFlowLayout.addView(newTextView);
                    tagPopup.dismiss();
                } else
                    Toast.makeText(NewRecipeActivity.this, getString(R.string.error_too_short_tag), Toast.LENGTH_SHORT).show();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        // Opens the upload dialog on each tap; a later success replaces the image kept in the
        // builder.
        recipeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageUploadFragmentDialog.newInstance(new ImageUploadFragmentDialog.OnImageResultListener() {
                    @Override
                    public void onSuccess(File compressedImage) {
                        // The file is stored before decoding, so the builder holds the image even
                        // if the preview bitmap cannot be made.
                        recipeBuilder.setRecipeImage(compressedImage);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        Bitmap bitmap = BitmapFactory.decodeFile(compressedImage.getAbsolutePath(), options);
                        // Padding is cleared and the height switched to WRAP_CONTENT so the view
                        // takes the picture's aspect ratio instead of the placeholder size; the
                        // cast needs the view's parent to be a FrameLayout.
                        recipeImageView.setAdjustViewBounds(true);
                        recipeImageView.setPadding(0, 0, 0, 0);
                        FrameLayout.LayoutParams frame = (FrameLayout.LayoutParams) recipeImageView.getLayoutParams();
                        frame.height = FrameLayout.LayoutParams.WRAP_CONTENT;
                        recipeImageView.setLayoutParams(frame);
                        recipeImageView.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onError() {

                    }
                }).show(getFragmentManager(), "uploadImageDialog");
            }
        });

        // While focused the field holds only the number; on losing focus the suffix is appended
        // for display. For example "45" becomes "45" plus the suffix on blur and goes back to "45"
        // on the next focus.
        cookingTimeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                String field = cookingTimeInput.getText().toString();
                if (hasFocus) {
                    // Only stripped when present, so a field whose text was edited away from the
                    // suffix is left alone.
                    if (field.endsWith(" (دقیقه)")) {
                        cookingTimeInput.setText(field.replace(" (دقیقه)", ""));
                    }
                } else if (!field.isEmpty()) {
                    field += " (دقیقه)";
                    cookingTimeInput.setText(field);

                }

            }
        });

        // Same suffix handling as cooking time, but written through setFarsiText.
        servingSizeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                String field = servingSizeInput.getText().toString();
                if (hasFocus) {
                    if (field.endsWith(" (نفر)")) {
                        servingSizeInput.setFarsiText(field.replace(" (نفر)", ""));
                    }
                } else if (!field.isEmpty()) {
                    field += " (نفر)";
                    servingSizeInput.setFarsiText(field);
                }

            }
        });

        updateRecipeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Traced: a field showing "45" plus the suffix has the suffix removed, is
                    // passed through convertToEnglish, and Integer.parseInt yields 45 for
                    // setCookingTime.
                    String cookingTime = cookingTimeInput.getText().toString();
                    // Empty fields are skipped rather than parsed, which leaves it to build() to
                    // report a missing value. convertToEnglish maps the digits first so
                    // Integer.parseInt can read them. Leftover text that is not a number is
                    // reported as the field's missing value by the catch below.
                    if (!cookingTime.isEmpty())
                        try {
                            recipeBuilder.setCookingTime(Integer.parseInt(String.valueOf(
                                    NumberFormatUtil.convertToEnglish(cookingTime.replace(" (دقیقه)", "")))));
                        } catch (NumberFormatException e) {
                            throw new RecipeBuilder.RecipeException(RecipeBuilder.RecipeError.NullCookingTime);
                        }
                    String servingSize = servingSizeInput.getText().toString();
                    if (!servingSize.isEmpty())
                        try {
                            recipeBuilder.setServingSize(Integer.parseInt(String.valueOf(
                                    NumberFormatUtil.convertToEnglish(servingSize.replace(" (نفر)", "")))));
                        } catch (NumberFormatException e) {
                            throw new RecipeBuilder.RecipeException(RecipeBuilder.RecipeError.NullServingSize);
                        }
                    // Set even when empty; build() decides whether the name is acceptable.
                    recipeBuilder.setRecipeName(recipeNameInput.getText().toString());


                    // If build() throws, control jumps to the catch below and no request is sent.
                    EditRecipe newRecipe = recipeBuilder.build();
                    // The image file travels next to the EditRecipe model rather than inside it.
                    recipeRequest.createNewRecipe(newRecipe, recipeBuilder.getRecipeImage(),
                            new EmptyResponseImpl.OnEmptyResponseListener() {
                                @Override
                                public void onEmptyResponse() {
                                    Toast.makeText(NewRecipeActivity.this, getString(R.string.message_successful_recipe_post), Toast.LENGTH_LONG).show();
                                    // RESULT_OK lets a caller that started this screen for a
                                    // result tell a posted recipe from a cancelled one.
                                    setResult(Activity.RESULT_OK);
                                    finish();
                                }
                            }, new ErrorListenerImpl.CustomErrorListener() {
                                @Override
                                public void onError(RefinedError error) {
                                    // On failure the screen stays open with all input in place, so
                                    // the user can correct it and press the button again.
                                    Toast.makeText(NewRecipeActivity.this, errorDescriptor.getNetError(error), Toast.LENGTH_LONG).show();
                                }
                            });
                } catch (RecipeBuilder.RecipeException ex) {
                    // Each error value maps to its own string; a value with no case here shows no
                    // toast and only reaches printStackTrace.
                    switch (ex.getError()) {
                        case NullRecipeName:
                            Toast.makeText(NewRecipeActivity.this, getString(R.string.error_null_recipe_name), Toast.LENGTH_LONG).show();
                            break;
                        case NullRecipeImage:
                            Toast.makeText(NewRecipeActivity.this, getString(R.string.error_no_recipe_image), Toast.LENGTH_LONG).show();
                            break;
                        case NullCookingTime:
                            Toast.makeText(NewRecipeActivity.this, getString(R.string.error_null_cooking_time), Toast.LENGTH_LONG).show();
                            break;
                        case NullServingSize:
                            Toast.makeText(NewRecipeActivity.this, getString(R.string.error_null_serving_size), Toast.LENGTH_LONG).show();
                            break;
                        case NotEnoughTags:
                            Toast.makeText(NewRecipeActivity.this, getString(R.string.error_not_enough_tags), Toast.LENGTH_LONG).show();
                            break;
                        case NoIngredients:
                            Toast.makeText(NewRecipeActivity.this, getString(R.string.error_no_ingredients), Toast.LENGTH_LONG).show();
                            break;
                        case NoSteps:
                            Toast.makeText(NewRecipeActivity.this, getString(R.string.error_no_steps), Toast.LENGTH_LONG).show();
                            break;
                    }
                    ex.printStackTrace();
                }
            }
        });

    }

    /**
     * Inflates one ingredient row, gives it a fresh view id, registers that id in the builder and
     * wires its watchers; the name watcher calls this method again to append the next row.
     */
    private View createIngredientRow() {
        // Not attached here because the caller adds the row itself, so it can animate it first.
        View newIngredientView = getLayoutInflater().inflate(R.layout.partial_ingredient_input, ingredientsContainer, false);
        final int rowId;
        // View.generateViewId exists from API 17 on; older devices use ViewIdGenerator instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            rowId = View.generateViewId();
        } else {
            rowId = ViewIdGenerator.generateViewId();
        }
        newIngredientView.setId(rowId);
        // getIngredient(rowId) in the watchers below depends on this entry existing for as long as
        // the row is shown.
        recipeBuilder.addIngredient(rowId);
        final CustomFontEditText ingredientName = (CustomFontEditText)
                newIngredientView.findViewById(R.id.edt_ingredient_name);
        CustomFontEditText ingredientAmount = (CustomFontEditText) newIngredientView.findViewById(R.id.edt_amount_and_unit);
        final CustomImageView removeButton = (CustomImageView)
                newIngredientView.findViewById(R.id.img_remove_ingredient);
        ingredientName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Written on every keystroke, so the builder always holds the current name.
                recipeBuilder.getIngredient(rowId).setName(ingredientName.getText().toString());
                if (s.length() == 0) {
                    // When a row is emptied the builder decides whether the trailing blank row
                    // should go; the last row is removed, not this one, so one blank row stays at
                    // the end.
                    if (recipeBuilder.shouldRemoveNextIngredientRow(rowId)) {
                        int viewIdToRemove = recipeBuilder.getLastIngredientViewId();
                        recipeBuilder.removeIngredient(viewIdToRemove);
                        ingredientsContainer.removeView(ingredientsContainer.findViewById(viewIdToRemove));
                        removeButton.setVisibility(View.INVISIBLE);
                    }
                } else if (before == 0) {
                    if (rowId == recipeBuilder.getLastIngredientViewId()) {
                        removeButton.setVisibility(View.VISIBLE);
                        View nextIngredient = createIngredientRow();
                        ingredientsContainer.addView(nextIngredient);
                        YoYo.with(Techniques.FadeInDown).duration(300).playOn(nextIngredient);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        ingredientAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Stored after each edit with digits passed through convertToEnglish.
                recipeBuilder.getIngredient(rowId).setAmountAndUnit(String.valueOf(NumberFormatUtil.convertToEnglish(s)));
            }
        });
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The row id is read from the button's parent, which relies on the button being a
                // direct child of the row's root view.
                int rowViewId = ((View) v.getParent()).getId();
                // The last row is the blank trailer and cannot be removed.
                if (rowViewId != recipeBuilder.getLastIngredientViewId()) {
                    YoYo.with(Techniques.FadeOut).withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The view is removed only when the fade ends, so the animation can
                            // play on it.
                            ingredientsContainer.removeView((View) v.getParent());
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    }).duration(300).playOn((View) v.getParent());
                    // The builder entry goes right away, before the fade finishes, so a submit
                    // during the fade already leaves this ingredient out.
                    recipeBuilder.removeIngredient(rowViewId);
                }
            }
        });

        return newIngredientView;
    }

    /**
     * Same pattern as createIngredientRow for steps, plus numbering: a row gets its number when it
     * first receives text.
     */
    private View createStepRow() {
        View newStepRow = getLayoutInflater().inflate(R.layout.partial_step_row, stepsContainer, false);

        final CustomFontEditText stepDescription = (CustomFontEditText)
                newStepRow.findViewById(R.id.edt_step_description);
        final CustomFontTextView stepNumber = (CustomFontTextView)
                newStepRow.findViewById(R.id.txt_step_num);
        final CustomImageView removeButton = (CustomImageView)
                newStepRow.findViewById(R.id.img_remove_step);
        final int rowId;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            rowId = View.generateViewId();
        } else {
            rowId = ViewIdGenerator.generateViewId();
        }
        newStepRow.setId(rowId);

        recipeBuilder.addStep(rowId);

        // The very first step shows no remove button and no number, only the special hint.
        if (recipeBuilder.getNumOfSteps() == 1) {
            removeButton.setVisibility(View.GONE);
            stepDescription.setHint("ابتدا...");
            stepNumber.setText("");
        }

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builder and container are updated together, keyed by this row's id.
                recipeBuilder.removeStep(rowId);
                stepsContainer.removeView(stepsContainer.findViewById(rowId));
                // Whatever row is now first gets the first-step hint.
                CustomFontEditText editText = (CustomFontEditText) stepsContainer
                        .getChildAt(0).findViewById(R.id.edt_step_description);
                editText.setHint(getString(R.string.hint_first_step));
                // Renumbers every row except the trailing blank one; with three filled steps and a
                // blank row left, i runs 0 to 2 and sets 1, 2, 3.
                for (int i = 0; i < recipeBuilder.getNumOfSteps() - 1; i++) {
                    CustomFontTextView textView = (CustomFontTextView) stepsContainer
                            .getChildAt(i).findViewById(R.id.txt_step_num);
                    textView.setFarsiText(String.valueOf(i + 1));
                }
            }
        });

        stepDescription.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Description written on every change, keyed by this row's id.
                recipeBuilder.setStepDescription(rowId, stepDescription.getText().toString());

                if (s.length() == 0) {
                    // Mirrors the ingredient logic: the blank trailer is removed and this emptied
                    // row loses its number and remove button.
                    if (recipeBuilder.shouldRemoveNextStepRow(rowId)) {
                        int viewIdToRemove = recipeBuilder.getLastStepViewId();
                        recipeBuilder.removeStep(viewIdToRemove);
                        stepsContainer.removeView(stepsContainer.findViewById(viewIdToRemove));
                        removeButton.setVisibility(View.GONE);
                        stepNumber.setText("");
                        if (recipeBuilder.getNumOfSteps() == 1)
                            stepDescription.setHint(getString(R.string.hint_first_step));
                    }
                } else if (before == 0) {
                    if (rowId == recipeBuilder.getLastStepViewId()) {
                        // The number is the step count before the new row is added; typing into
                        // the only row shows 1, then the appended row makes the count 2.
                        stepNumber.setFarsiText(String.valueOf(recipeBuilder.getNumOfSteps()));
                        removeButton.setVisibility(View.VISIBLE);
                        // Appended without the fade used for ingredient rows.
                        stepsContainer.addView(createStepRow());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        return newStepRow;
    }

    /**
     * Initialized when the activity object is built, before onCreate, so it already exists when
     * listeners use it; its body reads fields set in onCreate, so it must not fire before they are
     * assigned.
     */
    final TextWatcher tagTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Each change shows the spinner and hides the add button until the adapter's
            // onSearchComplete restores them.
            tagLoadingView.setVisibility(View.VISIBLE);
            addTagImage.setVisibility(View.GONE);
            tagAdapter.updateSimilarTags(s.toString());
            // A non-null window token means tagInput is attached to a window, which the popup
            // needs before it can be shown; the single & evaluates both sides.
            if (tagInput.getWindowToken() != null &
                    !tagPopup.isShowing()) {
                tagPopup.show();
            }
            // A count of 0 means no characters were added, as when deleting or clearing, so the
            // popup is closed even if it was just shown above.
            if (count == 0) {
                tagPopup.dismiss();
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
}
