/*
 * Shows a mixed list of RateItem rows: items with a title become header rows, and the others
 * become rate rows. getItemViewType picks the type, onCreateViewHolder inflates the matching
 * layout and onBindViewHolder writes the text. A scroll listener added in the constructor calls a
 * RateLoadMoreListener when the last row comes into view. The loading flag stops repeat calls.
 */
package app.rate.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tellavik.R;

import java.util.List;

public class RateListAdapter extends RecyclerView.Adapter {

    private List<RateItem> items;
    private int loadThreshold = 1;
    private int totalItemCount, lastVisibleItem;
    private boolean loading;
    private RateLoadMoreListener listener;

    public RateListAdapter( final Context context, final RecyclerView recyclerView, final List<RateItem> items) {

        this.items = items;
        // The RecyclerView must already have a LinearLayoutManager, or a subclass of it, set
        // before this adapter is built. Otherwise the cast fails, or onScrolled throws on a null
        // manager.
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // With loadThreshold 1 the check passes once the last row is visible. For 20 rows,
                // last visible position 19 gives 20 <= 20, while 18 gives 20 <= 19 and does
                // nothing.
                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

                // notify the listener once when the list is scrolled near its end
                if (!loading && totalItemCount <= (lastVisibleItem + loadThreshold)) {
                    if (RateListAdapter.this.listener != null) {
                        RateListAdapter.this.listener.onLoadMore();
                    }
                    // Set even when no listener is attached, so the trigger is used up either way.
                    loading = true;
                }

            }
        });


    }
    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
            // A null title means a rate row (type 2); any title, even an empty one, makes a header
            // (type 1).
            if (items.get(position).getTitle() == null){

                return 2;
            }else
                return 1;

    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof RateViewHolder) {
           // For amount "95" and game name "Single Digit" the row reads "₹95 ON ₹1 : Single
           // Digit".
           RateItem rateItem = items.get(position);
           ((RateViewHolder) holder).text.setText("₹"+ rateItem.getAmount()+ " ON ₹1 : "+rateItem.getGameName());
        }
        else if (holder instanceof TitleViewHolder) {
            RateItem rateItem = items.get(position);
            ((TitleViewHolder) holder).title.setText(rateItem.getTitle());
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_rate_list, parent, false);

            return new RateViewHolder(view);
        }else if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_title_list, parent, false);

            return new TitleViewHolder(view);
        }
        // Not reached, since getItemViewType returns only 1 or 2.
        return null;
    }
    public class RateViewHolder extends RecyclerView.ViewHolder {

        TextView text;
        RateViewHolder(final View view) {
            super(view);
            text = (TextView) view.findViewById(R.id.tv_name);
        }
    }

    private class TitleViewHolder extends RecyclerView.ViewHolder {
            public TextView title;


            public TitleViewHolder(final View view) {
                super(view);
                title = (TextView) view.findViewById(R.id.tv_title);

        }
    }

    public interface RateLoadMoreListener {
        void onLoadMore();

    }

}
