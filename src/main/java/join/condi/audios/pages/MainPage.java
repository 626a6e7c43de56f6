/*
 * Hosts the four main tabs. onViewPage builds an AHBottomNavigation with four items, and
 * onCreatePage attaches a listener that saves the chosen position as the default page and swaps
 * the matching page into R.id.container through the child fragment manager. Selecting the saved
 * tab at the end of onCreatePage loads the first page, so the listener must be set before that
 * call. While connected, the page listens for UPDATE_COUNT and shows the count as a badge on the
 * fourth tab.
 */
package join.condi.audios.pages;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;

import join.condi.audios.AppCenter;
import join.condi.audios.AppSettings;
import join.condi.audios.Helper;
import join.condi.audios.R;

public class MainPage extends Page implements AppCenter.AppListener {

    public static MainPage newInstance() {
        return new MainPage();
    }

    private AHBottomNavigation bottomNavigation;
    @Override
    public void onCreatePage(Bundle args) {
        bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {
                // Saved before the switch, so the next start reopens this tab. Positions 0 to 3
                // follow the order in which onViewPage adds the items.
                AppSettings.getInstance().setDefaultPage(position);
                switch (position) {
                    case 0 : {
                        // commitAllowingStateLoss lets the swap go through even after the activity
                        // state has been saved, where commit would throw.
                        getChildFragmentManager().beginTransaction().replace(R.id.container, FeedPage.newInstance()).commitAllowingStateLoss();
                        break;
                    }
                    case 1 : {
                        getChildFragmentManager().beginTransaction().replace(R.id.container, SearchPage.newInstance()).commitAllowingStateLoss();
                        break;
                    }
                    case 2 : {
                        getChildFragmentManager().beginTransaction().replace(R.id.container, MyMusicPage.newInstance()).commitAllowingStateLoss();
                        break;
                    }
                    case 3 : {
                        getChildFragmentManager().beginTransaction().replace(R.id.container, DownloadsPage.newInstance()).commitAllowingStateLoss();
                        break;
                    }
                }

                // Every tab except search (position 1) hides the keyboard, using the root view of
                // this page.
                if (position != 1)
                    Helper.hideKeyboard(getView().getRootView());

                return true;
            }
        });
        // The true flag makes AHBottomNavigation call the listener above, which loads the page for
        // the saved position.
        bottomNavigation.setCurrentItem(AppSettings.getInstance().getDefaultPage(), true);
    }

    @Override
    public View onViewPage(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.main_layout, container, false);
        bottomNavigation = view.findViewById(R.id.bottom_navigation);
        AHBottomNavigationItem newItem = new AHBottomNavigationItem("Новое", R.drawable.ic_action_star);
        AHBottomNavigationItem searchItem = new AHBottomNavigationItem("Поиск", R.drawable.ic_action_search);
        AHBottomNavigationItem myMusicItem = new AHBottomNavigationItem("Моя музыка", R.drawable.ic_action_music);
        AHBottomNavigationItem offlineItem = new AHBottomNavigationItem("Офлайн", R.drawable.ic_download);
        bottomNavigation.addItem(newItem);
        bottomNavigation.addItem(searchItem);
        bottomNavigation.addItem(myMusicItem);
        bottomNavigation.addItem(offlineItem);
        bottomNavigation.setAccentColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        bottomNavigation.setUseElevation(false);
        bottomNavigation.setForceTitlesDisplay(true);
        bottomNavigation.setBackgroundColor(Color.WHITE);
        return view;
    }

    @Override
    public boolean onBackClick() {
        return false;
    }

    @Override
    public void onConnectApp() {
        AppCenter.getInstance().addObserver(this, AppCenter.UPDATE_COUNT);
    }

    @Override
    public void onDisconnectApp() {
        AppCenter.getInstance().removeObserver(this, AppCenter.UPDATE_COUNT);
    }

    @Override
    public void onEvent(final int id, final Object... args) {
        // Helper.runOnUIThread changes the badge on the UI thread, whatever thread delivered the
        // event.
        Helper.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (id == AppCenter.UPDATE_COUNT) {
                    int count = 0;
                    try {
                        count = (Integer) args[0];
                    } catch (Throwable ignored) {}

                    // A missing or non-Integer args[0] leaves count at 0, which clears the badge
                    // with an empty string. For example, args[0] = 7 shows "7" on tab index 3, the
                    // "Офлайн" item.
                    if (count == 0) {
                        bottomNavigation.setNotification("", 3);
                    } else {
                        bottomNavigation.setNotification(String.valueOf(count), 3);
                    }
                }
            }
        });
    }
}
