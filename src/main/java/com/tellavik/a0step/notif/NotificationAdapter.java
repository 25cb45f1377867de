/*
 * Binds each NotificationItem of the given list to a row inflated from notification_menu, filling
 * title, content and one "date time" line. The row picture is loaded through Glide only when the
 * item has a usable image value; otherwise the image view is cleared and hidden. The list is kept
 * by reference rather than copied, so changes the owner makes to it appear once the owner notifies
 * the adapter.
 */
package com.tellavik.a0step.notif;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.tellavik.R;

import java.util.List;

/**
 * The notification list: title, content, date and time of each notification, and its picture
 * when it has one.
 */
public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {

    /** Implemented by the screen that shows the list; the list sends it no events. */
    public interface NotificationAdapterListener {
    }

    /**
     * Scope of every Glide request made while binding rows.
     */
    private final Context context;
    private final List<NotificationItem> items;

    public NotificationAdapter(Context context, List<NotificationItem> items, NotificationAdapterListener listener,
                               RecyclerView recyclerView) {
        this.context = context;
        this.items = items;
    }

    @NonNull
    @Override
    public NotificationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The parent is passed so the row's layout params are resolved, but the row is not
        // attached, because RecyclerView attaches it itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_menu, parent, false);
        return new NotificationViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull NotificationViewHolder holder, int position) {
        NotificationItem item = items.get(position);
        holder.titleText.setText(item.getTitle());
        holder.contentText.setText(item.getContent());
        // A date "D" and time "T" show as "D T"; a null part prints as "null" through string
        // concatenation.
        holder.dateText.setText(item.getNotDate() + " " + item.getNotTime());

        // The image value is loaded as the server gives it; "", null or "null" means no picture.
        String image = item.getImage();
        // The null test comes first so the two string calls never run on null.
        if (image == null || image.equalsIgnoreCase("null") || image.isEmpty()) {
            // Holders are recycled, so clearing stops an earlier row's picture, or a load still in
            // flight for it, from showing in this row.
            Glide.with(context).clear(holder.image);
            holder.image.setVisibility(View.GONE);
        } else {
            // Visibility is restored because a recycled holder may still be GONE from a row
            // without a picture.
            holder.image.setVisibility(View.VISIBLE);
            Glide.with(context).load(image).into(holder.image);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class NotificationViewHolder extends RecyclerView.ViewHolder {
        TextView titleText, contentText, dateText;
        ImageView image;

        NotificationViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.n_title);
            contentText = itemView.findViewById(R.id.n_content);
            dateText = itemView.findViewById(R.id.n_date);
            image = itemView.findViewById(R.id.n_image);
        }
    }
}
