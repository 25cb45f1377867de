/*
 * Shows each Starline slot's time, formatted by GameListAdapter.formatTime12h, beside its result
 * string, without any click handling. The adapter holds the caller's list and treats null as
 * empty.
 */
package app.game.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tellavik.R;

import java.util.List;

/**
 * The Starline results (ResultHistory1): each slot's time and its result, "ppp-d".
 */
public class TimeResultAdapter extends RecyclerView.Adapter<TimeResultAdapter.ResultViewHolder> {

	private List<GameItem> items;

	public TimeResultAdapter(Context context, RecyclerView recyclerView, List<GameItem> items) {
		this.items = items;
	}

	@Override
	public int getItemCount() {
		return (items == null) ? 0 : items.size();
	}

	@Override
	public void onBindViewHolder(ResultViewHolder holder, int position) {
		GameItem item = items.get(position);
		// Only the seven- and four-argument GameItem constructors fill the time field, so items
		// must come from one of them.
		holder.timeText.setText(GameListAdapter.formatTime12h(item.getTime()));
		// The result is shown exactly as stored in the item.
		holder.resultText.setText(item.getResult());
	}

	@Override
	public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView attaches the row itself.
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.view_time_result, parent, false);
		return new ResultViewHolder(view);
	}

	public class ResultViewHolder extends RecyclerView.ViewHolder {
		TextView timeText, resultText;

		ResultViewHolder(View view) {
			super(view);
			timeText = view.findViewById(R.id.tv_time);
			resultText = view.findViewById(R.id.tv_result);
		}
	}
}
