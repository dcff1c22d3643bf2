/*
 * Checks the main activity's side drawer and toolbar menu under Robolectric. Each test starts the
 * app through AppHost, keeps it in activity, and drives either drawer items or toolbar items. The
 * helpers read the shown tab from tab_content and the toolbar title, and they empty the queue of
 * started intents to get the latest one. settle() moves the main looper's clock forward and draws
 * frames so drawer animations finish. online() sets the network state that the rate item checks.
 */
package com.evtevio.spiraapps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ViewAnimator;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.evtevio.spiraapps.Activity.DictionaryActivity;
import com.evtevio.spiraapps.Activity.PrivacyPolicyActivity;
import com.evtevio.spiraapps.utils.Constants;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The drawer and the toolbar menu of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * The store page expected both at the end of the share text and as the rate item's target.
     */
    private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=com.evtevio.spiraapps";

    private DictionaryActivity activity;

    /** Lets queued work and running animations finish, drawing frames as the screen does. */
    private void settle() {
        View root = activity.getWindow().getDecorView();
        // Drawing into a canvas the size of the decor view stands in for the screen's frames while
        // animations run.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // Sixty steps of 20 ms move the clock forward 1.2 seconds, drawing once after each step.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            root.draw(canvas);
        }
    }

    private int shownTab() {
        return ((ViewAnimator) activity.findViewById(R.id.tab_content)).getDisplayedChild();
    }

    private String title() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString();
    }

    /** Picks an item of the toolbar's menu. */
    private void menu(int item) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
        AppHost.waitFor(() -> true);
    }

    /**
     * Returns the last started intent and empties the queue, or null if nothing was started.
     * Calling it once with the result ignored clears intents started during start-up.
     */
    private Intent lastStartedActivity() {
        Intent last = null;
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            last = next;
        }
        return last;
    }

    private void online(boolean online) {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets a connected Wi-Fi network when online, and null network info when offline.
        shadowOf(connectivity).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void drawerItemsSwitchTabCloseDrawerAndSetTitle() {
        activity = AppHost.start();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        int[] items = {R.id.nav_home, R.id.nav_favorite, R.id.nav_history, R.id.nav_settings};
        // Picks tabs in the order 3, 1, 2, 0, so each item is chosen while a different tab is
        // showing, and the loop ends on home.
        for (int tab : new int[]{3, 1, 2, 0}) {
            drawer.openDrawer(GravityCompat.START);
            settle();
            assertTrue(drawer.isDrawerOpen(GravityCompat.START));
            navigation.getMenu().performIdentifierAction(items[tab], 0);
            settle();
            assertEquals(tab, shownTab());
            // TITLE_IDS is indexed by tab, so the title must be the string for the tab that was
            // just picked.
            assertEquals(activity.getString(DictionaryActivity.TITLE_IDS[tab]), title());
            assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        }
    }

    @Test
    public void toolbarTabItemsSwitchTabAndCheckDrawerItem() {
        activity = AppHost.start();
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        int[] menuItems = {R.id.mi_home, R.id.mi_favorites, R.id.mi_history, R.id.mi_settings};
        int[] drawerItems = {R.id.nav_home, R.id.nav_favorite, R.id.nav_history, R.id.nav_settings};
        // Picks tabs in the order 2, 3, 1, 0, so every toolbar item moves away from a different
        // tab.
        for (int tab : new int[]{2, 3, 1, 0}) {
            menu(menuItems[tab]);
            assertEquals(tab, shownTab());
            assertEquals(activity.getString(DictionaryActivity.TITLE_IDS[tab]), title());
            for (int other = 0; other < 4; other++) {
                // Exactly one drawer item is checked: the one for the shown tab.
                assertEquals(other == tab, navigation.getMenu().findItem(drawerItems[other]).isChecked());
            }
        }
    }

    @Test
    public void shareMoreAndPrivacyOpenTheirScreens() {
        activity = AppHost.start();
        // Clears intents started during start-up, so the next call returns only the share chooser.
        lastStartedActivity();
        menu(R.id.mi_share);
        Intent chooser = lastStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text ends with a space followed by the store page.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + STORE_PAGE));

        menu(R.id.mi_more);
        Intent more = lastStartedActivity();
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertEquals("https://play.google.com/store/apps/developer?id=Example+Studio", more.getDataString());

        menu(R.id.mi_privacy);
        Intent privacy = lastStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), privacy.getComponent().getClassName());
        // Builds the policy screen from the same intent the menu sent; its first content child is
        // the WebView that loads the page.
        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, privacy).setup().get();
        WebView page = (WebView) ((ViewGroup) policy.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(Constants.privacy_link, shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void rateOpensStorePageOnlineAndToastsOffline() {
        activity = AppHost.start();
        online(true);
        lastStartedActivity();
        menu(R.id.mi_rate);
        Intent rate = lastStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(STORE_PAGE, rate.getDataString());

        online(false);
        menu(R.id.mi_rate);
        // While offline, the rate item starts nothing and shows a toast instead.
        assertNull(lastStartedActivity());
        assertEquals("No Internet Available", ShadowToast.getTextOfLatestToast());
    }
}
