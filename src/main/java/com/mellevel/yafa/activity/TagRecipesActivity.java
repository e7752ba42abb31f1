/*
 * Lists the recipes for one tag, whose id and name come from the launching intent, through
 * TagRecipeAdapter. A popup switches the adapter between most-liked and most-recent order. Until
 * SessionManager records the hint key as shown, a one-step tap-target hint highlights the sort
 * button. The popup is inflated once in onCreate and reused on every tap. Its options reference
 * the adapter, which is created later in onCreate, but they can only be tapped once the sort
 * button has shown the popup, and that listener is attached after the adapter exists.
 */
package com.mellevel.yafa.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.mellevel.yafa.R;
import com.mellevel.yafa.adapter.TagRecipeAdapter;
import com.mellevel.yafa.enums.Font;
import com.mellevel.yafa.enums.Opacity;
import com.mellevel.yafa.enums.SortType;
import com.mellevel.yafa.helper.SessionManager;
import com.mellevel.yafa.util.CustomFontUtils;
import com.mellevel.yafa.view.CustomFontTextView;
import com.mellevel.yafa.view.RecipeItemDecoration;

public class TagRecipesActivity extends AppCompatActivity {


    private CoordinatorLayout rootLayout;
    private ImageButton backButton;
    private ImageButton sortButton;
    private int tagId;
    private CustomFontTextView titleText;
    private RecyclerView recyclerView;
    TagRecipeAdapter adapter;
    SessionManager sessionManager;
    PopupWindow sortPopup;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tag_recipes);

        // Shared instance; it keeps which hint keys have been marked as shown, so the hint appears
        // only until its key is stored.
        sessionManager = SessionManager.getInstance();

        titleText = (CustomFontTextView) findViewById(R.id.txt_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_image_sums);
        backButton = (ImageButton) findViewById(R.id.btn_img_back);
        sortButton = (ImageButton) findViewById(R.id.btn_img_sort);
        rootLayout= (CoordinatorLayout) findViewById(R.id.coordinator_root);
        if (!sessionManager.isHintShown("HINT871654"))
        {


            Typeface typeFace=CustomFontUtils.getTypeFace(this,Font.IRANSansMobile);
            // getDimension returns pixels, and dividing by density gives density-independent units
            // for the hint text sizes. For example, 36 px at density 3.0 gives 12, and the int
            // cast drops fractions, so 37.5 / 3.0 = 12.5 becomes 12.
            float density=getResources().getDisplayMetrics().density;
            TapTargetSequence sequence=new TapTargetSequence(this)
                    .listener(new TapTargetSequence.Listener(){
                        @Override
                        public void onSequenceFinish() {

                            // Only a finished sequence stores the key. A cancel leaves it unset,
                            // so the hint would run again on the next visit.
                            sessionManager.setHintShown("HINT871654");

                        }
                        @Override
                        public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
                        }
                        @Override
                        public void onSequenceCanceled(TapTarget lastTarget) {
                        }
                    })
                    .targets(TapTarget.forView(sortButton, getResources().getString(R.string.hint_title_sort), getResources().getString(R.string.hint_description_sort))
                            .outerCircleColor(R.color.ColorPrimaryDark)
                            .targetCircleColor(R.color.white_foreground)
                            .titleTextSize((int) (getResources().getDimension(R.dimen.size_text_xx_large)/density))
                            .textTypeface(typeFace)
                            .descriptionTextSize((int) (getResources().getDimension(R.dimen.size_text_large)/density))
                            .textColor(R.color.white_foreground)
                            .dimColor(R.color.white_foreground)
                            .drawShadow(true)
                            .cancelable(false)
                            .tintTarget(true)
                            .transparentTarget(false)


                    );
            sequence.start();


        }

        Intent intent = getIntent();
        // A missing extra gives 0, and that value is passed to the adapter unchanged.
        tagId = intent.getIntExtra("tagId", 0);
        Bundle params = new Bundle();
        params.putString("item_id", String.valueOf(tagId));
        params.putString("content_type", "tag");
        String tagName = intent.getStringExtra("tagName");
        titleText.setFarsiText(tagName);
        //initiate a Layout Inflater instance
        LayoutInflater inflater = this.getLayoutInflater();

        //Inflate your layout and put it in pop up window
        View sort = inflater.inflate(
                R.layout.pop_up_sort, rootLayout,
                false
        );

        CustomFontTextView highestRate = (CustomFontTextView) sort.findViewById(R.id.txt_highest_rate);
        highestRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // sortPopup is assigned further down in onCreate, before the popup can be shown,
                // so it is set whenever this runs.
                adapter.setSortType(SortType.MostLiked);
                sortPopup.dismiss();
            }
        });


        CustomFontTextView newest = (CustomFontTextView) sort.findViewById(R.id.txt_newest);
        newest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adapter.setSortType(SortType.MostRecent);
                sortPopup.dismiss();
            }
        });



        // WRAP_CONTENT on both sides sizes the popup to the inflated sort layout.
        sortPopup = new PopupWindow(sort,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        sortPopup.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.shape_pop_up));
        sortPopup.setOutsideTouchable(true);
// Focusable together with outside-touchable lets a touch outside the popup, or the back key,
// dismiss it instead of reaching the list.
sortPopup.setFocusable(true);
        // Set Elevation. This feature is only for API level 21 and up
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            sortPopup.setElevation(getResources().getDimension( R.dimen.shadow_size));
        }

        // Must come after the popup listeners are built but before any click can reach them; they
        // read this field when tapped, not when created.
        adapter = new TagRecipeAdapter(tagId,this);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new RecipeItemDecoration(this, R.drawable.divider, Opacity.DarkDivider));
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Anchors the popup just below the sort button, shifted by pixel offsets of 40
                // horizontally and -10 vertically. update() then applies the current popup
                // settings to the window now shown.
                sortPopup.showAsDropDown(sortButton,40,-10);
                sortPopup.update();
            }

        });


        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });


    }
}
