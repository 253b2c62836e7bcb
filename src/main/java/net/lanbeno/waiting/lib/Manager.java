/*
 * A LibObject with id and pw strings, which init sets to empty when null. The constructor calls
 * init again after LibObject's constructor already did. The repeat changes nothing, because init
 * only fills nulls.
 */
package net.lanbeno.waiting.lib;

public class Manager extends LibObject {


    //------------------------------------------------------------------------------------
    // フィールド

    public String id;

    public String pw;


    //------------------------------------------------------------------------------------
    // コンストラクタ

    public Manager() {
        init();
    }


    //------------------------------------------------------------------------------------
    // パブリックメソッド

    @Override
    public void init() {
        super.init();

        if(id == null) id = "";

        if(pw == null) pw = "";
    }
}
