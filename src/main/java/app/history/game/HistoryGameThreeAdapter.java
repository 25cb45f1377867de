/*
 * Shows GameItem rows in the history_game_3 layout, titled by the game name alone.
 * onCreateViewHolder creates each row and finds its views once. onBindViewHolder fills it from the
 * item at that position, and the item list is kept by reference.
 */
package app.history.game;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tellavik.R;

import java.util.List;

public class HistoryGameThreeAdapter extends RecyclerView.Adapter<HistoryGameThreeAdapter.HistoryGameThreeViewHolder> {

    private Context context;
    private List<GameItem> items;


    public HistoryGameThreeAdapter(final Context context, final List<GameItem> items) {

            this.context = context;
            // The context must be an Activity; otherwise this cast throws ClassCastException.
            Activity activity = (Activity) context;
            this.items = items;


    }
    @Override
    public int getItemCount() {
        return items.size();
    }

    @SuppressLint("CheckResult")
    @Override
    public void onBindViewHolder(final HistoryGameThreeViewHolder holder, final int position) {

        GameItem item = items.get(position);

        // Only the game name goes in the title. The sub-game and session are not used for it.
        holder.gameName.setText(item.game);


        // Points, digits and amount go in as raw strings, unformatted.
        holder.points.setText(item.getPoints());
        holder.digits.setText(item.getDigits());
        holder.amount.setText(item.getAmount());
        // A winFlag of "1", matched ignoring case, reveals the win line with winAmount; any other
        // value hides it. Setting visibility both ways keeps recycled rows from showing a stale
        // win. winFlag must not be null.
        if (item.getWinFlag().equalsIgnoreCase("1")){

            holder.winLayout.setVisibility(View.VISIBLE);
            holder.winText.setText(item.getWinAmount());
        }else
            holder.winLayout.setVisibility(View.GONE);

    }

    @Override
    public HistoryGameThreeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because the RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.history_game_3, parent, false);

        return new HistoryGameThreeViewHolder(view);
    }

    public class HistoryGameThreeViewHolder extends RecyclerView.ViewHolder {
        public TextView gameName, points,digits, amount,winText;
        public LinearLayout winLayout;

        @SuppressLint("ClickableViewAccessibility")
        public HistoryGameThreeViewHolder(final View view) {
            super(view);
            gameName = (TextView) view.findViewById(R.id.tv_game);
            points = (TextView) view.findViewById(R.id.tv_points);
            digits = (TextView) view.findViewById(R.id.tv_digits);
            amount = (TextView) view.findViewById(R.id.tv_amount);
            winLayout = (LinearLayout) view.findViewById(R.id.ll_win);
            winText = (TextView) view.findViewById(R.id.tv_win);

        }
    }
}
