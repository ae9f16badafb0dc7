/*
 * Drives the app's three helpdesk ticket actions end to end against a local server on port 8765,
 * which accepts only the API key listed in its seed file. Each action goes through Host as a page
 * call to GCMPlugin, and the test reads the plugin's reply JSON. The server's private ticket map
 * is then read by reflection to confirm what was stored. Rejections come back with their HTTP
 * status: a wrong key, a bad email, a wrong path and an unknown ticket id. A finally block stops
 * the server even when an assertion fails.
 */
package com.brisaria.whirlpoolmt.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** CREATE_FRESHDESK_TICKET, UPDATE_FRESHDESK_TICKET and UPDATE_NOTE_FRESHDESK_TICKET against the helpdesk stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
public class HelpdeskTicketTest {
    /**
     * Endpoint and key sent with every action; the rejection case swaps the key for one the seed
     * does not list.
     */
    private static final String API = "'apiEndPoint':'http://localhost:8765/api/v2/tickets','apiKey':'fd-key-1'";
    private static final String CALLER = ",'name':'Ravi','priorityCnt':'2','statusCnt':'2','responderId':'7'";

    @Test
    @SuppressWarnings("unchecked")
    public void ticketIsCreatedUpdatedAndNotedWithAttachmentsAndRejectionsComeBack() throws Exception {
        Path seed = Files.createTempFile("desk", ".json");
        Files.writeString(seed, "{\"apiKeys\":[\"fd-key-1\"]}");
        // The port must match the one in API, and the seed path must be written before the server
        // starts.
        server.GenericServer srv = server.GenericServer.start(8765, seed.toString());
        try {
            Host host = Host.start(null);
            // The three-byte file sits in the app's files folder so the plugin can read it as an
            // attachment.
            File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "fridge.jpg");
            Files.write(photo.toPath(), new byte[] { 1, 2, 3 });

            JSONObject created = ticket(host, "CREATE_FRESHDESK_TICKET", API + CALLER
                    + ",'email':'ravi@example.com','complaintKey':'Fridge not cooling','image1':'" + photo + "'");
            assertEquals(201, created.getInt("response_status"));
            assertEquals("success", created.getString("fStatus"));
            long id = created.getLong("tokenID");
            // The reported location is the endpoint followed by the new ticket's id.
            assertEquals("http://localhost:8765/api/v2/tickets/" + id, created.getString("ticketIdLoc"));
            assertEquals(200, ticket(host, "UPDATE_FRESHDESK_TICKET", API + ",'tokenID':" + id + ",'status':'3','localImage':'" + photo + "'")
                    .getInt("response_status"));
            assertEquals(201, ticket(host, "UPDATE_NOTE_FRESHDESK_TICKET", API + ",'tokenID':" + id + ",'note':'Called again'")
                    .getInt("response_status"));
            // The server keeps tickets in a private map keyed by id, so reflection is the only way
            // to inspect what it stored.
            Field tickets = srv.getClass().getDeclaredField("tickets");
            tickets.setAccessible(true);
            Map<String, Object> kept = ((Map<Long, Map<String, Object>>) tickets.get(srv)).get(id);
            assertEquals(3L, kept.get("status"));
            // Two attachments: image1 sent on create and localImage sent on update.
            assertEquals(2, ((List<?>) kept.get("attachments")).size());
            assertEquals("Called again", ((Map<String, Object>) ((List<?>) kept.get("conversations")).get(0)).get("body"));

            JSONObject denied = ticket(host, "CREATE_FRESHDESK_TICKET", API.replace("fd-key-1", "stale") + CALLER + ",'email':'ravi@example.com'");
            assertEquals(401, denied.getInt("response_status"));
            assertTrue(denied.getString("response").contains("invalid_credentials"));
            JSONObject invalid = ticket(host, "CREATE_FRESHDESK_TICKET", API + CALLER + ",'email':'not-an-email'");
            assertEquals(400, invalid.getInt("response_status"));
            assertTrue(invalid.getString("response").contains("Validation failed"));
            JSONObject elsewhere = ticket(host, "CREATE_FRESHDESK_TICKET", // a server that sends no request id
                    API.replace("api/v2/tickets", "genericserver/index") + CALLER + ",'email':'ravi@example.com'");
            assertEquals(404, elsewhere.getInt("response_status"));
            // 999 is an id that no created ticket has.
            assertEquals(404, ticket(host, "UPDATE_FRESHDESK_TICKET", API + ",'tokenID':999,'status':'3'").getInt("response_status"));
            assertEquals(404, ticket(host, "UPDATE_NOTE_FRESHDESK_TICKET", API + ",'tokenID':999").getInt("response_status"));
        } finally {
            srv.stop();
        }
    }

    private static JSONObject ticket(Host host, String action, String fields) throws Exception {
        // Single quotes become double quotes inside a one-element array, so 'note':'x' is sent as
        // [{"note":"x"}]; the first result is read right after the call returns, so the action is
        // expected to have answered by then.
        String id = host.call("GCMPlugin", action, ("[{" + fields + "}]").replace('\'', '"'));
        return new JSONObject(host.results.get(id).get(0).getMessage());
    }
}
