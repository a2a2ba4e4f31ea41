/*
 * Builds a contact-form request: the constructor writes name, topic key, sex, messages, email and
 * attachment info into mSendData and sets the contact URL. The optional setters add phone, site
 * and company afterwards. The response body is not read, and any response handed to
 * setCommandResult counts as success.
 */
package com.talmetro.web.command;

import com.talmetro.tools.TalmetroDefine;

import org.json.JSONException;
import org.json.JSONObject;

public class AppContactCommand extends WebCommand {

    String mName;
    int mTopic;
    String mSex;
    String mSite;
    String mPhone;
    String mCompany;
    String mMessages;
    String mEmail;
    String mAttachInfo;

    // 이름, 주제, 성별, 메모, 이메일, 첨부정보
    public AppContactCommand(String name, int topic, String sex, String messages, String email, String attachInfo) {

        mName = name;
        mTopic = topic;
        mSex = sex;
        mMessages = messages;
        mEmail = email;
        mAttachInfo = attachInfo;

        try {
            mSendData.put("contact_name", mName);
            // The topic is sent as the string at index mTopic in ContactTopic.KEYS, not as the
            // number. The caller must pass an index inside that array, because an out-of-range
            // topic throws ArrayIndexOutOfBoundsException, which this JSONException catch does not
            // handle.
            mSendData.put("contact_topic", TalmetroDefine.TalmetroWebServerDefine.ContactTopic.KEYS[mTopic]);
            mSendData.put("contact_sex", mSex);
            mSendData.put("contact_messages", mMessages);
            mSendData.put("contact_email", mEmail);
            mSendData.put("contact_attach_info", mAttachInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mURL = "https://api.service.example/app/contact";
    }

    // 전화번호
    public void setPhone(String phone) {
        // Each optional setter stores the value and writes its own key into mSendData. Calling a
        // setter again replaces the earlier value, because put overwrites an existing key.
        mPhone = phone;
        try {
            mSendData.put("contact_phone", mPhone);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setSite(String site) {
        mSite = site;
        try {
            mSendData.put("contact_site", mSite);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 소속 및 회사
    public void setCompany(String company) {
        mCompany = company;
        try {
            mSendData.put("contact_company", mCompany);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int setCommandResult(JSONObject resultData) {
        return COMMAND_RESULT_SUCCESS;
    }
}
