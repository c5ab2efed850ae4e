package zenlania.dnn.services;

import static org.junit.Assert.assertEquals;
import static zenlania.dnn.RelayFixture.CLIENT_KEY;
import static zenlania.dnn.RelayFixture.CLIENT_PUBKEY;
import static zenlania.dnn.RelayFixture.SIGNER_KEY;
import static zenlania.dnn.RelayFixture.SIGNER_PUBKEY;

import android.content.Intent;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import zenlania.dnn.RelayFixture;
import zenlania.dnn.stubs.Device;

@RunWith(RobolectricTestRunner.class)
public class NativeSignerServiceTest {

    private RelayFixture relay;
    private ServiceController<NativeSignerService> controller;
    private NativeSignerService service;
    private RelayFixture.Client client;

    @Before
    public void startSigner() throws Exception {
        relay = new RelayFixture();
        new Device();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), NativeSignerService.class)
                .setAction(NativeSignerService.ACTION_START)
                .putExtra(NativeSignerService.EXTRA_PRIVATE_KEY, SIGNER_KEY)
                .putExtra(NativeSignerService.EXTRA_RELAYS, new String[] {relay.url()});
        controller = Robolectric.buildService(NativeSignerService.class, start).create().startCommand(0, 1);
        service = controller.get();
        relay.awaitMessage("[\"REQ\",\"nip46_");
        client = relay.new Client(CLIENT_KEY);
    }

    @After
    public void stopSigner() throws Exception {
        controller.destroy();
        client.closeBlocking();
        relay.stop();
    }

    @Test
    public void getPublicKeyAnswersKnownSenderOnly() throws Exception {
        System.out.println("TIME " + System.currentTimeMillis() + " " + android.os.SystemClock.uptimeMillis());
        client.request("get_public_key");
        client.expectNoReply();

        service.setKnownSender(CLIENT_PUBKEY, true);
        String id = client.request("get_public_key");
        JsonObject reply = client.reply();
        assertEquals(id, reply.get("id").getAsString());
        assertEquals(SIGNER_PUBKEY, reply.get("result").getAsString());
    }
}
