/*
 * Backs the game-type grid. Each GameTypeItem becomes an image tile, and tapping it starts a bid
 * screen chosen by the item's type id, with the game and type values forwarded as Intent extras.
 * getItemViewType picks a layout for each position, onCreateViewHolder inflates it, and
 * onBindViewHolder sets the icon and the click handler; a null entry would render as a progress
 * row. A scroll listener registered in the constructor calls an optional OnLoadMoreListener when
 * the last visible position reaches the end of the list.
 */
package com.tellavik.a2step.type;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tellavik.R;
import com.tellavik.a4step.bid.activity.GameBid;
import com.tellavik.a4step.bid.activity.SangamBid;
import com.tellavik.a4step.bid.activity.StandardBid;
import com.tellavik.a4step.bid.activity.StarlineBid;

import java.util.List;

public class GameTypeAdapter extends RecyclerView.Adapter {

    /**
     * The context passed in must be an Activity. It is cast here and later used for the slide
     * transition after a bid screen starts.
     */
    private Activity activity;
    private List<GameTypeItem> items;
    private Context context;

    private int visibleThreshold = 1;
    private int lastVisibleItem, totalItemCount;
    /**
     * The first time the end is reached this flag becomes true, and nothing in this class sets it
     * back, so onLoadMore fires at most once per adapter.
     */
    private boolean loading;
    private OnLoadMoreListener loadMoreListener;

    public GameTypeAdapter(Context context, RecyclerView recyclerView, List<GameTypeItem> gameTypes) {
        this.context = context;
        items = gameTypes;
        activity = (Activity) context;

        // The screens here use GridLayoutManager, which extends LinearLayoutManager, so this cast
        // succeeds for them.
        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = layoutManager.getItemCount();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // With ten items and a threshold of 1, the listener fires once the last visible
                // position reaches 9 (10 <= 9 + 1). At position 7 it does not fire, because 10 <=
                // 8 is false.
                if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    if (loadMoreListener != null) {
                        loadMoreListener.onLoadMore();
                    }
                    loading = true;
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty; the other methods index items directly and expect it to be
        // non-null.
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The last item, when non-null, gets type 3 (view_type_list_2), other non-null items get
        // type 2 (view_type_list_1), and any null entry gets type 1 (progress row). With
        // GameType1's ten tiles, positions 0 to 8 are type 2 and position 9 is type 3.
        return (position == items.size() - 1) ? (items.get(position) != null ? 3 : 1) : (items.get(position) != null ? 2 : 1);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof GameTypeViewHolder) {
            final GameTypeItem item = items.get(position);
            GameTypeViewHolder grvh = (GameTypeViewHolder) holder;
            grvh.image.setImageResource(item.getImageRes());
            grvh.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent;
                    // Type ids are compared as strings. Ids 17 and 18 go to SangamBid, 2 and 11 to
                    // StandardBid, 3, 4, 5, 8, 9 and 10 to GameBid, and 19 to 24 to StarlineBid.
                    if (item.getTypeId().equalsIgnoreCase("17") || item.getTypeId().equalsIgnoreCase("18")) {
                        intent = new Intent(context, SangamBid.class);
                        intent.putExtra("gameId", item.getGameId());
                        intent.putExtra("gameTitle", item.getGameTitle());
                    } else if (item.getTypeId().equalsIgnoreCase("2") || item.getTypeId().equalsIgnoreCase("11")) {
                        Log.e("DtatatattaaType787", "::" + item.getTypeId());
                        intent = new Intent(context, StandardBid.class);
                        intent.putExtra("gameId", item.getGameId());
                        intent.putExtra("gameTitle", item.getGameTitle());
                    } else if (item.getTypeId().equalsIgnoreCase("3") || item.getTypeId().equalsIgnoreCase("4")
                            || item.getTypeId().equalsIgnoreCase("5") || item.getTypeId().equalsIgnoreCase("8")
                            || item.getTypeId().equalsIgnoreCase("9") || item.getTypeId().equalsIgnoreCase("10")) {
                        Log.e("DtatatattaaType786", "::" + item.getTypeId());
                        intent = new Intent(context, GameBid.class);
                        intent.putExtra("gameId", item.getGameId());
                        intent.putExtra("gameTitle", item.getGameTitle());
                    } else if (item.getTypeId().equalsIgnoreCase("19") || item.getTypeId().equalsIgnoreCase("20")
                            || item.getTypeId().equalsIgnoreCase("21") || item.getTypeId().equalsIgnoreCase("22")
                            || item.getTypeId().equalsIgnoreCase("23") || item.getTypeId().equalsIgnoreCase("24")) {
                        intent = new Intent(context, StarlineBid.class);
                        intent.putExtra("gameId", item.getGameId());
                        intent.putExtra("gameTitle", item.getGameTitle());
                        // Only the StarlineBid branch adds the market, and it sends the open time
                        // a second time under the gameTime key.
                        intent.putExtra("gameMarket", item.getGameMarket());
                        intent.putExtra("gameTime", item.getGameOpen());
                    } else {
                        // For an unknown type id the tap has no effect, and the shared extras
                        // below are skipped.
                        return;
                    }
                    // These extras are added for every matched branch.
                    intent.putExtra("gameOpen", item.getGameOpen());
                    intent.putExtra("gameClose", item.getGameClose());
                    intent.putExtra("typeId", item.getTypeId());
                    intent.putExtra("typeTitle", item.getTypeTitle());
                    context.startActivity(intent);
                    // The right-to-left slide mirrors the left-to-right slide the game-type
                    // screens use when going back.
                    activity.overridePendingTransition(R.anim.slide_in_right_1, R.anim.slide_out_left_1);
                }
            });
        } else if (holder instanceof ProgressViewHolder) {
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup vg, int viewType) {
        // getItemViewType produces only types 1, 2 and 3; any other value would leave this null.
        RecyclerView.ViewHolder rvh = null;
        if (viewType == 2) {
            View v = LayoutInflater.from(vg.getContext()).inflate(R.layout.view_type_list_1, vg, false);
            rvh = new GameTypeViewHolder(v);
        } else if (viewType == 3) {
            View v = LayoutInflater.from(vg.getContext()).inflate(R.layout.view_type_list_2, vg, false);
            rvh = new GameTypeViewHolder(v);
        } else if (viewType == 1) {
            View v = LayoutInflater.from(vg.getContext()).inflate(R.layout.view_progress_menu, vg, false);
            rvh = new ProgressViewHolder(v);
        }
        return rvh;
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    /**
     * Only the image is clickable, because onBindViewHolder sets the listener on iv_type and not
     * on the whole item view.
     */
    public class GameTypeViewHolder extends RecyclerView.ViewHolder {
        ImageView image;

        GameTypeViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.iv_type);
        }
    }

    private class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        }
    }
}
