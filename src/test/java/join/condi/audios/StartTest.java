/*
 * Checks which page launch shows: the login page when signed out, and the main page when signIn()
 * has stored a session. It also checks that a start which fails every time finishes the activity
 * and starts a retry at most once, instead of looping.
 */
package join.condi.audios;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import join.condi.audios.pages.LoginPage;
import join.condi.audios.pages.MainPage;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A.1: the start, signed out and signed in. */
public class StartTest extends AppCase {

    @Test
    public void signedOutStartShowsLogin() {
        launch();
        await("Войти через браузер");
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.root) instanceof LoginPage);
    }

    @Test
    public void signedInStartRestoresSession() throws Exception {
        signIn();
        launch();
        await("Популярно сейчас");
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.root) instanceof MainPage);
    }

    @Test
    public void aStartThatKeepsFailingClosesInsteadOfStacking() {
        // A stored value of the wrong type makes every start fail.
        RuntimeEnvironment.getApplication().getSharedPreferences("ss", 0).edit().putInt("new_app", 1).commit();
        launch();
        // The failed start finishes the activity and starts it again with an intent, captured
        // here.
        assertTrue(activity.isFinishing());
        Intent again = shadowOf(activity).getNextStartedActivity();
        launch(again);
        // A failure during that retry finishes the activity too, and this time starts nothing, so
        // there is no loop.
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
