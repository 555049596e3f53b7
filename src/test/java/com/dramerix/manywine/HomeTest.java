/*
 * Robolectric tests drive the home tab and the screens it leads to: channel lists with sorting and
 * filters, the filter screen, a sale promotion with its cart controls, advertorials, and taps that
 * need a login or a level. Static helpers find a visible view by its trimmed text, tap the
 * AdapterView cell around a view, collect the product names a list shows in order, and hand a
 * finished activity's result back to its starter. Most tests start a main activity logged in as
 * BUYER and go through home() before touching the tab. Assertions check the screen and also the
 * inherited `server`'s tables, such as cart rows and advertorial click counts.
 */
package com.dramerix.manywine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.dramerix.manywine.model.ChannelCondition;
import com.dramerix.manywine.server.AppDriver;
import com.dramerix.manywine.ui.ActivityAdvertorialProduct;
import com.dramerix.manywine.ui.ActivityAdvertorialSeriesProduct;
import com.dramerix.manywine.ui.ActivityChannel;
import com.dramerix.manywine.ui.ActivityCouponOrder;
import com.dramerix.manywine.ui.ActivityFilter;
import com.dramerix.manywine.ui.ActivityLoginV2;
import com.dramerix.manywine.ui.ActivitySale;
import com.dramerix.manywine.ui.FragmentHome;
import com.dramerix.manywine.ui.MainActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A tall screen, so that the lists lay out every seeded item. */
@Config(qualifiers = "w360dp-h2400dp")
public class HomeTest extends AppTest {

    /**
     * Searches depth first for the first TextView whose trimmed text equals the given text. An
     * INVISIBLE or GONE view skips its whole subtree, so labels in a closed menu are never
     * matched. Children are searched in index order, so when a text appears twice the earlier one
     * in the layout wins. Returns null when nothing matches.
     */
    static View withText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString().trim())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the cell of an AdapterView (a grid or list) that holds the given view. */
    static void tapItem(View inCell) {
        View cell = inCell;
        // Climbs the parent chain until it reaches the direct child of an AdapterView. The given
        // view must sit inside an AdapterView for this loop to stop there.
        while (!(cell.getParent() instanceof AdapterView)) {
            cell = (View) cell.getParent();
        }
        AdapterView<?> parent = (AdapterView<?>) cell.getParent();
        // performItemClick gets the cell's adapter position and item id, so the item click
        // listener receives the same arguments a real tap would give it.
        int position = parent.getPositionForView(cell);
        parent.performItemClick(cell, position, parent.getItemIdAtPosition(position));
        AppDriver.settle();
    }

    static View root(Activity activity) {
        // The decor view is the window's top-level view, so searches from it also reach views
        // outside the content layout.
        return activity.getWindow().getDecorView();
    }

    /** The product names a list shows, in order, among the given names. */
    static List<String> shown(View list, String... names) {
        List<String> out = new ArrayList<>();
        // The list's own texts are filtered, not the given names, so the result keeps the order
        // AppDriver.texts reports. Names the list does not show drop out, and an empty result
        // means none of them is shown.
        for (String t : AppDriver.texts(list)) {
            if (Arrays.asList(names).contains(t)) {
                out.add(t);
            }
        }
        return out;
    }

    /** Delivers the result a finished activity set back to the activity that started it for a result. */
    static void deliver(Activity from, Intent started, Activity finished) {
        // Fails at once when the screen stayed open, for example a filter whose confirm was
        // refused, instead of delivering an empty result.
        assertTrue(finished.isFinishing());
        // receiveResult passes the finished screen's result code and data to the starter with the
        // same intent it was started with, which lets the shadow match them to the original
        // request.
        Shadows.shadowOf(from).receiveResult(started, Shadows.shadowOf(finished).getResultCode(), Shadows.shadowOf(finished).getResultIntent());
        AppDriver.settle();
    }

    /**
     * Selects the first tab and waits until one channel name and one advertorial title are both on
     * screen. Later lookups in the tab's view then search laid-out content.
     */
    private FragmentHome home(MainActivity main) {
        FragmentHome home = tab(main, 0);
        AppDriver.await(() -> withText(home.getView(), "进口红酒") != null && withText(home.getView(), "波尔多的左岸与右岸") != null);
        return home;
    }

    @Test
    public void homeTabShowsTheSeededBannersChannelsActivitiesAndModules() {
        FragmentHome home = home(startLoggedIn(BUYER));
        View view = home.getView();
        // The banner container's first child is its ViewPager, and the seeded data gives it three
        // pages.
        ViewPager banner = (ViewPager) ((ViewGroup) view.findViewById(R.id.banner)).getChildAt(0);
        assertEquals(3, banner.getAdapter().getCount());
        assertEquals(View.VISIBLE, view.findViewById(R.id.activity_img).getVisibility());
        List<String> texts = AppDriver.texts(view);
        assertTrue(texts.containsAll(Arrays.asList("进口红酒", "新品上市", "限时特卖", "领券中心")));
        assertTrue(texts.containsAll(Arrays.asList("品酒课堂", "波尔多的左岸与右岸", "法国产区巡礼")));
        // shown() keeps list order, so this checks the order of the module's products as well as
        // which ones appear.
        assertEquals(Arrays.asList("拉菲传奇波尔多红葡萄酒", "奔富Bin389赤霞珠西拉红葡萄酒", "云雾之湾长相思白葡萄酒", "酩悦香槟"),
                shown(view, "拉菲传奇波尔多红葡萄酒", "奔富Bin389赤霞珠西拉红葡萄酒", "云雾之湾长相思白葡萄酒", "酩悦香槟"));
        // Only the presence of listeners is checked here. What each activity image opens is not
        // exercised.
        for (int id : new int[] {R.id.image_activity1, R.id.image_activity2, R.id.image_activity3}) {
            assertTrue(view.findViewById(id).hasOnClickListeners());
        }
    }

    @Test
    public void channelListsItsProductsSortsByPriceAndFilterNarrowsThem() {
        MainActivity main = startLoggedIn(BUYER);
        // Channels sit in an AdapterView, so the tap goes through tapItem to fire the item click.
        tapItem(withText(home(main).getView(), "进口红酒"));
        ActivityChannel channel = AppDriver.follow(main, ActivityChannel.class);
        View list = channel.findViewById(R.id.recycler);
        String[] names = {"拉菲传奇波尔多红葡萄酒", "奔富Bin389赤霞珠西拉红葡萄酒", "酩悦香槟"};
        // This is the default order, before any sort is chosen.
        assertEquals(Arrays.asList(names[0], names[1], names[2]), shown(list, names));

        click(channel, R.id.order_section);
        // The sort entry is looked up inside the drop menu, which withText only reaches once that
        // menu is visible.
        click(withText(channel.findViewById(R.id.view_drop_menu), "价格升序"));
        assertEquals("价格升序", text(channel, R.id.order_section));
        // Sorting by ascending price swaps the second and third names and keeps the first one in
        // place.
        assertEquals(Arrays.asList(names[0], names[2], names[1]), shown(list, names));

        filterBy(channel, R.id.gv_locality, "波尔多");
        // The locality filter leaves only the first name.
        assertEquals(Arrays.asList(names[0]), shown(list, names));

        filterBy(channel, R.id.gv_variety, "西拉");
        // The variety filter is applied on top of the locality one rather than replacing it, so
        // nothing is left.
        assertEquals(Arrays.asList(), shown(list, names));
    }

    /** Opens the filter screen from a product list, picks one value in a grid, confirms and hands the result back. */
    private static void filterBy(Activity list, int grid, String value) {
        click(list, R.id.filter_section);
        // The intent the list fired is kept, so the filter screen can be launched with it and its
        // result matched back to it.
        Intent started = AppDriver.nextIntent(list);
        ActivityFilter filter = AppDriver.launch(ActivityFilter.class, started);
        // The value is looked up only inside the given grid, so the same label in another grid
        // cannot be matched.
        click(withText(filter.findViewById(grid), value));
        click(filter, R.id.confirm);
        deliver(list, started, filter);
    }

    @Test
    public void filterTappedBeforeItsConditionsArriveStaysOpen() {
        // The screen is only created, with no start intent, so no conditions are loaded when reset
        // and confirm are tapped.
        ActivityFilter filter = Robolectric.buildActivity(ActivityFilter.class).create().get();
        filter.findViewById(R.id.reset).performClick();
        filter.findViewById(R.id.confirm).performClick();
        // Confirming with nothing loaded must leave the screen open.
        assertFalse(filter.isFinishing());
    }

    /**
     * Reaches a promotion's order screen from the second banner child through the sale screen's
     * top list. The top list must offer the full-amount reduction before its join button is
     * tapped.
     */
    private ActivityCouponOrder promotion(MainActivity main) {
        FragmentHome home = home(main);
        ViewPager banner = (ViewPager) ((ViewGroup) home.getView().findViewById(R.id.banner)).getChildAt(0);
        click(banner.getChildAt(1));
        ActivitySale sale = AppDriver.follow(main, ActivitySale.class);
        View top = sale.findViewById(R.id.recycler_sale_top);
        assertTrue(AppDriver.texts(top).contains("满额立减"));
        click(top.findViewById(R.id.tv_canyu));
        return AppDriver.follow(sale, ActivityCouponOrder.class);
    }

    /**
     * Opens the named item's quantity dialog, types the value and confirms it. The dialog is
     * returned so a caller can check that it stays open after a refusal.
     */
    private Dialog typeQuantity(ActivityCouponOrder order, String productName, String quantity) {
        View item = itemOf(order.findViewById(R.id.recycler), productName);
        click(item.findViewById(R.id.product_num));
        // The latest dialog is the one the tap on product_num just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input)).setText(quantity);
        click(dialog.findViewById(R.id.confirm));
        return dialog;
    }

    /**
     * Returns the direct child of the list whose subtree shows the name, which is the whole item
     * row, so callers can find that row's buttons. Only children that are currently laid out are
     * searched. Throws with the list's texts when no row matches.
     */
    static View itemOf(View recycler, String name) {
        ViewGroup group = (ViewGroup) recycler;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (withText(group.getChildAt(i), name) != null) {
                return group.getChildAt(i);
            }
        }
        throw new AssertionError("no item " + name + " in " + AppDriver.texts(recycler));
    }

    /**
     * Sums itemCount over the cart rows of buyer 1 for the given product where type is 0 and
     * saleWay is 0, so several matching rows add up. Returns 0 when no row matches.
     */
    static int cartCount(com.dramerix.manywine.server.MallServer server, int productId) {
        int count = 0;
        for (JsonElement e : server.table("cartItems")) {
            JsonObject r = e.getAsJsonObject();
            if (r.get("buyerId").getAsInt() == 1 && r.get("type").getAsInt() == 0 && r.get("extraId").getAsInt() == productId && r.get("saleWay").getAsInt() == 0) {
                count += r.get("itemCount").getAsInt();
            }
        }
        return count;
    }

    @Test
    public void saleBannerOpensAPromotionWhereATypedQuantityLandsInTheCart() {
        MainActivity main = startLoggedIn(BUYER);
        ActivityCouponOrder order = promotion(main);
        assertTrue(AppDriver.texts(root(order)).contains("拉菲传奇波尔多红葡萄酒"));
        // Counting before and after keeps the check right even when the seeded cart already holds
        // this product.
        int before = cartCount(server, 1);
        click(itemOf(order.findViewById(R.id.recycler), "拉菲传奇波尔多红葡萄酒").findViewById(R.id.iv_add_card));
        assertEquals(before + 1, cartCount(server, 1));
        typeQuantity(order, "拉菲传奇波尔多红葡萄酒", "12");
        // A typed quantity replaces the count rather than adding to it: after one add, typing 12
        // gives 12, not before + 1 + 12.
        assertEquals(12, cartCount(server, 1));
        // compareTo ignores scale, so an amount shown as 2376.00 still compares equal to 2376.
        assertEquals(0, new BigDecimal(text(order, R.id.tv_amount)).compareTo(new BigDecimal(2376)));
    }

    @Test
    public void aPromotionsFilterNarrowsItsProductsByVariety() {
        ActivityCouponOrder order = promotion(startLoggedIn(BUYER));
        filterBy(order, R.id.gv_variety, "西拉");
        List<String> texts = AppDriver.texts(order.findViewById(R.id.recycler));
        assertTrue(texts.contains("奔富Bin389赤霞珠西拉红葡萄酒"));
        assertFalse(texts.contains("拉菲传奇波尔多红葡萄酒"));
    }

    @Test
    public void aTypedQuantityAboveTheStockIsRefusedAndLeavesTheCart() {
        MainActivity main = startLoggedIn(BUYER);
        ActivityCouponOrder order = promotion(main);
        // One unit is added first, so the cart already has a row that a refused quantity must
        // leave untouched.
        click(itemOf(order.findViewById(R.id.recycler), "拉菲传奇波尔多红葡萄酒").findViewById(R.id.iv_add_card));
        int before = cartCount(server, 1);
        // 121 is refused here while 12 is accepted in the test above, so the stock limit lies
        // between those two values.
        Dialog dialog = typeQuantity(order, "拉菲传奇波尔多红葡萄酒", "121");
        assertEquals("已超过最大库存数量", toast());
        // After a refusal the dialog stays open so the quantity can be corrected, and the cart
        // count does not change.
        assertTrue(dialog.isShowing());
        assertEquals(before, cartCount(server, 1));
    }

    @Test
    public void advertorialOpensAndIsMarkedClickedAndSeriesOpensItsDetails() {
        MainActivity main = startLoggedIn(BUYER);
        View view = home(main).getView();
        click(view.findViewById(R.id.advertorial_img));
        ActivityAdvertorialProduct product = AppDriver.follow(main, ActivityAdvertorialProduct.class);
        assertEquals("波尔多的左岸与右岸", text(product, R.id.advertorial_title));
        // The count on advertorial 1 is awaited rather than asserted at once, so it may be
        // recorded after the screen has opened.
        AppDriver.await(() -> server.find("advertorials", 1).get("clickCount").getAsInt() == 1);

        click(view.findViewById(R.id.advertorial_series_img));
        ActivityAdvertorialSeriesProduct series = AppDriver.follow(main, ActivityAdvertorialSeriesProduct.class);
        assertEquals("法国产区巡礼", text(series, R.id.advertorial_title));
        // The series screen must list both section titles of the series.
        assertTrue(AppDriver.texts(root(series)).containsAll(Arrays.asList("波尔多：梅多克的经典", "香槟：气泡的艺术")));
    }

    @Test
    public void gatedTapsSendAnonymousUsersToLoginAndRefuseALowLevel() {
        // No one is logged in here, so the gated tap must go to the login screen.
        MainActivity main = start();
        View view = home(main).getView();
        tapItem(withText(view, "进口红酒"));
        Intent next = AppDriver.nextIntent(main);
        assertEquals(ActivityLoginV2.class.getName(), next.getComponent().getClassName());
        // There is exactly one started intent. The null after it shows that the channel was not
        // opened as well.
        assertNull(AppDriver.nextIntent(main));

        // This account is logged in but gets the level toast and no screen when it taps the
        // advertorial.
        login("13800000002");
        click(view.findViewById(R.id.advertorial_img));
        assertEquals("等级不够，请联系客服", toast());
        assertNull(AppDriver.nextIntent(main));
    }

    @Test
    public void aChannelConditionSendsItsProductUses() throws Exception {
        ChannelCondition condition = new ChannelCondition();
        condition.productUses = Arrays.asList("婚宴");
        // Both serializations, the plain one and the one for activities, must carry productUses as
        // a JSON array.
        for (JSONObject json : new JSONObject[] {condition.toJSONObject(), condition.toJSONObjectForActivity()}) {
            assertEquals("婚宴", json.getJSONArray("productUses").getString(0));
        }
    }
}
