/*
 * Covers the Me tab's favourites and browse-history screens. Tests open them, act on rows in
 * normal and modify mode, and wait until the server's favourites, browseHistory or cartItems rows
 * for buyer id 1 change. The open helper starts MainActivity once per test and keeps the Me
 * fragment's view, so later calls reuse the same main activity. rows and names settle first and
 * then build each row view through the adapter.
 */
package com.dramerix.manywine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;

import com.dramerix.manywine.server.AppDriver;
import com.dramerix.manywine.ui.ActivityBrowseHistory;
import com.dramerix.manywine.ui.ActivityFavourite;
import com.dramerix.manywine.ui.ActivityProductDetail;
import com.dramerix.manywine.ui.FragmentMe;
import com.dramerix.manywine.ui.MainActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class FavouriteTest extends AppTest {

    /**
     * Both stay null until the first open call, then hold the started main activity and the Me
     * fragment's root view for the rest of the test.
     */
    private MainActivity main;
    private View me;

    private <T extends Activity> T open(int entry, Class<T> screen) {
        if (main == null) {
            main = startLoggedIn(BUYER);
            FragmentMe fragment = tab(main, 3);
            me = fragment.getView();
        }
        // Clicks the entry on the Me view and follows the activity it starts.
        click(me.findViewById(entry));
        return AppDriver.follow(main, screen);
    }

    private static List<View> rows(Activity screen) {
        AppDriver.settle();
        AdapterView<?> list = screen.findViewById(R.id.history_list_view);
        List<View> rows = new ArrayList<>();
        // Builds a fresh view for every adapter position without a recycled view, so clicking one
        // runs the row's listeners without the list being scrolled.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    private static List<String> names(Activity screen) {
        List<String> names = new ArrayList<>();
        for (View row : rows(screen)) {
            names.add(text(row, R.id.product_name));
        }
        return names;
    }

    /**
     * Collects the key values for buyer id 1 in table order; tests sort the result before
     * comparing where order is not part of the check.
     */
    private List<Integer> backend(String table, String key) {
        List<Integer> out = new ArrayList<>();
        for (JsonElement e : server.table(table)) {
            JsonObject r = e.getAsJsonObject();
            if (r.get("buyerId").getAsInt() == 1) {
                out.add(r.get(key).getAsInt());
            }
        }
        return out;
    }

    private static void confirmDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
    }

    @Test
    public void aProductFavouritedFromItsDetailShowsInFavouritesAndABatchCancelRemovesThem() {
        ActivityBrowseHistory history = open(R.id.foot_print_ly, ActivityBrowseHistory.class);
        // History row 1 opens a detail, and favouriting it adds product 1 and flips the label to
        // cancel.
        click(rows(history).get(1).findViewById(R.id.panel));
        ActivityProductDetail detail = AppDriver.follow(history, ActivityProductDetail.class);
        click(detail, R.id.favourite_ly);
        AppDriver.await(() -> backend("favourites", "productId").contains(1));
        assertEquals("取消收藏", text(detail, R.id.favourite_tv));

        ActivityFavourite favourites = open(R.id.favourite_ly, ActivityFavourite.class);
        assertEquals(List.of("拉菲传奇波尔多红葡萄酒", "酩悦香槟", "奔富Bin389赤霞珠西拉红葡萄酒"), names(favourites));
        // Rows are built again after entering modify mode so that their clicks select rather than
        // open. Removing rows 0 and 2 leaves only product 4.
        click(favourites, R.id.modify);
        List<View> rows = rows(favourites);
        click(rows.get(0));
        click(rows.get(2));
        click(favourites, R.id.delete_selected);
        confirmDialog();
        AppDriver.await(() -> backend("favourites", "productId").equals(List.of(4)));
        assertEquals(List.of("酩悦香槟"), names(favourites));
    }

    @Test
    public void unfavouritingInTheDetailRemovesItAndDeletingWithNothingSelectedAsksNothing() {
        ActivityFavourite favourites = open(R.id.favourite_ly, ActivityFavourite.class);
        click(favourites, R.id.modify);
        // In modify mode with nothing selected, delete shows no dialog. Modify is tapped again to
        // leave that mode, so the row click then opens the detail.
        click(favourites, R.id.delete_selected);
        assertNull(ShadowDialog.getLatestDialog());
        click(favourites, R.id.modify);
        click(rows(favourites).get(0));
        ActivityProductDetail detail = AppDriver.follow(favourites, ActivityProductDetail.class);
        assertEquals("取消收藏", text(detail, R.id.favourite_tv));
        click(detail, R.id.favourite_ly);
        AppDriver.await(() -> !backend("favourites", "productId").contains(4));
        assertEquals("收藏", text(detail, R.id.favourite_tv));
        assertEquals(List.of("奔富Bin389赤霞珠西拉红葡萄酒"), names(open(R.id.favourite_ly, ActivityFavourite.class)));
    }

    @Test
    public void anOpenedDetailShowsInHistoryAndDeletingSomeThenClearingChangeTheBackend() {
        ActivityFavourite favourites = open(R.id.favourite_ly, ActivityFavourite.class);
        click(rows(favourites).get(1));
        // Opening a detail puts that product first in history, ahead of the earlier views.
        AppDriver.follow(favourites, ActivityProductDetail.class);
        ActivityBrowseHistory history = open(R.id.foot_print_ly, ActivityBrowseHistory.class);
        assertEquals(List.of("奔富Bin389赤霞珠西拉红葡萄酒", "酩悦香槟", "拉菲传奇波尔多红葡萄酒", "云雾之湾长相思白葡萄酒"), names(history));

        click(history, R.id.modify);
        List<View> rows = rows(history);
        // Deleting rows 1 and 3 of four leaves two backend rows, products 1 and 2, and the
        // matching two on screen. Clearing then empties the table and shows the blank tip.
        click(rows.get(1).findViewById(R.id.panel));
        click(rows.get(3).findViewById(R.id.panel));
        click(history, R.id.delete_selected);
        confirmDialog();
        AppDriver.await(() -> backend("browseHistory", "productId").size() == 2);
        assertEquals(List.of(1, 2), backend("browseHistory", "productId").stream().sorted().toList());
        assertEquals(List.of("奔富Bin389赤霞珠西拉红葡萄酒", "拉菲传奇波尔多红葡萄酒"), names(history));

        click(history, R.id.clear);
        confirmDialog();
        AppDriver.await(() -> backend("browseHistory", "productId").isEmpty());
        assertEquals(0, rows(history).size());
        assertEquals(View.VISIBLE, history.findViewById(R.id.blank_tip).getVisibility());
    }

    @Test
    public void fromHistoryAProductGoesToTheCartAndToFavouritesAndOneOutOfStockIsRefused() {
        ActivityBrowseHistory history = open(R.id.foot_print_ly, ActivityBrowseHistory.class);
        List<View> rows = rows(history);
        // Row 1's quick add writes a cart row with extraId 1 and count 6, and favouriting it adds
        // product 1 beside 2 and 4. Row 2's add is refused for stock, and no cart row is added.
        click(rows.get(1).findViewById(R.id.add_to_cart));
        AppDriver.await(() -> "加入购物车成功".equals(toast()));
        JsonObject cart = server.table("cartItems").asList().stream().map(JsonElement::getAsJsonObject)
                .filter(r -> r.get("buyerId").getAsInt() == 1 && r.get("extraId").getAsInt() == 1).findFirst().get();
        assertEquals(6, cart.get("itemCount").getAsInt());

        click(rows.get(1).findViewById(R.id.favourite_ly));
        AppDriver.await(() -> "已收藏".equals(toast()));
        assertEquals(List.of(1, 2, 4), backend("favourites", "productId").stream().sorted().toList());

        int cartRows = server.table("cartItems").size();
        click(rows.get(2).findViewById(R.id.add_to_cart));
        AppDriver.await(() -> "库存不足".equals(toast()));
        assertEquals(cartRows, server.table("cartItems").size());
        assertFalse(backend("cartItems", "extraId").contains(3));
    }

    /** Pulls the screen's list down to refresh while the device is offline; true when the spinner stops. */
    private static boolean refreshStopsOffline(Activity screen) {
        // Saves the current network info and restores it afterwards, so later steps in the test
        // run online.
        ConnectivityManager net = (ConnectivityManager) ManyWineApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = net.getActiveNetworkInfo();
        shadowOf(net).setActiveNetworkInfo(null);
        SwipeRefreshLayout layout = screen.findViewById(R.id.refresh_layout);
        // Starts the spinner by hand because calling onRefresh directly skips the pull gesture.
        // The screen must implement the refresh listener for the cast to succeed.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) screen).onRefresh();
        AppDriver.settle();
        shadowOf(net).setActiveNetworkInfo(online);
        return !layout.isRefreshing();
    }

    @Test
    public void pullingToRefreshOfflineStopsTheSpinner() {
        assertTrue(refreshStopsOffline(open(R.id.favourite_ly, ActivityFavourite.class)));
        assertTrue(refreshStopsOffline(open(R.id.foot_print_ly, ActivityBrowseHistory.class)));
    }
}
