/*
 * Shows a list of GameItem rows in the history_game_1 layout, one holder per row.
 * onCreateViewHolder inflates a row and looks up its views once, and onBindViewHolder fills them
 * from the item at that position. The list is kept by reference, so after the caller changes it,
 * the adapter must be notified.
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

/**
 * Each row shows one GameItem. The title carries the sub-game, plus the session when there is
 * one.
 */
public class HistoryGameOneAdapter extends RecyclerView.Adapter<HistoryGameOneAdapter.HistoryGameOneViewHolder> {

    private Context context;
    private List<GameItem> items;


    public HistoryGameOneAdapter(final Context context, final List<GameItem> items) {

            this.context = context;
            // The cast requires the context to be an Activity; any other Context throws
            // ClassCastException here.
            Activity activity = (Activity) context;
            this.items = items;


    }
    @Override
    public int getItemCount() {
        return items.size();
    }

    @SuppressLint("CheckResult")
    @Override
    public void onBindViewHolder(final HistoryGameOneViewHolder holder, final int position) {

        GameItem item = items.get(position);

        // getSession must not be null, or isEmpty throws. A Jodi Digits bid has no session, so its
        // title reads "Name (Jodi Digits)". A Single Digits open bid reads "Name (Single Digits-Open)".
        if (item.getSession().isEmpty()){

            holder.gameName.setText(item.getGame() + " (" + item.subGame + ")");
        }else if (!item.getSession().isEmpty()) {

            holder.gameName.setText(item.getGame() + " (" + item.subGame+"-" + item.getSession() + ")");
        }

        // Points, digits and amount are shown as given, with no formatting.
        holder.points.setText(item.getPoints());
        holder.digits.setText(item.getDigits());
        holder.amount.setText(item.getAmount());
        // Only a winFlag of "1", matched ignoring case, shows the win line with winAmount;
        // anything else hides it. Both branches set visibility, so a recycled row never keeps the
        // previous item's win line. A null winFlag throws.
        if (item.getWinFlag().equalsIgnoreCase("1")){

            holder.winLayout.setVisibility(View.VISIBLE);
            holder.winText.setText(item.getWinAmount());
        }else
            holder.winLayout.setVisibility(View.GONE);

    }

    @Override
    public HistoryGameOneViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.history_game_1, parent, false);

        return new HistoryGameOneViewHolder(view);
    }

    public class HistoryGameOneViewHolder extends RecyclerView.ViewHolder {
        public TextView gameName, points,digits, amount,winText;
        public LinearLayout winLayout;

        @SuppressLint("ClickableViewAccessibility")
        public HistoryGameOneViewHolder(final View view) {
            super(view);
            // Looked up once per holder so binding does not search the view tree again.
            gameName = (TextView) view.findViewById(R.id.tv_game);
            points = (TextView) view.findViewById(R.id.tv_points);
            digits = (TextView) view.findViewById(R.id.tv_digits);
            amount = (TextView) view.findViewById(R.id.tv_amount);
            winLayout = (LinearLayout) view.findViewById(R.id.ll_win);
            winText = (TextView) view.findViewById(R.id.tv_win);

        }
    }
}
