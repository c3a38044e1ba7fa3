/*
 * Shows the first feedback message of the group passed in by the tab screen and sends the user's
 * answer back. onCreate clears the "feedback_newMess" flag, so CreateTabsActivity shows the plain
 * feedback icon on its next rebuild. onStart inflates the layout, then fills or removes the
 * sender, date, text, HTML and dropdown views depending on which fields the message has. Sending
 * goes through SendThread and FinishThread as on the compose screen: the network call runs off the
 * main thread, and on success the answered message is removed from MessageStore before the toast
 * appears and the activity finishes.
 */
package com.valterix.message.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valterix.message.net.MessageClient;
import com.valterix.message.store.FeedbackItem;
import com.valterix.message.store.MessageGroup;
import com.valterix.message.store.MessageStore;

public class FeedbackTabActivity extends Activity {

    private RelativeLayout mainContainer;
    private LinearLayout topContainer;
    private RelativeLayout topFrame;
    private TextView fromView;
    private TextView dateView;
    private WebView webView;
    private TextView bodyView;
    private Spinner dropDown;
    private LinearLayout bottomContainer;
    private Button sendButton;
    private EditText typeInput;
    private ImageButton deleteButton;

    ProgressDialog progressDialog;
    MessageClient client = new MessageClient();
    FeedbackItem feedbackItem;
    long messageId;
    private MessageGroup tabElement;
    String multiChoice = "";
    String dropdownChoice = "";
    String dropMessage = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("FeedbackTabActivity", "onCreate");

        SharedPreferences cSettings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = cSettings.edit();
        // This key must match the "<type>_newMess" key that CreateTabsActivity reads for the
        // feedback type.
        editor.putBoolean("feedback".concat("_newMess"), false);
        editor.commit();

    }

    @Override
    protected void onStart() {
        super.onStart();

        // The layout is inflated again on each start, so views removed during an earlier start
        // come back before being filled.
        setContentView(AppResources.LayoutRes.tab_feedback);
        mainContainer = (RelativeLayout) findViewById(AppResources.IdRes.feedback_main_container);
        topContainer = (LinearLayout) findViewById(AppResources.IdRes.feedback_top_container);
        topFrame = (RelativeLayout) findViewById(AppResources.IdRes.feedback_top_frame);
        fromView = (TextView) findViewById(AppResources.IdRes.feedback_from);
        dateView = (TextView) findViewById(AppResources.IdRes.feedback_date);
        webView = (WebView) findViewById(AppResources.IdRes.feedback_web);
        bodyView = (TextView) findViewById(AppResources.IdRes.feedback_body);
        dropDown = (Spinner) findViewById(AppResources.IdRes.feedback_dropDown);
        bottomContainer = (LinearLayout) findViewById(AppResources.IdRes.feedback_bottom_container);
        sendButton = (Button) findViewById(AppResources.IdRes.feedback_send);

        // The group arrives as the Serializable extra put in by CreateTabsActivity, which adds
        // this tab only when the group has messages.
        tabElement = (MessageGroup) getIntent().getSerializableExtra("com.valterix.tabs.tabElement");

        if (tabElement.getMessages() != null && tabElement.getMessages().get(0) != null) {
            this.feedbackItem = tabElement.getMessages().get(0);
        } else {
            feedbackItem = null;
        }

        deleteButton = (ImageButton) findViewById(AppResources.IdRes.feedback_delete);
        // Deleting clears the screen and removes every stored message of this type, not only the
        // shown one.
        deleteButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                topContainer.removeAllViews();
                bottomContainer.removeAllViews();
                MessageStore.deleteMessagesOfType(tabElement.getType().toLowerCase());
            }
        });

        // Other group types, or a missing first message, leave the screen blank.
        if (feedbackItem != null && tabElement.getType().toLowerCase().equals("feedback")) {
            // When both sender and date are empty, the whole header frame goes; otherwise only the
            // empty one of the two is removed.
            if ((feedbackItem.getSender() == null || feedbackItem.getSender().equals("")) && (feedbackItem.getDate() == null || feedbackItem.getDate().equals(""))) {

                topContainer.removeView(topFrame);
            } else {
                if (feedbackItem.getSender() != null && !feedbackItem.getSender().equals("")) {
                    fromView.setText(feedbackItem.getSender());
                } else {
                    topFrame.removeView(fromView);
                }
                if (feedbackItem.getDate() != null && !feedbackItem.getDate().equals("")) {
                    dateView.setText(feedbackItem.getDate());
                } else {
                    topFrame.removeView(dateView);
                }
            }

            String body = feedbackItem.getBody();
            if (body != null && !body.equals("")) {
                bodyView.setText(body);
                // Web addresses and email addresses in the body become tappable links.
                Linkify.addLinks(bodyView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
            } else {
                topContainer.removeView(bodyView);
            }

            String html = feedbackItem.getHtml();

            if (html != null && !html.equals("")) {
                // The HTML is loaded with no base URL, with JavaScript turned on and the cache
                // bypassed.
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            } else {
                topContainer.removeView(webView);
            }

            String choices = feedbackItem.getDropdown();


            if (choices != null && !choices.equals("")) {
                // Choices come as one comma-separated string; "Yes,No" yields two spinner entries.
                String[] options = choices.split(",");
                ArrayAdapter<String> adapter =
                        new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, options);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                dropDown.setAdapter(adapter);
                // A single entry "null", in any letter case, hides the spinner. Any other single
                // entry stays visible but disabled, so it is always the value sent.
                if (options.length == 1) {
                    if (options[0].equalsIgnoreCase("null")) {
                        topContainer.removeView(dropDown);
                    } else {
                        dropDown.setEnabled(false);
                    }
                }

                // The free-text box is added only when there are choices, so typeInput is set only
                // here.
                typeInput = new EditText(this);
                typeInput.setHint("Type here");
                typeInput.setLines(2);
                typeInput.setGravity(Gravity.TOP);
                topContainer.addView(typeInput,
                        new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.FILL_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT));
            } else {
                topContainer.removeView(dropDown);
            }

            // Saved now so that SendThread can delete this exact message after a successful send.
            messageId = feedbackItem.getMessageId();

            sendButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    progressDialog = ProgressDialog.show(FeedbackTabActivity.this,
                            "", "Sending", true);

                    // The spinner has an adapter, and so a selected item, only when choices
                    // existed, which is also the only case where typeInput was created.
                    if (dropDown != null && dropDown.getSelectedItem() != null) {
                        dropdownChoice = dropDown.getSelectedItem().toString();
                        if (!typeInput.getText().toString().equals("")) {
                            dropMessage = typeInput.getText().toString();
                        }
                    }

                    Handler handle = new Handler();
                    new SendThread(handle).start();
                    // The containers are emptied at once, hiding the message and its inputs while
                    // the request runs.
                    topContainer.removeAllViews();
                    bottomContainer.removeAllViews();
                }
            });

        } else {
            topContainer.removeAllViews();
            bottomContainer.removeAllViews();
        }
    }

    class SendThread extends Thread {
        Handler handler;

        public SendThread(Handler handler) {
            this.handler = handler;
        }

        public void run() {
            try {

                // Receiver and body are empty; the answer travels in the dropdown fields, and
                // multiChoice is always sent empty from this screen.
                client.sendMessage(FeedbackTabActivity.this, tabElement.getType(), "", "",
                        multiChoice, dropdownChoice, dropMessage);

                // Status 4 means the server accepted the answer, so the message is dropped from
                // the store.
                if (client.getStatus() == 4) {
                    MessageStore.deleteMessage(messageId);
                } else if (!client.getMessage().equals("")) {
                    client.getMessage();
                }

                sleep(100);
            } catch (InterruptedException e) {
            }
            handler.post(new FinishThread());
        }
    }

    class FinishThread extends Thread {
        FinishThread() {
        }

        /**
         * Runs on the main thread through the handler; the toast shows the client's outcome text.
         */
        public void run() {

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            Toast.makeText(FeedbackTabActivity.this, client.getMessage(), Toast.LENGTH_LONG).show();

            finish();
        }
    }

}
