/*
 * A LibObject with a list of client strings; init keeps an existing list and creates an empty one
 * when it is null.
 */
package net.lanbeno.waiting.lib;

import java.util.ArrayList;

public class User extends LibObject {


    //------------------------------------------------------------------------------------
    // フィールド

    public ArrayList<String> clients;


    //------------------------------------------------------------------------------------
    // パブリックメソッド

    @Override
    public void init() {
        super.init();

        if(clients == null) clients = new ArrayList<>();
    }
}
