/*
 * Fetches a translated conversation from the service on a background thread and hands it to a
 * callback. send builds a signed query from the conversation, posts it, and records the status and
 * body on the callback. It then calls info() and either success() or fail(); a 200 body is parsed
 * as JSON into a TranslateConversation that is stored on the callback. The whole attempt repeats,
 * with a fresh HTTP client each time, while the callback's doRetry() returns true.
 */
package com.lorvino.chatlearn.api.v1;

import android.app.Activity;

import com.talrodor.Chatandlearn.utility.AppLog;
import com.lorvino.chatlearn.api.v1.model.Conversation;
import com.lorvino.chatlearn.api.v1.model.TranslateConversation;
import com.lorvino.chatlearn.preferences.Constants;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTranslateConversation extends Request
{
    /**
     * Source of both the user_id and conversation query values, read again on each attempt.
     */
    Conversation conversation;
    
    public GetTranslateConversation(Conversation conversation_)
    {
        conversation = conversation_;            
    }

    @Override
    public void send(final GenericCallback callback)
    {        
        // send returns at once; all network work and every callback method run on this new thread,
        // not the caller's.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                do {
                    callback.relax();
    
    
                    // Each attempt gets a new client, and the finally block shuts its connection
                    // manager down whether the attempt succeeded, failed or threw.
                    HttpClient hc = new DefaultHttpClient();
    
                    String code = String.format("get-translate-conversation?v=%s&user_id=%s&conversation=%s",
                            Constants.SERVICE_VERSION,
                            conversation.from().toString(),
                            conversation.toString()
                            );
    
                    String url = String.format(Constants.SERVICE_URL, code);
                    // The header signature is derived from the query part alone, so any change to
                    // the query format changes what is signed.
                    String secret = getSecret(code);
    
                    AppLog.Log("GetTranslateConversation.send", String.format("code=%s, url=%s", code, url));
    
                    HttpPost hp = new HttpPost(url);
                    hp.addHeader("secret", secret);
    
                    try
                    {
                        HttpResponse hr = hc.execute(hp);
                                      
                        callback.errorCode = hr.getStatusLine().getStatusCode();
                        callback.responseString = EntityUtils.toString(hr.getEntity());
                        // info() sees the status and body of every response that arrived, before
                        // the outcome branch.
                        callback.info();
                        
                        if (callback.errorCode != 200)
                        {
                            callback.fail();
                        }
                        else
                        {
                            // The callback passed to send must be a
                            // GetTranslateConversation.Callback, because the parsed result is
                            // stored through a cast. A body that is not a JSON object, or that
                            // TranslateConversation rejects, sets notInitialized and ends in
                            // fail().
                            try {
                                ((Callback)callback).response = new TranslateConversation(new JSONObject(callback.responseString));
                                ((Callback)callback).notInitialized = false;
                                callback.success();
                            } catch (JSONException e) {
                                ((Callback)callback).notInitialized = true;
                                e.printStackTrace();
                                callback.fail();
                            } catch (TranslateConversation.DataNotInitialized e) {
                                ((Callback)callback).notInitialized = true;
                                e.printStackTrace();
                                callback.fail();
                            }
                        }
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        callback.fail();
                    }
                    finally
                    {
                        hc.getConnectionManager().shutdown();
                    }
                } while (callback.doRetry());
            }    
        }).start();
    }

    public static class Callback extends GenericCallback
    {

        /**
         * Parsed result, set only after a 200 response parses without error.
         */
        protected TranslateConversation response;
        /**
         * True after a 200 response whose body could not be parsed; a non-200 status leaves it as
         * it was.
         */
        protected boolean notInitialized = false;

        public Callback(Activity activity)
        {
            super("GetTranslateConversation.Callback", activity);
        }

        @Override
        public void success()
        {
            AppLog.Error("SetTranslateConversation.Callback.success", "Пустой обработчик");
        }

    }
}
