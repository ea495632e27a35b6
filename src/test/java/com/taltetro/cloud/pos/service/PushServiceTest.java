package com.taltetro.cloud.pos.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.taltetro.cloud.pos.UserSteps;
import com.taltetro.cloud.pos.activity.TisListActivity;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.posmain.PosMainActivity;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Push messages through the local RabbitMQ broker (see the README): after login, home starts PushService, which
 * declares its queue, binds it to cy.direct with the branch's key, and shows what the cloud publishes
 * there as a notification that opens the suggestions list.
 */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

    @Test
    public void aMessageForTheBranchIsNotifiedAndOpensTheSuggestions() throws Exception {
        Notification shown = publishAfterLogin(UserSteps.loginToHome(), "您的建议已回复");
        assertEquals("云POS餐饮", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("您的建议已回复", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(TisListActivity.class.getName(), open.getComponent().getClassName());
    }

    /**
     * Runs the PushService that home started (login left the broker in the PushServer preference and
     * the tenant, branch and client code in SysParams), publishes text as the cloud does, and returns
     * the notification it shows.
     */
    public static Notification publishAfterLogin(PosMainActivity home, String text) throws Exception {
        Intent started;
        do {
            started = shadowOf(home).getNextStartedService();
        } while (started != null && !PushService.class.getName().equals(started.getComponent().getClassName()));
        assertEquals("home started the push service", PushService.class.getName(), started.getComponent().getClassName());
        String tenant = DbSQLite.GetSysParam("TenantId", ""), branch = DbSQLite.GetSysParam("BranchId", "");
        String queue = String.format("Queue_Cy_%s_%s_%s", tenant, branch, DbSQLite.GetSysParam("ClientCode", ""));

        // The cloud's side: it owns the exchange, the app only binds to it.
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        Connection cloud = factory.newConnection();
        Channel channel = cloud.createChannel();
        channel.exchangeDeclare("cy.direct", "direct", true);
        channel.queueDelete(queue);

        PushService service = Robolectric.buildService(PushService.class, started).create().startCommand(0, 1).get();
        int consumers = 0;
        for (int i = 0; i < 100 && consumers == 0; i++) {
            Channel probe = cloud.createChannel();
            try {
                consumers = probe.queueDeclarePassive(queue).getConsumerCount();
                probe.close();
            } catch (IOException notDeclaredYet) {
                // the broker closes the probe channel
            }
            if (consumers == 0) Thread.sleep(200);
        }
        assertEquals("the app consumes from " + queue, 1, consumers);

        channel.basicPublish("cy.direct", "SuggestKey_" + tenant + "_" + branch, null, text.getBytes("utf-8"));
        NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        UserSteps.waitUntil("the notification", () -> shadowOf(notifications).size() == 1);

        ReflectionHelpers.<Thread>getField(service, "subscribeThread").interrupt();
        channel.queueDelete(queue);
        cloud.close();
        return shadowOf(notifications).getAllNotifications().get(0);
    }
}
