package ru.alleno.mdm.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the checklist: each shows its item's text with the item's own spans (resolved items are
 * grey).
 */
public class NotificationAdapter extends ArrayAdapter<Notification> {
    public NotificationAdapter(Context context, int resource, List<Notification> notifications) {
        super(context, resource, notifications);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        row.setText(getItem(position).getNotificationName());
        return row;
    }
}
