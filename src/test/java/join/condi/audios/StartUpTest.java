/*
 * Tests how the server's start config, under "start" in its data, changes launch. new_app locks
 * the app on a notice page and opens the store, for good. ads_app opens the store once and shows a
 * toast. The bottom tab last chosen is reopened after a restart, except Search. awaitStarted
 * polls, because the app starts these activities only after the config arrives. tab() reads the
 * page that MainPage has placed in its container.
 */
package join.condi.audios;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import join.condi.audios.pages.DownloadsPage;
import join.condi.audios.pages.MainPage;
import join.condi.audios.pages.NewAppPage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A.4-A.6: the start-up config from execute.start, and the main screen's tabs. */
public class StartUpTest extends AppCase {

    private Intent awaitStarted() {
        // At most 100 rounds of 30 ms. Each getNextStartedActivity call removes and returns the
        // next started intent, or null.
        for (int i = 0; i < 100; i++) {
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            step(30);
        }
        throw new AssertionError("no activity started");
    }

    private Fragment tab() {
        // The cast throws unless the root is MainPage, so tab() only works once the main screen is
        // up.
        MainPage main = (MainPage) activity.getSupportFragmentManager().findFragmentById(R.id.root);
        return main.getChildFragmentManager().findFragmentById(R.id.container);
    }

    private void tapTab(String title) {
        View bar = activity.findViewById(R.id.bottom_navigation);
        // Searches only inside the bottom bar, so the tap lands on the tab itself.
        tap(find(bar, title));
    }

    @Test
    public void newAppLocksOnTheNotice() throws Exception {
        server.data().getJSONObject("start").put("new_app", "join.condi.next");
        signIn();
        launch();
        await("приложение сменило адрес");
        // The store's details link for the package the server named.
        assertEquals("market://details?id=join.condi.next", awaitStarted().getDataString());
        // Kept for good: the next start shows it even when the server no longer asks.
        server.data().getJSONObject("start").put("new_app", "");
        restart();
        await("приложение сменило адрес");
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.root) instanceof NewAppPage);
    }

    @Test
    public void adsAppOpensTheStoreOnce() throws Exception {
        // The store link is built from the package the server names.
        server.data().getJSONObject("start").put("ads_app", "join.condi.other");
        signIn();
        launch();
        await("Популярно сейчас");
        assertEquals("market://details?id=join.condi.other", awaitStarted().getDataString());
        assertEquals("Наше новое приложение :) Попробуйте,\nВам понравится :-)", ShadowToast.getTextOfLatestToast());
        restart();
        await("Популярно сейчас");
        // A second start, given a full second, starts nothing, so the store was opened only once
        // across restarts.
        step(1000);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void tabsSwapPagesAndTheLastOneReopens() throws Exception {
        signIn();
        launch();
        await("Популярно сейчас");
        tapTab("Поиск");
        await("ПОПУЛЯРНЫЕ ЗАПРОСЫ");
        tapTab("Моя музыка");
        await("Последний рейс");
        tapTab("Офлайн");
        await("Загруженное");
        // The offline tab was chosen last, so the restart reopens it.
        restart();
        await("Загруженное");
        assertTrue(tab() instanceof DownloadsPage);
        // Search is never stored: the start stays on the tab chosen before it.
        tapTab("Поиск");
        await("ПОПУЛЯРНЫЕ ЗАПРОСЫ");
        restart();
        await("Загруженное");
        assertTrue(tab() instanceof DownloadsPage);
    }
}
