/*
 * Registers a game log context and a platform log context with a log server, and reports the keys
 * the server returns through OnSendListener after decrypting them. Each send call wraps its work
 * in a Runnable queued on LogThread. When run, that Runnable builds a JSON body from de-identified
 * contexts, POSTs it through NetworkHelper, and its callback branches on the reply's resultCode. A
 * partial or stale outcome ends either in a failure callback or in a new paired or single send
 * that queues itself again. The count field is shared by all these runs and caps the requests one
 * instance makes; once it is spent, every later run reports failure at once.
 */
package com.zalvovan.log.impl;

import android.text.TextUtils;
import android.util.Base64;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.network.NetworkHelper;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kotlin.jvm.functions.Function2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance carries one count and one listener across all of its sends, so every send made on
 * the same instance shares both of them.
 */
public class LogContextSender {

    private static final String TAG = "LogContextSender";

    /**
     * Counts the request runs started on this instance. Each run checks that it is at most 2 and
     * then increments it, and nothing in this class resets it. Values 0, 1 and 2 therefore allow a
     * request, and from 3 on a run only reports failure.
     */
    private int count = 0;

    /**
     * Read when each result is reported, not when send is called, so a listener set or replaced
     * after send still receives that send's outcome. While it is null, results are dropped
     * silently.
     */
    private OnSendListener onSendListener;

    public void setOnSendListener(OnSendListener onSendListener) {
        this.onSendListener = onSendListener;
    }

    /**
     * Sends both contexts in one request to the /logcontext endpoint. The two keys are kept so the
     * retry branches can compare them against CommonLogManager's current keys, and those branches
     * call equals on them.
     */
    public void send(String gameLogContextKey, String platformLogContextKey,
                     JSONObject gameLogContext, JSONObject platformLogContext) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "retry count : " + count);
                // the attempt counter is shared by every send on this instance
                if (count <= 2) {
                    // Trace: a first paired send runs at 0 and leaves 1. A -3 reply re-sends the
                    // pair, which runs at 1 and leaves 2. Another -3 runs at 2 and leaves 3. A
                    // further re-send sees 3, skips the request and reports both failures. At most
                    // three requests go out per instance, counted across unrelated sends too.
                    count++;
                    String url = LogConfiguration.getLogContextUrl();
                    // An empty configured URL stays an empty request URL rather than becoming a
                    // bare "/logcontext" path, and the request is still attempted with it.
                    String requestUrl = (TextUtils.isEmpty(url) ? "" : url + "/logcontext");

                    JSONObject jsonRequestParams = new JSONObject();
                    try {
                        jsonRequestParams.put("sdkVersion", Configuration.getMajorVersion());
                        jsonRequestParams.put("logContextGameKey", gameLogContextKey);
                        // Both contexts pass through DeIdentificationManager before they enter the
                        // body; the raw JSONObjects are not sent.
                        jsonRequestParams.put("logContextGameValue",
                                DeIdentificationManager.INSTANCE.getDeIdentificationLog(gameLogContext, false));
                        jsonRequestParams.put("logContextPlatformKey", platformLogContextKey);
                        jsonRequestParams.put("logContextPlatformValue",
                                DeIdentificationManager.INSTANCE.getDeIdentificationLog(platformLogContext, false));
                    } catch (JSONException e) {
                        // A body that cannot be built fails both contexts, and this attempt has
                        // already used up one count slot.
                        e.printStackTrace();
                        if (onSendListener != null) {
                            onSendListener.onFailureGame();
                            onSendListener.onFailurePlatform();
                        }
                        // Returns before any network call, so no reply callback runs for this
                        // attempt.
                        return;
                    }

                    // The helper is built with a string converter, so the callback below receives
                    // the raw response text to parse itself.
                    NetworkHelper<String> helper = new NetworkHelper<>(requestUrl, "POST",
                            NetworkHelper.Companion.getCONVERTER_STRING());
                    helper.setRequestQueueTag("Log");
                    // These retry, multiplier and 5-second timeout settings apply inside this one
                    // NetworkHelper request. They are separate from the count field, which limits
                    // only the runs of this class.
                    helper.setRetryCount(2);
                    helper.setRetryMultiplier(2.0F);
                    helper.setTimeoutSecond(5);
                    helper.addHeader("Content-type", "application/json");
                    // The callback receives the result and the response string; it returns null to
                    // satisfy the Void type of Function2.
                    helper.execute(jsonRequestParams, new Function2<Result, String, Void>() {
                                @Override
                                public Void invoke(Result result, String response) {
                                    if (result.isSuccess()) {
                                        Log.d(TAG, "response: " + response);
                                        try {
                                            // A body that is not valid JSON throws here and ends
                                            // in the catch below, which fails both contexts.
                                            JSONObject jsonResponse = new JSONObject(response);
                                            int resultCode = jsonResponse.getInt("resultCode");
                                            // Code 1: both contexts were accepted, and the reply
                                            // carries both keys in encrypted form.
                                            if (resultCode == 1) {
                                                String iv = "";
                                                String key = "";
                                                // postfix selects which IV and key LogConfiguration
                                                // supplies for decryption. getInt throws
                                                // JSONException if postfix is missing, which ends in
                                                // the catch below.
                                                int postfix = jsonResponse.getInt("postfix");
                                                iv = LogConfiguration.getIV(postfix);
                                                // Without an IV or a key nothing can be decrypted,
                                                // so both contexts fail and the callback returns
                                                // early.
                                                if (TextUtils.isEmpty(iv)) {
                                                    if (onSendListener != null) {
                                                        onSendListener.onFailureGame();
                                                        onSendListener.onFailurePlatform();
                                                    }
                                                    return null;
                                                }
                                                key = LogConfiguration.getKey(postfix);
                                                if (TextUtils.isEmpty(key)) {
                                                    if (onSendListener != null) {
                                                        onSendListener.onFailureGame();
                                                        onSendListener.onFailurePlatform();
                                                    }
                                                    return null;
                                                }

                                                // getString throws if either key field is absent,
                                                // and the shared catch then fails both contexts
                                                // before any success is reported.
                                                String encryptedGameKey = jsonResponse.getString("logContextGameKey");
                                                String encryptedPlatformKey = jsonResponse.getString("logContextPlatformKey");


                                                // decrypt returns "" for an empty or undecryptable
                                                // value, and that "" is still passed to the success
                                                // callbacks below.
                                                String logContextGameKey = decrypt(iv, key, encryptedGameKey);
                                                String logContextPlatformKey = decrypt(iv, key, encryptedPlatformKey);

                                                if (onSendListener != null) {
                                                    onSendListener.onSuccessGame(logContextGameKey);
                                                    onSendListener.onSuccessPlatform(logContextPlatformKey);
                                                }
                                            } else if (resultCode == -1) {
                                                // Code -1: the game context was accepted but the
                                                // platform one was not. The game key is decrypted
                                                // and reported, and the platform context is retried
                                                // alone if its key is still current.
                                                String iv = "";
                                                String key = "";
                                                int postfix = jsonResponse.getInt("postfix");
                                                iv = LogConfiguration.getIV(postfix);
                                                if (TextUtils.isEmpty(iv)) {
                                                    if (onSendListener != null) {
                                                        onSendListener.onFailureGame();
                                                        onSendListener.onFailurePlatform();
                                                    }
                                                    return null;
                                                }
                                                key = LogConfiguration.getKey(postfix);
                                                if (TextUtils.isEmpty(key)) {
                                                    if (onSendListener != null) {
                                                        onSendListener.onFailureGame();
                                                        onSendListener.onFailurePlatform();
                                                    }
                                                    return null;
                                                }
                                                String encryptedGameKey = jsonResponse.getString("logContextGameKey");

                                                // Only the game key is read from this reply, so a
                                                // missing logContextPlatformKey field does not
                                                // matter in this branch.
                                                String logContextGameKey = decrypt(iv, key, encryptedGameKey);

                                                if (onSendListener != null) {
                                                    // The game success is reported before the platform
                                                    // key is checked, so the game outcome is final even
                                                    // if the platform retry later fails.
                                                    onSendListener.onSuccessGame(logContextGameKey);
                                                }

                                                // Compares the platform key captured when this send
                                                // was called with CommonLogManager's current one. If
                                                // the key has changed since, this context is failed
                                                // instead of re-sent.
                                                String logContextPlatformKey = CommonLogManager.getInstance().getPlatformLogContextKey();
                                                if (!platformLogContextKey.equals(logContextPlatformKey)) {
                                                    if (onSendListener != null) {
                                                        onSendListener.onFailurePlatform();
                                                    }
                                                } else {
                                                    // The single-context send queues a new run, which
                                                    // uses another count slot.
                                                    send(false, logContextPlatformKey, platformLogContext);
                                                }
                                            } else if (resultCode == -2) {
                                                // Code -2 mirrors -1 with the roles swapped: the
                                                // platform key is decrypted and reported, and the
                                                // game context is retried alone if its key is
                                                // unchanged.
                                                String iv = "";
                                                String key = "";
                                                int postfix = jsonResponse.getInt("postfix");
                                                iv = LogConfiguration.getIV(postfix);
                                                if (TextUtils.isEmpty(iv)) {
                                                    if (onSendListener != null) {
                                                        onSendListener.onFailureGame();
                                                        onSendListener.onFailurePlatform();
                                                    }
                                                    return null;
                                                }
                                                key = LogConfiguration.getKey(postfix);
                                                if (TextUtils.isEmpty(key)) {
                                                    if (onSendListener != null) {
                                                        onSendListener.onFailureGame();
                                                        onSendListener.onFailurePlatform();
                                                    }
                                                    return null;
                                                }
                                                String encryptedPlatformKey = jsonResponse.getString("logContextPlatformKey");

                                                String logContextPlatformKey = decrypt(iv, key, encryptedPlatformKey);

                                                if (onSendListener != null) {
                                                    onSendListener.onSuccessPlatform(logContextPlatformKey);
                                                }

                                                String logContextGameKey = CommonLogManager.getInstance().getGameLogContextKey();
                                                if (!gameLogContextKey.equals(logContextGameKey)) {
                                                    if (onSendListener != null) {
                                                        onSendListener.onFailureGame();
                                                    }
                                                } else {
                                                    // The game context is re-sent with the same
                                                    // gameLogContext object through the single-context
                                                    // endpoint.
                                                    send(true, logContextGameKey, gameLogContext);
                                                }
                                            } else if (resultCode == -3 || resultCode == -5) {
                                                // Codes -3 and -5: neither context was accepted and
                                                // no keys come back, so nothing is decrypted and
                                                // each context is retried only while its key is
                                                // current. Example: an unchanged game key with a
                                                // changed platform key gives a platform failure plus
                                                // a game-only send, and two unchanged keys give a
                                                // new paired send.
                                                String logContextGameKey = CommonLogManager.getInstance().getGameLogContextKey();
                                                if (!gameLogContextKey.equals(logContextGameKey)) {
                                                    if (onSendListener != null) {
                                                        onSendListener.onFailureGame();
                                                    }
                                                    // With the game context failed, only the platform
                                                    // context can still be retried, so it goes through
                                                    // the single-context send.
                                                    String logContextPlatformKey = CommonLogManager.getInstance().getPlatformLogContextKey();
                                                    if (!platformLogContextKey.equals(logContextPlatformKey)) {
                                                        if (onSendListener != null) {
                                                            onSendListener.onFailurePlatform();
                                                        }
                                                    } else {
                                                        send(false, logContextPlatformKey, platformLogContext);
                                                    }
                                                } else {
                                                    String logContextPlatformKey = CommonLogManager.getInstance().getPlatformLogContextKey();
                                                    if (!platformLogContextKey.equals(logContextPlatformKey)) {
                                                        if (onSendListener != null) {
                                                            onSendListener.onFailurePlatform();
                                                        }
                                                        // The stale platform context is failed first, and
                                                        // then the game context is re-sent alone.
                                                        send(true, logContextGameKey, gameLogContext);
                                                    } else {
                                                        // Both keys are still current, so the pair is
                                                        // re-sent through this same method, which uses
                                                        // another count slot.
                                                        send(logContextGameKey, logContextPlatformKey,
                                                                gameLogContext, platformLogContext);
                                                    }
                                                }
                                            } else {
                                                // Any other result code fails both contexts with no
                                                // retry.
                                                if (onSendListener != null) {
                                                    onSendListener.onFailureGame();
                                                    onSendListener.onFailurePlatform();
                                                }
                                            }
                                        } catch (JSONException e) {
                                            // Covers unparsable responses and missing resultCode,
                                            // postfix or key fields in every branch above.
                                            e.printStackTrace();
                                            if (onSendListener != null) {
                                                onSendListener.onFailureGame();
                                                onSendListener.onFailurePlatform();
                                            }
                                        }
                                    } else {
                                        // A request that NetworkHelper reports as unsuccessful
                                        // fails both contexts. Retries at this level come only
                                        // from result codes.
                                        if (onSendListener != null) {
                                            onSendListener.onFailureGame();
                                            onSendListener.onFailurePlatform();
                                        }
                                    }
                                    return null;
                                }
                            });
                } else {
                    // Count spent: no request is made and both contexts fail at once.
                    if (onSendListener != null) {
                        onSendListener.onFailureGame();
                        onSendListener.onFailurePlatform();
                    }
                }
            }
        };
        // Only the Runnable is queued here. The count check, body building and request all happen
        // later, when LogThread runs it.
        LogThread.getInstance().put(r);
    }

    /**
     * Sends one context to the /logcontextOne endpoint. isGame chooses which pair of listener
     * callbacks receives the outcome and which CommonLogManager key is checked before a retry. It
     * shares count with the paired send, so a retry reached from a paired reply draws on the same
     * three-run budget.
     */
    public void send(final boolean isGame, String logContextKey, JSONObject logContext) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "retry count : " + count);
                // Same budget check as the paired send: runs at 0, 1 and 2 go ahead and every
                // later run only fails.
                if (count <= 2) {
                    count++;
                    String requestUrl = LogConfiguration.getLogContextUrl();
                    // As in the paired send, an empty URL stays empty instead of becoming just the
                    // path suffix.
                    if (!TextUtils.isEmpty(requestUrl)) {
                        requestUrl += "/logcontextOne";
                    } else {
                        requestUrl = "";
                    }

                    JSONObject jsonRequestParams = new JSONObject();
                    try {
                        jsonRequestParams.put("sdkVersion", Configuration.getMajorVersion());
                        // The single endpoint uses the field names logContextKey and
                        // logContextValue instead of the paired game and platform names.
                        jsonRequestParams.put("logContextKey", logContextKey);
                        // As in the paired send, the context passes through DeIdentificationManager first.
                        jsonRequestParams.put("logContextValue",
                                DeIdentificationManager.INSTANCE.getDeIdentificationLog(logContext, false));
                    } catch (JSONException e) {
                        // A body that cannot be built fails only the context named by isGame,
                        // after one count slot has been spent.
                        e.printStackTrace();
                        if (onSendListener != null) {
                            if (isGame) {
                                onSendListener.onFailureGame();
                            } else {
                                onSendListener.onFailurePlatform();
                            }
                        }
                        return;
                    }

                    // Helper settings match the paired send, so each run makes one request with
                    // NetworkHelper's own retry and timeout settings.
                    NetworkHelper<String> helper = new NetworkHelper<>(requestUrl, "POST",
                            NetworkHelper.Companion.getCONVERTER_STRING());
                    helper.setRequestQueueTag("Log");
                    helper.setRetryCount(2);
                    helper.setRetryMultiplier(2.0F);
                    helper.setTimeoutSecond(5);
                    helper.addHeader("Content-type", "application/json");
                    helper.execute(jsonRequestParams, new Function2<Result, String, Void>() {
                                @Override
                                public Void invoke(Result result, String response) {
                                    if (result.isSuccess()) {
                                        Log.d(TAG, "response: " + response);
                                        try {
                                            JSONObject jsonResponse = new JSONObject(response);
                                            int resultCode = jsonResponse.getInt("resultCode");
                                            // Code 1: the context was accepted, and its key comes
                                            // back encrypted under the IV and key chosen by
                                            // postfix.
                                            if (resultCode == 1) {
                                                String iv = "";
                                                String key = "";
                                                int postfix = jsonResponse.getInt("postfix");
                                                iv = LogConfiguration.getIV(postfix);
                                                // A missing IV or key fails only this context, since
                                                // no other context is in flight in this request.
                                                if (TextUtils.isEmpty(iv)) {
                                                    if (onSendListener != null) {
                                                        if (isGame) {
                                                            onSendListener.onFailureGame();
                                                        } else {
                                                            onSendListener.onFailurePlatform();
                                                        }
                                                    }
                                                    return null;
                                                }
                                                key = LogConfiguration.getKey(postfix);
                                                if (TextUtils.isEmpty(key)) {
                                                    if (onSendListener != null) {
                                                        if (isGame) {
                                                            onSendListener.onFailureGame();
                                                        } else {
                                                            onSendListener.onFailurePlatform();
                                                        }
                                                    }
                                                    return null;
                                                }

                                                // getString throws if logContextKey is absent, which
                                                // sends control to the catch below.
                                                String encryptedKey = jsonResponse.getString("logContextKey");

                                                // A failed decryption yields "", which still reaches
                                                // the success callback.
                                                String decryptedKey = decrypt(iv, key, encryptedKey);

                                                if (onSendListener != null) {
                                                    if (isGame) {
                                                        onSendListener.onSuccessGame(decryptedKey);
                                                    } else {
                                                        onSendListener.onSuccessPlatform(decryptedKey);
                                                    }
                                                }
                                            } else if (resultCode == -4 || resultCode == -5) {
                                                // Codes -4 and -5: the context was not accepted. It
                                                // is re-sent only if its key still matches
                                                // CommonLogManager's current key for the same kind;
                                                // otherwise its failure callback fires.
                                                if (isGame) {
                                                    String logContextGameKey = CommonLogManager.getInstance().getGameLogContextKey();
                                                    if (!logContextKey.equals(logContextGameKey)) {
                                                        if (onSendListener != null) {
                                                            onSendListener.onFailureGame();
                                                        }
                                                    } else {
                                                        // The retry passes the same logContext object and
                                                        // isGame value, and each pass costs one count slot.
                                                        // A server that keeps answering -4 therefore ends in
                                                        // a failure once count passes 2.
                                                        send(true, logContextGameKey, logContext);
                                                    }
                                                } else {
                                                    String logContextPlatformKey = CommonLogManager.getInstance().getPlatformLogContextKey();
                                                    if (!logContextKey.equals(logContextPlatformKey)) {
                                                        if (onSendListener != null) {
                                                            onSendListener.onFailurePlatform();
                                                        }
                                                    } else {
                                                        send(false, logContextPlatformKey, logContext);
                                                    }
                                                }
                                            } else {
                                                // Any other code, such as -1, -2 or -3, fails this
                                                // context without a retry.
                                                if (onSendListener != null) {
                                                    if (isGame) {
                                                        onSendListener.onFailureGame();
                                                    } else {
                                                        onSendListener.onFailurePlatform();
                                                    }
                                                }
                                            }
                                        } catch (JSONException e) {
                                            // Parsing errors and missing fields fail only the
                                            // context named by isGame.
                                            e.printStackTrace();

                                            if (onSendListener != null) {
                                                if (isGame) {
                                                    onSendListener.onFailureGame();
                                                } else {
                                                    onSendListener.onFailurePlatform();
                                                }
                                            }
                                        }
                                    } else {
                                        // An unsuccessful network result fails only this context,
                                        // with no retry from this class.
                                        if (onSendListener != null) {
                                            if (isGame) {
                                                onSendListener.onFailureGame();
                                            } else {
                                                onSendListener.onFailurePlatform();
                                            }
                                        }
                                    }
                                    return null;
                                }
                            });
                } else {
                    // Count spent: no request is made and the context named by isGame fails at
                    // once.
                    if (onSendListener != null) {
                        if (isGame) {
                            onSendListener.onFailureGame();
                        } else {
                            onSendListener.onFailurePlatform();
                        }
                    }
                }
            }
        };
        // As with the paired send, everything above runs later on LogThread; this method only
        // queues the Runnable.
        LogThread.getInstance().put(r);
    }

    /**
     * Decrypts a Base64 ciphertext with AES/CBC/PKCS5Padding, using a Base64 key and IV. The key
     * length must be one AES accepts and the IV must be 16 bytes, or init throws. An empty
     * cipherText returns "" without trying.
     */
    private String decrypt(String iv, String key, String cipherText) {
        if (TextUtils.isEmpty(cipherText)) {
            return "";
        }
        try {
            // Base64.decode throws IllegalArgumentException on malformed input, and that is caught
            // below like the cipher errors.
            byte[] cipherBytes = Base64.decode(cipherText, Base64.DEFAULT);
            byte[] decodeKey = Base64.decode(key, Base64.DEFAULT);
            byte[] decodeIV = Base64.decode(iv, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The decoded key bytes are used directly as the AES key, so 16, 24 or 32 decoded
            // bytes select AES-128, -192 or -256 where the platform allows it.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(decodeKey, "AES"), new IvParameterSpec(decodeIV));
            byte[] plainBytes = cipher.doFinal(cipherBytes);
            // The plaintext bytes are turned into text with the platform's default charset.
            return new String(plainBytes);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        // Reached only after one of the caught exceptions. The caller gets the same "" as for an
        // empty ciphertext and cannot tell the two apart.
        Log.w(TAG, "decrypt failure.");
        return "";
    }

    /**
     * Receives the outcome for each context. The success methods get the key decrypted from the
     * server's reply, which can be "" when decryption yields nothing. The failure methods get no
     * detail about the cause, whether it was a network error, a bad reply, a stale key or a spent
     * count.
     */
    public interface OnSendListener {
        void onSuccessGame(String logContext);

        void onFailureGame();

        void onSuccessPlatform(String logContext);

        void onFailurePlatform();
    }
}
