/*
 * Fragment whose only job is to inflate the fragment_globe layout.
 */
package com.lorvino.chatlearn;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elky.chatplus.R;

/**
 * The start screen's globe picture (the ImageView ivGlobe of fragment_globe).
 */
public class FragmentGlobe extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_globe, container, false);
    }
}
