/*
 * Lets the user pick favourite tags from a searchable list and save them to the server. onCreate
 * binds the views, attaches a TagAdapter to the RecyclerView and wires four listeners. The
 * adapter's selection callback updates the encouragement text and the accept button, and the
 * accept button sends the pinned tag ids through TagRequest. The text watcher filters the adapter,
 * and the clear button resets the search. At least five tags are needed, and the activity finishes
 * with RESULT_OK only after the server's empty success response.
 */
package com.mellevel.yafa.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.mellevel.yafa.R;
import com.mellevel.yafa.adapter.TagAdapter;
import com.mellevel.yafa.jsonModel.input.RefinedError;
import com.mellevel.yafa.jsonModel.output.UserPinnedTags;
import com.mellevel.yafa.network.EmptyResponseImpl;
import com.mellevel.yafa.network.ErrorDescriptor;
import com.mellevel.yafa.network.ErrorListenerImpl;
import com.mellevel.yafa.severRequest.TagRequest;
import com.mellevel.yafa.view.CustomFontButton;
import com.mellevel.yafa.view.CustomFontEditText;
import com.mellevel.yafa.view.CustomFontTextView;
import com.mellevel.yafa.view.CustomImageView;
import com.mellevel.yafa.view.GridSpaceDecoration;

import java.util.List;

public class AllTagsActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private TagAdapter tagAdapter;
    private CustomFontButton acceptButton;
    private CustomFontTextView encourageText;
    private CustomFontEditText searchEdit;
    private CustomImageView clearSearchButton;
    private ImageView backButton;
    /**
     * True once a query has been typed and until the clear button is pressed; the watcher reads it
     * to show the clear button only on the first edit.
     */
    private boolean searchActive = false;
    private ErrorDescriptor errorDescriptor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        searchActive = false;
        super.onCreate(savedInstanceState);
        // Created once here and reused by the save request's error callback to turn a RefinedError
        // into a message.
        errorDescriptor = new ErrorDescriptor(this);
        setContentView(R.layout.activity_all_tags);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        recyclerView = (RecyclerView) findViewById(R.id.recycler_tags);
        acceptButton = (CustomFontButton) findViewById(R.id.btn_accept_tags);
        encourageText = (CustomFontTextView) findViewById(R.id.txt_tag_pin_encourage);
        searchEdit = (CustomFontEditText) findViewById(R.id.edt_search_query);
        clearSearchButton = (CustomImageView) findViewById(R.id.btn_img_clear_search);
        backButton = (ImageView) findViewById(R.id.btn_img_back);

        recyclerView.setHasFixedSize(true);
        tagAdapter = new TagAdapter(AllTagsActivity.this);
        recyclerView.setAdapter(tagAdapter);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        @SuppressWarnings("deprecation")
        RecyclerView.ItemDecoration itemDecoration = new GridSpaceDecoration(40, 40, 40);
        recyclerView.addItemDecoration(itemDecoration);

        // The adapter calls this with the current number of selected tags. That count picks one of
        // five messages (0 to 4, or 5 and more) and decides the state of the accept button.
        tagAdapter.setOnTagSelectListener(new TagAdapter.OnTagSelectListener() {
            @Override
            public void onTagSelect(int numOfSelectedTags) {
                String encourage;
                switch (numOfSelectedTags) {
                    case 0:
                        encourage = "برای نمایش دستور پخت ها و عکس های متناسب با سلیقه تان، حداقل 5 برچسب مورد علاقه را انتخاب کنید";
                        break;
                    case 1:
                        encourage = "خوبه، ولی یک برچسب خیلی کمه\ud83d\ude2a";
                        break;
                    case 2:
                        encourage = "عالیه، ادامه بدید\ud83d\ude03";
                        break;
                    case 3:
                        encourage = "سلیقه خوبی دارید، ادامه بدید\ud83d\ude0a";
                        break;
                    case 4:
                        encourage = "خیلی خوب، حداقل یک برچسب دیگه انتخاب کنید\ud83d\ude0f";
                        break;
                    // For five or more tags the button is first switched off here. The check below
                    // then finds it disabled with a count of at least five and switches it back
                    // on, so for 6 selections the final state is enabled.
                    default:
                        acceptButton.setEnabled(false);
                        encourage = "با انتخاب برچسب های بیشتر، به پیشنهاد های خوشمزه تر کمک کنید\ud83d\ude0d";
                        break;
                }
                // The button is toggled only when its state differs from what the count needs:
                // enabled below five becomes disabled, and disabled at five or more becomes
                // enabled. For 3 selections with the button on, the first branch turns it off.
                if (acceptButton.isEnabled() && numOfSelectedTags < 5) {
                    acceptButton.setEnabled(false);
                } else if (!acceptButton.isEnabled() && numOfSelectedTags >= 5) {
                    acceptButton.setEnabled(true);
                }
                encourageText.setFarsiText(encourage);

            }
        });

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The size is checked again here, so even an enabled button sends nothing when
                // fewer than five ids come back; that case only shows an error toast.
                List<Integer> selectedTagesIds = tagAdapter.getPinnedTagIds();
                if (selectedTagesIds.size() >= 5) {
                    UserPinnedTags userPinnedTags = new UserPinnedTags();
                    userPinnedTags.setPinnedTagIds(selectedTagesIds);
                    // On success this shows a toast, sets RESULT_OK for the caller and closes the
                    // activity. On failure the activity stays open and shows the message that
                    // errorDescriptor builds.
                    new TagRequest().setPinnedTags(userPinnedTags, new EmptyResponseImpl.OnEmptyResponseListener() {
                        @Override
                        public void onEmptyResponse() {
                            Toast.makeText(AllTagsActivity.this, getString(R.string.message_successful_tags_save), Toast.LENGTH_LONG).show();
                            setResult(RESULT_OK);
                            AllTagsActivity.this.finish();
                        }
                    }, new ErrorListenerImpl.CustomErrorListener() {
                        @Override
                        public void onError(RefinedError errorDetail) {
                            Toast.makeText(AllTagsActivity.this, errorDescriptor.getNetError(errorDetail), Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    Toast.makeText(AllTagsActivity.this, getString(R.string.error_not_enough_pinned_tags), Toast.LENGTH_LONG).show();
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        searchEdit.addTextChangedListener(searchWatcher);

        clearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSearchButton.setVisibility(View.GONE);
                searchActive = false;
                // Clear the query without triggering a new search
                searchEdit.removeTextChangedListener(searchWatcher);
                searchEdit.setText("");
                searchEdit.addTextChangedListener(searchWatcher);
                searchEdit.clearFocus();
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                tagAdapter.reload();
            }
        });
    }

    /**
     * Kept as a field so the clear button can remove and re-add this same instance; a new watcher
     * object there would not match the registered one.
     */
    private final TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Every edit, including deleting down to an empty string, is passed to the adapter as
            // a query. The clear button is shown on the first edit only, because searchActive
            // stays true until that button is pressed.
            tagAdapter.searchTags(s.toString());
            if (!searchActive) {
                searchActive = true;
                clearSearchButton.setVisibility(View.VISIBLE);
            }
        }
    };

}
