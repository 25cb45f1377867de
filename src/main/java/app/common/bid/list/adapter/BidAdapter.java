/*
 * Shows the added bids as rows, each filled from one BidItem's digits, value and type, and reports
 * taps on a row's remove icon to a BidRemoveListener. The adapter holds the caller's list and
 * never edits it itself, so the caller changes that list and then notifies the adapter.
 */
package app.common.bid.list.adapter;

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
 * The added bids, one row each with digits, points and session; the remove icon hands the row's
 * position to the listener, which removes it from the shared list.
 */
public class BidAdapter extends RecyclerView.Adapter<BidAdapter.BidViewHolder> {

    /**
     * Holds the caller's list itself, not a copy. It may be null, which getItemCount treats as an
     * empty list.
     */
    private List<BidItem> items;
    private BidRemoveListener listener;

    public BidAdapter(Context context, List<BidItem> items, BidRemoveListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(final BidViewHolder holder, int position) {
        BidItem item = items.get(position);
        holder.digits.setText(item.getDigits());
        // The item's value field fills the points column.
        holder.points.setText(item.getValue());
        holder.type.setText(item.getType());
        holder.remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the icon is tapped, not taken from the bind, because
                // removing an earlier row shifts this one without rebinding it. NO_POSITION, which
                // a holder reports while it is being removed or before layout catches up, is
                // skipped, so no stale index reaches the listener.
                int current = holder.getAdapterPosition();
                if (current != RecyclerView.NO_POSITION) {
                    listener.removeBid(current);
                }
            }
        });
    }

    @Override
    public BidViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing attachToRoot false lets RecyclerView attach the row itself. The parent is passed
        // only so the row's layout params are built for it.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_starline_bid_row, parent, false);
        return new BidViewHolder(view);
    }

    public class BidViewHolder extends RecyclerView.ViewHolder {
        TextView digits, points, type;
        ImageView remove;

        BidViewHolder(View view) {
            super(view);
            digits = view.findViewById(R.id.tv_digits);
            points = view.findViewById(R.id.tv_points);
            type = view.findViewById(R.id.tv_type);
            remove = view.findViewById(R.id.iv_remove);
        }
    }
}
