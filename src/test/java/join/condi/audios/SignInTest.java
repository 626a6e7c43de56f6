/*
 * Tests signing in through the web page and through the VK app, signing out, and the settings row
 * that removes ads. The tests talk to the test server AppCase holds as server. When a sign-in
 * button is tapped, the main activity's request for a result is captured and LoginActivity is
 * built from it by hand. Because the Robolectric WebView fetches nothing, the test then drives the
 * WebView client itself. The result is handed back with receiveResult, just as the system would,
 * and the feed's texts show the sign-in took hold. openSettings reaches settings through the
 * toolbar's overflow menu, the way a person would.
 */
package join.condi.audios;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import join.condi.audios.pages.LoginPage;
import join.condi.audios.sdk.VKStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A.2, A.3, A.30, A.31: signing in on the web page and through the official VK app, signing out, the ads row. */
public class SignInTest extends AppCase {

    /** LoginActivity as the app started it, with the sign-in page the WebView was told to load. */
    private LoginActivity loginActivity(Intent started) {
        // Fails at once if the app started some other activity, for example the VK app intent.
        // setup() runs create, start and resume, so the page is already loading when this returns.
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, started).setup().get();
    }

    /** The browser's part: fetch the page and return where the server redirects. */
    private static String fetch(String url) throws Exception {
        // Redirects are not followed, so the server's 302 and its Location header stay visible.
        // The Location is the URL the browser would go to next.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    @Test
    public void webSignInShowsFeed() throws Exception {
        launch();
        tap("Войти через браузер");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        LoginActivity login = loginActivity(started.intent);
        WebView web = (WebView) login.findViewById(R.id.copyUrl);
        ShadowWebView browser = shadowOf(web);
        // The page loaded is the server's authorize endpoint, with the query the app built.
        assertTrue(browser.getLastLoadedUrl().startsWith(server.base() + "/authorize?"));
        // Passes the redirect target to the client, as if the WebView were following it; the
        // client is expected to pull the token out of it.
        browser.getWebViewClient().shouldOverrideUrlLoading(web, fetch(browser.getLastLoadedUrl()));
        assertTrue(login.isFinishing());
        // Returns LoginActivity's result code and intent to the activity that asked for it, under
        // the same intent.
        shadowOf(activity).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        await("Популярно сейчас");
        await("Новинки месяца");
    }

    @Test
    public void vkAppSignInShowsFeed() throws Exception {
        // With checkActivities on, starting an intent that no activity resolves throws. The VK
        // app's auth activity is therefore registered with its SDK_AUTH filter, so the app finds
        // it installed.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName vk = new ComponentName("com.vkontakte.android", "com.vkontakte.android.SdkAuthActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(vk);
        IntentFilter filter = new IntentFilter("com.vkontakte.android.action.SDK_AUTH");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(vk, filter);
        launch();
        tap("Войти через приложение ВКонтакте");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.vkontakte.android.action.SDK_AUTH", started.intent.getAction());
        // The app asks for the auth result under request code 1.
        assertEquals(1, started.requestCode);
        // Answers as the VK app would, with the token and user id taken from the server's data, so
        // the API calls that follow succeed.
        Intent answer = new Intent().putExtra("access_token", server.data().getString("token"))
                .putExtra("user_id", server.data().getJSONObject("user").getInt("id"));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, answer);
        await("Популярно сейчас");
    }

    @Test
    public void withoutVkAppTheWebPageOpens() {
        // Here nothing resolves SDK_AUTH, so the app must fall back to the web page; loginActivity
        // asserts that LoginActivity is what it started.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        launch();
        tap("Войти через приложение ВКонтакте");
        loginActivity(shadowOf(activity).getNextStartedActivityForResult().intent);
    }

    @Test
    public void deniedOrFailedPageKeepsLogin() throws Exception {
        launch();
        tap("Войти через браузер");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        LoginActivity login = loginActivity(started.intent);
        WebView web = (WebView) login.findViewById(R.id.copyUrl);
        ShadowWebView browser = shadowOf(web);
        String page = browser.getLastLoadedUrl();
        WebViewClient failed = browser.getWebViewClient();
        // -2 is WebViewClient.ERROR_HOST_LOOKUP, so this plays a page that failed to resolve its
        // host.
        failed.onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", page);
        step(100);
        tap("Загрузить снова");
        // Trying again installs a new client and reloads the very same authorize URL.
        assertNotSame(failed, browser.getWebViewClient());
        assertEquals(page, browser.getLastLoadedUrl());
        // The auth redirect for a refused sign-in carries an error in its fragment; on seeing it,
        // the client must cancel.
        browser.getWebViewClient().onPageStarted(web, "https://oauth.vk.com/blank.html#error=access_denied&error_reason=user_denied", null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, shadowOf(login).getResultIntent());
        step(300);
        // After a refused sign-in the root fragment stays the login page.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.root) instanceof LoginPage);
    }

    /** Settings, as a person reaches them: the "Офлайн" tab, then its toolbar's overflow menu. */
    private void openSettings() throws Exception {
        // signIn comes before launch so that the app starts with a session.
        signIn();
        launch();
        await("Популярно сейчас");
        View bar = activity.findViewById(R.id.bottom_navigation);
        tap(find(bar, "Офлайн"));
        await("Загруженное");
        ArrayList<View> more = new ArrayList<>();
        // The overflow button has no text, only a content description, so it is found by the
        // appcompat string for that description.
        activity.getWindow().getDecorView().findViewsWithText(more,
                activity.getString(android.support.v7.appcompat.R.string.abc_action_menu_overflow_description), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        tap(more.get(0));
        tap("Настройки");
    }

    @Test
    public void logOutReturnsToLoginWithCachesCleared() throws Exception {
        openSettings();
        // The main page's cache exists before sign-out, which gives the null check after it
        // meaning.
        assertNotNull(VKStorage.getInstance().getJSON("main_page"));
        tap("Выйти из страницы");
        await("Войти через браузер");
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.root) instanceof LoginPage);
        assertNull(VKStorage.getInstance().getJSON("main_page"));
        // The key must be there and hold 0; a missing key would give the default of -1.
        assertEquals(0, activity.getSharedPreferences("sdk", 0).getInt("user_id", -1));
    }

    @Test
    public void removeAdsRowOpensItsLink() throws Exception {
        openSettings();
        tap("Убрать рекламу");
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The row opens this URL in a VIEW intent.
        assertEquals("https://app.example/remove-ads", link.getDataString());
    }
}
