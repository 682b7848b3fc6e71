package com.talvoria.mi8.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.talvoria.mi8.R;

public class PwLoginFragment extends Fragment {
    private View mView;
    private EditText customText,usernameText,pwText;
    private String customString="",usernameString="";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (mView!=null)return mView;
        mView=inflater.inflate(R.layout.fragment_pwlogin,null);
        customText=(EditText)mView.findViewById(R.id.fragment_pwlogin_custom);
        usernameText=(EditText)mView.findViewById(R.id.fragment_pwlogin_username);
        pwText=(EditText)mView.findViewById(R.id.fragment_pwlogin_pw);
        // Applies values passed to fillTextField before the view existed. The password field is
        // never prefilled.
        customText.setText(customString);
        usernameText.setText(usernameString);
        return mView;
    }

    /**
     * This may be called before the view exists. The values are stored and applied when
     * onCreateView runs, or applied at once if the fields already exist.
     */
    public void fillTextField(String custom,String username){
        customString=custom;
        usernameString=username;
        if (customText!=null&&usernameText!=null) {
            customText.setText(custom);
            usernameText.setText(username);
        }
    }

    /**
     * The getters read the EditTexts directly, so they need onCreateView to have run first. Before
     * that, the fields are null.
     */
    public String getCustomString(){
        return customText.getText().toString();
    }

    public String getUsernameString(){
        return usernameText.getText().toString();
    }

    public String getPwString(){
        return pwText.getText().toString();
    }

}
