/*
 * Holds a client string, a now string and two string lists, list and keep. The no-argument
 * constructor defaults nulls through init. The copy constructor takes both strings as they are and
 * copies both lists into new ArrayLists, so changing the copy's lists leaves the source's lists
 * alone.
 */
package net.lanbeno.waiting.lib;

import java.util.ArrayList;

public class Waits implements InitObject {


    //------------------------------------------------------------------------------------
    // フィールド

    public String client;

    public String now;

    public ArrayList<String> list;

    public ArrayList<String> keep;


    //------------------------------------------------------------------------------------
    // コンストラクタ

    public Waits() {
        init();
    }

    public Waits(Waits another) {
        client = another.client;
        now = another.now;

        list = new ArrayList<>();
        // The source's lists must be non-null, as init makes them.
        list.addAll(another.list);

        keep = new ArrayList<>();
        keep.addAll(another.keep);
    }



    //------------------------------------------------------------------------------------
    // パブリックメソッド

    @Override
    public void init() {
        if(client == null) client = "";

        if(now == null) now = "";

        if(list == null) list = new ArrayList<>();

        if(keep == null) keep = new ArrayList<>();
    }


}
