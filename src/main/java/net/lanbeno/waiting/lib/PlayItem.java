/*
 * Name, size and time of one item, compared by value.
 */
package net.lanbeno.waiting.lib;

public class PlayItem {

    public String name = "";

    public long size = 0;

    public long time = 0;


    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null, so no separate null check is needed.
        if(!(o instanceof  PlayItem)) return false;
        if(!name.equals(((PlayItem)o).name)) return false;
        if(size != ((PlayItem)o).size) return false;
        if(time != ((PlayItem)o).time) return false;
        return true;
    }


    @Override
    public String toString() {
        // For example, {a.mp4 / 10 / 5}.
        return "{" + name + " / " + size + " / " + time + "}";
    }
}
