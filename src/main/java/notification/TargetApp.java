/*
 * Immutable pair of app id and name parsed from JSON, which Notice uses to test whether a notice
 * targets an app.
 */
package notification;

import org.json.JSONException;
import org.json.JSONObject;

public class TargetApp {
  private final Integer id;
  private final String name;

  public TargetApp(JSONObject obj) throws JSONException {
    this.id = obj.getInt("id");
    this.name = obj.getString("name");
  }

  public Integer getId() {
    return id;
  }

  public String getName() {
    return name;
  }
}
