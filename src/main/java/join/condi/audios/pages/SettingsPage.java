/*
 * Shows a fixed six-row settings list under a back toolbar and applies a change on tap. Row 0
 * picks a folder, asking for storage permission first when needed; rows 1 to 3 are switches for
 * stored flags; row 4 calls setLogin(null, 0); row 5 hands a web address to ACTION_VIEW. The row
 * numbers in the click handler set up in onCreatePage must line up with the ones the inner adapter
 * binds and returns from getItemViewType. After a folder or switch change, an UPDATE_LIST event
 * tells other pages, such as the search page, to redraw.
 */
package join.condi.audios.pages;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import join.condi.audios.AppCenter;
import join.condi.audios.AppSettings;
import join.condi.audios.Application;
import join.condi.audios.Helper;
import join.condi.audios.R;
import join.condi.audios.sdk.VKAPI;
import join.condi.audios.sdk.objects.OwnerObject;
import join.condi.audios.views.AppBar;
import join.condi.audios.views.RecyclerListView;

public class SettingsPage extends Page {

    /**
     * Built in onViewPage and used by onCreatePage, so the view must be created first.
     */
    RecyclerListView list;
    AppBar toolbar;

    /**
     * Asks the host, through a selectFolder event, to let the user choose a folder. The callback
     * redraws the list so row 0 shows the new path.
     */
    private void selectFolder() {
        AppCenter.getInstance().sendEvent(AppCenter.selectFolder, new AppCenter.OnSelectFolder() {

            @Override
            public void newFolder(String folder) {
                list.getAdapter().notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onCreatePage(Bundle args) {
        toolbar.setTitle("Настройки");
        // Only rows 0, 4 and 5 react to taps; the switch rows 1 to 3 change through their own
        // listeners.
        list.setOnItemClickListener(new RecyclerListView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                switch (position) {
                    case 0:
                        // With storage read access granted, the folder picker opens at once.
                        // Otherwise a permission request is sent, and the picker follows only if
                        // access is granted.
                        if (ContextCompat.checkSelfPermission(Application.context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            selectFolder();
                        } else {
                            AppCenter.getInstance().sendEvent(AppCenter.requestPermission, new AppCenter.OnRequestPermission() {
                                @Override
                                public void onRequest(boolean ok) {
                                    if (ok) {
                                        // Row 0 is redrawn because its text depends on folder
                                        // access, and UPDATE_LIST tells other pages to redraw too.
                                        list.getAdapter().notifyDataSetChanged();
                                        AppCenter.getInstance().sendEvent(AppCenter.UPDATE_LIST);
                                        selectFolder();
                                    } else {
                                        // A refusal leaves everything as it was and shows a short
                                        // toast.
                                        Toast.makeText(getContext(), "Разрешите доступ", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }

                        break;

                    case 4: {
                        // Clears the login with a null value and 0; the row itself is not redrawn
                        // here.
                        VKAPI.getInstance().setLogin(null, 0);
                    }
                    break;

                    case 5: {
                        // Leaves opening the address to whatever app handles ACTION_VIEW for it.
                        startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://app.example/remove-ads")));
                    }
                    break;
                }
            }
        });
    }

    @Override
    public View onViewPage(LayoutInflater inflater, ViewGroup container) {

        FrameLayout frameLayout = new FrameLayout(container.getContext());
        // Clickable, so taps on empty space are consumed by this page rather than reaching views
        // beneath it.
        frameLayout.setClickable(true);
        frameLayout.setBackgroundColor(Color.WHITE);

        toolbar = new AppBar(container.getContext());
        // The back arrow closes the page through finish().
        toolbar.setBack();
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        frameLayout.addView(toolbar);

        list = new RecyclerListView(getContext());
        list.setClipToPadding(false);
        list.setItemAnimator(null);
        list.setLayoutAnimation(null);
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity()) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(mLayoutManager);
        list.setAdapter(new SettingsAdapter());

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(0, toolbar.getMarginTop(), 0, 0);

        frameLayout.addView(list, params);

        return frameLayout;
    }

    /**
     * This page uses no AppCenter events, so connecting and disconnecting do nothing.
     */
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

    public static SettingsPage newInstance() {
        return new SettingsPage();
    }

    /**
     * Fixed six rows. Rows 1 to 3 are switch rows (view type 1); rows 0, 4 and 5 are text rows
     * with a title and a description (view type 0).
     */
    class SettingsAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // View type 1 inflates the switch layout; any other type gets the
            // title-and-description layout.
            return viewType == 1 ? new SwitchHolder(LayoutInflater.from(getContext()).inflate(R.layout.switch_item, parent, false)) : new Holder(LayoutInflater.from(getContext()).inflate(R.layout.setting_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
            if (getItemViewType(position) == 1) {
                final SwitchHolder holder = (SwitchHolder) h;
                switch (position) {

                    case 1:
                        holder.title.setText("Показывать битрейт и размер");
                        holder.switchCompat.setChecked(AppSettings.showSize);
                        holder.switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean isCheck) {

                                // The setter is called without the new value, and the switch is
                                // then reset to AppSettings.showSize. So the switch shows the
                                // stored state whatever isCheck was, and setChecked fires this
                                // listener again only if that state differs from the switch.
                                AppSettings.getInstance().setShowSize();

                                holder.switchCompat.setChecked(AppSettings.showSize);

                                // UPDATE_LIST goes out 250 ms later on the UI thread, so lists
                                // elsewhere redraw with the new setting.
                                Helper.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppCenter.getInstance().sendEvent(AppCenter.UPDATE_LIST);
                                    }
                                }, 250);
                            }
                        });
                        break;

                    case 2:

                        holder.title.setText(Html.fromHtml("Всегда загружать <b>ВЕСЬ</b> список"));
                        // SearchPage reads this flag to ask for 1000 results per page instead of
                        // 25.
                        holder.switchCompat.setChecked(AppSettings.showAllList);
                        holder.switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean isCheck) {
                                AppSettings.getInstance().setShowAllList();

                                holder.switchCompat.setChecked(AppSettings.showAllList);

                                Helper.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppCenter.getInstance().sendEvent(AppCenter.UPDATE_LIST);
                                    }
                                }, 250);
                            }
                        });
                        break;
                    case 3:
                        holder.title.setText("Закрытие страницы свайпом");
                        holder.switchCompat.setChecked(AppSettings.backSwipe);
                        holder.switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean isCheck) {

                                // Same pattern as row 1: toggle through the setter, then mirror
                                // the stored flag on the switch.
                                AppSettings.getInstance().setBackSwipe();

                                holder.switchCompat.setChecked(AppSettings.backSwipe);

                                Helper.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppCenter.getInstance().sendEvent(AppCenter.UPDATE_LIST);
                                    }
                                }, 250);
                            }
                        });
                        break;
                }
            } else {

                final Holder holder = (Holder) h;

                switch (position) {
                    case 0:
                        holder.title.setText("Папка");
                        // A null folder is shown as a bold no-access message; otherwise the path
                        // itself is shown.
                        String folder = AppSettings.getInstance().getFolder();
                        if (folder == null) {
                            holder.desc.setText(Html.fromHtml("<b>Нет доступа</b>"));
                        } else {
                            holder.desc.setText(folder);
                        }
                        break;
                    case 4:
                        holder.title.setText("Выйти из страницы");

                        // Looks up the owner for VKAPI.userId; an empty owner shows a fixed notice
                        // instead of a name.
                        OwnerObject ownerObject = VKAPI.getInstance().getOwner(VKAPI.userId);

                        if (ownerObject.isEmpty()) {
                            holder.desc.setText("Ваша музыка сохранится");
                        } else {
                            holder.desc.setText(ownerObject.name);
                        }
                        break;
                    case 5:
                        holder.title.setText("Убрать рекламу");
                        holder.desc.setText("Реклама пропадет навсегда");
                        break;
                }
            }
        }

        @Override
        public int getItemViewType(int position) {

            // Must agree with the bind cases above and the positions used by the click handler.
            if (position == 1 || position == 2 || position == 3) {
                return 1;
            } else return 0;
        }

        @Override
        public int getItemCount() {
            // The row count is fixed, so adding a row means updating the view types, the bind
            // cases and the click cases together.
            return 6;
        }

        /**
         * Holder for text rows: a title plus a description line.
         */
        class Holder extends RecyclerView.ViewHolder {
            TextView title, desc;

            public Holder(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.setting_title);
                desc = itemView.findViewById(R.id.setting_info);
            }

        }

        /**
         * Holder for switch rows: a title and the switch.
         */
        class SwitchHolder extends RecyclerView.ViewHolder {
            TextView title;
            SwitchCompat switchCompat;

            public SwitchHolder(View itemView) {
                super(itemView);
                switchCompat = itemView.findViewById(R.id.switch_view);
                title = itemView.findViewById(R.id.title);
            }

        }

    }

}
