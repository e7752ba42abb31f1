/*
 * Stand-in for ir.adad.client.Banner, the banner view of the Adad ad network's client (not served
 * by any registry). It shows a plain placeholder instead of an ad: visible while banner ads are
 * enabled (Adad), gone while they are disabled; a tap asks to remove the ads.
 */
package ir.adad.client;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Placeholder ad banner for layouts.
 */
public class Banner extends TextView {

    private InterstitialAdListener adListener;

    public Banner(Context context) {
        super(context);
        init();
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Banner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setText("تبلیغ");
        setGravity(Gravity.CENTER);
        setTextColor(Color.DKGRAY);
        setBackgroundColor(Color.LTGRAY);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adListener != null)
                    adListener.onRemoveAdsRequested();
            }
        });
        applyBannerAdsState();
    }

    /**
     * Sets the listener told of ad events; a tap on the banner calls its onRemoveAdsRequested.
     */
    public void setAdListener(InterstitialAdListener adListener) {
        this.adListener = adListener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Adad.register(this);
        applyBannerAdsState();
    }

    @Override
    protected void onDetachedFromWindow() {
        Adad.unregister(this);
        super.onDetachedFromWindow();
    }

    /**
     * Shows or hides the banner as Adad says.
     */
    void applyBannerAdsState() {
        setVisibility(Adad.isBannerAdsEnabled() ? VISIBLE : GONE);
    }
}
