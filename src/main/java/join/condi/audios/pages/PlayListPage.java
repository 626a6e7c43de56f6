/*
 * Shows the player's current queue and lets the user reorder it by dragging while a toolbar toggle
 * is on. setList copies VKPlayer's audios and inserts an ad row at index 2 when ads are shown and
 * there are more than four tracks. It then switches between the page's MainAdapter and an
 * EmptyAdapter. isSwap is shared by the toggle, the adapter and TouchHelperCallback, which reports
 * each drag step to the adapter and then the whole move once on release. UPDATE_LIST and PLAYLIST
 * events rebuild the rows; audio state and download events only refresh them.
 */
package join.condi.audios.pages;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

import join.condi.audios.AdsClass;
import join.condi.audios.AppCenter;
import join.condi.audios.BaseActivity;
import join.condi.audios.R;
import join.condi.audios.adapters.EmptyAdapter;
import join.condi.audios.adapters.MainAdapter;
import join.condi.audios.player.VKPlayer;
import join.condi.audios.views.AppBar;
import join.condi.audios.views.RecyclerListView;

public class PlayListPage extends Page  implements AppCenter.AppListener {
    AppBar toolbar;
    RecyclerListView list;
    MainAdapter adapter;
    /**
     * Drag mode flag, mirrored into adapter.isSwap and read by isLongPressDragEnabled.
     */
    boolean isSwap;

    @Override
    public void onCreatePage(Bundle arguments) {
        // onViewPage has already built the toolbar, list and adapter when this runs.
        toolbar.setTitle("Текущий плейлист");
        setList();
        updateSwapIcon();
    }

    private void setList() {
        // A copy, so the ad goes into the rows and never into the player's queue.
        ArrayList audios = new ArrayList(VKPlayer.getInstance().getAudios());
        // With 5 tracks the rows become track, track, ad, track, track, track. With 4 or fewer
        // tracks no ad is added.
        if (BaseActivity.showAds && audios.size() > 4) audios.add(2, new AdsClass());
        if (audios.size() != 0) {
            adapter.setItems(audios);
            // The same MainAdapter is reused, and it is set on the list again only after an
            // EmptyAdapter replaced it.
            if (!(list.getAdapter() instanceof MainAdapter)) {
                list.setAdapter(adapter);
            }
        } else {
            list.setAdapter(new EmptyAdapter("Список пуст"));
        }
    }

    @Override
    public View onViewPage(LayoutInflater inflater, ViewGroup container) {
        // Each new view starts with drag mode off.
        isSwap = false;
        FrameLayout overallLayout = new FrameLayout(container.getContext());
        overallLayout.setClickable(true);
        overallLayout.setBackgroundColor(Color.WHITE);

        toolbar = new AppBar(container.getContext());

        toolbar.inflateMenu(R.menu.swap);
        toolbar.setBack();
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.action_swap) {
                    // The toggle flips the page flag and the adapter flag together, then dims or
                    // brightens the icon.
                    isSwap = !isSwap;
                    adapter.isSwap = isSwap;
                    updateSwapIcon();
                } else {
                    return false;
                }
                return true;
            }
        });

        overallLayout.addView(toolbar);

        list = new RecyclerListView(getContext());
        list.setClipToPadding(false);
        list.setItemAnimator(null);
        list.setLayoutAnimation(null);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity()) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(layoutManager);

        // Created here, before onCreatePage, so setList and onEvent have an adapter to fill.
        list.setAdapter(adapter = new MainAdapter());

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new TouchHelperCallback());
        itemTouchHelper.attachToRecyclerView(list);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(0, toolbar.getMarginTop(), 0, 0);
        overallLayout.addView(list, params);

        return overallLayout;
    }

    private void updateSwapIcon() {
        MenuItem item = toolbar.getMenu().findItem(R.id.action_swap);
        if (item != null) {
            Drawable icon = item.getIcon();
            // MULTIPLY by white leaves the icon's colours unchanged. Alpha 255 shows drag mode on,
            // and 120 dims the icon when it is off.
            icon.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            icon.setAlpha(isSwap ? 255 : 120);
            item.setIcon(icon);
        }
    }

    @Override
    public void onEvent(int id, Object... args) {
        // Observers are added in onConnectApp, after onViewPage has created the adapter, so it
        // exists once these events start arriving.
        if (id == AppCenter.audioStateUpdate) {
            if (args.length >= 1) {
                adapter.update(String.valueOf(args[0]));
            }
        } else if (id == AppCenter.UPDATE_LIST || id == AppCenter.PLAYLIST) {
            setList();
        } else if (id == AppCenter.downloadProgress) {
            // Expects the progress as an Integer in args[0] and the audio id in args[1].
            int progress = (int) args[0];
            String audioId = String.valueOf(args[1]);
            adapter.progress(progress, audioId);
        } else if (id == AppCenter.SET_DOWNLOAD) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onConnectApp() {
        AppCenter.getInstance().addObserver(this, AppCenter.audioStateUpdate);
        AppCenter.getInstance().addObserver(this, AppCenter.downloadProgress);
        AppCenter.getInstance().addObserver(this, AppCenter.SET_DOWNLOAD);
        AppCenter.getInstance().addObserver(this, AppCenter.UPDATE_LIST);
        AppCenter.getInstance().addObserver(this, AppCenter.PLAYLIST);
    }

    @Override
    public void onDisconnectApp() {
        AppCenter.getInstance().removeObserver(this, AppCenter.UPDATE_LIST);
        AppCenter.getInstance().removeObserver(this, AppCenter.audioStateUpdate);
        AppCenter.getInstance().removeObserver(this, AppCenter.downloadProgress);
        AppCenter.getInstance().removeObserver(this, AppCenter.SET_DOWNLOAD);
        AppCenter.getInstance().removeObserver(this, AppCenter.PLAYLIST);
    }

    @Override
    public boolean onBackClick() {
        return false;
    }

    public static PlayListPage newInstance() {
        return new PlayListPage();
    }

    /**
     * Drag support for the list: rows of view type 1 move up and down, nothing is swipeable, and a
     * long press starts a drag only in drag mode.
     */
    public class TouchHelperCallback extends ItemTouchHelper.Callback {

        /**
         * dragFrom holds the position where the current drag began and dragTo the latest target.
         * Both are -1 between drags.
         */
        int dragFrom = -1;
        int dragTo = -1;

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            if (viewHolder.getItemViewType() == 1) {
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
            } else {
                return makeMovementFlags(0, 0);
            }
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Rows swap only with rows of the same view type, so a row is never moved onto a row
            // of another kind.
            if (viewHolder.getItemViewType() == target.getItemViewType()) {
                int fromPosition = viewHolder.getAdapterPosition();
                int toPosition = target.getAdapterPosition();

                // Recorded once per drag: moving a row from 3 to 6 passes through 4 and 5, leaving
                // dragFrom 3 and dragTo 6.
                if (dragFrom == -1){
                    dragFrom = fromPosition;
                }

                dragTo = toPosition;
                // false marks an intermediate step of a drag still in progress.
                adapter.onItemMove(fromPosition, toPosition, false);
                return true;
            }
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

        }

        @Override
        public boolean isLongPressDragEnabled() {
            return isSwap;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            // On release the adapter gets one call with the whole span and true. A row picked up
            // and dropped without moving reports -1 for both.
            adapter.onItemMove(dragFrom,dragTo,true);
            dragFrom = -1;
            dragTo = -1;
        }
    }
}
