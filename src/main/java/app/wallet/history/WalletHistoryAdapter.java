/*
 * Lists wallet transactions as cards and shows a spinner row for each null entry in the list. A
 * bind writes the description, a reformatted date, a signed amount coloured by type and status,
 * and the capitalized status. It also loads an optional image with Glide, and tapping the image
 * opens it full screen in a dialog. A scroll listener calls WalletLoadMoreListener once the last
 * row is visible, then waits for resetLoading before it can fire again.
 */
package app.wallet.history;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;
import com.tellavik.R;
import com.tellavik.a0step.dontcheck.TouchImageView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WalletHistoryAdapter extends RecyclerView.Adapter {

    private final List<WalletTransaction> items;
    private int totalItemCount, lastVisibleItem;
    /**
     * True from the moment onLoadMore is triggered until resetLoading clears it.
     */
    private boolean loadingMore;
    private WalletLoadMoreListener listener;
    private final Context context;

    public WalletHistoryAdapter(final Context context, final RecyclerView recyclerView, final List<WalletTransaction> items) {
        this.context = context;
        this.items = items;
        // The context must be an Activity; any other Context makes this cast throw
        // ClassCastException.
        Activity activity = (Activity) context;

        // The RecyclerView needs its LinearLayoutManager set before this constructor runs. A
        // manager that is not a LinearLayoutManager fails the cast, and no manager at all leads to
        // a NullPointerException on scroll.
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The check passes when the last row is on screen: with 10 rows, last visible
                // position 9 gives 10 <= 10.
                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

                // notify the listener once when the list is scrolled near its end
                if (!loadingMore && totalItemCount <= (lastVisibleItem + 1)) {
                    if (WalletHistoryAdapter.this.listener != null) {
                        WalletHistoryAdapter.this.listener.onLoadMore();
                    }
                    // Set whether or not a listener is attached, so a trigger with no listener
                    // still blocks later ones until resetLoading.
                    loadingMore = true;
                }

            }
        });

    }

    /**
     * Capitalizes each run of letters and leaves other characters as they are: "SUCCESS" becomes
     * "Success" and "in progress" becomes "In Progress". An underscore splits runs, so "not_paid"
     * becomes "Not_Paid".
     */
    private String capitalizeWords(String str) {
        StringBuffer sb = new StringBuffer();
        Pattern pattern = Pattern.compile("([a-z])([a-z]*)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(str);
        while (matcher.find()) {
            String firstLetter = matcher.group(1);
            String otherLetters = matcher.group(2);
            matcher.appendReplacement(sb, firstLetter.toUpperCase() + otherLetters.toLowerCase());
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry marks the loading footer (type 1); any transaction is type 0.
        return items.get(position) == null ? 1 : 0;
    }

    /**
     * Parses oldDate with oldPattern and prints it with newPattern, both in the device's default
     * locale, so month names follow that locale. Input that does not match oldPattern returns an
     * empty string instead of throwing.
     */
    private static String reformatDate(String oldPattern, String newPattern, String oldDate) {
        String newDate = "";
        SimpleDateFormat oldFormat = new SimpleDateFormat(oldPattern, Locale.getDefault());
        SimpleDateFormat newFormat = new SimpleDateFormat(newPattern, Locale.getDefault());
        try {
            newDate = newFormat.format(oldFormat.parse(oldDate));
        }
        catch (ParseException pe) {
        }
        return newDate;
    }

    /**
     * Prints one decimal place with at least one integer digit, no grouping and Latin digits,
     * whatever the device locale: 1500 gives "1500.0" and 12.36 gives "12.4".
     */
    public String formatAmount(double v) {
        try {
            //Formatter for latin digits
            DecimalFormat fmt = new DecimalFormat("##0.0", new DecimalFormatSymbols(Locale.US));
            return fmt.format(v);
        }
        catch (NumberFormatException nfe) {
            return v + "";
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof WalletEntryViewHolder) {
            final WalletTransaction walletTransaction = items.get(position);
            WalletEntryViewHolder viewHolder = (WalletEntryViewHolder) holder;

            viewHolder.content.setText(walletTransaction.getDescription());

            // Expects the date as yyyy-MM-dd HH:mm:ss; anything else shows a blank date.
            String date = reformatDate("yyyy-MM-dd HH:mm:ss", "dd MMM yyyy", walletTransaction.getDate());

            viewHolder.date.setText(date);



                    // Type "cr" is prefixed "+ " and "dr" "- ", and only a status of "success"
                    // also sets the colour, green for credit and red for debit. For type "dr",
                    // status "success" and amount "250" the text is "- 250.0" in DarkRed. Both
                    // checks are case-sensitive. Type, status and amount must be non-null, and
                    // amount must be numeric, or these lines throw.
                    if(walletTransaction.getType().equals("cr") && walletTransaction.getStatus().equals("success")){

                        double amount = Double.parseDouble(walletTransaction.getAmount());
                        viewHolder.amount.setText("+ " +formatAmount(amount));
                        viewHolder.amount.setTextColor(context.getResources().getColor(R.color.DarkGreen));

                    }
                    if(walletTransaction.getType().equals("cr") && !walletTransaction.getStatus().equals("success")){

                        double amount = Double.parseDouble(walletTransaction.getAmount());
                        viewHolder.amount.setText("+ " +formatAmount(amount));
                    }

                         if(walletTransaction.getType().equals("dr") && walletTransaction.getStatus().equals("success")){

                        double amount = Double.parseDouble(walletTransaction.getAmount());
                        viewHolder.amount.setText("- " +formatAmount(amount));
                        viewHolder.amount.setTextColor(context.getResources().getColor(R.color.DarkRed));
                    }
                    if(walletTransaction.getType().equals("dr") && !walletTransaction.getStatus().equals("success")){

                        double amount = Double.parseDouble(walletTransaction.getAmount());
                        viewHolder.amount.setText("- " +formatAmount(amount));
                    }
                    viewHolder.status.setVisibility(View.VISIBLE);
                    viewHolder.status.setText(capitalizeWords(walletTransaction.getStatus()));

            viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {



                }
            });

            // A null image, the literal text "null" in any case, or an empty string hides the
            // image view; anything else is treated as a file name appended to the upload path.
            if (walletTransaction.getImage() == null || walletTransaction.getImage().equalsIgnoreCase("null") || walletTransaction.getImage().equalsIgnoreCase("")){

                viewHolder.imageView.setVisibility(View.GONE);

            }else {
                viewHolder.imageView.setVisibility(View.VISIBLE);
                String imagePath = "http://uploads.example/back_end/upload/wallet/" + walletTransaction.getImage();
                BaseRequestOptions<RequestOptions> requestOptions = new RequestOptions();
                requestOptions.priority(Priority.HIGH);
                // Caches both original and resized data on disk, skips the memory cache and asks
                // for high priority; the request follows the context's lifecycle.
                RequestBuilder requestBuilder = Glide.with(context)
                        .load(imagePath)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .skipMemoryCache(true)
                        .apply(requestOptions);
                        requestBuilder.thumbnail(0.1f);
                        requestBuilder.into(viewHolder.imageView);
                    }

                 // Rebuilds the same path on tap and opens it in the full-screen dialog; an image
                 // set to GONE cannot be tapped.
                 viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String imagePath = "http://uploads.example/back_end/upload/wallet/" + walletTransaction.getImage();
                showImageDialog(imagePath);
            }
        });


        } else if (holder instanceof ProgressViewHolder) {
            ProgressViewHolder progressViewHolder = (ProgressViewHolder) holder;
            // The footer row only shows an indeterminate spinner and carries no data.
            progressViewHolder.progressBar.setIndeterminate(true);

        }
    }

    /**
     * Builds a new dialog on each call, loads the image into its TouchImageView, widens the window
     * to fill the screen and shows it; back closes it.
     */
    private void showImageDialog(String path) {
        View dialogView = View.inflate(context, R.layout.dialog_img, null);
        Dialog imageDialog = new Dialog(context);
        // Must come before setContentView, because Android rejects window feature requests once
        // content is added.
        imageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        imageDialog.setContentView(dialogView);
        imageDialog.setCancelable(true);
        TouchImageView imageView = imageDialog.findViewById(R.id.iv_image);

        Glide.with(context)
                .load(path)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .skipMemoryCache(true)
                .into(imageView);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // Copies the current window attributes so only width and height change; getWindow must not
        // be null here.
        layoutParams.copyFrom(Objects.requireNonNull(imageDialog.getWindow()).getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        imageDialog.getWindow().setAttributes(layoutParams);
        imageDialog.show();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 from getItemViewType is a transaction card, and type 1 is the spinner row.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_wall_menu, parent, false);

            return new WalletEntryViewHolder(view);
        } else if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_progress_menu, parent, false);
            return new ProgressViewHolder(view);
        }
        // Not reached, as getItemViewType returns only 0 or 1.
        return null;
    }

    /**
     * Call after a requested page has been handled; until then the scroll listener does not call
     * onLoadMore again.
     */
    public void resetLoading() {
        this.loadingMore = false;
    }

    /**
     * Set before the list can reach its end, since a trigger that finds no listener is still
     * spent.
     */
    public void setOnLoadMoreListener(WalletLoadMoreListener listener) {
        this.listener = listener;
    }

    public interface WalletLoadMoreListener {
        void onLoadMore();

    }


    public class WalletEntryViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        ImageView imageView;
        TextView amount, content, status, date;

        WalletEntryViewHolder(View view) {
            super(view);
            amount = (TextView) view.findViewById(R.id.w_t_amt);
            content = (TextView) view.findViewById(R.id.w_t_content);
            status = (TextView) view.findViewById(R.id.w_t_status);
            date = (TextView) view.findViewById(R.id.w_t_date);
            cardView = (CardView) view.findViewById(R.id.cv_main);
            imageView = (ImageView) view.findViewById(R.id.p_image);
        }
    }

    private class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(final View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        }
    }

}
