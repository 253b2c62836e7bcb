/*
 * A LibObject that adds a client string; init sets it and the inherited strings to empty when they
 * are null.
 */
package net.lanbeno.waiting.lib;

public class Caller extends LibObject {

    //------------------------------------------------------------------------------------
    // フィールド

    public String client;


    //------------------------------------------------------------------------------------
    // パブリックメソッド

    @Override
    public void init() {
        super.init();

        if(client == null) client = "";
    }
}
