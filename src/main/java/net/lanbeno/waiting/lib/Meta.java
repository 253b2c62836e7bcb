/*
 * Holds five strings, including total and free as text, each set to empty by init when null. No
 * constructor calls init, so a new Meta keeps nulls until init is called.
 */
package net.lanbeno.waiting.lib;

public class Meta implements InitObject {


    //------------------------------------------------------------------------------------
    // フィールド

    public String verClient;

    public String verUser;

    public String verCaller;

    public String total;

    public String free;


    //------------------------------------------------------------------------------------
    // パブリックメソッド

    @Override
    public void init() {
        if(verClient == null) verClient = "";

        if(verUser == null) verUser = "";

        if(verCaller == null) verCaller = "";

        if(total == null) total = "";

        if(free == null) free = "";
    }
}
