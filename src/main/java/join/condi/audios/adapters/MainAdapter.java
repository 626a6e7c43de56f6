/*
 * Feeds a RecyclerView with a mixed list of rows: section titles, tracks, "more" links, horizontal
 * blocks of new posts, dividers, post headers, like and repost counters, and native ads. Each
 * item's class picks a view type, and the matching holder binds it. setItems and addItems fill the
 * shared items list and a parallel idsMap of string keys used to skip duplicates, then rebuild the
 * track-id-to-row positions map on a background thread; update() and stopPrev() rely on that map
 * to redraw a single track row. Track rows read the static state of VKPlayer and DownloadService
 * to choose their play icon and download widget, and the last downloading ring is kept so
 * progress() can move it between binds. Drag reordering through onItemMove works only while isSwap
 * is set, and the same flag disables track taps, long presses and download buttons.
 */
package join.condi.audios.adapters;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.ArrayList;

import join.condi.audios.AdsClass;
import join.condi.audios.AppCenter;
import join.condi.audios.AppSettings;
import join.condi.audios.Application;
import join.condi.audios.BaseActivity;
import join.condi.audios.Helper;
import join.condi.audios.MoreObject;
import join.condi.audios.NewBlock;
import join.condi.audios.NewObject;
import join.condi.audios.PostCountItem;
import join.condi.audios.R;
import join.condi.audios.ShadowObject;
import join.condi.audios.SizesLoader;
import join.condi.audios.TitleObject;
import join.condi.audios.UI;
import join.condi.audios.downloader.DownloadService;
import join.condi.audios.pages.ListPage;
import join.condi.audios.pages.OwnerPage;
import join.condi.audios.player.VKPlayer;
import join.condi.audios.sdk.VKAPI;
import join.condi.audios.sdk.VKStorage;
import join.condi.audios.sdk.objects.AudioObject;
import join.condi.audios.sdk.objects.OwnerObject;
import join.condi.audios.sdk.objects.PostObject;
import join.condi.audios.views.Attachments;
import join.condi.audios.views.AvatarView;
import join.condi.audios.views.DividerView;
import join.condi.audios.views.DonutProgress;
import join.condi.audios.views.LoadingDrawable;
import join.condi.audios.views.RecyclerListView;

/**
 * View type codes returned by getItemViewType must match the branches of onCreateViewHolder, and
 * the holder each code creates must match the cast in onBindViewHolder, or binding throws a
 * ClassCastException.
 */
public class MainAdapter extends RecyclerView.Adapter {

    /**
     * While true, onItemMove reorders rows and track taps, long presses and download buttons do
     * nothing; onLongClick then returns false, so the press is not consumed.
     */
    public boolean isSwap = false;

    /**
     * Shared by all track rows; it fills the size and bitrate labels of playable tracks only when
     * AppSettings.showSize is set.
     */
    private SizesLoader sizesLoader = new SizesLoader();

    /**
     * Ring of the row most recently bound in the downloading state; a later bind of another
     * downloading row replaces it, and progress() writes to it only while its tag still equals the
     * downloading id.
     */
    private DonutProgress mDonutProgress;

    /**
     * Maps a track itemId to its adapter index and covers only AudioObject rows; it is volatile
     * because a worker thread assigns a whole new map that the main thread then reads in update().
     */
    private volatile ArrayMap<String, Integer> positions = new ArrayMap<>();

    /**
     * Rows in display order, of mixed classes; this same list is handed to the player by
     * onItemMove and AudioHolder.onClick, so player indexes are row indexes that include non-track
     * rows.
     */
    private ArrayList items = new ArrayList<>();
    /**
     * Keys from getId, appended in step with items by setItems and addItems; only membership is
     * checked, through indexOf, so onItemMove leaves its order alone.
     */
    private ArrayList<String> idsMap = new ArrayList<>();

    /**
     * While the finger is still moving (last false), only the view animates. On the final call the
     * item is really moved in items, the new order is given to the player, positions is rebuilt on
     * this thread and the whole list is redrawn. Example: items [A,B,C] moved from 0 to 2 gives
     * [B,C] after the remove and [B,C,A] after the insert. The result is true whenever swapping is
     * on and there are at least two rows, even if the move threw.
     */
    public boolean onItemMove(int fromPosition, int toPosition, boolean last) {
        boolean isMoved = false;
        if (isSwap && items.size() >= 2) {
            try {
                if (last) {
                    Object item = items.remove(fromPosition);
                    items.add(toPosition, item);
                    VKPlayer.getInstance().setAudios(items);
                    updatePositions();
                    notifyDataSetChanged();
                } else {
                    notifyItemMoved(fromPosition, toPosition);
                }
            } catch (Throwable e) {
                // Any failure, such as an index out of range, falls back to a full redraw so the
                // views match items again.
                notifyDataSetChanged();
            }
            isMoved = true;
        }
        return isMoved;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
        // The item's class picks the branch and the holder cast. MoreObject, ShadowObject and
        // AdsClass rows have no branch because their holders configure themselves in the
        // constructor.
        Object item = items.get(position);
        if (item instanceof TitleObject) {
            final TitleObject titleObject = (TitleObject) item;
            TitleHolder holder = (TitleHolder) h;
            holder.title.setText(titleObject.title);
        } else if (item instanceof AudioObject) {
            final AudioObject audioObject = (AudioObject) item;
            AudioHolder holder = (AudioHolder) h;
            // A from_VK track with an empty url cannot be played or saved, so its row is drawn at
            // half opacity; clearing the labels stops a recycled row from showing another track's
            // size and bitrate.
            if (audioObject.from_VK && TextUtils.isEmpty(audioObject.url)) {
                ViewCompat.setAlpha(holder.itemView, 0.5f);
                holder.size.setText("");
                holder.bitrate.setText("");
            } else {
                ViewCompat.setAlpha(holder.itemView, 1.0f);
                if (AppSettings.showSize) {
                    sizesLoader.display(audioObject, holder.size, holder.bitrate);
                }
            }

            holder.duration.setText(Helper.duration(audioObject.duration));
            holder.title.setText(audioObject.title);
            holder.artist.setText(audioObject.artist);

            // Only the row whose itemId equals the player's current track gets a state icon on a
            // transparent background; every other track gets the plain music icon on a light
            // square.
            if (VKPlayer.currentAudio != null && VKPlayer.currentAudio.itemId.equals(audioObject.itemId)) {
                holder.icon.setBackgroundColor(Color.TRANSPARENT);
                // 1: playing, 2: paused, anything else: still loading
                switch (VKPlayer.statusAudio) {
                    case 1:
                        holder.icon.setImageResource(R.drawable.ic_music_pause);
                        holder.icon.getDrawable().setColorFilter(Color.parseColor("#80a5cc"), PorterDuff.Mode.MULTIPLY);
                        break;

                    case 2:
                        holder.icon.setImageResource(R.drawable.ic_music_play);
                        holder.icon.getDrawable().setColorFilter(Color.parseColor("#80a5cc"), PorterDuff.Mode.MULTIPLY);
                        break;

                    default:
                        holder.icon.setImageDrawable(new LoadingDrawable());
                        break;
                }
            } else {
                holder.icon.setBackgroundColor(Color.parseColor("#eff4fa"));
                holder.icon.setImageResource(R.drawable.ic_music);
                holder.icon.getDrawable().setColorFilter(Color.parseColor("#80a5cc"), PorterDuff.Mode.MULTIPLY);
            }

            // This listener is attached on every bind before the status switch, so the downloading
            // and queued cases below detach it again. The track is passed to DownloadService as
            // its toString() text in the "audio" extra.
            holder.download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isSwap) {
                        AppCenter.getInstance().sendEvent(AppCenter.SHOW_ADS);
                        if (audioObject.from_VK && TextUtils.isEmpty(audioObject.url)) {
                            AppCenter.getInstance().sendEvent(AppCenter.SHOW_ALERT);
                            return;
                        }
                        Intent intent = new Intent(Application.context, DownloadService.class);
                        intent.putExtra("audio", audioObject.toString());
                        Application.context.startService(intent);
                    }

                }
            });

            // 1: downloading, 2: not downloaded, 3: queued, 4: saved
            switch (DownloadService.isStatus(audioObject.getItemId())) {
                // The ring replaces the button and starts at the service's current progress.
                // Tagging it with the item id and keeping it in mDonutProgress lets progress()
                // advance it between binds.
                case 1:
                    holder.download.setVisibility(View.GONE);
                    holder.download.setOnClickListener(null);
                    holder.donutProgress.setVisibility(View.VISIBLE);
                    holder.donutProgress.setProgress(DownloadService.progress);
                    holder.donutProgress.setTag(audioObject.getItemId());
                    mDonutProgress = holder.donutProgress;

                    break;
                case 2:

                    // The scale type is reset to CENTER only here; the saved case keeps whatever
                    // scale type the view already had.
                    holder.download.setVisibility(View.VISIBLE);
                    holder.donutProgress.setVisibility(View.GONE);
                    holder.download.setImageResource(R.drawable.ic_action_download);
                    holder.download.getDrawable().setColorFilter(Color.parseColor("#80a5cc"), PorterDuff.Mode.MULTIPLY);
                    holder.download.setScaleType(ImageView.ScaleType.CENTER);
                    holder.download.setTag(audioObject);

                    break;
                case 3:
                    // Queued: the same ring layout as downloading, but empty and not kept in
                    // mDonutProgress, so no progress ticks reach it.
                    holder.download.setVisibility(View.GONE);
                    holder.download.setOnClickListener(null);
                    holder.donutProgress.setVisibility(View.VISIBLE);
                    holder.donutProgress.setProgress(0);
                    // A reused ring drops the downloading audio's tag, so its ticks skip this row.
                    holder.donutProgress.setTag(null);
                    break;


                case 4:
                    // Saved: the button stays visible with the saved icon, and the click listener
                    // attached above stays in place.
                    holder.download.setVisibility(View.VISIBLE);
                    holder.donutProgress.setVisibility(View.GONE);
                    holder.download.setImageResource(R.drawable.ic_action_saved);
                    holder.download.getDrawable().setColorFilter(Color.parseColor("#80a5cc"), PorterDuff.Mode.MULTIPLY);
                    holder.download.setTag(audioObject);
                    break;

            }
        } else if (item instanceof NewBlock) {
            NewBlock newBlock = (NewBlock) item;
            NewHolder holder = (NewHolder) h;
            // A new NewAdapter over the block's list is created on each bind; NewHolder's click
            // handler reads the tapped NewObject back from whatever adapter is currently set.
            holder.list.setAdapter(new NewAdapter(newBlock.list));
        } else if (item instanceof PostObject) {
            PostHolder postHolder = (PostHolder) h;
            postHolder.setPost((PostObject) item);
        } else if (item instanceof PostCountItem) {
            CountHolder holder = (CountHolder) h;
            holder.setCounts((PostCountItem) item);
        }
    }

    /**
     * Indexes only AudioObject items. Runs on a worker thread after setItems and addItems, so
     * until it finishes update() reads the previous map; the new map replaces it only when whole,
     * and an exception is swallowed and keeps the previous one.
     */
    private void updatePositions() {
        try {
            // The map is built locally and assigned only at the end, so a reader never sees a
            // half-filled map.
            ArrayMap<String, Integer> map = new ArrayMap<>();
            int i = 0;
            while (i < items.size()) {
                Object item = items.get(i);
                if (item instanceof AudioObject) {
                    // If the same itemId appears twice, the later index wins: A at 0 and again at
                    // 3 maps A to 3.
                    map.put(((AudioObject) item).itemId, i);
                }
                i++;
            }
            positions = map;
        } catch (Throwable e) {
        }
    }

    public void update(String itemId) {
        try {
            // Ids that are missing, such as non-track rows or tracks not yet indexed after
            // setItems, are ignored. Checking containsKey first keeps the unboxing of get from
            // meeting null.
            if (positions.containsKey(itemId)) {
                int position = positions.get(itemId);
                notifyItemChanged(position);
            }
        } catch (Throwable e) {
        }
    }

    private void stopPrev() {
        // Clearing VKPlayer.currentAudio before asking for the redraw means the rebound row no
        // longer matches the player and gets the plain music icon.
        if (VKPlayer.currentAudio != null) {
            AudioObject prev = VKPlayer.currentAudio;
            VKPlayer.currentAudio = null;
            update(prev.itemId);
        }
    }

    public void progress(int progress, String itemId) {
        // String.valueOf turns a null tag into "null", so a ring cleared by the queued case does
        // not match a normal item id.
        if (mDonutProgress != null && itemId.equals(String.valueOf(mDonutProgress.getTag()))) {
            mDonutProgress.setProgress(progress);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Codes: 1 track, 2 more link, 3 horizontal new block, 4 divider 12dp tall, 5 post header,
        // 6 like and repost counts, 7 ad. Code 0 and any other value give a title row.
        RecyclerView.ViewHolder holder;
        if (i == 1) {
            holder = new AudioHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.audio_item, viewGroup, false));
        } else if (i == 2) {
            holder = new MoreHolder(new TextView(viewGroup.getContext()));
        } else if (i == 3) {
            holder = new NewHolder(new RecyclerListView(viewGroup.getContext()));
        } else if (i == 4) {
            DividerView view = new DividerView(viewGroup.getContext());
            view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, UI.dp(12)));
            holder = new ShadowHolder(view);
        } else if (i == 5) {
            holder = new PostHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.post_header, viewGroup, false));
        } else if (i == 6) {
            holder = new CountHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.post_count_item, viewGroup, false));
        } else if (i == 7) {
            // Each ad holder creates its ad view and requests an ad once, in its constructor;
            // recycling the holder reuses that view without a new request.
            holder = new AdsHolder(new NativeExpressAdView(viewGroup.getContext()));
        } else {
            holder = new TitleHolder(new TextView(viewGroup.getContext()));
        }
        return holder;
    }

    public void setItems(ArrayList _items) {
        // Fresh lists are built instead of clearing the old ones, and no duplicate check is made
        // here, unlike addItems, so repeated entries in _items all stay.
        items = new ArrayList<>();
        idsMap = new ArrayList<>();
        for (Object o : _items) {
            items.add(o);
            idsMap.add(getId(o));
        }
        notifyDataSetChanged();
        new Thread(new Runnable() {
            @Override
            public void run() {
                updatePositions();
            }
        }).start();

    }

    /**
     * Appends only items whose getId key is not yet in idsMap, and new keys are added as it goes,
     * so repeats within one call are dropped too. Example: idsMap holds "audio5" and _items is
     * [audio5, audio7, audio7]; only the first audio7 is appended. indexOf scans the whole key
     * list for each item.
     */
    public void addItems(ArrayList _items) {
        if (items == null) {
            items = new ArrayList<>();
        }

        for (Object o : _items) {
            String id = getId(o);
            if (idsMap.indexOf(id) == -1) {
                items.add(o);
                idsMap.add(id);
            }
        }

        notifyDataSetChanged();

        new Thread(new Runnable() {
            @Override
            public void run() {
                updatePositions();
            }
        }).start();
    }

    @Override
    public int getItemViewType(int position) {
        // Classes not listed fall through to 0, which creates a TitleHolder; onBindViewHolder has
        // no branch for them, so the row keeps whatever text it already had.
        int i = 0;
        Object item = items.get(position);
        if (item instanceof TitleObject) {
            i = 0;
        } else if (item instanceof AudioObject) {
            i = 1;
        } else if (item instanceof MoreObject) {
            i = 2;
        } else if (item instanceof NewBlock) {
            i = 3;
        } else if (item instanceof ShadowObject) {
            i = 4;
        } else if (item instanceof PostObject) {
            i = 5;
        } else if (item instanceof PostCountItem) {
            i = 6;
        } else if (item instanceof AdsClass) {
            i = 7;
        }
        return i;
    }

    private String getId(Object o) {
        // The type prefix keeps equal numbers of different kinds apart: track 5 becomes "audio5"
        // and a more link with id 5 becomes "more5". Titles and new blocks are keyed by hashCode,
        // so two titles with the same text count as duplicates in addItems. Dividers and unknown
        // items get a random suffix from Helper.rand, so they are rarely treated as duplicates.
        String id;
        if (o instanceof TitleObject) {
            id = "title" + String.valueOf(((TitleObject) o).title.hashCode());
        } else if (o instanceof AudioObject) {
            id = "audio" + ((AudioObject) o).getItemId();
        } else if (o instanceof MoreObject) {
            id = "more" + String.valueOf(((MoreObject) o).id);
        } else if (o instanceof NewBlock) {
            id = "new" + String.valueOf(((NewBlock) o).list.hashCode());
        } else if (o instanceof ShadowObject) {
            id = "shadow" + String.valueOf(Helper.rand(0, 999999999));
        } else if (o instanceof PostObject) {
            id = "post" + ((PostObject) o).getItemId();
        } else if (o instanceof PostCountItem) {
            id = "post_count" + ((PostCountItem) o).getItemId();
        } else if (BaseActivity.showAds && o instanceof AdsClass) {
            id = "ads";
        } else {
            id = "unk" + String.valueOf(Helper.rand(0, 999999999));
        }
        return id;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Rows of the kind (posts, tracks): a list's next page starts after the last of them,
     * whatever other rows (titles, ads) came between.
     */
    public int getCount(Class<?> kind) {
        // isInstance also counts subclasses of kind.
        int count = 0;
        for (Object item : items) {
            if (kind.isInstance(item)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Text row 50dp tall with a fixed label, set once. A tap opens ListPage for the tapped
     * MoreObject's id.
     */
    class MoreHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView title;

        public MoreHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            title = (TextView) itemView;
            title.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.colorPrimary));
            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            title.setSingleLine(true);
            title.setText("ПОКАЗАТЬ БОЛЬШЕ");
            title.setGravity(Gravity.CENTER);
            title.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, UI.dp(50)));
        }

        @Override
        public void onClick(View v) {
            try {
                // During a layout getAdapterPosition can be NO_POSITION (-1); items.get then
                // throws, and the catch below ignores the tap.
                MoreObject moreObject = (MoreObject) items.get(getAdapterPosition());
                AppCenter.getInstance().sendEvent(AppCenter.pageOpen, ListPage.newInstance(moreObject.id));
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Horizontal strip 136dp tall with scroll bar, left padding, and no animations or overscroll.
     * A tap opens ListPage for the tapped new post's owner and id.
     */
    class NewHolder extends RecyclerView.ViewHolder {
        RecyclerListView list;

        public NewHolder(View itemView) {
            super(itemView);
            list = (RecyclerListView) itemView;

            list.setVerticalScrollBarEnabled(true);
            list.setClipToPadding(false);
            list.setPadding(UI.dp(4),0,0,0);
            list.setItemAnimator(null);
            list.setLayoutAnimation(null);
            list.setOverScrollMode(RecyclerListView.OVER_SCROLL_NEVER);
            RecyclerListView.LayoutManager layoutManager = new LinearLayoutManager(list.getContext()) {
                @Override
                public boolean supportsPredictiveItemAnimations() {
                    return false;
                }
            };
            ((LinearLayoutManager) layoutManager).setOrientation(LinearLayoutManager.HORIZONTAL);
            list.setLayoutManager(layoutManager);
            list.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, UI.dp(136)));
            list.setOnItemClickListener(new RecyclerListView.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    AppCenter.getInstance().sendEvent(AppCenter.SHOW_ADS);
                    try {
                        NewAdapter newAdapter = (NewAdapter) list.getAdapter();
                        NewObject newObject = newAdapter.items.get(position);
                        AppCenter.getInstance().sendEvent(AppCenter.pageOpen, ListPage.newInstance(newObject.post.ownerId, newObject.post.id));
                    } catch (Throwable e) {
                    }
                }
            });
        }
    }

    /**
     * Track row: the left icon shows play state and the right button or ring shows download state.
     * Tap plays or toggles the track; long press asks for its menu.
     */
    class AudioHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        TextView bitrate;
        TextView size;
        ImageView icon;
        TextView title;
        TextView artist;
        TextView duration;
        ImageView download;
        DonutProgress donutProgress;

        public AudioHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            bitrate = itemView.findViewById(R.id.bitrate);
            size = itemView.findViewById(R.id.size);
            icon = itemView.findViewById(R.id.icon);
            title = itemView.findViewById(R.id.title);
            artist = itemView.findViewById(R.id.artist);
            duration = itemView.findViewById(R.id.duration);
            download = itemView.findViewById(R.id.download);
            donutProgress = itemView.findViewById(R.id.progress);
            // Tints the drawables inflated from the layout; each bind sets new drawables and tints
            // them again.
            download.getDrawable().setColorFilter(Color.parseColor("#80a5cc"), PorterDuff.Mode.MULTIPLY);
            icon.getDrawable().setColorFilter(Color.parseColor("#80a5cc"), PorterDuff.Mode.MULTIPLY);
        }

        @Override
        public void onClick(View v) {
            if (!isSwap) {
                AppCenter.getInstance().sendEvent(AppCenter.SHOW_ADS);
                int position = getAdapterPosition();
                // NO_POSITION is returned while the row is being removed or laid out.
                if (position != RecyclerView.NO_POSITION) {
                    Object object = items.get(position);
                    if (object instanceof AudioObject) {
                        final AudioObject audioObject = (AudioObject) object;
                        if (audioObject.from_VK && TextUtils.isEmpty(audioObject.url)) {
                            AppCenter.getInstance().sendEvent(AppCenter.SHOW_ALERT);
                        } else {
                            // A spinner is shown at once on tap and stays until the next bind of
                            // this row redraws the icon from VKPlayer's state.
                            final ImageView clickView = v.findViewById(R.id.icon);
                            clickView.setBackgroundColor(Color.TRANSPARENT);
                            clickView.setImageDrawable(new LoadingDrawable());
                            // Tapping the current track toggles it: playing pauses, paused
                            // resumes, and during loading only a toast is shown while the spinner
                            // stays.
                            if (VKPlayer.currentAudio != null && VKPlayer.currentAudio.itemId.equals(audioObject.itemId)) {
                                // 0: loading, 1: playing, 2: paused
                                switch (VKPlayer.statusAudio) {
                                    case 0:
                                        Toast.makeText(v.getContext(), "Идет загрузка..", Toast.LENGTH_SHORT).show();
                                        break;
                                    case 1:
                                        VKPlayer.getInstance().pause();
                                        break;
                                    case 2:
                                        VKPlayer.getInstance().play();
                                        break;
                                }
                            } else {
                                // For any other track, the previous track's row is reset first,
                                // then the player gets the full items list and the tapped row
                                // index.
                                stopPrev();
                                clickView.setImageDrawable(new LoadingDrawable());
                                VKPlayer.getInstance().setPlayList(items, position);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Long press on a playable track sends the openMenu event with that track; unplayable
            // ones get the same alert as a tap.
            if (!isSwap) {
                AppCenter.getInstance().sendEvent(AppCenter.SHOW_ADS);
                int pos = getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    Object object = items.get(pos);
                    if (object instanceof AudioObject) {
                        final AudioObject audioObject = (AudioObject) object;
                        if (audioObject.from_VK && TextUtils.isEmpty(audioObject.url)) {
                            AppCenter.getInstance().sendEvent(AppCenter.SHOW_ALERT);
                        } else {
                            AppCenter.getInstance().sendEvent(AppCenter.openMenu, audioObject);
                        }

                    }
                }
            }

            // Consumed, so lifting the finger after a long press does not also play the track.
            return !isSwap;
        }
    }


    /**
     * Ad row, full width and 100 tall, whose unit id comes from a string resource; it stays hidden
     * until onAdLoaded makes it visible.
     */
    private class AdsHolder extends RecyclerView.ViewHolder {
        NativeExpressAdView nativeExpressAdView;

        public AdsHolder(View itemView) {
            super(itemView);
            nativeExpressAdView = (NativeExpressAdView) itemView;
            nativeExpressAdView.setBackgroundColor(Color.parseColor("#BDBDBD"));
            nativeExpressAdView.setVisibility(View.GONE);
            nativeExpressAdView.setAdUnitId(Helper.getString(R.string.native_ads1));
            nativeExpressAdView.setAdSize(new AdSize(AdSize.FULL_WIDTH, 100));
            nativeExpressAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    nativeExpressAdView.setVisibility(View.VISIBLE);
                }
            });
            nativeExpressAdView.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Header row: bold 16dp single-line black text, 18dp left inset, 50dp tall, vertically
     * centred.
     */
    class TitleHolder extends RecyclerView.ViewHolder {
        TextView title;

        public TitleHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView;
            title.setTextColor(Color.BLACK);
            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            title.setTypeface(null, Typeface.BOLD);
            title.setSingleLine(true);
            title.setPadding(UI.dp(18), 0, 0, 0);
            title.setGravity(Gravity.CENTER_VERTICAL);
            title.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, UI.dp(50)));
        }
    }

    /**
     * Holds the DividerView built in onCreateViewHolder and carries no state.
     */
    class ShadowHolder extends RecyclerView.ViewHolder {

        public ShadowHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Post header: owner avatar, name and a subtitle line, with the attachments laid out in body.
     */
    class PostHolder extends RecyclerView.ViewHolder {

        TextView author_name, post_date;
        AvatarView author_photo;
        LinearLayout body;
        View owner_block;

        public PostHolder(View itemView) {
            super(itemView);
            author_name = itemView.findViewById(R.id.author_name);
            post_date = itemView.findViewById(R.id.post_date);
            author_photo = itemView.findViewById(R.id.author_photo);
            body = itemView.findViewById(R.id.body);
            owner_block = itemView.findViewById(R.id.owner_block);
        }

        public void setPost(PostObject post) {
            // The owner is looked up through VKAPI by post.ownerId, and the row is tagged with its
            // id; the header tap opens OwnerPage for that owner.
            final OwnerObject owner = VKAPI.getInstance().getOwner(post.ownerId);
            itemView.setTag(Integer.valueOf(owner.id));

            owner_block.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppCenter.getInstance().sendEvent(AppCenter.SHOW_ADS);
                    AppCenter.getInstance().sendEvent(AppCenter.pageOpen, OwnerPage.newInstance(owner));
                }
            });

            author_photo.set(owner);

            author_name.setText(owner.name);

            StringBuilder stringBuilder = new StringBuilder();

            // Broadcast posts get one of two fixed words, chosen by whether ownerId is positive,
            // and no date. Other posts with audioSize not 0 get a verb chosen by owner.sex (1
            // picks the first string), then the count with one of three noun forms picked by
            // declOfNum, then the feed date. Posts without audio get only the date.
            if (post.this_broadcast) {
                if (post.ownerId > 0) {
                    stringBuilder.append("Сейчас слушает");
                } else {
                    stringBuilder.append("Транслирует");
                }
            } else {
                if (post.audioSize != 0) {
                    if (owner.sex == 1) {
                        stringBuilder.append("добавила");
                    } else {
                        stringBuilder.append("добавил");
                    }
                    stringBuilder.append(" ");
                    stringBuilder.append(Helper.declOfNum(post.audioSize, new String[]{"аудиозапись", "аудиозаписи", "аудиозаписей"}));
                    stringBuilder.append(" ");
                }
            }

            if (!post.this_broadcast) {
                stringBuilder.append(Helper.dateForFeed(post.date));
            }

            post_date.setText(String.valueOf(stringBuilder));

            // Holders are recycled, so old attachment views are removed first. Attachments adds
            // views back through the callback only when media is non-empty, so post.text is shown
            // only together with media.
            body.removeAllViews();
            if (post.attachments != null && post.attachments.media != null && post.attachments.media.size() != 0) {
                Attachments.newInstance(post.text, post.attachments.media, new Attachments.OnAddView() {
                    @Override
                    public void addView(View view) {
                        body.addView(view);
                    }
                }, body.getContext());
            }

        }
    }

    /**
     * Like and share listeners are attached once in the constructor and look up the item by
     * adapter position at click time, so a recycled holder always acts on the row it currently
     * shows.
     */
    class CountHolder extends RecyclerView.ViewHolder {


        ImageView like_icon;
        TextView like_count;
        TextView repost_count;

        ImageView repost;

        public CountHolder(View itemView) {
            super(itemView);
            like_icon = itemView.findViewById(R.id.like_icon);
            like_count = itemView.findViewById(R.id.like_count);
            like_count.setTextColor(ContextCompat.getColor(Application.context, R.color.colorPrimary));
            repost_count = itemView.findViewById(R.id.repost_count);
            repost_count.setTextColor(ContextCompat.getColor(Application.context, R.color.colorPrimary));

            repost = itemView.findViewById(R.id.repost);

            try {
                like_icon.setOnClickListener(likeClick);
                repost.setOnClickListener(shareClick);
                repost_count.setOnClickListener(shareClick);
                repost.getDrawable().setColorFilter(ContextCompat.getColor(like_count.getContext(), R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
            } catch (Throwable e) {
            }
        }

        public void setCounts(PostCountItem item) {


            // A zero count shows blank; the user's own like or repost shows its count in bold
            // through the HTML b tag.
            if (item.likeCount == 0) {
                like_count.setText("");
            } else {
                if (item.isLike) {
                    like_count.setText(Html.fromHtml("<b>" + String.valueOf(item.likeCount) + "</b>"));
                } else {
                    like_count.setText(String.valueOf(item.likeCount));
                }
            }

            if (item.repostCount == 0) {
                repost_count.setText("");
            } else {
                if (item.isRepost) {
                    repost_count.setText(Html.fromHtml("<b>" + String.valueOf(item.repostCount) + "</b>"));
                } else {
                    repost_count.setText(String.valueOf(item.repostCount));
                }
            }

            try {
                // Outline icon when not liked, filled when liked; the tint is applied again
                // because a new drawable was just set.
                like_icon.setImageResource(!item.isLike ? R.drawable.ic_like_outline : R.drawable.ic_like);
                like_icon.getDrawable().setColorFilter(ContextCompat.getColor(like_count.getContext(), R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
            } catch (Throwable e) {
            }

        }


        /**
         * Works only when logged in. It sends SHARE_ITEM with the key "wall" plus the item id.
         */
        private View.OnClickListener shareClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (VKAPI.getInstance().isLogin()) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        final PostCountItem item = (PostCountItem) items.get(position);
                        AppCenter.getInstance().sendEvent(AppCenter.SHARE_ITEM, "wall" + item.getItemId(), new BaseActivity.OnShareCallBack() {
                            @Override
                            public void onShare(String postId, int userId) {
                                // The returned id is stripped of "wall" and "post" before
                                // comparing: "wall12_34" becomes "12_34" and matches an item whose
                                // id is "12_34". Only a match raises the count, and isRepost turns
                                // true only when the sharer is VKAPI.userId; the row is redrawn
                                // either way and the count is saved on a new thread.
                                String _postId = postId.replace("wall", "");
                                _postId = _postId.replace("post", "");
                                if (_postId.equals(item.getItemId())) {
                                    item.repostCount++;
                                    item.isRepost = userId == VKAPI.userId;
                                }
                                notifyItemChanged(position);
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        VKStorage.getInstance().updatePostCount(item);
                                    }
                                }).start();
                            }
                        });
                    }
                }
            }
        };

        /**
         * Flips the like flag and moves the count by one up or down, redraws the row and sends
         * the like to the server; only when logged in.
         */
        private View.OnClickListener likeClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (VKAPI.getInstance().isLogin()) {
                    try {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            PostCountItem item = (PostCountItem) items.get(position);
                            // The flag and count change locally before the server call: liked
                            // false with 7 becomes true with 8, and a second tap returns to false
                            // with 7. Any exception is swallowed, so a failed tap changes nothing
                            // further.
                            item.isLike = !item.isLike;
                            if (item.isLike) {
                                item.likeCount++;
                            } else {
                                item.likeCount--;
                            }
                            notifyItemChanged(position);
                            VKAPI.getInstance().setLike(item);
                        }
                    } catch (Throwable e) {
                    }
                }
            }
        };
    }

}
