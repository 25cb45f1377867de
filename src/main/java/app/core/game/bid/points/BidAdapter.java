package app.core.game.bid.points;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tellavik.R;

import java.util.List;

/**
 * The bids added on the market bid screen: digit, points and session per row, with a remove
 * button. The list is shared with the screen, which removes the item itself and then calls
 * removeItem and refresh.
 */
public class BidAdapter extends RecyclerView.Adapter<BidAdapter.BidViewHolder> {

    private Context context;
    private List<BidItem> items;
    private BidRemoveListener listener;

    public BidAdapter(Context context, List<BidItem> items, BidRemoveListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final BidViewHolder holder, int position) {
        BidItem item = items.get(position);
        holder.digit.setText(item.getDigit());
        holder.points.setText(item.getPoints());
        holder.session.setText(item.getSession());
        holder.remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = holder.getAdapterPosition();
                if (index != RecyclerView.NO_POSITION) {
                    listener.removeBid(index);
                }
            }
        });
    }

    @Override
    public BidViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_game_bid_points, parent, false);
        return new BidViewHolder(view);
    }

    /**
     * The shared list has already lost the item at this index.
     */
    public void removeItem(int index) {
        notifyItemRemoved(index);
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public static class BidViewHolder extends RecyclerView.ViewHolder {
        TextView digit, points, session;
        ImageView remove;

        BidViewHolder(View view) {
            super(view);
            digit = view.findViewById(R.id.tv_bid_digit);
            points = view.findViewById(R.id.tv_bid_points);
            session = view.findViewById(R.id.tv_bid_session);
            remove = view.findViewById(R.id.iv_bid_remove);
        }
    }
}
