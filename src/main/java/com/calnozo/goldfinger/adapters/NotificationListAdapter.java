/*
 * Shows notification rows from a list that starts null and then grows through addItems or is
 * replaced by setItems. addItems drops SYSTEM and UNKNOWN notifications, while setItems keeps the
 * list as given, and both call notifyDataSetChanged. getView recycles rows through a ViewHolder
 * stored as the view's tag and fills the verb, subject and object text plus an icon loaded by
 * Picasso.
 */
package com.calnozo.goldfinger.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnozo.goldfinger.R;
import com.calnozo.goldfinger.api.models.Notification;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class NotificationListAdapter extends BaseAdapter {

  private Context mContext;
  private List<Notification> mNotifications;

  public NotificationListAdapter(Context context) {
    mContext = context;
  }

  public void addItems(List<Notification> notifications) {
    // The list is created on the first add, so getCount returns 0 until then.
    if (mNotifications == null) {
      mNotifications = new ArrayList<>();
    }
    for (Notification notification : notifications) {
      Notification.NotificationType type = notification.getNotificationType();
      // For example, adding three notifications where one is SYSTEM adds two.
      if (type != Notification.NotificationType.SYSTEM &&
              type != Notification.NotificationType.UNKNOWN) {
        mNotifications.add(notification);
      }
    }
    notifyDataSetChanged();
  }

  public List<Notification> getNotifications() {
    return mNotifications;
  }

  public void setItems(List<Notification> objects) {
    mNotifications = objects;
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return mNotifications == null ? 0 : mNotifications.size();
  }

  @Override
  public Object getItem(int position) {
    // Callers must pass a position below getCount(), which is 0 while no list is set.
    return mNotifications.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    if (convertView == null) {

      convertView = LayoutInflater.from(mContext).inflate(R.layout.notification_row, parent, false);
      if(convertView == null) {
        return null;
      }

      // Painfully assign the view holders
      holder = new ViewHolder();
      holder.verb = (TextView) convertView.findViewById(R.id.notification_verb);
      holder.subject = (TextView) convertView.findViewById(R.id.notification_subject);
      holder.object = (TextView) convertView.findViewById(R.id.notification_object);
      holder.icon = (ImageView) convertView.findViewById(R.id.notification_image);
      convertView.setTag(holder);
    } else {
      // get holder from tag and load contents
      holder = (ViewHolder) convertView.getTag();
      // The recycled row's pending icon load is cancelled so an earlier position's image cannot
      // land in this row.
      Picasso.with(mContext).cancelRequest(holder.icon);
    }

    // bind the data efficiently with the holder
    Notification notification = mNotifications.get(position);

    if (notification == null) {
      return convertView;
    }

    // A row without a notification string is hidden but still counts in getCount. A later bind
    // with text makes the recycled row visible again.
    if (notification.getNotificationString() == null ) {
      convertView.setVisibility(View.GONE);
      return convertView;
    } else {
      convertView.setVisibility(View.VISIBLE);
    }

    String icon = notification.getIconUrl();
    // With no icon URL, a recycled row's icon is cleared.
    if (icon != null && icon.length() > 0) {
      Picasso.with(mContext).load(icon)
              .resizeDimen(R.dimen.notification_icon_width, R.dimen.notification_icon_height)
              .centerInside()
              .into(holder.icon);
    } else {
      holder.icon.setImageDrawable(null);
    }

    holder.subject.setText(notification.getUsernameForAction());
    holder.verb.setText(notification.notificationType);
    holder.object.setText(notification.getNotificationString());

    return convertView;
  }

  public void setContext(Context context) {
    // Later getView calls inflate rows and load icons with this context.
    mContext = context;
  }

  private class ViewHolder {
    TextView verb;
    TextView subject;
    TextView object;
    ImageView icon;
  }
}
