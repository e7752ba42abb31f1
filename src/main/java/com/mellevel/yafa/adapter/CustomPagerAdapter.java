package com.mellevel.yafa.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter whose pages are framework fragments, in the order they were added. A page that
 * leaves the pager is detached, not removed, and attached again when it comes back, which makes
 * it build its view anew. notifyDataSetChanged() therefore rebuilds the views of all pages, so
 * they reflect a sign-in, a logout or newly pinned tags.
 */
public class CustomPagerAdapter extends PagerAdapter {

    private final FragmentManager fragmentManager;
    private final List<Fragment> fragments = new ArrayList<>();
    private FragmentTransaction transaction;

    /**
     * fragmentManager is the one that holds the pages: the activity's, or a fragment's child
     * manager when the pager sits inside a fragment.
     */
    public CustomPagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * Adds a page after the existing ones.
     */
    public void addFragment(Fragment fragment) {
        fragments.add(fragment);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     * Attaches the page's fragment to the pager. A fragment the manager already holds under this
     * page's tag (the same one detached earlier, or one restored with the activity) is attached
     * again instead of adding the list's one.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (transaction == null)
            transaction = fragmentManager.beginTransaction();

        String tag = pageTag(container.getId(), position);
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            transaction.attach(fragment);
        } else {
            fragment = fragments.get(position);
            transaction.add(container.getId(), fragment, tag);
        }
        return fragment;
    }

    /**
     * Detaches the page's fragment, which drops its view but keeps the fragment.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (transaction == null)
            transaction = fragmentManager.beginTransaction();
        transaction.detach((Fragment) object);
    }

    /**
     * Runs the attaches and detaches gathered since the update started.
     */
    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            transaction.commitAllowingStateLoss();
            transaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    /**
     * Every page counts as changed, so notifyDataSetChanged() detaches and re-attaches all of
     * them.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    private static String pageTag(int containerId, int position) {
        return "CustomPagerAdapter:" + containerId + ":" + position;
    }
}
