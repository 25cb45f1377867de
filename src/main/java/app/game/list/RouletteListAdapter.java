/*
 * Lists Roulette rounds with their formatted from–to time and a Running or Closed label, and opens
 * RouletteBid for a tapped round only if isOpen still holds at that moment. isOpen combines the
 * round's close flag with GameListAdapter.isAfter, applied to the current time and to today's date
 * joined with the round's close time. The context must be an Activity, because the constructor
 * casts it.
 */
package app.game.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.tellavik.R;
import com.tellavik.a4step.bid.activity.RouletteBid;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Lists the Roulette rounds with their from-to time and status; a tap on a round still open opens
 * RouletteBid for it.
 */
public class RouletteListAdapter extends RecyclerView.Adapter<RouletteListAdapter.RoundViewHolder> {

	private Context context;
	private Activity activity;

	private List<GameItem> items;

	public RouletteListAdapter(Context context, RecyclerView recyclerView, List<GameItem> items) {
		this.context = context;
		this.items = items;
		activity = (Activity) context;
	}

	// A round is open while it is not closed and today's to-time is still ahead of now.
	private boolean isOpen(GameItem item) {
		// A close value of "1", in any case, means closed without any time check. getClose is
		// filled only by the five-argument Roulette constructor, so items must come from it.
		if (item.getClose().equalsIgnoreCase("1")) {
			return false;
		}
		// The current time is formatted in the device's default time zone.
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		// substring(0, 10) keeps the "yyyy-MM-dd" part of now. A close time such as "18:30:00"
		// therefore becomes today's date followed by " 18:30:00", so the close time is always
		// taken on today's date.
		return GameListAdapter.isAfter(now, now.substring(0, 10) + " " + item.getCloseTime());
	}

	@Override
	public int getItemCount() {
		return (items == null) ? 0 : items.size();
	}

	@Override
	public void onBindViewHolder(RoundViewHolder holder, int position) {
		final GameItem item = items.get(position);
		// The same formatted span is used for the row and sent as "gameName", so the bid screen
		// shows the round's name as listed.
		final String name = GameListAdapter.formatTime12h(item.getOpenTime()) + " - " + GameListAdapter.formatTime12h(item.getCloseTime());
		holder.timeText.setText(name);
		if (isOpen(item)) {
			holder.statusText.setText("Running");
			// Running rounds are shown in black and closed ones in red, and both branches set the
			// color so that a recycled row never keeps the other color.
			holder.statusText.setTextColor(context.getResources().getColor(R.color.Black));
		} else {
			holder.statusText.setText("Closed");
			holder.statusText.setTextColor(context.getResources().getColor(R.color.Red));
		}

		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Checked again at tap time, since the status text may be stale.
				if (isOpen(item)) {
					Intent intent = new Intent(context, RouletteBid.class);
					intent.putExtra("gameId", item.getId());
					intent.putExtra("gameName", name);
					intent.putExtra("gameOpen", item.getOpenTime());
					intent.putExtra("gameClose", item.getCloseTime());
					// The bid screen counts down to the round's end.
					intent.putExtra("gameTime", item.getCloseTime());
					context.startActivity(intent);
					activity.overridePendingTransition(R.anim.slide_in_right_1, R.anim.slide_out_left_1);
				} else {
					// A round that closed since binding only shows a short toast and starts no
					// activity.
					Toast.makeText(context, "Closed", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	public RoundViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.row_roulette_round, parent, false);
		return new RoundViewHolder(view);
	}

	public class RoundViewHolder extends RecyclerView.ViewHolder {
		TextView timeText, statusText;

		RoundViewHolder(View view) {
			super(view);
			timeText = view.findViewById(R.id.tv_time);
			statusText = view.findViewById(R.id.tv_status);
		}
	}
}
