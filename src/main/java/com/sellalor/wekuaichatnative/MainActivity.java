/*
 * Runs the whole client in one activity: sign-in, the list of bound accounts and their contacts, a
 * chat screen with text, media and recorded voice, lead notes, reply settings, user roles and
 * group chats. Each screen is rebuilt in code by page() and the small view helpers, replacing the
 * previous one. Network work runs on threads admitted by AsyncTaskAdmission, with an AuthSnapshot
 * taken on the UI thread, and results return through commitOnUi, where the gate checks
 * auth.isCurrent for the snapshot's scope before applying them. Chat state in ChatHistoryState,
 * MediaPresentationReducer and the per-conversation maps is cleared by leaveChat and reseeded by
 * showChat under a fresh conversationGeneration. Voice sends whose outcome stays unknown are kept
 * in SharedPreferences as markers until a history page or the user confirms them.
 */
package com.sellalor.wekuaichatnative;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.content.FileProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;

/** The app's one activity: every screen is built in code; the listener classes call back here. */
public class MainActivity extends Activity {
    /**
     * SharedPreferences file holding the remembered token, user id, username and role, an optional
     * host override, and one entry per unknown voice delivery under
     * SilkUnknownDeliveryStore.PREFIX.
     */
    static final String PREFS = "wekuaichat";
    /**
     * Messages requested per history page; passed to every ChatHistoryState begin* call and sent
     * as the limit query parameter.
     */
    static final int PAGE_SIZE = 20;
    /**
     * Group-chat window width: opening a group asks for from=-10 (the newest ten), and the pager
     * buttons step back or forward by ten.
     */
    static final int GROUP_WINDOW = 10;
    /**
     * Binding polling gives up 120 000 ms after the create request started, even if the server
     * still reports the QR as pending.
     */
    static final long QR_TTL_MS = 120_000L;
    /**
     * Pause between two binding status polls.
     */
    static final long QR_POLL_MS = 1_000L;
    /**
     * Used both by AudioRecord and by wavHeader; at 16 000 Hz mono 16-bit PCM one second is 32 000
     * bytes, so the 3 200-byte read buffer in captureAndSend holds 100 ms.
     */
    static final int SAMPLE_RATE = 16_000;
    /**
     * Request code matched in onRequestPermissionsResult so that only the microphone request
     * restarts recording.
     */
    static final int REQUEST_RECORD_AUDIO = 7;
    /**
     * Authority passed to FileProvider.getUriForFile; it has to equal the authority the provider
     * is registered under, or the URI lookup fails.
     */
    static final String FILE_AUTHORITY = BuildConfig.APPLICATION_ID + ".files";
    static final String SENT = "已发送";
    /**
     * FAILED is also the prefix showTextMessageResult tests to decide between attaching a resend
     * listener and requesting a refresh, so the two must stay in step.
     */
    static final String FAILED = "发送失败";
    /**
     * Parallel to LEAD_LABELS by index; saveLeadAnalysis and ShowLeadAnalysisDialogListener take
     * the nine inputs in exactly this order.
     */
    static final String[] LEAD_FIELDS = {"name", "phone", "company", "industry", "budget",
            "intent_level", "stage", "next_follow_up", "notes"};
    static final String[] LEAD_LABELS = {"姓名", "电话", "公司", "行业", "预算", "意向等级", "阶段",
            "下次跟进", "备注"};
    /** In the order ReplySettingsClickListener takes its widgets; SWITCHES are the CheckBoxes. */
    static final String[] REPLY_FIELDS = {"auto_reply_enabled", "auto_reply_text",
            "keyword_reply_enabled", "keywords", "keyword_reply_text", "reply_delay_seconds",
            "working_hours_enabled", "work_start", "work_end", "work_days", "out_of_hours_text",
            "holiday_text", "welcome_text", "signature", "transfer_keyword", "transfer_reply_text",
            "max_replies_per_hour"};
    /**
     * Parallel to REPLY_FIELDS by index; each label becomes a CheckBox text or an input hint.
     */
    static final String[] REPLY_LABELS = {"自动回复", "自动回复内容", "关键词回复", "关键词（逗号分隔）",
            "关键词回复内容", "回复延迟（秒）", "仅工作时间", "上班时间", "下班时间", "工作日",
            "非工作时间回复", "节假日回复", "好友欢迎语", "回复签名", "转人工关键词", "转人工回复",
            "每小时最多回复"};
    /**
     * Indexes 0, 2 and 6 (auto_reply_enabled, keyword_reply_enabled, working_hours_enabled) become
     * CheckBoxes; renderReplySettings compares against these three slots and casts widgets by
     * position, so adding a switch means changing both.
     */
    static final int[] REPLY_SWITCHES = {0, 2, 6};

    /**
     * Lock shared with AuthCommitGate; commits from background results go through it.
     */
    final Object stateLock = new Object();
    AuthScopeState auth;
    AsyncTaskAdmission admission;
    AuthCommitGate gate;
    StartupGate startupGate;
    ChatRefreshCoalescer refreshCoalescer;
    ChatHistoryState history;
    MediaPresentationReducer mediaReducer;
    /**
     * In-memory copy of the persisted unknown-delivery markers, keyed by their preference key;
     * filled in onCreate and edited together with prefs.
     */
    Map<String, SilkUnknownDeliveryStore.Entry> unknownDeliveries;
    SharedPreferences prefs;

    String userName = "";
    String role = "";
    /**
     * bindingId and slotKey are volatile because background senders such as postTextMessage and
     * saveContactBlock read them off the UI thread.
     */
    volatile int bindingId;
    volatile String slotKey = "";
    /**
     * Stays UNKNOWN_BINDING_INVENTORY until loadBindings answers; loadHistory passes the value it
     * sees at request time into message conversion.
     */
    volatile int activeBindingCount = ChatHistoryState.UNKNOWN_BINDING_INVENTORY;
    /**
     * Replaced wholesale by loadContacts; the chat screen reads its contact back by chatIndex, so
     * a reload can put a different contact at that index.
     */
    JSONArray contacts = new JSONArray();
    TextView homeStatus;
    LinearLayout contactList;

    /**
     * chatWxid is null whenever no chat is open; conversationGeneration grows on each showChat, so
     * reopening the same contact still yields a new conversationId.
     */
    volatile String chatWxid;
    volatile long conversationGeneration;
    int chatIndex;
    String chatNickname;
    TextView chatTitle;
    Button blockButton;
    TextView chatError;
    TextView chatNotice;
    Button loadEarlier;
    LinearLayout chatMessages;
    ScrollView chatScroll;
    LinearLayout unknownArea;
    LinearLayout leadSummary;
    TextView recordStatus;
    MediaPresentationReducer.Scope chatMediaScope;
    /**
     * Row views cached per server message id and reused by render across pages; cleared when a
     * chat opens.
     */
    final Map<Long, View> rowViews = new ConcurrentHashMap<>();
    /**
     * Local text bubbles in send order; a sender keeps its list index, so entries are never
     * removed from the list while the chat is open, only hidden.
     */
    final List<TextView> pendingBubbles = new ArrayList<>();
    /**
     * Client message ids whose bubble render must not re-add: ones the server has returned in
     * history and ones replaced by a resend.
     */
    final Set<String> hiddenClientIds = new HashSet<>();
    /**
     * Latest started operation and its target view per message id; ownsMedia compares a finishing
     * task against these before it may touch the screen.
     */
    final Map<Long, MediaPresentationReducer.Operation> mediaOperations = new ConcurrentHashMap<>();
    final Map<Long, View> mediaTargets = new ConcurrentHashMap<>();
    /**
     * Downloaded WAV file per message id, written by downloadWechatVoice and read by
     * playWechatVoice.
     */
    final Map<Long, File> voiceFiles = new ConcurrentHashMap<>();
    volatile ImageTaskHandle previewHandle;
    MediaPlayer voicePlayer;
    MediaPresentationReducer.Operation voiceOperation;
    /**
     * Current recording session; recordingIds gives each new session a growing id that also names
     * its record-<id>.wav file.
     */
    volatile SilkRecordingSession recording;
    long recordingIds;

    JSONArray users = new JSONArray();
    /**
     * Role and permission names from the last users response, used as dialog choices.
     */
    String[] roleNames = new String[0];
    String[] permissionNames = new String[0];

    /**
     * Groups from the last groups response; socialTypes keeps their distinct type strings in
     * first-seen order and socialTabs the matching tab buttons.
     */
    final List<JSONObject> socialGroups = new ArrayList<>();
    final List<String> socialTypes = new ArrayList<>();
    final List<Button> socialTabs = new ArrayList<>();
    /**
     * The group whose chat is open; loadSocialWindow compares against it to drop pages for a group
     * that has since been left.
     */
    JSONObject socialGroup;
    TextView socialTitle;
    TextView socialSubtitle;
    TextView socialStatus;
    TextView socialCount;
    TextView socialFooter;
    LinearLayout socialMessages;
    LinearLayout socialPager;
    Button socialSend;
    EditText socialInput;

    /**
     * Builds the shared state objects first, because the unknown-delivery scan and both start
     * screens depend on them, then rebuilds the marker map from prefs and chooses between a
     * restored session and the login screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        auth = new AuthScopeState();
        admission = new AsyncTaskAdmission(Thread::new);
        gate = new AuthCommitGate(stateLock, snapshot -> auth.isCurrent(snapshot.scope));
        startupGate = new StartupGate();
        refreshCoalescer = new ChatRefreshCoalescer();
        history = new ChatHistoryState();
        mediaReducer = new MediaPresentationReducer();
        unknownDeliveries = new ConcurrentHashMap<>();
        // Every preference whose key has the marker prefix is decoded; String.valueOf tolerates
        // non-string values, and an entry that decodes to null is skipped but stays in prefs.
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (!entry.getKey().startsWith(SilkUnknownDeliveryStore.PREFIX)) continue;
            SilkUnknownDeliveryStore.Entry decoded = SilkUnknownDeliveryStore.decode(String.valueOf(entry.getValue()));
            if (decoded != null) unknownDeliveries.put(entry.getKey(), decoded);
        }
        String token = prefs.getString("token", "");
        long account = AccountIdentity.canonicalLong(prefs.getString("user_id", ""));
        // A remembered session needs both a non-empty token and an account that canonicalises to a
        // positive number; anything else falls back to login.
        if (!token.isEmpty() && account > 0) {
            auth.install(host(), account, token);
            userName = prefs.getString("username", "");
            role = prefs.getString("role", "");
            showHome();
        } else {
            showLogin();
        }
    }

    /**
     * The update check runs silently when startupGate.claim() grants it; with a chat open, the
     * pending-refresh mark is taken and a refresh requested, so messages that arrived while paused
     * are fetched.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (startupGate.claim()) checkAppUpdate(true);
        if (chatMessages != null) {
            refreshCoalescer.takePendingForResume();
            requestRefresh();
        }
    }

    String host() {
        // A host stored in prefs wins; otherwise the default_host string resource is used.
        return prefs.getString("host", getString(R.string.default_host));
    }

    // ---- views -------------------------------------------------------------------------------

    LinearLayout page() {
        // Wraps a vertical, padded layout in a ScrollView and makes it the content view, so every
        // call discards the screen shown before; fields still pointing at old views keep them
        // alive but off screen.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(24, 24, 24, 24);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);
        setContentView(scroll);
        return layout;
    }

    /**
     * Each helper appends the new view as the last child of parent and returns it, so callers
     * build screens top to bottom in call order.
     */
    TextView text(LinearLayout parent, String value) {
        TextView view = new TextView(this);
        view.setText(value);
        parent.addView(view);
        return view;
    }

    /**
     * A null listener is allowed; renderContactRows creates the button first and sets its listener
     * afterwards.
     */
    Button button(LinearLayout parent, String label, View.OnClickListener listener) {
        Button view = new Button(this);
        view.setText(label);
        view.setOnClickListener(listener);
        parent.addView(view);
        return view;
    }

    EditText input(LinearLayout parent, String hint, String value) {
        EditText view = new EditText(this);
        view.setHint(hint);
        view.setText(value);
        parent.addView(view);
        return view;
    }

    LinearLayout row(LinearLayout parent) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        parent.addView(layout);
        return layout;
    }

    void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    // ---- network -----------------------------------------------------------------------------

    static final class ApiException extends IOException {
        /**
         * HTTP status of a non-2xx answer; unauthorized() treats 401 as an expired session.
         */
        final int status;

        ApiException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * Call may throw any exception and Apply receives a value on the UI thread; background wires
     * the two together.
     */
    interface Call<T> { T call() throws Exception; }
    interface Apply<T> { void apply(T value); }

    /**
     * Takes alternating key and value arguments, for example obj("role", "admin") gives
     * {"role":"admin"}; an odd count runs past the end of the array, and a JSONException from put
     * becomes IllegalArgumentException.
     */
    static JSONObject obj(Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) json.put((String) pairs[i], pairs[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    static String str(JSONObject json, String key) {
        // Returns "" for a null object, a missing key or a JSON null, so callers test isEmpty
        // rather than null.
        return json == null || json.isNull(key) ? "" : json.optString(key, "");
    }

    /**
     * Form encoding turns spaces into "+", which is swapped for %20 for use in paths and queries:
     * "a b" gives "a%20b"; a literal "+" is already %2B and is untouched, and null encodes as "".
     */
    static String enc(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sends one request and returns the parsed JSON object; an empty body parses as an empty
     * object, a non-2xx status throws ApiException, and unparsable text throws IOException.
     */
    static JSONObject http(String host, String method, String path, String bearer, String contentType,
            byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(host + path).openConnection();
        // Connect waits at most 12 s and each read 30 s.
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(30_000);
        connection.setRequestMethod(method);
        // A null bearer sends no Authorization header; login and the version check rely on this.
        if (bearer != null) connection.setRequestProperty("Authorization", "Bearer " + bearer);
        try {
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                // A media upload streams its body, so the connection never re-sends it by itself
                // after a cut-off answer: that answer has to stay UNKNOWN.
                if (!contentType.startsWith("application/json")) connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
            }
            int status = connection.getResponseCode();
            // Error statuses are read from the error stream, which may be null; then the body
            // counts as empty.
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (stream != null) {
                try (InputStream input = stream) {
                    byte[] buffer = new byte[8192];
                    for (int read; (read = input.read(buffer)) != -1; ) bytes.write(buffer, 0, read);
                }
            }
            String text = bytes.toString("UTF-8").trim();
            // A non-JSON body, even on an error status, ends in the format IOException below
            // rather than an ApiException.
            JSONObject json = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            if (status < 200 || status >= 300) {
                // The server's "error" text is preferred; without it, a 503 gives "请求失败 HTTP 503".
                throw new ApiException(status, json.optString("error", "请求失败 HTTP " + status));
            }
            return json;
        } catch (JSONException e) {
            throw new IOException("服务器响应格式错误", e);
        } finally {
            // Disconnects on every exit path, including thrown errors.
            connection.disconnect();
        }
    }

    static JSONObject call(AuthSnapshot snapshot, String method, String path, JSONObject body)
            throws IOException {
        return http(snapshot.scope.host, method, path, snapshot.bearer(), "application/json; charset=utf-8",
                body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8));
    }

    AuthSnapshot snapshot() {
        // Returns null when no token is held or capture throws IllegalArgumentException; every
        // caller then returns early, so actions do nothing while signed out.
        String token = auth.token();
        if (token.isEmpty()) return null;
        try {
            return new AuthSnapshot(auth.capture(), token);
        } catch (IllegalArgumentException notSignedIn) {
            return null;
        }
    }

    static String failure(Exception error) {
        // Server-side messages are shown as sent; every other failure, timeouts and format errors
        // included, gets the network-error prefix.
        return error instanceof ApiException ? error.getMessage() : "网络错误：" + error.getMessage();
    }

    /** A 401 from the current session signs out and goes back to the login screen. */
    void expired(AuthSnapshot snapshot) {
        // acceptAuthenticated401 decides whether the 401 belongs to the current scope; a stale one
        // is ignored. Only the token is removed from prefs, so user_id, username and role remain.
        runOnUiThread(() -> {
            if (!auth.acceptAuthenticated401(snapshot.scope)) return;
            prefs.edit().remove("token").apply();
            leaveChat();
            showLogin();
        });
    }

    /** Applies a background result on the UI thread, only while the snapshot's session is still current. */
    void commitOnUi(AuthSnapshot snapshot, Runnable apply) {
        // The supplier reports success to the gate unconditionally; whether apply runs is decided
        // by commitIfCurrent alone.
        runOnUiThread(() -> gate.commitIfCurrent(snapshot, () -> {
            apply.run();
            return true;
        }));
    }

    static boolean unauthorized(Exception error) {
        return error instanceof ApiException && ((ApiException) error).status == 401;
    }

    /** Runs call in the background; its result or error is applied on the UI thread through the gate. */
    <T> void background(AuthSnapshot snapshot, Call<T> call, Apply<T> onResult, Apply<String> onError) {
        // When admission refuses the snapshot it returns null and neither callback ever fires. A
        // 401 goes to expired instead of onError, and both success and failure reach the UI only
        // through commitOnUi.
        Thread thread = admission.authenticated(snapshot, () -> {
            try {
                T result = call.call();
                commitOnUi(snapshot, () -> onResult.apply(result));
            } catch (Exception error) {
                if (unauthorized(error)) {
                    expired(snapshot);
                    return;
                }
                commitOnUi(snapshot, () -> onError.apply(failure(error)));
            }
        });
        if (thread != null) thread.start();
    }

    // ---- login -------------------------------------------------------------------------------

    void showLogin() {
        // The status view is added after the button, so login messages appear below it.
        LinearLayout page = page();
        text(page, getString(R.string.app_name));
        EditText user = input(page, "用户名", "");
        EditText password = input(page, "密码", "");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        CheckBox remember = new CheckBox(this);
        remember.setText("记住登录");
        page.addView(remember);
        TextView status = new TextView(this);
        button(page, "登录", new ShowLoginClickListener(this, user, password, remember, status));
        page.addView(status);
    }

    void submitLogin(EditText userField,
            EditText passwordField, CheckBox rememberCheckBox, TextView statusView, View v) {
        String username = userField.getText().toString().trim();
        String password = passwordField.getText().toString();
        if (username.isEmpty() || password.isEmpty()) {
            statusView.setText("请输入用户名和密码");
            return;
        }
        boolean remember = rememberCheckBox.isChecked();
        String host = host();
        statusView.setText("正在登录…");
        admission.generic(() -> {
            try {
                JSONObject result = http(host, "POST", "/api/auth/login", null,
                        "application/json; charset=utf-8",
                        obj("username", username, "password", password).toString().getBytes(StandardCharsets.UTF_8));
                runOnUiThread(() -> completeLogin(host, result, remember, statusView));
            } catch (IOException error) {
                runOnUiThread(() -> statusView.setText(failure(error)));
            }
        }).start();
    }

    /**
     * Rejects the answer unless it carries a positive account and a non-empty token. With remember
     * off, the four stored keys are removed, so the next launch shows the login screen.
     */
    void completeLogin(String host, JSONObject result, boolean remember, TextView statusView) {
        long account = AccountIdentity.canonicalLong(result.opt("user_id"));
        String token = str(result, "token");
        if (account <= 0 || token.isEmpty()) {
            statusView.setText("登录响应无效");
            return;
        }
        auth.install(host, account, token);
        userName = str(result, "username");
        role = str(result, "role");
        SharedPreferences.Editor editor = prefs.edit();
        if (remember) {
            editor.putString("token", token).putString("user_id", String.valueOf(account))
                    .putString("username", userName).putString("role", role);
        } else {
            editor.remove("token").remove("user_id").remove("username").remove("role");
        }
        editor.apply();
        showHome();
    }

    // ---- home: bindings, contacts, add a WeChat, update check ---------------------------------

    void showHome() {
        // leaveChat runs first so an open chat cancels recording and stops playback before its
        // views are replaced.
        leaveChat();
        LinearLayout page = page();
        text(page, "你好，" + userName);
        homeStatus = text(page, "正在加载微信…");
        LinearLayout actions = row(page);
        // connectArea is created before the buttons that capture it and added below the second
        // button row.
        LinearLayout connectArea = new LinearLayout(this);
        connectArea.setOrientation(LinearLayout.VERTICAL);
        button(actions, "添加微信", v -> createAndScanWechatConnection(connectArea));
        button(actions, "检查更新", v -> checkAppUpdate(false));
        LinearLayout more = row(page);
        button(more, "回复设置", v -> loadReplySettings());
        button(more, "社群", v -> loadSocialHome());
        if ("admin".equals(role)) button(more, "用户权限", v -> loadUsers());
        page.addView(connectArea);
        contactList = new LinearLayout(this);
        contactList.setOrientation(LinearLayout.VERTICAL);
        page.addView(contactList);
        loadBindings();
    }

    /**
     * The first binding with status "bound" becomes current and sets bindingId and slotKey; the
     * count comes from all ids and statuses. With no bound binding, contacts are not loaded.
     */
    void loadBindings() {
        AuthSnapshot snapshot = snapshot();
        if (snapshot == null) return;
        background(snapshot, () -> call(snapshot, "GET", "/api/wechat/bindings", null), result -> {
            JSONArray bindings = result.optJSONArray("bindings");
            if (bindings == null) bindings = new JSONArray();
            int[] ids = new int[bindings.length()];
            String[] statuses = new String[bindings.length()];
            JSONObject inUse = null;
            for (int i = 0; i < bindings.length(); i++) {
                JSONObject binding = bindings.optJSONObject(i);
                ids[i] = binding.optInt("id");
                statuses[i] = str(binding, "status");
                if (inUse == null && "bound".equals(statuses[i])) inUse = binding;
            }
            activeBindingCount = ChatHistoryState.activeWechatBindingCount(ids, statuses, true);
            if (inUse == null) {
                homeStatus.setText("还没有绑定微信");
                return;
            }
            bindingId = inUse.optInt("id");
            slotKey = str(inUse, "slot_key");
            homeStatus.setText("已绑定微信 " + activeBindingCount + " 个，当前：" + str(inUse, "nickname"));
            loadContacts();
        }, error -> {
            // On failure the count is recomputed with the inventory marked unknown, rather than
            // left at its previous value.
            activeBindingCount = ChatHistoryState.activeWechatBindingCount(null, null, false);
            homeStatus.setText(error);
        });
    }

    void loadContacts() {
        // The contact list is scoped to the bindingId and slotKey current when the request is
        // built.
        AuthSnapshot snapshot = snapshot();
        if (snapshot == null) return;
        String path = "/api/wechat/contacts?binding_id=" + bindingId + "&slot_key=" + enc(slotKey);
        background(snapshot, () -> call(snapshot, "GET", path, null), result -> {
            contacts = result.optJSONArray("contacts") == null ? new JSONArray() : result.optJSONArray("contacts");
            if (contactList != null) renderContactRows(contactList);
        }, error -> homeStatus.setText(error));
    }

    /**
     * Rebuilds one button per contact; nickname "Ann", remark "A" and blocked true label as
     * "Ann（A） · 已拉黑". The listener keeps the list index, which the chat screen uses for block
     * state.
     */
    void renderContactRows(LinearLayout layout) {
        layout.removeAllViews();
        for (int i = 0; i < contacts.length(); i++) {
            JSONObject contact = contacts.optJSONObject(i);
            String nickname = str(contact, "nickname");
            String remark = str(contact, "remark");
            Button row = button(layout, nickname + (remark.isEmpty() ? "" : "（" + remark + "）")
                    + (contact.optBoolean("blocked") ? " · 已拉黑" : ""), null);
            row.setOnClickListener(new RenderContactRowsClickListener(this, i, str(contact, "wxid"), nickname, remark));
        }
    }

    void openContact(int index, String wxid,
            String nickname, String remark, View v) {
        // An empty nickname falls back to the remark for the chat title.
        showChat(index, wxid, nickname.isEmpty() ? remark : nickname);
    }

    /**
     * Creates a binding, then hands QR display and polling to a second admitted thread. The start
     * time is taken before the create request, so the 120 s limit includes its round trip.
     */
    void createAndScanWechatConnection(LinearLayout layout) {
        AuthSnapshot snapshot = snapshot();
        if (snapshot == null) return;
        layout.removeAllViews();
        TextView status = text(layout, "正在创建绑定…");
        long startedAt = System.currentTimeMillis();
        background(snapshot, () -> call(snapshot, "POST", "/api/wechat/bindings", new JSONObject()), created -> {
            status.setText("正在获取二维码…");
            Thread thread = admission.authenticated(snapshot, new CreateAndScanWechatConnectionRunnable(
                    this, snapshot, str(created, "wxid"), startedAt, layout, created));
            if (thread != null) thread.start();
        }, status::setText);
    }

    /** Background: shows the QR, then polls the binding until it is bound or the QR expires. */
    void scanWechatConnection(AuthSnapshot auth,
            String wxid, long timestamp, LinearLayout layout, JSONObject json) {
        // The status text is child 0 of layout and the QR image becomes child 1, which is removed
        // when polling ends.
        TextView status = (TextView) layout.getChildAt(0);
        try {
            Bitmap qr = ChatImageDecoder.download(str(json, "qr_url"), 512, 512L * 512L);
            commitOnUi(auth, () -> {
                ImageView image = new ImageView(this);
                image.setImageBitmap(qr);
                layout.addView(image);
                status.setText("请用微信扫描二维码" + (wxid.isEmpty() ? "" : "（" + wxid + "）"));
            });
            String path = "/api/wechat/bindings/" + json.optInt("id");
            // The loop also ends without any screen update when the session stops being current or
            // the activity is destroyed.
            while (this.auth.isCurrent(auth.scope) && !isDestroyed()) {
                String state = str(call(auth, "GET", path, null), "status");
                // "bound" wins; otherwise a server "expired" or more than 120 000 ms since start
                // ends polling. Any other state gives null, and the loop sleeps 1 s and polls
                // again.
                String done = "bound".equals(state) ? "微信已绑定"
                        : "expired".equals(state) || System.currentTimeMillis() - timestamp > QR_TTL_MS
                        ? "二维码已过期，请重新添加" : null;
                if (done != null) {
                    commitOnUi(auth, () -> {
                        status.setText(done);
                        if (layout.getChildCount() > 1) layout.removeViewAt(1);
                        if ("微信已绑定".equals(done)) loadBindings();
                    });
                    return;
                }
                Thread.sleep(QR_POLL_MS);
            }
        } catch (InterruptedException stopped) {
            // Restores the interrupt flag and exits without touching the screen.
            Thread.currentThread().interrupt();
        } catch (IOException error) {
            // An ApiException is an IOException, so a 401 during download or polling reaches
            // expired here.
            if (unauthorized(error)) {
                expired(auth);
                return;
            }
            commitOnUi(auth, () -> status.setText(failure(error)));
        }
    }

    void checkAppUpdate(boolean silent) {
        // Unauthenticated and generically admitted, so it also runs before login. The update is
        // newer only when the server's version_code exceeds BuildConfig.VERSION_CODE, e.g. 12
        // against 11; otherwise a null version name tells showAppUpdate there is nothing to offer.
        String host = host();
        admission.generic(() -> {
            try {
                JSONObject version = http(host, "GET", "/api/app/version", null, null, null);
                boolean newer = version.optInt("version_code") > BuildConfig.VERSION_CODE;
                runOnUiThread(new CheckAppUpdateRunnable(this, version.optBoolean("force_update"), silent,
                        newer ? str(version, "version_name") : null, str(version, "url")));
            } catch (IOException error) {
                if (!silent) runOnUiThread(() -> toast("检查更新失败：" + error.getMessage()));
            }
        }).start();
    }

    void showAppUpdate(boolean forceUpdate,
            boolean silent, String version, String url) {
        // A null version means no newer build; the "latest" toast shows only for a manual check.
        if (version == null) {
            if (!silent) toast("已是最新版本");
            return;
        }
        // A forced update makes the dialog non-cancelable and omits the "later" button; the
        // positive button opens the server's url with ACTION_VIEW.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("发现新版本 " + version)
                .setMessage(forceUpdate ? "此版本需要更新后才能继续使用" : "是否下载新版本？")
                .setCancelable(!forceUpdate)
                .setPositiveButton("立即更新", (dialog, which) ->
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
        if (!forceUpdate) builder.setNegativeButton("稍后", null);
        builder.show();
    }

    // ---- chat: history, sending text, block -------------------------------------------------

    String conversationId() {
        // Contact id plus generation, e.g. "abc#3"; listeners compare this string to tell whether
        // their chat is still the one on screen.
        return chatWxid + "#" + conversationGeneration;
    }

    void leaveChat() {
        // chatMessages doubles as the open-chat flag, so this does nothing when no chat is shown.
        if (chatMessages == null) return;
        SilkRecordingSession session = recording;
        if (session != null) session.cancel();
        // Playback stops before the reducer is deactivated, because stopVoice still reports the
        // stop to the reducer and updates the row.
        stopVoice();
        refreshCoalescer.reset();
        history.reset(null);
        mediaReducer.activate(null);
        // Clearing these makes render and showTextMessageResult ignore results that arrive after
        // leaving.
        chatMessages = null;
        chatWxid = null;
    }

    void showChat(int index, String wxid, String nickname) {
        // Leaves the previous chat, bumps the generation and clears every per-conversation map
        // before building views. The history and media scopes carry the new generation, and the
        // first history load comes last because applying a page reads the scroll view.
        leaveChat();
        conversationGeneration++;
        chatWxid = wxid;
        chatIndex = index;
        chatNickname = nickname;
        rowViews.clear();
        pendingBubbles.clear();
        hiddenClientIds.clear();
        mediaOperations.clear();
        mediaTargets.clear();
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(16, 16, 16, 16);
        setContentView(page);
        LinearLayout header = row(page);
        button(header, "返回", v -> showHome());
        chatTitle = text(header, "");
        // Block state is read from contacts at click time by chatIndex.
        blockButton = button(header, "", v -> toggleContactBlock(contacts.optJSONObject(chatIndex)
                .optBoolean("blocked"), chatWxid, chatNickname, chatIndex, this::showBlockState));
        button(header, "客户分析", v -> loadLead());
        showBlockState();
        leadSummary = new LinearLayout(this);
        leadSummary.setOrientation(LinearLayout.VERTICAL);
        page.addView(leadSummary);
        unknownArea = new LinearLayout(this);
        unknownArea.setOrientation(LinearLayout.VERTICAL);
        page.addView(unknownArea);
        chatError = text(page, "");
        // beginOlder may return null (nothing older or a request pending); loadHistory then does
        // nothing.
        loadEarlier = button(page, "加载更早消息", v -> loadHistory(history.beginOlder(PAGE_SIZE)));
        loadEarlier.setVisibility(View.GONE);
        chatScroll = new ScrollView(this);
        chatMessages = new LinearLayout(this);
        chatMessages.setOrientation(LinearLayout.VERTICAL);
        chatScroll.addView(chatMessages);
        page.addView(chatScroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        chatNotice = text(page, "");
        // Tapping the notice consumes the new-message count and renders the result.
        chatNotice.setOnClickListener(v -> render(history.consumeNewMessageNotice()));
        LinearLayout inputRow = row(page);
        EditText input = input(inputRow, "输入消息", "");
        // The send listener is bound to this conversationId so later sends can be matched to the
        // chat they came from.
        button(inputRow, "发送", new ShowChatSendClickListener(this, input, chatMessages, chatScroll, conversationId()));
        button(inputRow, "语音", v -> recordNativeWechatVoice(recordStatus));
        recordStatus = text(page, "");
        // One captured AccountScope seeds both scopes so history and media agree on host, token
        // generation and binding.
        AccountScope scope = auth.capture();
        history.reset(new ChatHistoryState.Scope(scope.host, scope.tokenGeneration, slotKey, bindingId, wxid,
                conversationGeneration));
        chatMediaScope = new MediaPresentationReducer.Scope(scope.host, scope.account, scope.tokenGeneration,
                scope.authSessionIdentity, slotKey, bindingId, wxid, conversationGeneration);
        mediaReducer.activate(chatMediaScope);
        // Markers for this conversation are drawn before history arrives; clearConfirmedDeliveries
        // removes them once a page confirms them.
        addUnknownSilkDeliveries(unknownArea);
        loadHistory(history.beginInitial(PAGE_SIZE));
    }

    void showBlockState() {
        // A missing contact at chatIndex counts as not blocked.
        boolean blocked = contacts.optJSONObject(chatIndex) != null
                && contacts.optJSONObject(chatIndex).optBoolean("blocked");
        chatTitle.setText(chatNickname + (blocked ? "（已拉黑）" : ""));
        blockButton.setText(blocked ? "取消拉黑" : "拉黑");
    }

    void requestRefresh() {
        // A null ticket means history cannot start a refresh now; the pending mark is replayed
        // once a refresh page has been applied.
        ChatHistoryState.RequestTicket ticket = history.beginRefresh(PAGE_SIZE);
        if (ticket == null) {
            refreshCoalescer.markPending();
        } else {
            loadHistory(ticket);
        }
    }

    void loadHistory(ChatHistoryState.RequestTicket ticket) {
        AuthSnapshot snapshot = snapshot();
        // A null ticket ends the gap-backfill chain in applyPage as well as refusing a new
        // request.
        if (ticket == null || snapshot == null) return;
        ChatHistoryState.Scope scope = ticket.scope;
        // For example contact=abc&binding_id=3&slot_key=s1&limit=20&before_id=987; before_id is
        // omitted for the initial and refresh pages.
        String path = "/api/wechat/messages?contact=" + enc(scope.contactId) + "&binding_id=" + scope.bindingId
                + "&slot_key=" + enc(scope.slotKey) + "&limit=" + ticket.pageSize
                + (ticket.beforeId == null ? "" : "&before_id=" + ticket.beforeId);
        // The binding count is captured now so the page is converted with the inventory known when
        // it was requested.
        int count = activeBindingCount;
        background(snapshot, () -> call(snapshot, "GET", path, null),
                result -> applyPage(ticket, result, count),
                error -> {
                    // history.fail decides whether the error still belongs to a live request; a
                    // superseded ticket shows nothing.
                    if (!history.fail(ticket).ignored) chatError.setText(error);
                });
    }

    void applyPage(ChatHistoryState.RequestTicket ticket, JSONObject result, int count) {
        // Null array entries are kept as null messages so ChatHistoryState can judge the page, and
        // a missing array becomes a null page list.
        JSONArray wire = result.optJSONArray("messages");
        List<ChatHistoryState.Message> messages = new ArrayList<>();
        Map<String, String> delivered = new HashMap<>();
        for (int i = 0; wire != null && i < wire.length(); i++) {
            JSONObject m = wire.optJSONObject(i);
            if (m == null) {
                messages.add(null);
                continue;
            }
            // Maps client id to server id for rows the server has stored; these confirm pending
            // bubbles and voice markers.
            if (!str(m, "client_message_id").isEmpty()) delivered.put(str(m, "client_message_id"), str(m, "id"));
            messages.add(ChatHistoryState.Message.fromWire(m.optLong("id"), m.optLong("timestamp"),
                    str(m, "content"), str(m, "media_path"), str(m, "media_type"), str(m, "message_type"),
                    str(m, "source_slot_key"), m.optInt("source_binding_id"), ticket.scope.slotKey,
                    ticket.scope.bindingId, count));
        }
        // isNull is also true for a missing key, so both give a null cursor.
        Long next = result.isNull("next_before_id") ? null : result.optLong("next_before_id");
        ChatHistoryState.ApplyResult applied = history.apply(ticket,
                new ChatHistoryState.Page(wire == null ? null : messages, result.optBoolean("has_more"), next), anchor());
        if (applied.ignored) return;
        // Only an accepted page hides delivered bubbles and clears markers; a rejected but not
        // ignored page still re-renders.
        if (applied.accepted) {
            hiddenClientIds.addAll(delivered.keySet());
            clearConfirmedDeliveries(delivered);
        }
        render(applied);
        if (applied.protocolError) chatError.setText("消息记录格式异常，已停止加载");
        // A refresh that was asked for while this one was in flight is run now.
        if (refreshCoalescer.consumeIfRefresh(ticket.kind)) requestRefresh();
        // Each applied page may start another gap backfill, chaining until beginGapBackfill
        // returns null.
        loadHistory(history.beginGapBackfill(PAGE_SIZE));
    }

    ChatHistoryState.ViewportAnchor anchor() {
        // nearBottom allows 48 px slack: scrollY 300, height 800 and content 1130 give 1100 ≥
        // 1082, so true.
        int top = chatScroll.getScrollY();
        boolean nearBottom = top + chatScroll.getHeight() >= chatMessages.getHeight() - 48;
        for (int i = 0; i < chatMessages.getChildCount(); i++) {
            View child = chatMessages.getChildAt(i);
            // Only message rows carry Long tags; pending bubbles carry String tags and are
            // skipped. The offset is negative when the anchor row is partly scrolled off the top.
            if (child.getBottom() > top && child.getTag() instanceof Long) {
                return new ChatHistoryState.ViewportAnchor((Long) child.getTag(), child.getTop() - top, nearBottom);
            }
        }
        // Message id 0 means no message row is visible to anchor to.
        return new ChatHistoryState.ViewportAnchor(0, 0, nearBottom);
    }

    void render(ChatHistoryState.ApplyResult result) {
        // After leaveChat the screen is gone, so late results draw nothing.
        if (chatMessages == null) return;
        ChatHistoryState.Snapshot snapshot = result.snapshot;
        // Views are re-added in snapshot order from the cache, so unchanged rows keep their media
        // state; only new ids build a row.
        chatMessages.removeAllViews();
        for (int i = 0; i < snapshot.messages.size(); i++) {
            ChatHistoryState.Message message = snapshot.messages.get(i);
            View row = rowViews.get(message.id);
            if (row == null) {
                row = messageRow(message, i);
                row.setTag(message.id);
                rowViews.put(message.id, row);
            }
            chatMessages.addView(row);
        }
        // Pending bubbles always follow server rows, minus those whose client id the server has
        // confirmed or a resend replaced.
        for (TextView bubble : pendingBubbles) {
            if (!hiddenClientIds.contains((String) bubble.getTag())) chatMessages.addView(bubble);
        }
        loadEarlier.setVisibility(snapshot.hasMore ? View.VISIBLE : View.GONE);
        chatNotice.setText(snapshot.newMessageNoticeCount > 0 ? snapshot.newMessageNoticeCount + " 条新消息，点此查看" : "");
        // Scrolling is posted so it runs after the new rows are laid out.
        if (result.scrollIntent == ChatHistoryState.ScrollIntent.FOLLOW_BOTTOM) {
            chatScroll.post(() -> chatScroll.fullScroll(View.FOCUS_DOWN));
        } else if (result.scrollIntent == ChatHistoryState.ScrollIntent.RESTORE_ANCHOR && result.anchor != null) {
            View anchorRow = rowViews.get(result.anchor.messageId);
            if (anchorRow != null) chatScroll.post(() -> chatScroll.scrollTo(0, anchorRow.getTop() - result.anchor.offsetPx));
        }
    }

    View messageRow(ChatHistoryState.Message message, int index) {
        // Plain text and media types the reducer rejects show the content as text. Media registers
        // with its source slot and binding only when the message says that source is usable.
        String who = "sent".equals(message.messageType) ? "我：" : chatNickname + "：";
        String type = message.mediaType.isEmpty() ? "text" : message.mediaType;
        TextView row = new TextView(this);
        row.setPadding(0, 8, 0, 8);
        if ("text".equals(type)) {
            row.setText(who + message.content);
            return row;
        }
        try {
            mediaReducer.register(message.hasUsableSource()
                    ? new MediaPresentationReducer.Message(message.id, type, message.mediaPath,
                    message.sourceSlotKey, message.sourceBindingId)
                    : new MediaPresentationReducer.Message(message.id, type, message.mediaPath), chatMediaScope);
        } catch (IllegalArgumentException unsupported) {
            row.setText(who + message.content);
            return row;
        }
        // Video gets a container with title and status lines because its ready handler writes
        // both.
        if ("video".equals(type)) {
            LinearLayout container = new LinearLayout(this);
            container.setOrientation(LinearLayout.VERTICAL);
            TextView title = text(container, who + "[视频] 点击加载");
            TextView status = text(container, "");
            container.setOnClickListener(v -> prepareWechatVideoInline(message, index, container, title, status));
            return container;
        }
        String label = "image".equals(type) ? "[图片] 点击查看" : "voice".equals(type) ? "[语音] 点击播放"
                : "[文件] " + message.content + " 点击打开";
        row.setText(who + label);
        row.setOnClickListener(v -> {
            if ("image".equals(type)) showWechatImagePreview(message, row);
            else if ("voice".equals(type)) prepareWechatVoiceInline(message, index, row);
            else openWechatFile(message, index, row);
        });
        return row;
    }

    void sendChatInput(EditText inputField,
            LinearLayout messageLayout, ScrollView scrollView, String conversationId, View v) {
        // Trims, refuses empty input with a toast, and clears the field before the send starts.
        String content = inputField.getText().toString().trim();
        if (content.isEmpty()) {
            toast("请输入消息内容");
            return;
        }
        inputField.setText("");
        sendTextMessage(conversationId, content, messageLayout, scrollView);
    }

    void resendTextMessage(String conversationId, String text,
            LinearLayout messageLayout, ScrollView scrollView, View v) {
        // Ignored when the bubble belongs to a chat that is no longer open. The old client id is
        // hidden rather than the bubble being removed from pendingBubbles, so other bubbles keep
        // their indexes.
        if (!conversationId.equals(conversationId()) || messageLayout != chatMessages) return;
        hiddenClientIds.add((String) v.getTag());
        messageLayout.removeView(v);
        sendTextMessage(conversationId, text, messageLayout, scrollView);
    }

    void sendTextMessage(String conversationId, String content, LinearLayout layout, ScrollView scrollView) {
        // A fresh UUID tags the bubble and travels as client_message_id, letting a later history
        // page hide the bubble. The index is the bubble's position in pendingBubbles.
        AuthSnapshot snapshot = snapshot();
        if (snapshot == null) return;
        String clientMessageId = UUID.randomUUID().toString();
        TextView bubble = new TextView(this);
        bubble.setTag(clientMessageId);
        bubble.setText("我：" + content + "\n发送中…");
        int index = pendingBubbles.size();
        pendingBubbles.add(bubble);
        layout.addView(bubble);
        scrollView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));
        Thread thread = admission.authenticated(snapshot, new SendTextMessageRunnable(this, chatWxid, content,
                clientMessageId, conversationId, index, layout, scrollView, snapshot));
        if (thread != null) thread.start();
    }

    /** Background: posts the text; the bubble's label is set on the UI thread. */
    void postTextMessage(String wxid, String content,
            String localId, String conversationId, int index, LinearLayout layout, ScrollView scrollView,
            AuthSnapshot auth) {
        // bindingId and slotKey are read when the request is made, not when the text was typed.
        // Any IOException becomes a failure label with a resend hint, and a 401 additionally
        // starts expiry.
        String label;
        try {
            call(auth, "POST", "/api/wechat/messages/text", obj("contact", wxid, "content", content,
                    "client_message_id", localId, "binding_id", bindingId, "slot_key", slotKey));
            label = SENT;
        } catch (IOException error) {
            if (unauthorized(error)) expired(auth);
            label = FAILED + "：" + failure(error) + "（点此重发）";
        }
        commitOnUi(auth, new SendTextMessageTask(this, content, label, index, layout, scrollView));
    }

    void showTextMessageResult(String text, String label,
            int index, LinearLayout layout, ScrollView scrollView) {
        // A different layout or an index past the list means the chat was left or reopened, since
        // showChat clears pendingBubbles and builds a new chatMessages.
        if (layout != chatMessages || index >= pendingBubbles.size()) return;
        TextView bubble = pendingBubbles.get(index);
        bubble.setText("我：" + text + "\n" + label);
        if (label.startsWith(FAILED)) {
            bubble.setOnClickListener(new ShowChatResendClickListener(this, conversationId(), text, layout, scrollView));
        } else {
            // A success triggers a refresh so the stored copy arrives and its client id hides this
            // bubble.
            requestRefresh();
        }
    }

    void toggleContactBlock(boolean blocked, String wxid, String nickname, int index, Runnable onDone) {
        // The snapshot is taken when the dialog opens and used when the user confirms.
        AuthSnapshot snapshot = snapshot();
        if (snapshot == null) return;
        new AlertDialog.Builder(this)
                .setTitle(blocked ? "取消拉黑" : "拉黑")
                .setMessage((blocked ? "确定取消拉黑 " : "确定拉黑 ") + nickname + "？")
                .setPositiveButton("确定", new ToggleContactBlockClickListener(this, blocked, wxid, nickname, index,
                        snapshot, onDone))
                .setNegativeButton("取消", null)
                .show();
    }

    void saveContactBlock(boolean blocked, String wxid,
            String nickname, int index, AuthSnapshot auth, Runnable onDone, DialogInterface dialog, int which) {
        // Sends the inverse of the shown state, but the server's returned "blocked" is what gets
        // stored and toasted.
        JSONObject body = obj("blocked", !blocked, "binding_id", bindingId, "slot_key", slotKey);
        background(auth, () -> call(auth, "POST", "/api/wechat/contacts/" + enc(wxid) + "/block", body), result -> {
            JSONObject contact = contacts.optJSONObject(index);
            // The contact is updated only if the index still holds the same wxid, since contacts
            // may have been reloaded meanwhile.
            if (contact != null && wxid.equals(str(contact, "wxid"))) {
                try {
                    contact.put("blocked", result.optBoolean("blocked"));
                } catch (JSONException ignored) {
                    // "blocked" is a valid key, so put does not throw here.
                }
            }
            toast((result.optBoolean("blocked") ? "已拉黑 " : "已取消拉黑 ") + nickname);
            onDone.run();
        }, this::toast);
    }

    // ---- chat media -------------------------------------------------------------------------

    boolean ownsMedia(MediaPresentationReducer.Operation operation, View view) {
        // Compares an operation and view against the latest ones recorded for that message id.
        return MediaPresentationOwnership.owns(mediaOperations.get(operation.messageId), operation,
                mediaTargets.get(operation.messageId), view);
    }

    MediaPresentationReducer.Operation startMedia(long messageId, View target) {
        // A null operation means the reducer refused to start; the maps keep their previous
        // entries.
        MediaPresentationReducer.Operation operation = mediaReducer.start(messageId, chatMediaScope);
        if (operation != null) {
            mediaOperations.put(messageId, operation);
            mediaTargets.put(messageId, target);
        }
        return operation;
    }

    /** The row's text follows the reducer's state for that message. */
    void showMediaState(TextView view, long messageId, String name) {
        // For PLAYING and "[语音]" the row reads "[语音] 播放中，点击停止"; every other phase shows the
        // reducer's error text with a retry hint.
        MediaPresentationReducer.ViewState state = mediaReducer.state(messageId);
        if (state == null || view == null) return;
        String phase;
        switch (state.phase) {
            case LOADING: phase = "加载中…"; break;
            case READY: phase = "已就绪"; break;
            case PLAYING: phase = "播放中，点击停止"; break;
            case STOPPED: phase = "已停止，点击播放"; break;
            default: phase = state.errorText + "，点击重试";
        }
        view.setText(name + " " + phase);
    }

    /** Runs a media body under the OutOfMemoryError fence: the operation fails only while it still owns. */
    void mediaTask(MediaPresentationReducer.Operation operation, View view, Runnable body) {
        AsyncFailureFence.run(body, () -> ownsMedia(operation, view), () -> mediaReducer.fail(operation));
    }

    void mediaFailed(MediaPresentationReducer.Operation operation, TextView view, String name, Exception error) {
        // The ownership check runs on the UI thread so a superseded task cannot overwrite a newer
        // operation's row.
        runOnUiThread(() -> {
            if (!ownsMedia(operation, view)) return;
            mediaReducer.fail(operation);
            showMediaState(view, operation.messageId, name);
            view.append("：" + error.getMessage());
        });
    }

    /** Asks for a single-use download url for the message's media, with the scope's bearer. */
    String mediaTicket(WechatMediaCache.Scope scope, String kind, String path,
            MediaPresentationReducer.Operation operation) throws IOException {
        // The file name is the last path segment: "a/b/c.mp4" gives "c.mp4", and a path without
        // "/" is used whole.
        String name = path.substring(path.lastIndexOf('/') + 1);
        JSONObject ticket = http(scope.host, "POST", "/api/wechat/media/" + kind + "/" + enc(name) + "/ticket",
                scope.token, "application/json; charset=utf-8",
                obj("media_path", path, "slot_key", operation.sourceSlot, "binding_id", operation.sourceBinding)
                        .toString().getBytes(StandardCharsets.UTF_8));
        String url = str(ticket, "url");
        // Only a relative download path with at least 32 URL-safe characters is accepted, so the
        // host prefixed below is always the scope's host.
        if (!url.matches("^/api/wechat/downloads/[A-Za-z0-9_-]{32,}$")) throw new IOException("下载ticket地址异常");
        return scope.host + url;
    }

    /** Ticket, then the bytes into the private media cache, validated for their kind. */
    WechatMediaCache.Downloaded downloadMedia(WechatMediaCache.Scope scope, String kindDirectory,
            WechatMediaCache.Kind kind, String path, MediaPresentationReducer.Operation operation,
            WechatMediaCache.DownloadHandle handle) throws IOException {
        // kindDirectory picks the ticket route, such as "videos" or "files", and the file keeps
        // the media path's last segment as its name.
        return WechatMediaCache.download(mediaTicket(scope, kindDirectory, path, operation),
                WechatMediaCache.root(getCacheDir()), kind, path.substring(path.lastIndexOf('/') + 1), handle);
    }

    boolean inMediaCache(WechatMediaCache.Downloaded downloaded) {
        // True only when the file sits directly in the cache root, not in a subfolder.
        return WechatMediaCache.root(getCacheDir()).equals(downloaded.file.getParentFile());
    }

    WechatMediaCache.Scope cacheScope(String action) {
        // Records identity and conversation together with an action label; ready handlers compare
        // it with a fresh one through sameAs to detect any switch since the download began.
        AccountScope scope = auth.capture();
        return new WechatMediaCache.Scope(scope.host, auth.token(), scope.authSessionIdentity, scope.account,
                scope.tokenGeneration, slotKey, bindingId, chatWxid, conversationGeneration, action);
    }

    /**
     * A refused start only updates the row text and opens no dialog. previewHandle is replaced by
     * the newest preview, and dismissing cancels that handle and stops the operation.
     */
    void showWechatImagePreview(ChatHistoryState.Message message, TextView row) {
        AuthSnapshot snapshot = snapshot();
        if (snapshot == null) return;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView status = text(root, "图片加载中…");
        ZoomableImageView imageView = new ZoomableImageView(this);
        root.addView(imageView);
        MediaPresentationReducer.Operation operation = startMedia(message.id, imageView);
        showMediaState(row, message.id, "[图片]");
        if (operation == null) return;
        ImageTaskHandle handle = new ImageTaskHandle();
        previewHandle = handle;
        AlertDialog dialog = new AlertDialog.Builder(this).setView(root).setNegativeButton("关闭", null).create();
        dialog.setOnDismissListener(d -> {
            handle.cancel();
            if (mediaReducer.stop(operation)) showMediaState(row, message.id, "[图片]");
        });
        dialog.show();
        AccountScope account = snapshot.scope;
        ChatImagePolicy.Scope scope = new ChatImagePolicy.Scope(account.host, snapshot.bearer(),
                account.authSessionIdentity, account.account, slotKey, bindingId, conversationId(),
                (int) conversationGeneration);
        // The work is wrapped in a FutureTask bound to the handle so cancel can reach it.
        FutureTask<Void> task = new FutureTask<>(new ShowWechatImagePreviewTask(
                this, message.id, message.mediaPath, operation, scope, dialog, imageView, root), null);
        handle.bindFuture(task);
        Thread thread = admission.authenticated(snapshot, task);
        if (thread != null) thread.start();
    }

    boolean isCurrentImageScope(ChatImagePolicy.Scope scope) {
        // Handed to the image pipeline as the current-scope check; the comparison includes token
        // and conversation id.
        AccountScope account = auth.capture();
        return scope.matches(account.host, auth.token(), account.authSessionIdentity, account.account, slotKey,
                bindingId, conversationId(), (int) conversationGeneration);
    }

    /** Background: ticket, download and decode through the pipeline; the bitmap is shown on the UI thread. */
    void loadWechatImagePreview(long messageId, String path,
            MediaPresentationReducer.Operation operation, ChatImagePolicy.Scope scope, AlertDialog dialog,
            ZoomableImageView imageView, View root) {
        // Status is the first child of root. The pipeline reads and writes under cache/chat-images
        // and is called with 2048 and 4_000_000 as its limits.
        TextView status = (TextView) ((LinearLayout) root).getChildAt(0);
        ChatImagePipeline pipeline = new ChatImagePipeline(new File(getCacheDir(), "chat-images"),
                new ChatImagePipeline.UrlHttp(), ChatImageDecoder::decodePrivate, this::isCurrentImageScope);
        mediaTask(operation, imageView, () -> {
            try {
                ChatImagePipeline.Result result = pipeline.load(new ChatImagePipeline.Message(messageId, "image",
                        "received", path, operation.sourceSlot, operation.sourceBinding), scope, previewHandle,
                        2048, 4_000_000L);
                runOnUiThread(() -> {
                    if (!ownsMedia(operation, imageView)) return;
                    // The bitmap is shown only if the reducer accepts the ticket step and then the
                    // image, which requires the decoded object to be a Bitmap.
                    if (mediaReducer.ticket(operation, 200, result.mime)
                            && mediaReducer.imageReady(operation, true, result.decoded instanceof Bitmap)) {
                        imageView.setImageBitmap((Bitmap) result.decoded);
                        status.setText("");
                    }
                });
            } catch (ChatImagePipeline.MediaException error) {
                runOnUiThread(() -> {
                    if (!ownsMedia(operation, imageView)) return;
                    mediaReducer.fail(operation);
                    status.setText(error.getMessage());
                });
            }
        });
    }

    void prepareWechatVoiceInline(ChatHistoryState.Message message, int index, TextView view) {
        // Tapping the message that is playing stops it and returns; otherwise playback is prepared
        // again.
        if (voiceOperation != null && voiceOperation.messageId == message.id && stopVoice()) return;
        AuthSnapshot snapshot = snapshot();
        MediaPresentationReducer.Operation operation = startMedia(message.id, view);
        showMediaState(view, message.id, "[语音]");
        // The operation is started and the row updated before the snapshot check, so a signed-out
        // tap still changes the row text.
        if (operation == null || snapshot == null) return;
        Thread thread = admission.authenticated(snapshot, new PrepareWechatVoiceInlineDownloadRunnable(this, index,
                cacheScope("voice"), operation, message.mediaPath, new VoiceCache.DownloadHandle(), view));
        if (thread != null) thread.start();
    }

    /** Background: ticket, then a validated WAV into the private voice cache. */
    void downloadWechatVoice(int index,
            WechatMediaCache.Scope scope, MediaPresentationReducer.Operation operation, String key,
            VoiceCache.DownloadHandle handle, TextView view) {
        // The file is stored in voiceFiles before the UI step is posted, so playWechatVoice can
        // find it.
        mediaTask(operation, view, () -> {
            try {
                String url = mediaTicket(scope, "voices", key, operation);
                File destination = VoiceCache.newDestination(new File(getFilesDir(), "voice-cache"));
                VoiceCache.downloadWav(url, destination, handle);
                voiceFiles.put(operation.messageId, destination);
                runOnUiThread(new PrepareWechatVoiceInlineRunnable(this, scope, index, operation, view));
            } catch (IOException error) {
                mediaFailed(operation, view, "[语音]", error);
            }
        });
    }

    void playWechatVoice(
            WechatMediaCache.Scope scope, int index, MediaPresentationReducer.Operation operation, TextView view) {
        File file = voiceFiles.get(operation.messageId);
        // Plays only if this operation still owns the row, the account and conversation are
        // unchanged and the file exists.
        if (!ownsMedia(operation, view) || !scope.sameAs(cacheScope("voice")) || file == null) return;
        if (mediaReducer.ticket(operation, 200, "audio/wav") && mediaReducer.voiceReady(operation, true, true, true)) {
            // Any other playback is stopped first, so at most one player exists.
            stopVoice();
            try {
                MediaPlayer player = new MediaPlayer();
                player.setDataSource(file.getPath());
                // Completion runs stopVoice, which returns false if a manual stop got there first,
                // so the row is not updated twice.
                player.setOnCompletionListener(done -> {
                    if (stopVoice()) showMediaState(view, operation.messageId, "[语音]");
                });
                player.prepare();
                player.start();
                voicePlayer = player;
                voiceOperation = operation;
                mediaReducer.play(operation);
            } catch (IOException | RuntimeException error) {
                mediaReducer.fail(operation);
            }
        }
        showMediaState(view, operation.messageId, "[语音]");
    }

    /** Stops the playing voice, if any; true when one was stopped. */
    boolean stopVoice() {
        // Both fields are cleared before release, so a second call, such as the completion
        // listener after a manual stop, returns false.
        MediaPlayer player = voicePlayer;
        MediaPresentationReducer.Operation operation = voiceOperation;
        voicePlayer = null;
        voiceOperation = null;
        if (player == null) return false;
        player.release();
        mediaReducer.stop(operation);
        View view = mediaTargets.get(operation.messageId);
        if (view instanceof TextView) showMediaState((TextView) view, operation.messageId, "[语音]");
        return true;
    }

    /**
     * The container's click listener is removed while downloading so repeated taps cannot start
     * parallel downloads; the ready handler installs a play listener.
     */
    void prepareWechatVideoInline(ChatHistoryState.Message message, int index, LinearLayout container,
            TextView title, TextView status) {
        AuthSnapshot snapshot = snapshot();
        MediaPresentationReducer.Operation operation = startMedia(message.id, container);
        showMediaState(status, message.id, "");
        if (operation == null || snapshot == null) return;
        container.setOnClickListener(null);
        Thread thread = admission.authenticated(snapshot, new PrepareWechatVideoInlineTask(this, message.id,
                cacheScope("video"), message.mediaPath, operation, new WechatMediaCache.DownloadHandle(), index,
                container, title, status, "[视频]"));
        if (thread != null) thread.start();
    }

    /** Background: ticket, then the MP4 into the private media cache. */
    void downloadWechatVideo(long messageId,
            WechatMediaCache.Scope scope, String path, MediaPresentationReducer.Operation operation,
            WechatMediaCache.DownloadHandle handle, int index, View view, TextView titleView, TextView statusView,
            String label) {
        // Runs under the failure fence; download errors go to the status line with an empty name.
        mediaTask(operation, view, () -> {
            try {
                WechatMediaCache.Downloaded downloaded = downloadMedia(scope, "videos", WechatMediaCache.Kind.VIDEO,
                        path, operation, handle);
                runOnUiThread(new PrepareWechatVideoInlineRunnable(this, view, titleView, statusView, path, scope,
                        index, downloaded, operation));
            } catch (IOException error) {
                mediaFailed(operation, statusView, "", error);
            }
        });
    }

    void showWechatVideoReady(View container,
            TextView titleView, TextView durationView, String path, WechatMediaCache.Scope scope, int index,
            WechatMediaCache.Downloaded downloaded, MediaPresentationReducer.Operation operation) {
        // Ignored if ownership or scope changed since the download started.
        if (!ownsMedia(operation, container) || !scope.sameAs(cacheScope("video"))) return;
        // Ready only when the file length equals the downloaded byte count and the file is in the
        // cache root. Size is bytes/1024 with a minimum of 1: 500 bytes shows "1 KB", 2 560 000
        // shows "2500 KB".
        if (mediaReducer.ticket(operation, 200, downloaded.mime)
                && mediaReducer.videoReady(operation, downloaded.file.length() == downloaded.bytes, inMediaCache(downloaded), true)) {
            titleView.setText("[视频] " + path.substring(path.lastIndexOf('/') + 1) + " 已就绪，点击播放");
            durationView.setText(Math.max(1, downloaded.bytes / 1024) + " KB");
            container.setOnClickListener(v -> showVerifiedWechatVideo(operation, container, index, scope, downloaded));
        } else {
            showMediaState(durationView, operation.messageId, "");
        }
    }

    void showVerifiedWechatVideo(MediaPresentationReducer.Operation operation, View container, int index,
            WechatMediaCache.Scope scope, WechatMediaCache.Downloaded downloaded) {
        // Dismissing the dialog stops playback and the operation; the prepared listener starts
        // playback only after its own checks.
        VideoView videoView = new VideoView(this);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(videoView).setNegativeButton("关闭", null).create();
        videoView.setOnPreparedListener(new ShowVerifiedWechatVideoPreparedListener(this, operation, container,
                videoView, index, scope, dialog, downloaded));
        dialog.setOnDismissListener(d -> {
            videoView.stopPlayback();
            mediaReducer.stop(operation);
        });
        videoView.setVideoPath(downloaded.file.getPath());
        dialog.show();
    }

    void playVerifiedWechatVideo(
            MediaPresentationReducer.Operation operation, View container, VideoView videoView, int index,
            WechatMediaCache.Scope scope, AlertDialog dialog, WechatMediaCache.Downloaded downloaded, MediaPlayer mp) {
        // Rechecks ownership and scope and asks the reducer to move to playing; any refusal
        // dismisses the dialog, which also stops the operation.
        if (!ownsMedia(operation, container) || !scope.sameAs(cacheScope("video")) || !mediaReducer.play(operation)) {
            dialog.dismiss();
            return;
        }
        videoView.start();
    }

    void openWechatFile(ChatHistoryState.Message message, int index, TextView view) {
        // Same start pattern as voice: operation and row text first, then the snapshot check.
        AuthSnapshot snapshot = snapshot();
        MediaPresentationReducer.Operation operation = startMedia(message.id, view);
        showMediaState(view, message.id, "[文件]");
        if (operation == null || snapshot == null) return;
        Thread thread = admission.authenticated(snapshot, new OpenWechatFileRunnable(this, cacheScope("file"),
                message.mediaPath, operation, new WechatMediaCache.DownloadHandle(), index, view));
        if (thread != null) thread.start();
    }

    /** Background: ticket, then the file into the private media cache, checked for executable content. */
    void downloadWechatFile(WechatMediaCache.Scope scope,
            String key, MediaPresentationReducer.Operation operation, WechatMediaCache.DownloadHandle handle,
            int index, View view) {
        // Runs under the failure fence; the view is cast to TextView for the error text.
        mediaTask(operation, view, () -> {
            try {
                WechatMediaCache.Downloaded downloaded = downloadMedia(scope, "files", WechatMediaCache.Kind.FILE,
                        key, operation, handle);
                runOnUiThread(new OpenWechatFileDownloadedRunnable(this, index, scope, downloaded, key, operation, view));
            } catch (IOException error) {
                mediaFailed(operation, (TextView) view, "[文件]", error);
            }
        });
    }

    void openDownloadedWechatFile(int index,
            WechatMediaCache.Scope scope, WechatMediaCache.Downloaded downloaded, String key,
            MediaPresentationReducer.Operation operation, View view) {
        // Nothing opens if ownership or scope changed since the download started.
        if (!ownsMedia(operation, view) || !scope.sameAs(cacheScope("file"))) return;
        String mime;
        try {
            // safeMime throws for content it refuses; the empty mime then fails the fileReady
            // check.
            mime = WechatMediaCache.safeMime(downloaded.mime, key);
        } catch (IOException unsafe) {
            mime = "";
        }
        if (mediaReducer.ticket(operation, 200, downloaded.mime)
                && mediaReducer.fileReady(operation, downloaded.file.length() == downloaded.bytes,
                inMediaCache(downloaded), !mime.isEmpty())) {
            // The file is shared through a content URI with a temporary read grant; a missing
            // viewer surfaces as a RuntimeException.
            Uri uri = FileProvider.getUriForFile(this, FILE_AUTHORITY, downloaded.file);
            Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                startActivity(Intent.createChooser(intent, "打开文件"));
            } catch (RuntimeException noViewer) {
                toast("没有可以打开此文件的应用");
            }
        }
        showMediaState((TextView) view, operation.messageId, "[文件]");
    }

    // ---- voice recording and unknown-delivery markers ---------------------------------------

    void recordNativeWechatVoice(TextView statusView) {
        // One button drives the cycle: a tap while recording requests a stop, and a tap while the
        // last session is still processing or sending is ignored.
        SilkRecordingSession current = recording;
        if (current != null && current.isRecording()) {
            current.requestStop();
            statusView.setText("正在处理录音…");
            return;
        }
        if (current != null && !current.isTerminal()) return;
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
            return;
        }
        AuthSnapshot snapshot = snapshot();
        if (snapshot == null || chatWxid == null) return;
        // An unresolved unknown delivery for this account, host, binding and contact blocks new
        // recordings until it is confirmed.
        if (SilkUnknownDeliveryStore.hasFence(unknownDeliveries.values(), snapshot.scope.account,
                snapshot.scope.host, bindingId, chatWxid)) {
            statusView.setText(SilkUnknownDeliveryStore.MESSAGE);
            toast(SilkUnknownDeliveryStore.MESSAGE);
            return;
        }
        // The session carries its id, the sample rate and a voice-send cache scope; sendVoice
        // later checks that both still match.
        SilkRecordingSession session = new SilkRecordingSession(++recordingIds, SAMPLE_RATE, 2, cacheScope("voice-send"));
        session.file = new File(getCacheDir(), "record-" + session.id + ".wav");
        recording = session;
        statusView.setText("录音中…再按一次结束");
        // The contact is copied now so leaving the chat mid-recording does not change the
        // recipient.
        String contact = chatWxid;
        Thread thread = admission.authenticated(snapshot, () -> captureAndSend(session, snapshot, contact, statusView));
        if (thread != null) thread.start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_RECORD_AUDIO) return;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (recordStatus != null) recordNativeWechatVoice(recordStatus);
        } else {
            toast("没有麦克风权限，无法录音");
        }
    }

    /** Background: records 16-bit mono PCM into a WAV file until stopped, then sends it per the session's rules. */
    void captureAndSend(SilkRecordingSession session, AuthSnapshot snapshot, String contact, TextView view) {
        // The buffer is at least 6 400 bytes, 200 ms at 32 000 bytes/s.
        int minimum = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minimum, 6400));
        try (RandomAccessFile out = new RandomAccessFile(session.file, "rw")) {
            out.setLength(0);
            // A 44-byte placeholder reserves the header, which is rewritten once the PCM length is
            // known.
            out.write(new byte[44]);
            record.startRecording();
            session.markAudioStarted();
            byte[] buffer = new byte[3200];
            while (session.shouldCapture()) {
                int read = record.read(buffer, 0, buffer.length);
                // A negative read is an AudioRecord error and ends capture with what was written
                // so far.
                if (read < 0) break;
                out.write(buffer, 0, read);
                session.addPcmBytes(read);
            }
            out.seek(0);
            out.write(wavHeader(session.pcmBytes()));
        } catch (IOException | RuntimeException error) {
            // Any I/O or runtime failure cancels the session, and finishCapture then reports
            // CANCELLED.
            session.cancel();
        } finally {
            try {
                // stop throws IllegalStateException when recording never started, which is
                // ignored; release always follows.
                record.stop();
            } catch (IllegalStateException notStarted) {
                // The recorder never started; there is nothing to stop.
            }
            record.release();
        }
        int duration = (int) session.pcmDurationMs();
        String path = session.file.getPath();
        // Duration comes from the PCM bytes, while the capture decision gets the wall-clock time
        // since the session was created.
        SilkRecordingSession.CaptureDecision decision = session.finishCapture(System.currentTimeMillis() - session.createdAtMs);
        String label;
        if (decision == SilkRecordingSession.CaptureDecision.TOO_SHORT) {
            label = "录音时间太短";
        } else if (decision == SilkRecordingSession.CaptureDecision.INSUFFICIENT_AUDIO) {
            label = "没有录到足够的声音";
        } else if (decision == SilkRecordingSession.CaptureDecision.CANCELLED) {
            label = "录音已取消";
        } else {
            label = sendVoice(session, snapshot, contact, duration);
        }
        runOnUiThread(new RecordNativeWechatVoiceTask(this, view, path, label, duration));
    }

    static byte[] wavHeader(long pcmBytes) {
        // Builds a 44-byte little-endian PCM header: mono, 16 000 Hz, 32 000 bytes/s, block align
        // 2, 16 bits. For pcmBytes 32 000 the RIFF size is 32 036 and the data size 32 000; the
        // int casts cap both sizes.
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt((int) (36 + pcmBytes))
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt((int) pcmBytes);
        return header.array();
    }

    /** Sends the recorded WAV once admitted; the answer is classified by the delivery contract. */
    String sendVoice(SilkRecordingSession session, AuthSnapshot snapshot, String contact, int duration) {
        // A send stays under the session's state machine: beginSend refuses a cancelled session,
        // and dispatch is admitted only while this session is still the current recording and its
        // scope still matches.
        if (!session.beginSend()) return "录音已取消";
        SilkRecordingSession current = recording;
        if (!session.tryAdmitHttpDispatch(current == null ? -1 : current.id, cacheScope("voice-send"))) {
            session.failBeforeDispatch();
            return "录音已取消";
        }
        String clientMessageId = UUID.randomUUID().toString();
        try {
            // The whole WAV is read into memory and posted with the generated client id and the
            // duration in ms.
            JSONObject answer = http(snapshot.scope.host, "POST", "/api/wechat/messages/voice?contact=" + enc(contact)
                            + "&client_message_id=" + clientMessageId + "&binding_id=" + session.scope.binding
                            + "&slot_key=" + enc(session.scope.slot) + "&duration_ms=" + duration,
                    snapshot.bearer(), "audio/wav", Files.readAllBytes(session.file.toPath()));
            SilkRecordingSession.DeliveryOutcome outcome = SilkRecordingSession.classifyDelivery(
                    answer.optBoolean("accepted"), answer.optBoolean("definitive"), str(answer, "status"),
                    str(answer, "contract"), str(answer, "client_message_id"), clientMessageId);
            // Accepted or definitively rejected answers end the session; every other answer, and
            // every failed request, falls through to the unknown path.
            if (outcome == SilkRecordingSession.DeliveryOutcome.ACCEPTED && session.finishTerminal()) {
                return "语音已发送";
            }
            if (outcome == SilkRecordingSession.DeliveryOutcome.DEFINITIVE_REJECTION
                    && session.finishDefinitiveRejection()) {
                return "语音被拒收，未发送";
            }
        } catch (IOException error) {
            if (unauthorized(error)) expired(snapshot);
        }
        // Whether the message arrived cannot be known, so a marker is written with a synchronous
        // commit before returning, and it survives a restart.
        session.markDispatchUnknown();
        try {
            SilkUnknownDeliveryStore.commitOrThrow(new SilkUnknownDeliveryStore.Entry(snapshot.scope.account,
                    snapshot.scope.host, session.scope.slot, session.scope.binding, contact, clientMessageId,
                    System.currentTimeMillis()), unknownDeliveries, (key, value) -> prefs.edit().putString(key, value).commit());
        } catch (IOException error) {
            return SilkUnknownDeliveryStore.MESSAGE + "（标记保存失败）";
        }
        return SilkUnknownDeliveryStore.MESSAGE;
    }

    void showVoiceRecordResult(TextView view, String path,
            String label, int duration) {
        // The recording is deleted before the stale-view check, so it is removed even when the
        // chat has changed.
        new File(path).delete();
        if (view != recordStatus) return;
        // Duration shows seconds with one decimal: 2 345 ms gives "2.3秒"; zero shows nothing.
        view.setText(label + (duration > 0 ? "（" + duration / 1000 + "." + duration % 1000 / 100 + "秒）" : ""));
        addUnknownSilkDeliveries(unknownArea);
        requestRefresh();
    }

    void addUnknownSilkDeliveries(LinearLayout layout) {
        // Lists only markers for the current account, host, slot, binding and contact; each tap
        // confirms one marker.
        layout.removeAllViews();
        AccountScope scope = auth.capture();
        for (Map.Entry<String, SilkUnknownDeliveryStore.Entry> entry : unknownDeliveries.entrySet()) {
            SilkUnknownDeliveryStore.Entry unknown = entry.getValue();
            if (!unknown.sameConversation(scope.account, scope.host, slotKey, bindingId, chatWxid)) continue;
            TextView marker = text(layout, SilkUnknownDeliveryStore.MESSAGE + "\n已在微信核对？点此确认");
            marker.setOnClickListener(new AddUnknownSilkDeliveriesClickListener(this, entry, unknown, entry.getKey(),
                    unknown.createdAtMs));
        }
    }

    void confirmUnknownSilkDelivery(Map.Entry mapEntry,
            SilkUnknownDeliveryStore.Entry unknownEntry, String key, long timestamp, View v) {
        // Prefs are committed first, then the map entry is removed only if it still holds the same
        // marker.
        prefs.edit().remove(key).commit();
        unknownDeliveries.remove(key, unknownEntry);
        if (unknownArea != null) addUnknownSilkDeliveries(unknownArea);
        if (recordStatus != null) recordStatus.setText("");
    }

    /** A history page that carries a marker's client message id with a server id clears that marker. */
    void clearConfirmedDeliveries(Map<String, String> delivered) {
        // A marker is cleared only when the page's server id confirms its client id within the
        // same conversation; the area redraws only if something changed.
        AccountScope scope = auth.capture();
        boolean changed = false;
        for (Map.Entry<String, SilkUnknownDeliveryStore.Entry> entry : unknownDeliveries.entrySet()) {
            SilkUnknownDeliveryStore.Entry unknown = entry.getValue();
            if (unknown.sameConversation(scope.account, scope.host, slotKey, bindingId, chatWxid)
                    && unknown.confirmedBy(delivered.get(unknown.clientMessageId), unknown.clientMessageId)) {
                prefs.edit().remove(entry.getKey()).commit();
                unknownDeliveries.remove(entry.getKey(), unknown);
                changed = true;
            }
        }
        if (changed) addUnknownSilkDeliveries(unknownArea);
    }

    // ---- lead analysis ----------------------------------------------------------------------

    void loadLead() {
        // wxid and the summary layout are captured now, so a late answer still fills the chat that
        // asked. wxid is put into the lead so the save knows its path.
        AuthSnapshot snapshot = snapshot();
        if (snapshot == null) return;
        String wxid = chatWxid;
        LinearLayout layout = leadSummary;
        background(snapshot, () -> call(snapshot, "GET", "/api/leads/" + enc(wxid), null), lead -> {
            try {
                showLeadAnalysisDialog(lead.put("wxid", wxid), layout);
            } catch (JSONException ignored) {
                // "wxid" is a valid key, so put does not throw here.
            }
        }, chatError::setText);
    }

    /**
     * One labelled input per lead field, prefilled from the server object; the save listener
     * receives the nine inputs in field order.
     */
    void showLeadAnalysisDialog(JSONObject lead, LinearLayout layout) {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        EditText[] inputs = new EditText[LEAD_FIELDS.length];
        for (int i = 0; i < inputs.length; i++) {
            text(form, LEAD_LABELS[i]);
            inputs[i] = input(form, LEAD_LABELS[i], str(lead, LEAD_FIELDS[i]));
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        new AlertDialog.Builder(this).setTitle("客户分析").setView(scroll)
                .setPositiveButton("保存", new ShowLeadAnalysisDialogListener(this, inputs[0], inputs[1], inputs[2],
                        inputs[3], inputs[4], inputs[5], inputs[6], inputs[7], inputs[8], layout, lead))
                .setNegativeButton("取消", null)
                .show();
    }

    void saveLeadAnalysis(EditText nameInput,
            EditText phoneInput, EditText companyInput, EditText industryInput, EditText budgetInput,
            EditText intentLevelInput, EditText stageInput, EditText nextFollowUpInput, EditText notesInput,
            LinearLayout layout, JSONObject json, DialogInterface dialog, int which) {
        // Values are trimmed; after saving, the local lead object and the summary take the
        // server's returned values, not what was typed.
        EditText[] inputs = {nameInput, phoneInput, companyInput, industryInput, budgetInput, intentLevelInput,
                stageInput, nextFollowUpInput, notesInput};
        JSONObject body = new JSONObject();
        for (int i = 0; i < inputs.length; i++) {
            try {
                body.put(LEAD_FIELDS[i], inputs[i].getText().toString().trim());
            } catch (JSONException ignored) {
                // The field names are valid keys, so put does not throw here.
            }
        }
        AuthSnapshot snapshot = snapshot();
        if (snapshot == null) return;
        background(snapshot, () -> call(snapshot, "PUT", "/api/leads/" + enc(str(json, "wxid")), body), saved -> {
            layout.removeAllViews();
            StringBuilder summary = new StringBuilder("客户分析已保存");
            for (int i = 0; i < LEAD_FIELDS.length; i++) {
                try {
                    json.put(LEAD_FIELDS[i], str(saved, LEAD_FIELDS[i]));
                } catch (JSONException ignored) {
                    // The field names are valid keys, so put does not throw here.
                }
                summary.append('\n').append(LEAD_LABELS[i]).append('：').append(str(saved, LEAD_FIELDS[i]));
            }
            text(layout, summary.toString());
        }, error -> text(layout, error));
    }

    // ---- reply settings ---------------------------------------------------------------------

    void loadReplySettings() {
        // Errors go to the home status line, which stays on the old home screen's view.
        AuthSnapshot snapshot = snapshot();
        if (snapshot == null) return;
        background(snapshot, () -> call(snapshot, "GET", "/api/reply-settings", null), this::renderReplySettings,
                homeStatus::setText);
    }

    /**
     * Builds a CheckBox for the three switch slots and a labelled input for every other field,
     * then hands all seventeen widgets to the save listener by position.
     */
    void renderReplySettings(JSONObject settings) {
        LinearLayout page = page();
        button(page, "返回", v -> showHome());
        text(page, "回复设置");
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        page.addView(form);
        View[] widgets = new View[REPLY_FIELDS.length];
        for (int i = 0; i < REPLY_FIELDS.length; i++) {
            if (i == REPLY_SWITCHES[0] || i == REPLY_SWITCHES[1] || i == REPLY_SWITCHES[2]) {
                CheckBox box = new CheckBox(this);
                box.setText(REPLY_LABELS[i]);
                box.setChecked(settings.optBoolean(REPLY_FIELDS[i]));
                form.addView(box);
                widgets[i] = box;
            } else {
                text(form, REPLY_LABELS[i]);
                widgets[i] = input(form, REPLY_LABELS[i], str(settings, REPLY_FIELDS[i]));
            }
        }
        button(page, "保存", new ReplySettingsClickListener(this, form, (CheckBox) widgets[0], (EditText) widgets[1],
                (CheckBox) widgets[2], (EditText) widgets[3], (EditText) widgets[4], (EditText) widgets[5],
                (CheckBox) widgets[6], (EditText) widgets[7], (EditText) widgets[8], (EditText) widgets[9],
                (EditText) widgets[10], (EditText) widgets[11], (EditText) widgets[12], (EditText) widgets[13],
                (EditText) widgets[14], (EditText) widgets[15], (EditText) widgets[16]));
    }

    void saveReplySettings(LinearLayout layout,
            CheckBox autoReplyEnabled, EditText autoReplyText, CheckBox keywordReplyEnabled, EditText keywords,
            EditText keywordReplyText, EditText replyDelaySeconds, CheckBox workingHoursEnabled, EditText workStart,
            EditText workEnd, EditText workDays, EditText outOfHoursText, EditText holidayText, EditText welcomeText,
            EditText signature, EditText transferKeyword, EditText transferReplyText, EditText maxRepliesPerHour,
            View v) {
        // CheckBoxes become booleans and every input a trimmed string, so numeric settings such as
        // reply_delay_seconds are sent as text.
        View[] widgets = {autoReplyEnabled, autoReplyText, keywordReplyEnabled, keywords, keywordReplyText,
                replyDelaySeconds, workingHoursEnabled, workStart, workEnd, workDays, outOfHoursText, holidayText,
                welcomeText, signature, transferKeyword, transferReplyText, maxRepliesPerHour};
        JSONObject body = new JSONObject();
        for (int i = 0; i < widgets.length; i++) {
            try {
                body.put(REPLY_FIELDS[i], widgets[i] instanceof CheckBox ? (Object) ((CheckBox) widgets[i]).isChecked()
                        : ((EditText) widgets[i]).getText().toString().trim());
            } catch (JSONException ignored) {
                // The field names are valid keys, so put does not throw here.
            }
        }
        AuthSnapshot snapshot = snapshot();
        if (snapshot == null) return;
        TextView status = text(layout, "正在保存…");
        background(snapshot, () -> call(snapshot, "PUT", "/api/reply-settings", body),
                saved -> status.setText("回复设置已保存"), status::setText);
    }

    // ---- user roles and permissions ---------------------------------------------------------

    void loadUsers() {
        // Builds the admin page only after the list arrives, one block per user, each
        // re-renderable on its own.
        AuthSnapshot snapshot = snapshot();
        if (snapshot == null) return;
        background(snapshot, () -> call(snapshot, "GET", "/api/users", null), result -> {
            LinearLayout page = page();
            button(page, "返回", v -> showHome());
            text(page, "用户权限");
            readUsers(result);
            for (int i = 0; i < users.length(); i++) {
                LinearLayout block = new LinearLayout(this);
                block.setOrientation(LinearLayout.VERTICAL);
                page.addView(block);
                renderUserPermissionDetail(block, i, users.optJSONObject(i));
            }
        }, homeStatus::setText);
    }

    /**
     * Missing arrays become empty ones, so the dialogs then offer no choices.
     */
    void readUsers(JSONObject result) {
        users = result.optJSONArray("users") == null ? new JSONArray() : result.optJSONArray("users");
        roleNames = strings(result.optJSONArray("roles"));
        permissionNames = strings(result.optJSONArray("permissions"));
    }

    static String[] strings(JSONArray array) {
        // A null array gives an empty array rather than null.
        String[] values = new String[array == null ? 0 : array.length()];
        for (int i = 0; i < values.length; i++) values[i] = array.optString(i);
        return values;
    }

    /**
     * Redraws one user's block in place; saveUser calls it with the refreshed user at the same
     * index.
     */
    void renderUserPermissionDetail(LinearLayout layout, int index, JSONObject user) {
        layout.removeAllViews();
        String name = str(user, "name");
        text(layout, name + " · 角色：" + str(user, "role"));
        text(layout, "权限：" + String.join("、", strings(user.optJSONArray("permissions"))));
        LinearLayout actions = row(layout);
        button(actions, "修改角色", new RenderUserPermissionDetailRoleClickListener(this, layout, index, name, user));
        button(actions, "修改权限", new RenderUserPermissionDetailPermissionsClickListener(this, user, layout, index, name));
    }

    void showPermissionRoleDialog(LinearLayout layout,
            int index, String name, JSONObject json, View v) {
        // indexOf gives -1 for an unknown role, so no item is preselected; the one-element array
        // lets the choice lambda update the selection.
        String role = str(json, "role");
        int[] selection = {Arrays.asList(roleNames).indexOf(role)};
        new AlertDialog.Builder(this).setTitle(name + " 的角色")
                .setSingleChoiceItems(roleNames, selection[0], (dialog, which) -> selection[0] = which)
                .setPositiveButton("确定", new PermissionRoleDialogClickListener(this, layout, index, role, json,
                        roleNames, selection))
                .setNegativeButton("取消", null)
                .show();
    }

    void showPermissionCheckboxDialog(JSONObject json,
            LinearLayout layout, int index, String name, View v) {
        // Starts each checkbox from the user's current permissions; the array is updated as boxes
        // change and read by the save listener.
        List<String> granted = Arrays.asList(strings(json.optJSONArray("permissions")));
        boolean[] checked = new boolean[permissionNames.length];
        for (int i = 0; i < checked.length; i++) checked[i] = granted.contains(permissionNames[i]);
        new AlertDialog.Builder(this).setTitle(name + " 的权限")
                .setMultiChoiceItems(permissionNames, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton("确定", new PermissionCheckboxDialogClickListener(this, layout, index,
                        str(json, "role"), name, permissionNames, checked))
                .setNegativeButton("取消", null)
                .show();
    }

    void saveUserRole(LinearLayout layout,
            int index, String role, JSONObject json, String[] names, int[] selection, DialogInterface dialog,
            int which) {
        // Does nothing when no role is selected or it equals the current one.
        if (selection[0] < 0 || selection[0] >= names.length || names[selection[0]].equals(role)) return;
        saveUser(layout, index, "/api/users/" + json.optLong("id") + "/role", obj("role", names[selection[0]]));
    }

    void saveUserPermissions(LinearLayout layout,
            int index, String role, String name, String[] permissions, boolean[] checked, DialogInterface dialog,
            int which) {
        // Unchecking everything sends an empty array. The user id is read from users at save time
        // by index.
        JSONArray chosen = new JSONArray();
        for (int i = 0; i < permissions.length; i++) if (checked[i]) chosen.put(permissions[i]);
        saveUser(layout, index, "/api/users/" + users.optJSONObject(index).optLong("id") + "/permissions",
                obj("permissions", chosen));
    }

    void saveUser(LinearLayout layout, int index, String path, JSONObject body) {
        AuthSnapshot snapshot = snapshot();
        if (snapshot == null) return;
        // The answer carries the full users list; it replaces the cached lists and the block at
        // this index is redrawn.
        background(snapshot, () -> call(snapshot, "PUT", path, body), result -> {
            readUsers(result);
            renderUserPermissionDetail(layout, index, users.optJSONObject(index));
        }, error -> text(layout, error));
    }

    // ---- social groups ----------------------------------------------------------------------

    void loadSocialHome() {
        // Groups are scoped to the current binding and slot; errors go to the home status line.
        AuthSnapshot snapshot = snapshot();
        if (snapshot == null) return;
        String path = "/api/wechat/groups?binding_id=" + bindingId + "&slot_key=" + enc(slotKey);
        background(snapshot, () -> call(snapshot, "GET", path, null), this::renderSocialHome, homeStatus::setText);
    }

    void renderSocialHome(JSONObject result) {
        socialGroups.clear();
        socialTypes.clear();
        socialTabs.clear();
        JSONArray groups = result.optJSONArray("groups");
        for (int i = 0; groups != null && i < groups.length(); i++) {
            socialGroups.add(groups.optJSONObject(i));
            // Types are collected in first-seen order; a tab's position is its type index for
            // groupsOfType.
            if (!socialTypes.contains(str(groups.optJSONObject(i), "type"))) {
                socialTypes.add(str(groups.optJSONObject(i), "type"));
            }
        }
        LinearLayout page = page();
        button(page, "返回", v -> showHome());
        text(page, "社群");
        LinearLayout tabs = row(page);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        page.addView(list);
        for (int i = 0; i < socialTypes.size(); i++) {
            socialTabs.add(button(tabs, socialTypes.get(i),
                    new RenderSocialHomeTypeClickListener(this, i, i, list, socialTypes.get(i))));
        }
        // With at least one type the first tab is clicked so its groups show immediately.
        if (socialTypes.isEmpty()) text(list, "暂无群聊");
        else socialTabs.get(0).performClick();
    }

    List<JSONObject> groupsOfType(int type) {
        // Filters by the type string at that tab index; openSocialGroup indexes into this filtered
        // list.
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject group : socialGroups) {
            if (str(group, "type").equals(socialTypes.get(type))) result.add(group);
        }
        return result;
    }

    void showSocialGroupType(int index, int type,
            LinearLayout layout, String label, View v) {
        // The selected tab gets a "● " prefix and the others lose it.
        for (int i = 0; i < socialTabs.size(); i++) {
            socialTabs.get(i).setText((i == index ? "● " : "") + socialTypes.get(i));
        }
        layout.removeAllViews();
        List<JSONObject> groups = groupsOfType(type);
        for (int i = 0; i < groups.size(); i++) {
            JSONObject group = groups.get(i);
            button(layout, str(group, "name") + "（" + group.optInt("member_count") + "人）"
                    + (group.optBoolean("muted") ? " · 已禁言" : ""),
                    new RenderSocialHomeGroupClickListener(this, i, type, layout, str(group, "name")));
        }
    }

    void openSocialGroup(int index, int type,
            LinearLayout layout, String label, View v) {
        renderSocialChat(groupsOfType(type).get(index));
    }

    void renderSocialChat(JSONObject group) {
        socialGroup = group;
        LinearLayout page = page();
        button(page, "返回", v -> loadSocialHome());
        socialTitle = text(page, str(group, "name"));
        socialSubtitle = text(page, group.optInt("member_count") + " 位成员");
        socialCount = text(page, "");
        socialMessages = new LinearLayout(this);
        socialMessages.setOrientation(LinearLayout.VERTICAL);
        page.addView(socialMessages);
        socialFooter = text(page, "");
        socialPager = row(page);
        LinearLayout inputRow = row(page);
        socialInput = input(inputRow, "输入群消息", "");
        socialSend = button(inputRow, "发送", null);
        // The send button gets its listener only after the first window loads.
        socialStatus = text(page, group.optBoolean("muted") ? "该群已关闭发送" : "");
        loadSocialWindow(-GROUP_WINDOW, Integer.MAX_VALUE);
    }

    /** Loads [from, to) of the open group's messages; a negative from counts back from the newest. */
    void loadSocialWindow(int from, int to) {
        // A group switch or a return to the list before the answer arrives is detected by identity
        // and the page is dropped.
        AuthSnapshot snapshot = snapshot();
        JSONObject group = socialGroup;
        if (snapshot == null || group == null) return;
        String path = "/api/wechat/groups/" + group.optLong("id") + "/messages?from=" + from
                + (to == Integer.MAX_VALUE ? "" : "&to=" + to);
        background(snapshot, () -> call(snapshot, "GET", path, null), result -> {
            if (group != socialGroup) return;
            JSONArray messages = result.optJSONArray("messages");
            int total = result.optInt("total");
            int count = messages == null ? 0 : messages.length();
            // A negative from counts back from the end: from -10, total 57 and ten messages give
            // start 47, shown as "48–57 / 57".
            int start = from < 0 ? Math.max(0, total - count) : from;
            showSocialWindow(messages, start, start + count, total);
        }, socialStatus::setText);
    }

    void showSocialWindow(JSONArray messages, int from, int to, int total) {
        socialMessages.removeAllViews();
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            text(socialMessages, str(message, "sender") + "：" + str(message, "content"));
        }
        socialCount.setText("共 " + total + " 条消息");
        socialFooter.setText(total == 0 ? "0 / 0" : (from + 1) + "–" + to + " / " + total);
        socialPager.removeAllViews();
        // Older covers [max(0, from-10), from) and newer [to, min(total, to+10)); each is disabled
        // at its end. From 47 to 57 of 57, older asks for 37–47 and newer is disabled.
        button(socialPager, "更早", new RenderSocialChatInputListener(this, Math.max(0, from - GROUP_WINDOW), from,
                "更早", from > 0, socialInput));
        button(socialPager, "更新", new RenderSocialChatInputListener(this, to, Math.min(total, to + GROUP_WINDOW),
                "更新", to < total, socialInput));
        String name = str(socialGroup, "name");
        socialSend.setOnClickListener(new RenderSocialChatActionListener(this, socialInput, socialTitle,
                socialSubtitle, socialStatus, socialCount, from, to, name, !socialGroup.optBoolean("muted"),
                socialFooter));
    }

    void showSocialPage(int start, int end, String label,
            boolean enabled, EditText input, View v) {
        // A disabled direction shows a notice instead of loading.
        if (!enabled) {
            socialStatus.setText("没有" + label + "的消息了");
            return;
        }
        loadSocialWindow(start, end);
    }

    void sendSocialMessage(EditText input, TextView titleView,
            TextView subtitleView, TextView statusView, TextView countView, int from, int to, String label,
            boolean enabled, TextView footerView, View v) {
        // A muted group refuses to send; an empty trimmed input is refused too. On success the
        // input is cleared and the newest window reloaded.
        if (!enabled) {
            statusView.setText("该群已关闭发送");
            return;
        }
        String content = input.getText().toString().trim();
        if (content.isEmpty()) {
            statusView.setText("请输入消息内容");
            return;
        }
        AuthSnapshot snapshot = snapshot();
        JSONObject group = socialGroup;
        if (snapshot == null || group == null) return;
        statusView.setText("正在发送…");
        background(snapshot, () -> call(snapshot, "POST", "/api/wechat/groups/" + group.optLong("id") + "/messages",
                obj("content", content)), result -> {
            input.setText("");
            titleView.setText(label);
            subtitleView.setText(group.optInt("member_count") + " 位成员");
            statusView.setText("已发送");
            countView.setText("共 " + result.optInt("total") + " 条消息");
            loadSocialWindow(-GROUP_WINDOW, Integer.MAX_VALUE);
        }, statusView::setText);
    }
}
