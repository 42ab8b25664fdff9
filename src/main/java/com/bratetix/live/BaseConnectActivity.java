/*
 * Keeps one WebSocket connection to a live room and turns its JSON traffic into typed callbacks
 * for subclass activities. connectToService opens the socket, and when it opens the socket sends
 * an "into" join message built from the stored room and user fields. Each incoming text goes
 * through operateOnMessage, which switches on the "action2" key and passes the fields to private
 * parsers. These parsers split the server's ",|"-separated strings into entity objects and call
 * empty protected hooks. The protected senders build outgoing JSON and send it only while the
 * socket is open. isManualClose, read by the socket callbacks, separates a requested close from
 * any other close.
 */
package com.bratetix.live;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bratetix.live.entity.AddAdmin;
import com.bratetix.live.entity.AlertInfo;
import com.bratetix.live.entity.BeginPayInfo;
import com.bratetix.live.entity.ByeInfo;
import com.bratetix.live.entity.CostumFlyMsgExtra;
import com.bratetix.live.entity.DelAdmin;
import com.bratetix.live.entity.GameWinInfo;
import com.bratetix.live.entity.GetTopAllInfo;
import com.bratetix.live.entity.HBFInfo;
import com.bratetix.live.entity.HBQInfo;
import com.bratetix.live.entity.KickOutInfo;
import com.bratetix.live.entity.LianMaiRequestInfo;
import com.bratetix.live.entity.MicApplyInfo;
import com.bratetix.live.entity.MicStatusInfo;
import com.bratetix.live.entity.PKApplyInfo;
import com.bratetix.live.entity.PKEndInfo;
import com.bratetix.live.entity.PKStartInfo;
import com.bratetix.live.entity.PKValueInfo;
import com.bratetix.live.entity.PrivateMsg;
import com.bratetix.live.entity.PublicMsg;
import com.bratetix.live.entity.SANInfo;
import com.bratetix.live.entity.SFMInfo;
import com.bratetix.live.entity.SGGInfo;
import com.bratetix.live.entity.SKKInfo;
import com.bratetix.live.entity.SYSInfo;
import com.bratetix.live.entity.ShangMaiInfo;
import com.bratetix.live.entity.UAAInfo;
import com.bratetix.live.entity.WanApplyInfo;
import com.bratetix.live.entity.WanRefuseInfo;
import com.bratetix.live.entity.WelcomInfo;
import com.bratetix.live.entity.XiaMaiInfo;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseActivity;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lib.util.DateUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseConnectActivity extends BaseActivity {
    /**
     * Client made by the latest connectToService call and null before it, so isConnectedToRoom and
     * every sender test it for null before use.
     */
    private WebSocketClient mWebSocketClient;
    /**
     * Read by connectToService as the socket URI, so it has to be set before connecting; a value
     * that is not a valid URI is only logged there.
     */
    private String mRoomAddress;
    /**
     * This field and the four below are stored by connectToService and read only when the socket
     * opens, to fill the join message.
     */
    private String mRoomNumber;
    private String mNick;
    private String mToken;
    private String mUserNumber;
    private String mUserId;
    /**
     * Set true by disconnectFromService and set false just before each connect. The socket
     * callbacks read it to close a socket that opens after a disconnect, and to skip
     * onRoomConnectClosed for a requested close.
     */
    private boolean isManualClose = false;
    private static final String TAG = "BaseConnectActivity";
    /**
     * SAN, SYS, SGG, SFM, SKK and END are prefixes of payload texts, tested with indexOf(...) ==
     * 0. UAA, HBF, HBQ and the lowercase names below are values of the "action" key switched on in
     * userInfoUpdate.
     */
    private static final String SAN = "SAN";
    private static final String SYS = "SYS";
    private static final String SGG = "SGG";
    private static final String SFM = "SFM";
    private static final String SKK = "SKK";
    private static final String HBQ = "HBQ";
    private static final String HBF = "HBF";
    private static final String END = "END";
    private static final String UAA = "UAA";
    private static final String GLBSYS = "GLBSYS";
    private static final String UPU = "UPU";
    /**
     * The same two names go out under "clientAction" in pausePlay and restartPlay and come back as
     * userInfoUpdate actions.
     */
    private static final String VIDEO_START = "video_start";
    private static final String VIDEO_STOP = "video_stop";
    private static final String lianmai_message = "lianmai_message";
    private static final String lianmai_success = "lianmai_success";
    private static final String lianmai_user = "lianmai_user";
    private static final String setadminadd = "setadminadd";
    private static final String setadmindel = "setadmindel";
    private static final String gettopall = "gettopall";

    /**
     * Marker stored in a parsed message's toyue field when that optional trailing field is
     * missing; public so a subclass can compare against it.
     */
    public static final String EXCEPTION = "exception";

    /**
     * Chooses the code points that escape turns into hex tokens: several symbol and punctuation
     * ranges of the Basic Multilingual Plane, the surrogate and private-use ranges, the variation
     * selectors and every code point from 0x10000 up. For example 0x2605 lies in 0x2600-0x27ff and
     * is escaped, while 'A' (0x41) is kept.
     */
    private boolean isEmojiCharacter(int codePoint) {
        return (codePoint >= 0x2600 && codePoint <= 0x27ff)
                || codePoint == 0x303d
                || codePoint == 0x2049
                || codePoint == 0x203c
                || (codePoint >= 0x2000 && codePoint <= 0x200f)
                || (codePoint >= 0x2028 && codePoint <= 0x202f)
                || codePoint == 0x205f
                || (codePoint >= 0x2065 && codePoint <= 0x206f)
                || (codePoint >= 0x2100 && codePoint <= 0x214f)
                || (codePoint >= 0x2300 && codePoint <= 0x23ff)
                || (codePoint >= 0x2B00 && codePoint <= 0x2bff)
                || (codePoint >= 0x2900 && codePoint <= 0x297f)
                || (codePoint >= 0x3200 && codePoint <= 0x32ff)
                || (codePoint >= 0xD800 && codePoint <= 0xDFFF)
                || (codePoint >= 0xE000 && codePoint <= 0xF8FF)
                || (codePoint >= 0xFE00 && codePoint <= 0xFE0F)
                || codePoint >= 0x10000;
    }

    /**
     * Walks the text by code point, not by char, so a surrogate pair is tested as one value. An
     * escaped point becomes "<{u" + lowercase hex + "}>", so U+2605 gives "<{u2605}>". Any other
     * point is appended as a single char. The cast cannot cut a value, because every point at or
     * above 0x10000 takes the escape branch. Null in gives null out.
     */
    public String escape(String string) {
        if (null == string) {
            return null;
        }
        int strlenth = string.codePointCount(0, string.length());
        StringBuilder sb = new StringBuilder(string.length());
        for (int i = 0; i < strlenth; i++) {
            // offsetByCodePoints turns the i-th code point into its char offset, so codePointAt
            // reads a whole pair and not half of one.
            int point = string.codePointAt(string.offsetByCodePoints(0, i));
            if (isEmojiCharacter(point)) {
                String hexStr = Integer.toHexString(point);
                sb.append("<{u").append(hexStr).append("}>");
            } else {
                sb.append((char) point);
            }
        }
        return sb.toString();
    }

    /**
     * Collects group 1 of every match in order, so rule needs at least one capture group. For
     * example, the token rule used by decode on "a<{u2605}>b<{u41}>" returns ["2605", "41"]. An
     * empty list means no match.
     */
    public List<String> matchString(String str, String rule) {
        List<String> result = new ArrayList<String>();
        Pattern pattern = Pattern.compile(rule);
        Matcher matcher = pattern.matcher(str);
        while (matcher.find()) {
            result.add(matcher.group(1));
        }
        return result;
    }

    /**
     * Inverse of escape. Each "<{uHEX}>" token is turned back into its character. For example,
     * "<{u1f600}>" parses to 128512, and Character.toChars turns that into a surrogate pair. A
     * token whose body is not valid hex or not a code point is left as it is.
     */
    public String decode(String string) {
        // The reluctant .+? stops at the first "}>", so two tokens next to each other are matched
        // one by one and not as one long span.
        List<String> listrule = matchString(string, "\\<\\{u(.+?)\\}\\>");
        String code_point;

        for (String list_code_point : listrule) {
            code_point = new String(list_code_point);
            try {
                // replace swaps every copy of the token at once. A token listed twice therefore
                // finds nothing left the second time, and the string is unchanged by that pass.
                string = string.replace("<{u" + code_point + "}>", new String(Character.toChars(Integer.parseInt(code_point, 16))));
            } catch (IllegalArgumentException e) {
                // NumberFormatException is one too.
            }

        }
        return string;
    }

    /**
     * Only stores the address; nothing is parsed or opened until connectToService runs.
     */
    public void setRoomAddress(String roomAddress) {
        mRoomAddress = roomAddress;
    }

    /**
     * Stores the join fields, builds a new RFC 6455 client for mRoomAddress and starts connecting.
     * connect returns at once, and the callbacks below run later on the client's own thread, not
     * the UI thread. A malformed address is only logged and no client is built, so
     * mWebSocketClient keeps its earlier value.
     */
    public void connectToService(String roomId, String nikeName, String userToken, String userNumber, String userId) {
        mRoomNumber = roomId;
        mNick = nikeName;
        mToken = userToken;
        mUserNumber = userNumber;
        mUserId = userId;
        try {
            Log.d(TAG, mRoomAddress);
            URI url = new URI(mRoomAddress);
            mWebSocketClient = new WebSocketClient(url, new Draft_6455()) {

                // Runs on the socket thread. onSocketOpen is called before the join message goes
                // out, so a subclass sees an open socket that has not yet sent "into".
                @Override
                public void onOpen(ServerHandshake serverHandshake) {
                    // A socket that was still connecting when the room disconnected (or was
                    // destroyed) is closed now, without joining.
                    if (isManualClose) {
                        close();
                        return;
                    }
                    BaseConnectActivity.this.onSocketOpen();
                    Log.d(TAG, "onOpen");
                    // Join message: "into" plus the five values saved by connectToService, with
                    // botinfo and chatuserinfo sent as empty strings.
                    JSONObject sendJson = new JSONObject();
                    try {
                        sendJson.put("action2", "into");
                        sendJson.put("roomnumber", mRoomNumber);
                        sendJson.put("nickname", mNick);
                        sendJson.put("token", mToken);
                        sendJson.put("usernumber", mUserNumber);
                        sendJson.put("userid", mUserId);
                        sendJson.put("botinfo", "");
                        sendJson.put("chatuserinfo", "");
                        mWebSocketClient.send(sendJson.toString());
                    } catch (JSONException e) {
                        Log.e(TAG, e.toString(), e);
                    }
                }

                @Override
                public void onMessage(String s) {
                    // Every text frame goes through the same dispatcher, on the socket thread.
                    BaseConnectActivity.this.operateOnMessage(s);
                }

                // Code, flag and reason are only logged. A close that follows
                // disconnectFromService stays silent; any other close calls onRoomConnectClosed.
                @Override
                public void onClose(int i, String s, boolean b) {
                    Log.d(TAG, "onClose--->" + i + "|" + b + "|" + s);
                    if (!isManualClose) {//非手动操作
                        onRoomConnectClosed();
                    }
                }

                // Errors are only logged here; no hook is called from this callback.
                @Override
                public void onError(Exception e) {
                    Log.d(TAG, "onError");
                }
            };
            // Cleared after the client is built and before connect, so an earlier disconnect does
            // not make the new socket close itself in onOpen.
            isManualClose = false;
            mWebSocketClient.connect();
        } catch (URISyntaxException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Sets the flag before closing, so onClose skips onRoomConnectClosed. Only an open socket is
     * closed here. A socket that is still connecting is left alone, and onOpen later sees the flag
     * and closes it. With no socket, only the flag changes.
     */
    public void disconnectFromService() {
        isManualClose = true;
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            try {
                mWebSocketClient.close();
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
            }
        }
    }

    /**
     * Marks the close as requested before the base teardown, so the close that follows does not
     * report onRoomConnectClosed to a finishing activity.
     */
    @Override
    protected void onDestroy() {
        disconnectFromService();
        super.onDestroy();
    }

    /**
     * True only while a socket exists and is open; false while it is connecting, after it closes,
     * and before any connectToService call.
     */
    protected boolean isConnectedToRoom() {
        return mWebSocketClient != null ? mWebSocketClient.isOpen() : false;
    }

    /**
     * Hook for a close not asked for through disconnectFromService; it runs on the socket thread.
     */
    protected void onRoomConnectClosed() {
    }

    /**
     * Hook called on the socket thread just before the join message. It is not called for a socket
     * that opens after a disconnect.
     */
    protected void onSocketOpen() {
    }

    /**
     * Parses each frame twice. Gson fills the optional CostumFlyMsgExtra, and any failure there
     * leaves it null. org.json then reads action2 and the fields for that action. optString gives
     * "" for a missing key, so the handlers get empty strings, never null. Unknown actions fall
     * through and are ignored. Only JSONException, thrown when the frame is not a JSON object, is
     * caught here. Exceptions thrown inside a handler go on to the socket callback.
     */
    private void operateOnMessage(String message) {
        Log.d(TAG, "onMessage--->" + message);
        CostumFlyMsgExtra extra = null;
        try {
            extra = new Gson().fromJson(message, CostumFlyMsgExtra.class);
        } catch (Exception e) {
        }
        try {
            JSONObject jsonObject = new JSONObject(message);
            if (extra != null) {
                // The values under the keys "9l", "9t", "9b" and "9r" are copied into the extra by
                // hand; a missing key gives "".
                extra.setNl(jsonObject.optString("9l"));
                extra.setNt(jsonObject.optString("9t"));
                extra.setNb(jsonObject.optString("9b"));
                extra.setNr(jsonObject.optString("9r"));
            }
            String action = jsonObject.optString("action2");
            if ("infoAlert".equals(action)) {
                String alertContent = jsonObject.optString("msg");
                infoAlert(alertContent);
            } else if ("userInfoUpdate".equals(action)) {
                // Both update actions share userInfoUpdate. The per-user one carries its payload
                // under "data", and the all-user one carries it under "msg".
                userInfoUpdate(jsonObject.optString("action"), jsonObject.optString("data"), extra);
            } else if ("alluserInfoUpdate".equals(action)) {
                userInfoUpdate(jsonObject.optString("action"), jsonObject.optString("msg"), extra);
            } else if ("sendGiftResult".equals(action)) {
                String r = jsonObject.optString("r");
                String uimg = jsonObject.optString("uimg");
                String uimgh = jsonObject.optString("uimgh");
                String attach = jsonObject.optString("attach");
                sendGiftResult(r, uimg, uimgh, attach, extra);
            } else if ("welcome".equals(action)) {
                String nickname = jsonObject.optString("nickname");
                String result = jsonObject.optString("data");
                String online = jsonObject.optString("totalpeople");
                String guibin = jsonObject.optString("guibin_num");
                String uimg = jsonObject.optString("uimg");
                String uimgh = jsonObject.optString("uimgh");
                welcome(nickname, result, online, guibin, uimg, uimgh);
            } else if ("sendGiftFail".equals(action)) {
                String r = jsonObject.optString("msg");
                sendGiftFail(r);
            } else if ("kickOut".equals(action)) {// 踢下线
                String code = jsonObject.optString("code");
                String msg = jsonObject.optString("msg");
                onKickOut(code, msg);
            } else if ("getPrivateMessage".equals(action)) {
                String chatuser = jsonObject.optString("chatuserinfo");
                String msg = jsonObject.optString("msg");
                String font = jsonObject.optString("font");
                getPrivateMessage(chatuser, msg, font);
            } else if ("sendKickbackFail".equals(action)) {
                String r = jsonObject.optString("r");
                sendKickbackFail(r);
            } else if ("blockIP".equals(action)) {
                // blockIP and switchChat carry no fields, so nothing is read for them.
                blockIP();
            } else if ("switchChat".equals(action)) {
                switchChat();
            } else if ("bye".equals(action)) {// 用户离开
                String userid = jsonObject.optString("userid");
                String usernumber = jsonObject.optString("usernumber");
                String online = jsonObject.optString("totalpeople");
                String guibin = jsonObject.optString("guibin_num");
                bye(userid, usernumber, online, guibin);
            } else if ("someoneSitdown".equals(action)) {
                // 不处理
            } else if ("getMessage".equals(action)) {
                String chatInfo = jsonObject.optString("chatuserinfo");
                String to = jsonObject.optString("to");
                String msg = jsonObject.optString("msg");
                String font = jsonObject.optString("font");
                String uimg = jsonObject.optString("uimg");
                String uimgh = jsonObject.optString("uimgh");
                getMessage(chatInfo, to, msg, font, uimg, uimgh);
            } else if ("kickbackResult".equals(action)) {
                String r = jsonObject.optString("r");
                String uimg = jsonObject.optString("uimg");
                String uimgh = jsonObject.optString("uimgh");
                kickbackResult(r, uimg, uimgh);
            } else if ("giftAnnounce".equals(action)) {
                String giftInfo = jsonObject.optString("msg");
                giftAnnounce(giftInfo);
            } else if ("announce".equals(action)) {
                String r = jsonObject.optString("msg");
                announce(r, extra);
            } else if ("beginPayMode".equals(action)) {
                // 启动收费模式
                String price = jsonObject.optString("money");
                onBeginPayMode(price);
            } else if ("endPayMode".equals(action)) {
                // 结束收费模式
                onEndPayMode();
            } else if ("ping".equals(action)) {
                // A server ping is answered at once with a ping from pingReturn, on the socket
                // thread.
                pingReturn();
            } else if ("wan_toshow".equals(action)) {
                String id = jsonObject.optString("id");
                String title = jsonObject.optString("title");
                String introduce = jsonObject.optString("introduce");
                String money = jsonObject.optString("money");
                String nickname = jsonObject.optString("nickname");
                String userid = jsonObject.optString("userid");
                String avatar = jsonObject.optString("avatar");
                getWanApply(id, title, introduce, money, nickname, userid, avatar);
            } else if ("wan_jujue".equals(action)) {
                String msg = jsonObject.optString("msg");
                String title = jsonObject.optString("title");
                String money = jsonObject.optString("money");
                getWanRefuse(msg, title, money);
            } else if ("gamewintip".equals(action)) {
                String giftid = jsonObject.optString("giftid");
                String img = jsonObject.optString("img");
                String price = jsonObject.optString("price");
                gameWinTip(giftid, img, price);
            } else if ("pk_fromzhubo".equals(action)) {// pk
                String faqiren = jsonObject.optString("faqiren");
                String jieshouren = jsonObject.optString("jieshouren");
                String time = jsonObject.optString("time");
                String faqiren_nickname = jsonObject.optString("faqiren_nickname");
                String jieshouren_nickname = jsonObject.optString("jieshouren_nickname");
                getPKApply(faqiren, jieshouren, time, faqiren_nickname, jieshouren_nickname);
            } else if ("pk_start".equals(action)) {
                //开始pk
                String faqiren = jsonObject.optString("faqiren");
                String jieshouren = jsonObject.optString("jieshouren");
                String time = jsonObject.optString("time");
                String faqiren_nickname = jsonObject.optString("faqiren_nickname");
                String jieshouren_nickname = jsonObject.optString("jieshouren_nickname");
                getPKStart(faqiren, jieshouren, time, faqiren_nickname, jieshouren_nickname);
            } else if ("pk_start_pc".equals(action)) {
                //开始pk pc端
                String faqiren = jsonObject.optString("faqiren");
                String jieshouren = jsonObject.optString("jieshouren");
                String time = jsonObject.optString("time");
                String faqiren_nickname = jsonObject.optString("faqiren_nickname");
                String jieshouren_nickname = jsonObject.optString("jieshouren_nickname");
                String faqiren_video = jsonObject.optString("faqiren_video");
                String jieshouren_video = jsonObject.optString("jieshouren_video");
                getPKStartPC(faqiren, jieshouren, time, faqiren_nickname, jieshouren_nickname, faqiren_video, jieshouren_video);
            } else if ("pk_end".equals(action)) {
                //结束pk
                String faqiren = jsonObject.optString("faqiren");
                String jieshouren = jsonObject.optString("jieshouren");
                String winner = jsonObject.optString("win_usernumber");
                getPKEnd(faqiren, jieshouren, winner);
            } else if ("pk_end_pc".equals(action)) {
                //结束pk pc端
                String faqiren = jsonObject.optString("faqiren");
                String jieshouren = jsonObject.optString("jieshouren");
                String winner = jsonObject.optString("win_usernumber");
                // pk_end_pc and the pk_value_pc case below share the plain handlers, so their
                // hooks cannot tell PC from mobile. Only the two start messages differ, through
                // isPC.
                getPKEnd(faqiren, jieshouren, winner);
            } else if ("pk_value".equals(action)) {
                String faqiren_value = jsonObject.optString("faqiren_value");
                String jieshouren_value = jsonObject.optString("jieshouren_value");
                getPKValue(faqiren_value, jieshouren_value);
            } else if ("pk_value_pc".equals(action)) {
                String faqiren_value = jsonObject.optString("faqiren_value");
                String jieshouren_value = jsonObject.optString("jieshouren_value");
                getPKValue(faqiren_value, jieshouren_value);
            } else if ("microom_on_apply".equals(action)) {
                String from_usernumber = jsonObject.optString("from_usernumber");
                String from_nickname = jsonObject.optString("from_nickname");
                String from_userid = jsonObject.optString("from_userid");
                onMicApply(from_usernumber, from_nickname, from_userid);
            } else if ("microom_status".equals(action)) {
                // info is JSON array text, parsed into MicStatusInfo users by the private
                // onMicStatusChange.
                String info = jsonObject.optString("info");
                onMicStatusChange(info);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * result is the joined user's JSON, parsed into WelcomInfo, with the two image fields then
     * added. An empty result makes Gson return null, so setImg throws; the error is logged and
     * onSomeOneConnected is skipped. The counts below are still reported. Each count is passed on
     * only when non-empty, so a message without totalpeople leaves the viewer count alone.
     */
    private void welcome(String name, String result, String online, String guibin, String img, String imgh) {
        Log.d(TAG, "welcome:6-->name-->" + name);
        Log.d(TAG, "welcome:6-->result-->" + result);
        Log.d(TAG, "welcome:6-->online-->" + online);
        Log.d(TAG, "welcome:6-->guibin-->" + guibin);
        Log.d(TAG, "welcome:6-->img-->" + img);
        Log.d(TAG, "welcome:6-->imgh-->" + imgh);
        try {
            WelcomInfo welcomInfo = new Gson().fromJson(result, new TypeToken<WelcomInfo>() {
            }.getType());
            welcomInfo.setImg(img);
            welcomInfo.setImgh(imgh);
            onSomeOneConnected(welcomInfo);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }

        if (!TextUtils.isEmpty(online)) {
            onViewerCountChanged(online);
        }
        if (!TextUtils.isEmpty(guibin)) {
            onGuiBinCountChanged(guibin);
        }
    }

    protected void onSomeOneConnected(WelcomInfo welcomInfo) {

    }

    protected void onViewerCountChanged(String online) {

    }

    protected void onGuiBinCountChanged(String guibin) {

    }

    /**
     * Builds ByeInfo from the two ids alone, then reports the counts under the same non-empty rule
     * as welcome.
     */
    private void bye(String userid, String usernumber, String online, String guibin) {
        Log.d(TAG, "bye:4-->userid-->" + userid);
        Log.d(TAG, "bye:4-->usernumber-->" + usernumber);
        Log.d(TAG, "bye:4-->online-->" + online);
        Log.d(TAG, "bye:4-->guibin-->" + guibin);
        ByeInfo byeInfo = new ByeInfo();
        byeInfo.setUserid(userid);
        byeInfo.setUsernumber(usernumber);
        onSomeOneDisConnected(byeInfo);
        if (!TextUtils.isEmpty(online)) {
            onViewerCountChanged(online);
        }
        if (!TextUtils.isEmpty(guibin)) {
            onGuiBinCountChanged(guibin);
        }
    }


    protected void onSomeOneDisConnected(ByeInfo byeInfo) {

    }

    /**
     * Only the code "1" raises the localized failure alert through infoAlert; any other code is
     * just logged.
     */
    private void sendGiftFail(String r) {
        Log.d(TAG, "sendGiftFail:1-->r-->" + r);
        if (r.equals("1")) {
            infoAlert(getResources().getString(R.string.BASECONNECT_INFO_FAILURE));
        }
    }

    /**
     * Switches on the update name. data is a plain string whose layout depends on the case, and
     * unknown names are ignored. action comes from optString, so it is never null here.
     */
    private void userInfoUpdate(String action, String data, CostumFlyMsgExtra extra) {
        Log.d(TAG, "userInfoUpdate:2-->cmd-->" + action);
        Log.d(TAG, "userInfoUpdate:2-->info-->" + data);
        switch (action) {
            case UAA://用户被挤下线
                // data is "userid-nickname", and only an exact two-part split is reported.
                // "42-Ann" gives userid 42 and nickname Ann, while "42-Ann-B" splits into three
                // parts and is dropped.
                String[] split = data.split("-");
                if (split != null && split.length == 2) {
                    UAAInfo uaaInfo = new UAAInfo();
                    uaaInfo.setUserid(split[0]);
                    uaaInfo.setNickname(split[1]);
                    onCutOff(uaaInfo);
                }
                break;
            case VIDEO_START://恢复直播流
                onVideoRestart();
                break;
            case VIDEO_STOP://暂停直播流
                onVideoPause();
                break;
            case HBF:
                try {
                    // data must be "<time>,|<json>". For "1530,|{...}", i is 4, time is "1530",
                    // and realjson starts at i + 2. Without ",|", i is -1 and substring throws
                    // StringIndexOutOfBoundsException, which this catch does not cover.
                    int i = data.indexOf(",|");
                    String time = data.substring(0, i);
                    String realjson = data.substring(i + 2, data.length());
                    JSONObject jsonObject = new JSONObject(realjson);
                    // Only code 200 is acted on. Any other code, or a missing one (optInt gives
                    // 0), drops the message.
                    if (jsonObject.optInt("code") == 200) {
                        String ann = jsonObject.optString("ann");
                        String balance = jsonObject.optString("balance");
                        String uuid = jsonObject.optString("uuid");
                        String isbroadcast = jsonObject.optString("isbroadcast");
                        String roomnumber = jsonObject.optString("roomnumber");
                        // ann holds ",|"-separated fields: 0 is the sender name, 2 the sender id
                        // and 3 the words; field 1 is not read. With fewer than four fields,
                        // anns[3] throws.
                        String[] anns = ann.split(",\\|");
                        HBFInfo hbfInfo = new HBFInfo();
                        hbfInfo.setTime(time);
                        hbfInfo.setFromname(anns[0]);
                        hbfInfo.setFromid(anns[2]);
                        hbfInfo.setWord(anns[3]);
                        hbfInfo.setUuid(uuid);
                        hbfInfo.setFromyue(balance);
                        hbfInfo.setRoomnumber(roomnumber);
                        hbfInfo.setExtra(extra);
                        // Only isbroadcast "0" counts as a room packet. "1", any other value, or a
                        // missing key ("") goes to onGetServiceRedPack.
                        if (isbroadcast.equals("0")) {
                            hbfInfo.setService(false);
                            onGetRedPack(hbfInfo);
                        } else {
                            hbfInfo.setService(true);
                            onGetServiceRedPack(hbfInfo);
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.toString(), e);
                }
                break;
            case HBQ:
                // Fields are name, amount taken and userid, in that order, so index 1 goes to
                // setGet and index 2 to setUserid.
                String[] hbqFields = data.split(",\\|");
                HBQInfo hbqInfo = new HBQInfo();
                hbqInfo.setUsername(hbqFields[0]);
                hbqInfo.setUserid(hbqFields[2]);
                hbqInfo.setGet(hbqFields[1]);
                onTakeRedPackResult(hbqInfo);
                break;
            case lianmai_message://观众接收到主播连麦请求
                // Fields are userid, usernumber and nickname, in that order.
                String[] lianmaiInfos = data.split(",\\|");
                LianMaiRequestInfo lianMaiRequestInfo = new LianMaiRequestInfo();
                lianMaiRequestInfo.setUserid(lianmaiInfos[0]);
                lianMaiRequestInfo.setUsernumber(lianmaiInfos[1]);
                lianMaiRequestInfo.setNickname(lianmaiInfos[2]);
                onLianMaiRequest(lianMaiRequestInfo);
                break;
            case lianmai_success://主播同意连麦,观众可以开始直播
                onAgreeLianMaiSuccess();
                break;
            case lianmai_user://lianmai用户出现时返回,空即为下麦
                // An empty payload reports a XiaMaiInfo with no index. Otherwise the fields are
                // usernumber, video URL and seat index, and an empty usernumber also means
                // leaving. For example, ",|,|2" splits into ["", "", "2"] and reports a leave from
                // index 2.
                if (TextUtils.isEmpty(data)) {//空即为下麦
                    XiaMaiInfo xiaMaiInfo = new XiaMaiInfo();
                    onSomeOneXiaMai(xiaMaiInfo);
                } else {
                    String[] shangmais = data.split(",\\|");
                    if (TextUtils.isEmpty(shangmais[0])) {//空就是下麦
                        XiaMaiInfo xiaMaiInfo = new XiaMaiInfo();
                        xiaMaiInfo.setIndex(Integer.valueOf(shangmais[2]));
                        onSomeOneXiaMai(xiaMaiInfo);
                    } else {
                        ShangMaiInfo shangMaiInfo = new ShangMaiInfo();
                        shangMaiInfo.setUsernumber(shangmais[0]);
                        shangMaiInfo.setVideourl(shangmais[1]);
                        try {
                            // A missing or non-numeric index is swallowed and leaves the
                            // ShangMaiInfo default, and the join is still reported.
                            shangMaiInfo.setIndex(Integer.valueOf(shangmais[2]));
                        } catch (Exception e) {
                        }
                        onSomeOneShangMai(shangMaiInfo);
                    }
                }
                break;
            case (setadminadd):
                AddAdmin addAdmin = new AddAdmin();
                // For both admin cases, data is the affected userid and is stored as is.
                addAdmin.setUserid(data);
                onAddAdmin(addAdmin);
                break;
            case (setadmindel):
                DelAdmin delAdmin = new DelAdmin();
                delAdmin.setUserid(data);
                onDelAdmin(delAdmin);
                break;
            case (gettopall):

                GetTopAllInfo getTopAllInfo = new GetTopAllInfo();
                // The leaderboard payload is kept as raw text for the hook to parse.
                getTopAllInfo.setJson(data);
                onGetTopAll(getTopAllInfo);
                break;
            default://暂时不做处理
                break;
        }
    }

    /**
     * The empty hooks from here down are for the room activity to override. Those fed by incoming
     * messages run on the socket thread, with an object just filled by the matching private
     * parser.
     */
    protected void onMicApply(MicApplyInfo info) {

    }

    protected void onMicStatusChange(MicStatusInfo info) {

    }

    protected void onGetPKApply(PKApplyInfo info) {

    }

    /**
     * Gets both pk_start and pk_start_pc; isPC and the video fields tell them apart.
     */
    protected void onGetPKStart(PKStartInfo info) {

    }

    /**
     * Gets pk_end and pk_end_pc alike, with winner taken from win_usernumber.
     */
    protected void onGetPKEnd(PKEndInfo info) {

    }

    protected void onGetPKValue(PKValueInfo info) {

    }

    /**
     * Reached only for a UAA payload that splits into exactly two parts.
     */
    protected void onCutOff(UAAInfo info) {

    }

    protected void onVideoRestart() {

    }

    protected void onVideoPause() {

    }

    /**
     * Gets HBFInfo with isService false; the service variant below gets the same type with
     * isService true.
     */
    protected void onGetRedPack(HBFInfo info) {

    }

    protected void onGetServiceRedPack(HBFInfo info) {

    }

    /**
     * 領取紅包結果
     */
    protected void onTakeRedPackResult(HBQInfo info) {

    }

    /**
     * giftAnnounce payloads are only logged; no hook is called for them.
     */
    private void giftAnnounce(String r) {
        Log.d(TAG, "giftAnnounce:1-->r-->" + r);
    }

    /**
     * r is a ",|"-separated text whose prefix picks the kind. SGG, SFM, END and SYS are tried in
     * that order, and indexOf(...) == 0 acts as startsWith. Text with none of these prefixes,
     * GLBSYS included, is ignored.
     */
    private void sendGiftResult(String r, String uimg, String uimgh, String attach, CostumFlyMsgExtra extra) {
        Log.d(TAG, "sendGiftResult:4-->r-->" + r);
        Log.d(TAG, "sendGiftResult:4-->img-->" + uimg);
        Log.d(TAG, "sendGiftResult:4-->imgh-->" + uimgh);
        Log.d(TAG, "sendGiftResult:4-->attach-->" + attach);
        Log.d(TAG, "sendGiftResult:5-->extra-->" + extra);
        if (r.indexOf(SGG) == 0) {// 礼物消息
            // SGG fields used: 1 image, 2 count, 3 "toid-...", 4 receiver name, 5 "fromid-level",
            // 6 sender name, 7 "multiple|money", 8 gift id, 9 flash, 13 balance, 14 points, and 15
            // and 16 optional. Fields 10 to 12 are not read. A field 5 of "77-12" gives fromid 77
            // and level 12.
            String[] splits = r.split(",\\|");
            SGGInfo sggInfo = new SGGInfo();
            sggInfo.setGiftimg(splits[1]);
            sggInfo.setGiftcount(splits[2]);
            sggInfo.setToid(splits[3].split("-")[0]);
            sggInfo.setToname(splits[4]);
            sggInfo.setFromid(splits[5].split("-")[0]);
            sggInfo.setFromlevel(splits[5].split("-")[1]);
            sggInfo.setFromname(splits[6]);
            try {
                // Field 7 is split on a bare "|". If the money part is missing, the multiple is
                // already set and only money stays unset.
                sggInfo.setReward_multiple(splits[7].split("\\|")[0]);
                sggInfo.setReward_money(splits[7].split("\\|")[1]);
            } catch (Exception e) {
            }
            sggInfo.setGiftid(splits[8]);
            sggInfo.setGiftflash(splits[9]);
            sggInfo.setFromyue(splits[13]);
            sggInfo.setTopoint(splits[14]);
            // A missing field 15 is left unset, while a missing field 16 is marked with EXCEPTION.
            try {
                sggInfo.setToyueadd(splits[15]);
            } catch (Exception e) {
            }
            try {
                sggInfo.setToyue(splits[16]);
            } catch (Exception e) {
                sggInfo.setToyue(EXCEPTION);
            }
            sggInfo.setImg(uimg);
            sggInfo.setImgh(uimgh);
            // An attach value of "1" is shown as no attachment; any other value, including "", is
            // kept.
            sggInfo.setAttach("1".equals(attach) ? "" : attach);
            // The time comes from the local clock at parse time, not from the message.
            sggInfo.setTime(DateUtils.now());
            onGetGift(sggInfo);
        } else if (r.indexOf(SFM) == 0) {// 飞屏消息
            String[] splits = r.split(",\\|");
            SFMInfo sfmInfo = new SFMInfo();
            // Field 0 is the SFM prefix plus the room number, so "SFM1001" gives "1001". Field 1
            // is the escaped text and goes through decode. Field 2 is not read. Fields 3 to 6 are
            // sender id, sender name, balance and points, and field 7 is optional.
            sfmInfo.setRoomnumber(splits[0].replace(SFM, ""));
            sfmInfo.setMsg(decode(splits[1]));
            sfmInfo.setFromid(splits[3]);
            sfmInfo.setFromname(splits[4]);
            sfmInfo.setFromyue(splits[5]);
            sfmInfo.setTopoint(splits[6]);
            try {
                sfmInfo.setToyue(splits[7]);
            } catch (Exception e) {
                sfmInfo.setToyue(EXCEPTION);
            }
            sfmInfo.setExtra(extra);
            onGetFlyMsg(sfmInfo);
        } else if (r.indexOf(END) == 0) {// 強制下線
            // END needs no fields; it is also the text that rootCloseRoom sends.
            onForceClose();
        } else if (r.indexOf(SYS) == 0) {// 系统消息
            String[] splits = r.split(",\\|");
            SYSInfo sysInfo = new SYSInfo();
            // Only field 1 is used, so "SYS,|hello" gives "hello".
            sysInfo.setMsg(splits[1]);
            onGetSysMsg(sysInfo);
        }
    }

    /**
     * Same layout as SFM except that name and id swap places: field 2 is the sender name, field 3
     * the sender id, and field 4 is not read. Text not starting with SAN is only logged.
     */
    private void announce(String r, CostumFlyMsgExtra extra) {
        Log.d(TAG, "announce:2-->r-->" + r);
        Log.d(TAG, "announce:2-->extra-->" + extra);
        if (r.indexOf(SAN) == 0) {
            String[] splits = r.split(",\\|");
            SANInfo sanInfo = new SANInfo();
            sanInfo.setRoomnumber(splits[0].replace(SAN, ""));
            sanInfo.setMsg(decode(splits[1]));
            sanInfo.setFromname(splits[2]);
            sanInfo.setFromid(splits[3]);
            sanInfo.setFromyue(splits[5]);
            sanInfo.setTopoint(splits[6]);
            try {
                sanInfo.setToyue(splits[7]);
            } catch (Exception e) {
                sanInfo.setToyue(EXCEPTION);
            }
            sanInfo.setExtra(extra);
            onGetServiceMsg(sanInfo);
        }
    }

    protected void onGetGift(SGGInfo info) {

    }

    protected void onGetSysMsg(SYSInfo info) {

    }

    protected void onGetFlyMsg(SFMInfo info) {

    }

    protected void onGetServiceMsg(SANInfo info) {

    }

    /**
     * Called for a sendGiftResult text starting with END.
     */
    protected void onForceClose() {

    }

    /**
     * Hook for the kickOut action; the tag it gets is worked out by the private overload below.
     */
    protected void onKickOut(KickOutInfo info) {

    }

    /**
     * Private overload with the raw fields. Java picks overloads by argument type, so the last
     * call reaches the protected hook. The tag is 1 for code no_guizu, 2 for sfm_user_no_money,
     * and 0 for anything else, including "".
     */
    private void onKickOut(String code, String msg) {
        Log.d(TAG, "kickOut:2->code-->" + code);
        Log.d(TAG, "kickOut:2->msg-->" + msg);
        KickOutInfo info = new KickOutInfo();
        info.setCode(code);
        info.setMsg(msg);
        if ("no_guizu".equals(code)) {
            info.setTag(1);
        } else if ("sfm_user_no_money".equals(code)) {
            info.setTag(2);

        } else {
            info.setTag(0);
        }

        onKickOut(info);
    }

    /**
     * Used both for the server's infoAlert action and for the local gift-failure alert, so
     * onGetAlertMsg cannot tell the two apart.
     */
    private void infoAlert(String alertContent) {
        Log.d(TAG, "infoAlert:1-->alertContent-->" + alertContent);
        AlertInfo alertInfo = new AlertInfo();
        alertInfo.setMsg(alertContent);
        onGetAlertMsg(alertInfo);
    }

    protected void onGetAlertMsg(AlertInfo alertInfo) {

    }

    protected void onGameWin(GameWinInfo gameWinInfo) {

    }

    /**
     * Private overload that wraps the raw money text in BeginPayInfo for the protected hook of the
     * same name; the text is not converted to a number.
     */
    private void onBeginPayMode(String price) {
        Log.d(TAG, "onBeginPayMode:1-->price-->" + price);
        BeginPayInfo beginPayInfo = new BeginPayInfo();
        beginPayInfo.setPrice(price);
        onBeginPayMode(beginPayInfo);
    }

    protected void onBeginPayMode(BeginPayInfo beginPayInfo) {

    }

    /**
     * Called for endPayMode, which carries no fields.
     */
    protected void onEndPayMode() {

    }

    /**
     * SKK text: field 0 is the prefix plus the room number, and substring(3) drops exactly the
     * three-letter prefix. Fields 1 to 3 are userid, name and level. Text with another prefix is
     * only logged.
     */
    private void kickbackResult(String r, String uimg, String uimgh) {
        Log.d(TAG, "kickbackResult:3-->cmd-->" + r);
        Log.d(TAG, "kickbackResult:3-->img-->" + uimg);
        Log.d(TAG, "kickbackResult:3-->imgh-->" + uimgh);

        if (r.indexOf(SKK) == 0) {
            String[] splits = r.split(",\\|");
            SKKInfo skkInfo = new SKKInfo();
            skkInfo.setRoomnumber(splits[0].substring(3));
            skkInfo.setUserid(splits[1]);
            skkInfo.setName(splits[2]);
            skkInfo.setLevel(splits[3]);
            skkInfo.setImg(uimg);
            skkInfo.setImgh(uimgh);
            onSomeOneDianZan(skkInfo);
        }
    }

    /**
     * The failure text is only logged; the hook gets no argument.
     */
    private void sendKickbackFail(String r) {
        Log.d(TAG, "sendKickbackFail:1-->cmd-->" + r);
        onDianZanFailure();
    }

    /**
     * Only logs; no hook exists for blockIP.
     */
    private void blockIP() {
        Log.d(TAG, "blockIP:0->");
    }

    private void switchChat() {
        Log.d(TAG, "switchChat:0->");
        onSwitchChat();
    }

    /**
     * chatuserinfo is "id-name-level". to is kept as is when it is "ALL"; otherwise the part after
     * its first "-" is used, so "55-Bob" gives "Bob". A to without "-" throws inside the try and
     * is kept whole. font arrives as a String and is only logged.
     */
    private void getMessage(String chatuserinfo, String to, String msg, Object font, String uimg, String uimgh) {
        Log.d(TAG, "getMessage:6-->from-->" + chatuserinfo);
        Log.d(TAG, "getMessage:6-->to-->" + to);
        Log.d(TAG, "getMessage:6-->content-->" + msg);
        Log.d(TAG, "getMessage:6-->fontObj-->" + font);
        Log.d(TAG, "getMessage:6-->img-->" + uimg);
        Log.d(TAG, "getMessage:6-->imgh-->" + uimgh);
        String[] splits = chatuserinfo.split("-");
        PublicMsg publicMsg = new PublicMsg();
        if ("ALL".equals(to)) {
            publicMsg.setToname(to);
        } else {
            try {
                publicMsg.setToname(to.split("-")[1]);
            } catch (Exception e) {
                publicMsg.setToname(to);
            }
        }
        publicMsg.setContent(decode(msg));
        // Parts 0, 1 and 2 of the "-" split are read; fewer than three parts throws
        // ArrayIndexOutOfBoundsException.
        publicMsg.setFromid(splits[0]);
        publicMsg.setFromname(splits[1]);
        publicMsg.setFromlevel(splits[2]);
        publicMsg.setImg(uimg);
        publicMsg.setImgh(uimgh);

        onGetPublicMessage(publicMsg);
    }

    protected void onSwitchChat() {

    }

    /**
     * Unlike public messages, the whole chatuserinfo text is stored as fromid without splitting,
     * and the content goes through decode.
     */
    private void getPrivateMessage(String chatuser, String msg, Object font) {
        Log.d(TAG, "getPrivateMessage:3->from-->" + chatuser);
        Log.d(TAG, "getPrivateMessage:3->content-->" + msg);
        Log.d(TAG, "getPrivateMessage:3->fontObj-->" + font);
        PrivateMsg privateMsg = new PrivateMsg();
        privateMsg.setFromid(chatuser);
        privateMsg.setContent(decode(msg));
        onGetPrivateMessage(privateMsg);
    }

    /**
     * Called for each SKK result; a sendKickbackFail action calls onDianZanFailure instead.
     */
    protected void onSomeOneDianZan(SKKInfo skkInfo) {

    }

    protected void onDianZanFailure() {

    }

    protected void onGetPublicMessage(PublicMsg publicMsg) {

    }

    protected void onGetPrivateMessage(PrivateMsg privateMsg) {

    }

    protected void onLianMaiRequest(LianMaiRequestInfo lianMaiRequestInfo) {

    }

    /**
     * Reached when the lianmai_user payload has a non-empty usernumber; the next hook covers the
     * empty cases.
     */
    protected void onSomeOneShangMai(ShangMaiInfo shangMaiInfo) {

    }

    protected void onSomeOneXiaMai(XiaMaiInfo xiaMaiInfo) {

    }

    protected void onAgreeLianMaiSuccess() {

    }

    protected void onAddAdmin(AddAdmin addAdmin) {

    }

    protected void onDelAdmin(DelAdmin delAdmin) {

    }

    protected void onGetTopAll(GetTopAllInfo getTopAllInfo) {

    }

    /**
     * Copies the wan_toshow fields one to one; nothing is checked or converted, so money stays as
     * text.
     */
    private void getWanApply(String id, String title, String introduce, String money, String nickname, String userid, String avatar) {
        WanApplyInfo wanApplyInfo = new WanApplyInfo();
        wanApplyInfo.setId(id);
        wanApplyInfo.setTitle(title);
        wanApplyInfo.setIntroduce(introduce);
        wanApplyInfo.setMoney(money);
        wanApplyInfo.setNickname(nickname);
        wanApplyInfo.setUserid(userid);
        wanApplyInfo.setAvatar(avatar);
        onGetWanApply(wanApplyInfo);
    }

    /**
     * Copies the wan_jujue fields unchanged into WanRefuseInfo.
     */
    private void getWanRefuse(String msg, String title, String money) {
        WanRefuseInfo refuse = new WanRefuseInfo();
        refuse.setMsg(msg);
        refuse.setTitle(title);
        refuse.setMoney(money);
        onGetWanRefuse(refuse);
    }


    protected void onGetWanApply(WanApplyInfo wanApplyInfo) {

    }

    protected void onGetWanRefuse(WanRefuseInfo wanRefuseInfo) {

    }

    /**
     * Answers a server ping. Like every sender below, it does nothing unless the socket is open,
     * so a call made while connecting or after a close is dropped with no error. The put uses a
     * constant key, so the empty catch is never reached.
     */
    protected void pingReturn() {
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject sendJson = new JSONObject();
            try {
                sendJson.put("action2", "ping");
            } catch (JSONException e) {
            }
            mWebSocketClient.send(sendJson.toString());
        }
    }

    /**
     * Asks the server for pay mode. The incoming beginPayMode action is handled separately by the
     * private onBeginPayMode.
     */
    protected void beginPayMode() {
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject sendJson = new JSONObject();
            try {
                sendJson.put("action2", "begin_pay_mode");
            } catch (JSONException e) {
            }
            mWebSocketClient.send(sendJson.toString());
        }
    }

    protected void endPayMode() {
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject sendJson = new JSONObject();
            try {
                sendJson.put("action2", "end_pay_mode");
            } catch (JSONException e) {
            }
            mWebSocketClient.send(sendJson.toString());
        }
    }

    /**
     * The keys match those read back from microom_on_apply. A null argument makes JSONObject.put
     * remove the key, so it is left out and not sent as null.
     */
    protected void applyMic(String usernumber, String username) {
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject sendJson = new JSONObject();
            try {
                sendJson.put("action2", "microom_apply");
                sendJson.put("from_usernumber", usernumber);
                sendJson.put("from_nickname", username);
            } catch (JSONException e) {
            }
            mWebSocketClient.send(sendJson.toString());
        }
    }

    /**
     * agreeMic and refuseMic share the microom_agree action and differ only in status: "1" accepts
     * and "0" refuses.
     */
    protected void agreeMic(String userid) {
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject sendJson = new JSONObject();
            try {
                sendJson.put("action2", "microom_agree");
                sendJson.put("from_userid", userid);
                sendJson.put("status", "1");
            } catch (JSONException e) {
            }
            mWebSocketClient.send(sendJson.toString());
        }
    }

    /**
     * Same message as agreeMic with status "0".
     */
    protected void refuseMic(String userid) {
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject sendJson = new JSONObject();
            try {
                sendJson.put("action2", "microom_agree");
                sendJson.put("from_userid", userid);
                sendJson.put("status", "0");
            } catch (JSONException e) {
            }
            mWebSocketClient.send(sendJson.toString());
        }
    }

    /**
     * Names the user to take off the mic with xiamai_usernumber.
     */
    protected void micXiaMai(String usernumber) {
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject sendJson = new JSONObject();
            try {
                sendJson.put("action2", "microom_xiamai");
                sendJson.put("xiamai_usernumber", usernumber);
            } catch (JSONException e) {
            }
            mWebSocketClient.send(sendJson.toString());
        }
    }

    /**
     * Mute and unmute share microom_mute and differ only in mute, "1" or "0".
     */
    protected void micMute(String usernumber) {
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject sendJson = new JSONObject();
            try {
                sendJson.put("action2", "microom_mute");
                sendJson.put("mute_usernumber", usernumber);
                sendJson.put("mute", "1");
            } catch (JSONException e) {
            }
            mWebSocketClient.send(sendJson.toString());
        }
    }

    protected void micCancelMute(String usernumber) {
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject sendJson = new JSONObject();
            try {
                sendJson.put("action2", "microom_mute");
                sendJson.put("mute_usernumber", usernumber);
                sendJson.put("mute", "0");
            } catch (JSONException e) {
            }
            mWebSocketClient.send(sendJson.toString());
        }
    }

    /**
     * Voice on and off share microom_uservoice and differ only in voice, "1" or "0".
     */
    protected void micStartVoice(String usernumber) {
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject sendJson = new JSONObject();
            try {
                sendJson.put("action2", "microom_uservoice");
                sendJson.put("from_usernumber", usernumber);
                sendJson.put("voice", "1");
            } catch (JSONException e) {
            }
            mWebSocketClient.send(sendJson.toString());
        }
    }

    protected void micStopVoice(String usernumber) {
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject sendJson = new JSONObject();
            try {
                sendJson.put("action2", "microom_uservoice");
                sendJson.put("from_usernumber", usernumber);
                sendJson.put("voice", "0");
            } catch (JSONException e) {
            }
            mWebSocketClient.send(sendJson.toString());
        }
    }

    /**
     * 向主播申请玩
     */
    protected void applyZhuboPlay(String userid) {
        // Sent as wan_fromuser with only the target userid.
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject sendJson = new JSONObject();
            try {
                sendJson.put("action2", "wan_fromuser");
                sendJson.put("userid", userid);
            } catch (JSONException e) {
            }
            mWebSocketClient.send(sendJson.toString());
        }
    }

    /**
     * 主播回复玩的申请
     */
    protected void returnZhuboPlay(String id, String userid, String title, String money) {
        // Sent as wan_fromshow with id, userid, title and money, a subset of the fields an
        // incoming wan_toshow carries.
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject sendJson = new JSONObject();
            try {
                sendJson.put("action2", "wan_fromshow");
                sendJson.put("id", id);
                sendJson.put("userid", userid);
                sendJson.put("title", title);
                sendJson.put("money", money);
            } catch (JSONException e) {
            }
            mWebSocketClient.send(sendJson.toString());
        }
    }

    /**
     * 主播A邀请B进行PK
     */
    protected void applyZhuboPK(String faqiren, String jieshouren, String time) {
        // Request, agree and refuse send the same three fields and differ only in action2:
        // pk_tozhubo, pk_agree or pk_refuse.
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject sendJson = new JSONObject();
            try {
                sendJson.put("action2", "pk_tozhubo");
                sendJson.put("faqiren", faqiren);
                sendJson.put("jieshouren", jieshouren);
                sendJson.put("time", time);
            } catch (JSONException e) {
            }
            mWebSocketClient.send(sendJson.toString());
        }
    }

    /**
     * 主播B同意主播A的PK申请
     */
    protected void agreeZhuboPK(String faqiren, String jieshouren, String time) {
        // Same fields as the request, with action2 pk_agree.
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject sendJson = new JSONObject();
            try {
                sendJson.put("action2", "pk_agree");
                sendJson.put("faqiren", faqiren);
                sendJson.put("jieshouren", jieshouren);
                sendJson.put("time", time);
            } catch (JSONException e) {
            }
            mWebSocketClient.send(sendJson.toString());
        }
    }

    /**
     * 主播B拒绝主播A的PK申请
     */
    protected void refuseZhuboPK(String faqiren, String jieshouren, String time) {
        // Same fields as the request, with action2 pk_refuse.
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject sendJson = new JSONObject();
            try {
                sendJson.put("action2", "pk_refuse");
                sendJson.put("faqiren", faqiren);
                sendJson.put("jieshouren", jieshouren);
                sendJson.put("time", time);
            } catch (JSONException e) {
            }
            mWebSocketClient.send(sendJson.toString());
        }
    }


    /**
     * img and price are stored as giftimg and giftprice, unchanged.
     */
    private void gameWinTip(String giftid, String img, String price) {
        GameWinInfo gameWinInfo = new GameWinInfo();
        gameWinInfo.setGiftid(giftid);
        gameWinInfo.setGiftimg(img);
        gameWinInfo.setGiftprice(price);
        onGameWin(gameWinInfo);
    }

    private void getPKApply(String faqiren, String jieshouren, String time, String faqiren_nickname, String jieshouren_nickname) {
        PKApplyInfo pkApplyInfo = new PKApplyInfo();
        pkApplyInfo.from = faqiren;
        pkApplyInfo.to = jieshouren;
        pkApplyInfo.time = time;
        pkApplyInfo.from_nickname = faqiren_nickname;
        pkApplyInfo.to_nickname = jieshouren_nickname;
        onGetPKApply(pkApplyInfo);
    }

    /**
     * isPC false marks the mobile start, and the video fields stay unset.
     */
    private void getPKStart(String faqiren, String jieshouren, String time, String faqiren_nickname, String jieshouren_nickname) {
        PKStartInfo pkStartInfo = new PKStartInfo();
        pkStartInfo.from = faqiren;
        pkStartInfo.to = jieshouren;
        pkStartInfo.time = time;
        pkStartInfo.from_nickname = faqiren_nickname;
        pkStartInfo.to_nickname = jieshouren_nickname;
        pkStartInfo.isPC = false;
        onGetPKStart(pkStartInfo);
    }

    /**
     * Same as getPKStart plus both video fields, with isPC true.
     */
    private void getPKStartPC(String faqiren, String jieshouren, String time, String faqiren_nickname, String jieshouren_nickname,
                              String faqiren_video, String jieshouren_video) {
        PKStartInfo pkStartInfo = new PKStartInfo();
        pkStartInfo.from = faqiren;
        pkStartInfo.to = jieshouren;
        pkStartInfo.time = time;
        pkStartInfo.from_nickname = faqiren_nickname;
        pkStartInfo.to_nickname = jieshouren_nickname;
        pkStartInfo.from_video = faqiren_video;
        pkStartInfo.to_video = jieshouren_video;
        pkStartInfo.isPC = true;
        onGetPKStart(pkStartInfo);
    }

    private void getPKEnd(String faqiren, String jieshouren, String winner) {
        PKEndInfo pkEndInfo = new PKEndInfo();
        pkEndInfo.from = faqiren;
        pkEndInfo.to = jieshouren;
        pkEndInfo.winner = winner;
        onGetPKEnd(pkEndInfo);
    }

    /**
     * from and to hold the two sides' values as text, in faqiren and jieshouren order.
     */
    private void getPKValue(String faqiren_value, String jieshouren_value) {
        PKValueInfo pkValueInfo = new PKValueInfo();
        pkValueInfo.from = faqiren_value;
        pkValueInfo.to = jieshouren_value;
        onGetPKValue(pkValueInfo);
    }

    /**
     * Private overload; the protected onMicApply(MicApplyInfo) above is the hook.
     */
    private void onMicApply(String usernumber, String username, String from_userid) {
        MicApplyInfo micApplyInfo = new MicApplyInfo();
        micApplyInfo.usernumber = usernumber;
        micApplyInfo.username = username;
        micApplyInfo.from_userid = from_userid;
        onMicApply(micApplyInfo);
    }

    /**
     * info must be a JSON array of users. A parse failure is swallowed and no hook runs. An empty
     * info makes Gson return null, so the hook runs with users null.
     */
    private void onMicStatusChange(String info) {
        MicStatusInfo micStatusInfo = new MicStatusInfo();
        try {
            micStatusInfo.users = new Gson().fromJson(info, new TypeToken<ArrayList<MicStatusInfo.User>>() {
            }.getType());
            onMicStatusChange(micStatusInfo);
        } catch (Exception e) {
        }
    }

    /**
     * 超管关闭房间
     */
    protected void rootCloseRoom() {
        // Sends the bare END text through sendMessage; sendGiftResult maps that same prefix to
        // onForceClose.
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject sendJson = new JSONObject();
            try {
                sendJson.put("action2", "sendMessage");
                sendJson.put("msg", END);
            } catch (JSONException e) {
            }
            mWebSocketClient.send(sendJson.toString());
        }
    }

    /**
     * 超管发送系统消息
     */
    protected void rootSendSYS(String message) {
        // Builds "SYS,|message", the layout sendGiftResult splits, where the text is field 1. No
        // "to" key is set, unlike sendMessage.
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject sendJson = new JSONObject();
            try {
                sendJson.put("action2", "sendMessage");
                sendJson.put("msg", SYS + ",|" + message);
            } catch (JSONException e) {
            }
            mWebSocketClient.send(sendJson.toString());
        }
    }

    /**
     * 超管发送系统消息
     */
    protected void rootSendGLBSYS(String message) {
        // Same shape with the GLBSYS prefix, which sendGiftResult does not match.
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject sendJson = new JSONObject();
            try {
                sendJson.put("action2", "sendMessage");
                sendJson.put("msg", GLBSYS + ",|" + message);
            } catch (JSONException e) {
            }
            mWebSocketClient.send(sendJson.toString());
        }
    }

    //用户发送公共消息
    protected void sendMessage(String message) {
        // to is "ALL", the value getMessage keeps unsplit as the target name. The message text
        // goes into msg exactly as given.
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject sendJson = new JSONObject();
            try {
                sendJson.put("action2", "sendMessage");
                sendJson.put("to", "ALL");
                sendJson.put("msg", message);
            } catch (JSONException e) {
            }
            mWebSocketClient.send(sendJson.toString());
        }
    }

    //用户发送私聊消息
    protected void sendPrivateMessage(String toid, String message) {
        // Same shape as sendMessage, with the action sendPrivateMessage and the target id in to.
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject sendJson = new JSONObject();
            try {
                sendJson.put("action2", "sendPrivateMessage");
                sendJson.put("to", toid);
                sendJson.put("msg", message);
            } catch (JSONException e) {
            }
            mWebSocketClient.send(sendJson.toString());
        }
    }

    protected void switchChat(String usernumber, String userid) {
        // Only userid goes into the message. The incoming action of the same name is handled by
        // the private no-argument switchChat.
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject sendJson = new JSONObject();
            try {
                sendJson.put("action2", "switchChat");
                sendJson.put("userid", userid);
            } catch (JSONException e) {
            }
            mWebSocketClient.send(sendJson.toString());
        }
    }

    protected void kickOut(String usernumber, String userid) {
        // Only userid goes into the message. The incoming kickOut action, with code and msg, is
        // handled by the private onKickOut.
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject sendJson = new JSONObject();
            try {
                sendJson.put("action2", "kickOut");
                sendJson.put("userid", userid);
            } catch (JSONException e) {
            }
            mWebSocketClient.send(sendJson.toString());
        }
    }

    /**
     * 暂停直播流
     */
    protected void pausePlay() {
        // Sends video_stop, the name that userInfoUpdate maps to onVideoPause.
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject sendJson = new JSONObject();
            try {
                sendJson.put("action2", "clientAction");
                sendJson.put("action", VIDEO_STOP);
            } catch (JSONException e) {
            }
            mWebSocketClient.send(sendJson.toString());
        }
    }

    /**
     * 恢复直播流
     */
    protected void restartPlay() {
        // Sends video_start, the name that userInfoUpdate maps to onVideoRestart.
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject sendJson = new JSONObject();
            try {
                sendJson.put("action2", "clientAction");
                sendJson.put("action", VIDEO_START);
            } catch (JSONException e) {
            }
            mWebSocketClient.send(sendJson.toString());
        }
    }

    protected void sendPacket(String action, String par1, String par2, String par3, String par4) {
        // Sends a hongbao message with action "fa" and par1 to par4 as given; the action argument
        // does not enter the message.
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject sendJson = new JSONObject();
            try {
                sendJson.put("action2", "hongbao");
                sendJson.put("action", "fa");
                sendJson.put("par1", par1);
                sendJson.put("par2", par2);
                sendJson.put("par3", par3);
                sendJson.put("par4", par4);
            } catch (JSONException e) {
            }
            mWebSocketClient.send(sendJson.toString());
        }
    }

    protected void takePacket(String action, String par1) {
        // Same hongbao shape with action "qiang". Only par1 is set, and par2 to par4 are sent
        // empty.
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject sendJson = new JSONObject();
            try {
                sendJson.put("action2", "hongbao");
                sendJson.put("action", "qiang");
                sendJson.put("par1", par1);
                sendJson.put("par2", "");
                sendJson.put("par3", "");
                sendJson.put("par4", "");
            } catch (JSONException e) {
            }
            mWebSocketClient.send(sendJson.toString());
        }
    }

    /**
     * 发送送礼sendGift消息
     *
     * @param giftid       礼物ID
     * @param giftnum      礼物数量
     * @param giftwords    送礼留言
     * @param touserid     收礼者ID
     * @param tousername   收礼者昵称
     * @param fromuserid   发礼者ID
     * @param fromusername 发礼者昵称
     */
    protected void sendGift(String giftid, int giftnum, int attach, String touserid, String tousername, String fromuserid, String fromusername, String giftwords, String showid, String sofaid) {
        // giftnum goes out as a JSON number and sofaid as the number 0. attach is added as text
        // only when above zero, so 2 becomes "2"; otherwise it is left out.
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject sendJson = new JSONObject();
            try {
                sendJson.put("action2", "sendGift");
                sendJson.put("giftid", giftid);
                sendJson.put("giftnum", giftnum);
                sendJson.put("giftwords", giftwords);
                sendJson.put("touserid", touserid);
                sendJson.put("showid", showid);
                sendJson.put("tousername", tousername);
                sendJson.put("fromuserid", fromuserid);
                sendJson.put("fromusername", fromusername);
                sendJson.put("sofaid", 0);
                if (attach > 0) {
                    sendJson.put("attach", "" + attach);
                }
            } catch (JSONException e) {
            }
            mWebSocketClient.send(sendJson.toString());
        }
    }

    /**
     * 发飞屏消息
     * SFM
     */
    protected void sendFlyMsg(String touserid, String tousername, String fromuserid, String fromusername, String giftwords, String showid, String sofaid) {
        // Wraps sendGift with a fixed gift id, count 1 and no attach; this wrapper and the two
        // below differ only in that id.
        sendGift("3", 1, 0, touserid, tousername, fromuserid, fromusername, giftwords, showid, sofaid);
    }

    protected void sendServiceMsg(String touserid, String tousername, String fromuserid, String fromusername, String giftwords, String showid, String sofaid) {
        sendGift("65", 1, 0, touserid, tousername, fromuserid, fromusername, giftwords, showid, sofaid);
    }

    /**
     * 发跳屏消息
     */
    protected void sendSkipMsg(String touserid, String tousername, String fromuserid, String fromusername, String giftwords, String showid, String sofaid) {
        sendGift("90", 1, 0, touserid, tousername, fromuserid, fromusername, giftwords, showid, sofaid);
    }

    /**
     * 观众申请连麦
     */
    protected void applyLianMai(String userid, String usernumber, String videourl) {
        // micOpt with lianmai_apply; only usernumber goes into the message.
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject sendJson = new JSONObject();
            try {
                sendJson.put("action2", "micOpt");
                sendJson.put("action", "lianmai_apply");
                sendJson.put("usernumber", usernumber);
            } catch (JSONException e) {
            }
            mWebSocketClient.send(sendJson.toString());
        }
    }

    /**
     * 主播同意观众连麦
     */
    protected void agreeLianMai(String userid, String usernumber) {
        // Agree and dissent share lianmai_info and differ only in position, "agree" or "dissent".
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject sendJson = new JSONObject();
            try {
                sendJson.put("action2", "micOpt");
                sendJson.put("action", "lianmai_info");
                sendJson.put("usernumber", usernumber);
                sendJson.put("position", "agree");
            } catch (JSONException e) {
            }
            mWebSocketClient.send(sendJson.toString());
        }
    }

    /**
     * 主播拒绝观众连麦
     */
    protected void dissentLianMai(String userid, String usernumber) {
        // Same message as agreeLianMai with position "dissent".
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject sendJson = new JSONObject();
            try {
                sendJson.put("action2", "micOpt");
                sendJson.put("action", "lianmai_info");
                sendJson.put("usernumber", usernumber);
                sendJson.put("position", "dissent");
            } catch (JSONException e) {
            }
            mWebSocketClient.send(sendJson.toString());
        }
    }

    protected void startLianMai(String userNumber) {
        // The one-argument form sends lianmai_ann with no usernumber; the two-argument form below
        // adds usernumber only.
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject sendJson = new JSONObject();
            try {
                sendJson.put("action2", "micOpt");
                sendJson.put("action", "lianmai_ann");
            } catch (JSONException e) {
            }
            mWebSocketClient.send(sendJson.toString());
        }
    }

    protected void startLianMai(String userNumber, String usernicknam) {
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject sendJson = new JSONObject();
            try {
                sendJson.put("action2", "micOpt");
                sendJson.put("action", "lianmai_ann");
                sendJson.put("usernumber", userNumber);
            } catch (JSONException e) {
            }
            mWebSocketClient.send(sendJson.toString());
        }
    }


    /**
     * 任意一方结束PK
     */
    protected void finishZhuboPK() {
        // pk_finish carries no fields, so it names neither side.
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject sendJson = new JSONObject();
            try {
                sendJson.put("action2", "pk_finish");
            } catch (JSONException e) {
            }
            mWebSocketClient.send(sendJson.toString());
        }
    }

    /**
     * 结束连麦
     */
    protected void finishLianMai() {
        // lianmai_end with no user; the overload below adds usernumber only.
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject sendJson = new JSONObject();
            try {
                sendJson.put("action2", "micOpt");
                sendJson.put("action", "lianmai_end");
            } catch (JSONException e) {
            }
            mWebSocketClient.send(sendJson.toString());
        }
    }

    /**
     * 结束连麦
     */
    protected void finishLianMai(String nickname, String usernumber) {
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject sendJson = new JSONObject();
            try {
                sendJson.put("action2", "micOpt");
                sendJson.put("action", "lianmai_end");
                sendJson.put("usernumber", usernumber);
            } catch (JSONException e) {
            }
            mWebSocketClient.send(sendJson.toString());
        }
    }


    /**
     * 收藏主播
     */
    protected void focusRoomer() {
        // add_fav under clientAction carries no target field.
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject sendJson = new JSONObject();
            try {
                sendJson.put("action2", "clientAction");
                sendJson.put("action", "add_fav");
            } catch (JSONException e) {
            }
            mWebSocketClient.send(sendJson.toString());
        }
    }

    /**
     * 点赞
     */
    protected void dianZan(String userid, String usernumber) {
        // sendKickback with touserid only. The incoming kickbackResult and sendKickbackFail
        // actions are parsed above.
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject sendJson = new JSONObject();
            try {
                sendJson.put("action2", "sendKickback");
                sendJson.put("touserid", userid);
            } catch (JSONException e) {
            }
            mWebSocketClient.send(sendJson.toString());
        }
    }

    /**
     * 设置/取消管理员
     */
    protected void toggleAdmin(String usernumber, String currentOptUid) {
        // One setadmin message carries only currentOptUid, for both setting and clearing. The
        // incoming setadminadd and setadmindel updates map to onAddAdmin and onDelAdmin in
        // userInfoUpdate.
        if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
            JSONObject sendJson = new JSONObject();
            try {
                sendJson.put("action2", "setadmin");
                sendJson.put("action", "setadmin");
                sendJson.put("currentOptUid", currentOptUid);
            } catch (JSONException e) {
            }
            mWebSocketClient.send(sendJson.toString());
        }
    }
}
