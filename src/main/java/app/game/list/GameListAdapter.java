/*
 * Binds a list of GameItem rows into a RecyclerView, drawing a null entry as a spinning progress
 * row and every other entry as a game row. Each game row shows the title, the open and close times
 * in 12-hour form and the result. It also shows a status, taken from the holiday flag and from
 * whether today's close time is still ahead, and a live countdown to that close time. Tapping the
 * play area opens GameType1 with the game's details, but only when the game is not on holiday and
 * its close time has not passed; the chart icon opens GChart for the game. The constructor also
 * hooks a scroll listener that asks for more rows when the end of the list comes into view.
 */
package app.game.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tellavik.R;
import com.tellavik.a2step.type.GameType1;
import com.tellavik.a3step.GChart;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GameListAdapter extends RecyclerView.Adapter {

	/**
	 * Row type codes returned by getItemViewType and matched in onCreateViewHolder; a null entry
	 * in items maps to VIEW_PROG, any other entry to VIEW_ITEM.
	 */
	private final int VIEW_ITEM = 0;
	private final int VIEW_PROG = 1;

	private LoadMoreListener loadMoreListener;
	/**
	 * Becomes true when the end threshold is first reached; while it is true the scroll listener
	 * makes no further onLoadMore calls.
	 */
	private boolean loadRequested;

	/**
	 * With 1, a 20-row list triggers at last visible position 19 (20 <= 19 + 1) but not at 18 (20
	 * <= 18 + 1 is false).
	 */
	private int visibleThreshold = 1;
	private int lastVisibleItem, totalItemCount;

	private Context context;
	private Activity activity;

	private List<GameItem> items;

	public GameListAdapter(Context context, RecyclerView recyclerView, List<GameItem> items) {
		this.context = context;
		this.items = items;
		// The context must be an Activity or this cast fails; the field is used for the slide
		// transition after starting GameType1.
		activity = (Activity) context;
		// The RecyclerView must already have a LinearLayoutManager, since the scroll listener
		// reads its item count and last visible position on every scroll.
		final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				totalItemCount = layoutManager.getItemCount();
				lastVisibleItem = layoutManager.findLastVisibleItemPosition();
				// This holds once the last visible row is within the threshold of the end of the list.
				if (!loadRequested && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
					if (loadMoreListener != null) {
						loadMoreListener.onLoadMore();
					}
					// Set even when no listener is attached, so the threshold counts as handled
					// either way.
					loadRequested = true;
				}
			}
		});
	}

	/**
	 * Current moment as yyyy-MM-dd HH:mm:ss in the default time zone, the pattern that isAfter and
	 * startCountdown parse; getCurrentDateTimeText returns the same text.
	 */
	private String getCurrentDateTime() {
		Date date = new Date();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return format.format(date);
	}

	/**
	 * Today's date alone; callers add a space and the item's HH:mm:ss close time to form today's
	 * close timestamp.
	 */
	private String getCurrentDate() {
		Date date = new Date();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		return format.format(date);
	}

	private String getCurrentDateTimeText() {
		Date date = new Date();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return format.format(date);
	}

	// true when b is later than a; false if either cannot be parsed
	public static boolean isAfter(String a, String b) {
		// Both strings must fit yyyy-MM-dd HH:mm:ss; any exception from parsing gives false, and
		// equal times also give false because after is strict.
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date dateB = format.parse(b);
			Date dateA = format.parse(a);
			if (dateB.after(dateA)) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Turns HH:mm:ss such as 18:30:00 into hh:mm a, e.g. 06:30 PM in an English locale; text that
	 * fails to parse prints a stack trace and yields null.
	 */
	public static String formatTime12h(String time) {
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

	/**
	 * Both now and end must fit yyyy-MM-dd HH:mm:ss; the countdown length is end minus now.
	 */
	public void startCountdown(String now, String end, final TextView msg) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		Date now_d = null, end_d = null;

		try {
			now_d = sdf.parse(now);
			end_d = sdf.parse(end);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		long diff = end_d.getTime() - now_d.getTime();

		// Splitting diff into parts and summing them in timer gives back diff without its
		// sub-second part: 5,430,000 ms is 1 h, 30 min, 30 s, and timer is again 5,430,000.
		long seconds = diff / 1000 % 60;
		long minutes = diff / (60 * 1000) % 60;
		long hours = diff / (60 * 60 * 1000) % 24;
		long days = diff / (24 * 60 * 60 * 1000);

		final NumberFormat twoDigits = new DecimalFormat("00");

		long timer = TimeUnit.DAYS.toMillis(days) + TimeUnit.MINUTES.toMillis(minutes) +
				TimeUnit.HOURS.toMillis(hours) + TimeUnit.SECONDS.toMillis(seconds);

		// A recycled view's timer from its earlier bind is cancelled and its text cleared, so only
		// this bind's countdown writes into msg.
		if (msg.getTag() instanceof CountDownTimer) {
			((CountDownTimer) msg.getTag()).cancel();
		}
		msg.setText("");
		// Ticks every 1000 ms and shows the time left as hours:minutes:seconds, with hours not
		// wrapped at 24, so 26 hours left shows 26:00:00.
		CountDownTimer cTimer = new CountDownTimer(timer, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				String hh = twoDigits.format(TimeUnit.MILLISECONDS.toHours(millisUntilFinished) -
						TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(millisUntilFinished)));
				String mm = twoDigits.format(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
						TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)));
				String ss = twoDigits.format(TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
						TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));

				String hhmmss = hh + ":" + mm + ":" + ss;
				String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
						TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
						TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))
					);
				msg.setText(hms);
			}

			@Override
			public void onFinish() {
			}
		};
		// Storing the timer in the view's tag lets the next bind of this recycled view find and
		// cancel it.
		msg.setTag(cTimer);
		cTimer.start();
	}

	@Override
	public int getItemCount() {
		// A null list counts as no rows.
		return (items == null) ? 0 : items.size();
	}

	@Override
	public int getItemViewType(int position) {
		// A null entry is drawn as a progress row, so onBindViewHolder reads item fields only for
		// non-null entries.
		return items.get(position) == null ? VIEW_PROG : VIEW_ITEM;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof GameViewHolder) {
			final GameItem item = items.get(position);
			GameViewHolder viewHolder = (GameViewHolder) holder;
			viewHolder.gameName.setText(item.getTitle());
			viewHolder.openTime.setText("" + formatTime12h(item.getOpenTime()));
			viewHolder.closeTime.setText("" + formatTime12h(item.getCloseTime()));
			viewHolder.resultText.setText(item.getResult());
			// A holiday flag equal to "1", in any case, decides the status before the time check;
			// getHolidayStatus must not return null here.
			if (item.getHolidayStatus().equalsIgnoreCase("1")) {
				viewHolder.statusText.setText("Declared holiday");
				viewHolder.statusText.setTextColor(context.getResources().getColor(R.color.colorInfo));
			} else {
				// Running only while now is strictly before today's close time: at 17:00:00 with
				// close 18:30:00 it shows Running, and from 18:30:00 on it shows Closed.
				if (isAfter(getCurrentDateTimeText(), getCurrentDate() + " " + item.getCloseTime())) {
					viewHolder.statusText.setText("Running for today");
					viewHolder.statusText.setTextColor(context.getResources().getColor(R.color.Black));
				} else {
					viewHolder.statusText.setText("Closed for today");
					viewHolder.statusText.setTextColor(context.getResources().getColor(R.color.Red));
				}
			}

			// The countdown runs to today's close time even for a holiday row.
			startCountdown(getCurrentDateTime(), getCurrentDate() + " " + item.getCloseTime(), viewHolder.timerText);

			// Each bind sets a fresh listener holding this row's item; the holiday and close
			// checks are repeated at tap time, so a row bound before closing still refuses a tap
			// after it.
			viewHolder.playLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (item.getHolidayStatus().equalsIgnoreCase("1")) {
						Toast.makeText(context, "Declared holiday", Toast.LENGTH_SHORT).show();
					} else {
						if (isAfter(getCurrentDateTimeText(), getCurrentDate() + " " + item.getCloseTime())) {
							Intent intent = new Intent(context, GameType1.class);
							intent.putExtra("gameId", item.getId());
							intent.putExtra("gameTitle", item.getTitle());
							intent.putExtra("gameMarket", item.getMarket());
							intent.putExtra("gameOpen", item.getOpenTime());
							intent.putExtra("gameClose", item.getCloseTime());
							context.startActivity(intent);
							// Applies the slide animation to the activity just started, through
							// the Activity cast in the constructor.
							activity.overridePendingTransition(R.anim.slide_in_right_1, R.anim.slide_out_left_1);
						} else {
							Toast.makeText(context, "Closed.", Toast.LENGTH_SHORT).show();
						}
					}
				}
			});

			// Opens GChart with a title built from the game name and a chart address carrying the
			// game id as its g_id query value.
			viewHolder.chartIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String urlString = "http://charts.example/back_end/standard_chart.php?g_id=" + item.getId();
					Intent intent = new Intent(context, GChart.class);
					intent.putExtra("title", item.getTitle() + " Result Chart");
					intent.putExtra("url", urlString);
					context.startActivity(intent);
				}
			});


		} else if (holder instanceof ProgressViewHolder) {
			((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Any view type other than the two codes yields null.
		if (viewType == VIEW_ITEM) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.view_game_list_1, parent, false);
			return new GameViewHolder(view);
		} else if (viewType == VIEW_PROG) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.view_progress_menu, parent, false);
			return new ProgressViewHolder(view);
		}
		return null;
	}

	public interface LoadMoreListener {
		void onLoadMore();
	}

	/**
	 * An inner class because its constructor reads the adapter's context to load preferences.
	 */
	public class GameViewHolder extends RecyclerView.ViewHolder {
		TextView gameName, openTime, closeTime, resultText, statusText, timerText;
		RelativeLayout playLayout;
		LinearLayout timeLayout;
		ImageView chartIcon;

		GameViewHolder(View view) {
			super(view);
			gameName = view.findViewById(R.id.tv_game);
			openTime = view.findViewById(R.id.tv_open);
			closeTime = view.findViewById(R.id.tv_close);
			resultText = view.findViewById(R.id.tv_result);
			statusText = view.findViewById(R.id.tv_status);
			timerText = view.findViewById(R.id.tv_timer);

			playLayout = view.findViewById(R.id.rl_play);
			timeLayout = view.findViewById(R.id.ll_time);
			chartIcon = view.findViewById(R.id.iv_chart);

			// Whether the play, time, status, timer and chart views show is fixed once per holder
			// from app_action in the orgDetails preferences; only "1" shows them, the default "0"
			// hides them with GONE, and later binds do not re-read it.
			SharedPreferences orgDetails = context.getSharedPreferences("orgDetails", Context.MODE_PRIVATE);
			String appAction = orgDetails.getString("app_action", "0");
			if (appAction.equalsIgnoreCase("1")) {
				playLayout.setVisibility(View.VISIBLE);
				timeLayout.setVisibility(View.VISIBLE);
				statusText.setVisibility(View.VISIBLE);
				timerText.setVisibility(View.VISIBLE);
				chartIcon.setVisibility(View.VISIBLE);
			} else {
				timeLayout.setVisibility(View.GONE);
				playLayout.setVisibility(View.GONE);
				statusText.setVisibility(View.GONE);
				timerText.setVisibility(View.GONE);
				chartIcon.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * Holds the progress row's spinner, which onBindViewHolder sets to indeterminate.
	 */
	private class ProgressViewHolder extends RecyclerView.ViewHolder {
		public ProgressBar progressBar;

		public ProgressViewHolder(View v) {
			super(v);
			progressBar = v.findViewById(R.id.progressBar);
		}
	}

}
