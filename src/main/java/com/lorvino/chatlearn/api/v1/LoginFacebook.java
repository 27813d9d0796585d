/*
 * Logs a user in by Facebook id on a background thread and reports the resulting user id to a
 * callback. The id is URL-encoded into the signed query, and the response status and body go onto
 * the callback before the outcome branch. That branch calls sfail() for a non-200 status,
 * success() with a UserId for an integer body, and fail() for any other body. ioerror() is called
 * when the request itself throws, and attempts repeat, each with a fresh client, while doRetry()
 * returns true.
 */
package com.lorvino.chatlearn.api.v1;

import android.app.Activity;

import com.talrodor.Chatandlearn.utility.AppLog;
import com.lorvino.chatlearn.api.v1.model.UserId;
import com.lorvino.chatlearn.preferences.Constants;
import com.lorvino.utils.Hash;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class LoginFacebook extends Request
{
    private String fbid;
    
    public LoginFacebook(String fbid_)
    {
        fbid = fbid_; 
    }

    @Override
    public void send(final GenericCallback callback)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                do {
                    callback.relax();
    
    
                    HttpClient hc = new DefaultHttpClient();

                    String code = null;
                    try {
                        // Encoding keeps ids with reserved characters from breaking the query; for
                        // example, a space becomes '+' and '&' becomes %26.
                        code = String.format("login-facebook?v=%s&fbid=%s",
                                Constants.SERVICE_VERSION,
                                URLEncoder.encode(fbid, "UTF-8")
                                );
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
    
                    String url = String.format(Constants.SERVICE_URL, code);
                    // request signature: hash of the endpoint code combined with the service salt
                    String secret = Hash.md5(Hash.md5(code) + Hash.md5("SERVICE_SALT_PLACEHOLDER"));
    
                    AppLog.Log("send", String.format("code=%s, url=%s", code, url));
    
                    HttpPost hp = new HttpPost(url);
                    hp.addHeader("secret", secret);
    
                    try
                    {
                        HttpResponse hr = hc.execute(hp);
                                                
                        callback.errorCode = hr.getStatusLine().getStatusCode();
                        callback.responseString = EntityUtils.toString(hr.getEntity());
                                              
                        // Unlike the email login, a non-200 status goes to sfail(), and no reason
                        // code is computed.
                        if (callback.errorCode != 200)
                        {
                            callback.sfail();
                        }
                        else
                        {
                            try
                            {
                                int user_id = Integer.parseInt(callback.responseString);
                                ((Callback)callback).userId = new UserId(user_id);
                                callback.success();
                            }
                            catch (NumberFormatException e)
                            {
                                ((Callback)callback).isNotFound = callback.responseString.contains("user not");
                                callback.fail();
                            } 
                        }
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        // Transport failures get their own ioerror() rather than fail().
                        callback.ioerror();
                    }
                    finally
                    {
                        hc.getConnectionManager().shutdown();
                    }
                } while (callback.doRetry());
            }   
        }).start();        
    }

    /**
     * Abstract, so each use is a subclass.
     */
    public static abstract class Callback extends GenericCallback
    {
        public String TAG = "v1.LoginFacebook";
        /**
         * Set only when a 200 body is not numeric; otherwise it is left as it was.
         */
        public boolean isNotFound;
        protected UserId userId;

        public Callback(Activity activity_)
        {
            super("LoginFacebook.Callback", activity_);
        }

        @Override
        public void responseIsEmpty()
        {
            AppLog.Error(String.format("v1.LoginFacebook(%d)", errorCode), "Пустой успешный ответ, возможно fbid не является удовлетворительным.");
        }
    }
}
