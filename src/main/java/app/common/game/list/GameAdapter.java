/*
 * Lists Roulette rounds as tiles titled with their open and close times, and opens GameHistory3
 * for a tapped round with the round's id and that title as extras. The context must be an
 * Activity: the constructor casts it so that the click can set the slide transition.
 */
package app.common.game.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.game.list.GameItem;
import app.game.list.GameListAdapter;

import com.tellavik.R;
import com.tellavik.a4step.activity.GameHistory3;

import java.util.List;

/**
 * The Roulette rounds as tiles showing their from-to time; a tap opens GameHistory3, the user's bids on
 * that round.
 */
public class GameAdapter extends RecyclerView.Adapter<GameAdapter.TileViewHolder> {

	private Context context;
	private Activity activity;

	private List<GameItem> items;

	public GameAdapter(Context context, RecyclerView recyclerView, List<GameItem> items) {
		this.context = context;
		this.items = items;
		// This throws ClassCastException when the context is not an Activity. The cast is needed
		// for overridePendingTransition in the click handler.
		activity = (Activity) context;
	}

	@Override
	public int getItemCount() {
		return (items == null) ? 0 : items.size();
	}

	@Override
	public void onBindViewHolder(TileViewHolder holder, int position) {
		final GameItem item = items.get(position);
		// The title is built once, as both times passed through GameListAdapter.formatTime12h and
		// joined by " - ". It is then used both for the tile and for the "gameTitle" extra, so the
		// next screen gets exactly the text the tile shows.
		final String title = GameListAdapter.formatTime12h(item.getOpenTime()) + " - " + GameListAdapter.formatTime12h(item.getCloseTime());
		holder.titleText.setText(title);
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, GameHistory3.class);
				intent.putExtra("gameId", item.getId());
				intent.putExtra("gameTitle", title);
				context.startActivity(intent);
				// This runs right after startActivity, so the new screen slides in from the right
				// and this one out to the left in place of the default animation.
				activity.overridePendingTransition(R.anim.slide_in_right_1, R.anim.slide_out_left_1);
			}
		});
	}

	@Override
	public TileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.row_roulette_tile, parent, false);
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
