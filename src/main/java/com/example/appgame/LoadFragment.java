/*
 * Loading overlay that BaseActivity places above the game web view; its layout is looked up at
 * runtime by the name fragment_load instead of through a compiled resource constant.
 */
package com.example.appgame;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class LoadFragment extends Fragment {
    /**
     * A public no-argument constructor lets the framework recreate the fragment.
     */
    public LoadFragment() {

    }

    public static LoadFragment newInstance(){
        return new LoadFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance survives configuration changes such as rotation, so BaseActivity's
        // mLoadFragment still refers to the shown fragment.
        setRetainInstance(true);
    }

    /**
     * 获取资源ID
     */
    private int getLayoutResId(Context context, String layoutName) {
        // getIdentifier returns 0 when no layout has that name, and 0 is also kept if the lookup
        // throws.
        int resId = 0;
        try {
            resId = context.getResources().getIdentifier(layoutName, "layout", context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutResId(getActivity(), "fragment_load"), container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
