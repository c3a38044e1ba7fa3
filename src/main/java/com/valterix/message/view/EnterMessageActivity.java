/*
 * Lets the user write a message to another user, either as a new message with a typed receiver or
 * as a reply to the receiver passed in the intent extra. A click shows a blocking progress dialog,
 * copies the input into fields and starts SendThread, which calls MessageClient.sendMessage off
 * the main thread. The thread then posts FinishThread through a Handler made on the main thread,
 * which dismisses the dialog, toasts the client's message and closes the screen.
 */
package com.valterix.message.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valterix.message.net.MessageClient;

public class EnterMessageActivity extends Activity {

    ProgressDialog progressDialog;

    RelativeLayout layout;
    EditText newMessageInput;
    EditText messageInput;
    EditText receiverInput;
    TextView topicView;
    String receiver;
    boolean isNew;
    MessageClient client = new MessageClient();
    String messageBody;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(AppResources.LayoutRes.enter_message);
        layout = (RelativeLayout) findViewById(AppResources.IdRes.mess_layout);
        PreferenceManager.getDefaultSharedPreferences(this).getString("userName", "");

        topicView = (TextView) findViewById(AppResources.IdRes.mess_topic);
        newMessageInput = (EditText) findViewById(AppResources.IdRes.mess_edittext_new);
        messageInput = (EditText) findViewById(AppResources.IdRes.mess_edittext);
        receiverInput = (EditText) findViewById(AppResources.IdRes.mess_editreceiver);

        receiver = getIntent().getStringExtra("com.valterix.tabs.receiver");
        // Without the extra, the screen opens in reply mode.
        isNew = getIntent().getBooleanExtra("com.valterix.tabs.isNew", false);

        Button sendButton = (Button) findViewById(AppResources.IdRes.mess_send_new);
        sendButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                progressDialog = ProgressDialog.show(EnterMessageActivity.this,
                        "", "Sending", true);
                // In compose mode the typed receiver replaces the one from the intent.
                receiver = receiverInput.getText().toString();
                messageBody = newMessageInput.getText().toString();
                // Created inside the click handler, which runs on the main thread, so work posted
                // to it runs there too.
                Handler handle = new Handler();
                new SendThread(handle).start();

            }
        });

        Button replyButton = (Button) findViewById(AppResources.IdRes.mess_send);

        replyButton.setOnClickListener(new Button.OnClickListener() {
                                           public void onClick(View v) {
                                               progressDialog = ProgressDialog.show(EnterMessageActivity.this,
                                                       "", "Sending", true);
                                               messageBody = messageInput.getText().toString();
                                               Handler handle = new Handler();
                                               new SendThread(handle).start();

                                           }
                                       }
        );

        // Both sets of views are declared in the layout; the views of the mode not in use are
        // removed so only one input and one button remain.
        if (isNew) {
            topicView.setText("Compose Message");
            layout.removeView(replyButton);
            layout.removeView(messageInput);
        } else {
            topicView.setText("TO: " + receiver);
            layout.removeView(sendButton);
            layout.removeView(newMessageInput);
            layout.removeView(receiverInput);
        }
    }

    /**
     * Runs the network call away from the main thread. Because the type is "friends", not "0", a
     * successful send is reported as "Message Sent".
     */
    class SendThread extends Thread {
        Handler handler;

        public SendThread(Handler handler) {
            this.handler = handler;
        }

        public void run() {
            try {
                client.sendMessage(EnterMessageActivity.this, "friends", receiver, messageBody, "", "", "");
                // An interrupt during the short pause is ignored and the finish step is still
                // posted.
                sleep(100);
            } catch (InterruptedException e) {
            }
            handler.post(new FinishThread());
        }
    }

    /**
     * Used only as a Runnable posted to the handler, so its run method executes on the main thread
     * rather than as a separate thread.
     */
    class FinishThread extends Thread {
        FinishThread() {
        }

        public void run() {

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // Shows whatever outcome text the client stored, such as "Message Sent" or "Connection
            // Error".
            Toast.makeText(EnterMessageActivity.this, client.getMessage(), Toast.LENGTH_LONG).show();

            finish();
        }
    }
}
