/*
 * Groups a client string with its callers and users. Both constructors call init, which defaults
 * null fields and also calls init on every caller and user already in the lists. A Connection
 * filled by other means can be normalised by calling init again.
 */
package net.lanbeno.waiting.lib;

import java.util.ArrayList;

public class Connection implements InitObject {

    //------------------------------------------------------------------------------------
    // フィールド

    public String client;

    public ArrayList<Caller> callers;

    public ArrayList<User> users;


    //------------------------------------------------------------------------------------
    // コンストラクタ

    public Connection(String client) {
        // init runs after the assignment, so a null argument becomes an empty string.
        this.client = client;

        init();
    }

    public Connection() {
        init();
    }


    //------------------------------------------------------------------------------------
    // パブリックメソッド

    @Override
    public void init() {
        if(client == null) client = "";

        // Existing entries are normalised rather than replaced; a null list becomes an empty one.
        if(callers != null) {
            for (Caller caller : callers) caller.init();
        } else {
            callers = new ArrayList<>();
        }

        if(users != null) {
            for (User user : users) user.init();
        } else {
            users = new ArrayList<>();
        }
    }
}
