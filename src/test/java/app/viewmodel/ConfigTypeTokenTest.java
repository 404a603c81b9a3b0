/*
 * Parses a reply with Gson through ConfigTypeToken's type and checks that data comes back as a
 * real ConfigData.
 */
package app.viewmodel;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import model.ApiResponse;
import model.ConfigData;
import org.junit.Test;

public class ConfigTypeTokenTest {
    @Test
    public void gsonBuildsConfigDataFromTheToken() {
        // message and the other ConfigData fields are absent, so they stay null or 0.
        ApiResponse<ConfigData> reply = new Gson().fromJson(
            "{\"success\":true,\"data\":{\"timeZone\":\"UTC+07:00\"}}", new ConfigTypeToken().getType());
        // Without the generic type Gson would build a map here and the cast would fail.
        assertEquals("UTC+07:00", reply.getData().getTimeZone());
    }
}
