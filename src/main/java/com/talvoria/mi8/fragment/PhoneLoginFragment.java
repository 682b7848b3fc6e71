package com.talvoria.mi8.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talvoria.mi8.R;

public class PhoneLoginFragment extends Fragment {

    private View mView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept and returned on later calls, so the layout is inflated once
        // per fragment instance.
        if (mView!=null)return mView;
        mView=inflater.inflate(R.layout.fragment_phonelogin,null);
        return mView;
    }
}
