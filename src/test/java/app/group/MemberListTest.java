package app.group;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.google.android.material.navigation.NavigationView;
import com.talnenia.android.japaneseexercise.start.HomeActivity;
import com.talnenia.android.japaneseexercise.top.group.MemberListActivity;

import jp.co.akademia.missionjapanese.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import testsupport.AppTestBase;
import testsupport.HomeScreens;

@RunWith(RobolectricTestRunner.class)
public class MemberListTest extends AppTestBase {

    @Test
    public void theDrawerListsTheMembersOfTheCurrentAppsGroup() {
        String apiKey = server.addUser("learner@example.com", "secret");
        String friend = server.addUser("friend@example.com", "secret");
        int appId = server.addApp("Kanji Quest");
        int group = server.addGroup(appId, "Tokyo class", "sakura");
        server.addMember(apiKey, group, true);
        server.addMember(friend, group, true);
        server.addMember(server.addUser("other@example.com", "secret"), server.addGroup(appId, "Osaka class", "ume"), true);
        try (ActivityController<HomeActivity> home = HomeScreens.homeFromGroup(server, apiKey, group)) {
            NavigationView drawer = home.get().findViewById(R.id.navigation_view);
            drawer.getMenu().performIdentifierAction(R.id.drawer_members, 0);
            Intent intent = HomeScreens.started(home.get());
            try (ActivityController<MemberListActivity> members = Robolectric.buildActivity(MemberListActivity.class, intent).setup()) {
                ListView list = members.get().findViewById(R.id.member_list);
                waitFor(() -> names(list).size() == 2);
                assertEquals(List.of("learner", "friend"), names(list));
            }
        }
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            MemberListItem item = (MemberListItem) list.getAdapter().getItem(i);
            if (item.getRowType() == MemberListItem.RowType.Element) {
                names.add(item.getMemberLabel());
            }
        }
        return names;
    }
}
