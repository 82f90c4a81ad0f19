package com.miretra.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.miretra.AppHost;
import com.miretra.R;
import com.miretra.activities.MainActivityWithFooter;
import com.miretra.standin.BackendStore;
import com.miretra.standin.LocalBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

/**
 * The home feed of nearby items: what the list shows, its pages, its view modes and pull to
 * refresh.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeFeedJobsTest {

    @Before
    public void setUp() throws Exception {
        DiscoveryHost.freshInstall();
    }

    /** Nearby items newest first, a far one left out; a new item shows after pull to refresh. */
    @Test
    public void homeListsNearbyItemsNewestFirstAndRefreshes() throws Exception {
        String[] titles = AppHost.seedItems();
        BackendStore.StoredUser seller = DiscoveryHost.seller();
        LocalBackend.store().addItem(seller, "Porto kayak", "90", "EUR", DiscoveryHost.PORTO_LAT, DiscoveryHost.PORTO_LNG, 1);
        final MainActivityWithFooter home = DiscoveryHost.openHome(titles[0]);
        String[] known = {titles[0], titles[1], titles[2], "Porto kayak", "Green armchair"};

        assertEquals(Arrays.asList(titles[2], titles[1], titles[0]), DiscoveryHost.listedTitles(home, known));

        DiscoveryHost.settle(home);
        LocalBackend.store().addItem(seller, "Green armchair", "75", "EUR", 38.7250, -9.1450, 1611);
        pullToRefresh(home);
        AppHost.waitFor(() -> DiscoveryHost.listedTitles(home).contains("Green armchair"), 10000);
        assertEquals(Arrays.asList("Green armchair", titles[2], titles[1], titles[0]), DiscoveryHost.listedTitles(home, known));
    }

    /** 40 items a page, the next page on scrolling to the end; the list/grid view modes. */
    @Test
    public void homePagesFortyItemsAndSwitchesViewModes() throws Exception {
        BackendStore.StoredUser seller = DiscoveryHost.seller();
        for (int n = 1; n <= 45; n++) {
            LocalBackend.store().addItem(seller, String.format("Lamp %02d", n), String.valueOf(n), "EUR",
                    38.7223 + n * 0.0002, -9.1393, 1602);
        }
        final MainActivityWithFooter home = DiscoveryHost.openHome("Lamp 45");
        DiscoveryHost.settle(home);
        final RecyclerView list = listOf(home);
        final int firstPage = list.getAdapter().getItemCount();

        list.scrollToPosition(firstPage - 1);
        AppHost.waitFor(() -> list.getAdapter().getItemCount() >= firstPage + 5, 10000);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        AppHost.waitFor(() -> DiscoveryHost.listedTitles(list).contains("Lamp 01"), 10000);
        // The second page brought the last 5 items, and the empty third one the end-of-list row.
        assertEquals(firstPage + 6, list.getAdapter().getItemCount());
        assertTrue(DiscoveryHost.listedTitles(list).contains("Lamp 01"));
        assertTrue(list.getLayoutManager() instanceof StaggeredGridLayoutManager);

        DiscoveryHost.settle(home);
        DiscoveryHost.openFilters(home);
        home.findViewById(R.id.viewmode_list).performClick();
        AppHost.waitFor(() -> listOf(home).getLayoutManager() instanceof LinearLayoutManager
                && DiscoveryHost.listedTitles(listOf(home)).contains("Lamp 45"), 10000);
        assertFalse(listOf(home).getLayoutManager() instanceof GridLayoutManager);

        DiscoveryHost.settle(home);
        home.findViewById(R.id.viewmode_grid).performClick();
        AppHost.waitFor(() -> listOf(home).getLayoutManager() instanceof GridLayoutManager
                && DiscoveryHost.listedTitles(listOf(home)).contains("Lamp 45"), 10000);
        assertEquals(2, ((GridLayoutManager) listOf(home).getLayoutManager()).getSpanCount());
    }

    /**
     * Rules: with nothing within the radius the list offers "show more", which widens the search
     * to 200 km; a failed search shows the server error screen, whose retry loads the list.
     */
    @Test
    public void emptyNearbyOffersShowMoreAndAFailedSearchOffersRetry() throws Exception {
        // Coimbra, about 175 km from the IP's position in Lisbon.
        LocalBackend.store().addItem(DiscoveryHost.seller(), "Coimbra guitar", "200", "EUR", 40.2033, -8.4103, 2201);
        final MainActivityWithFooter home = DiscoveryHost.openHome(null);
        AppHost.waitFor(() -> home.findViewById(R.id.button_show_more) != null
                && home.findViewById(R.id.button_show_more).isShown(), 10000);
        assertFalse(DiscoveryHost.listedTitles(home).contains("Coimbra guitar"));
        home.findViewById(R.id.button_show_more).performClick();
        AppHost.waitFor(() -> DiscoveryHost.listedTitles(home).contains("Coimbra guitar"), 10000);
        assertTrue(DiscoveryHost.listedTitles(home).contains("Coimbra guitar"));
        DiscoveryHost.settle(home);

        // The search service goes down: the list shows the server error; when it is back, retry loads.
        String hosts = System.getProperty(LocalBackend.SEARCH_HOSTS_PROPERTY);
        SearchLink link = new SearchLink(hosts.split(":")[1]);
        try {
            System.setProperty(LocalBackend.SEARCH_HOSTS_PROPERTY, "127.0.0.1:" + link.port());
            pullToRefresh(home);
            AppHost.waitFor(() -> home.findViewById(R.id.server_error_inflated) != null
                    && home.findViewById(R.id.server_error_inflated).isShown(), 10000);
            assertEquals("M3HILY", ((TextView) home.findViewById(R.id.server_error_inflated)
                    .findViewById(R.id.message)).getText().toString());

            link.up = true;
            home.findViewById(R.id.retry_button).performClick();
            AppHost.waitFor(() -> DiscoveryHost.listedTitles(home).contains("Coimbra guitar"), 10000);
            assertFalse(home.findViewById(R.id.server_error_inflated).isShown());
        } finally {
            System.setProperty(LocalBackend.SEARCH_HOSTS_PROPERTY, hosts);
            link.close();
        }
    }

    /**
     * The network path to the search service, on a port of its own: while down it drops every
     * connection, while up it carries the bytes both ways.
     */
    private static class SearchLink extends Thread {
        private final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        private final int servicePort;
        volatile boolean up;

        SearchLink(String servicePort) throws IOException {
            this.servicePort = Integer.parseInt(servicePort);
            setDaemon(true);
            start();
        }

        int port() {
            return socket.getLocalPort();
        }

        @Override
        public void run() {
            try {
                while (true) {
                    Socket client = socket.accept();
                    if (!up) {
                        client.close();
                        continue;
                    }
                    Socket service = new Socket("127.0.0.1", servicePort);
                    pipe(client, service);
                    pipe(service, client);
                }
            } catch (IOException closed) {
                // the link is closed
            }
        }

        private static void pipe(final Socket from, final Socket to) {
            Thread thread = new Thread(() -> {
                byte[] buffer = new byte[8192];
                try {
                    int read;
                    while ((read = from.getInputStream().read(buffer)) > 0) {
                        to.getOutputStream().write(buffer, 0, read);
                    }
                } catch (IOException ended) {
                    // one side closed
                }
                try {
                    from.close();
                    to.close();
                } catch (IOException ignored) {
                    // already closed
                }
            });
            thread.setDaemon(true);
            thread.start();
        }

        void close() throws IOException {
            socket.close();
        }
    }

    private static RecyclerView listOf(MainActivityWithFooter home) {
        return DiscoveryHost.homeFragment(home).getItemsFragment().getView().findViewById(R.id.mainv2_postlist_container);
    }

    /**
     * The user pulls the list down: the refresh layout calls back the listener the app gave it
     * (the spinner's animation, which ends in that call, is not run by the host).
     */
    private static void pullToRefresh(MainActivityWithFooter home) throws Exception {
        SwipeRefreshLayout swipe = DiscoveryHost.homeFragment(home).getItemsFragment().getView().findViewById(R.id.swipe_refresh);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        AppHost.idle(300);
    }
}
