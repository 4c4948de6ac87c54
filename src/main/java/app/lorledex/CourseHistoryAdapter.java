/*
 * Backs a list view with CourseInfo rows, each showing a course's name, start date and end date
 * next to one fixed course image. The constructor keeps the caller's list itself rather than a
 * copy, so addCourse and clearCourses change that same list. Neither of them calls
 * notifyDataSetChanged.
 */
package app.lorledex;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.co.akademia.missionjapanese.R;

public class CourseHistoryAdapter extends BaseAdapter {
    private final Activity activity;
    private List<CourseInfo> courses;

    CourseHistoryAdapter(Activity activity, List<CourseInfo> courses) {
        this.activity = activity;
        this.courses = courses;
    }

    public void addCourse(CourseInfo courseInfo) {
        this.courses.add(courseInfo);
    }

    public void clearCourses() {
        this.courses.clear();
    }

    @Override
    public CourseInfo getItem(int position) {
        return this.courses.get(position);
    }

    @Override
    public int getCount() {
        return this.courses.size();
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so an id names a different course after an insert or a
        // clear.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater l_InflaterAgents = activity.getLayoutInflater();
        // Only a null convertView is inflated; a recycled row is reused and all four child views
        // are rebound below, so no earlier course's text remains.
        if (convertView == null)
            convertView = l_InflaterAgents.inflate(R.layout.list_course_history, parent, false);

        TextView courseTitle = (TextView) convertView.findViewById(R.id.list_course_title);
        TextView courseStart = (TextView) convertView.findViewById(R.id.list_course_start);
        TextView courseEnd = (TextView) convertView.findViewById(R.id.list_course_end);
        ImageView courseImg = (ImageView) convertView.findViewById(R.id.list_course_img);

        courseTitle.setText(courses.get(position).getCourseName());
        courseStart.setText(courses.get(position).getCourseStartDate());
        courseEnd.setText(courses.get(position).getCourseEndDate());
        courseImg.setImageResource(R.drawable.course);

        return convertView;
    }
}
