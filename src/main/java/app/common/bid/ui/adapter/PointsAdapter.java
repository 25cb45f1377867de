/*
 * Shows each BidItem's digits as a chip with a remove button, and reports the tapped chip's
 * position to a BidRemoveListener through onBidRemoved. It inflates rows with the context given to
 * its constructor and reads the caller's list directly, so the caller's changes appear once the
 * caller notifies.
 */
package app.common.bid.ui.adapter;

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
 * The chosen digits or pannas of the odd-even and SP-DP-TP screen as chips, each with a remove
 * button. The list is shared with the screen, which removes the item and notifies.
 */
public class PointsAdapter extends RecyclerView.Adapter<PointsAdapter.PointsViewHolder> {

    private Context context;
    /**
     * It must not be null, because getItemCount calls size() without a check.
     */
    private List<BidItem> items;
    private BidRemoveListener listener;

    public PointsAdapter(Context context, List<BidItem> items, BidRemoveListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final PointsViewHolder holder, int position) {
        // Only the digits are bound. The panna and type of the item are not shown on the chip.
        holder.digits.setText(items.get(position).getDigits());
        holder.remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is taken when the button is tapped, because earlier removals shift
                // chips without rebinding them. NO_POSITION is skipped so that no outdated index
                // is reported.
                int index = holder.getAdapterPosition();
                if (index != RecyclerView.NO_POSITION) {
                    listener.onBidRemoved(index);
                }
            }
        });
    }

    @Override
    public PointsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The stored context does the inflating rather than the parent's. attachToRoot is false
        // since RecyclerView attaches the chip.
        View view = LayoutInflater.from(context).inflate(R.layout.row_standard_bid_chip, parent, false);
        return new PointsViewHolder(view);
    }

    /**
     * As a static nested class, the holder keeps no reference to the adapter and needs only its
     * own views.
     */
    public static class PointsViewHolder extends RecyclerView.ViewHolder {
        TextView digits;
        ImageView remove;

        PointsViewHolder(View view) {
            super(view);
            digits = view.findViewById(R.id.tv_chip_digits);
            remove = view.findViewById(R.id.iv_chip_remove);
        }
    }
}
