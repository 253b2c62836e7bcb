/*
 * Base for Caller, Client, Manager and User, holding version, timing, connection-state and address
 * fields. Its constructor calls init, which subclasses override. Each override calls super.init so
 * that the three strings here become empty when null.
 */
package net.lanbeno.waiting.lib;

public class LibObject implements InitObject {

    //------------------------------------------------------------------------------------
    // フィールド

    public int version = 0;

    public String verName;

    /**
     * These long fields start at -1, and init does not change them.
     */
    public long first = -1;

    public long last = -1; 

    public long connect = -1;

    public long disconn = -1;

    public boolean onoff = false;

    public String ipLocal;

    public String ipGlobal;


    //------------------------------------------------------------------------------------
    // コンストラクタ

    public LibObject() {
        init();
    }


    //------------------------------------------------------------------------------------
    // パブリックメソッド

    @Override
    public void init() {
        if(verName == null) verName = "";
        if(ipLocal == null) ipLocal = "";
        if(ipGlobal == null) ipGlobal = "";
    }


}
