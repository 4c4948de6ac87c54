/*
 * A system message stored in several languages, keyed by language code, plus a default. getMessage
 * picks the text for the device locale and falls back to the default.
 */
package notification;

import android.content.Context;
import android.text.TextUtils;

import app.core.AppUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import jp.co.akademia.missionjapanese.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemNotification extends Notification2 {
  Map<String, String> messages;
  String defaultMessage;

  public SystemNotification(JSONObject object) throws JSONException {
    super(object);
    JSONObject data = object.getJSONObject("data");

    JSONObject messagesObj = data.getJSONObject("messages");
    Iterator<String> it = messagesObj.keys();
    this.messages = new HashMap<String, String>();
    while (it.hasNext()) {
      String key = it.next();
      String mess = messagesObj.getString(key);
      this.messages.put(key, mess);
    }

    this.defaultMessage = data.getString("message_default");
  }

  @Override
  public String getMessage(Context context, User user) {
    Locale locale = AppUtils.currentLocale(context);
    String language = locale.getLanguage();

    // Chinese messages are keyed by language and script, e.g. "zh-hans".
    if (language.equals("zh")) {
      // A locale with no script turns the key into "zh-", which then matches only an entry under
      // that exact key before falling back.
      language = language + "-" + locale.getScript().toLowerCase();
    }

    String message = messages.get(language);
    // Missing or empty translations use message_default, which is required during parsing.
    if (TextUtils.isEmpty(message)) {
      message = defaultMessage;
    }
    return message.trim();
  }

  @Override
  public String getTitle(Context context, User user) {
    return context.getResources().getString(R.string.notification_title_system_message);
  }
}
