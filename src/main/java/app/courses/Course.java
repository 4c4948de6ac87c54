/*
 * Models one entry of the course list: either a course read from a server JSON object, or a
 * language header that carries only a locale. The JSON constructor maps the course's language to a
 * Locale. That locale drives both the order set by ByLanguageComparator and the grouping done by
 * LocaleHeaders, so a list sorted by the comparator and then passed to insertLocaleHeaders gets
 * one header before each run of courses sharing a locale.
 */
package app.courses;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import jp.co.akademia.missionjapanese.R;

import mission.Mission;

import org.json.JSONException;
import org.json.JSONObject;

public class Course implements Serializable {

  /**
   * The ordinals of these constants double as the adapter's view type numbers, so reordering or
   * adding constants changes those numbers.
   */
  public enum ItemType {
    Header,
    Element
  }

  private int id;
  private String number;
  private String name;
  private String detail;

  private String descriptionVideo;
  private int level;
  private String startDate;
  private String endDate;
  private int imageRes;

  private Locale locale;

  private ItemType type;

  private double progress;
  private Mission.MissionType missionType;

  /**
   * The order here sets the order of language groups; a language outside this list sorts after all
   * of them and is shown as "Undefined".
   */
  private static final String[] LANGUAGE_CODES={"en", "ja", "th", "vi", "in", "zh", "pl", "ru", "uk"};
  private static final List<String> SUPPORTED_LANGUAGES=Arrays.asList(LANGUAGE_CODES);

  /**
   * Builds a language header row: id is -1 and only the locale is set, so name, dates and mission
   * type stay null.
   */
  public Course(Locale locale) {
    this.id=-1;
    this.locale=locale;
    this.type=ItemType.Header;
  }

  // Constructor for normal course
  public Course(JSONObject course) throws JSONException {
    this.id=course.getInt("course_id");
    this.number=course.getString("course_number");
    this.name=course.getString("course_name");
    this.detail=course.getString("course_detail");
    String dvKey="description_video";
    String descriptionVideoValue=course.getString(dvKey);

    // org.json returns the text "null" for a JSON null, so that value leaves descriptionVideo null
    // instead of storing the word.
    if (!descriptionVideoValue.equals("null")) {
      this.descriptionVideo=descriptionVideoValue;
    }

    this.level=course.getInt("course_level");
    this.startDate=course.getString("course_start_date");
    this.endDate=course.getString("course_end_date");

    this.imageRes=R.drawable.course;

    // Resolve a locale based on the language of the course
    String language=course.getString("language");

    String missionTypeKey="mission_type";
    String missionTypeString=course.getString(missionTypeKey);

    this.missionType=Mission.MissionType.fromKey(missionTypeString);

    // A missing progress becomes -1, which the adapter treats as no progress and hides the
    // progress view.
    if (course.has("progress")) {
      progress=course.getDouble("progress");
    } else {
      progress=-1;
    }

    if (language.isEmpty()) {
      // No language given, guess it from the course name
      if (this.name.contains("T")) {
        this.locale=new Locale("th", "TH");
      } else if (this.name.contains("V")) {
        this.locale=new Locale("vi", "VN");
      } else {
        this.locale=Locale.ROOT;
      }
    } else {
      switch (language) {
        case "English":
          this.locale=new Locale("en", "US");
          break;

        case "Thai":
          this.locale=new Locale("th", "TH");
          break;

        case "Vietnamese":
          this.locale=new Locale("vi", "VN");
          break;

        case "Indonesian":
          this.locale=new Locale("in", "ID");
          break;

        case "Simplified Chinese":
          this.locale=new Locale("zh", "CN");
          break;

        case "Japanese":
          this.locale=new Locale("ja", "JP");
          break;

        case "Polish":
          this.locale=new Locale("pl", "PL");
          break;

        case "Russian":
          this.locale=new Locale("ru", "RU");
          break;

        case "Ukranian":
          this.locale=new Locale("uk", "UA");
          break;

        // Any other language name maps to Locale.ROOT, which getLanguageIndex places last and
        // getLanguageName shows as "Undefined".
        default:
          this.locale=Locale.ROOT;
          break;
      }
    }

    this.type=ItemType.Element;
  }

  // Comparator to segment by language
  public static class ByLanguageComparator implements Comparator<Course> {
    @Override
    public int compare(Course course1, Course course2) {
      // Only language indices are compared, so courses of one language compare equal and the
      // stable Collections.sort keeps their incoming order.
      if (course1.getLanguageIndex() == course2.getLanguageIndex()) {
        return 0;
      } else return course1.getLanguageIndex() < course2.getLanguageIndex() ? -1 : 1;
    }
  }

  public static class LocaleHeaders {
    /**
     * Expects courses already sorted so that equal locales sit together. Existing headers are
     * dropped first so repeated calls don't pile them up; example: [en1, en2, th1] becomes [H(en),
     * en1, en2, H(th), th1], and the result is always true.
     */
    public static boolean insertLocaleHeaders(ArrayList<Course> courses) {
      // Remove all current locale headers
      Iterator it=courses.iterator();

      while (it.hasNext()) {
        Course course=(Course) it.next();

        if (course.getType() == Course.ItemType.Header) {
          it.remove();
        }
      }

      Locale currentLocale=null;
      ListIterator<Course> iterator=courses.listIterator();

      while (iterator.hasNext()) {
        Course course=iterator.next();

        if (currentLocale == null || !course.getLocale().equals(currentLocale)) {

          // Step back so that the header is added before the current course.
          if (iterator.hasPrevious()) {
            // Stepping back makes add place the header before this course; the iterator then
            // returns the same course again, which now matches currentLocale and is passed over.
            iterator.previous();
          }

          currentLocale=course.getLocale();

          Course header=new Course(currentLocale);

          iterator.add(header);
        }
      }

      return true;
    }
  }

  public String getDescription() {
    return detail;
  }

  public String getDescriptionVideo() {
    return descriptionVideo;
  }

  public String getEndDate() {
    return endDate;
  }

  public int getImageRes() {
    return imageRes;
  }

  public int getId() {
    return id;
  }

  public String getLanguageName() {
    String language=locale.getLanguage();

    // getDisplayLanguage names the language in the device's default locale, so header text follows
    // the UI language.
    if (SUPPORTED_LANGUAGES.contains(language)) {
      return locale.getDisplayLanguage();
    } else {
      return "Undefined";
    }
  }

  public int getLevel() {
    return level;
  }

  public int getLanguageIndex() {
    String language=locale.getLanguage();

    if (SUPPORTED_LANGUAGES.contains(language)) {
      return SUPPORTED_LANGUAGES.indexOf(language);
    } else {
      // Unsupported or root locales get the list size, 9, one past the last index, so they sort
      // after every supported language.
      return SUPPORTED_LANGUAGES.size();
    }
  }

  public Locale getLocale() {
    return locale;
  }

  public Mission.MissionType getMissionType() {
    return missionType;
  }

  public double getProgress() {
    return progress;
  }

  public String getStartDate() {
    return startDate;
  }

  public String getName() {
    return name;
  }

  public ItemType getType() {
    return type;
  }
}
