/*
 * A client record built on LibObject with text fields, a logo item, a play list and a follow list.
 * Its init replaces each null object field with an empty value, so readers need no null checks on
 * them.
 */
package net.lanbeno.waiting.lib;

import java.util.ArrayList;

public class Client extends LibObject {

    //------------------------------------------------------------------------------------
    // フィールド

    public String id;

    public String name;

    public PlayItem logo;
    
    public String info;

    public String host;

    public PlayList play;

    public String notice;

    public ArrayList<String> follow;

    public String memo;

    /**
     * total and free start at -1; init never touches primitive fields, so they keep whatever was
     * assigned.
     */
    public long total = -1;

    public long free = -1;

    public int rotation = 0;

    public long license;

    
    //------------------------------------------------------------------------------------
    // パブリックメソッド

    @Override
    public void init() {
        // LibObject's constructor runs this override before this class's field initializers. Only
        // fields without initializers are set here, so these values survive construction.
        super.init();

        if(id == null) id = "";

        if(name == null) name = "";

        // The default logo has an empty name and zero size and time.
        if(logo == null) logo = new PlayItem();

        if(info == null) info = "";

        if(host == null) host = "";

        if(play == null) play = new PlayList();

        if(notice == null) notice = "";

        if(follow == null) follow = new ArrayList<>();

        if(memo == null) memo = "";
    }
}
