// Stand-in for Play Games v2 (not served): a list of the player's achievements.
package com.google.android.gms.games.achievement;

import java.util.Iterator;
import java.util.List;

public class AchievementBuffer implements Iterable<Achievement> {
    private final List<Achievement> items;

    public AchievementBuffer(List<Achievement> items) {
        this.items = items;
    }

    public int getCount() { return items.size(); }
    /**
     * Empty in this stub; the library frees the buffer's data.
     */
    public void release() {}

    @Override
    public Iterator<Achievement> iterator() {
        return items.iterator();
    }
}
