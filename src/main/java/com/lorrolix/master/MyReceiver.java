/*
 * Receives JPush broadcasts and acts only on NOTIFICATION_RECEIVED. For that action it posts its
 * own notification that opens TaskDetailActivity for the job id carried in the push extras, and
 * every other action is matched and ignored. On Android O and above it first creates a silent,
 * low-importance channel, and each new notification replaces the previous one.
 */
package com.lorrolix.master;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lorrolix.master.activities.TaskDetailActivity;

import org.json.JSONObject;

/**
 * 自定义接收器
 */
public class MyReceiver extends BroadcastReceiver {
  public MyReceiver() {
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    Bundle bundle = intent.getExtras();

    if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
      //接收Registration Id
    } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
    } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
      //处理自定义消息
      processCustomMessage(context, bundle);
    } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
      //接收用户点击通知
    } else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent.getAction())) {
    } else if ("cn.jpush.android.intent.CONNECTION".equals(intent.getAction())) {
    }
  }

  //显示跳转到任务详情的通知
  private void processCustomMessage(Context context, Bundle bundle) {
    // The extras JSON supplies "content" and a string "jId". If parsing fails, jId stays -1, and
    // content stays "" unless it was read before the failure.
    String extra = bundle.getString("cn.jpush.android.EXTRA");
    String content = "";
    int jId = -1;
    try {
      JSONObject jsonObject = new JSONObject(extra);
      content = jsonObject.optString("content");
      jId = Integer.parseInt(jsonObject.optString("jId"));
    } catch (Exception e) {
      e.printStackTrace();
    }
    String title = bundle.getString("cn.jpush.android.NOTIFICATION_CONTENT_TITLE");
    NotificationManager notificationManager = (NotificationManager) context
        .getSystemService(Context.NOTIFICATION_SERVICE);
    Notification notification = null;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Log.i("通知","8.0");
      Intent i = new Intent(context, TaskDetailActivity.class);
      i.putExtra("jobId", jId);
      // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its jobId,
      // so a tap opens the most recent job.
      PendingIntent pi = PendingIntent.getActivity(context, 0, i,
          PendingIntent.FLAG_UPDATE_CURRENT);
      String channelId = "fygj_new_message";
      String channelName = "通知";
      // Low importance together with a null sound makes the channel post without sound.
      int importance = NotificationManager.IMPORTANCE_LOW;
      NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
      channel.setSound(null,null);
      if (notificationManager != null) {
        notificationManager.createNotificationChannel(channel);
      }
      notification = new NotificationCompat.Builder(context, channelId)
          .setAutoCancel(true).setContentText(content)
          .setContentTitle(title)
          .setSmallIcon(R.mipmap.ic_launcher)
          .setContentIntent(pi)
          .build();
    } else {
      Log.i("通知","其他");
      NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
          .setContentText(content)
          .setContentTitle(title)
          .setAutoCancel(true)
          .setSmallIcon(R.mipmap.ic_launcher)
          .setOngoing(true);
      Intent i = new Intent(context, TaskDetailActivity.class);
      i.putExtra("jobId", jId);
      Log.i("通知detail","jobId="+jId);
      PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, i,
          PendingIntent.FLAG_UPDATE_CURRENT);
      builder.setContentIntent(pendingIntent);
      notification = builder.build();
    }

    // The fixed id 1 means each push replaces the notification already shown, so only one is
    // visible at a time.
    notificationManager.notify(1, notification);
  }
}
