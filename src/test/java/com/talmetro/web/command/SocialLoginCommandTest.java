package com.talmetro.web.command;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocialLoginCommandTest {

    @Test
    public void aReplyNeedsItsOwnTokenAndUid() throws Exception {
        SocialLoginCommand cmd = new SocialLoginCommand("fb-token", "100000001", 1);
        assertEquals(-4, cmd.setCommandResult(new JSONObject().put("uid", "10001")));
        assertEquals(-4, cmd.setCommandResult(new JSONObject().put("token", "t1").put("uid", "null")));
        assertEquals(0, cmd.setCommandResult(new JSONObject().put("token", "t1").put("uid", "10001")));
    }
}
