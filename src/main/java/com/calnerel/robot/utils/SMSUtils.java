/*
 * Carries out a two-step SMS login against the server. getVerificationCode posts the phone number
 * asynchronously and, when the reply comes, saves the first Set-Cookie value under "sessionid"
 * through SharedManager, using the current activity as the Context. loginVerificationCode later
 * reads that value and sends it as the cookie header with the phone and code. It returns the
 * server's "code" field. If the first reply has not been stored yet, the default "0" is sent
 * instead.
 */
package com.calnerel.robot.utils;

import com.calnerel.robot.base.AppManager;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class SMSUtils {

    /**
     * Replaced with a new client on every call to either method.
     */
    private static OkHttpClient client;

    public static void getVerificationCode(String phone) {

        client = new OkHttpClient();
        FormBody body=new FormBody.Builder()
                .add("phone",phone)
                .build();
        Request request=new Request.Builder()
                .url(Constant.URL_GET_SMS)
                .post(body)
                .build();
        client.newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A failure is only printed, so no session id is stored and a later login
                        // sends the stored or default value.
                        System.out.println("调用失败");
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        System.out.println(response.body().string());
                        List<String> cookies=response.headers().values("Set-Cookie");
                        if(cookies.isEmpty()) return;
                        // Keeps only the name=value part, for example "JSESSIONID=abc; Path=/"
                        // becomes "JSESSIONID=abc".
                        String sessionId=cookies.get(0).split(";")[0];
                        SharedManager.putSharedPreferences(AppManager.getAppManager().currentActivity(),"sessionid",sessionId);
                    }
                });
    }

    public static int loginVerificationCode(String phone,String code){
        String sessionId=(String)SharedManager.getSharedPreferences(AppManager.getAppManager().currentActivity(),"sessionid","0");
        client=new OkHttpClient();
        FormBody body=new FormBody.Builder()
                .add("phone",phone)
                .add("verification",code).build();
        Request request=new Request.Builder()
                .url(Constant.URL_LOGIN)
                .post(body)
                .addHeader("cookie",sessionId).build();
        try {
            // execute() blocks until the reply arrives, so this method must be called off the UI
            // thread.
            Response response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("Unexpected code " + response);
            }
            String res = response.body().string();
            System.out.println(res);
            JSONObject object=new JSONObject(res);
            // The cast works only when the JSON value is an integer; any other type throws, is
            // caught, and ends with 1.
            return (int)object.get("code");

        } catch (Exception e) {
            e.printStackTrace();
        }
        // A non-2xx status, an I/O error, bad JSON or a missing "code" all end here with 1.
        return 1;
    }

}
