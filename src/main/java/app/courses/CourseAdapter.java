/*
 * Feeds the course list, mixing language header rows and course rows, to a PinnedSectionListView
 * so that header rows stick to the top while scrolling. Each Course's ItemType ordinal is its view
 * type, which lets the list recycle header and course views separately and pin only the headers.
 */
package app.courses;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;

import de.halfbit.pinnedsection.PinnedSectionListView;

import java.util.ArrayList;
import java.util.Locale;

import jp.co.akademia.missionjapanese.R;

public class CourseAdapter extends ArrayAdapter<Course> implements PinnedSectionListView.PinnedSectionListAdapter {

  private LayoutInflater inflater;

  /**
   * ArrayAdapter keeps the given list as its backing store, so changes the fragment makes to that
   * list appear after notifyDataSetChanged.
   */
  public CourseAdapter(Activity ma, ArrayList<Course> courses) {
    super(ma, R.layout.list_course, courses);
    inflater = ma.getLayoutInflater();

    addAll(courses);
  }

  @Override
  public boolean isItemViewTypePinned(int viewType) {
    return viewType == Course.ItemType.Header.ordinal();
  }

  @Override
  public int getCount() {
    return super.getCount();
  }

  @Override
  public int getItemViewType(int position) {
    Course course=getItem(position);

    // Header maps to 0 and Element to 1, matching the two types from getViewTypeCount; a null item
    // gets -1.
    return course != null ? course.getType().ordinal() : -1;
  }

  @Override
  public View getView(int position, View v, ViewGroup parent) {
    Course course=getItem(position);

    // Course is the header of a language group
    if (course != null && course.getType() == Course.ItemType.Header) {
      // A recycled view is reused only if it contains the section title, so a course row layout is
      // never filled as a header.
      if (v == null || v.findViewById(R.id.list_section_title) == null) {
        v=inflater.inflate(R.layout.list_section, parent, false);
      }

      TextView txtTitle=v.findViewById(R.id.list_section_title);

      txtTitle.setText(course.getLanguageName());
    }

    // Normal course item
    else if (course != null && course.getType() == Course.ItemType.Element) {
      if (v == null || v.findViewById(R.id.list_course_title) == null) {
        v=inflater.inflate(R.layout.list_course, parent, false);
      }

      TextView txtTitle=v.findViewById(R.id.list_course_title);
      ImageView imageView=v.findViewById(R.id.list_course_img);
      TextView txtLevel=v.findViewById(R.id.list_course_level);
      TextView txtStart=v.findViewById(R.id.list_course_start);
      TextView txtEnd=v.findViewById(R.id.list_course_end);
      CircleProgressView progressView=v.findViewById(R.id.progress);

      txtTitle.setText(course.getName());
      imageView.setImageResource(course.getImageRes());
      txtLevel.setText(String.format(Locale.getDefault(), "%d", course.getLevel()));
      txtStart.setText(course.getStartDate());
      txtEnd.setText(course.getEndDate());

      // Negative progress, such as the -1 set when the server sent none, hides the progress
      // circle.
      if ((float) course.getProgress() >= 0) {
        progressView.setValue((float) course.getProgress());
        progressView.setVisibility(View.VISIBLE);
      } else {
        progressView.setVisibility(View.GONE);
      }
    }

    // Fallback for a missing item: an empty section header
    else {
      if (v == null || v.findViewById(R.id.list_section_title) == null) {
        v=inflater.inflate(R.layout.list_section, parent, false);
      }

      TextView txtTitle=v.findViewById(R.id.list_section_title);

      txtTitle.setText("");
    }

    return v;
  }

  @Override
  public int getViewTypeCount() {
    // Must match the number of ItemType constants because getItemViewType returns their ordinals.
    return Course.ItemType.values().length;
  }
}
