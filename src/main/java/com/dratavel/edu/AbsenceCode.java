/*
 * Pairs an absence code with its description; the constructor sets both and two getters return
 * them.
 */
package com.dratavel.edu;

public class AbsenceCode {
    String mCode,mDesc;

    public AbsenceCode (String code,String desc) {
        mCode = code;
        mDesc = desc;
    }

    public String getCode () {
        return (mCode);
    }

    public String getDesc () {
        return (mDesc);
    }

}
