/*
 * Hosts a stack of ContactFragment levels in one container, starting with level 1. On first
 * creation it places the root fragment with a breadcrumb title for level 1. The toolbar's left
 * button acts as back: it closes the screen at level 1 and otherwise pops one fragment off the
 * back stack, with deeper levels apparently added by the fragments themselves.
 */
package com.talvoria.mi8.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;

import com.talvoria.mi8.R;
import com.talvoria.mi8.component.NGToolBar;
import com.talvoria.mi8.fragment.ContactFragment;
import com.talvoria.mi8.utils.StatusBarUtil;

/**
 * 联系人伙伴界面
 */
public class ContactActivity extends FragmentActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        StatusBarUtil.StatusBarLightMode(this);
        // A recreated screen keeps the level and back stack the fragment manager restored.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // The crumb_title string resource is formatted with the level number, 1 for the root.
            fragmentTransaction.setBreadCrumbTitle(getString(R.string.crumb_title, 1));
            ContactFragment contactFragment = ContactFragment.getInstance(1, "root");
            fragmentTransaction.replace(R.id.contact_container, contactFragment);
            // The root is placed with replace and is never added to the back stack, so popping
            // cannot remove it. commitAllowingStateLoss commits even if the activity state has
            // already been saved.
            fragmentTransaction.commitAllowingStateLoss();
        }

        NGToolBar ngToolBar = ((NGToolBar)findViewById(R.id.contact_toolbar));
        Button btn = (Button) ngToolBar.findViewById(R.id.toolbar_left_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ContactFragment shown in the container. At level 1 back closes the screen,
                // and deeper levels pop one level off the back stack.
                ContactFragment currentContactFragment = (ContactFragment) getSupportFragmentManager().findFragmentById(R.id.contact_container);
                if (currentContactFragment.getmLevel() == 1) {
                    finish();
                } else {
                    // popBackStackImmediate pops synchronously, so the previous level is showing
                    // when the click handler returns.
                    getSupportFragmentManager().popBackStackImmediate();
                }
            }
        });
    }
}
