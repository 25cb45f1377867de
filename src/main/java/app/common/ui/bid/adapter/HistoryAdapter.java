/*
 * Shows one row per BidItem, with its digit and points side by side and no click handling. It
 * reads the caller's list on each bind, so updated points appear after the caller notifies the
 * adapter.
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
 * The points already bid on each digit of the round: one cell per digit with its points.
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {

    private Context context;
    /**
     * It must not be null: getItemCount calls size() directly.
     */
    private List<BidItem> items;

    public HistoryAdapter(Context context, List<BidItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder holder, int position) {
        BidItem item = items.get(position);
        holder.digit.setText(item.getDigit());
        // The points are set only by the three-argument constructor. Items made from a digit alone
        // have null points.
        holder.points.setText(item.getPoints());
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The stored context inflates the row, and attachToRoot is false because RecyclerView adds
        // it.
        View view = LayoutInflater.from(context).inflate(R.layout.row_roulette_history, parent, false);
        return new HistoryViewHolder(view);
    }

    public class HistoryViewHolder extends RecyclerView.ViewHolder {
        TextView digit, points;

        HistoryViewHolder(View view) {
            super(view);
            digit = view.findViewById(R.id.tv_digit);
            points = view.findViewById(R.id.tv_points);
        }
    }
}
