/*
 * Binds a list of chat messages to RecyclerView rows. Each row is a bubble whose side and colour
 * depend on the sender, and it may show text, an image from the server upload folder, or an audio
 * clip with play controls. Tapping an image opens a full-screen zoomable dialog through
 * showImageDialog. Tapping audio goes through the static AudioPlayer, which keeps at most one
 * MediaPlayer for all rows. Dates arrive as text and are reformatted on each bind, while the view
 * holder looks up the row views once so binding only changes content and visibility.
 */
package com.tellavik.a6step;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.tellavik.R;
import com.tellavik.a0step.dontcheck.TouchImageView;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ChatViewHolder>{

    /**
     * Backing list read on every bind and count; the adapter keeps the caller's reference, so
     * changes to it appear only after the caller notifies the adapter.
     */
    private List<ChatMessage> items;
    /**
     * Used to build the image dialog, the Glide requests and the MediaPlayer data source.
     */
    private Context context;

    public ChatAdapter(List<ChatMessage> items, Context context) {
        this.items = items;
        this.context = context;
    }

    /**
     * Opens a title-less, cancelable dialog holding a zoomable image loaded from the given URL.
     * The window's current attributes are copied so that only width and height change to match the
     * parent, and they are applied before show so the dialog opens at full size.
     */
    private void showImageDialog(String url) {
        @SuppressLint("InflateParams") View contentView = View.inflate(context, R.layout.dialog_img, null);
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(contentView);
        dialog.setCancelable(true);

        TouchImageView imageView = dialog.findViewById(R.id.iv_image);
        // Downloaded bytes go to the disk cache, while the memory cache is skipped for this
        // full-size image.
        Glide.with(context)
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .skipMemoryCache(true)
                .into(imageView);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        params.copyFrom(Objects.requireNonNull(dialog.getWindow()).getAttributes());
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;

        dialog.getWindow().setAttributes(params);
        dialog.show();
    }

    /**
     * Parses a timestamp of the form year-month-day hour:minute:second and rewrites it as day,
     * short month name, year and time in the device locale. Text that fails to parse yields an
     * empty string instead of an exception, so the date label goes blank.
     */
    private static String formatDate(String resDate) {
        SimpleDateFormat sourceSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        SimpleDateFormat targetSdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.getDefault());
        String newDate = "";
        try {
            Date date = sourceSdf.parse(resDate);
            newDate = targetSdf.format(date);
        } catch (ParseException ignored) {
        }
        return newDate;
    }

    @NonNull
    @Override
    public ChatViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // There is a single view type, so every row uses the same layout; alignment and content
        // kind are decided in onBindViewHolder.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_menu, parent, false);
        return new ChatViewHolder(v);
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @SuppressLint({"RtlHardcoded", "CheckResult"})
    @Override
    public void onBindViewHolder(@NonNull ChatViewHolder holder, int position) {
        ChatMessage item = items.get(position);

        // A sender equal to client in any letter case shows the left spacer and end gravity, which
        // puts the bubble on the end side with its own card colour; all other senders sit on the
        // start side with a white card.
        if (item.getSender().equalsIgnoreCase("client")) {
            holder.leftSpacer.setVisibility(View.VISIBLE);
            holder.rightSpacer.setVisibility(View.GONE);
            holder.bubbleCard.setCardBackgroundColor(Color.parseColor("#CFE9BA"));
            holder.mainLayout.setGravity(Gravity.END);

        } else {
            holder.leftSpacer.setVisibility(View.GONE);
            holder.rightSpacer.setVisibility(View.VISIBLE);
            holder.bubbleCard.setCardBackgroundColor(Color.parseColor("#ffffff"));
            holder.mainLayout.setGravity(Gravity.START);
        }

        String content = item.getMessage();
        // An empty message hides the text view; getMessage must not return null here, because
        // equals is called on its result.
        if (!content.equals("")) {
            holder.contentText.setText(content);
            holder.contentText.setVisibility(View.VISIBLE);
        } else {
            holder.contentText.setVisibility(View.GONE);
        }

        String fileName = item.getFile();
        // The file counts as absent when it is null, empty or the text null in any case, and then
        // the whole attachment area is hidden.
        if (fileName == null || fileName.equalsIgnoreCase("null") || fileName.isEmpty()) {

            holder.contentImage.setVisibility(View.GONE);
            holder.contentImage.setVisibility(View.GONE);
            holder.imageContainer.setVisibility(View.GONE);
            holder.playText.setVisibility(View.GONE);
            holder.playButton.setVisibility(View.GONE);
        } else {
            holder.imageContainer.setVisibility(View.VISIBLE);

            // A type of audio in any case shows the file name as a tappable label plus a play
            // button instead of the image; any other type with a file is treated as an image.
            if (item.getType().equalsIgnoreCase("audio")) {
                holder.playText.setText(fileName);
                holder.contentImage.setVisibility(View.GONE);
                holder.playText.setVisibility(View.VISIBLE);
                holder.playButton.setVisibility(View.VISIBLE);
            } else {
                holder.contentImage.setVisibility(View.VISIBLE);
                holder.playText.setVisibility(View.GONE);
                holder.playButton.setVisibility(View.GONE);
                // The image URL is the upload folder plus the file name; a thumbnail at a tenth of
                // the size loads first and the full image then replaces it.
                String url = "http://app-server.example/back_end/upload/chat/" + fileName;

                RequestOptions requestOptions = new RequestOptions();
                requestOptions.
                        priority(Priority.HIGH);
                Glide.with(context)
                        .load(url)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .skipMemoryCache(true)
                        .apply(requestOptions)
                        .thumbnail(0.1f)
                        .into(holder.contentImage);

            }
        }


        holder.dateText.setText(formatDate(item.getDate()));

        // Listeners are reattached on every bind and read the file from this row's message, so a
        // recycled holder opens the attachment of the message it now shows.
        holder.contentImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "http://app-server.example/back_end/upload/chat/" + item.getFile();
                showImageDialog(url);
            }
        });
        // The label and the button start the same clip; an exception from setting the data source
        // is only printed.
        holder.playText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "http://app-server.example/back_end/upload/chat/" + item.getFile();
                try {
                    AudioPlayer.play(context, url, holder.playButton);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        holder.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "http://app-server.example/back_end/upload/chat/" + item.getFile();
                try {
                    AudioPlayer.play(context, url, holder.playButton);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    // One shared player for all rows; released once playback completes or another clip is tapped.
    public static class AudioPlayer {
        private static MediaPlayer player;
        private static String playerUrl;

        /**
         * Resets, releases and clears the shared player so that the next play builds a fresh one;
         * a failure here is only printed.
         */
        private static void releasePlayer() {
            if (player != null) {
                try {
                    player.reset();
                    player.release();
                    player = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Switches the button to the pause icon, drops the shared player if it holds another URL,
         * and builds one for this URL if none is left. For example, tapping clip A then clip B
         * releases A and prepares B, while tapping A twice keeps the first player.
         */
        public static void play(Context context, String url, ImageButton playButton) throws IOException {
            playButton.setImageResource(R.drawable.btn_pause);
            if (player != null && !url.equals(playerUrl)) {
                releasePlayer();
            }
            if (player == null) {
                // A new player is created when none exists or another clip was tapped; it loads the
                // clip off the main thread and starts once prepared. Tapping the clip that plays
                // lets it play on.
                MediaPlayer clip = new MediaPlayer();
                clip.setDataSource(context, Uri.parse(url));
                clip.setOnPreparedListener(MediaPlayer::start);
                clip.prepareAsync();
                player = clip;
                playerUrl = url;
            }
            // The listener is replaced on every call, so when the clip ends, the button from the
            // latest tap returns to the play icon. The player is then released so a later tap
            // starts from the beginning.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    playButton.setImageResource(R.drawable.btn_play);
                    releasePlayer();
                }
            });
        }
    }


    /**
     * Holds the row views, found once at creation so that binding does not search the view tree
     * again.
     */
    class ChatViewHolder extends RecyclerView.ViewHolder {
        ImageView contentImage;
        TextView contentText, dateText;
        LinearLayout leftSpacer, rightSpacer, mainLayout, imageContainer;
        CardView bubbleCard;
        ImageButton playButton;
        TextView playText;

        ChatViewHolder(View itemView) {
            super(itemView);

            contentImage = itemView.findViewById(R.id.c_image);
            imageContainer = itemView.findViewById(R.id.ll_image);
            contentText = itemView.findViewById(R.id.c_content);
            dateText = itemView.findViewById(R.id.c_date);
            TextView textView = itemView.findViewById(R.id.c_title);
            leftSpacer = itemView.findViewById(R.id.ll_empty_left);
            rightSpacer = itemView.findViewById(R.id.ll_empty_right);
            bubbleCard = itemView.findViewById(R.id.cv_main);
            mainLayout = itemView.findViewById(R.id.ll_main);
            playText = itemView.findViewById(R.id.tv_play);
            playButton = itemView.findViewById(R.id.bt_play);
        }

    }
}
