/*
 * Exercises coupons from several sides: the coupon center reached from a home-screen channel, the
 * buyer's own coupon lists, and the coupon detail that sells its products. It also covers choosing
 * a coupon on the submit screen. Tests act through the UI and then check server state, counting
 * couponInstances rows for buyer id 1 or the cart through HomeTest.cartCount. The last tests build
 * model objects directly to check JSON reads, parcel round trips and total computation.
 */
package com.dramerix.manywine;

import static com.dramerix.manywine.HomeTest.deliver;
import static com.dramerix.manywine.HomeTest.itemOf;
import static com.dramerix.manywine.HomeTest.root;
import static com.dramerix.manywine.HomeTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.Parcel;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dramerix.manywine.model.CouponInfo;
import com.dramerix.manywine.model.CouponInstance;
import com.dramerix.manywine.model.CouponItemInfo;
import com.dramerix.manywine.server.AppDriver;
import com.dramerix.manywine.ui.ActivityCouponCenter;
import com.dramerix.manywine.ui.ActivityCouponDetail;
import com.dramerix.manywine.ui.ActivityCouponList;
import com.dramerix.manywine.ui.ActivityCouponListBk;
import com.dramerix.manywine.ui.ActivityOrderSubmit;
import com.dramerix.manywine.ui.FragmentHome;
import com.dramerix.manywine.ui.FragmentMe;
import com.dramerix.manywine.ui.MainActivity;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

/**
 * Every test here runs on a 360dp by 2400dp screen, so more of each screen's lists is laid out at
 * once.
 */
@Config(qualifiers = "w360dp-h2400dp")
public class CouponTest extends AppTest {

    /**
     * Waits for the home tab to render its coupon-center entry before tapping it, then waits for
     * the center's tag text to appear, so callers receive a center whose data has loaded.
     */
    private ActivityCouponCenter center(MainActivity main) {
        FragmentHome home = tab(main, 0);
        AppDriver.await(() -> withText(home.getView(), "领券中心") != null);
        HomeTest.tapItem(withText(home.getView(), "领券中心"));
        ActivityCouponCenter center = AppDriver.follow(main, ActivityCouponCenter.class);
        AppDriver.await(() -> withText(root(center), "香槟专区") != null);
        return center;
    }

    /**
     * Counts couponInstances rows for buyer id 1 and the given coupon by scanning the whole table,
     * so every duplicate row adds one.
     */
    private long instances(int couponId) {
        long n = 0;
        for (JsonElement e : server.table("couponInstances")) {
            JsonObject i = e.getAsJsonObject();
            if (i.get("buyerId").getAsInt() == 1 && i.get("couponId").getAsInt() == couponId) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void typeTwoChannelOpensTheCouponCenterWithBannersTagsAndCoupons() {
        ActivityCouponCenter center = center(startLoggedIn(BUYER));
        // The banner's first child is its ViewPager, and the adapter is expected to hold two
        // pages.
        ViewPager banner = (ViewPager) ((ViewGroup) center.findViewById(R.id.banner)).getChildAt(0);
        assertEquals(2, banner.getAdapter().getCount());
        List<String> texts = AppDriver.texts(root(center));
        assertTrue(texts.containsAll(Arrays.asList("红酒专区", "香槟专区")));
        View top = center.findViewById(R.id.recycler_top);
        // Rows are matched by their amount text: the ¥30 coupon shows as ready to use and the ¥10
        // one as receivable.
        assertEquals(Arrays.asList("去使用", "立即领取"), Arrays.asList(
                text(itemOf(top, "30"), R.id.tv_status), text(itemOf(top, "10"), R.id.tv_status)));
        assertTrue(withText(center.findViewById(R.id.viewpager), "仅可购买部分满300减30商品") != null);
    }

    @Test
    public void aReceivedCouponIsInTheBackendAndTheValidTabAndASecondReceiveIsRefused() {
        MainActivity main = startLoggedIn(BUYER);
        ActivityCouponCenter center = center(main);
        View receive = itemOf(center.findViewById(R.id.viewpager).findViewById(R.id.rv_coupon), "仅可购买部分样品立减10元商品").findViewById(R.id.tv_status);
        // Tapped twice before settling, the second receive is refused with the already-received
        // toast, and buyer 1 ends with two instances of coupon 2. Afterwards the top row switches
        // to use, and the page row hides its status.
        receive.performClick();
        receive.performClick();
        AppDriver.settle();
        assertTrue(ShadowToast.showedToast("您已领取过该优惠券"));
        assertEquals(2, instances(2));
        assertEquals("去使用", text(itemOf(center.findViewById(R.id.recycler_top), "10"), R.id.tv_status));
        View page = center.findViewById(R.id.viewpager).findViewById(R.id.rv_coupon);
        assertEquals(View.GONE, itemOf(page, "仅可购买部分样品立减10元商品").findViewById(R.id.tv_status).getVisibility());

        FragmentMe me = tab(main, 3);
        click(me.getView().findViewById(R.id.coupon_ly));
        ActivityCouponList list = AppDriver.follow(main, ActivityCouponList.class);
        // Waits until the list has at least two texts before checking for the ¥10 coupon.
        AppDriver.await(() -> AppDriver.texts(list.findViewById(R.id.coupon_list_view)).size() >= 2);
        assertTrue(AppDriver.texts(list.findViewById(R.id.coupon_list_view)).toString(), AppDriver.texts(list.findViewById(R.id.coupon_list_view)).contains("¥10"));
    }

    @Test
    public void myCouponsListTheValidExpiredAndUsedOnTheirTabs() {
        MainActivity main = startLoggedIn(BUYER);
        FragmentMe me = tab(main, 3);
        click(me.getView().findViewById(R.id.coupon_ly));
        ActivityCouponList list = AppDriver.follow(main, ActivityCouponList.class);
        View view = list.findViewById(R.id.coupon_list_view);
        // Each tab replaces the texts in the same list view (valid, then expired, then used), and
        // each is checked against its full text list in order.
        assertEquals(Arrays.asList("¥30", "满¥300可用", "有效期：2017-05-01至2030-01-01"), AppDriver.texts(view));
        click(list, R.id.out_date_coupon);
        assertEquals(Arrays.asList("¥10", "有效期：2017-03-31至2017-05-01"), AppDriver.texts(view));
        click(list, R.id.used_coupon);
        assertEquals(Arrays.asList("¥30", "满¥300可用", "有效期：2017-02-28至2030-01-01"), AppDriver.texts(view));
    }

    @Test
    public void couponDetailListsItsProductsAndATypedQuantityLandsInTheCart() {
        MainActivity main = startLoggedIn(BUYER);
        ActivityCouponCenter center = center(main);
        click(itemOf(center.findViewById(R.id.recycler_top), "30").findViewById(R.id.tv_status));
        ActivityCouponDetail detail = AppDriver.follow(center, ActivityCouponDetail.class);
        View recycler = detail.findViewById(R.id.recycler);
        List<String> texts = AppDriver.texts(recycler);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("拉菲传奇波尔多红葡萄酒", "奔富Bin389赤霞珠西拉红葡萄酒", "拉菲传奇双支礼盒")));
        assertEquals("再买300元，即可使用满300减30优惠券", text(detail, R.id.tv_promt));
        // Adding the product and then pressing minus hits the minimum-quantity toast without
        // opening a dialog. Tapping the number instead opens the input dialog, where 6 puts six
        // units in buyer 1's cart. The amount becomes 1188, six at 198, compared by value so scale
        // is ignored, and the prompt switches from needing 300 more to the 30 off being met.
        click(itemOf(recycler, "拉菲传奇波尔多红葡萄酒").findViewById(R.id.iv_add_card));
        click(itemOf(recycler, "拉菲传奇波尔多红葡萄酒").findViewById(R.id.decrease_num));
        assertTrue(toast(), toast().startsWith("起售数量不少于"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        click(itemOf(recycler, "拉菲传奇波尔多红葡萄酒").findViewById(R.id.product_num));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input)).setText("6");
        click(dialog.findViewById(R.id.confirm));
        assertEquals(6, HomeTest.cartCount(server, 1));
        assertEquals(0, new BigDecimal(text(detail, R.id.tv_amount)).compareTo(new BigDecimal(1188)));
        assertEquals("已满足条件，可减30元", text(detail, R.id.tv_promt));
    }


    /**
     * Clicking the coupon row starts the list screen, so its intent is captured and launched by
     * hand. A coupon row is picked by its amount text and confirmed, and deliver passes the list
     * back to submit along with that intent.
     */
    private void chooseCoupon(ActivityOrderSubmit submit, String value) {
        click(submit, R.id.coupon_ly);
        Intent started = AppDriver.nextIntent(submit);
        ActivityCouponList list = AppDriver.launch(ActivityCouponList.class, started);
        click(itemOf(list.findViewById(R.id.coupon_list_view), value));
        click(list, R.id.btn_confirm);
        deliver(submit, started, list);
    }

    @Test
    public void aChosenCouponLowersTheTotalTheBackendComputesAtCheckout() {
        // Two units total ¥396.00, and the ¥30 coupon brings that to 366.00.
        ActivityOrderSubmit submit = checkout(2);
        assertEquals("¥396.00", text(submit, R.id.price_tv));
        chooseCoupon(submit, "¥30");
        assertEquals("已选一张", text(submit, R.id.coupon_select_status_tv));
        assertEquals("-¥30", text(submit, R.id.coupon_amount_sub));
        assertEquals("¥366.00", text(submit, R.id.price_tv));
    }

    @Test
    public void aCouponWhoseThresholdTheOrderMissesCannotBeChosen() {
        // One unit totals ¥198.00, below the 300 threshold, so picking the ¥30 coupon leaves none
        // chosen and the total unchanged.
        ActivityOrderSubmit submit = checkout(1);
        chooseCoupon(submit, "¥30");
        assertEquals("未选优惠券", text(submit, R.id.coupon_select_status_tv));
        assertEquals("¥198.00", text(submit, R.id.price_tv));
    }

    /** The older copy has no way in from the app; it still opens when started and reads the legacy coupon list. */
    @Test
    public void theOlderCouponListOpensWhenStartedWithTheLegacyList() throws Exception {
        login(BUYER);
        start();
        // Launched with a plain explicit intent that carries no extras.
        ActivityCouponListBk list = AppDriver.launch(ActivityCouponListBk.class, new Intent(RuntimeEnvironment.getApplication(), ActivityCouponListBk.class));
        View view = list.findViewById(R.id.coupon_list_view);
        assertEquals(Arrays.asList("¥30", "指定红酒现货满300元可用", "有效期：2017-05-01-2030-01-01"), AppDriver.texts(view));
        click(list, R.id.out_date_coupon);
        assertTrue(AppDriver.texts(view).toString(), AppDriver.texts(view).contains("¥10"));
        // Also checks that couponCode is read from JSON.
        assertEquals("CP20170501001", new CouponInstance(new JSONObject("{\"couponId\": 1, \"couponCode\": \"CP20170501001\"}")).getCouponCode());
    }

    /** FragmentCoupon gets its coupons as parcels; each product list read totals the items once. */
    @Test
    public void aCouponKeepsItsReceivedCountTagAndItemPricesThroughAParcel() {
        // Gson reads this single-quoted JSON, which holds one product item of 20 and one package
        // item of 30.
        CouponInfo coupon = new Gson().fromJson("{'validReceivedCount': 1, 'activityTag': '满减', 'itemList': ["
                + "{'itemType': 0, 'totalAmount': 20, 'product': {'productId': 5, 'productSalePriceForUser': 10}},"
                + "{'itemType': 1, 'totalAmount': 30, 'productPackage': {'id': 6, 'price': 15, 'originPrice': 18, 'cost': 9,"
                + " 'activity': {'id': 2}, 'activityCouponList': [{'id': 4}]}}]}", CouponInfo.class);
        Parcel parcel = Parcel.obtain();
        coupon.writeToParcel(parcel, 0);
        // The parcel must be rewound before reading; otherwise the creator would start past the
        // written data.
        parcel.setDataPosition(0);
        CouponInfo copy = CouponInfo.CREATOR.createFromParcel(parcel);
        assertEquals(1, copy.getCouponReceivedStatus());
        assertEquals("满减", copy.activityTag);
        CouponItemInfo product = copy.itemList.get(0), pack = copy.itemList.get(1);
        assertEquals(5, product.getProductId());
        // Prices come back as two-decimal strings: 10 becomes 10.00, and the package's 15 becomes
        // 15.00.
        assertEquals("10.00", product.getPrice());
        assertEquals("15.00", pack.getPrice());
        assertEquals(Arrays.asList(18, 9, 2, 4), Arrays.asList(pack.productPackage.originPrice.intValue(), pack.productPackage.cost.intValue(),
                pack.productPackage.activity.id, pack.productPackage.activityCouponList.get(0).id));
        // getProductList is called twice, yet the second call still returns two entries and the
        // total stays 20 + 30 = 50, so repeated reads do not add the items again.
        copy.getProductList();
        assertEquals(2, copy.getProductList().size());
        assertEquals(50, copy.getTotalAmount().intValue());
    }
}
