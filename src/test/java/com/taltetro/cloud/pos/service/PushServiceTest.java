package com.taltetro.cloud.pos.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.taltetro.cloud.pos.ApplicationExt;
import com.taltetro.cloud.pos.db.DbSQLite;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * J36 against the local RabbitMQ broker (see the README): the app's PushService declares its
 * queue, binds it to cy.direct with the branch's key, and consumes what the cloud publishes there.
 */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

    @Test
    public void consumesWhatIsPublishedForItsBranch() throws Exception {
        // What login leaves: shakehands' RabbitPushServer in the PushServer preference, and the
        // tenant, branch and client code from login and clientinfo in SysParams.
        ApplicationExt app = (ApplicationExt) RuntimeEnvironment.getApplication();
        app.TenantId = 9036;
        app.BranchId = 36;
        app.getSharedPreferences("PushServer", Context.MODE_PRIVATE).edit()
                .putString("PushServer", Base64.encodeToString("127.0.0.1:5672\tguest\tguest".getBytes("utf-8"), Base64.NO_WRAP))
                .commit();
        DbSQLite.SetSysParam("TenantId", "9036");
        DbSQLite.SetSysParam("BranchId", "36");
        DbSQLite.SetSysParam("ClientCode", "01");
        String queue = "Queue_Cy_9036_36_01";

        // The cloud's side: it owns the exchange, the app only binds to it.
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        Connection cloud = factory.newConnection();
        Channel channel = cloud.createChannel();
        channel.exchangeDeclare("cy.direct", "direct", true);
        channel.queueDelete(queue);

        PushService service = Robolectric.buildService(PushService.class).create().startCommand(0, 1).get();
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

        shadowOf(Looper.getMainLooper()).idle();
        channel.basicPublish("cy.direct", "SuggestKey_9036_36", null, "reply to suggestion 7".getBytes("utf-8"));
        for (int i = 0; i < 100 && !service.incomingMessageHandler.hasMessages(6); i++) Thread.sleep(100);

        // The consumed body waits on the main looper for the service's handler.
        Message msg = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
        while (msg != null && msg.getTarget() != service.incomingMessageHandler) msg = ReflectionHelpers.getField(msg, "next");
        assertNotNull("the consumed body reached the service's handler", msg);
        assertEquals(6, msg.what);
        assertEquals("reply to suggestion 7", msg.obj);
        assertEquals(0, channel.messageCount(queue));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.incomingMessageHandler.hasMessages(6));

        ReflectionHelpers.<Thread>getField(service, "subscribeThread").interrupt();
        channel.queueDelete(queue);
        cloud.close();
    }
}
