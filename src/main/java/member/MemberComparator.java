package member;

import java.util.Comparator;

/** The local member first, then the others by peer id. */
public class MemberComparator implements Comparator<Member> {
    @Override
    public int compare(Member a, Member b) {
        if (a.isLocal() != b.isLocal()) {
            return a.isLocal() ? -1 : 1;
        }
        return a.getPeerId().compareTo(b.getPeerId());
    }
}
