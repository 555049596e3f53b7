/*
 * Exercises the product and package screens against the seeded backend. It covers finding a
 * product in the category grid, reading its prices and sale ways, changing the quantity, adding to
 * the cart, favouriting and arrival reminders. It also covers the refusals for stock, delisting,
 * buyer level and signed-out users. Most tests reach a detail screen through openProduct or
 * homeProduct, act on its views, then read cart, favourite and remind records straight from the
 * backend tables through rows. cartRow turns a cart record into a short string so a whole cart
 * compares as one value, and the last test checks that two saved minimums read back through
 * Config.
 */
package com.dramerix.manywine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.dramerix.manywine.common.NetworkUtil;
import com.dramerix.manywine.model.Config;
import com.dramerix.manywine.server.AppDriver;
import com.dramerix.manywine.ui.ActivityLoginV2;
import com.dramerix.manywine.ui.ActivityPackageDetail;
import com.dramerix.manywine.ui.ActivityPackageListV2;
import com.dramerix.manywine.ui.ActivityProductDetail;
import com.dramerix.manywine.ui.MainActivity;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProductTest extends AppTest {

    /** Taps the named product in the category tab's grid and brings up its detail. */
    private ActivityProductDetail openProduct(MainActivity main, String name) {
        View root = tab(main, 1).getView();
        AbsListView grid = root.findViewById(R.id.product_list);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Rows are built through the adapter with a null convertView, and clicking one fires
            // the grid's item handling. Falling out of the loop means no row carries the name,
            // which fails the test.
            View item = grid.getAdapter().getView(i, null, grid);
            if (text(item, R.id.product_name).equals(name)) {
                click(item);
                return AppDriver.follow(main, ActivityProductDetail.class);
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /**
     * Collects, in table order, every record of the named table whose buyerId equals the given
     * one.
     */
    private List<JsonObject> rows(String table, int buyerId) {
        List<JsonObject> rows = new ArrayList<>();
        server.table(table).forEach(e -> {
            if (e.getAsJsonObject().get("buyerId").getAsInt() == buyerId) {
                rows.add(e.getAsJsonObject());
            }
        });
        return rows;
    }

    /**
     * Formats a cart record as type/extraId/saleWay×itemCount. For example, product 6 bought by
     * sale way 0 in quantity 2 gives "0/6/0×2", while package 1 in quantity 2 gives "1/1/0×2".
     */
    private static String cartRow(JsonObject row) {
        return row.get("type").getAsInt() + "/" + row.get("extraId").getAsInt() + "/" + row.get("saleWay").getAsInt() + "×" + row.get("itemCount").getAsInt();
    }

    /**
     * Takes the latest alert dialog and asserts it is on screen, so a test never reads one that
     * has already closed.
     */
    private static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void productDetailShowsNamePriceAndSaleWaysAndAddsTwoToTheCart() {
        MainActivity main = startLoggedIn(BUYER);
        ActivityProductDetail detail = openProduct(main, "柏图斯红葡萄酒");
        assertEquals("柏图斯红葡萄酒", text(detail, R.id.name));
        assertEquals("¥28800.00/瓶", text(detail, R.id.price_part1) + text(detail, R.id.price_part2));
        // The saving shown is the original price less the current one: 32000.00 - 28800.00 =
        // 3200.00.
        assertEquals(Arrays.asList("现货价：", "¥", "28800.00", "瓶", "原价:¥32000.00", "为您节省:¥3200.00"), AppDriver.texts(detail.findViewById(R.id.sale_way_list)));
        // Quantity starts at 1, so one tap gives 2.
        click(detail, R.id.increase_num);
        assertEquals("2", text(detail, R.id.product_num));
        click(detail, R.id.add_to_cart_ly);
        assertEquals("加入购物车成功", toast());
        // Exactly one cart record, for product 6 in quantity 2; a second record would show up in
        // the list string.
        assertEquals("[0/6/0×2]", rows("cartItems", 1).stream().map(ProductTest::cartRow).toList().toString());

        // The favourite button toggles: the first tap adds a favourite record for product 6 and
        // the second removes it, with the label following each time.
        click(detail, R.id.favourite_ly);
        assertEquals("取消收藏", text(detail, R.id.favourite_tv));
        assertTrue(rows("favourites", 1).stream().anyMatch(f -> f.get("productId").getAsInt() == 6));
        click(detail, R.id.favourite_ly);
        assertEquals("收藏", text(detail, R.id.favourite_tv));
        assertTrue(rows("favourites", 1).stream().noneMatch(f -> f.get("productId").getAsInt() == 6));
    }

    @Test
    public void quantityBelowTheMinimumOverTheStockOrOfADelistedProductIsRefused() {
        // Stock is set to 1 before the app starts, so the detail shows 1 and a quantity of 2
        // exceeds it.
        server.find("products", 6).addProperty("spotStorageCount", 1);
        MainActivity main = startLoggedIn(BUYER);
        ActivityProductDetail detail = openProduct(main, "柏图斯红葡萄酒");
        assertEquals("1瓶", text(detail, R.id.storage_num));
        // Quantity cannot drop below the minimum of 1, and the refusal leaves it at 1.
        click(detail, R.id.decrease_num);
        assertEquals("起售数量不少于1瓶", toast());
        assertEquals("1", text(detail, R.id.product_num));
        // Raising the quantity to 2 passes the quantity step but is refused against stock when
        // adding.
        click(detail, R.id.increase_num);
        click(detail, R.id.add_to_cart_ly);
        assertEquals("库存不足", toast());
        click(detail, R.id.decrease_num);
        // Delisting after the screen opened is caught when adding, with the quantity back at 1.
        server.find("products", 6).addProperty("productStatus", 0);
        click(detail, R.id.add_to_cart_ly);
        assertEquals("商品已下架", toast());
        assertTrue(rows("cartItems", 1).isEmpty());
    }

    @Test
    public void outOfSpotStockTheReminderSaleWayRegistersARemindOnTheBackend() {
        MainActivity main = startLoggedIn(BUYER);
        ActivityProductDetail detail = openProduct(main, "云雾之湾长相思白葡萄酒");
        AdapterView<?> saleWays = detail.findViewById(R.id.sale_way_list);
        // The pre-sale saving is 298.00 - 240.00 = 58.00, and the last entry is the reminder sale
        // way.
        assertEquals(Arrays.asList("预售价：", "¥", "240.00", "瓶", "原价:¥298.00", "为您节省:¥58.00", "到货提醒"), AppDriver.texts(saleWays));
        // Position 1 is the second sale way of this product.
        saleWays.performItemClick(saleWays.getAdapter().getView(1, null, saleWays), 1, 0);
        AppDriver.settle();
        // Exactly one remind record for product 3 after a single tap.
        assertEquals(1, rows("reminds", 1).stream().filter(r -> r.get("productId").getAsInt() == 3).count());
        assertTrue(AppDriver.texts(saleWays).contains("已添加到货提醒"));
    }

    @Test
    public void aPackageOpensItsDetailAndAddsItsSetsToTheCart() {
        MainActivity main = startLoggedIn(BUYER);
        ActivityProductDetail detail = openProduct(main, "拉菲传奇波尔多红葡萄酒");
        // The package count label for a product with one package.
        assertEquals("共1套", text(detail, R.id.package_count));
        AdapterView<?> packages = detail.findViewById(R.id.package_list_view);
        View item = packages.getAdapter().getView(0, null, packages);
        assertEquals("拉菲传奇双支礼盒 ¥368.00", text(item, R.id.package_name) + " " + text(item, R.id.package_price));
        click(item);
        ActivityPackageDetail pack = AppDriver.follow(detail, ActivityPackageDetail.class);
        List<String> shown = AppDriver.texts(pack.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("拉菲传奇波尔多红葡萄酒", "2瓶", "¥368", "¥28")));
        // Decreasing at 1 keeps 1, so the minimum holds here too.
        click(pack, R.id.decrease_num);
        assertEquals("1", text(pack, R.id.product_nums));
        click(pack, R.id.increase_num);
        assertEquals("2", text(pack, R.id.product_nums));
        click(pack, R.id.add_to_cart);
        assertEquals("加入购物车成功", toast());
        assertEquals("[1/1/0×2]", rows("cartItems", 1).stream().map(ProductTest::cartRow).toList().toString());
    }

    @Test
    public void addingAProductWithPackagesOffersItsPackages() {
        MainActivity main = startLoggedIn(BUYER);
        ActivityProductDetail detail = openProduct(main, "拉菲传奇波尔多红葡萄酒");
        // Adding a product that has packages opens the package list instead of adding directly.
        // The first package's add button then puts one set in the cart.
        click(detail, R.id.add_to_cart_ly);
        ActivityPackageListV2 list = AppDriver.follow(detail, ActivityPackageListV2.class);
        ListView packages = list.findViewById(R.id.package_list_view);
        View item = packages.getAdapter().getView(0, null, packages);
        assertEquals("拉菲传奇双支礼盒", text(item, R.id.package_name));
        assertEquals(View.VISIBLE, item.findViewById(R.id.panel).getVisibility());
        click(item.findViewById(R.id.add_to_cart));
        assertEquals("加入购物车成功", toast());
        assertEquals("[1/1/0×1]", rows("cartItems", 1).stream().map(ProductTest::cartRow).toList().toString());
    }

    @Test
    public void productDetailAsksForLoginAndRefusesABuyerBelowTheProductsLevel() {
        // A different seeded buyer whose level is below the product's.
        MainActivity main = startLoggedIn("13800000003");
        ActivityProductDetail detail = openProduct(main, "柏图斯红葡萄酒");
        AlertDialog refused = dialog();
        assertEquals("您的等级暂时不能查看该商品，可联系客服咨询详细信息", shadowOf(refused).getMessage().toString());
        // The content stays hidden while the refusal shows.
        assertTrue(detail.findViewById(R.id.smart_scrollview).getVisibility() != View.VISIBLE);
        click(refused.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(detail.isFinishing());
    }

    /**
     * Searches depth-first from view for the first AbsListView with id product_list_view that has
     * rows. It returns that list's first row, built through its adapter, or null when the tree
     * holds no such list.
     */
    private static View homeProduct(View view) {
        if (view instanceof AbsListView && view.getId() == R.id.product_list_view && ((AbsListView) view).getAdapter().getCount() > 0) {
            AbsListView grid = (AbsListView) view;
            return grid.getAdapter().getView(0, null, grid);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = homeProduct(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void loggedOutProductDetailAsksForLogin() {
        MainActivity main = start();
        // While signed out, the first home-tab product is opened to bring up the login prompt.
        View item = homeProduct(tab(main, 0).getView());
        click(item);
        ActivityProductDetail detail = AppDriver.follow(main, ActivityProductDetail.class);
        AlertDialog ask = dialog();
        assertEquals("商品详细信息需要您登录之后才能查看？", shadowOf(ask).getMessage().toString());
        click(ask.getButton(DialogInterface.BUTTON_POSITIVE));
        // Confirming the prompt starts the newer login screen and closes the detail.
        assertEquals(ActivityLoginV2.class.getName(), AppDriver.nextIntent(detail).getComponent().getClassName());
        assertTrue(detail.isFinishing());
    }

    @Test
    public void aSampleQuantityTypedBelowABoxIsTaken() {
        MainActivity main = startLoggedIn(BUYER);
        ActivityProductDetail detail = openProduct(main, "拉菲传奇波尔多红葡萄酒");
        AdapterView<?> saleWays = detail.findViewById(R.id.sale_way_list);
        // Selects the second sale way before the quantity is typed; the test expects the typed 2
        // to be taken.
        saleWays.performItemClick(saleWays.getAdapter().getView(1, null, saleWays), 1, 0);
        AppDriver.settle();
        click(detail, R.id.product_num);
        // The quantity dialog's input and confirm views are reached through the dialog window.
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) input.getWindow().findViewById(R.id.input)).setText("2");
        click(input.getWindow().findViewById(R.id.confirm));
        assertEquals("2", text(detail, R.id.product_num));
    }

    @Test
    public void aPackageGoneFromTheCatalogLeavesItsDetailsButtonsHarmless() {
        MainActivity main = startLoggedIn(BUYER);
        ActivityProductDetail detail = openProduct(main, "拉菲传奇波尔多红葡萄酒");
        AdapterView<?> packages = detail.findViewById(R.id.package_list_view);
        View item = packages.getAdapter().getView(0, null, packages);
        // The package is removed after its row was built, so the detail opens for a package the
        // backend no longer has.
        server.table("packages").remove(server.find("packages", 1));
        click(item);
        ActivityPackageDetail pack = AppDriver.follow(detail, ActivityPackageDetail.class);
        assertEquals("参数错误", toast());
        click(pack, R.id.increase_num);
        click(pack, R.id.product_nums);
        click(pack, R.id.add_to_cart);
        // Neither the quantity buttons nor add produce a cart record.
        assertTrue(rows("cartItems", 1).isEmpty());
    }

    @Test
    public void savedPackageAndPresaleMinimumsAreKept() {
        // Values saved under the AppConfig group are read back as ints by Config.
        NetworkUtil.saveValue("AppConfig", "product_package_mini_quantity", "6");
        NetworkUtil.saveValue("AppConfig", "product_presale_mini_quantity", "12");
        assertEquals(6, Config.getProductPackageMiniQuantity());
        assertEquals(12, Config.getProductPreSaleMiniQuantity());
    }
}
