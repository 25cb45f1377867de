/*
 * Shows each Starline slot's time on a tile, run through GameListAdapter.formatTime12h. A tap
 * opens GameHistory2 with the slot's id, its raw time, and the market key and title. The items
 * need time, market and title filled, which the four-argument GameItem constructor does. The
 * context must be an Activity for the cast in the constructor.
 */
package app.game.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tellavik.R;
import com.tellavik.a4step.activity.GameHistory2;

import java.util.List;

/**
 * The Starline slots of a market as time tiles (BidHistory2); a tap opens the bid history of that
 * slot.
 */
public class GameHistoryAdapter2 extends RecyclerView.Adapter<GameHistoryAdapter2.TileViewHolder> {

	private Context context;
	private Activity activity;

	private List<GameItem> items;

	public GameHistoryAdapter2(Context context, RecyclerView recyclerView, List<GameItem> items) {
		this.context = context;
		this.items = items;
		activity = (Activity) context;
	}

	@Override
	public int getItemCount() {
		return (items == null) ? 0 : items.size();
	}

	@Override
	public void onBindViewHolder(TileViewHolder holder, int position) {
		final GameItem item = items.get(position);
		// Each tile shows only the formatted time, since the slots of one market differ by time.
		holder.titleText.setText(GameListAdapter.formatTime12h(item.getTime()));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, GameHistory2.class);
				intent.putExtra("gameId", item.getId());
				// "gameTitle" carries the unformatted time from the item, not the formatted text
				// shown on the tile.
				intent.putExtra("gameTitle", item.getTime());
				intent.putExtra("gameMarketKey", item.getMarket());
				// The market key and title both come from the item's market and title fields,
				// which the four-argument constructor sets.
				intent.putExtra("gameMarketTitle", item.getTitle());
				context.startActivity(intent);
				// The slide animation follows startActivity so that it replaces the default
				// transition.
				activity.overridePendingTransition(R.anim.slide_in_right_1, R.anim.slide_out_left_1);
			}
		});
	}

	@Override
	public TileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.view_history_tile, parent, false);
		return new TileViewHolder(view);
	}

	public class TileViewHolder extends RecyclerView.ViewHolder {
		TextView titleText;

		TileViewHolder(View view) {
			super(view);
			titleText = view.findViewById(R.id.tv_title);
		}
	}
}
