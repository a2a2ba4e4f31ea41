/*
 * Wraps login, signup, social login and general command sending behind one lazily created shared
 * instance. Each outgoing command gets two callbacks: the caller's own and a shared internal
 * callback that records the UID and access token after a successful login, signup or social login.
 * The internal callback clears the token when the server rejects it, and isLogin reads that token.
 * Commands go out through a handler built in the constructor.
 */
package com.talmetro.web;

import com.talmetro.web.command.SocialLoginCommand;
import com.talmetro.web.command.UserInfoCommand;
import com.talmetro.web.command.UserLoginCommand;
import com.talmetro.web.command.UserSignupCommand;
import com.talmetro.web.command.WebCommand;

public class TalmetroWebServer {
    private final static Class C = TalmetroWebServer.class;

    /**
     * Created on the first getInstance call; later calls return the same object.
     */
    private static TalmetroWebServer sSingleton = null;

    private TalmetroWebServerHandler mWebServerHandler;
    private String mAccessToken;
    private String mUID;
    
    private String mSocialUid;
    private String mSocialAccessToken;
    /**
     * Provider code from the last socialLogin call; facebookLogin passes 1.
     */
    private int mSocialProvider;

    private TalmetroWebServer() {
        mWebServerHandler = new TalmetroWebServerHandler(this);
    }

    public static final TalmetroWebServer getInstance() {
        if (sSingleton == null) {
            sSingleton = new TalmetroWebServer();
        }

        return sSingleton;
    }

    /**
     * Runs for every command sent from this class. A success from one of the three login or signup
     * commands overwrites mUID and mAccessToken with the command's result. A token error clears
     * only the token, so mUID keeps its last value while isLogin turns false. Other result codes
     * change nothing.
     */
    WebCommand.WebCommandResultCallback mServerCommandResultCallback = new WebCommand.WebCommandResultCallback() {

        @Override
        public void execute(WebCommand cmd, int nResultCode) {
            
            if (nResultCode == WebCommand.COMMAND_RESULT_SUCCESS) {
                if (cmd instanceof UserLoginCommand) {
                    UserLoginCommand castCommand = (UserLoginCommand) cmd;
                    mUID = castCommand.getResultUID();
                    mAccessToken = castCommand.getResultUserToken();
                    
                } else if (cmd instanceof UserSignupCommand) {
                    UserSignupCommand castCommand = (UserSignupCommand) cmd;
                    mUID = castCommand.getResultUID();
                    mAccessToken = castCommand.getResultUserToken();
                    
                } else if (cmd instanceof SocialLoginCommand) {
                    SocialLoginCommand castCommand = (SocialLoginCommand) cmd;
                    mUID = castCommand.getResultUID();
                    mAccessToken = castCommand.getResultUserToken();
                }
                
            } else if (nResultCode == WebCommand.COMMAND_RESULT_FAIL_USER_TOKEN_ERROR) {
                // access token rejected by the server
                mAccessToken = null;
                
            }
        }
    };

    //
    // Public Web Command APIs for Login/Signup/Social Login Command
    //
    public void login(String email, String passwd, WebCommand.WebCommandResultCallback commandCb){
        // Attaches the shared callback first and the caller's callback second, then hands the
        // command to the handler. The caller's callback may be null, as in the two-argument
        // overload.
        UserLoginCommand cmd = new UserLoginCommand(email, passwd);
        cmd.setServerCommandResultCallback(mServerCommandResultCallback);
        cmd.setCommandResultCallback(commandCb);
        mWebServerHandler.sendCommand(cmd);
    }
    
    public void login(String email, String passwd) {
        login(email, passwd, null);
    }
    
    public void signup(String email, String password, String name, String phoneNumber,
            WebCommand.WebCommandResultCallback cb) {
        // appType 0 selects the UserSignupCommand constructor that takes no app type.
        signup(email, password, name, phoneNumber, 0, cb);
    }
    
    public void signup(String email, String password, String name, String phoneNumber, int appType) {
        signup(email, password, name, phoneNumber, appType, null);
    }

    public void signup(String email, String password, String name, String phoneNumber, int appType,
            WebCommand.WebCommandResultCallback cb) {
    
        WebCommand cmd = null;
        // A non-zero appType goes to the command, where 1 sends app_name "guardian". 0 is treated as "not given".
        if (appType == 0){
            cmd = new UserSignupCommand(email, password, name, phoneNumber);
        } else{
            cmd = new UserSignupCommand(email, password, name, phoneNumber, appType);
        }
        cmd.setServerCommandResultCallback(mServerCommandResultCallback);
        cmd.setCommandResultCallback(cb);
        mWebServerHandler.sendCommand(cmd);
    }
    
    public void signup(String email, String password, String name, String phoneNumber) {
        signup(email, password, name, phoneNumber, 0, null);
    }
    
    public void facebookLogin(String accessToken, String uid){
        socialLogin(accessToken, uid, 1);
    }
    
    public void facebookLogin(String accessToken, String uid, WebCommand.WebCommandResultCallback cb){
        socialLogin(accessToken, uid, 1, cb);
    }
    
    public void socialLogin(String accessToken, String uid, int provider) {
        socialLogin(accessToken, uid, provider, null);
    }
    
    /**
     * Stores the social credentials and provider before sending. They stay set even if the login
     * then fails.
     */
    public void socialLogin(String accessToken, String uid, int provider, WebCommand.WebCommandResultCallback cb){
        mSocialAccessToken = accessToken;
        mSocialUid = uid;
        mSocialProvider = provider;
        SocialLoginCommand cmd = new SocialLoginCommand(accessToken, uid, provider);
        cmd.setServerCommandResultCallback(mServerCommandResultCallback);
        cmd.setCommandResultCallback(cb);
        mWebServerHandler.sendCommand(cmd);
    }
    
    
    //
    // Public Methods
    //
    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    public String getAccessToken(){
        return mAccessToken;
    }

    public void setUID(String uid) {
        mUID = uid;
    }

    public String getUID(){
        return mUID;
    }
    
    /**
     * True whenever a token is held, whether it came from a login result or from setAccessToken.
     * The shared callback sets it back to null when the server rejects the token.
     */
    public boolean isLogin(){
    	return mAccessToken!=null;
    }
    
    /**
     * Sends a command built outside this class. It still gets the shared callback, so a token
     * error from it also logs the user out here. Unlike the login methods, this one never sets a
     * caller callback; the command keeps whatever it already had.
     */
    public void sendCommand(WebCommand cmd){
        cmd.setServerCommandResultCallback(mServerCommandResultCallback);
        
        if (cmd instanceof UserInfoCommand) {
            // Before any login result or setUID call, a user-info command goes out without a
            // me-UID.
            if (mUID != null){
                UserInfoCommand castCommand = (UserInfoCommand)cmd; 
                castCommand.setMeUid(mUID);
            }
            
        }

        mWebServerHandler.sendCommand(cmd);
    }
}
