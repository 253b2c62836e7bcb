/*
 * Contract for types that can replace their unset null fields with defaults.
 */
package net.lanbeno.waiting.lib;

public interface InitObject {


    //------------------------------------------------------------------------------------
    // パブリックメソッド

    // 未設定(null)のフィールドを既定値で埋める
    void init();
}
