/*
 * Renders RideMessage objects as chat rows from row_message. FromDriver picks both the side of the
 * row and its sender label. Row ids are only positions and carry no identity of a message.
 */
package com.solteno.itemadapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solteno.responses.GetMessagesForCurrentRideResponse.RideMessage;
import com.galdavex.netcab.R;

import java.util.List;

/**
 * Messages of the current ride as a chat: the driver's on the left, the user's on the right, each
 * with who wrote it and when.
 */
public class MessagingAdapter extends BaseAdapter {

    private Context context;
    private List<RideMessage> messages;

    public MessagingAdapter(Context context, List<RideMessage> messages) {
        this.context = context;
        this.messages = messages;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public RideMessage getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids shift when messages are inserted before others.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row may come from a message on the other side, so gravity and sender are set
        // on every bind, not only when the row is inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.row_message, parent, false);
        }
        // The row's root must be a LinearLayout because of the cast below. START puts driver
        // messages and END puts user messages on opposite sides, and these follow the layout
        // direction.
        RideMessage message = getItem(position);

        ((LinearLayout) convertView).setGravity(message.FromDriver ? Gravity.START : Gravity.END);
        ((TextView) convertView.findViewById(R.id.tvMessageSender)).setText(message.FromDriver ? R.string.list_message_from_driver : R.string.list_message_from_me);
        ((TextView) convertView.findViewById(R.id.tvMessageText)).setText(message.Message);
        ((TextView) convertView.findViewById(R.id.tvMessageTime)).setText(message.Time);

        return convertView;
    }
}
