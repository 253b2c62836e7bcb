/*
 * Tests the display and identity helpers of ClientUtil: name masking, grouping of the device id,
 * and building the shared client from the device id and the saved client.txt.
 */
package net.lanbeno.waiting.client;

import static net.lanbeno.waiting.client.AppTest.dataDir;
import static net.lanbeno.waiting.client.AppTest.setDeviceId;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.lanbeno.waiting.lib.Client;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClientUtilTest {

    @Test
    public void masksNames() {
        assertEquals("", ClientUtil.maskName(""));
        // A single character is left as it is; with two or three, the last becomes ○.
        assertEquals("김", ClientUtil.maskName("김"));
        assertEquals("김○", ClientUtil.maskName("김철"));
        assertEquals("김철○", ClientUtil.maskName("김철수"));
        assertEquals(" 님", ClientUtil.maskName2(""));
        assertEquals("김 님", ClientUtil.maskName2("김"));
        assertEquals("김○ 님", ClientUtil.maskName2("김철"));
        // maskName2 adds " 님", even to an empty name, and keeps only two characters of a
        // four-character name.
        assertEquals("남궁○ 님", ClientUtil.maskName2("남궁민수"));
    }

    @Test
    public void showsDeviceIdInGroups() {
        Client client = new Client();
        client.id = "0123456789ABCDEF";
        assertEquals("0123-4567-89AB-CDEF", ClientUtil.getDevIdHumanReadable(client));
        client.id = "0123456789ABCDE";
        // Fifteen characters, one short of four groups of four, give the error text.
        assertEquals("DEV-ID ERROR", ClientUtil.getDevIdHumanReadable(client));
    }

    @Test
    public void makeClientPadsIdAndLoadsSavedClient() throws Exception {
        setDeviceId("abc");
        File saved = new File(dataDir(), "client.txt");
        Files.write(saved.toPath(), "{\"name\":\"Saved\",\"version\":7}".getBytes(StandardCharsets.UTF_8));
        MainApplication.init(RuntimeEnvironment.getApplication());
        // The id abc is uppercased and left-padded with zeros to 16 characters.
        assertEquals("0000000000000ABC", MainApplication.CLIENT.client.id);
        assertEquals("Saved", MainApplication.CLIENT.client.name);
        // The saved name is kept, but the saved version 7 is not; 1 is expected.
        assertEquals(1, MainApplication.CLIENT.client.version);
        Files.write(saved.toPath(), "{broken".getBytes(StandardCharsets.UTF_8));
        ClientUtil.MakeClient(RuntimeEnvironment.getApplication());
        // Unparsable JSON resets the name to empty, while the id is still built from the device.
        assertEquals("", MainApplication.CLIENT.client.name);
        assertEquals("0000000000000ABC", MainApplication.CLIENT.client.id);
        Files.write(saved.toPath(), new byte[0]);
        ClientUtil.MakeClient(RuntimeEnvironment.getApplication());
        assertEquals("0000000000000ABC", MainApplication.CLIENT.client.id);
    }
}
