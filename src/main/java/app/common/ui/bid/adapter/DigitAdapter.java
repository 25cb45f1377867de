/*
 * Shows each BidItem's digit as a tile, and on a tap gives the listener that digit string rather
 * than its position. The click uses the item captured when the tile was bound, so the digit
 * reported is the one the tile displays.
 */
package app.common.ui.bid.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tellavik.R;

import java.util.List;

/**
 * The 0-9 tiles of the Roulette bid screen; a tap hands the tile's digit to the listener.
 */
public class DigitAdapter extends RecyclerView.Adapter<DigitAdapter.DigitViewHolder> {

    private Context context;
    /**
     * It must not be null, since getItemCount calls size() unchecked.
     */
    private List<BidItem> items;
    private ItemClickListener listener;

    public DigitAdapter(Context context, List<BidItem> items, ItemClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(DigitViewHolder holder, int position) {
        final BidItem item = items.get(position);
        holder.digit.setText(item.getDigit());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener receives the digit itself, so it needs no access to this list to
                // tell which tile was tapped.
                listener.onItemClick(item.getDigit());
            }
        });
    }

    @Override
    public DigitViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows are inflated with the stored context, and attachToRoot is false so that
        // RecyclerView attaches each tile itself.
        View view = LayoutInflater.from(context).inflate(R.layout.row_roulette_digit, parent, false);
        return new DigitViewHolder(view);
    }

    public class DigitViewHolder extends RecyclerView.ViewHolder {
        TextView digit;

        DigitViewHolder(View view) {
            super(view);
            digit = view.findViewById(R.id.tv_digit);
        }
    }
}
