/*
 * Shows the missions of one course as a paged, pull-to-refresh list, under a header with the
 * course name, description and an optional video. When the cache has missions they are used;
 * otherwise MissionPageTask fetches one page per run, appends it, sorts the list by order or by
 * status with section headers, and saves the list, page number and end flag to the cache.
 * Scrolling to the end loads the next page, and pulling down clears the cache and starts from page
 * one. Tapping a locked mission runs MissionStatusTask to re-query its lock state.
 */
package app.courses;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import support.AsyncTaskCoroutine;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import app.core.AppPreferences;
import app.core.AppUtils;
import app.core.MissionCache;

import api.ApiClient;

import jp.co.akademia.missionjapanese.R;

import mission.Mission.MissionType;
import mission.Mission.ViewStyle;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MissionListFragment extends Fragment {
	/**	On create view fragment		*/
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_mission_list, container, false);

		return view;
	}

	/**	On fragment started		*/
	@Override
	public void onStart() {
		// onViewCreated has already run, so cache and adapter exist for reload. This also runs on
		// return from the detail screen, where reload restores the list from the cache instead of
		// fetching again.
		super.onStart();

		//	Put the correct title onto the Action Bar
		updateActionBarTitle();

		//	Start the cycle of loading the missions (when the cache is empty)
		reload();
	}

	/**	After creation of the view		*/
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		//	Check the mission type/mode (course)
		Bundle args = getArguments();
		String courseName = "";
		String courseDescription = "";
		String descriptionVideo = "";

		// Without arguments the fragment falls back to appId -1, courseId 0 and the default mode,
		// with an empty name, description and video.
		if (args != null) {
			appId = args.getInt("appId");
			courseId = args.getInt("courseId");
			missionMode = MissionType.fromKey(args.getString("missionMode"));
			courseName = args.getString("courseName");
			courseDescription = args.getString("courseDescription", "");
			descriptionVideo = args.getString("descriptionVideo", "");
		} else {
			appId = -1;
			courseId = 0;
			missionMode = MissionType.DEFAULT;
		}

		//	Debug message
		Log.d(TAG, "courseId = " + courseId + "; missionType = " + missionMode.toString());

		TextView nameTextView = view.findViewById(R.id.course_name);
		nameTextView.setText(courseName);

		TextView descriptionTextView = view.findViewById(R.id.course_description);
		ScrollView descriptionScrollView = view.findViewById(R.id.course_description_container);
		descriptionTextView.setText(courseDescription);
		if (courseDescription.isEmpty()) {
			descriptionScrollView.setVisibility(View.GONE);
		} else {
			descriptionScrollView.setVisibility(View.VISIBLE);
		}
		YouTubePlayerView youTubePlayerView = view.findViewById(R.id.youtube_player_view);
		if (descriptionVideo.isEmpty()) {
			youTubePlayerView.setVisibility(View.GONE);
		} else {
			// The player observes the view's lifecycle so it is paused and released along with
			// it.
			getViewLifecycleOwner().getLifecycle().addObserver(youTubePlayerView);
			String videoUrl = descriptionVideo;
			youTubePlayerView.initialize(new AbstractYouTubePlayerListener() {
				@Override
				public void onReady(@NonNull YouTubePlayer youTubePlayer) {
					// Strips the watch-page prefix to get the video id; a URL in any other form
					// reaches cueVideo unchanged.
					String videoId = videoUrl.replace("https://www.youtube.com/watch?v=", "");
					youTubePlayer.cueVideo(videoId, 0f);
				}
			});
		}
		// Header height in dp is 40 without a description or 180 with one, plus 220 when there is
		// a video. For example, both present gives 400 dp, which applyDimension turns into 800 px
		// on a density-2 screen.
		int headerHeight = 0;
		if (courseDescription.isEmpty()) {
			headerHeight += 40;
		} else {
			headerHeight += 180;
		}
		if (descriptionVideo.isEmpty()) {
			headerHeight += 0;
		} else {
			headerHeight += 220;
		}
		LinearLayout headerLayout = view.findViewById(R.id.header);
		ViewGroup.LayoutParams headerLayoutParams = headerLayout.getLayoutParams();
		headerLayoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, headerHeight, this.getResources().getDisplayMetrics());
		headerLayout.setLayoutParams(headerLayoutParams);

		refreshLayout = view.findViewById(R.id.refreshable_layout);
		refreshLayout.setOnRefreshListener(() -> onRefresh());

		listView = view.findViewById(R.id.mission_list);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// True when the last visible row is the last entry of missions; header rows count
				// too, because they live in the same list.
				atEnd = (missions.size() == firstVisibleItem + visibleItemCount);
			}

			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				// Loads the next page only when scrolling settles at the end, paging has not
				// ended, and no page load is running. The refresh spinner acts as the running flag
				// because MissionPageTask turns it on before the request and off afterward.
				if (atEnd && scrollState == SCROLL_STATE_IDLE && !pagingFailed && !refreshLayout.isRefreshing())
					new MissionPageTask(MissionListFragment.this).execute();
			}
		});
		listView.setOnItemClickListener((adapterView, view1, i, l) -> onMissionClick(adapterView, view1, i, l));

		// The adapter wraps the missions list itself, so every change to missions must be followed
		// by notifyDataSetChanged.
		adapter = new MissionListAdapter(getActivity(), missions);
		listView.setAdapter(adapter);

		if (getContext() != null) {
			// The cache is keyed by courseId, so it must be created after the arguments are read.
			cache = new MissionCache(getContext(), courseId);
		}
	}

	/**	Re-load missions list		*/
	private void reload() {
		// Resets paging state before choosing where data comes from. With a non-empty cache, the
		// saved page and end flag are restored so scrolling resumes at the next page instead of
		// page one.
		page = 0;
		pagingFailed = false;
		atEnd = false;
		missions.clear();
		ArrayList<Mission> cachedMissions = cache.load();

		if (cachedMissions.size() == 0) {
			//	Retrieve and render the missions list
			new MissionPageTask(this).execute();
		} else {
			//	Continue from what was left off:
			page = cache.getPage();
			pagingFailed = cache.getNoMorePage();
			missions.addAll(cachedMissions);
			adapter.notifyDataSetChanged();
		}
	}

	/**	Resolves mission type/mode (when a mission in the list has a different mission mode)	*/
	private MissionType resolveMissionMode(Mission mission) {
		// A null mode or COURSE defers to the fragment's own mode from its arguments; any other
		// mode on the mission wins.
		MissionType mode = mission.getMode();
		if (mode == null) {
			return missionMode;
		}

		if (mode.equals(MissionType.COURSE)) {
			return missionMode;
		} else {
			return mode;
		}
	}

	/**	When user pulls down the list		*/
	private void onRefresh() {
		// Clearing first makes reload find an empty cache and fetch page one from the server.
		cache.clear();
		reload();
	}

	/**	When user touches/clicks on the mission		*/
	private void onMissionClick(AdapterView parent, View view, int position, long id) {
		// position indexes missions directly because the adapter is backed by this list; header
		// rows do nothing on click.
		Mission mission = missions.get(position);
		if (mission.getType() == Mission.RowType.ELEMENT) {
			if (!mission.isLocked()) {
				//	Open the mission detail, if it is unlocked
				openMissionDetail(mission);
			} else {
				//	Else if it is locked, re-query the mission status
				requestUnlock(view, mission);
			}
		}
	}

	/**	Update the title of the Action Bar		*/
	private void updateActionBarTitle() {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			// The title goes out as a local broadcast carrying a string resource id, rather than
			// being set on the action bar here.
			Intent channel = new Intent("actionBarShouldUpdateTitle");
			channel.putExtra("actionBarTitleResource", R.string.title_missions);
			LocalBroadcastManager.getInstance(activity).sendBroadcast(channel);
		}
	}

	/**	Opens the mission detail		*/
    private void openMissionDetail(Mission mission) {
        //	Open the Mission Detail Fragment
        Fragment itemDetailFragment = new MissionDescriptionFragment();

        //	Append arguments ...
        Bundle args = new Bundle();
        args.putInt("appId", appId);
        args.putInt("courseId", courseId);
        args.putInt("missionId", mission.getMissionId());
        args.putString("missionUid", mission.getUid());
        args.putString("missionName", mission.getName());
        args.putString("missionDetailVideo",  mission.getDetailVideo());
        // The mode travels as the enum's toString text, and useSimpleResult reflects the SIMPLE
        // scoring style. numberOfQuiz is 4 when the server sent no quiz_amount.
        args.putString("missionMode", resolveMissionMode(mission).toString());
        args.putBoolean("useSimpleResult", isSimpleScoring(mission));
        args.putInt("numberOfQuiz", mission.getQuizAmount());
        // The transaction is added to the back stack, so Back returns to this list, which then
        // restarts and reloads from the cache.
        itemDetailFragment.setArguments(args);

        //	Replace Missions List with the Item Description
        getParentFragmentManager()
                .beginTransaction()
                .setCustomAnimations(
						R.animator.enter, R.animator.exit,
						R.animator.pop_enter, R.animator.pop_exit)
                .replace(R.id.missions_layout, itemDetailFragment)
                .addToBackStack(null)
                .commit();
    }

	/**	Re-sort the missions		*/
	private void sortMissions(boolean sortedInOrder) {
		// Sorting by order drops any headers. Sorting by status is followed by addSectionHeaders,
		// which removes old headers before inserting one per status group; headers are added only
		// after sorting because they sit between groups.
		Comparator sortIdComparator;
		if (sortedInOrder) {
			sortIdComparator = new Mission.MissionIdComparator();
		} else {
			sortIdComparator = new Mission.MissionStatusComparator();
		}

		//	Sort the list (by order or by status)
		Collections.sort(missions, sortIdComparator);

		//	Remove or add the headers (sections)
		if (sortedInOrder)
			Mission.MissionSections.removeSectionHeaders(missions);
		else
			Mission.MissionSections.addSectionHeaders(missions);

		//	Re-draw the list
		adapter.notifyDataSetChanged();

		//	Cache the missions collection
		cache.setPage(page);
		// Page, end flag and list, including headers, are saved together so a later reload resumes
		// from exactly this state.
		cache.setNoMorePage(pagingFailed);
		cache.save(missions);
	}

	/**	Request from the server whether this mission is unlocked		*/
	private void requestUnlock(View view, Mission mission) {
		new MissionStatusTask(this, mission).execute();
	}

	/**	Checks if a mission is using the simple scoring view style		*/
	private boolean isSimpleScoring(Mission item) {
		ViewStyle viewStyle = item.getScoringStyle();
		if (viewStyle != null) {
			// A missing scoring style counts as not simple.
			return viewStyle.equals(ViewStyle.SIMPLE);
		}

		return false; // Default behavior
	}

	/**	Subclasses		*/
	private static class MissionStatusTask extends AsyncTaskCoroutine<String, String> {
		//	Constructor
		MissionStatusTask(MissionListFragment listFragment, Mission mission) {
			// Held weakly so a running task does not keep a closed fragment alive; each callback
			// reads it again and stops once it is gone.
			fragmentRef = new WeakReference<>(listFragment);
			this.mission = mission;
		}

		@Override
		protected void onPreExecute() {
			MissionListFragment listFragment = fragmentRef.get();
			if (listFragment == null)
				return;

			// Marking the mission as loading and redrawing shows that row's progress bar until
			// onPostExecute runs.
			mission.setLoading(true);
			getAdapter(listFragment).notifyDataSetChanged();
		}

		@Override
		protected String doInBackground(String... strings) {
			MissionListFragment listFragment = fragmentRef.get();
			// Returns null when the fragment or activity is gone, and onPostExecute ignores null.
			if (listFragment == null)
				return null;

			FragmentActivity activity = listFragment.getActivity();
			if (activity == null)
				return null; // Don't continue when the activity is null!

			//	Create the connection object
			String path = "/courses/" + getCourseId(listFragment) + "/missions/" + mission.getMissionId() + "/status";
			HttpUrl.Builder urlBuilder = HttpUrl.parse(AppUtils.apiV2Url(getAppId(listFragment), path)).newBuilder();
			HttpUrl missionUrl = urlBuilder.build();

			//	Perform the authentication
			String apiKey = AppPreferences.getApiKey(listFragment.getActivity());
			Request request = new Request.Builder()
					.url(missionUrl)
					.addHeader("apikey", apiKey)
					.build();

			//	Execute the call
			try {
				Response response = ApiClient.getInstance().getHttpClient().newCall(request).execute();
				String stringResult = response.body().string();

				//	Create the object from the JSON
				JSONObject jObj = new JSONObject(stringResult);

				// onPostExecute reads these result strings: "Done" with updatedMission set,
				// otherwise "Error" or "Failure".
				if (jObj.getBoolean("success")) {
					if (jObj.has("result"))
					{
						JSONObject jRes = jObj.getJSONObject("result");

						// A JSONException from the Mission constructor, such as a missing key,
						// goes to the catch below and yields "Error".
						updatedMission = new Mission(jRes);
						return "Done";
					} else {
						return "Error";
					}
				} else {
					return "Failure";
				}
			} catch (IOException e) {
				Log.e(TAG, "IOException = " + e.getLocalizedMessage());
				e.printStackTrace();
			} catch (JSONException e) {
				Log.e(TAG, "JSONException = " + e.getLocalizedMessage());
				e.printStackTrace();
			}

			// Reached after an IO or JSON exception.
			return "Error";
		}

		@Override
		protected void onPostExecute(String result) {
			MissionListFragment listFragment = fragmentRef.get();
			if (listFragment == null || result == null)
				return;

			if (result.equals("Done")) {
				//	Iterate through the mission list and update the cached list
				ArrayList<Mission> updatedMissions = new ArrayList<>();
				// Swaps the old object for the new one by missionId. The new Mission starts with
				// loading false, so the progress bar goes away with the old object. The list is
				// saved to the cache but not sorted again.
				for  (Mission mission : getMissions(listFragment)) {
					if (mission.getMissionId() == updatedMission.getMissionId())
						mission = updatedMission;
					updatedMissions.add(mission);
				}
				getMissions(listFragment).clear();
				getMissions(listFragment).addAll(updatedMissions);

				//	Update the cache
				getCache(listFragment).save(getMissions(listFragment));
			} else {
				// On any other result the same object stays in the list, so its loading flag must
				// be cleared here.
				mission.setLoading(false);
				Toast.makeText(listFragment.getContext(), "Please try again.", Toast.LENGTH_SHORT).show();
			}
			// updatedMission is non-null only after "Done", so this toast reports the new lock
			// state.
			if (updatedMission != null) {
				String status = "This mission lock is released.";
				if (updatedMission.isLocked()) {
					status = "This mission is locked now, try later.";
				}

				Toast.makeText(listFragment.getContext(), status, Toast.LENGTH_SHORT).show();
			}

			//	Refresh adapter
			getAdapter(listFragment).notifyDataSetChanged();
		}

		//	MissionStatusTask private fields
		WeakReference<MissionListFragment> fragmentRef;
		/**
		 * Set by doInBackground and read in onPostExecute.
		 */
		Mission updatedMission;
		Mission mission;
	}

	//	Called from MissionPageTask
	private static void applySort(MissionListFragment listFragment, boolean sortedInOrder) {
		// Lets the static MissionPageTask reach the private sortMissions.
		listFragment.sortMissions(sortedInOrder);
	}

	//	Accessors used by the background tasks
	static MissionListAdapter getAdapter(MissionListFragment listFragment) {
		// These static accessors let the static nested tasks read and write fragment state through
		// the instance they get from their weak reference.
		return listFragment.adapter;
	}

	static int getAppId(MissionListFragment listFragment) {
		return listFragment.appId;
	}

	static MissionCache getCache(MissionListFragment listFragment) {
		return listFragment.cache;
	}

	static int getCourseId(MissionListFragment listFragment) {
		return listFragment.courseId;
	}

	static boolean isPagingFailed(MissionListFragment listFragment) {
		return listFragment.pagingFailed;
	}

	static ArrayList<Mission> getMissions(MissionListFragment listFragment) {
		return listFragment.missions;
	}

	static int getPage(MissionListFragment listFragment) {
		return listFragment.page;
	}

	static SwipeRefreshLayout getRefreshLayout(MissionListFragment listFragment) {
		return listFragment.refreshLayout;
	}

	static void setPagingFailed(MissionListFragment listFragment, boolean pagingFailed) {
		listFragment.pagingFailed = pagingFailed;
	}

	static void setPage(MissionListFragment listFragment, int page) {
		listFragment.page = page;
	}

	private static class MissionPageTask extends AsyncTaskCoroutine<String, String> {
		//	Constructor
		MissionPageTask(MissionListFragment listFragment) {
			fragmentRef = new WeakReference<>(listFragment);
		}

		@Override
		protected void onPreExecute() {
			MissionListFragment listFragment = fragmentRef.get();
			if (listFragment == null)
				return;

			// The spinner stays on until onPostExecute, and the scroll listener treats it as a
			// page load in progress.
			getRefreshLayout(listFragment).setRefreshing(true);
		}

		@Override
		protected String doInBackground(String... strings) {
			MissionListFragment listFragment = fragmentRef.get();
			if (listFragment == null)
				return null;

			FragmentActivity activity = listFragment.getActivity();
			if (activity == null)
				return null; // Don't continue when the activity is null!

			Integer appId = getAppId(listFragment);
			int courseId = getCourseId(listFragment);
			// The page counter moves forward before the request, and the failure paths undo it so
			// a retry asks for the same page. Example: after page 2 has loaded, this run asks for
			// 3; after an exception, onPostExecute sets the counter back to 2.
			int page = getPage(listFragment) + 1;
			setPage(listFragment, page);

			//	Create the connection object
            String path = AppUtils.apiV2Url(appId, "/courses/" + courseId + "/missions?page=" + page);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            HttpUrl.Builder urlBuilder = HttpUrl.parse(path).newBuilder();
            // The time parameter, the current local date and time to the second, makes the URL
            // differ between requests.
            HttpUrl url = urlBuilder.addQueryParameter("time", sdf.format(new Date())).build();
            Log.d("MissionListFrag::Get", "Source URL: " + url.toString());

			//	Perform the authentication
			String apiKey = AppPreferences.getApiKey(listFragment.getActivity());
			Request request = new Request.Builder()
					.url(url)
					.addHeader("apikey", apiKey)
					.build();

			//	Execute the call
			try {
				Response response = ApiClient.getInstance().getHttpClient().newCall(request).execute();
				String stringResult = response.body().string();
				Log.d("MissionListFrag::Get", "Result String: " + stringResult);

				//	Create the object from the JSON
				JSONObject jObj = new JSONObject(stringResult);

				if (jObj.getBoolean("success")) {
					String resultStr = "";
					if (jObj.has("result")) {
						resultStr = jObj.getString("result");
					}

					// true means sort by order with no headers; absent or false means group by
					// status with headers.
					if (jObj.has("sorted_in_order"))
						sortedInOrder = jObj.getBoolean("sorted_in_order");

					JSONArray jList = new JSONArray(resultStr);
					for (int i = 0; i < jList.length(); i++) {
						// Each element is read as text and parsed again into an object; a
						// JSONException from any Mission constructor drops the whole page as
						// "Error".
						JSONObject record = new JSONObject(jList.getString(i));
						Mission mission = new Mission(record);
						pageMissions.add(mission);
					}
					return "Done";
				} else {
					// A success of false marks paging as ended and undoes this run's page
					// increment here, so onPostExecute only records the end flag in the cache.
					setPagingFailed(listFragment, true);
					setPage(listFragment, getPage(listFragment) - 1);
					return "Failure";
				}
			} catch (IOException e) {
				Log.e("MissionListFrag::Get", "IOException = " + e.getLocalizedMessage());
				e.printStackTrace();
			} catch (JSONException e) {
				Log.e("MissionListFrag::Get", "JSONException = " + e.getLocalizedMessage());
				e.printStackTrace();
			}

			return "Error";
		}

		@Override
		protected void onPostExecute(String result) {
			MissionListFragment listFragment = fragmentRef.get();
			if (listFragment == null || result == null)
				return;

			if (result.equals("Done")) {
				// pageMissions is appended only on "Done", so a page that failed part way leaves
				// the list untouched.
				getMissions(listFragment).addAll(pageMissions);
				MissionListFragment.applySort(listFragment, sortedInOrder);
			} else {
			    if (result.equals("Failure")) {
					getCache(listFragment).setNoMorePage(isPagingFailed(listFragment));
				} else {
					//	Return the paging increment
					setPage(listFragment, getPage(listFragment) - 1);
                }
			}

			// Turning the spinner off lets scroll-triggered paging run again.
			getRefreshLayout(listFragment).setRefreshing(false);
		}

		//	MissionPageTask private fields
		WeakReference<MissionListFragment> fragmentRef;

		/**
		 * Set from the response in doInBackground; stays false when the key is absent.
		 */
		boolean sortedInOrder = false;
		ArrayList<Mission> pageMissions = new ArrayList<>();
	}

	//	Mission list (private) fields
	private static final String TAG = "MissionListFragment";
	/**
	 * Number of the last page requested and kept; 0 means nothing has been loaded yet.
	 */
	private int page = 0;
	private int appId, courseId;
	/**
	 * atEnd is updated by the scroll listener. pagingFailed blocks further page loads until reload
	 * resets it, and it is saved to the cache as the no-more-pages flag.
	 */
	private boolean atEnd = false, pagingFailed = false;
    private SwipeRefreshLayout refreshLayout;
	private ListView listView;
	private MissionListAdapter adapter;
	private ArrayList<Mission> missions = new ArrayList<>();
	private MissionType missionMode;
	private MissionCache cache;
}
