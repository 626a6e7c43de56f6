/*
 * Shows a full-screen notice that the app has moved to another package, and opens that package's
 * store listing as soon as the page is created. The package name travels in the arguments under
 * key "p": newInstance sets it and onCreatePage reads it.
 */
package join.condi.audios.pages;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

public class NewAppPage extends Page {
    @Override
    public View onViewPage(LayoutInflater inflater, ViewGroup container) {

        TextView textView = new TextView(getContext());
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        textView.setTextColor(Color.BLACK);
        textView.setGravity(Gravity.CENTER);
        textView.setBackgroundColor(Color.WHITE);

        textView.setText(Html.fromHtml("Извините, но приложение сменило адрес. Скачайте его с нового адреса, и пользуйтесь дальше :) <b>Вся твоя музыка сохранится</b>. А ещё можете поставить хорошую оценку) <b>p.s.</b> Мы в этом не виноваты, это все проделки ВКонтакте, и других людей :("));

        return textView;
    }

    @Override
    public void onCreatePage(Bundle args) {
        // If the key is missing, packageName is null and the store URL ends in "null".
        String packageName = args.getString("p");

        try {
            // The market scheme opens the store app. If no activity handles it, the Google Play
            // web URL is opened instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id="
                            + packageName)));
        }

        // The toast is wrapped so that a failure to show it does not escape onCreatePage.
        try {
            Toast.makeText(getContext(), "Извините, но приложение сменило адрес. Скачайте. ВСЯ ВАША МУЗЫКА СОХРАНИТСЯ!", Toast.LENGTH_LONG).show();
        }catch (Throwable ignored){}
    }

    @Override
    public void onConnectApp() {

    }

    @Override
    public void onDisconnectApp() {

    }

    @Override
    public boolean onBackClick() {
        return false;
    }

    public static NewAppPage newInstance(String packageName){
        Bundle args = new Bundle();
        args.putString("p",packageName);
        NewAppPage newAppPage = new NewAppPage();
        newAppPage.setArguments(args);
        return newAppPage;
    }
}
