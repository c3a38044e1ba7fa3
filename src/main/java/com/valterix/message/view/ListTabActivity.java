package com.valterix.message.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valterix.message.net.MessageClient;
import com.valterix.message.store.FeedbackItem;
import com.valterix.message.store.MessageGroup;
import com.valterix.message.store.MessageStore;

/**
 * Every message of one type: system, friends, world or group. Friends messages open
 * EnterMessageActivity to reply to their sender.
 */
public class ListTabActivity extends Activity {

    private LinearLayout mainContainer;
    private EditText messageInput;
    private String type;

    ProgressDialog progressDialog;
    MessageClient client = new MessageClient();
    String messageBody;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MessageGroup tabElement = (MessageGroup) getIntent().getSerializableExtra("com.valterix.tabs.tabElement");
        type = tabElement.getType().toLowerCase();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(tabElement.getType().concat("_newMess"), false).commit();

        setContentView(type.equals("system") ? AppResources.LayoutRes.tab_list_system
                : type.equals("friends") ? AppResources.LayoutRes.tab_list_friends
                : AppResources.LayoutRes.tab_list_world_group);
        mainContainer = (LinearLayout) findViewById(AppResources.IdRes.allList_main_container);

        for (final FeedbackItem item : tabElement.getMessages()) {
            TextView view = new TextView(this);
            // What a message lacks is left out.
            String body = TextUtils.isEmpty(item.getHtml()) ? item.getBody() : Html.fromHtml(item.getHtml()).toString();
            view.setText((TextUtils.isEmpty(item.getSender()) ? "" : item.getSender() + "  ") + item.getDate() + "\n"
                    + (body == null ? "" : body));
            view.setPadding(0, 0, 0, 16);
            if (type.equals("friends")) {
                view.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        startActivity(new Intent(ListTabActivity.this, EnterMessageActivity.class)
                                .putExtra("com.valterix.tabs.receiver", item.getSender())
                                .putExtra("com.valterix.tabs.isNew", false));
                    }
                });
            }
            mainContainer.addView(view);
        }

        findViewById(AppResources.IdRes.allList_delete).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mainContainer.removeAllViews();
                MessageStore.deleteMessagesOfType(type);
            }
        });

        View newText = findViewById(AppResources.IdRes.friends_newText);
        if (newText != null) {
            newText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startActivity(new Intent(ListTabActivity.this, EnterMessageActivity.class)
                            .putExtra("com.valterix.tabs.isNew", true));
                }
            });
        }

        messageInput = (EditText) findViewById(AppResources.IdRes.allList_edittext);
        Button sendButton = (Button) findViewById(AppResources.IdRes.allList_send);
        if (sendButton != null) {
            sendButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    progressDialog = ProgressDialog.show(ListTabActivity.this, "", "Sending", true);
                    messageBody = messageInput.getText().toString();
                    messageInput.setText("");
                    new SendThread(new Handler()).start();
                }
            });
        }
    }

    class SendThread extends Thread {
        Handler handler;

        public SendThread(Handler handler) {
            this.handler = handler;
        }

        public void run() {
            client.sendMessage(ListTabActivity.this, type, "", messageBody, "", "", "");
            handler.post(new Runnable() {
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(ListTabActivity.this, client.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
