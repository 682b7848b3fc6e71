/*
 * Stand-in for FlycoTabLayout's CommonTabLayout (not served by any registry): a row of tab titles; tab i
 * shows fragment i in the container and hides the others. The selected title is drawn in the accent colour.
 */
package com.flyco.tablayout;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flyco.tablayout.listener.CustomTabEntity;

import java.util.ArrayList;

public class CommonTabLayout extends LinearLayout {
    private static final int SELECTED_COLOR = Color.parseColor("#1E88E5");
    private static final int UNSELECTED_COLOR = Color.parseColor("#666666");

    private FragmentActivity activity;
    private int containerViewId;
    private ArrayList<Fragment> fragments;
    private int currentTab = -1;

    public CommonTabLayout(Context context) {
        this(context, null);
    }

    public CommonTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setTabData(ArrayList<CustomTabEntity> tabEntitys, FragmentActivity fa, int containerViewId,
                           ArrayList<Fragment> fragments) {
        this.activity = fa;
        this.containerViewId = containerViewId;
        this.fragments = fragments;
        removeAllViews();
        for (int i = 0; i < tabEntitys.size(); i++) {
            // Each tab here is a plain text title and the entity's icons are never used, unlike
            // FlycoTabLayout, which draws the selected or unselected icon with the title.
            TextView title = new TextView(getContext());
            title.setText(tabEntitys.get(i).getTabTitle());
            title.setGravity(Gravity.CENTER);
            title.setTextSize(16);
            final int position = i;
            title.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCurrentTab(position);
                }
            });
            addView(title, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        setCurrentTab(0);
    }

    public void setCurrentTab(int currentTab) {
        this.currentTab = currentTab;
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            if (i == currentTab) {
                if (!fragment.isAdded()) {
                    transaction.add(containerViewId, fragment);
                }
                transaction.show(fragment);
            } else if (fragment.isAdded()) {
                transaction.hide(fragment);
            }
        }
        transaction.commitNowAllowingStateLoss();
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextColor(i == currentTab ? SELECTED_COLOR : UNSELECTED_COLOR);
        }
    }

    public int getCurrentTab() {
        return currentTab;
    }
}
