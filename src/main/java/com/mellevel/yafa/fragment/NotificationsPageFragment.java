/*
 * Displays one notification page: a NotificationAdapter list of either the user's own or friends'
 * notifications, chosen by the isFriendsTab argument, with pull-to-refresh reloading the list. The
 * adapter reports unread counts to this fragment, which relays them to NotificationFragment. On
 * API 17 and later the count goes through getParentFragment. On older versions it goes through the
 * parcelable listener kept in the arguments. Instances are built with newInstance so the arguments
 * exist before onCreateView reads them.
 */
package com.mellevel.yafa.fragment;

import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mellevel.yafa.R;
import com.mellevel.yafa.adapter.NotificationAdapter;
import com.mellevel.yafa.view.GridSpaceDecoration;

/**
 * fragment for a notification tab
 */

public class NotificationsPageFragment extends Fragment
        implements NotificationAdapter.UnreadNotificationListener {

    private RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefreshLayout;
    NotificationAdapter adapter;
    /**
     * Read from the arguments in onCreateView. It selects both the adapter's data set and which
     * parent tab receives the counts.
     */
    private boolean friendsTab;
    /**
     * Null when the one-argument newInstance was used; it is read only on the pre-API-17 path.
     */
    private ParcelUnreadNotificationListener unreadNotificationListener;

    public NotificationsPageFragment() {

    }

    public static NotificationsPageFragment newInstance(boolean isFriendsTab,
                                                        ParcelUnreadNotificationListener
                                                                unreadNotificationListener) {
        // new fragment for your-notifications tab or friends-notifications tab depending on the
        // isFriendsTab value. The listener transmits the "unread notification" count events to
        // the parent fragment in older android versions; newer versions reach the parent
        // fragment directly.
        Bundle args = new Bundle();
        args.putBoolean("isFriendsTab", isFriendsTab);
        // Stored under the key that onCreateView reads back with getParcelable; this works because
        // the listener interface extends Parcelable.
        args.putParcelable("unreadNotificationListener", unreadNotificationListener);
        NotificationsPageFragment fragment = new NotificationsPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Variant used on API 17 and later. It stores no listener, so the getParcelable call in
     * onCreateView yields null.
     */
    public static NotificationsPageFragment newInstance(boolean isFriendsTab) {
        Bundle args = new Bundle();
        args.putBoolean("isFriendsTab", isFriendsTab);
        NotificationsPageFragment fragment = new NotificationsPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_your_notifications, container, false);

        // Assumes arguments were set; a fragment created with the bare constructor and no
        // setArguments call would fail here.
        friendsTab = getArguments().getBoolean("isFriendsTab");
        unreadNotificationListener =
                ((ParcelUnreadNotificationListener)
                        getArguments().getParcelable("unreadNotificationListener"));
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_your_notifications);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView
                .findViewById(R.id.your_notifications_swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.orange_accent, R.color.white_foreground,
                R.color.gray_mid);

        // reverses the order of items in recyclerView
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, false);
        // With reverseLayout the adapter's position 0 is laid out at the bottom and later
        // positions stack upward.
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new NotificationAdapter(getActivity(), friendsTab);
        // This registration is how adapter count events reach OnUnreadNotificationReceived below.
        adapter.setUnreadNotificationListener(this);

        recyclerView
                .addItemDecoration(new GridSpaceDecoration(20, 20));
        recyclerView.setAdapter(adapter);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                // The spinner is stopped at once rather than when the reload finishes.
                swipeRefreshLayout.setRefreshing(false);
                adapter.reloadItems();
            }
        });

        return rootView;
    }

    @Override
    public void OnUnreadNotificationReceived(int numOfUnreadNotifications) {
        // Must match the version test in NotificationFragment, which decides whether this page was
        // given a parent fragment or a listener.
        if (Build.VERSION.SDK_INT >= Build
                .VERSION_CODES.JELLY_BEAN_MR1) {
            if (friendsTab) {
                ((NotificationFragment)
                        getParentFragment()).updateNumOfFriendUnreads(numOfUnreadNotifications);
            } else {
                ((NotificationFragment)
                        getParentFragment()).updateNumOfMyUnreads(numOfUnreadNotifications);
            }
        } else {
            unreadNotificationListener.OnUnreadNotificationReceived(numOfUnreadNotifications);
        }

    }

    /**
     * Extends Parcelable so an implementation can travel in the arguments Bundle through
     * putParcelable.
     */
    public interface ParcelUnreadNotificationListener extends Parcelable {
        void OnUnreadNotificationReceived(int numOfUnreadNotifications);
    }
}
