/*
 * An ordered list of PlayItem with a created value that starts at -1; the constructor fills items.
 * Equality compares only items, pair by pair in order, through PlayItem.equals, so two lists with
 * different created values can be equal.
 */
package net.lanbeno.waiting.lib;

import java.util.ArrayList;

public class PlayList implements InitObject {

    //------------------------------------------------------------------------------------
    // フィールド

    public ArrayList<PlayItem> items;

    public long created = -1;


    //------------------------------------------------------------------------------------
    // コンストラクタ

    public PlayList() {
        init();
    }


    //------------------------------------------------------------------------------------
    // パブリックメソッド

    @Override
    public void init() {
        if(items == null) items = new ArrayList<>();
    }

    // 1, 2, 3 / 2, 3, 1は異なる
    @Override
    public boolean equals(Object o) {
        if(!(o instanceof PlayList)) return false;
        return items.equals(((PlayList)o).items);
    }
}
