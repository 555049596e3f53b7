/*
 * Exercises the category tab and the search screens against the reset backend, reading lists
 * through their adapters so every entry counts, not only those laid out. products and names
 * rebuild each adapter row to read its name and price, pick selects a list entry the way a tap
 * does, and offline removes the active network from Robolectric's ConnectivityManager. The tests
 * cover sorting, price ranges, sale-way and medal filters, the gates on login and buyer level, and
 * search with its history.
 */
package com.dramerix.manywine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;

import com.dramerix.manywine.server.AppDriver;
import com.dramerix.manywine.ui.ActivityLoginV2;
import com.dramerix.manywine.ui.ActivitySearch;
import com.dramerix.manywine.ui.ActivitySearchResult;
import com.dramerix.manywine.ui.ActivityWelcome;
import com.dramerix.manywine.ui.FragmentCategory;
import com.dramerix.manywine.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CategoryTest extends AppTest {

    /**
     * Each row comes from getView with no recycled view, so off-screen products are included; each
     * entry reads as name plus price, e.g. "拉菲传奇波尔多红葡萄酒 ¥198.00/瓶".
     */
    private static List<String> products(View root) {
        GridView grid = root.findViewById(R.id.product_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View item = grid.getAdapter().getView(i, null, grid);
            names.add(text(item, R.id.product_name) + " " + text(item, R.id.price_part1) + text(item, R.id.price_part2));
        }
        return names;
    }

    private static void pick(View root, int listId, int position) {
        AbsListView list = root.findViewById(listId);
        // A freshly built row view is passed as the clicked view; the list's own listener then
        // handles the position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        AppDriver.settle();
    }

    private FragmentCategory categoryTab(String phone) {
        return tab(startLoggedIn(phone), 1);
    }

    private static void offline() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the app sees no connection.
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    /**
     * Returns the adapter's data items, not the views, so the medal choices can be compared as
     * plain values.
     */
    private static List<Object> items(View root, int listId) {
        AbsListView list = root.findViewById(listId);
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(list.getAdapter().getItem(i));
        }
        return items;
    }

    @Test
    public void theTabBuiltAgainOfflineListsEachMedalChoiceOnce() {
        // The tab is first built online, then again through a second launch from ActivityWelcome,
        // which goes straight to MainActivity. The medal list must still hold each choice exactly
        // once.
        assertEquals(Arrays.asList("不限", "有奖牌"), items(categoryTab(BUYER).getView(), R.id.medal_section_list_view));
        offline();
        MainActivity again = AppDriver.follow(Robolectric.buildActivity(ActivityWelcome.class).setup().get(), MainActivity.class);
        assertEquals(Arrays.asList("不限", "有奖牌"), items(tab(again, 1).getView(), R.id.medal_section_list_view));
    }

    @Test
    public void categoryTabListsTheSeededCategoriesAndACategorysProducts() {
        View root = categoryTab(BUYER).getView();
        // Five category entries. 全部 shows all six products, and picking index 1 (红葡萄酒) narrows the
        // list to the three red wines.
        assertEquals(Arrays.asList("全部", "红葡萄酒", "白葡萄酒", "起泡酒", "酒具"), AppDriver.texts(root.findViewById(R.id.category_list_view)));
        assertEquals(6, products(root).size());
        pick(root, R.id.category_list_view, 1);
        assertEquals(Arrays.asList("拉菲传奇波尔多红葡萄酒 ¥198.00/瓶", "奔富Bin389赤霞珠西拉红葡萄酒 ¥468.00/瓶", "柏图斯红葡萄酒 ¥28800.00/瓶"), products(root));
    }

    @Test
    public void sortPriceRangeAndFilterChangeTheListAsTheBackendComputesIt() {
        FragmentCategory category = categoryTab(BUYER);
        View root = category.getView();
        click(root.findViewById(R.id.sort_section_ly));
        // The first back press only closes the open sort panel with no dialog; the next one asks
        // to exit.
        category.getActivity().onBackPressed();
        assertEquals(View.GONE, root.findViewById(R.id.order_section_panel).getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        category.getActivity().onBackPressed();
        assertEquals("确定要退出吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        click(root.findViewById(R.id.sort_section_ly));
        // Index 2 is 价格降序: the most expensive wine comes first and the corkscrew last.
        pick(root, R.id.order_section_list_view, 2);
        assertEquals("价格降序", text(root, R.id.order_section));
        assertTrue(products(root).get(0).startsWith("柏图斯红葡萄酒"));
        assertTrue(products(root).get(5).startsWith("海马刀开瓶器"));

        // Raising product 5's backend price to 50000 and sorting again with index 1 moves the
        // corkscrew to the last of the six slots at its new price, so the order follows current
        // backend data.
        server.find("products", 5).addProperty("salePrice", 50000);
        click(root.findViewById(R.id.sort_section_ly));
        pick(root, R.id.order_section_list_view, 1);
        assertTrue(products(root).get(5).startsWith("海马刀开瓶器 ¥50000"));

        click(root.findViewById(R.id.price_section_ly));
        // Price range index 2 keeps three products, priced 268 to 468.
        pick(root, R.id.price_section_list_view, 2);
        assertEquals(Arrays.asList("云雾之湾长相思白葡萄酒 ¥268.00/瓶", "酩悦香槟 ¥358.00/瓶", "奔富Bin389赤霞珠西拉红葡萄酒 ¥468.00/瓶"), products(root));

        click(root.findViewById(R.id.filter_section_ly));
        // Sale way index 2, once confirmed, narrows the three to one, and the filter label stays
        // marked as selected.
        pick(root, R.id.sale_way_section_list_view, 2);
        click(root.findViewById(R.id.confirm));
        assertEquals(Arrays.asList("云雾之湾长相思白葡萄酒 ¥268.00/瓶"), products(root));
        assertTrue(root.findViewById(R.id.filter_section).isSelected());

        click(root.findViewById(R.id.price_section_ly));
        // Widening the price range while the sale-way filter is still on gives two; reset clears
        // it back to six, and medal choice 1 gives three.
        pick(root, R.id.price_section_list_view, 0);
        assertEquals(2, products(root).size());
        click(root.findViewById(R.id.reset));
        assertEquals(6, products(root).size());
        click(root.findViewById(R.id.medal_section_ly));
        pick(root, R.id.medal_section_list_view, 1);
        assertEquals(3, products(root).size());
    }

    @Test
    public void loggedOutTheTabAsksForLoginAndHidesPrices() {
        // When logged out, the tab shows a login prompt, hides the refresh layout and masks every
        // price; tapping the prompt starts ActivityLoginV2.
        MainActivity main = start();
        FragmentCategory category = tab(main, 1);
        View root = category.getView();
        assertEquals("还未登录？", text(root, R.id.login));
        assertEquals(View.GONE, root.findViewById(R.id.refresh_layout).getVisibility());
        assertTrue(products(root).get(0).endsWith("¥***.**/瓶"));
        click(root.findViewById(R.id.login));
        assertEquals(ActivityLoginV2.class.getName(), AppDriver.nextIntent(main).getComponent().getClassName());
    }

    @Test
    public void belowTheLevelTheTabSendsTheBuyerToCustomerService() {
        // The second seeded buyer is below the required level: the prompt points to customer
        // service, and tapping it starts nothing.
        MainActivity main = startLoggedIn("13800000002");
        View root = tab(main, 1).getView();
        assertEquals("等级不够，请联系客服", text(root, R.id.login));
        assertEquals(View.GONE, root.findViewById(R.id.refresh_layout).getVisibility());
        click(root.findViewById(R.id.login));
        assertEquals(null, AppDriver.nextIntent(main));
    }

    private static List<String> names(View root, int gridId) {
        AbsListView grid = root.findViewById(gridId);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(text(grid.getAdapter().getView(i, null, grid), R.id.product_name));
        }
        return names;
    }

    /**
     * Search is opened from the home tab's search field, not from the category tab.
     */
    private ActivitySearch openSearch(MainActivity main) {
        click(tab(main, 0).getView().findViewById(R.id.input_search_et));
        return AppDriver.follow(main, ActivitySearch.class);
    }

    @Test
    public void searchFromTheHomeTabListsTheMatchesAndKeepsTheKeywordInTheHistory() {
        MainActivity main = startLoggedIn(BUYER);
        ActivitySearch search = openSearch(main);
        // The seeded history lists 香槟 then 拉菲; after searching 红葡萄酒 it goes to the front.
        assertEquals(Arrays.asList("香槟", "拉菲"), AppDriver.texts(search.findViewById(R.id.history_list)));
        ((EditText) search.findViewById(R.id.input_search_et)).setText("红葡萄酒");
        click(search, R.id.search);
        ActivitySearchResult result = AppDriver.follow(search, ActivitySearchResult.class);
        assertEquals(Arrays.asList("拉菲传奇波尔多红葡萄酒", "奔富Bin389赤霞珠西拉红葡萄酒", "柏图斯红葡萄酒"), names(result.getWindow().getDecorView(), R.id.product_list_view));
        assertEquals(View.GONE, result.findViewById(R.id.blank_tip).getVisibility());
        assertTrue(server.table("searchHistories").toString().contains("红葡萄酒"));

        search = openSearch(main);
        assertEquals(Arrays.asList("红葡萄酒", "香槟", "拉菲"), AppDriver.texts(search.findViewById(R.id.history_list)));
        ListView history = search.findViewById(R.id.history_list);
        // Tapping the third entry (拉菲) searches it again. The table stays at three rows, so a
        // keyword already there is not added twice.
        click(history.getAdapter().getView(2, null, history));
        result = AppDriver.follow(search, ActivitySearchResult.class);
        assertEquals(Arrays.asList("拉菲传奇波尔多红葡萄酒"), names(result.getWindow().getDecorView(), R.id.product_list_view));
        assertEquals(3, server.table("searchHistories").size());
    }

    @Test
    public void anEmptyKeywordIsRefusedAndANoMatchShowsTheBlankTip() {
        MainActivity main = startLoggedIn(BUYER);
        ActivitySearch search = openSearch(main);
        ((EditText) search.findViewById(R.id.input_search_et)).setText("   ");
        click(search, R.id.search);
        assertNull(AppDriver.nextIntent(search));
        assertFalse(search.isFinishing());
        ((EditText) search.findViewById(R.id.input_search_et)).setText("茅台");
        click(search, R.id.search);
        ActivitySearchResult result = AppDriver.follow(search, ActivitySearchResult.class);
        assertEquals(View.VISIBLE, result.findViewById(R.id.blank_tip).getVisibility());
    }

    @Test
    public void offlineAPulledSearchResultStopsItsSpinner() {
        ActivitySearch search = openSearch(startLoggedIn(BUYER));
        ((EditText) search.findViewById(R.id.input_search_et)).setText("红葡萄酒");
        click(search, R.id.search);
        ActivitySearchResult result = AppDriver.follow(search, ActivitySearchResult.class);
        // The results load online first; the pull-to-refresh then runs offline and must stop its
        // spinner and show the network toast.
        offline();
        result.refreshLayout.setRefreshing(true);
        result.onRefresh();
        AppDriver.settle();
        assertFalse(result.refreshLayout.isRefreshing());
        assertEquals("网络异常", toast());
    }

    @Test
    public void searchIsGatedByLoginAndLevel() {
        // When logged out, the search field leads to login. After the low-level buyer logs in
        // without a restart, the same tap only shows the level toast.
        MainActivity main = start();
        click(tab(main, 0).getView().findViewById(R.id.input_search_et));
        assertEquals(ActivityLoginV2.class.getName(), AppDriver.nextIntent(main).getComponent().getClassName());
        login("13800000002");
        click(main.findViewById(R.id.input_search_et));
        assertEquals("等级不够，请联系客服", toast());
        assertNull(AppDriver.nextIntent(main));
    }
}
