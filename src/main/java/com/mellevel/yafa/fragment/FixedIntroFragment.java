package com.mellevel.yafa.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mellevel.yafa.R;
import com.mellevel.yafa.enums.Font;
import com.mellevel.yafa.util.CustomFontUtils;
import com.github.paolorotolo.appintro.AppIntroBaseFragment;

/**
 * class derived from {@link com.github.paolorotolo.appintro.AppIntroBaseFragment} it self
 * overriding some parts of it, using its own layout and custom fonts.
 */
public final class FixedIntroFragment extends AppIntroBaseFragment {

    public static FixedIntroFragment newInstance(CharSequence title, CharSequence description, @DrawableRes int imageDrawable, @ColorInt int bgColor) {
        // Passing 0 for both text colors leaves them to the parent's defaults.
        return newInstance(title, description, imageDrawable, bgColor, 0, 0);
    }

    public static FixedIntroFragment newInstance(CharSequence title, CharSequence description,
                                                 @DrawableRes int imageDrawable, @ColorInt int bgColor,
                                                 @ColorInt int titleColor, @ColorInt int descColor) {
        FixedIntroFragment frag = new FixedIntroFragment();

        Bundle bundle = new Bundle();
        // title and description must not be null, because toString is called on them.
        bundle.putString(ARG_TITLE, title.toString());
        // A null typeface name means the default typeface; onCreateView sets the real fonts
        // anyway.
        bundle.putString(ARG_TITLE_TYPEFACE, null);
        bundle.putString(ARG_DESC, description.toString());
        bundle.putString(ARG_DESC_TYPEFACE, null);
        bundle.putInt(ARG_DRAWABLE, imageDrawable);
        bundle.putInt(ARG_BG_COLOR, bgColor);
        bundle.putInt(ARG_TITLE_COLOR, titleColor);
        bundle.putInt(ARG_DESC_COLOR, descColor);
        frag.setArguments(bundle);

        return frag;
    }

    /**
     * @param title           the title to be shown, should not be {@code null}.
     * @param titleTypeface   custom typeface of the title. Null for default typeface.
     * @param description     the description to be shown, should not be {@code null}.
     * @param descTypeface    custom typeface of the description. Null for default typeface.
     * @param imageDrawable   The drawable to be shown as an image.
     * @param bgColor         The background color.
     * @param titleColor      The title color.
     * @param descriptionColor The description color.
     * @return A new instance of {@link FixedIntroFragment}.
     */
    public static FixedIntroFragment newInstance
            (CharSequence title, String titleTypeface, CharSequence description, String descTypeface,
             @DrawableRes int imageDrawable, @ColorInt int bgColor,
             @ColorInt int titleColor, @ColorInt int descriptionColor) {

        FixedIntroFragment frag = new FixedIntroFragment();

        Bundle bundle = new Bundle();
        bundle.putString(ARG_TITLE, title.toString());
        bundle.putString(ARG_TITLE_TYPEFACE, titleTypeface);
        bundle.putString(ARG_DESC, description.toString());
        bundle.putString(ARG_DESC_TYPEFACE, descTypeface);
        bundle.putInt(ARG_DRAWABLE, imageDrawable);
        bundle.putInt(ARG_BG_COLOR, bgColor);
        bundle.putInt(ARG_TITLE_COLOR, titleColor);
        bundle.putInt(ARG_DESC_COLOR, descriptionColor);
        frag.setArguments(bundle);

        return frag;
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.fragment_intro;
    }

    @Nullable
    @Override
    public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Let the parent build the view and bind the arguments first; the fonts and text size set
        // below override what it applied.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        Typeface titleTypeFace= CustomFontUtils.getTypeFace(getActivity(),Font.IRANSansMobile_Medium);
        Typeface descriptionTypeFace=CustomFontUtils.getTypeFace(getActivity(),Font.IRANSansMobile);

        TextView title=(TextView)view.findViewById(R.id.title);
        // getDimension returns pixels, so the unit has to be PX to avoid scaling the size a second
        // time.
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.size_text_xxx_large));
        TextView description=(TextView)view.findViewById(R.id.description);

        title.setTypeface(titleTypeFace);
        description.setTypeface(descriptionTypeFace);

        return view;
    }
}
