package com.dramerix.manywine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dramerix.manywine.http.BuyerApi;
import com.dramerix.manywine.http.BuyerCartApi;
import com.dramerix.manywine.model.BuyerCart;
import com.dramerix.manywine.model.ReqResult;
import com.dramerix.manywine.server.AppDriver;
import com.dramerix.manywine.server.MallServer;
import com.dramerix.manywine.ui.ActivityGuide;
import com.dramerix.manywine.ui.ActivityOrderSubmit;
import com.dramerix.manywine.ui.ActivityWelcome;
import com.dramerix.manywine.ui.FragmentCartGroup;
import com.dramerix.manywine.ui.MainActivity;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;

/** Base of the app's tests: the backend stand-in, reset before each test, and the way from the launcher to MainActivity. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static {
        // Creates the shared server when the class loads, before any test's setup runs.
        MallServer.get();
    }

    /** Seeded buyer with a level that passes checkLoginAndLevel; password "abc123". */
    public static final String BUYER = "13800000001";
    public static final String PASSWORD = "abc123";

    /**
     * The same instance serves every test. reset() runs first so in-place row edits from one test
     * don't leak into the next.
     */
    protected final MallServer server = MallServer.get();

    @Before
    public void resetBackend() {
        server.reset();
    }

    /** There is no network here: image URLs on outside hosts fail at once instead of leaving sockets open. */
    @Before
    public void offlineImages() {
        Context app = ManyWineApp.getInstance();
        // ImageLoader is a singleton that ignores init once configured, so it is destroyed first
        // for the offline downloader to take effect.
        ImageLoader.getInstance().destroy();
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(app).imageDownloader(new BaseImageDownloader(app) {
            @Override
            protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
                throw new IOException("no network: " + imageUri);
            }
        }).build());
    }

    /** From the launcher ActivityWelcome, through the first-run guide, to MainActivity. */
    protected MainActivity start() {
        Activity welcome = Robolectric.buildActivity(ActivityWelcome.class).setup().get();
        ActivityGuide guide = AppDriver.follow(welcome, ActivityGuide.class);
        ((ViewPager) guide.findViewById(R.id.viewpager)).getChildAt(0).performClick();
        return AppDriver.follow(guide, MainActivity.class);
    }

    /** Logs the seeded buyer in through BuyerApi, then starts the app. */
    protected MainActivity startLoggedIn(String phone) {
        login(phone);
        return start();
    }

    protected void login(String phone) {
        // Code "0" is success. Login must happen before start() for the screens to see the buyer.
        assertEquals("0", BuyerApi.getInstance().login(phone, PASSWORD, 0).code);
    }

    /** Taps MainActivity's bottom tab (0 home, 1 category, 2 cart, 3 me) and answers its fragment. */
    protected <T extends Fragment> T tab(MainActivity main, int index) {
        // The tab buttons are children of main_indicator's first child, in index order.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.main_indicator)).getChildAt(0);
        tabs.getChildAt(index).performClick();
        // Settles before reading the pager, so the tapped tab's fragment has loaded.
        AppDriver.settle();
        ViewPager pager = main.findViewById(R.id.view_pager);
        @SuppressWarnings("unchecked")
        T fragment = (T) ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(index);
        return fragment;
    }

    protected static void click(View view) {
        view.performClick();
        // Every click settles, so posted work and requests finish before the next assertion.
        AppDriver.settle();
    }

    protected static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Puts an item into the logged-in buyer's cart on the backend, the way the app adds one. */
    protected static void addToCart(int type, int extraId, int saleWay, int count) {
        BuyerCart cart = new BuyerCart();
        cart.setType(type);
        cart.setExtraId(extraId);
        cart.setSaleWay(saleWay);
        cart.setItemCount(count);
        ReqResult result = new ReqResult();
        BuyerCartApi.getInstance().addCart(cart, result);
        assertEquals(result.message, "0", result.code);
    }

    /** The seeded buyer with bottles of product 1 in the cart; the cart tab's 去结算 opens ActivityOrderSubmit. */
    protected ActivityOrderSubmit checkout(int bottles) {
        login(BUYER);
        // Added on the backend before start(), so the cart tab loads it.
        addToCart(0, 1, 0, bottles);
        MainActivity main = start();
        FragmentCartGroup cart = tab(main, 2);
        // A second settle lets the cart's load finish before 去结算 is tapped.
        AppDriver.settle();
        click(cart.getView().findViewById(R.id.goto_balance));
        return AppDriver.follow(main, ActivityOrderSubmit.class);
    }

    protected static <T extends Activity> T open(Activity from, int id, Class<T> type) {
        click(from, id);
        return AppDriver.follow(from, type);
    }

    /** Hands the result a finished child screen set back to the screen that started it. */
    protected static void back(Activity from, Activity done) {
        // The child must have finished. Its starting intent is passed so the result matches the
        // request.
        assertTrue(done.isFinishing());
        shadowOf(from).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        AppDriver.settle();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
