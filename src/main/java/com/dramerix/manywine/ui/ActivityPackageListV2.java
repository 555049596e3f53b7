/*
 * Package list opened from a product detail: createIntent packs the packages and the one at
 * position as extras, and onCreate turns off refreshLayout once ActivityPackageList is set up.
 */
package com.dramerix.manywine.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dramerix.manywine.model.ProductPackage;

import java.util.ArrayList;
import java.util.List;

/** The packages a product detail hands over, shown by ActivityPackageList with the one at `position` opened. */
public class ActivityPackageListV2 extends ActivityPackageList {

    public static Intent createIntent(Context context, int position, List<ProductPackage> packages) {
        Intent intent = new Intent(context, ActivityPackageListV2.class);
        // Copied into an ArrayList because putExtra needs a Serializable; null packages become an
        // empty list.
        ArrayList<ProductPackage> list = packages == null ? new ArrayList<ProductPackage>() : new ArrayList<ProductPackage>(packages);
        intent.putExtra("product_packages", list);
        // An out-of-range position, e.g. 2 with two packages, simply omits product_package.
        if (position >= 0 && position < list.size()) {
            intent.putExtra("product_package", list.get(position));
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        refreshLayout.setEnabled(false);
    }
}
