package join.condi.audios;

import org.junit.Test;

import join.condi.audios.pages.LoginPage;
import join.condi.audios.pages.MainPage;

import static org.junit.Assert.assertTrue;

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
}
