/*
 * Shows the privacy policy text from a raw resource along with the app version, then reports the
 * user's choice back to the launching activity through the activity result. Agree sets RESULT_OK
 * and disagree sets RESULT_CANCELED; both log the click and finish.
 */
package com.sz.tci.blekds;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import android.support.v7.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class PrivacyPolicyActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        TextView version = findViewById(R.id.version);
        TextView userProtocol_tv = findViewById(R.id.user_protocol_tv);
        Button btn_disagree = findViewById(R.id.btn_disagree);
        Button btn_agree = findViewById(R.id.btn_agree);

        version.setText(StartActivity.appVersion);


        // Try-with-resources closes the raw stream. On any read failure the stack trace is printed
        // and the text view keeps whatever the layout gave it.
        try (InputStream inputStream = getResources().openRawResource(R.raw.privacy_policy)) {
            InputStreamReader inputreader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            BufferedReader buffreader = new BufferedReader(inputreader);
            String line;
            StringBuilder text = new StringBuilder();
            // readLine strips line endings, so each line gets '\n' appended back, including the
            // last one.
            while(( line = buffreader.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            userProtocol_tv.setText(text.toString());

        } catch (Exception e){
            e.printStackTrace();
        }

        // Lets the TextView scroll long policy text by itself.
        userProtocol_tv.setMovementMethod(ScrollingMovementMethod.getInstance());

        btn_disagree.setOnClickListener(this::onDisagreeClick);
        btn_agree.setOnClickListener(this::onAgreeClick);

    }


    private void onAgreeClick(View view) {
        Utils.writeLog("PrivacyPolicyActivity_agreeBtn");
        // The launching activity reads RESULT_OK as consent given.
        setResult(RESULT_OK);
        finish();
    }

    private void onDisagreeClick(View view) {
        Utils.writeLog("PrivacyPolicyActivity_disagreeBtn");
        setResult(RESULT_CANCELED);
        finish();
    }

}
