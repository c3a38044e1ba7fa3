/*
 * Shows the first message of a poll group passed in the launching intent and sends the user's
 * answer back. onStart builds the screen from that FeedbackItem and removes the sender, body, web
 * or choice views when the item has no data for them. It also wires two buttons. The send button
 * copies the checked choice and the typed text into fields, then starts a SendThread that calls
 * MessageClient off the UI thread. That thread posts back through a Handler made on the UI thread,
 * which closes the progress dialog, shows the client's message and finishes the activity. The
 * delete button empties both containers and removes stored messages of the group's type.
 */
package com.valterix.message.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valterix.message.net.MessageClient;
import com.valterix.message.store.FeedbackItem;
import com.valterix.message.store.MessageGroup;
import com.valterix.message.store.MessageStore;

public class PollTabActivity extends Activity {

    private LinearLayout topContainer;
    private LinearLayout bottomContainer;
    private RadioGroup radioGroup;
    private EditText responseInput;

    /**
     * Set by the send click and dismissed by the posted runnable; it stays null until the first
     * send, hence the null check there.
     */
    ProgressDialog progressDialog;
    MessageClient client = new MessageClient();
    /**
     * Copied from the shown item in onStart so the worker thread can delete that one stored
     * message after a send.
     */
    long messageId;
    private MessageGroup tabElement;
    /**
     * Both hold the answer for SendThread and start empty; multiChoice keeps its previous value
     * when no radio button is checked at send time.
     */
    String multiChoice = "";
    String response = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every creation, before onStart, and writes false to the poll_newMess preference
        // with a synchronous commit.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("poll_newMess", false).commit();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The layout is inflated again on every onStart, so each return to the activity rebuilds
        // the views and adds the radio buttons afresh from the item.
        setContentView(AppResources.LayoutRes.tab_poll);
        topContainer = (LinearLayout) findViewById(AppResources.IdRes.poll_top_container);
        RelativeLayout topFrame = (RelativeLayout) findViewById(AppResources.IdRes.poll_top_frame);
        TextView fromView = (TextView) findViewById(AppResources.IdRes.poll_from);
        TextView dateView = (TextView) findViewById(AppResources.IdRes.poll_date);
        WebView webView = (WebView) findViewById(AppResources.IdRes.poll_web);
        TextView bodyView = (TextView) findViewById(AppResources.IdRes.poll_body);
        radioGroup = (RadioGroup) findViewById(AppResources.IdRes.poll_radioGroup);
        responseInput = (EditText) findViewById(AppResources.IdRes.poll_response);
        bottomContainer = (LinearLayout) findViewById(AppResources.IdRes.poll_bottom_container);

        tabElement = (MessageGroup) getIntent().getSerializableExtra("com.valterix.tabs.tabElement");
        // Only the group's first message is shown; an empty message list throws
        // IndexOutOfBoundsException here.
        FeedbackItem pollItem = tabElement.getMessages().get(0);

        ((ImageButton) findViewById(AppResources.IdRes.poll_delete)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                topContainer.removeAllViews();
                bottomContainer.removeAllViews();
                // The type is lower-cased before the store call; the activity stays open with
                // empty containers.
                MessageStore.deleteMessagesOfType(tabElement.getType().toLowerCase());
            }
        });

        if (pollItem.getSender() != null && !pollItem.getSender().equals("")) {
            fromView.setText(pollItem.getSender());
        } else {
            // An absent or empty sender takes the view out of its frame instead of leaving a blank
            // line.
            topFrame.removeView(fromView);
        }
        dateView.setText(pollItem.getDate());

        String body = pollItem.getBody();
        if (body != null && !body.equals("")) {
            bodyView.setText(body);
            // Turns web addresses and email addresses in the plain body into clickable links.
            Linkify.addLinks(bodyView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        } else {
            topContainer.removeView(bodyView);
        }

        String html = pollItem.getHtml();
        if (html != null && !html.equals("")) {
            // The markup string is rendered with JavaScript enabled and the cache bypassed; a null
            // or empty string removes the WebView instead.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        } else {
            topContainer.removeView(webView);
        }

        String choices = pollItem.getMultichoice();
        if (choices != null && !choices.equals("")) {
            // Choices are comma-separated, one RadioButton each: "Yes,No,Maybe" gives three
            // buttons. String.split keeps inner empty pieces, so "a,,b" adds a button with no
            // text, while trailing commas add nothing.
            for (String option : choices.split(",")) {
                RadioButton button = new RadioButton(this);
                button.setText(option);
                radioGroup.addView(button);
            }
        } else {
            topContainer.removeView(radioGroup);
        }

        messageId = pollItem.getMessageId();

        ((Button) findViewById(AppResources.IdRes.poll_send)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                progressDialog = ProgressDialog.show(PollTabActivity.this, "", "Sending", true);
                // getCheckedRadioButtonId is -1 when nothing is checked, and findViewById returns
                // null for that id, so checked is null in that case.
                View checked = radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
                if (checked != null) {
                    multiChoice = ((RadioButton) checked).getText().toString();
                }
                response = responseInput.getText().toString();
                // The Handler is built here on the UI thread, so it posts to the main looper; the
                // answer fields are set before start, so the thread sees them.
                new SendThread(new Handler()).start();
                // The form is cleared at once, without waiting for the send to finish; finish() in
                // the posted runnable later closes the activity.
                topContainer.removeAllViews();
                bottomContainer.removeAllViews();
            }
        });
    }

    /**
     * One send per click; the Handler given to it must belong to the UI thread, because the posted
     * runnable touches the dialog, shows a Toast and finishes the activity.
     */
    class SendThread extends Thread {
        Handler handler;

        public SendThread(Handler handler) {
            this.handler = handler;
        }

        public void run() {
            // Sends the type, the typed response and the chosen option; the empty strings fill the
            // remaining arguments.
            client.sendMessage(PollTabActivity.this, tabElement.getType(), "", response, multiChoice, "", "");
            // The stored message is deleted only when the client reports status 4; for any other
            // status it stays in the store.
            if (client.getStatus() == 4) {
                MessageStore.deleteMessage(messageId);
            }
            handler.post(new Runnable() {
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(PollTabActivity.this, client.getMessage(), Toast.LENGTH_LONG).show();
                    // The activity closes whatever the status was, after the message is shown.
                    finish();
                }
            });
        }
    }
}
