/*
 * Shows the notification screen: when the session holds a bearer token it builds a two-page
 * ViewPager tied to a TabLayout, with own notifications at position 0 and friends' notifications
 * at position 1; otherwise it hides the tabs and pager and shows an error message whose button
 * opens the sign-in dialog. Each page fragment reports its unread count back, and
 * updateNumOfMyUnreads or updateNumOfFriendUnreads rewrites the matching tab title. On API 17 and
 * later the pages reach this fragment through getParentFragment. Below that, each page gets a
 * parcelable listener built here. The custom tab views can only be set after setupWithViewPager
 * has created the tabs.
 */
package com.mellevel.yafa.fragment;

import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mellevel.yafa.R;
import com.mellevel.yafa.adapter.CustomPagerAdapter;
import com.mellevel.yafa.enums.Font;
import com.mellevel.yafa.enums.LoginReason;
import com.mellevel.yafa.enums.Opacity;
import com.mellevel.yafa.helper.SessionManager;
import com.mellevel.yafa.view.CustomFontButton;
import com.mellevel.yafa.view.CustomFontTextView;

/**
 * Fragment containing two tabs of notifications
 */

public class NotificationFragment extends Fragment {

    private LinearLayout errorLayout;
    private CustomFontTextView errorText;
    private CustomFontButton retryButton;
    private ViewPager notificationViewPager;
    private TabLayout notificationTabs;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_notification, container, false);

        errorLayout = (LinearLayout) rootView.findViewById(R.id.linear_error);
        errorText = ((CustomFontTextView) rootView.findViewById(R.id.txt_error));
        retryButton = ((CustomFontButton) rootView.findViewById(R.id.btn_retry));
        notificationViewPager = (ViewPager) rootView.findViewById(R.id.notification_viewpager);
        notificationTabs = (TabLayout) rootView.findViewById(R.id.notification_tabs);

        // Login is judged only by whether a bearer token is present; the token's value is not
        // checked here.
        boolean isLoggedIn = SessionManager.getInstance().getBearerToken() != null;

        if (isLoggedIn) {

            // getChildFragmentManager exists from API 17 (JELLY_BEAN_MR1). Adding the pages as
            // child fragments is what lets them call getParentFragment and update this fragment's
            // tabs, while older devices fall back to the activity's fragment manager.
            CustomPagerAdapter adapter = (Build.VERSION.SDK_INT >= Build
                    .VERSION_CODES.JELLY_BEAN_MR1) ?
                    new CustomPagerAdapter(getChildFragmentManager()) :
                    new CustomPagerAdapter(getFragmentManager());

            NotificationsPageFragment myNotification;
            NotificationsPageFragment friendNotification;
            // This version test has to agree with the one in
            // NotificationsPageFragment.OnUnreadNotificationReceived, which chooses between
            // getParentFragment and the stored listener by the same SDK level.
            if (Build.VERSION.SDK_INT >= Build
                    .VERSION_CODES.JELLY_BEAN_MR1) {
                myNotification = NotificationsPageFragment.newInstance(
                        false);
                friendNotification = NotificationsPageFragment.newInstance(
                        true);
            } else {
                // Below API 17 the page has no parent-fragment link, so each page gets an
                // anonymous listener that closes over this fragment and routes its count to the
                // matching tab update method.
                myNotification = NotificationsPageFragment.newInstance(
                        false, new NotificationsPageFragment.ParcelUnreadNotificationListener() {
                            @Override
                            public void OnUnreadNotificationReceived(int numOfUnreadNotifications) {
                                // Skips the tab update when this fragment is not added or not
                                // visible, since counts can arrive at any time from the page's
                                // adapter.
                                if (isAdded() && isVisible())
                                    updateNumOfMyUnreads(numOfUnreadNotifications);
                            }

                            @Override
                            public int describeContents() {
                                return 0;
                            }

                            @Override
                            public void writeToParcel(Parcel dest, int flags) {

                            }
                        });
                // Mirrors the listener above but routes counts to tab 1, the friends tab.
                friendNotification = NotificationsPageFragment.newInstance(
                        true, new NotificationsPageFragment.ParcelUnreadNotificationListener() {
                            @Override
                            public void OnUnreadNotificationReceived(int numOfUnreadNotifications) {
                                if (isAdded() && isVisible())
                                    updateNumOfFriendUnreads(numOfUnreadNotifications);
                            }

                            @Override
                            public int describeContents() {
                                return 0;
                            }

                            @Override
                            public void writeToParcel(Parcel dest, int flags) {

                            }
                        });
            }
            // Insertion order fixes the page positions: own notifications at 0 and friends at 1.
            // The getTabAt(0) and getTabAt(1) calls below and in both update methods depend on
            // this order.
            adapter.addFragment(myNotification);
            adapter.addFragment(friendNotification);

            notificationViewPager.setAdapter(adapter);
            // setupWithViewPager creates one tab per adapter page, so the adapter must already
            // hold both fragments before getTabAt(0) and getTabAt(1) are called.
            notificationTabs.setupWithViewPager(notificationViewPager);
            // Tab 0 is selected explicitly; createTabView has already given the "my notifications"
            // title the selected look, so the initial styling matches.
            notificationTabs.getTabAt(0).setCustomView(createTabView(
                    getString(R.string.label_tab_title_my_notifications))).select();
            notificationTabs.getTabAt(1).setCustomView(createTabView(
                    getString(R.string.label_tab_title_friend_notifications)));

            // prepares tabs design and ViewPager listeners
            notificationTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    Log.d("onTabSelected", "Tab");
                    // The custom view is the LinearLayout inflated in createTabView, and its first
                    // child is assumed to be the title text view; reordering that layout's
                    // children would break this cast.
                    CustomFontTextView tabTitle = (CustomFontTextView)
                            ((LinearLayout) tab.getCustomView()).
                                    getChildAt(0);
                    tabTitle.setTextOpacity(Opacity.NoOpacity);
                    tabTitle.setFont(Font.IRANSansMobile_Bold);
                    // Keeps the pager on the page of the tapped tab.
                    notificationViewPager.setCurrentItem(tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    CustomFontTextView tabTitle = (CustomFontTextView)
                            ((LinearLayout) tab.getCustomView()).
                                    getChildAt(0);
                    // Uses the same dimmed opacity and medium font that createTabView gives a tab
                    // that starts unselected.
                    tabTitle.setTextOpacity(Opacity.DarkSecondary);
                    tabTitle.setFont(Font.IRANSansMobile_Medium);
                    Log.d("onTabUnselected", "Tab");
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    Log.d("onTabReselected", "Tab");
                }
            });
        } else {
            // The logged-out state replaces the whole tabbed UI with the error layout and turns
            // the retry button into a login button.
            errorLayout.setVisibility(View.VISIBLE);
            notificationTabs.setVisibility(View.GONE);
            notificationViewPager.setVisibility(View.GONE);
            errorText.setText(getString(R.string.error_not_login_notifications));
            retryButton.setText(getString(R.string.label_login));
            retryButton.setOnClickListener(new View.OnClickListener() {
                // Opens the sign-in dialog through the activity's fragment manager, under the
                // dialog's own tag.
                public void onClick(View view) {
                    // show sign in dialog
                    SignInFragmentDialog.newInstance(LoginReason.Default).show(
                            getFragmentManager(),
                            SignInFragmentDialog.SIGN_IN_FRAGMENT_TAG);
                }
            });
        }

        return rootView;
    }

    /**
     * The tab layout is inflated with a null parent, so wrap_content parameters are set by hand.
     * The initial look is chosen by comparing the title with the "my notifications" string: a
     * match starts bold at full opacity, and any other title starts dimmed in the medium font.
     */
    private View createTabView(String tabTitle) {
        LinearLayout tab = (LinearLayout) LayoutInflater.from(getActivity()).
                inflate(R.layout.home_tab_view, null);
        tab.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        CustomFontTextView tabTextView = (CustomFontTextView) tab.findViewById(R.id.txt_tab_title);
        tabTextView.setText(tabTitle);
        if (tabTitle.equals(getString(R.string.label_tab_title_my_notifications))) {
            tabTextView.setTextOpacity(Opacity.NoOpacity);
            tabTextView.setFont(Font.IRANSansMobile_Bold);
        } else {
            tabTextView.setTextOpacity(Opacity.DarkSecondary);
            tabTextView.setFont(Font.IRANSansMobile_Medium);
        }
        return tab;
    }

    /**
     * Appends the count in parentheses; for example, 3 gives the my-notifications title followed
     * by " (3)", while 0 restores the plain title. Any nonzero value, including a negative one,
     * takes the first branch. Tab 0 must exist, which holds only after the logged-in branch of
     * onCreateView has run.
     */
    public void updateNumOfMyUnreads(int numOfUnreadNotifications) {
        if (numOfUnreadNotifications != 0) {
            ((CustomFontTextView) notificationTabs.getTabAt(0).getCustomView().
                    findViewById(R.id
                            .txt_tab_title)).setFarsiText(getString(R.string.label_tab_title_my_notifications) +
                    " (" +
                    numOfUnreadNotifications + ")");
        } else {
            ((CustomFontTextView) notificationTabs.getTabAt(0).getCustomView().
                    findViewById(R.id
                            .txt_tab_title)).setFarsiText(getString(R.string.label_tab_title_my_notifications));
        }
    }

    /**
     * Same scheme as updateNumOfMyUnreads, but it writes to tab 1 with the friends title; for
     * example, 5 gives the friends title followed by " (5)".
     */
    public void updateNumOfFriendUnreads(int numOfUnreadNotifications) {
        if (numOfUnreadNotifications != 0) {
            ((CustomFontTextView) notificationTabs.getTabAt(1).getCustomView().
                    findViewById(R.id
                            .txt_tab_title)).setFarsiText(getString(R.string.
                    label_tab_title_friend_notifications) +
                    " (" +
                    numOfUnreadNotifications + ")");
        } else {
            ((CustomFontTextView) notificationTabs.getTabAt(1).getCustomView().
                    findViewById(R.id
                            .txt_tab_title)).setFarsiText(getString(R.string.
                    label_tab_title_friend_notifications));
        }
    }
}
