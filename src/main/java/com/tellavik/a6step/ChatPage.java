/*
 * Runs the support chat for the user whose id is stored under "uId" in the "teraSession"
 * preferences. loadMessages posts type "view" and refills the message list shared with ChatAdapter
 * from the JSON array returned. sendMessage posts type "send" with the text; when the server
 * reports no error, the input is cleared and the conversation reloaded. Each request gets its own
 * Volley queue, which stops once that request finishes.
 */
package com.tellavik.a6step;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.tellavik.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Live chat: shows the signed-in user's conversation with support and sends what the user types.
 */
public class ChatPage extends AppCompatActivity {

    /**
     * Both calls post here; the "type" parameter, "view" or "send", chooses the action.
     */
    private static final String CHAT_URL = "http://backend.example/api/chat.php";

    /**
     * Empty when no "uId" is stored; it is sent as it is.
     */
    String userId;
    /**
     * Shared by reference with ChatAdapter and refilled in place, so a notify is enough to redraw.
     */
    List<ChatMessage> messages = new ArrayList<>();
    ChatAdapter adapter;
    RecyclerView chatList;
    ProgressBar progressBar;
    EditText messageInput;
    Button sendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_chat);
        getSupportActionBar().setTitle("Live Chat");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        SharedPreferences prefs = getSharedPreferences("teraSession", MODE_PRIVATE);
        userId = prefs.getString("uId", "");

        progressBar = findViewById(R.id.pbar);
        messageInput = findViewById(R.id.et_message);
        sendButton = findViewById(R.id.bt_send);
        chatList = findViewById(R.id.rv_chat);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        // Stacking from the end keeps a short conversation at the bottom of the screen, next to
        // the input.
        layoutManager.setStackFromEnd(true);
        chatList.setLayoutManager(layoutManager);
        adapter = new ChatAdapter(messages, this);
        chatList.setAdapter(adapter);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = messageInput.getText().toString().trim();
                // Whitespace-only input counts as empty: a toast is shown and nothing is sent.
                if (text.isEmpty()) {
                    Toast.makeText(ChatPage.this, "Type a message", Toast.LENGTH_SHORT).show();
                    return;
                }
                sendMessage(text);
            }
        });

        loadMessages();
    }

    /** Loads the whole conversation and scrolls to the newest message. */
    private void loadMessages() {
        // Shown until either the response or the error listener runs.
        progressBar.setVisibility(View.VISIBLE);
        StringRequest request = new StringRequest(Request.Method.POST, CHAT_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressBar.setVisibility(View.GONE);
                        // Cleared before parsing. If parsing fails partway, the messages read
                        // before the failure stay and are shown; if the response is not an array,
                        // the list ends empty.
                        messages.clear();
                        try {
                            JSONArray array = new JSONArray(response);
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                // Each object needs all five keys; getString throws JSONException
                                // on a missing one, which ends the loop at that object.
                                messages.add(new ChatMessage(object.getString("sender"), object.getString("message"),
                                        object.getString("file"), object.getString("type"), object.getString("date")));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        adapter.notifyDataSetChanged();
                        if (!messages.isEmpty()) {
                            // Jumps to the newest message once the list is filled.
                            chatList.scrollToPosition(messages.size() - 1);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                // On a network or server error the earlier list stays on screen.
                Toast.makeText(ChatPage.this, "No Data Found.", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("type", "view");
                params.put("user_id", userId);
                return params;
            }
        };
        RequestQueue queue = Volley.newRequestQueue(this);
        // The queue stops once its one request finishes; each call builds a new queue.
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(request);
    }

    /** Sends one message; once the server has it, clears the input and reloads the conversation. */
    private void sendMessage(final String text) {
        // Disabled while the request is in flight to block a second send; both listeners enable it
        // again.
        sendButton.setEnabled(false);
        StringRequest request = new StringRequest(Request.Method.POST, CHAT_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        sendButton.setEnabled(true);
                        try {
                            JSONObject object = new JSONObject(response);
                            // The "error" field is compared as the string "false"; any other value
                            // shows the server's "msg".
                            if (object.getString("error").equals("false")) {
                                // The input is cleared only on success, so text that failed to
                                // send stays for another try.
                                messageInput.setText("");
                                // Reloading shows the sent message as the server stored it.
                                loadMessages();
                            } else {
                                Toast.makeText(ChatPage.this, object.getString("msg"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                sendButton.setEnabled(true);
                Toast.makeText(ChatPage.this, error.toString(), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("type", "send");
                params.put("user_id", userId);
                params.put("message", text);
                return params;
            }
        };
        // A message is sent once: a timed-out send is not repeated.
        request.setRetryPolicy(new DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(request);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            // Plays the slide-out animation with the return to the previous screen.
            overridePendingTransition(R.anim.slide_in_left_1, R.anim.slide_out_right_1);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
