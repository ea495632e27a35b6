/*
 * onStartCommand loads broker settings from preferences into the shared ConnectionFactory,
 * replaces the subscriber thread and creates the notification channel. The subscriber thread
 * connects, declares and binds its queue, and passes each delivery to the Handler with what 6. The
 * Handler shows that body as a notification on the main thread. Connection errors lead to a retry
 * after five seconds, and an interrupt ends the thread. Because the Handler belongs to the main
 * thread, its messages run only after onStartCommand returns, when mNotificationManager is already
 * set.
 */
package com.taltetro.cloud.pos.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Base64;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.QueueingConsumer;
import com.taltetro.cloud.pos.activity.TisListActivity;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.rpos.mobile.R;

import java.io.UnsupportedEncodingException;

/**
 * Subscribes to a RabbitMQ queue for this tenant, branch and client, and forwards each message
 * body to incomingMessageHandler, which shows it as a notification that opens the suggestions list.
 */
public class PushService extends Service {
    final static public String TAG = "com.taltetro.cloud.pos.service.PushService";
    private NotificationManager mNotificationManager;
    /**
     * The running subscriber; it is interrupted on restart and in onDestroy.
     */
    private Thread subscribeThread;

    final Handler incomingMessageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String notice = (String) msg.obj;

            switch (msg.what) {
                // 6 is the only what value the subscriber sends; any other value is ignored.
                case 6:
                    // 建议反馈的消息：通知栏提示，点击打开建议列表查看回复
                    Intent open = new Intent(PushService.this, TisListActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The fixed id 6 makes each new message replace the previous notification
                    // instead of stacking.
                    mNotificationManager.notify(6, new NotificationCompat.Builder(PushService.this, TAG)
                            .setSmallIcon(android.R.drawable.stat_notify_chat)
                            .setContentTitle(getString(R.string.app_name))
                            .setContentText(notice)
                            .setAutoCancel(true)
                            .setContentIntent(PendingIntent.getActivity(PushService.this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                            .build());
                    break;
                default:
                    return;
            }
        }
    };

    /**
     * Written by setupConnectionFactory and read by the subscriber on every connect, so new
     * settings apply from the next connection.
     */
    ConnectionFactory factory = new ConnectionFactory();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if (subscribeThread != null) {
            subscribeThread.interrupt();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // An empty preference leaves the factory's earlier or default settings in place.
        setupConnectionFactory();
        // Only one subscriber thread runs at a time: a new start (a new login) replaces the old
        // one, which closes its connection when interrupted.
        if (subscribeThread != null) {
            subscribeThread.interrupt();
        }
        subscribe(incomingMessageHandler);

        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            // Channels are required from API 26; the id TAG matches the channel passed to the
            // notification builder.
            mNotificationManager.createNotificationChannel(new NotificationChannel(TAG, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void setupConnectionFactory() {
        // The stored value is Base64 text that decodes to tab-separated host, user and password.
        String server = getSharedPreferences("PushServer", 0).getString("PushServer", "");
        if (!server.equals("")) {
            byte[] serverBytes = server.getBytes();
            try {
                String[] serArrays = new String(Base64.decode(serverBytes, Base64.DEFAULT), "utf-8").split("\t");
                // Any port after a colon is dropped; the port is fixed at 5672, the standard AMQP
                // port.
                if (serArrays[0].contains(":")) {
                    String[] ipport = serArrays[0].split(":");
                    factory.setHost(ipport[0]);
                } else factory.setHost(serArrays[0]);
                factory.setPort(5672);
                // The decoded text needs at least three fields; the catch covers only the encoding
                // exception.
                factory.setUsername(serArrays[1]);
                factory.setPassword(serArrays[2]);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            Log.e("sss", "创建了推送");
        }
    }

    void subscribe(final Handler handler) {
        subscribeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    while (true) {
                        Connection connection = null;
                        Channel channel = null;

                        try {
                            connection = factory.newConnection();
                            channel = connection.createChannel();
                            channel.basicQos(1);

                            // IDs are read again on every reconnect, so changed login values take
                            // effect on the next connection.
                            String BranchId = DbSQLite.GetSysParam("BranchId","");
                            String ClientCode = DbSQLite.GetSysParam("ClientCode","");
                            String TenantId = DbSQLite.GetSysParam("TenantId","");
                            // For example, tenant T1, branch B2 and client C3 give queue
                            // "Queue_Cy_T1_B2_C3" bound with key "SuggestKey_T1_B2", so every
                            // client of a branch receives its own copy.
                            String queue = String.format("Queue_Cy_%s_%s_%s",TenantId,BranchId,ClientCode);

                            // A durable, non-exclusive, non-auto-delete queue keeps messages while
                            // the device is offline.
                            channel.queueDeclare(queue,true,false,false,null);
                            channel.queueBind(queue,"cy.direct","SuggestKey_" + TenantId + "_" + BranchId);

                            QueueingConsumer consumer = new QueueingConsumer(channel);
                            // With auto-acknowledge, the broker removes each message as soon as it
                            // is delivered.
                            channel.basicConsume(queue, true, consumer);


                            while (true) {
                                // This blocks until a message arrives and throws
                                // InterruptedException when the thread is interrupted, which ends
                                // the loop.
                                QueueingConsumer.Delivery delivery = consumer.nextDelivery();
                                // The body is decoded with the platform default charset.
                                String message = new String(delivery.getBody());
                                String routingKey = delivery.getEnvelope().getRoutingKey();
                                Message msg = handler.obtainMessage();
                                msg.obj = message;
                                msg.what = 6;
                                handler.sendMessage(msg);
                            }
                        } catch (InterruptedException ie) {
                            break;
                        } catch (Exception e) {
                            // An interrupt during this sleep escapes the catch, and the finally
                            // block still closes everything before the outer catch ends the
                            // thread.
                            Thread.sleep(5000); // 断开连接后，每5秒尝试重连
                        } finally {
                            // Each attempt releases its channel and connection before retrying,
                            // and close errors are ignored.
                            if (channel != null) {
                                try {
                                    channel.close();
                                } catch (Exception ignored) {
                                }
                            }
                            if (connection != null) {
                                try {
                                    connection.close();
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    }
                }catch (InterruptedException ie){

                }
            }
        });
        subscribeThread.start();
    }

}
