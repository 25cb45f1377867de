/*
 * Shows each BidItem's value as a chip with a remove icon. A tap on the icon passes the chip's
 * current position to a BidRemoveListener. The list is the caller's own, so its additions and
 * removals show only after the caller notifies this adapter.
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
 * The digits or panas a bid covers, as chips showing each item's value; the remove icon hands the
 * chip's position to the listener, which removes it from the shared list.
 */
public class PointsAdapter extends RecyclerView.Adapter<PointsAdapter.ChipViewHolder> {

    /**
     * It may be null, and then no chips are shown.
     */
    private List<BidItem> items;
    private BidRemoveListener listener;

    public PointsAdapter(Context context, List<BidItem> items, BidRemoveListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(final ChipViewHolder holder, int position) {
        // Only the value is bound. The item's digits and type are not shown on the chip, and for
        // items from the two-argument constructor the digits are null.
        holder.value.setText(items.get(position).getValue());
        holder.remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time rather than kept from the bind, since removing
                // an earlier chip moves this one without a rebind. NO_POSITION is ignored so that
                // no stale index is sent.
                int current = holder.getAdapterPosition();
                if (current != RecyclerView.NO_POSITION) {
                    listener.removeBid(current);
                }
            }
        });
    }

    @Override
    public ChipViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the chip to the parent itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_starline_points_chip, parent, false);
        return new ChipViewHolder(view);
    }

    public class ChipViewHolder extends RecyclerView.ViewHolder {
        TextView value;
        ImageView remove;

        ChipViewHolder(View view) {
            super(view);
            value = view.findViewById(R.id.tv_value);
            remove = view.findViewById(R.id.iv_remove);
        }
    }
}
