/*
 * Drives the cart tab, and the buyer-carts screen reached from a product detail, against the
 * in-memory backend that AppTest resets before each test. Each check looks at both sides: what the
 * cart view shows, and the rows in the backend's cartItems, favourites and couponInstances tables.
 * Most tests begin with openCartTab, which seeds three cart rows through the API, starts the app
 * and waits until the tab lists all three. item and group then find the rendered rows by product
 * name, and row reads the matching backend record. Taps go through click or confirm, which let
 * queued work settle, and AppDriver.await waits for values that arrive asynchronously.
 */
package com.dramerix.manywine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.dramerix.manywine.model.BuyerCart;
import com.dramerix.manywine.server.AppDriver;
import com.dramerix.manywine.ui.ActivityBuyerCarts;
import com.dramerix.manywine.ui.ActivityOrderSubmit;
import com.dramerix.manywine.ui.ActivityProductDetail;
import com.dramerix.manywine.ui.FragmentCart;
import com.dramerix.manywine.ui.FragmentCartGroup;
import com.dramerix.manywine.ui.MainActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

public class CartTest extends AppTest {

    /**
     * Names exactly as the cart rows render them; item, group and find match on these whole texts.
     */
    private static final String LAFITE = "拉菲传奇波尔多红葡萄酒";
    private static final String MOET = "酩悦香槟";
    private static final String SET = "香槟开瓶套装";

    /**
     * Set by openCartTab; the buyer-carts test points cart at that screen's fragment instead, so
     * the same helpers read it.
     */
    private MainActivity main;
    private FragmentCartGroup cart;

    /** Two products and a package in the buyer's cart: Lafite spot x6 (满减 activity), Moet sample x1, the champagne set x1. */
    private void openCartTab() {
        login(BUYER);
        // Type 0 is a product and 1 a package; for products saleWay 0 is spot and 1 is sample, and
        // the package is added with sale way 100.
        addToCart(0, 1, 0, 6);
        addToCart(0, 4, 1, 1);
        addToCart(1, 2, 100, 1);
        main = start();
        cart = tab(main, 2);
        // The "全部(3)" label only appears once the tab has loaded all three rows from the backend,
        // so later lookups do not race the load.
        AppDriver.await(() -> shown("全部(3)"));
    }

    private boolean shown(String text) {
        return AppDriver.texts(cart.getView()).contains(text);
    }

    /**
     * Waits until every given text is on screen at the same moment, not one after another.
     */
    private void awaitShown(String... texts) {
        AppDriver.await(() -> AppDriver.texts(cart.getView()).containsAll(java.util.Arrays.asList(texts)));
    }

    /**
     * Reads the cartItems table afresh on each call, so assertions see the backend state after the
     * last action.
     */
    private List<JsonObject> rows() {
        return StreamSupport.stream(server.table("cartItems").spliterator(), false).map(e -> e.getAsJsonObject()).collect(Collectors.toList());
    }

    /**
     * Null once the row has been deleted or moved, which the delete and favourites tests rely on.
     */
    private JsonObject row(int type, int extraId) {
        return rows().stream().filter(r -> r.get("type").getAsInt() == type && r.get("extraId").getAsInt() == extraId).findFirst().orElse(null);
    }

    /** The cart item row (item_cart) showing the named product or package. */
    private View item(String name) {
        return find(cart.getView(), R.id.cart_list, name);
    }

    /** The group row (item_cart_group) holding the named product or package. */
    private View group(String name) {
        return find(cart.getView(), R.id.cart_group_list, name);
    }

    /**
     * Depth-first search from root: inside the list with listId it returns the first direct child
     * that has name as one of its texts. Otherwise it recurses into every child group, and it
     * answers null when nothing matches.
     */
    private static View find(View root, int listId, String name) {
        if (root.getId() == listId) {
            ViewGroup list = (ViewGroup) root;
            for (int i = 0; i < list.getChildCount(); i++) {
                if (AppDriver.texts(list.getChildAt(i)).contains(name)) {
                    return list.getChildAt(i);
                }
            }
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), listId, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Delete and move-to-favourites ask before acting, so this taps the button, accepts the newest
     * AlertDialog and settles before the caller asserts.
     */
    private void confirm(View button) {
        button.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
    }

    @Test
    public void cartTabShowsTheGroupsWithTheBackendsTotals() {
        openCartTab();
        List<String> texts = AppDriver.texts(cart.getView());
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("满减", "已满足满1000元减120元，已优惠120元", LAFITE, "样品", MOET, "现货", SET)));
        // 1747 is 6 × 198 for Lafite plus 559 for the other two rows; the unselect test shows 559
        // once Lafite is left out. The 120 discount is reported separately.
        assertEquals("¥1747", text(cart.getView(), R.id.selected_price));
        assertEquals("¥120", text(cart.getView(), R.id.discount_price));
        // The count is bottles selected: 6 Lafite + 1 Moet + 1 set = 8.
        assertEquals("去结算\n（8）", text(cart.getView(), R.id.goto_balance));
        assertEquals("管理", text(main, R.id.modify_cart));
    }

    @Test
    public void plusAndMinusChangeTheQuantityAndTheTotalWithinTheLimits() {
        openCartTab();
        // One tap goes from 6 to 12 bottles, so the step is a box of six; 12 × 198 + 559 = 2935.
        click(item(LAFITE).findViewById(R.id.increase_num));
        AppDriver.await(() -> "¥2935".equals(text(cart.getView(), R.id.selected_price)));
        assertEquals(12, row(0, 1).get("itemCount").getAsInt());
        assertEquals("12", text(item(LAFITE), R.id.product_nums));

        click(item(LAFITE).findViewById(R.id.decrease_num));
        AppDriver.await(() -> "¥1747".equals(text(cart.getView(), R.id.selected_price)));
        assertEquals(6, row(0, 1).get("itemCount").getAsInt());

        // At six bottles, a further minus is refused with the minimum toast and the backend keeps
        // 6, so the quantity never goes below one box.
        click(item(LAFITE).findViewById(R.id.decrease_num));
        assertEquals("起售数量不少于1瓶", toast());
        assertEquals(6, row(0, 1).get("itemCount").getAsInt());

        // The set is in the cart at quantity 1, so its minus button is disabled rather than
        // refused with a toast.
        assertFalse(item(SET).findViewById(R.id.decrease_num).isEnabled());

        // Typing 20 in the quantity dialog stores 18, the nearest multiple of six below it.
        item(LAFITE).findViewById(R.id.product_nums).performClick();
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) input.getWindow().findViewById(R.id.input)).setText("20");
        click(input.getWindow().findViewById(R.id.confirm));
        AppDriver.await(() -> row(0, 1).get("itemCount").getAsInt() == 18);
        AppDriver.await(() -> "18".equals(text(item(LAFITE), R.id.product_nums)));

        // The Moet sample cannot go above 1; the backend refuses with the stock toast and the row
        // stays at 1.
        click(item(MOET).findViewById(R.id.increase_num));
        AppDriver.await(() -> "库存不足".equals(toast()));
        assertEquals(1, row(0, 4).get("itemCount").getAsInt());
    }

    @Test
    public void unselectingAnItemAndSelectAllChangeWhatIsCounted() {
        openCartTab();
        // Unselecting Lafite leaves 559, writes isSelected 0 to the backend and drops the 满减
        // discount to ¥0, since the 1000 threshold is no longer met; the count falls to 2.
        click(item(LAFITE).findViewById(R.id.item_choiced_ly));
        AppDriver.await(() -> "¥559".equals(text(cart.getView(), R.id.selected_price)));
        assertEquals(0, row(0, 1).get("isSelected").getAsInt());
        assertEquals("¥0", text(cart.getView(), R.id.discount_price));
        assertEquals("去结算\n（2）", text(cart.getView(), R.id.goto_balance));

        // Select all marks every row selected again, on screen and in the backend.
        click(cart.getView().findViewById(R.id.select_all_ly));
        AppDriver.await(() -> "¥1747".equals(text(cart.getView(), R.id.selected_price)));
        assertTrue(rows().stream().allMatch(r -> r.get("isSelected").getAsInt() == 1));

        // The set's checkbox sits on its group row, not an item row; 1747 − 1368 = 379 is the
        // set's share.
        click(group(SET).findViewById(R.id.item_choiced_ly));
        AppDriver.await(() -> "¥1368".equals(text(cart.getView(), R.id.selected_price)));
        assertEquals(0, row(1, 2).get("isSelected").getAsInt());
    }

    @Test
    public void manageThenDeleteRemovesTheSelectedItems() {
        openCartTab();
        // 管理 switches to 完成 and shows the manage bar; a second tap restores 管理 and the checkout
        // bar.
        click(main, R.id.modify_cart);
        assertEquals("完成", text(main, R.id.modify_cart));
        assertEquals(View.VISIBLE, cart.getView().findViewById(R.id.modify_ly).getVisibility());

        // All three rows are selected for checkout, yet ticking only Moet in manage mode makes
        // delete remove just Moet, so manage mode keeps a selection of its own.
        click(item(MOET).findViewById(R.id.item_choiced_ly));
        confirm(cart.getView().findViewById(R.id.delete_selected));
        awaitShown("全部(2)");
        assertNull(row(0, 4));
        assertEquals(2, rows().size());
        assertNull(item(MOET));

        click(main, R.id.modify_cart);
        assertEquals("管理", text(main, R.id.modify_cart));
        assertEquals(View.VISIBLE, cart.getView().findViewById(R.id.balance_ly).getVisibility());
    }

    @Test
    public void moveToFavouritesEmptiesTheSelectedItemsIntoTheFavourites() {
        openCartTab();
        click(main, R.id.modify_cart);
        click(item(LAFITE).findViewById(R.id.item_choiced_ly));
        click(item(SET).findViewById(R.id.item_choiced_ly));
        // Moving Lafite and the set leaves only extraId 4 in the cart and adds a favourite for
        // buyer 1 and product 1.
        confirm(cart.getView().findViewById(R.id.move_to_favourite));
        awaitShown("全部(1)");
        assertEquals(1, rows().size());
        assertEquals(4, rows().get(0).get("extraId").getAsInt());
        assertTrue(StreamSupport.stream(server.table("favourites").spliterator(), false).map(e -> e.getAsJsonObject())
                .anyMatch(f -> f.get("buyerId").getAsInt() == 1 && f.get("productId").getAsInt() == 1));
    }

    @Test
    public void priceDownAndOftenBoughtTabsFilterAndSelectOnlyTheirItems() {
        login(BUYER);
        addToCart(0, 1, 0, 6);
        addToCart(0, 4, 1, 1);
        addToCart(1, 2, 100, 1);
        // A sale price of 188, below the 198 that buyers see, makes Lafite count under 降价, and two
        // sales records holding package 2 put the set under 常买.
        server.find("products", 1).addProperty("salePrice", 188);
        for (int i = 0; i < 2; i++) {
            server.insert("sells", JsonParser.parseString("{\"buyerId\":1,\"sellItemList\":[{\"itemType\":1,\"extraId\":2}]}").getAsJsonObject());
        }
        main = start();
        cart = tab(main, 2);
        awaitShown("全部(3)", "降价(1)", "常买(1)");

        click(cart.getView().findViewById(R.id.down_price_label));
        assertTrue(item(LAFITE) != null && item(MOET) == null && item(SET) == null);

        click(cart.getView().findViewById(R.id.often_buy_label));
        assertTrue(item(SET) != null && item(LAFITE) == null && item(MOET) == null);
        // In the 常买 view, select all toggles only the visible set off. The settle after the await
        // lets any stray write land before checking that the hidden rows stay selected.
        click(cart.getView().findViewById(R.id.select_all_ly));
        AppDriver.await(() -> row(1, 2).get("isSelected").getAsInt() == 0);
        AppDriver.settle();
        assertEquals(1, row(0, 1).get("isSelected").getAsInt());
        assertEquals(1, row(0, 4).get("isSelected").getAsInt());

        click(cart.getView().findViewById(R.id.all_label));
        assertTrue(item(LAFITE) != null && item(MOET) != null && item(SET) != null);
    }

    @Test
    public void cartCouponDialogReceivesACouponAndShowsTheBackendsRefusal() {
        openCartTab();
        click(group(MOET).findViewById(R.id.coupon_btn));
        // The coupon dialog is found by its fragment tag "sks".
        DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("sks");
        ListView list = dialog.getView().findViewById(R.id.coupon_list_view);
        AppDriver.await(() -> list.getChildCount() > 0);
        assertTrue(AppDriver.texts(list.getChildAt(0)).containsAll(java.util.Arrays.asList("可领取优惠券", "10", "立即领取")));
        int before = server.table("couponInstances").size();

        // Filling coupon 2 up to its total makes the backend refuse with "优惠券已领完" and create no
        // instance; the count is restored afterwards so the next tap succeeds.
        JsonObject coupon = server.find("coupons", 2);
        int received = coupon.get("allReceivedCount").getAsInt();
        coupon.addProperty("allReceivedCount", coupon.get("totalCount").getAsInt());
        click(list.getChildAt(0));
        AppDriver.await(() -> "优惠券已领完".equals(toast()));
        assertEquals(before, server.table("couponInstances").size());

        coupon.addProperty("allReceivedCount", received);
        click(list.getChildAt(0));
        AppDriver.await(() -> "领取成功".equals(toast()));
        assertEquals(before + 1, server.table("couponInstances").size());
        // Once the coupon is received, the same list row shows 可用商品.
        AppDriver.await(() -> AppDriver.texts(list.getChildAt(0)).contains("可用商品"));
    }

    @Test
    public void checkoutOpensOrderSubmitWithTheSelectedItemsAndRefusesAnEmptySelection() {
        openCartTab();
        click(item(SET).findViewById(R.id.item_choiced_ly));
        AppDriver.await(() -> "¥1368".equals(text(cart.getView(), R.id.selected_price)));
        click(cart.getView().findViewById(R.id.goto_balance));
        // nextIntent reads the intent the cart started; its buyer_cart_list extra holds only the
        // selected rows, extraIds 1 and 4 without the set.
        Intent next = AppDriver.nextIntent(main);
        assertEquals(ActivityOrderSubmit.class.getName(), next.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        List<BuyerCart> selected = (List<BuyerCart>) next.getSerializableExtra("buyer_cart_list");
        assertEquals(java.util.Arrays.asList(1, 4), selected.stream().map(BuyerCart::getExtraId).sorted().collect(Collectors.toList()));

        // With the set off, the first tap selects all again and the second clears every row; the
        // button label then loses its count.
        click(cart.getView().findViewById(R.id.select_all_ly));
        click(cart.getView().findViewById(R.id.select_all_ly));
        AppDriver.await(() -> rows().stream().allMatch(r -> r.get("isSelected").getAsInt() == 0));
        AppDriver.await(() -> "去结算".equals(text(cart.getView(), R.id.goto_balance)));
        click(cart.getView().findViewById(R.id.goto_balance));
        // An empty selection is refused with a toast, and no screen is started.
        assertEquals("未选中任何商品", toast());
        assertNull(AppDriver.nextIntent(main));
    }

    @Test
    public void buyerCartsFromTheProductDetailShowsAndEditsTheSameCart() {
        openCartTab();
        // Tapping the product image opens the detail screen, and its cart button opens
        // ActivityBuyerCarts, whose first fragment is a FragmentCartGroup showing the same backend
        // cart.
        click(item(LAFITE).findViewById(R.id.product_img_view));
        ActivityProductDetail detail = AppDriver.follow(main, ActivityProductDetail.class);
        click(detail, R.id.cart_ly);
        ActivityBuyerCarts carts = AppDriver.follow(detail, ActivityBuyerCarts.class);
        cart = (FragmentCartGroup) carts.getSupportFragmentManager().getFragments().get(0);
        awaitShown("全部(3)", LAFITE, MOET, SET, "¥1747");
        click(carts, R.id.modify_cart);
        assertEquals("完成", text(carts, R.id.modify_cart));
        click(item(SET).findViewById(R.id.item_choiced_ly));
        confirm(cart.getView().findViewById(R.id.delete_selected));
        awaitShown("全部(2)");
        assertNull(row(1, 2));
    }

    @Test
    public void theOlderCartsQuantityDialogKeepsTheBottlesOfTheBoxesShown() {
        login(BUYER);
        addToCart(0, 1, 0, 12);
        main = start();
        // FragmentCart is not reached through the tabs here, so it is added straight into the
        // content view.
        FragmentCart old = new FragmentCart();
        old.setBaseActivity(main);
        old.needReload = true;
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, old).commitNow();
        AppDriver.settle();
        ListView list = old.getView().findViewById(R.id.cart_list);
        // Row 0 is built straight from the adapter; 12 bottles of Lafite show as "2", counted in
        // boxes of six.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("2", text(row, R.id.product_nums));
        row.findViewById(R.id.product_nums).performClick();
        // Confirming the dialog without editing must keep 12 bottles in the backend, not write
        // back the 2 shown.
        click(ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.confirm));
        assertEquals(12, row(0, 1).get("itemCount").getAsInt());
    }
}
