package join.condi.audios;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URL;

import join.condi.audios.pages.LoginPage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A.2, A.3: signing in on the web page and through the official VK app. */
public class SignInTest extends AppCase {

    /** LoginActivity as the app started it, with the sign-in page the WebView was told to load. */
    private LoginActivity loginActivity(Intent started) {
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, started).setup().get();
    }

    /** The browser's part: fetch the page and return where the server redirects. */
    private static String fetch(String url) throws Exception {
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
        assertTrue(browser.getLastLoadedUrl().startsWith(server.base() + "/authorize?"));
        browser.getWebViewClient().shouldOverrideUrlLoading(web, fetch(browser.getLastLoadedUrl()));
        assertTrue(login.isFinishing());
        shadowOf(activity).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        await("Популярно сейчас");
        await("Новинки месяца");
    }

    @Test
    public void vkAppSignInShowsFeed() throws Exception {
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
        assertEquals(1, started.requestCode);
        Intent answer = new Intent().putExtra("access_token", server.data().getString("token"))
                .putExtra("user_id", server.data().getJSONObject("user").getInt("id"));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, answer);
        await("Популярно сейчас");
    }

    @Test
    public void withoutVkAppTheWebPageOpens() {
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
        failed.onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", page);
        tap("Загрузить снова");
        assertNotSame(failed, browser.getWebViewClient());
        assertEquals(page, browser.getLastLoadedUrl());
        browser.getWebViewClient().onPageStarted(web, "https://oauth.vk.com/blank.html#error=access_denied&error_reason=user_denied", null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, shadowOf(login).getResultIntent());
        step(300);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.root) instanceof LoginPage);
    }
}
