/*
 * Lists Roulette rounds, each with its open–close time span and its result, without any click
 * handling. It only reads the caller's list, and treats a null list as empty.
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
 * Lists the declared Roulette rounds: from-to time and the digit.
 */
public class OpenCloseResultAdapter extends RecyclerView.Adapter<OpenCloseResultAdapter.ResultViewHolder> {

	private Context context;

	private List<GameItem> items;

	public OpenCloseResultAdapter(Context context, RecyclerView recyclerView, List<GameItem> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getItemCount() {
		return (items == null) ? 0 : items.size();
	}

	@Override
	public void onBindViewHolder(ResultViewHolder holder, int position) {
		GameItem item = items.get(position);
		// The span is built as open and close each passed through GameListAdapter.formatTime12h
		// and joined by " - ". GameAdapter and RouletteListAdapter build their titles in the same
		// form.
		holder.timeText.setText(GameListAdapter.formatTime12h(item.getOpenTime()) + " - " + GameListAdapter.formatTime12h(item.getCloseTime()));
		// The result is shown as stored, without formatting.
		holder.resultText.setText(item.getResult());
	}

	@Override
	public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.row_roulette_result, parent, false);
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
