/*
 * Builds the rows of a list of groups: rows made from group JSON, and header rows with one per
 * group status. StateComparator orders rows by status ordinal, and GroupSorter.insertHeaders puts
 * a header before each run of one status and appends headers for statuses that have no rows. The
 * list should therefore be sorted with the comparator before headers are inserted.
 */
package app.group;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Set;

import org.json.JSONObject;

public final class GroupListItem {
   public static enum ItemType {
      Header,
      Element
   }

   /**
    * Orders rows by the ordinal of their status, ascending. A null row counts as ordinal -1, so
    * nulls sort before every row and two nulls compare equal.
    */
   public static final class StateComparator implements Comparator<GroupListItem> {
      @Override
      public int compare(GroupListItem first, GroupListItem second) {
         int result = -1;
         int firstOrdinal;
         if(first != null) {
            firstOrdinal = first.getStateOrdinal();
         } else {
            firstOrdinal = -1;
         }

         int secondOrdinal;
         if(second != null) {
            secondOrdinal = second.getStateOrdinal();
         } else {
            secondOrdinal = -1;
         }

         if(firstOrdinal == secondOrdinal) {
            result = 0;
         } else if(firstOrdinal >= secondOrdinal) {
            result = 1;
         }

         return result;
      }
   }

   private final String name;
   private int count;
   private int number;
   private int color;
   private boolean isSelected;
   private Group source;
   private Group.GroupStatus state;
   private GroupListItem.ItemType type;

   public GroupListItem(String name) {
      this.name = name;
      this.type = GroupListItem.ItemType.Element;
      this.state = Group.GroupStatus.DISABLED;
      this.color = Color.BLACK;
   }

   /**
    * Parses the JSON into a Group twice, once for the name and once as the stored source. The
    * count field takes the group id, number stays 0, and selection follows the private flag, with
    * a missing flag read as false.
    */
   public GroupListItem(JSONObject jObj) {
      this((new Group(jObj)).getName());
      this.source = new Group(jObj);
      Group group = this.source;
      this.count = group.getId();
      this.number = 0;
      this.state = group.getStatus();
      this.color = group.getStatusColor();
      Boolean isPrivate = group.getIsPrivate();
      this.isSelected = isPrivate != null ? isPrivate.booleanValue() : false;
   }

   /**
    * A header row's name is the status constant's name, and its state is that status.
    */
   public GroupListItem(Group.GroupStatus state) {
      this(state.name());
      this.type = GroupListItem.ItemType.Header;
      this.state = state;
   }

   public final int getColor() {
      return this.color;
   }

   public final int getCount() {
      return this.count;
   }

   public final String getName() {
      return this.name;
   }

   public final Group getSource() {
      return this.source;
   }

   public final int getStateOrdinal() {
      return this.state.ordinal();
   }

   public final Group.GroupStatus getState() {
      return this.state;
   }

   public final GroupListItem.ItemType getType() {
      return this.type;
   }

   public final boolean isSelected() {
      return this.isSelected;
   }

   public static final class Arrangement {
      public static final GroupListItem.Arrangement.GroupSorter arranger = new GroupListItem.Arrangement.GroupSorter();

      public static final class GroupSorter {
         private GroupSorter() {
         }

         /**
          * Old headers are removed first, so running this again on the same list does not
          * duplicate them.
          */
         public final void insertHeaders(ArrayList<GroupListItem> groups) {
            Iterator<GroupListItem> iterator = groups.iterator();

            while(iterator.hasNext()) {
               GroupListItem item = iterator.next();
               if(item.getType() == GroupListItem.ItemType.Header) {
                  iterator.remove();
               }
            }

            Group.GroupStatus currentState = null;
            Set<Group.GroupStatus> headers = new HashSet<>();
            ListIterator<GroupListItem> listIterator = groups.listIterator();

            while(listIterator.hasNext()) {
               GroupListItem item = listIterator.next();
               // A header is inserted each time the status differs from the previous row's, so an
               // unsorted list with one status in two separate runs gets two headers for that
               // status.
               if(currentState != null && item.getState() == currentState) {
                  continue;
               }

               // step back so the header is inserted in front of the first item of a new state
               if(listIterator.hasPrevious()) {
                  listIterator.previous();
               }

               currentState = item.getState();
               // After add, the cursor sits behind the new header, so the next call to next
               // returns this same row again; it now matches currentState and is skipped.
               listIterator.add(new GroupListItem(currentState));
               headers.add(currentState);
            }

            // states without any group still get a header at the end
            ArrayList<Group.GroupStatus> missing = new ArrayList<>();
            Collections.addAll(missing, Group.GroupStatus.values());
            missing.removeAll(headers);

            // Example with statuses A, B and C in declaration order and rows [b1, b2] of status B:
            // the loop gives [B header, b1, b2], and A and C headers are then appended in
            // declaration order.
            for(Group.GroupStatus status : missing) {
               groups.add(new GroupListItem(status));
            }

         }
      }
   }
}
