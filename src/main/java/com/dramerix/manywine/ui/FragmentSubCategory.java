/*
 * Inflates the sub-category screen and keeps the string argument stored under the key
 * "FragmentSubCategory" once the view is created.
 */
package com.dramerix.manywine.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dramerix.manywine.R;

public class FragmentSubCategory extends BaseFragment {
    private String subCategory;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With a null parent, the root view's layout parameters from the layout file are not
        // applied against the container.
        View rootView = inflater.inflate(R.layout.fragment_sub_category, null,
                false);
        // Arguments must be set before the view is created, or this throws a NullPointerException.
        subCategory = getArguments().getString("FragmentSubCategory");
        return rootView;
    }

}
