/*
 * Pairs a message and a reason. The no-argument constructor sets both to empty. The two-argument
 * one stores what it is given, so a null argument stays null until init is called.
 */
package net.lanbeno.waiting.lib;

public class NG implements InitObject {


    //------------------------------------------------------------------------------------
    // フィールド

    public String message;

    public String reason;


    //------------------------------------------------------------------------------------
    // コンストラクタ

    public NG(String message, String reason) {
        this.message = message;
        this.reason = reason;
    }

    public NG() {
        init();
    }


    //------------------------------------------------------------------------------------
    // パブリックメソッド

    @Override
    public void init() {
        if(message == null) message = "";

        if(reason == null) reason = "";
    }
}
