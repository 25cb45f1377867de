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

import com.tellavik.R;
import com.tellavik.a4step.activity.GameHistory3;

import java.text.ParseException;
import java.text.SimpleDateFormat;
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
		activity = (Activity) context;
	}

	/**
	 * Turns "HH:mm:ss" into "hh:mm a"; unparseable input gives null.
	 */
	public String formatTime12h(String time) {
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		SimpleDateFormat sd = new SimpleDateFormat("hh:mm a");
		String formattedTime = null;
		try {
			formattedTime = sd.format(sdf.parse(time));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return formattedTime;
	}

	@Override
	public int getItemCount() {
		return (items == null) ? 0 : items.size();
	}

	@Override
	public void onBindViewHolder(TileViewHolder holder, int position) {
		final GameItem item = items.get(position);
		final String title = formatTime12h(item.getOpenTime()) + " - " + formatTime12h(item.getCloseTime());
		holder.titleText.setText(title);
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, GameHistory3.class);
				intent.putExtra("gameId", item.getId());
				intent.putExtra("gameTitle", title);
				context.startActivity(intent);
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
